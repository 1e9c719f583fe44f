/*
 * Relays gateway traffic between the local Bluetooth service and peer gateways over XMPP chat,
 * where every message is a JSON object whose iLyfRemoteCode field names the action. Outgoing send
 * methods build that JSON, most of them only while isReady is true, and hand the string to
 * XmppAccess for one or more chat users. Incoming text enters through iLyfRemoteMessageHandler,
 * which parses it and dispatches to the matching received or handle method, several of which post
 * their work to the main looper before touching BleService. Two shared maps record registrations:
 * a remote must first register for device updates, or answer a gateway info request, before state
 * updates, settings pushes, resets or slide runner messages can be addressed to it. Device
 * protocol bytes, live-feed frames, images and user ids travel AES-encrypted with the stored user
 * password and hex-encoded.
 */
package com.evberen.cruze.protocol;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.CruzeTimer;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.MeshHandler;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.crypto;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One instance serves one BleService and holds all remote-gateway session state; a gateway in
 * static mode answers requests about its own devices, while a non-static one asks peers and
 * consumes their responses, and the same object plays whichever role the preference selects per
 * message.
 */
public class XmppProtocol {
    /**
     * Tag passed to LogInterface when this class writes log records.
     */
    public static final String TAG = "Remote";

    /**
     * Held weakly so this object does not keep the service alive; get() returns null once the
     * service is collected, which is why callers test it before use.
     */
    public final WeakReference<BleService> service;
    /**
     * Transport wrapper that owns the XMPP connection, the list of available chat users and
     * display names; it is given this instance at construction.
     */
    private XmppAccess xAccess;
    /**
     * Database access used for component lists, saved component settings and log records.
     */
    private ILyfDataSource dataSource;
    /**
     * Shared protocol helper that forwards remote bytes to local devices and parses bytes coming
     * back from remote ones.
     */
    private DeviceInfoProtocol deviceInfo;
    /**
     * Chat users that asked this gateway for a live feed; copy-on-write so the loop in
     * sendLiveFeedBytes iterates a snapshot even if the list is cleared or changed meanwhile.
     */
    private List<String> liveFeedRequesUsers;
    /**
     * On the requesting side, re-sends the start request so the remote keeps streaming; created
     * lazily in sendLiveFeedControl.
     */
    CruzeTimer liveFeedListenerTimer;
    TimerTask liveFeedListenerTimerTask;
    /**
     * On the streaming side, expires live-feed requests that are not renewed; created lazily in
     * recievedLiveFeedControl.
     */
    CruzeTimer liveFeedGeneratorTimer;
    TimerTask liveFeedGeneratorTimerTask;


    /**
     * Filled by recievedRegisterRemoteDeviceStatusUpdateCommandFromUser and read by
     * sendDeviceStateUpdate and sendCompSettingsUpdate to decide which remote ids hear about a
     * device; each list holds a given id at most once.
     */
    private HashMap<String, ArrayList<Integer>> iLyfXMPPstateUpdateMap = new HashMap<>(); // Dictionary: Keys are Device ID's
    // Values are Arrays of integers representing Remote Gateway ID's.

    private SparseArray<String> iLyfXMPPRemoteIdMap = new SparseArray<> (); // Key is just an integer. Value is the xmmp user identifier
    // The xmppJid is stored as a value
    private boolean isReady = false;

    /**
     * Indexed by setting type 0, 1 and 2 (toggle, lock, intensity); with mask it tells
     * settingToCompactProtocolSettingByte where each value sits inside one compact byte.
     */
    private static final byte[] shift = { DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_TOGGLE_SHIFT, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_LOCK_SHIFT, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_INTENSITY_SHIFT };
    /**
     * Width mask for each setting type, applied to the value before it is shifted into place.
     */
    private static final byte[] mask = { DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_TOGGLE_MASK, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_LOCK_MASK, DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_COMPACT_INTENSITY_MASK };

    /**
     * The weak service reference is set first because ILyfDataSource is built from service.get();
     * readiness starts false until a user list or connection update arrives.
     */
    public XmppProtocol(BleService bleService){
        service =  new WeakReference<> (bleService);
        isReady = false;
        deviceInfo = DeviceInfoProtocolImpl.INSTANCE;
        xAccess = new XmppAccess(this);
        dataSource = new ILyfDataSource(service.get());
        liveFeedRequesUsers = new CopyOnWriteArrayList<>();
    }

    /**
     * Credentials go straight to the transport; readiness is set later by the user list or
     * connection status callbacks, not here.
     */
    public void xmppConnect(String usr, String password) {
        xAccess.xmppConnect(usr, password);
    }

    /**
     * Readiness is cleared before the transport disconnects so no send method builds a message
     * mid-shutdown, then the UI-facing status broadcast is fired.
     */
    public void xmppDisconnect() {
        isReady = false;
        xAccess.xmppDisconnect();
        if (service.get()!= null) {
            service.get().broadcastGatewayStatusUpdate(true);
        }
    }

    /**
     * Returns null, not an empty list, while not connected or no peer is online, so callers must
     * distinguish the two.
     */
    public List<String> getRemoteGateways() {
        if (xAccess == null || !isReady) {
            return null;
        }
        return xAccess.getXmppAvailableUserList();
    }

    /**
     * Unlike getRemoteGateways this ignores readiness and always returns a list, empty when the
     * transport reports no users, in the same order as the user list.
     */
    public List<String> getRemoteGatewayDisplayNames() {
        List<String> dispNames = new ArrayList<>();
        List<String> users = xAccess.getXmppAvailableUserList();
        if (users != null) {
            for (String user : users) {
                dispNames.add(xAccess.getXmppUserDisplayName(user));
            }
            return dispNames;
        }
        return dispNames;
    }

    /**
     * Every device reached through a remote gateway is marked offline first; each peer is then
     * asked for its devices, and only those it reports back through handleGetRemoteDevicesResponse
     * become available again.
     */
    public void findRemoteDevices() {
        if (xAccess == null || !isReady) {
            return;
        }
        ArrayList<String> users = xAccess.getXmppAvailableUserList();
        if (service.get() != null) {
            service.get().setStateOfflineForRemoteDevices();
        }
        for (String user: users) {
            sendGetRemoteDevicesCommandToUser(user);
        }
    }

