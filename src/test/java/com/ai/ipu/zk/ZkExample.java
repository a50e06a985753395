/*
 * Runs setValue, getValue, delete and getValue on the Properties key "example" through the "ipu"
 * client, printing each call as a "$" line followed by its result. No server is started here, so
 * the ZooKeeper configured for "ipu" must be running. The final getValue prints an empty line,
 * because the key is gone.
 */
package com.ai.ipu.zk;

import com.ai.ipu.zk.util.CuratorUtil;
import com.ai.ipu.zk.util.OperType;

/**
 * 示例：按名称取得客户端，写入、读取、删除一个Properties值
 */
public class ZkExample {

    public static void main(String[] args) throws Exception {
        IZkClient client = ZkClientFactory.getZkClient("ipu");

        CuratorUtil.print("setValue", "Properties", "example", "hello");
        CuratorUtil.print(client.setValue(OperType.Properties, "example", "hello"));
        CuratorUtil.print("getValue", "Properties", "example");
        CuratorUtil.print(client.getValue(OperType.Properties, "example"));
        CuratorUtil.print("delete", "Properties", "example");
        CuratorUtil.print(client.delete(OperType.Properties, "example"));
        CuratorUtil.print("getValue", "Properties", "example");
        CuratorUtil.print(client.getValue(OperType.Properties, "example"));
    }
}
