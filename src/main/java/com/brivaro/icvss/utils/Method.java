/*
 * String constants for the operation names and attribute keys that pass between the app, devices
 * and SDK, plus a few int codes for result flags and alarm download types. Operation names
 * (METHOD_*) come in families, such as a request with matching "_result" or "_resp" values. The
 * ATTR_* constants name the fields inside those messages. Many ATTR_* constants in different
 * groups share one string; for example, five constants all equal "type". A key on its own
 * therefore does not say which group it belongs to; the operation it travels with does. Nothing
 * here holds state or needs a call order.
 */
package com.brivaro.icvss.utils;

/**
 * Every member is a compile-time constant, so its value is inlined into callers when they compile,
 * and changing a value means recompiling everything that uses it.
 */
public class Method {

    /**
     * Key under which an operation name is carried; the string "method" is not the value of any
     * METHOD_* constant below, so the key cannot be mistaken for an operation.
     */
    public static final String METHOD = "method";
    public static final String METHOD_BDYLIST = "bdylist";//获取已绑定设备
    
    /**
     * Request and result names differ only by the "_req" and "_result" suffixes on the stem
     * "rmbdy"; the addbdy pair below follows the same pattern.
     */
    public static final String METHOD_RMBDY_REQ = "rmbdy_req";//删除已绑定设备
    public static final String METHOD_RMBDY_RESULT = "rmbdy_result";//删除已绑定设备结果
	@Deprecated
    public static final String METHOD_ADDBDY = "addbdy";
    public static final String METHOD_ADDBDY_REQ = "addbdy_req";
    public static final String METHOD_ADDBDY_RESULT = "addbdy_result";
    
    /**
     * The "on_" names are separate strings from the request names above, so "on_addbdy_req" and
     * "addbdy_req" never compare equal and each needs its own match.
     */
    public static final String METHOD_ONBDY_REMOVED = "on_bdy_removed";
    public static final String METHOD_ONADDBDY_REQ = "on_addbdy_req";
    public static final String METHOD_ONADDBDY_RESP = "on_addbdy_resp";
    public static final String METHOD_ONADDBDY_RESULT = "on_addbdy_result";

