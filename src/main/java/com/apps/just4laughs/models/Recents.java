/*
 * One row of the recent calls, with a getter and setter for every field. Durations, dates and
 * times are stored as plain text and not parsed here.
 */
package com.apps.just4laughs.models;

public class Recents {
    /**
     * Nothing here checks that callLogId is unique or set; that is left to whoever builds the
     * rows.
     */
    private String callLogId;
    private String msisdn;
    private String userName;
    /**
     * Duration, createdDate, callTime and timeStamp are free text with no enforced format, so the
     * code that writes them and the code that reads them must agree on it.
     */
    private String duration;
    private String createdDate;
    private String callTime;
    private String timeStamp;
    /**
     * Defaults to false, so a row built without setDemoCall counts as an ordinary call.
     */
    private boolean demoCall;

    public String getCallLogId() {
        return callLogId;
    }

    public void setCallLogId(String callLogId) {
        this.callLogId = callLogId;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getCallTime() {
        return callTime;
    }

    public void setCallTime(String callTime) {
        this.callTime = callTime;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isDemoCall() {
        return demoCall;
    }

    public void setDemoCall(boolean demoCall) {
        this.demoCall = demoCall;
    }
}
