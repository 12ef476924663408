/*
 * Abstract socket base that keeps a SimpleTCPParser and a closed flag, sending pings through the
 * parser and printing any failure.
 */
package com.brivaro.icvss.nio.base;

public abstract class BaseWebSocket implements SimpleWebSocket {
	protected SimpleTCPParser parser;

	protected boolean closed = false;

	public SimpleTCPParser getParser() {
		return parser;
	}

	public abstract void onTimeout();

	@Override
	public void ping() {
		try {
			parser.sendPing();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
