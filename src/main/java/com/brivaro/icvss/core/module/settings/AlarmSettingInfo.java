/*
 * Plain holder for one device's alarm settings: sensing time and sensitivity, ringtone number and
 * name, volume, capture count and format. It has no constructor or validation. A new instance
 * holds 0 in every int field and null for ringtone_name until the setters fill them in.
 */
package com.brivaro.icvss.core.module.settings;

public class AlarmSettingInfo {


	private int senseTime;
	private int sense_sensitivity;
	private int ringtone;
	private int volume;
	/**
	 * Deprecated, yet it can still be read and written through its accessors and is still printed
	 * by toString.
	 */
	@Deprecated
	private int capture_enable;//PIR的抓拍or视频和录音，
	private int capture_num;
	private int format;
	private String ringtone_name;

	/**
	 * All accessors below store and return values as given, with no range check.
	 */
	public int getSenseTime() {
		return senseTime;
	}
	public void setSenseTime(int senseTime) {
		this.senseTime = senseTime;
	}
	public int getSense_sensitivity() {
		return sense_sensitivity;
	}
	public void setSense_sensitivity(int sense_sensitivity) {
		this.sense_sensitivity = sense_sensitivity;
	}
	public int getRingtone() {
		return ringtone;
	}
	public void setRingtone(int ringtone) {
		this.ringtone = ringtone;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}

	@Deprecated
	public int getCapture_enable() {
		return capture_enable;
	}

	@Deprecated
	public void setCapture_enable(int capture_enable) {
		this.capture_enable = capture_enable;
	}
	public int getCapture_num() {
		return capture_num;
	}
	public void setCapture_num(int capture_num) {
		this.capture_num = capture_num;
	}
	public int getFormat() {
		return format;
	}
	public void setFormat(int format) {
		this.format = format;
	}
	public String getRingtone_name() {
		return ringtone_name;
	}
	public void setRingtone_name(String ringtone_name) {
		this.ringtone_name = ringtone_name;
	}
	@Override
	public String toString() {
		return "AlarmSettingInfo [senseTime=" + senseTime +
				", sense_sensitivity=" + sense_sensitivity +
				", ringtone=" + ringtone +
				", volume=" + volume +
				", capture_enable=" + capture_enable +
				", capture_num=" + capture_num +
				", format=" + format +
				", ringtone_name=" + ringtone_name + "]";
	}
	
	
	

}
