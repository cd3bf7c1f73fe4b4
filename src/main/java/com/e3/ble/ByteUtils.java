package com.e3.ble;

/**
 * A light's scan record is a run of AD structures [length][type][data]. The manufacturer-specific one
 * (type 0xFF) holds: vendor id (2 bytes, LE), mesh address (2 bytes, LE), device type, light model,
 * wattage, status (1 = logged in). A record without it parses to zeros and false.
 */
public class ByteUtils {

	/** "AA:BB:CC:DD:EE:FF" to the six octets as they go over the air: FF EE DD CC BB AA */
	public static byte[] macAddrToBytes(String mac) {
		String[] parts = mac.split(":");
		byte[] bytes = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// The octet order is reversed, so "A4:C1:38:12:34:56" gives 56 34 12 38 c1 a4. A part
			// that is not hex throws NumberFormatException.
			bytes[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return bytes;
	}

	public static boolean isLogin(byte[] scanRecord) {
		return manufacturerField(scanRecord, 7, 1) == 1;
	}

	public static int getDeviceType(byte[] scanRecord) {
		return manufacturerField(scanRecord, 4, 1);
	}

	public static int getDeviceAddrInt(byte[] scanRecord) {
		return manufacturerField(scanRecord, 2, 2);
	}

	public static int getDeviceLightModel(byte[] scanRecord) {
		return manufacturerField(scanRecord, 5, 1);
	}

	public static int getDeviceVerderId(byte[] scanRecord) {
		return manufacturerField(scanRecord, 0, 2);
	}

	public static int getDeviceWattage(byte[] scanRecord) {
		return manufacturerField(scanRecord, 6, 1);
	}

	// The unsigned (LE for two bytes) value at offset in the manufacturer data, 0 when there is none
	private static int manufacturerField(byte[] scanRecord, int offset, int size) {
		int i = 0;
		// A null record gives 0. A zero length byte or the end of the array ends the walk.
		while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
			int length = scanRecord[i] & 0xff;
			// The length counts the type byte, so at least 9 leaves the eight data bytes that
			// offsets 0..7 need. The block must also end inside the array.
			if (scanRecord[i + 1] == (byte) 0xff && length >= 9 && i + length < scanRecord.length) {
				int value = scanRecord[i + 2 + offset] & 0xff;
				// A two-byte field is read little endian, so 11 02 gives 0x0211.
				return size == 2 ? value | (scanRecord[i + 3 + offset] & 0xff) << 8 : value;
			}
			i += length + 1;
		}
		return 0;
	}
}
