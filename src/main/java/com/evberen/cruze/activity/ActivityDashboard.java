package com.evberen.cruze.activity;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.background.OnBootReceiver;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.fragment.FragmentAssociation;
import com.evberen.cruze.fragment.FragmentExpress;
import com.evberen.cruze.fragment.FragmentLog;
import com.evberen.cruze.fragment.FragmentOperate;
import com.evberen.cruze.fragment.FragmentSetting;
import com.evberen.cruze.fragment.FragmentSlideRunner;
import com.evberen.cruze.fragment.FragmentUsage;
import com.evberen.cruze.interfaces.AssociationListener;
import com.evberen.cruze.interfaces.BridgeListener;
import com.evberen.cruze.interfaces.CameraListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.DeviceDataListener;
import com.evberen.cruze.interfaces.LiveFeedGenerator;
import com.evberen.cruze.interfaces.LiveFeedListener;
import com.evberen.cruze.interfaces.LogListener;
import com.evberen.cruze.interfaces.SlideRunnerListener;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.model.User;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.ImageCapture;
import com.evberen.cruze.utility.ImageCustomizationHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Host of every screen and the only client of BleService. DeviceController calls become messages
 * to the service; the service's updates go to the listeners the fragments registered.
 */
public class ActivityDashboard extends Activity implements DeviceController {

	public static int currentUserId;
	public ILyfDataSource dataSource;
	public Preferences preferences;
	public boolean isConnected = false;
	public boolean isRemoteConnected = false;
	private boolean isLocalConnected = false;
	public boolean isFeedLive = false;
	public boolean isStraimingGatewayAvailable = false;
	public boolean isWifior3GEnaled = false;
	public int feedLiveGeneraeControl = 0;
	public int controllerStatus = BleService.MSG_CONROLLER_STATUS_OK;

	private Messenger service = null;
	private final Messenger messenger = new Messenger(new IncomingHandler(this));
	private Timer heartbeatTimer;
	private boolean imageHelperActive = false;
	private ImageCapture imageCapture;
	private List<Preferences.BridgeParams> bridgeUseList;

