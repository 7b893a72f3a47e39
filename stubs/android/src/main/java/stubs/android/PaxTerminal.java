/*
 * Stand-in for a PAX terminal on USB: the device side of the USB link protocol that the host's
 * CommUsbHost speaks. Each packet is: sequence number and id in the low nibbles of bytes 0 and 1,
 * the checksum in their high nibbles, a 2-byte little-endian length, then the data. Requests:
 * status query (id 2), data out (id 0), data-in request (id 1, 2-byte wanted length). The
 * terminal's own behaviour is to send back what it received.
 */
package stubs.android;

import java.io.ByteArrayOutputStream;

public class PaxTerminal {
    public static final int VID = 0x1234;
    public static final int PID = 0x0101;
    static final int ID_DATA_OUT = 0;
    static final int ID_DATA_IN = 1;
    static final int ID_STATUS = 2;
    static final int MAX_DATA = 508;
    static final int CAPACITY = 4096;

    /* bytes received and not yet sent back */
    private final ByteArrayOutputStream toSend = new ByteArrayOutputStream();

    /** Handles one request packet from the host; returns the reply packet. */
    public synchronized byte[] handle(byte[] request) {
        if (request.length < 4 || !checksumOk(request)) {
            return new byte[0];
        }
        int seq = request[0] & 0x0F;
        int id = request[1] & 0x0F;
        int len = (request[2] & 0xFF) | ((request[3] & 0xFF) << 8);
        if (id == ID_DATA_OUT) {
            toSend.write(request, 4, len);
        } else if (id == ID_DATA_IN && toSend.size() > 0) {
            int wanted = (request[4] & 0xFF) | ((request[5] & 0xFF) << 8);
            byte[] all = toSend.toByteArray();
            int n = Math.min(Math.min(wanted, MAX_DATA), all.length);
            toSend.reset();
            toSend.write(all, n, all.length - n);
            byte[] reply = new byte[4 + n];
            reply[0] = (byte) seq;
            reply[1] = ID_DATA_IN;
            reply[2] = (byte) n;
            reply[3] = (byte) (n >> 8);
            System.arraycopy(all, 0, reply, 4, n);
            setChecksum(reply);
            return reply;
        }
        return status(seq);
    }

    private byte[] status(int seq) {
        byte[] reply = new byte[20];
        reply[0] = (byte) seq;
        reply[1] = ID_STATUS;
        reply[2] = 16;
        putIntLittleEndian(reply, 12, toSend.size());
        putIntLittleEndian(reply, 16, CAPACITY - toSend.size());
        setChecksum(reply);
        return reply;
    }

    private static void putIntLittleEndian(byte[] buf, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static byte checksum(byte[] pkg) {
        int end = ((pkg[2] & 0xFF) | ((pkg[3] & 0xFF) << 8)) + 4;
        byte crc = 0;
        for (int i = 2; i < end; i++) {
            crc ^= pkg[i];
        }
        return (byte) (crc ^ (pkg[0] & 0x0F) ^ (pkg[1] & 0x0F));
    }

    private static void setChecksum(byte[] pkg) {
        byte crc = checksum(pkg);
        pkg[0] = (byte) ((pkg[0] & 0x0F) | (crc & 0xF0));
        pkg[1] = (byte) ((pkg[1] & 0x0F) | ((crc << 4) & 0xF0));
    }

    private static boolean checksumOk(byte[] pkg) {
        byte sent = (byte) ((pkg[0] & 0xF0) | ((pkg[1] >> 4) & 0x0F));
        return checksum(pkg) == sent;
    }
}
