/*
 * Shows one row per usage record: a period label and up to four component usage texts. On each
 * bind it looks up the record's components through the fragment's data source by device id. The
 * component count decides how many of the four fixed text views are shown and, through
 * UserInterfaceSupport, their colours. Usage is shown as minutes, or as hours and minutes from 60
 * up, and a component of unknown type reads "Not In Use".
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentUsageDetail;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.DeviceUsageRecord;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.utility.UserInterfaceSupport;

import java.util.ArrayList;
import java.util.List;

public class AdapterUsageDetail extends ArrayAdapter<DeviceUsageRecord> {
	
	private Context context;
	private int layoutResID;
	private List<DeviceUsageRecord> records;
	private FragmentUsageDetail fragmentUsageDetail;
    FragmentManager mgr;

	/**
	 * Cached row views: the period label and exactly four component text views.
	 */
	public static class ViewHolder {
		
		TextView dateString;
		ArrayList<TextView> compUsage;
		Device device;
		
	}

	public AdapterUsageDetail(Context context, int layoutResourceID,
			List<DeviceUsageRecord> periods, FragmentUsageDetail f, final FragmentManager mgr) {
		super(context, layoutResourceID, periods);
		this.context = context;
		this.layoutResID = layoutResourceID;
		this.records = periods;
		this.fragmentUsageDetail = f;
		this.mgr = mgr;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final DeviceUsageRecord dItem = records.get(position);
		ViewHolder drawerHolder;
		View view = convertView;

		if (view == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			drawerHolder = new ViewHolder();

			view = inflater.inflate(layoutResID, parent, false);
			drawerHolder.dateString = (TextView) view.findViewById(R.id.text_period);
			drawerHolder.compUsage = new ArrayList<TextView>();
			// The list order matches both the usage array index and the component list index used
			// in getView.
			drawerHolder.compUsage.add((TextView) view.findViewById(R.id.text_comp_0));
			drawerHolder.compUsage.add((TextView) view.findViewById(R.id.text_comp_1));
			drawerHolder.compUsage.add((TextView) view.findViewById(R.id.text_comp_2));
			drawerHolder.compUsage.add((TextView) view.findViewById(R.id.text_comp_3));

			view.setTag(drawerHolder);

		} else {
			drawerHolder = (ViewHolder) view.getTag();
		}

		drawerHolder.dateString.setText(dItem.getDateString());
		// The components are queried again on every bind of a row.
		List<Component> comps = fragmentUsageDetail.dataSource.getComponentsByDeviceId(dItem.getDeviceId());
		int numComps = comps.size();
		UserInterfaceSupport.setCompColours(drawerHolder.compUsage, numComps);
		// Fixed at four to match the layout's slots. Components past the fourth are not shown.
		for (int i = 0; i < 4; i++) {
			TextView tv = drawerHolder.compUsage.get(i);
			// Extra slots are hidden when the device has fewer than four components.
			if (i >= numComps)
				tv.setVisibility(View.GONE);
			else {
				int compUsage = dItem.getUsage()[i];
				if (comps.get(i).getComponentType() != DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber()){
					// Whole hours are split off the minutes. For example, 135 gives "2 hr 15 min"
					// and 45 gives "45 min".
					if (compUsage < 60)
						drawerHolder.compUsage.get(i).setText(compUsage + " min");
					else
						drawerHolder.compUsage.get(i).setText(compUsage / 60 + " hr " + compUsage % 60 + " min");
				} else
					drawerHolder.compUsage.get(i).setText("Not In Use");
				// Set visible again because a recycled view may have had this slot hidden.
				tv.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}
	
	
}
