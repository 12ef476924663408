/*
 * Hands back the SelectionHandler for a newly accepted connection, given the key of its listening
 * channel.
 */
package com.brivaro.icvss.nio.base;

import java.nio.channels.SelectionKey;

/**
 * Attached to a listening channel; SelectorService calls it for each accepted connection and
 * attaches the handler it returns.
 */
public interface ConnectionAcceptor {

	SelectionHandler acceptConnection(SelectionKey key);
}
