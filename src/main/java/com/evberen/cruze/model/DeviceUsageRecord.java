/*
 * Pairs a device id and a date string with four usage counters, which start at zero and are only
 * ever replaced by copying values into the existing array.
 */
package com.evberen.cruze.model;

public class DeviceUsageRecord {
    private long id;
    private int deviceId;
    private String date;
    private int[] usage;

    public DeviceUsageRecord() {
        usage = new int[4];
        for (int i = 0; i < 4; i++)
            usage[i] = 0;
    }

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

    /**
     * Returns the internal array, so writes to it change this record.
     */
    public int[] getUsage() {
        return usage;
    }

    /**
     * Copies exactly the first four values into the existing array; a shorter input throws
     * ArrayIndexOutOfBoundsException and extra entries are ignored.
     */
    public void setUsage(int[] usage) {
        for (int i = 0; i < 4; i++)
            this.usage[i] = usage[i];
    }

    public String getDateString() {
        return date;
    }

    public void setDateString(String dateString) {
        this.date = dateString;
    }
}
