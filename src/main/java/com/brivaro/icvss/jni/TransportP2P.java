/*
 * Drives a native UDP peer-to-peer link. gather creates the native handle on first use and asks
 * the STUN server for the public address, and the listener receives the result. punch then aims at
 * the remote host and server addresses, and close destroys the handle and zeroes it.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.utils.ELog;

public class TransportP2P
{
	private static final String TAG = "TransportP2P";
	
	private long p2p;
	private String stunip;
	private int stunport;
	private boolean beControlled;
	private NativeP2PListener listener;
	
	private native long nativeCreate(int controlled, NativeP2PListener listener);
	private native int nativeGather(long p2p, String stunIp, int stunPort);
	private native int nativePunch(long p2p, String host, int hostPort, String server, int serverPort);
	private native void nativeDestroy(long p2p);
	
	public long getChannel()
	{
		return p2p;
	}
	public TransportP2P(String stunip, int stunport, boolean beControlled)
	{
		p2p = 0;
		this.listener = null;
		
		this.stunip = stunip;
		this.stunport = stunport;
		this.beControlled = beControlled;
	}

	/**
	 * Must be called before gather, because the handle is created only when a listener is present.
	 */
	public void setListener(NativeP2PListener listener)
	{
		this.listener = listener;
	}
	
	public int gather()
	{
		if (p2p == 0 && listener != null)
		{
			// The controlled flag crosses to native code as 1 or 0.
			p2p = nativeCreate(beControlled ? 1 : 0, listener);
		}
		ELog.i(TAG, "[UDPP2P] gather");
		// The native result is not checked; gather returns 0 every time.
		nativeGather(p2p, stunip, stunport);
		return 0;
	}
	
	public void punch(String hostip, int hostport, String serverip, int serverport)
	{
		ELog.i(TAG, "remote host ip: " + hostip);
		ELog.i(TAG, "remote host port: " + hostport);
		ELog.i(TAG, "remote srv ip: " + serverip);
		ELog.i(TAG, "remote srv port: " + serverport);
		
		nativePunch(p2p, hostip, hostport, serverip, serverport);
	}
	
	public void close()
	{
		ELog.i(TAG, "close");
		
		if (p2p != 0)
		{
			nativeDestroy(p2p);
			p2p = 0;
		}
		
	}
}
