/*
 * Stand-in for the BaiFuTong terminal protocol API, which no registry serves. It runs over an
 * IComm link the caller opened: one exchange sends a frame (2-byte big-endian length, that many
 * bytes, an LRC byte) and reads one reply frame of the same layout.
 */
package com.pax.mpos.proto.baifutong.api;

import com.pax.commonlib.comm.CommException;
import com.pax.commonlib.comm.IComm;

public class BaiFuTong {
    private final IComm comm;

    public BaiFuTong(IComm comm) {
        this.comm = comm;
    }

    /**
     * Sends the frame and returns the reply frame whole, or null when none arrives within the
     * timeout (milliseconds).
     */
    public byte[] exchange(byte[] frame, int timeout) throws CommException {
        comm.setTransTimeout(timeout);
        comm.send(frame);
        byte[] head = comm.recv(2);
        if (head.length < 2) {
            return null;
        }
        int len = ((head[0] & 0xFF) << 8) | (head[1] & 0xFF);
        byte[] rest = comm.recv(len + 1);
        if (rest.length < len + 1) {
            return null;
        }
        byte[] reply = new byte[2 + rest.length];
        System.arraycopy(head, 0, reply, 0, 2);
        System.arraycopy(rest, 0, reply, 2, rest.length);
        return reply;
    }
}
