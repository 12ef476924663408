/*
 * Holds the switches CallManager passes to transport negotiation and to every started video call;
 * CallManager rewrites the video-direct and deviceRole fields on each accepted call and refuses
 * incoming calls beyond maxCallCount.
 */
package com.brivaro.icvss.core.module.call;

public class CallPolicy {

  /** 是否录音，默认开启 */
  public boolean recordAudio = true;

  public boolean playAudio = true;

  /** 默认在手机端不渲染视频流 */
  public boolean clientVideoDirect = false;

  /** 默认在设备端不进行摄像头数据的编码和上传 */
  public boolean deviceVideoDirect = false;

  /** The maximum of call number to hold. */ 
  public int maxCallCount = 10;

  /** 通话开始时暂停音频播放，默认不暂停 */
  public boolean defaultPauseAudioPlay = false;

  /** 通话开始时暂停录音，默认不暂停 */
  public boolean defaultPauseAudioRecord = false;

  /** 是否尝试p2p通道，默认开启 */
  public boolean enableP2p = true;

  /** 是否尝试turn通道，默认开启 */
  public boolean enableTurn = true;

  /** 两端在同一局域网时是否走lan通道，默认开启 */
  public boolean enableLan = true;

  /** 当前是否为设备端角色，默认false */
  public boolean deviceRole = false;

  @Deprecated
  public boolean legacyMode = true;
}
