/*
 * Holds one alarm or ring record: the ids of the record and its device, an event time, a creation
 * time, a type, a mute flag, and two lists of string ids. The lists start out empty, but the
 * setters store whatever they are given, including null, so callers must not assume the getters
 * return a list. AlarmService's parsers fill these fields from one JSON item and replace a list
 * with null when its JSON array is absent or empty.
 */
package com.brivaro.icvss.core.module.alarm;

import java.util.LinkedList;
import java.util.List;

/**
 * 报警消息记录需要包含的内容
 */
public class AlarmInfo {
    
    /**
     * 本条报警记录的ID
     */
    private String alarmId;
    /**
     * 本条报警记录产生的设备ID
     */
    private String deviceId;
    
    /**
     * 本条报警记录的产生时间
     */
    private long time;
    
    /**
     * 本条报警记录的创建时间
     */
    private long create;
    
    /**
     * 报警类型
     */
    private AlarmType type;
    
    /**
     * 本条报警记录是否能够收到通知消息
     */
    private int mute;
    
    /**
     * 本条报警记录对应的相关文件列表
     */
    private List<String> fileIds = new LinkedList<String>();
    
    /**
     * 报警关联的单张图片
     */
    private List<String> pvidIds = new LinkedList<String>();
    

    public String getAlarmId() {
        return alarmId;
    }
    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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
    public AlarmType getType() {
        return type;
    }
    public void setType(AlarmType type) {
        this.type = type;
    }
    /**
     * 获取本条报警记录对应的相关文件列表
     * @return 相关文件列表
     */
    public List<String> getFileIds() {
        // Returns the stored list itself rather than a copy, so adding to it changes this record.
        return fileIds;
    }
    public void setFileIds(List<String> fileIds) {
        // Null is accepted, after which getFileIds returns null instead of an empty list.
        this.fileIds = fileIds;
    }

    public int getMute() {
        return mute;
    }
    public void setMute(int mute) {
        this.mute = mute;
    }

    public List<String> getPvidIds() {
        return pvidIds;
    }
    public void setPvidIds(List<String> pvidIds) {
        // Same as setFileIds: a null argument makes getPvidIds return null.
        this.pvidIds = pvidIds;
    }
    
    @Override
    public String toString() {
        // A null list prints as "null", while an empty one prints as "[]".
        return "AlarmInfo [alarmId=" + alarmId + ", deviceId=" + deviceId + ", time=" + time
                + ", create=" + create + ", type=" + type
                + ", mute=" + mute + ", fileIds=" + fileIds + ", pvidIds=" + pvidIds + "]";
    }
    
  
}
