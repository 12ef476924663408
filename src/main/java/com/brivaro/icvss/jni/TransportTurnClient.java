/*
 * Wraps a native TURN client made in the constructor, which throws IOException when the handle is
 * 0. The native side reports to a private JNITurnListener, which stores the relay address before
 * forwarding to the caller's listener, so getRelayIP and getRelayPort show the latest permit.
 * Callers set credentials, call start and later call close.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

import java.io.IOException;

public class TransportTurnClient
{
	private static final String TAG = "TransportTurnClient";
	private long turn;
	
	private String peerIP;
	private String relayIP;
	private int relayPort;
	private NativeTurnClientListener listener;
	private boolean isClosed;
	
	/**
	 * Sits between native code and the caller's listener, so the relay fields update even when the
	 * caller passed no listener.
	 */
	private class JNITurnListener implements NativeTurnClientListener
	{
		@Override
		public void onPermitSuccess(String relayIP, int relayPort)
		{
			TransportTurnClient.this.relayIP = relayIP;
			TransportTurnClient.this.relayPort = relayPort;
			if (listener != null)
				listener.onPermitSuccess(relayIP, relayPort);
		}
		
		@Override
		public void onError(int code)
		{
			ELog.e(TAG, "turn client error: ", code);
			if (listener != null)
				listener.onError(code);
		}
	}
	
	private native long nativeCreate(String serverIp, int serverPort, String peerIp, NativeTurnClientListener listener);
	private native void nativeSetCredential(long turn, String username, String password);
	private native int nativeStart(long turn);
	private native void nativeDestroy(long turn);
	
	public long getChannel()
	{
		return turn;
	}
	
	public TransportTurnClient(String serverIp, int serverPort, String peerIP, NativeTurnClientListener listener) throws IOException
	{
		// relayIP stays null and relayPort stays 0 until onPermitSuccess runs.
		relayIP = null;
		relayPort = 0;
		this.listener = listener;
		
		this.turn = nativeCreate(serverIp, serverPort, peerIP, new JNITurnListener());
		if (turn == 0)
			throw new IOException();		
		this.peerIP = peerIP;
		this.isClosed = false;
	}
	
	public void setCredential(String username, String password)
	{
		nativeSetCredential(turn, username, password);
	}
	
	public boolean start()
	{
		// Native start returns 0 on success; any other value becomes false.
		int ret = nativeStart(turn);
		if(ret != 0) return false;
		return true;
	}
	
	public String getPeerIP()
	{
		return peerIP;
	}
	
	/**
	 * Zeroes the handle, so repeated calls do nothing, and marks the client closed.
	 */
	public void close()
	{
		if (turn != 0)
		{
			nativeDestroy(turn);
			turn = 0;
		}
		isClosed = true;
	}
	
	public boolean isClosed(){
		return isClosed;
	}

	public String getRelayIP()
	{
		return relayIP;
	}

	public int getRelayPort()
	{
		return relayPort;
	}
}
