/*
 * Wraps one Curator connection per configured name, built from IpuZkConfig settings and started in
 * the constructor. Every node operation first turns an OperType and a relative path into a node
 * path through getPath, then delegates to CuratorUtil. Because the configured name is also the
 * Curator namespace, those paths resolve beneath a root node of that name. When auth is
 * configured, an ACL is passed along whenever a persistent node is created.
 */
package com.ai.ipu.zk.impl;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.zk.ICuratorClient;
import com.ai.ipu.zk.config.IpuZkConfig;
import com.ai.ipu.zk.listener.AbstractEventWatcher;
import com.ai.ipu.zk.util.AclType;
import com.ai.ipu.zk.util.CuratorUtil;
import com.ai.ipu.zk.util.OperType;

import java.util.ArrayList;
import java.util.List;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.AuthInfo;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.TreeCache;
import org.apache.curator.framework.recipes.cache.TreeCacheEvent;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;

/**
 * 基于curator的zk封装
 */

public class CuratorClient implements ICuratorClient {
    private static final ILogger log = IpuLoggerFactory.createLogger(CuratorClient.class);
    private String namespace;

    private boolean aclFlag = false;

    private CuratorFramework curator = null;

    public CuratorClient(String zkName) throws Exception {
        this.namespace = zkName;
        initCurator();
        // The listener is registered before start so the first CONNECTED transition is logged.
        addConnectListener();
        curator.start();
    }

    private void initCurator() throws Exception {
        // 初始化重连间隔时间
        int reconnectTimeout = Integer.parseInt(IpuZkConfig.getReconnectTimeout(namespace));
        // 初始化最大重试次数
        int reconnectCount = Integer.parseInt(IpuZkConfig.getReconnectCount(namespace));
        // 初始化重试策略
        RetryPolicy policy = new ExponentialBackoffRetry(reconnectTimeout, reconnectCount);
        // 初始化连接地址
        String connHosts = IpuZkConfig.getConnHosts(namespace);
        // 会话超时时间
        int sessionTimeout = Integer.parseInt(IpuZkConfig.getSessionTimeout(namespace));
        // 连接超时时间
        int connTimeout = Integer.parseInt(IpuZkConfig.getConnectTimeout(namespace));
        // 是否开启权限控制
        String auth = IpuZkConfig.getAuth(namespace);
        // An empty auth attribute means a plain connection; any non-empty value sets aclFlag,
        // which later makes setValue pass an ACL when creating persistent nodes.
        if (StringUtil.isEmpty(auth)) {
            // 不开启权限控制的连接方式
            curator = CuratorFrameworkFactory.builder().connectString(connHosts).sessionTimeoutMs(sessionTimeout).connectionTimeoutMs(connTimeout).retryPolicy(policy).namespace(namespace).build();
            return;
        } else {
            aclFlag = true;
            List<AuthInfo> authInfos = new ArrayList<AuthInfo>();
            // Credentials are sent only when acl equals the Digest type name; each comma-separated
            // auth entry becomes one digest AuthInfo, so "a:x,b:y" yields two. For any other acl
            // value the list stays empty.
            if (AclType.Digest.getTypeName().equals(IpuZkConfig.getAcl(namespace))) {
                String[] auths = auth.split(",");
                for (String _auth : auths) {
                    AuthInfo authInfo = new AuthInfo(AclType.Digest.getTypeName(), _auth.getBytes());
                    authInfos.add(authInfo);
                }
            }
            // 开启权限控制的连接方式（只有digest方式带授权信息）
            curator = CuratorFrameworkFactory.builder().connectString(connHosts).authorization(authInfos).sessionTimeoutMs(sessionTimeout).connectionTimeoutMs(connTimeout).retryPolicy(policy).namespace(namespace).build();
        }

    }

    private void addConnectListener() {
        curator.getConnectionStateListenable().addListener(new ConnectionStateListener() {
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                // The listener only logs; SUSPENDED and any other state produce no output.
                if (newState == ConnectionState.LOST) {
                    log.debug("zookeeper连接丢失！");
                } else if (newState == ConnectionState.CONNECTED) {
                    log.debug("zookeeper连接成功！！");
                } else if (newState == ConnectionState.RECONNECTED) {
                    log.debug("zookeeper连接重连！！");
                }
            }
        });
    }

    @Override
    public boolean setValue(OperType type, String path, String value) throws Exception {
        String dirPath = getPath(type, path);
        // A missing node is created, persistent ones through createNodePersistent with the ACL
        // list and others through createNode without it; an existing node is updated through
        // modifyNodeWithLock instead.
        if (!CuratorUtil.checkExist(curator, dirPath)) {
            List<ACL> aclList = new ArrayList<ACL>();
            if (aclFlag) {
                // The ACL grants all permissions to an Id whose scheme is the Auth type name and
                // whose id is the configured acl value.
                aclList.add(new ACL(ZooDefs.Perms.ALL, new Id(AclType.Auth.getTypeName(), IpuZkConfig.getAcl(namespace))));
            }
            return type.isPersistent() ? CuratorUtil.createNodePersistent(curator, dirPath, value, aclFlag, aclList) : CuratorUtil.createNode(curator, dirPath, value);
        }
        return CuratorUtil.modifyNodeWithLock(curator, dirPath, value);
    }

    @Override
    public String getValue(OperType type, String path) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.takeNodeMessage(curator, dirPath);
    }

    @Override
    public boolean delete(OperType type, String path) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.deleteNode(curator, dirPath);
    }

    @Override
    public byte[] uploadFile(String osPath, String confName) throws Exception {
        try {
            // The two parts are joined with no separator, so osPath must end with one; any failure
            // prints the stack trace and returns null instead of throwing.
            return CuratorUtil.file2Byte(osPath + confName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public PathChildrenCache addPathCacheListener(OperType type, String path, boolean cache, AbstractEventWatcher<PathChildrenCacheEvent> watcher) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.addWatcherWithPathCache(curator, dirPath, cache, watcher);
    }

    @Override
    public NodeCache addNodeCacheListener(OperType type, String path, boolean cache, AbstractEventWatcher<NodeCacheListener> watcher) throws Exception {
        String dirPath = getPath(type, path);
        return CuratorUtil.addWatcherWithNodeCache(curator, dirPath, false, watcher);
    }

    @Override
    public TreeCache addTreeCacheListener(OperType type, String path, boolean cache, AbstractEventWatcher<TreeCacheEvent> watcher) throws Exception {
        // A null path watches the bare type node with no version segment, whereas an empty path
        // goes through getPath and still gets the version segment for version-controlled types.
        String dirPath = path == null ? type.getType() : getPath(type, path);
        return CuratorUtil.addWatcherWithTreeCache(curator, dirPath, watcher);
    }

    private String getPath(OperType type, String path) throws Exception {
        // The version is read on each call and defaults to 1.0.
        String version = IpuZkConfig.getVersion(namespace);
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append(type.getType());
        // For example, a version-controlled type whose getType() is "conf", version 1.0 and path
        // "app" give "conf/1.0/app"; a null or empty path leaves "conf/1.0".
        if (type.isVersionCtrl()) {
            sBuilder.append("/").append(version);
        }
        if (path != null && !"".equals(path)) {
            sBuilder.append("/").append(path);
        }
        return sBuilder.toString();
    }
}
