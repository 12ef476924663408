/*
 * Receives the open, text, binary and close events decoded by SimpleTCPParser.
 */
package com.brivaro.icvss.nio.base;

public interface WebSocketListener {
	
	public void onOpen(SimpleWebSocket socket);
	public void onMessage( String s );
	public void onBinary( byte[] data );
	public void onClose( int code, String reason);
}
