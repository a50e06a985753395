package com.ai.ipu.zk;

import com.ai.ipu.zk.impl.CuratorClient;

/**
 * 分布式协调客户端出口
 */

public class ZkClientFactory {

    /**
     * 获取指定名称的zk客户端
     */
    public static IZkClient getZkClient(String zkName) throws Exception {
        return new CuratorClient(zkName);
    }
}
