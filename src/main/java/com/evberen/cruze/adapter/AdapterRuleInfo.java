/*
 * Shows a rule's activities read-only, one row per iLyfActivity, marking the row at the fragment's
 * active-row index with a progress bar. Action rows show the profile name looked up in the
 * fragment's data source, control rows show their target row, and rows of any other type hide all
 * their views.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentRuleInfo;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.CommonUtils;

import java.util.List;

public class AdapterRuleInfo extends ArrayAdapter<iLyfActivity> {

	private Context context;

	private int layoutResID;

	/**
	 * Row view holder, kept as the row's tag so recycled rows skip the findViewById calls.
	 */
	private class Action {
		ImageView type_image_view;
		TextView subject_text;
		TextView wait_interval_text;
		ProgressBar bar;
	}

	List<iLyfActivity> objects;
	FragmentRuleInfo fragment;
	Device device;

	public AdapterRuleInfo(Context context, int resource,
			List<iLyfActivity> objects, FragmentRuleInfo fragmentRuleInfo, Device device) {

		super(context, resource, objects);

		this.context = context;
		layoutResID = resource;
		this.objects = objects;
		this.fragment = fragmentRuleInfo;
		this.device = device;

	}

	
	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View v = view;
		iLyfActivity dItem = objects.get(pos);

		Action action = null;

		if (v == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			

			action = new Action();

			v = inflater.inflate(layoutResID, parent, false);

			action.type_image_view = (ImageView) v
					.findViewById(R.id.image_view_activity_type);
			action.subject_text = (TextView) v
					.findViewById(R.id.text_profile_name);
			action.wait_interval_text = (TextView) v
					.findViewById(R.id.text_interval);
			action.bar = (ProgressBar) v
					.findViewById(R.id.rule_executing);

			v.setTag(action);

		} else {
			action = (Action) v.getTag();
		}

		if (dItem == null) {
			// Don't do anything
		} else {
			// The active row is matched by list position, so only the row whose index equals
			// fragment.getActiveRow() shows the progress bar.
			if (pos == fragment.getActiveRow()) {
				action.bar.setVisibility(View.VISIBLE);
			} else {
				action.bar.setVisibility(View.GONE);
			}
			// Reset to visible on every bind because the fallback branch hides these views, and a
			// recycled row would otherwise stay hidden.
			action.subject_text.setVisibility(View.VISIBLE);
			action.wait_interval_text.setVisibility(View.VISIBLE);
			action.type_image_view.setVisibility(View.VISIBLE);
			if (dItem.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION
					.getNumber()) {

				action.type_image_view.setImageResource(R.drawable.profile_action);

				// Cleared first so a recycled row shows no old name when the id is -1 or the
				// profile lookup returns null.
				action.subject_text.setText("");
				if (dItem.getActivityProfileId() != -1) {
					Profile profile = fragment.dataSource
							.getProfileById(dItem.getActivityProfileId());
					if (profile != null) {
						action.subject_text.setText(profile.getProfileName());
					} 
				}
				String wait_interval_string = CommonUtils.waitIntervalMintuesToString(dItem.getActivityWaitInterval());
				action.wait_interval_text.setText(wait_interval_string);

			} else if (dItem.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL
					.getNumber()) {
				action.type_image_view
						.setImageResource(R.drawable.goto_action);

					// The next activity id is printed as stored, without adding one; an id not
					// below the row count, such as 5 with four rows, shows "Invalid Row".
					if (dItem.getNextActivityId() < objects.size()) {
						action.subject_text.setText("Execute "
								+ dItem.getNextActivityId() + " again");
					} else {
						action.subject_text.setText("Invalid Row");
					}
				String interval_string = CommonUtils.waitIntervalMintuesToString(dItem.getActivityWaitInterval());
				action.wait_interval_text.setText(interval_string);
			} else {
				// Any type other than action or control collapses the row's contents, progress bar
				// included.
				action.subject_text.setVisibility(View.GONE);
				action.wait_interval_text.setVisibility(View.GONE);
				action.type_image_view.setVisibility(View.GONE);
				action.bar.setVisibility(View.GONE);
			}

		}
		return v;

	}
}
