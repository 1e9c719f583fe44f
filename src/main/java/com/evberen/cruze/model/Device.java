/*
 * Holds the app-side record of one device: its identity, type code, connection flags, a state
 * code, a list of Component objects, and user-mode and manager-mode data objects that the
 * constructor creates empty. Calling updated() stamps the current time, and isInfoValid() then
 * reports true for the next 60 seconds. Component lists pass through cloneDeviceComponents,
 * diffDeviceComponents and updateDeviceComponents, which all treat a component's number as its
 * list index, so list position must match component number. The type code selects both a display
 * string and a drawable icon, and the state code is held to the UNKNOWN..OFFLINE range by setState
 * and validateState.
 */
package com.evberen.cruze.model;

import com.evberen.cruze.R;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * This class will contain basic device info.
 *
 */
public class Device {

    public static final int DEVICE_ADDR_BASE = 0x8000;
    public static final int GROUP_ADDR_BASE = 0x0000;
    public static final int DEVICE_ID_UNKNOWN = 0x010000;

    /**
     * Length of the validity window in milliseconds (60 * 1000 = 60000) that isInfoValid measures
     * from the last updated() call.
     */
    private final static long TIME_SCANINFO_VALID = 60 * 1000; // 60 sec

    private UserModeDeviceData userModeDeviceData;
    private ManagerModeDeviceData managerModeDeviceData;
    /**
     * Indexed by component number in diffDeviceComponents and updateDeviceComponents, so the
     * element at index i is expected to have number i.
     */
    private List<Component> deviceComponents;

    private long ID;
    private String UUID;
    private int deviceHash;
    private String name;
    private String description;
    private int profileID;
    private int ruleID;
    private int deviceType;
    private int version;
    private int status;
    private int deviceId;
    private boolean isKnown;
    private boolean isConnected;
    private boolean isIdentified;
    private boolean isIdentifying;
    private boolean isAssociated;
    private int state;
    private String lastSeen;
    private String remoteGateway;
    /**
     * Milliseconds from the last updated() call. It starts at 0, so isInfoValid returns false
     * until updated() has been called at least once.
     */
    private long timeStamp;
    private String address;

    public Device() {
        userModeDeviceData = new UserModeDeviceData();
        managerModeDeviceData = new ManagerModeDeviceData();
        deviceComponents = new ArrayList<>();
        isIdentified = false;
        isIdentifying = false;
        isConnected = false;
        // A new device starts OFFLINE, which is the upper bound of the range that setState
        // accepts, with the identify and connection flags cleared.
        state = Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber();
    }

    /**
     * Uses a strict comparison. For example, after updated() at time 1000000, a check at 1059999
     * gives 59999 < 60000 and returns true, while a check at 1060000 returns false.
     */
    public boolean isInfoValid() {
        boolean isValid = false;
        if ((System.currentTimeMillis() - timeStamp) < TIME_SCANINFO_VALID) {
            isValid = true;
        }
        return isValid;
    }

    public void updated() {
        timeStamp = System.currentTimeMillis();
    }

    public long getID() {
        return ID;
    }

    public void setID(long iD) {
        ID = iD;
    }

    public String getUUID() {
        return UUID;
    }

    public void setUUID(String uUID) {
        UUID = uUID;
    }

    public int getDeviceHash() {
        return deviceHash;
    }

