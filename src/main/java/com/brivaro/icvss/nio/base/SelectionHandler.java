package com.brivaro.icvss.nio.base;

import java.nio.channels.SelectionKey;

/**
 *	Handles the events of a registered SelectionKey.
 *
 */

public interface SelectionHandler {
	
	/**
	 * Both callbacks run on the selector thread. onConnect receives false when a connect attempt
	 * fails.
	 */
	void onRead( SelectionKey key );
	void onConnect(SelectionKey key, boolean connected);

}
