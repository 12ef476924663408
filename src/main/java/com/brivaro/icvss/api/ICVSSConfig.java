/*
 * Holds the SDK's fixed settings (timeouts and intervals in milliseconds, retry count, mode and
 * platform tags, default network type) and builds the service URLs from them. Every URL builder is
 * static and passes a scheme constant, the caller's host, one path constant and then alternating
 * parameter names and values to StringUtil.concat, so the host is given without a scheme. Most
 * path constants end with an open parameter such as uid= so the next argument becomes its value.
 * The instance fields carry per-connection choices: the role type, which starts as client, and the
 * server address.
 */
package com.brivaro.icvss.api;

import com.brivaro.icvss.BuildInfo;
import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.NetWorkType;
import com.brivaro.icvss.utils.StringUtil;

/**
 * ICVSS配置类
 */
public class ICVSSConfig {

    private static final String tag = "ICVSSConfig";
    /**
     * 是否debug模式
     */
    public static final boolean debugEnabled = BuildInfo.debug;

    /**
     * Socket timeouts in milliseconds: 15 s to connect and to write, 10 s to read.
     */
    public static final int connectTimeoutMs = 15000;
    public static final int readTimeoutMs = 10000;
    public static final int writeTimeoutMs = 15000;
    /**
     * 心跳包发送间隔
     */
    public static final int heartbeatIntervalMs = 30000;
    /**
     * 信令重试间隔时间
     */
    public static final int retryIntervalMs = 10000;
    /**
     * 连接出错后重试延时
     */
    public static final int reconnectDelayMs = 3000;
    /**
     * 心跳包超时时间
     */
    public static final int pingTimeoutMs = 5000;
    /**
     * 信令重试次数
     */
    public static final int maxRetryCount = 5;
    /**
     * 文件上传模式
     */
    public static final String uploadMode = "upload";
    /**
     * 实时预览模式
     */
    public static final String previewMode = "preview";
    /**
     * 平台类型标识 android平台
     */
    public static final String platformAndroid = "android";
    /**
     * 平台类型标识 ios平台
     */
    public static final String platformIos = "ios";
    /**
     * 平台类型标识 WP平台
     */
    public static final String platformWp = "wp";
    /**
     *  默认网络类型
     */
    public static final NetWorkType networkType = NetWorkType.INTENT;
    /**
     * 接口地址 前缀
     */
    public static final String httpsScheme = "https://";
    /**
     * Secure WebSocket scheme; only the third-party and login builders use it, every other builder
     * uses https.
     */
    public static final String wssScheme = "wss://";

    public static final String httpsPort = "8443";



    /**
     * Ends in AppKey= so getThirdPartyUrl appends the key directly as that parameter's value.
     */
    private static final String thirdPartyPath = "/brivaro/icvss/thirdparty?AppKey=";

    /**
     * Already carries its own query, v=2, so getLoginUrl appends nothing after it.
     */
    private static final String loginPath = "/brivaro/icvss/login?v=2";

    private static final String alarmPath = "/brivaro/icvss/alarm";

    //======================================获取服务地址
    /**
     * 获取服务地址
     */
    private static final String serverDistributePath = "/distribute/get_server?name=";

    /**
     * ICVSS流媒体下载地址
     */
    private static final String fileDownPath = "/brivaro/icvss/file-down?role=4&uid=";

    /**
     * ICVSS历史报警图片下载地址
     */
    private static final String alarmPicDownPath = "/brivaro/icvss/alarm-pic-down?uid=";

    /**
     * 获取阴影配置接口
     */
    private static final String shadowSettingsPath = "/brivaro/v2/app/get_shadow_settings?uid=";

    /**
     * Status counterpart of the shadow settings path, with the same uid= ending.
     */
    private static final String shadowStatePath = "/brivaro/v2/app/get_shadow_state?uid=";

    /**
     * 更新阴影配置
     */
    private static final String updateShadowSettingsPath = "/brivaro/v2/app/update_shadow_settings?uid=";

    /**
     * 设置锁离家提醒
     */
    private static final String lockOffRemindPath = "/brivaro/api/set_lock_off_remind?uid=";

    /**
     * Query order is uid, token, fid, devid; the role=4 inside fileDownPath is fixed text and does
     * not follow the roleType field.
     */
    public static String getFileDownUrl(String host, String userid, String token, String fid, String devId) {
        return StringUtil.concat(httpsScheme, host, fileDownPath, userid, "&token=", token, "&fid=", fid, "&devid=", devId);
    }

    /**
     * type fills the name= parameter, appid is fixed at 4, and macAddr is sent as the secret
     * value.
     */
    public static String getServerUrl(String type, String host, String macAddr) {
        return StringUtil.concat(httpsScheme, host, serverDistributePath, type, "&appid=4&secret=", macAddr);
    }

