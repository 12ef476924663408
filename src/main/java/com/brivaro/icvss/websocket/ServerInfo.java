/*
 * Plain holder for values WSClient reads from a successful login reply: uid, STUN and TURN
 * endpoints, TURN credentials, srvFlxAddr and server time.
 */
package com.brivaro.icvss.websocket;

public class ServerInfo {

    public String uid = null;
    public String stunIp = null;
    public int stunPort = 0;
    public String turnIp = null;
    public int turnPort = 0;
    public String turnUser = null;
    public String turnPass = null;
    public String srvFlxAddr = null;
    public long serverTime = 0;
}