	private LiveFeedListener liveFeedListener;
	private LiveFeedGenerator liveFeedGenerator;
	private BridgeListener bridgeListener;
	private AssociationListener associationListener;
	private LogListener logListener;
	private SlideRunnerListener slideRunnerListener;
	private DeviceDataListener deviceDataListener;
	private CameraListener cameraListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		preferences = Preferences.getPreferencesInstance(this);
		getSharedPreferences(Preferences.APP_NAME, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(chargePointListener);
		dataSource = new ILyfDataSource(this);
		loadCurrentUser();

		// The extra makes the service broadcast that it is alive instead of relaunching this screen.
		Intent serviceIntent = new Intent(this, BleService.class);
		serviceIntent.putExtra("com.ilyf.evberen.cruz.Who", "ActivityDashboard");
		startService(serviceIntent);
		bindService(new Intent(this, BleService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		staticGatewayTimerControl();

		setMenuButton(R.id.menu_operate, FragmentOperate.class);
		setMenuButton(R.id.menu_express, FragmentExpress.class);
		setMenuButton(R.id.menu_usage, FragmentUsage.class);
		setMenuButton(R.id.menu_log, FragmentLog.class);
		setMenuButton(R.id.menu_setting, FragmentSetting.class);
		setMenuButton(R.id.menu_slide_runner, FragmentSlideRunner.class);

		if (savedInstanceState == null) {
			// The first-run path asks for discovery, so it opens device management on top of Operate.
			showFragment(new FragmentOperate(), false);
			if (getIntent().getBooleanExtra("discoverDevice", false))
				showFragment(new FragmentAssociation(), true);
			else if (preferences.isSlideRunnerEnabled(this))
				slideRunnerControl();
		}
	}

	private void setMenuButton(int id, final Class<? extends Fragment> fragmentClass) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					showFragment(fragmentClass.newInstance(), true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Fragments call this to leave their screen, FragmentSlideRunner even from onCreateView while
	 * the transaction that shows it still runs, so the pop is queued rather than done at once.
	 */
	@Override
	public void onBackPressed() {
		if (getFragmentManager().getBackStackEntryCount() > 0)
			getFragmentManager().popBackStack();
		else
			super.onBackPressed();
	}

	private void showFragment(Fragment fragment, boolean addToBackStack) {
		android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
		if (addToBackStack)
			ft.addToBackStack(null);
		ft.replace(R.id.content_frame, fragment).commit();
	}

	/**
	 * The current user is the User row marked current. The first start has none, so one is made
	 * with a random id, named after the device, as SystemRestore does after a reset.
	 */
	private void loadCurrentUser() {
		for (User user : dataSource.getAllUsers()) {
			if (user.isCurrent()) {
				currentUserId = user.getiLyfUserID();
				return;
			}
		}
		User user = new User();
		user.setiLyfUserID(new Random().nextInt(0x7fffffff) + 1);
		user.setUserName(Build.DEVICE);
		user.setCurrent(true);
		dataSource.createUserIfNotThere(user);
		currentUserId = user.getiLyfUserID();
	}

	/**
	 * A static gateway keeps BleService alive with OnBootReceiver's repeating alarm.
	 */
	private void staticGatewayTimerControl() {
		if (preferences.isGatewayModeStatic(this))
			OnBootReceiver.startTimer(this);
		else
			OnBootReceiver.stopTimer(this);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = new Messenger(binder);
			send(BleService.MSG_REGISTER_SERVICE, 0, 0, null);
			send(BleService.MSG_GET_CONTROLLER_STATUS, 0, 0, null);
			send(BleService.MSG_GET_CONNECTED_BRIDGES, 0, 0, null);
			send(BleService.MSG_GET_TRANSPORT_STATE, 0, 0, null);
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					send(BleService.MSG_CLIENT_HEARTBEAT, 0, 0, null);
				}
			}, 0, 30 * 1000);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	private void send(int what, int arg1, int arg2, Object obj) {
		if (service == null)
			return;
		Message msg = Message.obtain(null, what, arg1, arg2, obj);
		msg.replyTo = messenger;
		try {
			service.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Operate screen stores the auto-charge point straight into the preferences; the service
	 * starts or stops watching the battery only when told.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener chargePointListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if ("chargePoint".equals(key)) {
				Preferences.ChargePoint cp = preferences.getChargePoint();
				send(BleService.MSG_CHARGE_POINT_ENABLE, cp != null && cp.componentNum != -1 ? 1 : 0, 0, null);
			}
		}
	};

	@Override
	protected void onDestroy() {
		getSharedPreferences(Preferences.APP_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(chargePointListener);
		if (heartbeatTimer != null)
			heartbeatTimer.cancel();
		liveFeedCapture(false);
		send(BleService.MSG_UNREGISTER_SERVICE, 0, 0, null);
		if (service != null)
			unbindService(serviceConnection);
		service = null;
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		imageHelperActive = false;
		Fragment shown = getFragmentManager().findFragmentById(R.id.content_frame);
		if (cameraListener != shown) {
			shown.onActivityResult(requestCode, resultCode, data);
			return;
		}
		if (resultCode != RESULT_OK || data == null)
			return;
		try {
			if (requestCode == ImageCustomizationHelper.CAMERA_REQUEST) {
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				cameraListener.setImageBitmap(bitmap, CommonUtils.getImageUri(this, bitmap));
			} else if (requestCode == ImageCustomizationHelper.CRUZ_ACTIVITY_VALUE) {
				Uri uri = data.getData();
				cameraListener.setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), uri), uri);
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			Toast.makeText(this, "Could not load the selected image", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Configuration getConfiguration() {
		return getResources().getConfiguration();
	}

	public void getDevices(int listType) {
		send(BleService.MSG_GET_DEVICE_LIST, listType, 0, null);
	}

	/**
	 * The devices of the list that are not stored on this phone.
	 */
	public List<Device> getUnknownDevicesFromDeviceList(List<Device> deviceList) {
		List<Device> unknown = new ArrayList<Device>();
		if (deviceList != null) {
			for (Device device : deviceList) {
				if (dataSource.getDeviceByUUIdHash(device.getDeviceHash()).getDeviceHash() == 0)
					unknown.add(device);
			}
		}
		return unknown;
	}

	public void deleteDevice(Device device) {
		send(BleService.MSG_DEVICE_DELETE, device.getDeviceHash(), 0, null);
	}

	public void resetNetwork(int resetType, int uid) {
		send(BleService.MSG_DEVICE_RESET, resetType, uid, null);
	}

	public void restartLocalNetwork() {
		resetNetwork(BleService.MSG_RESET_TYPE_LOCAL, 0);
	}

	public void setLocalDeviceEnable(boolean enable) {
		send(BleService.MSG_SET_PREF_LOCAL_DEVICE_ENABLE, enable ? 1 : 0, 0, null);
	}

	public void setRemoteDeviceEnable(boolean enable) {
		send(BleService.MSG_SET_PREF_REMOTE_DEVICE_ENABLE, enable ? 1 : 0, 0, null);
	}

	/**
	 * Shows the camera preview of the live feed, or hides it. While the camera streams, a hidden
	 * preview keeps a one-pixel frame, as the camera needs a surface to deliver frames to.
	 */
	public void setVideoFrame(boolean visible) {
		FrameLayout frame = (FrameLayout) findViewById(R.id.video_frame);
		frame.getLayoutParams().height = visible ? (int) (120 * getResources().getDisplayMetrics().density) : 1;
		frame.setVisibility(visible || imageCapture != null ? View.VISIBLE : View.GONE);
		frame.requestLayout();
	}

	/**
	 * This phone streams its camera while a remote client watches its live feed.
	 */
	private void liveFeedCapture(boolean capture) {
		if (capture && imageCapture == null) {
			imageCapture = new ImageCapture(this, this, (FrameLayout) findViewById(R.id.video_frame));
			imageCapture.start();
		} else if (!capture && imageCapture != null) {
			imageCapture.stop();
			imageCapture = null;
		}
	}

	/**
	 * Shows the slide runner while it is enabled, and leaves it when it is not. Posted, so that a
	 * screen that calls this and then leaves (System Save pops itself) is left first.
	 */
	public void slideRunnerControl() {
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Fragment current = getFragmentManager().findFragmentById(R.id.content_frame);
				if (preferences.isSlideRunnerEnabled(ActivityDashboard.this)) {
					if (!(current instanceof FragmentSlideRunner))
						showFragment(new FragmentSlideRunner(), true);
				} else if (current instanceof FragmentSlideRunner) {
					getFragmentManager().popBackStack();
				}
			}
		});
	}

