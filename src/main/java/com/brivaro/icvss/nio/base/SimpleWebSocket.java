/*
 * Contract for a framed message connection: sending text and binary, pinging, and querying or
 * closing the connection, with type codes that match the parsers' frame headers.
 */
package com.brivaro.icvss.nio.base;

import java.io.IOException;
import java.net.InetSocketAddress;

public interface SimpleWebSocket {

    public static final int MSGTYPE_TEXT = 0x01;
    public static final int MSGTYPE_BINARY = 0x02;
    public static final int MSGTYPE_CLOSE = 0x08;
    public static final int MSGTYPE_PING = 0x09;
    public static final int MSGTYPE_PONG = 0x0A;

    public void         sendMessage( String message ) throws IOException;
    public void         sendBinary( byte[] data ) throws IOException;
    public void         ping();
    public InetSocketAddress getRemoteAddress();
    public boolean      isClosed();
    public void         close();
}
