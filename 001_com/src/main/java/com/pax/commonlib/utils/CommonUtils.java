package com.pax.commonlib.utils;

/**
 * Host address helpers for the TCP links.
 */
public class CommonUtils {

	/**
	 * Removes surrounding blanks, and leading zeros from the parts of a dotted IPv4 address:
	 * " 192.168.001.010 " gives "192.168.1.10". A host name is returned as it is.
	 */
	public static String formatIpAddress(String host) {
		String trimmed = host.trim();
		if (!trimmed.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			return trimmed;
		}
		StringBuilder sb = new StringBuilder();
		for (String part : trimmed.split("\\.")) {
			if (sb.length() > 0) {
				sb.append('.');
			}
			sb.append(Integer.parseInt(part));
		}
		return sb.toString();
	}

	/* "192.168.1.10" gives {192, 168, 1, 10} */
	public static byte[] ipv4String2ByteArray(String ip) {
		String[] parts = ip.trim().split("\\.");
		byte[] addr = new byte[4];
		for (int i = 0; i < 4; i++) {
			addr[i] = (byte) Integer.parseInt(parts[i]);
		}
		return addr;
	}
}
