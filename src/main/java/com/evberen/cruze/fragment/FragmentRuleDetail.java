/*
 * Lets the user view and edit one rule of a device: its name, its image, its trigger (a time with
 * a repeat interval, or a connection event) and the lists of activities it runs, and then
 * validates and stores it. On attach the fragment takes the dashboard activity as its controller
 * and data source owner. initFragment loads the device and rule from the "deviceHash" and "ruleId"
 * arguments and wires each button to a listener; each listener opens a dialog, changes the shared
 * rule and then refreshes the trigger display and the activity adapter. The rule, the
 * isCxnEstabllishedCase flag and the adapter's list are shared by all listeners, and the flag with
 * the trigger type decides which of the rule's two activity lists is shown. Saving runs
 * isValidateForSave, then creates or updates the rule, trigger event, activities and device link
 * before leaving the screen.
 */
package com.evberen.cruze.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterRuleActivityList;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.CameraListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.ImageCustomizationHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Implements CameraListener so the controller can pass a captured bitmap and its URI directly to
 * setImageBitmap while this fragment is registered.
 */
@SuppressLint("SimpleDateFormat")
public class FragmentRuleDetail extends Fragment implements CameraListener {

	/**
	 * Set to the host activity in onAttachToContext; initFragment registers this fragment as its
	 * camera listener and onDestroy removes it again.
	 */
	public DeviceController controller;
	// Globals
	public ActivityDashboard activityInstance;
	public static final String TAG = "ActivityDashboard";

	/**
	 * Created on each attach; every load and save of devices, rules, trigger events and activities
	 * in this fragment goes through it.
	 */
	public ILyfDataSource dataSource;
	/**
	 * Root view returned from onCreateView; onConfigurationChanged swaps its single child so the
	 * fragment's root stays the same view.
	 */
	FrameLayout frameLayout;

	// Rule detail layout
	private EditText name;
	private ListView listView;
	private ImageView rule_image;
	private ImageButton rule_save, rule_change_image;
	private Button rule_trigger_type, rule_trigger_time, rule_trigger_repeat_interval, rule_trigger_connection_event_type;
	private LinearLayout rule_trigger_time_layout;

	// Device details
	Device device;

	// Activity related datamembers
	private AdapterRuleActivityList adp;
	/**
	 * The rule being edited; it is kept in memory across configuration changes, so initFragment
	 * loads from the arguments only while it is still null and unsaved edits survive rotation.
	 */
	private Rule rule;

	/**
	 * The same list instance is given to the adapter; makeActivityListForAdapter clears and
	 * refills it in place so notifyDataSetChanged sees the new rows.
	 */
	List<iLyfActivity> activityListForAdapter = new ArrayList<iLyfActivity>();

	// Rule Trigger details
	boolean isCxnEstabllishedCase = false;

	private View.OnClickListener onTriggerTypeClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Index 0 selects the time trigger and any other index selects the connection trigger.
			final CharSequence[] items = { "Time", "Connection" };

			AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);
			builder.setTitle("Select Trigger");
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					if (item == 0)
					{
						rule.setTriggerType(DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber());
						// The time display and the time dialogs read rule.getTriggerEvent(), so an
						// event is loaded for the rule's trigger id before switching to time when
						// none is attached.
						if (rule.getTriggerEvent() == null)
						{
							TriggerEvent te = dataSource.getTriggerEventByTriggerId(rule.getTriggerId()); 
							rule.setTriggerEvent(te);
						}
					}
					else
					{
						rule.setTriggerType(DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber());
					}
					
					// Both refreshes are needed because the trigger type also decides which
					// activity list getActivityList returns.
					setTriggerInfoOnDisplay();
					updateActivityListUsingAdapter();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	};

	@SuppressLint("NewApi")
	private View.OnClickListener onTriggerTimeClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			View dialogView = View.inflate(activityInstance, R.layout.date_n_time, null);
			final AlertDialog alertDialog = new AlertDialog.Builder(activityInstance).create();

			final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);

			// This is the Calendar held by the trigger event, so the set call below changes it
			// directly; only the date is replaced, the hour and minute are kept.
			final Calendar trigTime = rule.getTriggerEvent().getTriggerTime();

			dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// DatePicker months are zero-based like Calendar months, so the picker values
					// pass through without adjustment.
					trigTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), trigTime.get(Calendar.HOUR_OF_DAY),
							trigTime.get(Calendar.MINUTE));
					rule.getTriggerEvent().setTriggerTime(trigTime);
					setTriggerInfoOnDisplay();
					updateActivityListUsingAdapter();
					alertDialog.dismiss();
					alertDialog.dismiss();
				}
			});

			// Preloads the picker with the stored date; Calendar.DATE is the day of the month.
			datePicker.updateDate(trigTime.get(Calendar.YEAR), trigTime.get(Calendar.MONTH), trigTime.get(Calendar.DATE));

			alertDialog.setView(dialogView);
			alertDialog.show();
		}
	};

	private View.OnClickListener onTriggerRepeatIntervalClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The repeat interval is stored in minutes and edited here as separate day, hour and
			// minute seek bars.
			View dialogView = View.inflate(activityInstance, R.layout.time_interval, null);
			final AlertDialog alertDialog = new AlertDialog.Builder(activityInstance).create();

			alertDialog.setTitle("Repeat Interval");

			final SeekBar day_value_seekbar = (SeekBar) dialogView.findViewById(R.id.seek_interval);
			final SeekBar hour_value_seekbar = (SeekBar) dialogView.findViewById(R.id.seek_hour_interval);
			final SeekBar min_value_seekbar = (SeekBar) dialogView.findViewById(R.id.seek_min_interval);
			final TextView day_curr_val = (TextView) dialogView.findViewById(R.id.text_curr_val);
			final TextView hour_curr_val = (TextView) dialogView.findViewById(R.id.text_curr_hour);
			final TextView min_curr_val = (TextView) dialogView.findViewById(R.id.text_curr_min);

			// Each seek bar listener only mirrors its progress into its label; touch start and
			// stop are not used.
			day_value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					day_curr_val.setText(String.valueOf(day_value_seekbar.getProgress()));
				}
			});

			hour_value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					hour_curr_val.setText(String.valueOf(hour_value_seekbar.getProgress()));
				}
			});

			min_value_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar arg0) {
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					min_curr_val.setText(String.valueOf(min_value_seekbar.getProgress()));
				}
			});

			dialogView.findViewById(R.id.interval_set).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					int day_val = day_value_seekbar.getProgress();
					int hour_val = hour_value_seekbar.getProgress();
					int min_val = min_value_seekbar.getProgress();

					// Converts back to minutes; for example 1 day, 2 hours and 30 minutes give
					// 1440 + 120 + 30 = 1590.
					int interval = (day_val * 60 * 24) + hour_val * 60 + min_val ;
					rule.getTriggerEvent().setRepeatEventInterval(interval);

					String repeat_interval_text = CommonUtils.repeatIntervalMintuesToString(interval);
					rule_trigger_repeat_interval.setText(repeat_interval_text);
					alertDialog.dismiss();
				}
			});

			int repeat_interval = rule.getTriggerEvent().getRepeatEventInterval();
			
			// Splits the stored minutes for the seek bars; 1590 gives 1590 / 1440 = 1 day, (1590 /
			// 60) % 24 = 26 % 24 = 2 hours and 1590 % 60 = 30 minutes.
			int days = repeat_interval / (24 * 60); 
			int hours = (repeat_interval / 60) % 24;
			int mins = repeat_interval % 60;
			
			// A progress change fires the listeners above, which fills the labels; a value that
			// stays at 0 does not fire them.
			day_value_seekbar.setProgress(days);
			hour_value_seekbar.setProgress(hours);
			min_value_seekbar.setProgress(mins);

			alertDialog.setView(dialogView);
			alertDialog.show();
		}
	};

	/**
	 * One button with two roles: for connection triggers it toggles between the established and
	 * lost cases, which also switches the activity list shown; for time triggers it shows the time
	 * of day and opens a time picker.
	 */
	private View.OnClickListener onCxnEventTypeClicked = new View.OnClickListener() {

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onClick(View v) {
			if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()){
				isCxnEstabllishedCase = ! isCxnEstabllishedCase;
			} 
			else if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber())
			{
				View dialogView = View.inflate(activityInstance, R.layout.item_time_picker, null);
				final AlertDialog alertDialog = new AlertDialog.Builder(activityInstance).create();
				final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
				final Calendar trigTime = rule.getTriggerEvent().getTriggerTime();

				dialogView.findViewById(R.id.time_set).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						int min, hour;
						// getCurrentHour and getCurrentMinute are the older API; getHour and
						// getMinute exist from API 23 on.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){ 
							min = timePicker.getCurrentMinute(); 
							hour = timePicker.getCurrentHour();
						} else {
							min = timePicker.getMinute(); 
							hour = timePicker.getHour();
						}
						// Keeps the stored date and replaces only the hour and minute.
						trigTime.set(trigTime.get(Calendar.YEAR), trigTime.get(Calendar.MONTH), trigTime.get(Calendar.DATE), hour, min);
						rule.getTriggerEvent().setTriggerTime(trigTime);
						setTriggerInfoOnDisplay();
						updateActivityListUsingAdapter();
						alertDialog.dismiss();
					}
				});

				// The picker expects a 24-hour value, so HOUR_OF_DAY is used rather than HOUR.
				timePicker.setCurrentHour(trigTime.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(trigTime.get(Calendar.MINUTE));

				alertDialog.setView(dialogView);
				alertDialog.show();
			}
			// These run right after the dialog is shown, not when it is confirmed; for connection
			// triggers they render the toggled state and swap the activity list.
			setTriggerInfoOnDisplay();
			updateActivityListUsingAdapter();
		}
	};

	private View.OnClickListener onSaveClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Hide the soft keyboard.
			CommonUtils.closeKeyboard(getActivity());

			// Validation can change the rule: a past time trigger with a repeat interval is moved
			// forward inside isValidateForSave before anything is stored.
			if (isValidateForSave()) {
				rule.setRuleName(name.getText().toString());
				// A stored rule whose id differs from the edited rule's id is treated as not
				// stored yet, so the rule is created; a matching id updates it. The trigger event
				// and activities below use the same check.
				Rule ds_rule = dataSource.getRuleByRuleId(rule.getRuleId());
				if (ds_rule.getRuleId() != rule.getRuleId()) {
					dataSource.createRule(rule);
				} else {
					dataSource.updateRule(rule);
				}
				
				TriggerEvent ds_te = dataSource.getTriggerEventByTriggerId(rule.getTriggerId());
				if (ds_te.getTriggerId() != rule.getTriggerId()) {
					dataSource.createTriggerEvent(rule.getTriggerEvent());
				} else {
					// For connection triggers an already stored trigger event is left as it is;
					// only other trigger types update it.
					if(rule.getTriggerType() != DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber())
						dataSource.updateTriggerEvent(rule.getTriggerEvent());
				}

				// Both the met and miss lists are stored whatever the trigger type; null entries
				// are skipped.
				List<iLyfActivity> metList = rule.getActivityList(true);
				if (metList != null) {
					for (iLyfActivity a : metList) {
						if (a != null) {
							iLyfActivity ds_a = dataSource.getActivityByActivityId(a.getActivityId());
							if (ds_a.getActivityId() != a.getActivityId()) {
								dataSource.createActtivity(a);
							} else {
								dataSource.updateActivity(a);
							}
						}
					}
				}
				List<iLyfActivity> missList = rule.getActivityList(false);
				if (missList != null) {
					for (iLyfActivity a : missList) {
						if (a != null) {
							iLyfActivity ds_a = dataSource.getActivityByActivityId(a.getActivityId());
							if (ds_a.getActivityId() != a.getActivityId()) {
								dataSource.createActtivity(a);
							} else {
								dataSource.updateActivity(a);
							}
						}
					}
				}
				// A rule id of -1 means the device has no rule linked yet, so the device is linked
				// to this rule and saved; an existing link is not replaced.
				if (device.getRuleID() == -1) {
					device.setRuleID(rule.getRuleId());
					dataSource.saveOrUpdate(device);
				}

				// Leaves the editor only after every write above has been issued; on failed
				// validation the user stays here.
				getFragmentManager().popBackStack();
				Toast.makeText(getActivity(), getString(R.string.iLyfRuleSavedString), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * The helper shows the choice of photo source; the picture comes back through onActivityResult
	 * or setImageBitmap.
	 */
	private View.OnClickListener onAddImageClicked = new View.OnClickListener() {

		@SuppressLint("InlinedApi")
		@Override
		public void onClick(View v) {
			ImageCustomizationHelper.showPhotoSourceChoiceDialog(activityInstance);
		}
	};

	/**
	 * From API 23 the framework calls this overload; the guard in the Activity overload keeps
	 * onAttachToContext from running twice there, and both are final so subclasses cannot bypass
	 * it.
	 */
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
		// Before API 23 only this overload is called, so it does the setup there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) onAttachToContext(activity);
	}

	/**
	 * The host must be an ActivityDashboard that implements DeviceController; any other host makes
	 * these casts throw ClassCastException.
	 */
	protected void onAttachToContext(Context activity) {
		this.controller = (DeviceController) activity;
		dataSource = new ILyfDataSource(getActivity());
		activityInstance = (ActivityDashboard) activity;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view1 = inflater.inflate(R.layout.fragment_rule_detail, container, false);

		// The orientation is passed on so initFragment can choose between the blurred and the
		// plain default image.
		initFragment(view1, activityInstance.getConfiguration().orientation);

		// Wrapping the layout lets onConfigurationChanged replace it inside the same root.
		frameLayout = new FrameLayout(getActivity()); 
		frameLayout.addView(view1);
		return frameLayout;
	}

	/**
	 * Called from onCreateView and again from onConfigurationChanged; it rebinds every view field,
	 * loads the rule only on the first call, refreshes the display and attaches the click
	 * listeners.
	 */
	private void initFragment(View view, int orientation) {

		controller.setCameraListener(this);

		name = (EditText) view.findViewById(R.id.rule_name);
		listView = (ListView) view.findViewById(R.id.list_activity);
		rule_image = (ImageView) view.findViewById(R.id.image);
		rule_save = (ImageButton) view.findViewById(R.id.rule_save);
		rule_change_image = (ImageButton) view.findViewById(R.id.rule_add_image);
		rule_trigger_type = (Button) view.findViewById(R.id.rule_trigger_type_button);
		rule_trigger_time = (Button) view.findViewById(R.id.rule_date_time_button);
		rule_trigger_repeat_interval = (Button) view.findViewById(R.id.rule_repeat_button);
		rule_trigger_connection_event_type = (Button) view.findViewById(R.id.rule_cxn_type_button);
		rule_trigger_time_layout = (LinearLayout) view.findViewById(R.id.rule_trigger_time_layout);

		if (rule == null) {
			Bundle bundle = this.getArguments();
			if (bundle != null) {

				// Bundle.getInt returns 0 when a key is absent.
				int deviceHash = bundle.getInt("deviceHash");
				int ruleId = bundle.getInt("ruleId");

				// Load the device and its components.
				device = dataSource.getDeviceByUUIdHash(deviceHash);
				// The components are fetched with the same hash that identified the device.
				device.setDeviceComponents(dataSource.getComponentsByDeviceId(deviceHash));
				
				// Get the rule and activity objects.
				if (ruleId != -1) {
					// An existing rule always gets its met list rebuilt from stored ids; a time
					// trigger also loads its trigger event, while a connection trigger loads its
					// miss list instead.
					rule = dataSource.getRuleByRuleId(ruleId);
					rule.setActivityList(true, createActivityListFromIds(true));
					if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber())
					{
						TriggerEvent te = dataSource.getTriggerEventByTriggerId(rule.getTriggerId()); 
						rule.setTriggerEvent(te);
					}
					else if(rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber())
					{
						rule.setActivityList(false, createActivityListFromIds(false));
					}

					// The name and image are filled only when the stored rule has a name.
					if (rule.getRuleName() != null){
						name.setText(rule.getRuleName());

						if (rule.getImagePath() != null  && !rule.getImagePath().isEmpty()){
							Uri uri = Uri.parse(rule.getImagePath());
							Bitmap bitmap = null;
							try {
								// Any of the three exceptions is printed and the image view is
								// left unchanged.
								bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							}
							if (bitmap != null && rule_image != null) {
								rule_image.setBackground(new BitmapDrawable(activityInstance.getResources(), bitmap));
							}
						} else if (rule_image != null) {
							// Landscape shows a blurred copy of the default picture; portrait
							// shows it as it is.
							if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
								CommonUtils.blur(getActivity(), R.drawable.make_rule, rule_image);
							} else {
								rule_image.setBackgroundResource(R.drawable.make_rule);
							}
						}
					}	
				} else {
					// A rule id of -1 starts a new rule for the loaded device with a placeholder
					// name.
					name.setText("unknown rule");
					rule = new Rule(device);
				}
			}
		} else {
			// Apply a pending activity profile selection from the adapter.
			if (adp != null) {
				// The adapter's map holds an activity id at index 0 and a profile id at index 1;
				// the matching activity in the current list gets that profile, and the map is
				// cleared so the selection is applied once.
				ArrayList<Integer> map = adp.activityProfileIdMap; 
				if (map != null && map.size() > 0){
					List<iLyfActivity> al = getActivityList();
					for (iLyfActivity a : al ) {
						if (a.getActivityId() == map.get(0)) {
							a.setActivityProfileId(map.get(1));
							break;
						}
					}
					map.clear();
				}
			}
		}

		// Runs on every call so views newly bound after a configuration change show the current
		// rule.
		setTriggerInfoOnDisplay();
		updateActivityListUsingAdapter();

		rule_save.setOnClickListener(onSaveClicked);
		rule_change_image.setOnClickListener(onAddImageClicked);
		rule_trigger_type.setOnClickListener(onTriggerTypeClicked);
		rule_trigger_time.setOnClickListener(onTriggerTimeClicked);
		rule_trigger_repeat_interval.setOnClickListener(onTriggerRepeatIntervalClicked);
		rule_trigger_connection_event_type.setOnClickListener(onCxnEventTypeClicked);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		// initFragment rebinds the fields to new views, so the typed name and both image drawables
		// are captured first and restored afterwards.
		String typedName = name.getText().toString();
		Drawable ruleBackground = rule_image != null ? rule_image.getBackground() : null;
		Drawable ruleImage = rule_image != null ? rule_image.getDrawable() : null;
		// The old views are removed before inflating so lookups on the root find only the new
		// copies.
		frameLayout.removeAllViews();
		super.onConfigurationChanged(newConfig);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View container = getView();
		frameLayout.addView(inflater.inflate(R.layout.fragment_rule_detail, (ViewGroup) container, false));
		// getView() is the wrapping frame, so initFragment finds the new views in it; the rule is
		// non-null here, so no reload from the arguments happens.
		initFragment(container, newConfig.orientation);
		name.setText(typedName);
		if (rule_image != null) {
			rule_image.setBackground(ruleBackground);
			rule_image.setImageDrawable(ruleImage);
		}
	}

	/**
	 * For time triggers it shows the date, the time of day and the repeat text and reveals the
	 * time layout; for connection triggers it hides that layout and shows the established or lost
	 * state. Other trigger types change nothing.
	 */
	private void setTriggerInfoOnDisplay() 
	{
		
		if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber()) {
			 
			rule_trigger_type.setText("Time");
			rule_trigger_time_layout.setVisibility(View.VISIBLE);

			int repeat_interval = rule.getTriggerEvent().getRepeatEventInterval();
			String repeat_interval_text = CommonUtils.repeatIntervalMintuesToString(repeat_interval);

			Calendar trigTime = rule.getTriggerEvent().getTriggerTime();

			// Default to the current time when none is set.
			if (trigTime == null) {
				// Stored into the trigger event, so an unset time becomes the current time for
				// later dialogs and validation.
				trigTime = Calendar.getInstance();
				rule.getTriggerEvent().setTriggerTime(trigTime);
			}
			
			// Produces the weekday, full month name, day and year; the second format gives a
			// 12-hour time such as 3:07 PM.
			SimpleDateFormat date_string_format = new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.getDefault());
			SimpleDateFormat time_string_format = new SimpleDateFormat("h:mm a", Locale.getDefault());

			String trig_date_string = date_string_format.format(trigTime.getTime());
			String trig_time_string = time_string_format.format(trigTime.getTime());

			rule_trigger_time.setText(trig_date_string);
			// For time triggers the connection-type button shows the time of day and opens the
			// time picker when clicked.
			rule_trigger_connection_event_type.setText(trig_time_string);
			rule_trigger_repeat_interval.setText(repeat_interval_text);
		} else if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()) {
			rule_trigger_type.setText("Connection");
			rule_trigger_time_layout.setVisibility(View.GONE);
			if (isCxnEstabllishedCase) {
				rule_trigger_connection_event_type.setText("Estd");
			} else {
				rule_trigger_connection_event_type.setText("Lost");
			}
		}
	}

	private void makeActivityListForAdapter()
	{
		// When the chosen list is null one activity of unknown type is shown; it is placed only in
		// the adapter list, not in the rule.
		List<iLyfActivity> al = getActivityList();
		if (al == null)
		{
			al = new ArrayList<iLyfActivity>();
			iLyfActivity unknown = new iLyfActivity();
			unknown.setActivityType(DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber());
			al.add(unknown);
		}
		activityListForAdapter.clear();
		for (iLyfActivity a : al) {
			activityListForAdapter.add(a);
		}
	}

	private void updateActivityListUsingAdapter()
	{
		makeActivityListForAdapter();

		// Three cases: an attached adapter is notified; with no adapter one is created on the
		// shared list; an existing adapter is reattached to a list view rebuilt after a
		// configuration change.
		if (listView.getAdapter() != null) {
			adp.notifyDataSetChanged();
		} else if (adp == null){
			adp = new AdapterRuleActivityList(getActivity(), R.layout.item_rule_activity_list, activityListForAdapter, this, device, rule, getFragmentManager());
			listView.setAdapter(adp);
		} else {
			listView.setAdapter(adp);
		}
	}

	/**
	 * Time triggers always use the met list; connection triggers use the met list when the
	 * established flag is set and the miss list otherwise.
	 */
	public List<iLyfActivity> getActivityList()
	{
		boolean isMet = true;
		if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()) {
			isMet = isCxnEstabllishedCase;
		}
		
		return rule.getActivityList(isMet);
	}

	/**
	 * Writes with the same selection rule as getActivityList, so a value read and written back
	 * lands in the same list.
	 */
	public void setActivityList(List<iLyfActivity> l)
	{
		boolean isMet = true;
		if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber()) {
			isMet = isCxnEstabllishedCase;
		}
		
		rule.setActivityList(isMet, l);
	}

	/**
	 * Follows the stored chain from the head id through each activity's next id until -1; for
	 * example head 4, then 7, then -1 yields the activities 4 and 7. The chain must end in -1 for
	 * the loop to stop.
	 */
	private List<iLyfActivity> createActivityListFromIds(boolean met) {
		
		int activityId = rule.getHeadActivityId(met);
		List<iLyfActivity> al = new ArrayList<iLyfActivity>();
		while (activityId != -1) {
			iLyfActivity a = dataSource.getActivityByActivityId(activityId);
			al.add(a);
			activityId = a.getNextActivityId();
		}
		return al;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters first so the controller no longer calls back into this fragment, then drops
		// references held by it.
		controller.setCameraListener(null);
		controller = null;
		rule = null;
		activityInstance = null;
		dataSource = null;
		listView = null;
		adp = null;
	}

	/**
	 * Returns false and writes a log record on the first failed check: empty name, a past time
	 * trigger without a repeat interval, a control activity jumping to itself, a backward jump
	 * with no wait in between, or no action to run.
	 */
	private boolean isValidateForSave() {
		boolean isValid = true;

		if (name.getText().toString().isEmpty()) {

			isValid = false;
			LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), 
					getString(R.string.iLyfWarningSubjectRuleNameBlankString), getString(R.string.iLyfWarningMessageRuleNameBlankString), true, false);
		}
		else if (name.getText().toString().isEmpty()) {

			isValid = false;
			LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(), 
					getString(R.string.iLyfWarningSubjectRuleNameBlankString), getString(R.string.iLyfWarningMessageRuleNameBlankString), true, false);
		}
		else
		{
			// check for trig time case.
			if(rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber()) {
				// Both times are compared in whole minutes since the epoch.
				long currTimeInMins = System.currentTimeMillis() / 60000L;
				long repeat_interval = rule.getTriggerEvent().getRepeatEventInterval();
				
				long triggerTimeInMins =  rule.getTriggerEvent().getTriggerTimeInMins();
				if (triggerTimeInMins < currTimeInMins) {
					
					if (repeat_interval <= 0) {
						isValid = false;
						LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
								getString(R.string.iLyfErrorSubjectTrigTimePassedString), getString(R.string.iLyfErrorMessageTrigTimePassedString), true, false);
						return isValid;
					} else {
						// Move the trigger time to the next repeat point after now.
						long next_start_point = ((currTimeInMins + repeat_interval) - ((currTimeInMins - triggerTimeInMins) % (repeat_interval)));
						rule.getTriggerEvent().setTriggerTimeFromMins(next_start_point);
					}
				}	
			}
		
			// Pre process rule statements to check whether this conforms to all validation criteria.
			int num = 0;
			// Positions count every list entry, null ones included, so they match the indexes a
			// control activity's jump target refers to.
			List<Integer> waitStatements = new ArrayList<Integer>();
			List<Integer> controlStatementIndex = new ArrayList<Integer>();
			List<Integer> controlStatementJumpIndex = new ArrayList<Integer>();
			List<iLyfActivity> metList = rule.getActivityList(true);
			boolean metAction = false;
			if (metList != null) {
				for (iLyfActivity a : metList) {
					if (a != null) {
						// Any non-zero wait interval marks a wait position.
						if (a.getActivityWaitInterval() != 0) {
							waitStatements.add(num);
						}

						if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL.getNumber()) {
							controlStatementIndex.add(num);
							controlStatementJumpIndex.add(a.getActivityControlNextActivityId());
							// The jump target is compared with the list position, so it is treated
							// as an index; jumping to its own index is rejected.
							if (num ==  a.getActivityControlNextActivityId()) {
								// Invalid case 
								isValid = false;
								LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
										getString(R.string.iLyfErrorSubjectIncorrectControlActionString), getString(R.string.iLyfErrorMessageIncorrectControlActionString), true, false);
								return isValid;
							}

						} else if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber()){
							metAction = true;
						}
					}
					num++;
				}

				int count = controlStatementIndex.size();
				for (int i = 0; i <  count; i++) {
					// A target below the control index forms a loop, which is accepted only when a
					// wait lies in the inclusive range between them; a control at 5 jumping to 2
					// passes with a wait at 3 and fails with waits only at 0 or 6.
					if (controlStatementIndex.get(i) > controlStatementJumpIndex.get(i)) {
						boolean noWait = true;
						for (Integer j : waitStatements) {
							if (j <= controlStatementIndex.get(i) && j>= controlStatementJumpIndex.get(i)){
								noWait = false;
								break;
							}
						}
						if (noWait){
							// invalid case.
							isValid = false;
							LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
									getString(R.string.iLyfErrorSubjectIncorrectControlActionString), getString(R.string.iLyfErrorMessageIncorrectControlWaitActionString), true, false);
							return isValid;
						}
					} 
				}

			} 


			// The same checks run on the miss list with the working lists emptied.
			num = 0;
			waitStatements.clear();
			controlStatementIndex.clear();
			controlStatementJumpIndex.clear();
			List<iLyfActivity> missList = rule.getActivityList(false);
			boolean missAction = false;
			if (missList != null) {
				for (iLyfActivity a : missList) {
					if (a != null) {
						if (a.getActivityWaitInterval() != 0) {
							waitStatements.add(num);
						}

						if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL.getNumber()) {
							controlStatementIndex.add(num);
							controlStatementJumpIndex.add(a.getActivityControlNextActivityId());
							if (num ==  a.getActivityControlNextActivityId()) {
								// Invalid case 
								isValid = false;
								LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
										getString(R.string.iLyfErrorSubjectIncorrectControlActionString), getString(R.string.iLyfErrorMessageIncorrectControlActionString), true, false);
								return isValid;
							}

						} else if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber()){
							missAction = true;
						}
					}
					num++;
				}

				int count = controlStatementIndex.size();
				for (int i = 0; i <  count; i++) {
					if (controlStatementIndex.get(i) > controlStatementJumpIndex.get(i)) {
						boolean noWait = true;
						for (Integer j : waitStatements) {
							if (j <= controlStatementIndex.get(i) && j>= controlStatementJumpIndex.get(i)){
								noWait = false;
								break;
							}
						}
						if (noWait){
							// invalid case.
							isValid = false;
							LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
									getString(R.string.iLyfErrorSubjectIncorrectControlActionString), getString(R.string.iLyfErrorMessageIncorrectControlWaitActionString), true, false);
							return isValid;
						}
					}
				}
			}

				// Time triggers need an action in the met list; connection triggers fail only when
				// neither list holds an action.
				if (!metAction && ((rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber())
						|| (!missAction))) {
					isValid = false;
					LogInterface.createLogRecord(getActivity(), "User", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
							getString(R.string.iLyfErrorSubjectIncorrectControlActionString), getString(R.string.iLyfErrorMessageNoActionString), true, false);
					return isValid;
				}
		}		
		return isValid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery pick needs a result URI; the path is stored before decoding, so it is kept
		// even when the bitmap cannot be read.
		if (requestCode == ImageCustomizationHelper.CRUZ_ACTIVITY_VALUE  && resultCode == Activity.RESULT_OK && data != null && data.getData() != null ) {
			Uri uri = data.getData();
			rule.setImagePath(uri.toString());
			try {
				Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
				if (bitmap != null) {
					rule_image.setImageBitmap(bitmap);
				}	
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}

		} else if (requestCode == ImageCustomizationHelper.CAMERA_REQUEST  && resultCode == Activity.RESULT_OK && data != null) {
			// A camera result carries its bitmap in the "data" extra; it is shown at once and
			// converted to a URI so the rule has a path to store.
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			rule_image.setImageBitmap(photo);

			Uri uri = CommonUtils.getImageUri(activityInstance, photo);
			if (uri != null)
				rule.setImagePath(uri.toString());
		}
	}

	/**
	 * CameraListener callback; the URI must be non-null because its string form becomes the rule's
	 * image path.
	 */
	@Override
	public void setImageBitmap(Bitmap bitmap, Uri imageUri) {
		rule_image.setImageBitmap(bitmap);
		rule.setImagePath(imageUri.toString());
	}
}
