/*
 * Static helpers that pack and read fixed-size numbers in byte arrays and render bytes as hex;
 * none checks bounds, so an offset too near the end throws ArrayIndexOutOfBoundsException.
 */
package com.pax.commonlib.convert;

/**
 * Conversions between numbers, byte arrays and hex strings.
 */
public class Convert {

	/* big-endian: the high byte first */
	public static void short2ByteArray(short value, byte[] out, int offset) {
		out[offset] = (byte) ((value >> 8) & 0xFF);
		out[offset + 1] = (byte) (value & 0xFF);
	}

	/* big-endian: the high byte first */
	public static short byteArray2Short(byte[] data, int offset) {
		// Masking with 0xFF stops sign extension: {0x6A, 0x82} gives 0x6A82, which the cast to
		// short turns negative.
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	/* 4 bytes, the low byte first */
	public static int byteArray2IntLittleEndian(byte[] data, int offset) {
		// {0x10, 0, 0, 0} gives 16; a top byte of 0x80 or more gives a negative int.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
				| ((data[offset + 2] & 0xFF) << 16) | ((data[offset + 3] & 0xFF) << 24);
	}

	/* upper-case hex, two characters a byte: {0x90, 0x00} gives "9000" */
	public static String bcd2Str(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
