/*
 * Tracks one call with a remote buddy, from transport negotiation to a running native video call
 * and its teardown. The constructor starts both timeout tasks. startVideoCall cancels only the
 * general one, and hangUp cancels both. The attached TransportNegotiation supplies the active
 * TransportSession whose channel feeds the VideoCall. Its callback receives every failure this
 * class reports. The inherited state gates the timeout handlers: startVideoCall sets RUNNING and
 * hangUp sets CLOSED.
 */
package com.brivaro.icvss.core.module.call;

import com.brivaro.icvss.core.iface.Session;
import com.brivaro.icvss.core.impl.ICVSSEngineImpl;
import com.brivaro.icvss.core.module.transport.NegotiationCallback;
import com.brivaro.icvss.core.module.transport.TransportNegotiation;
import com.brivaro.icvss.core.module.transport.TransportSession;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.jni.NativeVideoCallListener;
import com.brivaro.icvss.jni.VideoCall;
import com.brivaro.icvss.utils.ELog;

public class CallSession extends Session {
	private static final String TAG = "CallSe";
	private Buddy remoteBuddy = null;
	/**
	 * accepted and remoteAccepted only ever go from false to true; no method here resets them.
	 */
	private boolean accepted = false;
	private boolean remoteAccepted = false;
	private TransportNegotiation negotiation = null;
	private VideoCall videoCall = null;
	/**
	 * surface and videoCallListener reach the VideoCall only when startVideoCall creates it, so
	 * they must be set before that call; later setters do not affect a running call.
	 */
	private Object surface;
	private boolean hasVideo;
	private NativeVideoCallListener videoCallListener;

	public Buddy getRemoteBuddy() {
		return this.remoteBuddy;
	}

	public CallSession(ICVSSEngineImpl engine, String callid) {
		this.engine = engine;
		this.sessionId = callid;
		this.startTimeoutTask();
		this.startOpenCallTimeoutTask();
	}

	public boolean isRunning() {
		if (state == State.RUNNING) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "CallSession [remoteBuddy=" + remoteBuddy
				+ ", accepted=" + accepted + ", remoteAccepted="
				+ remoteAccepted + ", negotiation=" + negotiation
				+ ", videoCall=" + videoCall + ", surface=" + surface
				+ ", hasVideo=" + hasVideo + "]";
	}

	public boolean hasVideo() {
		return hasVideo;
	}

	public void setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public boolean isRemoteAccepted() {
		return remoteAccepted;
	}

	public void setSurface(Object surface) {
		this.surface = surface;
	}

	public void setRemoteBuddy(Buddy buddy) {
		this.remoteBuddy = buddy;
	}

	public void accept() {
		this.accepted = true;
	}

	public void remoteAccept() {
		this.remoteAccepted = true;
	}

	/**
	 * A second call returns at once because of the CLOSED check. videoCall is nulled so the media
	 * controls below become no-ops, while negotiation stays referenced after closeAll.
	 */
	public void hangUp() {
		if (this.state == State.CLOSED)
			return;
		this.cancelTimeoutTask();
		this.cancelOpenCallTimeoutTask();
		this.state = State.CLOSED;
		if (videoCall != null) {
			videoCall.close();
			videoCall = null;
		}

		if (negotiation != null) {
			negotiation.closeAll();
		}
	}

	public TransportSession getNegotiationResult() {
		return this.negotiation.getActiveSession();
	}

	/**
	 * Replaces any callback the negotiation already had. startVideoCall and getNegotiationResult
	 * dereference negotiation directly, so this must run before them; the timeout handlers only
	 * log when it is missing.
	 */
	public void attachNegotiation(TransportNegotiation offerNegotiation,
			NegotiationCallback callbackListener) {
		this.negotiation = offerNegotiation;
		this.negotiation.callback = callbackListener;
	}

	public void setVideoCallListener(NativeVideoCallListener videoCallListener) {
		this.videoCallListener = videoCallListener;
	}

	/**
	 * The non-null check blocks a second start until hangUp clears videoCall. The open-call
	 * timeout is left running, but its handler acts only in TRYING, which this method has just
	 * left.
	 */
	public void startVideoCall(CallPolicy policy) {
		if (videoCall != null) {
			ELog.e(TAG, "this call is playing , do not start again");
			return;
		}
		this.cancelTimeoutTask();
		this.state = State.RUNNING;
		this.videoCall = new VideoCall(policy);
		this.videoCall.setSurface(surface);
		this.videoCall.setNativeVideoCallListener(videoCallListener);
		TransportSession session = this.negotiation.getActiveSession();
		session.prepare();
		long channel = session.getChannel();
		// A channel of 0 is reported to the callback as NETWORK_ERROR, but videoCall stays
		// assigned and state stays RUNNING.
		if (channel != 0) {
			this.videoCall.setChannel(channel);
			this.videoCall.start();
		} else {
			negotiation.callback.onFailed(new Result(Result.NETWORK_ERROR));
		}
	}

	public void sendNegotiation(String type, String channelId) {
		if (negotiation != null) {
			negotiation.createSession(type, channelId);
		}
	}

	@Override
	public void onTimeout() {
		ELog.e(TAG, "call session: ", sessionId, "  timeout");
		// A timeout after the call is running or finished is ignored; otherwise it is reported as
		// a TIMEOUT failure, and this method leaves state unchanged.
		if (this.state == State.RUNNING || this.state == State.CLOSED
				|| this.state == State.STOPPED) {
			return;
		}
		ELog.e(TAG, "this call session: ", sessionId,
				" is timeout, try to close");
		if (null != negotiation && null != negotiation.callback) {
			negotiation.callback
					.onFailed(new Result(Result.TIMEOUT));
		} else {
			ELog.e(TAG, " negotiation or negotiation.listener is null");
		}

	}

	@Override
	public void onEvent(int evtId) {

	}

	@Override
	public void onOpenCallTimeout() {
		ELog.e(TAG, "open call timeout, session id: ", sessionId);
		// Unlike onTimeout, this reports only while the session is still TRYING; any other state
		// gets just the log line above.
		if (this.state == State.TRYING) {
			ELog.e(TAG, "open call is timeout, try to close, session id: ",
					sessionId);
			if (null != negotiation && null != negotiation.callback) {
				negotiation.callback
						.onFailed(new Result(Result.TIMEOUT));
			} else {
				ELog.e(TAG, " negotiation or negotiation.listener is null");
			}
		}
	}

	/**
	 * These media controls forward only while a VideoCall exists, so they do nothing before
	 * startVideoCall and after hangUp.
	 */
	public void pauseMicrophone(String sessionId) {
		if (videoCall != null) {
			videoCall.pauseAudioRecord();
		}
	}

	public void resumeMicrophone(String sessionId) {
		if (videoCall != null) {
			videoCall.resumeAudioRecord();
		}
	}

	public void pausePlayback(String sessionId) {
		if (videoCall != null) {
			videoCall.pauseAudioPlay();
		}
	}

	public void resumePlayback(String sessionId) {
		if (videoCall != null) {
			videoCall.resumeAudioPlay();
		}
	}

	public void captureFrame(String file, int width, int height) {
		if (videoCall != null) {
			videoCall.capture(file, width, height);
		}
	}
}