	public void setImageHelperActive(boolean active) {
		imageHelperActive = active;
	}

	public void sendSlideImageToRemoteGateway(int uid, String name, byte[] jpeg) {
		BleService.SlideData slide = new BleService.SlideData();
		slide.name = name;
		slide.data = jpeg;
		send(BleService.MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE, uid, 0, slide);
	}

	public void sendSlideRunnerParameterToRemoteGateway(int uid, Preferences.GatewaySlideRunnerParams params) {
		send(BleService.MSG_SET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS, uid, 0, params);
	}

	// DeviceController

	@Override
	public void sendLiveFeedBytesToNetwork(byte[] bytes, boolean isComplete, int orientation) {
		send(BleService.MSG_LIVE_FEED_BYTES_TO_NETWORK, isComplete ? 1 : 0, orientation, bytes);
	}

	@Override
	public void setLiveFeedListener(LiveFeedListener listener) {
		liveFeedListener = listener;
	}

	@Override
	public void sendLiveFeedControlToNetwork(int command) {
		send(BleService.MSG_LIVE_FEED_CONTROL_TO_NETWORK, command, 0, null);
	}

	@Override
	public void setLiveFeedGeneratorListener(LiveFeedGenerator listener) {
		liveFeedGenerator = listener;
	}

	@Override
	public void getGatewayInfo() {
		send(BleService.MSG_REMOTE_GATEWAY_INFO, 0, 0, null);
	}

