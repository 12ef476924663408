/*
 * Declares only close, so each LAN transport can be shut down the same way.
 */
package com.brivaro.icvss.jni;

/**
 * What the LAN transports share.
 */
public interface Transport
{
	void close();
}
