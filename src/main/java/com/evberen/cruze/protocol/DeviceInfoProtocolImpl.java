/*
 * Builds byte commands for a peripheral protocol, sends them to devices and decodes their replies
 * into maps keyed by the ILYF_RESPONSE_* constants. Every request starts with a three-byte header
 * (signature, payload length, code) and goes through sendCommand. For a device behind a remote
 * gateway, sendCommand hands the whole command to xmppInstance. For a local device, it splits the
 * command into frames that sendUnAckFrame sends repeatedly on the main looper. The command in
 * flight for each device is held in the static iLyfCommandDictionary, and requests that find their
 * device busy wait in iLyfCmdQ, keyed by user id. parseResponse decodes each reply by its code;
 * once a reply yields a result, the device's entry is cleared and the next queued request is sent.
 */
package com.evberen.cruze.protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.model.CommandParams;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.LogRecordInfo;
import com.evberen.cruze.model.ProtocolCommand;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolComponentStatus;
import com.evberen.cruze.model.ProtocolFrame;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.csr.mesh.DataModelApi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton, reached through INSTANCE since the constructor is private. Its
 * dictionary is static, so all callers share one view of which device is busy.
 */
public class DeviceInfoProtocolImpl implements DeviceInfoProtocol {

    public static final String TAG = "Protocol";
    /**
     * Number of times sendUnAckFrame transmits one frame before marking it SENT and moving on to
     * the next frame.
     */
    public static final int FRAME_RETRY_COUNT = 4;
    public static final int DATA_SENT_RETRIES_COUNT = 3;
    /**
     * Delay in milliseconds between successive sendUnAckFrame runs, posted through
     * Handler.postDelayed on the main looper.
     */
    public static final int FRAME_RETRY_INTERVAL = 120;
    /**
     * Fallback timeout from getCommandTimeoutValue for codes without their own case.
     */
    public static final int CONNECT_WAIT_TIME_MS = 5000;
    /**
     * Keys of the map that parseResponse returns: the device number, the response code and the
     * decoded payload object.
     */
    public static final String ILYF_RESPONSE_DEVICE_NUMBER = "iLyfDeviceNumber";
    public static final String ILYF_RESPONSE_DEVICE_RESPONSE_CODE = "iLyfDeviceResponseCode";
    public static final String ILYF_RESPONSE_DEVICE_RESPONSE_DATA = "iLyfDeviceResponseData";

    /**
     * Command currently in flight, keyed by device id for local sends and by device hash for
     * remote sends. An entry here makes the local path of sendCommand queue or drop any new
     * request for that device.
     */
    public static SparseArray<ProtocolCommand> iLyfCommandDictionary = new SparseArray<>();
    /**
     * Per-device toggle: each local frame copies it into bit 0x80 of its length byte and then
     * flips it. Frames therefore alternate the bit, even across commands, starting clear because
     * SparseBooleanArray.get returns false for an unknown key.
     */
    private SparseBooleanArray oddEven = new SparseBooleanArray();

    /**
     * Requests parked while their device is busy, keyed by user id. Entries are added only when
     * that uid has none, so each user holds at most one waiting request and newer ones are
     * dropped.
     */
    public SparseArray<CommandParams> iLyfCmdQ = new SparseArray<>();

    TimerTask dt;
    Timer remoteTimer;

    /**
     * Replaced by each call to parseRemoteResponse, sendRemoteDataXmit and
     * setRemoteAccessInstance. It carries remote sends and forwards raw replies to remote users.
     */
    XmppProtocol xmppInstance;

    BleService service;

    /**
     * Created eagerly, so the single instance exists as soon as the class is loaded.
     */
    public static final DeviceInfoProtocolImpl INSTANCE = new DeviceInfoProtocolImpl();

    private DeviceInfoProtocolImpl() {}

    //Start: Protocol Command Generator

    @Override
    public void sendGetVersionCommand(Device device) {

        // Header only: signature, payload length 0, request code; requests without parameters are
        // exactly three bytes long.
        byte[] cmd = new byte[3];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = 0;
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_VERSION;
        sendCommand(device, cmd);
    }

    @Override
    public void sendGetDeviceDescriptorCommand(Device device) {

        byte[] cmd = new byte[3];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = 0;
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DESCRIPTOR;
        sendCommand(device, cmd);
    }

    @Override
    public void sendSetDeviceDescriptorCommand(Device device, String deviceName, String description, List<Component> components) {
        int deviceNameLength = 0;
        // One is added for the terminator, so "AB" counts as 3; a value of 0 means no name.
        if (deviceName != null)
            deviceNameLength = deviceName.length()+1;
        int deviceDescrLength = 0;
        if (description != null)
            deviceDescrLength = description.length()+1;

        // room for each component's number, type, name length and name
        int compBufferLen = 0;
        // The list is iterated before the null check further down, so callers must pass a list
        // (empty for no components) rather than null.
        for (Component comp : components) {
            compBufferLen += 3;
            if (comp.getComponentName() != null)
                compBufferLen += comp.getComponentName().length()+1;
        }
        // Example: name "AB", null description, no components gives 3 + 3 + 1 + 0 + 2 + 0 = 9
        // bytes.
        int bufferLen = 3 + deviceNameLength + 1 + deviceDescrLength + 2 + compBufferLen;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DESCRIPTOR;
        if (deviceName != null) {
            cmd[3] = (byte) deviceNameLength;
            // Copies only the characters; the terminator counted in deviceNameLength stays zero
            // from array initialisation.
            System.arraycopy(deviceName.getBytes(), 0,   cmd,  3+1,  deviceNameLength-1);
            cmd[3+1+deviceNameLength]=0;//end
        } else {
            cmd[3] = (byte) 0xFF;
        }
        if (description != null) {
            cmd[3+1+deviceNameLength+0] = (byte) deviceDescrLength;
            System.arraycopy(description.getBytes(), 0,  cmd,  3+1+deviceNameLength+1,  deviceDescrLength-1);
            cmd[3+1+deviceNameLength+1+deviceDescrLength]=0;//end
        } else {
            cmd[3+1+deviceNameLength+0] = (byte) 0xFF;
        }
        // index now points at the component-count byte; each component entry is written after it.
        int index = 3+1+deviceNameLength+1+deviceDescrLength;
        int compByteCount = 0;
        if (components != null && components.size() > 0) {
            cmd[index+0] = (byte) components.size();
            compByteCount = 1;
            for (Component comp : components) {
                // Each entry occupies index+1 to index+3 plus its name, and index then advances by
                // 3 + compNameLength so the next entry starts right after the name.
                cmd[index+1+0] = (byte)comp.getNumber();
                cmd[index+1+1] = (byte)comp.getComponentType();

                int compNameLength = 0;
                if (comp.getComponentName() != null)
                    compNameLength = comp.getComponentName().length()+1;

                cmd[index+1+2] = (byte) compNameLength;
                if (compNameLength > 0) {
                    System.arraycopy(comp.getComponentName().getBytes(),
                            0,
                            cmd,
                            index+1+3,
                            compNameLength-1);
                    cmd[index+compNameLength+3]=0;//end
                }
                index+=3+compNameLength;
                compByteCount+=3+compNameLength;
            }
        } else{
            //zero components
            cmd[index+0] = 0;
        }
        // The length byte is filled last, once compByteCount is known; it is a single byte, so
        // larger totals wrap.
        cmd[1] = (byte) (deviceNameLength+2+deviceDescrLength+compByteCount);

        sendCommand(device, cmd);
    }

    @Override
    public void sendGetDeviceSettingsCommand(Device device, List<ProtocolSetting> settings) {

        // The buffer is sized three bytes past the declared payload, and those bytes stay zero.
        // Local frames are cut by cmd[1], so only the declared part goes over the mesh; the remote
        // path sends the whole array.
        int bufferLen = settings.size() + 1 + 3 + 3;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = (byte) (settings.size() + 1);
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DEVICE_SETTINGS;
        // Example: two settings give cmd[1] = 3, the count 2 at byte 3 and the two setting types
        // at bytes 4 and 5.
        cmd[3] = (byte) settings.size();
        for (int i = 0; i < settings.size(); i++) {
            ProtocolSetting obj = settings.get(i);
            cmd[4+i] = (byte) obj.getiLyfProtocolSettingsType();
        }
        sendCommand(device, cmd);
    }

