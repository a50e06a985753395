/*
 * Keeps one client per configured name: the first request builds and starts it, and later requests
 * reuse it.
 */
package com.ai.ipu.zk;

import com.ai.ipu.zk.impl.CuratorClient;

import java.util.HashMap;
import java.util.Map;

/**
 * 分布式协调客户端出口
 */

public class ZkClientFactory {
    private static final Map<String, IZkClient> clients = new HashMap<String, IZkClient>();

    /**
     * 获取指定名称的zk客户端，同一名称共用一个连接
     */
    public static synchronized IZkClient getZkClient(String zkName) throws Exception {
        IZkClient client = clients.get(zkName);
        // The class lock makes concurrent first calls for a name build only one client.
        if (client == null) {
            client = new CuratorClient(zkName);
            clients.put(zkName, client);
        }
        return client;
    }
}
