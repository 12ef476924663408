/*
 * Presence states with integer codes from -1 to 6, which map back to a state by position.
 */
package com.brivaro.icvss.core.module.user;

public enum BuddyStatus {
	BEGIN(-1), OFFLINE(0), ONLINE(1), CALLING(2), DOWNLOADING(3), UPGRADING(4), UNKNOWN(
			5), END(6);
	public int code;

	private BuddyStatus(int code) {
		this.code = code;
	}

	public boolean isOnline() {
		if (code >= ONLINE.code && code < UNKNOWN.code) {
			return true;
		}
		return false;
	}

	/**
	 * The index is code + 1 because BEGIN sits at position 0: code 1 gives values()[2], which is
	 * ONLINE, while -1, 6 and any other outside value become UNKNOWN.
	 */
	public static BuddyStatus code(int code) {
		if (code > BEGIN.code && code < END.code) {
			return BuddyStatus.values()[code + 1];
		}
		return UNKNOWN;
	}
}