    @Override
    public void sendGetDeviceAccessCommand(Device device, String deviceMgrCode) {

        // Identify request: 4-byte time, 4-byte user id, then a manager-code length byte and the
        // code. A missing code is sent as length 0xFF.
        Integer userID = ActivityDashboard.currentUserId;
        Integer user_id_length = 4;
        Integer system_time_length = 4;
        Integer managerCodeLength = 0;
        Long curruntTimeInSecs = System.currentTimeMillis();
        // Despite its name, the variable holds milliseconds until this call converts it.
        curruntTimeInSecs = CommonUtils.getRelativeTimeIntervalInSecs(curruntTimeInSecs);

        if (deviceMgrCode != null && !deviceMgrCode.isEmpty())
            managerCodeLength = deviceMgrCode.length()+1;

        // Example: code "1234" gives managerCodeLength 5, a 17-byte buffer and cmd[1] = 14. A null
        // code gives 12 bytes and cmd[1] = 9.
        ByteBuffer cmd = ByteBuffer.allocate(system_time_length + 3 + user_id_length + 1 + managerCodeLength);
        cmd.put(0, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE);
        cmd.put(1, (byte) (system_time_length + user_id_length + 1 + managerCodeLength));
        cmd.put(2, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_IDENTIFY);
        // ByteBuffer writes big-endian, so the time goes through CommonUtils.byteSwap before
        // putInt. The user id at offset 7 is written without it.
        int timeval = CommonUtils.byteSwap(curruntTimeInSecs.intValue());
        cmd.putInt(3, timeval);
        cmd.putInt(7, userID);
        if (deviceMgrCode != null && !deviceMgrCode.isEmpty()) {
            cmd.array()[11] = managerCodeLength.byteValue();
            // The code fills offsets 12 onward, and the final byte of the zero-filled buffer
            // serves as its terminator.
            System.arraycopy(deviceMgrCode.getBytes(), 0,   cmd.array(),  12,  managerCodeLength-1);
        } else {
            cmd.array()[11] = (byte) 0xFF;
        }
        sendCommand(device, cmd.array());
    }

    @Override
    public void sendSetManagerPasscodeCommand(Device device, String oldCode, String newCode) {

        int deviceOldPasscodeLength =0;
        int deviceNewPasscodeLength =0;

        if (oldCode != null && !oldCode.isEmpty())
            deviceOldPasscodeLength = oldCode.length()+1;
        if (newCode != null && !newCode.isEmpty())
            deviceNewPasscodeLength = newCode.length()+1;

        // Nothing is sent unless both codes are non-empty.
        if (deviceNewPasscodeLength == 0 || deviceOldPasscodeLength == 0)
            return;

        // Example: old "12" and new "345" give lengths 3 and 4, 12 bytes in all and cmd[1] = 9.
        // The old-code length sits at byte 3, the new-code length at byte 7, and bytes 6 and 11
        // stay zero as terminators.
        int bufferLen = 3 + deviceOldPasscodeLength + 1 + deviceNewPasscodeLength +1;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = (byte) (deviceNewPasscodeLength + deviceOldPasscodeLength + 2);
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_MANAGER_PASSCODE;
        cmd[3] = (byte) deviceOldPasscodeLength;
        System.arraycopy(oldCode.getBytes(), 0,   cmd,  4,  deviceOldPasscodeLength-1);
        cmd[4+deviceOldPasscodeLength+0] = (byte) deviceNewPasscodeLength;
        System.arraycopy(newCode.getBytes(), 0,   cmd,  4+deviceOldPasscodeLength+1,  deviceNewPasscodeLength-1);

        sendCommand(device, cmd);
    }

    @Override
    public void sendSetDeviceSettingsCommand(Device device, List<ProtocolSetting> settings) {

        // One count byte plus a type/value pair per setting. Two settings give 8 bytes and cmd[1]
        // = 5; each value is cast to byte, so only its low 8 bits are sent.
        int bufferLen = settings.size()*2 + 1 + 3;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = (byte) (bufferLen - 3);
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DEVICE_SETTINGS;
        cmd[3] = (byte) settings.size();
        for (int i = 0; i < settings.size(); i++) {
            ProtocolSetting obj = settings.get(i);
            cmd[4+i*2+0] = (byte) obj.getiLyfProtocolSettingsType();
            cmd[4+i*2+1] = (byte) obj.getiLyfProtocolSettingsValue();
        }
        sendCommand(device, cmd);
    }

    @Override
    public void sendGetComponentSettingsCommand(Device device, List<ProtocolComponentSetting> components) {
    }

    /**
     * Payload size for a component-settings request: one count byte, then per component a number
     * byte and a settings-count byte. Each setting adds one byte, or two when compType also
     * reserves room for a value. Example with compType true and components holding 1 and 3
     * settings: 1 + (2 + 2) + (2 + 6) = 13.
     */
    private Integer getBufferSize(List<ProtocolComponentSetting> pscl, boolean compType) {

        int bufferLen = 1;//component count

        for (ProtocolComponentSetting psc : pscl) {
            int count = psc.getProtocolComponentsSettings().size();
            int checkForType = compType?1:0;
            bufferLen += ( 1 /*component number*/ +
                                /*settings count*/1 +
                                    count*(1+checkForType));
        }
        return bufferLen;
    }
    @Override
    public void sendSetComponentSettingsCommand(Device device, List<ProtocolComponentSetting> components) {

        // The value pairs need two bytes per setting, hence compType true; the result is the
        // payload length and the header adds three bytes.
        int bufferLen = getBufferSize(components, true);

        byte[] cmd = new byte[bufferLen + 3];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = (byte) (bufferLen);
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_COMPONENT_SETTINGS;
        int index = 3;
        cmd[index] = (byte) components.size();
        index++;
        // Written in list order: component number, settings count, then type/value pairs, with
        // index advancing by exactly the sizes counted in getBufferSize.
        for (ProtocolComponentSetting psc : components) {
            cmd[index+0] = (byte)psc.getComponentNumber();
            cmd[index+1] = (byte)psc.getProtocolComponentsSettings().size();
            index+=2;
            for (ProtocolSetting comp : psc.getProtocolComponentsSettings()) {
                cmd[index+0] = (byte)comp.getiLyfProtocolSettingsType();
                cmd[index+1] = (byte)comp.getiLyfProtocolSettingsValue();
                index+=2;
            }
        }
        sendCommand(device, cmd);
    }

