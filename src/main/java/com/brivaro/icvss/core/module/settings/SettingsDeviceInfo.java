/*
 * Plain holder for a device's status and version details: battery level and charging state,
 * storage total and free sizes, Wi-Fi identity and signal, alarm and light settings, version
 * strings and doorbell ringtone. Public string key constants are interleaved with the fields.
 * Nothing in this class reads those constants; the object only keeps what its setters are given.
 */
package com.brivaro.icvss.core.module.settings;

public class SettingsDeviceInfo {
	private int battery;//电量值
	public static final String BATTERY_LEVEL = "battery_level";
	private int battery_status;//充电状态
	public static final String BATTERY_STATUS = "battery_status";
	/**
	 * The two storage sizes are long rather than int, so values beyond the int range fit; no unit
	 * is fixed by this class.
	 */
	private long storage_total;//内存
	public static final String STORAGE_TOTAL_SIZE = "storage_total_size";
	private long storage_free;//空闲内存
	public static final String STORAGE_FREE_SIZE = "storage_free_size";
	private String wifi_config;//wifi ID号
	public static final String WIFI_CONFIG = "wifi_config";
	private int wifi_level;//wifi 信号强度
	public static final String WIFI_LEVEL = "wifi_level";
	private int alarm;//是否开启设备报警
	public static final String ALARM_ENABLE = "alarm_enable";
	private int db_light;//灯光亮灭和自动
	public static final String DB_LIGHT_ENABLE = "db_light_enable";
	private String version_hw;
	public static final String SW_VERSION = "sw_version";
	private String version_sw;
	public static final String HW_VERSION = "hw_version";
	/**
	 * version_sn and version_model have no key constant of their own among the declarations here.
	 */
	private String version_sn;
	private String version_model;//型号
	private int doorbell_ring;//门铃的铃声
	public static final String DOORBELL_RING = "doorbell_ring";
	private String doorbell_ring_name;//门铃铃声名称
	public static final String DOORBELL_RING_NAME = "doorbell_ring_name";

	/**
	 * Every accessor below is a plain get or set with no range check, so any int, long or null
	 * string is stored as given and unset fields read as 0 or null.
	 */
	public int getBattery_status() {
		return battery_status;
	}
	public void setBattery_status(int battery_status) {
		this.battery_status = battery_status;
	}
	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public int getAlarm() {
		return alarm;
	}

	public void setAlarm(int alarm) {
		this.alarm = alarm;
	}

	public int getDb_light() {
		return db_light;
	}

	public void setDb_light(int db_light) {
		this.db_light = db_light;
	}

	
	public String getVersion_hw() {
		return version_hw;
	}
	public void setVersion_hw(String version_hw) {
		this.version_hw = version_hw;
	}
	public String getVersion_sw() {
		return version_sw;
	}
	public void setVersion_sw(String version_sw) {
		this.version_sw = version_sw;
	}
	public String getVersion_sn() {
		return version_sn;
	}
	public void setVersion_sn(String version_sn) {
		this.version_sn = version_sn;
	}
	
	public String getVersion_model() {
		return version_model;
	}
	public void setVersion_model(String version_model) {
		this.version_model = version_model;
	}
	public long getStorage_total() {
		return storage_total;
	}
	public void setStorage_total(long storage_total) {
		this.storage_total = storage_total;
	}
	public long getStorage_free() {
		return storage_free;
	}
	public void setStorage_free(long storage_free) {
		this.storage_free = storage_free;
	}
	public String getWifi_config() {
		return wifi_config;
	}
	public void setWifi_config(String wifi_config) {
		this.wifi_config = wifi_config;
	}
	public int getWifi_level() {
		return wifi_level;
	}
	public void setWifi_level(int wifi_level) {
		this.wifi_level = wifi_level;
	}
	
	public int getDoorbell_ring() {
		return doorbell_ring;
	}
	public void setDoorbell_ring(int doorbell_ring) {
		this.doorbell_ring = doorbell_ring;
	}
	
	public String getDoorbell_ring_name() {
		return doorbell_ring_name;
	}
	public void setDoorbell_ring_name(String doorbell_ring_name) {
		this.doorbell_ring_name = doorbell_ring_name;
	}
	/**
	 * Prints every field, including the two without a key constant, but none of the key constants
	 * themselves.
	 */
	@Override
	public String toString() {
		return "SettingsDeviceInfo [battery=" + battery +
				", battery_status=" + battery_status + 
				", storage_total=" + storage_total + 
				", storage_free=" + storage_free + 
				", wifi_config=" + wifi_config +
				", wifi_level=" + wifi_level + 
				", alarm=" + alarm + ", db_light=" + db_light +
				", version_hw=" + version_hw +
				", version_sw=" + version_sw +
				", version_sn=" + version_sn +
				", version_model=" + version_model + 
				", doorbell_ring=" + doorbell_ring +
				", doorbell_ring_name=" + doorbell_ring_name +"]";
	}
	
	
}
