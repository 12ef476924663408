/*
 * Client-side TCP connection. connect() opens a non-blocking channel with Nagle's algorithm off
 * and starts connecting. It registers a SimpleTCPParser with SelectorService to handle channel
 * events and registers with SocketTimeoutManager. close() works once, drops the parser so that
 * sendMessage does nothing, and unregisters. A timeout closes the socket and reports
 * NETWORK_ERROR.
 */
package com.brivaro.icvss.nio.socket;

import com.brivaro.icvss.nio.base.BaseWebSocket;
import com.brivaro.icvss.nio.base.SelectionHandler;
import com.brivaro.icvss.nio.base.SelectorService;
import com.brivaro.icvss.nio.base.SimpleTCPParser;
import com.brivaro.icvss.nio.base.WebSocketListener;
import com.brivaro.icvss.utils.ResultCode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

public class SimpleSocket extends BaseWebSocket {

	private static final String TAG = "SimpleSocket";
	private WebSocketListener listener;
	private InetSocketAddress remoteAddress;

	@Override
	public boolean isClosed() {
		return closed;
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return this.remoteAddress;
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		if (parser != null) {
			parser.close();
			parser = null;
		}
		SocketTimeoutManager.unregister(this);
	}

	public SelectionHandler getSelectionHandler() {
		return parser;
	}

	/**
	 * True means the connect was started. A non-blocking connect may still be pending on return.
	 * On any exception the channel is closed and false is returned, and fields set before the
	 * failure keep their values.
	 */
	public boolean connect(final String address, int port,
			WebSocketListener simpleSocketListener) {
		SocketChannel socketChannel = null;
		try {
			InetSocketAddress remoteAddr = new InetSocketAddress(address, port);
			this.remoteAddress = remoteAddr;
			socketChannel = SocketChannel.open();
			// Must come before connect() so it returns at once, and before registering the channel
			// with the selector.
			socketChannel.configureBlocking(false);
			socketChannel.socket().setTcpNoDelay(true);
			this.listener = simpleSocketListener;
			// The parser is built before connect() and register(), so it can be handed to
			// SelectorService.
			parser = new SimpleTCPParser(this, simpleSocketListener);
			socketChannel.connect(remoteAddr);
			SelectorService.register(socketChannel, parser);
			SocketTimeoutManager.register(this);
			return true;
		} catch (Exception exc) {
			exc.printStackTrace();
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
	}

	@Override
	public void sendBinary(byte[] data) throws IOException {
	}

	@Override
	public void sendMessage(String message) throws IOException {
		if (parser != null) {
			parser.sendMessage(message);
		}
	}

	@Override
	public void onTimeout() {
		// close() runs first, so the listener sees a closed socket.
		this.close();
		listener.onClose(ResultCode.NETWORK_ERROR, null);
	}

}
