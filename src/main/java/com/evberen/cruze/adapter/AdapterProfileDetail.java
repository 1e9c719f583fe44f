/*
 * Binds one row per profile of a single fixed device, showing that device's name and icon and
 * laying the profile's known components over a main grid and a last-row grid. Component counts,
 * column and row choice, and grid height follow the same rules as the operate-devices rows. The
 * profile's settings are split by component number to match the component split. Each grid gets
 * its own child adapter together with the device's current components.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentProfileDetail;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileComponentSettings;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.widget.NestedGridView;

import java.util.ArrayList;
import java.util.List;

public class AdapterProfileDetail extends ArrayAdapter<Profile> {
	private Context context;
	private int layoutResID;
	List<Profile> profiles;
	FragmentProfileDetail fragmentProfileDetail;
	/**
	 * Every row shows this device's name and icon, whatever profile it holds.
	 */
	Device device;

	public static class ViewHolder {
		TextView deviceName;
		ImageView deviceType;
		Profile profile;
		NestedGridView gridView;
		public NestedGridView gridViewLast;

	}

	public AdapterProfileDetail(Context context, int resource, List<Profile> objects, FragmentProfileDetail f, Device device) {
		super(context, resource, resource, objects);
		this.context = context;
		this.layoutResID = resource;
		this.profiles = objects;
		this.fragmentProfileDetail = f;
		this.device = device;
		
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		Profile dItem = profiles.get(position);

		if (view == null) {
			LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(layoutResID, parent, false);
			viewHolder.deviceName = (TextView) view.findViewById(R.id.txt_operate_device_name);
			viewHolder.deviceType = (ImageView) view.findViewById(R.id.image_profile_device_type);
			viewHolder.gridView = (NestedGridView) view.findViewById(R.id.grid_operate_device_component);
			viewHolder.gridViewLast = (NestedGridView) view.findViewById(R.id.grid_operate_device_component_last);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		viewHolder.profile = dItem;
		viewHolder.deviceName.setText(String.valueOf(device.getName()));

		
		viewHolder.deviceType.setImageResource(device.getDeviceIconResource());
		viewHolder.gridView.setGravity(Gravity.CENTER);
		viewHolder.gridView.setVisibility(View.VISIBLE);
			
		int numSocket = 0;
		int numSimple = 0;
		int numReg = 0;
		int numUnknown = 0;
		List<ProfileComponent> comps = dItem.getComponents();
		// Regulated switches and timers both count as regulated; types outside the four are
		// unknown and take no grid cell.
		for (ProfileComponent comp : comps) {
			if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SWITCH.getNumber()) {
				numSimple++;
			} else {
				if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SOCKET.getNumber()) {
					numSocket++;
				} else {
					if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH.getNumber()
							) {
						numReg++;
					} else {
						if (comp.getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_TIMER.getNumber()
								) {
							numReg++;
						} else {
							numUnknown++;
						}
					}
				}
			}
		}
		// For example, two regulated switches: 2 known gives x 2, y 1, the regulated rule sets y
		// 2, axLast is 0, and the height is 2*80+10 = 170dp.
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
		// The guard keeps a profile with no known components, where x is 0, out of the modulo.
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
		ArrayList<ProfileComponent> opComps = new ArrayList<ProfileComponent>();
		ArrayList<ProfileComponent> opCompsLast = new ArrayList<ProfileComponent>();
		
		List<ProfileComponentSettings> pcsl = dItem.getProfileSettings();
		List<ProfileComponentSettings> working_pcsl = new ArrayList<ProfileComponentSettings>();
		List<ProfileComponentSettings> working_pcsl_last = new ArrayList<ProfileComponentSettings>();
		// Each known component goes to the main grid until it holds the known count minus axLast,
		// and then to the last grid. Every setting with a matching component number goes into the
		// list for that same grid.
		for (ProfileComponent c : comps) {
			ILYF_ENUM_COMPONENT_TYPE type = ILYF_ENUM_COMPONENT_TYPE.getValue(c.getComponentType());
			if (type != null && type != ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN) {
				if (opComps.size() < comps.size() - numUnknown - axLast){
					opComps.add(c);
					for (ProfileComponentSettings pcs : pcsl) {
						if(pcs.getComponentNumber() == c.getNumber()){
							working_pcsl.add(pcs);
						}
					}
					
				} else{
					opCompsLast.add(c);
					for (ProfileComponentSettings pcs : pcsl) {
						if(pcs.getComponentNumber() == c.getNumber()){
							working_pcsl_last.add(pcs);
						}
					}
				}
			}
		}
		AdapterProfileSwitches adp = new AdapterProfileSwitches(context, R.layout.item_operate_device_regulated_switch, fragmentProfileDetail, dItem, opComps, working_pcsl, device.getDeviceComponents());
		viewHolder.gridView.setAdapter(adp);
		
		// Hidden first so a recycled row from a profile with a partial last row stops showing it.
		viewHolder.gridViewLast.setVisibility(View.GONE);
		if (axLast > 0) {
		viewHolder.gridViewLast.setGravity(Gravity.CENTER);
		viewHolder.gridViewLast.setVisibility(View.VISIBLE);
		viewHolder.gridViewLast.setNumColumns(axLast);
		AdapterProfileSwitches adpLast = new AdapterProfileSwitches(context, R.layout.item_operate_device_regulated_switch, fragmentProfileDetail, dItem, opCompsLast,working_pcsl_last, device.getDeviceComponents());
		viewHolder.gridViewLast.setAdapter(adpLast);
		}
		return view;
	}
}
