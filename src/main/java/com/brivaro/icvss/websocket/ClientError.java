/*
 * Carries a login or connection error to a WSCallback. It holds either a numeric code or a
 * ResultCode with its reason text, plus the retry count and freeze time that a failed login reply
 * may give.
 */
package com.brivaro.icvss.websocket;

import com.brivaro.icvss.utils.ResultCode;

public class ClientError {

    private ResultCode resultCode;
    private int code;
    private String reason = null;
    private int tryCount = -1;
    /**
     * tryCount and freezeTime stay -1 unless set. WSClient copies them from a rejected login's
     * "trycount" and "freezetime" fields, using -1 when a field is absent.
     */
    private int freezeTime = -1;

    public ClientError(){

    }

    /**
     * Sets only code; resultCode and reason stay null.
     */
    public ClientError(int errorCode){
        this.code = errorCode;
    }

    /**
     * Takes reason from resultCode.getReason() and leaves code at 0.
     */
    public ClientError(ResultCode resultCode){
        this.resultCode = resultCode;
        reason = resultCode.getReason();
    }

    public ClientError(ResultCode resultCode, String reason){
        this.resultCode = resultCode;
        this.reason = reason;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public int getTryCount() {
        return tryCount;
    }

    public void setTryCount(int tryCount) {
        this.tryCount = tryCount;
    }

    public int getFreezeTime() {
        return freezeTime;
    }

    public void setFreezeTime(int freezeTime) {
        this.freezeTime = freezeTime;
    }

}
