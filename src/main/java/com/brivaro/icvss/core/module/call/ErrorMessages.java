/*
 * Turns a numeric result code into a short English message through a two-level table. A code is
 * read as 4000 plus 100 times a group index plus an entry index. The groups are general, auth,
 * register, parameter, existence, server and method messages, in that order. Any code that falls
 * outside the table yields "unknown".
 */
package com.brivaro.icvss.core.module.call;

public class ErrorMessages {
	
	private final static String UNKNOWN_MESSAGE = "unknown";
	
	/**
	 * Index 1 reuses UNKNOWN_MESSAGE, so code 4001 returns the same text as an out-of-range code.
	 */
	private final static String[] GENERAL_MESSAGES = {
		/* 0 */ "success",
		/* 1 */ UNKNOWN_MESSAGE,
		/* 2 */ "timeout",
		/* 3 */ "network error"
	};
	
	private final static String[] AUTH_MESSAGES = {
		/* 0 */ "unauthorized",
		/* 1 */ "wrong passwd",
		/* 2 */ "not found user",
		/* 3 */ "miss usename",
		/* 4 */ "wrong nc",
		/* 5 */ "miss nc",
		/* 6 */ "wrong uri",
		/* 7 */ "miss uri",
		/* 8 */ "miss response",
		/* 9 */ "wrong cnonce",
		/* 10 */ "miss cnonce",
		/* 11 */ "user locked"
	};
	
	private final static String[] REGISTER_MESSAGES = {
		/* 0 */ "username too short",
		/* 1 */ "username too long",
		/* 2 */ "username can't be all nubmer",
		/* 3 */ "password too short",
		/* 4 */ "password too long",
		/* 5 */ "password too simple",
		/* 6 */ "malformed email",
		/* 7 */ "malformed cell phone numb"
	};
	
	private final static String[] PARAM_MESSAGES = {
		/* 0 */ "miss username",
		/* 1 */ "miss passwd",
		/* 2 */ "miss eamil",
		/* 3 */ "miss phone number",
		/* 4 */ "miss auth code",
		/* 5 */ "miss method",
		/* 6 */ "miss to",
		/* 7 */ "miss from",
		/* 8 */ "miss checkcode",
		/* 9 */ "miss uid",
		/* 10 */ "miss token",
		/* 11 */ "miss type",
		/* 12 */ "miss fid"
	};
	
	private final static String[] EXISTENCE_MESSAGES = {
		/* 0 */ "peer offline",
		/* 1 */ "not found the user",
		/* 2 */ "not found the device",
		/* 3 */ "not found the pic",
		/* 4 */ "username already exist",
		/* 5 */ "email already exist",
		/* 6 */ "mobile numb already exist"
	};
	
	private final static String[] SERVER_MESSAGES = {
		/* 0 */ "server internal error",
		/* 1 */ "semd email failed",
		/* 2 */ "database insert failed",
		/* 3 */ "database select failed",
		/* 4 */ "database update failed",
		/* 5 */ "login email server failed"
	};
	
	private final static String[] METHOD_MESSAGES = {
		/* 0 */ "undefined method",
		/* 1 */ "unlogined",
     	/* 2 */ "unauthorized method",
		/* 3 */ "wrong auth code",
		/* 4 */ "wrong check code",
		/* 5 */ "wrong token"
	};
	
	/**
	 * Row order fixes the hundreds digit: GENERAL_MESSAGES answers 40xx, AUTH_MESSAGES 41xx and so
	 * on up to METHOD_MESSAGES at 46xx. Inserting or reordering a row changes the meaning of every
	 * later code.
	 */
	private static final String[][] MESSAGE_TABLE = {
		GENERAL_MESSAGES,
		AUTH_MESSAGES,
		REGISTER_MESSAGES,
		PARAM_MESSAGES,
		EXISTENCE_MESSAGES,
		SERVER_MESSAGES,
		METHOD_MESSAGES
	};

	public static String getErrorMessage(long ret) {
		// Example: 4203 gives i = 2 and j = 3, the fourth REGISTER_MESSAGES entry, "password too
		// short". 3950 gives i = 0 but j = -50, and 3850 gives i = -1, so both lower bounds are
		// needed. 4012 passes the group check but fails the entry check, because GENERAL_MESSAGES
		// has four entries.
		int i = (int) (ret - 4000) / 100;
		int j = (int) (ret - 4000) % 100;

		if (i < 0 || i >= MESSAGE_TABLE.length) {
			return UNKNOWN_MESSAGE;
		}
		if (j < 0 || j >= MESSAGE_TABLE[i].length) {
			return UNKNOWN_MESSAGE;
		}
		return MESSAGE_TABLE[i][j];
	}
}
