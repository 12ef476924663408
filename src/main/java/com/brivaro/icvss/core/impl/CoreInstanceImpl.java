/*
 * Wires together a messaging engine and its user, transport, call, alarm, settings and lock
 * modules, and exposes them to the app through one facade. open starts the engine, builds the
 * modules in dependency order and registers each incoming message type name with the module that
 * handles it. The public methods mostly check a few arguments and forward to one module. release
 * tears the modules down in reverse order of setup. The module fields are shared state filled only
 * by open, so the methods that forward to a module need open to have succeeded first;
 * getConnectionState and isLoggedIn are the exceptions.
 */
package com.brivaro.icvss.core.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceView;

import com.brivaro.icvss.BuildInfo;
import com.brivaro.icvss.api.ApiConfig;
import com.brivaro.icvss.api.BuddyEvent;
import com.brivaro.icvss.api.ICVSSDeviceInstance;
import com.brivaro.icvss.api.ICVSSListener;
import com.brivaro.icvss.api.ICVSSUserInstance;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.SessionHandler;
import com.brivaro.icvss.core.module.alarm.AlarmService;
import com.brivaro.icvss.core.module.call.CallManager;
import com.brivaro.icvss.core.module.call.CallPolicy;
import com.brivaro.icvss.core.module.settings.SettingsManager;
import com.brivaro.icvss.core.module.transport.SessionFactory;
import com.brivaro.icvss.core.module.user.UserManager;
import com.brivaro.icvss.core.module.zigbee.LockManager;
import com.brivaro.icvss.core.module.settings.AlarmSettingInfo;
import com.brivaro.icvss.core.module.user.Buddy;
import com.brivaro.icvss.jni.Global;
import com.brivaro.icvss.nio.base.SimpleWebSocket;
import com.brivaro.icvss.utils.ELog;
import com.brivaro.icvss.utils.PeerRoute;
import com.brivaro.icvss.websocket.WSClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CoreInstanceImpl implements ICVSSDeviceInstance, ICVSSUserInstance, SessionHandler {

    /**
     * Shared log tag; EngineMonitor logs under it as well.
     */
    protected static final String TAG = "core";

    /**
     * Engine thread that dispatches incoming messages to the handlers registered in open; it is
     * started there, then shut down and joined in release.
     */
    private ICVSSEngineImpl engine;
    private UserManager userModule;
    private SessionFactory transportModule;
    /**
     * Role taken from ApiConfig in open; it picks the call policy and is passed to the transport,
     * call, settings and lock modules.
     */
    private ICVSSRoleType roleType;
    private CallManager callModule;
    private AlarmService alarmModule;
    private SettingsManager settingsModule;
    private LockManager lockModule;
    private ICVSSListener listener;
    private String pendingId =null;

    @Override
    public void open(ApiConfig config, ICVSSListener l) throws IOException {
        ELog.e(TAG, "icvss open start........ ");
        if (config == null) {
            ELog.e(TAG, "icvss open is failed, icvss config is null");
            throw new IOException();
        }

        if (l == null) {
            ELog.e(TAG, "icvss open is failed, icvss listener is null");
            throw new IOException();
        }

        Global.initGlobal();
        engine = new ICVSSEngineImpl();
        engine.start();
        listener = l;

        // User Module
        roleType = config.roleType;
        // Built first because the transport, call and settings modules all take it as a
        // constructor argument.
        userModule = new UserManager(config.serverHost, config.roleType, this, engine, listener);
        // Each registerHandler call binds one message type name to the module that handles it, so
        // a single module can serve many names.
        engine.registerHandler("bdylist", userModule);

        engine.registerHandler("addbdy", userModule);
        engine.registerHandler("rmbdy_req", userModule);

        engine.registerHandler("bdyadd", userModule);
        engine.registerHandler("addbdy_req", userModule);
        engine.registerHandler("on_addbdy_req", userModule);
        engine.registerHandler("on_addbdy_resp", userModule);
        engine.registerHandler("addbdy_result", userModule);
        engine.registerHandler("on_addbdy_result", userModule);
        engine.registerHandler("rmbdy_result", userModule);
        engine.registerHandler("on_bdy_removed", userModule);
        engine.registerHandler("refresh", userModule);
        engine.registerHandler("devst", userModule);
        engine.registerHandler("awymsg", userModule);
        engine.registerHandler("setnick", userModule);
        engine.registerHandler("repass", userModule);
        engine.registerHandler("devupg", userModule);
        engine.registerHandler("upgrade_result", userModule);
        engine.registerHandler("ping", userModule);
        engine.registerHandler("pong", userModule);
        engine.registerHandler("upload_log", userModule);
        engine.registerHandler("upload_log_done", userModule);

        engine.registerHandler("getok", userModule);

        // Transport Module
        transportModule = new SessionFactory(this, engine, userModule);
        // The transport module is built from userModule and gets the role before the punch, turn
        // and lan names are routed to it.
        transportModule.setRoleType(roleType);

        engine.registerHandler("punch", transportModule);
        engine.registerHandler("turn", transportModule);
        engine.registerHandler("lan", transportModule);

        // Call Module
        callModule = new CallManager(this, engine, userModule, transportModule);
        // CallManager takes both userModule and transportModule, so it must follow both; its
        // listener and role are set before the policy below.
        callModule.setListener(listener);
        callModule.onRoleChanged(roleType);

        // The client side plays video, starts each call with its audio record paused and allows one
        // call at a time. The device side sends video, pauses nothing, and its maxCallCount keeps the
        // CallPolicy default.
        CallPolicy policy = new CallPolicy();
        if (ICVSSRoleType.CLIENT == roleType) {
            policy.clientVideoDirect = true;
            policy.defaultPauseAudioPlay = false;
            policy.defaultPauseAudioRecord = true;
            policy.maxCallCount = 1;
        } else {
            policy.deviceVideoDirect = true;
            policy.defaultPauseAudioRecord = false;
            policy.defaultPauseAudioPlay = false;
        }
        // The policy is applied before the call and filetrans names are registered, so the module
        // holds it before those messages are routed to it.
        callModule.setPolicy(policy);

        engine.registerHandler("call", callModule);
        engine.registerHandler("filetrans", callModule);

        // Alarm Module
        alarmModule = new AlarmService(this, engine);
        // The alarm module takes neither the user nor the transport module, and it gets the
        // listener through a setter.
        alarmModule.setListener(listener);
        engine.registerHandler("newalm", alarmModule);
        engine.registerHandler("almlist", alarmModule);
        engine.registerHandler("ringlist", alarmModule);
        engine.registerHandler("delalm", alarmModule);
        engine.registerHandler("delring", alarmModule);

        // Settings Module
        settingsModule = new SettingsManager(this, engine, userModule, l);

        // The settings and lock modules get the listener as the constructor argument l, the same
        // object stored in listener, and the role through a setter before their names are
        // registered.
        settingsModule.setRoleType(roleType);

        engine.registerHandler("alarm_enable", settingsModule);
        engine.registerHandler("alarm_enable_result", settingsModule);
        engine.registerHandler("alarm_get", settingsModule);
        engine.registerHandler("alarm_get_result", settingsModule);
        engine.registerHandler("alarm_set", settingsModule);
        engine.registerHandler("alarm_set_result", settingsModule);

        engine.registerHandler("db_light_enable", settingsModule);
        engine.registerHandler("db_light_enable_result", settingsModule);

        engine.registerHandler("battery_low", settingsModule);
        engine.registerHandler("storage_low", settingsModule);

        engine.registerHandler("deviceinfo", settingsModule);
        engine.registerHandler("deviceinfo_result", settingsModule);

        engine.registerHandler("change_wifi", settingsModule);
        engine.registerHandler("change_wifi_result", settingsModule);
        engine.registerHandler("battery_status", settingsModule);
        engine.registerHandler("wifi_status", settingsModule);
        engine.registerHandler("pir_enable_alarm", settingsModule);
        engine.registerHandler("sync_alarm_settings", settingsModule);
        engine.registerHandler("sync_doorbell_settings", settingsModule);

        engine.registerHandler("restart_device", settingsModule);
        engine.registerHandler("restart_device_result", settingsModule);

        engine.registerHandler("set_doorbell_ring", settingsModule);
        engine.registerHandler("set_doorbell_ring_result", settingsModule);

        engine.registerHandler("get_433_devices", settingsModule);
        engine.registerHandler("get_433_devices_result", settingsModule);
        engine.registerHandler("add_433_device", settingsModule);
        engine.registerHandler("add_433_device_result", settingsModule);
        engine.registerHandler("del_433_device", settingsModule);
        engine.registerHandler("del_433_device_result", settingsModule);
        engine.registerHandler("update_433_device", settingsModule);
        engine.registerHandler("update_433_device_result", settingsModule);

        //Lock Module:
        lockModule = new LockManager(this, engine, l);
        lockModule.setRoleType(roleType);
        engine.registerHandler("lockmsg", lockModule);
        engine.registerHandler("new_lockmsg", lockModule);
        engine.registerHandler("dellockmsg", lockModule);
        engine.registerHandler("lockmsglist", lockModule);

        engine.registerHandler("zigbee_devlist", lockModule);
        engine.registerHandler("zigbee_devlist_result", lockModule);
        engine.registerHandler("zigbee_get_devinfo", lockModule);
        engine.registerHandler("zigbee_get_devinfo_result", lockModule);

        engine.registerHandler("lockalarm", lockModule);
        engine.registerHandler("new_lockalarm", lockModule);
        engine.registerHandler("dellockalarm", lockModule);
        engine.registerHandler("lockalarmlist", lockModule);

        engine.registerHandler("zigbee_open_lock", lockModule);
        engine.registerHandler("zigbee_open_lock_result", lockModule);
        engine.registerHandler("zigbee_reset", lockModule);
        engine.registerHandler("zigbee_reset_result", lockModule);

        engine.registerHandler("locklist", lockModule);
        engine.registerHandler("bindlock", lockModule);
        engine.registerHandler("unbindlock", lockModule);

        engine.registerHandler("setlocknick", lockModule);
    }

    /**
     * Releases the call module; EngineMonitor calls this from its own thread.
     */
    public void releaseCalls() {
        callModule.release();
    }

    /**
     * Picks how to reach a buddy, preferring its LAN socket over its web socket. On LAN the route
     * goes from this side's nid to the buddy's nid; over the web socket it goes from this side's
     * session id to the buddy's uid. With neither socket it returns null, so callers must check
     * the route before using it.
     */
    public PeerRoute getSender(Buddy b) {
        SimpleWebSocket socket = null;
        PeerRoute r = new PeerRoute();

        socket = b.getLanSocket();
        if (socket != null) {
            ELog.i(TAG, "use lan socket");
            r.from = userModule.getNid();
            r.to = b.getNid();
        } else {
            socket = b.getWebSocket();
            if (socket != null) {
                ELog.i(TAG, "use web socket");
                r.from = userModule.getSessionId();
                r.to = b.getUid();
            } else {
                ELog.i(TAG, "no socket, get sender failed ");
                return null;
            }
        }

        r.sender = socket;

        return r;
    }

    /**
     * Stops the transport module only; EngineMonitor calls it right after releaseCalls.
     */
    public void stopNetworkModule() {
        transportModule.stop();
    }

    /**
     * Accepts and ignores every event type.
     */
    public void onEvent(String evtType) {
        return ;
    }

    /* *****************
     * User Management *
     *******************/

    public void refreshBuddyList() {
        userModule.requestBuddyList();
    }

    public void deleteBuddy(String buddyId) {
        userModule.requestRemoveBuddy(buddyId);
    }

    public void dropBuddyConnection(String buddyId) {
        userModule.dropBuddyConnection(buddyId);
    }

    /**
     * Blank means null, empty or whitespace only; a blank argument is logged and the rename is
     * dropped. setNickname takes the new name first and the buddy id second.
     */
    public void renameBuddy(String buddyId, String newName) {
        if(StringUtils.isBlank(buddyId)) {
            ELog.e(TAG, "buddyId is null, rename buddy is failed");
            return;
        }

        if(StringUtils.isBlank(newName)) {
            ELog.e(TAG, "newName is null, rename buddy is failed");
            return;
        }

        userModule.setNickname(newName, buddyId);
    }

    public void bindBuddy(String buddyId, String tmpPwd) {
        userModule.bindBuddy(buddyId, tmpPwd);
    }

    /* ***************
     * Call Stuff    *
     *****************/

    public String sendToBuddy(String buddyId, Object send) {
        Buddy b = userModule.getBuddyByUid(buddyId);
        if (b == null) {
            ELog.e(TAG, "error the buddyId not exist");
            return null;
        } else {

            return callModule.startCall(b,send);
        }

    }

    /**
     * Starts one call per non-null buddy and discards each call id, so the result is null on every
     * path; with no buddies, nothing is started.
     */
    public String broadcastToBuddies(Object data) {
        Map<String,Buddy> buddies = getBuddyMap();
        if (buddies == null) {
            return null;
        }

        Set<Map.Entry<String,Buddy>> entrys = buddies.entrySet();
        for(Map.Entry<String,Buddy> e : entrys) {
            Buddy b = e.getValue();
            if(b != null) {
                callModule.startCall(b, data);
            }
        }
        return null;
    }

    /**
     * Unlike hangUpCall, this does no blank check on the id before hanging up.
     */
    public void dismissCall(String toCallId) {

        callModule.hangup(toCallId);
    }

    /**
     * Turns an empty buddy list into null, so callers such as broadcastToBuddies must check for
     * null rather than for an empty map.
     */
    public Map<String, Buddy> getBuddyMap() {

    	HashMap<String, Buddy> lst = userModule.getBuddies();
        if (lst.size() > 0) {
            return lst;
        } else {
            ELog.i(TAG, "buddy list size is 0");
            return null;
        }
    }

    /**
     * A blank call id is logged and ignored; send and canCallLive go to the call module unchecked.
     */
    public void acceptCall(String incomingCallId, Object send, boolean canCallLive) {

        if(StringUtils.isBlank(incomingCallId)) {
            ELog.e(TAG, "callId is null, accept call is failed");
            return;
        }

        callModule.acceptCall(incomingCallId,send, canCallLive);
    }

    public void hangUpCall(String callId) {

        if(StringUtils.isBlank(callId)) {
            ELog.e(TAG, "callId is null, hang up is failed");
            return;
        }

        callModule.hangup(callId);
    }

    public void closeCalls() {
        // Goes through closeAllCalls, whereas releaseCalls and release call the call module's
        // release.
        callModule.closeAllCalls();
    }

    public void onBuddyEvent(String buddyId, BuddyEvent event) {
        return;
    }

    /**
     * This performs a login: the arguments are reordered so the server address comes first, then
     * account type, account id, pass hash and the JSON payload.
     */
    public void sendJsonMessage(String accountId, String accountType, String passHash, String serverIp, JSONObject obj) {
        userModule.login(serverIp, accountType, accountId, passHash, obj);
    }

    /**
     * Tears down in reverse of setup: calls, then transport, then the user module, then the
     * engine. The engine is joined so that its thread has finished before Global.finiGlobal undoes
     * the Global.initGlobal from open. If the join is interrupted, the stack trace is printed and
     * finiGlobal still runs.
     */
    @Override
    public void release() {
        callModule.release();
        transportModule.release();
        userModule.release();

        engine.shutdown();

        try {
            ELog.v(TAG, "join engine thread\n");
            engine.join();
            ELog.d(TAG, "join engine exit\n");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Global.finiGlobal();
    }

    /**
     * Kept alongside getLocalUid; both return the same session id, the one getSender uses as the
     * sender on the web socket route.
     */
    @Deprecated
    public String getLocalUidLegacy() {
        return userModule.getSessionId();
    }

    public String getLocalUid() {
        return userModule.getSessionId();
    }

    public String getLocalNid() {
        return userModule.getNid();
    }

    /**
     * Can be called before open: with no user module it reports UNKNOWN.
     */
    public WSClient.State getConnectionState() {
        if (userModule != null) {
            return userModule.getState();
        } else {
            return WSClient.State.UNKNOWN;
        }
    }

    /**
     * 检查当前账号是否已登录
     */
    public boolean isLoggedIn() {
        // Returns false before open, when there is no user module yet.
        if (userModule != null) {
            return userModule.isConnected();
        } else {
            return false;
        }
    }

    public SimpleWebSocket getWebSocket(String buddyId) {
        return userModule.getWebSocket(buddyId);
    }

    public void sendMessage(String message) throws IOException {
        userModule.sendMessage(message);
    }

    @Override
    public Buddy getBuddyByUid(String buddyUid) {
        return userModule.getBuddyByUid(buddyUid);
    }

    @Override
    public String getBuddyNidByUid(String buddyUid) {
        return userModule.getNidByUid(buddyUid);
    }

    @Override
    public Buddy getBuddyByNid(String buddyNid) {
        return userModule.getBuddyByNid(buddyNid);
    }

    @Override
    public String getBuddyUidByNid(String buddyNid) {
        return userModule.getUidByNid(buddyNid);
    }

    /**
     * The buddy id is set on the transport module first and the state second, as two separate
     * calls.
     */
    public void setDeviceState(String buddyId, int state) {

        transportModule.setBuddyId(buddyId);
        transportModule.setState(state);
    }

    public void setServerConfig(String host, int port, String user, String password, String realm) {
        transportModule.setServerConfig(host, port, user, password, realm);
    }

    public void setStunServer(String ip, int port) {
        transportModule.setStunServer(ip, port);
    }

    public void notSupported2(String buddyId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void notSupported1(String buddyId) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The role is only set in open, and this handler always throws UnsupportedOperationException,
     * as both notSupported methods above do.
     */
    @Override
    public void onRoleChanged(ICVSSRoleType role) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Messages passed here are ignored; engine traffic reaches the modules through the handlers
     * registered in open.
     */
    @Override
    public void handleMessage(
            EngineMessage event) {
        return;
    }

    /**
     * These four audio toggles map straight onto pause and resume in the call module, per call id.
     */
    public void disableAudioRecord(String callId) {
    	callModule.pauseAudioRecord(callId);
    }

    public void enableAudioRecord(String callId) {
    	callModule.resumeAudioRecord(callId);
    }

    public void disableAudioPlay(String callId) {
    	callModule.pauseAudioPlay(callId);
    }

    public void enableAudioPlay(String callId) {
    	callModule.resumeAudioPlay(callId);
    }

    @Override
    public void brivaroLogin(Context context, String username, String password,
            String token) {
        userModule.startLogin(context, username, password, token);
    }

    @Override
    public boolean brivaroIsLogin() {
        // Same connection check as isLoggedIn, but without its null guard on userModule.
        return userModule.isConnected();
    }

    @Override
    public Bitmap brivaroCreateQrcode(String shortNid, String gateWayID,
            String boxSerial, int deviceType, int size) {
        TimeZone tz = TimeZone.getDefault();
        int timeZone = tz.getRawOffset() / (60 * 1000);// 時區
        String half;
        if (timeZone >= 0) {
            half = "-" + timeZone;
        } else {
            half = "+" + (timeZone * -1);

        }
        String qrCodeT = boxSerial + ";" + shortNid + ";" + gateWayID;
        if (deviceType == 9) {
            qrCodeT = half + ";" + boxSerial + ";" + shortNid + ";" + gateWayID;
        }
        return createQrBitmap(qrCodeT, size);
    }

    @Override
    public Bitmap brivaroCreateQrcode(String shortNid, String gateWayID,
            String lockMac, String boxSerial, int deviceType, int size) {
        TimeZone tz = TimeZone.getDefault();
        int timeZone = tz.getRawOffset() / (60 * 1000);// 時區
        String half;
        if (timeZone >= 0) {
            half = "-" + timeZone;
        } else {
            half = "+" + (timeZone * -1);

        }
        StringBuilder strBuildert = new StringBuilder();
        String cutString = strBuildert.append(boxSerial).append(";")
                .append(shortNid).append(";").append(gateWayID).append(";")
                .append(lockMac).toString();

        if (deviceType == 9) {
            strBuildert.delete(0, strBuildert.length());
            strBuildert.append(half).append(";").append(boxSerial)
                    .append(";").append(shortNid).append(";")
                    .append(gateWayID).append(";").append(lockMac);
            cutString = strBuildert.toString();
        }
        return createQrBitmap(cutString, size);
    }

   
    @Override
    public void brivaroAckAddResponse(String reqId, int allow) {
        userModule.respondAddBuddy(reqId, allow);
    }

    @Override
    public void brivaroDelDevice(String gwID) {
        userModule.requestRemoveBuddy(gwID);

    }

    @Override
    public void brivaroGetDeviceList() {
        userModule.resetBuddies();
        userModule.requestBuddyList();

    }

    @Override
    public void brivaroGetDeviceInfo(String gwID) {
        settingsModule.getDeviceInfo(gwID);
    }

    @Override
    public void brivaroSetDeviceNick(String gwID, String newName) {
        userModule.setNickname(newName, gwID);
    }

    @Override
    public void brivaroSetPirEnable(String gwID, int enable) {
        settingsModule.setPirEnable(gwID, enable);
    }

    @Override
    public void brivaroSetDoorbellLight(String gwID, int enable) {
        settingsModule.setDoorbellLight(gwID, enable);
    }

    @Override
    public void brivaroSetDoorbellRingtone(String gwID, int ringtone) {
        settingsModule.setDoorbellRingtone(gwID, ringtone);
    }

    @Override
    public void brivaroGetDevicePirInfo(String gwID) {
        settingsModule.getPirInfo(gwID);
    }

    /**
     * Packs the separate values into one AlarmSettingInfo; soundAlarmType is stored as the
     * ringtone.
     */
    @Override
    public void brivaroSetDevicePirInfo(String gwID, int senseTime, int senseSensitivity,
            int soundAlarmType, int alarmVolume, int capture_num, int format) {
        AlarmSettingInfo dev = new AlarmSettingInfo();
        dev.setRingtone(soundAlarmType);
        dev.setSense_sensitivity(senseSensitivity);
        dev.setSenseTime(senseTime);
        dev.setVolume(alarmVolume);
        dev.setCapture_num(capture_num);
        dev.setFormat(format);
        settingsModule.setPirInfo(gwID, dev);
    }

    @Override
    public void brivaroGetAlarmMessageList(String gwID, long startTime, long endTime,
            int count) {
        // The last argument picks the list: 0 here for alarm messages, and 1 in
        // brivaroGetRingRecordList for ring records.
        alarmModule.getAlarmList(gwID, startTime, endTime, 0, count,
                0); 
    }

    /**
     * Alarm files and thumbnails both get URLs from buildPlainUrl; only ring pictures use
     * buildSecureUrl.
     */
    @Override
    public URL brivaroGetAlarmfileUrl(String bucket, String id) {
            return userModule.buildPlainUrl(bucket, id);
    }

    @Override
    public URL brivaroGetThumbUrl(String bucket, String id) {
        return userModule.buildPlainUrl(bucket, id);
    }

    /**
     * The deleteAll flag goes first, then the ids, then the device id; brivaroDelRingRecord passes
     * them in the same order.
     */
    @Override
    public void brivaroDelAlarmMessage(String gwID, String[] ids, int deleteAll) {
        alarmModule.deleteAlarms(deleteAll, ids, gwID);
    }

    @Override
    public void brivaroGetRingRecordList(String gwID, long startTime,
            long endTime, int count) {
        alarmModule.getAlarmList(gwID, startTime, endTime, 0, count,
                1);
    }

    @Override
    public URL brivaroGetRingPicture(String bucket, String id) {
        return userModule.buildSecureUrl(bucket, id);
    }

    @Override
    public void brivaroDelRingRecord(String gwID, String[] ids, int deleteAll) {
        alarmModule.deleteRingList(deleteAll, ids, gwID);
    }

    /**
     * Returns null when the uid is unknown, otherwise the call id; the Surface is handed straight
     * to the call module.
     */
    @Override
    public String brivaroOpenCall(String deviceId, Surface surface) {
        Buddy buddy = userModule.getBuddyByUid(deviceId);
        String callId = null;
        if (buddy == null) {
            ELog.e(TAG, "error the buddyId not exist");
        } else {
            callId = callModule.startCall(buddy, surface);
        }
        return callId;
    }
    
    /**
     * These persist across calls. brivaroSnapCapture changes them and never restores them.
     */
    private int capture_width  = 640;
    private int capture_height = 480;    
    
    /**
     * The background is set before the call starts, so the view shows bmpBg, or plain black when
     * bmpBg is null, from the start; the call then uses the view's own surface.
     */
    @Override
    public String brivaroOpenCall(String deviceId, SurfaceView surfaceView, Drawable bmpBg) {
        if (bmpBg != null) {
            surfaceView.setBackgroundDrawable(bmpBg);
        } else {
            surfaceView.setBackgroundResource(android.R.color.black);
        }

        Buddy buddy = userModule.getBuddyByUid(deviceId);
        String callId = null;
        if (buddy == null) {
            ELog.e(TAG, "error the buddyId not exist");
        } else {
            callId = callModule.startCall(buddy, surfaceView.getHolder().getSurface());
        }
        return callId;
    }

    /**
     * Goes through hangUpCall, so a blank call id is rejected there.
     */
    @Override
    public void brivaroCloseCall(String callId) {
    	hangUpCall(callId);
    }

    @Override
    public void brivaroAudioPlayEnable(boolean enable, String callId) {
        if (enable) {
            enableAudioPlay(callId);
        } else {
            disableAudioPlay(callId);
        }

    }

    @Override
    public void brivaroAudioRecordEnable(boolean enable, String callId) {
        if (enable) {
            enableAudioRecord(callId);
        } else {
            disableAudioRecord(callId);
        }
    }

    /**
     * Width and height start at 640x480. Type 9 sets the height to 360, giving 640x360; type 11
     * sets the width to 864, giving 864x480. After a type 9 capture followed by a type 11 capture,
     * both changes stay and the size is 864x360. Any other type reuses whatever size is current.
     */
    @Override
    public void brivaroSnapCapture(int type, String callId) {
        switch(type){
        case 9:
            capture_height = 360;
            break;
        case 11:
            capture_width = 864;
            break;
        }
        callModule.capturePicture(callId, capture_width, capture_height);
    }

    @Override
    public void brivaroRestartDevice(String gwID) {
        settingsModule.restartDevice(gwID);
    }

    @Override
    public void brivaroDeviceLogUpload(String gwID) {
        settingsModule.uploadLog(gwID,5);
    }

    @Override
    public void brivaroChangeWifi(String gwID, String ssid, String wifiPass) {
        settingsModule.changeWifi(gwID,ssid,wifiPass);
    }

    
    /**
     * Removes the buddy through the user module's removeBuddy, not through the remove request that
     * brivaroDelDevice sends.
     */
    @Override
    public void removeBuddiesByBid(String id) {
        userModule.removeBuddy(id);
    }
    
    
    /**
     * Returns a square picWidth by picWidth black-on-white QR bitmap, or null for an empty payload
     * or when encoding fails.
     */
    private Bitmap createQrBitmap(String qrCode, int picWidth) {
        try {
            int length = qrCode.length();
            if (qrCode == null || "".equals(qrCode)
                    || qrCode.length() < 1) {
                return null;
            }
            // UTF-8 text and a quiet zone one module wide.
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hints.put(EncodeHintType.MARGIN, 1);
            ErrorCorrectionLevel errorLevel = null;
            // The error correction level alternates with payload length: up to 26 characters gets
            // M, 27 to 32 gets L, 33 to 42 gets M again and anything longer gets L. A 30-character
            // payload therefore uses L, and a 40-character one uses M.
            if (length <= 26) {
                errorLevel = ErrorCorrectionLevel.M;
            } else if (length <= 32) {
                errorLevel = ErrorCorrectionLevel.L;
            } else if (length <= 42) {
                errorLevel = ErrorCorrectionLevel.M;
            } else if (length > 42) {
                errorLevel = ErrorCorrectionLevel.L;
            } 
            hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            int heightPix = picWidth;
            QRCodeWriter writer = new QRCodeWriter();
            // The matrix is requested at picWidth by picWidth, and only that area is read below.
            BitMatrix matrix = writer.encode(qrCode, BarcodeFormat.QR_CODE, picWidth, heightPix, hints);

            // Row-major ARGB buffer: pixel (x, y) sits at y*picWidth+x, so a 300-pixel request
            // needs 90000 entries.
            int[] pixels = new int[picWidth * heightPix];

            for (int y = 0; y < heightPix; y++) {
                for (int x = 0; x < picWidth; x++) {
                    if (matrix.get(x, y)) {
                        // Opaque black for set modules, opaque white otherwise.
                        pixels[y * picWidth + x] = 0xff000000;
                    } else {
                        pixels[y * picWidth + x] = 0xffffffff;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(picWidth, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, picWidth, 0, 0, picWidth, heightPix);

            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, " createQRBitmap Exception bitMap is Null...");
            return null; 
        }
    }

    private int parseIntValue(String text) {
        return Integer.parseInt(text);
    }

    @Override
    public void brivaroUpgradeDevice(String gwId) {
        settingsModule.upgradeDevice(gwId);
    }

    @Override
    public String getBrivaroSdkVersion() {
        return BuildInfo.versionName;
    }

    @Override
    public void brivaroUserLogOut() {
        userModule.logout();
    }

   
}
