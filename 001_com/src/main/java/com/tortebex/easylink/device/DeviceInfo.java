package com.tortebex.easylink.device;

/**
 * A terminal the SDK talks to, and the kind of link it is reached over.
 */
public class DeviceInfo {
    public enum CommType {
        IPC,
        BLUETOOTH,
        USB_HOST,
        TCP
    }

    private final CommType commType;

    public DeviceInfo(CommType commType) {
        this.commType = commType;
    }

    public CommType getCommType() {
        return commType;
    }
}
