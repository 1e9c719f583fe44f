/*
 * Holds one component's protocol settings: a component number, starting at 0, and a
 * ProtocolSetting list that starts empty.
 */
package com.evberen.cruze.model;

import java.util.ArrayList;
import java.util.List;

public class ProtocolComponentSetting {

    private int componentNumber= 0;
    private List<ProtocolSetting> protocolComponentsSettings=new ArrayList<ProtocolSetting>();

    public int getComponentNumber() {
        return componentNumber;
    }

    public void setComponentNumber(int componentNumber) {
        this.componentNumber = componentNumber;
    }

    /**
     * Returns the stored list itself, so callers add to it in place; the setter replaces it, null
     * included.
     */
    public List<ProtocolSetting> getProtocolComponentsSettings() {
        return protocolComponentsSettings;
    }

    public void setProtocolComponentsSettings(List<ProtocolSetting> protocolComponentsSettings) {
        this.protocolComponentsSettings = protocolComponentsSettings;
    }
}
