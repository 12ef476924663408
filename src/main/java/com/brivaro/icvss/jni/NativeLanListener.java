/*
 * Callback for a native LAN channel: a success signal, or an int error code.
 */
package com.brivaro.icvss.jni;

public interface NativeLanListener
{
	void onSuccess();
	void onError(int code);
}
