package com.evberen.cruze.utility;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes.ILYF_RSP_IDENTIFY_ACCESS;

import java.util.ArrayList;
import java.util.List;

/**
 * The fast add engine. A connected local device that is not stored on this phone is taken through
 * identify, descriptor, access list (adding the current user) and, in manager mode, manager
 * passcode, and is then stored with its components and default profiles. One device is handled
 * at a time. A device that cannot be added goes on the skipped list; saving it by hand in
 * FragmentDeviceSetting takes it off again.
 *
 * The boolean results mean "stored devices changed, reload them from the database".
 */
public class FastAddHelper {

    /**
     * The manager passcode a device has before anyone set it: the same default the install
     * screen offers for the manager password.
     */
    private static final String DEFAULT_MANAGER_PASSCODE = "cruze123";
    private static final int MAX_ACCESS_LIST_USERS = 8;

    private static ActivityDashboard activity;
    private static DeviceController controller;
    /**
     * Each fragment that uses the engine sets the context on attach and releases it on destroy;
     * the context is dropped when the last one is released.
     */
    private static int contextUsers;
    private static boolean localNetworkAvailable = true;
    private static List<Device> unknownDevices = new ArrayList<Device>();
    /**
     * The device being added, null while idle.
     */
    private static Device device;
    private static boolean managerAccess;

    public static void setContext(ActivityDashboard activityInstance, DeviceController deviceController) {
        activity = activityInstance;
        controller = deviceController;
        contextUsers++;
    }

    public static void releaseContext() {
        if (contextUsers > 0)
            contextUsers--;
        if (contextUsers == 0) {
            device = null;
            unknownDevices.clear();
            activity = null;
            controller = null;
        }
    }

    /**
     * Without the local network the device being added is dropped; it is picked up again from
     * the next device list.
     */
    public static void setLocalNetworkAvailable(boolean available) {
        localNetworkAvailable = available;
        if (!available)
            device = null;
    }

    public static boolean isFastAddDevice(int deviceHash) {
        return device != null && device.getDeviceHash() == deviceHash;
    }

    public static void handleDeviceUpdateForUnknownDevices(List<Device> devices) {
        unknownDevices = new ArrayList<Device>(devices);
        if (activity != null && activity.isConnected)
            localNetworkAvailable = true;
        startNext();
    }

    /**
     * A device missing from the last list asks for a fresh one.
     */
    public static void updateDeviceStateForUnknownDevice(String uuid, int state) {
        if (activity == null)
            return;
        for (Device d : unknownDevices) {
            if (d.getUUID() != null && d.getUUID().equalsIgnoreCase(uuid)) {
                d.setState(state);
                startNext();
                return;
            }
        }
        activity.getDevices(BleService.MSG_DEVICE_LIST_TYPE_FULL);
    }

    /**
     * 0 and 1 grant access (1 as manager), 3 denies it.
     */
    public static boolean identifyDataReceived(int identificationStatus) {
        if (device == null || activity == null)
            return false;
        if (identificationStatus == ILYF_RSP_IDENTIFY_ACCESS.ILYF_RSP_IDENTIFY_ACCESS_DENIED.getNumber()) {
            skipDevice();
            return false;
        }
        if (identificationStatus == ILYF_RSP_IDENTIFY_ACCESS.ILYF_RSP_IDENTIFY_ACCESS_GRANTED_USER.getNumber() || identificationStatus == ILYF_RSP_IDENTIFY_ACCESS.ILYF_RSP_IDENTIFY_ACCESS_GRANTED_MANAGER.getNumber()) {
            // Stored meanwhile, for example set up by hand from device management.
            if (activity.dataSource.getDeviceByUUIdHash(device.getDeviceHash()).getDeviceHash() == device.getDeviceHash()) {
                finish();
                return true;
            }
            managerAccess = identificationStatus == ILYF_RSP_IDENTIFY_ACCESS.ILYF_RSP_IDENTIFY_ACCESS_GRANTED_MANAGER.getNumber();
            controller.getDeviceDescriptorData(device);
        }
        return false;
    }

