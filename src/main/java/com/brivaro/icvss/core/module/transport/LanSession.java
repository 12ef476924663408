/*
 * Keeps the LAN transport and its channel for one negotiated session. close tears the session down
 * at most once and takes it out of its SessionFactory's table before releasing the transport.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.Transport;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.Method;

/**
 * Transport inside one LAN: a TransportLanPeer on the calling side, a TransportLanServer and the
 * channel acquired from it on the answering side. close releases the transport.
 */
public class LanSession extends TransportSession {

    private static final String TAG = "LanSe";
    private Transport transport = null;
    /**
     * Stays 0 until setTransport runs, and is set back to 0 by close.
     */
    private long channel = 0;

    public void setTransport(Transport transport, long channel) {
        this.transport = transport;
        this.channel = channel;
    }

    @Override
    public void close() {
        ELog.d(TAG, " lan session close");
        // A second close returns here, so the transport is closed only once.
        if (this.state == State.CLOSED) {
            return;
        }
        this.cancelTimeoutTask();
        if (this.manager != null) {
            // Removed from the table before the transport closes, so a later peer message naming
            // this id finds no session.
            this.manager.removeSession(this);
        }
        if (this.transport != null) {
            this.transport.close();
            this.transport = null;
        }
        this.channel = 0;
        this.state = State.CLOSED;
    }

    @Override
    public long getChannel() {
        return channel;
    }

    @Override
    public String getType() {
        return Method.METHOD_TRANSPORT_LAN;
    }

    public LanSession(ICVSSEngineImpl engine, SessionFactory factory, String sessionId) {
        this.engine = engine;
        this.manager = factory;
        this.sessionId = sessionId;
        // The timeout starts at construction, before any transport exists.
        this.startTimeoutTask();
    }
}
