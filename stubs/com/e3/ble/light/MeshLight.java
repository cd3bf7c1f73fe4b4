/*
 * Stand-in for a mesh light, over Robolectric's Bluetooth shadows: no light can be had here. It advertises,
 * serves the light's GATT services, and does the light's side of the login, add-to-mesh and command
 * protocol for real, with its own AES (javax.crypto).
 */
package com.e3.ble.light;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.e3.ble.E3BleUUIDs;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MeshLight {
	public static final UUID DEVICE_INFO_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private final BluetoothAdapter adapter;
	private final String mac;
	private final String firstName, firstPassword;
	private final BluetoothDevice device;
	private final byte[] macBytes = new byte[6];
	public String name, password;
	public byte[] ltk;
	public int meshAddr;
	public boolean outOfReach;
	public boolean on = true;
	public byte[] adjust = { 100, 0, 0, 0, 0, 0, 0 };
	public final byte[] groups = { -1, -1, -1, -1, -1, -1, -1, -1 };
	public byte[] time = new byte[7];
	/** alarm index to [index, 6 alarm bytes, enabled, 0] */
	public final TreeMap<Integer, byte[]> alarms = new TreeMap<>();
	/** each command the light took, decrypted: [5..6] destination, [7] opcode, [10..19] parameters */
	public final List<byte[]> commands = new ArrayList<>();
	private byte[] newName, newPassword, pairReply = { 0 };
	private byte[] randm, sk;
	private int sequence;
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic status;

	public MeshLight(Context context, String mac, String name, String password, int meshAddr) {
		this.mac = mac;
		this.firstName = this.name = name;
		this.firstPassword = this.password = password;
		this.meshAddr = meshAddr;
		String[] octets = mac.split(":");
		for (int i = 0; i < 6; i++) {
			macBytes[5 - i] = (byte) Integer.parseInt(octets[i], 16);
		}
		adapter = context.getSystemService(BluetoothManager.class).getAdapter();
		device = adapter.getRemoteDevice(mac);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	/** Calls each registered scan callback with the light's device, RSSI and scan record */
	public void advertise() {
		// RSSI is fixed at -55 here, whereas a real light's reported RSSI varies with distance and
		// radio conditions.
		byte[] record = { 2, 0x01, 0x06, 9, (byte) 0xff, 0x11, 0x02, (byte) meshAddr, (byte) (meshAddr >> 8),
				0x01, 0x02, 9, (byte) (sk != null ? 1 : 0), 0 };
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			callback.onLeScan(device, -55, record);
		}
	}

	private void connected(BluetoothGatt gatt) {
		Handler main = new Handler(Looper.getMainLooper());
		if (outOfReach) {
			main.post(() -> shadowOf(device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED));
			return;
		}
		this.gatt = gatt;
		sk = null;
		BluetoothGattService mesh = new BluetoothGattService(E3BleUUIDs.TELINK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		status = characteristic(mesh, E3BleUUIDs.STATUS_UUID, BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		characteristic(mesh, E3BleUUIDs.COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(mesh, E3BleUUIDs.PAIR_UUID, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE);
		characteristic(mesh, E3BleUUIDs.PASSTHROUGH_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		BluetoothGattService info = new BluetoothGattService(DEVICE_INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		// The firmware revision is a fixed string served on every connection.
		characteristic(info, E3BleUUIDs.VERSION_UUID, BluetoothGattCharacteristic.PROPERTY_READ).setValue("01.02.03.04");
		shadowOf(gatt).addDiscoverableService(mesh);
		shadowOf(gatt).addDiscoverableService(info);
		shadowOf(gatt).allowCharacteristicNotification(status);
		app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				written(c);
				app.onCharacteristicWrite(g, c, status);
			}

			@Override
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				if (c.getUuid().equals(E3BleUUIDs.PAIR_UUID)) {
					c.setValue(pairReply);
				}
				app.onCharacteristicRead(g, c, status);
			}
		});
		main.post(() -> shadowOf(gatt).notifyConnection(mac));
	}

	private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid, int properties) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
		c.setValue(new byte[] { 0 });
		service.addCharacteristic(c);
		return c;
	}

	private void written(BluetoothGattCharacteristic c) {
		byte[] v = c.getValue().clone();
		if (c.getUuid().equals(E3BleUUIDs.PAIR_UUID)) {
			paired(v);
		} else if (c.getUuid().equals(E3BleUUIDs.STATUS_UUID) && v[0] == 0x01) {
			notifyStatus();
		} else if (c.getUuid().equals(E3BleUUIDs.COMMAND_UUID) && sk != null) {
			command(v);
		}
	}

	private void paired(byte[] v) {
		byte[] np = xor(padded(name), padded(password));
		if (v[0] == 0x0c) {
			randm = Arrays.copyOfRange(v, 1, 9);
			if (!Arrays.equals(Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, randm, np), 8), Arrays.copyOfRange(v, 9, 17))) {
				pairReply = new byte[] { 0x0e };
				return;
			}
			byte[] rands = new byte[8];
			new SecureRandom().nextBytes(rands);
			pairReply = new byte[17];
			pairReply[0] = 0x0d;
			System.arraycopy(rands, 0, pairReply, 1, 8);
			System.arraycopy(aes(Cipher.ENCRYPT_MODE, rands, np), 0, pairReply, 9, 8);
			byte[] random = Arrays.copyOf(randm, 16);
			System.arraycopy(rands, 0, random, 8, 8);
			sk = aes(Cipher.ENCRYPT_MODE, np, random);
		} else if (sk != null && v.length >= 17 && v[0] >= 0x04 && v[0] <= 0x06) {
			byte[] plain = aes(Cipher.DECRYPT_MODE, sk, Arrays.copyOfRange(v, 1, 17));
			if (v[0] == 0x04) {
				newName = plain;
			} else if (v[0] == 0x05) {
				newPassword = plain;
			} else if (newName != null && newPassword != null) {
				name = new String(newName).trim();
				password = new String(newPassword).trim();
				ltk = plain;
				shadowOf(device).setName(name);
				pairReply = new byte[] { 0x07 };
			}
		}
	}

	private void command(byte[] c) {
		byte[] iv = { macBytes[0], macBytes[1], macBytes[2], macBytes[3], 0x01, c[0], c[1], c[2] };
		crypt(iv, c, 5, 15);
		if (!Arrays.equals(mic(iv, c, 5, 15), Arrays.copyOfRange(c, 3, 5))) {
			return;
		}
		commands.add(c);
		byte[] p = Arrays.copyOfRange(c, 10, 20);
		switch (c[7] & 0xff) {
		case 0xd0:
			on = p[0] != 0;
			notifyStatus();
			break;
		case 0xd2:
			adjust = Arrays.copyOf(p, 7);
			notifyStatus();
			break;
		case 0xd7:
			int slot = indexOf(groups, p[0] == 1 ? -1 : p[1]);
			if (slot >= 0) {
				groups[slot] = p[0] == 1 ? p[1] : -1;
			}
			break;
		case 0xdd:
			send(0xd4, groups);
			break;
		case 0xe0:
			// answers from the address it was sent to, with its new address (or the same one, for a read)
			byte[] addr = (p[0] & p[1]) == -1 ? new byte[] { (byte) meshAddr, (byte) (meshAddr >> 8) } : p;
			send(0xe1, addr[0], addr[1]);
			meshAddr = (addr[0] & 0xff) | (addr[1] & 0xff) << 8;
			break;
		case 0xe4:
			time = Arrays.copyOf(p, 7);
			break;
		case 0xe8:
			send(0xe9, time);
			break;
		case 0xe5:
			if (p[0] == 0 || p[0] == 2) {
				alarms.put((int) p[1], new byte[] { p[1], p[2], p[3], p[4], p[5], p[6], p[7], 1, 0 });
			} else if (p[0] == 1) {
				alarms.remove((int) p[1]);
			} else if (alarms.containsKey((int) p[1])) {
				alarms.get((int) p[1])[7] = (byte) (p[0] == 3 ? 1 : 0);
			}
			break;
		case 0xe6:
			for (byte[] alarm : alarms.values()) {
				send(0xe7, alarm);
			}
			break;
		case 0xe3:
			name = firstName;
			password = firstPassword;
			shadowOf(device).setName(name);
			break;
		default:
			break;
		}
	}

	private void notifyStatus() {
		send(0xdc, (byte) meshAddr, (byte) (on ? 1 : 0), (byte) (on ? adjust[0] : 0), (byte) 0, adjust[0]);
	}

	/** Sends a notification on STATUS from the light's mesh address, encrypted with the session key */
	public void send(int opcode, byte... params) {
		if (sk == null) {
			return;
		}
		sequence++;
		byte[] n = { (byte) sequence, (byte) (sequence >> 8), (byte) (sequence >> 16), (byte) meshAddr,
				(byte) (meshAddr >> 8), 0, 0, (byte) opcode, 0x11, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
		System.arraycopy(params, 0, n, 10, Math.min(params.length, 10));
		byte[] iv = { macBytes[0], macBytes[1], macBytes[2], n[0], n[1], n[2], n[3], n[4] };
		System.arraycopy(mic(iv, n, 7, 13), 0, n, 5, 2);
		crypt(iv, n, 7, 13);
		status.setValue(n);
		app.onCharacteristicChanged(gatt, status);
	}

	// xors len bytes of data from 'from' with AES(sk, 0x00 iv 0...): encrypts and decrypts alike
	private void crypt(byte[] iv, byte[] data, int from, int len) {
		byte[] e = aes(Cipher.ENCRYPT_MODE, sk, block(1, iv, 0));
		for (int i = 0; i < len; i++) {
			data[from + i] ^= e[i];
		}
	}

	private byte[] mic(byte[] iv, byte[] data, int from, int len) {
		byte[] t = aes(Cipher.ENCRYPT_MODE, sk, block(0, iv, len));
		for (int i = 0; i < len; i++) {
			t[i] ^= data[from + i];
		}
		return Arrays.copyOf(aes(Cipher.ENCRYPT_MODE, sk, t), 2);
	}

	// 16 bytes: iv at 'at', then tail, zeros around them
	private static byte[] block(int at, byte[] iv, int tail) {
		byte[] b = new byte[16];
		System.arraycopy(iv, 0, b, at, 8);
		b[at + 8] = (byte) tail;
		return b;
	}

	private static int indexOf(byte[] values, byte value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private static byte[] padded(String s) {
		return Arrays.copyOf(s.getBytes(), 16);
	}

	private static byte[] xor(byte[] a, byte[] b) {
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = (byte) (a[i] ^ b[i]);
		}
		return r;
	}

	// AES-128 on one block with key, block and result least significant byte first
	private static byte[] aes(int mode, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(reversed(Arrays.copyOf(key, 16)), "AES"));
			return reversed(cipher.doFinal(reversed(Arrays.copyOf(data, 16))));
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] reversed(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++) {
			r[i] = b[b.length - 1 - i];
		}
		return r;
	}
}