    public static void descriptorDataReceived(int deviceHash, Device descriptor) {
        if (!isFastAddDevice(deviceHash) || activity == null || descriptor == null)
            return;
        device.setDeviceType(descriptor.getDeviceType());
        device.setName(descriptor.getName());
        device.setDescription(descriptor.getDescription());
        if (descriptor.getDeviceComponents() != null)
            device.setDeviceComponents(descriptor.getDeviceComponents());
        controller.getDeviceAccessList(device);
    }

    public static boolean deviceAccessListRecived(int deviceHash, List<Integer> accessList) {
        if (!isFastAddDevice(deviceHash) || activity == null)
            return false;
        List<Integer> list = new ArrayList<Integer>();
        if (accessList != null)
            list.addAll(accessList);
        if (CommonUtils.listContainsInteger(list, ActivityDashboard.currentUserId))
            return setPasscodeOrStore();
        if (list.size() >= MAX_ACCESS_LIST_USERS) {
            skipDevice();
            return false;
        }
        list.add(ActivityDashboard.currentUserId);
        controller.setAccessList(device, list);
        return false;
    }

    public static boolean ackSetAccessList(int deviceHash, boolean isSuccessful) {
        if (!isFastAddDevice(deviceHash) || activity == null)
            return false;
        if (!isSuccessful) {
            skipDevice();
            return false;
        }
        return setPasscodeOrStore();
    }

    public static boolean ackSetManagerPasscode(int deviceHash, boolean isSuccessful) {
        if (!isFastAddDevice(deviceHash) || activity == null)
            return false;
        if (!isSuccessful) {
            skipDevice();
            return false;
        }
        return store();
    }

    /**
     * In manager mode a device that did not take this phone's manager password still has the
     * default passcode, which is changed to that password. Otherwise the device is stored now.
     */
    private static boolean setPasscodeOrStore() {
        String passcode = activity.preferences.getManagerPassword(activity);
        if (isManagerMode() && !managerAccess && !passcode.isEmpty() && !passcode.equals(DEFAULT_MANAGER_PASSCODE)) {
            controller.setManagerPasscode(device, DEFAULT_MANAGER_PASSCODE, passcode);
            return false;
        }
        return store();
    }

    /**
     * Stores the device as FragmentDeviceSetting saves a new one: the device row, its components
     * keyed by the device hash, and the default profiles.
     */
    private static boolean store() {
        device.setAssociated(true);
        activity.dataSource.saveOrUpdate(device);
        for (Component comp : device.getDeviceComponents()) {
            comp.setDeviceId(device.getDeviceHash());
            comp.setId(activity.dataSource.createComponent(comp));
        }
        ProfileSupport.createDefaultProfiles(activity, device, activity.dataSource);
        finish();
        return true;
    }

    private static void skipDevice() {
        List<String> skips = new ArrayList<String>(activity.preferences.getSkippedDevices(activity));
        if (device.getUUID() != null)
            skips.add(device.getUUID());
        activity.preferences.setSkippedDevices(activity, skips);
        finish();
    }

    private static void finish() {
        unknownDevices.remove(device);
        device = null;
        startNext();
    }

    private static boolean isManagerMode() {
        return Preferences.APP_MODE_MANAGER.equals(activity.preferences.getAppMode(activity));
    }

    /**
     * Starts on the first connected local device that is not skipped, unless one is in progress.
     */
    private static void startNext() {
        if (device != null || activity == null || controller == null || !localNetworkAvailable)
            return;
        List<String> skips = activity.preferences.getSkippedDevices(activity);
        for (Device d : unknownDevices) {
            if (d.getState() != Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()
                    || d.getRemoteGateway() != null || isSkipped(skips, d.getUUID()))
                continue;
            device = d;
            managerAccess = false;
            controller.getDeviceIdentity(d, isManagerMode() ? activity.preferences.getManagerPassword(activity) : null);
            return;
        }
    }

    private static boolean isSkipped(List<String> skips, String uuid) {
        for (String skip : skips) {
            if (skip.equalsIgnoreCase(uuid))
                return true;
        }
        return false;
    }
}
