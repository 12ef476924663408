/*
 * Wraps a native LAN server handle made in the constructor, which throws IOException when the
 * native call returns 0. getChannel acquires a per-buddy handle bound to the stored listener.
 * close releases that handle and then destroys the server, zeroing each so a second close does
 * nothing.
 */
package com.brivaro.icvss.jni;

import java.io.IOException;

public class TransportLanServer implements Transport
{
	private long lanServer;
	private long lanClient;
	private NativeLanListener listener;
	
	private native long nativeCreateServer();
	private native void nativeDestroyServer(long handle);
	private native long nativeAcquire(long server, String buddy, Object listener);
	private native void nativeRelease(long handle);

	public TransportLanServer(NativeLanListener listener) throws IOException
	{
		lanServer = nativeCreateServer();
		if (lanServer == 0)
			throw new IOException();
		this.listener = listener;
	}
	
	/**
	 * Each call overwrites lanClient, so close releases only the handle from the latest call.
	 */
	public long getChannel(String buddy)
	{
		lanClient = nativeAcquire(lanServer, buddy, listener);
		return lanClient;
	}
	
	public void close()
	{
		if (lanClient != 0)
		{
			nativeRelease(lanClient);
			lanClient = 0;
		}
		
		if (lanServer != 0)
		{
			nativeDestroyServer(lanServer);
			lanServer = 0;
		}
	}
	
}
