/*
 * Tests the client that ZkClientFactory returns for the name "ipu" against an embedded Curator
 * TestingServer on port 2181. Each result is checked through a separate raw CuratorFramework that
 * talks to the same server. The server, the raw client and the factory client are static and
 * shared by every test, so each test writes under its own node names. Recorder turns the
 * asynchronous cache callbacks into strings on a blocking queue, so a test can wait for them in
 * order. The ACL tests and the CuratorUtil checks use the same shared server.
 */
package com.ai.ipu.zk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.CuratorUtil;
import com.ai.ipu.zk.util.OperType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.test.TestingServer;
import org.apache.zookeeper.KeeperException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 通过ZkClientFactory对真实的zk服务（ipu-zk.xml所指的2181端口）测试各项功能
 */
public class ZkClientTest {
    private static TestingServer server;
    /**
     * Has no namespace, so its paths carry the "/ipu" prefix in full; it reads ephemeral owners
     * and ACLs without going through the factory client.
     */
    private static CuratorFramework raw;
    private static ICuratorClient client;

    /**
     * Gives each test a fresh directory that is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TestingServer(2181);
        raw = CuratorFrameworkFactory.newClient(server.getConnectString(), CuratorUtil.getRetryOneTime(100));
        raw.start();
        // The factory client is created only after the server is listening on 2181. It is held as
        // ICuratorClient because the watcher tests call the add*CacheListener methods on it.
        client = (ICuratorClient) ZkClientFactory.getZkClient("ipu");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        raw.close();
        server.close();
    }

    @Test
    public void connectsByNameUnderItsNamespaceAndDefaultVersion() throws Exception {
        assertTrue(client.setValue(OperType.Properties, "connected", "v"));
        // Shows that a Properties key is stored under the namespace "ipu" and the version segment
        // "1.0".
        assertNotNull(raw.checkExists().forPath("/ipu/Properties/1.0/connected"));
        // The factory returns the same instance for a repeated name.
        assertSame(client, ZkClientFactory.getZkClient("ipu"));
    }

    @Test
    public void setValueCreatesPersistentOrEphemeralNodesAndUpdatesThem() throws Exception {
        assertTrue(client.setValue(OperType.Properties, "written", "1"));
        assertTrue(client.setValue(OperType.Server, "written", "1"));
        // An ephemeral owner of 0 means a persistent node. Server entries have a non-zero owner,
        // so they are tied to the client's session, and their path has no version segment.
        assertEquals(0, raw.checkExists().forPath("/ipu/Properties/1.0/written").getEphemeralOwner());
        assertNotEquals(0, raw.checkExists().forPath("/ipu/Server/written").getEphemeralOwner());
        // Writing an existing node updates its data; the write does not fail.
        assertTrue(client.setValue(OperType.Properties, "written", "2"));
        assertEquals("2", new String(raw.getData().forPath("/ipu/Properties/1.0/written"), "utf-8"));
    }

    @Test
    public void getValueReadsTheValueAndEmptyForAMissingNode() throws Exception {
        client.setValue(OperType.Properties, "read", "值");
        assertEquals("值", client.getValue(OperType.Properties, "read"));
        // A missing node reads as an empty string, not null.
        assertEquals("", client.getValue(OperType.Properties, "missing"));
    }

    @Test
    public void deleteRemovesChildrenAndFailsWhenMissing() throws Exception {
        // A key containing a slash creates the parent node "deleted" as needed.
        client.setValue(OperType.Properties, "deleted/child", "c");
        // Deletion includes child nodes; the second delete reports false because the node is gone.
        assertTrue(client.delete(OperType.Properties, "deleted"));
        assertEquals("", client.getValue(OperType.Properties, "deleted/child"));
        assertFalse(client.delete(OperType.Properties, "deleted"));
    }

    @Test
    public void uploadFileReadsBytesAndNullWhenMissing() throws Exception {
        File file = folder.newFile("app.properties");
        Files.write(file.toPath(), "a=1".getBytes());
        // uploadFile joins the directory and the file name directly, so the directory must end
        // with a separator.
        String dir = folder.getRoot().getPath() + File.separator;
        assertArrayEquals("a=1".getBytes(), client.uploadFile(dir, "app.properties"));
        assertNull(client.uploadFile(dir, "missing.properties"));
    }

    @Test
    public void nodeWatcherIsCalledWhenTheValueIsSetAndChanged() throws Exception {
        Recorder<NodeCacheListener> watcher = new Recorder<>();
        // The listener is registered before the node exists, and creating the node already counts
        // as a change.
        client.addNodeCacheListener(OperType.Properties, "watchedNode", true, watcher);
        client.setValue(OperType.Properties, "watchedNode", "1");
        // await skips any earlier events until the expected one arrives.
        watcher.await("change");
        client.setValue(OperType.Properties, "watchedNode", "2");
        watcher.await("change");
    }

    @Test
    public void childrenWatcherIsInitializedThenSeesAddChangeRemove() throws Exception {
        Recorder<PathChildrenCacheEvent> watcher = new Recorder<>();
        client.addPathCacheListener(OperType.Server, "watchedChildren", true, watcher);
        // The path cache reports "init" first; the events after it are checked strictly in order
        // with next().
        assertEquals("init", watcher.next());
        client.setValue(OperType.Server, "watchedChildren/c", "1");
        // Event paths are relative to the "ipu" namespace, so they start with "/Server", not
        // "/ipu".
        assertEquals("add /Server/watchedChildren/c", watcher.next());
        client.setValue(OperType.Server, "watchedChildren/c", "2");
        assertEquals("change /Server/watchedChildren/c", watcher.next());
        client.delete(OperType.Server, "watchedChildren/c");
        assertEquals("remove /Server/watchedChildren/c", watcher.next());
        // Checks that no extra event follows within half a second.
        assertNull(watcher.events.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void treeWatcherOnTheTypeRootSeesNodesBelow() throws Exception {
        Recorder<TreeCacheEvent> watcher = new Recorder<>();
        // A null key watches the type root "/Properties/1.0", so nodes at any depth below it raise
        // events.
        client.addTreeCacheListener(OperType.Properties, null, true, watcher);
        client.setValue(OperType.Properties, "watchedTree/x", "1");
        // await is needed here because the tree cache also reports the intermediate "watchedTree"
        // node and its own initialization.
        watcher.await("add /Properties/1.0/watchedTree/x");
        client.setValue(OperType.Properties, "watchedTree/x", "2");
        watcher.await("change /Properties/1.0/watchedTree/x");
        client.delete(OperType.Properties, "watchedTree");
        watcher.await("remove /Properties/1.0/watchedTree/x");
    }

    @Test
    public void digestEntryWritesNodesOnlyAnAuthorizedClientReads() throws Exception {
        // Writes from the "ipu-acl" entry are readable by that same client, while the raw client,
        // which has no credentials, gets NoAuthException.
        IZkClient secured = ZkClientFactory.getZkClient("ipu-acl");
        assertTrue(secured.setValue(OperType.Properties, "secured", "secret"));
        assertEquals("secret", secured.getValue(OperType.Properties, "secured"));
        assertThrows(KeeperException.NoAuthException.class, () -> raw.getData().forPath("/ipu-acl/Properties/1.0/secured"));

        // Only a write and read-back round trip is checked for this entry.
        IZkClient otherAcl = ZkClientFactory.getZkClient("ipu-ip");
        assertTrue(otherAcl.setValue(OperType.Server, "secured", "v"));
        assertEquals("v", otherAcl.getValue(OperType.Server, "secured"));
    }

    @Test
    public void curatorUtilListsChildrenChecksExistenceAndPrints() throws Exception {
        raw.create().creatingParentsIfNeeded().forPath("/util/a");
        raw.create().forPath("/util/b");
        assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(CuratorUtil.getChildren(raw, "/util")));
        // A missing parent gives null rather than an empty list.
        assertNull(CuratorUtil.getChildren(raw, "/missing"));
        assertTrue(CuratorUtil.checkExist(raw, "/util/a"));
        assertFalse(CuratorUtil.checkExist(raw, "/missing"));

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output; the finally block restores it even if print throws.
        System.setOut(new PrintStream(printed));
        try {
            CuratorUtil.print("ls", "/util");
            CuratorUtil.print("v".getBytes());
        } finally {
            System.setOut(out);
        }
        String sep = System.lineSeparator();
        // print(String...) writes "$ ", then each argument followed by a space, then a line break,
        // giving "$ ls /util " here; print(byte[]) writes the bytes as one line of text.
        assertEquals("$ ls /util " + sep + "v" + sep, printed.toString());
    }

    /**
     * 记录收到的事件：类型与节点路径
     */
    private static class Recorder<T> extends AbstractEventWatcher<T> {
        /**
         * Listener callbacks run on cache threads; the queue hands them to the test thread.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();

        public void initListener(T event) {
            events.add("init");
        }

        public void addListener(T event) {
            events.add("add " + path(event));
        }

        public void removeListener(T event) {
            events.add("remove " + path(event));
        }

        public void changeListener(T event) {
            // Node cache changes arrive with a null event, which has no path to record.
            events.add(event == null ? "change" : "change " + path(event));
        }

        /**
         * Only TreeCacheEvent and PathChildrenCacheEvent are expected here; any other type fails
         * the cast.
         */
        private static String path(Object event) {
            return event instanceof TreeCacheEvent ? ((TreeCacheEvent) event).getData().getPath()
                    : ((PathChildrenCacheEvent) event).getData().getPath();
        }

        String next() throws InterruptedException {
            // Returns null if nothing arrives within 10 seconds.
            return events.poll(10, TimeUnit.SECONDS);
        }

        /**
         * Discards events that do not match; fails once no event arrives within 10 seconds.
         */
        void await(String expected) throws InterruptedException {
            String event;
            do {
                event = next();
                assertNotNull("no event " + expected, event);
            } while (!expected.equals(event));
        }
    }
}
