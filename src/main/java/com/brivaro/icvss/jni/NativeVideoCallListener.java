/*
 * Single callback with no arguments, signalling that video data is playing.
 */
package com.brivaro.icvss.jni;

public interface NativeVideoCallListener
{
	void onVideoDataPlaying();
}
