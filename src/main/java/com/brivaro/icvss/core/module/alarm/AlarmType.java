/*
 * Maps an alarm's numeric wire code to its kind through code(int). That method scans values() in
 * order, returns the first kind whose code matches, and returns UNKNOWN when none does.
 */
package com.brivaro.icvss.core.module.alarm;

import com.brivaro.icvss.utils.Method;

/**
 * Alarm kinds by their wire code; codes outside Method.ALARM_DOWNLOAD_* map to UNKNOWN.
 */
public enum AlarmType {
	PIR(Method.ALARM_DOWNLOAD_PIR), CALL_HISTORY(Method.ALARM_DOWNLOAD_CALL_HISTORY), LOCK_NOTIFY(
			Method.ALARM_DOWNLOAD_LOCK_NOTIFY), LOCK_ALARM(Method.ALARM_DOWNLOAD_LOCK_ALARM), UNKNOWN(-1);
	public int code;

	private AlarmType(int code) {
		this.code = code;
	}

	public static AlarmType code(int code) {
		for (AlarmType type : values()) {
			if (type.code == code) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
