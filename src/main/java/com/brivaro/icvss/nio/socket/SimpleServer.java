/*
 * Listens for TCP connections by registering a ServerSocketChannel with SelectorService, using
 * itself as the ConnectionAcceptor. For each accepted key, it asks the factory for a new listener,
 * opens an IncomeSocket on that key and returns the socket's parser as the connection's selection
 * handler. listen() must come before any accept, because the factory is set there. close() cancels
 * the key and closes the listening channel. Accepted sockets are not tracked here.
 */
package com.brivaro.icvss.nio.socket;

import com.brivaro.icvss.nio.base.ConnectionAcceptor;
import com.brivaro.icvss.nio.base.SelectionHandler;
import com.brivaro.icvss.nio.base.SelectorService;
import com.brivaro.icvss.nio.base.WebSocketListener;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

public class SimpleServer implements ConnectionAcceptor {

	private static final String TAG = "SimpleServer";

	private ListenerFactory listenerFactory;
	private String bindAddress;
	private SelectionKey selectionKey;

	/**
	 * Called once per accepted connection, so each connection gets its own listener.
	 */
	public interface ListenerFactory {
		WebSocketListener create();
	}

	/**
	 * Called from IncomeSocket.close() on every close call, including repeats. It only logs.
	 */
	public void onSocketRemoved(IncomeSocket socket) {
		ELog.i(TAG, "remove socket");
	}

	/**
	 * Does nothing unless a listen() call has set the key. The key is cancelled before its channel
	 * is closed.
	 */
	public void close() {
		if (selectionKey != null) {
			ServerSocketChannel socketChannel = (ServerSocketChannel) selectionKey
					.channel();
			selectionKey.cancel();
			try {
				socketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public SelectionHandler acceptConnection(SelectionKey key) {
		ELog.d(TAG, "server , received a new connection");

		try {
			// An exception from the factory or from open() is printed, and null is returned in
			// place of a handler.
			WebSocketListener listener = listenerFactory.create();

			IncomeSocket socket = new IncomeSocket();
			socket.open(key, this, listener);
			return socket.getSelectionHandler();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns false, with the channel closed, if opening or binding fails. A null bindAddress binds the port on all local
	 * addresses. The factory is kept even when binding fails.
	 */
	public boolean listen(String bindAddress, int port,
			ListenerFactory listenerFactory) {
		this.listenerFactory = listenerFactory;
		ServerSocketChannel socketChannel = null;
		try {

			this.bindAddress = bindAddress;
			socketChannel = ServerSocketChannel.open();
			if (this.bindAddress != null) {
				InetSocketAddress socketAddress = new InetSocketAddress(
						bindAddress, port);
				socketChannel.socket().bind(socketAddress);
			} else {
				socketChannel.socket().bind(new InetSocketAddress(port));
			}
			// The key is stored only after binding succeeds, and close() relies on it.
			selectionKey = SelectorService.register(socketChannel, this);
			return true;
		} catch (IOException e) {

			e.printStackTrace();
			if (socketChannel != null) {
				try {
					socketChannel.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			return false;
		}
	}

}
