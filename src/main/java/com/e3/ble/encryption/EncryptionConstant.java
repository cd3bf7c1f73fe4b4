package com.e3.ble.encryption;

/** The login session's state, shared by E3BluetoothLeAPI and Encryption. */
public class EncryptionConstant {
	/**
	 * All of these are static, so every instance in the process shares one session.
	 */
	public static byte[] pair_network_name = new byte[16];
	public static byte[] pair_network_pass = new byte[16];
	public static byte[] Adv_Device_MAC_address = new byte[4];
	public static byte[] sec_ivm = new byte[8];
	public static byte[] sec_ivs = new byte[8];
	public static byte[] pair_packet = new byte[20];
	/**
	 * These are the two 8-byte login randoms; together with the name and password they give
	 * pair_sk.
	 */
	public static byte[] pair_randm = new byte[8];
	public static byte[] pair_rands = new byte[8];
	public static byte[] pair_sk = new byte[16];
	/** the long-term key given to a light on add to mesh; a 0x09 reply replaces it */
	public static byte[] pair_network_ltk = { 0x10, 0x21, 0x32, 0x43, 0x54, 0x65, 0x76, (byte) 0x87,
			(byte) 0x98, (byte) 0xa9, (byte) 0xba, (byte) 0xcb, (byte) 0xdc, (byte) 0xed, (byte) 0xfe, 0x0f };
}