    @Override
    public void sendGetStatusCommand(Device device, List<Integer> numComp) {

        // One byte per requested component number after the count byte; component numbers above
        // 255 lose their high bits in the cast.
        int bufferLen = numComp.size() + 1 + 3;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = (byte) (bufferLen - 3);
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_STATUS;
        cmd[3] = (byte) numComp.size();
        for (int i = 0; i < numComp.size(); i++) {
            int index = numComp.get(i);
            cmd[4 + i] = (byte) index;
        }
        sendCommand(device, cmd);
    }
    @Override
    public void sendGetAccessListCommand(Device device) {

        byte[] cmd = new byte[3];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = 0;
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_ACCESS_LIST;
        sendCommand(device, cmd);
    }
    @Override
    public void sendSetAccessListCommand(Device device, List<Integer> userIDS) {

        // Each user id takes four bytes, written big-endian by ByteBuffer. Two ids give 12 bytes
        // and cmd[1] = 9.
        int bufferLen = 3 + userIDS.size()*4 + 1;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = (byte) (bufferLen - 3);
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_ACCESS_LIST;
        cmd[3] = (byte) userIDS.size();
        int i=4;
        for (Integer ID : userIDS) {
            ByteBuffer cstr = ByteBuffer.allocate(4);
            cstr.putInt(ID);
            System.arraycopy(cstr.array(), 0,   cmd,  i,  4);
            i+=4;
        }
        sendCommand(device, cmd);
    }
    @Override
    public void sendGetLogRecordsCommand(Device device, boolean logRecord, boolean timeReference, int maxRecords, int offset) {
    }
    @Override
    public void sendSetClearLogRecordsCommand(Device device) {
    }
    @Override
    public void sendGetUsageDataCommand(Device device, int timeDelta) {

        int bufferLen = 3 + 1;

        byte[] cmd = new byte[bufferLen];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = 1;
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_USAGE_DATA;
        // Only the low 8 bits of timeDelta are sent, so 300 goes out as 44.
        cmd[3] = (byte) (timeDelta&0xFF);
        sendCommand(device, cmd);
    }
    @Override
    public void sendGetRuleCommand(Device device) {

        byte[] cmd = new byte[3];
        cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
        cmd[1] = 0;
        cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_RULE;
        sendCommand(device, cmd);
    }
    @Override
    public void sendSetRuleCommand(Device device, boolean enableRule, Rule rule) {

        // An enabled rule is laid out as a trigger info byte, trigger data, a count and entries
        // for the met list, then a count and entries for the miss list. Each entry is a type byte,
        // a two-byte wait interval (low byte first) and one data byte per device component.
        if (enableRule) {
            List<iLyfActivity> actionMissList = rule.getActivityList(false);
            List<iLyfActivity> actionMetList = rule.getActivityList(true);

            // Components are loaded from service.dataSource when the device has none in memory,
            // because the entry size depends on the component count; service must therefore be
            // set.
            if (device.getDeviceComponents().size() == 0) {
                device.setDeviceComponents(service.dataSource.getComponentsByDeviceId(device.getDeviceHash()));
            }
            // Type byte + two interval bytes + one byte per component; a device with 2 components
            // uses 5-byte entries.
            int actionDataSize = 1 + 2 + device.getDeviceComponents().size();

            // Starts at 3: the trigger info byte plus the two list-count bytes.
            int ruleDataSize = 3;

            TriggerEvent triggerEvent = rule.getTriggerEvent();

            if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber()) {
                // A time trigger adds a 4-byte trigger time and a 2-byte repeat interval; a
                // temperature trigger adds 3 bytes.
                ruleDataSize += 4 /*trigger time*/ +
                                    2 /*repeat interval*/;
            } else if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TEMP.getNumber()) {
                ruleDataSize += 3;
            } else if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()) {
                //no trigger data
            }

            // The last activity of each list is never encoded: size - 1 entries are counted here
            // and written below, so lists with one or no activity send a count of 0.
            if (actionMissList != null && actionMissList.size() > 1) {
                int trigActLengt = actionMissList.size()-1;
                ruleDataSize += trigActLengt*actionDataSize;
            }

            if (actionMetList != null && actionMetList.size() > 1) {
                int trueActLegnt = actionMetList.size()-1;
                ruleDataSize += trueActLegnt*actionDataSize;
            }

            ByteBuffer cmd = ByteBuffer.allocate(ruleDataSize + 3);
            cmd.put(0, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE);
            cmd.put(1, (byte) 0);//set after computing
            cmd.put(2, DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_RULE);

            // Low bits hold the trigger type through its mask, 0x10 is always set, and the rule
            // number is masked and shifted into the upper bits.
            byte trigInfoByte = (byte) (rule.getTriggerType()&DeviceInfoProtocolCodes.ILYF_SET_RULE_TRIG_TYPE_MASK);//trigger Type
            trigInfoByte |= 0x10;//enable this bit every time
            trigInfoByte |= (byte) ((rule.getRuleNum()&DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_RULE_ID_MASK) << DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_RULE_ID_SHIFT);
            cmd.put(3, trigInfoByte);
            int index = 3 + 1;//skip 4 bytes above.
            byte intervalByte;
            // An UNKNOWN trigger writes no trigger data and no action lists, so the payload length
            // becomes 1.
            if (rule.getTriggerType() != DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_UNKNOWN.getNumber()) {

                if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber()) {

                    Long trigTime = triggerEvent.getTriggerTimeInSecsRelativeToDevice();
                    //get to minute level.
                    int timeval = CommonUtils.byteSwap((int) (trigTime - trigTime % 60));
                    cmd.putInt(4, timeval);

                    short interval = (short) triggerEvent.getRepeatEventInterval();
                    // The repeat interval is stored low byte first at bytes 8 and 9, so 300
                    // (0x012C) becomes 0x2C, 0x01.
                    intervalByte = (byte) ((interval) & 0x00FF);
                    cmd.put(8, intervalByte);
                    intervalByte = (byte) (((interval) & 0xFF00) >> 8);
                    cmd.put(9, intervalByte);

                    index += 6;
                } else if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TEMP.getNumber()) {
                    short interval = (short) triggerEvent.getRepeatEventInterval();
                    // The temperature branch leaves byte 4 zero and writes the interval at bytes 5
                    // and 6 in ByteBuffer's big-endian order; index moves past three bytes.
                    cmd.putShort(5, interval);
                    index += 3;
                }
                int numComponents = device.getDeviceComponents().size();
                // Without components there is nothing to encode per action, and the method returns
                // without sending anything.
                if (numComponents == 0) {
                    return;
                }

                if (actionMetList != null && actionMetList.size() > 1) {
                    int countActionMetList = actionMetList.size() - 1;
                    cmd.put(index, (byte) countActionMetList);
                    index += 1;
                    for (int i = 0; i < countActionMetList; i++) {
                        iLyfActivity activity = actionMetList.get(i);
                        short interval = (short) activity.getActivityWaitInterval();
                        // actionIndex marks the entry start: the type byte at +0, the interval at
                        // +1 and +2, and component data from +3.
                        int actionIndex = index;
                        intervalByte = (byte) ((interval) & 0x00FF);
                        cmd.put(actionIndex + 1, intervalByte);
                        intervalByte = (byte) (((interval) & 0xFF00) >> 8);
                        cmd.put(actionIndex + 1 + 1, intervalByte);

                        byte[] activityData = null;

                        if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber()) {

                            activityData = activity.getActivityData();
                            int activityDataCount = activityData.length - 1;
                            byte type_dc = (byte)activity.getActivityType();
                            if (numComponents > 1) {
                                // Within the met list, the component nibble is merged only when
                                // the device has more than one component. The low 4 bits of the
                                // last data byte move into the type byte's high nibble, so a last
                                // byte of 0x03 adds 0x30.
                                type_dc |= (byte) (((activityData[activityDataCount]&0x0F) << 4));
                            }
                            cmd.put(actionIndex+0, type_dc);
                        } else if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL.getNumber()) {
                            cmd.put(actionIndex + 0, (byte) activity.getActivityType());

                            // A control entry carries the next activity id in its first data byte,
                            // and the remaining component bytes stay zero.
                            activityData = new byte[numComponents];
                            activityData[0] = (byte) activity.getActivityControlNextActivityId();
                        }

                        // activityData must hold at least numComponents bytes; action entries take
                        // them straight from the activity.
                        for (int j = 0; j < numComponents; j++) {
                            cmd.put((actionIndex + 1 + 1 + 1 + j), activityData[j]);
                        }
                        index += 1 + 1 + 1 + numComponents;
                    }
                } else {
                    cmd.put(index, (byte) 0);
                    index += 1;
                }

                if (actionMissList != null && actionMissList.size() > 1) {

                    int countActionMissList = actionMissList.size() - 1;
                    cmd.put(index, (byte) countActionMissList);
                    index += 1;
                    for (int i = 0; i < countActionMissList; i++) {

                        iLyfActivity activity = actionMissList.get(i);
                        short interval = (short) activity.getActivityWaitInterval();
                        int actionIndex = index;
                        intervalByte = (byte) ((interval) & 0x00FF);
                        cmd.put(actionIndex + 1, intervalByte);
                        intervalByte = (byte) (((interval) & 0xFF00) >> 8);
                        cmd.put(actionIndex + 1 + 1, intervalByte);

                        byte[] activityData = null;

                        if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber()) {

                            activityData = activity.getActivityData();
                            int activityDataCount = activityData.length - 1;
                            byte type_dc = (byte) activity.getActivityType();
                            // In the miss list, the high nibble is merged regardless of component
                            // count, unlike the met list.
                            type_dc |= (byte) (((activityData[activityDataCount] & 0x0F) << 4));
                            cmd.put(actionIndex + 0, type_dc);
                        } else if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL.getNumber()) {

                            cmd.put(actionIndex + 0, (byte) activity.getActivityType());

                            activityData = new byte[numComponents];
                            // The miss list reads the id through getNextActivityId, while the met
                            // list uses getActivityControlNextActivityId.
                            activityData[0] = (byte) activity.getNextActivityId();
                        }
                        for (int j = 0; j < numComponents; j++) {
                            cmd.put((actionIndex + 1 + 1 + 1 + j), activityData[j]);
                        }

                        index += 1 + 1 + 1 + numComponents;
                    }
                } else {
                    cmd.put(index, (byte) 0);
                    index += 1;
                }
            }

            // The length byte is filled only after index has passed every written field; it covers
            // everything after the header.
            cmd.put(1, (byte) (index - 3));

            sendCommand(device, cmd.array());
        } else {//Set rule disable request

            // Disabling sends one trigger byte holding the UNKNOWN type and nothing else.
            byte[] cmd = new byte[4];
            cmd[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
            cmd[1] = 1;
            cmd[2] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_RULE;
            int trigInfo = DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_UNKNOWN.getNumber();
            cmd[3] = (byte) trigInfo;

            sendCommand(device, cmd);
        }
    }

    /*
    **  Function to stop frame tx for command.
    */
    @Override
    public void stopFrameTxForCommand(int deviceNumber) {

        // Cancels transmission without removing the command from the dictionary, so its replies
        // are still parsed.
        ProtocolCommand protocolCommand = getProtocolCommandForDeviceNumber(deviceNumber);
        if (protocolCommand != null) {
            List<ProtocolFrame> list = protocolCommand.getiLyfFrames();
            if (list != null) {
                for (ProtocolFrame frame : list) {
                    if (frame != null) {
                        // A retry count above FRAME_RETRY_COUNT combined with SENT status makes
                        // getFrameToSend and sendUnAckFrame pass over the frame.
                        frame.setiLyfRetryCount(FRAME_RETRY_COUNT+2);//coding above max
                        frame.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_SENT);
                        Handler handler = frame.getiLyfFrameHandler();
                        if (handler != null) {
                            // Removes the pending postDelayed retry, whose handler and runnable
                            // sendUnAckFrame stored on the frame.
                            handler.removeCallbacks(frame.getiLyfFrameRunnable());
                            frame.setiLyfFrameHandler(null);
                            frame.setiLyfFrameRunnable(null);
                        }
                    }
                }

            }
        }
    }

    /*
    **  Function to clear pending command.
    */
    @Override
    public void clearPendingCommands(int deviceNumber) {
        // Drops the device's command and, through releaseCmdRequest, starts the next queued
        // request, if any.
        flushResponseBuffer(deviceNumber);
        releaseCmdRequest(deviceNumber);
    }
    /*
    **  Function to get command for device number.
    */
    public ProtocolCommand getProtocolCommandForDeviceNumber(int deviceNumber) {
        ProtocolCommand protocolCommand = null;
        // Device number 0 never matches and yields null.
        if (deviceNumber != 0) {
            protocolCommand = iLyfCommandDictionary.get(deviceNumber);
        }
        return protocolCommand;
    }

    /*
    **  Function make command re-transmit
    */
    @Override
    public void retransmitOnTimeOut(ProtocolCommand protocolCommand) {

        // Resets every frame to NOT_SENT with zero retries and a 3000 ms timeout, then restarts
        // the send loop from the first frame.
        List<ProtocolFrame> frames = protocolCommand.getiLyfFrames();

        for (ProtocolFrame existingframe : frames) {

            existingframe.setiLyfFrameSentTime(Calendar.getInstance().getTime());
            existingframe.setiLyfFrameTimeout(3000);
            existingframe.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT);
            existingframe.setiLyfRetryCount(0);
        }
        sendUnAckFrame(protocolCommand);
    }
    //End: Protocol Command Generator



    //Start: Command Parser
    /*
**  Public invocation to parse input data from the peripheral.
*/
    @Override
    public Map<String, Object> parseRemoteResponse(Device device, byte[] payload, XmppProtocol xp) {

        // Remote replies are looked up by device hash, because the remote path of sendCommand
        // stores commands under the hash.
        xmppInstance = xp;
        int deviceNumber = device.getDeviceHash();
        ByteBuffer buff = ByteBuffer.wrap(payload);
        return parseResponse(deviceNumber, buff);
    }

    @Override
    public Map<String, Object> parseResponse(int deviceNumber, ByteBuffer byteBuffer) {

        byte dataResponse[] = byteBuffer.array();

        // Anything under three bytes or without the signature is rejected with null before it is
        // logged.
        if (dataResponse.length < 3 || dataResponse[0] != DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE)
            return null;

        LogInterface.createLogRecord(service, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "parseResponse", "Incomming Packet : " + CommonUtils.bytesToHex(dataResponse));
        //Forward REMOTE DATA
        ProtocolCommand protocolCommand = iLyfCommandDictionary.get(deviceNumber);
        if (protocolCommand != null && protocolCommand.getiLyfDevice().getRemoteGateway() == null) {
            int uid = protocolCommand.getiLyfUid();
            if (uid != 0 && xmppInstance != null) {
                xmppInstance.sendDeviceProtocolBytes(dataResponse, protocolCommand.getiLyfDeviceHash(), uid, protocolCommand.getiLyfRemoteUser());
            }
        }

        // A reply for a device with no command in flight is dropped and null is returned.
        if (protocolCommand == null)
            return null;

        Map<String, Object> userInfo = new HashMap<>();
        // The code is read unsigned; count is the number of bytes after the three-byte header.
        int iLyfProtocolCode = dataResponse[2] & 0xFF;
        int count = dataResponse.length-1-2;
        switch (iLyfProtocolCode) {
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_VERSION:
            {
                // A version reply must carry exactly two payload bytes. The number comes from byte
                // 3 only when the code byte, read signed, is below 8; otherwise 0 is reported.
                if (count == 2) {
                    int number = 0;
                    if (dataResponse[2] < 8)
                        number = dataResponse[3];
                    userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, number);
                }
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_DESCRIPTOR:
            {
                // The 256 values mean "field not present". Layout: device type at byte 3, name
                // length at 4 and the name, description length and description, component count,
                // then per component a type byte, a name-length byte and the name. For name "AB"
                // (length 3) and description "X" (length 2), the description length is at byte 8,
                // the count at byte 11 and the first component at byte 12.
                int component_count = 256;
                int name_index = 4;
                int name_byte_count = 256;
                int desc_byte_count = 256;
                if (count > 4)
                    name_byte_count = dataResponse[name_index];
                if (count > 5+name_byte_count+0)
                    desc_byte_count = dataResponse[name_index+1+name_byte_count+0];
                if (count > 4+name_byte_count+2+desc_byte_count+0)
                    component_count = dataResponse[name_index+1+name_byte_count+1+desc_byte_count+0];
                // Length bytes are signed, so both must be positive, and enough bytes must remain
                // for two per declared component before any parsing starts.
                if (name_byte_count > 0 && desc_byte_count > 0 && count > (3+name_byte_count+desc_byte_count+component_count*2)) {
                    Device desc = new Device();
                    desc.setDeviceType(dataResponse[3]);
                    int cmd_index = 5;
                    byte[] name = new byte[name_byte_count - 1];
                    System.arraycopy(dataResponse, cmd_index, name, 0, name_byte_count - 1);
                    desc.setName(new String(name));
                    cmd_index = name_index+1+name_byte_count+1;
                    byte[] description = new byte[desc_byte_count - 1];
                    System.arraycopy(dataResponse, cmd_index, description, 0, desc_byte_count - 1);
                    desc.setDescription(new String(description));
                    int comp_index = name_index+1+name_byte_count+1+desc_byte_count+1;
                    for (int i = 0; i < component_count; i++) {
                        // Each component is bounds-checked; a truncated reply stops the loop
                        // early, leaving fewer components than component_count, so the size check
                        // below reports nothing.
                        if (comp_index + 2 > dataResponse.length) {
                            break;
                        }
                        int component_name_len = dataResponse[comp_index+1];
                        if (component_name_len < 0 || (comp_index + 2 + component_name_len) > count + 3) {
                            break;
                        }
                        Component comp = new Component();
                        int type = dataResponse[comp_index + 0];
                        // The type byte also carries an editable flag and, for switches and air
                        // coolers, a regulation-capability field extracted through its own mask
                        // and shift.
                        comp.setComponentType(type & DeviceInfoProtocolCodes.ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_MASK);
                        comp.setTypeEditable((type & DeviceInfoProtocolCodes.ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_CAN_CHANGE_MASK) == DeviceInfoProtocolCodes.ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_CAN_CHANGE_MASK);
                        if (desc.getDeviceType() == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_SWITCH.getNumber() || desc.getDeviceType() == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_AIR_COOLER.getNumber()) {
                            comp.setComponentSpecificParams((type & DeviceInfoProtocolCodesSwitch.ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_IS_REGULATION_CAPABLE_MASK) >> DeviceInfoProtocolCodesSwitch.ILYF_RSP_RESP_DESCRIPTOR_COMP_TYPE_IS_REGULATION_CAPABLE_SHIFT);
                        }
                        if (component_name_len > 1) {
                            byte[] componentName = new byte[component_name_len - 1];
                            System.arraycopy(dataResponse, comp_index + 1 + 1, componentName, 0, component_name_len - 1);
                            comp.setComponentName(new String(componentName));
                        } else {
                            comp.setComponentName("");
                        }
                        // Components are numbered by their position in the reply, starting at 0.
                        comp.setNumber(i);
                        comp_index += component_name_len + 2;
                        desc.getDeviceComponents().add(comp);
                    }
                    if (desc.getDeviceComponents().size() == component_count) {
                        userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                        userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                        userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, desc);
                    }
                }
                break;
            }

            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_USAGE_DATA:
            {
                // The usage result is always produced, even with no records, which completes the
                // command.
                userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);

                int recordLen = dataResponse[1];

                int compNum = protocolCommand.getiLyfDevice().getDeviceComponents().size();

                // Each record is a 4-byte little-endian time followed by a big-endian 2-byte usage
                // per component. With 2 components, a record is 8 bytes, so recordLen 16 yields
                // records at offsets 3 and 11.
                int sizeOfRecord = (4 + (2 * compNum));

                int records = (recordLen / sizeOfRecord);
                // The record count from byte 1 is capped by the bytes actually received.
                if (records > (dataResponse.length - 3) / sizeOfRecord) {
                    records = (dataResponse.length - 3) / sizeOfRecord;
                }
                int cmdIndex = 3;

                List<UsageRecord> usageRecs = new ArrayList<>();

                LogInterface.createLogRecord(service, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "[Protocol] Usage Records Update ", "size: "+recordLen+"numComps: "+compNum+"numRecords: "+records);

                int lastRefTime = 0;
                for (int i = 0; i < records; i++) {
                    cmdIndex = 3 + i *(4 + (2 * compNum));

                    byte[] refTimeBytes = new byte[4];
                    System.arraycopy(dataResponse, cmdIndex, refTimeBytes, 0, 4);
                    ByteBuffer wrapped = ByteBuffer.wrap(refTimeBytes);
                    int refTime = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt();
                    int rtDays = (refTime/(86400));
                    int lrtDays = lastRefTime/(86400);


                    // When a record falls on the same day number or a later one than the previous
                    // adjusted record, it is pulled back by (difference + 1) days. Example:
                    // previous 172800 (day 2) and current 180000 (day 2) give 180000 - 86400 =
                    // 93600, which becomes the new reference.
                    if ((lastRefTime != 0) && (rtDays >= lrtDays)) {
                        refTime = refTime - (86400*((rtDays-lrtDays)+1));
                    }

                    lastRefTime = refTime;

                    cmdIndex += 4;

                    for (int j = 0; j < compNum; j++) {
                        UsageRecord ur = new UsageRecord();
                        ur.setDeviceId(protocolCommand.getiLyfDevice().getDeviceHash());
                        // Usage j is tied to the device's j-th stored component, so the component
                        // list order must match the device's reply order.
                        ur.setComponentId(protocolCommand.getiLyfDevice().getDeviceComponents().get(j).getId());
                        ur.setRelativeTimeInSecs(refTime);

                        byte[] b = new byte[2];
                        System.arraycopy(dataResponse, cmdIndex + j*2, b, 0, 2);
                        short usage = ByteBuffer.wrap(b).getShort();

                        ur.setUsage(usage);
                        usageRecs.add(ur);
                    }
                }

                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, usageRecs);
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_STATUS:
            {
                int num_components = (count > 0) ? dataResponse[3] : 0;
                List<ProtocolComponentStatus> status = new ArrayList<>();
                // count must equal the count byte plus two bytes per component plus one trailing
                // byte; two components need count 6, a 9-byte reply.
                if (count == (1+num_components*2+1)) {
                    for (int i = 0; i < num_components; i++) {
                        ProtocolComponentStatus obj = new ProtocolComponentStatus();
                        obj.setiLyfProtocolComponentNumber((int) dataResponse[4+i*2+0]);
                        obj.setiLyfProtocolComponentStatus((int) dataResponse[4+i*2+1]);
                        status.add(obj);
                    }
                    userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, status);
                }
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_DEVICE_SETTINGS:
            {
                int num_settings = (count > 0) ? dataResponse[3] : 0;
                List<ProtocolSetting> settings = new ArrayList<>();
                // Exactly one count byte plus a type/value pair per setting; any other length
                // yields no result.
                if (count == (1+num_settings*2)) {
                    for (int i = 0; i < num_settings; i++) {
                        ProtocolSetting obj = new ProtocolSetting();
                        obj.setiLyfProtocolSettingsType(dataResponse[4+i*2+0]);
                        obj.setiLyfProtocolSettingsValue(dataResponse[4+i*2+1]);
                        settings.add(obj);
                    }
                    userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, settings);
                }
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_COMPONENT_SETTINGS:
            {
                // Nested counts are trusted only as far as the bounds checks allow. Components
                // reporting zero settings are left out, and a result is produced even when the
                // list is empty.
                int compCount = (count > 0) ? dataResponse[3] : 0;
                List<ProtocolComponentSetting> compSettings = new ArrayList<>();
                int index = 4;
                for (int i = 0; i < compCount; i++) {
                    if (index + 2 > dataResponse.length)
                        break;
                    ProtocolComponentSetting psc = new ProtocolComponentSetting();
                    psc.setComponentNumber(dataResponse[index+0]);
                    int nSettingsComp = dataResponse[index+1];
                    index +=2;
                    for (int j = 0; j < nSettingsComp; j++) {
                        if (index + 2 > dataResponse.length)
                            break;
                        ProtocolSetting comp = new ProtocolSetting();
                        comp.setiLyfProtocolSettingsType(dataResponse[index+0]);
                        comp.setiLyfProtocolSettingsValue(dataResponse[index+1]);
                        index+=2;
                        psc.getProtocolComponentsSettings().add(comp);
                    }
                    if (nSettingsComp != 0)
                        compSettings.add(psc);
                }
                userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, compSettings);
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_ACCESS_LIST:
            {
                List<Integer> users  = new ArrayList<>();
                // User ids are four big-endian bytes each; the loop stops when fewer than four
                // bytes remain.
                int user_count = (count > 0) ? dataResponse[3] : 0;
                for (int i = 0; i < user_count; i++) {
                    if (4 + (i * 4) + 4 > dataResponse.length)
                        break;
                    byte[] userIdBytes = new byte[4];
                    System.arraycopy(dataResponse, 4 + (i * 4), userIdBytes, 0, 4);
                    ByteBuffer wrapped = ByteBuffer.wrap(userIdBytes);
                    users.add(wrapped.getInt());
                }
                userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, users);
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_LOG_RECORDS:
            {
                boolean data = false;
                if (count > 2)
                    data = true;
                // The record count is read from byte 4. Each record is 5 bytes: code, a byte
                // packing component and operator, a 2-byte time delta low byte first, and one data
                // byte. Delta bytes 0x10, 0x02 give 528.
                int index = 4;
                int recordCount = data ? dataResponse[index] : 0;
                List<LogRecordInfo> records = new ArrayList<>();
                index++;
                if (data) {
                    for (int i = 0; i < recordCount; i++) {
                        if (index + 5 > dataResponse.length)
                            break;
                        LogRecordInfo logRecordInfo = new LogRecordInfo();
                        logRecordInfo.setiLyfRecordCode((int) dataResponse[index + 0]);
                        logRecordInfo.setiLyfComponent(dataResponse[index + 1] & DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_RECORD_COMPONENT);
                        logRecordInfo.setiLyfOperator((dataResponse[index + 1] & DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_MASK_LOG_RECORDS_RECORD_OPERATOR) >> DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SHIFT_LOG_RECORDS_RECORD_OPERATOR);
                        logRecordInfo.setiLyfTimeDelta((dataResponse[index + 2] & 0xFF) | ((dataResponse[index + 2 + 1] & 0xFF) << 8));
                        logRecordInfo.setiLyfData((int) dataResponse[index + 4]);

                        records.add(logRecordInfo);
                        index += 5;
                    }
                }
                userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, records);
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_RULE:
            {
                // ruleData[0] stays 0xFF when the length byte is below 1. Otherwise byte 3 gives
                // the enabled state, and an enabled rule with at least three payload bytes adds
                // its number and trigger type.
                if (count > 0) {
                    byte[] ruleData = new byte[3];
                    ruleData[0] = (byte) 0xFF;
                    if (dataResponse[1] >= 1) {
                        ruleData[0] = dataResponse[3];                      //RULE ENABLED or DISABLED
                        if (ruleData[0] > 0 && count > 2) {
                            ruleData[1] = dataResponse[4];                  //Rule number
                            ruleData[2] = dataResponse[5];                  //trigger type
                        }
                    }
                    userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, ruleData);
                }
                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_IDENTIFY:
            {
                if (count < 1)
                    break;
                // Byte 3 is a status, and byte 1 minus one is the number of component bytes that
                // follow from byte 4.
                int statusIndentify = dataResponse[3];
                int compIdentify = dataResponse[1]-1;
                List<ProtocolComponentSetting> compSettingsIdentify = new ArrayList<>();
                List<Component> comps = null;
                if (protocolCommand != null) {
                    comps = protocolCommand.getiLyfDevice().getDeviceComponents();
                }
                for (int i = 0; i < compIdentify && i + 4 < dataResponse.length; i++) {
                    ProtocolComponentSetting psc = new ProtocolComponentSetting();
                    psc.setComponentNumber(i);
                    int nSettingsIdentify = 3;//Componet Settings
                    // Each component byte unpacks into three settings, of types 0, 1 and 2,
                    // through the matching shift and mask pairs for toggle, lock and intensity.
                    int[] shiftArray = new int[]{DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_TOGGLE_SHIFT, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_LOCK_SHIFT, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_INTENSITY_SHIFT};
                    int[] maskArray = new int[]{DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_TOGGLE_MASK, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_LOCK_MASK, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_INTENSITY_MASK};
                    for (int j = 0; j < nSettingsIdentify; j++) {
                        ProtocolSetting comp = new ProtocolSetting();
                        if (comps != null && comps.size() > i) {
                            comp.setComponentId((int) comps.get(i).getId());
                        }
                        if (protocolCommand != null) {
                            comp.setDeviceId(protocolCommand.getiLyfDeviceHash());
                        } else {
                            if ((deviceNumber & 0xFFFF0000) != 0) {
                                comp.setDeviceId(deviceNumber);
                            }
                        }
                        comp.setiLyfProtocolSettingsType(j);
                        comp.setiLyfProtocolSettingsValue((dataResponse[i+4] >> shiftArray[j]) & maskArray[j]);
                        psc.getProtocolComponentsSettings().add(comp);
                    }
                    compSettingsIdentify.add(psc);
                }
                // The result list always holds the status first and includes the component
                // settings only when at least one component byte was present.
                List<Object> statusWitCompSettings = new ArrayList<>();
                statusWitCompSettings.add(statusIndentify);
                if (compSettingsIdentify.size() > 0) {
                    statusWitCompSettings.add(compSettingsIdentify);
                }
                userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, statusWitCompSettings);

                break;
            }
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_FRAME_BIT_MAP:
            {
                if (count < 1)
                    break;
                int bitCount = 0;
                int byteCount = 0;
                boolean good = true;
                String devCmd = null;

                // Acknowledgement bits refer to the main command's frames whenever this command
                // has one.
                if (protocolCommand.getiLyfMainCommand() != null) {
                    protocolCommand = protocolCommand.getiLyfMainCommand();
                }

                byte[] cmd = protocolCommand.getiLyfCommand();
                // One frame per five payload bytes, rounded up; cmd[1] = 12 gives 3 frames, so
                // bits 0 to 2 of byte 4 must be set. Full bitmap bytes must read 0xFF before the
                // remaining bits are checked.
                bitCount = cmd[1] / 5;
                if (cmd[1] % 5 != 0)
                    bitCount += 1;

                byteCount = bitCount / 8;
                for (int i = 0; i < byteCount; i++) {
                    if (i + 4 >= dataResponse.length || (dataResponse[i + 4] & 0xFF) != 0xFF)
                        good = false;
                }
                if (good) {
                    bitCount = bitCount % 8;
                    if (bitCount != 0) {
                        for (int b = 0; b < bitCount; b++) {
                            if (byteCount + 4 >= dataResponse.length || (dataResponse[byteCount + 4] & (1 << b)) == 0) {
                                good =false;
                                break;
                            }
                        }
                    }
                }

                // A missing frame bit yields the error string as the result, which still counts as
                // a finished command and clears it below.
                if (!good) {
                    userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                    userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, "iLyfCommunicationError");
                } else {
                    // Byte 3 names the acknowledged request; each listed value maps to the name
                    // returned as data, and any other value leaves userInfo empty.
                    switch (dataResponse[3]) {
                        case 0x41: {
                            devCmd = "iLyfSetDeviceDescriptorCommand";
                            break;
                        }
                        case 0x42: {
                            devCmd = "iLyfSetDeviceSettingsCommand";
                            break;
                        }
                        case 0x43: {
                            devCmd = "iLyfSetComponentSettingsCommand";
                            // For a local device, an acknowledged component-settings request is
                            // also reported to remote users through xmppInstance.
                            if (protocolCommand.getiLyfDevice().getRemoteGateway() == null && xmppInstance != null) {
                                xmppInstance.sendCompSettingsUpdate(protocolCommand.getiLyfDeviceHash(), protocolCommand.getiLyfCommand(), protocolCommand.getiLyfUid());
                            }
                            break;
                        }
                        case 0x45: {
                            devCmd = "iLyfSetAccessListCommand";
                            break;
                        }
                        case 0x46: {
                            devCmd = "iLyfSetClearLogRecords";
                            break;
                        }
                        case 0x48: {
                            devCmd = "iLyfSetRule";
                            break;
                        }
                        case 0x51: {
                            devCmd = "iLyfSetManagerPasscodeCommand";
                            break;
                        }
                    }
                    if (devCmd != null) {
                        userInfo.put(ILYF_RESPONSE_DEVICE_NUMBER, deviceNumber);
                        userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_CODE, iLyfProtocolCode);
                        userInfo.put(ILYF_RESPONSE_DEVICE_RESPONSE_DATA, devCmd);
                    }
                }
                break;
            }
        }


        /*Purge received data from the buffer - Command is finished*/
        if (!userInfo.isEmpty()) {
            if (protocolCommand != null) {
                /*Remote complete criteria*/
                if (protocolCommand.getiLyfDevice().getRemoteGateway() != null) {
                    // For a remote device, an identify reply whose byte 3 is 2 keeps the command
                    // pending; every other result clears it. Local commands are cleared on any
                    // result.
                    if ((iLyfProtocolCode != DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_IDENTIFY) ||
                            ((dataResponse[3] & 0xFF) != 2)) {
                        clearPendingCommands(deviceNumber);
                    }
                } else {
                    /*BLE finish criteria*/
                    clearPendingCommands(deviceNumber);
                }
            }
        } else {
            /*ack for command. incomplete command.wait for response*/
            if (protocolCommand != null && deviceNumber != 0) {
                // Reached only when the reply produced no result. For a bitmap reply, that means
                // every frame bit was set but byte 3 was not one of the listed codes, or there was
                // no payload.
                if (iLyfProtocolCode == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_FRAME_BIT_MAP) {
                    handleFrameBitMap(protocolCommand, dataResponse);
                }
            }
        }
        return userInfo;
    }

    /*
    ** Function to parse frame ack bit field.
    */

    private void handleFrameBitMap(ProtocolCommand protocolCommand, byte[] dataResponse) {

        // Frame n maps to bit n % 8 of byte 4 + n / 8, so the ninth frame is bit 0 of byte 5. Bits
        // beyond the received bytes count as missing.
        boolean fireCmdAgain = false;
        int index = 0;

        if (protocolCommand.getiLyfMainCommand() != null) {
            protocolCommand = protocolCommand.getiLyfMainCommand();
        }

        byte[] cmd = protocolCommand.getiLyfCommand();

        // Byte 3 must match the stored code with the 0x20 flag cleared, since sendCommand set that
        // flag on the stored command.
        if (dataResponse.length < 4 || dataResponse[3] != (cmd[2] & ~0x20))
            return;

        for (ProtocolFrame frame : protocolCommand.getiLyfFrames()) {

                int rIndex = (index/8+4 < dataResponse.length) ? (dataResponse[index/8+4] & 0x00FF) : 0;
                // An unacknowledged frame goes back to NOT_SENT with one more retry, but it is
                // resent only when the command is already waiting for a response.
                if ((rIndex & (1 << (index%8))) == 0) {
                    frame.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT);
                    frame.setiLyfRetryCount(frame.getiLyfRetryCount() + 1);
                    int status = protocolCommand.getiLyfStatus();
                    if (status == ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_RESP) {
                        fireCmdAgain = true;
                    }
                } else {
                    frame.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_DEVICE_ACK);
                }
                index++;
            }
        if (fireCmdAgain) {
            protocolCommand.setiLyfStatus(ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_SENDING);
            // The command is stored again under its device number before the send loop restarts
            // from the first NOT_SENT frame.
            iLyfCommandDictionary.put(protocolCommand.getiLyfDeviceNumber(), protocolCommand);
            sendUnAckFrame(protocolCommand);
        }
    }
    //End: Command Parser


    //Start: Command Manager
    /*
**  Function to flush buffered response.
*/
    private void flushResponseBuffer(int deviceNumber) {
    }

    /*
    * Function to release command request.
    */

    private void releaseCmdRequest(int deviceNumber) {

        // Freeing the device first lets the queued request pass the busy check in sendCommand.
        iLyfCommandDictionary.remove(deviceNumber);

        if (iLyfCmdQ != null && iLyfCmdQ.size() > 0) {
            // The current user's queued request goes first; otherwise the request with the lowest
            // uid key is sent.
            int uid = ActivityDashboard.currentUserId;
            if (iLyfCmdQ.get(uid) == null)
                uid = iLyfCmdQ.keyAt(0);
            xmitData(uid);
        }
    }

    public void xmitData(final Integer uid) {

        // Runs on the main looper and reads the queue only when the task runs, so an entry removed
        // in the meantime sends nothing.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                final CommandParams p = iLyfCmdQ.get(uid);
                if (p != null) {
                    sendRemoteDataXmit(p.device, p.deviceHash, p.data, uid, p.user, xmppInstance);
                }
            }
        });
    }

    /*
** Function to send data command.
 */
    @Override
    public void sendRemoteDataXmit(Device device, int deviceHash, byte[] data, int uid, String user, XmppProtocol xp) {

        xmppInstance = xp;
        ProtocolCommand protocolCommand;
        // With the device free, the data goes straight to sendCommand and the uid's queue entry is
        // removed. The new command is then tagged with uid, device, hash and remote user so
        // parseResponse can forward its replies.
        if (iLyfCommandDictionary.get(device.getDeviceId()) == null) {
            sendCommand(device, data);
            iLyfCmdQ.remove(uid);
            protocolCommand = iLyfCommandDictionary.get(device.getDeviceId());
            if (protocolCommand != null) {
                protocolCommand.setiLyfUid(uid);
                protocolCommand.setiLyfDevice(device);
                protocolCommand.setiLyfDeviceHash(deviceHash);
                protocolCommand.setiLyfRemoteUser(user);
            }
        } else {
            // While the device is busy, the request is queued only if this uid has none, so an
            // existing entry wins and the newer data is dropped.
            if (iLyfCmdQ.get(uid) == null) {
                CommandParams p = new CommandParams();
                p.device = device;
                p.data = data;
                p.user = user;
                p.deviceHash = deviceHash;
                iLyfCmdQ.put(uid, p);
            }
        }
    }

    public void cancelCommand(int deviceNumber) {
        releaseCmdRequest(deviceNumber);
    }

    private void sendCommand(Device device, byte[] cmd)
    {
        int deviceNumber = device.getDeviceId();
        int uid = ActivityDashboard.currentUserId;

        // Remote sends need a ready xmppInstance; otherwise nothing is sent or recorded.
        if (device.getRemoteGateway() != null/*remote*/) {
            if (xmppInstance != null && xmppInstance.isReady()) {

                xmppInstance.sendDeviceProtocolBytes(cmd, device.getDeviceHash(), uid, device.getRemoteGateway());

                // Any earlier command for the hash is cleared first. The new one is recorded
                // without frames or retries and keyed by the hash, the same key
                // parseRemoteResponse uses.
                clearPendingCommands(device.getDeviceHash());
                ProtocolCommand protocolCommand = new ProtocolCommand();
                protocolCommand.setiLyfProtocolCode(cmd[2]);
                protocolCommand.setiLyfCommandSentTime(Calendar.getInstance().getTime());
                protocolCommand.setiLyfCommandTimeout(getCommandTimeoutValue(cmd[2]));
                protocolCommand.setiLyfStatus(ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_SENDING);
                // The code is stored unflagged and the command bytes get the 0x20 flag. Handling
                // of a later reply depends on this: handleFrameBitMap compares against the code
                // with the flag removed.
                cmd[2] |= 0x20;
                protocolCommand.setiLyfCommand(cmd);
                //Dont wait for ack
                protocolCommand.setiLyfStatus(ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_TRANSPORT_ACK);
                protocolCommand.setiLyfDevice(device);
                protocolCommand.setiLyfUid(uid);
                iLyfCommandDictionary.put(device.getDeviceHash(), protocolCommand);
            }
        } else {//local end point
            // Local sends need a connected BleService; otherwise the command is silently not sent.
            if (BleService.isConnected) {
                if (iLyfCommandDictionary.get(device.getDeviceId()) != null) {
                    ProtocolCommand pc = iLyfCommandDictionary.get(device.getDeviceId());
                    // While the device is busy, the request is parked only when this uid has
                    // nothing queued and the busy command belongs to another uid. Either way,
                    // nothing is sent now.
                    if ((iLyfCmdQ.get(uid) == null) && (pc.getiLyfUid() != uid)) {
                        CommandParams p = new CommandParams();
                        p.device = device;
                        p.data = cmd;
                        p.user = null;
                        p.deviceHash = device.getDeviceHash();
                        iLyfCmdQ.put(uid, p);
                    }
                    return;
                }
                ProtocolCommand protocolCommand = new ProtocolCommand();
                protocolCommand.setiLyfDeviceNumber(deviceNumber);
                protocolCommand.setiLyfProtocolCode(cmd[2]);
                protocolCommand.setiLyfCommandSentTime(Calendar.getInstance().getTime());
                protocolCommand.setiLyfCommandTimeout(getCommandTimeoutValue(cmd[2]));
                protocolCommand.setiLyfStatus(ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_SENDING);
                cmd[2] |= 0x20;
                protocolCommand.setiLyfCommand(cmd);
                protocolCommand.setiLyfDeviceHash(device.getDeviceHash());
                protocolCommand.setiLyfDevice(device);

                byte[] framehdr = new byte[3];
                framehdr[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE;
                // A zero-length command is sent as one frame, the whole three-byte command, with
                // the toggle bit in its length byte.
                if (cmd[1] == 0) {
                    ProtocolFrame frame = new ProtocolFrame();
                    frame.setiLyfRetryCount(0);
                    frame.setiLyfId(-1);
                    frame.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT);
                    cmd[1] &= ~0x80;
                    boolean oddEven = this.oddEven.get(deviceNumber);
                    if (oddEven) {
                        cmd[1] |= 0x80;
                    }
                    this.oddEven.put(deviceNumber, !oddEven);
                    frame.setiLyfFrame(cmd);
                    protocolCommand.getiLyfFrames().add(frame);
                }
                else {
                    // split the payload into frames of up to 5 bytes
                    for (int i = 0; i < cmd[1]; i+=5) {
                        ProtocolFrame frame = new ProtocolFrame();
                        frame.setiLyfRetryCount(0);
                        frame.setiLyfId(-1);
                        frame.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT);
                        if (i == 0) {
                            framehdr[1] = cmd[1];
                            framehdr[2] = cmd[2];
                        } else {
                            framehdr[1] -= 5;
                            framehdr[2] &= ~0x20;
                        }
                        // Bit 0x80 of each frame's length byte carries the alternating toggle, and
                        // the remaining-length value uses the low bits.
                        framehdr[1] &= ~0x80;
                        boolean oddEven = this.oddEven.get(deviceNumber);
                        if (oddEven) {
                            framehdr[1] |= 0x80;
                        }
                        this.oddEven.put(deviceNumber, !oddEven);

                        byte[] cmdData = framehdr;
                        int byteCount = 5;
                        if ((cmd[1] - i) < 5)
                            byteCount = cmd[1] - i;

                        if (byteCount > 0) {
                            byte[] cmdBody = Arrays.copyOfRange(protocolCommand.getiLyfCommand(), 3 + i, 3+ i + byteCount);
                            // Each frame gets a fresh array, so later changes to the shared
                            // framehdr do not alter frames already built.
                            byte[] cmdTemp = new byte[cmdData.length + cmdBody.length];
                            System.arraycopy(cmdData, 0, cmdTemp, 0, cmdData.length);
                            System.arraycopy(cmdBody, 0, cmdTemp, cmdData.length, cmdBody.length);
                            cmdData = cmdTemp;
                        }
                        frame.setiLyfFrame(cmdData);
                        protocolCommand.getiLyfFrames().add(frame);
                    }
                }
                LogInterface.createLogRecord(service, TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "DeviceInfoProtocol", "Outgoing Command : " + CommonUtils.bytesToHex(cmd));

                //Flush incoming queue
                flushResponseBuffer(deviceNumber);
                // The first frame is timed with the command's timeout, and then the send loop
                // starts.
                ProtocolFrame frame = protocolCommand.getiLyfFrames().get(0);
                frame.setiLyfFrameSentTime(Calendar.getInstance().getTime());
                frame.setiLyfFrameTimeout(getCommandTimeoutValue(protocolCommand.getiLyfProtocolCode()));
                sendUnAckFrame(protocolCommand);
                // Set after the first send, overriding the status sendUnAckFrame may have set.
                // Later loop runs move the command to WAITING_FOR_RESP once every frame is
                // exhausted.
                protocolCommand.setiLyfStatus(ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_TRANSPORT_ACK);
                iLyfCommandDictionary.put(deviceNumber, protocolCommand);
            }
        }
    }


    /**
     * Sends the first NOT_SENT frame and reschedules itself. A frame goes out FRAME_RETRY_COUNT
     * times, 120 ms apart, before the next one starts. A three-frame command takes 12 sends, and
     * the run at about 1440 ms finds no frame and sets WAITING_FOR_RESP.
     */
    private void sendUnAckFrame(final ProtocolCommand protocolCommand) {

        // A command with no device number is never transmitted from here.
        if (protocolCommand.getiLyfDeviceNumber() == 0) {
            return;
        }


        ProtocolFrame frame = getFrameToSend(protocolCommand);

        // With no frame left, or the chosen frame at its retry limit, the command waits for a
        // response and its timeout restarts.
        if (frame == null || (frame.getiLyfStatus() == ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_SENT) || (frame.getiLyfRetryCount() >= FRAME_RETRY_COUNT)) {
            protocolCommand.setiLyfStatus(ProtocolCommand.ILYF_PROTOCOL_COMMAND_STATUS_WAITING_FOR_RESP);
            protocolCommand.setiLyfCommandSentTime(Calendar.getInstance().getTime());
            protocolCommand.setiLyfCommandTimeout(getCommandTimeoutValue(protocolCommand.getiLyfProtocolCode()));
        } else {
            protocolCommand.setiLyfCommandSentTime(Calendar.getInstance().getTime());
            protocolCommand.setiLyfCommandTimeout(getCommandTimeoutValue(protocolCommand.getiLyfProtocolCode()));

            sendData(protocolCommand.getiLyfDeviceNumber(), frame.getiLyfFrame());
            frame.setiLyfRetryCount(frame.getiLyfRetryCount() + 1);

            if (frame.getiLyfRetryCount() >= FRAME_RETRY_COUNT)
                frame.setiLyfStatus(ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_SENT);

            // Only the latest handler and runnable are kept on the frame; stopFrameTxForCommand
            // uses them to cancel the pending run.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    sendUnAckFrame(protocolCommand);
                }
            };
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(runnable, FRAME_RETRY_INTERVAL);
            frame.setiLyfFrameRunnable(runnable);
            frame.setiLyfFrameHandler(handler);
        }
    }

    /**
     * Response timeout in milliseconds for each request code, looked up with the unflagged code.
     * Identify allows the longest wait at 12000 ms.
     */
    private int getCommandTimeoutValue(int protocolCode) {

        int commandTimeout = CONNECT_WAIT_TIME_MS;

        switch (protocolCode)
        {
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DESCRIPTOR:
                commandTimeout = 7000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_DEVICE_SETTINGS:
                commandTimeout = 5000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_COMPONENT_SETTINGS:
                commandTimeout = 2000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_VERSION:
                commandTimeout = 2000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DESCRIPTOR:
                commandTimeout = 7000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_STATUS:
                commandTimeout = 2000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_COMPONENT_SETTINGS:
                commandTimeout = 2000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_DEVICE_SETTINGS:
                commandTimeout = 3000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_GET_ACCESS_LIST:
                commandTimeout = 5000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_CLEAR_LOG_RECORDS:
                commandTimeout = 5000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_ACCESS_LIST:
                commandTimeout = 7000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_MANAGER_PASSCODE:
                commandTimeout = 7000;
                break;
            case DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_IDENTIFY:
                commandTimeout = 12000;
                break;
        }
        return commandTimeout;
    }

    /**
     * Frames are scanned in order, so the earliest unsent frame always goes first; null means none
     * remain.
     */
    private ProtocolFrame getFrameToSend(ProtocolCommand protocolCommand) {
        ProtocolFrame frame = null;

        for (ProtocolFrame pf : protocolCommand.getiLyfFrames()) {
            if (pf.getiLyfStatus() == ProtocolFrame.ILYF_PROTOCOL_FRAME_STATUS_NOT_SENT) {
                frame = pf;
                break;
            }
        }
        return frame;
    }

    private int sendData (int deviceId, byte[] data) {

        // Sends the bytes through the mesh library's DataModelApi.sendData with its last argument
        // false and returns its result.
        return DataModelApi.sendData(deviceId, data, false);
    }

    //End: Command Manager

    @Override
    public void setRemoteAccessInstance(XmppProtocol xp) {

        // Replaces the link used for remote sends and reply forwarding.
        xmppInstance = xp;

    }

    public void setServiceInstance(BleService service) {
        // Needed for logging and for loading a device's components in sendSetRuleCommand.
        this.service = service;
    }

}