	@Override
	public void getBridgeUseList() {
		send(BleService.MSG_GET_CACHED_BRIDGE_USE_LIST, 0, 0, null);
	}

	@Override
	public void setBridgeUseList() {
		send(BleService.MSG_SET_CACHED_BRIDGE_USE_LIST, 0, 0,
				bridgeUseList != null ? bridgeUseList : preferences.getBluetoothUseList(this));
	}

	@Override
	public void changedStaticGatewaySetting() {
		staticGatewayTimerControl();
		send(BleService.MSG_SETTING_STATIC_GATEWAY_CHANGED, 0, 0, null);
	}

	@Override
	public void getCachedBridges() {
		send(BleService.MSG_GET_CACHED_BRIDGES, 0, 0, null);
	}

	@Override
	public void getTransportState() {
		send(BleService.MSG_GET_TRANSPORT_STATE, 0, 0, null);
	}

	@Override
	public void setBridgeListener(BridgeListener listener) {
		bridgeListener = listener;
	}

	@Override
	public void getBridgeAddress() {
		send(BleService.MSG_GET_CONNECTED_BRIDGES, 0, 0, null);
	}

	/**
	 * Discovery runs inside the service; this picks who hears of it and asks for the full list.
	 */
	@Override
	public void discoverDevices(boolean enable, AssociationListener listener, int gatewayHash) {
		associationListener = listener;
		if (enable)
			getDevices(BleService.MSG_DEVICE_LIST_TYPE_FULL);
	}

	@Override
	public boolean associateDevice(int scannedDeviceHash, String deviceUdid) {
		send(BleService.MSG_AUTH_ASSOCIATE_DEVICE, scannedDeviceHash, 0, deviceUdid);
		return false;
	}

	@Override
	public void associateDevice(int scannedDeviceHash) {
		send(BleService.MSG_ASSOCIATE_DEVICE, scannedDeviceHash, 0, null);
	}

	@Override
	public void disassociateDeviceOnPhone(Device device) {
		deleteDevice(device);
	}

	@Override
	public void disassociateDevice(Device device) {
		send(BleService.MSG_DISASSOCIATE_DEVICE, device.getDeviceHash(), 0, null);
	}

	@Override
	public void setAssociationListener(AssociationListener listener) {
		associationListener = listener;
	}

	@Override
	public void setComponentSettings(Device device, List<ProtocolComponentSetting> componentSettings) {
		send(BleService.MSG_SET_DEVICE_COMP_SETTINGS, device.getDeviceHash(), 0, componentSettings);
	}

	@Override
	public void setDeviceDescriptor(Device device, String name, String description, List<Component> components) {
		BleService.SetDescMsgParams params = new BleService.SetDescMsgParams();
		params.name = name;
		params.desc = description;
		params.comps = components;
		send(BleService.MSG_SET_DEVICE_DESC, device.getDeviceHash(), 0, params);
	}

	@Override
	public void setDeviceDescriptorData(Device device) {
		setDeviceDescriptor(device, device.getName(), device.getDescription(), device.getDeviceComponents());
	}

	@Override
	public void setDeviceSetting(Device device, List<ProtocolSetting> deviceSettings) {
		send(BleService.MSG_SET_DEVICE_SETTINGS, device.getDeviceHash(), 0, deviceSettings);
	}

