/*
 * Holds one component's profile settings: a component number, starting at 0, and a list of
 * ProfileSetting entries that starts empty.
 */
package com.evberen.cruze.model;

import java.util.ArrayList;
import java.util.List;

public class ProfileComponentSettings {

    private int componentNumber= 0;
    private List<ProfileSetting> profileComponentsSettings=new ArrayList<ProfileSetting>();

    public int getComponentNumber() {
        return componentNumber;
    }

    public void setComponentNumber(int componentNumber) {
        this.componentNumber = componentNumber;
    }

    /**
     * Returns the stored list itself, so adding to it changes this object; the setter swaps in the
     * caller's list, null included.
     */
    public List<ProfileSetting> getProfileComponentsSettings() {
        return profileComponentsSettings;
    }

    public void setProfileComponentsSettings(List<ProfileSetting> profileComponentsSettings) {
        this.profileComponentsSettings = profileComponentsSettings;
    }
}
