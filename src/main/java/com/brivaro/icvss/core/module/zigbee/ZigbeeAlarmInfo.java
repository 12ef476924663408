/*
 * Holds one alarm record with an id, an alarm value, its time and its storage time, and builds one
 * from a JSON object.
 */
package com.brivaro.icvss.core.module.zigbee;

import org.json.JSONObject;

public class ZigbeeAlarmInfo {
    private String aid;
    private int alarm;
    private long time; // 报警时间
    private long create; // 报警存储时间

    public String getAid() {
        return aid;
    }
    public void setAid(String aid) {
        this.aid = aid;
    }
    public int getAlarm() {
        return alarm;
    }
    public void setAlarm(int alarm) {
        this.alarm = alarm;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public long getCreate() {
        return create;
    }
    public void setCreate(long create) {
        this.create = create;
    }


    @Override
    public String toString() {
        return "ZigbeeAlarmInfo [aid=" + aid + ", alarm=" + alarm + ", time=" + time + ", create=" + create + "]";
    }

    /**
     * Ignores this instance and returns a new object. Missing keys give optString's empty string
     * and 0 for the numeric fields, not an exception.
     */
    public ZigbeeAlarmInfo fromJson(JSONObject item) {
        ZigbeeAlarmInfo aInfo= new ZigbeeAlarmInfo();
        aInfo.setAid(item.optString("aid"));
        aInfo.setAlarm(item.optInt("alarm"));
        aInfo.setTime(item.optLong("time"));
        aInfo.setCreate(item.optLong("create"));
        return aInfo;
    }

}