	@Override
	public void getDeviceIdentity(Device device, String managerPasscode) {
		send(BleService.MSG_IDENTIFY, device.getDeviceHash(), 0, managerPasscode);
	}

	@Override
	public void getDeviceDescriptorData(Device device) {
		send(BleService.MSG_GET_DEVICE_DESC, device.getDeviceHash(), 0, null);
	}

	@Override
	public void setAccessList(Device device, List<Integer> accessList) {
		send(BleService.MSG_SET_DEVICE_ACCESS_LIST, device.getDeviceHash(), 0, accessList);
	}

	@Override
	public void getDeviceAccessList(Device device) {
		send(BleService.MSG_GET_DEVICE_ACCESS_LIST, device.getDeviceHash(), 0, null);
	}

	@Override
	public void getUsageUpdate(Device device) {
		send(BleService.MSG_USAGE, device.getDeviceHash(), 0, null);
	}

	@Override
	public void getDeviceRuleUpdate(Device device) {
		send(BleService.MSG_RULE_STATUS, device.getDeviceHash(), 0, null);
	}

	@Override
	public void setDeviceRule(Device device, boolean complete) {
		send(BleService.MSG_RULE, device.getDeviceHash(), complete ? 1 : 0, null);
	}

	@Override
	public void getDeviceSetting(Device device, List<ProtocolSetting> settingKeys) {
		send(BleService.MSG_GET_DEVICE_SETTINGS, device.getDeviceHash(), 0, settingKeys);
	}

	@Override
	public void setManagerPasscode(Device device, String oldPasscode, String newPasscode) {
		BleService.SetPasswordMsgParams params = new BleService.SetPasswordMsgParams();
		params.oldPwd = oldPasscode;
		params.newPwd = newPasscode;
		send(BleService.MSG_SET_MRG_PASSCODE, device.getDeviceHash(), 0, params);
	}

	@Override
	public void getGatewayLogRecords() {
		send(BleService.MSG_GET_GATEWAY_LOG_RECORDS, 0, 0, null);
	}

	@Override
	public void setLogListener(LogListener listener) {
		logListener = listener;
	}

	@Override
	public void getRemoteGatewaySlideRunnerParams(int remoteHash) {
		send(BleService.MSG_GET_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS, remoteHash, 0, null);
	}

	@Override
	public void setSlideRunnerListener(SlideRunnerListener listener) {
		slideRunnerListener = listener;
	}

	@Override
	public List<Device> getAssociatedDevices() {
		return dataSource.getAssociatedDevices();
	}

	@Override
	public void setDeviceDataListener(DeviceDataListener listener) {
		deviceDataListener = listener;
	}

	@Override
	public void setCameraListener(CameraListener listener) {
		cameraListener = listener;
	}

