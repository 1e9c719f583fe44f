/*
 * Keeps the phone connected to a Bluetooth mesh of devices through bridge nodes and, optionally,
 * to remote gateways over XMPP, and relays all of it to bound UI clients as Messenger messages.
 * Clients send request codes to UIMsgHandler. For per-device requests it finds the Device by hash,
 * stores the client's reply Messenger under that hash in iLyfMsgQ and passes the command to
 * MeshHandler. The matching *Received callback later maps the device number back to a hash and
 * answers that stored Messenger. Connection setup starts only once the mesh service binds, then
 * takes either a direct path over cached bridges with per-bridge retries or an auto-connect scan;
 * timeouts escalate to Bluetooth, Wi-Fi/cellular or whole-process resets. The in-memory devices
 * list is the shared state that discovery, association and remote-gateway callbacks update and
 * mirror into ILyfDataSource.
 */
package com.evberen.cruze.background;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.model.User;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.protocol.DeviceInfoProtocolImpl;
import org.jivesoftware.smackx.ping.android.ServerPingWithAlarmManager;
import com.evberen.cruze.protocol.XmppProtocol;
import com.evberen.cruze.utility.AutoCharge;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants.ILYF_ENUM_DEVICE_STATE;
import com.evberen.cruze.utility.CruzeTimer;
import com.evberen.cruze.utility.LocationReader;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.MeshHandler;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.Preferences.BridgeParams;
import com.evberen.cruze.utility.Preferences.GatewaySlideRunnerParams;
import com.evberen.cruze.utility.Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE;
import com.evberen.cruze.utility.Preferences.ILYF_ENUM_LOG_SEVERITY;
import com.csr.mesh.AssociationFailedException;
import com.csr.mesh.ConfigModelApi;
import com.csr.mesh.MeshService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * NewApi lint warnings are suppressed for the whole class, so the BLE scan, GATT and hidden-API
 * calls below are not checked against the app's minimum SDK level.
 */
@SuppressLint("NewApi")
public class BleService extends Service{

	/**
	 * Tag passed with the log records this service writes through LogInterface.
	 */
	public static final String TAG = "System";

	/**
	 * Static so other classes can read it without a service reference. onConnected and
	 * onDisconnected set it from connectedCount > 0. Local disable, adapter-off,
	 * disconnectAllBridges and onDestroy force it to false.
	 */
	public static boolean isConnected = false;
	/**
	 * Written by NetworkChangeReceiver from the active network's connected-or-connecting state;
	 * remoteDeviceEnable(true) opens the XMPP connection only while this is true.
	 */
	public static boolean isNetworkActive = false;
	/**
	 * Set by doBluetoothReset just before it disables the adapter and cleared when STATE_ON
	 * arrives. While it is set, a STATE_OFF event re-enables the adapter at once. resetBluetooth
	 * and the non-static branches of the connect timeouts also refuse to start another reset while
	 * it is set.
	 */
	public static boolean isInReset = false;
	/**
	 * True while NetworkChangeReceiver.networkReset has switched Wi-Fi or mobile data off. It
	 * suppresses transport-state broadcasts so clients do not see the deliberate outage, and it is
	 * cleared once a network becomes active again.
	 */
	public static boolean isInIPNetworkReset = false;
	/**
	 * Number of Bluetooth resets since the last successful bridge connection; onConnected zeroes
	 * it. resetBluetooth compares it with MSG_NUM_RESET_BEFORE_SERVICE_RESTART to choose between
	 * another adapter reset and a process restart.
	 */
	public static int isBleResetCount=0;
	
	/**
	 * Codes the service sends to clients as Message.what. Several are chained with +1, so
	 * inserting a constant inside a chain shifts every later code and the client must change to
	 * match. For example 1003 gives DESC 1004, IDENTIFY 1005, SETTING_LIST 1006, ACCESS_LIST 1007
	 * and DISCOVERED 1008.
	 */
	public static final int MSG_CONNECTED_BRIDGE_LIST_UPDATE = 1001;
	public static final int MSG_DEVICE_STATE_UPDATE = 1003;
	public static final int MSG_DEVICE_DESC_UPDATE = MSG_DEVICE_STATE_UPDATE+1;
	public static final int MSG_IDENTIFY_UPDATE = MSG_DEVICE_DESC_UPDATE+1;
	public static final int MSG_DEVICE_SETTING_LIST_UPDATE = MSG_IDENTIFY_UPDATE+1;
	public static final int MSG_DEVICE_ACCESS_LIST_UPDATE = MSG_DEVICE_SETTING_LIST_UPDATE+1;
	public static final int MSG_DEVICE_DISCOVERED = MSG_DEVICE_ACCESS_LIST_UPDATE +1;
	/**
	 * Sent by frameBitMapReceived with the device hash in arg1, 1 or 0 for success in arg2, and
	 * the code string in obj.
	 */
	public static final int MSG_FRAME_BIT_MAP_UPDATE = 1101;
	/**
	 * Starts a second chain: CACHED_BRIDGE_LIST 1010, CACHED_BRIDGE_USE_LIST 1011, TRANSPORT_STATE
	 * 1012.
	 */
	public static final int MSG_CONTROLLER_STATUS_UPDATE = 1009;
	public static final int MSG_CACHED_BRIDGE_LIST_UPDATE = MSG_CONTROLLER_STATUS_UPDATE+1;
	public static final int MSG_CACHED_BRIDGE_USE_LIST_UPDATE = MSG_CACHED_BRIDGE_LIST_UPDATE+1;
	public static final int MSG_TRANSPORT_STATE_UPDATE = MSG_CACHED_BRIDGE_USE_LIST_UPDATE+1;
	/**
	 * Sent by sendRemoteBatteryStatusToClients with the remote status in arg1 and the battery
	 * value in arg2.
	 */
	public static final int MSG_REMOTE_AUTO_CHARGE_STATUS = 1303;
	
	public static final int MSG_RULE_UPDATE = 1701;

	/**
	 * Chain from 1602 through 1608 (usage, live-feed bytes, control, capability, new log record,
	 * remote gateway info, slide-runner params). The slide image update is pinned at 1610, so 1609
	 * is not assigned in this class.
	 */
	public static final int MSG_USAGE_UPDATE = 1602;
	public static final int MSG_LIVE_FEED_BYTES_UPDATE = MSG_USAGE_UPDATE+1;
	public static final int MSG_LIVE_FEED_CONTROL_UPDATE =  MSG_LIVE_FEED_BYTES_UPDATE+1;
	public static final int MSG_LIVE_FEED_CAPABILITY_UPDATE =  MSG_LIVE_FEED_CONTROL_UPDATE+1;

	public static final int MSG_NEW_LOG_RECORD_AVAILABLE_UPDATE =  MSG_LIVE_FEED_CAPABILITY_UPDATE+1;
	public static final int MSG_REMOTE_GATEWAY_INFO_UPDATE =  MSG_NEW_LOG_RECORD_AVAILABLE_UPDATE+1;
	public static final int MSG_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS_UPDATE = MSG_REMOTE_GATEWAY_INFO_UPDATE+1;
	public static final int MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE_UPDATE = 1610;

	public static final int MSG_DEVICE_LIST_UPDATE = 1201;
	public static final int MSG_ENABLE_BT = 1301;
	public static final int MSG_ENABLE_NETWORK = MSG_ENABLE_BT+1;
	/**
	 * Sent by sendDeviceTimeoutToApp with the device hash in arg1, the timed-out value in arg2 and
	 * the Device in obj.
	 */
	public static final int MSG_DEVICE_MESSAGE_TIMEOUT = 2101;
	public static final int MSG_PROTOCOL_COMMAND_TIMEOUT = 1801;
	public static final int MSG_SERVICE_STATE_UPDATE = 1901;
	/**
	 * Sent by askNetworkReset to the first registered client only, with the reset type in arg1.
	 */
	public static final int MSG_REQUEST_NETWORK_RESET = 2403;
	/**
	 * Sits among the outgoing codes but is received from clients. UIMsgHandler re-reads the
	 * static-gateway preference and starts or stops the six-hour timer and the appearance watchdog
	 * to match.
	 */
	public static final int MSG_SETTING_STATIC_GATEWAY_CHANGED = 3001;
	
	
	/**
	 * Request codes clients send to UIMsgHandler: 1 to 12 through the +1 chain (connected bridges
	 * 1, associate 2, auth-associate 3, disassociate 4, descriptor 5, identify 6, settings 7,
	 * access list 8, controller status 9, cached bridges 10, use list 11, transport state 12).
	 */
	public static final int MSG_GET_CONNECTED_BRIDGES = 1;
	public static final int MSG_ASSOCIATE_DEVICE = MSG_GET_CONNECTED_BRIDGES+1;
	public static final int MSG_AUTH_ASSOCIATE_DEVICE = MSG_ASSOCIATE_DEVICE+1;
	public static final int MSG_DISASSOCIATE_DEVICE = MSG_AUTH_ASSOCIATE_DEVICE+1;
	public static final int MSG_GET_DEVICE_DESC = MSG_DISASSOCIATE_DEVICE+1;
	public static final int MSG_IDENTIFY = MSG_GET_DEVICE_DESC+1;
	public static final int MSG_GET_DEVICE_SETTINGS = MSG_IDENTIFY+1;
	public static final int MSG_GET_DEVICE_ACCESS_LIST = MSG_GET_DEVICE_SETTINGS+1;
	public static final int MSG_GET_CONTROLLER_STATUS = MSG_GET_DEVICE_ACCESS_LIST+1;
	public static final int MSG_GET_CACHED_BRIDGES = MSG_GET_CONTROLLER_STATUS+1;
	public static final int MSG_GET_CACHED_BRIDGE_USE_LIST = MSG_GET_CACHED_BRIDGES+1;
	public static final int MSG_GET_TRANSPORT_STATE = MSG_GET_CACHED_BRIDGE_USE_LIST+1;


	/**
	 * Set requests run 105 to 109; the cached-bridge use-list codes start separately at 111.
	 */
	public static final int MSG_SET_DEVICE_DESC = 105;
	public static final int MSG_SET_MRG_PASSCODE = MSG_SET_DEVICE_DESC+1;
	public static final int MSG_SET_DEVICE_SETTINGS = MSG_SET_MRG_PASSCODE+1;
	public static final int MSG_SET_DEVICE_ACCESS_LIST = MSG_SET_DEVICE_SETTINGS+1;
	public static final int MSG_SET_DEVICE_COMP_SETTINGS = MSG_SET_DEVICE_ACCESS_LIST+1;
	
	/**
	 * Rule status request 701 and set-rule request 702. For the set-rule request, arg2 == 1 means
	 * start.
	 */
	public static final int MSG_RULE_STATUS = 701;
	public static final int MSG_RULE = MSG_RULE_STATUS+1;

	/**
	 * The device-list request carries one of the MSG_DEVICE_LIST_TYPE_* values in arg1.
	 */
	public static final int MSG_GET_DEVICE_LIST = 201;
	public static final int MSG_SET_PREF_LOCAL_DEVICE_ENABLE = 301;
	public static final int MSG_SET_PREF_REMOTE_DEVICE_ENABLE = MSG_SET_PREF_LOCAL_DEVICE_ENABLE+1;
	/**
	 * Delete 401, charge-point enable 402 and device reset 403. For reset, arg1 is the reset type
	 * and a non-zero arg2 routes it to a remote gateway.
	 */
	public static final int MSG_DEVICE_DELETE = 401;
	public static final int MSG_CHARGE_POINT_ENABLE = MSG_DEVICE_DELETE + 1;
	public static final int MSG_DEVICE_RESET = MSG_CHARGE_POINT_ENABLE + 1;
	public static final int MSG_SET_CACHED_BRIDGE_USE_LIST = 111;
	public static final int MSG_SET_LAST_KNOWN_CONNECTED_BRIDGE_LIST = MSG_SET_CACHED_BRIDGE_USE_LIST + 1;

	/**
	 * The client's msg.replyTo is added to or removed from mClients. That list decides who
	 * receives every broadcast and whether the service behaves as "app attached".
	 */
	public static final int MSG_REGISTER_SERVICE = 501;
	public static final int MSG_UNREGISTER_SERVICE = MSG_REGISTER_SERVICE + 1;
	
	/**
	 * Client-to-service traffic chained from 601: heartbeat 601, usage 602, live-feed control 603,
	 * live-feed bytes 604. A second chain starts at 606: log records 606, remote gateway info 607,
	 * get slide params 608, set slide params 609, slide image 610.
	 */
	public static final int MSG_CLIENT_HEARTBEAT = 601;
	public static final int MSG_USAGE = MSG_CLIENT_HEARTBEAT + 1;
	public static final int MSG_LIVE_FEED_CONTROL_TO_NETWORK = MSG_USAGE + 1;
	public static final int MSG_LIVE_FEED_BYTES_TO_NETWORK = MSG_LIVE_FEED_CONTROL_TO_NETWORK + 1;
	public static final int MSG_GET_GATEWAY_LOG_RECORDS = 606;
	public static final int MSG_REMOTE_GATEWAY_INFO = MSG_GET_GATEWAY_LOG_RECORDS + 1;
	public static final int MSG_GET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS = MSG_REMOTE_GATEWAY_INFO  + 1;
	public static final int MSG_SET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS = MSG_GET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS + 1;
	public static final int MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE = MSG_SET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS + 1;

	/**
	 * Passed to Timer.schedule in connect() as milliseconds, so the direct-connect attempt gives
	 * up after 40 seconds.
	 */
	public static final int MSG_BRIDGE_DIRECT_CONNECTION_TIMEOUT = 40000;
	
	/**
	 * networkReset compares these with ==, so they act as single choices, not bit flags. LOCAL (1)
	 * resets Bluetooth, REMOTE (2) resets Wi-Fi/cellular and SERVICE (8) exits the process.
	 */
	public static final int MSG_RESET_TYPE_LOCAL = 1;
	public static final int MSG_RESET_TYPE_REMOTE = MSG_RESET_TYPE_LOCAL+1;
	public static final int MSG_RESET_TYPE_MESH_SERVICE = 4;
	public static final int MSG_RESET_TYPE_SERVICE = 8;
	
	/**
	 * resetBluetooth multiplies this by 1 normally and by 2 in static gateway mode. That allows
	 * one or two adapter resets before it asks for a process restart.
	 */
	public static final int MSG_NUM_RESET_BEFORE_SERVICE_RESTART = 1;

	
    /**
     * Echoed back in arg1 of MSG_DEVICE_LIST_UPDATE so the client knows which list it received.
     * FULL uses getAllDevices, SAVED uses getSavedDevices and ASSOC reads associated devices from
     * the data source.
     */
    public static final int MSG_DEVICE_LIST_TYPE_FULL = 1;
    public static final int MSG_DEVICE_LIST_TYPE_SAVED = MSG_DEVICE_LIST_TYPE_FULL+1;
    public static final int MSG_DEVICE_LIST_TYPE_ASSOC = MSG_DEVICE_LIST_TYPE_SAVED+1;
	
    /**
     * Sent through sendServiceStateToApp; in this class only INIT_COMPLETE is sent, once the mesh
     * service has bound and the adapter has been found.
     */
    public static final int MSG_SERVICE_STATE_INIT = 0;
    public static final int MSG_SERVICE_STATE_INIT_COMPLETE = 1;
    public static final int MSG_SERVICE_STATE_INIT_RESET = 2;
    
    /**
     * sendControllerStatusUpdate reports BUSY while isDeviceConnectingInProgress is set and OK
     * otherwise; SEARCHING_FOR_BRIDGE is not produced in this class.
     */
    public static final int MSG_CONROLLER_STATUS_OK = 0;
    public static final int MSG_CONROLLER_STATUS_BUSY = MSG_CONROLLER_STATUS_OK+1;
    public static final int MSG_CONROLLER_STATUS_SEARCHING_FOR_BRIDGE = MSG_CONROLLER_STATUS_BUSY+1;
    

    
	/**
	 * msg.obj payload of MSG_SET_DEVICE_DESC; its fields go unchanged to
	 * MeshHandler.sendSetDeviceDescriptorCommand.
	 */
	public static final class SetDescMsgParams {
		public String name;
		public String desc;
		public List<Component> comps;
	}

	/**
	 * msg.obj payload of MSG_SET_MRG_PASSCODE, holding the current and the replacement manager
	 * passcode.
	 */
	public static final class SetPasswordMsgParams {
		public String oldPwd;
		public String newPwd;
	}
    
