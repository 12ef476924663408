/*
 * Reference-counts the native library's global setup: the first initGlobal calls init and the
 * matching last finiGlobal calls fini, both under one lock.
 */
package com.brivaro.icvss.jni;

public class Global
{
	private static final Object lock = new Object();
	private static int ref = 0;
	
	static
	{
		System.loadLibrary("icvss");
	}
	
	private static native int init();
	private static native void fini();
	
	public static void initGlobal()
	{
		synchronized (lock)
		{
			if (ref == 0)
				init();
			ref++;
		}
	}
	
	public static void finiGlobal()
	{
		synchronized (lock)
		{
			if (--ref == 0)
				fini();
		}
	}
	
}
