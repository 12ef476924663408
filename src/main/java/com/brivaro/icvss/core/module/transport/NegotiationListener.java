/*
 * A session created with a listener reports its outcome through one of these.
 */
package com.brivaro.icvss.core.module.transport;

/**
 * Result of one transport session's negotiation, as TransportNegotiation receives it.
 */
public interface NegotiationListener {
    void onSuccess();
    void onError(int code, String message);
}
