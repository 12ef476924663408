/*
 * A mutable holder with public fields and no checks, so any field stays null until a caller sets
 * it.
 */
package com.brivaro.icvss.utils;

import com.brivaro.icvss.nio.base.SimpleWebSocket;

/**
 * How a message reaches a buddy: the local id as "from", the buddy's id as "to", and the socket
 * to send it on.
 */
public class PeerRoute {
    public String from;
    public String to;
    public SimpleWebSocket sender;
}
