/*
 * Joins a multicast group and binds the same port. Text is sent to the group, or to any address,
 * through a SimpleMulticastParser that is also given the listener. setLoopbackMode takes a disable
 * flag, so false leaves loopback on.
 */
package com.brivaro.icvss.nio.socket;

import com.brivaro.icvss.nio.base.PacketListener;
import com.brivaro.icvss.nio.base.SimpleMulticastParser;
import com.brivaro.icvss.utils.ELog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;

public class SimpleMulticastSocket {

	private static final String TAG = "SimpleMulticastSocket";
	private SimpleMulticastParser sender;
	private NetworkInterface networkInterface = null;
	private InetSocketAddress groupAddress = null;
	private MulticastSocket socket;

	public SimpleMulticastSocket(String stringAddress, int port, PacketListener listener)
			throws IOException {

		// The group address string is resolved here. The local socket binds the same port number
		// as the group.
		groupAddress = new InetSocketAddress(stringAddress, port);
		socket = new MulticastSocket(port);
		socket.setLoopbackMode(false);
		socket.joinGroup(groupAddress.getAddress());
		sender = new SimpleMulticastParser(socket, listener);
	}

	/**
	 * The socket is closed before the parser is stopped.
	 */
	public void close() {
		socket.close();
		sender.stop();
	}

	public void broadcast(final String content) throws IOException {
		ELog.d(TAG, "broadcast: " + content);
		sender.sendText(content, groupAddress);
	}

	/**
	 * Unlike broadcast, send errors are printed instead of thrown.
	 */
	public void broadcastTo(final String content, SocketAddress address) {
		try {
			sender.sendText(content, address);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
