/*
 * Pins the outputs of the SDK's static helpers on small inputs: URL builders, result code texts,
 * the Result code list, HTTP digest hashes, device type and call code lookups, JSON record
 * parsers, and StringUtil. Each check compares against a literal string or against the same value
 * computed another way, so a change in any format shows up here.
 */
package com.brivaro.icvss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brivaro.icvss.api.ApiConfig;
import com.brivaro.icvss.api.ICVSSConfig;
import com.brivaro.icvss.core.module.call.CallCodeUtil;
import com.brivaro.icvss.core.module.call.ErrorMessages;
import com.brivaro.icvss.core.module.call.Result;
import com.brivaro.icvss.core.module.settings.AlarmDeviceFor433;
import com.brivaro.icvss.core.module.settings.SettingsType;
import com.brivaro.icvss.core.module.user.BuddyType;
import com.brivaro.icvss.core.module.zigbee.ZigbeeAlarmInfo;
import com.brivaro.icvss.core.module.zigbee.ZigbeeLockInfo;
import com.brivaro.icvss.digest.DigestUtil;
import com.brivaro.icvss.utils.ResultCode;
import com.brivaro.icvss.utils.ResultReason;
import com.brivaro.icvss.utils.StringUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The helpers the SDK offers its callers, on the cases their comments name. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void urlBuilders() {
        // The host may carry a port; file-down adds role=4, while alarm-pic-down has no role.
        assertEquals("https://h:1/brivaro/icvss/file-down?role=4&uid=u&token=t&fid=f&devid=d",
                ApiConfig.buildFileDownUrl("h:1", "u", "t", "f", "d"));
        assertEquals("https://h/brivaro/icvss/alarm-pic-down?uid=u&token=t&fid=f&devid=d",
                ApiConfig.buildAlarmPicDownUrl("h", "u", "t", "f", "d"));
        assertEquals("https://h/distribute/icvss/thirdparty?name=app&appkey=acc",
                ApiConfig.buildDistributeUrl("app", "h", "acc"));
        assertEquals("wss://h/brivaro/icvss/thirdparty?AppKey=k", ApiConfig.buildThirdPartyWssUrl("h", "k"));
        assertEquals("https://h/distribute/get_server?name=x&appid=4&secret=m", ICVSSConfig.getServerUrl("x", "h", "m"));
        // A null lastUpdate is written as the text "null", and both deviceId and devid get d.
        assertEquals("https://h/brivaro/v2/app/get_shadow_settings?uid=u&token=t&deviceId=d&devid=d&lastUpdate=null",
                ICVSSConfig.getShadowSettingsUrl("h", "u", "t", "d", null));
        // The two lock-off range builders must give the same URL for the same arguments.
        assertEquals(ICVSSConfig.lockOffRemindRangeUrl("h", "u", "t", "d", 1, 2, 3, 4),
                ICVSSConfig.getLockOffRemindRangeUrl("h", "u", "t", "d", 1, 2, 3, 4));
    }

    @Test
    public void resultCodeTexts() {
        assertEquals("miss method", ResultReason.getReason(4305));
        // 3950, 4015 and 4700 have no text and give "unknown".
        assertEquals("unknown", ResultReason.getReason(3950));
        assertEquals("unknown", ResultReason.getReason(4015));
        assertEquals("unknown", ResultReason.getReason(4700));
        assertEquals("miss usename", ErrorMessages.getErrorMessage(4103));
        assertEquals("unknown", ErrorMessages.getErrorMessage(3999));

        Result result = new Result(4000);
        result.add(4002);
        assertEquals("fa00fa2", result.toString());
        // isSuccess follows the first code, 4000, even after 4002 has been added.
        assertTrue(result.isSuccess());
        for (int i = 0; i < 3; i++) {
            result.add(4003); // past four codes, further ones are dropped
        }
        // getCode stays the first code whatever is added later.
        assertEquals(4000, result.getCode());
        // A ResultCode built without a code holds ResultCode.UNKNOWN.
        assertEquals(ResultCode.UNKNOWN, new ResultCode().getCode());
        assertFalse(new Result(4003).isSuccess());
        assertEquals("wrong passwd", new Result(4101).getReason());
        // Result and ResultCode give the same reason for 4101.
        assertEquals("wrong passwd", new ResultCode(4101).getReason());
    }

    @Test
    public void digestMd5SessHashesTheRawHa1() throws Exception {
        String ha1 = DigestUtil.computeDigestResponse("md5", "u", "p", "r", "n", "c");
        // For "md5" the response equals computeMd5Hash("u:r", "p").
        assertEquals(DigestUtil.computeMd5Hash("u:r", "p"), ha1);
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
        // md5-sess feeds the raw 16-byte MD5 of "u:r:p", not its hex form, into a second MD5,
        // followed by ":n:c".
        md.update(md5("u:r:p"));
        md.update(":n:c".getBytes());
        assertEquals(DigestUtil.toHex(md.digest()), DigestUtil.computeDigestResponse("md5-sess", "u", "p", "r", "n", "c"));
        // Without qop the response is the MD5 of "h1:n:h2"; with qop "auth" it is the MD5 of
        // "h1:n:1:c:auth:h2".
        assertEquals(DigestUtil.toHex(md5("h1:n:h2")), DigestUtil.computeDigestResponseWithQop("h1", "h2", "n", "1", "c", null));
        assertEquals(DigestUtil.toHex(md5("h1:n:1:c:auth:h2")), DigestUtil.computeDigestResponseWithQop("h1", "h2", "n", "1", "c", "auth"));
        // A null user gives null instead of throwing.
        assertNull(DigestUtil.computeDigestResponse("md5", null, "p", "r", "n", "c"));
    }

    private static byte[] md5(String s) throws Exception {
        // getBytes uses the platform charset; every input here is ASCII, so the result does not
        // depend on it.
        return java.security.MessageDigest.getInstance("MD5").digest(s.getBytes());
    }

    @Test
    public void deviceTypesAndCallCodes() {
        assertEquals(BuddyType.TYPE_WIFI_DOOR_R22, BuddyType.getR23DeviceType("e0d31affff50"));
        assertEquals(BuddyType.TYPE_WIFI_DOOR_A21, BuddyType.getR23DeviceType("e0d31a500000"));
        assertEquals(BuddyType.TYPE_WIFI_DOOR_A21, BuddyType.getR23DeviceType("001122334455"));
        assertEquals(SettingsType.SUPPORT_PIR, SettingsType.getSupportType(13));
        assertEquals(SettingsType.SUPPORT_PIR_ZIGBEE, SettingsType.getSupportType(14));
        assertEquals(SettingsType.SUPPORT_BASIC, SettingsType.getSupportType(8));
        assertEquals(SettingsType.SUPPORT_UNKNOWN, SettingsType.getSupportType(4));
        assertTrue(CallCodeUtil.isTerminalCode(42));
        assertFalse(CallCodeUtil.isTerminalCode(43));
    }

    @Test
    public void recordParsers() throws Exception {
        ZigbeeLockInfo lock = new ZigbeeLockInfo().fromJson(new JSONObject(
                "{\"lid\":\"L1\",\"devid\":\"D1\",\"p1_type\":2,\"p1_num\":7,\"state\":1,\"time\":99}"));
        assertEquals("L1", lock.getLid());
        assertEquals("D1", lock.getDevId());
        assertEquals(2, lock.getP1Type());
        assertEquals(7, lock.getP1Num());
        // Fields that are absent from the JSON, such as p2_num, read back as 0.
        assertEquals(0, lock.getP2Num());
        assertEquals(99, lock.getTime());
        ZigbeeAlarmInfo alarm = new ZigbeeAlarmInfo().fromJson(new JSONObject("{\"aid\":\"A1\",\"alarm\":3}"));
        assertEquals("A1", alarm.getAid());
        assertEquals(3, alarm.getAlarm());
        assertEquals(0, alarm.getCreate());

        AlarmDeviceFor433 dev = new AlarmDeviceFor433().get433DeviceForJson(new JSONObject("{\"sn\":\"S9\"}"), "n1");
        // Without nick, the nickname falls back to sn, and without enable, enablemd is 0; nid
        // comes from the second argument.
        assertEquals("S9", dev.getNickName());
        assertEquals(0, dev.getEnablemd());
        assertEquals("n1", dev.getNid());
        dev = new AlarmDeviceFor433().get433DeviceForJson(new JSONObject("{\"sn\":\"S9\",\"nick\":\"door\",\"enable\":1}"), "n1");
        assertEquals("door", dev.getNickName());
        assertEquals(1, dev.getEnablemd());
    }

    @Test
    public void stringUtil() {
        // Empty pieces, a trailing one included, are kept, and a separator that never occurs gives
        // the whole string as one piece.
        assertArrayEquals(new String[] {"a", "", "b", ""}, StringUtil.split("a,,b,", ","));
        assertArrayEquals(new String[] {"a.b"}, StringUtil.split("a.b", "|"));
        assertNull(StringUtil.split("", ","));
        // null parts are skipped.
        assertEquals("ac", StringUtil.concat("a", null, "c"));
        assertEquals("", StringUtil.concat());
    }
}
