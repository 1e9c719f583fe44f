package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterRuleInfo;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.DeviceDataListener;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one device's rule with its met and miss activity lists. While visible it asks the
 * controller for the rule status every 10 seconds and reacts only to rule updates and command
 * timeouts.
 */
public class FragmentRuleInfo extends Fragment implements DeviceDataListener {
	
	private ListView listView;
	private AdapterRuleInfo adp;
	private TextView name;
	private ImageView rule_image;
	public ILyfDataSource dataSource;
	public static final String TAG = "ActivityDashboard";
	public DeviceController controller;
	public ActivityDashboard activityInstance;
	public static final int CRUZ_ACTIVITY_VALUE = 1701;
	Uri uri;
	FrameLayout frameLayout;
	private TextView met_miss;
	/**
	 * Starts true, so the met list is shown until a rule update reports the miss case.
	 */
	boolean isCxnEstabllishedCase = true;
	Device device;
	private Rule rule;
	// This flag tells if we should keep updating the fragment because it is visible or not
	boolean isVisible = false;
	// Single handler for the polling chain, so a new call replaces any pending repost
	private final Handler ruleUpdateHandler = new Handler();
	/**
	 * Stays -1 until the first accepted rule update, then holds the low 7 bits of update[1], so 0
	 * to 127.
	 */
	int activeRow = -1;
	List<iLyfActivity> activityListForAdapter = new ArrayList<iLyfActivity>();

