/*
 * Sends and receives UDP text on a port chosen by the system. The constructor opens a
 * DatagramChannel, binds it to port 0 and enables broadcast. It then registers a SimpleUDPParser,
 * built with the listener, with SelectorService. The parser receives the resulting key and
 * performs every send. close() cancels the key and closes the channel.
 */
package com.brivaro.icvss.nio.socket;

import com.brivaro.icvss.nio.base.PacketListener;
import com.brivaro.icvss.nio.base.SelectorService;
import com.brivaro.icvss.nio.base.SimpleUDPParser;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;

public class SimpleUDPSocket {

	private static final String TAG = "SimpleUDPSocket";
	private SimpleUDPParser handler;
	private SelectionKey selectionKey;

	public SimpleUDPSocket(PacketListener listener) throws IOException {
		DatagramChannel channel = DatagramChannel.open();
		// Address reuse must be set before bind to take effect. Port 0 lets the system pick a free
		// port.
		channel.socket().setReuseAddress(true);
		channel.socket().bind(new InetSocketAddress(0));
		channel.socket().setBroadcast(true);
		handler = new SimpleUDPParser(listener);
		selectionKey = SelectorService.register(channel, handler);
		// The key exists only after registration, so it is passed in afterwards.
		handler.setSelectionKey(selectionKey);

	}

	/**
	 * Sends to whatever address is given. I/O errors propagate, whereas broadcastTo prints them.
	 */
	public void broadcast(final String content, InetSocketAddress address)
			throws IOException {

		ELog.d(TAG, "broadcast: " + content);
		handler.sendText(content, address);
	}

	public void broadcastTo(final String content, SocketAddress address) {
		try {
			handler.sendText(content, address);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void close() {
		if (selectionKey != null) {
			try {
				selectionKey.cancel();
				DatagramChannel socketChannel = (DatagramChannel) selectionKey.channel();
				socketChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

}
