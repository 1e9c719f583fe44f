/*
 * Snapshots a device's settings as a profile. createProfile copies the device type, assigns random
 * ids, builds one ProfileComponent per device component, and then converts the current protocol
 * settings into per-component lists of ProfileSetting. Settings are linked to components by
 * component number, and the components must exist before the settings are built so that each
 * setting can find its profile component id. After creation, getComponentProp and setComponentProp
 * read and edit values by component number and setting type, while each component carries a
 * don't-care flag.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Contains all profile related info.
 *
 */
public class Profile {
    private long id;
    private String profileName;
    private String imagePath;
    private int deviceType;
    private int profileId;
    private List<ProfileComponentSettings> profileSettings;
    private List<ProfileComponent> components;

    public Profile() {
        deviceType = DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_UNKNOWN.getNumber();
        components = new ArrayList<>();
        profileSettings = new ArrayList<>();
    }

    /**
     * Uses a new Random on each call and may return any int, including negative values; uniqueness
     * against existing profiles is not checked.
     */
    public int createProfileId() {
        Random randomNumber = new Random();
        return randomNumber.nextInt();
    }

    public int createProfileComponentId() {
        Random randomNumber = new Random();
        return randomNumber.nextInt();
    }

    /**
     * Appends to the existing components list rather than replacing it, and sets profileId before
     * any component or setting reads it.
     */
    public void createProfile(Device device, List<ProtocolComponentSetting> currDevCompSettings) {
        deviceType = device.getDeviceType();

        profileId = createProfileId();

        // create profile components
        List<Component> comps = device.getDeviceComponents();
        // Components are built before the settings copy that follows, because
        // createProfileSettings looks up each setting's profile component id in this list.
        for (Component c : comps) {
            ProfileComponent pc = new ProfileComponent();
            pc.setProfileId(profileId);
            pc.setNumber(c.getNumber());
            pc.setComponentType(c.getComponentType());
            pc.setProfileComponentId(createProfileComponentId());
            pc.setDontCareSettings(false);
            components.add(pc);
        }
        //copy config data settings
        createProfileSettings(currDevCompSettings);
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public List<ProfileComponentSettings> getProfileSettings() {
        return profileSettings;
    }

    public void setProfileSettings(List<ProfileComponentSettings> profileSettings) {
        this.profileSettings = profileSettings;
    }

    /**
     * Copies only each setting's type and value, leaving the profile id and profile component id
     * unset, unlike createProfileSettings. A null argument leaves the current settings unchanged,
     * and each null entry becomes a fresh ProfileComponentSettings with nothing filled in by this
     * method.
     */
    public void cloneProfileSettings(List<ProfileComponentSettings> newProfileSettings) {
        if (newProfileSettings != null) {
            List<ProfileComponentSettings> clonePCSList = new ArrayList<>();

            for (ProfileComponentSettings pcs : newProfileSettings) {
                ProfileComponentSettings clonePCS = new ProfileComponentSettings();
                if (pcs != null) {
                    List<ProfileSetting> clonePSList = new ArrayList<>();
                    List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
                    for (ProfileSetting ps : psl) {
                        ProfileSetting clonePS = new ProfileSetting();
                        clonePS.setiLyfProtocolSettingsType(ps.getiLyfProtocolSettingsType());
                        clonePS.setiLyfProtocolSettingsValue(ps.getiLyfProtocolSettingsValue());
                        clonePSList.add(clonePS);
                    }
                    clonePCS.setProfileComponentsSettings(clonePSList);
                    clonePCS.setComponentNumber(pcs.getComponentNumber());
                }
                clonePCSList.add(clonePCS);
            }
            profileSettings = clonePCSList;
        }
    }

    /**
     * Returns the id of the first component with that number, or -1 when none matches.
     */
    public int getProfileComponentIdFromComponentNumber(int num) {
        for (ProfileComponent pc : components) {
            if (pc.getNumber() == num) {
                return pc.getProfileComponentId();
            }
        }
        return -1;
    }

    /**
     * Reads profileId and the current components list, so it must run after both are set. For
     * example, a setting for component 2 when only components 0 and 1 exist gets profile component
     * id -1. A null argument leaves the existing settings unchanged.
     */
    public void createProfileSettings(List<ProtocolComponentSetting> protocolSettings) {
        if (protocolSettings != null) {
            List<ProfileComponentSettings> clonePCSList = new ArrayList<>();

            for (ProtocolComponentSetting pcs : protocolSettings) {
                ProfileComponentSettings clonePCS = new ProfileComponentSettings();
                if (pcs != null) {
                    List<ProfileSetting> clonePSList = new ArrayList<>();
                    List<ProtocolSetting> psl = pcs.getProtocolComponentsSettings();
                    for (ProtocolSetting ps : psl) {
                        ProfileSetting clonePS = new ProfileSetting();
                        clonePS.setiLyfProtocolSettingsType(ps.getiLyfProtocolSettingsType());
                        clonePS.setiLyfProtocolSettingsValue(ps.getiLyfProtocolSettingsValue());
                        clonePS.setProfileId(profileId);
                        clonePS.setProfileComponentId(getProfileComponentIdFromComponentNumber(pcs.getComponentNumber()));
                        clonePSList.add(clonePS);
                    }
                    clonePCS.setProfileComponentsSettings(clonePSList);
                    clonePCS.setComponentNumber(pcs.getComponentNumber());
                }
                clonePCSList.add(clonePCS);
            }
            profileSettings = clonePCSList;
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Returns flags in component-list order; an entry is null for any component whose flag was
     * never set.
     */
    public List<Boolean> getDontCare() {
        List<Boolean> dcs = new ArrayList<>();
        for (ProfileComponent comp : components)
            dcs.add(comp.getDontCareSettings());
        return dcs;
    }

    /**
     * Indexes the input by component number, not by position, so it must have an entry at every
     * component number.
     */
    public void setDontCare(List<Boolean> dontCare) {
        for (ProfileComponent comp : components) {
            comp.setDontCareSettings(dontCare.get(comp.getNumber()));
        }
    }

    public List<ProfileComponent> getComponents() {
        return components;
    }

    public void setComponents(List<ProfileComponent> comps) {
        components = comps;
    }

    /**
     * Replaces the whole components list, exactly as setComponents does.
     */
    public void setComponentTypes(List<ProfileComponent> components) {
        this.components = components;
    }

    /**
     * Returns the first value matching both the component number and the setting type, or -1 when
     * none matches, so a stored value of -1 cannot be told apart from a missing setting.
     */
    public int getComponentProp(int compNum, int prop) {
        if (profileSettings != null) {

            for (ProfileComponentSettings pcs : profileSettings) {
                if ((pcs != null) && (pcs.getComponentNumber() == compNum)) {
                    List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
                    for (ProfileSetting ps : psl) {
                        if (ps.getiLyfProtocolSettingsType() == prop) {
                            return ps.getiLyfProtocolSettingsValue();
                        }
                    }
                }
            }

        }
        return -1;
    }

    /**
     * Only changes an existing setting and stops at the first match. If no setting matches,
     * nothing is added and the call has no effect.
     */
    public void setComponentProp(int compNum, int prop, int val) {
        if (profileSettings != null) {

            for (ProfileComponentSettings pcs : profileSettings) {
                if ((pcs != null) && (pcs.getComponentNumber() == compNum)) {
                    List<ProfileSetting> psl = pcs.getProfileComponentsSettings();
                    for (ProfileSetting ps : psl) {
                        if (ps.getiLyfProtocolSettingsType() == prop) {
                            ps.setiLyfProtocolSettingsValue(val);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the flag of the first component with that number, which may be null if it was never
     * set, and returns false when no component matches.
     */
    public Boolean isComponentDontCareSet(int compNum) {
        for (ProfileComponent pc : components) {
            if (pc.getNumber() == compNum)
                return pc.getDontCareSettings();
        }
        return false;
    }

    /**
     * Unlike the getter, keeps scanning and sets the flag on every component with that number.
     */
    public void setComponentDontCare(int compNum, Boolean dc) {
        for (ProfileComponent pc : components) {
            if (pc.getNumber() == compNum)
                pc.setDontCareSettings(dc);
        }
    }
}
