/*
 * Chains watcher handlers: each handler decides through handleEvent whether to act on a watcher,
 * runs deal if so, and forwards the watcher to its successor only when that link was set with
 * setNextAndPass.
 */
package com.ai.ipu.zk.handler;

import com.ai.ipu.zk.listener.AbstractEventWatcher;

/**
 * 抽象zk监听处理器
 */

public abstract class AbstractWatcherHandler<T> {

    private AbstractWatcherHandler<T> nextWatchHandler = null;
    private boolean isNext = false;

    public final void handleWatherEvent(AbstractEventWatcher<T> watcher) {
        // The value returned by deal is discarded, and forwarding happens whether or not this
        // handler acted.
        if (handleEvent(watcher)) {
            this.deal(watcher);
        }
        if (isNext) {
            nextWatchHandler.handleWatherEvent(watcher);
        }
    }

    /**
     * 设置下一个监听处理器，事件不传递给它
     */
    public void setNextAndReturn(AbstractWatcherHandler<T> nextHandle) {
        nextWatchHandler = nextHandle;
    }

    /**
     * 设置下一个监听处理器，事件继续传递给它处理
     */
    public void setNextAndPass(AbstractWatcherHandler<T> nextHandle) {
        nextWatchHandler = nextHandle;
        isNext = true;
    }

    protected abstract boolean handleEvent(AbstractEventWatcher<T> watcher);

    protected abstract AbstractEventWatcher<T> deal(AbstractEventWatcher<T> watcher);

}