    /**
     * Same parameter order as getFileDownUrl but on the alarm picture path and without a role
     * parameter; the separate "&" and "token=" pieces together form &token=.
     */
    public static String getAlarmPicDownUrl(String host, String userid, String token, String fid, String devId) {
        return StringUtil.concat(httpsScheme, host, alarmPicDownPath, userid, "&", "token=", token,
                "&fid=", fid,
                "&devid=", devId);
    }

    public static String getThirdPartyUrl(String host, String appKey) {
        return StringUtil.concat(wssScheme, host, thirdPartyPath, appKey);
    }

    public static String getLoginUrl(String host) {
        return StringUtil.concat(wssScheme, host, loginPath);
    }

    /**
     * No query at all: the alarm endpoint needs only the host.
     */
    public static String getAlarmUrl(String host) {
        return StringUtil.concat(httpsScheme, host, alarmPath);
    }

    /**
     * deviceId is written twice, as deviceId and as devid; lastUpdate goes through
     * String.valueOf(Object), so a null Long becomes the text null instead of throwing.
     */
    public static String getShadowSettingsUrl(String host, String uid, String token, String deviceId, Long lastUpdate){
        return StringUtil.concat(httpsScheme, host, shadowSettingsPath, uid, "&token=", token, "&deviceId=", deviceId, "&devid=", deviceId, "&lastUpdate=", String.valueOf(lastUpdate));
    }


    /**
     * Same uid, token and deviceId query as the update builder below, only on the state path.
     */
    public static String getShadowStateUrl(String host, String uid, String token, String deviceId){
        return StringUtil.concat(httpsScheme, host, shadowStatePath, uid, "&token=", token, "&deviceId=", deviceId);
    }


    public static String getUpdateShadowSettingsUrl(String host, String uid, String token, String deviceId){
        return StringUtil.concat(httpsScheme, host, updateShadowSettingsPath, uid, "&token=", token, "&deviceId=", deviceId);
    }

    /**
     *
     * @param host
     * @param uid
     * @param token
     * @param devid
     * @param status
     * @return
     */
    public static String setLockOffRemindUrl(String host, String uid, String token, String devid, int status){
        // devid is sent as lock_id and status, an int, as lock_off_remind.
        return StringUtil.concat(httpsScheme, host, lockOffRemindPath, uid, "&token=", token, "&lock_id=", devid, "&lock_off_remind=", String.valueOf(status));
    }

    /**
     *
     * @param host
     * @param uid
     * @param token
     * @param devid
     * @param startTime
     * @param endTime
     * @param offset
     * @param limit
     * @return
     */
    public static String getLockOffRemindRangeUrl(String host, String uid, String token, String devid, long startTime, long endTime, int offset, int limit){
        // Paged range query on the lock-off-remind path: start_time and end_time bound the range,
        // offset and limit page it; lockOffRemindRangeUrl returns the same string for the same
        // arguments.
        return StringUtil.concat(httpsScheme, host, lockOffRemindPath, uid, "&token=", token, "&lock_id=", devid, "&start_time=", String.valueOf(startTime), "&end_time=", String.valueOf(endTime), "&offset=", String.valueOf(offset), "&limit=", String.valueOf(limit));
    }



    /**
     * Only uid and token are added; lockOffRemindStatusUrl builds the same string for the same
     * arguments.
     */
    public static String lockOffRemindUrl(String host, String uid, String token){
        return StringUtil.concat(httpsScheme, host, lockOffRemindPath, uid, "&token=", token);
    }

    /**
     * @param host
     * @param uid
     * @param token
     * @param devid
     * @param startTime
     * @param endTime
     * @param offset
     * @param limit
     * @return
     */
    public static String lockOffRemindRangeUrl(String host, String uid, String token, String devid, long startTime, long endTime, int offset, int limit){
        return StringUtil.concat(httpsScheme, host, lockOffRemindPath, uid, "&token=", token, "&lock_id=", devid, "&start_time=", String.valueOf(startTime), "&end_time=", String.valueOf(endTime), "&offset=", String.valueOf(offset), "&limit=", String.valueOf(limit));
    }

    /**
     * @param host
     * @param uid
     * @param token
     * @return
     */
    public static String lockOffRemindStatusUrl(String host, String uid, String token){
        return StringUtil.concat(httpsScheme, host, lockOffRemindPath, uid, "&token=", token);
    }


    /**
     * Starts as a client role; serverAddress stays null until the caller sets it.
     */
    public ICVSSConfig() {
        this.roleType = ICVSSRoleType.CLIENT;

    }

    /**
     * 用户身份类型
     */
    public ICVSSRoleType roleType;
    /**
     * 网站地址
     */
    public String serverAddress;
}
