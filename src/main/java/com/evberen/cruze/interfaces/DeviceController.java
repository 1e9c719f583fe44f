/*
 * Requests to a gateway and its devices: live feed, bridge and gateway queries, device discovery
 * and association, and reading or writing device settings, descriptors, access lists, usage and
 * rules. Only associateDevice(int, String) and getAssociatedDevices return a value; every other
 * method is void. Replies are delivered through the listener interfaces that the set…Listener
 * methods register.
 */
package com.evberen.cruze.interfaces;

import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;

import java.util.List;

public interface DeviceController {
    /**
     * Sends feed bytes with a completion flag and an orientation; LiveFeedListener declares the
     * matching jpgImageAvailable(bytes, orientation).
     */
    void sendLiveFeedBytesToNetwork(byte[] bytes, boolean isComplete, int orientation);
    void setLiveFeedListener(LiveFeedListener listener);

    void sendLiveFeedControlToNetwork(int command);
    void setLiveFeedGeneratorListener(LiveFeedGenerator liveFeedGeneratorListener);

    /**
     * These queries return nothing; BridgeListener declares callbacks for gateway state and info.
     */
    void getGatewayInfo();
    void getBridgeUseList();
    void setBridgeUseList();
    void changedStaticGatewaySetting();
    void getCachedBridges();
    void getTransportState();
    void setBridgeListener(BridgeListener bridgeListener);
    void getBridgeAddress();

    /**
     * Takes its AssociationListener directly, unlike the other listeners, which are set
     * separately; gatewayHash picks the gateway.
     */
    void discoverDevices(boolean enable, AssociationListener listener, int gatewayHash);
    /**
     * Scanned devices are identified by an int hash, which AssociationListener callbacks also
     * carry.
     */
    boolean associateDevice(int scannedDeviceHash, String deviceUdid);
    void associateDevice(int scannedDeviceHash);
    void disassociateDeviceOnPhone(Device device);
    void disassociateDevice(Device device);
    void setAssociationListener(AssociationListener listener);

    void setComponentSettings(Device device, List<ProtocolComponentSetting> componentSettings);
    void setDeviceDescriptor(Device device, String name, String description, List<Component> components);
    void setDeviceDescriptorData(Device device);
    void setDeviceSetting(Device device, List<ProtocolSetting> deviceSettings);
    void getDeviceIdentity(Device device, String managerPasscode);
    void getDeviceDescriptorData(Device device);
    /**
     * DeviceDataListener declares ackSetAccessList and deviceAccessListRecived with the same
     * device hash, matching this setter and this getter.
     */
    void setAccessList(Device device, List<Integer> accessList);
    void getDeviceAccessList(Device device);
    void getUsageUpdate(Device device);
    void getDeviceRuleUpdate(Device device);
    void setDeviceRule(Device device, boolean complete);

    void getDeviceSetting(Device device, List<ProtocolSetting> settingKeys);
    void setManagerPasscode(Device device, String oldPasscode, String newPasscode);

    void getGatewayLogRecords();
    void setLogListener(LogListener gatewayLogListener);

    /**
     * Takes a remote gateway hash; BridgeListener.remoteGatewaySlideRunnerParamUpdate carries a
     * bridge hash and parameters.
     */
    void getRemoteGatewaySlideRunnerParams(int remoteHash);
    void setSlideRunnerListener(SlideRunnerListener slideRunnerListener);

    List<Device> getAssociatedDevices();
    void setDeviceDataListener(DeviceDataListener deviceDataListener);
    void setCameraListener(CameraListener cameraListener);
}
