package com.tortebex.easylink.manager;

import com.pax.commonlib.comm.CommException;
import com.pax.mpos.proto.baifutong.api.BaiFuTong;
import com.tortebex.easylink.protocol.DataFormat;
import com.tortebex.easylink.util.CommonUtils;
import com.tortebex.easylink.util.LogUtils;

/**
 * Exchanges EasyLink messages with a terminal over the BaiFuTong protocol.
 */
public class BFTManager {
    private BFTManager() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Sends the request framed with its length and LRC; returns the reply, or null when nothing
     * comes back within the timeout (milliseconds).
     */
    public static DataFormat dataSendAndReceive(BaiFuTong baiFuTong, DataFormat dataSend, int timeout) {
        try {
            byte[] reply = baiFuTong.exchange(CommonUtils.getLrcData(dataSend.pack()), timeout);
            if (reply == null || reply.length < 3) {
                return null;
            }
            byte[] payload = new byte[reply.length - 3];
            System.arraycopy(reply, 2, payload, 0, payload.length);
            return DataFormat.unpack(payload);
        } catch (CommException e) {
            LogUtils.e("BaiFuTong exchange failed", e);
            return null;
        }
    }
}
