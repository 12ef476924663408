/*
 * Callbacks that the UDP and multicast parsers call with decoded text and its sender address, or
 * with an I/O error.
 */
package com.brivaro.icvss.nio.base;

import java.net.SocketAddress;

public interface PacketListener {
    public void onMessage( String s, SocketAddress addr);
    public void onBinary( byte[] data, SocketAddress addr);
    public void onError( Exception e );
}
