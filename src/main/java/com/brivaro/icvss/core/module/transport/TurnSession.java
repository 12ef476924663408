/*
 * A turn transport session that holds native turn client and peer handles, an optional p2p handle,
 * and a username and password. The constructor starts the inherited timeout, so the session must
 * reach OK or RUNNING before it fires, or onTimeout reports a TIMEOUT event. close cancels the
 * timeout, releases the p2p handle, removes the session from the factory, releases peer and
 * client, and marks the session CLOSED. A second close returns at once.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.jni.TransportTurnClient;
import com.brivaro.icvss.jni.TransportTurnPeer;
import com.brivaro.icvss.utils.ELog;

public class TurnSession extends TransportSession {

    private static final String TAG = "TurnSe";
    private String username = null;
    private String password = null;
    private TransportTurnClient turnClient = null;
    private TransportTurnPeer turnPeer = null;
    private TransportP2P p2p;

    public void setTurnClient(TransportTurnClient turnClient) {
        this.turnClient = turnClient;
    }

    public void setTurnPeer(TransportTurnPeer turnPeer) {
        this.turnPeer = turnPeer;
    }

    public void setP2p(TransportP2P p2p) {
        this.p2p = p2p;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    
    /**
     * Returns null when no client is set.
     */
    public String getRelayIP() {
        if (this.turnClient != null) {
            return this.turnClient.getRelayIP();
        }
        return null;
    }

    /**
     * Returns 0 when no client is set.
     */
    public int getRelayPort() {
        if (this.turnClient != null) {
            return this.turnClient.getRelayPort();
        }
        return 0;
    }

    
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Releases only the p2p handle; the turn client and peer stay open and the state is unchanged.
     */
    public void closeP2p() {
        if (p2p != null) {
            this.p2p.close();
            this.p2p = null;
        }
    }

    @Override
    public void close() {
        ELog.d(TAG, " turn session close");
        if (this.state == State.CLOSED) {
            return;
        }
        this.cancelTimeoutTask();

        if (this.p2p != null) {
            this.p2p.close();
            this.p2p = null;
        }

        if (this.manager != null) {
            this.manager.removeSession(this);
        }

        if (this.turnPeer != null) {
            this.turnPeer.close();
            this.turnPeer = null;
        }
        if (this.turnClient != null) {
            this.turnClient.close();
            this.turnClient = null;
        }
        // Set last. From here isFinished is true and isUsable is false.
        this.state = State.CLOSED;
    }

    @Override
    public long getChannel() {
        // The client's channel is used before the peer's; the result is 0 when neither handle is
        // set.
        if (this.turnClient != null) {
            return this.turnClient.getChannel();
        } else if (this.turnPeer != null) {
            return this.turnPeer.getChannel();
        }
        return 0;
    }

    @Override
    public String getType() {
        return "turn";
    }

    public TurnSession(ICVSSEngineImpl engine, SessionFactory factory, String sessionId) {
        this.engine = engine;
        this.manager = factory;
        this.sessionId = sessionId;
        this.startTimeoutTask();
    }
}
