/*
 * Events WSClient reports to its owner: login success with server details, errors, disconnect
 * codes, pongs, and text received after login.
 */
package com.brivaro.icvss.websocket;

public interface WSCallback {
	
	public abstract void onPong();

    public abstract void onLoginSuccess(ServerInfo serverInfo);
    
    public abstract void onDisconnect(int code);
    
    public abstract void onError(ClientError error);
    
    public abstract void onText(String text);
    
    public abstract void onBinary(byte[] data);
    
    public abstract void onEvent(String ip, String lastIp);
}
