/*
 * Declares what a device protocol implementation offers: decoding replies into String-keyed maps,
 * either from a command code and body or from raw bytes received for a Device through an
 * XmppProtocol, and sending each get or set command to a Device. Retransmission and
 * pending-command handling are part of the same contract.
 */
package com.evberen.cruze.protocol;

import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolCommand;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.Rule;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public interface DeviceInfoProtocol {

    /**
     * Decodes a response body into a map from String keys to Object values, given the command code
     * the body answers.
     */
    public Map<String, Object> parseResponse(int command, ByteBuffer bodyLe);

    /**
     * Takes the XmppProtocol as an argument of its own, separate from the instance passed to
     * setRemoteAccessInstance.
     */
    public Map<String, Object> parseRemoteResponse(Device d, byte[] data, XmppProtocol xmppProtocol);

    public void setRemoteAccessInstance(XmppProtocol ra);

    /**
     * Receives the ProtocolCommand to send again once its timeout has passed.
     */
    public void retransmitOnTimeOut(ProtocolCommand command);

    /**
     * The list of component numbers selects which components' status is requested.
     */
    public void sendGetStatusCommand(Device d, List<Integer> componentNumbers);

    public void sendGetUsageDataCommand(Device d, int timeDelta);

    public void sendSetComponentSettingsCommand(Device d, List<ProtocolComponentSetting> settings);

    /**
     * Uses the same ProtocolComponentSetting type as the set command to name the settings being
     * read.
     */
    public void sendGetComponentSettingsCommand(Device d, List<ProtocolComponentSetting> settings);

    public void sendGetDeviceDescriptorCommand(Device d);

    public void sendSetDeviceDescriptorCommand(Device d, String deviceName, String description, List<Component> components);

    public void sendSetManagerPasscodeCommand(Device d, String oldPasscode, String newPasscode);

    public void sendGetAccessListCommand(Device d);

    public void sendSetAccessListCommand(Device d, List<Integer> userIds);

    public void sendGetDeviceAccessCommand(Device d, String managerPasscode);

    public void sendGetVersionCommand(Device d);

    public void sendGetRuleCommand(Device d);

    public void sendSetRuleCommand(Device d, boolean enableRule, Rule rule);

    public void sendSetDeviceSettingsCommand(Device d, List<ProtocolSetting> settings);

    /**
     * Mirrors sendSetDeviceSettingsCommand, taking ProtocolSetting entries to name the settings
     * being read.
     */
    public void sendGetDeviceSettingsCommand(Device d, List<ProtocolSetting> settings);

    public void sendSetClearLogRecordsCommand(Device d);

    /**
     * Takes both a device hash and a user id as ints; they are distinct values and swapping them
     * still compiles.
     */
    public void sendRemoteDataXmit(Device d, int deviceHash, byte[] data, int uid, String user, XmppProtocol xmppProtocol);

    /**
     * The two flags, the first index and the quantity together select which log records are
     * requested.
     */
    public void sendGetLogRecordsCommand(Device d, boolean isRecordOffset, boolean isTableShadow, int firstIndex, int quantity);

    /**
     * Takes the device number the pending command is kept under, as clearPendingCommands does.
     */
    public void stopFrameTxForCommand(int deviceNumber);

    /**
     * The argument is the device number whose pending command is dropped.
     */
    public void clearPendingCommands(int deviceNumber);

}
