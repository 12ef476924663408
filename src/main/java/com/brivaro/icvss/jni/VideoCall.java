/*
 * Wraps a native call engine whose handle lives in nativePtr. The constructor and setters only
 * fill Java fields. start() creates the native object and copies the channel, surface, media
 * switches, voice-call mode and initial pauses into it, then prepares and starts it. The handle is
 * 0 before start(), after a failed create and after close(). While it is 0, the pause, resume and
 * capture methods do nothing. Fields are read only in start(), so setter calls made after start()
 * have no effect on a running call.
 */
package com.brivaro.icvss.jni;

import com.brivaro.icvss.core.module.call.CallPolicy;
import com.brivaro.icvss.utils.ELog;

public class VideoCall {

	
	protected final static String TAG = "VideoCall";
	/**
	 * Handle returned by nativeCreate. 0 means no native object exists, and the guarded methods
	 * test for that.
	 */
	private long nativePtr;

	private long channel;
	private boolean enableVideoRecord = false;
	private boolean enableVideoPlay = false;
	private boolean enableAudioRecord = false;
	private boolean enableAudioPlay = false;
	/**
	 * Read only in start(). These set whether the call begins with audio playback or recording
	 * paused. Later changes go through the pause and resume methods.
	 */
	private boolean defaultPauseAudioPlay = false;
	private boolean defaultPauseAudioRecord = false;
	private boolean useVoiceCall = false;
	private Object surface;
	
	private native long nativeCreate();
	
	private native void nativeSetChannel(long nativePtr, long channel);
	
	private native void nativeSetSurface(long nativePtr, Object surface);
	public static native byte[] testSurface();
	
	private native void nativeEnableVideoRecord(long nativePtr, boolean enable);

	private native void nativeEnableVideoPlay(long nativePtr, boolean enable);

	private native void nativeEnableAudioRecord(long nativePtr, boolean enable);

	private native void nativeEnableAudioPlay(long nativePtr, boolean enable);

	private native long nativePrepare(long nativePtr, NativeVideoCallListener nativeVideoCallListener);

	private native int nativeStart(long nativePtr);
	
	private native void nativeStop(long nativePtr);

	private native void nativeDestroy(long nativePtr);
	
	private NativeVideoCallListener nativeVideoCallListener;
	private native void nativePauseAudioRecord(long nativePtr);
	private native void nativeResumeAudioRecord(long nativePtr);
	
	private native void nativePauseAudioPlay(long nativePtr);
	private native void nativeResumeAudioPlay(long nativePtr);
	private native void nativeUseVoiceCall(long nativePtr, boolean useVoiceCall);
	
	private static native void nativeCapture(String type, int quality, int width, long nativePtr);
	
	public void pauseAudioRecord(){
		if(nativePtr != 0){	
			nativePauseAudioRecord(nativePtr);
		}
	}
	public void resumeAudioRecord(){
		if(nativePtr != 0){	
			nativeResumeAudioRecord(nativePtr);
		}
	}
	public void pauseAudioPlay(){
		if(nativePtr != 0){	
			nativePauseAudioPlay(nativePtr);
		}
	}
	public void resumeAudioPlay(){
		if(nativePtr != 0){	
			nativeResumeAudioPlay(nativePtr);
		}
	}
	public VideoCall() {
	}
	/**
	 * Field mapping: clientVideoDirect drives video playback, deviceVideoDirect drives video
	 * recording and deviceRole drives useVoiceCall. A null policy throws NullPointerException.
	 */
	public VideoCall(CallPolicy policy) {
		enableAudioPlay = policy.playAudio ;
		enableAudioRecord = policy.recordAudio ;
		enableVideoPlay = policy.clientVideoDirect ;
		enableVideoRecord = policy.deviceVideoDirect;
		defaultPauseAudioPlay = policy.defaultPauseAudioPlay;
		defaultPauseAudioRecord = policy.defaultPauseAudioRecord;
		useVoiceCall = policy.deviceRole;
	}
	public void setChannel(long id) {
		this.channel = id;
	}

	public void setEnableVideoRecord(boolean enableVideoRecord) {
		this.enableVideoRecord = enableVideoRecord;
	}

	public void setEnableVideoPlay(boolean enableVideoPlay) {
		this.enableVideoPlay = enableVideoPlay;
	}

	public void setEnableAudioRecord(boolean enableAudioRecord) {
		this.enableAudioRecord = enableAudioRecord;
	}

	public void setEnableAudioPlay(boolean enableAudioPlay) {
		this.enableAudioPlay = enableAudioPlay;
	}

	
	public void setSurface(Object surface) {
		this.surface = surface;
	}

	public void setUseVoiceCall(boolean useAudio) {
		this.useVoiceCall = useAudio;
	}
	
	public void setNativeVideoCallListener(NativeVideoCallListener nativeVideoCallListener) {
		this.nativeVideoCallListener = nativeVideoCallListener;
	}
	
	public boolean start() {
		// Each call replaces nativePtr with a fresh handle. close() destroys only the current
		// handle, so pair every start() with a close().
		nativePtr = nativeCreate();
		// Create failure returns before any configuration. nativePtr stays 0, so the guarded
		// methods remain no-ops.
		if (nativePtr == 0) {
			return false;
		}
		// A missing surface does not stop the call. Only the nativeSetSurface step is skipped.
		if(surface == null){
			ELog.i(TAG, "surface is null");
		}
		else{
			ELog.i(TAG, "surface is not null");
			nativeSetSurface(nativePtr, surface);
		}

		ELog.i(TAG, "enableVideoRecord: ", enableVideoRecord, "\t enableVideoPlay: ",
				enableVideoPlay, "\t enableAudioRecord: ", enableAudioRecord, "\t enableAudioPlay",
				enableAudioPlay);

		// Everything is configured before nativePrepare, which receives the listener, and
		// nativeStart comes last. True reports only that nativeCreate gave a non-zero handle,
		// because the prepare and start results are not returned.
		nativeSetChannel(nativePtr, channel);
		
		nativeEnableVideoRecord(nativePtr, enableVideoRecord);
		nativeEnableVideoPlay(nativePtr, enableVideoPlay);
		nativeEnableAudioRecord(nativePtr, enableAudioRecord);
		nativeEnableAudioPlay(nativePtr, enableAudioPlay);
		nativeUseVoiceCall(nativePtr, useVoiceCall);
		// Applied before prepare and start, so a default-paused direction starts out paused
		// instead of being muted after audio has already begun.
		if(defaultPauseAudioPlay){
			nativePauseAudioPlay(nativePtr);
		}
		if(defaultPauseAudioRecord){
			nativePauseAudioRecord(nativePtr);
		}
		nativePrepare(nativePtr, nativeVideoCallListener);
		
		nativeStart(nativePtr);
		return true;
	}
	
	/**
	 * Stops the native call but keeps the handle. close() is still needed to destroy it.
	 */
	public void stop() {
		nativeStop(nativePtr);
	}

	public void close() {
		// Once close() has zeroed the handle, repeated calls return here without touching native
		// code.
		if (nativePtr == 0) {
			return;
		}
		// The engine is stopped before it is destroyed. Zeroing the handle afterwards turns every
		// guarded method into a no-op.
		nativeStop(nativePtr);
		nativeDestroy(nativePtr);
		nativePtr = 0;
	}
	
	/**
	 * Arguments pass through unchanged. Nothing happens when no handle exists.
	 */
	public void capture(String type, int quality, int width) {
		if(nativePtr != 0){	
			nativeCapture(type, quality, width, nativePtr);
		}
	}
	
	
}
