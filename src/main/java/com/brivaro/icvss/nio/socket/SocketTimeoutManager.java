/*
 * Detects idle TCP sockets with one shared timer. register() adds a socket and starts the timer if
 * none is running. Each tick checks every socket's parser ready flag. A clear flag triggers
 * onTimeout(), and a set flag is cleared, so it must be set again before the next tick.
 * unregister() cancels the timer once the set is empty.
 */
package com.brivaro.icvss.nio.socket;

import com.brivaro.icvss.nio.base.BaseWebSocket;
import com.brivaro.icvss.nio.base.SimpleTCPParser;
import com.brivaro.icvss.utils.ELog;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArraySet;

public class SocketTimeoutManager {
	private static final String TAG = "SocketTimeoutManager";
	private static SocketTimeoutManager instance = new SocketTimeoutManager();
	/**
	 * 180000 ms is both the first delay and the period. A flag cleared at one tick and not set
	 * again is timed out at the next tick, 180 s later.
	 */
	private static final int TIMEOUT_MS = 3 * 60 * 1000;
	private Timer timer = null;
	/**
	 * Copy-on-write lets register and unregister change the set while the timer iterates over a
	 * snapshot.
	 */
	private Set<BaseWebSocket> sockets = new CopyOnWriteArraySet<BaseWebSocket>();

	/**
	 * A non-null timer means one is running, which prevents a second timer. Called under
	 * register's class lock.
	 */
	private void startTimer() {
		if (timer != null) {
			return;
		}
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				synchronized (this) {
					Iterator<BaseWebSocket> it = sockets.iterator();
					while (it.hasNext()) {
						BaseWebSocket socket = it.next();
						SimpleTCPParser parser = socket.getParser();
						// A null parser means the socket is closed. It is removed without
						// onTimeout, and the timer keeps running even if the set empties.
						if (parser == null) {
							instance.sockets.remove(socket);
							continue;
						}
						if (!parser.isReady()) {
							ELog.i(TAG, "socket not alive, try to close it");
							// The socket classes' onTimeout calls close(), which unregisters the
							// socket during this loop. That is allowed because the iterator works
							// on a snapshot.
							socket.onTimeout();
						} else {
							parser.setReady(false);
						}
					}
				}
			}
		}, TIMEOUT_MS, TIMEOUT_MS);

	}

	public static synchronized void register(BaseWebSocket socket) {
		instance.startTimer();
		instance.sockets.add(socket);
	}

	public static synchronized void unregister(BaseWebSocket socket) {
		ELog.i(TAG, "remove socket from set");
		instance.sockets.remove(socket);
		if (instance.sockets.isEmpty()) {
			ELog.i(TAG, "no socket, close timer");
			// the timer is absent when nothing was ever registered
			if (instance.timer != null) {
				instance.timer.cancel();
				instance.timer = null;
			}
		}
	}
}
