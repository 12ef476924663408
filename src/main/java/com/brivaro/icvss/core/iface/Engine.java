/*
 * Handlers are registered by method name. dispatchMessage takes a raw string with the socket and
 * address it came from, while process takes an EngineMessage that is already built.
 */
package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.nio.base.SimpleWebSocket;

import java.net.SocketAddress;

/**
 * The message loop: queues incoming JSON messages and hands each to the handler of its method.
 */
public interface Engine {

    public void dispatchMessage(SimpleWebSocket client, SocketAddress endpoint, String message);

    public void registerHandler(String method, EventHandler handler);

    public void setDefaultHandler(EventHandler handler);

    public void shutdown();

    public void process(EngineMessage msg);
}
