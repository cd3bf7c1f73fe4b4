package com.e3.ble;

import java.util.UUID;

/** The GATT service and characteristics of a mesh light. */
public class E3BleUUIDs {
	/**
	 * The mesh service and its characteristics share one base UUID and differ only in the last two
	 * bytes, 1910 to 1915.
	 */
	public static final UUID TELINK_SERVICE = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1910");
	/** online status: read, write 0x01 to ask for it, notify */
	public static final UUID STATUS_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1911");
	/** encrypted mesh commands: write */
	public static final UUID COMMAND_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1912");
	/** login and add to mesh: read, write */
	public static final UUID PAIR_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1914");
	/** pass-through replies: notify */
	public static final UUID PASSTHROUGH_UUID = UUID.fromString("00010203-0405-0607-0809-0a0b0c0d1915");
	/** firmware revision string of the device information service (0x180a) */
	public static final UUID VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
}