    public static final String METHOD_SEARCH_DEVICE = "search_device";
    public static final String METHOD_ADD_DEVICE = "add_device";
	@Deprecated
    public static final String METHOD_BDYADD = "bdyadd";
    public static final String METHOD_REFRESH = "refresh";
    public static final String METHOD_DEVST = "devst"; //设备状态，如低功率 或者电量低
    public static final String METHOD_PING = "ping";
    public static final String METHOD_PONG = "pong";
    public static final String METHOD_USER_AWYMSG = "awymsg";
    public static final String METHOD_SETNICK = "setnick";
    public static final String METHOD_REPASS = "repass";
    /**
     * The value "devupg" does not follow the constant name, so searching message text for
     * "upgrade_notify" finds nothing; search for the value instead.
     */
    public static final String METHOD_UPGRADE_NOTIFY = "devupg";
    public static final String METHOD_UPGRADE_RESULT = "upgrade_result";
    public static final String METHOD_CALL = "call";
    public static final String METHOD_RING = "ring";
    /**
     * Same kind of mismatch: the preview operation travels as "filetrans".
     */
    public static final String METHOD_PREVIEW = "filetrans"; //远程预览，传输文件
    /** 设备返回告知APP：状态为播放或停止。 */
    public static final String METHOD_VIDEOPLAY_STATUS_PLAYING = "videoplay_status_playing";
    /**
     * 报警中心请求
     */
    public static final String METHOD_ALARM_ENABLE = "alarm_enable";
    /**
     * The alarm list operations use abbreviated values such as "newalm", "almlist" and "delalm"
     * rather than the snake_case style of "alarm_enable", so each must be matched by its exact
     * text.
     */
    public static final String METHOD_ALARM_NEWALM = "newalm";
    public static final String METHOD_ALARM_ALMLIST = "almlist";
    public static final String METHOD_ALARM_RINGLIST = "ringlist";
    public static final String METHOD_DELETE_ALARM = "delalm";
    public static final String METHOD_DELETE_RING = "delring";
    public static final String METHOD_ALARM_GETOK = "getok";
    /**
     * 设备端返回
     */
    public static final String METHOD_ALARM_ENABLE_RESULT = "alarm_enable_result";
    /**
     * Get and set each have their own "_result" value, giving four distinct names for the two
     * exchanges.
     */
    public static final String METHOD_ALARM_GET = "alarm_get";
    public static final String METHOD_ALARM_SET = "alarm_set";
    public static final String METHOD_ALARM_GET_RESULT = "alarm_get_result";
    public static final String METHOD_ALARM_SET_RESULT = "alarm_set_result";
    /**
     * 设备端组网成功后上传
     */
    public static final String METHOD_PIR_ENABLE_ALARM = "pir_enable_alarm";
    /**
     * APP请求
     */
    public static final String METHOD_SYNC_ALARM_SETTINGS = "sync_alarm_settings";
    /**
     * 夜视灯设置
     */
    public static final String METHOD_DB_LIGHT_ENABLE = "db_light_enable";
    /**
     * The request value above, "db_light_enable", is also the value of ATTR_DB_LIGHT_ENABLE, so
     * the same text appears both as an operation name and as an attribute key.
     */
    public static final String METHOD_DB_LIGHT_ENABLE_RESULT = "db_light_enable_result";
    /**
     * 门铃开关，APP设置广播
     */
    public static final String METHOD_SYNC_DOORBELL_SETTINGS = "sync_doorbell_settings";
    /**
     * 电量不足
     */
    public static final String METHOD_BATTERY_LOW = "battery_low";
    /**
     * 电池电量百分比
     */
    public static final String METHOD_BATTERY_STATUS = "battery_status";
    /**
     * 未插入TF卡
     */
    public static final String METHOD_STORAGE_LOW = "storage_low";
    /**
     * 查询设备信息
     */
    public static final String METHOD_DEVICEINFO = "deviceinfo";
	public static final String METHOD_DEVICEINFO_RESULT = "deviceinfo_result";
    /**
     * 无线网络状态
     */
    public static final String METHOD_WIFI_STATUS = "wifi_status";
    /**
     * 切换无线网络
     */
    public static final String METHOD_CHANGE_WIFI = "change_wifi";
    public static final String METHOD_CHANGE_WIFI_RESULT = "change_wifi_result";
    public static final String METHOD_UNKNOW = "unknow";
    
    /**
     * 通道打洞 
     */
    public static final String METHOD_TRANSPORT_PUNCH = "punch"; 
    /**
     * 通道转发
     */
    public static final String METHOD_TRANSPORT_TURN = "turn";   
    /**
     * LAN, 本地通道传输
     */
    public static final String METHOD_TRANSPORT_LAN = "lan";   
    /**
     * 中继传输
     */
    public static final String METHOD_TRANSPORT_RELAY = "relay";
    /**
     * 上传日志
     */
    public static final String METHOD_UPLOAD_LOG = "upload_log";
    /**
     * 上传日志完毕
     */
    public static final String METHOD_UPLOAD_LOG_DONE = "upload_log_done";
    
