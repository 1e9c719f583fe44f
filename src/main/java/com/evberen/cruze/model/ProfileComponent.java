/*
 * Holds one component of a profile: its number, its type, the owning profile's id, its own profile
 * component id, a long id and a Boolean don't-care flag.
 */
package com.evberen.cruze.model;

/**
 *
 * A component of a profile.
 *
 */

public class ProfileComponent {
    private long id;
    private int number;
    private int componentType;
    private int profileId;
    private int profileComponentId;
    /**
     * Boxed, so it stays null until a setter assigns it; Profile.createProfile sets it to false.
     */
    private Boolean dontCare;

    public int getComponentType() {
        return componentType;
    }

    public void setComponentType(int componentType) {
        this.componentType = componentType;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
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

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Copies the type, profile id, long id, number and don't-care flag, but not
     * profileComponentId, so the clone keeps that field at its default of 0.
     */
    public ProfileComponent cloneProfileComponent() {
        ProfileComponent cloneComp = new ProfileComponent();

        cloneComp.setComponentType(componentType);
        cloneComp.setProfileId(profileId);
        cloneComp.setId(id);
        cloneComp.setNumber(number);
        cloneComp.setComponentType(componentType);
        cloneComp.setDontCareSettings(dontCare);
        return cloneComp;
    }

    public Boolean getDontCareSettings() {
        return dontCare;
    }

    public void setDontCareSettings(Boolean dontCare) {
        this.dontCare = dontCare;
    }
}
