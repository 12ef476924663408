/*
 * Integer result codes grouped by range, plus a small holder that records up to four codes in the
 * order they arrive. Locally raised codes sit at 2000-2001 and success at 4000. Failures fill
 * bands of a hundred: 4100 for auth, 4200 for user details, 4300 for missing parameters, 4400 for
 * logic, 4500 for system and 4600 for RPC. Call conflicts sit at 5001-5002. getCode, isSuccess and
 * getReason look only at the first recorded code, while toString packs every recorded code into
 * one hex string.
 */
package com.brivaro.icvss.utils;

public class ResultCode{
    /**
     * -1 lies outside every band below.
     */
    public static final int BEGIN = -1;
    /**
     * local error code
     */
    public static final int JERR_UNKNOWN = 2000;            //未知
    public static final int JERR_UNREADY = 2001;            //JS并未就绪，需要等待就绪不能调用此方法
    /**
     * 全局错误码。
     */
    public static final int SUCCESS         = 4000;
    public static final int UNKNOWN         = 4001;       //未知
    public static final int TIMEOUT         = 4002;     //超时
    public static final int NETWORK_ERROR   = 4003;      //网络错误
    public static final int FAILED         = 4004;          //失败
    public static final int ERROR           = 4005;            //错误，给用户的提示
    /**
     * 鉴权错误。
     */
    public static final int UNAUTHORIZED 	= 4100;         //未提供鉴权信息。
    public static final int WRONG_PASSWD 	= 4101;         //错误的密码，鉴权失败。
    public static final int NOTFOUND_LOGINNAME = 4102;      //未发现该登录名，登录失败
    public static final int MISS_LOGINNAME 	= 4103;         //未提供登录名。
    public static final int WRONG_NC 		= 4104;         // nc 格式不对。
    public static final int MISS_NC 		= 4105;         // 未找到 nc 。
    public static final int WRONG_URI 		= 4106;         // URI 格式不对。
    public static final int MISS_URI 		= 4107;         // 未提供 URI 。
    public static final int MISS_RESP 		= 4108;         //未发现 response 参数。
    public static final int WRONG_CNONCE 	= 4109;         //错误的 cnonce 。
    public static final int MISS_CNONCE 	= 4110;         //未找到 cnonce 。
    public static final int USER_LOCKED 	= 4111;         // 该用户被锁定 。
    public static final int INVALID_ROLE    = 4112;         //登录role类型非法
    public static final int INVALID_NAME    = 4113;         //无效登录账户名
    public static final int INVALID_PASSWD 		= 4114;   // 无效密码
    /**

     * 用户修改信息相关错误。
     */
    public static final int TOOSHORT_USERNAME 	= 4200;  // 用户名太短。
    public static final int TOOLONG_USERNAME 	= 4201; // 用户名太长。
    public static final int ALLDIGITAL_USERNAME = 4202; // 用户名全是数字。
    public static final int TOOSHORT_PASSWD 	= 4203; // 密码太短。
    public static final int TOOLONG_PASSWD 		= 4204; // 密码太长。
    public static final int TOOSIMPLE_PASSWD 	= 4205; // 密码太简单
    public static final int MALF_EMAIL 		    = 4206;     // 邮箱格式不对
    public static final int MALF_MOBILE 		= 4207; // 手机格式不对 。
    public static final int MALF_USERNAME 		= 4208; // 用户名有效字符限在字母+数字+下划线
    /**
     * 参数缺失。
     */
    public static final int MISS_USRNAME 	= 4300;        //未提供 username 参数。
    public static final int MISS_PASSWD 	= 4301;         //未提供 password 参数。
    public static final int MISS_EMAIL 	    = 4302;            //未提供 email 参数。
    public static final int MISS_MOBILE 	= 4303;            //未提供 mobile 参数。
    public static final int MISS_AUTHCODE 	= 4304;            //未提供 authcode 参数。
    public static final int MISS_METHOD 	= 4305;         //比如callback method为空。
    public static final int MISS_TO 	    = 4306;         //对方端口未指定。
    public static final int MISS_FROM 	    = 4307;         //本机端口未指定。
    public static final int MISS_CHECKCODE 	= 4308;         //checkcode未指定。
    public static final int MISS_UID 	    = 4309;     //未指定设备id。
    public static final int MISS_TOKEN 	    = 4310;      //未找到token。
    public static final int MISS_TYPE 	    = 4311;      //未找到type。
    public static final int MISS_FID 	    = 4312;     //未提供 fid 。
    public static final int MISS_ROLE       = 4313;       // 未提供 role 根据 role 与 bid 一一对应关系。
    public static final int MISS_BID        = 4314;        //未提供 bid 参数。
    /**
     * 逻辑错误。
     */
    public static final int PEER_OFFLINE 	= 4400;         //对方不在线，需要离开页面。
    public static final int NOTFOUND_USR 	= 4401; 		//未找到用户，已经注册或邮箱或者手机号不能绑定用户。
    public static final int NOTFOUND_DEVICE = 4402; 		// 未找到设备。
    public static final int NOTFOUND_PIC 	= 4403; 		// 未找到图片。
    public static final int EXIST_USER 		= 4404; 		// 该用户已经存在。
    public static final int EXIST_EMAIL 	= 4405; 		// 该邮箱已经存在。
    public static final int EXIST_MOBILE 	= 4406; 		// 该手机号码已经被注册。
    public static final int DUPLICATE_OPERA = 4407; 		// 重复操作
    public static final int NOTFOUND_EMAIL 		= 4408; 		// 该邮箱不存在
    public static final int NOTFOUND_AUTHIMG 	= 4409; 		// 未找到验证图片
    public static final int NOTFOUND_TASKID 	= 4410; 		// 未找到任务号
    public static final int OTHER_LOGIN 		= 4411; 		// 其他地方登陆
    public static final int NOTFOUND_NAME 		= 4412; 		// 未找到该用户名
    public static final int INVALID_BUDDY       = 4413;             //无该好友
    /**
     * 系统错误。
     */
    public static final int INTERNAL_ERROR 	= 4500;		// 内部错误。
    public static final int SENDEMAIL_FAILED = 4501;		// 发送电子邮件不成功。
    public static final int DB_INSERT_FAILED = 4502;		// 数据库插入失败
    public static final int DB_SELECT_FAILED = 4503;		// 数据库查询失败
    public static final int DB_UPDATE_FAILED = 4504;		// 数据库更新失败
    public static final int LOGIN_EMAIL_FAILED = 4505;      //邮箱登陆失败
    public static final int DB_DELETE_FAILED = 4506;        //数据库删除失败
    /**
     * RPC错误。
     */
    public static final int UNDEFINED_METHOD 	= 4600; 		// 未发现 METHOD 。
    public static final int UNLOGIN 			= 4601;         // 未登录。
    public static final int UNAUTHORIZED_METHOD = 4602; 	// 未授权操作。
    public static final int WRONG_AUTHCODE 		= 4603;         // 验证码错误。
    public static final int WRONG_CHECKCODE 	= 4604; 		// 错误的 checkcode 。
    public static final int EXPIRED_CHECKCODE 	= 4605; 		// 已经过期的 checkcode 。
    public static final int EXPIRED_AUTHCODE 	= 4606; 		// 已经过期的 authcode 。
    public static final int EXPIRED_TOKEN 		= 4607; 		// 已经过期的 token 。
    public static final int UNSUPPORTED 		= 4608;             // 暂时不支持 。
    public static final int INVALID_TOKEN 		= 4609;            // 无效 token 。
    public static final int EXPIRED_SESSION     = 4610;            // session已经过期
    public static final int BIND_REJECK         = 4611;

