/*
 * Shows the stored devices with their usage data and keeps each row's connection, association and
 * identification state in step with events from the device controller. Attaching casts the host to
 * the controller and to the dashboard activity. initFragment then registers this fragment for
 * association, bridge, device-data, live-feed and live-feed-generator events, wires the live-feed
 * button and binds the device list to the adapter. State events drive a chain: a device reaching
 * the connected state gets an identify command, a granted identification starts a usage update,
 * and timeouts or denials disassociate. Events for FastAddHelper devices go to that helper, and
 * when it reports true the list is reloaded from the database.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterUsageDevices;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.AssociationListener;
import com.evberen.cruze.interfaces.BridgeListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.DeviceDataListener;
import com.evberen.cruze.interfaces.LiveFeedGenerator;
import com.evberen.cruze.interfaces.LiveFeedListener;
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
import java.util.List;
import java.util.UUID;

public class FragmentUsage extends Fragment implements AssociationListener, BridgeListener, DeviceDataListener, LiveFeedListener, LiveFeedGenerator {

    public static final String TAG = "ActivityDashboard";
    /**
     * Set to the host activity cast to DeviceController when attached and nulled in onDestroy, so
     * delayed work must check it for null before use.
     */
    public DeviceController controller;
    public ILyfDataSource dataSource;
    public ActivityDashboard activityInstance;
    private int orientation;
    /**
     * Shared with the adapter by reference, so later refreshes clear and refill this same object.
     * It is replaced outright only in initFragment on first creation, before the adapter is built.
     */
    private List<Device> devices = new ArrayList<>();
    /**
     * Devices reported by the controller that are not in the database; the two-argument newUuid
     * consults it so that a known-but-unstored device does not trigger another device-list
     * request.
     */
    private List<Device> unknownDevices = new ArrayList<>();
    private LinearLayout periodButtons;
    private ListView listView;
    private AdapterUsageDevices adp;
    /**
     * Set true on attach, init and resume and false only in onDestroy; most controller callbacks
     * do nothing while it is false.
     */
    private boolean isVisible;
    /**
     * Wrapper returned as the fragment's root so a configuration change can swap the inflated
     * layout inside it without replacing the root view.
     */
    FrameLayout frameLayout;
    /**
     * Looked up only when initFragment runs outside landscape, so it stays null if the fragment is
     * first created in landscape; liveFeedGeneratorControl checks it for null.
     */
    RelativeLayout rl;
    ImageView image;
    ImageButton liveFeed;

    /**
     * From API 23 this overload is the entry point, and the framework also calls the Activity
     * overload from here, so that overload's version check keeps onAttachToContext from running
     * twice.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Before API 23 only this overload is called, so it runs the shared setup; on newer platforms
     * the Context overload already has.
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
     * The host must implement DeviceController and be an ActivityDashboard, or these casts throw
     * ClassCastException. FastAddHelper receives the activity and controller here and is released
     * in onDestroy.
     */
    protected void onAttachToContext(Context activity) {
        controller = (DeviceController) (activity);
        dataSource = new ILyfDataSource(getActivity());
        controller.setBridgeListener(this);
        activityInstance = (ActivityDashboard) activity;

        FastAddHelper.setContext(activityInstance, controller);
        isVisible = true;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view;
        view = inflater.inflate(R.layout.fragment_usage, container, false);
        // Orientation comes from the dashboard's configuration and decides in initFragment whether
        // the header image is blurred or the header layout is used.
        orientation = activityInstance.getConfiguration().orientation;
        initFragment(view, orientation, false);
        frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(view);
        return frameLayout;
    }

    /**
     * Runs on first creation and after each configuration change. With isConfigurationChanged true
     * the current device list, with its in-memory states and flags, is kept instead of being
     * reloaded from the database.
     */
    private void initFragment(View view, int orientation, boolean isConfigurationChanged) {

        isVisible = true;
        controller.setAssociationListener(this);
        controller.setBridgeListener(this);
        controller.setDeviceDataListener(this);
        controller.setLiveFeedListener(this);
        controller.setLiveFeedGeneratorListener(this);

        // The video frame is shown only when the activity's generator control value is 1 and the
        // preferences allow the capture view.
        activityInstance.setVideoFrame(activityInstance.feedLiveGeneraeControl == 1 && activityInstance.preferences.showCaptureView(activityInstance));

        periodButtons = (LinearLayout) view.findViewById(R.id.usage_period_buttons);
        listView = (ListView) view.findViewById(R.id.list_usage_detail);
        periodButtons.setVisibility(View.GONE);

        image = (ImageView) view.findViewById(R.id.image);
        // In landscape the usage image is blurred into the ImageView; in other orientations the
        // header layout is fetched instead, so rl keeps its earlier value while in landscape.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
                && image != null) {

            CommonUtils.blur(getActivity(), R.drawable.image_usage, image);

        } else {

            rl = (RelativeLayout) view.findViewById(R.id.relative_layout_for_header);

        }
        liveFeed = (ImageButton) view.findViewById(R.id.live_feed);
        UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);
        liveFeed.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Toggles the activity-wide live flag and sends 1 to start or 0 to stop the feed
                // on the network, swapping the icon to match. On stop the static usage image is
                // put back behind the last received frame.
                activityInstance.isFeedLive = !activityInstance.isFeedLive;
                if (activityInstance.isFeedLive) {

                    activityInstance.sendLiveFeedControlToNetwork(1);
                    liveFeed.setBackgroundResource(R.drawable.rule_stop);

                } else {

                    activityInstance.sendLiveFeedControlToNetwork(0);
                    liveFeed.setBackgroundResource(R.drawable.rule_start);
                    image.setBackgroundResource(R.drawable.image_usage);

                }
            }
        });

        // Applies the current generator state to the image and header before the list is bound, so
        // a rebuilt layout starts with the right visibility.
        liveFeedGeneratorControl(activityInstance.feedLiveGeneraeControl);
        if (!isConfigurationChanged) {

            devices = dataSource.getAllDevices();
        }

        adp = new AdapterUsageDevices(getActivity(), R.layout.item_usage_device, devices, this, getFragmentManager());
        listView.setAdapter(adp);

    }

    /**
     * Clears the wrapper's old content and inflates a fresh layout into it. initFragment is then
     * called with true, so the devices keep the states gathered so far and are not reread from the
     * database.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        frameLayout.removeAllViews();

        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = getView();

        frameLayout.addView(inflater.inflate(R.layout.fragment_usage, (ViewGroup) view, false));

        orientation = newConfig.orientation;

        initFragment(view, orientation, true);

    }


    /**
     * Re-registers the association, bridge and device-data listeners and refreshes the devices.
     * When the activity is connected it asks the controller to discover devices; otherwise it asks
     * the activity for the device list with argument 1.
     */
    @Override
    public void onResume() {

        super.onResume();
        isVisible = true;
        controller.setAssociationListener(this);
        controller.setBridgeListener(this);
        controller.setDeviceDataListener(this);
        if (activityInstance.isConnected) {

            controller.discoverDevices(true, this, 1);

        } else {

            activityInstance.getDevices(1);

        }
    }

    /**
     * Listeners are cleared before the controller is nulled, because each unregister call needs
     * it. Nulling controller also makes a pending delayed identify skip its call.
     */
    @Override
    public void onDestroy() {
        isVisible = false;
        FastAddHelper.releaseContext();
        controller.setAssociationListener(null);
        controller.setBridgeListener(null);
        controller.setDeviceDataListener(null);
        controller.setLiveFeedListener(null);
        controller.setLiveFeedGeneratorListener(null);
        controller = null;
        devices = null;
        activityInstance = null;
        dataSource = null;
        listView = null;
        adp = null;
        super.onDestroy();
    }

    /**
     * A manager password is sent only when the app mode is "manager"; otherwise null is passed. A
     * device with no remote gateway is identified at once, and one behind a remote gateway after
     * 3000 ms on a Handler bound to the calling thread's looper.
     */
    public void sendIdentifyCommand(final Device dev) {

        String passwordManager = null;
        if (activityInstance.preferences.getAppMode(getActivity()).equals("manager")) {

            passwordManager = activityInstance.preferences.getManagerPassword(getActivity());

        }
        if (dev.getRemoteGateway() == null) {

            controller.getDeviceIdentity(dev, passwordManager);

        } else {
            //a short delay to the identify command to the remote mesh device.
            final Device d = dev;
            final String fPass = passwordManager;
            Handler h = new Handler();
            h.postDelayed(new Runnable() {

                @Override
                public void run() {

                    // The fragment may have been destroyed during the delay, leaving controller
                    // null.
                    if (controller != null) {
                        controller.getDeviceIdentity(d, fPass);
                    }

                }
            }, 3000);

        }
    }

    //bridge listener starts here
    @Override
    public void bridgeConnected() {
        // activityInstance is null after onDestroy, so a late bridge event does nothing. Otherwise
        // the devices are refreshed exactly as in onResume and the current rows are redrawn.
        if (activityInstance != null) {
            if (activityInstance.isConnected) {

                controller.discoverDevices(true, this, 1);

            } else {

                activityInstance.getDevices(1);

            }

            adp.notifyDataSetChanged();
        }
    }

    /**
     * Marks the local network unavailable for fast add. With a non-empty device list each device
     * is set offline and redrawn; with an empty or null list the activity is asked for devices
     * with argument 2 instead.
     */
    @Override
    public void bridgeDisConnected() {

        FastAddHelper.setLocalNetworkAvailable(false);
        if (activityInstance != null) {
            if (devices != null && devices.size() != 0) {

                for (Device device : devices) {

                    device.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());

                }
                adp.notifyDataSetChanged();
            } else {

                activityInstance.getDevices(2);

            }

        }
    }
    //bridge listener ends here

    //association listener starts here
    @Override
    public void associationProgress(int arg0, String arg1) {
        //NA
    }

    /**
     * Matches on device hash and stops at the first hit, which is set to disconnected. The row is
     * redrawn only when an association flag had to be cleared, so a state change alone is not
     * redrawn here.
     */
    @Override
    public void newAppearance(int macUid, byte[] appearance, String name) {

        for (int i = 0; i < devices.size(); i++) {

            if (devices.get(i).getDeviceHash() == macUid) {

                devices.get(i).setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
                if (devices.get(i).isAssociated()) {

                    devices.get(i).setAssociated(false);
                    adp.notifyDataSetChanged();

                }
                break;
            }
        }


    }

    /**
     * Runs only while visible. The first device whose UUID equals the given one, ignoring case, is
     * set disconnected and redrawn; if it was still associated the controller also disassociates
     * it on the phone. Devices without a UUID are skipped.
     */
    @Override
    public void newUuid(java.util.UUID id, int numericId, int returnNum, String name) {

        if (isVisible) {


            for (Device d : devices) {
                if (d.getUUID() != null && d.getUUID().equalsIgnoreCase(id.toString())) {

                    d.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
                    adp.notifyDataSetChanged();
                    if (d.isAssociated()) {

                        controller.disassociateDeviceOnPhone(d);

                    }
                    break;

                }


            }

        }
    }

    /**
     * The association flag becomes true exactly when the new state is connected. A connected
     * device that is not identified gets an identify command; every other case clears the
     * identified flag. For example, connected and already identified leaves identified false with
     * no new identify sent.
     */
    @Override
    public void newUuid(UUID deviceUID, int newDeviceState) {

        Device foundDevice = null;
        for (Device d : devices) {

            if (d.getUUID() != null && d.getUUID().equalsIgnoreCase(deviceUID.toString())) {

                foundDevice = d;
                d.setState(newDeviceState);
                d.setAssociated(newDeviceState == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
                if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == newDeviceState
                        && !d.isIdentified()) {

                    sendIdentifyCommand(d);

                } else {

                    d.setIdentified(false);

                }

                adp.notifyDataSetChanged();
                break;
            }
        }

        // A UUID absent from the stored list is looked up among the unknown devices, which need no
        // further action here.
        if (foundDevice == null) { //search among unknown devices

            for (Device d : unknownDevices) {

                if (d.getUUID() != null && d.getUUID().equalsIgnoreCase(deviceUID.toString())) {

                    foundDevice = d;

                }
            }

        }

        // Found in neither list, so the activity is asked for a fresh device list with argument 1,
        // which reaches deviceListUpdate.
        if (foundDevice == null) {

            // device is unknown -> request the device list
            activityInstance.getDevices(1);

        }
    }

    @Override
    public void ackSetRule(int deviceHash, boolean rc) {
        //NA
    }

    /**
     * While visible a toast is shown first. Every device with the matching hash, since the loop
     * does not stop at the first, is then marked associated, given the new device id, sent an
     * identify command and redrawn.
     */
    @Override
    public void deviceAssociated(boolean isSuccessful, int deviceHash, int deviceId) {

        if (isVisible) {
            Toast.makeText(getActivity(), getString(R.string.iLyfDeviceConectedString),
                    Toast.LENGTH_SHORT).show();
            for (int i = 0; i < devices.size(); i++) {

                if (devices.get(i).getDeviceHash() == deviceHash) {
                    devices.get(i).setAssociated(true);
                    devices.get(i).setDeviceId(deviceId);
                    sendIdentifyCommand(devices.get(i));
                    adp.notifyDataSetChanged();

                }
            }
        }
    }

    //association listener ends here

    //device data listener starts here

    @Override
    public void descriptorDataReceived(int deviceHash, Device device) {

        // pass the descriptor data to the fast add engine
        FastAddHelper.descriptorDataReceived(deviceHash, device);

    }

    /**
     * FastAddHelper returns true when it has changed stored devices, and only then is the list
     * reread.
     */
    @Override
    public void deviceAccessListRecived(int deviceHash, List<Integer> accessList) {

        if (FastAddHelper.deviceAccessListRecived(deviceHash, accessList)) {

            updateDevicesFromDatabase();
        }
    }

    /**
     * Clears and refills the adapter's own list object so notifyDataSetChanged sees the new rows.
     * In-memory flags such as identified are replaced by the database copies.
     */
    public void updateDevicesFromDatabase() {

        devices.clear();
        devices.addAll(dataSource.getAllDevices());
        adp.notifyDataSetChanged();

    }

    /**
     * While visible, an error log record naming the device is written for each device with the
     * matching hash before its link is handled.
     */
    @Override
    public void deviceCommandProtocolTimeoutRecieved(int deviceHash) {

        if (isVisible) {

            for (int i = 0; i < devices.size(); i++) {

                if (devices.get(i).getDeviceHash() == deviceHash) {

                    LogInterface.createLogRecord(activityInstance,
                            "System",
                            Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                            "Device Communication Error",
                            " Usage data for " + devices.get(i).getName() + " device could not be uploaded, Please try again",
                            true, false);
                    // After a timeout only devices not yet identified are disassociated. An
                    // identified device keeps its link, and its Update button is enabled again.
                    if (!devices.get(i).isIdentified()) {
                        controller.disassociateDevice(devices.get(i));
                    }
                    // The adapter is told the usage update for this device has ended, as on a
                    // successful update.
                    adp.deviceUsageUpdate(devices.get(i));

                }
            }
        }
    }

    /**
     * Only the matching device is passed to the adapter; the received records themselves are not
     * forwarded from here.
     */
    @Override
    public void deviceUsageUpdateRecieved(int deviceHash, List<UsageRecord> records) {

        if (isVisible) {

            for (int i = 0; i < devices.size(); i++) {

                if (devices.get(i).getDeviceHash() == deviceHash) {

                    adp.deviceUsageUpdate(devices.get(i));

                }
            }
        }
    }

    @Override
    public void deviceRuleUpdateRecieved(int deviceHash, byte[] rules) {
        //NA
    }

    @Override
    public void deviceSettingReceived(int deviceHash, List<ProtocolSetting> deviceSettings) {

        //NA
    }

    @Override
    public void ackSetComponentSetting(int deviceHash, boolean isSuccessful) {

        //NA
    }

    @Override
    public void ackSetDescriptor(int deviceHash, boolean isSuccessful) {
        //NA
    }

    /**
     * Same pattern as the access-list handler: the database is reread only when FastAddHelper
     * reports a change.
     */
    @Override
    public void ackSetAccessList(int deviceHash, boolean isSuccessful) {


        if (FastAddHelper.ackSetAccessList(deviceHash, isSuccessful)) {

            updateDevicesFromDatabase();
        }

    }

    @Override
    public void ackSetManagerPasscode(int deviceHash, boolean isSuccessful) {


        // A true result from FastAddHelper means stored device data changed, so the list is
        // reread.
        if (FastAddHelper.ackSetManagerPasscode(deviceHash, isSuccessful)) {

            updateDevicesFromDatabase();
        }

    }

    @Override
    public void ackSetDeviceSettings(int deviceHash, boolean isSuccessful) {

        //NA
    }

    //device data listener ends here

    @Override
    public void identifyDataReceived(int deviceHash, int identificationStatus, List<ProtocolComponentSetting> componentSettingList) {

        // Status 0 and 1 grant access, 2 refreshes, 3 denies, and any other value is ignored. For
        // devices not handled by fast add, 0 and 1 take the same path: toast, set identified,
        // request usage and mark the adapter row as updating.
        if (isVisible) {

            switch (identificationStatus) {

                case 0:
                    //devece access granted.
                    if (FastAddHelper.isFastAddDevice(deviceHash)) {

                        // pass this to the fast add engine and if true is returened update devices from database.
                        if (FastAddHelper.identifyDataReceived(identificationStatus)) {

                            // Only status 0 reloads the list after fast add; for status 1 the
                            // helper's result is ignored.
                            updateDevicesFromDatabase();

                        }

                    } else {

                        for (int i = 0; i < devices.size(); i++) {

                            if (devices.get(i).getDeviceHash() == deviceHash) {
                                Toast.makeText(getActivity(), getString(R.string.iLyfInfoSubjectUserAccessGrantedString),
                                        Toast.LENGTH_SHORT).show();

                                devices.get(i).setIdentified(true);
                                controller.getUsageUpdate(devices.get(i));
                                adp.deviceUsageUpdateInitiated(devices.get(i));
                                adp.notifyDataSetChanged();

                            }
                        }

                    }
                    break;
                case 1:

                    if (FastAddHelper.isFastAddDevice(deviceHash)) {

                        // pass this to the fast add engine.
                        FastAddHelper.identifyDataReceived(identificationStatus);

                    } else {

                        // The size is read once; the loop does not add or remove devices, so it
                        // stays valid.
                        int size = devices.size();

                        for (int i = 0; i < size; i++) {

                            if (devices.get(i).getDeviceHash() == deviceHash) {
                                Toast.makeText(getActivity(), getString(R.string.iLyfInfoSubjectUserAccessGrantedString),
                                        Toast.LENGTH_SHORT).show();

                                devices.get(i).setIdentified(true);
                                controller.getUsageUpdate(devices.get(i));
                                adp.deviceUsageUpdateInitiated(devices.get(i));
                                adp.notifyDataSetChanged();

                            }
                        }

                    }

                    break;
                case 2:
                    // Status 2 leaves device state alone and only redraws when a matching device
                    // is already identified.
                    for (int i = 0; i < devices.size(); i++) {

                        if (devices.get(i).getDeviceHash() == deviceHash) {

                            if (devices.get(i).isIdentified()) {

                                adp.notifyDataSetChanged();

                            }

                        }
                    }
                    break;

                case 3:

                    // The access-denied record is written for every status-3 event, fast-add
                    // device or not.
                    LogInterface.createLogRecord(getActivity(),
                            "User",
                            Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                            getString(R.string.iLyfErrorSubjectUserAccessDeniedString),
                            getString(R.string.iLyfErrorMessageUserAccessDeniedString),
                            true, false);

                    if (FastAddHelper.isFastAddDevice(deviceHash)) {

                        // pass this to the fast add engine.
                        FastAddHelper.identifyDataReceived(identificationStatus);

                    } else {
                        // Only the first device with the matching hash is disassociated, and the
                        // list is redrawn even when none matched.
                        Device d = null;
                        for (int i = 0; i < devices.size(); i++) {

                            if (devices.get(i).getDeviceHash() == deviceHash) {

                                d = devices.get(i);
                                break;

                            }
                        }

                        if (d != null) {

                            controller.disassociateDevice(d);

                        }

                        adp.notifyDataSetChanged();

                    }


                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the known list from the database, not from the controller's list, which is used
     * only to derive unknown devices. A null database result leaves the list empty. Stored devices
     * in the connected state that are not identifying lose their identified flag, so a later
     * connected event sends a fresh identify.
     */
    @Override
    public void deviceListUpdate(List<Device> deviceList) {

        devices.clear();
        unknownDevices.clear();
        List<Device> dbDevices = dataSource.getAllDevices();


        if (dbDevices != null) {

            devices.addAll(dbDevices);

        }

        unknownDevices.addAll(activityInstance.getUnknownDevicesFromDeviceList(deviceList));


        for (Device d : devices) {

            if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == d.getState()) {
                if (!d.isIdentifying()) {

                    d.setIdentified(false);
                }
            }
        }

        // Unknown devices go to FastAddHelper so it can pick up new hardware.
        FastAddHelper.handleDeviceUpdateForUnknownDevices(unknownDevices);
        adp.notifyDataSetChanged();

    }

    /**
     * Example: old state connecting and new state disconnected clears identified, identifying and
     * association and writes a connection-error log. A connected update on a device neither
     * identified nor identifying sets identifying and sends one identify; repeats while
     * identifying send nothing. A connected update on an identified device just clears
     * identifying.
     */
    @Override
    public void deviceStateUpdate(String deviceUUID, int newState) {

        boolean contains = false;
        int old_state;

        for(int i=0; i < devices.size(); i++){


            if(devices.get(i).getUUID() != null && devices.get(i).getUUID().equalsIgnoreCase(deviceUUID)) {
                old_state = devices.get(i).getState();
                contains = true;

                devices.get(i).setState(newState);
                devices.get(i).setAssociated(devices.get(i).getState()==Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
                if(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()==newState){
                    if(!devices.get(i).isIdentified()){
                        if(!devices.get(i).isIdentifying()){
                            devices.get(i).setIdentifying(true);
                            sendIdentifyCommand(devices.get(i));
                        }
                    }else{
                        devices.get(i).setIdentifying(false);
                    }

                }else{
                    devices.get(i).setIdentified(false);
                    devices.get(i).setIdentifying(false);
                    if(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()==newState||Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()==newState){
                        if(old_state==Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING.getNumber()){
                            LogInterface.createLogRecord(getActivity(),
                                    "System",
                                    Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                                    "Device Connection Error",
                                    "Device "+ devices.get(i).getName() + " could not be connected Please reset your mobile bluetooth connection and/or move closer to the device and try again ",
                                    true, false);

                        }
                    }
                }
                break;
            }

        }

        // A UUID not in the known list is forwarded to FastAddHelper only when the new state is
        // connected; other states for unknown devices are dropped.
        if(contains){

            adp.notifyDataSetChanged();

        } else {

            if(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == newState) {

                FastAddHelper.updateDeviceStateForUnknownDevice(deviceUUID, newState);
            }
        }
    }

    //live feed listener starts here

    @Override
    public void jpgImageAvailable(byte[] jpeg, int orientation) {

        // The orientation used here is the callback's argument, which shadows the field of the
        // same name.
        UserInterfaceSupport.updateLiveFeedImage(jpeg, image, orientation);

    }

    @Override
    public void remoteGatewayStateInfoUpdate(int currentRemoteGatewayId,
                                             int stateInt, List<String> connectedRemoteGateways) {
        //NA
    }

    /**
     * isAvail is not read; the helper recomputes the icon from the activity's own state while the
     * fragment is visible.
     */
    @Override
    public void remoteStreamingGatewayAvailable(boolean isAvail) {

        if (isVisible) {

            UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed); // set enable or disable icon based on availability
        }

    }

    //live feed listener ends here

    //live feed generator starts here

    @Override
    public void remoteGatewayStateUpdate() {

        // Hides the live-feed button once the remote connection is gone; nothing in this method
        // makes it visible again.
        if (isVisible) {

            if (!activityInstance.isRemoteConnected) {

                liveFeed.setVisibility(View.GONE);
            }

        }

    }

    /**
     * The static image and, when present, the header are shown when the state is 0, or when the
     * gateway mode is static and the capture view is off. For example, state 1 in static mode with
     * the capture view on hides both.
     */
    @Override
    public void liveFeedGeneratorControl(int state) {

        if (state == 0 || (activityInstance.preferences.isGatewayModeStatic(activityInstance) && !activityInstance.preferences.showCaptureView(activityInstance))) {

            image.setVisibility(View.VISIBLE);
            if (rl != null) {
                rl.setVisibility(View.VISIBLE);
            }

        } else {

            if (rl != null) {

                rl.setVisibility(View.GONE);
            }
            image.setVisibility(View.GONE);

        }

    }


    @Override
    public void remoteGatewaySlideRunnerParamUpdate(int requesterGatewayUid, Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams) {
        //na
    }

}
