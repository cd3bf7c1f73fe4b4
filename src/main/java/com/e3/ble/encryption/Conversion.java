package com.e3.ble.encryption;

public class Conversion {
	/** The first len bytes as hex, a space between bytes */
	public static String BytetohexString(byte[] b, int len) {
		StringBuilder s = new StringBuilder();
		// A len above b.length throws; a len of 0 gives an empty string.
		for (int i = 0; i < len; i++) {
			s.append(String.format(i == 0 ? "%02x" : " %02x", b[i]));
		}
		return s.toString();
	}
}
