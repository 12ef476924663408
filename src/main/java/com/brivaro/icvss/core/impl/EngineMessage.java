/*
 * A plain holder with public fields. SessionFactory reads client to tell a message that came
 * through a WSClient from one that came over a direct socket.
 */
package com.brivaro.icvss.core.impl;

import com.brivaro.icvss.nio.base.SimpleWebSocket;

import java.net.SocketAddress;

import org.json.JSONObject;

/**
 * One incoming message as the engine hands it to a module: the parsed JSON, its method, and the
 * socket it came from.
 */
public class EngineMessage {
    public JSONObject json;
    public String method;
    public SocketAddress endpoint;
    public SimpleWebSocket client;
}