    /**
     * msg.obj payload of MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE; name and data are forwarded to
     * xp.sendSlideRunnerImage together with the gateway id from arg1.
     */
    public static final class SlideData {
		public String name;
		public byte[] data;
	}

	
	/**
	 * Runs before onCreate and onBind. mMessenger and the flags it resets are static, so a new
	 * service instance in the same process gets a fresh Messenger bound to itself and starts from
	 * cleared connection state.
	 */
	public BleService() {
		initServiceParams();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Clients only talk to the service through Message codes on this binder; there is no
		// direct method interface.
		return mMessenger.getBinder();
	}	

	/**
	 * The order matters. The data source must exist before the devices load and
	 * setAllDevicesOfflineIfNotConnected, and preferences must exist before the access mode and
	 * initDirectConnectParams read them. Bluetooth setup is deferred until the mesh service binds.
	 */
	@Override
	public void onCreate() {
		super.onCreate();		
		
		if(dataSource == null) {
			dataSource = new ILyfDataSource(this);
		}
		
		isBleResetCount=0;
		
		if(devices == null){
			devices = new ArrayList<Device>();		
		}
		// Stored devices are loaded and then marked not known, so getAllDevices hides the ones
		// with ID 0 until a scan or remote report sets them known again.
		devices.addAll(dataSource.getAllDevices());
		for(Device d : devices)
			d.setKnown(false);
		
		// Rewrites stored states before any scan: associated devices become CONNECTED and others
		// OFFLINE, in memory and in the data source.
		setAllDevicesOfflineIfNotConnected();

		if(preferences == null)
			preferences = Preferences.getPreferencesInstance(this);
		
		if(locationReader == null)
			locationReader = new LocationReader(this);
		// Location updates feed the distance filter in initDirectConnectParams; onConnected stops
		// them once a bridge connects.
		locationReader.startLocationUpdates();
		
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "Ble Service", "Created" );
		
		localAccessMode = preferences.getLocalAccessMode(this);
		
		//start using as hybrid mode by default.
		if(localAccessMode == null) {
			localAccessMode = ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID; 
			preferences.setLocalAccessMode(this, localAccessMode);
		}
		
		// Gives the protocol singleton a back-reference to this service; it must be set before any
		// protocol traffic arrives.
		DeviceInfoProtocolImpl.INSTANCE.setServiceInstance(this);
		
		if(xp == null ) {
			xp = new XmppProtocol(this);
			// The XMPP instance is always created, but registered with the protocol layer only
			// when remote access is enabled (here, or by remoteDeviceEnable when it is turned on).
			if(preferences.isRemoteAccessEnable(this)) {
				if(xp != null)
					DeviceInfoProtocolImpl.INSTANCE.setRemoteAccessInstance(xp);
			}
		}
		
		initDirectConnectParams();
		if(connectedGateways == null) {
			connectedGateways = new ArrayList<String>();
		}

		// Binding is asynchronous. The rest of the start-up (adapter receiver, AutoCharge, network
		// receiver, first connect) runs in meshServiceConnection.onServiceConnected.
		Intent bindIntent = new Intent(this, MeshService.class);
		bindService(bindIntent, meshServiceConnection, Context.BIND_AUTO_CREATE);
		
		// Paired with ServerPingWithAlarmManager.onDestroy in onDestroy.
		ServerPingWithAlarmManager.onCreate(this);
		
