/*
 * Shows the stored devices in a list and keeps each Device's state, association and identification
 * flags in step with callbacks from the hosting activity, which is cast to both DeviceController
 * and ActivityDashboard on attach. initFragment and onResume register the fragment for all five
 * listener roles, and onDestroy clears four of them and drops its references. Connection callbacks
 * send identify commands, and identifyDataReceived answers them by loading components and merging
 * settings into componentSettingsMap and the database. Component setting commands wait in
 * componentCommandSettingsMap until ackSetComponentSetting arrives. Devices that are not in the
 * stored list go to FastAddHelper, and a true result from it reloads the list from the database.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterOperateDevices;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.AssociationListener;
import com.evberen.cruze.interfaces.BridgeListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.DeviceDataListener;
import com.evberen.cruze.interfaces.LiveFeedGenerator;
import com.evberen.cruze.interfaces.LiveFeedListener;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.FastAddHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.UserInterfaceSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FragmentOperate extends Fragment implements AssociationListener, BridgeListener, DeviceDataListener, LiveFeedListener, LiveFeedGenerator {

    /**
     * The list handed to the adapter. deviceListUpdate and updateDevicesFromDatabase clear and
     * refill it in place and then call notifyDataSetChanged, while initFragment replaces it only
     * on a fresh view.
     */
    private List<Device> devices = new ArrayList<Device>();
    /**
     * Devices that the activity reports as missing from the stored list. newUuid checks this list
     * before asking for a refetch, and deviceListUpdate passes it to FastAddHelper.
     */
    private List<Device> unknownDevices = new ArrayList<Device>();
    private AdapterOperateDevices adp;
    private ListView listView;

    /**
     * The hosting activity seen as a DeviceController. It is set on attach and nulled in
     * onDestroy, which is why the delayed identify runnable checks it before use.
     */
    public DeviceController controller;
    ImageButton liveFeed;

    //ImageView
    ImageView image;
    RelativeLayout rl;
    FrameLayout frameLayout;
    //screen orientation
    private int orientation;

    public ILyfDataSource dataSource;
    public ActivityDashboard activityInstance;

    public static final String TAG = "ActivityDashboard";

    /**
     * The latest component settings for each device, keyed by the Device object and shared with
     * the adapter. Full identify replies replace an entry and partial ones are merged into it.
     */
    private Map<Device, List<ProtocolComponentSetting>> componentSettingsMap;
    /**
     * Settings sent by setComponentSettingsCommand, keyed by device hash until the matching ack. A
     * second command for the same hash before the ack overwrites the first.
     */
    private SparseArray<List<ProtocolComponentSetting>> componentCommandSettingsMap;

    /**
     * Set true on attach, in initFragment and in onResume, and set false only in onDestroy.
     * Guarded callbacks therefore still run while the fragment is paused.
     */
    private boolean isVisible;


    /**
     * On API 23 and later the framework calls this overload, and super.onAttach(context) also
     * reaches onAttach(Activity) below.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * On older API levels only this overload is called. The SDK check stops onAttachToContext from
     * running twice on newer levels, where onAttach(Context) has already called it.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Deprecation: For api >= 23 use onAttach(Context)
     */
    protected void onAttachToContext(Context context) { // This code handles the deprecation of onAttach.


        // Both casts throw ClassCastException unless the host activity is an ActivityDashboard
        // that implements DeviceController.
        controller = (DeviceController) context;
        dataSource = new ILyfDataSource(getActivity());

        // The maps are recreated on every attach, so settings held from an earlier attachment are
        // dropped.
        componentSettingsMap = new HashMap<Device, List<ProtocolComponentSetting>>();
        componentCommandSettingsMap = new SparseArray<List<ProtocolComponentSetting>>();

        controller.setBridgeListener(this);

        activityInstance = (ActivityDashboard) context;

        // FastAddHelper keeps these references until releaseContext in onDestroy.
        FastAddHelper.setContext(activityInstance, controller);
        isVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_operate, container, false);
        // Wrapping the inflated layout in a FrameLayout owned by the fragment lets
        // onConfigurationChanged swap the inner layout for the new orientation while the
        // fragment's root view stays the same.
        frameLayout = new FrameLayout(activityInstance);
        frameLayout.addView(view);


        orientation = activityInstance.getConfiguration().orientation;
        initFragment(view, orientation, false);


        return frameLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The old layout is removed before a fresh one is inflated into the same frame.
        // initFragment is then given getView(), the frame itself, so its view lookups find only
        // the new layout. Passing true keeps the in-memory device list and its flags instead of
        // reloading it.
        frameLayout.removeAllViews();
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(activityInstance);
        View container = getView();
        frameLayout.addView(inflater.inflate(R.layout.fragment_operate, (ViewGroup) container, false));

        orientation = newConfig.orientation;
        initFragment(container, orientation, true);


    }

    /**
     * Listeners are registered again here because a new layout is built each time.
     * liveFeedGeneratorControl reads image and rl, so it must run after both lookups.
     */
    private void initFragment(View view, int orientation, boolean isConfigurationChanged) {
        isVisible = true;
        controller.setAssociationListener(this);
        controller.setDeviceDataListener(this);
        controller.setBridgeListener(this);
        controller.setLiveFeedListener(this);
        controller.setLiveFeedGeneratorListener(this);

        // The video frame is shown only when feedLiveGeneraeControl is 1 and the capture view
        // preference is on.
        activityInstance.setVideoFrame(activityInstance.feedLiveGeneraeControl == 1 && activityInstance.preferences.showCaptureView(activityInstance));

        listView = (ListView) view.findViewById(R.id.list_operate_device);
        liveFeed = (ImageButton) view.findViewById(R.id.live_feed);
        UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);

        image = (ImageView) view.findViewById(R.id.image);
        // In landscape, when the layout has the image view, the header picture is blurred and
        // shown. Otherwise the header RelativeLayout is looked up so that liveFeedGeneratorControl
        // can show or hide it.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null) {
            CommonUtils.blur(getActivity(), R.drawable.device_management, image);
            image.setVisibility(View.VISIBLE);
        } else {
            rl = (RelativeLayout) view.findViewById(R.id.relative_layout_for_header);
        }

        liveFeedGeneratorControl(activityInstance.feedLiveGeneraeControl);
        // After a configuration change the current list keeps its runtime state. Otherwise the
        // list is reloaded from the data source.
        if (!isConfigurationChanged) {
            devices = dataSource.getAllDevices();
        }
        // A new adapter is built because the list view is new. It is given componentSettingsMap so
        // that it reads the same settings the callbacks update.
        adp = new AdapterOperateDevices(getActivity(), R.layout.item_operate_device, devices, this, componentSettingsMap, getFragmentManager());
        listView.setAdapter(adp);

        liveFeed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Each click flips the activity's isFeedLive flag and sends 1 to start or 0 to
                // stop the feed. Stopping also puts the default picture back behind the image
                // view.
                activityInstance.isFeedLive = !activityInstance.isFeedLive;
                if (activityInstance.isFeedLive) {

                    ////Live Feed Start /Stop block//////
                    activityInstance.sendLiveFeedControlToNetwork(1);
                    liveFeed.setBackgroundResource(R.drawable.rule_stop);
                } else {

                    ////Live Feed Start /Stop block//////
                    activityInstance.sendLiveFeedControlToNetwork(0);
                    liveFeed.setBackgroundResource(R.drawable.rule_start);
                    image.setBackgroundResource(R.drawable.device_management);
                }
            }
        });
    }


    /**
     * Every listener role is registered again, then a refresh is requested: discovery through the
     * controller when the activity reports a connection, or a device fetch from the activity
     * otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        controller.setAssociationListener(this);
        controller.setDeviceDataListener(this);
        controller.setLiveFeedListener(this);
        controller.setLiveFeedGeneratorListener(this);
        controller.setBridgeListener(this);
        if (activityInstance.isConnected) {
            controller.discoverDevices(true, this, 1);
        } else {
            activityInstance.getDevices(1);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * isVisible is cleared first so that guarded callbacks arriving later return at once. The
     * bridge listener is left registered, which is why the bridge callbacks check activityInstance
     * for null.
     */
    @Override
    public void onDestroy() {
        isVisible = false;
        controller.setAssociationListener(null);
        controller.setDeviceDataListener(null);
        controller.setLiveFeedListener(null);
        controller.setLiveFeedGeneratorListener(null);
        controller = null;
        devices = null;
        componentSettingsMap = null;
        componentCommandSettingsMap = null;
        activityInstance = null;
        dataSource = null;
        listView = null;
        adp = null;
        activityInstance = null;
        FastAddHelper.releaseContext();
        super.onDestroy();
        System.gc();
    }


    /**
     * Values 0 and 1 both mark the device identified, load its components and store the reply as a
     * full settings set, and they differ only in the log text. Value 2 merges a partial reply, and
     * value 3 disassociates the device. Any other value is ignored.
     */
    @Override
    public void identifyDataReceived(int deviceHash, int userAccessStatus, List<ProtocolComponentSetting> pcss) {
        if (!isVisible) return;
        switch (userAccessStatus) {
            case 0:
                // For a fast-add device the status goes to FastAddHelper, and the list is reloaded
                // only when it returns true.
                if (FastAddHelper.isFastAddDevice(deviceHash)) {
                    if (FastAddHelper.identifyDataReceived(userAccessStatus)) {
                        updateDevicesFromDatabase();
                    }
                } else {
                    // The loop does not break, so every listed device with this hash is updated.
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getDeviceHash() == deviceHash) {
                            LogInterface.createLogRecord(getActivity(), "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "FragmentOperate.identifyDataReceived()", "User Access to Device: " + devices.get(i).getName(), false, false);
                            Toast.makeText(getActivity(), getString(R.string.iLyfInfoSubjectUserAccessGrantedString), Toast.LENGTH_SHORT).show();
                            devices.get(i).setIdentified(true);
                            devices.get(i).setDeviceComponents(dataSource.getComponentsByDeviceId(devices.get(i).getDeviceHash()));
                            // true replaces any stored settings for the device instead of merging
                            // into them.
                            updateComponentSettingsMap(devices.get(i), pcss, true);
                            adp.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 1: //Access granted
                if (FastAddHelper.isFastAddDevice(deviceHash)) {
                    FastAddHelper.identifyDataReceived(userAccessStatus);
                } else {
                    int size = devices.size();
                    for (int i = 0; i < size; i++) {
                        if (devices.get(i).getDeviceHash() == deviceHash) {
                            LogInterface.createLogRecord(getActivity(), "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "FragmentOperate.identifyDataReceived()", "Manager Access to Device: " + devices.get(i).getName(), false, false);
                            Toast.makeText(getActivity(), getString(R.string.iLyfInfoSubjectUserAccessGrantedString), Toast.LENGTH_SHORT).show();
                            devices.get(i).setIdentified(true);
                            devices.get(i).setDeviceComponents(dataSource.getComponentsByDeviceId(devices.get(i).getDeviceHash()));
                            updateComponentSettingsMap(devices.get(i), pcss, true);
                            adp.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // A partial settings reply is merged into what is stored, and the row is redrawn only
            // once the device has been identified.
            case 2:
                for (int i = 0; i < devices.size(); i++) {
                    if (devices.get(i).getDeviceHash() == deviceHash) {
                        devices.get(i).setDeviceComponents(dataSource.getComponentsByDeviceId(devices.get(i).getDeviceHash()));
                        updateComponentSettingsMap(devices.get(i), pcss, false);
                        if (devices.get(i).isIdentified()) {
                            adp.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 3:  //Access denied
                LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), getString(R.string.iLyfErrorSubjectUserAccessDeniedString), getString(R.string.iLyfErrorMessageUserAccessDeniedString), true, false);
                if (FastAddHelper.isFastAddDevice(deviceHash)) {
                    FastAddHelper.identifyDataReceived(userAccessStatus);
                } else {
                    // Only the first device with this hash is disassociated. The list is refreshed
                    // even when no device matches.
                    Device device = null;
                    for (int i = 0; i < devices.size(); i++) {
                        if (devices.get(i).getDeviceHash() == deviceHash) {
                            device = devices.get(i);
                            break;
                        }
                    }
                    if (device != null) {
                        controller.disassociateDevice(device);
                    }

                    adp.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * For each incoming component found by number in the saved list, each incoming setting
     * overwrites the value of the saved setting of the same type. Types and components missing
     * from the saved list are not added. Example: saved component 2 holds types 1 and 2 with
     * values 5 and 7, and the incoming component 2 holds types 2 and 3 with values 9 and 1; the
     * result holds type 1 with 5 and type 2 with 9, and type 3 is dropped. The saved list is
     * changed in place and returned.
     */
    private List<ProtocolComponentSetting> updatedSettings(List<ProtocolComponentSetting> inPs, List<ProtocolComponentSetting> savedPs) {

        for (ProtocolComponentSetting inPcs : inPs) {
            for (ProtocolComponentSetting savedPcs : savedPs) {
                if (inPcs.getComponentNumber() == savedPcs.getComponentNumber()) {
                    for (ProtocolSetting ips : inPcs.getProtocolComponentsSettings()) {
                        for (ProtocolSetting sps : savedPcs.getProtocolComponentsSettings()) {
                            if (ips.getiLyfProtocolSettingsType() == sps.getiLyfProtocolSettingsType()) {
                                sps.setiLyfProtocolSettingsValue(ips.getiLyfProtocolSettingsValue());
                                break;
                            }
                        }
                    }
                }
            }
        }
        return savedPs;
    }

    /**
     * Each incoming component is matched to a stored Component by number, and incoming components
     * without a match are skipped. The component id and device hash are written into the caller's
     * ProtocolSetting objects before they are stored.
     */
    public void updateComponentSettingsToDatabase(Device device, List<ProtocolComponentSetting> pcss) {

        List<Component> comps = dataSource.getComponentsByDeviceId(device.getDeviceHash());
        for (ProtocolComponentSetting inpPcs : pcss) {
            for (Component comp : comps) {
                if (comp.getNumber() == inpPcs.getComponentNumber()) { //it will find my component
                    List<ProtocolSetting> inpPs = inpPcs.getProtocolComponentsSettings();

                    List<ProtocolSetting> savedPss = dataSource.getComponentSettingsByComponentId(comp.getId());
                    // This is decided once per component, before any insert. When nothing is
                    // stored, every incoming setting is inserted, including repeated types. When
                    // settings exist, only types already stored are updated and new types are
                    // dropped.
                    boolean exists = (savedPss != null && savedPss.size() > 0);

                    for (ProtocolSetting inpP : inpPs) {
                        inpP.setComponentId(comp.getId());
                        inpP.setDeviceId(device.getDeviceHash());
                        if (!exists) {
                            dataSource.createComponentSetting(inpP);
                        } else {

                            for (ProtocolSetting savedPs : savedPss) {
                                if (inpP.getiLyfProtocolSettingsType() == savedPs.getiLyfProtocolSettingsType()) {
                                    savedPs.setiLyfProtocolSettingsValue(inpP.getiLyfProtocolSettingsValue());
                                    dataSource.updateComponentSetting(savedPs);
                                    break;
                                }
                            }
                        }
                    }
                    // Only the first stored component with that number is used.
                    break;
                }
            }
        }
    }

    @Override
    public void associationProgress(int progress, String message) {
    }

    /**
     * The first listed device whose UUID matches, ignoring case, is marked disconnected and
     * redrawn. If it was associated, it is also disassociated on the phone. The rssi and name
     * arguments are not used.
     */
    @Override
    public void newUuid(UUID uuid, int uuidHash, int rssi, String name) {
        if (!isVisible) return;
        for (Device info : devices) {
            if (info.getUUID() != null && info.getUUID().equalsIgnoreCase(uuid.toString())) {
                info.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
                adp.notifyDataSetChanged();
                if (info.isAssociated()) {
                    controller.disassociateDeviceOnPhone(info);
                }
                return;

            }
        }
    }

    /**
     * The state is applied to the first listed device with a matching UUID. A device that becomes
     * connected while unidentified is sent an identify command. In every other case, including a
     * connected device that is already identified, the identified flag is cleared. isIdentifying
     * is not consulted here, unlike in deviceStateUpdate.
     */
    @Override
    public void newUuid(UUID uuid, int state) {
        Device foundDevice = null;
        for (Device info : devices) {
            if (info.getUUID() != null && info.getUUID().equalsIgnoreCase(uuid.toString())) {
                foundDevice = info;
                info.setState(state);
                info.setAssociated(state == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
                if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == state && !info.isIdentified()) {
                    sendIdentifyCommand(info, null);
                } else {
                    info.setIdentified(false);
                }

                adp.notifyDataSetChanged();

                break;
            }
        }

        if (foundDevice == null) {
            // Unknown devices are only looked up, not changed. Finding one here just stops the
            // refetch below.
            for (Device info : unknownDevices) {
                if (info.getUUID() != null && info.getUUID().equalsIgnoreCase(uuid.toString())) {
                    foundDevice = info;
                }
            }
        }

        if (foundDevice == null) {
            //not found in list, refetch devices
            activityInstance.getDevices(1);
        }
    }

    /**
     * The list is rebuilt from the data source, and the argument is used only to work out the
     * unknown devices. Connected devices that are not mid-identify lose their identified flag, so
     * a later connected report in deviceStateUpdate sends identify again.
     */
    @Override
    public void deviceListUpdate(List<Device> deviceListUpdate) {
        devices.clear();
        unknownDevices.clear();
        List<Device> dbDevices = dataSource.getAllDevices();
        if (dbDevices != null) {
            devices.addAll(dbDevices);
        }

        unknownDevices.addAll(activityInstance.getUnknownDevicesFromDeviceList(deviceListUpdate));

        for (Device d : devices) {
            if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == d.getState()) {
                if (!d.isIdentifying()) {
                    d.setIdentified(false);
                }
            }
        }

        FastAddHelper.handleDeviceUpdateForUnknownDevices(unknownDevices);
        adp.notifyDataSetChanged();
    }

    /**
     * The isIdentifying flag stops a second identify request while one is in flight. It is cleared
     * once the device is identified or leaves the connected state. Listed devices with no UUID are
     * skipped, and the data source must return a device for its hash.
     */
    @Override
    public void deviceStateUpdate(String uuid, int state) {
        boolean found = false;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getUUID() != null && devices.get(i).getUUID().equalsIgnoreCase(uuid)) {
                // The previous state is kept so that a change from connecting to disconnected or
                // unknown can be logged as a failed connection.
                int old_state = devices.get(i).getState();
                found = true;
                // The device id is refreshed from the activity's data source before the new state
                // is applied.
                devices.get(i).setDeviceId(activityInstance.dataSource.getDeviceByUUIdHash(devices.get(i).getDeviceHash()).getDeviceId());
                devices.get(i).setState(state);
                devices.get(i).setAssociated(devices.get(i).getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
                if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == state) {
                    if (!devices.get(i).isIdentified()) {
                        if (!devices.get(i).isIdentifying()) {
                            devices.get(i).setIdentifying(true);
                            sendIdentifyCommand(devices.get(i), null);
                        }
                    } else {
                        devices.get(i).setIdentifying(false);
                    }
                } else {
                    devices.get(i).setIdentified(false);
                    devices.get(i).setIdentifying(false);


                    // Every state other than connected has already cleared both flags. Only the
                    // connecting-to-disconnected or connecting-to-unknown change also writes an
                    // error log.
                    if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() == state || Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber() == state) {
                        if (old_state == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING.getNumber()) {

                            LogInterface.createLogRecord(getActivity(), "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Device Connection Error", "Device " + devices.get(i).getName() + " could not be connected Please reset your mobile bluetooth connection and/or move closer to the device and try again ", true, false);
                        }
                    }
                }

                break;
            }
        }

        if (found) {
            adp.notifyDataSetChanged();
        } else {
            // For a UUID that is not listed, only a connected state is passed to FastAddHelper;
            // other states are dropped.
            if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == state) {
                FastAddHelper.updateDeviceStateForUnknownDevice(uuid, state);
            }
        }
    }

    /**
     * The first device with this hash is marked disconnected. The row is redrawn only when the
     * device was associated, so a device that was not associated shows the new state at the next
     * refresh. The appearance bytes and short name are not used.
     */
    @Override
    public void newAppearance(int uuidHash, byte[] appearance, String shortName) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceHash() == uuidHash) {
                devices.get(i).setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
                if (devices.get(i).isAssociated()) {
                    devices.get(i).setAssociated(false);
                    adp.notifyDataSetChanged();
                }
                break;
            }
        }
    }

    @Override
    public void descriptorDataReceived(int deviceNumber, Device descriptor) {
        FastAddHelper.descriptorDataReceived(deviceNumber, descriptor);
    }

    /**
     * The success flag is not checked, so the toast shows on every call while visible. Every
     * listed device with this hash is marked associated, given the new id and sent an identify
     * command.
     */
    @Override
    public void deviceAssociated(boolean success, int deviceNumber, int deviceId) {

        if (!isVisible) return;
        Toast.makeText(getActivity(), getString(R.string.iLyfDeviceConectedString), Toast.LENGTH_SHORT).show();
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceHash() == deviceNumber) {

                devices.get(i).setAssociated(true);
                devices.get(i).setDeviceId(deviceId);
                sendIdentifyCommand(devices.get(i), null);
                adp.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void deviceSettingReceived(int deviceHash, List<ProtocolSetting> settings) {
    }

    @Override
    public void deviceAccessListRecived(int deviceHash, List<Integer> access) {
        if (FastAddHelper.deviceAccessListRecived(deviceHash, access)) {
            updateDevicesFromDatabase();
        }
    }

    /**
     * FastAddHelper callbacks call this when they return true, so that devices they have stored
     * show up in the list.
     */
    public void updateDevicesFromDatabase() {
        devices.clear();
        devices.addAll(dataSource.getAllDevices());
        adp.notifyDataSetChanged();
    }

    @Override
    public void ackSetDescriptor(int deviceHash, boolean status) {
    }

    @Override
    public void ackSetAccessList(int deviceHash, boolean status) {
        if (FastAddHelper.ackSetAccessList(deviceHash, status)) {
            updateDevicesFromDatabase();
        }
    }

    @Override
    public void ackSetManagerPasscode(int deviceHash, boolean status) {
        if (FastAddHelper.ackSetManagerPasscode(deviceHash, status)) {
            updateDevicesFromDatabase();
        }
    }

    /**
     * On success the pending settings for this hash are merged into componentSettingsMap and
     * written to the database. On failure they are only discarded. The pending entry is removed
     * only when a listed device has this hash.
     */
    @Override
    public void ackSetComponentSetting(int deviceHash, boolean status) {
        for (Device d : devices) {
            if (d.getDeviceHash() == deviceHash) {
                if (status) {
                    List<ProtocolComponentSetting> settings = componentCommandSettingsMap.get(deviceHash);
                    if (settings != null) {
                        updateComponentSettingsMap(d, settings, false);
                    }
                }
                adp.notifyDataSetChanged();
                componentCommandSettingsMap.remove(deviceHash);
                break;
            }
        }
    }

    /**
     * With isFull, or with nothing stored yet, the incoming list is stored as it is. Otherwise it
     * is merged into the stored list through updatedSettings. The database write always uses the
     * incoming list, so types the database does not hold yet are inserted or dropped by that
     * method's own rules.
     */
    private void updateComponentSettingsMap(Device device, List<ProtocolComponentSetting> settings, boolean isFull) {

        List<ProtocolComponentSetting> ccsl = componentSettingsMap.get(device);
        if (!isFull && ccsl != null) {
            ccsl = updatedSettings(settings, componentSettingsMap.get(device));
        } else {
            ccsl = settings;
        }
        componentSettingsMap.put(device, ccsl);
        updateComponentSettingsToDatabase(device, settings);
    }

    @Override
    public void ackSetDeviceSettings(int deviceHash, boolean status) {
    }

    public void setComponentSettingsCommand(Device device, List<ProtocolComponentSetting> settings) {
        // The settings are stored before the command is sent, so ackSetComponentSetting can find
        // them by hash.
        componentCommandSettingsMap.put(device.getDeviceHash(), settings);
        controller.setComponentSettings(device, settings);
    }

    /**
     * The password comes from the argument when one is given, otherwise from the stored manager
     * password when the app mode is manager, otherwise it is null. A device reached through a
     * remote gateway is identified after 3000 ms through a Handler bound to the calling thread's
     * Looper. Any other device is identified at once.
     */
    public void sendIdentifyCommand(Device dev, String password) {
        if (dev != null) {
            String passwordManager = null;
            if (password != null) {
                passwordManager = password;
            } else if (activityInstance.preferences.getAppMode(getActivity()).equals("manager")) {
                passwordManager = activityInstance.preferences.getManagerPassword(getActivity());
            }

            if (dev.getRemoteGateway() == null) {
                controller.getDeviceIdentity(dev, passwordManager);
            } else {
                final Device d = dev;
                final String fPass = passwordManager;
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the controller field when it runs, and onDestroy may
                        // have nulled it in the meantime.
                        if (controller != null) {
                            controller.getDeviceIdentity(d, fPass);
                        }
                    }
                }, 3000);
            }
        }
    }

    public void enableProfileButton(Device device) {
        adp.enableProfileButton(device);
    }

    /**
     * An error is logged for every listed device with this hash. Devices that have not finished
     * identification are disassociated, and identified ones stay associated.
     */
    @Override
    public void deviceCommandProtocolTimeoutRecieved(int deviceHash) {
        if (!isVisible) return;
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getDeviceHash() == deviceHash) {
                LogInterface.createLogRecord(activityInstance, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Device Communication Error", " Operation on " + devices.get(i).getName() + " device could not be completed, Please try again", true, false);
                if (!devices.get(i).isIdentified()) {
                    controller.disassociateDevice(devices.get(i));
                }
            }
        }
    }

    @Override
    public void deviceRuleUpdateRecieved(int deviceHash, byte[] rule) {
    }

    @Override
    public void ackSetRule(int deviceHash, boolean status) {
    }

    @Override
    public void deviceUsageUpdateRecieved(int deviceNumber, List<UsageRecord> recs) {
    }

    @Override
    public void jpgImageAvailable(byte[] jpegBuffer, int jpegOrientation) {
        // Each received frame is drawn into the header image view, using the orientation sent with
        // it.
        UserInterfaceSupport.updateLiveFeedImage(jpegBuffer, image, jpegOrientation);

    }

    ////Live Feed Start /Stop block//////
    @Override
    public void liveFeedGeneratorControl(final int flag) {
        // The header image and header layout are shown when the flag is 0, or when the gateway
        // mode is static with the capture view turned off. In all other cases they are hidden so
        // the live feed takes their place. rl can be null when the landscape branch ran.
        if (flag == 0 || (activityInstance.preferences.isGatewayModeStatic(activityInstance) && !activityInstance.preferences.showCaptureView(activityInstance))) {
            image.setVisibility(View.VISIBLE);
            if (rl != null) {
                rl.setVisibility(View.VISIBLE);
            }
        } else {
            image.setVisibility(View.GONE);
            if (rl != null) {
                rl.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void bridgeConnected() {

        // The null check is needed because onDestroy nulls activityInstance but leaves the bridge
        // listener registered.
        if (activityInstance != null) {
            if (activityInstance.isConnected) {
                controller.discoverDevices(true, this, 1);
            } else {
                activityInstance.getDevices(1);
            }
            adp.notifyDataSetChanged();
        }
    }

    @Override
    public void bridgeDisConnected() {

        FastAddHelper.setLocalNetworkAvailable(false);
        if (activityInstance != null) {
            // With no listed devices, a fetch is requested from the activity. Otherwise every
            // listed device is marked offline and the list is redrawn.
            if (devices == null || devices.size() == 0) {
                activityInstance.getDevices(2);
            } else {
                //set all devices state offline
                for (Device device : devices) {
                    device.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
                }
                adp.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void remoteGatewayStateUpdate() {
        if (isVisible) {
            // The live feed button is hidden when the remote connection is lost. This method never
            // shows it again.
            if (!activityInstance.isRemoteConnected) {
                liveFeed.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void remoteStreamingGatewayAvailable(boolean status) {
        if (isVisible) {
            // The live feed icon is refreshed from the activity's current state whatever the
            // status value is.
            UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);
        }
    }

    @Override
    public void remoteGatewayStateInfoUpdate(int state, int wifiRssi, List<String> scanInfo) {
    }

    @Override
    public void remoteGatewaySlideRunnerParamUpdate(int bubbleDelay, Preferences.GatewaySlideRunnerParams settings) {

    }

}
