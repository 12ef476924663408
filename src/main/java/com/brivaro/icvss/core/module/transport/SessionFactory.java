/*
 * Keeps every live transport session of this core in one table keyed by its channid, and drives
 * p2p, TURN and LAN setup between the native transports and the signalling socket. The create
 * methods (offering side) and handleMessage (answering side, or the reply to an offer) register a
 * session through add, then start its native transport. Native callbacks pass through onEngine,
 * which runs them on the engine thread and drops them once the session is stopped. Every failure
 * ends in session.onEvent with a code. STUN and TURN settings must be set before sessions are
 * created.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.impl.CoreInstanceImpl;
import com.brivaro.icvss.core.impl.EngineMessage;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.call.Result;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.jni.NativeLanListener;
import com.brivaro.icvss.jni.NativeP2PListener;
import com.brivaro.icvss.jni.NativeTurnClientListener;
import com.brivaro.icvss.jni.NativeTurnPeerListener;
import com.brivaro.icvss.jni.TransportLanPeer;
import com.brivaro.icvss.jni.TransportLanServer;
import com.brivaro.icvss.jni.TransportP2P;
import com.brivaro.icvss.jni.TransportTurnClient;
import com.brivaro.icvss.jni.TransportTurnPeer;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.Method;
import com.brivaro.icvss.utils.PeerRoute;
import com.brivaro.icvss.websocket.WSClient;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONObject;

/**
 * Builds the transport sessions of a call and runs their signalling. The side that negotiates
 * (the app) creates a session, and sends what its native transport reports (gathered or relay
 * address) to the buddy as punch, turn or lan with the session id in channid. The buddy builds
 * the matching session under the same id and answers; the answer completes the first side. Native
 * callbacks are handed to the engine thread before they touch a session.
 */
public class SessionFactory implements SessionHandler {
    private static final String TAG = "SessionFactory";
    /**
     * Used by newId, so a session id cannot be predicted from earlier ones.
     */
    private static final SecureRandom ID_RANDOM = new SecureRandom();
    private static final String ATTR_IP = "ip";
    private static final String ATTR_PORT = "port";
    private static final String ATTR_STUNIP = "stunip";
    private static final String ATTR_STUNPORT = "stunport";
    /**
     * Passed to TransportLanPeer.connect as its timeout.
     */
    private static final int LAN_TIMEOUT = 5000;

    private CoreInstanceImpl connection;
    private ICVSSEngineImpl engine;
    private UserManager userManager;
    private ICVSSRoleType roleType;

    /**
     * Keyed by session id, which travels on the wire as channid. add, removeSession, handleMessage
     * and stop all touch it, possibly from different threads.
     */
    private ConcurrentHashMap<String, TransportSession> sessions = new ConcurrentHashMap<String, TransportSession>();

    /**
     * Read by every TransportP2P this factory builds.
     */
    private String stunIp;
    private int stunPort;
    /**
     * Used only by createTurnSession, so setServerConfig must run first or the client gets nulls
     * and 0.
     */
    private String turnHost;
    private int turnPort;
    private String turnUser;
    private String turnPassword;
    private String turnRealm;

    private String buddyId;
    private int state;

    public SessionFactory(CoreInstanceImpl connection, ICVSSEngineImpl engine, UserManager userManager) {
        this.connection = connection;
        this.engine = engine;
        this.userManager = userManager;
    }

    public void setRoleType(ICVSSRoleType roleType) {
        this.roleType = roleType;
    }

    public void setStunServer(String ip, int port) {
        this.stunIp = ip;
        this.stunPort = port;
    }

    public void setServerConfig(String host, int port, String user, String password, String realm) {
        this.turnHost = host;
        this.turnPort = port;
        this.turnUser = user;
        this.turnPassword = password;
        this.turnRealm = realm;
    }

    public void setBuddyId(String buddyId) {
        this.buddyId = buddyId;
    }

    public void setState(int state) {
        this.state = state;
    }

    public TransportNegotiation createNegotiation() {
        TransportNegotiation negotiation = new TransportNegotiation();
        negotiation.sessionFactory = this;
        negotiation.engine = engine;
        return negotiation;
    }

