/*
 * Enumerates node categories, each holding a path prefix and flags for whether its nodes are
 * persistent and version-controlled; Define starts with no prefix and both flags false. Enum
 * constants are single shared instances, so the setters change that category for every user in the
 * JVM.
 */
package com.ai.ipu.zk.util;

public enum OperType {
    Server("/Server", false, false),
    Properties("/Properties", true, true),
    Lock("/Lock", false, false),
    Define;

    private String type;
    private boolean isPersistent;
    private boolean isVersionCtrl;

    private OperType() {
    }

    private OperType(String type, boolean isPersistent, boolean isVersionCtrl) {
        this.type = type;
        this.isPersistent = isPersistent;
        this.isVersionCtrl = isVersionCtrl;
    }

    public String getType() {
        return type;
    }

    public boolean isPersistent() {
        return isPersistent;
    }

    public boolean isVersionCtrl() {
        return isVersionCtrl;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPersistent(boolean persistent) {
        isPersistent = persistent;
    }

    public void setVersionCtrl(boolean versionCtrl) {
        isVersionCtrl = versionCtrl;
    }
}