    /**
     * Sends {"iLyfRemoteCode":"iLyfKeepAlive"}; the receiving handler does nothing with it beyond
     * accepting the message.
     */
    public void sendKeepAliveMessageToUser(String user) {
        if (xAccess == null || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfKeepAlive");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Asks one peer for its local devices; the peer answers with an iLyfGetRemoteDevicesResponse
     * handled in iLyfRemoteMessageHandler.
     */
    public void sendGetRemoteDevicesCommandToUser(String user) {
        if (xAccess == null || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteDevices");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }


    /**
     * Builds a fresh JSON object per user and sends it to every available chat user; the value is
     * stored as a number property and may be null.
     */
    public void broadcastRemoteBluetoothEvent(String broadcastCode, String deviceId, Integer value) {
        if (xAccess == null || !isReady) {
            return;
        }

        ArrayList<String> users = xAccess.getXmppAvailableUserList();
        for (String user: users) {
            JsonObject dict = new JsonObject();
            try {
                dict.addProperty("iLyfRemoteCode", "iLyfBroadcastRemoteGatewayEvent");
                dict.addProperty("iLyfBroadcastCode", broadcastCode);
                dict.addProperty("iLyfRemoteDeviceId", deviceId);
                dict.addProperty("iLyfBroadcastValue", value);
            } catch (JsonIOException e) {
                e.printStackTrace();
            }
            xAccess.xmppSendMessage(user, dict.toString());
        }
    }

    /**
     * Static-side answer to a device query: only devices that are not offline and are local (no
     * remote gateway) are reported, so gateways never relay devices they reach through another
     * gateway.
     */
    public void recievedGetRemoteDevicesCommandFromUser(String user) {
        ArrayList<String> availableDevices = new ArrayList<>();
        ArrayList<Integer> statusList = new ArrayList<>();
        ArrayList<String> bridgeList = new ArrayList<>();

        if (service.get()!= null) {
            for (Device dev : service.get().devices) {
                if ((dev.getState() != Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber()) && (dev.getRemoteGateway() == null)) {
                    // When the Bluetooth side is not connected nothing is reported, and each local
                    // non-offline device that is not in the connected state is forced offline
                    // instead; the response is then sent with empty lists.
                    if (BleService.isConnected) {
                        availableDevices.add(dev.getUUID());
                        statusList.add(dev.getState());
                    } else {
                        if (dev.getState() != Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()) {
                            dev.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
                        }
                    }
                }
            }
            LogInterface.createLogRecord( service.get(), TAG, Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "xmppProtocol:recievedGetRemoteDevicesCommandFromUser ", "sending devices " + availableDevices + " status " + statusList);
            // The device and status lists are built in step, so index i of both describes the same
            // device.
            sendGetRemoteDevicesResponse(availableDevices, statusList,  user);
        }
    }

    /**
     * The two arrays go out index-aligned, matching the order of the input lists; an empty device
     * list still produces a response.
     */
    public void sendGetRemoteDevicesResponse(ArrayList<String> devices, ArrayList<Integer> statusList, String user) {
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteDevicesResponse");
            JsonArray jsonDeviceUUIDs = new JsonArray();
            for (String s:devices) {
                JsonPrimitive element = new JsonPrimitive(s);
                jsonDeviceUUIDs.add(element);
            }
            dict.add("iLyfRemoteDeviceList",jsonDeviceUUIDs );

            boolean isStreamingSupported = false;
            if (service.get() != null) {
                // Streaming is offered only when this gateway is in static mode and video
                // streaming is enabled; if the service is gone the flag stays false.
                if(service.get().preferences.isGatewayModeStatic(service.get()) &&
                        service.get().preferences.isVideoStreamEnabled(service.get())) {
                    isStreamingSupported = true;
                }
                else {
                    isStreamingSupported = false;
                }
            }
            dict.addProperty("iLyfRemoteStreamingSupport", isStreamingSupported);

            JsonArray jsonDeviceStateList = new JsonArray();
            for (Integer i:statusList) {
                JsonPrimitive element = new JsonPrimitive(i);
                jsonDeviceStateList.add(element);
            }
            dict.add("iLyfRemoteStatusList", jsonDeviceStateList);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Requesting-side handling of a device list: the streaming capability is reported on the
     * calling thread at once, then the device list is handed over on the main thread.
     */
    public void handleGetRemoteDevicesResponse(final ArrayList<String> deviceIds, final ArrayList<Integer> statusList,
                                               boolean isStreamingCapable, final String user) {

        if (service.get() != null) {
            service.get().receivedLiveFeedCapabilityResponseFromNetwork(isStreamingCapable ? 1 : 0);
        }
        // Call from the main thread
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable(){
            @Override
            public void run() {
                if( service.get()!= null) {
                    // The service learns the devices before registration is sent, and registration
                    // is skipped for an empty list so the peer stores no entry for this user.
                    service.get().newRemoteGatewayDevices(user, deviceIds, statusList);
                }

                if (deviceIds.size() > 0) {
                    sendRegisterRemoteDeviceStatusUpdateCommandToUser(user, deviceIds);
                }
            }
        });
    }

    /**
     * Registers this user for state updates of the listed devices; the encrypted current user id
     * lets the peer map that id to this chat user.
     */
    public void sendRegisterRemoteDeviceStatusUpdateCommandToUser(String user, ArrayList<String> deviceIds) {
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfRegisterRemoteDeviceStateUpdate");
            JsonArray jsonDeviceUUIDs = new JsonArray();
            for (String s:deviceIds) {
                JsonPrimitive element = new JsonPrimitive(s);
                jsonDeviceUUIDs.add(element);
            }
            dict.add("iLyfRemoteDeviceIds",jsonDeviceUUIDs );

            String accessCode = service.get().preferences.getUserPassword(service.get());
            // encryptUID turns the id into four big-endian bytes, encrypts them with the password
            // and hex-encodes the result.
            String uidStr = encryptUID(ActivityDashboard.currentUserId, accessCode);
            dict.addProperty("iLyfRUId", uidStr);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Static-side registration; null user or device list is ignored. Example: id 7 registering
     * ["A","B"] then ["A"] again leaves A→[7] and B→[7], because an id already in a device's list
     * is not added twice.
     */
    public void recievedRegisterRemoteDeviceStatusUpdateCommandFromUser (String user, int uid, ArrayList<String> deviceIds) {
        if((deviceIds == null) || (user == null)) {
            return;
        }
        // Records or replaces which chat user answers for this id, so later sends keyed by id
        // reach the newest sender.
        iLyfXMPPRemoteIdMap.put(uid, user);

        for(String devId : deviceIds) {
            ArrayList<Integer> uids = iLyfXMPPstateUpdateMap.get(devId);
            if (uids == null) {
                uids = new ArrayList<>();
            }

            // The put is what stores a freshly created list; an existing list is already changed
            // in place.
            if(!uids.contains(uid)){
                uids.add(uid);
                iLyfXMPPstateUpdateMap.put(devId, uids);
            }
        }
    }

    /**
     * Asks the peer owning the device to associate it; the result comes back as an
     * iLyfRemoteDeviceStateUpdate.
     */
    public void sendConnectDeviceCommandToUser(String user, String deviceId) {
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfConnectRemoteDevice");
            dict.addProperty("iLyfRemoteDeviceId", deviceId);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Static-side handling of a remote connect request. Unknown devices are ignored silently.
     */
    public void recievedConnectDeviceCommandFromUser(String user, String deviceId) {
        Device dev = service.get().getDeviceFromDeviceId(deviceId);

        if (dev == null) {
            return;
        }

        // We don't handle remote Gateway extending the Gateway network
        if (dev.getRemoteGateway() != null) {
            return;
        }

        // An already associated device gets an immediate CONNECTED update; otherwise association
        // is started and no reply is sent from here.
        if (dev.isAssociated()) {
            // If the devcie is associated, we just need to send back a connect
            sendDeviceStateUpdate(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber(), deviceId);
        }
        else {
            service.get().associateDevice(dev);
        }
    }


    /**
     * Asks the peer owning the device to disassociate it; the outcome arrives as a state update.
     */
    public void sendDisconnectDeviceCommandToUser(String user, String deviceId) {
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfDisconnectRemoteDevice");
            dict.addProperty("iLyfRemoteDeviceId", deviceId);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Mirror of the connect handler: associated local devices are disassociated, and a device
     * already not associated gets an immediate DISCONNECTED update so the requester does not wait.
     */
    public void recievedDisconnectDeviceCommandFromUser(String user, String deviceId) {
        Device dev = service.get().getDeviceFromDeviceId(deviceId);

        if (dev == null) {
            return;
        }

        // We don't handle remote Gateway extending the Gateway network
        if (dev.getRemoteGateway() != null) {
            return;
        }

        if (dev.isAssociated()) {
            if (service.get() != null) {
                service.get().disassociateDevice(dev);
            }
        }
        else {
            sendDeviceStateUpdate(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber(), deviceId);
        }
    }

    /**
     * The message is built on the calling thread but sent from the main thread to every id
     * registered for the device; a device with no registrations sends nothing.
     */
    public void sendDeviceStateUpdate(final Integer state, final String deviceId) {
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfRemoteDeviceStateUpdate");
            dict.addProperty("iLyfRemoteDeviceId", deviceId);
            dict.addProperty("iLyfRemoteDeviceState", state);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        final JsonObject fDict = dict;
        // Call from the main thread
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable(){
            @Override
            public void run() {
                // Readiness is checked again inside the runnable because the connection can drop
                // between posting and running.
                if (xAccess != null && isReady) {
                    ArrayList<Integer> uids = iLyfXMPPstateUpdateMap.get(deviceId);
                    if (uids != null) {
                        for (Integer uid : uids) {
                            String user = iLyfXMPPRemoteIdMap.get(uid);
                            xAccess.xmppSendMessage(user, fDict.toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * Requesting-side update from a peer, applied on the main thread; the user argument is not
     * used for the lookup.
     */
    public void handleDeviceStateUpdate(final int state, final String deviceId, final String user){
        // Call from the main thread
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable(){
            @Override
            public void run() {
                Device device = service.get().getDeviceFromDeviceId(deviceId);

                // Only devices reached through a remote gateway are updated here
                if (device != null && device.getRemoteGateway() != null) {
                    if( service.get() != null) {
                        service.get().deviceStateUpdate(deviceId, state);
                    }
                }
            }
        });
    }

    /**
     * Pass-through to xmitProtocolBytes with the same arguments.
     */
    public void sendDeviceProtocolBytes(byte[] bytes, int deviceHash, int uid, String user) {
        xmitProtocolBytes(bytes, deviceHash, uid, user);
    }

    /**
     * ByteBuffer writes big-endian, so for uid 5 the plaintext is 00 00 00 05; the cipher is
     * hex-encoded, two characters per byte, and getUIDfromEncryptedString reverses every step.
     */
    private String encryptUID(int uid, String key) {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(uid);
        byte[] uidBytes = buffer.array();
        byte[] uidCipher = crypto.encryptWithAESKey(uidBytes, key);
        return CommonUtils.bytesToHex(uidCipher);
    }

    /**
     * Sends device protocol bytes to one chat user, with both the bytes and the uid encrypted
     * using the stored password.
     */
    public void xmitProtocolBytes(byte[] bytes, int deviceHash, int uid, String user) {
        if ((xAccess == null) || (!isReady)) {
            return;
        }

        String accessCode = "";
        if (service.get() != null) {
            accessCode = service.get().preferences.getUserPassword(service.get());
        }

        String uidStr = encryptUID(uid, accessCode);

        // A null user means there is nobody to address, so nothing is sent even though the uid was
        // already encrypted.
        if (user != null) {
            byte[] cipher = crypto.encryptWithAESKey(bytes, accessCode);
            String cipherStr = CommonUtils.bytesToHex(cipher);

            try {
                JsonObject dict = new JsonObject();
                dict.addProperty("iLyfRemoteCode", "iLyfRemoteDeviceProtocolBytes");
                dict.addProperty("iLyfRemoteDeviceStreamBytes", cipherStr);
                dict.addProperty("iLyfRemoteDeviceHash", deviceHash);
                dict.addProperty("iLyfRUId", uidStr);
                xAccess.xmppSendMessage(user, dict.toString());
            } catch (JsonIOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entry point for device bytes from a peer. Either decryption throwing an exception leaves its
     * result null, and then the whole message is dropped; the uid is read from the first four
     * decrypted bytes, big-endian.
     */
    public void recievedDeviceProtocolBytes(byte[] cipherBytes, String user, int deviceHash, byte[] cipherUid) {
        String accessCode = service.get().preferences.getUserPassword(service.get());
        byte[] data = null;
        byte[] uidData = null;

        try {
            data = crypto.decryptWithAESKey(cipherBytes, accessCode);
        }catch(Exception e){
            // do nothing
        }

        try {
            uidData = crypto.decryptWithAESKey(cipherUid, accessCode);
        } catch(Exception e){
            // do nothing
        }

        if ((data == null) || (uidData == null)) {
            return;
        }

        ByteBuffer wrapped = ByteBuffer.wrap(uidData);
        int uid = wrapped.getInt();

        List<Device> devices = new ArrayList<>();
        if (service.get() != null) {
            devices = service.get().devices;
        }

        // Only the first device whose hash matches is handled, because of the break at the end of
        // the match.
        for(final Device device : devices){
            if (device.getDeviceHash() == deviceHash) {
                // Found the device ! Now let's handle the data
                final Device fDevice = device;
                final byte[] fData = data;

                // We don't handle remote Gateway extending the Gateway network
                if(device.getRemoteGateway() == null) {

                    // We allow component settings update by remote gateway, but nothing else.
                    if(data[0] == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE && !(device.getState() != Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber())) {
                        final String fUser = user;
                        final int fUid = uid;
                        // Call from the main thread
                        Handler h = new Handler(Looper.getMainLooper());
                        final XmppProtocol protocol = this;

                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                // This creates user settings objects and persists them
                                updateCompSettingsFromRemoteCommand(fDevice, fData);

                                deviceInfo.sendRemoteDataXmit(fDevice, fDevice.getDeviceHash(), fData, fUid, fUser, protocol);
                            }
                        });
                    }
                }

                else {
                    // Bytes for a device behind a remote gateway are accepted only when addressed
                    // to the current user id or to -1, which sendCompSettingsUpdate uses so a
                    // settings push reaches every registered viewer.
                    if ((uid == ActivityDashboard.currentUserId) || (uid == -1)){

                        // Call from the main thread
                        Handler h = new Handler(Looper.getMainLooper());
                        final XmppProtocol protocol = this;

                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                if (service.get() != null) {
                                    // The parsed result goes to the mesh handler keyed by device
                                    // hash, on the main thread.
                                    Map<String, Object> userInfo = deviceInfo.parseRemoteResponse(fDevice, fData, protocol);
                                    MeshHandler mh = (MeshHandler) service.get().getMeshHandler();
                                    mh.notifyUpperLayers(userInfo, fDevice.getDeviceHash());
                                }
                            }
                        });
                    }
                }
                break;
            }
        }
        return;
    }

    /**
     * Requesting-side live-feed control sent to every available user. Control 1 starts or renews
     * the feed and schedules itself to repeat; any other value cancels the renewal timer.
     */
    public void sendLiveFeedControl(int control) {
        if (xAccess == null  || !isReady) {
            return;
        }
        if (liveFeedListenerTimer == null) {
            liveFeedListenerTimer = new CruzeTimer();
        }

        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfRemoteLiveFeedControl");
            dict.addProperty("iLyfControl", control);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        if(control == 1){
            liveFeedListenerTimerTask = new TimerTask() {
                @Override
                public void run() {
                    sendLiveFeedControl(1);
                }
            };
            // The renewal runs with 25, shorter than the 60 the streaming side waits before
            // dropping a requester, so renewals arrive before the stream stops.
            liveFeedListenerTimer.startCruzeTimer(liveFeedListenerTimerTask, 25);
        }
        else{
            if(liveFeedListenerTimer.isActive()) {
                liveFeedListenerTimer.cancelCruzeTimer();
            }
        }

        List<String> users = xAccess.getXmppAvailableUserList();
        for (String user: users) {
            xAccess.xmppSendMessage(user, dict.toString());
        }
    }

    /**
     * Streaming-side reply to every available user; -1 tells requesters streaming is not
     * available, and recievedLiveFeedControlResponse stops renewing on it.
     */
    public void sendLiveFeedControlResponse(int response) {
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfRemoteLiveFeedControlResponse");
            dict.addProperty("iLyfControlResponse", response);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        List<String> users = xAccess.getXmppAvailableUserList();
        for (String user: users) {
            xAccess.xmppSendMessage(user, dict.toString());
        }
    }

    /**
     * Static-side answer to a gateway info request; the encrypted current user id lets the
     * requester store which chat user serves that id.
     */
    public void sendRemoteGatewayInfo(String name, List<String> bridges, int level) {
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteGatewayInfoResponse");
            String accessCode = service.get().preferences.getUserPassword(service.get());
            String uidStr = encryptUID(ActivityDashboard.currentUserId, accessCode);
            dict.addProperty("iLyfRUId", uidStr);
            dict.addProperty("iLyfName", name);
            dict.addProperty("iLyfBatteryLevel", level);

            JsonArray jsonDeviceBridgeNames = new JsonArray();
            for (String bridge:bridges) {
                JsonPrimitive element = new JsonPrimitive(bridge);
                jsonDeviceBridgeNames.add(element);
            }
            dict.add("iLyfRemoteBridgeList",jsonDeviceBridgeNames );
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        List<String> users = xAccess.getXmppAvailableUserList();
        for (String user: users) {
            xAccess.xmppSendMessage(user, dict.toString());
        }
    }

    /**
     * gid is the target gateway's user id; it is encrypted into the message and also used on the
     * main thread to look up the chat user to send to.
     */
    public void sendSlideRunnerImage(final int gid, String name, byte[] data) {
        if ((xAccess == null  || !isReady)) {
            return;
        }

        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfSendRemoteSlideRunnerImage");

            String accessCode = service.get().preferences.getUserPassword(service.get());
            String uidStr = encryptUID(gid, accessCode);
            dict.addProperty("iLyfRUId", uidStr);

            dict.addProperty("iLyfSlideRunnerImageName", name);

            // The image is encrypted whole and hex-encoded, so the string is twice the cipher
            // length.
            byte[] cipher = crypto.encryptWithAESKey(data, accessCode);
            String cipherStr = CommonUtils.bytesToHex(cipher);

            dict.addProperty("iLyfSlideRunnerImageBytes", cipherStr);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        final JsonObject fDict = dict;
        // Call from the main thread
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable(){
            @Override
            public void run() {
                String user = iLyfXMPPRemoteIdMap.get(gid);
                xAccess.xmppSendMessage(user, fDict.toString());
            }
        });
    }

    /**
     * Only -1 cancels renewal; other responses leave the timer running.
     */
    public void recievedLiveFeedControlResponse(String user, int resp) {
        if(resp == -1) {
            if (liveFeedListenerTimer.isActive()) {
                liveFeedListenerTimer.cancelCruzeTimer();
            }
        }
    }

    /**
     * Streaming-side handling. Example: A sends 1 while the timer is idle, so the service gets 1;
     * B sends 1 while active, not forwarded; A sends 0 with B left, nothing; B sends 0, list
     * empty, timer cancelled and the service gets 0.
     */
    public void recievedLiveFeedControl(String user, int control) {
        if(service.get()!=null) {
            if((service.get().preferences.isGatewayModeStatic(service.get()))&&
                    (service.get().preferences.isVideoStreamEnabled(service.get()))) {
                if (liveFeedGeneratorTimer == null) {
                    liveFeedGeneratorTimer = new CruzeTimer();
                }

                boolean sendAhead = false;

                if(control == 1) {
                    if(!liveFeedGeneratorTimer.isActive()) {
                        sendAhead = true;
                    }
                    // If no renewal comes within 60 the task forgets every requester and tells the
                    // service to stop with 0.
                    liveFeedGeneratorTimerTask = new TimerTask() {
                        @Override
                        public void run() {
                            liveFeedRequesUsers.clear();
                            service.get().receivedLiveFeedControlFromNetwork(0);
                        }
                    };
                    liveFeedGeneratorTimer.startCruzeTimer(liveFeedGeneratorTimerTask, 60);
                    // A requester is listed once, so repeated renewals do not multiply the frames
                    // it receives.
                    if (!liveFeedRequesUsers.contains(user)) {
                        liveFeedRequesUsers.add(user);
                    }
                }
                else {
                    if(liveFeedRequesUsers.contains(user)) {
                        liveFeedRequesUsers.remove(user);
                        if(liveFeedRequesUsers.size() == 0) {
                            sendAhead = true;
                            liveFeedGeneratorTimer.cancelCruzeTimer();
                        }
                    }
                }

                if(sendAhead){
                    service.get().receivedLiveFeedControlFromNetwork(control);
                }
            }
            else {
                    // Gateways that are not static or have video disabled refuse every request
                    // with -1.
                    sendLiveFeedControlResponse(-1);
            }
        }
    }

    /**
     * Requesting-side frame handler; a frame that fails to decrypt is dropped.
     */
    public void recievedLiveFeedBytes(byte[] cipherBytes, String user, boolean isComplete, int orientation) {
        String accessCode = service.get().preferences.getUserPassword(service.get());
        byte[] data = null;

        try {
            data = crypto.decryptWithAESKey(cipherBytes, accessCode);
        }catch(Exception e){
            // do nothing
        }

        if(data != null && service.get()!=null) {
            service.get().receivedLiveFeedBytesFromNetwork(data, isComplete, orientation);
        }
    }

    /**
     * Nothing is sent when no one has asked for the feed; the frame is encrypted once and the same
     * message goes to each requester.
     */
    public void sendLiveFeedBytes(byte[] data, boolean isComplete, int orientation) {
        if ((xAccess == null  || !isReady) || (liveFeedRequesUsers == null) || (liveFeedRequesUsers.size() <= 0)) {
            return;
        }

        String accessCode = service.get().preferences.getUserPassword(service.get());

        byte[] cipher = crypto.encryptWithAESKey(data, accessCode);
        String cipherStr = CommonUtils.bytesToHex(cipher);

        try {
            JsonObject dict = new JsonObject();
            dict.addProperty("iLyfRemoteCode", "iLyfRemoteLiveFeed");
            dict.addProperty("iLyfIsComplete", isComplete);
            dict.addProperty("iLyfOrientation", orientation);
            dict.addProperty("iLyfRemoteStream", cipherStr);
            for (String user : liveFeedRequesUsers) {
                xAccess.xmppSendMessage(user, dict.toString());
            }
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks every available peer for its log records; only static gateways answer.
     */
    public void sendGetLogRecords(){
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteLogRecords");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        ArrayList<String> users = xAccess.getXmppAvailableUserList();
        if (users != null) {
            for (String user: users) {
                xAccess.xmppSendMessage(user, dict.toString());
            }
        }
    }

    /**
     * Asks every available peer for gateway info; only static gateways answer, and their responses
     * fill the id-to-user map.
     */
    public void sendGetRemoteGatewayInfo(){
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteGatewayInfo");
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        ArrayList<String> users = xAccess.getXmppAvailableUserList();
        if (users != null) {
            for (String user: users) {
                xAccess.xmppSendMessage(user, dict.toString());
            }
        }
    }

    /**
     * Static-side log export; each record's time goes out as seconds relative to the base that the
     * requesting side rebuilds with a fixed calendar date.
     */
    public void sendLogRecords(List<LogRecord> records, String user){
        if (xAccess == null  || !isReady) {
            return;
        }

        JsonArray jsonRecords = new JsonArray();
        for (LogRecord r:records) {
            JsonObject jsonLogRecord = new JsonObject();
            jsonLogRecord.addProperty("iLyfLogSeverity", r.getSeverity());

            long ts = CommonUtils.getRelativeTimeIntervalInSecs(r.getTime());
            jsonLogRecord.addProperty("iLyfLogTS", ts);

            jsonLogRecord.addProperty("iLyfLogSource", r.getSource());
            jsonLogRecord.addProperty("iLyfLogSubject", r.getSubject());
            jsonLogRecord.addProperty("iLyfLogDetail", r.getDetail());
            jsonRecords.add(jsonLogRecord);
        }

        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteLogRecordsResponse");
            String accessCode = service.get().preferences.getUserPassword(service.get());
            // The encrypted id lets the requester mark each record with the gateway that produced
            // it.
            dict.addProperty("iLyfRUId", encryptUID(ActivityDashboard.currentUserId, accessCode));
            dict.add("iLyfRemoteLogRecordList", jsonRecords);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * The target chat user comes from the id map, so this reaches a gateway only after its gateway
     * info response was stored; the receiver resets only when the decrypted id equals its own
     * current user id.
     */
    public void sendRemoteGatewayReset(int uid, int type){
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfRemoteGatewayReset");
            String accessCode = service.get().preferences.getUserPassword(service.get());
            String uidStr = encryptUID(uid, accessCode);
            dict.addProperty("iLyfResetGatewayUId", uidStr);
            dict.addProperty("iLyfResetType", type);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        String user = iLyfXMPPRemoteIdMap.get(uid);
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Asks the gateway with this id for its slide runner settings; the chat user is looked up by
     * id like sendRemoteGatewayReset.
     */
    public void sendGetRemoteGatewaySlideRunnerParams(int gid){
        if (xAccess == null  || !isReady) {
            return;
        }

        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteGatewaySlideRunnerParams");
            String accessCode = service.get().preferences.getUserPassword(service.get());
            String uidStr = encryptUID(gid, accessCode);
            dict.addProperty("iLyfRUId", uidStr);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        String user = iLyfXMPPRemoteIdMap.get(gid);
        xAccess.xmppSendMessage(user, dict.toString());
    }

    public void sendSetRemoteGatewaySlideRunnerParams(int gid, Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams){
        if (xAccess == null  || !isReady) {
            return;
        }

        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfSetRemoteGatewaySlideRunnerParams");
            String accessCode = service.get().preferences.getUserPassword(service.get());
            String uidStr = encryptUID(gid, accessCode);
            dict.addProperty("iLyfRUId", uidStr);
            // Times go out as whole minutes: a Date 90 minutes after the epoch is sent as 90, and
            // the receiver multiplies back by 60000.
            dict.addProperty("iLyfStartTime", gatewaySlideRunnerParams.startTimeOfDay.getTime() / (60 * 1000));
            dict.addProperty("iLyfEndTime", gatewaySlideRunnerParams.endTimeOfDay.getTime() / (60 * 1000));
            dict.addProperty("iLyfIdleTime", gatewaySlideRunnerParams.startAfterIdleTimeInSecs);
            dict.addProperty("iLyfChangeTime", gatewaySlideRunnerParams.changeIntervalInSecs);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        String user = iLyfXMPPRemoteIdMap.get(gid);
        xAccess.xmppSendMessage(user, dict.toString());
    }

    /**
     * Static-side answer with this gateway's own slide runner settings, in the same minute
     * encoding as sendSetRemoteGatewaySlideRunnerParams.
     */
    public void handleGetRemoteGatewaySlideRunnerParams(String user){
        if (xAccess == null  || !isReady) {
            return;
        }

        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfGetRemoteGatewaySlideRunnerParamsResponse");
            String accessCode = service.get().preferences.getUserPassword(service.get());
            String uidStr = encryptUID(ActivityDashboard.currentUserId, accessCode);
            dict.addProperty("iLyfRUId", uidStr);

            Preferences.GatewaySlideRunnerParams gsrp = service.get().preferences.getGatewaySlideRunnerParams();
            dict.addProperty("iLyfStartTime", gsrp.startTimeOfDay.getTime() / (60 * 1000));
            dict.addProperty("iLyfEndTime", gsrp.endTimeOfDay.getTime() / (60 * 1000));
            dict.addProperty("iLyfIdleTime", gsrp.startAfterIdleTimeInSecs);
            dict.addProperty("iLyfChangeTime", gsrp.changeIntervalInSecs);

        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        xAccess.xmppSendMessage(user, dict.toString());
    }



    /**
     * Busy notifications are accepted and dropped.
     */
    public void recievedDeviceStatusBusy(Integer deviceHash) {
        // Not implemented
    }

    /**
     * Battery reports from remote servers are accepted; no branch acts on them.
     */
    public void recievedBatteryStatusFromRemoteServer(String user, Integer status, Integer percent) {
        if (status == 0) {
            // Not implemented
        }
    }

    /**
     * Goes to every chat user in the id map, in index order, rather than to the available user
     * list.
     */
    public void sendBatteryStatusToRemoteServers(Integer status, Integer percent) {
        if (xAccess == null  || !isReady) {
            return;
        }
        JsonObject dict = new JsonObject();
        try {
            dict.addProperty("iLyfRemoteCode", "iLyfRemoteServerBatteryStatus");
            dict.addProperty("iLyfStatus", status);
            dict.addProperty("iLyfValue", percent);
        } catch (JsonIOException e) {
            e.printStackTrace();
        }

        if (iLyfXMPPRemoteIdMap != null) {
            int count = iLyfXMPPRemoteIdMap.size();

            for (int i=0; i<count; i++) {
                String user = iLyfXMPPRemoteIdMap.valueAt(i);
                xAccess.xmppSendMessage(user, dict.toString());
            }
        }
    }

    /**
     * Parses the compact settings layout: data[3] is the component count, then per component a
     * number, a setting count and type/value pairs. Example from index 4: 0,1,2,5,1,2,0,1,1,0
     * gives component 0 with type 2 = 5 and component 1 with 0 = 1, 1 = 0.
     */
    private List<ProtocolComponentSetting> getSettingsFromCompSettingProtocolBytes ( Device device, byte[] data){
        List<Component> comps = dataSource.getComponentsByDeviceId(device.getDeviceHash());

        int compCount = data[3];
        int ctr = 0;
        List<ProtocolComponentSetting> settings = new ArrayList<>();
        for (int c = 0; c < compCount; c++) {

            // Values come from signed bytes, so any byte at or above 0x80 is read as negative.
            int compNum = data[ctr + 4 + 0];
            int stngCount = data[ctr + 4 + 1];

            ProtocolComponentSetting pcs = new ProtocolComponentSetting();
            pcs.setComponentNumber(compNum);
            List<ProtocolSetting> pclist = new ArrayList<>();

            for (int s = 0; s < stngCount; s++) {
                int stngNum = data[ctr + 4 + 2 + s * 2];
                int stngVal = data[ctr + 4 + 2 + s * 2 + 1];

                ProtocolSetting ps = new ProtocolSetting();
                ps.setiLyfProtocolSettingsType(stngNum);
                ps.setiLyfProtocolSettingsValue(stngVal);
                ps.setDeviceId(device.getDeviceHash());

                // The database component id is taken by position c in the stored list, not by the
                // component number in the bytes, and is left unset when the list is shorter.
                if (comps.size() > c) {
                    ps.setComponentId(comps.get(c).getId());
                }
                pclist.add(ps);
            }
            pcs.setProtocolComponentsSettings(pclist);
            settings.add(pcs);
            // Each component block is two header bytes plus two per setting, so ctr advances by
            // 2·count + 2.
            ctr += (stngCount * 2 + 2);
        }
        return settings;
    }

    public void updateCompSettingsFromRemoteCommand(Device device, byte[] data){
        // Masking with 0x5f clears bits 0x80 and 0x20 of the command byte before it is compared
        // with the set-component-settings code.
        if((data[0] == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE) && ((data[2] & 0x5f) == DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_SET_COMPONENT_SETTINGS)){
            List<ProtocolComponentSetting> settings = getSettingsFromCompSettingProtocolBytes(device, data);
            if(service.get() != null){
                // The parsed settings are passed to the service as settings-update identify data,
                // which is where they are stored.
                service.get().identifyDataReceived(device.getDeviceId(), DeviceInfoProtocolCodes.ILYF_RSP_IDENTIFY_ACCESS.ILYF_RSP_IDENTIFY_SETTINGS_UPDATE.getNumber(), settings);
            }
        }
    }

    /**
     * Rebuilds a full compact snapshot of the device's settings and pushes it to every registered
     * viewer except the sender.
     */
    public void sendCompSettingsUpdate(int deviceHash, byte[] data, int uidSender){

        Device device = service.get().getDeviceFromHash(deviceHash);
        if(device != null) {
            List<ProtocolComponentSetting> lastChangeSettingsCmd = getSettingsFromCompSettingProtocolBytes(device, data);

            //Take components for device
            List<Component> comps = dataSource.getComponentsByDeviceId(device.getDeviceHash());
            if ((comps != null) && (comps.size() > 0)) {
                //Create a byte array with all settings from DB
                int compCount = comps.size();
                // One byte per component after a four-byte header: for 3 components the array has
                // 7 bytes and byte 1 holds 4.
                byte[] updateCompSettings = new byte[compCount + 3 + 1];
                updateCompSettings[0] = DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_SIGNATURE; // protocol signature
                updateCompSettings[1] = (byte) ((compCount + 1) & 0xff); // Number of components
                updateCompSettings[2] = (byte) DeviceInfoProtocolCodes.ILYF_HW_PROTOCOL_CODE_RSP_IDENTIFY; //identify response code
                updateCompSettings[3] = (byte) DeviceInfoProtocolCodes.ILYF_RSP_IDENTIFY_ACCESS.ILYF_RSP_IDENTIFY_SETTINGS_UPDATE.getNumber(); //identify data type

                int compIdx = 0;
                int slotIdx = 0;

                for (Component comp : comps) {
                    List<ProtocolSetting> savedPcss = dataSource.getComponentSettingsByComponentId(comp.getId());
                    // A component with no saved settings keeps a zero slot but still advances
                    // slotIdx, so slot positions always match database order.
                    if ((savedPcss == null) || (savedPcss.size() <= 0)) {
                        slotIdx++;
                        continue;
                    }
                    updateCompSettings[slotIdx + 4] = settingToCompactProtocolSettingByte(savedPcss, (byte) 0);
                    slotIdx++;
                    compIdx++;
                }

                //Update the byte array with the changed setting values from last command
                for (ProtocolComponentSetting lPcs : lastChangeSettingsCmd) {
                    int lastCmdIdx = lPcs.getComponentNumber();
                    List<ProtocolSetting> lpc = lPcs.getProtocolComponentsSettings();
                    // The last command's values overlay the stored ones in the slot given by its
                    // component number, keeping bits the command did not carry.
                    updateCompSettings[lastCmdIdx + 4] = settingToCompactProtocolSettingByte(lpc, updateCompSettings[lastCmdIdx + 4]);
                }

                // Nothing is sent unless at least one component had saved settings.
                if(compIdx != 0) {
                    // -1 lets every receiving viewer accept the bytes, since
                    // recievedDeviceProtocolBytes admits either its own id or -1.
                    Integer defUid = -1;
                    //Send it to all remote gateways which have registered for device notification
                    ArrayList<Integer> uids = iLyfXMPPstateUpdateMap.get(device.getUUID());
                    if (uids != null) {
                        for (Integer uid : uids) {
                            // Don't send to originator of the update
                            if (uidSender != uid) {
                                String user = iLyfXMPPRemoteIdMap.get(uid);
                                xmitProtocolBytes(updateCompSettings, device.getDeviceHash(), defUid, user);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Types 0, 1 and 2 are visited in order, and only the first setting of each type in the list
     * counts; types absent from the list keep their bits from currSetting.
     */
    private byte settingToCompactProtocolSettingByte(List<ProtocolSetting> psl, byte currSetting) {
        byte encodedSetting = currSetting;
        for(int s=0; s<3; s++){
            for(ProtocolSetting p : psl){
                if(p.getiLyfProtocolSettingsType() == s){
                    // Clears the field first: for mask m and shift k, bits m<<k are zeroed, then
                    // (value & m)<<k is ORed in, so an oversized value cannot spill into
                    // neighbouring fields.
                    encodedSetting = (byte) ((~(mask[s] << shift[s])) & encodedSetting);
                    encodedSetting = (byte) (((mask[s] & p.getiLyfProtocolSettingsValue()) << shift[s]) | encodedSetting);
                    break;
                }
            }
        }
        return encodedSetting;
    }

    // Called when the current network cannot be used for the app-server connection:
    // disconnects from the server and broadcasts the new gateway status.
    public void networkNotFound() {
        // Readiness drops before disconnecting so send methods stop at once.
        isReady = false;

        if(xAccess != null) {
            xAccess.xmppDisconnect();
        }

        if(service.get()!= null) {
            service.get().broadcastGatewayStatusUpdate(true);
        }

    }

    /**
     * Readiness follows whether any peer is online; only non-static gateways go looking for remote
     * devices, and the status broadcast fires in every case.
     */
    public void iLyfRemoteUserListHandler(ArrayList<String> users) {
        isReady = (users.size() > 0);

        if (isReady && !service.get().preferences.isGatewayModeStatic(service.get())) {
            findRemoteDevices();
        }

        if(service.get() != null) {
            service.get().broadcastGatewayStatusUpdate(true);
        }
    }

    /**
     * Parses one chat message and dispatches on iLyfRemoteCode, compared case-insensitively;
     * unknown codes fall through with no effect.
     */
    public void iLyfRemoteMessageHandler(String user, String str) {


        JsonParser parser = new JsonParser();
        JsonObject userInfo = parser.parse(str).getAsJsonObject();
        String remotecode = userInfo.get("iLyfRemoteCode").getAsString();
        if (remotecode != null) {

            if (remotecode.equalsIgnoreCase("iLyfGetRemoteDevices")) {
                // Received a iLyfGetRemoteDevices
                recievedGetRemoteDevicesCommandFromUser(user);
            }

            else if (remotecode.equalsIgnoreCase("iLyfGetRemoteDevicesResponse")) {

                // The device and status arrays are read in order, keeping the index alignment the
                // sender built.
                boolean isStreamingCapable = userInfo.get("iLyfRemoteStreamingSupport").getAsBoolean();
                JsonArray jsonDeviceUUIDs = userInfo.get("iLyfRemoteDeviceList").getAsJsonArray();
                ArrayList<String> devices = new ArrayList<>();

                for(JsonElement j : jsonDeviceUUIDs) {
                    devices.add(j.getAsString());
                }

                JsonArray jsonStatusList = userInfo.get("iLyfRemoteStatusList").getAsJsonArray();
                ArrayList<Integer> statusList = new ArrayList<>();

                for(JsonElement j : jsonStatusList) {
                    statusList.add(j.getAsInt());
                }

                handleGetRemoteDevicesResponse(devices, statusList, isStreamingCapable, user);
            }

            else if (remotecode.equalsIgnoreCase("iLyfRegisterRemoteDeviceStateUpdate")) {
                // A remote gateway asks to be notified of status updates for the listed devices.
                JsonArray jsonDeviceUUIDs = userInfo.get("iLyfRemoteDeviceIds").getAsJsonArray();
                ArrayList<String> deviceIds = new ArrayList<>();

                for(JsonElement j : jsonDeviceUUIDs) {
                    deviceIds.add(j.getAsString());
                }
                // The id is decrypted with this side's password; if decryption throws, uidData
                // stays null and the registration is ignored.
                String accessCode = service.get().preferences.getUserPassword(service.get());
                String uidStr = userInfo.get("iLyfRUId").getAsString();
                byte[] cipherUid = CommonUtils.hexStringToByteArray(uidStr);
                byte[] uidData = null;

                try {
                    uidData = crypto.decryptWithAESKey(cipherUid, accessCode);
                }catch(Exception e){
                    // do nothing
                }

                if (uidData != null) {
                    ByteBuffer wrapped = ByteBuffer.wrap(uidData);
                    recievedRegisterRemoteDeviceStatusUpdateCommandFromUser(user, wrapped.getInt(), deviceIds);
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfConnectRemoteDevice")) {
                // Received a connect device command from a remote gateway
                String deviceId = userInfo.get("iLyfRemoteDeviceId").getAsString();
                recievedConnectDeviceCommandFromUser(user, deviceId);
            }

            else if (remotecode.equalsIgnoreCase("iLyfDisconnectRemoteDevice")) {
                // Received a disconnect device command from a remote gateway
                String deviceId = userInfo.get("iLyfRemoteDeviceId").getAsString();
                recievedDisconnectDeviceCommandFromUser(user, deviceId);
            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteDeviceStateUpdate")) {
                // Received a device state status update from the network
                Integer state = userInfo.get("iLyfRemoteDeviceState").getAsInt();
                String deviceId = userInfo.get("iLyfRemoteDeviceId").getAsString();
                handleDeviceStateUpdate(state, deviceId, user);
            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteDeviceProtocolBytes")) {
                // Both hex strings are turned back into bytes here; decryption happens in
                // recievedDeviceProtocolBytes.
                int deviceHash = userInfo.get("iLyfRemoteDeviceHash").getAsInt();
                String byteStr = userInfo.get("iLyfRemoteDeviceStreamBytes").getAsString();
                String uidStr = userInfo.get("iLyfRUId").getAsString();
                byte[] bytes = CommonUtils.hexStringToByteArray(byteStr);
                byte[] uidData = CommonUtils.hexStringToByteArray(uidStr);
                recievedDeviceProtocolBytes(bytes, user, deviceHash, uidData);
            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteLiveFeedControl")){
                int control = userInfo.get("iLyfControl").getAsInt();
                recievedLiveFeedControl(user, control);
            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteLiveFeedControlResponse")){
                int control = userInfo.get("iLyfControlResponse").getAsInt();
                recievedLiveFeedControlResponse(user, control);
            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteLiveFeed")){
                boolean isComplete = userInfo.get("iLyfIsComplete").getAsBoolean();
                int orientaion = userInfo.get("iLyfOrientation").getAsInt();
                String byteStr = userInfo.get("iLyfRemoteStream").getAsString();
                byte[] bytes = CommonUtils.hexStringToByteArray(byteStr);
                recievedLiveFeedBytes(bytes, user, isComplete, orientaion);
            }

            else if (remotecode.equalsIgnoreCase("iLyfBroadcastRemoteGatewayEvent")) {
                String bcode = userInfo.get("iLyfBroadcastCode").getAsString();
                String deviceId = userInfo.get("iLyfRemoteDeviceId").getAsString();
                Integer value = userInfo.get("iLyfBroadcastValue").getAsInt();
                // Broadcast events are handed to the service with the sending user, unfiltered by
                // mode.
                service.get().handleRemoteGatewayBroadcastEvent(user, bcode, deviceId, value);
            }
            else if (remotecode.equalsIgnoreCase("iLyfRemoteDeviceBusy")) {
                Integer deviceHash = userInfo.get("iLyfRemoteDeviceHash").getAsInt();
                recievedDeviceStatusBusy(deviceHash);
            }

            else if (remotecode.equalsIgnoreCase("iLyfKeepAlive")) {
                // Nothing to do
            }
            else if (remotecode.equalsIgnoreCase("iLyfResetLocalNetwork")) {
                // A remote gateway is asking to reset the local network.
                service.get().handleRemoteGatewayLocalNetworkResetEvent();

            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteServerBatteryStatus")) {
                Integer status = userInfo.get("iLyfStatus").getAsInt();
                Integer value = userInfo.get("iLyfValue").getAsInt();
                recievedBatteryStatusFromRemoteServer(user, status, value);
            }
            else if (remotecode.equalsIgnoreCase("iLyfGetRemoteSettings")) {
                // Not handled here
            }
            else if (remotecode.equalsIgnoreCase("iLyfSetRemoteSettings")) {
                // Not handled here
            }

            else if(remotecode.equalsIgnoreCase("iLyfGetRemoteLogRecords")){
                // Only a static gateway answers a log request.
                if(service.get().preferences.isGatewayModeStatic(service.get())) {
                    List<LogRecord> dsRecords = dataSource.getLogRecords();
                    sendLogRecords(dsRecords, user);
                }
            }

            else if(remotecode.equalsIgnoreCase("iLyfGetRemoteLogRecordsResponse")){
                // Only a non-static gateway accepts log responses; gid identifies the gateway that
                // produced them.
                if (!service.get().preferences.isGatewayModeStatic(service.get())){
                    JsonArray jsonRecordList = userInfo.get("iLyfRemoteLogRecordList").getAsJsonArray();
                    int gid = getUIDfromEncryptedString(userInfo.get("iLyfRUId").getAsString());

                    List<LogRecord> lr = new ArrayList<>();

                    int numRecords = jsonRecordList.size();

                    for (int i=0; i < numRecords; i++) {
                        LogRecord r = new LogRecord();
                        JsonObject jsonLogRecord = jsonRecordList.get(i).getAsJsonObject();
                        r.setSeverity(jsonLogRecord.get("iLyfLogSeverity").getAsInt());
                        r.setSource(jsonLogRecord.get("iLyfLogSource").getAsString());
                        r.setSubject(jsonLogRecord.get("iLyfLogSubject").getAsString());
                        r.setDetail(jsonLogRecord.get("iLyfLogDetail").getAsString());
                        r.setGenerator(gid);
                        // The relative seconds become milliseconds and are added to a fixed
                        // local-midnight base built on a default Calendar, so both sides must use
                        // the same base for times to line up.
                        long inMills = jsonLogRecord.get("iLyfLogTS").getAsLong() * 1000;
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, 2016);
                        cal.set(Calendar.MONTH, Calendar.JANUARY);
                        cal.set(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.HOUR, 0);
                        cal.set(Calendar.AM_PM, Calendar.AM);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MILLISECOND, 0);

                        long timeStamp = cal.getTimeInMillis();

                        r.setTime(timeStamp + inMills);
                        lr.add(r);
                    }

                    if (service.get() != null) {
                        service.get().upGatewayLogRecords(lr, gid);
                    }
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfSendRemoteSlideRunnerImage")) {
                // Images are accepted only by a static gateway and only when the decrypted id
                // matches its own current user id; undecryptable bytes are dropped.
                if (service.get().preferences.isGatewayModeStatic(service.get())) {
                    int uid = getUIDfromEncryptedString(userInfo.get("iLyfRUId").getAsString());

                    if (uid == ActivityDashboard.currentUserId) {
                        String imageName = userInfo.get("iLyfSlideRunnerImageName").getAsString();
                        String byteStr = userInfo.get("iLyfSlideRunnerImageBytes").getAsString();

                        byte[] bytes = CommonUtils.hexStringToByteArray(byteStr);

                        String accessCode = service.get().preferences.getUserPassword(service.get());
                        byte[] data = null;

                        try {
                            data = crypto.decryptWithAESKey(bytes, accessCode);
                        } catch (Exception e) {
                            // do nothing
                        }

                        if (data != null && service.get() != null) {
                            service.get().slideRunnerImageRecieved(imageName, data);
                        }
                    }
                }
            }
            else if (remotecode.equalsIgnoreCase("iLyfGetRemoteGatewayInfo")) {

                // The service builds the answer, which returns here through sendRemoteGatewayInfo.
                if (service.get() != null) {
                    if (service.get().preferences.isGatewayModeStatic(service.get())) {
                        service.get().handleGetRemoteGatewayInfo();
                    }
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfGetRemoteGatewayInfoResponse")) {
                if (!service.get().preferences.isGatewayModeStatic(service.get())) {
                    String name = userInfo.get("iLyfName").getAsString();
                    int    level = userInfo.get("iLyfBatteryLevel").getAsInt();
                    JsonArray jsonDeviceUUIDs = userInfo.get("iLyfRemoteBridgeList").getAsJsonArray();
                    List<String> bridges = new ArrayList<>();
                    for(JsonElement j : jsonDeviceUUIDs) {
                        bridges.add(j.getAsString());
                    }

                    int uid = getUIDfromEncryptedString(userInfo.get("iLyfRUId").getAsString());
                    // This is where a requesting gateway learns which chat user serves an id,
                    // enabling resets and slide runner messages to it.
                    iLyfXMPPRemoteIdMap.put(uid, user);
                    if (service.get() != null) {
                        service.get().recievedRemoteGatewayInfo(uid, name, bridges, level);
                    }
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfRemoteGatewayReset")) {

                if (service.get() != null ) {
                    if (service.get().preferences.isGatewayModeStatic(service.get())) {
                        int uid = getUIDfromEncryptedString(userInfo.get("iLyfResetGatewayUId").getAsString());
                        int  type = userInfo.get("iLyfResetType").getAsInt();

                        // A reset runs only when the encrypted id matches this gateway's current
                        // user id.
                        if (uid == ActivityDashboard.currentUserId) {
                            if (service.get() != null) {
                                service.get().networkReset(type);
                            }
                        }
                    }
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfGetRemoteGatewaySlideRunnerParams")) {

                if (service.get() != null ) {
                    if (service.get().preferences.isGatewayModeStatic(service.get())) {
                        int gid = getUIDfromEncryptedString(userInfo.get("iLyfRUId").getAsString());

                        // Answers only requests addressed to this gateway's own user id.
                        if (ActivityDashboard.currentUserId  == gid) {
                            handleGetRemoteGatewaySlideRunnerParams(user);
                        }
                    }
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfGetRemoteGatewaySlideRunnerParamsResponse")) {

                if (!service.get().preferences.isGatewayModeStatic(service.get())) {
                    int gid = getUIDfromEncryptedString(userInfo.get("iLyfRUId").getAsString());
                    Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams = service.get().preferences.new GatewaySlideRunnerParams();
                    // Minutes return to milliseconds in int arithmetic before the Date is built,
                    // which fits for values up to 35,791.
                    gatewaySlideRunnerParams.startTimeOfDay = new Date(userInfo.get("iLyfStartTime").getAsInt() * 60 * 1000);
                    gatewaySlideRunnerParams.endTimeOfDay = new Date(userInfo.get("iLyfEndTime").getAsInt() * 60 * 1000);
                    gatewaySlideRunnerParams.startAfterIdleTimeInSecs = userInfo.get("iLyfIdleTime").getAsInt();
                    gatewaySlideRunnerParams.changeIntervalInSecs = userInfo.get("iLyfChangeTime").getAsInt();
                    // Path and mode are fixed locally; they are not carried in the message.
                    gatewaySlideRunnerParams.slidePath = "EvberenSlideRUnner";
                    gatewaySlideRunnerParams.mode = Preferences.ILYF_ENUM_SLIDE_RUNNER_MODE.ILYF_ENUM_SLIDE_RUNNER_MODE_MULTIPLE;

                    if(service.get() !=  null){
                        service.get().sendRemoteGatewaySlideRunnerParamsToApp(gid, gatewaySlideRunnerParams);
                    }
                }
            }

            else if (remotecode.equalsIgnoreCase("iLyfSetRemoteGatewaySlideRunnerParams")) {

                // Stored only on a static gateway and only when the message is addressed to its
                // own user id.
                if ((service.get() != null ) && (service.get().preferences.isGatewayModeStatic(service.get()))) {
                    int gid = getUIDfromEncryptedString(userInfo.get("iLyfRUId").getAsString());
                    if(ActivityDashboard.currentUserId == gid) {
                        Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams = service.get().preferences.new GatewaySlideRunnerParams();
                        gatewaySlideRunnerParams.startTimeOfDay = new Date(userInfo.get("iLyfStartTime").getAsInt() * 60 * 1000);
                        gatewaySlideRunnerParams.endTimeOfDay = new Date(userInfo.get("iLyfEndTime").getAsInt() * 60 * 1000);
                        gatewaySlideRunnerParams.startAfterIdleTimeInSecs = userInfo.get("iLyfIdleTime").getAsInt();
                        gatewaySlideRunnerParams.changeIntervalInSecs = userInfo.get("iLyfChangeTime").getAsInt();
                        gatewaySlideRunnerParams.slidePath = "EvberenSlideRUnner";
                        gatewaySlideRunnerParams.mode = Preferences.ILYF_ENUM_SLIDE_RUNNER_MODE.ILYF_ENUM_SLIDE_RUNNER_MODE_MULTIPLE;
                        service.get().preferences.setGatewaySlideRunnerParams(gatewaySlideRunnerParams);
                    }
                }
            }
        }
    }

    /**
     * Reverses encryptUID: hex to bytes, decrypt with the stored password, then read a big-endian
     * int from the first four bytes.
     */
    private int getUIDfromEncryptedString(String eUID) {
        String accessCode = service.get().preferences.getUserPassword(service.get());
        byte[] cipherUid = CommonUtils.hexStringToByteArray(eUID);
        byte[] uidData = null;
        try {
            uidData = crypto.decryptWithAESKey(cipherUid, accessCode);
        } catch(Exception e){
            // do nothing
        }

        ByteBuffer wrapped = ByteBuffer.wrap(uidData);
        return  wrapped.getInt();
    }

    public void xmppServerConnectionStatusUpdate(boolean connected) {
        // The connection to the remote server was just established
        if (connected) {
            // Readiness comes from the current user list; when ready, devices are queried whatever
            // the gateway mode, unlike iLyfRemoteUserListHandler.
            isReady =  xAccess.getXmppAvailableUserList().size() > 0;
            if(isReady) {
                // Send a message to all remote gateways to find out what devices
                // they have currently connected.
                findRemoteDevices();
            }
        }
        // The connection with the xmpp server was lost
        else{
            isReady = false;
        }

        // The status broadcast fires on both connect and disconnect.
        if ( service.get() != null ){
            service.get().broadcastGatewayStatusUpdate(true);
        }
    }

    public boolean isReady(){
        return isReady;
    }

    /**
     * Asks the service for a reset of the service type, only while the service still exists.
     */
    public void serviceReset() {
        if (service.get() != null ) {
            service.get().askNetworkReset(BleService.MSG_RESET_TYPE_SERVICE);
        }
    }
}
