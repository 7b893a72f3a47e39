package com.tortebex.easylink.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The EasyLink commands, each with the type and code its frames carry.
 */
public class Cmd {
    public enum Command {
        CMD_COMM_CONNECT
    }

    private static final Map<Command, Cmd> CMD_TABLE = new HashMap<>();

    static {
        CMD_TABLE.put(Command.CMD_COMM_CONNECT, new Cmd((byte) 0x01, (byte) 0x01));
    }

    private final byte type;
    private final byte code;

    private Cmd(byte type, byte code) {
        this.type = type;
        this.code = code;
    }

    public static Map<Command, Cmd> getCmdTable() {
        return CMD_TABLE;
    }

    public byte getTYPE() {
        return type;
    }

    public byte getCODE() {
        return code;
    }
}
