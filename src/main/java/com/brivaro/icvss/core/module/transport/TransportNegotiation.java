/*
 * Sets up the transport for a call by starting LAN, p2p and turn sessions through the session
 * factory and reporting to the callback once one is usable. When LAN is enabled and the buddy is
 * on the same WLAN, only a LAN session is started. Otherwise a p2p session and a 3-second wait
 * task start first, then the turn session, so a turn success is held back while p2p is still
 * awaited. The notified flag makes onConnected fire at most once per instance. onFailed fires on
 * each error that leaves every created session finished. sessionFactory, engine and callback must
 * be set before startNegotiation runs.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.call.CallPolicy;
import com.brivaro.icvss.core.module.call.CallSession;
import com.brivaro.icvss.core.module.call.Result;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.utils.ELog;

import org.apache.commons.lang3.StringUtils;

/**
 * 负责创建传输通道的协商
 */
public class TransportNegotiation {
    private static final String TAG = "TransportNe";
    public TurnSession turnSession;
    public P2pSession p2pSession;
    public LanSession lanSession;
    /**
     * When set, this session comes first in getActiveSession, allSessionsClosed and buildResult.
     */
    public TransportSession defaultSession;

    public CallSession callSession;

    public CallPolicy policy;
    public SessionFactory sessionFactory;

    public ICVSSEngineImpl engine;

    public NegotiationCallback callback;

    public long startTime = 0;

    /**
     * True from the start of p2p until p2p succeeds or fails, LAN fails, or the 3-second task
     * runs; while it is true a turn success does not notify the callback.
     */
    public boolean waitingP2p = false;

    /**
     * Guards every onConnected call; it is never reset, so a later success on another session is
     * ignored.
     */
    private boolean notified = false;

    /**
     * 建立lan/turn/p2p传输通道这里设计并发，并同时等待turn和p2p返回、
     * 如果lan通则直接通知客户端
     */
    public void startNegotiation(CallPolicy policy, Buddy buddy) {
        this.policy = policy;
        // The LAN branch returns early, so no p2p or turn session exists; if LAN then fails,
        // allSessionsClosed is true and onFailed fires.
        if (this.policy.enableLan && buddy.isWLan()) {
            //两端在同一路由器下，就走lan.
            lanSession = sessionFactory.createLanSession(buddy, new LanListener());
            return;
        }

        if (this.policy.enableP2p) {
            waitingP2p = true;
            p2pSession = sessionFactory.createP2pSession(buddy, new P2pListener());
            //3s内没有回应，直接通过turn建链。
            engine.scheduleDelayed(new EngineTask() {
                @Override
                public void run() {
                    waitingP2p = false;
                    ELog.d(TAG, "waiting p2p prepare complete");
                    if (turnSession != null && turnSession.isUsable() && !notified) {
                        notified = true;
                        callback.onConnected();
                    }
                }

                @Override
                public String getName() {
                    return "TransportNegotiation_waitingP2P";
                }
            }, 3000);

        }
        //建立turn通道
        if (policy.enableTurn) {
            turnSession = sessionFactory.createTurnSession(buddy, new TurnListener());
        }
    }

    /**
     * Turn success and failure both depend on the p2p wait and on the state of the other sessions.
     */
    private class TurnListener implements NegotiationListener {
        @Override
        public void onSuccess() {
            ELog.i(TAG, "turn negotiate success");
            if (waitingP2p) {
                ELog.i(TAG, "turn completed, but still waiting p2p");
                //等待p2p
            } else if (!notified) {
                notified = true;
                callback.onConnected();
            }
        }

        @Override
        public void onError(int code, String message) {
            ELog.e(TAG, " turn listener onError: ", code, ", failed: ", allSessionsClosed());
            // A turn error alone does not fail the call while p2p or another session is still
            // unfinished; that session's own error report later triggers onFailed.
            if (allSessionsClosed()) {
                ELog.e(TAG, "turn listener, all transport failed, notify the call");
                callback.onFailed(buildResult());
            }
        }

    }

    private class LanListener implements NegotiationListener {
        @Override
        public void onSuccess() {
            ELog.i(TAG, "lan negotiate success");
            if (!notified) {
                notified = true;
                callback.onConnected();
            }
        }

        @Override
        public void onError(int code, String message) {
            waitingP2p = false;
            ELog.e(TAG, "lan listener onError: ", code);
            if (allSessionsClosed()) {
                ELog.e(TAG, "lan listener, all transport failed, notify the call");
                callback.onFailed(buildResult());
            }
        }

    }