    public static final int CODE_UNKNOWN         = 4999;

    /** 冲突错误号，呼叫过于频繁等*/
    public static final int SID_CONFLICT = 5001;              //SID 冲突，建议外部忽略该错误
    public static final int TOOMANY_CALLS = 5002;             //来电过于频繁。

    /**
     * Returns CODE_UNKNOWN, 4999, the top of the 4xxx range.
     */
    public static int getMaxCode(){
        return CODE_UNKNOWN;
    }
    /**
     * Fixed capacity of four, created on first use; it holds Integer rather than int, so unfilled
     * slots stay null.
     */
    private Integer[] codes = null;
    /**
     * Number of filled slots, from 0 to 4; it also guards reads of codes, which stays null until a
     * code is added.
     */
    private int count = 0;

    /**
     * Leaves codes null and count 0, so getCode gives UNKNOWN and isSuccess gives false until add
     * is called.
     */
    public ResultCode(){}
    /**
     * Records code as the first entry; on a fresh object codes is null and count is 0, so the
     * array is always created and the capacity check always passes.
     */
    public ResultCode(int code){
        if(codes == null){
            codes = new Integer[4];
        }

        if(count >= 4){
            return;
        }

        codes[count++] = code;
    }

    /**
     * Appends after earlier codes; once four are held, further codes are dropped without notice.
     * Example: adding 4000, 4002, 4003, 4004 and then 4005 keeps only the first four.
     */
    public void add(int code){
        if(codes == null){
            codes = new Integer[4];
        }

        if(count >= 4){
            return;
        }

        codes[count++] = code;
    }

    /**
     * Only slot 0 matters: new ResultCode(4002) followed by add(4000) still reports 4002.
     */
    public int getCode(){
        // Testing count first short-circuits before codes[0] is read, which matters when codes was
        // never allocated.
        if(count <= 0 || codes[0] == null){
            return UNKNOWN;
        }else{
            return codes[0];
        }
    }

    public boolean isSuccess(){
        if(count <= 0 || codes[0] == null){
            return false;
        }else{
            // Comparing the Integer with an int unboxes it, so this is a numeric test, not an
            // identity check; a first code of 0 also counts as success.
            return (codes[0] == SUCCESS
                    || codes[0] == 0);
        }
    }

    public String getReason(){
        // With no codes recorded, this passes UNKNOWN (4001) to ResultReason.getReason.
        return ResultReason.getReason(getCode());
    }

    // 每个错误码占16位，拼接成十六进制字符串
    @Override
    public String toString(){
        // Each code takes 16 bits, with the earliest in the highest position; four codes fill the
        // 64-bit long exactly.
        long mixCode = 0;
        for(int i = 0; i < count; ++ i){
            // Shifting before the OR moves the earlier codes up to make room. Example: 4000
            // (0xfa0) then 4002 (0xfa2) gives 0xfa00fa2.
            mixCode = mixCode << 16;
            // The Integer unboxes to int and widens to long with sign extension, so a negative
            // code such as BEGIN sets all the upper bits.
            mixCode |= codes[i];
        }
        // toHexString drops leading zeros and prints lowercase, so the example above prints
        // "fa00fa2"; with no codes the result is "0".
        return Long.toHexString(mixCode);
    }
}
