/*
 * Declares how a server connection is started and stopped, the callback for an opened
 * SimpleWebSocket, and how SessionHandlers and an EngineMessage listener are attached; bindHandler
 * keys a handler by a type string.
 */
package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.nio.base.SimpleWebSocket;

import java.net.SocketAddress;

public interface ServerConnector {
    
    public void start();

    public void stop();
    
    public void onWebSocketOpen(SimpleWebSocket ws, SocketAddress sa, String uri);

    public void bindHandler(String type, SessionHandler dh);
    
    public void setHandler(SessionHandler handler);
    
    public void setListener(EngineMessage engineEventListener);
    
}
