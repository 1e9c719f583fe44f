/*
 * Records one usage value for a device component at a moment kept as a date-time string. Time can
 * be set from a relative count of seconds or read back as one, both through CommonUtils, which
 * does the conversion.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.utility.CommonUtils;

public class UsageRecord {
    private long id;
    private int deviceId;
    private long componentId;
    private int usage;
    private String dateTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public long getConponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public int getUsage() {
        return usage;
    }

    public void setUsage(int usage) {
        this.usage = usage;
    }

    public String getDateTimeString() {
        return dateTime;
    }

    public void setTimeInDateTimerString(String dateTime) {
        this.dateTime = dateTime;
    }

    public long getRelativeTimeInSecs(){
        long relTime= CommonUtils.getRelativeTimeInSecondsFromDateTimeString(dateTime);
        return relTime;
    }
    /**
     * Stores the string CommonUtils builds, replacing any earlier value.
     */
    public void setRelativeTimeInSecs(int time_in_secs) {
        dateTime=CommonUtils.getDateTime(time_in_secs);
    }

    /**
     * Takes the first 10 characters of the stored string; throws NullPointerException if none is
     * set and StringIndexOutOfBoundsException if it is shorter than 10.
     */
    public String getDateString(){
        return dateTime.substring(0,10);
    }
}
