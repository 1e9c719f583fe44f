/*
 * Carries the fields of one log record: record code, operator, component, time delta, data value
 * and a device id string, all exposed through plain getters and setters.
 */
package com.evberen.cruze.model;

/**
 * This class will contain basic log records info.
 *
 */

public class LogRecordInfo {
    /**
     * All numeric fields are boxed Integers, so any field never set is null, and unboxing it into
     * an int throws NullPointerException. The device id is held as a String here, unlike the int
     * deviceId in Device.
     */
    private Integer iLyfRecordCode;
    private Integer iLyfOperator;
    private Integer iLyfComponent;
    private Integer iLyfTimeDelta;
    private Integer iLyfData;
    private String iLyfDeviceId;

    public Integer getiLyfRecordCode() {
        return iLyfRecordCode;
    }

    public void setiLyfRecordCode(Integer iLyfRecordCode) {
        this.iLyfRecordCode = iLyfRecordCode;
    }

    public Integer getiLyfOperator() {
        return iLyfOperator;
    }

    public void setiLyfOperator(Integer iLyfOperator) {
        this.iLyfOperator = iLyfOperator;
    }

    public Integer getiLyfComponent() {
        return iLyfComponent;
    }

    public void setiLyfComponent(Integer iLyfComponent) {
        this.iLyfComponent = iLyfComponent;
    }

    public Integer getiLyfTimeDelta() {
        return iLyfTimeDelta;
    }

    public void setiLyfTimeDelta(Integer iLyfTimeDelta) {
        this.iLyfTimeDelta = iLyfTimeDelta;
    }

    public Integer getiLyfData() {
        return iLyfData;
    }

    public void setiLyfData(Integer iLyfData) {
        this.iLyfData = iLyfData;
    }

    public String getiLyfDeviceId() {
        return iLyfDeviceId;
    }

    public void setiLyfDeviceId(String iLyfDeviceId) {
        this.iLyfDeviceId = iLyfDeviceId;
    }
}
