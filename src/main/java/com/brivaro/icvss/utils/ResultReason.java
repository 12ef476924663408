/*
 * Turns a numeric result code from 4000 upward into a short English reason. The hundreds digit
 * above 4000 picks one of seven tables and the last two digits pick the entry. Codes with no
 * matching entry give "unknown".
 */
package com.brivaro.icvss.utils;

public class ResultReason {
	private final static String UNKNOWN = "unknown";
	/**
	 * Each table is indexed from 0, so err40xx covers codes 4000 to 4005 and err41xx covers 4100
	 * to 4114. A string's position is its code, so inserting or reordering entries changes the
	 * meaning of every later code.
	 */
	private static final String[] err40xx = {"success","unknown", "timeout", "network error", "failed", "error"};
	
	private static final String[] err41xx = {"unauthorized", "wrong passwd", "not found user", "miss usename", "wrong nc", 
										"miss nc", "wrong uri", "miss uri", "miss response", "wrong cnonce", 
										"miss cnonce", "user locked", "invalid role", "invalid name", "invalid password"};
	
	private static final String[] err42xx = {"username too short", "username too long", "username can't be all nubmer","password too short", 
											"password too long", "password too simple", "malformed email","malformed cell phone numb", "malformed username"};
	
	private static final String[] err43xx = {"miss username", "miss passwd", "miss eamil", "miss phone number", "miss auth code",
											 "miss method", "miss to", "miss from", "miss checkcode", "miss uid",
											 "miss token", "miss type", "miss fid", "miss role", "miss bid"};
	
	private static final String[] err44xx = {"peer offline","not found the user", "not found the device", "not found the pic", 
											"username already exist", "email already exist", "mobile numb already exist", "duplicate opera",
											"not found the email", "not found the authimg", "not found the task id", "other login", 
											"not found the name", "invalid buddy"};
	
	private static final String[] err45xx = {"server internal error", "semd email failed", "database insert failed", "database select failed",
											 "database update failed", "login email server failed", "databases delete failed" };
	
	private static final String[] err46xx = {"undefined method", "unlogined", "unauthorized method", "wrong auth code",
											 "wrong check code", "expired check code", "expired authcode", "expired token",
											 "unsupported", "invalid token", "expired session", "bind rejeck" };
	
	/**
	 * Row order matters: row n serves codes 4n00 to 4n99, so err46xx must stay seventh for 46xx
	 * codes to resolve.
	 */
	private static final String[][] errs = {err40xx, err41xx, err42xx, err43xx, err44xx, err45xx, err46xx };
	
	public static String getReason(long code) {		
		// Example: 4102 minus 4000 is 102, giving tableIndex 1 and entryIndex 2, which reads "not
		// found user" from err41xx.
		int tableIndex = (int)(code - 4000) / 100;
		int entryIndex = (int)(code - 4000) % 100;
		
		// Division truncates toward zero, so a code like 3950 gives tableIndex 0 and entryIndex -50. The
		// entryIndex test is what rejects it.
		if(tableIndex < 0 || entryIndex < 0)
			return UNKNOWN;
		
		// 4700 gives tableIndex 7, which is past the seven rows.
		if(tableIndex >= errs.length)
			return UNKNOWN;
		
		// Rows differ in length, so 4015 passes the table test, but entry 15 is past err40xx's six
		// strings and yields "unknown".
		if(entryIndex >= errs[tableIndex].length)
			return UNKNOWN;
		
		return errs[tableIndex][entryIndex];
	}

}
