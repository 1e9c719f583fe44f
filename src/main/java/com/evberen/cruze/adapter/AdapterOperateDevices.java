/*
 * Binds one row per device, showing its name, icon, association state and profile buttons. For an
 * associated, identified device it also lays the known components over a main grid and a last-row
 * grid, and each grid's child adapter gets that device's entry from the shared component-settings
 * map. Each bind rereads the device's profile ID from the fragment's data source and sets button
 * states from the activity's connection and controller status. An association click calls the
 * fragment's controller and adds the device to the profile-enable list. A profile-button click
 * sends the profile's settings and removes the device from that list. Both paths redraw rows
 * through notifyDataSetChanged.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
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
import com.evberen.cruze.fragment.FragmentOperate;
import com.evberen.cruze.fragment.FragmentProfileList;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.widget.NestedGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AdapterOperateDevices extends ArrayAdapter<Device> {
	private Context context;
	private int layoutResID;
	private List<Device> devices;
	/**
	 * Used only by the profile-list click to swap in the profile list fragment.
	 */
	FragmentManager mgr;
	private FragmentOperate fragmentOperate;
	/**
	 * Keyed by device; each bind hands the row device's list to both component grid adapters, so a
	 * device without an entry passes them null.
	 */
	private Map<Device, List<ProtocolComponentSetting>> componentSettingsMap;
	/**
	 * Devices whose profile button may be enabled. It starts with the devices associated at
	 * construction, grows on each association click and loses a device once its profile is
	 * applied. Entries are not de-duplicated, so every entry with the device's hash is removed.
	 */
	private List<Device> enableProfilesOnDevice = new ArrayList<Device>();

	/**
	 * Caches a row's views and the device last bound to it; the association button carries the
	 * holder as its tag so the shared click handler can reach the row's progress bar and device.
	 */
	public static class ViewHolder {
		TextView deviceName;
		Button associateButton;
		Button profile;
		Button profileButton;
		ImageView deviceType;
		NestedGridView gridView;
		public NestedGridView gridViewLast;
		ProgressBar progressBar;
		Device device;

	}

	/**
	 * Seeds the enable list with every device already associated when the adapter is built, so
	 * those devices can offer the profile button before any association click.
	 */
	public AdapterOperateDevices(Context context, int resource, List<Device> objects, FragmentOperate fragmentOperate, Map<Device, List<ProtocolComponentSetting>> compSettingsMap, FragmentManager mgr) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResID = resource;
		devices = objects;
		this.fragmentOperate = fragmentOperate;
		this.componentSettingsMap = compSettingsMap;
		this.mgr = mgr;
        for (Device d: devices) {
            if(d.isAssociated()) {
                enableProfilesOnDevice.add(d);
            }
        }

	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		Device dItem = devices.get(position);
		// The list item may carry an old profile ID, so it is refreshed from the stored record
		// found by hash before anything is drawn.
		Device device = fragmentOperate.dataSource.getDeviceByUUIdHash(dItem.getDeviceHash());
		dItem.setProfileID(device.getProfileID());
		
		if (view == null) {
			LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(layoutResID, parent, false);

			viewHolder.deviceName = (TextView) view.findViewById(R.id.txt_operate_device_name);
			viewHolder.profile = (Button) view.findViewById(R.id.button_operate_device_profile);
			viewHolder.deviceType = (ImageView) view.findViewById(R.id.image_operate_device_type);
			viewHolder.profileButton = (Button) view.findViewById(R.id.btn_operate_device_profile);
			viewHolder.associateButton = (Button) view.findViewById(R.id.btn_operate_device_associate);
			viewHolder.gridView = (NestedGridView) view.findViewById(R.id.grid_operate_device_component);
			viewHolder.gridViewLast = (NestedGridView) view.findViewById(R.id.grid_operate_device_component_last);
			viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.progress_operate);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Tags are set on every bind because recycled rows keep the previous row's tags, and both
		// click handlers read the device from them.
		viewHolder.profile.setTag(dItem);
		viewHolder.profileButton.setTag(dItem);

		// Becomes true only when the profile ID resolves to a profile with a name; it is later
		// narrowed by the enable list.
		boolean profileButtonEnabled=false;
		viewHolder.device = dItem;
		viewHolder.deviceName.setText(dItem.getName());
		String profile = "Set Profile";
		if (dItem.getProfileID() != -1) {
			Profile profiles = fragmentOperate.activityInstance.dataSource.getProfileById(dItem.getProfileID());
			if (profiles != null) {
				if (profiles.getProfileName() != null) {
					profileButtonEnabled = true;
					profile = profiles.getProfileName() + " profile";
				}
			}
		}
		viewHolder.profile.setText(profile);

		// A device with at most one component gets no profile-list button.
		if (dItem.getDeviceComponents().size() <= 1) {
			viewHolder.profile.setVisibility(View.GONE);
		} else {
			viewHolder.profile.setVisibility(View.VISIBLE);
		}
		viewHolder.deviceType.setImageResource(dItem.getDeviceIconResource());
		viewHolder.progressBar.setVisibility(View.GONE);

		// When disconnected, the final branch disables the association button and hides the
		// profile button and both grids.
		if (fragmentOperate.activityInstance.isConnected) {
			// While the controller is busy the association button is disabled; the associated and
			// disconnected branches below re-enable it only when not busy.
			if (fragmentOperate.activityInstance.controllerStatus == BleService.MSG_CONROLLER_STATUS_BUSY) {
				setDisabledView(viewHolder.associateButton);
			}
			// State is recomputed before isAssociated is read.
			dItem.validateState();
			if (dItem.isAssociated()) {
				viewHolder.associateButton.setSelected(true);
				if (fragmentOperate.activityInstance.controllerStatus != BleService.MSG_CONROLLER_STATUS_BUSY) {
					setEnabledView(viewHolder.associateButton);
				}
				if (dItem.getProfileID() != -1 && dItem.getDeviceComponents().size() > 1) {
					viewHolder.profileButton.setVisibility(View.VISIBLE);
				} else {
					viewHolder.profileButton.setVisibility(View.GONE);
				}

				viewHolder.gridView.setGravity(Gravity.CENTER);
				int numSocket = 0;
				int numSimple = 0;
				int numReg = 0;
				int numUnknown = 0;
				List<Component> comps = dItem.getDeviceComponents();
				// Switches count as simple, sockets as sockets, and regulated switches and timers
				// both as regulated; anything else is unknown and left out of the layout.
				for (Component comp : comps) {
					if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SWITCH.getNumber()) {
						numSimple++;
					} else {
						if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SOCKET.getNumber()) {
							numSocket++;
						} else {
							if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH.getNumber()) {
								numReg++;
							} else {
								if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_TIMER.getNumber()) {
									numReg++;
								} else {
									numUnknown++;
								}
							}
						}
					}
				}
				// Default is three columns by two rows. At most three known components share one
				// row, one column each. More than one regulated component, or one with two or more
				// switches and sockets, forces two by two. For example, one timer and two
				// switches: 3 known gives x 3, y 1, then the regulated rule gives x 2, y 2.
				int x = 3;
				int y = 2;
				if (comps.size() - numUnknown <= 3) {
					x = comps.size() - numUnknown;
					y = 1;
				}
				if (numReg > 1 || (numReg > 0 && numSocket + numSimple > 1)) {
					x = 2;
					y = 2;
				}

				viewHolder.gridView.setNumColumns(x);
				// axLast is what is left after filling full rows of x columns; the guard keeps x =
				// 0 (no known components) out of the modulo. Five switches: x 3, y 2, axLast 2, so
				// the main grid is 80dp for one row and the second grid shows two in two columns.
				// Three switches: x 3, y 1, axLast 0, height 90dp.
				int axLast = 0;
				if (comps.size() > numUnknown) {
					axLast = (comps.size() - numUnknown) % x;
				}
				boolean nolast = axLast > 0 ? false : true;
				int last = nolast ? 0 : 1;
				// 80dp per full row; a partial last row goes to the second grid, otherwise 10dp padding is added
				ViewGroup.LayoutParams lParams = viewHolder.gridView.getLayoutParams();
				int axDim = CommonUtils.convertDpToPixels(nolast ? (y - last - 0) * 80 + 10 * (1 - last) : (y - last) * 80, context);
				lParams.height = axDim;
				viewHolder.gridView.setLayoutParams(lParams);
				// Once identified, the identifying flag is cleared and the grids replace the
				// spinner. Until then the identify command is sent only on a bind that finds the
				// device neither identified nor identifying, and the spinner shows.
				if (dItem.isIdentified()) {
					dItem.setIdentifying(false);
					viewHolder.gridView.setVisibility(View.VISIBLE);
					if (axLast > 0)
						viewHolder.gridViewLast.setVisibility(View.VISIBLE);
					else
						viewHolder.gridViewLast.setVisibility(View.GONE);
					viewHolder.progressBar.setVisibility(View.GONE);
				} else {
					if (!dItem.isIdentifying()) {
						dItem.setIdentifying(true);
						fragmentOperate.sendIdentifyCommand(dItem, null);
					}
					viewHolder.gridView.setVisibility(View.GONE);
					viewHolder.gridViewLast.setVisibility(View.GONE);
					viewHolder.progressBar.setVisibility(View.VISIBLE);
				}
				// Known components fill the main grid, in list order, up to the known count minus
				// axLast; the rest go to the last-row grid. Components whose type does not
				// resolve, or resolves to unknown, are skipped.
				ArrayList<Component> opComps = new ArrayList<Component>();
				ArrayList<Component> opCompsLast = new ArrayList<Component>();

				for (Component c : comps) {
					ILYF_ENUM_COMPONENT_TYPE type = ILYF_ENUM_COMPONENT_TYPE.getValue(c.getComponentType());
					if (type != null && type != ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN) {
						if (opComps.size() < comps.size() - numUnknown - axLast)
							opComps.add(c);
						else
							opCompsLast.add(c);
					}
				}
				// New child adapters are built on every bind; when axLast is 0 the last-row grid
				// keeps its old adapter but is hidden.
				AdapterOperateDeviceSwitches adp = new AdapterOperateDeviceSwitches(context, R.layout.item_operate_device_regulated_switch, fragmentOperate, dItem, opComps, componentSettingsMap.get(dItem));
				viewHolder.gridView.setAdapter(adp);
				if (axLast > 0) {
					viewHolder.gridViewLast.setGravity(Gravity.CENTER);
					viewHolder.gridViewLast.setNumColumns(axLast);
					AdapterOperateDeviceSwitches adpLast = new AdapterOperateDeviceSwitches(context, R.layout.item_operate_device_regulated_switch, fragmentOperate, dItem, opCompsLast, componentSettingsMap.get(dItem));
					viewHolder.gridViewLast.setAdapter(adpLast);
				}
				// A named profile enables the button only while the device's hash is in the enable
				// list; duplicate entries make no difference.
				if(profileButtonEnabled){
                    profileButtonEnabled = false;
					for (Device d : enableProfilesOnDevice) {
						if (dItem.getDeviceHash() == d.getDeviceHash())
							profileButtonEnabled = true;
					}
				}
				// Same condition as the visibility check above, so styling applies only to a shown
				// button.
				if (dItem.getProfileID() != -1 && dItem.getDeviceComponents().size() > 1) {
					if (profileButtonEnabled) {
						setEnabledView(viewHolder.profileButton);
						viewHolder.profileButton.setBackgroundResource(R.drawable.profile_set_action);
					} else {
						setDisabledView(viewHolder.profileButton);
						viewHolder.profileButton.setBackgroundResource(R.drawable.profile_set);
					}
				}
			} else {
				// An unassociated device can be associated only when disconnected and the
				// controller is not busy. Any other state disables the button, with the spinner
				// hidden only for offline devices and shown for the rest.
				if (dItem.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()) {
					if (fragmentOperate.activityInstance.controllerStatus != BleService.MSG_CONROLLER_STATUS_BUSY) {
						setEnabledView(viewHolder.associateButton);
					}
					viewHolder.profileButton.setVisibility(View.GONE);
					viewHolder.progressBar.setVisibility(View.GONE);
				} else {
					setDisabledView(viewHolder.associateButton);
					viewHolder.profileButton.setVisibility(View.GONE);
					if (dItem.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber()) {
						viewHolder.progressBar.setVisibility(View.GONE);
					} else {
						viewHolder.progressBar.setVisibility(View.VISIBLE);
					}
				}
				viewHolder.associateButton.setSelected(false);
				viewHolder.gridView.setVisibility(View.GONE);
				viewHolder.gridViewLast.setVisibility(View.GONE);
			}
		} else {
			setDisabledView(viewHolder.associateButton);
			viewHolder.profileButton.setVisibility(View.GONE);
			viewHolder.gridView.setVisibility(View.GONE);
			viewHolder.gridViewLast.setVisibility(View.GONE);
		}

		// Attached on every bind so the shared listener gets this row's holder.
		viewHolder.associateButton.setTag(viewHolder);
		viewHolder.associateButton.setOnClickListener(onAssociationClicked);

		final ViewHolder holder = viewHolder;
		viewHolder.profileButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device device = (Device) v.getTag();
				int profileId = device.getProfileID();
				List<Component> components = fragmentOperate.dataSource.getComponentsByDeviceId(device.getDeviceHash());
				List<ProfileComponent> profileComponents = fragmentOperate.dataSource.getProfileComponentsByProfileId(profileId);
				List<ProtocolComponentSetting> pcsl = new ArrayList<ProtocolComponentSetting>();
				// Builds one settings group per profile component that is not marked don't-care
				// and has a settings list, numbered by the component number. Each setting carries
				// the device hash and the id of the device component with the same number.
				for (ProfileComponent pc : profileComponents) {
					if (!pc.getDontCareSettings()) {
						List<ProfileSetting> psl = fragmentOperate.dataSource.getProfileComponentSettingsByProfileComponentId(pc.getProfileComponentId());
						List<ProtocolSetting> protocolSettingList = new ArrayList<ProtocolSetting>();
						if (psl != null) {
							Component comp = null;
							for (Component c : components) {
								if (c.getNumber() == pc.getNumber()) {
									comp = c;
									break;
								}
							}
							ProtocolComponentSetting pcs = new ProtocolComponentSetting();
							pcs.setComponentNumber(pc.getNumber());
							for (ProfileSetting ps : psl) {
								ProtocolSetting protocolSetting = new ProtocolSetting();
								protocolSetting.setDeviceId(device.getDeviceHash());
								protocolSetting.setiLyfProtocolSettingsType(ps.getiLyfProtocolSettingsType());
								protocolSetting.setiLyfProtocolSettingsValue(ps.getiLyfProtocolSettingsValue());
								protocolSetting.setComponentId(comp.getId());
								protocolSettingList.add(protocolSetting);
							}
							pcs.setProtocolComponentsSettings(protocolSettingList);
							pcsl.add(pcs);
						}
					}
				}
				fragmentOperate.setComponentSettingsCommand(device, pcsl);
				// Every entry with this hash is removed, walking backwards so a removal does not
				// shift entries not yet checked; the button is then disabled without waiting for a
				// redraw.
				for (int i = enableProfilesOnDevice.size() - 1; i >= 0; i--) {
					if (enableProfilesOnDevice.get(i).getDeviceHash() == device.getDeviceHash())
						enableProfilesOnDevice.remove(i);
				}
				holder.profileButton.setBackgroundResource(R.drawable.profile_set);
				setDisabledView(holder.profileButton);
			}
		});

		viewHolder.profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the profile list for this device with its hash and an activityId of -1,
				// replacing the content frame and adding to the back stack so back returns here.
				Device device = (Device) v.getTag();
				Fragment fragment = new FragmentProfileList();
				Bundle bundle = new Bundle();
				bundle.putInt("deviceHash", device.getDeviceHash());
				bundle.putInt("activityId", -1);
				fragment.setArguments(bundle);
				FragmentTransaction ft = mgr.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();

			}
		});

		return view;
	}

	/**
	 * Both helpers also force the button visible, so either one undoes an earlier GONE.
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

	private View.OnClickListener onAssociationClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			holder.progressBar.setVisibility(View.VISIBLE);
			Device device = holder.device;
			
			if (fragmentOperate.activityInstance.isConnected) {
				if (!holder.associateButton.isSelected()) {
					if (holder.associateButton.isEnabled()) {
						if(!device.isAssociated()) fragmentOperate.controller.associateDevice(device.getDeviceHash());
					}
					enableProfileButton(device);
				} else {
					if (holder.associateButton.isEnabled() && device.isAssociated()) {
						fragmentOperate.controller.disassociateDevice(device);
						device.setAssociated(false);
						device.setIdentified(false);
						notifyDataSetChanged();
					} else {
						LogInterface.createLogRecord((Activity) context, "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), context.getString(R.string.iLyfWarningSubjectDisassocErrorString),
								context.getString(R.string.iLyfWarningMessageDisassocErrorString), true, false);
					}
				}
			}
		}

	};

	/**
	 * Adds without checking for duplicates, then redraws every row so each profile button's state
	 * is worked out again.
	 */
	public void enableProfileButton(Device device) {
		enableProfilesOnDevice.add(device);
		 notifyDataSetChanged();
	}

}
