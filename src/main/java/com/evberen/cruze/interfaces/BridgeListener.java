/*
 * Callbacks for bridge connect and disconnect, and for remote gateway state, info and slide-runner
 * parameter updates; registered through DeviceController.setBridgeListener.
 */
package com.evberen.cruze.interfaces;

import com.evberen.cruze.utility.Preferences;

import java.util.List;

public interface BridgeListener {
    void bridgeConnected();
    void bridgeDisConnected();
    void remoteGatewayStateUpdate();
    void remoteGatewayStateInfoUpdate(int state, int bridgeHash, List<String> info);
    void remoteGatewaySlideRunnerParamUpdate(int bridgeHash, Preferences.GatewaySlideRunnerParams params);
}
