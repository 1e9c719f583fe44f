package com.evberen.cruze.model;

/**
 * One (type, value) setting of a profile component, stored as a row of ProfileComponentSetting.
 */
public class ProfileSetting {

    private long id;
    private int profileId;
    private int profileComponentId;
    private int iLyfProtocolSettingsType;
    private int iLyfProtocolSettingsValue;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public int getProfileComponentId() {
        return profileComponentId;
    }

    public void setProfileComponentId(int profileComponentId) {
        this.profileComponentId = profileComponentId;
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
