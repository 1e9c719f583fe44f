package com.evberen.cruze.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.fragment.FragmentExpress;
import com.evberen.cruze.fragment.FragmentRuleInfo;
import com.evberen.cruze.fragment.FragmentRuleList;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Device rows for the express view. Rule state per device is kept in three lists, looked up by
 * device hash.
 */
public class AdapterExpressDevices extends ArrayAdapter<Device> {

	private int layoutResID;
	private Context context;
	private FragmentExpress fragmentExpress;
	private List<Device> devices;
	/**
	 * Holds devices whose set-rule button may be enabled. A device is added by deviceRuleUpdate
	 * and removed after a start/stop tap. add, contains and remove here use Device.equals, while
	 * the lookup helpers compare getDeviceHash.
	 */
	private List<Device> enableRuleButtonOnDevice = new ArrayList<Device>();
	private List<Device> ruleRunning = new ArrayList<Device>();
	private List<Device> ruleMine = new ArrayList<Device>();
	FragmentManager mgr;

	public AdapterExpressDevices(Context context, int layoutResourceID, List<Device> listItem, FragmentExpress f, FragmentManager mgr) {
		super(context, layoutResourceID, listItem);
		this.context = context;
		this.layoutResID = layoutResourceID;
		this.devices = listItem;
		this.fragmentExpress = f;
		this.mgr = mgr;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View itemV, ViewGroup parent) {

		View view = itemV;
		Device dItem = devices.get(position);

		// Every listed device must exist in the data source by hash. A missing one makes the next
		// line throw NullPointerException.
		Device device = fragmentExpress.dataSource.getDeviceByUUIdHash(dItem.getDeviceHash());
		// update profile id
		dItem.setProfileID(device.getProfileID());

		dItem.getProfileID();
		dItem.getName();
		dItem.getDeviceType();
		final ViewHolder viewHolder;
		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			viewHolder = new ViewHolder();
			view = inflater.inflate(layoutResID, parent, false);

			viewHolder.deviceName = (TextView) view.findViewById(R.id.txt_express_device_name);
			viewHolder.rule = (Button) view.findViewById(R.id.button_express_device_rule);
			viewHolder.deviceType = (ImageView) view.findViewById(R.id.image_express_device_type);
			viewHolder.infoRuleButton = (Button) view.findViewById(R.id.btn_express_rule_info);
			viewHolder.setRuleButton = (Button) view.findViewById(R.id.btn_express_set_rule);
			viewHolder.associateButton = (Button) view.findViewById(R.id.btn_express_device_associate);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_express);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// Rows are recycled, so tags and holder data are reset on every bind. Click handlers read
		// the device from the tag, not from position.
		viewHolder.rule.setTag(dItem);
		viewHolder.infoRuleButton.setTag(dItem);
		viewHolder.setRuleButton.setTag(dItem);
		viewHolder.associateButton.setTag(dItem);
		viewHolder.device = dItem;

		viewHolder.deviceName.setText(dItem.getName());
		int ruleID = dItem.getRuleID();
		String ruleName = "Set Rule";
		boolean isRuleAvail = false;
		// A rule id of -1 means no rule. If the rule is missing or unnamed, the label stays "Set
		// Rule" and isRuleAvail stays false.
		if (ruleID != -1) {
			Rule deviceRule = fragmentExpress.activityInstance.dataSource.getRuleByRuleId(ruleID);
			if (deviceRule != null && deviceRule.getRuleName() != null) {
				ruleName = deviceRule.getRuleName() + " rule";
				isRuleAvail = true;
			}
		}

		viewHolder.rule.setText(ruleName);
		viewHolder.deviceType.setImageResource(dItem.getDeviceIconResource());
		// Optional widgets are reset to GONE first so a recycled row does not keep state from
		// another device.
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.setRuleButton.setVisibility(View.GONE);
		viewHolder.infoRuleButton.setVisibility(View.GONE);

