/*
 * Receives the outcome of transport negotiation: a connection, or a failure carrying the collected
 * error codes.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.module.call.Result;

public interface NegotiationCallback {
    void onFailed(Result errors);
    void onConnected();
}
