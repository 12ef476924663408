/*
 * Callback for the native TURN peer: a success signal, or an int error code.
 */
package com.brivaro.icvss.jni;

public interface NativeTurnPeerListener
{
	void onSuccess();
	void onError(int code);
}
