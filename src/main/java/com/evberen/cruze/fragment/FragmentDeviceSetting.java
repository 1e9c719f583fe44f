/*
 * Shows and edits one device's settings. It takes the device from FragmentAssociation.devices and
 * asks the DeviceController for its descriptor, identity, stale-time setting and access list,
 * filling the screen as each reply arrives through the DeviceDataListener and AssociationListener
 * callbacks. Reading runs descriptorDataReceived, identifyDataReceived, deviceSettingReceived and
 * then deviceAccessListRecived, and a reply usually issues the next request. In manager mode,
 * saving runs setDeviceDescriptor, setDeviceSetting, setAccessList and, if asked,
 * setManagerPasscode: each acknowledgement starts the next step or skips it when nothing changed,
 * and the chain ends in savingComplete. Field state outlives view rebuilds so initFragment can
 * restore the screen, and onDestroy deletes a device record whose save never completed.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterSettingComponents;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.AssociationListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.DeviceDataListener;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.model.User;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.AlertBox;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.ProfileSupport;
import com.evberen.cruze.widget.NestedGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The controller gets this fragment as both its association and its data listener in initFragment
 * and onResume, and loses it again in onDestroy.
 */
public class FragmentDeviceSetting extends Fragment implements
		DeviceDataListener, AssociationListener {

	/**
	 * Runs on every progress change, including setProgress calls from code, and only updates the
	 * label: the stored stale time keeps the device's value, so ackSetDescriptor can see a change
	 * and send it. The label reads "min" for 0 and 1 and "mins" from 2.
	 */
	private class MyOnSeekBarChangeListener implements
			SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			String mins = "min";
			if (managerStaleTimeSeekBar.getProgress() > 1)
				mins = "mins";
			managerStaleTimeSeekBarVal.setText(String
					.valueOf(managerStaleTimeSeekBar.getProgress()) + " "
					+ mins);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/**
	 * Unlike the manager listener, this one writes every progress value straight into the device's
	 * user-mode data, so mDevice already holds the choice before save. The label follows the same
	 * rule: 1 gives "1 min" and 5 gives "5 mins".
	 */
	private class MyOnSeekBarChangeListenerUser implements
			SeekBar.OnSeekBarChangeListener {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			mDevice.getUserModeDeviceData().setDisconnectAfter(
					userDisconnectInSeekBar.getProgress());
			String mins = "min";
			if (userDisconnectInSeekBar.getProgress() > 1)
				mins = "mins";
			userDisconnectInSeekBarVal.setText(String
					.valueOf(userDisconnectInSeekBar.getProgress()) + " "
					+ mins);

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	public static final String TAG = "ActivityDashboard";

	DeviceController mController;
	TextView uuid, type, selectUsers;
	EditText name, description, passcode;
	Button verify, settingSave;
	LinearLayout layoutForManager, layoutPasscode, layoutForUser, layoutComponents;
	NestedGridView gridSwitches;
	ProgressDialog progress;
	/**
	 * Access list being edited. deviceAccessListRecived sets it from device replies and always
	 * adds the current user, and ackSetDeviceSettings reorders it before sending.
	 */
	private List<Integer> accessList;
	/**
	 * Access list as the device last held it. It is taken from the first reply and replaced by a
	 * copy of accessList in ackSetAccessList, and each save compares accessList against it.
	 */
	private List<Integer> orgAccessList;
	/**
	 * Copy of accessList put into the user list screen's bundle; initFragment folds it back into
	 * accessList on return and then drops it.
	 */
	public ArrayList<Integer> selectionAccessList;
	private SeekBar managerStaleTimeSeekBar, userDisconnectInSeekBar;
	private TextView managerStaleTimeSeekBarVal, userDisconnectInSeekBarVal;
	ImageButton showCompButton;
	/**
	 * The two refreshed flags record that a reply has already arrived, so a rebuilt view reuses
	 * cached data instead of asking again. haveAccessToDevice is set by identity status 0 or 1.
	 * newDevice stays true until savingComplete and decides whether onDestroy deletes the record.
	 */
	private boolean isAccessListRefreshed = false,
			isDeviceSettingsRefreshed = false, haveAccessToDevice = false,newDevice = true;
	/**
	 * Last settings reply; identifyDataReceived replays it instead of asking the device again.
	 */
	List<ProtocolSetting> settings;
	private Device mDevice;
	FrameLayout frameLayout;
	private AdapterSettingComponents adp;
	/**
	 * Working copy of the components shown in the grid, from cloneDeviceComponents. On save,
	 * mDevice.diffDeviceComponents compares it with mDevice's own list.
	 */
	List<Component> comps;
	private ILyfDataSource dataSource;
	private Preferences preferences;
	public ActivityDashboard activityInstance;
	/**
	 * Tracks whether the component grid is shown; the button flips it.
	 */
	private boolean isComponentsVisible=true;

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	/**
	 * Deprecated in API 23.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// The version check keeps onAttachToContext to one call on newer platforms, where the
		// Context overload has already handled it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	/**
	 * Called when the fragment is attached to the context.
	 */
	protected void onAttachToContext(Context context) {
		try {
			// The host must implement DeviceController; the rethrown exception names the context
			// to make a wrong host plain.
			mController = (DeviceController) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement DeviceController callback interface.");
		}
		// The host must also be an ActivityDashboard. This cast is unguarded and throws
		// ClassCastException for any other host.
		this.activityInstance = (ActivityDashboard) context;
		this.preferences = Preferences.getPreferencesInstance(context);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_device_setting,
				container, false);
		this.initFragment(view, activityInstance.getConfiguration().orientation);
		// The inflated layout sits inside a FrameLayout that stays the fragment's view, so
		// onConfigurationChanged can swap the layout inside it without replacing the fragment
		// view.
		frameLayout = new FrameLayout(getActivity());
		frameLayout.addView(view);
		return frameLayout;
	}

	private void initFragment(View view, int orientation) {
		// Registering before any request is sent lets every reply in the chain reach this
		// fragment.
		mController.setAssociationListener(this);
		mController.setDeviceDataListener(this);
		uuid = (TextView) view.findViewById(R.id.text_device_uuid);
		selectUsers = (TextView) view.findViewById(R.id.text_device_user_list);
		type = (TextView) view.findViewById(R.id.text_device_type);
		name = (EditText) view.findViewById(R.id.edit_device_name);
		description = (EditText) view
				.findViewById(R.id.edit_device_description);
		passcode = (EditText) view.findViewById(R.id.edit_device_passcode);
		verify = (Button) view.findViewById(R.id.button_verify);
		settingSave = (Button) view.findViewById(R.id.button_setting_save);
		showCompButton=(ImageButton) view.findViewById(R.id.btn_device_components);
		layoutForManager = (LinearLayout) view
				.findViewById(R.id.layout_visible_to_manager);
		layoutForUser = (LinearLayout) view
				.findViewById(R.id.layout_visible_to_user);
		layoutPasscode = (LinearLayout) view
				.findViewById(R.id.layout_setting_passcode);
		layoutComponents = (LinearLayout) view
				.findViewById(R.id.layout_setting_components);
		gridSwitches = (NestedGridView) view.findViewById(R.id.grid_setting_switches);
		managerStaleTimeSeekBar = (SeekBar) view
				.findViewById(R.id.seek_manager_device_setting_stale_timeout);
		userDisconnectInSeekBar = (SeekBar) view
				.findViewById(R.id.seek_setting_disconnect_time);
		managerStaleTimeSeekBarVal = (TextView) view
				.findViewById(R.id.seek_manager_device_setting_stale_timeout_val);
		userDisconnectInSeekBarVal = (TextView) view
				.findViewById(R.id.seek_setting_disconnect_time_val);
		// Blur the background image in landscape layout
		ImageView image = (ImageView) view.findViewById(R.id.image);
		if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null) {
			CommonUtils.blur(getActivity(), R.drawable.connect,
					image);
		}

		// Name and description stay read-only until an identity reply (status 0 or 1) or a restore
		// with haveAccessToDevice enables them.
		this.name.setEnabled(false);
		this.description.setEnabled(false);
		// mDevice is set only when initFragment runs again, after a configuration change or on
		// return from the user list screen. That path restores the UI from cached fields and asks
		// the device only for what has not arrived yet.
		if (mDevice != null) {
			uuid.setText(mDevice.getUUID());
			if (mDevice.getName() != null)
				this.name.setText(mDevice.getName());
			if (mDevice.getDescription() != null)
				this.description.setText(mDevice.getDescription());
			this.type.setText(mDevice.getDeviceTypeString(mDevice
					.getDeviceType()));
			if (haveAccessToDevice) {
				this.name.setEnabled(true);
				this.description.setEnabled(true);
				this.verify.setVisibility(View.GONE);
				this.settingSave.setVisibility(View.VISIBLE);
				this.layoutPasscode.setVisibility(View.GONE);
				// adp was built in descriptorDataReceived; the new grid view reuses it, together
				// with the edits already made in comps.
				gridSwitches.setAdapter(adp);
				if (this.preferences.getAppMode(getActivity())
						.equalsIgnoreCase("manager")) {
					this.layoutForManager.setVisibility(View.VISIBLE);
					if (!isDeviceSettingsRefreshed) {
						List<ProtocolSetting> protocolSettings = new ArrayList<ProtocolSetting>();
						ProtocolSetting protocolSetting = new ProtocolSetting();
						protocolSetting
								.setiLyfProtocolSettingsType(DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_SETTING.ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED
										.getNumber());
						protocolSettings.add(protocolSetting);
						mController.getDeviceSetting(mDevice, protocolSettings);

					} else {
						setmanagerModeStaleTimeSeekBar();
						// On return from the user list screen, rebuilds accessList from
						// selectionAccessList, the list handed to that screen, and releases it.
						// The list is then re-rendered through the same callback the device uses.
						if (isAccessListRefreshed) {
							if (selectionAccessList != null) {
								if (accessList == null)
									accessList = new ArrayList<Integer>();
								else
									accessList.clear();
								for (Integer i : selectionAccessList) {
									accessList.add(i);
								}
								selectionAccessList = null;
							}
							deviceAccessListRecived(mDevice.getDeviceId(),
									accessList);
						} else
							mController.getDeviceAccessList(mDevice);
					}
				} else {
					this.layoutForUser.setVisibility(View.VISIBLE);
					setUserModeDisconnectAfterSeekBar();
				}
			}
		} else {
			// First build: fresh access list, device lookup, progress dialog, and the first
			// request of the reading chain.
			this.accessList = new ArrayList<Integer>();
			// The "pos" argument indexes the static device list shared with FragmentAssociation;
			// the arguments must hold it.
			this.mDevice = FragmentAssociation.devices.get(this.getArguments()
					.getInt("pos"));
			this.progress = new ProgressDialog(getActivity());
			progress.setMessage("Please wait...");
			progress.setCancelable(true);
			// disable dismiss by tapping outside of the dialog
			progress.setCanceledOnTouchOutside(false);
			// Cancelling the dialog during any wait also leaves the screen, so the user never
			// stays on a half-loaded form.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					progress.hide();
					activityInstance.onBackPressed();
				}
			});
			this.dataSource=new ILyfDataSource(getActivity());
			// Stored components are loaded first; a later descriptorDataReceived replaces them
			// with what the device reports.
			this.mDevice.setDeviceComponents(this.dataSource.getComponentsByDeviceId(this.mDevice.getDeviceHash()));
			this.progress.show();
			// While associating, deviceAssociated requests the descriptor once association
			// succeeds, so it is not asked for here.
			if(!this.getArguments().getBoolean("associating")){
				this.mController.getDeviceDescriptorData(this.mDevice);
			}
			// newDevice is true unless the data source returns a device carrying this same hash.
			// onDestroy uses it to undo records for a device that was never saved.
			newDevice=this.dataSource.getDeviceByUUIdHash(this.mDevice.getDeviceHash()).getDeviceHash()!=this.mDevice.getDeviceHash();
			this.uuid.setText(this.mDevice.getUUID());
			this.selectUsers.setEnabled(false);
			// User mode has no passcode entry: identity is requested with a null passcode in
			// descriptorDataReceived.
			if (this.preferences.getAppMode(getActivity()).equals("user")) {
				this.verify.setVisibility(View.GONE);
				this.layoutPasscode.setVisibility(View.GONE);

			}
			if(this.preferences.getAppMode(getActivity()).equals("user"))
				this.setUserModeDisconnectAfterSeekBar();
		}

		// The listeners are attached after the seek bars got their stored values above, so those
		// first setProgress calls on the new views don't reach them.
		managerStaleTimeSeekBar
				.setOnSeekBarChangeListener(new MyOnSeekBarChangeListener());
		userDisconnectInSeekBar
				.setOnSeekBarChangeListener(new MyOnSeekBarChangeListenerUser());

		// Hide/Show Switch Components

		showCompButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(isComponentsVisible){
					gridSwitches.setVisibility(View.GONE);
					isComponentsVisible=false;
				}else{
					gridSwitches.setVisibility(View.VISIBLE);
					isComponentsVisible=true;
				}
				
			}

		});
		verify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sends the typed passcode for identity. The answer comes back in
				// identifyDataReceived, which hides the dialog or continues the chain.
				mController.getDeviceIdentity(mDevice, passcode.getText()
						.toString());
				showProgress();
			}
		});

		settingSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Manager mode pushes changes to the device first; its acknowledgements run the
				// rest of the chain asynchronously, while the local saves below happen at once.
				if (preferences.getAppMode(getActivity()).equalsIgnoreCase(
						"manager")) {
					showProgress();
					// name and desc stay null unless they differ from the values last taken from
					// the device, so unchanged fields are not sent.
					String name = null;
					String desc = null;
					if (!FragmentDeviceSetting.this.name.getText().toString()
							.equals(mDevice.getName()))
						name = FragmentDeviceSetting.this.name.getText()
								.toString();
					if (!FragmentDeviceSetting.this.description.getText().toString()
							.equals(mDevice.getDescription()))
						desc = FragmentDeviceSetting.this.description.getText()
								.toString();
					// Changed components are applied to mDevice before the local save below writes
					// mDevice's components.
					List<Component> devCompList = FragmentDeviceSetting.this.mDevice
							.diffDeviceComponents(comps);
					//Apply changed components to the device
					if(devCompList!=null){
						FragmentDeviceSetting.this.mDevice.updateDeviceComponents(devCompList);
					}
					// The descriptor goes out only if something non-empty changed; a field cleared
					// to empty is not sent. Otherwise ackSetDescriptor is called directly to
					// continue the chain.
					if ((name != null && !name.isEmpty())
							|| (desc != null && !desc.isEmpty())
							|| (devCompList!=null && !devCompList.isEmpty())) {
						mController.setDeviceDescriptor(mDevice, name, desc,devCompList);
					} else {
						ackSetDescriptor(mDevice.getDeviceId(), true);
					}
				} else {
					mDevice.getUserModeDeviceData().setDisconnectAfter(
							userDisconnectInSeekBar.getProgress());
				}
				// This must come after the comparison above, which needs the old name and
				// description.
				mDevice.setName(FragmentDeviceSetting.this.name.getText().toString());
				mDevice.setDescription(description.getText().toString());
				// The device record and its components are written now in both modes, without
				// waiting for the device's acknowledgements.
				dataSource.saveOrUpdate(mDevice);
				List<Component> savedComponents=dataSource.getComponentsByDeviceId(mDevice.getDeviceHash());
				// No stored components yet: each one is inserted under the device hash and takes
				// the returned row id.
				if(savedComponents==null||savedComponents.isEmpty()){
					//Just insert
					for(Component comp:mDevice.getDeviceComponents()){
						comp.setDeviceId(mDevice.getDeviceHash());
						long componentId = dataSource.createComponent(comp);
						comp.setId(componentId);
					}
				}else{
					//Update
					for(Component comp:mDevice.getDeviceComponents()){
						boolean isUpdated=false;
						for(Component savedComponent:savedComponents){
							if(savedComponent.getNumber()==comp.getNumber()){
								savedComponent.setComponentName(new String(comp.getComponentName()));
								savedComponent.setComponentType(comp.getComponentType());
								dataSource.updateComponent(savedComponent);
								isUpdated=true;
								break;
							}
						}
						if(!isUpdated){
							//Insert components not saved yet
							comp.setDeviceId(mDevice.getDeviceHash());
							long componentId = dataSource.createComponent(comp);
							comp.setId(componentId);
						}
					}
				}
				ProfileSupport.createDefaultProfiles(activityInstance, mDevice, dataSource);
				// User mode has no device round trip, so saving ends here; manager mode ends later
				// in ackSetAccessList or ackSetManagerPasscode.
				if (preferences.getAppMode(getActivity())
						.equalsIgnoreCase("user"))
					savingComplete();

			}

		});

		// Opens the user list screen with a copy of the current access list and a copy of the
		// original. deviceAccessListRecived enables this view after it has set orgAccessList.
		this.selectUsers.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentUserListDeviceSetting frag = new FragmentUserListDeviceSetting();
				Bundle bundle = new Bundle();
				if (selectionAccessList == null)
					selectionAccessList = new ArrayList<Integer>();
				else
					selectionAccessList.clear();
				if (accessList != null)
					for (Integer i : accessList) {
						selectionAccessList.add(i);
					}
				bundle.putIntegerArrayList("accessList", selectionAccessList);
				ArrayList<Integer> devAccessList = new ArrayList<Integer>(
						orgAccessList);
				bundle.putIntegerArrayList("orgAccessList", devAccessList);
				frag.setArguments(bundle);
				FragmentManager frgManager = getFragmentManager();
				FragmentTransaction ft = frgManager.beginTransaction();
				// Back stack entry: going back returns here and rebuilds the view through
				// initFragment, which reads selectionAccessList.
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, frag).commit();

			}

		});
	}

	/**
	 * Sets the disconnect seek bar and label from the device's user-mode data; "min" is used for 0
	 * and 1 and "mins" above that.
	 */
	void setUserModeDisconnectAfterSeekBar() {
		this.userDisconnectInSeekBar.setProgress(mDevice
				.getUserModeDeviceData().getDisconnectAfter());
		String mins = "min";
		if (this.userDisconnectInSeekBar.getProgress() > 1)
			mins = "mins";
		userDisconnectInSeekBarVal
				.setText(String.valueOf(userDisconnectInSeekBar.getProgress())
						+ " " + mins);
	}

	/**
	 * Shows the cached stale time. It is used on the restore path, where the settings reply has
	 * already arrived.
	 */
	void setmanagerModeStaleTimeSeekBar() {
		this.managerStaleTimeSeekBar.setProgress(mDevice
				.getManagerModeDeviceData().getDeviceStaleTime());
		String mins = "min";
		if (this.managerStaleTimeSeekBar.getProgress() > 1)
			mins = "mins";
		managerStaleTimeSeekBarVal
				.setText(String.valueOf(managerStaleTimeSeekBar.getProgress())
						+ " " + mins);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Old views are removed before the new layout goes into the same FrameLayout; fragView is
		// given only as the layout parameter parent.
		frameLayout.removeAllViews();
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View fragView = this.getView();
		frameLayout.addView(inflater.inflate(R.layout.fragment_device_setting, (ViewGroup) fragView, false));
		// getView() returns the FrameLayout, so initFragment finds the freshly inflated views, and
		// because mDevice is set it takes the restore path.
		this.initFragment(fragView, newConfig.orientation);
	}

	@Override
	public void onResume() {
		// Registers this fragment again on every resume, not only when initFragment builds the
		// view.
		this.mController.setAssociationListener(this);
		this.mController.setDeviceDataListener(this);
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The save never completed, so the device record and any components stored for it are
		// deleted.
		if(this.newDevice){
			List<Component> comps=this.activityInstance.dataSource.getComponentsByDeviceId(this.mDevice.getDeviceHash());
			if(comps!=null && comps.size()>0){
				this.activityInstance.dataSource.deleteComponentsByDeviceId(this.mDevice.getDeviceHash());
			}
			this.activityInstance.dataSource.deleteDeviceByDeviceHash(mDevice.getDeviceHash());
		}
		this.mController.setAssociationListener(null);
		this.mController.setDeviceDataListener(null);
		// The device is disassociated on every destroy, whether it was saved or not.
		this.mController.disassociateDevice(this.mDevice);
		mController = null;
		uuid = null;
		selectUsers = null;
		type = null;
		name = null;
		description = null;
		passcode = null;
		verify = null;
		settingSave = null;
		gridSwitches = null;
		layoutForManager = null;
		layoutForUser = null;
		layoutPasscode = null;
		layoutComponents = null;
		progress = null;
		orgAccessList = null;
		accessList = null;
		selectionAccessList = null;
		settings = null;
		mDevice = null;
		adp = null;
		dataSource=null;
		managerStaleTimeSeekBar = null;
		userDisconnectInSeekBar = null;
		showCompButton=null;
		comps=null;
		activityInstance=null;
		preferences = null;
	}

	@Override
	public void ackSetAccessList(int deviceNumber,boolean isSuccessful) {
		// The device now holds accessList, so later saves compare against a copy of it.
		this.orgAccessList = this
				.cloneIntegerList(accessList);
		final String passwordManager = preferences.getManagerPassword(getActivity());
		// A non-empty passcode that differs, ignoring case, from the stored manager password asks
		// whether to change the device's passcode. "Change" sends the new and old passcodes, and
		// "no" ends the save.
		if (!passwordManager.equalsIgnoreCase(passcode.getText().toString())
				&& passcode.getText().toString() != null
				&& !passcode.getText().toString().isEmpty()) {
			AlertBox alert = new AlertBox(getActivity(),
					getString(R.string.manager_passwod_change_title),
					getString(R.string.manager_passwod_change_msg),
					getString(R.string.change), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							FragmentDeviceSetting.this.mController.setManagerPasscode(mDevice, passcode
									.getText().toString(), passwordManager);
							dialog.cancel();
						}
					}, getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							savingComplete();
							dialog.cancel();
						}
					});
			alert.show();
		} else
			this.savingComplete();
	}

	@Override
	public void ackSetManagerPasscode(int deviceHash,boolean isSuccessful) {
		// Ends the save chain without checking isSuccessful.
		this.savingComplete();
	}

	@Override
	public void ackSetDeviceSettings(int deviceHash,boolean isSuccessful) {
		// Storing the sent stale time first lets the next save's comparison in ackSetDescriptor
		// see it as unchanged.
		this.mDevice.getManagerModeDeviceData().setDeviceStaleTime(
				this.managerStaleTimeSeekBar.getProgress());

		// Order is ignored: original [1,2] and edited [2,1] count as identical and skip
		// setAccessList. A null original always counts as changed.
		boolean isIdentical = true;
		if (this.orgAccessList == null || this.orgAccessList.size() != accessList.size()) {
			isIdentical = false;
		} else {
			for (Integer userId : this.orgAccessList) {
				if (!accessList.contains(userId)) {
					isIdentical = false;
					break;
				}
			}
		}

		// Kept users stay in their original order and new ones are appended. Original [5,2,9] and
		// edited [9,7,5] give [5,9,7].
		if (this.orgAccessList != null) {
			ArrayList<Integer> tempAccessList = new ArrayList<Integer>(
					accessList);
			accessList.clear();

			for (Integer userId : this.orgAccessList) {
				if (tempAccessList.contains(userId))
					accessList.add(userId);
			}
			for (Integer userId : tempAccessList) {
				if (!accessList.contains(userId))
					accessList.add(userId);
			}
		}
		// More than 8 entries stop the chain with an error record; the dialog closes and
		// savingComplete does not run.
		if (accessList.size() > 8) {
			progress.dismiss();
			LogInterface
					.createLogRecord(
							activityInstance,
							"User",
							Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
									.getNumber(),
							"Device Access List Error",
							" Access List Users maxed out, Device cannot be added",
							true, false);
		} else if (isIdentical) {
			this.ackSetAccessList(mDevice.getDeviceId(),true);
		} else
			mController.setAccessList(mDevice, accessList);
	}

	@Override
	public void ackSetDescriptor(int deviceHash,boolean isSuccessful) {

		// The stale time is sent only if the seek bar differs from the device's value; otherwise
		// the chain goes on to the access list step.
		int seekVal = this.managerStaleTimeSeekBar.getProgress();
		if (this.mDevice.getManagerModeDeviceData().getDeviceStaleTime() != seekVal) {
			List<ProtocolSetting> protocolSettings = new ArrayList<ProtocolSetting>();
			ProtocolSetting protocolSetting = new ProtocolSetting();
			protocolSetting
					.setiLyfProtocolSettingsType(DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_SETTING.ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED
							.getNumber());
			protocolSetting.setiLyfProtocolSettingsValue(seekVal);
			protocolSettings.add(protocolSetting);
			mController.setDeviceSetting(mDevice, protocolSettings);
		} else {
			this.ackSetDeviceSettings(mDevice.getDeviceId(),true);
		}

	}
	@Override
	public void ackSetComponentSetting(int deviceHash,boolean isSuccessful) {
		
		
	}
	
	@Override
	public void deviceAccessListRecived(int deviceHash,
			List<Integer> inpAccessList) {
		// A null reply is treated as an empty list.
		if (inpAccessList == null) {
			inpAccessList = new ArrayList<Integer>();
		}
		if (this.orgAccessList == null)
			this.orgAccessList = this.cloneIntegerList(inpAccessList);
		// accessList becomes the reply list itself, so adding the current user below changes that
		// same list.
		this.accessList = inpAccessList;
		// The current user is always kept in the list sent back to the device.
		if(!CommonUtils.listContainsInteger(accessList,ActivityDashboard.currentUserId)){
			accessList.add(ActivityDashboard.currentUserId);
		}

		isAccessListRefreshed = true;
		hideProgress();
		String accessListString = "";
		// Joins the names of known users found in the list, skipping blank names. Ids 3 "alpha", 4
		// "" and 7 "beta" all in the list give "alpha,beta"; with none left, the placeholder is
		// shown.
		List<User> users = this.dataSource.getAllUsers();
		for (User user : users){
			if (accessList.contains(user.getiLyfUserID())) {
				String userName = user.getUserName();
				if (userName == null || userName.isEmpty())
					continue;
				if (accessListString.isEmpty())
					accessListString = userName;
				else
					accessListString = accessListString + "," + userName;
			}
		}
		this.selectUsers.setEnabled(true);
		if (accessListString == null || accessListString.isEmpty())
			accessListString = "Select Users...";
		this.selectUsers.setText(accessListString);

	}

	@Override
	public void descriptorDataReceived(int deviceHash, Device dataDevice) {
		hideProgress();
		// The type held before this reply decides whether manager mode asks for identity
		// automatically, so it is read before being overwritten.
		int devType=this.mDevice.getDeviceType();
		this.mDevice.setDeviceType(dataDevice.getDeviceType());
		this.mDevice.setName(dataDevice.getName());
		this.mDevice.setDescription(dataDevice.getDescription());
		this.mDevice.setDeviceComponents(dataDevice.getDeviceComponents());
		name.setText(dataDevice.getName());
		description.setText(dataDevice.getDescription());
		type.setText(mDevice
				.getDeviceTypeString(dataDevice.getDeviceType()));
		// The grid edits this copy, leaving mDevice's components for diffDeviceComponents to
		// compare against on save.
		comps=dataDevice.cloneDeviceComponents();
		adp=new AdapterSettingComponents(getActivity(),R.layout.item_device_setting_switch, comps);
		gridSwitches.setAdapter(adp);
		// User mode always asks for identity without a passcode. Manager mode sends the stored
		// manager password only if the prior type was not UNKNOWN; otherwise it waits for the
		// verify button.
		if(this.preferences.getAppMode(getActivity()).equals("user")){
			this.mController.getDeviceIdentity(mDevice, null);
			showProgress();
		}else if(devType!=DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_UNKNOWN.getNumber()){
			this.mController.getDeviceIdentity(mDevice, preferences.getManagerPassword(getActivity()));
			showProgress();
		}

	}

	@Override
	public void identifyDataReceived(int deviceHash,int userAccessStatus, List<ProtocolComponentSetting> pcss) {
		// The status chooses the layout and the next request. Only case 1 keeps the progress
		// dialog, which closes when the settings and access list replies arrive.
		String loginMode = this.preferences.getAppMode(getActivity());
		switch (userAccessStatus) {
			case 1:
				this.layoutForManager.setVisibility(View.VISIBLE);
				this.verify.setVisibility(View.GONE);
				this.layoutPasscode.setVisibility(View.GONE);
				this.settingSave.setVisibility(View.VISIBLE);
				// Settings are requested once; afterwards the cached reply is replayed, which
				// still leads on to the access list.
				if (!this.isDeviceSettingsRefreshed) {
					List<ProtocolSetting> protocolSettings = new ArrayList<ProtocolSetting>();
					ProtocolSetting protocolSetting = new ProtocolSetting();
					protocolSetting
							.setiLyfProtocolSettingsType(DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_SETTING.ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED
									.getNumber());
					protocolSettings.add(protocolSetting);
					mController.getDeviceSetting(mDevice, protocolSettings);
				} else {
					deviceSettingReceived(deviceHash,settings);
				}
				this.name.setEnabled(true);
				this.description.setEnabled(true);
				haveAccessToDevice = true;
				break;
			// Both modes enable editing and mark access. Manager mode also records the passcode
			// error, and user mode shows its own layout and save button.
			case 0:
				hideProgress();
				this.name.setEnabled(true);
				this.description.setEnabled(true);
				haveAccessToDevice = true;
				if("manager".equals(loginMode)){
					LogInterface
						.createLogRecord(
								getActivity(),
								"User",
								Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
										.getNumber(),
								this.getString(R.string.iLyfErrorSubjectDevicePasscodeErrorString),
								this.getString(R.string.iLyfErrorMessageDevicePasscodeErrorString),
								true, false);
				}else{
					this.layoutForUser.setVisibility(View.VISIBLE);
					this.verify.setVisibility(View.GONE);
					this.settingSave.setVisibility(View.VISIBLE);	
				}
				break;
			// In user mode the device is disassociated and the screen is left. In manager mode
			// only an error is recorded, leaving the verify button for another passcode.
			case 3:
				hideProgress();
				if("user".equals(loginMode)){
					LogInterface
						.createLogRecord(
								getActivity(),
								"User",
								Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
										.getNumber(),
								this.getString(R.string.iLyfErrorSubjectUserAccessDeniedString),
								this.getString(R.string.iLyfErrorMessageUserAccessDeniedString),
								true, false);
					this.mController.disassociateDevice(mDevice);
					this.getActivity().onBackPressed();
				}else if("manager".equals(loginMode)){
					LogInterface
					.createLogRecord(
							getActivity(),
							"User",
							Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
									.getNumber(),
							this.getString(R.string.iLyfErrorSubjectDevicePasscodeErrorString),
							this.getString(R.string.iLyfErrorMessageDevicePasscodeErrorString),
							true, false);
				}
				
				
				break;
			default:
				break;
		}
	}

	@Override
	public void deviceSettingReceived(int deviceId,List<ProtocolSetting> settings) {
		// The reply is cached for identifyDataReceived and restores; its stale time sets both the
		// device value and the seek bar.
		this.settings = settings;
		this.isDeviceSettingsRefreshed = true;
		for (ProtocolSetting setting : settings) {
			if (setting.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_SETTING.ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED
					.getNumber()) {
				this.mDevice.getManagerModeDeviceData().setDeviceStaleTime(
						setting.getiLyfProtocolSettingsValue());
				this.managerStaleTimeSeekBar.setProgress(setting
						.getiLyfProtocolSettingsValue());
				String mins = "min";
				if (this.managerStaleTimeSeekBar.getProgress() > 1)
					mins = "mins";
				this.managerStaleTimeSeekBarVal.setText(String
						.valueOf(this.managerStaleTimeSeekBar.getProgress())
						+ " " + mins);
			} else if (setting.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_SETTING.ILYF_ENUM_DEVICE_SETTING_STALE_TIME_ALLOWED
					.getNumber()) {
				this.mDevice.getManagerModeDeviceData().setSystemEntryPoint(
						setting.getiLyfProtocolSettingsValue()==1?true:false);
			}
		}
		// The first reply continues to the access list request; later ones re-render the cached
		// list and close the dialog.
		if (!isAccessListRefreshed){
			this.mController.getDeviceAccessList(this.mDevice);
		}else{
			this.deviceAccessListRecived(deviceId,accessList);
			this.hideProgress();
		}		

	}
	/**
	 * Usage, rule and component callbacks do nothing on this screen.
	 */
	@Override
	public void deviceUsageUpdateRecieved(int deviceId,
			List<UsageRecord> usagerecords) {
	}
	@Override
	public void deviceRuleUpdateRecieved(int deviceId,byte[] commandMask) {
	}
	@Override
	public void ackSetRule(int deviceNumber,boolean isSuccessful) {
	}

	@Override
	public void deviceAssociated(boolean success, int deviceHash,
			int deviceId) {

		// A failed association records an error and leaves the screen; a successful one stores the
		// device id and starts the reading chain.
		if (!success) {
			LogInterface
					.createLogRecord(
							getActivity(),
							"System",
							Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
									.getNumber(),
							getString(R.string.iLyfErrorSubjectDeviceErrorString),
							getString(R.string.iLyfErrorMessageDeviceErrorString),
							true, false);
			this.hideProgress();
			activityInstance.onBackPressed();
		} else {
			if (mDevice.getName() == null)
				Toast.makeText(getActivity(),
						"Evberen device connected", Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getActivity(), "Evberen device " + mDevice.getName() + " connected",
						Toast.LENGTH_LONG).show();
			mDevice.setDeviceId(deviceId);
			mController.getDeviceDescriptorData(mDevice);
		}

	}

	@Override
	public void associationProgress(int progress, String message) {
	}

	@Override
	public void newUuid(UUID uuid, int uuidHash, int rssi, String name) {
	}

	@Override
	public void newUuid(UUID uuid, int state) {
	}

	@Override
	public void deviceListUpdate(List<Device> devices) {
	}

	@Override
	public void deviceStateUpdate(String uuid, int state) {
		// The previous state is read before it is overwritten below; the CONNECTING check relies
		// on it.
		int old_state = mDevice.getState();
		if (state == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED
				.getNumber()) {
			// Only the first CONNECTED report for this device acts, so repeated reports don't
			// request the descriptor again.
			if (!mDevice.isConnected()
					&& uuid.equalsIgnoreCase(mDevice.getUUID())) {
				mDevice.setConnected(true);
				mDevice.setState(state);
				if (mDevice.getName() == null)
					Toast.makeText(getActivity(),
							"Evberen device connected", Toast.LENGTH_LONG).show();
				else
					Toast.makeText(getActivity(), "Evberen device " + mDevice.getName() + " connected",
							Toast.LENGTH_LONG).show();
				this.mController.getDeviceDescriptorData(mDevice);
			}
		} else if (uuid.equalsIgnoreCase(mDevice.getUUID())) {
			mDevice.setConnected(false);
			mDevice.setIdentified(false);
			// The state is kept, so that a failed attempt (CONNECTING, then DISCONNECTED) is seen.
			mDevice.setState(state);
			if ((Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED
					.getNumber() == state)
					|| (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN
							.getNumber() == state)) {
				// Only a drop straight out of CONNECTING counts as a failed connection and leaves
				// the screen; other disconnects just update the device flags.
				if (old_state == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING
						.getNumber()) {
					progress.hide();
					LogInterface
							.createLogRecord(
									getActivity(),
									"System",
									Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
											.getNumber(),
									"Device Connection Error",
									"Device "
											+ mDevice.getName()
											+ " could not be connected Please reset your mobile bluetooth connection and/or move closer to the device and try again ",
									true, false);
					hideProgress();
					activityInstance.onBackPressed();
				}
			}
		}
	}

	@Override
	public void newAppearance(int uuidHash, byte[] appearance,
			String shortName) {
		// A new appearance for this device's hash while on this screen is treated as a failed
		// connection: the flags are reset and the screen is left.
		if (this.mDevice.getDeviceHash() == uuidHash) {
			LogInterface
					.createLogRecord(
							getActivity(),
							"System",
							Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
									.getNumber(),
							"Device Connection Error",
							"Device "
									+ mDevice.getName()
									+ " could not be connected Please reset your mobile bluetooth connection and/or move closer to the device and try again ",
							true, false);
			mDevice.setConnected(false);
			mDevice.setIdentified(false);
			hideProgress();
			activityInstance.onBackPressed();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	// ***************Helper Methods*******************************//
	private void showProgress() {
		progress.show();
	}



	private void savingComplete() {
		hideProgress();
		this.newDevice=false;
		// Clearing newDevice keeps onDestroy from deleting the now saved device. The UUID,
		// compared ignoring case, is removed from a copy of the skipped list so the loop over the
		// original stays intact.
		List<String> skips=this.activityInstance.preferences.getSkippedDevices(activityInstance);
		List<String> modifiedSkips=new ArrayList<String>(skips);
		for(String uuid:skips){
			if(uuid.equalsIgnoreCase(mDevice.getUUID())){
				modifiedSkips.remove(uuid);
				break;
			}
		}
		this.activityInstance.preferences.setSkippedDevices(activityInstance,modifiedSkips);
		Toast.makeText(getActivity(),
				this.getString(R.string.iLyfSettingsSavedString), Toast.LENGTH_LONG)
				.show();

	}

	/**
	 * Returns null for null input, otherwise a new list holding the same elements in order.
	 */
	private List<Integer> cloneIntegerList(List<Integer> src) {
		List<Integer> dest = null;
		if (src != null) {
			dest = new ArrayList<Integer>();
			for (Integer i : src) {
				dest.add(i);
			}
		}
		return dest;
	}

	/**
	 * Uses dismiss, whereas the cancel listener calls hide; showProgress can show the same dialog
	 * again afterwards.
	 */
	private void hideProgress() {
		progress.dismiss();
	}

	@Override
	public void deviceCommandProtocolTimeoutRecieved(int deviceHash) {
		// Only a timeout for this device's hash ends the screen, after closing the dialog and
		// recording the error.
		if(this.mDevice.getDeviceHash()==deviceHash){
			hideProgress();
			LogInterface
			.createLogRecord(
					activityInstance,
					"System",
					Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR
							.getNumber(),
							"Device Communication Error",
					"Current Device Settings could not be retrieved due to error, Please reset ble/network and try again",
					true, false);
			activityInstance.onBackPressed();
		}
	}

}
