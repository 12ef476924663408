/*
 * Holds one lock event record: a state, two pairs of action type and number, event and creation
 * times, a gateway id and a lock id. fromJson reads each key with the opt getters, so absent keys
 * give 0 or an empty string instead of an exception, and it fills a new instance rather than this
 * one. The deprecated oid is still read and printed.
 */
package com.brivaro.icvss.core.module.zigbee;

import org.json.JSONObject;

public class ZigbeeLockInfo {
    private int state;
    // 用户动作类型
    private int p1Type;
    // 用户编号
    private int p1Num;
    // 用户动作类型
    private int p2Type;
    private int p2Num; // 用户编号

    private long   time;        // 发生时间
    private long   create;      // 创建时间
    // 网关号
    @Deprecated
    private String oid;         
    private String devId;       // 网关号
    private String lid;         // 锁id

    /**
     * Still filled by fromJson and printed by toString despite the deprecation.
     */
    @Deprecated
    public String getOid() {
        return oid;
    }
    @Deprecated
    public void setOid(String oid) {
        this.oid = oid;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public int getP1Type() {
        return p1Type;
    }
    public void setP1Type(int p1Type) {
        this.p1Type = p1Type;
    }
    public int getP1Num() {
        return p1Num;
    }
    public void setP1Num(int p1Num) {
        this.p1Num = p1Num;
    }
    public int getP2Type() {
        return p2Type;
    }
    public void setP2Type(int p2Type) {
        this.p2Type = p2Type;
    }
    public int getP2Num() {
        return p2Num;
    }
    public void setP2Num(int p2Num) {
        this.p2Num = p2Num;
    }
    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public String getDevId() {
        return devId;
    }
    public void setDevId(String devId) {
        this.devId = devId;
    }
    public long getCreate() {
        return create;
    }
    public void setCreate(long create) {
        this.create = create;
    }
    public String getLid() {
        return lid;
    }
    public void setLid(String lid) {
        this.lid = lid;
    }

    @Override
    public String toString() {
        return "ZigbeeLockInfo [oid=" + oid + ", state=" + state + ", p1Type=" + p1Type
                + ", p1Num=" + p1Num + ", p2Type=" + p2Type + ", p2Num=" + p2Num
                + ", time=" + time + ", create=" + create
                + ", devId=" + devId + ", lid=" + lid + "]";
    }

    public ZigbeeLockInfo fromJson(JSONObject item) {
        // JSON keys differ from field names: devid feeds devId, and p1_type, p1_num, p2_type and
        // p2_num feed the pair fields.
        String lid     = item.optString("lid");
        String devId   = item.optString("devid");
        String oid     = item.optString("oid");
        long   time     = item.optLong("time");
        long   create   = item.optLong("create");
        int p1Type  = item.optInt("p1_type");
        int p2Type  = item.optInt("p2_type");
        int p1Num   = item.optInt("p1_num");
        int p2Num   = item.optInt("p2_num");
        int state    = item.optInt("state");

        // A fresh object is returned, so the instance fromJson is called on stays unchanged.
        ZigbeeLockInfo zInfo = new ZigbeeLockInfo();
        zInfo.setP1Num(p1Num);
        zInfo.setP2Num(p2Num);
        zInfo.setP1Type(p1Type);
        zInfo.setP2Type(p2Type);
        zInfo.setState(state);
        zInfo.setTime(time);
        zInfo.setCreate(create);
        zInfo.setDevId(devId);
        zInfo.setOid(oid);
        zInfo.setLid(lid);

        return zInfo;
    }

}
