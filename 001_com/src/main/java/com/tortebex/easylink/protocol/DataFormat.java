package com.tortebex.easylink.protocol;

/**
 * One EasyLink message: type, code, then the data. pack gives those bytes; unpack reads them back.
 */
public class DataFormat {
    private final byte type;
    private final byte code;
    private final byte[] data;

    public DataFormat(byte type, byte code) {
        this(type, code, new byte[0]);
    }

    public DataFormat(byte type, byte code, byte[] data) {
        this.type = type;
        this.code = code;
        this.data = data == null ? new byte[0] : data;
    }

    public byte[] pack() {
        byte[] bytes = new byte[2 + data.length];
        bytes[0] = type;
        bytes[1] = code;
        System.arraycopy(data, 0, bytes, 2, data.length);
        return bytes;
    }

    /* null when the bytes are too short to hold type and code */
    public static DataFormat unpack(byte[] bytes) {
        if (bytes == null || bytes.length < 2) {
            return null;
        }
        byte[] data = new byte[bytes.length - 2];
        System.arraycopy(bytes, 2, data, 0, data.length);
        return new DataFormat(bytes[0], bytes[1], data);
    }

    public byte getType() {
        return type;
    }

    public byte getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