    //Zigbee 设备
    /**
     * deverid-zigbee：绑定锁设备
     */
    public static final String METHOD_BINDLOCK = "bindlock";
    /**
     * deverid-zigbee：删除锁设备
     */
    public static final String METHOD_UNBINDLOCK = "unbindlock";
    /**
     * deverid-zigbee：获取已绑定的锁列表
     */
    public static final String METHOD_LOCKLIST = "locklist";
    /**
     * deverid-zigbee：设置锁别名
     */
    public static final String METHOD_SETLOCKNICK = "setlocknick";
    /**
     * 刷新zigbee设备列表
     */
    public static final String METHOD_ZIGBEE_DEVLIST = "zigbee_devlist";
    /**
     * Each zigbee request in this group has a counterpart formed by appending "_result" to the
     * request value.
     */
    public static final String METHOD_ZIGBEE_DEVLIST_RESULT = "zigbee_devlist_result";
    /**
     * 获取单个锁的信息
     */
    public static final String METHOD_ZIGBEE_GET_DEVINFO = "zigbee_get_devinfo";
    public static final String METHOD_ZIGBEE_GET_DEVINFO_RESULT = "zigbee_get_devinfo_result";
    /**
     * 开关锁
     */
    public static final String METHOD_ZIGBEE_OPEN_LOCK = "zigbee_open_lock";
    public static final String METHOD_ZIGBEE_OPEN_LOCK_RESULT = "zigbee_open_lock_result";
    /**
     * 锁的错误信息，异步
     */
    public static final String METHOD_LOCK_MSG = "lockmsg";
    /**
     * Lock message names mix prefix styles: the new one is "new_" plus the stem, the delete one
     * prefixes "del" with no underscore, and the list one appends "list".
     */
    public static final String METHOD_LOCK_MSG_NEW = "new_lockmsg";
    public static final String METHOD_LOCK_MSG_DEL = "dellockmsg";
    public static final String METHOD_LOCK_MSG_LIST = "lockmsglist";
    /**
     * 锁的告警信息，异步
     */
    public static final String METHOD_LOCK_ALARM = "lockalarm";
    /**
     * Lock alarms use the same naming scheme with the stem "lockalarm".
     */
    public static final String METHOD_LOCK_ALARM_NEW = "new_lockalarm";
    public static final String METHOD_LOCK_ALARM_DEL = "dellockalarm";
    public static final String METHOD_LOCK_ALARM_LIST = "lockalarmlist";
    
    public static final String METHOD_ZIGBEE_RESET = "zigbee_reset";
    public static final String METHOD_ZIGBEE_RESET_RESULT = "zigbee_reset_result";
    
    public static final String METHOD_RESTART_DEVICE = "restart_device";
    public static final String METHOD_RESTART_DEVICE_RESULT = "restart_device_result";
    
    public static final String METHOD_SET_DOORBELL_RING = "set_doorbell_ring";
    public static final String METHOD_SET_DOORBELL_RING_RESULT = "set_doorbell_ring_result";
    /**
    call相关属性
     */
    public static final String ATTR_CALL_SID = "sid";       //通话会话 sid
    /**
     * Same value "state" as ATTR_ZIGBEE_STATE.
     */
    public static final String ATTR_CALL_STATE = "state";
    public static final String ATTR_CALL_CHANNID = "channid";     //通话通道

    /**
     * One of five constants whose value is "type", with ATTR_BUDDY_TYPE, ATTR_ALARM_TYPE,
     * ATTR_433_DEVICE_TYPE and ATTR_ZIGBEE_TYPE; as keys they are interchangeable.
     */
    public static final String ATTR_CALL_TYPE = "type";
    /**
     * Equal to ATTR_ALARM_FID; both name the same "fid" key.
     */
    public static final String ATTR_FID = "fid";

    /**
     * 远程预览，播放状态
     */
    public static final String ATTR_VIDEOPLAY_STATUS_PLAYING = "videoplay_playing";

    /**
     * 升级相关属性
     */
    public static final String ATTR_UPGRADE_CUR_BATTERY = "cur_battery"; //当前电量
    public static final String ATTR_UPGRADE_ENOUGH_BATTERY = "enough_battery"; //支持升级需要的最低电量
    public static final String ATTR_UPGRADE_CUR_STORAGE = "cur_storage";//当前存储可用空间
    public static final String ATTR_UPGRADE_ENOUGH_STORAGE = "enough_storage";//支持升级需要的最低存储空间
    /**
     * 添加设备相关属性
     */
    public static final String ATTR_BUDDY_TYPE = "type";
    public static final String ATTR_BUDDY_UID = "uid";
    public static final String ATTR_BUDDY_NID = "nid";
    public static final String ATTR_BDYNAME = "bdyname";
    public static final String ATTR_REQID = "reqid";            //对端添加为好友的请求id，回调用
    public static final String ATTR_OLDBDY = "oldbdy";
    public static final String ATTR_ALLOW = "allow";
    public static final String ATTR_ADDED_BDY = "added_bdy";
    public static final String ATTR_ONLINES = "onlines";
    public static final String ATTR_REMOVED_BDY = "removed_bdy";

