/*
 * Wraps the TransportP2P handle of one punch session. The channel is read from that handle, and
 * close releases it once and takes the session out of its SessionFactory's table.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.Method;

/**
 * Direct transport over a punched p2p handle. close releases it.
 */
public class P2pSession extends TransportSession {

    private static final String TAG = "P2pSe";
    private TransportP2P p2p = null;

    /**
     * SessionFactory.startP2p sets this before gathering begins.
     */
    public void setP2p(TransportP2P p2p) {
        this.p2p = p2p;
    }

    public TransportP2P getP2p() {
        return p2p;
    }

    @Override
    public void close() {
        ELog.d(TAG, " p2p session close");
        // A repeat close stops here.
        if (this.state == State.CLOSED) {
            return;
        }
        this.cancelTimeoutTask();
        if (this.manager != null) {
            this.manager.removeSession(this);
        }
        if (this.p2p != null) {
            this.p2p.close();
            this.p2p = null;
        }
        this.state = State.CLOSED;
    }

    @Override
    public long getChannel() {
        // Returns 0 before setP2p and after close.
        if (this.p2p != null) {
            return this.p2p.getChannel();
        }
        return 0;
    }

    @Override
    public String getType() {
        return Method.METHOD_TRANSPORT_PUNCH;
    }

    public P2pSession(ICVSSEngineImpl engine, SessionFactory factory, String sessionId) {
        this.engine = engine;
        this.manager = factory;
        this.sessionId = sessionId;
        // The timeout runs from construction, so it covers both gather and punch.
        this.startTimeoutTask();
    }
}
