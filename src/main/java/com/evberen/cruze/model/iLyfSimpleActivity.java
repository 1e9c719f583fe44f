/*
 * Wraps an iLyfActivity with a time of day in minutes, a type, a component list and a Profile. The
 * activity and profile start null, the time at 0, the type at the protocol's unknown value and the
 * component list empty. The profile-settings accessors reach through the profile, so one must be
 * set first.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;

import java.util.ArrayList;
import java.util.List;

public class iLyfSimpleActivity {
    private iLyfActivity activity;
    private int timeOfDayInMins=0;
    private int activityType=DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber();
    private List<Component> componentList = new ArrayList<Component>();
    private Profile profile;

    public iLyfSimpleActivity() {
    }
    public iLyfActivity getiLyfActivity() {return activity;}

    public void setiLyfActivity(iLyfActivity activity) {this.activity=activity;}

    public int getActivityTimeOfDayInMins() {return timeOfDayInMins;}

    public void setActivityTimeOfDayInMins(int timeOfDayInMins) {this.timeOfDayInMins=timeOfDayInMins;}

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public List<Component> getComponentList() {return componentList;  }

    public void setComponentList(List<Component> cl) {  componentList=cl; }

    public int getSimpleActivityType() {return activityType;}

    public void setSimpleActivityType(int activityType) {this.activityType=activityType;}

    public Profile getSimpleActivityProfile() {return profile;}

    public void setSimpleActivityProfile(Profile profile) {this.profile=profile;}

    /**
     * Throws NullPointerException until setSimpleActivityProfile has been called with a profile.
     */
    public List<ProfileComponentSettings> getSimpleProfileSettings(){return profile.getProfileSettings();}

    /**
     * Writes the settings into the shared Profile, so every holder of that profile sees the
     * change.
     */
    public void setSimpleProfileSettings(List<ProfileComponentSettings> settings) {  profile.setProfileSettings(settings); }


}
