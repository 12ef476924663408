package com.brivaro.icvss.api;

import org.json.JSONObject;

/**
 * Call-backs given to open. Implementers must override onMeaasgeResponse with exactly this
 * spelling.
 */
public interface ICVSSListener {
	
    /**
     * session disconnected call-back
     * @param type
     */
	public void onDisconnect(int type);
	
    /**
     * ping pong call-back
     * @param type
     */
	public void onPingPong(int type);
	
    /** message response call-back */
    public void onMeaasgeResponse(JSONObject res);

}
