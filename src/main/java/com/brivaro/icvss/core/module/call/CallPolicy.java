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

  /** 设备不进行录像 */
  public boolean recordVideo = false;

  /** 设备不播放 */
  public boolean playVideo = false;

  /** 是否开启回声消除，默认开启 */
  public boolean enableEchoCancel = true;

  /** 是否开启噪音抑制，默认开启 */
  public boolean enableNoiseSuppression = true;

  /** 是否开启增益控制，默认开启 */
  public boolean enableGainControl = true;

  /** 当前是否为设备端角色，默认false */
  public boolean deviceRole = false;

  @Deprecated
  public boolean legacyMode = true;
}
