/*
 * Static helpers wrap a Curator client for ZooKeeper work: creating, reading, updating, listing
 * and deleting nodes, attaching cache watchers, building retry policies, and reading a local file
 * into bytes. Most node operations first take a Curator lock whose node sits at LOCK_DIR plus the
 * target path, so callers using these helpers on the same path are serialized across processes.
 * Reads share a read lock, while writes take the write lock or a plain mutex. Each lock wait is
 * short, 20 or 50 ms, and the node operations swallow timeouts and failures, reporting them as
 * false, null or an empty string instead of throwing. The watcher helpers map Curator cache events
 * onto an AbstractEventWatcher's init, add, remove and change callbacks and return the started
 * cache to the caller.
 */
package com.ai.ipu.zk.util;

import com.ai.ipu.zk.listener.AbstractEventWatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCacheListener;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.framework.recipes.locks.InterProcessReadWriteLock;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryNTimes;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.retry.RetryUntilElapsed;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * zk的基础操作类
 *
 */
public class CuratorUtil {
    private static final Logger log = LoggerFactory.getLogger(CuratorUtil.class);

    /**
     * 创建持久节点
     *
     * @param client
     * @param path
     * @param message
     * @param aclFlag
     * @return
     */
    public static boolean createNodePersistent(CuratorFramework client, String path, String message, boolean aclFlag,
                                               List<ACL> acls) {
        // Stays false unless the create call completes; a lock timeout, an already existing node
        // or any other exception all leave it false.
        boolean flag = false;
        // With aclFlag false the caller's acls are ignored and the node is created open to
        // everyone; only when it is true is the supplied list passed through.
        if (!aclFlag) {
            acls = ZooDefs.Ids.OPEN_ACL_UNSAFE;
        }
        // A plain mutex on LOCK_DIR plus path, e.g. path /app/cfg locks /LOCK/app/cfg, so
        // concurrent creators of the same path take turns.
        InterProcessMutex lock = new InterProcessMutex(client, getLockPath(path));
        try {
            // acquire returns false after 50 ms without the lock, and then nothing is created and
            // false is returned.
            if (lock.acquire(50, TimeUnit.MILLISECONDS)) {
                log.debug("{}  is  get the shared lock", Thread.currentThread().getName());
                // creatingParentsIfNeeded builds missing ancestors; if the node itself already
                // exists ZooKeeper rejects the create and the exception lands in the catch below.
                client.create().creatingParentsIfNeeded().withMode(CreateMode.PERSISTENT).withACL(acls)
                        .forPath(path, message.getBytes("utf-8"));
                flag = true;
                log.debug("{} is  release the shared lock", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            // Every exception, whether from acquire or from create, is reported through this one
            // debug message.
            log.debug("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            flag = false;
        } finally {
            try {
                log.debug("{}  the flag is {}", Thread.currentThread().getName(), lock.isAcquiredInThisProcess());
                // Release only when this process holds the lock, since a timed-out acquire leaves
                // nothing to release and releasing an unheld lock throws.
                if (lock.isAcquiredInThisProcess())
                    lock.release();
            } catch (Exception e) {
                log.debug("Exception is {}", e);
            }
        }
        return flag;
    }

    /**
     * 创建临时节点
     *
     * @param client
     * @param path
     * @param message
     * @return
     */
    public static boolean createNode(CuratorFramework client, String path, String message) {
        // True only if a new ephemeral node was created or the existing node's data was replaced
        // by modifyNode.
        boolean flag = false;

        // 锁的节点/LOCK/path
        InterProcessReadWriteLock lock = new InterProcessReadWriteLock(client, getLockPath(path));
        // The write lock excludes other writers and also the readers that getChildren and
        // takeNodeMessage take on the same lock path.
        InterProcessMutex writeLock = lock.writeLock();
        try {
            // Waits at most 20 ms; on timeout an error is logged and false is returned without
            // touching the node.
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                log.debug("{} 执行任务开始", Thread.currentThread().getName());
                try {
                    // Check and create both run while the write lock is held, so another caller of
                    // this helper cannot create the node between the two steps.
                    if (!checkExist(client, path)) {
                        // Ephemeral: ZooKeeper removes the node when this client's session ends.
                        client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL)
                                .forPath(path, message.getBytes("utf-8"));
                        flag = true;
                    } else {
                        // An existing node keeps its current mode; only its data is replaced,
                        // through the version-checked update.
                        flag = modifyNode(client, path, message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log.debug("{} 执行任务完毕", Thread.currentThread().getName());
            } else {
                log.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        } finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    /**
     * 修改节点值
     *
     * @param client
     * @param path
     * @param message
     * @return
     */
    public static boolean modifyNode(CuratorFramework client, String path, String message) {
        // The read below fills this with the node's current version, which the write then uses as
        // an optimistic check.
        Stat stat = new Stat();
        boolean flag = false;
        try {
            // The returned data is discarded; only the stat it fills is used.
            client.getData().storingStatIn(stat).forPath(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // setData with that version fails if another client changed the node after the read,
            // so a concurrent update makes this return false instead of being overwritten.
            client.setData().withVersion(stat.getVersion()).forPath(path, message.getBytes("utf-8"));
            flag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Does the same read-then-versioned-write as modifyNode under the path's write lock so other
     * lock users wait; it does not check that the node exists, so a missing node makes both calls
     * fail and false is returned.
     */
    public static boolean modifyNodeWithLock(CuratorFramework client, String path, String message) {
        Stat stat = new Stat();
        boolean flag = false;

        InterProcessReadWriteLock lock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex writeLock = lock.writeLock();
        try {
            // A 20 ms wait; timing out logs an error and leaves flag false.
            if (writeLock.acquire(20, TimeUnit.MILLISECONDS)) {
                log.debug("{} 执行任务开始", Thread.currentThread().getName());
                try {
                    client.getData().storingStatIn(stat).forPath(path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    client.setData().withVersion(stat.getVersion()).forPath(path, message.getBytes("utf-8"));
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log.debug("{} 执行任务完毕", Thread.currentThread().getName());
            } else {
                log.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return flag;
        } finally {
            try {
                if (writeLock.isAcquiredInThisProcess()) {
                    writeLock.release();
                }
            } catch (Exception e) {
            }
        }
        return flag;
    }

    /**
     * 获取子节点列表
     *
     * @param client
     * @param path
     * @return
     */
    public static List<String> getChildren(CuratorFramework client, String path) {
        // Returns the child names of path, or null when the read lock times out or the list cannot
        // be read, so callers must tell null apart from an empty list.
        InterProcessReadWriteLock lock = new InterProcessReadWriteLock(client, getLockPath(path));
        // The read lock is shared, so several readers may hold it at once, but it waits on any
        // holder of the write lock for the same path.
        InterProcessMutex readLock = lock.readLock();
        List<String> result = null;
        try {
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                try {
                    result = client.getChildren().forPath(path);
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            } else {
                log.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        } finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * 根据节点名称删除节点
     *
     * @param client
     * @param path
     * @return
     */
    public static boolean deleteNode(CuratorFramework client, String path) {
        boolean flag = false;
        // A mutex on the same lock path as createNodePersistent, so those two helpers take turns
        // on a given path.
        InterProcessMutex lock = new InterProcessMutex(client, getLockPath(path));
        try {
            // A 50 ms wait; on timeout false is returned and nothing is deleted.
            if (lock.acquire(50, TimeUnit.MILLISECONDS)) {
                log.debug("{}  is  get the shared lock", Thread.currentThread().getName());
                try {
                    // deletingChildrenIfNeeded removes the whole subtree first; a missing node
                    // raises an exception and the result stays false.
                    client.delete().deletingChildrenIfNeeded().forPath(path);
                    flag = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                log.debug("{} is  release the shared lock", Thread.currentThread().getName());
            }
        } catch (Exception e1) {
            log.debug("{} 等待超时无法获取到锁", Thread.currentThread().getName());
        } finally {
            try {
                log.debug("{}  the flag is {}", Thread.currentThread().getName(), lock.isAcquiredInThisProcess());
                if (lock.isAcquiredInThisProcess())
                    lock.release();
            } catch (Exception e) {
                log.debug("Exception is {}", e);
            }
        }
        return flag;
    }

    /**
     * 校验路径是否存在
     *
     * @param client
     * @param path
     * @return
     */
    public static boolean checkExist(CuratorFramework client, String path) {
        // False both when the node is absent and when the query throws, so the caller cannot tell
        // these two cases apart.
        boolean result = false;
        try {
            // checkExists yields a Stat for an existing node and null for a missing one.
            Stat stat = client.checkExists().forPath(path);
            if (stat != null)
                result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 输出命令行
     *
     * @param cmds
     */
    public static void print(String... cmds) {
        // Builds a shell-like echo line, e.g. print("ls", "/") prints "$ ls / " with one trailing
        // space.
        StringBuilder text = new StringBuilder("$ ");
        for (String cmd : cmds) {
            text.append(cmd).append(" ");
        }
        System.out.println(text.toString());
    }

    /**
     * 打印返回结果
     *
     * @param result
     */
    public static void print(Object result) {
        // Byte arrays are decoded with the platform default charset; other values print through
        // their toString, and null prints as null.
        System.out.println(result instanceof byte[] ? new String((byte[]) result) : result);
    }

    /**
     * 注册监听事件
     * <p>
     * 应用调用
     *
     * @param client
     * @param path
     * @param needCached
     * @throws Exception
     */
    public static PathChildrenCache addWatcherWithPathCache(CuratorFramework client, String path, boolean needCached,
                                                     final AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
        // With no watcher, no cache is built and null is returned.
        if (watcher == null)
            return null;
        // needCached decides whether the cache keeps each child's data as well as its stat, which
        // event.getData() then exposes to the watcher.
        PathChildrenCache pc = new PathChildrenCache(client, path, needCached);
        // 注册监听事件
        pc.getListenable().addListener(new PathChildrenCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
                // Events without child data, such as connection state changes, are dropped;
                // INITIALIZED is let through even when it carries no data.
                if (event.getData() == null && !event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED))
                    return;
                if (event.getType().equals(PathChildrenCacheEvent.Type.INITIALIZED)) {
                    watcher.initListener(event);
                } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)) {
                    watcher.addListener(event);
                } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
                    watcher.removeListener(event);
                } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
                    watcher.changeListener(event);
                }
            }
        });
        // POST_INITIALIZED_EVENT loads the existing children, reporting each as CHILD_ADDED, then
        // sends one INITIALIZED event, which reaches initListener.
        pc.start(PathChildrenCache.StartMode.POST_INITIALIZED_EVENT);
        // The started cache is returned so the caller can query it and close it when finished.
        return pc;
    }


    /**
     * 添加NodeCache事件
     *
     * @param client          客户端
     * @param path            路径
     * @param needCompressed  是否压缩
     * @param watcher
     * @throws Exception
     */
    public static NodeCache addWatcherWithNodeCache(final CuratorFramework client, final String path, boolean needCompressed
            , final AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
        // With no watcher, no cache is built and null is returned.
        if (watcher == null)
            return null;
        // needCompressed is passed as the cache's flag for whether the node's data is stored
        // compressed.
        final NodeCache nc = new NodeCache(client, path,needCompressed);
        nc.getListenable().addListener(new NodeCacheListener() {
            @Override
            public void nodeChanged() throws Exception {
                // NodeCache gives no event object, so changeListener always receives null and the
                // watcher must fetch the current data itself, for example from the returned cache.
                watcher.changeListener(null);
            }
        });
        // Starts watching the single node at path; nodeChanged fires when that node changes.
        nc.start();
        return nc;
    }

    /**
     * 添加TreeCache事件
     *
     * @param client    客户端
     * @param path      路径
     * @param watcher
     * @throws Exception
     */
    public static TreeCache addWatcherWithTreeCache(final CuratorFramework client, final String path
            , final AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
        if (watcher == null)
            return null;
        // Watches path and all of its descendants, not just its direct children.
        final TreeCache tc = new TreeCache(client,path);
        tc.getListenable().addListener(new TreeCacheListener() {
            @Override
            public void childEvent(CuratorFramework client, TreeCacheEvent event) throws Exception {
                ChildData data = event.getData();
                // Events carrying no node data, such as INITIALIZED and connection changes, are
                // ignored.
                if (data != null) {
                    switch (event.getType()) {
                        case NODE_ADDED:
                            watcher.addListener(event);
                            // After the watcher returns, each handled event is also printed to
                            // standard output, with node data decoded as UTF-8.
                            System.out.println("[TreeCache]节点增加, path=" + data.getPath() + ", data=" + new String(data.getData(), "utf-8"));
                            break;
                        case NODE_UPDATED:
                            watcher.changeListener(event);
                            System.out.println("[TreeCache]节点更新, path=" + data.getPath() + ", data=" + new String(data.getData(), "utf-8"));
                            break;

                        case NODE_REMOVED:
                            watcher.removeListener(event);
                            System.out.println("[TreeCache]节点删除, path=" + data.getPath());
                            break;
                        // Any other event type is ignored.
                        default:
                            break;
                    }
                }
            }
        });
        tc.start();
        return tc;
    }


    /**
     * 重试策略 ExponentialBackoffRetry
     * 越来越长的等待
     *
     * @param baseSleepTimeMs 初始sleep的时间
     * @param maxRetries      最大重试次数
     * @return ExponentialBackoffRetry
     */
    public static RetryPolicy getExponentialBackoffRetry(int baseSleepTimeMs, int maxRetries) {
        // The sleep between attempts grows roughly exponentially from baseSleepTimeMs, with
        // randomness, for up to maxRetries retries.
        return new ExponentialBackoffRetry(baseSleepTimeMs, maxRetries);
    }

    /**
     * 重试策略 RetryNTime
     * n次等待
     *
     * @param n                     重试次数
     * @param sleepMsBetweenRetries 每次重试间隔时间
     * @return RetryNTimes
     */
    public static RetryPolicy getRetryNTime(int n, int sleepMsBetweenRetries) {
        // Retries up to n times with a fixed sleepMsBetweenRetries pause.
        return new RetryNTimes(n, sleepMsBetweenRetries);
    }

    /**
     * 重试策略 RetryOneTime
     * 只重试一次
     *
     * @param sleepMsBetweenRetry 重试前等待时间
     * @return RetryOneTime
     */
    public static RetryPolicy getRetryOneTime(int sleepMsBetweenRetry) {
        // Makes a single retry after sleepMsBetweenRetry milliseconds.
        return new RetryOneTime(sleepMsBetweenRetry);
    }

    /**
     * 重试策略 RetryUtilElapsed
     *
     * @param maxElapsedTimeMs      maxElapsedTimeMs
     * @param sleepMsBetweenRetries sleepMsBetweenRetries
     * @return RetryUntilElapsed
     */
    public static RetryPolicy getRetryUtilElapsed(int maxElapsedTimeMs, int sleepMsBetweenRetries) {
        // Keeps retrying with a fixed pause until maxElapsedTimeMs has passed since the first
        // attempt.
        return new RetryUntilElapsed(maxElapsedTimeMs, sleepMsBetweenRetries);
    }

    /**
     * 根据节点名称获取节点内容
     *
     * @param client
     * @param path
     * @return
     */
    public static String takeNodeMessage(CuratorFramework client, String path) {
        // Stays empty when the lock times out, the node is missing or reading fails, so an empty
        // result cannot be told apart from a node whose data is empty.
        String messageStr = "";
        // 锁的节点/LOCK/path
        InterProcessReadWriteLock lock = new InterProcessReadWriteLock(client, getLockPath(path));
        InterProcessMutex readLock = lock.readLock();
        try {
            if (readLock.acquire(20, TimeUnit.MILLISECONDS)) {
                log.debug("{} 执行任务开始", Thread.currentThread().getName());
                // Checking first avoids the exception getData throws for a missing node.
                if (checkExist(client, path)) {
                    byte[] message = client.getData().forPath(path);
                    // Bytes are decoded as UTF-8, the same encoding the create and modify helpers
                    // use when writing messages.
                    messageStr = new String(message, "utf-8");
                }
                log.debug("{} 执行任务完毕", Thread.currentThread().getName());
            } else {
                log.error("{} 等待超时无法获取到锁", Thread.currentThread().getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return messageStr;
        } finally {
            try {
                if (readLock.isAcquiredInThisProcess()) {
                    readLock.release();
                }
            } catch (Exception e) {
            }
        }
        return messageStr;
    }

    /**
     * Prefixes the target path with LOCK_DIR, e.g. /app/cfg becomes /LOCK/app/cfg; path is
     * expected to start with a slash so the lock node nests under LOCK_DIR and does not become its
     * sibling.
     */
    private static String getLockPath(String path) {
        return IpuZkConstant.LOCK_DIR + path;
    }

    /**
     * Reads a whole local file into a byte array: a directory yields null, a path that is neither
     * file nor directory throws a bare Exception, and read errors are printed and rethrown.
     */
    public static byte[] file2Byte(String strPath) throws Exception {
        File f = new File(strPath);
        if (f.isDirectory()) {
            return null;
        } else if (f.isFile()) {
            FileInputStream fs = null;
            FileChannel fc = null;
            try {
                fs = new FileInputStream(f);
                fc = fs.getChannel();
                // The buffer is sized to the file's length at open time, so the read loop below
                // ends once the buffer is full and read returns 0.
                ByteBuffer buffer = ByteBuffer.allocate((int) fc.size());
                while (fc.read(buffer) > 0) ;
                // array() returns the buffer's whole backing array, which has exactly the file's
                // size.
                return buffer.array();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            } finally {
                try {
                    // Channel and stream are closed in separate try blocks so a failure closing
                    // one still lets the other close.
                    if (fc != null) {
                        fc.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fs != null) {
                        fs.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            throw new Exception();
        }
    }
}
