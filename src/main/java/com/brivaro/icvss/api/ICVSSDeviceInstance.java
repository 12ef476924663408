/*
 * Defines what a core in the device role offers: login through sendJsonMessage, connection and
 * buddy queries, and call control. AppExample's device side logs in with sendJsonMessage and
 * answers an open call with acceptCall(sid, null, true).
 */
package com.brivaro.icvss.api;

import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.websocket.WSClient;

import java.util.Map;

import org.json.JSONObject;

/**
 * The device-side API: log in, find buddies, and answer, end or place calls.
 */
public interface ICVSSDeviceInstance {

    public void sendJsonMessage(String accountId, String accountType, String passHash, String serverIp, JSONObject obj);

    public boolean isLoggedIn();

    public WSClient.State getConnectionState();

    public String getLocalUid();

    public void refreshBuddyList();

    public Map<String, Buddy> getBuddyMap();

    public Buddy getBuddyByUid(String uid);

    public void acceptCall(String incomingCallId, Object send, boolean canCallLive);

    public void dismissCall(String toCallId);

    public void hangUpCall(String callId);

    public void closeCalls();

    public String sendToBuddy(String buddyId, Object send);
}
