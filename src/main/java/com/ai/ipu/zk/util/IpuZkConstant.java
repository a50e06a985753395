/*
 * Holds shared string constants: configuration keys for hosts, version, auth, ACL, timeouts and
 * reconnects, and LOCK_DIR, the root under which CuratorUtil places each path's lock node.
 */
package com.ai.ipu.zk.util;

public interface IpuZkConstant {

    public static final String CONN_HOSTS = "connHosts";
    public static final String VERSION = "version";
    public static final String AUTH = "auth";
    public static final String ACL = "acl";
    public static final String SESSION_TIMEOUT = "sessionTimeout";
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String RECONNECT_TIMEOUT = "reconnectTimeout";
    public static final String RECONNECT_COUNT = "reconnectCount";


    // 锁存放目录
    public static final String LOCK_DIR = "/LOCK";


}
