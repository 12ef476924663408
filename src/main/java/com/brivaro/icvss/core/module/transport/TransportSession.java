/*
 * Base for a negotiated transport channel: it tracks the inherited Session state and forwards
 * outcomes to a NegotiationListener. markOk sets OK and reports success. onEvent records the event
 * as the error code; with a listener it stops the session and reports the error, and without one
 * it closes the session. onTimeout turns a timeout into such an event unless the session is
 * already running or finished. isUsable covers OK and RUNNING, and isFinished covers CLOSED and
 * STOPPED.
 */
package com.brivaro.icvss.core.module.transport;

import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.module.call.Result;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.utils.ELog;

public abstract class TransportSession extends Session {
    private static final String TAG = "TransportSe";
    /**
     * Returned by getErrorCode; it keeps this initial value until onEvent records a failure event.
     */
    protected int closeCode = Result.JERR_UNREADY;
    protected NegotiationListener listener;
    protected SessionFactory manager;
    protected Buddy buddy;

    public final void setBuddy(Buddy buddy) {
        this.buddy = buddy;
    }

    public final Buddy getBuddy() {
        return buddy;
    }

    public abstract long getChannel();
    public abstract String getType();
    public abstract void close();

    /**
     * Called when a call starts its media on this session: from here the session is RUNNING and
     * no longer times out.
     */
    public void prepare() {
        cancelTimeoutTask();
        markRunning();
    }

    public final void setListener(NegotiationListener listener) {
        this.listener = listener;
    }

    public final int getErrorCode() {
        return closeCode;
    }

    @Override
    public final void onTimeout() {
        if (state == State.RUNNING || state == State.CLOSED || state == State.STOPPED) {
            return;
        }
        ELog.e(TAG, " TransportSession is timeout, try to close, state: ", state);
        onEvent(Result.TIMEOUT);
    }

    /**
     * 客户端发送open call超时
     */
    @Override
    public void onOpenCallTimeout() {
        //no action here
    }

    /**
     * 协商成功
     */
    @Override
    public final void markOk() {
        state = State.OK;
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    public final void onEvent(int event) {
        // Events that arrive after the session has stopped are only logged, so they neither
        // overwrite closeCode nor reach the listener.
        if (isStopped()) {
            ELog.e(TAG, "this session already closed");
            return;
        }
        closeCode = event;
        //协商中的错误，不管当前状态，由turn/p2p处理
        cancelTimeoutTask();
        if (listener != null) {
            // STOPPED is set before the callback, so allSessionsClosed, which the listener calls,
            // already counts this session as finished.
            state = Session.State.STOPPED;
            listener.onError(event, "TODO");
        } else {
            close();
        }
    }

    @Override
    public final boolean isClosed() {
        if (state == State.CLOSED) {
            return true;
        }
        return false;
    }

    public final boolean isUsable() {
        if (state == State.OK || state == State.RUNNING) {
            return true;
        }
        return false;
    }

    public final boolean isFinished() {
        if (state == State.CLOSED || state == State.STOPPED) {
            return true;
        }
        return false;
    }
}