		if(preferences.isGatewayModeStatic(this))
			executeStaticGatewayTimer();
	}
	
	/**
	 * Each call cancels any earlier timer and, if static mode is still on, schedules one task six
	 * hours out. The task disconnects all bridges, asks for a service reset 20 seconds later if
	 * still static, and calls this method again. That keeps a repeating six-hour cycle with only
	 * one live staticGatewayTimer.
	 */
	private void executeStaticGatewayTimer() {
		if(staticGatewayTimer != null) {
			staticGatewayTimer.cancel();
			staticGatewayTimer = null;
		}
		
		if(preferences.isGatewayModeStatic(this))
		{
			staticGatewayTimer = new Timer();
			if(staticGatewayTimer != null) {
				staticGatewayTimer.schedule(new TimerTask() {						
	
					@Override
					public void run() {				
						// The bridges are dropped first; the 20-second delay lets the disconnect
						// finish before the process-level reset.
						disconnectAllBridges();
						Timer timer = new Timer();
						timer.schedule(new TimerTask() {
							@Override
							public void run() {
								if(preferences.isGatewayModeStatic(BleService.this))
									askNetworkReset(MSG_RESET_TYPE_SERVICE);
							}
						},20 * 1000);
						// Re-arming from inside the task cancels the Timer whose task is running;
						// Timer.cancel called from its own task lets that task finish, so the new
						// timer takes over cleanly.
						executeStaticGatewayTimer();
					}
				}, 6 * 60 * 60 * 1000); //reset after 6 hours if in static mode
			}
		}
	}
	
	/**
	 * Replaces mClients and iLyfMsgQ with empty collections and clears every connection flag.
	 * Because mMessenger is static, anything that cached the old Messenger would still reach the
	 * earlier handler's service reference.
	 */
	private void initServiceParams() {
		mMessenger =  new Messenger(new UIMsgHandler(this));
		meshService=null;
		bluetoothAdapter=null;
		iLyfMsgQ = null;
		devices = null;
		dataSource = null;
		didRecieveHeartbeat=false;
		isBleResetCount=0;
		isNetworkActive = false;
		isConnected = false;
		preferences = null;
		connectedGateways = null;
		prevConnectedBridges = null;
		connectingDirect = false;
		locationReader = null;
		isInReset = false;
		mClients = new ArrayList<Messenger>();
		iLyfMsgQ = new SparseArray<Messenger>();
		devices = new ArrayList<Device>();
	}
	
	/**
	 * Rebuilds the list of bridges to try directly. In FIND_NEW mode the list stays empty.
	 * Otherwise it comes from the saved use list, or the full cache in static mode when the use
	 * list is empty, filtered by distance. connectingDirect is true only if at least one bridge
	 * survives.
	 */
	private void initDirectConnectParams() {
		prevConnectedBridges = new ArrayList<ConnectDirectParams>();
		localAccessMode = preferences.getLocalAccessMode(this);
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "initDirectConnectParams", "access mode: " + localAccessMode.getNumber());
		// FIND_NEW skips cached bridges entirely, leaving connectingDirect false so connect()
		// takes the auto-connect scan path.
		if( localAccessMode.getNumber() != ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW.getNumber()) {
			List<BridgeParams> tbridges = preferences.getBluetoothUseList(this);
			//use bluetooth devices that are in cache if in static mode
			if(preferences.isGatewayModeStatic(this)) {
				if( tbridges == null || tbridges.size() == 0) {
					tbridges = preferences.getBluetoothDevices(this);
				}
			}
			if(tbridges != null) {
				for(BridgeParams b: tbridges) {
					// dist stays 0, and the bridge is kept, when location use is off, no current
					// fix exists, or the bridge was saved with latitude 0.
					float dist = 0;
					if(preferences.isUsingLocationEnable(this)) {
						Location currLoc = LocationReader.getLocation();
						if(currLoc != null) {
							if(b.lat != 0 ) {
								Location loc = new Location("");
								loc.setLatitude(b.lat);
								loc.setLongitude(b.lon);
								dist = LocationReader.distance(currLoc, loc);
							}
						}
					}
					// && binds before ||, so a bridge passes if 0 <= dist < 100 (units of
					// LocationReader.distance), or always in static mode. A bridge measured at 250
					// is skipped unless the gateway is static.
					if(dist < 100 && dist >= 0 || preferences.isGatewayModeStatic(this)) {
						ConnectDirectParams dp =  new ConnectDirectParams();
						dp.bridge = b.bridge;
						// connect() and onDisconnected each spend one retry before an attempt. 3
						// gives attempts at 2, 1 and 0 left; the next disconnect finds 0 and
						// removes the bridge.
						dp.retryLeft = 3;
						prevConnectedBridges.add(dp);
					}
				}
			}
		}
		// This flag picks the path in connect() and in onDisconnected: direct retries over this
		// list, or the auto-connect scan.
		connectingDirect = prevConnectedBridges.size()>0;
		
		String bridgesName = "UseList bridges - ";
		for(ConnectDirectParams dp : prevConnectedBridges) {
			bridgesName += (dp.bridge.getName() == null ? dp.bridge.getAddress() : dp.bridge.getName()) + " ";
		}
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "initDirectConnectParams", "connectingDirect: " + String.valueOf(connectingDirect) + " " + bridgesName);
	}
	
	/**
	 * The partial wake lock is held only while the alive broadcast is sent and is released in
	 * finally even if sending throws.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		// onStartCommand() is overridden, so this is only reached on platforms that call onStart() directly.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		try{
			if (intent != null)
			{
				if (intent.hasExtra("com.ilyf.evberen.cruz.Who"))
			    {
					// Send an intent back to Activity to tell it that the Service is alive/started
					Intent iLyfActivityUpdateIntent = new Intent("AKZ_SERVICE_STATE_CHANGE");				
					sendBroadcast(iLyfActivityUpdateIntent);
			    }
			}
		}
		finally {
			wl.release();
		}
	}
		
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY: restart the service if it gets killed.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "");
		wl.acquire();
		try{
			// The intent is null when the service is restarted by the system.
			if (intent != null && intent.hasExtra("com.ilyf.evberen.cruz.Who")) {
			    // Send an intent back to Activity to tell it that the Service is alive/started
		 		Intent iLyfActivityUpdateIntent = new Intent("AKZ_SERVICE_STATE_CHANGE");				
				sendBroadcast(iLyfActivityUpdateIntent);
			}
			else {
				// Reached both for a system restart (null intent) and for an intent without the
				// marker extra. A static gateway with no bound client or no heartbeat in the last
				// minute reopens the dashboard so a client attaches again.
				if(preferences.isGatewayModeStatic(this)) {
					if(mClients == null || mClients.size() == 0 || !didRecieveHeartbeat) {
						Intent dialogIntent = new Intent(this, ActivityDashboard.class);
						dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(dialogIntent);
					}
				}
			}
		}
		finally {
			wl.release();
		}
		return Service.START_STICKY;
	}

	/**
	 * Timers are cancelled before receivers and the mesh service go away, so no scheduled task
	 * runs against torn-down state. Static isConnected is cleared because other classes read it
	 * after the service is gone.
	 */
	@Override
	public void onDestroy() {	
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "Ble Service", "Destroyed" );
		stopLEScan();
		if(scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		if(staticGatewayTimer != null) {
			staticGatewayTimer.cancel();
			staticGatewayTimer = null;
		}
		if(heartbeatTimer != null)
			heartbeatTimer.cancel();
		stopBridgeConnectionTimeouts();
		stopNewAppearenceTimer();
		  
		// networkChangeReceiver is only created in the same onServiceConnected block that
		// registers bleAdapterStateReceiver, so both are unregistered under this one check.
		if(networkChangeReceiver != null) {
			networkChangeReceiver.stopIPNetworkTimer();
			unregisterReceiver(networkChangeReceiver);
			unregisterReceiver(bleAdapterStateReceiver);
			networkChangeReceiver = null;
		}
		// The mesh service is stopped before unbinding; the connection field is nulled so a
		// repeated onDestroy does not unbind twice.
		if ( meshServiceConnection != null) {
			if(meshService != null)
				meshService.stopSelf();
			unbindService(meshServiceConnection);
			meshServiceConnection = null;
			meshService= null;
		}
		
		ServerPingWithAlarmManager.onDestroy();
		
		if(locationReader != null) {
			locationReader.stopLocationUpdates();
			locationReader = null;
		}
		isConnected = false;
		connectedGateways=null;
		
		super.onDestroy();
	}
	
	/**
	 * Runs once the mesh service binds. It needs both the service and a Bluetooth adapter before
	 * registering the adapter-state and connectivity receivers. It creates AutoCharge, tells
	 * clients init is complete and, if not yet connected, starts local and remote connections
	 * according to preferences.
	 */
	private ServiceConnection meshServiceConnection = new ServiceConnection() {
	    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	        meshService = ((MeshService.LocalBinder) rawBinder).getService();
    		BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
	        if(meshService != null) {
	    		if(bluetoothManager != null){
	    			bluetoothAdapter = bluetoothManager.getAdapter();
	    			if(bluetoothAdapter != null) {
	    				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
	    				registerReceiver(bleAdapterStateReceiver, filter);
	    				
	    				// autoCharge is static and first assigned here, so UIMsgHandler cases and
	    				// broadcastDeviceStateUpdate that use it depend on this bind having
	    				// happened.
	    				autoCharge = new AutoCharge(BleService.this);
	    				if(networkChangeReceiver == null) {
		        			networkChangeReceiver = new NetworkChangeReceiver();
		    		        registerReceiver(networkChangeReceiver, new IntentFilter(
		    		                ConnectivityManager.CONNECTIVITY_ACTION));
	    				}
	    				// Tells the first MSG_REGISTER_SERVICE that connection setup already ran
	    				// here, so that client registration does not start it a second time.
	    				initTimeBridgeConnectionStarted = true;
	    				sendServiceStateToApp(MSG_SERVICE_STATE_INIT_COMPLETE);
		    	        if(!BleService.isConnected && preferences.isLocalAccessEnable(BleService.this)) {
		    	            discoverDevices(false);
		    	    		localDeviceEnable(true);
		    	        }
		    	        if(preferences.isRemoteAccessEnable(BleService.this) && !xp.isReady())
	    	        		remoteDeviceEnable(true);
	    			}
	    		}
	    	}
	    }

	    // Only the reference is dropped; receivers and timers stay registered, and meshService
	    // null checks elsewhere skip mesh calls until it rebinds.
	    public void onServiceDisconnected(ComponentName classname) {
	        meshService = null;
	    }
	};

	/**
	 * Callers cast the result to MeshHandler, which is the concrete type assigned to meshHandler.
	 */
	public Handler getMeshHandler() {
		return meshHandler;
	}	
	
	/**
	 * Acts only when a client is bound or the gateway is static. On STATE_OFF it clears connection
	 * state. It then turns the adapter back on if the change came from doBluetoothReset or in
	 * static mode; otherwise it asks clients to enable Bluetooth. On STATE_ON it restarts local
	 * access as preferences say and ends the reset.
	 */
	private final BroadcastReceiver bleAdapterStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isStatic = preferences.isGatewayModeStatic(BleService.this);
			if( mClients.size() > 0 || isStatic) {
				if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			
					if (state == BluetoothAdapter.STATE_OFF) {
						isConnected=false;
						setAllDevicesOfflineIfNotConnected();
						stopLEScan();
						if(locationReader != null) {
							locationReader.stopLocationUpdates();
							locationReader = null;
						}
						// The adapter went off because doBluetoothReset disabled it, so it is
						// switched straight back on to finish the reset cycle.
						if(isInReset) {
							bluetoothAdapter.enable();	
						}
						else {
							setAllDevicesOfflineIfNotConnected();
							broadcastDeviceListEmpty();
							if(isStatic) {
								LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Bluetooth", "[OFF] Turning Bluetooth ON" );
								bluetoothAdapter.enable();
							}
							else {
								if(mClients.size()==0) {
									LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Bluetooth", "[OFF] Lost Connection to Local Evberen Bluetooth Network" );
								}
								else {
									// With clients attached, the service does not turn Bluetooth
									// on itself; it sends MSG_ENABLE_BT so the app can ask the
									// user, then refreshes the bridge list shown.
									onMessageRequestBT();
									updateDeviceNetworkState();
								}
							}
						}
					}
					else if (state == BluetoothAdapter.STATE_ON) {
						// Passing the preference value lets localDeviceEnable(false) clean up if
						// local access was turned off during the outage.
						localDeviceEnable(preferences.isLocalAccessEnable(BleService.this));
						
						if(mClients.size()==0 || isStatic) {
							LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Bluetooth", "[ON] Connecting to Local Evberen device Network"  );
						}
						BleService.isInReset = false;						
					}
				}
			}
		}
	};

	
	/**
	 * Fallback 30 seconds after doBluetoothReset: if STATE_ON never brought the adapter back and
	 * local access is still wanted, it is enabled here.
	 */
	private void localDeviceResetTimeout(){
		resetTimer = null;
		if(!bluetoothAdapter.isEnabled() && preferences.isLocalAccessEnable(this)) {
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "Evberen Bluetooth Reset", "Reset Timeout: " + String.valueOf(isInReset) );
			bluetoothAdapter.enable();
		}
	}
	
	/**
	 * Guarded by autoScanStarted so repeated calls start only one scan. A 90-second timeout
	 * escalates if nothing connects. The mesh library's autoConnect is given the bridge-count
	 * preference.
	 */
	private void startLocalDeviceAutoConnect(){
		if(!autoScanStarted && !BleService.isConnected) {
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "startLocalDeviceAutoConnect()", "Connecting Auto "  );
			autoScanTimer = new Timer();
			autoScanTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					autoConnectTimeout();
					
				}
			}, 90 * 1000);
			
			if (meshService != null)
			{
				meshService.autoConnect(preferences.getAutoConnectNumBridgeCount(this), 12*1000, 0, 0);
			}	
			autoScanStarted = true;
		}
	}
	
	/**
	 * Runs 90 seconds after an auto-connect with no bridge. A static gateway resets Bluetooth
	 * through the counted resetBluetooth path. With clients and no reset in progress, it asks the
	 * first client for a Bluetooth reset the first time (count 0) and a service restart after
	 * that.
	 */
	private void autoConnectTimeout() {
		autoScanTimer = null;
		if (!BleService.isConnected && preferences.isLocalAccessEnable(this)) {
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "Evberen Bluetooth", "Scan Timeout: autoScanStarted " + String.valueOf(autoScanStarted) + " Reset " + String.valueOf(isInReset) );
			if(preferences.isGatewayModeStatic(this)) {
				autoScanStarted = false;
				resetBluetooth();
			}
			else {
					if(mClients.size() > 0 && !isInReset) {
						if(isBleResetCount < 1){ //Reset Bluetooth
							askNetworkReset(BleService.MSG_RESET_TYPE_LOCAL);
						}
						else { //Restart the service
							askNetworkReset(BleService.MSG_RESET_TYPE_SERVICE);
						}
					}
				}
			}
	}
	
	Timer resetTimer = null;
	/**
	 * Dispatch by reset type; a value matching none of the three branches only logs.
	 */
	public void networkReset(int type) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "Ble Service Reset", "Reset type " +  String.valueOf(type));
		if(type == MSG_RESET_TYPE_LOCAL) {
			resetBluetooth();
		}
		else if(type == MSG_RESET_TYPE_REMOTE) {
			WifiCellularNetworkReset();
		}
		else if (type == MSG_RESET_TYPE_SERVICE) {
			stopGateway();
		}
	}
	
	/**
	 * Ends the whole process with System.exit, taking down every component in it, not just this
	 * service.
	 */
	public void stopGateway() {
		System.exit(0);
	}	

	/**
	 * Cancels the restart watchdog first so it cannot start a new scan right after this stop. The
	 * adapter is fetched again because the cached one may be stale after a reset.
	 */
	private void stopLEScan(){
		if(scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
		}
		
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager != null)
			bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter != null) {
			if(bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.stopLeScan(leScanCallBack);
			}
		}		
	}
	
	/**
	 * The watchdog is armed before scanning starts, so a scan that never reports anything still
	 * gets restarted after five seconds.
	 */
	private void startLEScan(){
		scanTimer();
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if(bluetoothManager != null)
			bluetoothAdapter = bluetoothManager.getAdapter();
		
		if(bluetoothAdapter != null) {
			if(bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.startLeScan(leScanCallBack);
			}
		}
	}
	
	
	/**
	 * Restart watchdog re-armed by every scan result. If five seconds pass with no advert while
	 * not connected, an auto-connect or direct connect is pending and the adapter is on, the scan
	 * is stopped and started again.
	 */
	private void scanTimer(){
		if(scanTimer != null) {
			scanTimer.cancel();
			scanTimer = null;
			}
		scanTimer = new Timer();
		scanTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(!isConnected && (autoScanStarted || connectingDirect) && getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON){
					stopLEScan();
					startLEScan();
				}
			}
		}, 5 * 1000);
			
	}
	
	/**
	 * Fetches the adapter from BluetoothManager on every call instead of using the cached
	 * bluetoothAdapter field.
	 */
	public BluetoothAdapter getBluetoothAdapter() { 
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		return bluetoothManager.getAdapter();
	}	
	
	
	/**
	 * Also handed to the mesh library in connect(). Each advert re-arms the scan watchdog and is
	 * passed to processMeshAdvert only when the service, device and scan record are all present.
	 */
	private LeScanCallback leScanCallBack = new LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			scanTimer(); 
			if (meshService != null && device != null && scanRecord != null) {
				meshService.processMeshAdvert(device, scanRecord, rssi);				
			}
		}
	};	

	/**
	 * When run, turns off the mesh library's discovery filter, the same switch
	 * discoverDevices(false) flips, but leaves the appearance watchdog untouched.
	 */
	public Runnable removeDeviceTimeout = new Runnable() {
		@Override
	    public void run() {
			if(meshService != null){
				meshService.setDeviceDiscoveryFilterEnabled(false);
			}
			
		}
	};
	
	/**
	 * Only a static gateway with local access enabled switches the adapter on itself; otherwise
	 * scanning starts only if the adapter is already on.
	 */
	public void connectBluetooth(){
		bluetoothAdapter=getBluetoothAdapter();
		
		if(preferences.isGatewayModeStatic(this) && preferences.isLocalAccessEnable(this))
			if(!bluetoothAdapter.isEnabled())
				bluetoothAdapter.enable();
		
		startLEScan();
	}
	
	/**
	 * Does nothing if already connected, Bluetooth is off or the mesh service is unbound. The
	 * handler and scan callback must be installed before listening mode so replies and adverts
	 * reach this service.
	 */
	private void connect() {

		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "connect()", "isConnected = " + String.valueOf(isConnected) + " bluetoothAdapter.isEnabled() " + String.valueOf(bluetoothAdapter.isEnabled()) + " meshService initialized: " +  String.valueOf(meshService!=null) );
		if (!isConnected 
				&& bluetoothAdapter.isEnabled() 
				&& meshService != null)
		{
			meshService.setHandler(meshHandler);
			meshService.setLeScanCallback(leScanCallBack);

			meshService.setMeshListeningMode(true, true);
			
			if(connectingDirect) {
				LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "connect()", "Connecting Direct: prevConnectedBridges.size() = " + String.valueOf(prevConnectedBridges.size()) );
				// One timer covers all bridges in the list; when it fires,
				// directBridgeConnectTimeout decides between falling back and resetting.
				long directTimeOutPeriod = MSG_BRIDGE_DIRECT_CONNECTION_TIMEOUT;
				directConnectTimer = new Timer();
				directConnectTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						directBridgeConnectTimeout();
						
					}
				}, directTimeOutPeriod);

				// Connection is requested to every bridge with retries left in one pass; the first
				// to connect clears the list in onConnected.
				for(ConnectDirectParams dp : prevConnectedBridges) {
					if(dp.retryLeft > 0) {
						dp.retryLeft--;
						LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "connect", ((dp.bridge.getName() == null) ? dp.bridge.getAddress() : dp.bridge.getName()) + " Retries " + String.valueOf(dp.retryLeft));
						// The GATT cache is refreshed before each attempt, so a bridge is not
						// reached through stale cached services.
						refreshDeviceCache(dp.bridge);
						meshService.connectBridge(dp.bridge);
					}
				}

			}
			else {
				// No usable cached bridge: fall back to the library's auto-connect scan.
				if(!autoScanStarted) {
					startLocalDeviceAutoConnect();
				}		
			}
		}
	}
	
	/**
	 * Runs when the 40-second direct timer fires or the retry list empties. It acts only if still
	 * unconnected, no auto-scan has started and a direct attempt was running. USE_CACHED mode
	 * never falls back to scanning and escalates to resets. Other modes drop the cached list and
	 * call connect() again, which now takes the auto-connect path.
	 */
	private void directBridgeConnectTimeout() {
		directConnectTimer = null;
		localAccessMode = preferences.getLocalAccessMode(this);
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "directBridgeConnectTimeout ", " isConnected: " + String.valueOf(isConnected) + " direct: "+ String.valueOf(connectingDirect) + " mode: " + String.valueOf(localAccessMode.getNumber()) + " autoOn: " + String.valueOf(autoScanStarted) + " prevBridges: " + String.valueOf(prevConnectedBridges.size()));
		if(!isConnected && !autoScanStarted && connectingDirect) {
			if( localAccessMode.getNumber() == ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_USE_CACHED.getNumber()){
				if(preferences.isGatewayModeStatic(this)) {
					resetBluetooth();
				}
				else {
					if(mClients.size() > 0 && !isInReset) {
						if(isBleResetCount < 1){ //Reset Bluetooth
							askNetworkReset(BleService.MSG_RESET_TYPE_LOCAL);
						}
						else { //Restart the service
							askNetworkReset(BleService.MSG_RESET_TYPE_SERVICE);
						}
					}
				}
				
			}
			else {
				if(prevConnectedBridges.size() != 0){
					prevConnectedBridges.clear();
				}
				connectingDirect = false;
				connect();
			}
		}
	}
	
	/**
	 * Only refreshes the cached adapter; the connected count is not used.
	 */
	public void onScanCompleted(int connectedCount) {
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
	}
	
	/**
	 * Case-insensitive match on the MAC address string; returns the first match, or null for a
	 * null list, null address or no match.
	 */
	private BridgeParams getBridgeParamsForBluetoothDeviceFromAddress(String bridgeAddress, List<BridgeParams> list) {
		if(list != null && bridgeAddress != null) {
			for(BridgeParams b : list) {
				if(b.bridge.getAddress().equalsIgnoreCase(bridgeAddress)) {
					return b;
				}
			}
		}
		return null;
	}
	
	private BluetoothDevice getBluetoothDeviceFromAddress(String bridgeAddress, List<BluetoothDevice> list) {
		if(list != null && bridgeAddress != null) {
			for(BluetoothDevice b : list) {
				if(b.getAddress().equalsIgnoreCase(bridgeAddress)) {
					return b;
				}
			}
		}
		return null;
	}

	public void onDisconnectComplete() {
	}
	
	/**
	 * Ignored when local access is off. In direct mode a successful connect ends the retry list.
	 * In scan mode the connected bridge is recorded in the saved bridge cache, first in order. The
	 * address joins connectedGateways, clients are told, and discovery follows the connected
	 * state.
	 */
	public void onConnected(String connectedAddress, int connectedCount) {
		if(preferences.isLocalAccessEnable(this)) {
			boolean previouslyConnected = isConnected;
			isConnected=connectedCount>0;
			if(!isConnected) {
				setAllDevicesOfflineIfNotConnected();
			}
			
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onConnected", "address: " + connectedAddress + "  count: " +  String.valueOf(connectedCount) + " isConnected " + String.valueOf(isConnected));
			if(connectingDirect) {
				if(prevConnectedBridges != null && prevConnectedBridges.size() > 0 && isConnected) {
					prevConnectedBridges.clear();
				}
			}
			else { //connecting to bridges discovered after scan
				// Cache upkeep. If the cache is [A,B,C] and C connects, it is saved as [C,A,B]. An
				// unknown bridge found among the system's GATT-connected devices is appended and
				// its name stored by address.
				List<BridgeParams> bridges = new ArrayList<BridgeParams>();
				List<BridgeParams> tbridges = preferences.getBluetoothDevices(this);
				
				if(tbridges != null) {
					bridges.addAll(tbridges);
				}
				
				BridgeParams connectedBridgeParams = getBridgeParamsForBluetoothDeviceFromAddress(connectedAddress,
						bridges);
				if (connectedBridgeParams == null) {
					BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
					List<BluetoothDevice> sysBridges = bluetoothManager
							.getConnectedDevices(BluetoothGatt.GATT);

					BluetoothDevice connectedBridge = getBluetoothDeviceFromAddress(
							connectedAddress, sysBridges);

					if (connectedBridge != null) {
						boolean locationOk = false;
						Location loc = null;
						if (preferences.isUsingLocationEnable(this)) {
							LocationReader.getLocation();
						}
						if (!locationOk) {
							loc = new Location("");
							loc.setLatitude(0);
							loc.setLatitude(0);
						}
						BridgeParams bp = new BridgeParams(connectedBridge,
								loc.getLatitude(), loc.getLongitude());
						bridges.add(bp);
						preferences.setToSaveBluetoothDevices(this, bridges);
						if (bp.bridge.getName() != null)
							preferences.setBluetoothNameFromAddress(this,
									bp.bridge.getName(), bp.bridge.getAddress());
					}
				}
				else { // Move Connected bridge to the top of search list
					int i =bridges.indexOf(connectedBridgeParams);
					// i == 0 means it is already first, so nothing is rewritten; i == -1 cannot
					// occur here because the params object came from this same list.
					if(i>0){
						bridges.remove(i);
						bridges.add(0, connectedBridgeParams);
						preferences.setToSaveBluetoothDevices(this, bridges);
					}
				}
				
				// Only the first transition to connected ends the auto-scan, so a later disconnect
				// can start a fresh auto-connect.
				if (isConnected && !previouslyConnected) {
					autoScanStarted=false;
				}
			}
			
			if(connectedGateways != null) {
				// connectedGateways is locked on itself by every writer; contains() keeps one
				// entry per address even if the library reports the same bridge twice.
				synchronized (connectedGateways) {
					if(!connectedGateways.contains(connectedAddress))
						connectedGateways.add(connectedAddress);
				}
			}

			if(bluetoothAdapter.isEnabled()) {
				broadcastGatewayStatusUpdate(false);
			}

			// Location is only needed to choose bridges, so updates stop once connected; the reset
			// counter restarts from zero after a success.
			if(isConnected){
				if(locationReader != null) {
					locationReader.stopLocationUpdates();
					locationReader = null;
				}
				isBleResetCount=0;
			}
			
			discoverDevices(isConnected);				
		}
	}
	
	/**
	 * Recomputes isConnected from the remaining count. Losing the last bridge restarts location.
	 * It then either restarts auto-connect or spends one retry on the lost bridge, removing it
	 * when exhausted. Finally connectedGateways and clients are updated. Events with a null
	 * address or the adapter off change no connection state.
	 */
	public void onDisconnected(String disconnectedAddress, int connectedCount) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onDisconnected", "address: " + ((disconnectedAddress == null) ? "NA" : disconnectedAddress) + "  count: " +  String.valueOf(connectedCount));
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onDisconnected", "prevConnectedBridges: " +  String.valueOf(prevConnectedBridges.size()) + "  connecting Directly: " + String.valueOf(connectingDirect));
		if(preferences.isLocalAccessEnable(this)) {
			boolean previouslyConnected=isConnected;
			
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onDisconnected", "bluetoothAdapter.isEnabled() " + bluetoothAdapter.isEnabled() + " previouslyConnected: " + previouslyConnected );

			if(disconnectedAddress != null && bluetoothAdapter.isEnabled()) {
						isConnected=connectedCount>0;
						if(previouslyConnected != isConnected) { //connection state changed, reset the device states
							setAllDevicesOfflineIfNotConnected();
						}
						localAccessMode = preferences.getLocalAccessMode(this);
						if(!isConnected) {
							if(locationReader == null)
								locationReader = new LocationReader(this);
							locationReader.startLocationUpdates();
						}
						// Scan path: FIND_NEW mode without a direct attempt, or an auto-scan
						// already running. A fresh auto-connect starts only on the transition from
						// connected to none, and only if no scan is already on.
						if( (!connectingDirect && localAccessMode.getNumber() == ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW.getNumber() ) || autoScanStarted ) {
							if(!isConnected && previouslyConnected && !autoScanStarted) {
								// The restart is posted to the main thread's Looper instead of
								// running inside this callback.
								Handler h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {
									@Override
									public void run() {
										startLocalDeviceAutoConnect();
									}
								});
							}
						}
						else {  //Trying to Connect Directly
							// Losing the last bridge rebuilds the direct list with fresh retry
							// counts before the retry below looks up the address.
							if(!isConnected && previouslyConnected) {
								initDirectConnectParams(); //Initialize connection
							}
							
							final String fDisconnectAddress = disconnectedAddress;
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onDisconnected", "prevConnectedBridges size:" + prevConnectedBridges.size());
									if(prevConnectedBridges != null && prevConnectedBridges.size() > 0 && meshService != null){
										ConnectDirectParams bridgeParam = null;
										// Only the entry matching the lost address is touched.
										// With 2 retries left it drops to 1 and reconnects; with 0
										// left it is removed.
										for(ConnectDirectParams dp : prevConnectedBridges) {
											if(dp.bridge.getAddress().equalsIgnoreCase(fDisconnectAddress)) {
												if(dp.retryLeft <= 0) {
													bridgeParam = dp;
												}
												else {
													dp.retryLeft--;
													LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onDisconnected", dp.bridge.getAddress() + " Retries " + String.valueOf(dp.retryLeft));
													//Retry connecting to bridge
													refreshDeviceCache(dp.bridge);
													meshService.connectBridge(dp.bridge);
												}
												break;
											}
										}
										
										if(bridgeParam != null) {
											LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "onDisconnected", "remove bridge:" + bridgeParam.bridge.getAddress());
											prevConnectedBridges.remove(bridgeParam);
											
											// When the last candidate is removed, the fallback or
											// reset runs now instead of waiting for the 40-second
											// timer.
											if(prevConnectedBridges.size() == 0){
												directBridgeConnectTimeout();
											}
										}
									}
								}
							});
							
							// Checked at once, before the posted retry runs. An empty direct list
							// means nothing can be retried, so the timeout handling is queued.
							if(prevConnectedBridges == null || prevConnectedBridges.size() == 0) {
								h = new Handler(Looper.getMainLooper());
								h.post(new Runnable() {
									@Override
									public void run() {
										directBridgeConnectTimeout();										
									}
								});
								
							}
						}
					}
				
			// The address is removed under the list's lock. Discovery is toggled only when overall
			// connected state actually changed, not for each bridge lost.
			if ( connectedGateways != null) {
				synchronized (connectedGateways) {
					if(disconnectedAddress != null) {
						if(connectedGateways.contains(disconnectedAddress))
							connectedGateways.remove(disconnectedAddress);
					}
				}
				if(bluetoothAdapter.isEnabled()) {
					broadcastGatewayStatusUpdate(false);
				}
				
				if( previouslyConnected != isConnected)
					discoverDevices(isConnected);
			}
		}
	}	
	
	
	/**
	 * Cancels both connect timers and clears both path flags so the next connect() chooses afresh.
	 * The Timer fields keep their cancelled objects.
	 */
	private void stopBridgeConnectionTimeouts() {
		if(autoScanTimer != null) {
			autoScanTimer.cancel();
		}
		if(directConnectTimer != null) {
			directConnectTimer.cancel();
		}
		connectingDirect=false;
		autoScanStarted=false;
	}
	
	/**
	 * Sets isInReset and arms the 30-second fallback before disabling the adapter. The STATE_OFF
	 * then seen by bleAdapterStateReceiver re-enables it, and STATE_ON clears the reset.
	 */
	private void doBluetoothReset(){
		stopBridgeConnectionTimeouts();
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = bluetoothManager.getAdapter();
		if(bluetoothAdapter != null) {
			isInReset = true;
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), "Evberen Bluetooth", "Resetting Bluetooth" );
			resetTimer = new Timer();
			resetTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					localDeviceResetTimeout();	
				}
				
			},30 * 1000);
			
			bluetoothAdapter.disable();
		}
	}
	
	/**
	 * Posted to the main thread and rechecked there, since state may change before it runs. The
	 * mesh library drops its bridge connection. The gateway list is cleared and devices reset
	 * under the list's lock. autoScanStarted is cleared so a later connect can scan again.
	 */
	public void disconnectAllBridges() {
		if(isConnected) {
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					if (connectedGateways != null && connectedGateways.size() > 0 && isConnected == true) {						
						if(meshService != null) {
							meshService.disconnectBridge();
						}
						synchronized (connectedGateways) {
							connectedGateways.clear();
							isConnected = false;
							setAllDevicesOfflineIfNotConnected();
							discoverDevices(isConnected);
							autoScanStarted=false;
						}
					}
				}
			});
		}
	}
	
	/**
	 * Example for a non-static gateway: count 0 → reset, count becomes 1; next call finds 1, not
	 * below 1×1, so the count returns to 0 and a service restart is requested. A static gateway
	 * (factor 2) allows two resets first. Calls during a reset do nothing.
	 */
	public void resetBluetooth() {
		if(!isInReset) {
			int factor = 1;
			if(preferences.isGatewayModeStatic(this))
				factor = 2;
			
				if(isBleResetCount < (factor * MSG_NUM_RESET_BEFORE_SERVICE_RESTART)) { //Reset Bluetooth
					isBleResetCount++;
					doBluetoothReset();
				}
				else { //Restart the service
					isBleResetCount=0;
					askNetworkReset(MSG_RESET_TYPE_SERVICE);
				}
		}
	}

	/**
	 * Discovery filter and appearance watchdog move together: on starts the watchdog (static
	 * gateways only), off stops it.
	 */
	private void discoverDevices(boolean enabled) {
		if(meshService != null){
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "discoverDevices()", (enabled ? "Start" : "Stop")  );
			meshService.setDeviceDiscoveryFilterEnabled(enabled);
			if(enabled)
				startNewAppearenceTimer();
			else
				stopNewAppearenceTimer();
		}
	}

	/**
	 * Local devices go through the mesh library with the stored user password as the network
	 * passphrase; remote devices go as an XMPP connect command to their gateway. Only a started
	 * association marks the device CONNECTING and persists it, but its current state is broadcast
	 * either way.
	 */
	public void associateDevice(Device device) {
		boolean initiated = false;
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "associateDevice()", "Device: " + device.getName());
		if(device.getRemoteGateway() == null) { //Local Device
			if(meshService != null) {
				// An empty user password returns at once, with no broadcast and no state change.
				if(preferences.getUserPassword(this).isEmpty())
					return;
				try {
					isDeviceConnectingInProgress = true;
					broadcastControllerStatusUpdate();
					meshService.setNetworkPassPhrase(preferences.getUserPassword(this));
					meshService.associateDevice(device.getDeviceHash(), 0L, false);
					initiated = true;
				}
				catch(AssociationFailedException e) {
					isDeviceConnectingInProgress = false;
					broadcastControllerStatusUpdate();
					LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "associateDevice()", "Association failed");
				}
			}
		}
		else if(xp != null && xp.isReady()) {
			initiated = true;
			isDeviceConnectingInProgress = true;
			broadcastControllerStatusUpdate();
			xp.sendConnectDeviceCommandToUser(device.getRemoteGateway(), device.getUUID());
		}
		
		if(initiated) {
			device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING.getNumber());
			setDeviceStateToDataSource(device);
		}
		broadcastDeviceStateUpdate(device, device.getState());
	}

	public boolean associateDevice(int uuidHash, String shortCode) {
		return false;
	}

	/**
	 * Cancels pending mesh retries for the device. A connected local device gets its queued
	 * commands dropped, a mesh reset, a data-source update and a full reload of devices; a remote
	 * one gets an XMPP disconnect. Either way the device is forced OFFLINE three seconds later.
	 */
	public void disassociateDevice(Device device) {
		if(device != null) {
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "disassociateDevice()", device.getName() == null ? "Unknown" : "Device: " + device.getName());
			((MeshHandler) getMeshHandler()).cancelRetries(device.getDeviceId());
			if(device.getRemoteGateway() == null) { //Local Device
				if(isConnected) {
					DeviceInfoProtocolImpl.INSTANCE.clearPendingCommands(device.getDeviceId());
					DeviceInfoProtocolImpl.INSTANCE.iLyfCmdQ.remove(device.getDeviceHash());
					device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTING.getNumber());
					ConfigModelApi.resetDevice(device.getDeviceId());
					// devices is rebuilt from the data source, so the Device passed in is no
					// longer an element of that list; the delayed task below still updates that
					// detached object.
					dataSource.updateDeviceOnDisAssociation(device);
					devices.clear();
					devices.addAll(dataSource.getAllDevices());
				}
			}
			else if(xp != null && xp.isReady()) {
				device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTING.getNumber());
				xp.sendDisconnectDeviceCommandToUser(device.getRemoteGateway(), device.getUUID());
			}
			broadcastDeviceStateUpdate(device, device.getState());
			
			// Three seconds later the device is set OFFLINE and persisted whatever reply arrived;
			// the log inside only marks whether it was still DISCONNECTING with a non-zero id.
			Handler h = new Handler(Looper.getMainLooper());
			final Device f_device = device;
			h.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "disassociateDevice ", f_device.getName() + " state " + f_device.getState());
					if(f_device.getState() == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTING.getNumber() && f_device.getDeviceId() != 0) {
						LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "BleService: disassociateDevice: ", "setting " + f_device.getName() + " state to " + f_device.getState());
					}
					f_device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
					setDeviceStateToDataSource(f_device);
					broadcastDeviceStateUpdate(f_device, f_device.getState());
				}
			}, 3000);
		}
	}

	/**
	 * Usage records and components go before the device row, then the in-memory list is reloaded
	 * so lookups by hash stop finding it.
	 */
	private void deleteDevice(Device device) {
		dataSource.deleteUsageRecordsByDeviceId(device.getDeviceHash());
		dataSource.deleteComponentsByDeviceId(device.getDeviceHash());
		dataSource.deleteDeviceByDeviceHash(device.getDeviceHash());
		devices.clear();
		devices.addAll(dataSource.getAllDevices());
	}

	private List<Device> getAssociatedDevices() {
		return dataSource.getAssociatedDevices();
	}

	/**
	 * Returns the in-memory Device objects whose UUIDs match stored rows, copying the stored rule
	 * and profile ids onto them. Callers' contains() checks work on these same list objects.
	 */
	private List<Device> getSavedDevices() {
		List<Device> savedDevices = dataSource.getAllDevices();
		List<Device> activeDevices = new ArrayList<Device>();
		for(Device sd : savedDevices) {
			Device d = getDeviceFromDeviceId(sd.getUUID());
			if(d != null) {
				d.setRuleID(sd.getRuleID());
				d.setProfileID(sd.getProfileID());
				activeDevices.add(d);
			}
		}
		return activeDevices;
	}

	/**
	 * Hides devices whose getID() is 0 unless they are marked known; every other device is
	 * returned.
	 */
	private List<Device> getAllDevices() {
		List<Device> activeDevices = new ArrayList<Device>();
		for(Device d : devices) {
			if(d.getID() == 0 && !d.isKnown())
				continue;
			activeDevices.add(d);
		}
		return activeDevices;
	}

	/**
	 * The request helpers below all forward to MeshHandler and, for a local device, turn on
	 * continuous LE scanning; the matching *Received callback turns it off when a local reply
	 * arrives.
	 */
	private void getDeviceDescriptorData(Device device) {
		((MeshHandler) getMeshHandler()).sendGetDeviceDescriptorCommand(device);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	/**
	 * Sent only for a local device while a bridge is connected, or a remote one while XMPP is
	 * ready; otherwise the request is dropped and no reply comes.
	 */
	public void getDeviceIdentity(Device device, String mgmtPasscode) {
		if(device != null && preferences != null && ((device.getRemoteGateway() == null && isConnected)
				|| (device.getRemoteGateway() != null && xp != null && xp.isReady()))) {
			if(meshService != null)
				meshService.setNetworkPassPhrase(preferences.getUserPassword(this));
			((MeshHandler) getMeshHandler()).sendGetIdentifyCommand(device, mgmtPasscode);
			if(device.getRemoteGateway() == null)
				setContinuousLeScanEnabled(true);
		}
	}

	private void getDeviceSetting(Device device, List<ProtocolSetting> settings) {
		((MeshHandler) getMeshHandler()).sendGetDeviceSettingCommand(device, settings);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	private void getDeviceAccessList(Device device) {
		((MeshHandler) getMeshHandler()).sendGetDeviceAccessListCommand(device);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	private void setDeviceDescriptor(Device device, String name, String desc, List<Component> comps) {
		((MeshHandler) getMeshHandler()).sendSetDeviceDescriptorCommand(device, name, desc, comps);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	private void setAccessList(Device device, List<Integer> accessList) {
		((MeshHandler) getMeshHandler()).sendSetAccessListCommand(device, accessList);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	private void setDeviceSetting(Device device, List<ProtocolSetting> settings) {
		((MeshHandler) getMeshHandler()).sendSetDeviceSettingCommand(device, settings);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	public void getRuleStatus(Device device) {
		((MeshHandler) getMeshHandler()).sendGetRuleStatus(device);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	public void getUsage(Device device) {
		((MeshHandler) getMeshHandler()).sendGetUsage(device);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	/**
	 * The rule's activity list for the met condition is always built. A time trigger also gets its
	 * TriggerEvent, and a connection trigger also gets the unmet list before the rule goes to
	 * MeshHandler.
	 */
	public void setRule(Device device, boolean start) {
		Rule rule = dataSource.getRuleByRuleId(device.getRuleID());
		rule.setActivityList(true, createActivityListFromIds(rule, true));
		if(rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber()) {
			TriggerEvent te = dataSource.getTriggerEventByTriggerId(rule.getTriggerId());
			rule.setTriggerEvent(te);
		}
		else if(rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()) {
			rule.setActivityList(false, createActivityListFromIds(rule, false));
		}
		((MeshHandler) getMeshHandler()).sendSetRule(device, start, rule);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	// Builds the linked activity list of a rule; action activities get one byte per component plus a trailing "don't care" bitmap.
	private List<iLyfActivity> createActivityListFromIds(Rule rule, boolean met) {
		// Walks the linked activities from the head id until -1; action activities get data from
		// their profile, and other types are added unchanged.
		int activityId = rule.getHeadActivityId(met);
		List<iLyfActivity> al = new ArrayList<iLyfActivity>();
		while(activityId != -1) {
			iLyfActivity a = dataSource.getActivityByActivityId(activityId);
			if(a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber()) {
				List<ProfileComponent> pcl = dataSource.getProfileComponentsByProfileId(a.getActivityProfileId());
				// One byte per component plus a last don't-care byte. In a component byte, toggle
				// sits in bit 0, lock in bits 1-2 and intensity in bits 3-7. Example: toggle 1,
				// lock 2, intensity 10 gives 1 | 4 | 80 = 85. Component numbers must be below
				// pcl.size() to index the array.
				byte[] actionData = new byte[pcl.size() + 1];
				actionData[pcl.size()] = 0;
				for(ProfileComponent p : pcl) {
					actionData[p.getNumber()] = 0;
					byte dc;
					if(p.getDontCareSettings())
						dc = 1;
					else
						dc = 0;
					// Bit n of the last byte is set when component n is don't-care. With two
					// components and component 1 don't-care it holds 2; the byte cast drops
					// numbers above 7.
					actionData[pcl.size()] |= dc << p.getNumber();
					List<ProfileSetting> psl = dataSource.getProfileComponentSettingsByProfileComponentId(p.getProfileComponentId());
					for(ProfileSetting ps : psl) {
						if(ps.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber()) {
							actionData[p.getNumber()] |= (ps.getiLyfProtocolSettingsValue() & 0x01) << 0;
						}
						else if(ps.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK.getNumber()) {
							actionData[p.getNumber()] |= (ps.getiLyfProtocolSettingsValue() & 0x03) << 1;
						}
						if(ps.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY.getNumber()) {
							actionData[p.getNumber()] |= (ps.getiLyfProtocolSettingsValue() & 0x1F) << 3;
						}
					}
				}
				a.setActivityData(actionData);
			}
			al.add(a);
			activityId = a.getNextActivityId();
		}
		return al;
	}

	public void setComponentSettings(Device device, List<ProtocolComponentSetting> components) {
		((MeshHandler) getMeshHandler()).sendSetComponentSettingCommand(device, components);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}

	private void setManagerPasscode(Device device, String passcode, String newPasscode) {
		((MeshHandler) getMeshHandler()).sendSetManagerPasscode(device, passcode, newPasscode);
		if(device.getRemoteGateway() == null)
			setContinuousLeScanEnabled(true);
	}
    
    /**
     * Owns protocol framing, retries and timeouts for device commands and calls back into this
     * service; it is installed on the mesh library in connect() and detached in
     * localDeviceEnable(false).
     */
    private final Handler meshHandler = new MeshHandler(this);
    
	private MeshService meshService = null;
    private BluetoothAdapter bluetoothAdapter = null;
	/**
	 * Created once in onCreate; registered with the protocol layer only when remote access is
	 * enabled.
	 */
	public XmppProtocol xp;
	
	/**
	 * Drives the BUSY controller status. An association start sets it; any association result,
	 * timeout or state change away from CONNECTING clears it.
	 */
	private boolean isDeviceConnectingInProgress =false;
	/**
	 * True from the start of an auto-connect scan until a bridge connects, a timeout or reset
	 * clears it, or bridges are dropped.
	 */
	boolean autoScanStarted=false;
	/**
	 * Set by each client heartbeat and cleared 60 seconds after the last one; onStartCommand uses
	 * it to decide whether a static gateway must reopen the dashboard.
	 */
	public boolean didRecieveHeartbeat=false;
	private boolean initTimeBridgeConnectionStarted = false;
	Timer autoScanTimer;
	
	/**
	 * Static and first set in onServiceConnected, so handlers calling it depend on that bind
	 * having happened.
	 */
	static AutoCharge autoCharge;
    
    /**
     * Bound clients in registration order; askNetworkReset addresses only the first, and its size
     * tells many paths whether an app is attached.
     */
    private List<Messenger> mClients= new ArrayList<Messenger>();
    /**
     * One reply Messenger per device hash; a later request for the same hash replaces the earlier
     * client, so only the latest requester gets the reply.
     */
    private SparseArray<Messenger> iLyfMsgQ = new SparseArray<Messenger>();
    public List<Device> devices = new ArrayList<Device>();
    public ILyfDataSource dataSource;
    /**
     * Addresses of currently connected bridges, locked on the list itself; set to null in
     * onDestroy, so readers check for null.
     */
    private volatile List<String> connectedGateways;
    boolean connectingDirect= false;
    Timer directConnectTimer;
    /**
     * A bridge to try directly and the attempts it has left.
     */
    public static final class ConnectDirectParams {
    	public BluetoothDevice bridge;
    	public int retryLeft;
    }
    /**
     * Direct-connect candidates built by initDirectConnectParams; cleared on a successful connect,
     * when the direct path gives up, or when a client changes local access.
     */
    List<ConnectDirectParams> prevConnectedBridges;

	public Preferences preferences;
	/**
	 * Cached access mode; re-read from preferences before each decision that depends on it.
	 */
	Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE localAccessMode;
	LocationReader locationReader;
	private NetworkChangeReceiver networkChangeReceiver;
	
    /**
     * Static so getMessenger works without a service reference; every reply sets it as replyTo so
     * clients can answer.
     */
    private static Messenger mMessenger = null;
    
    public static final Messenger getMessenger() {  
        return mMessenger;  
    } 
    
    /**
     * Holds the service through a WeakReference so this static handler does not keep a destroyed
     * service alive; messages arriving after that are dropped.
     */
    static class UIMsgHandler extends Handler {
    	private final WeakReference<BleService> mService; 
    	
        public UIMsgHandler(BleService service) {
        	mService = new WeakReference<BleService>(service);
        }
        
        public void handleMessage(Message msg)
        {
        	BleService service = mService.get();
        	if (service != null) {
	            switch (msg.what)
	            {
					case MSG_LIVE_FEED_CONTROL_TO_NETWORK:
						service.sendLiveFeedControlToNetwork(msg.arg1);
						break;
					case MSG_LIVE_FEED_BYTES_TO_NETWORK:{
							byte[] jpg = (byte[]) msg.obj;
							service.sendLiveFeedUpdateToNetwork(jpg, msg.arg1 == 1 ? true : false, msg.arg2);
							}
							break;
					// Each heartbeat cancels the previous timer and starts a new 60-second one, so
					// the flag clears only after a full minute with no heartbeat.
					case MSG_CLIENT_HEARTBEAT:	{					
						if (service != null) {							
							service.didRecieveHeartbeat = true;						
							
							if(service.heartbeatTimer != null)
								service.heartbeatTimer.cancel();
							
							service.heartbeatTimer = new Timer();
							if(service.heartbeatTimer != null){
								final BleService fServ = service;
								service.heartbeatTimer.schedule(new TimerTask() {
									
									@Override
									public void run() {
										fServ.didRecieveHeartbeat = false;
									}
								}, 60 * 1000);
							}
							else
								LogInterface.createLogRecord(service, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen heartbeat Status", "[ON] Error Starting Heatbeat timer"  );
						}	
						}
						break;
	
					// A client is added once. For a non-static gateway, registration starts local
					// and remote connections if onServiceConnected has not just done so. The
					// one-shot flag is then cleared so later clients can trigger it again.
					case MSG_REGISTER_SERVICE:{
						if(!service.mClients.contains(msg.replyTo)) {
							service.mClients.add(msg.replyTo);
							if(!service.preferences.isGatewayModeStatic(service))
							{
				 				if (service.meshService != null && !service.initTimeBridgeConnectionStarted) {
					 	 	    	if(!BleService.isConnected && service.preferences.isLocalAccessEnable(service)){
					 	 	            service.discoverDevices(false);
					 	 	    		service.localDeviceEnable(true);
					 	 	        }
					 	 	        
					 	 	        if(service.preferences.isRemoteAccessEnable(service) && !service.xp.isReady())
					 	        		service.remoteDeviceEnable(true);
					 	 			
					             }
				             }
							service.initTimeBridgeConnectionStarted = false;
						}
						}
						break;

					// When the last client leaves a non-static gateway not in keep-connected mode,
					// local bridges are dropped and XMPP disconnected, so the service stays idle
					// until a client returns.
					case MSG_UNREGISTER_SERVICE:{
						if(service.mClients.contains(msg.replyTo)) {
							service.mClients.remove(msg.replyTo);
							if(!service.preferences.isGatewayModeStatic(service) && !service.preferences.isKeepConnectedMode(service) && service.mClients.size() == 0) {
								if(BleService.isConnected && service.preferences.isLocalAccessEnable(service)) {
									service.stopBridgeConnectionTimeouts();
									service.disconnectAllBridges();
								}
								if(service.preferences.isRemoteAccessEnable(service) && service.xp.isReady())
									service.remoteDeviceEnable(false);
							}
						}
						}
						break;

					case MSG_GET_CONNECTED_BRIDGES:
						service.sendBridgeAddress(msg.replyTo);
						break;
	
					case MSG_AUTH_ASSOCIATE_DEVICE: {
	
					}
						break;
	
					case MSG_ASSOCIATE_DEVICE:{
						Device associatedDevice = service.getDeviceFromHash(msg.arg1);
						service.associateDevice(associatedDevice);
						}
						break;
	
					case MSG_DISASSOCIATE_DEVICE: {
						Device disAssociateDevice = service.getDeviceFromHash(msg.arg1);
						service.disassociateDevice(disAssociateDevice);
						}
						break;
	
					// Per-device requests share a pattern: look up by hash in arg1, drop silently
					// if unknown, store the reply Messenger under that hash, then send.
					case MSG_GET_DEVICE_DESC:{
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null)
						{
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.getDeviceDescriptorData(device);
						}
						}
						break;						
	
					case MSG_IDENTIFY: {
							Device device = service.getDeviceFromHash(msg.arg1);
							// Skipped while AutoCharge is active for this device, so no identify
							// reply comes then.
							if(device != null && !autoCharge.isActive(device))
							{
								service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
								service.getDeviceIdentity(device, (String) msg.obj);
							}
						}
						break;
	
					case MSG_GET_DEVICE_SETTINGS:{
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null)
						{
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.getDeviceSetting(device, (List<ProtocolSetting>) msg.obj);
						}
						}
						break;
	
	
	
					case MSG_GET_DEVICE_ACCESS_LIST: {
							Device device = service.getDeviceFromHash(msg.arg1);
							if(device != null)
							{
								service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
								service.getDeviceAccessList(device);
							}
						}
						break;
	
					case MSG_GET_CONTROLLER_STATUS:{
						service.sendControllerStatusUpdate(msg.replyTo);
						}
						break;
	
					case MSG_GET_CACHED_BRIDGES: {
						service.sendCachedBridges(msg.replyTo);
						}
						break;
	
					case MSG_GET_CACHED_BRIDGE_USE_LIST: {
						service.sendBridgesUseList(msg.replyTo);
						}
						break;
	
					case MSG_GET_TRANSPORT_STATE: {
						service.sendTransportState();
						}
						break;
						
					
						
					case MSG_SET_DEVICE_DESC:
					{
						SetDescMsgParams params = (SetDescMsgParams) msg.obj;
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null)
						{
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.setDeviceDescriptor(device, params.name, params.desc, params.comps);
						}
					}
						break;
	
					case MSG_SET_MRG_PASSCODE:{
						SetPasswordMsgParams params = (SetPasswordMsgParams) msg.obj;
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null){
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.setManagerPasscode(device, params.oldPwd, params.newPwd);
						}
						}
						break;

					case MSG_SET_DEVICE_SETTINGS:{
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null){
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.setDeviceSetting(device, (List<ProtocolSetting>) msg.obj);
						}
						}
						break;

					case MSG_SET_DEVICE_ACCESS_LIST:{
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null){
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.setAccessList(device, (List<Integer>) msg.obj);
						}
						}
						break;

					case MSG_SET_DEVICE_COMP_SETTINGS:{
						Device device = service.getDeviceFromHash(msg.arg1);
						if(device != null){
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.setComponentSettings(device, (List<ProtocolComponentSetting>) msg.obj);
						}
						}
						break;
					
					case MSG_GET_GATEWAY_LOG_RECORDS:
						service.xp.sendGetLogRecords();
						break;
					
					case MSG_GET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS: {
							if(service.xp != null && service.xp.isReady())
								service.xp.sendGetRemoteGatewaySlideRunnerParams(msg.arg1);
						}
						break;
					
					case MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE: {
							SlideData sd = (SlideData) msg.obj;
							if(service.xp != null && service.xp.isReady())
								service.xp.sendSlideRunnerImage(msg.arg1, sd.name, sd.data);
						}
						break;
	
					case MSG_SET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS:{
							if(service.xp != null && service.xp.isReady())
								service.xp.sendSetRemoteGatewaySlideRunnerParams(msg.arg1, (Preferences.GatewaySlideRunnerParams) (msg.obj));
						}
						break;
					
					
					// Also asks XMPP for remote devices when ready, so their later reports refresh
					// the list. An arg1 outside the three types sends an empty list.
					case MSG_GET_DEVICE_LIST: {
                            if(service.xp != null && service.xp.isReady())
                            	service.xp.findRemoteDevices();
                            
                            List<Device> requestedDevices = new ArrayList<Device>();

                            if (msg.arg1 == MSG_DEVICE_LIST_TYPE_FULL)
                            	requestedDevices.addAll(mService.get().getAllDevices());
                            else if (msg.arg1 == MSG_DEVICE_LIST_TYPE_SAVED)
                            	requestedDevices.addAll(mService.get().getSavedDevices());
                            else if (msg.arg1 == MSG_DEVICE_LIST_TYPE_ASSOC)
                            	requestedDevices.addAll(mService.get().getAssociatedDevices());							
                            
                            service.sendDeviceList(requestedDevices, msg.arg1, msg.replyTo);
                            }
                            break;
                            
					case MSG_SET_PREF_LOCAL_DEVICE_ENABLE:{
						// Pending direct candidates are dropped before the change, so re-enabling
						// rebuilds them from current preferences.
						service.prevConnectedBridges.clear();
						service.localDeviceEnable(msg.arg1 > 0 ? true : false);}
						break;
	
					case MSG_SET_PREF_REMOTE_DEVICE_ENABLE:
						service.remoteDeviceEnable(msg.arg1 > 0 ? true : false);
						break;
	
					case MSG_DEVICE_DELETE:
						Device dev = service.getDeviceFromHash(msg.arg1);
						service.deleteDevice(dev);
						break;
						
					case MSG_CHARGE_POINT_ENABLE: {
							autoCharge.enable(msg.arg1 == 1 ? true : false);
						}
						break;
						
					// arg2 == 0 resets this phone with type arg1; a non-zero arg2 names the remote
					// gateway that receives the reset through XMPP.
					case MSG_DEVICE_RESET : {
						if (msg.arg2 == 0) {
							mService.get().networkReset(msg.arg1);
						} else {
							mService.get().xp.sendRemoteGatewayReset(msg.arg2, msg.arg1);
						}
					}
					break;
						
					case MSG_USAGE:
						Device device_for_usage = service.getDeviceFromHash(msg.arg1);
						if (device_for_usage != null) {
							service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
							service.getUsage(device_for_usage);
						}
						break;
						
					case MSG_REMOTE_GATEWAY_INFO:
						if(service.xp != null && service.xp.isReady())
							service.xp.sendGetRemoteGatewayInfo();
						break;

					case MSG_RULE_STATUS :{
							Device rdevice = service.getDeviceFromHash(msg.arg1);
							if(rdevice != null)
							{
								service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
								service.getRuleStatus(rdevice);
							}
						}
						break;

					case MSG_RULE:
						{
							Device rdevice = service.getDeviceFromHash(msg.arg1);
							if(rdevice != null) {
								service.iLyfMsgQ.put(msg.arg1, msg.replyTo);
								service.setRule(rdevice, (msg.arg2 == 1 ? true : false));
							}
						}
						break;

					// The new use list is compared with the saved one and may restart the local
					// connection; see setBridgesUseList.
					case MSG_SET_CACHED_BRIDGE_USE_LIST: {
						List<Preferences.BridgeParams> tbridges = (List<Preferences.BridgeParams>) msg.obj;
						service.setBridgesUseList(tbridges);
						}
						break;

					case MSG_SET_LAST_KNOWN_CONNECTED_BRIDGE_LIST:
						break;
					// Reconciles timers with the preference the client just changed: static starts
					// the six-hour cycle and the appearance watchdog, otherwise both are stopped.
					case MSG_SETTING_STATIC_GATEWAY_CHANGED:
						if(service.preferences.isGatewayModeStatic(service))
						{	
							service.executeStaticGatewayTimer();
							service.startNewAppearenceTimer();
						}
						else
						{
							if(service.staticGatewayTimer != null)
								service.staticGatewayTimer.cancel();
							service.staticGatewayTimer=null;
							service.stopNewAppearenceTimer();
						}
						break;
					
					default:
						super.handleMessage(msg);
				} 
        	}
        }
    }
    
    public void associationProgress(int progress, String message)
	{
	}

	/**
	 * Sent to each client; a send that throws is ignored, so one dead client does not stop the
	 * rest.
	 */
	public void onMessageRequestBT() {
		for(Messenger to : mClients){ 
        	try
            {
            	Message msg = Message.obtain( null, MSG_ENABLE_BT);
            	
				if(msg != null)
				{
					msg.replyTo = mMessenger;
	            	to.send( msg);
				}
            }
            catch(Exception e)
            {
            }
		}
	}

	public void onMessageRequestNetwork() {
		for(Messenger to : mClients){ 
        	try
            {
            	Message msg = Message.obtain( null, MSG_ENABLE_NETWORK);
            	
				if(msg != null)
				{
					msg.replyTo = mMessenger;
	            	to.send( msg);
				}
            }
            catch(Exception e)
            {
            }
		}
	}  
    
	/**
	 * expectedMessage 0 is ignored. The id is a device hash when any of its upper 16 bits are set,
	 * otherwise a local mesh device number. Case 102 clears the busy flag and reports the device
	 * DISCONNECTED; any other code is broadcast as a device timeout.
	 */
	public void onMessageTimeout(int expectedMessage, int id, int tid) {
		Device device;		
		if (expectedMessage != 0) {
			// ids with bits above 16 set are device hashes, otherwise mesh device numbers
			if((id&0xFFFF0000) != 0x00000000) {
				device = getDeviceFromHash(id);
			}
			else {
				device = getDeviceFromDeviceNumber(id);
			}
			
			switch (expectedMessage) {
				case 102:{
					isDeviceConnectingInProgress = false;
					broadcastControllerStatusUpdate();
					broadcastDeviceStateUpdate(device, ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
				}
				break;

				default:
					broadcastDeviceTimeout(device, expectedMessage);
			}
		} 
	}
	
	public XmppProtocol getRemoteAccessInstance() {
		return xp;
	}
	
	/**
	 * Opens a throwaway GATT client and calls its refresh method, looked up by reflection. Any
	 * exception yields false, and the client is closed in all cases.
	 */
	public boolean refreshDeviceCache(BluetoothDevice bridge) {
		boolean refreshed = false;
		BluetoothGatt gatt = bridge.connectGatt(this, false, new BluetoothGattCallback() {
		});

		try {
			Method refreshMethod = gatt.getClass().getMethod("refresh");
		    
			if(refreshMethod != null) {
				refreshed = (Boolean)refreshMethod.invoke(gatt);
			}
		}
		catch(Exception e)
		{
		}
		finally {
			if(gatt != null)
				gatt.close();
		}
		
		return refreshed;
	}

	/**
	 * Counts appearance adverts since the watchdog last started; stopNewAppearenceTimer sets it to
	 * 10 so a pending check never sees 0.
	 */
	int newAppearenceCtr = 0;
	
	/**
	 * arg1 carries the state and arg2 is -1; obj is the UUID string.
	 */
	public void newDeviceDiscovered(String deviceId, int state) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_DEVICE_DISCOVERED, state, -1, deviceId);
				
			    if(msg != null)
				{
				    msg.replyTo = mMessenger;
				    if(to != null){
				    	to.send( msg);
				    }
				}
			}
			catch(Exception e)
			{
			}
		}
	}

	public void deviceStateChangeUpdate(String deviceId, int state) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_DEVICE_STATE_UPDATE, state, 0, deviceId);
				
			    if(msg != null)
				{
				    msg.replyTo = mMessenger;
				    if(to != null){
				    	to.send( msg);
				    }
				}
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * A null device is ignored. Clients get the given state, AutoCharge sees the device, and local
	 * devices are also announced to remote peers when XMPP is ready.
	 */
	private void broadcastDeviceStateUpdate(Device device, int state) {
		if(device != null) {
			String dName = device.getUUID();
			if(device.getName() != null)
				dName = device.getName();
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "broadcastDeviceStateUpdate", "DeviceName: " + dName + " state:" + device.getState() );		
			autoCharge.handleChargePointToggle(device);
			deviceStateChangeUpdate(device.getUUID(), state);
		
			if( xp != null && xp.isReady()) {
				if( device.getRemoteGateway() == null) { //Local Device
					xp.sendDeviceStateUpdate(state, device.getUUID());
				}
			}
		}
	}
	
	/**
	 * Sends the full in-memory device list to each client and an empty device and status list to
	 * each remote gateway when XMPP is ready.
	 */
	private void broadcastDeviceListEmpty() {
		for ( Messenger m: mClients)
			sendDeviceList(devices, BleService.MSG_DEVICE_LIST_TYPE_FULL, m);
		
		if( xp != null && xp.isReady()) {
			List<String> gateways = xp.getRemoteGateways();
			ArrayList<String> devs = new ArrayList<String>();
			ArrayList<Integer> stats = new ArrayList<Integer>();
			
			LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "broadcastDeviceListEmpty ", "sending devices " + devs + " status " + stats);
			if(gateways != null) {
				for( String gateway : gateways ) {
					xp.sendGetRemoteDevicesResponse(devs, stats, gateway);
				}
			}
		}
	}
	
	/**
	 * A device seen over local Bluetooth is matched by UUID. An existing device becomes
	 * DISCONNECTED (seen, not associated), is persisted and loses any remote-gateway tag. On its
	 * first sighting since being marked unknown it is announced as discovered; later it is
	 * broadcast only if its state changed. An unknown UUID becomes a new UNKNOWN device with an
	 * upper-case UUID.
	 */
	public void newUuid(UUID uuid, int uuidHash, int rssi, String name) {
		boolean existing = false;
		synchronized (devices) {
    		for(Device dev : devices) {
    			if (dev.getUUID() != null) {
	    			if(dev.getUUID().equalsIgnoreCase(uuid.toString()) ){
	    				dev.updated();
	    				int prev_state = dev.getState();
	    				dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
	    				setDeviceStateToDataSource(dev);
	    				
	    				if(!dev.isKnown()) {
	    					dev.setKnown(true);
	    					if(mClients.size()==0)
	    						LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Device Found", dev.getName() );
	    					else
	    						newDeviceDiscovered(dev.getUUID(), dev.getState());
	    				}
	    				else {
	    					if(prev_state != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() && mClients.size() != 0 )
	    						broadcastDeviceStateUpdate(dev, dev.getState());
	    				}
	    				if( dev.getRemoteGateway() != null) 
	    					dev.setRemoteGateway(null);
	    				existing = true;
	    				break;
	    			}
    			}
    		}
    		
    		if (!existing) {
    			Device info = new Device();
    			info.setUUID(uuid.toString().toUpperCase(Locale.ENGLISH));
    			info.setDeviceHash(uuidHash);
    			info.updated();
    			info.setName(name);
    			info.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
    			info.setKnown(true);
    			info.setRemoteGateway(null);
    			
    			if(mClients.size()==0) {
    				if (name == null) {
    					LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Device", "New Device Found");
    				}
    				else {
    					LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Device", name + " Found");
    				}
    			}
    			else
    				newDeviceDiscovered(info.getUUID(), info.getState());
    			
    			devices.add(info);
    		}
		}
	}
	
	/**
	 * Persists the state only when the data source returns a row with the same hash.
	 */
	private void setDeviceStateToDataSource(Device dev) {
		Device ds_device = dataSource.getDeviceByUUIdHash(dev.getDeviceHash());
		if(dev.getDeviceHash() == ds_device.getDeviceHash()) {
			ds_device.setState(dev.getState());
			dataSource.saveOrUpdate(ds_device);
		}
	}
	
	/**
	 * Counts the advert for the watchdog. An advertising device is not associated, so it loses its
	 * device id. If it was in any state but DISCONNECTED or UNKNOWN, the busy flag clears and it
	 * becomes DISCONNECTED when stored (and is saved), or UNKNOWN otherwise.
	 */
	public void newAppearance(int uuidHash, byte[] appearance, String shortName) {	
		newAppearenceCtr++;
		for(Device dev :  devices) {
			if( dev.getDeviceHash() == uuidHash ) {
				dev.updated();
				dev.setAssociated(false);
				dev.setDeviceId(0);
				
				if( dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() 
						&& dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) {
					isDeviceConnectingInProgress = false;
					broadcastControllerStatusUpdate();
					
					Device ds_device = dataSource.getDeviceByUUIdHash(dev.getDeviceHash());
					
					if(ds_device.getDeviceHash() == dev.getDeviceHash()) {
						dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()); 
						dataSource.saveOrUpdate(dev);
					}
					else {
						dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
					}
					
					broadcastDeviceStateUpdate(dev, dev.getState());
				}
				break;
			}
		}
	}
	
	/**
	 * Success gives the device its mesh id and CONNECTED unless it is already connected. Failure
	 * from any state but DISCONNECTED or UNKNOWN clears the id and sets DISCONNECTED for a stored
	 * device, UNKNOWN otherwise. Only an actual change is persisted and broadcast, and it clears
	 * the busy flag.
	 */
	public void deviceAssociated(boolean success, int deviceHash, int deviceId) {
		for(Device dev :  devices) {
			if(dev.getDeviceHash() == deviceHash) {
				boolean sendBroadcast=false;
				boolean addedDevice = false;
				
				Device ds_device = dataSource.getDeviceByUUIdHash(deviceHash);
				
				if(ds_device != null) {
					if(ds_device.getDeviceHash() == deviceHash){
						addedDevice = true;
					}
				}
									
				dev.setAssociated(success);
				
				if(success){
					if(dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()) {
						dev.setDeviceId(deviceId);
						dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
						sendBroadcast = true;
					}
				}
				else if(dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() 
						&& dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) {
					
					dev.setDeviceId(0);
					
					if(addedDevice) {
						dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
					}
					else {
						dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
					}
					
					sendBroadcast = true;
				}
				
				LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "deviceAssociated()", "hash: " + String.valueOf(dev.getDeviceHash()) + " sendBroadcast:" + String.valueOf(sendBroadcast) + " addedDevice: " + String.valueOf(addedDevice) + " deviceNumber: " + String.valueOf(dev.getDeviceId()));
				if(sendBroadcast) {
					
					if(addedDevice) {
						// Profile and rule are picked on other screens, which store them only, so
						// the stored ones are kept rather than this copy's older ones.
						dev.setProfileID(ds_device.getProfileID());
						dev.setRuleID(ds_device.getRuleID());
						dataSource.saveOrUpdate(dev);
					}
					
					isDeviceConnectingInProgress = false;
					broadcastControllerStatusUpdate();
					
					broadcastDeviceStateUpdate(dev, dev.getState()); 
				}
				break;
			}
		}
	}

	CruzeTimer newAppearenceTimer;
	TimerTask newAppearenceTimerTask;
	
	/**
	 * Runs only for a static gateway with local access while connected. After a CruzeTimer period
	 * of 60 with no appearance advert and no online device, it asks for a local Bluetooth reset.
	 * Otherwise it restarts itself with the counter back at 0.
	 */
	private void startNewAppearenceTimer()
	{
		if(preferences.isGatewayModeStatic(this) && preferences.isLocalAccessEnable(this) && BleService.isConnected)
		{
			newAppearenceCtr = 0;
			if(newAppearenceTimer != null){
				newAppearenceTimer.cancelCruzeTimer();
			}
			
			newAppearenceTimer = new CruzeTimer();
			newAppearenceTimerTask = new TimerTask() {	
				@Override
				public void run() {
					Device onlineDevice = getDeviceInOnlineState();
					if( newAppearenceCtr == 0 && BleService.isConnected && onlineDevice == null) // no device is online
						networkReset(BleService.MSG_RESET_TYPE_LOCAL);					
					else 
						startNewAppearenceTimer();
				}
			};
			newAppearenceTimer.startCruzeTimer(newAppearenceTimerTask, 60);
		}
	}
	
	/**
	 * Setting the counter to 10 keeps an already-queued check from seeing 0 and resetting
	 * Bluetooth.
	 */
	private void stopNewAppearenceTimer() {
		if(newAppearenceTimer != null)
			newAppearenceTimer.cancelCruzeTimer();
		newAppearenceTimer = null;
		newAppearenceTimerTask = null;
		newAppearenceCtr = 10;
	}
	
	/**
	 * Has a side effect: each non-OFFLINE device whose info is no longer valid and that is not
	 * CONNECTED is set OFFLINE, saved and broadcast. It returns the last device still counted
	 * online, or null.
	 */
	private Device getDeviceInOnlineState()
	{
		Device onLineDevice = null;
		for(Device dev :  devices) {
			if( dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber() ) {
				if(!dev.isInfoValid() && dev.getState() != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber()) //stale device that is not connected
				{
					dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
					Device ds_device = dataSource.getDeviceByUUIdHash(dev.getDeviceHash());
					if(ds_device.getDeviceHash() == dev.getDeviceHash()) {
						dataSource.saveOrUpdate(dev);
					}
					broadcastDeviceStateUpdate(dev, dev.getState());
				}
				else
					onLineDevice = dev;
			}
		}
		return onLineDevice;
	}
	
	/**
	 * All devices tagged with this gateway go OFFLINE first, then each reported id is re-applied
	 * through newUuid, so devices the gateway no longer lists stay offline. With an empty report,
	 * one update for the last device is sent. status must have an entry for each id.
	 */
	public void newRemoteGatewayDevices(String user, List<String> deviceIds, List<Integer> status) {
		int count = deviceIds.size();
		Device lastDev=null;
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "BleService: newRemoteGatewayDevices: ", "devices " + devices);
		for(Device dev :  devices) 
			if(dev.getRemoteGateway() != null && dev.getRemoteGateway().equals(user)) { //set all devices of this user offline
				dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
				lastDev = dev;
			}
		
		if ( count == 0 && lastDev != null) {
			deviceStateChangeUpdate(lastDev.getUUID(), lastDev.getState());
		}
		else
			for(int i = 0; i < count; i++) {
				newUuid(deviceIds.get(i), user, status.get(i));
			}
	}
	
	/**
	 * Remote report for one device. An unseen id becomes a new device tagged with the gateway,
	 * with a reported DISCONNECTED recorded as UNKNOWN. For an existing device, && binds before
	 * ||. A saved device reported UNKNOWN becomes DISCONNECTED; a saved device, or any report
	 * other than DISCONNECTED, takes the reported state; an unsaved device reported DISCONNECTED
	 * becomes UNKNOWN.
	 */
	public void newUuid(String devId, String user, int state) {
		boolean associated = true;
		synchronized (devices) {
			Device dev = getDeviceFromDeviceId(devId);
			
			if(dev == null) {
				Device info = new Device();
				info.setUUID(devId);
				UUID devUUID = UUID.fromString(devId);
				int devHash = MeshService.getDeviceHashFromUuid(devUUID);
				info.setDeviceHash(devHash);
				info.setRemoteGateway(user);
				if(state == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber())
					info.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
				else
					info.setState(state);
				info.setKnown(true);
				
				if(mClients.size()==0)
					LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Device", "New Device Found");
				
				devices.add(info);		
				newDeviceDiscovered(devId, info.getState());
			}
			else {
				List<Device> savedDevs = getSavedDevices();
				
				dev.setAssociated(state == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber() ?  associated : !associated);
				
				if(savedDevs != null && savedDevs.contains(dev) && state == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) {
					dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
				}
				else if (savedDevs!= null && savedDevs.contains(dev) || state != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()) {
					if(dev.getState() != state)
						dev.setState(state);
				}
				else {
					dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
				}
				
				if(!dev.isKnown()) {
					dev.setKnown(true);
					if(mClients.size()==0)
						LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Device", dev.getName() + " Found");
				}
				
				Device ds_device = dataSource.getDeviceByUUIdHash(dev.getDeviceHash());
				if(ds_device.getDeviceHash() == dev.getDeviceHash()) {
					dataSource.saveOrUpdate(dev);
				}

				// The gateway tag is added only to a device with no tag whose local info is not
				// valid, so a device still fresh from local Bluetooth keeps local routing.
				if(dev.getRemoteGateway() == null && dev.isInfoValid() != true) //attach the remote gateway only to a device whose information is not valid
					dev.setRemoteGateway(user);

				broadcastDeviceStateUpdate(dev, dev.getState());
			}
		}
	}
	
	/**
	 * Same state mapping as the remote newUuid. Leaving CONNECTING clears the busy flag. The
	 * broadcast carries the state as received, while the mapped state is what gets persisted.
	 */
	public void deviceStateUpdate(String deviceId, int state) {
		for(Device device : devices) {
			if(device.getUUID().equals(deviceId)) {
				List<Device> savedDevs = getSavedDevices();
				if(savedDevs != null && savedDevs.contains(device) && state == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) {
					device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
				}
				else if (savedDevs!= null && savedDevs.contains(device) || state != ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()) {
					if(device.getState() != state) {
						if (device.getState() == ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING.getNumber()) {
							isDeviceConnectingInProgress = false;
							broadcastControllerStatusUpdate();
						}
						device.setState(state);
					}
				}
				else {
					device.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
				}
				broadcastDeviceStateUpdate(device, state);
				
				Device ds_device = dataSource.getDeviceByUUIdHash(device.getDeviceHash());
				if(ds_device.getDeviceHash() == device.getDeviceHash()) {
					dataSource.saveOrUpdate(device);
				}
				break;
			}
		}
	}

	/**
	 * Zeroing the counter first makes the following resetBluetooth do an adapter reset instead of
	 * a process restart.
	 */
	public void handleRemoteGatewayLocalNetworkResetEvent() {
		if(preferences.isGatewayModeStatic(this) && !isInReset) {
			isBleResetCount = 0;
			resetBluetooth();
		}
	}

	/**
	 * Ignored when no client is bound. A device-timeout event is forwarded to each client for a
	 * known device; a gateway-state event makes XMPP re-request that gateway's device list.
	 */
	public void handleRemoteGatewayBroadcastEvent(String user, String bcode, String deviceId, int value) {
		if(mClients.size() != 0) {
			if(bcode.equalsIgnoreCase("iLyfDeviceTimeout")) {
				Device device = getDeviceFromDeviceId(deviceId);
				if(device != null) {
					for(Messenger to : mClients) {
						sendDeviceTimeoutToApp(to, device, value);
					}
				}
			}
			else if(bcode.equalsIgnoreCase("iLyfRemoteGatewayState")) {
				xp.sendGetRemoteDevicesCommandToUser(user);
			}
		}
	}
	
	/**
	 * A device number with the upper 16 bits clear is a local mesh id: continuous scanning stops
	 * and the id is mapped to its hash, dropping the reply if unknown. A larger value is already a
	 * hash from a remote reply. The reply goes to the Messenger stored for that hash.
	 */
	public void descriptorDataReceived(int deviceNumber, Device desc)
	{		
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else 
				return;
		}
		
		try
        {
            Message msg = Message.obtain( null, MSG_DEVICE_DESC_UPDATE, deviceHash, 0, desc);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
          
    }
	public void identifyDataReceived(int deviceNumber, int userAccessStatus, List<ProtocolComponentSetting> pcss)
	{
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else
				return;
		}

		try
        {
        	Message msg = Message.obtain( null, MSG_IDENTIFY_UPDATE, deviceHash, userAccessStatus, pcss);
      
            if(msg != null)
            {
            	autoCharge.handleChargePointToggle(getDeviceFromDeviceNumber(deviceNumber), msg);
            	msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
    }
	
	public void deviceAccessListRecived(int deviceNumber, List<Integer> inpAccessList)
	{
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			// Also switches off continuous scanning directly on the mesh service, in addition to
			// the service's own setter.
			if(meshService != null) {
				meshService.setContinuousLeScanEnabled(false);
			}
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else
				return;
		}

		try
        {
        	Message msg = Message.obtain( null, MSG_DEVICE_ACCESS_LIST_UPDATE, deviceHash, 0, inpAccessList);
            if(msg != null)
            {
                msg.replyTo = mMessenger;
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
    }
	
	public void deviceSettingReceived(int deviceNumber, List<ProtocolSetting> settings)
	{
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else
				return;
		}
		try
        {
            Message msg = Message.obtain( null, MSG_DEVICE_SETTING_LIST_UPDATE, deviceHash, 0, settings);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
    }
	
	public void ruleRespReceived(int deviceNumber, byte[] respData)
	{
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else
				return;
		}
		try
        {
            Message msg = Message.obtain( null, MSG_RULE_UPDATE, deviceHash, 0, respData);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
    }

	public void usageRespReceived(int deviceNumber, List<UsageRecord> records) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "[Service] Usage Records Update ", "Record# " + String.valueOf(records.size()) );
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else
				return;
		}
		try
        {
            Message msg = Message.obtain( null, MSG_USAGE_UPDATE, deviceHash, 0, records);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
    }

	/**
	 * status is 1 on success and 0 otherwise; AutoCharge sees the message before it goes to the
	 * client stored for the device hash.
	 */
	public void frameBitMapReceived(int deviceNumber, String code, boolean isSuccess)
	{
		int status = 0x00;
		
		if(isSuccess)
			status =0x01;
		
		int deviceHash = deviceNumber;
		if((deviceNumber&0xFFFF0000) == 0x00000000) { // local device request with device id
			setContinuousLeScanEnabled(false);
			Device dev = getDeviceFromDeviceNumber(deviceNumber);
			if(dev != null)
				deviceHash = dev.getDeviceHash();
			else
				return;
		}
		try
        {
            Message msg = Message.obtain( null, MSG_FRAME_BIT_MAP_UPDATE, deviceHash, status, code);
            if(msg != null)
            {
            	autoCharge.handleChargePointToggle(getDeviceFromDeviceNumber(deviceNumber), msg);
            	msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
    }

	/**
	 * Uses the device id as the reply key when its upper 16 bits are set, otherwise the device
	 * hash, matching how requests were stored in iLyfMsgQ.
	 */
	public void deviceProtocolCommandTimeout(Device device) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "deviceProtocolCommandTimeout", "Device: " + device.getName());
		int deviceHash = device.getDeviceId();
		if((device.getDeviceId()&0xFFFF0000) == 0x00000000) { // local device request with device id
			deviceHash = device.getDeviceHash();
		}
		try
        {
            Message msg = Message.obtain( null, MSG_PROTOCOL_COMMAND_TIMEOUT, deviceHash, 0);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                Messenger to = iLyfMsgQ.get(deviceHash);
                if(to != null){
                	to.send( msg);
                }
            }
        }
        catch(Exception e)
        {
        }
	}
    
    private void sendDeviceList(List<Device> devices,int type, Messenger to) {
    	try
    	{
    		Message msg = Message.obtain( null, MSG_DEVICE_LIST_UPDATE, type, 0, devices);
    		if(msg != null)
    		{          
    			msg.replyTo = mMessenger;                   
    			to.send( msg);            
    		}
    	}
    	
    	catch(Exception e)
    	{
    	}
    }
    
	/**
	 * A missing cache is sent as an empty list; arg1 carries the list size.
	 */
	private void sendCachedBridges(Messenger to) {
		List<BridgeParams> tbridges = preferences.getBluetoothDevices(this);
		if(tbridges == null)
			tbridges = new ArrayList<BridgeParams>();
		try
        {
            Message msg = Message.obtain(null, MSG_CACHED_BRIDGE_LIST_UPDATE, tbridges.size(), 0,  tbridges);
            if(msg != null)
            {                      
                msg.replyTo = mMessenger;                    
                to.send( msg);                    
            }
        }
        
        catch(Exception e)
        {
        }
	}
	
	/**
	 * A missing use list is created empty and saved. Otherwise each stored bridge is swapped for a
	 * BluetoothDevice from the current adapter with the same address.
	 */
	private void sendBridgesUseList(Messenger to) {
		List<BridgeParams> tbridges = preferences.getBluetoothUseList(this);

		if(tbridges == null) {
			tbridges = new ArrayList<BridgeParams>();
			preferences.setBluetoothUseList(this, tbridges);
		}
		else {
			for(BridgeParams p : tbridges) {
				BluetoothDevice rDevice = bluetoothAdapter.getRemoteDevice(p.bridge.getAddress());
				if(rDevice != null) {
					p.bridge = rDevice;
				}
			}
		}
		
		try
        {
            Message msg = Message.obtain(null, MSG_CACHED_BRIDGE_USE_LIST_UPDATE, tbridges.size(), 0,  tbridges);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                to.send( msg);                    
            }
        }
        
        catch(Exception e)
        {
        }
	}

	/**
	 * arg1 is 1 when the adapter is enabled and STATE_ON, arg2 is 1 when Wi-Fi or mobile data is
	 * connected; both are sent to each client.
	 */
	private void sendTransportState()
	{
		int bleState = 0;
		int networkState = 0;
		
		if ( bluetoothAdapter != null) {
			if ( bluetoothAdapter.isEnabled() && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON ) {
				bleState = 1;
			}
		}

		if ( networkChangeReceiver != null && ( networkChangeReceiver.isMobileDataConneted(this) || networkChangeReceiver.isWifiConnected(this) ) ) {
			networkState = 1;
		}
			
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_TRANSPORT_STATE_UPDATE, bleState, networkState);
			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;                    
			        to.send( msg);                    
			    }
			}
	        catch(Exception e)
	        {
	        }
		}
	}
	
	/**
	 * The lists count as unchanged when sizes match and every new address is in the saved list.
	 * Saved [A,B] with new [B,A] is unchanged; new [A,C] is changed; new [A,A] also passes as
	 * unchanged. A change is saved. Then an empty list disables local access, and otherwise an
	 * unconnected service restarts it.
	 */
	private void setBridgesUseList(List<BridgeParams> tbridges)
	{
		List<BridgeParams> savedBridges = preferences.getBluetoothUseList(this);
		boolean paramChanged = false;
		if(savedBridges == null) {
			savedBridges = new ArrayList<BridgeParams>();
			preferences.setBluetoothUseList(this, savedBridges);
		}
		if(tbridges == null)
			tbridges = new ArrayList<BridgeParams>();
		
		if( savedBridges.size() == tbridges.size()) {
			boolean isPrevioslySaved;
			for(BridgeParams sp: tbridges) {
				isPrevioslySaved = false;
				for( BridgeParams p : savedBridges) {
					if( p.bridge.getAddress().equalsIgnoreCase(sp.bridge.getAddress())) {
						isPrevioslySaved = true;
						break;
					}
				}
				if(!isPrevioslySaved) {
					paramChanged = true;
					break;
				}
			}
		}
		else
			paramChanged = true;
		
		if(paramChanged || ( !BleService.isConnected 
				&& (prevConnectedBridges == null || prevConnectedBridges.size() == 0 ))) {
			if(paramChanged)
				preferences.setBluetoothUseList(this, tbridges);
			if(tbridges.size()==0)
				localDeviceEnable(false);
			else
				if(!BleService.isConnected) {
					localDeviceEnable(false);
					localDeviceEnable(true);
				}
		}
	}
	
	/**
	 * Enabling does nothing without XMPP or an active network; it stops the IP watchdog and
	 * registers XMPP with the protocol layer before connecting. Disabling only disconnects XMPP.
	 */
	public void remoteDeviceEnable(boolean en){
		if(en)
		{
			if(xp != null && BleService.isNetworkActive ) {
				if(networkChangeReceiver != null )
					networkChangeReceiver.stopIPNetworkTimer();
				DeviceInfoProtocolImpl.INSTANCE.setRemoteAccessInstance(xp);
				xp.xmppConnect(preferences.getRemoteAccessUserId(BleService.this)+ "@gmail.com", preferences.getRemoteAccessUserPassword(BleService.this));
			}
		}
		else
		{
			if ( xp != null )
			{
				xp.xmppDisconnect();
			}
		}
	}
	
	/**
	 * Enabling runs in order: location, direct-connect candidates, adapter and scan, connect, then
	 * client notice. Disabling clears device state, stops scanning and discovery, detaches the
	 * mesh handler and drops its queued messages so no late reply is handled.
	 */
	public void localDeviceEnable(boolean en) {		
		if(en) {
			
			if(locationReader == null) {
				locationReader = new LocationReader(this);
			}
			
			locationReader.startLocationUpdates();
			
			initDirectConnectParams();
			connectBluetooth();
			connect();
			updateDeviceNetworkState();
		}
		else {
			if(locationReader != null) {
				locationReader.stopLocationUpdates();
				locationReader = null;
			}
			
			setAllDevicesOfflineIfNotConnected();
			broadcastDeviceListEmpty();
			
			stopLEScan();
			broadcastGatewayStatusUpdate(false);
			isConnected=false;
			discoverDevices(isConnected);

			if ( meshService != null) {
				meshService.setHandler(null);
			}
			
			if ( meshHandler != null ) {
				meshHandler.removeCallbacksAndMessages(null);
			}
		}
	}
	
	public void sendDeviceTimeoutToApp(Messenger to, Device device, int value) {
		try
		{
		    Message msg = Message.obtain( null, MSG_DEVICE_MESSAGE_TIMEOUT, device.getDeviceHash(), value, device);

		    if(msg != null)
		    {
		        msg.replyTo = mMessenger;   
	            to.send( msg);
		    }
		}
		catch(Exception e)
		{
		}	
	}
	
	/**
	 * With no client bound, the error is only logged; with clients, a known device's timeout goes
	 * to each of them. Remote peers are told when XMPP is ready.
	 */
	public void broadcastDeviceTimeout(Device device, int value) {
	
		if ( mClients.size() == 0 ) {
			String deviceName = "";
			if ( device != null )
				deviceName = " " + device.getName();
			LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Bluetooth", "Bluetooth Device Error: Error sending frame to " + deviceName );
		}
		else if ( device != null ) {
			for(Messenger to : mClients) {
				sendDeviceTimeoutToApp(to, device, value);	
			}
		}

		if( xp != null && xp.isReady()) {
			String deviceId = "";
			if(device != null)
				deviceId = " " + device.getUUID();
			xp.broadcastRemoteBluetoothEvent("iLyfRemoteDeviceTimeout", deviceId, value);
		}
	}
	
	public void sendServiceStateToApp(int value) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_SERVICE_STATE_UPDATE, value, 0);

			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;
		            to.send( msg);
			    }
			}
			catch(Exception e)
			{
			}
		}
	}
	
	/**
	 * arg1 is 0 for local records and 1 for records fetched from a remote gateway.
	 */
	public void sendLogRecordAvailableEventToApp(boolean isLocal) {
		int lOrR = 0;
		if(isLocal == false) { //Remote
			lOrR = 1;
		}
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_NEW_LOG_RECORD_AVAILABLE_UPDATE, lOrR, 0);

			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;
		            to.send( msg);
			    }
			}
			catch(Exception e)
			{
			}
		}
	}

	private void broadcastControllerStatusUpdate() {
		for(Messenger to : mClients){ 
			sendControllerStatusUpdate(to);
		}
	}
	
	/**
	 * BUSY while an association is in progress, OK otherwise.
	 */
	private void sendControllerStatusUpdate(Messenger to)
	{
		int status = MSG_CONROLLER_STATUS_OK;
		
		if(isDeviceConnectingInProgress){
			status = MSG_CONROLLER_STATUS_BUSY;
		}
        
		try
		{
		    Message msg = Message.obtain( null, MSG_CONTROLLER_STATUS_UPDATE, status, 0);

		    if(msg != null)
		    {
		        msg.replyTo = mMessenger;                    
		        to.send( msg);
		    }
		}
		catch(Exception e)
		{
		}	
	}
	
	/**
	 * Each device loses its known flag and becomes CONNECTED if associated, OFFLINE otherwise;
	 * stored rows with the same hash get the same values.
	 */
	private void setAllDevicesOfflineIfNotConnected() {
		synchronized (devices) {
			for(Device d : devices) {
				Device ds_device = dataSource.getDeviceByUUIdHash(d.getDeviceHash());
				d.setKnown(false);
				if(d.isAssociated())
					d.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
				else
					d.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
				
				if(d.getDeviceHash() == ds_device.getDeviceHash()) {
					LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "BleService: ", "setAllDevicesOfflineIfNotConnected: device " + ds_device.getName());
					ds_device.setKnown(false);
					ds_device.setState(d.getState());
					dataSource.saveOrUpdate(ds_device);
				}
			}
		}
	}
	
	/**
	 * One name per entry in connectedGateways: the system's GATT device name if present, else the
	 * name stored by address, else a placeholder; so its size equals connectedGateways.size().
	 */
	private List<String> getBLEBridgeNames() {
		List<String> gateways = new ArrayList<String>();
		BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		List<BluetoothDevice> sysBridges = bluetoothManager.getConnectedDevices(BluetoothGatt.GATT);

		if ( connectedGateways != null ) {
			for(String s : connectedGateways) {
				BluetoothDevice connectedBridge = getBluetoothDeviceFromAddress(s, sysBridges);
				if(connectedBridge != null && connectedBridge.getName() != null)
					gateways.add(connectedBridge.getName());
				else {
					String bname = preferences.getBluetoothNameFromAddress(this, s);
					if(bname == null || bname.length() == 0) {
						bname = "Unknown  ";
					}
					
					gateways.add(bname);
				}
			}
		}
		
		return gateways;
	}
	
	/**
	 * Local bridge names come first, then remote gateway names. arg1 counts local entries and arg2
	 * the rest: two bridges and one remote gateway give arg1 2 and arg2 1.
	 */
	private void sendBridgeAddress(Messenger to) {
		int cgCount = 0;
		List<String> gateways = new ArrayList<String>();
		if ( connectedGateways != null ) {
			gateways = getBLEBridgeNames();
			
			cgCount = connectedGateways.size();
		}
		if( xp != null && xp.isReady()) {
			List<String> remoteGateways = xp.getRemoteGatewayDisplayNames();
			if(remoteGateways != null)
		    	 gateways.addAll(remoteGateways);
		}
		
		try
        {
            Message msg = Message.obtain( null, MSG_CONNECTED_BRIDGE_LIST_UPDATE, cgCount, (gateways.size() - cgCount), gateways);
            if(msg != null)
            {
                msg.replyTo = mMessenger;                    
                to.send( msg);
            }
        }
        
        catch(Exception e)
        {
        }
	}

	public void WifiCellularNetworkReset() {
		if(networkChangeReceiver != null)
			networkChangeReceiver.networkReset(BleService.this);
	}
	
	/**
	 * Only the first client is asked. With no client, a static gateway resets itself directly;
	 * otherwise the request is dropped.
	 */
	public void askNetworkReset(int type) {
		if(mClients.size() > 0) {
			Messenger to = mClients.get(0);
			try
			{
				Message msg = Message.obtain( null, MSG_REQUEST_NETWORK_RESET, type, 0);
				if(msg != null)
				{
					msg.replyTo = mMessenger;    
					to.send(msg);
				}
			}
			catch(Exception e)
			{
			}
		}
		else if (preferences.isGatewayModeStatic(this)) {
			networkReset(type);
		}
	}
	
	private boolean updateDeviceNetworkState() {
		
		if ( mClients.size() != 0 ) {
			for(Messenger to : mClients){ 
				sendBridgeAddress(to);
			}
		}
		
		// If the clients have not been informed, return false.
		return(mClients.size() != 0);
	}
	
	/**
	 * With no client to tell, the combined local and remote state is logged. With XMPP ready, the
	 * IP watchdog stops and peers get the local bridge count. With XMPP not ready, a call from the
	 * network side starts the watchdog.
	 */
	public void broadcastGatewayStatusUpdate(boolean isFromIPNetwork) {
		//Update Connected gateways to applications
		if(!updateDeviceNetworkState()) {
			int xSize=0;
			if( xp!=null && xp.isReady() ) {
				List<String> remoteGateways = xp.getRemoteGateways();
				if(remoteGateways != null)
					xSize = remoteGateways.size();
			}

			if(connectedGateways == null || connectedGateways.size() == 0) {
				if(xSize == 0)
					LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "Local & Remote Network disconnected"  );
				else
					LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "Remote Network connected"  );
			}
			else if(xSize == 0)
				LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "Local Network connected"  );
			else
				LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "Local & Remote Network connected"  );
		}
		
		if( xp!= null) {
			if( xp.isReady() ) {
				if(networkChangeReceiver != null )
					networkChangeReceiver.stopIPNetworkTimer();
				
				int count = 0;
				if(connectedGateways != null)
					count = connectedGateways.size();
				xp.broadcastRemoteBluetoothEvent("iLyfRemoteGatewayState", "", count);
			}
			else if( networkChangeReceiver != null && isFromIPNetwork)
				networkChangeReceiver.startIPNetworkTimer();
		}
	}

	public void sendLiveFeedControlToNetwork(int control){
		if(xp != null)
			xp.sendLiveFeedControl(control);
	}
	
	public void sendLiveFeedUpdateToNetwork(byte[] jpeg, boolean isComplete, int orientation){
		if(xp != null) {
			xp.sendLiveFeedBytes(jpeg, isComplete, orientation);
		}
	}
	
	/**
	 * Below 35 logs low battery, 100 or more logs full battery; either way the values reach
	 * clients.
	 */
	public void remoteAutoChargeUpdate(Integer status, Integer value) {		 
		if(value < 35) {
			LogInterface.createLogRecord(xp.service.get(), TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Remote Server Status", "Battery Running Low on Remote Server, Unable to start auto charging"  );
		}
		else if(value >= 100) {
			LogInterface.createLogRecord(xp.service.get(), TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Evberen Remote Server Status", "Battery Full on Remote Server, Unable to stop autocharging"  );
		}
		
		sendRemoteBatteryStatusToClients(status, value);
	}
	
	/**
	 * The gateway's display name, preferring the stored user name for uid, is appended to the end
	 * of the bridges list before it goes to clients.
	 */
	public void recievedRemoteGatewayInfo(int uid, String name, List<String> bridges, int level) {
		User user = dataSource.getUserById(uid);
		if(user != null) {
			if(user.getUserName() != null) {
				name = user.getUserName();
			}
		}
		bridges.add((user != null && user.getUserName() != null ) ? user.getUserName() : name);
		sendRemoteGatewayInfoToApp(uid, level, bridges);
	}
	
	private void sendRemoteBatteryStatusToClients(Integer status, Integer value) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_REMOTE_AUTO_CHARGE_STATUS, status.intValue(), value.intValue());
			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;                    
			        to.send( msg);                    
			    }
			}
	        catch(Exception e)
	        {
	        }
		}
	}
	
	public void sendRemoteGatewayInfoToApp(int uid, int level, List<String> bridges) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_REMOTE_GATEWAY_INFO_UPDATE, uid, level, bridges);
			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;                    
			        to.send( msg);                    
			    }
			}
	        catch(Exception e)
	        {
	        }
		}
	}

	public void sendRemoteGatewaySlideRunnerParamsToApp(int uid, GatewaySlideRunnerParams gatewaySlideRunnerParams) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS_UPDATE, uid, 0, gatewaySlideRunnerParams);
			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;                    
			        to.send( msg);                    
			    }
			}
	        catch(Exception e) {
	        }
		}
	}
	
	public void sendRemoteGatewaySlideRunnerImageToApp(byte[] jpeg) {
		for(Messenger to : mClients){ 
			try
			{
			    Message msg = Message.obtain( null, MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE_UPDATE, 0, 0, jpeg);
			    if(msg != null)
			    {
			        msg.replyTo = mMessenger;                    
			        to.send( msg);                    
			    }
			}
	        catch(Exception e) {
	        }
		}
	}
	
	public void receivedLiveFeedCapabilityResponseFromNetwork(int resp) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "[Service] LiveFeed Records Contol Response Update ", " Live Feed Not Supported " );
		for(Messenger to : mClients){ 
			try
	        {
	        	Message msg = Message.obtain( null, MSG_LIVE_FEED_CAPABILITY_UPDATE, resp, 0);
	        	if(msg != null)
	            {
	                msg.replyTo = mMessenger;                    
	                to.send( msg);                    
	            }
	        }
	        catch(Exception e)
	        {
	        }
		}
	}

	public void receivedLiveFeedControlFromNetwork(int control) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "[Service] LiveFeed Records Contol Update ", (control == 1 ? "Start Live Feed" : "Stop Live Feed"));
		for(Messenger to : mClients){ 
			try
	        {
	        	Message msg = Message.obtain( null, MSG_LIVE_FEED_CONTROL_UPDATE, control, 0);
	        	if(msg != null)
	            {
	                msg.replyTo = mMessenger;                    
	                to.send( msg);                    
	            }
	        }
	        catch(Exception e)
	        {
	        }
		}
	}

	public void receivedLiveFeedBytesFromNetwork(byte[] jpeg, boolean isComplete, int orientation) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "[Service] LiveFeed Records Update ", "Record# " + String.valueOf(jpeg.length) );
		for(Messenger to : mClients){ 
			try
	        {
	        	Message msg = Message.obtain( null, MSG_LIVE_FEED_BYTES_UPDATE, (isComplete ? 1 : 0), orientation, jpeg);
	        	if(msg != null)
	            {
	                msg.replyTo = mMessenger;                    
	                to.send( msg);                    
	            }
	        }
	        catch(Exception e)
	        {
	        }
		}
	}

	public String getDeviceRemoteGatewayFromHash(Integer deviceHash) {
		String gateway = null;
		Device device = getDeviceFromHash(deviceHash);
		if(device != null) {
			gateway = device.getRemoteGateway(); 
		}
		return gateway;
	}
	
	/**
	 * On first lookup of a device with no components, they are loaded from the data source and
	 * cached on the Device.
	 */
	public Device getDeviceFromHash(int deviceHash) {
		Device dev = null;
		for(Device device : devices)
		{
			if(device.getDeviceHash() == deviceHash)
			{
				dev = device;
				
				if(device.getDeviceComponents() == null || device.getDeviceComponents().size() == 0) {
					device.setDeviceComponents(dataSource.getComponentsByDeviceId(deviceHash));
				}
				break;
			}
		}
		return dev;
	}

	public void setStateOfflineForRemoteDevices() {
		for(Device dev :  devices) {
			if(dev.getRemoteGateway() != null ) {
				LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "BleService:", "setStateOfflineForRemoteDevices: device " + dev.getName());
				dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
			}
		}
	}
	
	public void setStateOfflineForRemoteDevicesForGateway(String gateway) {
		LogInterface.createLogRecord(this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG.getNumber(), "BleService: setStateOfflineForRemoteDevicesForGateway: ", "devices " + devices);
		for(Device dev :  devices) {
			if(dev.getRemoteGateway() != null && dev.getRemoteGateway().equals(gateway)) {
				dev.setState(ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber());
			}
		}
	}
	
	/**
	 * Returns the first device with that mesh id; devices that are not associated all carry id 0,
	 * so a lookup of 0 matches whichever comes first.
	 */
	public Device getDeviceFromDeviceNumber(int deviceNumber) {
		Device dev = null;
		for(Device device : devices) {
			if(device.getDeviceId() == deviceNumber) {
				dev = device;
				break;
			}
		}
		return dev;
	}
	
	/**
	 * Case-insensitive UUID match; devices without a UUID are skipped.
	 */
	public Device getDeviceFromDeviceId(String deviceId) {
		Device dev = null;
		
		for(Device device : devices) {
			String uuidString = device.getUUID();
			if(uuidString != null && uuidString.equalsIgnoreCase(deviceId)) {
				dev = device;
				break;
			}
		}
		return dev;
	}
	
	/**
	 * Name defaults to Build.DEVICE unless the current user has a stored name; a battery level of
	 * 0 or less from AutoCharge falls back to the OS reading.
	 */
	public void handleGetRemoteGatewayInfo() {
		String name = Build.DEVICE;
		User user = dataSource.getUserById(ActivityDashboard.currentUserId);
		if(user != null) {
			name = user.getUserName();
		}
		List<String> bridges = getBLEBridgeNames();
		int level = autoCharge.getBatteryLevel();
		if(level <= 0) {
			level = getBatteryPercentFromOS();
		}		
		if(xp != null)
			xp.sendRemoteGatewayInfo(name, bridges, level);
	}
	
	/**
	 * Reads the sticky battery broadcast and scales it: level 45 with scale 50 gives 4500 / 50 =
	 * 90; a missing level gives 0.
	 */
	@SuppressWarnings("deprecation")
	public int getBatteryPercentFromOS() {
		Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batteryLevel = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int batteryScale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
		
		if(batteryLevel == -1) {
			batteryLevel = 0;
		}
		else {
			batteryLevel *= 100;
			batteryLevel /= batteryScale;
		} 
	
		return batteryLevel;
	}
	
    public void setContinuousLeScanEnabled(boolean en) {
		if (meshService != null)
		{
			meshService.setContinuousLeScanEnabled(en);
		}
    }

	/**
	 * Existing records for gid are cleared, then the new ones are written in reverse: [a,b,c] is
	 * written c, b, a.
	 */
	public void upGatewayLogRecords(List<LogRecord> logRecords, int gid) {
		LogInterface.clearLogRecords(BleService.this, gid);
		List<LogRecord> revserseOrderRecords = new ArrayList<LogRecord>();
		for(LogRecord r: logRecords)
			revserseOrderRecords.add(0, r);
		for(LogRecord rec: revserseOrderRecords) {
			LogInterface.createLogRecord(BleService.this, rec);
		}
		sendLogRecordAvailableEventToApp(false); //Remote Record Available Event
	}
	
	/**
	 * File.getName keeps only the last path part, so "a/b/c.jpg" is saved as "c.jpg"; empty, "."
	 * and ".." names are not written, but clients get the image either way.
	 */
	public void slideRunnerImageRecieved(String name, byte[] file) {
		String fileName = name;
		if(name != null) {
			fileName = new File(name).getName();
		}
		if(fileName == null || !(fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))) {
			CommonUtils.wtiteFileToFolder("EvberenSlideRunner", fileName, file);
		}
		sendRemoteGatewaySlideRunnerImageToApp(file);
	}

	/**
	 * Tracks connectivity changes. In static mode with remote access it also runs a watchdog that
	 * escalates Wi-Fi/cellular resets into a process restart.
	 */
	public class NetworkChangeReceiver extends BroadcastReceiver {
		CruzeTimer IPNetworkTimer;
		TimerTask IPNetworkTimerTask;
		/**
		 * Not reset when the watchdog is restarted by networkReset, only in stopIPNetworkTimer.
		 * Firings 1 to 3 ask for a network reset; the fourth asks for a service restart and zeroes
		 * it.
		 */
		int IPNetworkResetCtr = 0;
		boolean isIPNetworkInitialised = false;

		/**
		 * A static gateway created with no Wi-Fi or mobile data starts a network reset at once.
		 */
		public NetworkChangeReceiver() {
			if(preferences.isGatewayModeStatic(BleService.this) && !isWifiConnected(BleService.this) && !isMobileDataConneted(BleService.this)) {
				networkReset(BleService.this);
			}
		}

		/**
		 * Runs only for a static gateway with remote access; replaces any running watchdog,
		 * keeping IPNetworkResetCtr.
		 */
		private void startIPNetworkTimer() {
			if(preferences.isGatewayModeStatic(BleService.this) && preferences.isRemoteAccessEnable(BleService.this)) {
				if(IPNetworkTimer != null)
					IPNetworkTimer.cancelCruzeTimer();
				
				IPNetworkTimer = new CruzeTimer();
				IPNetworkTimerTask = new TimerTask() {
					@Override
					public void run() {
						if(IPNetworkResetCtr < 3) { //Reset Wifi/Cellular data
							IPNetworkResetCtr++;
							askNetworkReset(MSG_RESET_TYPE_REMOTE);
						}
						else { //Restart the service
							IPNetworkResetCtr = 0;
							askNetworkReset(MSG_RESET_TYPE_SERVICE);
						}
					}
				};
				IPNetworkTimer.startCruzeTimer(IPNetworkTimerTask, 60);
			}
		}

		/**
		 * Called once XMPP is ready or remote access is re-enabled; clears the escalation count.
		 */
		private void stopIPNetworkTimer() {
			if(IPNetworkTimer != null)
				IPNetworkTimer.cancelCruzeTimer();
			IPNetworkTimer = null;
			IPNetworkTimerTask = null;
			IPNetworkResetCtr = 0;
		}

		@Override
		public void onReceive(final Context context, Intent intent) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			boolean l_isNetworkActive = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
			
			// Acts only when connectivity actually flips, or on the first event after creation.
			if(l_isNetworkActive != BleService.isNetworkActive || !isIPNetworkInitialised) {
				BleService.isNetworkActive = l_isNetworkActive;
				isIPNetworkInitialised = true;
				
				if(!BleService.isInIPNetworkReset)
					sendTransportState();
				
				if(BleService.isNetworkActive)
					BleService.isInIPNetworkReset = false;
				
				// With a client or in static mode: a network coming up reconnects XMPP. A network
				// going down makes a static gateway switch its radios back on, and in all cases
				// tells XMPP and asks clients to enable networking.
				if(mClients.size() > 0 || preferences.isGatewayModeStatic(BleService.this)) {
					if(BleService.isNetworkActive) {
						if(xp != null && preferences.isRemoteAccessEnable(BleService.this)) {
							if(mClients.size() == 0)
								LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "[ON] Searching for Evberen Remote Network");
							xp.xmppConnect(preferences.getRemoteAccessUserId(BleService.this) + "@gmail.com", preferences.getRemoteAccessUserPassword(BleService.this));
						}
					}
					else {
						if(preferences.isGatewayModeStatic(BleService.this)) {
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "[OFF] Turning ON Wifi/Cellular Data for connecting to Evberen Remote Network");
									if(isSimSupport(context))
										enableMobileData(context, true);
									enableWifiData(context, true);
								}
							});
						}
						else if(mClients.size() == 0) {
							LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(), "Evberen Network Status", "[OFF] Turn on Wifi/Cellular Data for connecting to Evberen Remote Network");
						}
						
						if(xp != null)
							xp.networkNotFound();
						onMessageRequestNetwork();
					}
				}
			}
		}

		public void enableMobileData(Context context, boolean en) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			try {
				// hidden API, only reachable through reflection
				Method dataMtd = ConnectivityManager.class.getDeclaredMethod("setMobileDataEnabled", boolean.class);
				dataMtd.setAccessible(true);
				dataMtd.invoke(cm, en);
			}
			catch(NoSuchMethodException e) {
				e.printStackTrace();
			}
			catch(IllegalAccessException e) {
				e.printStackTrace();
			}
			catch(IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch(InvocationTargetException e) {
				e.printStackTrace();
			}
		}

		/**
		 * True only for a connected active network of mobile type.
		 */
		public boolean isMobileDataConneted(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
		}

		public boolean isWifiConnected(Context context) {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
		}

		/**
		 * Any SIM state other than absent counts as support.
		 */
		public boolean isSimSupport(Context context) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getSimState() != TelephonyManager.SIM_STATE_ABSENT;
		}

		public void enableWifiData(Context context, boolean en) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(en);
		}

		/**
		 * Switches off whichever radio is connected, sets isInIPNetworkReset, switches both back
		 * on two seconds later on the main thread, and restarts the watchdog so a reset that fails
		 * to reconnect escalates.
		 */
		public void networkReset(final Context context) {
			if(isSimSupport(context)) {
				if(isMobileDataConneted(context)) {
					BleService.isInIPNetworkReset = true;
					enableMobileData(context, false);
				}
				LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), "Evberen Network Status", "Cellular Data Reset");
			}
			
			if(isWifiConnected(context)) {
				BleService.isInIPNetworkReset = true;
				enableWifiData(context, false);
			}
			
			// switch the data connections back on after 2 seconds
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					Handler h = new Handler(Looper.getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							if(isSimSupport(context))
								enableMobileData(context, true);
							enableWifiData(context, true);
						}
					});
				}
			}, 2 * 1000);
			
			startIPNetworkTimer();
			LogInterface.createLogRecord(BleService.this, TAG, ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), "Evberen Network Status", "Wifi Reset");
		}
	}

	/**
	 * Single six-hour static-gateway timer; executeStaticGatewayTimer cancels the old one before
	 * scheduling anew.
	 */
	private Timer staticGatewayTimer;

	/**
	 * Clears didRecieveHeartbeat 60 seconds after the last heartbeat; cancelled in onDestroy.
	 */
	private Timer heartbeatTimer;

	/**
	 * Five-second scan restart watchdog; each scan result replaces it, and stopLEScan cancels it.
	 */
	private Timer scanTimer;

	Timer resetTimerForUseCachedMode;

	SurfaceView surfaceView;
}
