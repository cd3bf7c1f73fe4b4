package com.e3.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteUtilsTest {
	@Test
	public void scanRecordManufacturerBlockIsParsed() {
		byte[] record = { 2, 0x01, 0x06, 9, (byte) 0xff, 0x11, 0x02, 0x34, 0x12, 7, 3, 40, 1, 0 };
		assertEquals(0x0211, ByteUtils.getDeviceVerderId(record));
		assertEquals(0x1234, ByteUtils.getDeviceAddrInt(record));
		assertEquals(7, ByteUtils.getDeviceType(record));
		assertEquals(3, ByteUtils.getDeviceLightModel(record));
		assertEquals(40, ByteUtils.getDeviceWattage(record));
		assertTrue(ByteUtils.isLogin(record));
	}

	@Test
	public void scanRecordWithoutManufacturerBlockGivesZeros() {
		byte[] record = { 2, 0x01, 0x06, 5, 0x09, 'm', 'e', 's', 'h', 0 };
		assertEquals(0, ByteUtils.getDeviceAddrInt(record));
		assertEquals(0, ByteUtils.getDeviceVerderId(record));
		assertFalse(ByteUtils.isLogin(record));
	}
}
