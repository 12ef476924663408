/*
 * Holds one 433 alarm device record: a row id, serial number, display nickname, an int enable flag
 * and the nid supplied by the caller. The public constants name these fields. get433DeviceForJson
 * reads a JSON object with its own keys ("sn", "enable", "nick"), and of those only "sn" matches a
 * constant. It returns a new filled record.
 */
package com.brivaro.icvss.core.module.settings;

import com.brivaro.icvss.utils.ELog;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class AlarmDeviceFor433 {


    public static final String ID = "_id";
    public static final String NID = "nid";//绑定的哪个小安设备的ID
    public static final String SN = "sn";
    public static final String NICKNAME = "nickname";//获取的昵称，如果没有，则显示SN
    public static final String ENABLEMD = "enablemd";

    private int _id;
    private String sn;
    private String nickName;
    private int enablemd;
    private String nid;

    public AlarmDeviceFor433() {
    }


    /**
     * Leaves _id at its default 0; the five-argument form below also sets it.
     */
    public AlarmDeviceFor433(String sn, String nickName, int enablemd, String nid) {
        super();
        this.nickName = nickName;
        this.enablemd = enablemd;
        this.nid = nid;
        this.sn = sn;
    }

    public AlarmDeviceFor433(int _id, String sn, String nickName, int enablemd, String nid) {
        super();
        this._id = _id;
        this.nickName = nickName;
        this.enablemd = enablemd;
        this.nid = nid;
        this.sn = sn;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getEnablemd() {
        return enablemd;
    }

    public void setEnablemd(int enablemd) {
        this.enablemd = enablemd;
    }

    public String getNid() {
        return nid;
    }

    public void setNid(String nid) {
        this.nid = nid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * Reads nothing from this instance and returns a new object whose _id stays 0. A missing key
     * gives an empty string from optString and -1 from optInt here. Example: {"sn":"A1"} with nid
     * "n7" yields sn "A1", nickName "A1" because the nickname is blank, and enablemd 0.
     */
    public AlarmDeviceFor433 get433DeviceForJson(JSONObject jsonObject,
                                                 String nid) {
        String keySn = "sn";
        String keyEnableMd = "enable";
        String keyNickName = "nick";
        AlarmDeviceFor433 alarmDeviceFor433 = new AlarmDeviceFor433();
        String sn = jsonObject.optString(keySn);
        int enableMD = jsonObject.optInt(keyEnableMd, -1);
        String nickName = jsonObject.optString(keyNickName);
        // isBlank treats an empty or whitespace-only nickname as absent, so the serial number is
        // used as the display name.
        if (StringUtils.isBlank(nickName)) {
            nickName = sn;
        }
        alarmDeviceFor433.setNid(nid);
        alarmDeviceFor433.setSn(sn);
        alarmDeviceFor433.setNickName(nickName);
        // A missing or non-numeric "enable" value is logged and stored as 0 instead of -1.
        if (enableMD == -1) {
            ELog.e("", " get433DeviceForJson enable == -1 !! ");
            enableMD = 0;
        }
        alarmDeviceFor433.setEnablemd(enableMD);
        return alarmDeviceFor433;

    }

    @Override
    public String toString() {
        return "AlarmDeviceFor433 [_id=" + _id + ", sn=" + sn + ", nickName=" + nickName + ", enablemd=" + enablemd + ", nid=" + nid + "]";
    }

}
