package com.e3.ble;

/**
 * A 20-byte mesh command: [0..2] sequence number, [3..4] MIC, [5..6] destination mesh address,
 * [7] opcode, [8..9] vendor id 0x0211 (LE), [10..19] parameters.
 */
public class BleCmdConstant {
	public static byte[] getCmdBytes(byte opcode) {
		byte[] cmd = new byte[20];
		cmd[7] = opcode;
		// The vendor id 0x0211 goes low byte first; the sequence, MIC and destination bytes stay
		// zero here.
		cmd[8] = 0x11;
		cmd[9] = 0x02;
		return cmd;
	}

	public static byte[] getCmdBytes(byte opcode, byte param) {
		byte[] cmd = getCmdBytes(opcode);
		cmd[10] = param;
		return cmd;
	}
}
