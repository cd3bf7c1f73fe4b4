/*
 * Drives E3BluetoothLeAPI against a MeshLight on Robolectric's Bluetooth shadows and checks the
 * callbacks it fires and the commands the light decrypts. Recorder turns each callback into a
 * short string in events and keeps the last DeviceInfo and the BluetoothGatt from service
 * discovery, so most tests compare one list of strings. A connection is posted to the main looper,
 * so each connect must be followed by ShadowLooper.idleMainLooper before login. Login, add to mesh
 * and commands are expected to have fired their callbacks by the time the call returns, with no
 * idling. connectAndLogin does this setup and clears events so each test sees only its own.
 */
package com.e3.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.e3.ble.encryption.Conversion;
import com.e3.ble.encryption.EncryptionConstant;
import com.e3.ble.light.MeshLight;
import com.e3.ble.model.DeviceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class E3BluetoothLeAPITest {
	/**
	 * The same address the light is built with in setUp, so connect(MAC) reaches that light.
	 */
	private static final String MAC = "A4:C1:38:12:34:56";

	static class Recorder extends E3BluetoothLeAPI {
		final List<String> events = new ArrayList<>();
		DeviceInfo info;
		BluetoothGatt gatt;

		Recorder(Context context) {
			super(context);
		}

		public void onNewBleDeviceFound(BluetoothDevice device, int rssi, DeviceInfo scanRecord) {
			info = scanRecord;
			events.add("found " + device.getName() + " " + rssi);
		}

		public void onScanStarted() {
			events.add("scan started");
		}

		public void onScanStopped() {
			events.add("scan stopped");
		}

		public void onConnected(BluetoothDevice device) {
			events.add("connected " + device.getAddress());
		}

		public void onConnectionFailed(BluetoothDevice device, String peripheralId, int resultCode) {
			events.add("failed " + peripheralId + " " + resultCode);
		}

		public void onDisconnected(BluetoothDevice device, String peripheralId, int resultCode) {
			events.add("disconnected " + peripheralId);
		}

		public void onAvailableServices(BluetoothGatt gatt, int resultCode) {
			this.gatt = gatt;
			events.add("services " + gatt.getServices().size());
		}

		public void onLoginState(String address, boolean isSuccess) {
			events.add("login " + isSuccess);
		}

		public void onAddToMeshState(String address, boolean isSuccess) {
			events.add("mesh " + isSuccess);
		}

		/**
		 * The three numbers are bytes, so any value above 127 would print negative.
		 */
		public void onBleDeviceStatusChanged(byte meshAddr, boolean on, byte current, byte target, byte[] data) {
			events.add("status " + meshAddr + " " + on + " " + current + " " + target);
		}

		public void onBleDeviceAddrMessage(int target, int newAddr, byte[] data) {
			events.add("addr " + target + " " + newAddr);
		}

		public void onDeviceGroupMessage(int groupadr, byte[] data) {
			events.add("groups " + groupadr + " " + Conversion.BytetohexString(data, data.length));
		}

		public void onDeviceTimeRecived(int meshAddr, int year, int month, int day, int hour, int minute, int second) {
			events.add("time " + meshAddr + " " + year + " " + month + " " + day + " " + hour + " " + minute + " " + second);
		}

		public void onAlarmMessage(int meshAddr, byte[] alarmdata) {
			events.add("alarm " + meshAddr + " " + Conversion.BytetohexString(alarmdata, alarmdata.length));
		}
	}

	private Context context;
	private MeshLight light;
	private Recorder app;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Mesh address 1: the light advertises and answers from 1 until a 0xe0 command gives it
		// another.
		light = new MeshLight(context, MAC, "e3mesh", "123", 1);
		app = new Recorder(context);
	}

	private void connectAndLogin() {
		app.connect(MAC);
		// Runs the posted connection and the service discovery that follows it; login before this
		// has no connection to write to.
		ShadowLooper.idleMainLooper();
		app.loginWithMeshnameAndPassword("e3mesh", "123");
		app.events.clear();
	}

	// what the light decrypted from the last command: destination, opcode, vendor id, parameters
	private String lastCommand() {
		// The light appends only commands whose MIC checks, so the last entry is the last accepted
		// command.
		byte[] cmd = light.commands.get(light.commands.size() - 1);
		// Bytes 5..19: destination (LE), opcode, vendor id 11 02 and ten parameters; for example
		// "01 00 d0 11 02 00 ..." is off sent to address 1.
		return Conversion.BytetohexString(Arrays.copyOfRange(cmd, 5, 20), 15);
	}

	@Test
	public void scanReportsFilteredLightWithItsAdvertisementAndStopsByItself() {
		// Filter on the mesh name e3mesh with a 1000 ms timeout; the light named other must not be
		// reported.
		app.startScanningWithMeshNames(Arrays.asList("e3mesh"), 1000);
		light.advertise();
		new MeshLight(context, "A4:C1:38:00:00:02", "other", "123", 2).advertise();
		assertEquals(Arrays.asList("scan started", "found e3mesh -55"), app.events);
		// Traced from advertise(): address 1 from bytes 01 00, vendor 11 02 read as 0x0211, type
		// 1, model 2, wattage 9, and login 0 because the light has no session key yet.
		assertEquals(Arrays.asList(1, 0x0211, 1, 2, 9, 0), Arrays.asList(app.info.getMeshAddr(), app.info.getVerdorId(),
				app.info.getDeviceType(), app.info.getLightModel(), app.info.getWattage(), app.info.isLogin() ? 1 : 0));
		// One second of idling lets the 1000 ms timeout fire and report the stop.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("scan stopped", app.events.get(2));
	}

	@Test
	public void scanWithoutFilterSkipsBlankNamesAndRunsUntilStopped() {
		// No names and timeout 0: the blank-named light must still be skipped, and a minute of
		// idling must not end the scan.
		app.startScanningWithMeshNames(null, 0);
		new MeshLight(context, "A4:C1:38:00:00:03", " ", "123", 3).advertise();
		light.advertise();
		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		app.stopScanning();
		assertEquals(Arrays.asList("scan started", "found e3mesh -55", "scan stopped"), app.events);
	}

	@Test
	public void connectDiscoversServicesAndDisconnects() {
		app.connect(MAC);
		ShadowLooper.idleMainLooper();
		app.disconnect();
		// Two services (mesh and device information) are expected to be reported before
		// onConnected.
		assertEquals(Arrays.asList("services 2", "connected " + MAC, "disconnected " + MAC), app.events);
	}

	@Test
	public void connectToLightOutOfReachFails() {
		light.outOfReach = true;
		app.connect(MAC);
		ShadowLooper.idleMainLooper();
		// The light posts status 133 when outOfReach is set; only onConnectionFailed is expected.
		assertEquals(Arrays.asList("failed " + MAC + " 133"), app.events);
	}

	@Test
	public void loginSucceedsWithRightPasswordAndFailsWithWrongOne() {
		app.connect(MAC);
		ShadowLooper.idleMainLooper();
		app.events.clear();
		// The wrong password fails the light's proof check; the second try on the same connection
		// must still succeed.
		app.loginWithMeshnameAndPassword("e3mesh", "124");
		app.loginWithMeshnameAndPassword("e3mesh", "123");
		assertEquals(Arrays.asList("login false", "login true"), app.events);
	}

	@Test
	public void addToMeshGivesLightNewNamePasswordAndKeyThenOnlineStatus() {
		connectAndLogin();
		app.setMeshnameAndPassword("home", "4321");
		// Adding to mesh is expected to be followed by an online status from address 1, on, with
		// 100 for both levels.
		assertEquals(Arrays.asList("mesh true", "status 1 true 100 100"), app.events);
		assertEquals("home 4321", light.name + " " + light.password);
		// The light keeps the key it decrypts from the 0x06 write, so it must equal
		// pair_network_ltk.
		assertArrayEquals(EncryptionConstant.pair_network_ltk, light.ltk);
	}

	@Test
	public void onlineStatusDecodesBothRecordForms() {
		connectAndLogin();
		app.openMeshOnlineSatatus();
		light.send(0xdc, (byte) 3, (byte) 1, (byte) 40, (byte) 0x01, (byte) 70);
		// From these two notifications the test expects addresses 3, 4 and 5, the last one
		// reported off.
		light.send(0xdc, (byte) 4, (byte) 1, (byte) 50, (byte) 0xc0, (byte) 5, (byte) 0, (byte) 0, (byte) 0xc0);
		assertEquals(Arrays.asList("status 1 true 100 100", "status 3 true 40 0", "status 4 true 50 0",
				"status 5 false 0 0"), app.events);
	}

	@Test
	public void lightControlCommandsReachTheLightEncrypted() {
		connectAndLogin();
		app.sendOnOffCmd(1, false);
		assertEquals("01 00 d0 11 02 00 00 00 00 00 00 00 00 00 00", lastCommand());
		app.sendAdjustCmd(1, 60, 10, 20, 30, 40, 50, 5);
		// Parameters in call order: 60 = 3c, 10 = 0a, 20 = 14, 30 = 1e, 40 = 28, 50 = 32, 5 = 05.
		assertEquals("01 00 d2 11 02 3c 0a 14 1e 28 32 05 00 00 00", lastCommand());
		// Each of the two commands makes the light send a status; with the light off the first
		// level reads 0 and the second follows the first adjust byte, 100 then 60.
		assertEquals(Arrays.asList("status 1 false 0 100", "status 1 false 0 60"), app.events);
		app.sendIdentifyCmd(1);
		assertEquals("01 00 f6 11 02 00 00 00 00 00 00 00 00 00 00", lastCommand());
		app.sendPassCmd(0xffff, new byte[] { 9, 8, 7 });
		// Identify and pass-through both use opcode f6; the pass-through bytes follow the vendor
		// id, and 0xffff shows as ff ff.
		assertEquals("ff ff f6 11 02 09 08 07 00 00 00 00 00 00 00", lastCommand());
	}

	@Test
	public void groupsAreAddedReadAndRemoved() {
		connectAndLogin();
		app.sendGroupingCmd(1, 0x8003);
		app.sendReadGroupCmd(1);
		app.sendRemoveGroupById(1, 0x8003);
		app.sendReadGroupCmd(1);
		// The add puts the group's low byte 03 in the first free slot (ff marks free); the remove
		// frees that slot again, so the second read is all ff.
		assertEquals(Arrays.asList("groups 1 03 ff ff ff ff ff ff ff", "groups 1 ff ff ff ff ff ff ff ff"), app.events);
	}

	@Test
	public void addressIsReadAndSet() {
		connectAndLogin();
		app.sendReadDeviceAddrCmd(1);
		app.sendDeviceAddrCmd(1, 2);
		// The read answers with the current address, 1; the set answers from address 1 with the
		// new one, 2, which the light then keeps.
		assertEquals(Arrays.asList("addr 1 1", "addr 1 2"), app.events);
		assertEquals(2, light.meshAddr);
	}

	@Test
	public void timeIsSetAndRead() {
		connectAndLogin();
		app.sendSetTimeCmd(1, 2026, 12, 12, 9, 30, 15);
		app.sendGetTimeCmd(1);
		// Only the read is expected to produce a callback; setting the time gives none.
		assertEquals(Arrays.asList("time 1 2026 12 12 9 30 15"), app.events);
	}

	@Test
	public void alarmsAreAddedUpdatedDisabledRemovedAndRead() {
		connectAndLogin();
		app.sendAddAlarmMessage(1, new byte[] { 1, 2, 3, 4, 5, 6 }, 1);
		app.sendAddAlarmMessage(1, new byte[] { 1, 2, 3, 4, 5, 6 }, 2);
		app.sendUpdateAlarmMessage(1, new byte[] { 6, 5, 4, 3, 2, 1 }, 1);
		app.sendRemoveAlarmById(1, 2);
		app.sendDisenableAlarm(1, 1);
		app.sendReadAlarmMessageCmd(1);
		app.sendEnableAlarm(1, 1);
		app.sendReadAlarmMessageCmd(1);
		// Alarm 1 is added and then overwritten with 6..1, and alarm 2 is removed. Each record is
		// index, six bytes, enabled flag, 0, so the two reads differ only in that flag: 00 after
		// disabling, 01 after enabling.
		assertEquals(Arrays.asList("alarm 1 01 06 05 04 03 02 01 00 00", "alarm 1 01 06 05 04 03 02 01 01 00"), app.events);
	}

	@Test
	public void profileAndRemoveCommandsReachTheLight() {
		connectAndLogin();
		app.sendAddProfileForDevice(1, 0x8003, 4, 80, 10, 20, 30, 40, 50);
		assertEquals("01 00 ee 11 02 02 03 80 04 50 0a 14 1e 28 32", lastCommand());
		app.sendAddProfileCmd(1, 4);
		assertEquals("01 00 ee 11 02 02 04 00 00 00 00 00 00 00 00", lastCommand());
		app.sendUpdateProfileCmd(1, 5);
		assertEquals("01 00 ee 11 02 02 05 00 00 00 00 00 00 00 00", lastCommand());
		app.sendRemoveProfileByIdCmd(1, 4);
		assertEquals("01 00 ee 11 02 00 04 00 00 00 00 00 00 00 00", lastCommand());
		app.sendApplyProfileCmd(1, 4);
		// Apply uses opcode ef with the profile id first; the others use ee with a leading 02 (add
		// or update) or 00 (remove).
		assertEquals("01 00 ef 11 02 04 00 00 00 00 00 00 00 00 00", lastCommand());
		app.setMeshnameAndPassword("home", "4321");
		app.sendRemoveDeviceCmd(1);
		// Removing the device brings back the name and password the light was built with, undoing
		// setMeshnameAndPassword.
		assertEquals("e3mesh 123", light.name + " " + light.password);
	}

	@Test
	public void firmwareVersionIsReadAndDecoded() {
		connectAndLogin();
		app.gatt.readCharacteristic(app.gatt.getService(MeshLight.DEVICE_INFO_SERVICE).getCharacteristic(E3BleUUIDs.VERSION_UUID));
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("v ");
		assertEquals("1020304", logs.get(logs.size() - 1).msg);
	}
}
