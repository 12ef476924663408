package com.brivaro.icvss.api;

import com.brivaro.icvss.core.iface.ICVSSRoleType;
import com.brivaro.icvss.core.iface.NetWorkType;
import com.brivaro.icvss.utils.StringUtil;

/**
 * api interface configure parameters
 *
 */
public class ApiConfig {
    
    /**
     * Fixed at INTENT, so ICVSSInstanceCreator never starts a SelectorService.
     */
    public static final NetWorkType defaultNetWorkType = NetWorkType.INTENT;
    
    /**
     * Per-config role, default CLIENT; ICVSSInstanceCreator overwrites it with the caller's role.
     */
    public ICVSSRoleType roleType = ICVSSRoleType.CLIENT;
    
    // ************************** session timeout ******************************
    /** millisecond, connect timeout */
    public static final int CONNECT_TIMEOUT   = 15000;
    
    /** millisecond, request timeout */
    public static final int REQUEST_TIMEOUT   = 10000;
    
    /** millisecond, reconnect timeout */
    public static final int RECONNECT_TIMEOUT = 15000;
    
    /** millisecond, session timeout */
    public static final int SESSION_TIMEOUT   = 30000;
    
    /** millisecond, open call timeout */
    public static final int CALL_TIMEOUT   = 10000;
    
    /** millisecond, signaling ping interval */
    public static final int PING_INTERVAL = 3000; 
    
    /** millisecond, heart beat session interval */
    public static final int HEARTBEAT_INTERVAL = 5000; 
    
    /** maximum retry count */
    public static final int MAX_RETRY_COUNT = 5; 
    
    // ************************** uniformed interfaces value **********************************
    /** upload interface */
    public static final String UPLOAD_TYPE = "upload";
    
    /** preview interface */
    public static final String PREVIEW_TYPE = "preview";
    
    /** android platform */
    public static final String PLATFORM_ANDROID = "android";
    
    /** ios platform */
    public static final String PLATFORM_IOS = "ios";
    
    /** wp platform  */
    public static final String PLATFORM_WP = "wp";
    
    /** feature switch */
    public static final boolean FLAG_ENABLED = false;
    
    //*************  server url parts *****************
    /** server connect prefix */
    public static final String HTTPS_PREFIX = "https://";
    
    public static final String WSS_PREFIX = "wss://";
    
    /**
     * Kept as text and not used by the builders below. Any port must be part of the host argument.
     */
    public static final String DEFAULT_PORT="8443";
    /** third party wss path */
    private static final String THIRDPARTY_PATH = "/brivaro/icvss/thirdparty?AppKey=";
    
    /** alarm path */
    private static final String ALARM_PATH = "/brivaro/icvss/alarm";
    
    /** distribute prefix */
    private static final String DISTRIBUTE_PATH = "/distribute/icvss/thirdparty?name=";
    
    /** file download path */
    private static final String FILE_DOWN_PATH = "/brivaro/icvss/file-down?role=4&uid=";
    
    /** alarm picture download path */
    private static final String ALARM_PIC_DOWN_PATH = "/brivaro/icvss/alarm-pic-down?uid=";
	
    /**
     * Instance field; the static builders take the host as a parameter instead.
     */
    public String serverHost;
    
    
	/** build file download url */
    public static String buildFileDownUrl(String serverHost, String uid, String token, String fid, String bid){
    	return StringUtil.concat(HTTPS_PREFIX, serverHost, FILE_DOWN_PATH, uid, "&token=", token, "&fid=", fid, "&devid=", bid);
    }
    
    /** build distribute server url */
    public static String buildDistributeUrl(String thirdPartyName, String distributeHost, String accessId){
    	// thirdPartyName fills name= and accessId fills appkey=, in that order.
    	return StringUtil.concat(HTTPS_PREFIX, distributeHost, DISTRIBUTE_PATH, thirdPartyName, "&appkey=", accessId);
    }
    
    /** build alarm picture download url */
    public static String buildAlarmPicDownUrl(String serverHost, String uid, String token, String fid, String bid){
    	// Passing "&" and "token=" separately yields the same "&token=" as the file download URL.
    	return StringUtil.concat(HTTPS_PREFIX, serverHost, ALARM_PIC_DOWN_PATH, uid, 
    			"&", "token=", token, "&fid=", fid, "&devid=", bid);
    }
    
    /**
     * build third party wss connect url.
     * wss://{serverHost}/brivaro/icvss/thirdparty?AppKey={AppKey}
     */
    public static String buildThirdPartyWssUrl(String serverHost, String thirdPartyName){
    	// The thirdPartyName argument is what fills the AppKey parameter.
    	return StringUtil.concat(WSS_PREFIX, serverHost, THIRDPARTY_PATH, thirdPartyName);
    }
    
    /** build alarm url */
    public static String buildAlarmUrl(String serverHost){
    	// No query string; the URL is just host plus ALARM_PATH.
    	return StringUtil.concat(HTTPS_PREFIX, serverHost, ALARM_PATH);
    }
    
}
