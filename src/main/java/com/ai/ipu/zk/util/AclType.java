/*
 * Lists the ACL schemes a node may use, each with its scheme string.
 */
package com.ai.ipu.zk.util;

public enum AclType {
    World(""),
    Auth("auth"),
    Ip("ip"),
    Digest("digest");

    private String typeName;

    AclType(String name) {
        this.typeName = name;
    }

    public String getTypeName() {
        return this.typeName;
    }
}
