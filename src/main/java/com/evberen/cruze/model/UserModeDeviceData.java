/*
 * Holds per-device user settings: auto-connect, off by default, a disconnect-after value starting
 * at 0, and a Zone list that starts empty.
 */
package com.evberen.cruze.model;

import java.util.ArrayList;
import java.util.List;

public class UserModeDeviceData {

    private boolean autoConnect;
    private Integer disconnectAfter=0;
    private List<Zone> zoneList =new ArrayList<Zone>();

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    /**
     * Integer, so a caller may set null and unboxing it then throws.
     */
    public Integer getDisconnectAfter() {
        return disconnectAfter;
    }

    public void setDisconnectAfter(Integer disconnectAfter) {
        this.disconnectAfter = disconnectAfter;
    }

    public List<Zone> getZoneList() {
        return zoneList;
    }

    public void setZoneList(List<Zone> zoneList) {
        this.zoneList = zoneList;
    }
}
