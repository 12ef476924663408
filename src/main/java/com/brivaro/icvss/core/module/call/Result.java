/*
 * Collects up to four integer status codes for an operation and interprets the first one: getCode
 * returns it, isSuccess tests it against SUCCESS or zero, and getReason looks up its text in
 * ResultReason. The constants form the shared code table. CallManager sends SID_CONFLICT and
 * TOOMANY_CALLS to a caller it refuses, and transport negotiation reports failures through this
 * type. toString packs every stored code into one hexadecimal number, with the first code in the
 * highest position.
 */
package com.brivaro.icvss.core.module.call;

import com.brivaro.icvss.utils.ResultReason;

import java.io.Serializable;

/**
 * 结果状态表示。可以表示成功状态，失败状态，成功状态，返回结果为10进制的4000，16进制的FA0 可以表示失败状态，返回结果为10进制的4101，16进制的1005
 */
public class Result implements Serializable {

  /**
   * 序列化标识
   */
  private static final long serialVersionUID = 8271489357608820770L;

  /**
   * 失败初始态
   */
  public static final int BEGIN = -1;

  /**
   * JSON解析失败
   */
  public static final int JERR_UNKNOWN = 2000;

  /**
   * 引擎未准备好
   */
  public static final int JERR_UNREADY = 2001;

  /**
   * 操作成功
   */
  public static final int SUCCESS = 4000;

  /**
   * 失败原因不清楚
   */
  public static final int UNKNOWN = 4001;

  /**
   * 超时
   */
  public static final int TIMEOUT = 4002;

  public static final int NETWORK_ERROR = 4003;

  /**
   * 未授权
   */
  public static final int UNAUTHORIZED = 4100;
  /**
   * 密码错误
   */
  public static final int WRONG_PASSWD = 4101;
  /**
   * 未找到loginname
   */
  public static final int NOTFOUND_LOGINNAME = 4102;
  /**
   * 缺少loginname
   */
  public static final int MISS_LOGINNAME = 4103;
  /**
   * 错误的nc
   */
  public static final int WRONG_NC = 4104;
  /**
   * 缺少nc
   */
  public static final int MISS_NC = 4105;
  /**
   * 错误的uri
   */
  public static final int WRONG_URI = 4106;
  /**
   * 缺少uri
   */
  public static final int MISS_URI = 4107;
  /**
   * 缺少response
   */
  public static final int MISS_RESP = 4108;
  /**
   * 错误的cnonce
   */
  public static final int WRONG_CNONCE = 4109;
  /**
   * 缺少cnonce
   */
  public static final int MISS_CNONCE = 4110;
  /**
   * 用户被锁定
   */
  public static final int USER_LOCKED = 4111;

  /**
   * 用户名过短
   */
  public static final int TOOSHORT_USERNAME = 4200;
  /**
   * 用户名过长
   */
  public static final int TOOLONG_USERNAME = 4201;
  /**
   * 用户名全部为数字
   */
  public static final int ALLDIGITAL_USERNAME = 4202;
  /**
   * 密码过短
   */
  public static final int TOOSHORT_PASSWD = 4203;
  /**
   * 密码过长
   */
  public static final int TOOLONG_PASSWD = 4204;
  /**
   * 密码过于简单
   */
  public static final int TOOSIMPLE_PASSWD = 4205;
  /**
   * 非法的邮箱
   */
  public static final int MALF_EMAIL = 4206;
  /**
   * 非法的手机号码
   */
  public static final int MALF_MOBILE = 4207;

  /**
   * 参数错误
   */
  /**
   * 缺少用户名
   */
  public static final int MISS_USRNAME = 4300;
  /**
   * 缺少密码
   */
  public static final int MISS_PASSWD = 4301;
  /**
   * 缺少邮箱
   */
  public static final int MISS_EMAIL = 4302;
  /**
   * 缺少手机号码
   */
  public static final int MISS_MOBILE = 4303;
  /**
   * 缺少authCode
   */
  public static final int MISS_AUTHCODE = 4304;
  /**
   * 缺少请求方法名
   */
  public static final int MISS_METHOD = 4305;
  /**
   * 缺少目标
   */
  public static final int MISS_TO = 4306;
  /**
   * 缺少源
   */
  public static final int MISS_FROM = 4307;
  /**
   * 缺少checkCode
   */
  public static final int MISS_CHECKCODE = 4308;
  /**
   * 缺少用户id
   */
  public static final int MISS_UID = 4309;
  /**
   * 缺少token
   */
  public static final int MISS_TOKEN = 4310;
  /**
   * 缺少type
   */
  public static final int MISS_TYPE = 4311;
  /**
   * 缺少文件id
   */
  public static final int MISS_FID = 4312;