    /**
     * 重置密码相关属性
     */
    public static final String ATTR_USER_NEWPASS = "newpass";   //重置密码
    public static final String ATTR_USER_OLDPASS = "oldpass";   //旧密码

    /**
     * 好友属性
     */
    public static final String ATTR_BUDDY_BDYCNT = "bdycnt";
    /**
     * Same "nick" key as ATTR_433_DEVICE_NICK.
     */
    public static final String ATTR_BUDDY_NICK = "nick";        //昵称，别名
    public static final String ATTR_BUDDY_BID = "bid";          //businessID，业务id，查手机端用
    public static final String ATTR_BUDDY_NAME = "name";
    /**
     * "ver" and ATTR_BUDDY_VERSION's "version" are different keys, so a value stored under one is
     * not found under the other.
     */
    public static final String ATTR_BUDDY_VER = "ver";
    public static final String ATTR_BUDDY_FUP = "fup";          //强制升级标记，fup=“1”
    public static final String ATTR_BUDDY_VERSION = "version";
    /**
     * Same "status" key as ATTR_STATUS in the WiFi result group.
     */
    public static final String ATTR_BUDDY_STATUS = "status";
    public static final String ATTR_BUDDY_DUPG = "dupg";
    public static final String ATTR_BUDDY_USR = "usr";
    public static final String ATTR_BUDDY_LOCALUPG = "localupg";
    public static final String ATTR_BUDDY_REMOTEUPG = "remoteupg";
    /**
     * 错误属性
     */
    public static final String ATTR_ERROR_CODE = "code";
    /**
     * "code" here has the same value as ATTR_BRIVARO_SDK_CODE, so one key carries both error codes
     * and SDK init result codes.
     */
    public static final String ATTR_ERROR_REASON = "reason";

    /**
     * 消息收发方
     */

    public static final String ATTR_FROM = "from";
    public static final String ATTR_TO = "to";

    /**
     * token相关
     */
    public static final String ATTR_TOKEN_TOKEN = "token";
    public static final String ATTR_TOKEN_LIFE = "life";

    public static final String ATTR_ROLE = "role";

    /**警告*/
    public static final String ATTR_DELETE_NO = "del_no";
    public static final String ATTR_ALARM_MAX = "max";
    public static final String ATTR_START = "start";
    public static final String ATTR_END = "end";
    public static final String ATTR_OFFSET = "offset";
    public static final String ATTR_LIMIT = "limit";
    public static final String ATTR_DEVID = "devid";
    public static final String ATTR_ALARMS = "alarms";
    public static final String ATTR_RINGS = "rings";
    /**
     * This "aid" and the "time" and "create" keys below have the same values as ATTR_ZIGBEE_AID,
     * ATTR_ZIGBEE_TIME and ATTR_ZIGBEE_CREATE.
     */
    public static final String ATTR_ALARM_AID = "aid";
    public static final String ATTR_ALARM_TIME = "time";
    public static final String ATTR_ALARM_CREATE = "create";
    public static final String ATTR_ALARM_MUTE = "mute";
    public static final String ATTR_ALARM_TYPE = "type";
    public static final String ATTR_ALARM_FID = "fid";
    public static final String ATTR_ALARM_PVID = "pvid";
    public static final String ATTR_RING_TIME = "ringtime";
    /**
     * Unlike the surrounding snake_case keys, this value is camelCase "alarmDevSn", and string
     * matching is case-sensitive.
     */
    public static final String ATTR_ALARM_DEV_SN = "alarmDevSn";
    
