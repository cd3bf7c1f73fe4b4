/*
 * Runs one whole session against a MeshLight and prints each callback: a scan, connect, a failing
 * then a passing login, add to mesh with a new name and password, and every command type, then the
 * commands the light decrypted and the firmware version the library logs. App keeps the device
 * found by the scan and the gatt from service discovery, which connect and readFirmwareVersion
 * need later. As in the tests, connection is posted to the main looper and needs idling, while the
 * later calls answer at once.
 */
package com.e3.ble.example;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import com.e3.ble.E3BleUUIDs;
import com.e3.ble.E3BluetoothLeAPI;
import com.e3.ble.encryption.Conversion;
import com.e3.ble.light.MeshLight;
import com.e3.ble.model.DeviceInfo;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The library's start: an app's subclass of E3BluetoothLeAPI, run against the stand-in light in stubs/,
 * printing what each callback reports. Run it with: mvn -B test -Dtest=LightExample
 */
@RunWith(RobolectricTestRunner.class)
public class LightExample {

	static class App extends E3BluetoothLeAPI {
		BluetoothDevice found;
		BluetoothGatt gatt;

		App(Context context) {
			super(context);
		}

		void login(String name, String pwd) {
			loginWithMeshnameAndPassword(name, pwd);
		}

		/**
		 * Reads the firmware revision characteristic from whichever discovered service has it;
		 * gatt is null until onAvailableServices has run.
		 */
		void readFirmwareVersion() {
			for (BluetoothGattService service : gatt.getServices()) {
				BluetoothGattCharacteristic version = service.getCharacteristic(E3BleUUIDs.VERSION_UUID);
				if (version != null) {
					gatt.readCharacteristic(version);
				}
			}
		}

		public void onNewBleDeviceFound(BluetoothDevice device, int rssi, DeviceInfo info) {
			found = device;
			// The vendor id prints in hex, 211 for this light.
			System.out.println("onNewBleDeviceFound " + device.getAddress() + " " + device.getName() + " rssi " + rssi
					+ " vendor " + Integer.toHexString(info.getVerdorId()) + " meshAddr " + info.getMeshAddr() + " type "
					+ info.getDeviceType() + " model " + info.getLightModel() + " wattage " + info.getWattage()
					+ " login " + info.isLogin());
		}

		public void onScanStarted() {
			System.out.println("onScanStarted");
		}

		public void onScanStopped() {
			System.out.println("onScanStopped");
		}

		public void onConnected(BluetoothDevice device) {
			System.out.println("onConnected " + device.getAddress());
		}

		public void onConnectionFailed(BluetoothDevice device, String peripheralId, int resultCode) {
			System.out.println("onConnectionFailed " + peripheralId + " " + resultCode);
		}

		public void onDisconnected(BluetoothDevice device, String peripheralId, int resultCode) {
			System.out.println("onDisconnected " + peripheralId + " " + resultCode);
		}

		public void onAvailableServices(BluetoothGatt gatt, int resultCode) {
			this.gatt = gatt;
			System.out.println("onAvailableServices " + gatt.getServices().size() + " services, status " + resultCode);
		}

		public void onLoginState(String address, boolean isSuccess) {
			System.out.println("onLoginState " + address + " " + isSuccess);
		}

		public void onAddToMeshState(String address, boolean isSuccess) {
			System.out.println("onAddToMeshState " + address + " " + isSuccess);
		}

		public void onBleDeviceStatusChanged(byte meshAddr, boolean on, byte current, byte target, byte[] data) {
			System.out.println("onBleDeviceStatusChanged addr " + meshAddr + " on " + on + " current " + current + " target " + target);
		}

		public void onBleDeviceAddrMessage(int target, int newAddr, byte[] data) {
			System.out.println("onBleDeviceAddrMessage " + target + " " + newAddr);
		}

		public void onDeviceGroupMessage(int groupadr, byte[] data) {
			System.out.println("onDeviceGroupMessage from " + groupadr + ": " + Conversion.BytetohexString(data, data.length));
		}

		public void onDeviceTimeRecived(int meshAddr, int year, int month, int day, int hour, int minute, int second) {
			// With the values set below this prints 2026-12-12 09:30:15.
			System.out.printf("onDeviceTimeRecived from %d: %d-%02d-%02d %02d:%02d:%02d%n", meshAddr, year, month, day, hour, minute, second);
		}

		public void onAlarmMessage(int meshAddr, byte[] alarmdata) {
			System.out.println("onAlarmMessage from " + meshAddr + ": " + Conversion.BytetohexString(alarmdata, alarmdata.length));
		}
	}

	@Test
	public void run() {
		Context context = RuntimeEnvironment.getApplication();
		MeshLight light = new MeshLight(context, "A4:C1:38:12:34:56", "e3mesh", "123", 1);
		App app = new App(context);
		app.startScanningWithMeshNames(Arrays.asList("e3mesh"), 1000);
		light.advertise();
		// The 1000 ms timeout ends the scan here; found must be set by now, as connect uses it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		app.connect(app.found);
		// Runs the posted connection and service discovery before login writes anything.
		ShadowLooper.idleMainLooper();
		app.login("e3mesh", "wrong");
		app.login("e3mesh", "123");
		// The light now answers to home and 4321, but the session from the earlier login goes on.
		app.setMeshnameAndPassword("home", "4321");
		System.out.println("the light's mesh name and password now: " + light.name + " " + light.password);
		app.openMeshOnlineSatatus();
		app.sendOnOffCmd(1, false);
		app.sendOnOffCmd(1, true);
		app.sendAdjustCmd(1, 60, 10, 20, 30, 40, 50, 0);
		app.sendGroupingCmd(1, 0x8003);
		app.sendReadGroupCmd(1);
		app.sendReadDeviceAddrCmd(1);
		// From here the light answers from address 2, so the later commands go to 2.
		app.sendDeviceAddrCmd(1, 2);
		app.sendSetTimeCmd(2, 2026, 12, 12, 9, 30, 15);
		app.sendGetTimeCmd(2);
		app.sendAddAlarmMessage(2, new byte[] { 1, 0x7f, 7, 30, 0, 1 }, 1);
		app.sendReadAlarmMessageCmd(2);
		app.sendAddProfileForDevice(2, 0x8003, 1, 80, 10, 20, 30, 40, 50);
		app.sendApplyProfileCmd(2, 1);
		app.sendPassCmd(2, new byte[] { 0x01, 0x02, 0x03 });
		// Each command the light accepted, decrypted, in the order sent.
		for (byte[] cmd : light.commands) {
			System.out.println("the light decrypted: " + Conversion.BytetohexString(cmd, cmd.length));
		}
		ShadowLog.stream = System.out; // the library logs the firmware version it reads
		app.readFirmwareVersion();
		// Turning the stream off again stops later logs reaching stdout.
		ShadowLog.stream = null;
		app.disconnect();
	}
}
