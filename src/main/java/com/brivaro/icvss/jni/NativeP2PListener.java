/*
 * Receives the gathered WAN and STUN addresses and ports, a punch success, or an error code.
 */
package com.brivaro.icvss.jni;

public interface NativeP2PListener
{
	void onGatherSuccess(String wanIP, int wanPort, String stunip, int stunport);
	void onPunchSuccess();
	void onError(int code);
}