    /**
     * The session the peer's update names, if this side holds it under that id and type.
     */
    public TransportSession createSession(String type, String channelId) {
        TransportSession session = sessions.get(channelId);
        // A turn update that names a p2p session's id returns null, just as an unknown id does.
        if (session == null || !session.getType().equals(type)) {
            ELog.e(TAG, "no ", type, " session: ", channelId);
            return null;
        }
        return session;
    }

    /**
     * Called from each session's close.
     */
    public void removeSession(TransportSession session) {
        sessions.remove(session.getSessionId());
    }

    private <T extends TransportSession> T add(T session, Buddy buddy, NegotiationListener listener) {
        // The session is in the table before any native work starts, so the peer's answer and
        // native callbacks can find it. Answering sessions get a null listener.
        session.setBuddy(buddy);
        session.setListener(listener);
        sessions.put(session.getSessionId(), session);
        return session;
    }

    private String newId() {
        // Draws 16 characters from letters and digits, using ID_RANDOM.
        return RandomStringUtils.random(16, 0, 0, true, true, null, ID_RANDOM);
    }

    public P2pSession createP2pSession(Buddy buddy, NegotiationListener listener) {
        P2pSession session = add(new P2pSession(engine, this, newId()), buddy, listener);
        // With no offer, this side only gathers and sends its address; the punch waits for the
        // buddy's answering punch message in handleMessage.
        startP2p(session, null);
        return session;
    }

    public TurnSession createTurnSession(Buddy buddy, NegotiationListener listener) {
        // Final so the native callbacks below can capture it.
        final TurnSession session = add(new TurnSession(engine, this, newId()), buddy, listener);
        session.setUsername(turnUser);
        session.setPassword(turnPassword);
        try {
            TransportTurnClient client = new TransportTurnClient(turnHost, turnPort, turnRealm,
                    new NativeTurnClientListener() {
                        @Override
                        public void onPermitSuccess(final String relayIP, final int relayPort) {
                            // The relay address the TURN server granted goes to the buddy as a
                            // turn offer.
                            onEngine(session, new Runnable() {
                                @Override
                                public void run() {
                                    JSONObject msg = new JSONObject();
                                    put(msg, ATTR_IP, relayIP);
                                    put(msg, ATTR_PORT, relayPort);
                                    send(session, Method.METHOD_TRANSPORT_TURN, msg);
                                }
                            });
                        }

                        @Override
                        public void onError(int code) {
                            fail(session, code);
                        }
                    });
            // Stored on the session before start is tried, so the session holds the client even
            // when start fails.
            session.setTurnClient(client);
            client.setCredential(turnUser, turnPassword);
            if (!client.start()) {
                // A failed start is reported at once on the calling thread, not through onEngine.
                session.onEvent(Result.NETWORK_ERROR);
            }
        } catch (Exception e) {
            e.printStackTrace();
            session.onEvent(Result.NETWORK_ERROR);
        }
        return session;
    }

    public LanSession createLanSession(Buddy buddy, NegotiationListener listener) {
        LanSession session = add(new LanSession(engine, this, newId()), buddy, listener);
        // The LAN offer carries only method, from, to and channid. The answering side builds its
        // server and replies, and that reply leads to connectLan here.
        send(session, Method.METHOD_TRANSPORT_LAN, new JSONObject());
        return session;
    }

    /**
     * Gathers the local addresses; the gathered ones go to the buddy. With the peer's offer (the
     * answering side), the punch toward it follows.
     */
    private void startP2p(final P2pSession session, final JSONObject offer) {
        // The third argument is true only when this core plays the device.
        TransportP2P p2p = new TransportP2P(stunIp, stunPort, roleType == ICVSSRoleType.DEVICE);
        session.setP2p(p2p);
        p2p.setListener(new NativeP2PListener() {
            @Override
            public void onGatherSuccess(final String wanIP, final int wanPort, final String stunip, final int stunport) {
                onEngine(session, new Runnable() {
                    @Override
                    public void run() {
                        JSONObject msg = new JSONObject();
                        put(msg, ATTR_IP, wanIP);
                        put(msg, ATTR_PORT, wanPort);
                        put(msg, ATTR_STUNIP, stunip);
                        put(msg, ATTR_STUNPORT, stunport);
                        send(session, Method.METHOD_TRANSPORT_PUNCH, msg);
                        // a failed send has already stopped the session
                        if (offer != null && !session.isStopped()) {
                            // The answering side sends its own gathered address first, so the
                            // offering side can punch back, and then punches toward the offer.
                            punch(session, offer);
                        }
                    }
                });
            }

            @Override
            public void onPunchSuccess() {
                onEngine(session, new Runnable() {
                    @Override
                    public void run() {
                        // Marks the session usable once the native punch succeeds.
                        session.markOk();
                    }
                });
            }

            @Override
            public void onError(int code) {
                fail(session, code);
            }
        });
        p2p.gather();
    }

