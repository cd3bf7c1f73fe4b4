/*
 * Checks that a record without a 0xFF manufacturer block makes the ByteUtils getters give 0 and
 * false.
 */
package com.e3.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ByteUtilsTest {
	@Test
	public void scanRecordWithoutManufacturerBlockGivesZeros() {
		// The parse visits offsets 0 (length 2), 3 (length 5) and 9, where the zero length byte
		// ends it.
		byte[] record = { 2, 0x01, 0x06, 5, 0x09, 'm', 'e', 's', 'h', 0 };
		assertEquals(0, ByteUtils.getDeviceAddrInt(record));
		assertEquals(0, ByteUtils.getDeviceVerderId(record));
		assertFalse(ByteUtils.isLogin(record));
	}
}
