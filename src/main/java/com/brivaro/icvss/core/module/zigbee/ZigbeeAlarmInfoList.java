/*
 * Holds one page of alarm records with begin and end values, paging offset and limit, and a max
 * value. All values are stored through the constructor or the setters without checks.
 */
package com.brivaro.icvss.core.module.zigbee;

import java.util.LinkedList;
import java.util.List;

public class ZigbeeAlarmInfoList {
    /**
     * Empty for the no-argument constructor; the full constructor and the setter store the given
     * list as is, including null.
     */
    private List<ZigbeeAlarmInfo> alarmInfos = new LinkedList<ZigbeeAlarmInfo>(); 
    private long begin;
    private long end;
    private int offset;
    private int limit;
    private int max;

    public ZigbeeAlarmInfoList() {
        super();
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show up here.
     */
    public ZigbeeAlarmInfoList(List<ZigbeeAlarmInfo> aInfos, long begin, long end, int offset, int limit, int max) {
        super();
        this.alarmInfos = aInfos;
        this.begin = begin;
        this.end = end;
        this.offset = offset;
        this.limit = limit;
        this.max = max;
    }

    public List<ZigbeeAlarmInfo> getAlarmInfos() {
        return alarmInfos;
    }

    public void setAlarmInfos(List<ZigbeeAlarmInfo> alarmInfos) {
        this.alarmInfos = alarmInfos;
    }

    public long getBegin() {
        return begin;
    }

    public void setBegin(long begin) {
        this.begin = begin;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    @Override
    public String toString() {
        return "ZigbeeAlarmInfoList [lockInfos=" + alarmInfos + ", begin=" + begin + ", end=" + end
                + ", offset=" + offset + ", limit=" + limit + ", max=" + max + "]";
    }

}