		if (fragmentExpress.activityInstance.isConnected) {
			// While controllerStatus is 1 the associate button is disabled here, and the later
			// branches only enable it for other values.
			if (fragmentExpress.activityInstance.controllerStatus == BleService.MSG_CONROLLER_STATUS_BUSY) {
				setDisabledView(viewHolder.associateButton);
			}
			// Validated before association and state are read below.
			dItem.validateState();
			if (dItem.isAssociated()) {
				viewHolder.associateButton.setSelected(true);
				if (fragmentExpress.activityInstance.controllerStatus != BleService.MSG_CONROLLER_STATUS_BUSY) {
					setEnabledView(viewHolder.associateButton);
				}

				if (dItem.isIdentified()) {
					dItem.setIdentifying(false);
					viewHolder.progressBar.setVisibility(View.GONE);
					if (ruleID != -1) {
						viewHolder.setRuleButton.setVisibility(View.VISIBLE);
						viewHolder.infoRuleButton.setVisibility(View.VISIBLE);
						setEnabledView(viewHolder.infoRuleButton);
						if (isRuleAvail) {
							setEnabledView(viewHolder.infoRuleButton);
							if (enableRuleButton(dItem)) {
								setEnabledView(viewHolder.setRuleButton);
							}
							else {
								setDisabledView(viewHolder.setRuleButton);
							}
						}
						else {
							setDisabledView(viewHolder.setRuleButton);
							setDisabledView(viewHolder.infoRuleButton);
						}
						// The stop icon shows when a rule is running and is marked mine, the
						// alternate stop icon when it is running but not mine, and the start icon
						// otherwise.
						if (isRuleRunningOnDevice(dItem)) {
							if (isRuleMineOnDevice(dItem)) {
								viewHolder.setRuleButton.setBackgroundResource(R.drawable.rule_stop);
							}
							else viewHolder.setRuleButton.setBackgroundResource(R.drawable.rule_stop_else);
						}
						else {
							viewHolder.setRuleButton.setBackgroundResource(R.drawable.rule_start);
						}
					}

				}
				else {
					// The identifying flag keeps the identify command from being resent on every
					// rebind until the device reports identified.
					if (!dItem.isIdentifying()) {
						dItem.setIdentifying(true);
						fragmentExpress.sendIdentifyCommand(dItem);
					}
					viewHolder.progressBar.setVisibility(View.VISIBLE);
				}

			}
			else {
				if (dItem.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()) {
					if (fragmentExpress.activityInstance.controllerStatus != BleService.MSG_CONROLLER_STATUS_BUSY) {
						setEnabledView(viewHolder.associateButton);
					}
					viewHolder.progressBar.setVisibility(View.GONE);
				}
				else {
					setDisabledView(viewHolder.associateButton);
					if (dItem.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber()) {
						viewHolder.progressBar.setVisibility(View.GONE);
					}
					else {
						viewHolder.progressBar.setVisibility(View.VISIBLE);
					}
				}

				viewHolder.associateButton.setSelected(false);
			}
		}
		else {
			setDisabledView(viewHolder.associateButton);
		}

		// This overwrites the Device tag set above with the holder, because onAssociationClicked
		// reads the ViewHolder from the tag.
		viewHolder.associateButton.setTag(viewHolder);
		viewHolder.associateButton.setOnClickListener(onAssociationClicked);

