package com.evberen.cruze.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A data structure for Cruze devices that hold the device attributes that are asociated with the
 * manager functionality of the device.
 *
 */

public class ManagerModeDeviceData {
    private boolean systemEntryPoint;
    /**
     * Exposed as getDeviceStaleTime() and setDeviceStaleTime(), not under this field's name.
     */
    private int systemStaleTime;

    private List<User> userAccessList;

    /**
     * The access list starts empty, never null. The setter stores the caller's list as given.
     */
    public ManagerModeDeviceData() {
        userAccessList = new ArrayList<>();
    }

    public boolean isSystemEntryPoint() {
        return systemEntryPoint;
    }
    public void setSystemEntryPoint(boolean systemEntryPoint) {
        this.systemEntryPoint = systemEntryPoint;
    }
    public int getDeviceStaleTime() {
        return systemStaleTime;
    }
    public void setDeviceStaleTime(int staleTime) {
        this.systemStaleTime = staleTime;
    }

    public List<User> getUserAccessList() {
        return userAccessList;
    }
    public void setUserAccessList(List<User> userAccessList) {
        this.userAccessList = userAccessList;
    }
}