    /**
     * 报警中心-设备侧设置
     */
    public static final String ATTR_SETTINGS_RESULT = "result";
    /**
     * Same "enable" key as ATTR_433_DEVICE_ENABLE.
     */
    public static final String ATTR_SETTINGS_ENABLE = "enable";
    public static final String ATTR_SETTINGS_SENSE_TIME = "sense_time"; //检测到人体感应，到发送告警消息的间隔时间
    public static final String ATTR_SETTINGS_SENSE_SENSITIVITY = "sense_sensitivity"; //人体感应灵敏度
    /**
     * Equal to ATTR_DOORBELL_RINGTONE, so both settings groups use the one "ringtone" key.
     */
    public static final String ATTR_SETTINGS_RINGTONE = "ringtone";
    public static final String ATTR_SETTINGS_VOLUME = "volume";
    public static final String ATTR_SETTINGS_CAPTURE_ENABLE = "capture_enable";
    public static final String ATTR_SETTINGS_CAPTURE_NUM = "capture_num";
    public static final String ATTR_SETTINGS_FORMAT = "format";
    public static final String ATTR_SETTINGS_RINGTONE_NAME = "ringtone_name";
    /**
     * 门铃铃声设置
     */
    public static final String ATTR_DOORBELL_RINGTONE = "ringtone";
    /**
     * 夜视灯设置
     */
    public static final String ATTR_DB_LIGHT_ENABLE = "db_light_enable";
    /**
     * WIFI 设置
     */
    public static final String ATTR_SETTINGS_SSID = "ssid";
    /**
     * The WiFi password key "pwd" differs from the zigbee "pwd1" and "pwd2" keys.
     */
    public static final String ATTR_SETTINGS_PWD = "pwd";
    /**
     * WIFI 结果
     */
    public static final String ATTR_EXTRA = "extra";
    public static final String ATTR_PARAM = "param";
    public static final String ATTR_STATUS = "status";
    public static final String ATTR_LEVEL = "level";

    /*电池电量*/
    public static final String ATTR_COUNT = "count";    

    /*通用执行结果*/
    public static final int RESULT_OK = 1;
    /**
     * RESULT_OK and RESULT_FAIL form a 1/0 flag separate from ResultCode. ResultCode.isSuccess
     * treats a first code of 0 as success, so RESULT_FAIL read through ResultCode would count as
     * success, and the two scales must not be mixed.
     */
    public static final int RESULT_FAIL = 0;
    
    /************************************************************************************/
    /** P1 设备相关字段 */
    /**
     * 获取P1设备列表
     */
    public static final String METHOD_GET_433_DEVICES = "get_433_devices"; // APP 请求
    public static final String METHOD_GET_433_DEVICES_RESULT = "get_433_devices_result"; // 设备响应
    /**
     * 添加P1设备
     */
    public static final String METHOD_ADD_433_DEVICE = "add_433_device"; // APP 请求
    public static final String METHOD_ADD_433_DEVICE_RESULT = "add_433_device_result"; // 设备响应
    /**
     * 删除P1设备
     */
    public static final String METHOD_DEL_433_DEVICE = "del_433_device"; // APP 请求
    public static final String METHOD_DEL_433_DEVICE_RESULT = "del_433_device_result"; // 设备响应
    /**
     * 更新P1设备
     */
    public static final String METHOD_UPDATE_433_DEVICE = "update_433_device"; // APP 请求
    public static final String METHOD_UPDATE_433_DEVICE_RESULT = "update_433_device_result"; // 设备响应
    
    /**
     * Most of the 433 device keys reuse strings that other groups in this class also use: "type",
     * "enable" and "nick".
     */
    public static final String ATTR_433_DEVICE_SN = "sn";
    public static final String ATTR_433_DEVICE_TYPE = "type";
    public static final String ATTR_433_DEVICE_VALUE = "value";
    public static final String ATTR_433_DEVICE_ENABLE = "enable";
    public static final String ATTR_433_DEVICE = "device";
    public static final String ATTR_433_DEVICE_NICK = "nick";

    /*********************************************************************************************/
    /** ZIGBEE - 锁设备 */
    /** zigbee device */
    public static final String ATTR_ZIGBEE_LID = "lid";
    public static final String ATTR_ZIGBEE_MODE = "mode";
    public static final String ATTR_ZIGBEE_PWD_TYPE = "pwd_type";
    public static final String ATTR_ZIGBEE_RET = "ret";
    public static final String ATTR_ZIGBEE_TYPE = "type";