	@SuppressWarnings("deprecation")
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onAttach(Activity activity) {
	    super.onAttach(activity);
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
	        onAttachToContext(activity);
	    }
	}

	/**
	 * The context must be an ActivityDashboard that also implements DeviceController, or the casts
	 * throw ClassCastException.
	 */
	protected void onAttachToContext(Context context) {
        controller = (DeviceController)context;
        dataSource = new ILyfDataSource(getActivity());
        activityInstance = (ActivityDashboard)context;
	}
	public FragmentRuleInfo() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_rule_info, container, false);
		// activityInstance is set in onAttach, which always runs before onCreateView.
		initFragment(view,activityInstance.getConfiguration().orientation);
		// The layout is wrapped so onConfigurationChanged can swap in a freshly inflated child
		// while the fragment keeps the same root view.
		frameLayout = new FrameLayout(getActivity());
		frameLayout.addView(view);
		return frameLayout;
	}
	
	/**
	 * isVisible is set first so the getRuleUpdate call below actually sends and schedules
	 * requests. A rule ID of -1 means no rule is assigned and nothing rule-specific is loaded. The
	 * met list is always built; the miss list only for connection-triggered rules.
	 */
	private void initFragment(View view, int orientation) {
		isVisible = true;
		controller.setDeviceDataListener(this);
		name = (TextView) view.findViewById(R.id.rule_name);
		listView = (ListView) view.findViewById(R.id.list_activity);
		rule_image = (ImageView) view.findViewById(R.id.image);
		met_miss = (TextView)view.findViewById(R.id.rule_miss_met_case_text);
		Bundle bundle = this.getArguments();
		if(bundle != null){
			int deviceHash = bundle.getInt("deviceHash");
			device = dataSource.getDeviceByUUIdHash(deviceHash);
			// get the rule ID
			int ruleId = device.getRuleID();
			device.setDeviceComponents(dataSource.getComponentsByDeviceId(deviceHash));
			// if the rule ID is set for the device
			if(ruleId != -1) {
				// Read update from HUb about the same.
				getRuleUpdate();
				// Load the rule details
				rule = dataSource.getRuleByRuleId(ruleId);
				// create the activity list for rule meet case
				rule.setActivityList(true, createActivityListFromIds(true));
				if(rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()){
					// create the activity list for rule miss case
					rule.setActivityList(false, createActivityListFromIds(false));
				}
				if(rule.getRuleName() != null){
					name.setText(rule.getRuleName());
					if(rule.getImagePath() != null && !rule.getImagePath().isEmpty()){
						Uri uri = Uri.parse(rule.getImagePath());	
						Bitmap bitmap = null;
						try {
							bitmap = MediaStore.Images.Media.getBitmap(activityInstance.getContentResolver(), uri);
							// Always scaled to 300x150, whatever the source aspect ratio.
							bitmap = Bitmap.createScaledBitmap(bitmap, 300, 150, true);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						}
						// If loading failed, bitmap is still null and the image view is left
						// unchanged.
						if (bitmap != null && rule_image != null)	{
							// Catering to the orientation change
							if(orientation == 2){
								rule_image.setImageBitmap(CommonUtils.blurBitmap(activityInstance, bitmap));
							} else {
								rule_image.setBackground(new BitmapDrawable(activityInstance.getResources(),bitmap));
							}
						}
					} else {
						// Catering to the orientation change
						if (rule_image != null) {
							if(orientation == 2){
								CommonUtils.blur(getActivity(),R.drawable.make_rule,rule_image);
							} else {
								rule_image.setBackgroundResource(R.drawable.make_rule);
							}
						}
					}
				}
			}
		}
		updateActivityListUsingAdapter();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	// Catering to the orientation change
		frameLayout.removeAllViews();
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// getView() returns frameLayout, so the lookups in initFragment find views in the child
		// just added.
		View view = getView();
		frameLayout.addView(inflater.inflate(R.layout.fragment_rule_info, (ViewGroup)view, false));
		initFragment(view,newConfig.orientation);
	}
	
	/**
	 * Each call sends one request and reposts itself after 1000 * 10 = 10000 ms on the fragment's
	 * handler, replacing any pending repost. The chain ends at the first tick after isVisible turns false.
	 */
	private void getRuleUpdate() {
		// if fragment is visible
		if(isVisible){
			controller.getDeviceRuleUpdate(device);
			// Schedule the next rule update request
			ruleUpdateHandler.removeCallbacksAndMessages(null);
			ruleUpdateHandler.postDelayed(new Runnable() {	
				@Override
				public void run() {
					getRuleUpdate();
				}
			}, 1000 * 10);
		}
	}
	
	/**
	 * The list is refilled in place rather than replaced because the adapter holds this exact list
	 * instance.
	 */
	private void makeActivityListForAdapter() {
		List<iLyfActivity> al = getActivityList();
		activityListForAdapter.clear();
		for(iLyfActivity a : al){
			activityListForAdapter.add(a);
		}
	}

	private void updateActivityListUsingAdapter(){
		makeActivityListForAdapter();
		// After a configuration change the new ListView has no adapter, so the existing adapter is
		// attached again instead of creating another.
		if (listView.getAdapter() != null) {
			adp.notifyDataSetChanged();
		} else {
			if(adp == null) {
				adp = new AdapterRuleInfo(getActivity(), R.layout.item_rule_info, activityListForAdapter,this,device);
				listView.setAdapter(adp);
			} else {
				listView.setAdapter(adp);
			}
		}
	}
	
	/**
	 * Connection-triggered rules pick the met or miss list from the latest update; every other
	 * trigger type always uses the met list.
	 */
	public List<iLyfActivity> getActivityList() {
		if (rule == null) {
			return new ArrayList<iLyfActivity>();
		}
		boolean isMet = true;
		if(rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()){
			isMet = isCxnEstabllishedCase;
		}
		return rule.getActivityList(isMet);
	}

	/**
	 * Follows the next-activity IDs from the head until -1. A head of -1 gives an empty list. The
	 * chain must end in -1, or the loop never stops.
	 */
	private List<iLyfActivity> createActivityListFromIds(boolean met) {
		int activityId = rule.getHeadActivityId(met);
		List<iLyfActivity> al = new ArrayList<iLyfActivity>();
		while(activityId != -1) {
			iLyfActivity a = dataSource.getActivityByActivityId(activityId);
			al.add(a);
			activityId = a.getNextActivityId();
		}
		return al;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the flag stops the polling chain and makes the listener callbacks ignore
		// further updates.
		isVisible = false;
		controller = null;
		rule = null;
		activityInstance = null;
		dataSource = null;
		listView = null;
		adp = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // Stores the picked image URI as the rule's image path and shows the image scaled to
		 // 300x150.
		 if (requestCode == CRUZ_ACTIVITY_VALUE && resultCode == Activity.RESULT_OK) {
			 if (data != null && data.getData() != null) {
				uri = data.getData();
				rule.setImagePath(uri.toString());
				try {
					Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
					bitmap = Bitmap.createScaledBitmap(bitmap, 300, 150, true);
					if (bitmap != null)	{
						rule_image.setImageBitmap(bitmap);
				 	}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			 }
		 }
	}

	@Override
	public void descriptorDataReceived(int deviceId, Device data) {
		// Not required for this particular fragment
	}

	@Override
	public void deviceSettingReceived(int deviceId,List<ProtocolSetting> settings) {
		// Not required for this particular fragment
	}

	@Override
	public void deviceAccessListRecived(int deviceId,List<Integer> accessList) {
		// Not required for this particular fragment
	}

	@Override
	public void ackSetDescriptor(int deviceNumber, boolean isSuccessful) {
		// Not required for this particular fragment
	}

	@Override
	public void ackSetAccessList(int deviceNumber, boolean isSuccessful) {
		// Not required for this particular fragment
	}

	@Override
	public void ackSetManagerPasscode(int deviceNumber, boolean isSuccessful) {
		// Not required for this particular fragment
	}

	@Override
	public void ackSetComponentSetting(int deviceNumber, boolean isSuccessful) {
		// Not required for this particular fragment
	}

	@Override
	public void identifyDataReceived(int deviceId, int userAccessStatus, List<ProtocolComponentSetting > pcss) {
		// Not required for this particular fragment
	}

	@Override
	public void ackSetDeviceSettings(int deviceNumber, boolean isSuccessful) {
		// Not required for this particular fragment
	}
	
	@Override
	public void deviceUsageUpdateRecieved(int deviceId, List<UsageRecord> records) {
		// Not required for this particular fragment
	}

	/**
	 * Layout: update[0] == -1 marks a failed update. update[2] bit 0 is enabled and bit 4 is
	 * update present. update[1] bit 7 selects met and bits 0 to 6 give the active row. For
	 * example, update[1] = (byte)0x83 gives -125 & ~0x7f == -128, so met with row 3, and 0x05
	 * gives miss with row 5.
	 */
	@Override
	public void deviceRuleUpdateRecieved(int deviceHash, byte[] update) {
		// Only handle the update while the fragment is visible
		if(isVisible) {
			// if rule update recieved was not a bad one
			if (update[0] != -1) {
				// and if the update was for the device whose dashboard is currently active
				if(device.getDeviceHash() == deviceHash) {
					// rule bits: enabled flag (0x01) and update present flag (0x10)
					if((update[2] & 1) == 1
						  && (update[2] & 0x10) == 16) {
						// Check to see if it is a connection established case (high bit of the start row byte)
						isCxnEstabllishedCase = (update[1] & ~0x7f) == -128 ? true : false;
						activeRow = update[1] & 0x7f;
						met_miss.setText(isCxnEstabllishedCase ? "Met" : "Miss");
						makeActivityListForAdapter();
						adp.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * Only a timeout for this device while visible is logged; others are ignored.
	 */
	@Override
	public void deviceCommandProtocolTimeoutRecieved(int deviceHash) {
		// Not the fragment that is currently visible so ignore
		if(isVisible) {
			if(device.getDeviceHash() == deviceHash) {
				// Should update the current status region with command failure
				LogInterface.createLogRecord(activityInstance, "System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
					"Device Communication Error","Current Device Rule Status Information could not be retrieved due to error, Please try again", true, false);
			}
		}
	}
	
	@Override
	public void ackSetRule(int deviceNumber, boolean isSuccessful) {
		// Not required for this particular fragment
	}
	
	/**
	 * Returns -1 until a valid rule update has been received.
	 */
	public int getActiveRow() {
		return activeRow;
	}
}