	/**
	 * Updates from BleService, each handed to the listener that the fragments registered.
	 */
	@SuppressWarnings("unchecked")
	private void handleServiceMessage(Message msg) {
		switch (msg.what) {
			case BleService.MSG_CONNECTED_BRIDGE_LIST_UPDATE:
				// A gateway (static or keep-connected) tells of a change in its local network by a
				// notification; LogInterface posts none in the other modes.
				if (isLocalConnected != msg.arg1 > 0) {
					LogInterface.createLogRecord(this, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO.getNumber(),
							"Evberen Network Status", msg.arg1 > 0 ? "[ON] Evberen Local Network connected" : "[OFF] Evberen Local Network disconnected", true, true);
					if (logListener != null)
						logListener.LogRecordsAvailable(true);
				}
				isLocalConnected = msg.arg1 > 0;
				isRemoteConnected = msg.arg2 > 0;
				// The screens reach a device through a local bridge or through a remote gateway alike.
				isConnected = isLocalConnected || isRemoteConnected;
				if (bridgeListener != null) {
					if (isConnected)
						bridgeListener.bridgeConnected();
					else
						bridgeListener.bridgeDisConnected();
					bridgeListener.remoteGatewayStateUpdate();
				}
				break;
			case BleService.MSG_DEVICE_STATE_UPDATE:
				if (associationListener != null)
					associationListener.deviceStateUpdate((String) msg.obj, msg.arg1);
				break;
			case BleService.MSG_DEVICE_DISCOVERED:
				if (associationListener != null)
					associationListener.newUuid(java.util.UUID.fromString((String) msg.obj), msg.arg1);
				break;
			case BleService.MSG_DEVICE_LIST_UPDATE:
				if (associationListener != null)
					associationListener.deviceListUpdate((List<Device>) msg.obj);
				break;
			case BleService.MSG_DEVICE_DESC_UPDATE:
				if (deviceDataListener != null)
					deviceDataListener.descriptorDataReceived(msg.arg1, (Device) msg.obj);
				break;
			case BleService.MSG_IDENTIFY_UPDATE:
				if (deviceDataListener != null)
					// The status byte also carries the user index (bits 2-7); the screens switch on the access only.
					deviceDataListener.identifyDataReceived(msg.arg1, msg.arg2 & DeviceInfoProtocolCodes.ILYF_RSP_IDENTIFY_ACCESS_STATUS_MASK, (List<ProtocolComponentSetting>) msg.obj);
				break;
			case BleService.MSG_DEVICE_SETTING_LIST_UPDATE:
				if (deviceDataListener != null)
					deviceDataListener.deviceSettingReceived(msg.arg1, (List<ProtocolSetting>) msg.obj);
				break;
			case BleService.MSG_DEVICE_ACCESS_LIST_UPDATE:
				if (deviceDataListener != null)
					deviceDataListener.deviceAccessListRecived(msg.arg1, (List<Integer>) msg.obj);
				break;
			case BleService.MSG_FRAME_BIT_MAP_UPDATE:
				if (deviceDataListener != null)
					dispatchAck(msg.arg1, msg.arg2 == 1, (String) msg.obj);
				break;
			case BleService.MSG_USAGE_UPDATE: {
				// Nothing else stores what the device reports, so it is saved before the screen hears of it.
				List<UsageRecord> records = (List<UsageRecord>) msg.obj;
				if (records != null)
					for (UsageRecord record : records)
						dataSource.createOrUpdateUsageRecord(record);
				if (deviceDataListener != null)
					deviceDataListener.deviceUsageUpdateRecieved(msg.arg1, records);
				}
				break;
			case BleService.MSG_RULE_UPDATE:
				if (deviceDataListener != null)
					deviceDataListener.deviceRuleUpdateRecieved(msg.arg1, (byte[]) msg.obj);
				break;
			case BleService.MSG_PROTOCOL_COMMAND_TIMEOUT:
				if (deviceDataListener != null)
					deviceDataListener.deviceCommandProtocolTimeoutRecieved(msg.arg1);
				break;
			case BleService.MSG_CONTROLLER_STATUS_UPDATE:
				controllerStatus = msg.arg1;
				break;
			case BleService.MSG_CACHED_BRIDGE_USE_LIST_UPDATE:
				bridgeUseList = (List<Preferences.BridgeParams>) msg.obj;
				if (bridgeListener != null)
					bridgeListener.remoteGatewayStateUpdate();
				break;
			case BleService.MSG_CACHED_BRIDGE_LIST_UPDATE:
				if (bridgeListener != null)
					bridgeListener.remoteGatewayStateUpdate();
				break;
			case BleService.MSG_TRANSPORT_STATE_UPDATE:
				isWifior3GEnaled = msg.arg2 == 1;
				if (msg.arg1 == 0)
					requestEnable(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				if (bridgeListener != null)
					bridgeListener.remoteGatewayStateUpdate();
				break;
			case BleService.MSG_ENABLE_BT:
				requestEnable(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				break;
			case BleService.MSG_ENABLE_NETWORK:
				requestEnable(Settings.ACTION_WIRELESS_SETTINGS);
				break;
			case BleService.MSG_LIVE_FEED_BYTES_UPDATE:
				if (liveFeedListener != null)
					liveFeedListener.jpgImageAvailable((byte[]) msg.obj, msg.arg2);
				break;
			case BleService.MSG_LIVE_FEED_CONTROL_UPDATE:
				feedLiveGeneraeControl = msg.arg1;
				if (liveFeedGenerator != null)
					liveFeedGenerator.liveFeedGeneratorControl(msg.arg1);
				liveFeedCapture(feedLiveGeneraeControl == 1);
				setVideoFrame(feedLiveGeneraeControl == 1 && preferences.showCaptureView(this));
				break;
			case BleService.MSG_LIVE_FEED_CAPABILITY_UPDATE:
				isStraimingGatewayAvailable = msg.arg1 == 1;
				if (liveFeedListener != null)
					liveFeedListener.remoteStreamingGatewayAvailable(isStraimingGatewayAvailable);
				break;
			case BleService.MSG_NEW_LOG_RECORD_AVAILABLE_UPDATE:
				if (logListener != null)
					logListener.LogRecordsAvailable(msg.arg1 == 0);
				break;
			case BleService.MSG_REMOTE_GATEWAY_INFO_UPDATE:
				if (bridgeListener != null)
					bridgeListener.remoteGatewayStateInfoUpdate(msg.arg1, msg.arg2, (List<String>) msg.obj);
				break;
			case BleService.MSG_REMOTE_GATEWAY_SLIDE_RUNNER_PARAMS_UPDATE:
				if (bridgeListener != null)
					bridgeListener.remoteGatewaySlideRunnerParamUpdate(msg.arg1, (Preferences.GatewaySlideRunnerParams) msg.obj);
				if (slideRunnerListener != null)
					slideRunnerListener.onParameterChanged();
				break;
			case BleService.MSG_REMOTE_GATEWAY_SLIDE_RUNNER_SLIDE_UPDATE:
				if (slideRunnerListener != null)
					slideRunnerListener.onImageRecievedFromNetwork((byte[]) msg.obj);
				break;
			case BleService.MSG_SERVICE_STATE_UPDATE:
				if (msg.arg1 == BleService.MSG_SERVICE_STATE_INIT_COMPLETE)
					send(BleService.MSG_REGISTER_SERVICE, 0, 0, null);
				break;
			case BleService.MSG_REQUEST_NETWORK_RESET:
				resetNetwork(msg.arg1, 0);
				break;
			default:
				break;
		}
	}

	private void dispatchAck(int hash, boolean ok, String command) {
		if ("iLyfSetDeviceDescriptorCommand".equals(command))
			deviceDataListener.ackSetDescriptor(hash, ok);
		else if ("iLyfSetDeviceSettingsCommand".equals(command))
			deviceDataListener.ackSetDeviceSettings(hash, ok);
		else if ("iLyfSetComponentSettingsCommand".equals(command))
			deviceDataListener.ackSetComponentSetting(hash, ok);
		else if ("iLyfSetAccessListCommand".equals(command))
			deviceDataListener.ackSetAccessList(hash, ok);
		else if ("iLyfSetRule".equals(command))
			deviceDataListener.ackSetRule(hash, ok);
		else if ("iLyfSetManagerPasscodeCommand".equals(command))
			deviceDataListener.ackSetManagerPasscode(hash, ok);
	}

	private void requestEnable(String action) {
		if (!imageHelperActive) {
			try {
				startActivity(new Intent(action));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static class IncomingHandler extends Handler {
		private final WeakReference<ActivityDashboard> activity;

		IncomingHandler(ActivityDashboard dashboard) {
			activity = new WeakReference<ActivityDashboard>(dashboard);
		}

		@Override
		public void handleMessage(Message msg) {
			ActivityDashboard dashboard = activity.get();
			if (dashboard != null)
				dashboard.handleServiceMessage(msg);
		}
	}
}
