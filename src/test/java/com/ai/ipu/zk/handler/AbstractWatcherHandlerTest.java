/*
 * Checks the chain-of-responsibility behaviour of AbstractWatcherHandler. Each handler built by
 * handler() answers handleEvent with a fixed flag and records its name in dealt when deal runs. A
 * handler deals only when it handles the event. The next handler runs only when it is linked with
 * setNextAndPass, and it runs even if the current handler did not deal.
 */
package com.ai.ipu.zk.handler;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class AbstractWatcherHandlerTest {
    /**
     * JUnit creates a new instance for each test, and the list is cleared between the cases inside
     * the test.
     */
    private final List<String> dealt = new ArrayList<>();

    private AbstractWatcherHandler<String> handler(final String name, final boolean handles) {
        return new AbstractWatcherHandler<String>() {
            protected boolean handleEvent(AbstractEventWatcher<String> watcher) {
                return handles;
            }

            protected AbstractEventWatcher<String> deal(AbstractEventWatcher<String> watcher) {
                dealt.add(name);
                return watcher;
            }
        };
    }

    @Test
    public void dealsWhenHandledAndPassesOnOnlyToTheNextSetToPass() {
        AbstractWatcherHandler<String> first = handler("first", true);
        first.setNextAndPass(handler("passed", true));
        // Null is enough because these handlers never use the watcher.
        first.handleWatherEvent(null);
        assertEquals(Arrays.asList("first", "passed"), dealt);

        dealt.clear();
        AbstractWatcherHandler<String> skipping = handler("skipping", false);
        skipping.setNextAndReturn(handler("returned", true));
        skipping.handleWatherEvent(null);
        // With setNextAndReturn, the next handler is not reached when the first one declines.
        assertEquals(Arrays.asList(), dealt);

        dealt.clear();
        AbstractWatcherHandler<String> middle = handler("middle", false);
        // Relinking replaces the "passed" handler linked earlier, so it no longer appears.
        first.setNextAndPass(middle);
        middle.setNextAndPass(handler("last", true));
        first.handleWatherEvent(null);
        assertEquals(Arrays.asList("first", "last"), dealt);
    }
}