    public void setDeviceHash(int deviceHash) {
        this.deviceHash = deviceHash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getProfileID() {
        return profileID;
    }

    public void setProfileID(int profileID) {
        this.profileID = profileID;
    }

    public int getRuleID() {
        return ruleID;
    }

    public void setRuleID(int ruleID) {
        this.ruleID = ruleID;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Works on the argument rather than this device's own type field, so callers must pass the
     * code explicitly. Any code that matches none of the five known types falls through to the
     * fallback string.
     */
    public String getDeviceTypeString(int deviceType) {
        String deviceTypeDescription = "";

        if (deviceType == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_HUB.getNumber()) {
            deviceTypeDescription = "Cruze Hub";
        } else if (deviceType == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_SAFETY.getNumber()) {
            deviceTypeDescription = "Cruze Safety";
        } else if (deviceType == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_SECURITY.getNumber()) {
            deviceTypeDescription = "Cruze Security";
        } else if (deviceType == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_SWITCH.getNumber()) {
            deviceTypeDescription = "Cruze 4C Switch";
        } else if (deviceType == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_AIR_COOLER.getNumber()) {
            deviceTypeDescription = "Cruze Air Cooler";
        } else {
            deviceTypeDescription = "Cruze Unkown";
        }
        return deviceTypeDescription;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        // Bounds are inclusive. Values outside UNKNOWN..OFFLINE are silently ignored and the
        // previous state is kept, with no error raised.
        if ((state >= Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) &&
                (state <= Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber())) {
            this.state = state;
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isKnown() {
        return isKnown;
    }

    public void setKnown(boolean isKnown) {
        this.isKnown = isKnown;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it change this device's
     * components.
     */
    public List<Component> getDeviceComponents() {
        return deviceComponents;
    }

    /**
     * Stores the given reference as is. If it is null, cloneDeviceComponents, diffDeviceComponents
     * and updateDeviceComponents will throw NullPointerException, although getDeviceIconResource
     * checks for null.
     */
    public void setDeviceComponents(List<Component> deviceComponents) {
        this.deviceComponents = deviceComponents;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getRemoteGateway() {
        return remoteGateway;
    }

    public void setRemoteGateway(String remoteGateway) {
        this.remoteGateway = remoteGateway;
    }

    public UserModeDeviceData getUserModeDeviceData() {
        return userModeDeviceData;
    }

    public void setUserModeDeviceData(UserModeDeviceData userModeDeviceData) {
        this.userModeDeviceData = userModeDeviceData;
    }

    public ManagerModeDeviceData getManagerModeDeviceData() {
        return managerModeDeviceData;
    }

    public void setManagerModeDeviceData(ManagerModeDeviceData managerModeDeviceData) {
        this.managerModeDeviceData = managerModeDeviceData;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public boolean isAssociated() {
        return isAssociated;
    }

    public void setAssociated(boolean isAssociated) {
        this.isAssociated = isAssociated;
    }

    public boolean isIdentified() {
        return isIdentified;
    }

    public void setIdentified(boolean isIdentified) {
        this.isIdentified = isIdentified;
    }

    public boolean isIdentifying() {
        return isIdentifying;
    }

    public void setIdentifying(boolean isIdentifying) {
        this.isIdentifying = isIdentifying;
    }

    /**
     * Builds a new list in the same order, with each element produced by that component's
     * cloneComponent(), so later edits to the returned list leave this device's list untouched.
     */
    public List<Component> cloneDeviceComponents() {
        List<Component> clone = new ArrayList<Component>();
        for (Component comp : deviceComponents) {
            clone.add(comp.cloneComponent());
        }
        return clone;
    }

    /**
     * For each own component, fetches the input component at the index equal to its number, calls
     * diff on it, and keeps only non-null results. The input must cover every number; for example,
     * own numbers 0, 1 and 2 against an input of size 2 throw IndexOutOfBoundsException at get(2).
     */
    public List<Component> diffDeviceComponents(List<Component> inpComps) {
        List<Component> diffComps = new ArrayList<Component>();

        for (Component comp : deviceComponents) {
            Component diffComp = comp.diff(inpComps.get(comp.getNumber()));
            if (diffComp != null)
                diffComps.add(diffComp);
        }
        return diffComps;
    }

    /**
     * The incoming list may be partial, such as the output of diffDeviceComponents. Each entry is
     * matched to the stored component at index getNumber() and applied through update() only when
     * isIdentical reports a difference. A number at or past the stored list's size throws
     * IndexOutOfBoundsException.
     */
    public void updateDeviceComponents(List<Component> comps) {

        for (Component comp : comps) {
            Component existingComp = deviceComponents.get(comp.getNumber());
            if (!existingComp.isIdentical(comp)) {
                existingComp.update(comp);
            }
        }
    }

    /**
     * Unlike setState, which keeps the old value, this replaces any out-of-range state with
     * OFFLINE, so afterwards the state always lies within UNKNOWN..OFFLINE.
     */
    public void validateState() {
        if ((state < Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) ||
                (state > Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber())) {

            state = Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber();

        }
    }

    /**
     * Starts from the unknown-device drawable and overrides it per type. Type codes that map to no
     * listed case keep that default.
     */
    public int getDeviceIconResource() {
        int resource = R.drawable.device_unknown;
        DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE deviceEnum = DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.getValue(deviceType);

        switch (deviceEnum) {
            case ILYF_ENUM_DEVICE_TYPE_HUB:
                resource = R.drawable.device_hub;
                break;

            case ILYF_ENUM_DEVICE_TYPE_SWITCH:
                resource = R.drawable.device_switch;
                // Picks the switch icon by component count. Only counts 1, 2 and 4 have specific
                // drawables; any other count, such as 0 or 3, keeps the generic switch icon.
                if (deviceComponents != null) {
                    switch (deviceComponents.size()) {
                        case (1):
                            resource = R.drawable.device_switch_1p;
                            break;
                        case (2):
                            resource = R.drawable.device_switch_2p;
                            break;
                        case (4):
                            resource = R.drawable.device_switch_4p;
                            break;
                        default:
                            break;
                    }
                }
                break;

            case ILYF_ENUM_DEVICE_TYPE_SECURITY:
                resource = R.drawable.device_security;
                break;

            case ILYF_ENUM_DEVICE_TYPE_SAFETY:
                resource = R.drawable.device_safety;
                break;

            case ILYF_ENUM_DEVICE_TYPE_AIR_COOLER:
                resource = R.drawable.device_air_cooler;
                break;

            default:
                break;
        }

        return resource;
    }
}
