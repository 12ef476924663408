/*
 * Receives the relay address and port once permission succeeds, or an int error code.
 */
package com.brivaro.icvss.jni;

public interface NativeTurnClientListener
{
	void onPermitSuccess(String relayIP, int relayPort);
	void onError(int code);
}
