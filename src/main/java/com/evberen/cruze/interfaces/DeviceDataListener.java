/*
 * Results of device requests, each keyed by device hash. ack… methods report whether a set request
 * succeeded. The …Received methods deliver identity, descriptor, access list, settings, usage and
 * rule data. deviceCommandProtocolTimeoutRecieved reports a request that timed out.
 */
package com.evberen.cruze.interfaces;

import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.UsageRecord;

import java.util.List;

public interface DeviceDataListener {
    void ackSetDescriptor(int hash, boolean success);
    void ackSetComponentSetting(int hash, boolean success);
    void ackSetDeviceSettings(int hash, boolean success);
    void ackSetAccessList(int hash, boolean success);
    void ackSetManagerPasscode(int hash, boolean success);
    void ackSetRule(int hash, boolean success);

    void identifyDataReceived(int hash, int battery, List<ProtocolComponentSetting> componentSettings);
    void descriptorDataReceived(int hash, Device device);
    void deviceAccessListRecived(int hash, List<Integer> accessList);
    void deviceSettingReceived(int hash, List<ProtocolSetting> settings);
    void deviceUsageUpdateRecieved(int hash, List<UsageRecord> records);
    void deviceRuleUpdateRecieved(int hash, byte[] bytes);
    void deviceCommandProtocolTimeoutRecieved(int hash);
}
