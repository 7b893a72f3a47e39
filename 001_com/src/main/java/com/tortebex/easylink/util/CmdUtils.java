/*
 * Builds the connect request and sends a request and waits for its reply through one of two
 * transports, picked by the device's communication type. The caller supplies both the context and
 * the BaiFuTong handle, and the device's type decides which of them is used.
 */
package com.tortebex.easylink.util;

import android.content.Context;

import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.tortebex.easylink.device.DeviceInfo;
import com.tortebex.easylink.manager.BFTManager;
import com.tortebex.easylink.manager.IPCManager;
import com.tortebex.easylink.protocol.Cmd;
import com.tortebex.easylink.protocol.DataFormat;

public class CmdUtils {
    private CmdUtils() {
        throw new IllegalStateException("Utility class");
    }

    public static DataFormat getConnectFormat() {
        Cmd cmd = Cmd.getCmdTable().get(Cmd.Command.CMD_COMM_CONNECT);
        return new DataFormat(cmd.getTYPE(), cmd.getCODE());
    }

    public static DataFormat dataSendAndReceive(Context context, BaiFuTong baiFuTong, DeviceInfo deviceInfo, DataFormat dataSend, int timeout) {
        // Without device information no transport can be picked, so nothing is sent and null is
        // returned.
        if(deviceInfo == null) {
            return null;
        }
        DeviceInfo.CommType type = deviceInfo.getCommType();
        switch (type) {
            case IPC:
                return IPCManager.getInstance(context).dataSendAndReceive(dataSend, timeout);
            // Every communication type other than IPC falls through to the BaiFuTong path, so new
            // enum values route there by default.
            default:
                return BFTManager.dataSendAndReceive(baiFuTong, dataSend, timeout);

        }
    }
}
