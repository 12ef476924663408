/*
 * Holds a native TURN peer handle made in the constructor, which throws IOException when it gets
 * 0. getChannel exposes the raw handle, and close destroys it once and zeroes it so later calls do
 * nothing.
 */
package com.brivaro.icvss.jni;

import java.io.IOException;

public class TransportTurnPeer
{
	private static final String TAG = "TransportTurnPeer";
	private long turn;
	private String channelID;
	
	private native long nativeCreate(String serverIp, int serverPort, NativeTurnPeerListener listener);
	private native void nativeDestroy(long turn);
	
	public TransportTurnPeer(String serverIp, int serverPort, NativeTurnPeerListener listener) throws IOException
	{
		this.channelID = null;
		this.turn = nativeCreate(serverIp, serverPort, listener);
		if (turn == 0)
			throw new IOException();
	}
	
	public long getChannel()
	{
		return turn;
	}

	public void close()
	{
		if (turn != 0)
		{
			nativeDestroy(turn);
			turn = 0;
		}
	}
}