    private void punch(P2pSession session, JSONObject peer) {
        // Missing fields become empty strings and 0 through optString and optInt.
        session.getP2p().punch(peer.optString(ATTR_IP), peer.optInt(ATTR_PORT),
                peer.optString(ATTR_STUNIP), peer.optInt(ATTR_STUNPORT));
    }

    /**
     * Handles the answering side of TURN. It connects to the relay address in the offer; once that
     * works, it marks the session ok and sends an empty turn reply, which makes the offering side
     * mark its own session ok in handleMessage.
     */
    private void answerTurn(final TurnSession session, JSONObject offer) {
        try {
            session.setTurnPeer(new TransportTurnPeer(offer.optString(ATTR_IP), offer.optInt(ATTR_PORT),
                    new NativeTurnPeerListener() {
                        @Override
                        public void onSuccess() {
                            onEngine(session, new Runnable() {
                                @Override
                                public void run() {
                                    session.markOk();
                                    send(session, Method.METHOD_TRANSPORT_TURN, new JSONObject());
                                }
                            });
                        }

                        @Override
                        public void onError(int code) {
                            fail(session, code);
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
            session.onEvent(Result.NETWORK_ERROR);
        }
    }

    /**
     * answer is true for the device's server side, which replies with lan once ready; the
     * connecting side only marks itself ok.
     */
    private NativeLanListener lanListener(final LanSession session, final boolean answer) {
        return new NativeLanListener() {
            @Override
            public void onSuccess() {
                onEngine(session, new Runnable() {
                    @Override
                    public void run() {
                        session.markOk();
                        if (answer) {
                            send(session, Method.METHOD_TRANSPORT_LAN, new JSONObject());
                        }
                    }
                });
            }

            @Override
            public void onError(int code) {
                fail(session, code);
            }
        };
    }

    private void answerLan(LanSession session, Buddy buddy) {
        try {
            TransportLanServer server = new TransportLanServer(lanListener(session, true));
            // The channel is the server's channel for this buddy's nid.
            session.setTransport(server, server.getChannel(buddy.getNid()));
        } catch (Exception e) {
            e.printStackTrace();
            session.onEvent(Result.NETWORK_ERROR);
        }
    }

    private void connectLan(LanSession session, Buddy buddy) {
        TransportLanPeer peer = new TransportLanPeer();
        peer.setListener(lanListener(session, false));
        try {
            // Connects to the buddy's LAN address, naming this core's nid; the transport is stored
            // only after connect returns.
            peer.connect(buddy.getLanIP(), connection.getLocalNid(), LAN_TIMEOUT);
            session.setTransport(peer, peer.getChannel());
        } catch (Exception e) {
            e.printStackTrace();
            session.onEvent(Result.NETWORK_ERROR);
        }
    }

    private void onEngine(final TransportSession session, final Runnable action) {
        engine.scheduleTask(new EngineTask() {
            @Override
            public void run() {
                // Checked on the engine thread, so a callback queued before close does nothing.
                if (!session.isStopped()) {
                    action.run();
                }
            }

            @Override
            public String getName() {
                return "transport_" + session.getType();
            }
        });
    }

    private void fail(final TransportSession session, final int code) {
        // Errors take the same route, so a stopped session ignores a late error.
        onEngine(session, new Runnable() {
            @Override
            public void run() {
                session.onEvent(code);
            }
        });
    }

    /**
     * Swallows JSON errors, leaving that key out.
     */
    private static void put(JSONObject msg, String key, Object value) {
        try {
            msg.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void send(TransportSession session, String method, JSONObject msg) {
        // getSender picks the route and supplies from and to; a buddy with no route fails the
        // session.
        PeerRoute entry = connection.getSender(session.getBuddy());
        if (entry == null) {
            session.onEvent(Result.NETWORK_ERROR);
            return;
        }
        try {
            msg.put(Method.METHOD, method);
            msg.put(Method.ATTR_FROM, entry.from);
            msg.put(Method.ATTR_TO, entry.to);
            // channid carries the session id, which is how the peer matches its reply to this
            // session.
            msg.put(Method.ATTR_CALL_CHANNID, session.getSessionId());
            entry.sender.sendMessage(msg.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // Send failures are reported synchronously, on whatever thread called send.
            session.onEvent(Result.NETWORK_ERROR);
        }
    }

    /**
     * punch, turn and lan from the buddy: on the device an unknown channid is an offer and builds
     * the answering session; a known one is the answer to this side's offer.
     */
    @Override
    public void handleMessage(EngineMessage msg) {
        JSONObject json = msg.json;
        // The null default turns a missing field into null instead of an empty string.
        String from = json.optString(Method.ATTR_FROM, null);
        String id = json.optString(Method.ATTR_CALL_CHANNID, null);
        if (from == null || id == null) {
            ELog.e(TAG, "transport message without from or channid: ", json);
            return;
        }
        // A message that came through the server's WSClient names the sender by uid; one from any
        // other socket names it by nid.
        Buddy buddy = (msg.client instanceof WSClient) ? userManager.getBuddyByUid(from)
                : userManager.getBuddyByNid(from);
        if (buddy == null) {
            ELog.e(TAG, "transport message from stranger: ", from);
            return;
        }
        TransportSession session = sessions.get(id);
        if (session == null && roleType != ICVSSRoleType.DEVICE) {
            // Only the device answers; the app negotiates, and this session of its own is gone.
            ELog.w(TAG, "no session ", id, " for ", msg.method);
            return;
        }
        // For example, a lan message that reuses a punch session's channid is dropped here.
        if (session != null && !session.getType().equals(msg.method)) {
            ELog.e(TAG, "session ", id, " is not ", msg.method);
            return;
        }
        // Example: the device gets punch with a channid abc it has never seen, so it builds
        // P2pSession abc and gathers with the app's address as the offer. Its own punch reply then
        // reaches the app, which finds abc in its table and punches toward the device.
        if (Method.METHOD_TRANSPORT_PUNCH.equals(msg.method)) {
            if (session == null) {
                startP2p(add(new P2pSession(engine, this, id), buddy, null), json);
            } else {
                punch((P2pSession) session, json);
            }
        } else if (Method.METHOD_TRANSPORT_TURN.equals(msg.method)) {
            if (session == null) {
                answerTurn(add(new TurnSession(engine, this, id), buddy, null), json);
            } else {
                // On the offering side the TURN reply only confirms the relay path, so the session
                // is marked ok.
                session.markOk();
            }
        } else if (Method.METHOD_TRANSPORT_LAN.equals(msg.method)) {
            if (session == null) {
                answerLan(add(new LanSession(engine, this, id), buddy, null), buddy);
            } else {
                // The device's lan reply means its server is ready, so the app connects.
                connectLan((LanSession) session, buddy);
            }
        }
    }

    @Override
    public void onRoleChanged(ICVSSRoleType roleType) {
        this.roleType = roleType;
    }

    /**
     * Closes every session; each close takes itself out of the table.
     */
    public void stop() {
        // Iterates over a copy, because close changes the map during the loop.
        for (TransportSession session : new ArrayList<TransportSession>(sessions.values())) {
            session.close();
        }
        // Also drops sessions that were already closed, whose close returns before reaching
        // removeSession.
        sessions.clear();
    }

    /**
     * Runs stop on the engine thread, after the tasks already queued there.
     */
    @Override
    public void release() {
        engine.scheduleTask(new EngineTask() {
            @Override
            public void run() {
                stop();
            }

            @Override
            public String getName() {
                return "SessionFactory_release";
            }
        });
    }
}