    /**
     * Same "count" key as ATTR_COUNT in the battery group.
     */
    public static final String ATTR_ZIGBEE_COUNT = "count";
    public static final String ATTR_ZIGBEE_LOCKNICK = "locknick";
    public static final String ATTR_ZIGBEE_ONLINE = "online";
    public static final String ATTR_ZIGBEE_BIND = "bind";
    public static final String ATTR_ZIGBEE_LOCK_STATE = "lock_state";

    public static final String ATTR_ZIGBEE_BATTERY = "battery";
    public static final String ATTR_ZIGBEE_FUNCTION = "function";
    public static final String ATTR_ZIGBEE_TIME = "time";
    public static final String ATTR_ZIGBEE_CREATE = "create";
    public static final String ATTR_ZIGBEE_WORK_MODE = "work_mode";
    public static final String ATTR_ZIGBEE_OPEN_LOCK = "open_lock";
    public static final String ATTR_ZIGBEE_PWD1 = "pwd1";
    public static final String ATTR_ZIGBEE_PWD2 = "pwd2";
    public static final String ATTR_ZIGBEE_OID = "oid";
    public static final String ATTR_ZIGBEE_STATE = "state";

    public static final String ATTR_ZIGBEE_P1_TYPE = "p1_type";
    public static final String ATTR_ZIGBEE_P1_NUM = "p1_num";
    public static final String ATTR_ZIGBEE_P2_TYPE = "p2_type";
    public static final String ATTR_ZIGBEE_P2_NUM = "p2_num";
    
    public static final String ATTR_ZIGBEE_AID = "aid";
    public static final String ATTR_ZIGBEE_ALARM = "alarm";
    public static final String ATTR_ZIGBEE_SOUND = "sound";
    public static final String ATTR_ZIGBEE_DEVLIST = "devlist";
    /**
     * Same string as METHOD_LOCKLIST, so "locklist" is both an operation name and an attribute
     * key.
     */
    public static final String ATTR_ZIGBEE_LOCKLIST = "locklist";
    public static final String ATTR_ZIGBEE_ALARMLIST = "alarmlist";
    public static final String ATTR_ZIGBEE_RESET = "reset";
    public static final String ATTR_ZIGBEE_MSGLIST = "msglist";
    
    //通知下载相关
    //告警类型
    public static final int ALARM_DOWNLOAD_PIR                  = 0;    //红外告警
    /**
     * The four download alarm types are the consecutive ints 0 through 3, one per kind listed.
     */
    public static final int ALARM_DOWNLOAD_CALL_HISTORY         = 1;    //通话告警
    public static final int ALARM_DOWNLOAD_LOCK_NOTIFY          = 2;    //锁状态信息普通类型
    public static final int ALARM_DOWNLOAD_LOCK_ALARM           = 3;    //锁告警
    
    /**
     * The SDK-facing operation names are camelCase ("onCallResult", "brivaroSdkInit",
     * "registerAuthImg"), unlike the snake_case device operations above.
     */
    public static final String METHOD_BRIVARO_SDK_CALL_RESULT = "onCallResult";
    
    public static final String METHOD_BRIVARO_SDK_LOGIN = "login";
    public static final String METHOD_BRIVARO_SDK_INIT = "brivaroSdkInit";
    /**
     * 注册相关属性
     */

    public static final String METHOD_REGISTER_AUTH_IMG = "registerAuthImg";
    /**
     * The register operation travels as "signup", not as any form of its constant name.
     */
    public static final String METHOD_REGISTER = "signup";
    
    /**
     * SDK 初始化结果
     */
    public static final String ATTR_BRIVARO_SDK_CODE = "code";
    public static final String ATTR_BRIVARO_SDK_MESSAGE = "message";
    public static final String ATTR_BRIVARO_SDK_SERVERIP = "serverIp";
    
    public static final String ATTR_REGISTER_AUTH_IMAGE = "authImage";

    /**
     * 来电是否有录像
     */
    public static final String ATTR_CALL_HASVIDEO = "hasVideo";
}
