/*
 * Shows the dashboard's device list and keeps it in step with callbacks from the hosting activity,
 * which serves both as the DeviceController and as the ActivityDashboard. On attach it casts the
 * host to both types and creates a database source. onCreateView wires the views, registers this
 * fragment for every controller callback and fills the adapter from the database. onResume and
 * bridgeConnected then refresh the list, through discovery when connected or through the activity
 * otherwise. Each callback edits Device objects inside the shared devices list and then tells the
 * adapter to redraw; fast-add devices are handed to FastAddHelper instead. Most callbacks return
 * early once isVisible is false, and onDestroy unregisters every listener before clearing the
 * fields.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterExpressDevices;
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
import com.evberen.cruze.utility.Constants.ILYF_ENUM_DEVICE_STATE;
import com.evberen.cruze.utility.FastAddHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.Preferences.GatewaySlideRunnerParams;
import com.evberen.cruze.utility.UserInterfaceSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FragmentExpress extends Fragment implements AssociationListener, BridgeListener, DeviceDataListener,LiveFeedListener,LiveFeedGenerator {
	public ActivityDashboard activityInstance;
	public static final String TAG = "ActivityDashboard";
	private AdapterExpressDevices adp;
	/**
	 * Handed to the adapter in initFragment; later refreshes use clear and addAll so the adapter
	 * keeps holding the same list object.
	 */
	private List<Device> devices = new ArrayList<Device>();
	/**
	 * Devices reported by the network that the activity filters out as unknown; rebuilt in
	 * deviceListUpdate and searched by newUuid(UUID, int).
	 */
	private List<Device> unknownDevices = new ArrayList<Device>();
	public DeviceController controller;
	private ListView listView;
	public ILyfDataSource dataSource;
	FrameLayout frameLayout;
	ImageButton liveFeed;
	ImageView image;
	int orientation ;
	RelativeLayout rl;

	/**
	 * Set true on attach, on view creation and on resume, and false only in onDestroy; callbacks
	 * that check it do nothing after destruction.
	 */
	private boolean isVisible;
	/**
	 * On API 23 and later this overload runs, and onAttach(Activity) skips the setup through its
	 * SDK check, so onAttachToContext runs once per attach on any platform level.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.M)
	public final void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			onAttachToContext(activity);
	}
	/**
	 * Precondition: the context must implement DeviceController and be an ActivityDashboard, or
	 * the casts throw ClassCastException. The context given to FastAddHelper here is released in
	 * onDestroy.
	 */
	protected void onAttachToContext(Context activity) {
		/** Holding a reference to the controller interface **/
		controller = (DeviceController)activity;
		/** Creating a new data source instance **/
		dataSource = new ILyfDataSource(getActivity());
		/** Registering the bridge listener **/
		controller.setBridgeListener(this);
		activityInstance = (com.evberen.cruze.activity.ActivityDashboard) activity;
		FastAddHelper.setContext(activityInstance,controller);
		isVisible = true;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The inflated layout is wrapped in a FrameLayout that serves as the fragment's root, so
		// onConfigurationChanged can swap the inner layout without replacing the root view.
		View view =inflater.inflate(R.layout.fragment_express, container, false);

		isVisible = true;
		orientation = activityInstance.getConfiguration().orientation;
		initFragment(view, orientation, false);

		frameLayout = new FrameLayout(getActivity());
		// In landscape with live feed generation control at 1, the frame is hidden and the
		// inflated view is never added, although initFragment has already bound its widgets.
		if (activityInstance.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && activityInstance.feedLiveGeneraeControl == 1) {
			frameLayout.setVisibility(View.GONE);
		} else {
			frameLayout.addView(view);
			view.setVisibility(View.VISIBLE);
		}

		return frameLayout;
	}
	/**
	 * Registers all five listeners, binds the widgets, chooses the header or a blurred image by
	 * orientation, and rebuilds the adapter. When isConfigurationChanged is true, the current
	 * in-memory list is kept instead of reloading it from the database.
	 */
	private void initFragment(View view, int orientation,boolean isConfigurationChanged) {
		controller.setAssociationListener(this);
		controller.setBridgeListener(this);
		controller.setDeviceDataListener(this);
		controller.setLiveFeedListener(this);
		controller.setLiveFeedGeneratorListener(this);
		// Requests the video frame only when feed generation control is 1 and the preferences
		// allow the capture view.
		activityInstance.setVideoFrame(activityInstance.feedLiveGeneraeControl==1&&activityInstance.preferences.showCaptureView(activityInstance));

		listView = (ListView) view.findViewById(R.id.list_express_device);
		image = (ImageView) view.findViewById(R.id.image);
		liveFeed = (ImageButton) view.findViewById(R.id.live_feed);
		UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);
		// Reset on each call, so in landscape rl stays null and liveFeedGeneratorControl leaves
		// the header alone.
		rl = null;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null) {
			CommonUtils.blur(getActivity(), R.drawable.make_rule, image);
		}else {
			rl = (RelativeLayout) view.findViewById(R.id.relative_layout_for_header);
		}
		
		// Must come after image and rl are assigned, because liveFeedGeneratorControl changes
		// their visibility.
		liveFeedGeneratorControl(activityInstance.feedLiveGeneraeControl);
		if(! isConfigurationChanged){
			// Reassigning here is safe because the adapter is built only on the next line, from
			// this same list.
			devices = dataSource.getAllDevices();
		}
		adp = new AdapterExpressDevices(getActivity(),R.layout.item_express_device,devices,this, getFragmentManager());
		listView.setAdapter(adp);
		liveFeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips the activity flag and sends 1 to start or 0 to stop; stopping
				// also restores the placeholder background on the image.
				activityInstance.isFeedLive = !activityInstance.isFeedLive;
				if (activityInstance.isFeedLive) {
					activityInstance.sendLiveFeedControlToNetwork(1);
					liveFeed.setBackgroundResource(R.drawable.rule_stop);
				} else {
					activityInstance.sendLiveFeedControlToNetwork(0);
					liveFeed.setBackgroundResource(R.drawable.rule_start);
					image.setBackgroundResource(R.drawable.make_rule);
				}

			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Empties the root frame so that only the layout inflated for the new orientation stays
		// inside it.
		frameLayout.removeAllViews();
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// getView() returns the FrameLayout made in onCreateView, so the findViewById calls in
		// initFragment reach the views just added to it.
		View container =this.getView();
		frameLayout.addView(inflater.inflate(R.layout.fragment_express, (ViewGroup) container, false));
		// Unlike onCreateView, the frame is always made visible here, whatever the orientation or
		// feed control.
		frameLayout.setVisibility(View.VISIBLE);
		orientation = newConfig.orientation;
		// Passing true keeps the loaded devices and their states across the rotation.
		initFragment(container, orientation, true);
		
	}
	@Override
	public void onResume() {
		super.onResume();
		// Listeners are set again on every resume, and the list is then refreshed: by discovery
		// when the activity reports a connection, otherwise through getDevices(1).
		isVisible = true;
		/** Registering for callbacks **/
		controller.setAssociationListener(this);
		controller.setBridgeListener(this);
		controller.setDeviceDataListener(this);
		controller.setLiveFeedListener(this);
		controller.setLiveFeedGeneratorListener(this);
		if(activityInstance.isConnected){
			/** Servers are accessible, load devices from the servers **/
			controller.discoverDevices(true,this,1);
		}else{
			/** Bridge is not connected, loading devices from database **/
			activityInstance.getDevices(1);
		}
	}

	@Override
	public void onDestroy() {
		isVisible = false;
		FastAddHelper.releaseContext();
		// Listeners are cleared while controller is still non-null; the fields are nulled only
		// after that.
		controller.setAssociationListener(null);
		controller.setBridgeListener(null);
		controller.setDeviceDataListener(null);
		controller.setLiveFeedGeneratorListener(null);
		controller.setLiveFeedListener(null);
		controller = null;
		devices = null;
		activityInstance = null;
		dataSource = null;
		listView = null;
		adp = null;
		super.onDestroy();
	}

	/**
	 * Status 0 and 1 mark each device with a matching hash as identified, show a toast and request
	 * its rule. For fast-add devices, only status 0 with a true result from FastAddHelper reloads
	 * the list. Status 2 only redraws, and only for identified devices. Status 3 logs an error and
	 * disassociates the first match. Any other status is ignored.
	 */
	@Override
	public void identifyDataReceived(int deviceHash, int userAccessStatus,
			List<ProtocolComponentSetting> pcss) {
		if(!isVisible){
			return;
		}
		Device dev = null;
		switch (userAccessStatus) {
		case 0:	// user access granted
			if(FastAddHelper.isFastAddDevice(deviceHash)){
				if(FastAddHelper.identifyDataReceived(userAccessStatus)){
					updateDevicesFromDatabase();
				}
			}else{
				// The loop does not break, so every device sharing the hash is handled.
				for(int i=0;i<devices.size();i++){
					
					if(devices.get(i).getDeviceHash() == deviceHash){	
						Toast.makeText(getActivity(), getString(R.string.iLyfInfoSubjectUserAccessGrantedString), Toast.LENGTH_SHORT).show();
						devices.get(i).setIdentified(true);
						controller.getDeviceRuleUpdate(devices.get(i));
						adp.notifyDataSetChanged();
					}
				}
			}
			break;
		case 1:
		{
			if(FastAddHelper.isFastAddDevice(deviceHash)){
				FastAddHelper.identifyDataReceived(userAccessStatus);
			}else{
				int size = devices.size();
				for(int i=0 ; i<size ; i++){
	
					if(devices.get(i).getDeviceHash() == deviceHash){	
						Toast.makeText(getActivity(), getString(R.string.iLyfInfoSubjectUserAccessGrantedString), Toast.LENGTH_SHORT).show();
						devices.get(i).setIdentified(true);
						controller.getDeviceRuleUpdate(devices.get(i));
						adp.notifyDataSetChanged();
					}
				}
			}
			
			
			break;
		}
		case 2:
			// No state changes here: a match redraws the list only if the device is already
			// identified.
			for(int i=0;i<devices.size();i++){
				if(devices.get(i).getDeviceHash() == deviceHash){					
					if(devices.get(i).isIdentified()){
						adp.notifyDataSetChanged();
					}					
				}
			}				
			break;
		case 3:	// user access denied
			LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), getString(R.string.iLyfErrorSubjectUserAccessDeniedString), getString(R.string.iLyfErrorMessageUserAccessDeniedString), true, false);
			if(FastAddHelper.isFastAddDevice(deviceHash)){
				FastAddHelper.identifyDataReceived(userAccessStatus);
			}else{
				//Disassociate this device
				for(int i=0;i<devices.size();i++){
					if(devices.get(i).getDeviceHash() == deviceHash){					
						dev = devices.get(i);
						break;
					}				
				}

				// dev stays null when no device has the hash; the adapter is redrawn either way.
				if(dev != null){
					controller.disassociateDevice(dev);
				}
				adp.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
	/**
	 * Only the first device whose UUID matches, ignoring case, is marked disconnected and, if
	 * associated, disassociated on the phone; the return ends the search. Devices with a null UUID
	 * are skipped.
	 */
	@Override
	public void newUuid(UUID uuid, int uuidHash, int rssi, String name) {
		if(!isVisible){
			return;
		}
		/** Checking if the device is present in the device list**/
		for(Device info : devices){
			if(info.getUUID()!=null &&  info.getUUID().equalsIgnoreCase(uuid.toString())){
				info.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
				adp.notifyDataSetChanged();
				if(info.isAssociated()){
					/** If the device is associated, disassociate it **/
					controller.disassociateDeviceOnPhone(info);
				}
				return;
			}
		}
	}



	@Override
	public void newUuid(UUID uuid, int state) {

		int i=0;
		Device dev = null;
		/** Checking if the device is present in the device list**/
		for(Device info : devices){
			if(info.getUUID()!= null && info.getUUID().equalsIgnoreCase(uuid.toString())){
				info.setState(state);
				// Association follows the state: only the connected state counts as associated.
				info.setAssociated(state == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());

				if(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == state){
					// Connected and not yet identified starts identification. Connected and
					// already identified clears the flag. Any other state also clears it.
					if(!info.isIdentified()){
						sendIdentifyCommand(info);
					}else{
						info.setIdentified(false);
					}
				}else {
					info.setIdentified(false);
				}
				adp.notifyDataSetChanged();
				break;

			}

		}
		if( i==0){
			for(Device info : unknownDevices){
				if(info.getUUID()!= null && info.getUUID().equalsIgnoreCase(uuid.toString())){
					dev = info;
					break;
				}
			}
			
		}
		// dev is assigned only from unknownDevices, so the activity reload runs whenever the UUID
		// is missing from that list, even if it matched a known device above.
		if(dev==null){
			activityInstance.getDevices(1);
		}
	}
	@Override
	public void deviceListUpdate(List<Device> deviceListUpdate) {
		devices.clear();
		unknownDevices.clear();
		List<Device> dbDevices = dataSource.getAllDevices();
		// getAllDevices may return null, in which case the list stays empty.
		if(dbDevices != null){
			devices.addAll(dbDevices);
		}
		unknownDevices.addAll(activityInstance.getUnknownDevicesFromDeviceList(deviceListUpdate));
		for(Device d : devices){
			if(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == d.getState()){
				if(!d.isIdentifying()){
					d.setIdentified(false);
				}
			}			
		}
		FastAddHelper.handleDeviceUpdateForUnknownDevices(unknownDevices);
		adp.notifyDataSetChanged();
	}
	/**
	 * The identifying flag stops duplicate requests: with two connected updates in a row for an
	 * unidentified device, the first sets identifying and sends identify, and the second sees
	 * identifying and sends nothing. Any other state clears both flags.
	 */
	@Override
	public void deviceStateUpdate(String uuid, int state) {
		/** Checking if the device is already present in the list **/
		boolean found = false;
		for(int i=0;i<devices.size();i++){			
			if(devices.get(i).getUUID() != null && devices.get(i).getUUID().equalsIgnoreCase(uuid)){
				found = true;				
				int old_state = devices.get(i).getState();
				/** Device found set the state available in the update**/
				devices.get(i).setState(state);

				/** Set Associated to true if device state is connected **/
				devices.get(i).setAssociated(devices.get(i).getState() == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());

				/** UI normal scenario connected --->  Idetify --->set Rule**/
				if(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == state){
					if(!devices.get(i).isIdentified()){ 
						if(!devices.get(i).isIdentifying()){
							devices.get(i).setIdentifying(true);
							sendIdentifyCommand(devices.get(i));		
						}						
					}else{
						devices.get(i).setIdentifying(false);
					}
				/** If the device state is other then connected then set device state to not identified**/
				}
				else{
					devices.get(i).setIdentified(false);
					devices.get(i).setIdentifying(false);
					if (ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() == state || ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber() == state) {
						// An error is logged only for a change from connecting to disconnected or
						// unknown, which is a failed connection attempt.
						if (old_state == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING.getNumber()) {
							//Update log records
							LogInterface.createLogRecord(getActivity(),"System",Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),"Device Connection Error",("Device "+ devices.get(i).getName() +" could not be connected Please reset your mobile bluetooth connection and/or move closer to the device and try again " ), true, false);	
						}
					}
				}
				// Only the first device with a matching UUID is updated.
				break;
			}
		}
		if(found){
			adp.notifyDataSetChanged();
		}else{
			// An unmatched UUID is passed to FastAddHelper only when the state is connected; other
			// states are dropped.
			if(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() == state){
				FastAddHelper.updateDeviceStateForUnknownDevice(uuid, state);
			}
		
		}

	}

	@Override
	public void newAppearance(int uuidHash, byte[] appearance, String shortName) {

		// The state is set to disconnected for the first match, but the list is redrawn only when
		// the association flag changes, so an unassociated device shows the new state only at the
		// next redraw.
		for(int i=0;i<devices.size();i++){
			if(devices.get(i).getDeviceHash() == uuidHash){
				devices.get(i).setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());

				if(devices.get(i).isAssociated()){
					/** If the device is associated, mark it as not associated **/
					devices.get(i).setAssociated(false);
					adp.notifyDataSetChanged();
				}
				break;
			}
		}
	}
	@Override
	public void deviceAssociated(boolean success, int deviceHash, int deviceId) {
		if(!isVisible){
			return;
		}
		if(!success){
			return;
		}
		// The toast is shown on any success, even when no device has the hash.
		Toast.makeText(getActivity(), getString(R.string.iLyfDeviceConectedString), Toast.LENGTH_SHORT).show();
		for(int i = 0;i<devices.size();i++){
			if(devices.get(i).getDeviceHash() == deviceHash){
				devices.get(i).setAssociated(true);
				// The id from the association result is stored before identify is sent, because
				// sendIdentifyCommand passes this Device to the controller.
				devices.get(i).setDeviceId(deviceId);
				sendIdentifyCommand(devices.get(i));
				adp.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void associationProgress(int progress, String message) {

	}
	@Override
	public void bridgeConnected() {
		// activityInstance is null after onDestroy, and the whole refresh is skipped then.
		if(activityInstance != null){
			if(activityInstance.isConnected){
				controller.discoverDevices(true,this,1);
			}else{
				activityInstance.getDevices(1);
			}
			adp.notifyDataSetChanged();
		}


	}
	@Override
	public void bridgeDisConnected() {
		// Marks the local network as unavailable for fast add on every disconnect, even after
		// destruction.
		FastAddHelper.setLocalNetworkAvailable(false);
		if(activityInstance != null){
			// An empty list asks the activity for devices with mode 2; otherwise each known device
			// is shown as offline.
			if(devices == null || devices.size() == 0){
				activityInstance.getDevices(2);
			}
			else{
				for(Device device : devices){
					device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
				}
				adp.notifyDataSetChanged();
			}
		}
	}
	@Override
	public void descriptorDataReceived(int deviceId,
			Device data) {
		FastAddHelper.descriptorDataReceived(deviceId, data);
	}

	@Override
	public void deviceSettingReceived(int deviceId,
			List<ProtocolSetting> settings) {

	}
	@Override
	public void deviceAccessListRecived(int deviceId, List<Integer> accessList) {
		// The list is reloaded only when FastAddHelper returns true; the same pattern applies to
		// both acknowledgement handlers below.
		if(FastAddHelper.deviceAccessListRecived(deviceId, accessList)){
			updateDevicesFromDatabase();
		}
	}
	public void updateDevicesFromDatabase() {
		// Replaced in place, so the adapter's reference stays valid; unlike deviceListUpdate, this
		// assumes getAllDevices returns a list.
		devices.clear();
		devices.addAll(dataSource.getAllDevices());
		adp.notifyDataSetChanged();
	}
	@Override
	public void ackSetDescriptor(int deviceNumber, boolean isSuccessful) {
	}
	@Override
	public void ackSetAccessList(int deviceNumber, boolean isSuccessful) {
		if(FastAddHelper.ackSetAccessList(deviceNumber, isSuccessful)){
			updateDevicesFromDatabase();
		}
	}
	@Override
	public void ackSetManagerPasscode(int deviceNumber, boolean isSuccessful) {
		if(FastAddHelper.ackSetManagerPasscode(deviceNumber, isSuccessful)){
			updateDevicesFromDatabase();
		}
	}
	@Override
	public void ackSetComponentSetting(int deviceHash, boolean isSuccessful) {
		
		
	}
	@Override
	public void ackSetDeviceSettings(int deviceHash, boolean isSuccessful) {
		
		
	}

	/**
	 * Send Identify command.
	 * @param dev Selected Device object
	 */
	public void sendIdentifyCommand(Device dev){
		/** Intializing manager password to null **/
		String fPassword = null;
		// Final copy so the delayed Runnable below can use it.
		final Device d = dev;
		
		/** If the app mode is manager, obtaining the password from Preferences file **/
		if (activityInstance.preferences.getAppMode(getActivity()).equals("manager")) {
			fPassword = activityInstance.preferences.getManagerPassword(getActivity());
		}
		// Devices without a remote gateway are identified at once; those with one are identified
		// after 3000 ms. fPassword stays null unless the app mode is exactly "manager".
		if(dev.getRemoteGateway() == null){
			controller.getDeviceIdentity(dev,fPassword);
		}else{
			final String fPass = fPassword;
			// A Handler made with no arguments posts to the Looper of the calling thread, so this
			// method must run on a thread that has one.
			Handler h = new Handler();
			h.postDelayed(new Runnable() {				
				@Override
				public void run() {
					// controller may be null if onDestroy ran during the delay.
					if(controller != null){
						controller.getDeviceIdentity(d,fPass);
					}
					
				}
			}, 3000);
		}
		
	}
	public void sendRuleCommand( Device device,boolean start){
		/** Interacting with bridge through controller function to set rule **/
		controller.setDeviceRule(device, start);
	}
	@Override
	public void deviceRuleUpdateRecieved(int deviceHash, byte[] update) {
		if (isVisible) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getDeviceHash() == deviceHash) {
					// A first byte above zero means the second byte holds two flags: bit 0x01 and
					// bit 0x10. For example, {1, 0x11} gives true and true, {1, 0x10} gives false
					// and true, and any first byte of 0 or less gives false and false. The array
					// needs two bytes whenever the first is positive.
					if (update[0] > 0) {
						adp.deviceRuleUpdate(
								devices.get(i),
								(update[1] & 0x01) == 1,
								(update[1] & 0x10) == 16);
					} else {
						adp.deviceRuleUpdate(
								devices.get(i),
								false,
								false);
					}
				}
			}
		}
	}

	@Override
	public void deviceUsageUpdateRecieved(int deviceNumber,
			List<UsageRecord> recordList) {
		
	}
	/**
	 * Will get called when a set rule command is acknowledged in bridge
	 * @param deviceHash UUID in the form of hash.
	 */
	@Override
	public void ackSetRule(int deviceHash,boolean isSuccessful) {
		if(!isVisible){
			return;
		}
		// Failed acknowledgements are ignored; on success, the rule of each matching device is
		// requested again through getDeviceRuleUpdate.
		if(isSuccessful){
			for(int i=0;i<devices.size();i++){				
				if(devices.get(i).getDeviceHash() == deviceHash){					
					controller.getDeviceRuleUpdate(devices.get(i));
				}				
			}
		}
	}
	@Override
	public void deviceCommandProtocolTimeoutRecieved(int deviceHash) {

		if(!isVisible){
			return;
		}

		for(int i=0;i<devices.size();i++){				
			if(devices.get(i).getDeviceHash() == deviceHash){
				// An error is logged for each device with the hash, and a device that is still
				// unidentified is disassociated as well.
				LogInterface.createLogRecord(activityInstance, "System",Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Device Communication Error", "Action on rule configured on " + devices.get(i).getName() + " could not be completed, Please try again", true, false);
				if(!devices.get(i).isIdentified()){
					controller.disassociateDevice(devices.get(i));
				}
			}                 
		}


	}
	/**
	 * Callback from Capture View when live view image is available.
	 */
	@Override
	public void jpgImageAvailable(byte[] jpeg,int orientation) {
		
		// Uses the orientation passed with the frame, not the fragment's orientation field.
		UserInterfaceSupport.updateLiveFeedImage(jpeg, image,orientation);		
	}
	/**
	 * Callback to control Live view recording
	 */
	@Override
	public void liveFeedGeneratorControl(int control) {

		// The image and header are shown when control is 0, or in static gateway mode with the
		// capture view turned off; otherwise both are hidden. rl is null in landscape.
		if(control == 0 || (activityInstance.preferences.isGatewayModeStatic(activityInstance) && !activityInstance.preferences.showCaptureView(activityInstance))){
			image.setVisibility(View.VISIBLE);
			if (rl != null) {
				rl.setVisibility(View.VISIBLE);
			}
			
		}else{
			
			if (rl != null) {

				rl.setVisibility(View.GONE);
			}
			image.setVisibility(View.GONE);
		}
	}
	/**
	 * Callback from bridge for remote connectivity status.
	 */
	@Override
	public void remoteGatewayStateUpdate() {

		if(isVisible){
			// Only hides the button; nothing in this method makes it visible again.
			if(! activityInstance.isRemoteConnected){
				liveFeed.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * Callback from bridge gateway availability.
	 */
	@Override
	public void remoteStreamingGatewayAvailable(boolean isAvalable) {

		if(isVisible){
			// The isAvalable argument is not used; the icon is recomputed from the activity's
			// state.
			UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);
		}


	}
	@Override
	public void remoteGatewayStateInfoUpdate(int uid, int state,
			List<String> info) {
		/** Not implemented **/
	}
	@Override
	public void remoteGatewaySlideRunnerParamUpdate(int uid,
			GatewaySlideRunnerParams params) {
		/** Not implemented **/
	}
	
}