    private class P2pListener implements NegotiationListener {
        @Override
        public void onSuccess() {
            ELog.i(TAG, "p2p negotiate success");
            // Clearing the flag first means a later turn success finds waitingP2p false, but
            // notified is already set, so it does not notify again.
            waitingP2p = false;
            if (!notified) {
                notified = true;
                callback.onConnected();
            }
        }

        @Override
        public void onError(int code, String message) {
            // Clearing the wait lets a later turn success notify at once instead of waiting for
            // the 3-second task.
            waitingP2p = false;
            ELog.e(TAG, "p2p listener onError: ", code);
            if (allSessionsClosed()) {
                ELog.e(TAG, "p2p listener, all transport failed, notify the call");
                callback.onFailed(buildResult());
            }
        }

    }

    /**
     * 是否所有协商的通道都关闭
     */
    public boolean allSessionsClosed() {
        // A session that was never created counts as closed, so with no sessions at all this
        // returns true. Finished means CLOSED or STOPPED.
        if (defaultSession != null && !defaultSession.isFinished()) {
            return false;
        }
        if (p2pSession != null && !p2pSession.isFinished()) {
            return false;
        }
        if (turnSession != null && !turnSession.isFinished()) {
            return false;
        }
        if (lanSession != null && !lanSession.isFinished()) {
            return false;
        }
        return true;
    }

    /**
     * 建链失败，构造错误通知对象
     */
    public Result buildResult() {
        // Adds one code per non-null session in the order default, turn, p2p, lan. A session that
        // never received a failure event contributes its initial closeCode.
        Result result = new Result();
        //这里不区分是不是調用者關閉的	
        if (defaultSession != null) {
            result.add(defaultSession.getErrorCode());
        }
        if (turnSession != null) {
            result.add(turnSession.getErrorCode());
        }
        if (p2pSession != null) {
            result.add(p2pSession.getErrorCode());
        }
        if (lanSession != null) {
            result.add(lanSession.getErrorCode());
        }
        return result;
    }

    /**
     * Each field is nulled after closing, so afterwards getActiveSession returns null and
     * allSessionsClosed returns true.
     */
    public void closeAll() {
        ELog.i(TAG, "transport negotiation close");
        if (defaultSession != null) {
            ELog.i(TAG, "close default session");
            defaultSession.close();
            defaultSession = null;
        }
        if (turnSession != null) {
            ELog.i(TAG, "close turn session");
            turnSession.close();
            turnSession = null;
        }
        if (p2pSession != null) {
            ELog.i(TAG, "close p2p session");
            p2pSession.close();
            p2pSession = null;
        }
        if (lanSession != null) {
            ELog.i(TAG, "close lan session");
            lanSession.close();
            lanSession = null;
        }
    }

    /**
     * Preference order is default, then usable p2p, then usable turn, then usable LAN; null if
     * none qualifies.
     */
    public TransportSession getActiveSession() {
        ELog.i(TAG, "default: ", defaultSession, " p2p: ", p2pSession, " turn: ", turnSession, "lan: ", lanSession);
        if (lanSession != null) {
            ELog.i(TAG, "lan session state: ", lanSession.getState());
        }
        if (defaultSession != null) {
            return defaultSession;
        }
        if (p2pSession != null && p2pSession.isUsable()) {
            //p2p可用时优先使用p2p，关闭turn
            if (turnSession != null) {
                // The turn field stays set after this close. TurnSession.close returns at once
                // when the session is already CLOSED, so calling this method again does not repeat
                // the teardown.
                turnSession.close();
            }
            return p2pSession;
        }

        if (turnSession != null && turnSession.isUsable()) {
            return turnSession;
        }
        if (lanSession != null && lanSession.isUsable()) {
            ELog.i(TAG, "use lan session");
            return lanSession;
        }

        return null;
    }

    public void createSession(String type, String channelId) {
        // A null, empty or whitespace type or id is ignored and no session is created.
        if (StringUtils.isBlank(type) || StringUtils.isBlank(channelId)) {
            return;
        }
        TransportSession session = this.sessionFactory.createSession(type, channelId);
        // A result of any other type, or null, matches no branch, so nothing is stored or given a
        // listener.
        if (session instanceof TurnSession) {
            turnSession = (TurnSession) session;
            // The new listener ties this session's success and errors into the same notified and
            // waitingP2p handling as sessions started by startNegotiation.
            turnSession.setListener(new TurnListener());
        } else if (session instanceof P2pSession) {
            p2pSession = (P2pSession) session;
            p2pSession.setListener(new P2pListener());
        } else if (session instanceof LanSession) {
            lanSession = (LanSession) session;
            lanSession.setListener(new LanListener());
        }
    }


    public void setCallback(NegotiationCallback callback) {
        this.callback = callback;
    }
}
