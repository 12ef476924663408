/*
 * Represents one TCP connection accepted by SimpleServer. open() takes the accepted key's channel
 * and builds a SimpleTCPParser bound to that key to handle events and sending. It then registers
 * with SocketTimeoutManager and reports onOpen. close() notifies the server, closes and drops the
 * parser, and unregisters from the timeout manager, so later sends are ignored. A timeout closes
 * the socket and reports NETWORK_ERROR to the listener.
 */
package com.brivaro.icvss.nio.socket;

import com.brivaro.icvss.nio.base.BaseWebSocket;
import com.brivaro.icvss.nio.base.SelectionHandler;
import com.brivaro.icvss.nio.base.SimpleTCPParser;
import com.brivaro.icvss.nio.base.WebSocketListener;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.ResultCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class IncomeSocket extends BaseWebSocket {
	private static final String LOG_TAG = "SimpleIncomeSocket";

	private SimpleServer server;
	private InetSocketAddress remoteAddress;
	private WebSocketListener listener;

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public SelectionHandler getSelectionHandler() {
		return parser;
	}

	/**
	 * Must run before close() or onTimeout(), because server and listener are set only here. The
	 * parser reuses the accepted key, and SimpleServer returns it through getSelectionHandler().
	 */
	public void open(SelectionKey key, SimpleServer server, WebSocketListener listener)
			throws IOException {

		this.listener = listener;
		SocketChannel socketChannel = (SocketChannel) key.channel();
		InetSocketAddress remoteAddress = (InetSocketAddress) socketChannel
				.socket().getRemoteSocketAddress();
		this.server = server;
		this.remoteAddress = remoteAddress;
		parser = new SimpleTCPParser(this, listener);
		parser.setSelectionKey(key);
		SocketTimeoutManager.register(this);
		// The listener is told last, after the parser and the timeout registration exist.
		listener.onOpen(this);
	}

	@Override
	public void close() {
		// Placed before the closed check, so the server is notified on every call, repeats
		// included.
		server.onSocketRemoved(this);
		if (closed) {
			return;
		}
		closed = true;
		if (parser != null) {
			ELog.i(LOG_TAG, "close parser");
			parser.close();
			parser = null;
		}
		SocketTimeoutManager.unregister(this);
	}

	@Override
	public void ping() {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void sendBinary(byte[] data) throws IOException {
	}

	@Override
	public void sendMessage(String message) throws IOException {
		// Messages sent after close() are dropped silently, as in SimpleSocket.
		if (parser != null) {
			parser.sendMessage(message);
		}
	}

	@Override
	public void onTimeout() {
		this.close();
		// close() runs first, so the listener already sees a closed socket.
		listener.onClose(ResultCode.NETWORK_ERROR, null);
	}
}
