/*
 * Carries the reported status of one lock as plain values, each with a getter and setter. Codes
 * such as online, bind, lock state, work mode and type are stored exactly as given, with no range
 * checks.
 */
package com.brivaro.icvss.core.module.zigbee;

public class ZigbeeDevInfo {
    private String lockId;         // 锁id
    private String lockNick;       // 锁昵称
    private int    online;         // 网络状态
    private int    bind;           // 绑定状态
    private int    lockState;      // 锁状态
    private int    battery;        // 电池等级
    private int    function;       // 功能数
    private long   time;           // 发生时间
    private int    workMode;       // 工作模式
    private int    type;           // 锁类型
    private long   create;         // 绑定时间

    public String getLockId() {
        return lockId;
    }

    public void setLockId(String lockId) {
        this.lockId = lockId;
    }

    public String getLockNick() {
        return lockNick;
    }

    public void setLockNick(String lockNick) {
        this.lockNick = lockNick;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getBind() {
        return bind;
    }

    public void setBind(int bind) {
        this.bind = bind;
    }

    public int getLockState() {
        return lockState;
    }

    public void setLockState(int lockState) {
        this.lockState = lockState;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getWorkMode() {
        return workMode;
    }

    public void setWorkMode(int workMode) {
        this.workMode = workMode;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCreate() {
        return create;
    }

    public void setCreate(long create) {
        this.create = create;
    }

    @Override
    public String toString() {
        // The lock id is printed under the label lid.
        return "ZigbeeDevInfo [lid=" + lockId + ", lockNick=" + lockNick + ", online=" + online
                + ", bind=" + bind + ", lockState=" + lockState + ", battery=" + battery
                + ", function=" + function + ", time=" + time + ", workMode=" + workMode
                + ", type=" + type + ", create=" + create + "]";
    }

}
