/*
 * Declares the user-side calls of the engine: login, QR code creation for device setup, device
 * management and settings, alarm and ring record queries, live calls with audio control, and buddy
 * lookups. ICVSSInstanceCreator.createUserInstance returns its CoreInstanceImpl as this type only
 * after open has succeeded, so callers get an instance that is already open.
 */
package com.brivaro.icvss.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Surface;
import android.view.SurfaceView;

import com.brivaro.icvss.core.module.user.Buddy;

import java.io.IOException;
import java.net.URL;

/**
 * brivaro icvss api interface
 */
public interface ICVSSUserInstance {
	
	/**
	 * ICVSSInstanceCreator calls this with a fresh ApiConfig whose roleType it has set; an
	 * IOException here makes the creator return null and keep nothing.
	 */
	public void open(ApiConfig apiConfig, ICVSSListener listener) throws IOException;
	
	public void brivaroLogin(Context context, String user, String accessId, String accToken);
	
	public boolean brivaroIsLogin();
	
	/**
     * create QR code for scan, this will help device configure itself.
     * @return
     */
    public Bitmap brivaroCreateQrcode(String macAddress, String ssid, String password, int deviceType, int size);
    
    /**
     * Overload of the QR code builder above that adds an encryption string beside ssid and
     * password.
     */
    public Bitmap brivaroCreateQrcode(String macAddress, String ssid, String password, String encryption, int deviceType, int size);
	
	public void brivaroAckAddResponse(String reqId, int allow);
	
	public void brivaroDelDevice(String bid);
	
	public void brivaroGetDeviceList();
	
	public void brivaroGetDeviceInfo(String bid);
	
	public void brivaroSetDeviceNick(String bid, String nickname);
	
	/*
	 * Enable PIR event receive
	 */
	public void brivaroSetPirEnable(String bid, int enable);
	
	/*
	 * Doorbell Light Control
	 */
	public void brivaroSetDoorbellLight(String bid, int normal);
	
	/*
	 * set doorbell ringtone.
	 */
	public void brivaroSetDoorbellRingtone(String bid, int ringtone);
	
	public void brivaroGetDevicePirInfo(String bid);
	
	/**
	 * The values fill the device's PIR alarm settings, as AlarmSettingInfo holds them.
	 */
	public void brivaroSetDevicePirInfo(String bid, int senseTime, int senseSensitivity, int ringtone, int volume, int captureNum, int format);
	
	/**
	 * Takes a time range as two long values plus a count; being void, it hands no list back from
	 * this call.
	 */
	public void brivaroGetAlarmMessageList(String bid, long startTime, long endTime, int number);
	
	/**
	 * Unlike the void query calls, this method and brivaroGetThumbUrl and brivaroGetRingPicture
	 * return a URL directly.
	 */
	public URL brivaroGetAlarmfileUrl(String messageid, String deviceid);
	
	public URL brivaroGetThumbUrl(String fileName, String deviceId);
	
	/**
	 * Takes an array of ids in mids and an int deleteAll flag; brivaroDelRingRecord below has the
	 * same shape.
	 */
	public void brivaroDelAlarmMessage(String bid, String mids[], int deleteAll);
	
	public void brivaroGetRingRecordList(String bid, long startTime, long endTime, int number) ;
	
	public URL brivaroGetRingPicture(String deviceId, String fileName);
	
	public void brivaroDelRingRecord(String bid, String mids[], int deleteAll);
	
	/** Start streaming. */
	public String brivaroOpenCall(String bid, Surface surface);
	
	/** Start streaming. */
	public String brivaroOpenCall(String bid, SurfaceView surface, Drawable horImage);
	
	/** Stop streaming. */
	public void brivaroCloseCall(String callId);
	
	/** Open or close Audio playback when call. */
	public void brivaroAudioPlayEnable(boolean enable, String callId);
	
	/** Open or close Audio recording when call. */
	public void brivaroAudioRecordEnable(boolean enable, String callId);
	
	/** capture picture */
	public void brivaroSnapCapture(int timeOut, String bid);
	
	public void brivaroRestartDevice(String bid);
	
	public void brivaroDeviceLogUpload(String bid);
	
	public void brivaroUserLogOut();
	
	public String getBrivaroSdkVersion();
	
	public void brivaroUpgradeDevice(String bid);

    /**
     * These four lookups map between uid and nid in both directions, giving either a Buddy or the
     * other id.
     */
    public Buddy getBuddyByUid(String uid);
    
    public String getBuddyNidByUid(String uid);
    
    public Buddy getBuddyByNid(String nid);
    
    public String getBuddyUidByNid(String nid);

    public void removeBuddiesByBid(String bid);

    public void brivaroChangeWifi(String bid, String ssid, String password);
}
