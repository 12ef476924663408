/*
 * nativeCreate turns a surface object into a long handle, which nativeDraw and nativeDestroy then
 * take.
 */
package com.brivaro.icvss.jni;

public class SurfaceTest
{
	public static native long nativeCreate(Object surface);
	public static native void nativeDraw(long drawer);
	public static native void nativeDestroy(long drawer);
}
