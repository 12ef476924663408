package com.brivaro.icvss.jni;

import java.io.IOException;

public class TransportLanPeer implements Transport
{
	private long peer;
	private NativeLanListener listener;

	private native long nativeCreate(String device, String peer, int timeout, NativeLanListener listener);
	private native void nativeDestroy(long peer);
	
	/**
	 * Must be called before connect. The native peer receives the listener held at creation time.
	 */
	public void setListener(NativeLanListener listener)
 	{
		this.listener = listener;
	}
	
	/**
	 * Creates the native peer.
	 *
	 * @param lanip
	 * @param buddy
	 * @param timeout
	 * @throws IOException if the native peer could not be created
	 */
	public void connect(String lanip, String buddy, int timeout) throws IOException
	{
		// A zero handle means creation failed.
		peer = nativeCreate(lanip, buddy, timeout, listener);
		if (peer == 0)
			throw new IOException();
	}
	
	public long getChannel()
	{
		return peer;
	}
	
	/**
	 * Resets the handle to 0, so repeated calls do nothing.
	 */
	public void close()
	{
		if (peer != 0)
		{
			nativeDestroy(peer);
			peer = 0;
		}
	}
}
