/*
 * One callback that receives the parsed message together with its method and source socket.
 */
package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.core.impl.EngineMessage;

/**
 * What the engine calls, on its own thread, for each message registered to this handler.
 */
public interface EventHandler {

    public void handleMessage(EngineMessage msg);
}
