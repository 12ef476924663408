/*
 * Gathers shared integer codes for device settings: enable flags, doorbell light modes, default
 * alarm settings, capture formats and intervals, and feature-support levels. getSupportType maps a
 * numeric device category to one of the support levels.
 */
package com.brivaro.icvss.core.module.settings;

public class SettingsType {

	// 配置的属性名称 以下为常用的
	public static final int ENABLE = 0x1;
	public static final int DISABLE = 0x0;

	// 灯泡的状态
	public static final int DOORBELL_LIGHT_ENABLE = ENABLE;
	public static final int DOORBELL_LIGHT_DISABLE = DISABLE;
	public static final int DOORBELL_LIGHT_AUTO = 0x2;

	// 设备的默认设置的属性
	public static final int DEFAULT_SENSE_TIME = 3;
	public static final int DEFAULT_SENSE_SENSITIVITY = 1;// 灵敏度
	public static final int DEFAULT_RINGTONE = 5;
	public static final int DEFAULT_VOLUME = 5;
	public static final int DEFAULT_CAPTURE_ENABLE = 0x00;
	public static final int DEFAULT_CAPTURE_NUM = 0x01;
	public static final int PIR_FORMAT_CAPTURE = 0x0; // 拍照
	public static final int PIR_FORMAT_VIDEO = 0x1; // 拍照跟视频
	public static final int PIR_INTERVAL_CAPTURE = 0x1E; // 30s
	public static final int PIR_INTERVAL_VIDEO = 0x3C; // 60s

	// 获取设备支持功能情况
	public static final int SUPPORT_UNKNOWN = -1;
	public static final int SUPPORT_BASIC = 0x0; // 基本功能
	public static final int SUPPORT_PIR = 0x1; // PIR功能
	public static final int SUPPORT_433 = 0x2; // 433功能
	public static final int SUPPORT_ZIGBEE = 0x3; // zigbee功能
	public static final int SUPPORT_PIR_ZIGBEE = 0x4; // PIR zigbee功能
	public static final int SUPPORT_PIR_433 = 0x5; // PIR 433功能
	public static final int SUPPORT_ZIGBEE_433 = 0x6; // 433 zigbee功能
	/**
	 * Categories are grouped by case fallthrough: 3, 5, 13 and 16 give SUPPORT_PIR; 6, 10, 14 and
	 * 17 give SUPPORT_PIR_ZIGBEE; 8 and 15 give SUPPORT_BASIC. Any other value, such as 4, keeps
	 * SUPPORT_UNKNOWN (-1). The 433-only, zigbee-only, PIR 433 and zigbee 433 levels are never
	 * returned by this method.
	 */
	public static int getSupportType(int dev_category) {

		int type = SUPPORT_UNKNOWN;

		switch (dev_category) {
		case 3:
		case 5:
		case 13:
		case 16: {
			type = SUPPORT_PIR;
		}
			break;
		case 6:
		case 10:
		case 14:
		case 17: {
			type = SUPPORT_PIR_ZIGBEE;
		}
			break;
		case 8:
		case 15: {
			type = SUPPORT_BASIC;
		}
			break;
		}
		return type;
	}
}