  /**
   * 对端不在线
   */
  public static final int PEER_OFFLINE = 4400;
  /**
   * 未找到用户
   */
  public static final int NOTFOUND_USR = 4401;
  /**
   * 未找到设备
   */
  public static final int NOTFOUND_DEVICE = 4402;
  /**
   * 未找到图片
   */
  public static final int NOTFOUND_PIC = 4403;
  /**
   * 用户已经存在
   */
  public static final int EXIST_USER = 4404;
  /**
   * 邮箱已经存在
   */
  public static final int EXIST_EMAIL = 4405;
  /**
   * 手机号码已存在
   */
  public static final int EXIST_MOBILE = 4406;
  /**
   * 重复的操作
   */
  public static final int DUPLICATE_OPERA = 4407;

  /**
   * 服务器内部错误
   */
  public static final int INTERNAL_ERROR = 4500;
  /**
   * 发送邮件失败
   */
  public static final int SENDEMAIL_FAILED = 4501;
  /**
   * 向数据库插入记录失败
   */
  public static final int DB_INSERT_FAILED = 4502;
  /**
   * 查询数据库中的记录失败
   */
  public static final int DB_SELECT_FAILED = 4503;
  /**
   * 更新数据库中记录失败
   */
  public static final int DB_UPDATE_FAILED = 4504;
  /**
   * 邮箱登陆失败
   */
  public static final int LOGIN_EMAIL_FAILED = 4505;

  /**
   * 未定义的方法
   */
  public static final int UNDEFINED_METHOD = 4600;
  /**
   * 未登陆
   */
  public static final int UNLOGIN = 4601;
  /**
   * 未授权的请求
   */
  public static final int UNAUTHORIZED_METHOD = 4602;
  /**
   * 错误的authCode
   */
  public static final int WRONG_AUTHCODE = 4603;
  /**
   * 错误的checkCode
   */
  public static final int WRONG_CHECKCODE = 4604;
  /**
   * 错误的token
   */
  public static final int WRONG_TOKEN = 4605;
  /**
   * authCode已过期
   */
  public static final int EXPIRED_AUTHCODE = 4606;
  /**
   * token已过期
   */
  public static final int EXPIRED_TOKEN = 4607;
  /**
   * 功能不支持
   */
  public static final int UNSUPPORTED = 4608;

  public static final int SID_CONFLICT = 5001;// 会话标识冲突
  public static final int TOOMANY_CALLS = 5002;// 会话数量超过最大值

  /**
   * Fixed four slots allocated on first use; count is how many are filled and never exceeds four.
   */
  private Integer[] codes = null;
  private int count = 0;

  public Result() {
  }

  /**
   * Starts with code as the first, deciding entry; getCode and isSuccess look only at this one.
   */
  public Result(int code) {
    if (codes == null) {
      codes = new Integer[4];
    }
    codes[count++] = code;
  }

  /**
   * Appends up to four codes and silently drops any later ones, so the first code, the one getCode
   * returns, never changes once set.
   */
  public void add(int code) {
    if (codes == null) {
      codes = new Integer[4];
    }

    if (count >= 4) {
      return;
    }

    codes[count++] = code;
  }

  /**
   * An empty Result reports UNKNOWN rather than failing; for example, new Result().getCode()
   * returns 4001.
   */
  public long getCode() {
    if (count <= 0 || codes[0] == null) {
      return UNKNOWN;
    }

    return codes[0];
  }

  /**
   * An empty Result counts as a failure, and 0 is accepted as success alongside SUCCESS. The
   * comparisons unbox the Integer, so they compare values.
   */
  public boolean isSuccess() {
    if (count <= 0 || codes[0] == null) {
      return false;
    }

    if (codes[0] == SUCCESS || codes[0] == 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Text for the first code, or for UNKNOWN when there is none.
   */
  public String getReason() {
    return ResultReason.getReason(getCode());
  }

  /**
   * Each code takes 16 bits. For example, new Result(4000) followed by add(4002) gives (0xFA0 <<
   * 16) | 0xFA2 = 0xFA00FA2, printed as fa00fa2. Four codes fill all 64 bits of the long, and an
   * empty Result prints 0.
   */
  @Override
  public String toString() {
    long v = 0L;
    for (int i = 0; i < count; i++) {
      v = (v << 16) | codes[i];
    }
    return Long.toHexString(v);
  }
}