		// Sends start when no rule is running and stop when one is. Removing the device disables
		// the button on the next rebind until deviceRuleUpdate re-adds it.
		viewHolder.setRuleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device device = (Device) v.getTag();
				fragmentExpress.sendRuleCommand(device, !isRuleRunningOnDevice(device));
				enableRuleButtonOnDevice.remove(device);
			}
		});

		viewHolder.infoRuleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device device = (Device) v.getTag();
				Fragment fragment = new FragmentRuleInfo();
				Bundle bundle = new Bundle();
				bundle.putInt("deviceHash", device.getDeviceHash());
				fragment.setArguments(bundle);
				FragmentTransaction ft = mgr.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
			}
		});

		viewHolder.rule.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device device = (Device) v.getTag();
				Fragment fragment = new FragmentRuleList();
				Bundle bundle = new Bundle();
				bundle.putInt("deviceHash", device.getDeviceHash());
				fragment.setArguments(bundle);
				FragmentTransaction ft = mgr.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();

			}
		});

		return view;
	}

	/**
	 * Also makes the button visible, so calling this on a GONE button shows it dimmed (alpha 0.5)
	 * and unclickable.
	 */
	public static void setDisabledView(Button v) {
		v.setVisibility(View.VISIBLE);
		v.setAlpha(0.5f);
		v.setEnabled(false);
	}

	public static void setEnabledView(Button v) {
		v.setVisibility(View.VISIBLE);
		v.setAlpha(1f);
		v.setEnabled(true);
	}

	public static class ViewHolder {
		TextView deviceName;
		Button rule;
		ImageView	deviceType;
		Button setRuleButton;
		Button infoRuleButton;
		Button associateButton;
		ProgressBar progressBar;
		Device device;
	}

	/**
	 * The selected state, set in getView, mirrors association. The progress bar is shown on every
	 * tap, even when no command is sent.
	 */
	private View.OnClickListener onAssociationClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			ViewHolder holder = (ViewHolder) v.getTag();
			holder.progressBar.setVisibility(View.VISIBLE);
			Device onClickDevice = holder.device;
			if (fragmentExpress.activityInstance.isConnected == true) {
				if (!holder.associateButton.isSelected()) {
					if (holder.associateButton.isEnabled() && !onClickDevice.isAssociated()) {
						fragmentExpress.controller.associateDevice(onClickDevice.getDeviceHash());
					}
				}
				else {
					if (holder.associateButton.isEnabled() && onClickDevice.isAssociated()) {
						fragmentExpress.controller.disassociateDevice(onClickDevice);
						// Local flags are reset and the list is redrawn right away, without
						// waiting for the controller to report.
						onClickDevice.setAssociated(false);
						onClickDevice.setIdentified(false);
						notifyDataSetChanged();
					}
					else {
						LogInterface.createLogRecord(
								(Activity)context,
								"User",
								Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(),
								context.getString(R.string.iLyfWarningSubjectDisassocErrorString),
								context.getString(R.string.iLyfWarningMessageDisassocErrorString),
								true,
								false);
					}
				}
			}
		}
	};

	/**
	 * isMine and isEnabled are unboxed, so null for either throws NullPointerException. isMine is
	 * ignored when isEnabled is false. The lists never receive duplicates.
	 */
	public void deviceRuleUpdate(Device device, Boolean isMine, Boolean isEnabled) {
		if (!enableRuleButton(device)) {
			enableRuleButtonOnDevice.add(device);
		}
		if (isEnabled) {
			if (!ruleRunning.contains(device)) {
				ruleRunning.add(device);
			}
			if (isMine) {
				if (!ruleMine.contains(device)) {
					ruleMine.add(device);
				}
			}
			else {
				if (ruleMine.contains(device)) {
					ruleMine.remove(device);
				}
			}
		}
		else {
			if (ruleRunning.contains(device)) {
				ruleRunning.remove(device);
			}
			if (ruleMine.contains(device)) {
				ruleMine.remove(device);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * This method returns true if a rule is running on the device
	 */
	private boolean isRuleRunningOnDevice(Device device) {
		// There is no early break. The whole list is scanned, and a match anywhere gives true.
		boolean retValue = false;
		for (Device d : ruleRunning) {
			if (d.getDeviceHash() == device.getDeviceHash()) {
				retValue = true;
			}
		}
		return retValue;
	}

	/**
	 * This method returns true if the rule running on the device is marked as mine
	 */
	private boolean isRuleMineOnDevice(Device device) {
		boolean retValue = false;
		for (Device d : ruleMine) {
			if (d.getDeviceHash() == device.getDeviceHash()) {
				retValue = true;
			}
		}
		return retValue;
	}

	private boolean enableRuleButton(Device device) {
		boolean retValue = false;
		for (Device d : enableRuleButtonOnDevice) {
			if (d.getDeviceHash() == device.getDeviceHash()) {
				retValue = true;
			}
		}
		return retValue;
	}
}
