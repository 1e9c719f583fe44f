/*
 * Drives the editable list of a rule's activity rows, each with a type button, a subject button
 * and a wait-interval button. getView binds the current iLyfActivity to all three buttons through
 * their tags, and three shared click listeners read it back from the clicked view. The type button
 * cycles the row's type, the interval button edits the wait through a day/hour/minute dialog, and
 * the subject button either opens a profile picker or asks which row to jump to. The in-place
 * edits end with notifyDataSetChanged so rows redraw from the changed activities.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentProfileList;
import com.evberen.cruze.fragment.FragmentRuleDetail;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AdapterRuleActivityList extends ArrayAdapter<iLyfActivity> {

	private Context context;

	/**
	 * Carries two values to the profile picker: the activity id at index 0 and its current profile
	 * id at index 1; a new list replaces it on each profile-button click.
	 */
	public ArrayList<Integer> activityProfileIdMap = new ArrayList<Integer>();
	private int layoutResID;

	/**
	 * Row view holder, kept as the inflated row's tag so a recycled row reuses its buttons without
	 * more findViewById calls.
	 */
	private class Action {
		ImageButton type_image_button;
		Button subject_button;
		Button wait_interval_button;
	}

	/**
	 * Rows shown, the same list handed to ArrayAdapter; the listeners also use the rule-detail
	 * fragment for its activity, list and data source, the device hash and the fragment manager.
	 */
	List<iLyfActivity> objects;
	FragmentRuleDetail fragment;
	Device device;
	Rule rule;
	FragmentManager mgr;

	public AdapterRuleActivityList(Context context, int resource,
			List<iLyfActivity> objects, FragmentRuleDetail fragmentRuleDetail, Device device, Rule rule, FragmentManager mgr) {

		super(context, resource, objects);

		this.context = context;
		layoutResID = resource;
		this.objects = objects;
		this.fragment = fragmentRuleDetail;
		this.device = device;
		this.rule = rule;
		this.mgr = mgr;

	}

	private View.OnClickListener typeButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			iLyfActivity activity = (iLyfActivity) v
					.getTag();

			// An unknown row acts as an add slot: before its type changes, a new unknown row is
			// linked after it (the new row's next id is -1, its previous id the clicked row),
			// given the same in-met-list, and appended to both the adapter's rows and the
			// fragment's activity list.
			if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN
					.getNumber()) {

				// Create a new "Unknown" row
				iLyfActivity nextActivity = new iLyfActivity();
				activity.setNextActivityId(nextActivity.getActivityId());
				nextActivity.setNextActivityId(-1);
				nextActivity.setPrevActivityId(activity.getActivityId());
				nextActivity.setActivityInMetList(activity.getActivityInMetList());
				objects.add(nextActivity);
				ArrayList<iLyfActivity> currList = (ArrayList<iLyfActivity>) fragment
						.getActivityList();
				currList.add(nextActivity);
				fragment.setActivityList(currList);

			}

			// (type + 1) % 2 yields only 0 or 1 for a non-negative type: 0 becomes 1, 1 becomes 0,
			// and a larger value such as 2 becomes 1.
			activity.setActivityType((activity.getActivityType() + 1) % 2);
			AdapterRuleActivityList.this.notifyDataSetChanged();
		}

	};
	
	private View.OnClickListener waitIntervalButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			View waitDialogView = View.inflate(fragment.activityInstance,
					R.layout.time_interval, null);
			final AlertDialog alertDialog = new AlertDialog.Builder(fragment.activityInstance).create();
			
			alertDialog.setTitle("Wait Interval");
			
			final SeekBar day_value_seekbar = (SeekBar) waitDialogView.findViewById(R.id.seek_interval);
			final SeekBar hour_value_seekbar = (SeekBar) waitDialogView.findViewById(R.id.seek_hour_interval);
			final SeekBar min_value_seekbar = (SeekBar) waitDialogView.findViewById(R.id.seek_min_interval);
			
			final TextView day_curr_val = (TextView)waitDialogView.findViewById(R.id.text_curr_val);
			final TextView hour_curr_val = (TextView)waitDialogView.findViewById(R.id.text_curr_hour);
			final TextView min_curr_val = (TextView)waitDialogView.findViewById(R.id.text_curr_min);
			
			final iLyfActivity activity = (iLyfActivity) v.getTag();
			// Only seeds the seek bars below; the set handler computes its own local interval from
			// the bars.
			int interval = activity.getActivityWaitInterval();
			
			
			// Each bar mirrors its progress into its label; the listeners are attached before the
			// initial setProgress calls so a change made by those calls also updates the labels.
			day_value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					int curr_val = day_value_seekbar.getProgress();
					day_curr_val.setText(String.valueOf(curr_val));
				}
			});
			
			hour_value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					int curr_val = hour_value_seekbar.getProgress();
					hour_curr_val.setText(String.valueOf(curr_val));
				}
			});
			
			min_value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					int curr_val = min_value_seekbar.getProgress();
					min_curr_val.setText(String.valueOf(curr_val));					
				}
			});
			waitDialogView.findViewById(R.id.interval_set).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Convert Selected Values to minutes.
					
					int day_val = day_value_seekbar.getProgress();
					int hour_val = hour_value_seekbar.getProgress();
					int min_val = min_value_seekbar.getProgress();
					
					// A day is 1440 minutes and an hour 60, so 1 day, 2 hours and 5 minutes store
					// 1565.
					int interval = day_val * 60 * 24 + hour_val * 60 + min_val;
					
					activity.setActivityWaitInterval(interval);
					AdapterRuleActivityList.this.notifyDataSetChanged();
					alertDialog.dismiss();
					
				}
			});
			// Inverse of the set handler: 1565 gives 1565 / 1440 = 1 day, (1565 / 60) % 24 = 26 %
			// 24 = 2 hours and 1565 % 60 = 5 minutes.
			int days = interval / (60*24);
			int hours = (interval / 60) % 24;
			int mins = interval % 60;
			
			day_value_seekbar.setProgress(days);
			hour_value_seekbar.setProgress(hours);
			min_value_seekbar.setProgress(mins);
			
			alertDialog.setView(waitDialogView);
			alertDialog.show();
		}
	};
	
	private View.OnClickListener subjectButtonClicked = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			final iLyfActivity activity = (iLyfActivity) v
					.getTag();
			if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION
					.getNumber()) {
				
				// This local fragment hides the adapter's field only inside this branch; the
				// control branch below still uses the rule-detail fragment's activity.
				Fragment fragment = new FragmentProfileList();
				Bundle bundle = new Bundle();
				bundle.putInt("deviceHash", AdapterRuleActivityList.this.device.getDeviceHash());
				activityProfileIdMap = new ArrayList<Integer>();
				activityProfileIdMap.add(activity.getActivityId());
				activityProfileIdMap.add(activity.getActivityProfileId());
				
				bundle.putIntegerArrayList("activityProfileMap", activityProfileIdMap);
				fragment.setArguments(bundle);
				// The picker replaces the content frame and goes onto the back stack, so Back
				// returns to the rule detail.
				FragmentTransaction ft = mgr.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
				
			}
			else if (activity.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL
					.getNumber()) {
				// Offers the 1-based row numbers 1 to size - 1, so the last row is never listed;
				// with 4 rows the choices are "1", "2" and "3".
				int size = objects.size();
				List<String> items = new ArrayList<String>();
				for (int i = 0; i < (size-1); i++) {
					items.add(String.valueOf(i+1));
				}
				final CharSequence[] cs_items = items.toArray(new CharSequence[items.size()]);
				
		        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activityInstance);
		        builder.setTitle("Select Next Row to Execute");
		        builder.setItems(cs_items, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int item) {
		               // Stores the 0-based index of the chosen entry, so picking "2" stores 1;
		               // getView adds one back when labelling the row.
		               activity.setActivityControlNextActivityId(item);
		               AdapterRuleActivityList.this.notifyDataSetChanged();
		            }
		        });
		        AlertDialog alert = builder.create();
		        alert.show();
			}
				

		}

	};

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		View v = view;
		iLyfActivity dItem = objects.get(pos);

		Action action = null;

		if (v == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			

			action = new Action();

			v = inflater.inflate(layoutResID, parent, false);

			action.type_image_button = (ImageButton) v
					.findViewById(R.id.image_button_activity_type);
			action.wait_interval_button = (Button) v
					.findViewById(R.id.button_interval_set);
			action.subject_button = (Button) v
					.findViewById(R.id.button_profile_set);

			action.type_image_button.setOnClickListener(typeButtonClicked);
			action.wait_interval_button.setOnClickListener(waitIntervalButtonClicked);
			action.subject_button.setOnClickListener(subjectButtonClicked);

			v.setTag(action);

		} else {
			action = (Action) v.getTag();
		}

		// Tags are refreshed on every bind because the listeners are shared and set only at
		// inflation; a recycled row would otherwise hand them the activity it showed before.
		action.type_image_button.setTag(dItem);
		action.wait_interval_button.setTag(dItem);
		action.subject_button.setTag(dItem);

		if (dItem == null) {
			// Don't do anything
		} else {
			
			if (dItem.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION
					.getNumber()) {
				action.type_image_button.setImageResource(R.drawable.profile_action);
				
				// A profile id of -1 means none is chosen; an id whose lookup in the fragment's
				// data source returns null gets the same "Set Profile" prompt.
				if (dItem.getActivityProfileId() != -1) {
					Profile profile = fragment.dataSource.getProfileById(dItem.getActivityProfileId());
					
					if (profile != null) {
						action.subject_button.setText(profile.getProfileName());
					} else {
						action.subject_button.setText("Set Profile");
					}
					
				} else {
					action.subject_button.setText("Set Profile");
				}
				
				String wait_interval_text = CommonUtils.waitIntervalMintuesToString(dItem.getActivityWaitInterval());
				action.wait_interval_button.setText(wait_interval_text);
			} 
			else if (dItem.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL
					.getNumber()) {
				action.type_image_button.setImageResource(R.drawable.goto_action);
				// The stored target is a 0-based row index shown 1-based: a stored 1 reads
				// "Execute 2. again", and a target not below the row count reads "Invalid Row".
				int row_num = dItem.getActivityControlNextActivityId() + 1;
				
				if (dItem.getActivityControlNextActivityId() < objects.size())
				{
					action.subject_button.setText("Execute " + row_num + ". again");
				}
				else 
				{
					action.subject_button.setText("Invalid Row");
				}
				String wait_interval_text = CommonUtils.waitIntervalMintuesToString(dItem.getActivityWaitInterval());
				action.wait_interval_button.setText(wait_interval_text);
			}
			else if (dItem.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN
					.getNumber()) {
				
				// The add slot shows the add icon and clears both button texts so text from a
				// recycled row does not linger.
				action.type_image_button.setImageResource(R.drawable.add_action);
				action.subject_button.setText("");
				action.wait_interval_button.setText("");
			}

		}
		return v;

	}

}
