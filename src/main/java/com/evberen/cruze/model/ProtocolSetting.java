package com.evberen.cruze.model;

/**
 * One (type, value) setting of a device or of one of its components, stored as a row of
 * ComponentSetting. deviceId and componentId are longs like the ids of Device and Component rows.
 */
public class ProtocolSetting {

    private long id;
    private long deviceId;
    private long componentId;
    private int iLyfProtocolSettingsType;
    private int iLyfProtocolSettingsValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getComponentId() {
        return componentId;
    }

    public void setComponentId(long componentId) {
        this.componentId = componentId;
    }

    public int getiLyfProtocolSettingsType() {
        return iLyfProtocolSettingsType;
    }

    public void setiLyfProtocolSettingsType(int iLyfProtocolSettingsType) {
        this.iLyfProtocolSettingsType = iLyfProtocolSettingsType;
    }

    public int getiLyfProtocolSettingsValue() {
        return iLyfProtocolSettingsValue;
    }

    public void setiLyfProtocolSettingsValue(int iLyfProtocolSettingsValue) {
        this.iLyfProtocolSettingsValue = iLyfProtocolSettingsValue;
    }
}
