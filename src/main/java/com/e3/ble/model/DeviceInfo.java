/*
 * Holds what a light's advertisement carries (vendor id, mesh address, device type, light model,
 * wattage and a login flag) as plain fields with getters and setters and no checks, so unset
 * fields read 0 and false.
 */
package com.e3.ble.model;

/** What a light's advertisement tells of it. */
public class DeviceInfo {
	private int deviceType;
	private int meshAddr;
	private int lightModel;
	/**
	 * For the light in the tests this reads 0x0211: the bytes 0x11 0x02 taken little-endian.
	 */
	private int verdorId;
	private int wattage;
	private boolean login;

	public int getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	public int getMeshAddr() {
		return meshAddr;
	}

	public void setMeshAddr(int meshAddr) {
		this.meshAddr = meshAddr;
	}

	public int getLightModel() {
		return lightModel;
	}

	public void setLightModel(int lightModel) {
		this.lightModel = lightModel;
	}

	public int getVerdorId() {
		return verdorId;
	}

	public void setVerdorId(int verdorId) {
		this.verdorId = verdorId;
	}

	public int getWattage() {
		return wattage;
	}

	public void setWattage(int wattage) {
		this.wattage = wattage;
	}

	public boolean isLogin() {
		return login;
	}

	public void setLogin(boolean login) {
		this.login = login;
	}
}
