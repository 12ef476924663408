/*
 * Holds the lifecycle state and two engine-scheduled timers that concrete sessions share. State
 * starts at PREPARE and the mark methods here move it to OK, RUNNING, TRYING or TRYOK; none sets
 * STOPPED or CLOSED, which subclasses can reach through the protected field. A timer starts only
 * when engine is set, and it runs the matching abstract callback.
 */
package com.brivaro.icvss.core.iface;

import com.brivaro.icvss.api.ApiConfig;
import com.brivaro.icvss.core.impl.EngineTask;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.utils.ELog;

import java.util.TimerTask;

public abstract class Session {
	private static final String TAG = "Session";

	// possible session states
	public enum State {
		PREPARE, TRYING, TRYOK, OK, RUNNING, STOPPED, CLOSED
	};

	protected State state = State.PREPARE;

	protected ICVSSEngineImpl engine;

	protected String sessionId = null;

	protected TimerTask timeoutTask, openCallTimeoutTask;

	/**
	 * get state of session
	 * 
	 * @return state
	 */
	public State getState() {
		return state;
	}

	abstract public void onEvent(int e);

	public void markOk() {
		state = State.OK;
	}

	/**
	 * mark session to running state
	 */
	public void markRunning() {
		ELog.i(TAG, "onRunning");
		state = State.RUNNING;
	}

	/**
	 * mark session to trying state
	 */
	public void markTrying() {
		state = State.TRYING;
	}

	public void markTryOk() {
		state = State.TRYOK;
	}

	public boolean isPrepare() {
		return (state == State.PREPARE);
	}

	public boolean isTrying() {
		return (state == State.TRYING);
	}

	public boolean isTryOk() {
		return (state == State.TRYOK);
	}

	/**
	 * STOPPED and CLOSED both count as stopped, so isActive is true for every other state, PREPARE
	 * included.
	 */
	public boolean isStopped() {
		return (state == State.STOPPED || state == State.CLOSED);
	}

	public boolean isActive() {
		return !isStopped();
	}

	public boolean isClosed() {
		return (state == State.CLOSED);
	}

	public String getSessionId() {
		return sessionId;
	}
	
    public abstract void onTimeout();

	public abstract void onOpenCallTimeout();

	/**
	 * Schedules onTimeout after SESSION_TIMEOUT (30000 ms); without an engine it logs and returns
	 * null, leaving timeoutTask as it was.
	 */
	public TimerTask startTimeoutTask() {
		if (engine != null) {
			timeoutTask = engine.scheduleDelayed(new EngineTask() {

				@Override
				public String getName() {
					return "Session_TimeoutTask";
				}

				@Override
				public void run() {
					onTimeout();
				}

			}, ApiConfig.SESSION_TIMEOUT);
			return timeoutTask;
		}
		ELog.e(TAG, "startTimeoutTask, engine is null");
        return null;
	}

    /**
     * Does nothing when no task is held; nulling the field after cancel makes a second call do
     * nothing too.
     */
    public void cancelTimeoutTask(){
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }
	
	/**
	 * Same pattern with CALL_TIMEOUT (10000 ms) and onOpenCallTimeout; this task has its own
	 * field, so each timer can be cancelled alone.
	 */
	public TimerTask startOpenCallTimeoutTask() {
		if (engine != null) {
			openCallTimeoutTask = engine.scheduleDelayed(new EngineTask() {

				@Override
				public String getName() {
					return "Session_openCallTimeoutTask";
				}

				@Override
				public void run() {
					onOpenCallTimeout();
				}

			}, ApiConfig.CALL_TIMEOUT);
			return openCallTimeoutTask;
		}
		ELog.e(TAG, "startOpenCallTimeoutTask, engine is null");
		return null;
	}

	public void cancelOpenCallTimeoutTask(){
		if (openCallTimeoutTask != null) {
			openCallTimeoutTask.cancel();
			openCallTimeoutTask = null;
		}
	}
}
