/*
 * Shows a rule's schedule as list rows, each an action with a time of day and a strip of
 * per-component controls, or a trailing placeholder row used to add an action. getView builds
 * every row from the shared objects list, reuses an Action holder per row view, and tags buttons
 * with the row item, its position or a SimpleProfileSwitch so the shared click listeners can find
 * the model to change. The listeners edit the models in place (toggle value, intensity, time of
 * day, or a new action linked into the rule's activity chain), then call notifyDataSetChanged so
 * every row is redrawn from the updated models. The context given to the constructor must be an
 * Activity, because getView casts it to get a layout inflater.
 */
package com.evberen.cruze.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentSimpleRuleDetail;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponentSettings;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.model.iLyfSimpleActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences.ILYF_ENUM_LOG_SEVERITY;
import com.evberen.cruze.utility.ProfileSupport;

import java.util.ArrayList;
import java.util.List;

public class AdapterSimpleRuleActivityList extends ArrayAdapter<iLyfSimpleActivity> {

	/**
	 * The same list given to the superclass, so rows inserted here by typeButtonClicked appear
	 * after notifyDataSetChanged; the code treats its last entry as the add placeholder.
	 */
	List<iLyfSimpleActivity> objects;
    /**
     * Supplies the data source, the host activity for the time dialog, and the rule's activity
     * list that is kept parallel to objects.
     */
    FragmentSimpleRuleDetail fragment;
    Device device;
    Rule rule;
    FragmentManager mgr;
    int trigTime;

    public AdapterSimpleRuleActivityList(Context context,
            int textViewResourceId, List<iLyfSimpleActivity> objects, FragmentSimpleRuleDetail f,
            Device device, Rule rule, FragmentManager mgr) 
    {
        super(context, textViewResourceId, objects);
        // Kept for getView, which casts it to Activity; any other Context throws
        // ClassCastException when a row is inflated.
        this.context = context;
        // Row layout for every item; it must contain the ids that getView looks up.
        this.layoutResID = textViewResourceId;
        this.objects = objects;
        this.fragment = f;
        this.device = device;
        this.rule = rule;
        this.mgr = mgr;
    }

    public ArrayList<Integer> activityProfileIdMap = new ArrayList<Integer>();

	private Context context;
    private int layoutResID;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = convertView;

        iLyfSimpleActivity dItem = objects.get(position);
        Action action = null;

        // Views are found and listeners attached only when a fresh row is inflated; this is enough
        // because the listeners are shared instances that read everything else from tags refreshed
        // on each bind.
        if (view == null) 
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            action = new Action();

            view = inflater.inflate(layoutResID, parent, false);
            action.type_image_button = (ImageButton) view.findViewById(R.id.image_button_activity_type);
            action.time_of_day_button = (Button) view.findViewById(R.id.rule_time_button);
            action.comp_horizontal_view = (LinearLayout) view.findViewById(R.id.rule_simple_activity_comp_layout);
            action.time_of_day_button.setOnClickListener(timeOfDayButtonClicked);
            action.type_image_button.setOnClickListener(typeButtonClicked);
            action.dummy = (TextView) view.findViewById(R.id.txt_dummy);

            view.setTag(action);
        }
        else {
            action = (Action) view.getTag();
        }

        // Tags are reset on every bind because a recycled view may now show a different row; the
        // listeners rely on them.
        action.type_image_button.setTag(dItem);
        action.time_of_day_button.setTag(position);

        // Hidden first so a placeholder row recycled from an action row does not show stale
        // component controls.
        action.comp_horizontal_view.setVisibility(View.GONE);
        
        if (dItem != null) {
            iLyfSimpleActivity simple_activity = null;

            if (dItem.getSimpleActivityType() == ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber()) {

                action.type_image_button.setImageResource(R.drawable.profile_action);
                simple_activity = dItem;

                // Stored on the holder so the toggle and seekbar listeners reach this activity's
                // settings through SimpleProfileSwitch.action.
                action.simple_activity = simple_activity;
                action.time_of_day_button.setEnabled(true);

                action.comp_horizontal_view.setVisibility(View.VISIBLE);

                String am_pm = "AM";
                int row_time = simple_activity.getActivityTimeOfDayInMins();
                // Hours 12 to 23, that is row_time 720 to 1439, are shown as PM.
                if (row_time / 60 > 11)
                    am_pm = "PM";

                // row_time is minutes since midnight, shown on a 12-hour clock with the hour taken
                // modulo 12 and 0 shown as 12. For example, 810 gives 13 % 12 = 1 and 810 % 60 = 30,
                // so "01:30 PM"; 545 gives "09:05 AM"; 750 gives "12:30 PM".
                String timeStr = String.format("%02d", ((row_time / 60) + 11) % 12 + 1) + ":" + String.format("%02d", row_time % 60) + " " + am_pm;
                action.time_of_day_button.setText(timeStr);

                // Component views are rebuilt on every bind; removing the old children first stops
                // a recycled row from stacking old controls beside the new ones.
                action.comp_list_view = new ArrayList<View>();

                action.comp_horizontal_view.removeAllViews();

                List<ProfileComponentSettings> pcsl = simple_activity.getSimpleProfileSettings();

                // initialize profile if dummy is encountered
                if (pcsl == null || pcsl.size() == 0) {
                    // The profile is built from the device's current component settings and
                    // attached to the row model only; unlike typeButtonClicked, this path makes no
                    // ProfileSupport create or update call.
                    Profile profile = new Profile();                        
                    profile.createProfile(device, ProfileSupport.getCurrDeviceComponentSettings(device.getDeviceHash(), fragment.dataSource));
                    simple_activity.setSimpleActivityProfile(profile);
                    pcsl = simple_activity.getSimpleProfileSettings();
                }

                // pcsl.get(i) below assumes the settings list lines up with this component list
                // index by index.
                List<Component> comps = simple_activity.getComponentList();
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();

                // check the size of the component layout list view
                int units = 0;
                // Switches and sockets count 1 unit, unknown components 0 and any other type 3;
                // two switches plus one regulated switch give 5 and keep the dummy visible, while
                // a third switch makes 6 and hides it.
                for(int i = 0; i < comps.size(); ++i) {
                    if (comps.get(i).getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber())
                        continue;
                    else if (comps.get(i).getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SWITCH.getNumber() || comps.get(i).getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SOCKET.getNumber())
                        units += 1;
                    else
                        units += 3;
                }

                // hide the dummy view when the components need more room
                if (units > 5)
                    action.dummy.setVisibility(View.GONE);

                // Exactly one view is added to comp_list_view for each component, so
                // comp_list_view.get(i) always refers to component i.
                for (int i = 0; i < comps.size(); ++i) {
                    if (comps.get(i).getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber()) {
                        // An unknown component still gets a view, only to keep the indexes
                        // aligned; it stays hidden and is never added to the horizontal layout.
                        action.comp_list_view.add(inflater.inflate(R.layout.item_simple_profile_switch_component, parent, false));
                        action.comp_list_view.get(i).setVisibility(View.GONE);
                        continue;
                    }

                    // One holder per component is tagged onto its controls; index points into
                    // getSimpleProfileSettings when a listener writes a change back.
                    SimpleProfileSwitch simple_comp_holder = new SimpleProfileSwitch();
                    simple_comp_holder.action = action;
                    simple_comp_holder.index = i;

                    // set current value
                    List<ProfileSetting> comp_settings = pcsl.get(i).getProfileComponentsSettings();

                    // Switches and sockets get only an on/off toggle; every other known type falls
                    // to the regulated layout with a toggle and an intensity seekbar.
                    if (comps.get(i).getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SWITCH.getNumber() || comps.get(i).getComponentType() == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SOCKET.getNumber()) {

                        action.comp_list_view.add(inflater.inflate(R.layout.item_simple_profile_switch_component, parent, false));

                        simple_comp_holder.name = (TextView) action.comp_list_view.get(i).findViewById(R.id.txt_switch_name);
                        simple_comp_holder.toggle_button = (ToggleButton) action.comp_list_view.get(i).findViewById(R.id.btn_switch_toggle);
                        simple_comp_holder.toggle_button.setTag(simple_comp_holder);
                        simple_comp_holder.toggle_button.setOnClickListener(onOnOffButtonClicked);

                        for (ProfileSetting protocolSetting : comp_settings) 
                        {
                            // Each setting's numeric type is mapped to the enum; only TOGGLE_VAL
                            // affects this layout, and other properties are ignored.
                            ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP prop = ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.getValue(protocolSetting.getiLyfProtocolSettingsType());
                            switch (prop) {
                                case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL:
                                    boolean isON = false;
                                    // Only the value 1 counts as on; 0 or any other value leaves
                                    // the toggle unchecked.
                                    if (protocolSetting.getiLyfProtocolSettingsValue() == 1)
                                        isON = true;
                                    simple_comp_holder.toggle_button.setChecked(isON);
                                    simple_comp_holder.toggle_button.setClickable(true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        // regulated switch interface
                        action.comp_list_view.add(inflater.inflate(R.layout.item_simple_profile_regulated_switch_component, parent, false));

                        simple_comp_holder.name = (TextView) action.comp_list_view.get(i).findViewById(R.id.txt_switch_name);
                        simple_comp_holder.toggle_button = (ToggleButton) action.comp_list_view.get(i).findViewById(R.id.btn_switch_toggle);
                        simple_comp_holder.toggle_button.setTag(simple_comp_holder);
                        simple_comp_holder.toggle_button.setOnClickListener(onOnOffButtonClicked);
                        // Both controls carry the same holder, so either listener finds the same
                        // component index.
                        simple_comp_holder.seekbar = (SeekBar) action.comp_list_view.get(i).findViewById(R.id.seek_switch_intensity);
                        simple_comp_holder.seekbar.setTag(simple_comp_holder);
                        simple_comp_holder.seekbar.setOnSeekBarChangeListener(onSeekBarChangeListener);

                        for (ProfileSetting protocolSetting : comp_settings) 
                        {
                            ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP prop = ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.getValue(protocolSetting.getiLyfProtocolSettingsType());
                            switch (prop) {
                                case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL:
                                    boolean isON = false;
                                    if (protocolSetting.getiLyfProtocolSettingsValue() == 1)
                                        isON = true;
                                    simple_comp_holder.toggle_button.setChecked(isON);
                                    simple_comp_holder.toggle_button.setClickable(true);
                                    break;
                                case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY:
                                    if (simple_comp_holder.seekbar != null) {
                                        // The stored intensity becomes the seekbar position
                                        // directly, with no scaling.
                                        simple_comp_holder.seekbar.setProgress(protocolSetting.getiLyfProtocolSettingsValue());
                                        // The seekbar is enabled only while the toggle is checked,
                                        // as set by a TOGGLE_VAL setting met earlier in
                                        // comp_settings.
                                        if (simple_comp_holder.toggle_button.isChecked())
                                            simple_comp_holder.seekbar.setEnabled(true);
                                        else
                                            simple_comp_holder.seekbar.setEnabled(false);
                                    }
                                    break;                                    
                                default:
                                    break;
                            }
                        }
                    }

                    String componentName = comps.get(i).getComponentName();
                    simple_comp_holder.name.setText(componentName);
                    // Views are added in component order, so the controls appear left to right in
                    // the same order as getComponentList.
                    action.comp_horizontal_view.addView(action.comp_list_view.get(i));
                    action.comp_list_view.get(i).setTag(simple_comp_holder);
                    action.comp_list_view.get(i).setVisibility(View.VISIBLE);
                }
            }
            else {
                // Non-action rows show the add icon and a blank, disabled time button, so no time
                // dialog can open for them.
                action.type_image_button.setImageResource(R.drawable.add_action);
                action.time_of_day_button.setText("");
                action.time_of_day_button.setEnabled(false);
            }
        }
        return view;
    }

    /**
     * Per-row view holder, stored as the row view's tag.
     */
    private class Action
    {
        ImageButton type_image_button;
        Button time_of_day_button;
        /**
         * The activity this row shows; set only when the row is an action, and read by the
         * component listeners.
         */
        iLyfSimpleActivity simple_activity;
        List<View> comp_list_view;                    
        LinearLayout comp_horizontal_view;
        private TextView dummy;
    }

    /**
     * Per-component holder tagged onto each component's controls and container view.
     */
    private class SimpleProfileSwitch
    {
        ToggleButton toggle_button;
        SeekBar seekbar;
        TextView name;
        int index;
        /**
         * Back link to the row holder, through which the listeners reach the row's
         * simple_activity.
         */
        Action action;
    }

    private android.view.View.OnClickListener typeButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the row item set in getView.
            iLyfSimpleActivity clickedSimpleActivity = (iLyfSimpleActivity) v.getTag();

            // Only an UNKNOWN-type row, the add placeholder, creates an action; clicking an action
            // row just redraws the list.
            if (clickedSimpleActivity.getSimpleActivityType() == ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber()){

                // create an automatic new profile for this new action and save
                Profile profile = new Profile();
                // The new profile starts from the device's current component settings and is
                // stored through ProfileSupport before its id is read for the new activity.
                profile.createProfile(device, ProfileSupport.getCurrDeviceComponentSettings(device.getDeviceHash(), fragment.dataSource));
                profile.setProfileName("AutoProfile");
                ProfileSupport.createProfileComponents(fragment.dataSource, profile.getComponents());
                ProfileSupport.createorUpdateProfileComponentSettings(fragment.dataSource, profile);

                // create an automatic action for the new profile
                iLyfActivity newActivity = new iLyfActivity();
                newActivity.setActivityInMetList(true);
                newActivity.setActivityProfileId(profile.getProfileId());
                newActivity.setActivityType(ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber());

                int tod = 0;

                // create an automatic row entry into UI
                iLyfSimpleActivity newSimpleActivity = new iLyfSimpleActivity();

                // link the new activity in front of the clicked one
                iLyfActivity nextActivity = clickedSimpleActivity.getiLyfActivity();
                // The new activity is linked in front of the clicked row's activity in the rule's
                // doubly linked chain.
                newActivity.setNextActivityId(nextActivity.getActivityId());
                nextActivity.setPrevActivityId(newActivity.getActivityId());   

                // Index size-2 is the row just before the last one, which the code takes as the
                // clicked placeholder; with 3 rows (two actions plus placeholder) the new activity
                // follows the action at index 1.
                if(objects.size() > 1)
                {
                    // The new row copies the time of the row above it, so it starts no earlier
                    // than that row, the lower bound the time dialog checks; with no row above it
                    // stays 0, midnight.
                    tod = objects.get(objects.size()-2).getActivityTimeOfDayInMins();
                    iLyfActivity prevActivity = objects.get(objects.size()-2).getiLyfActivity();
                    prevActivity.setNextActivityId(newActivity.getActivityId());
                    newActivity.setPrevActivityId(prevActivity.getActivityId());
                }
                else
                {
                    // With only the placeholder present, the new activity becomes the head of the
                    // rule's chain.
                    rule.setHeadActivityId(true, newActivity.getActivityId());
                }

                newSimpleActivity.setActivityTimeOfDayInMins(tod);
                newSimpleActivity.setSimpleActivityType(newActivity.getActivityType());
                newSimpleActivity.setComponentList(device.getDeviceComponents());
                newSimpleActivity.setSimpleActivityProfile(profile);
                newSimpleActivity.setiLyfActivity(newActivity);
                // Inserted before the last row, so the placeholder stays at the end; in the 3-row
                // example it lands at index 2 and the placeholder moves to 3.
                objects.add(objects.size()-1, newSimpleActivity);
                newActivity.setActivityWaitInterval(0);

                List<iLyfActivity> al = fragment.getActivityList();
                // The fragment's activity list gets the same before-last insertion, keeping it
                // parallel to objects, and is handed back through setActivityList.
                al.add(al.size() - 1, newActivity);
                fragment.setActivityList(al);
            }

            // Runs for every click, including clicks on action rows where nothing changed.
            AdapterSimpleRuleActivityList.this.notifyDataSetChanged();
        }
    };

    private android.view.View.OnClickListener timeOfDayButtonClicked = new View.OnClickListener() {

        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {

            View dialogView = View.inflate(fragment.activityInstance, R.layout.item_time_picker, null);
            final AlertDialog alertDialog = new AlertDialog.Builder(fragment.activityInstance).create();
            final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

            // The tag is the row position set in getView, used to find this row and its
            // neighbours.
            int pos = (Integer) v.getTag();

            final iLyfSimpleActivity sa = objects.get(pos);
            final int row_time = sa.getActivityTimeOfDayInMins();

            // The allowed window lies between the neighbouring rows' times; the first row may go
            // down to 0 and the last row up to 1439 (23:59).
            int prev_row_time = 0;
            if (pos > 0)
                prev_row_time = objects.get(pos - 1).getActivityTimeOfDayInMins();

            final int f_prev = prev_row_time;

            int next_row_time = ((24 * 60) - 1);
            if (pos + 1 < objects.size())
                next_row_time = objects.get(pos + 1).getActivityTimeOfDayInMins();

            final int f_next = next_row_time;

            dialogView.findViewById(R.id.time_set).setOnClickListener(new View.OnClickListener() {

                @SuppressLint("NewApi")
                @Override
                public void onClick(View view) {

                    int min, hour;

                    // Before Android M the TimePicker getters are getCurrentHour and
                    // getCurrentMinute; from M on, getHour and getMinute are used.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    {
                        min = timePicker.getCurrentMinute();
                        hour = timePicker.getCurrentHour();
                    } 
                    else
                    {
                        min = timePicker.getMinute();
                        hour = timePicker.getHour();
                    }

                    // Minutes since midnight, the same unit the rows store; 14:45 gives 14 * 60 +
                    // 45 = 885.
                    int new_row_time = hour * 60 + min;

                    // Both bounds are inclusive, so a row may share its neighbour's time; with
                    // neighbours at 480 (08:00) and 600 (10:00), 09:15 = 555 is accepted and 10:01
                    // = 601 is rejected.
                    if(new_row_time >= f_prev && new_row_time <= f_next)
                    {
                        // time is ok set time
                        sa.setActivityTimeOfDayInMins(new_row_time);
                        // Redraws so the time button shows the new value in 12-hour form.
                        AdapterSimpleRuleActivityList.this.notifyDataSetChanged();

                        alertDialog.dismiss();
                    }
                    else
                    {
                        // On rejection the dialog stays open so another time can be picked; only a
                        // log record is made.
                        LogInterface.createLogRecord(fragment.activityInstance, "User", ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), "Nimbus Time Error", "Time for this row cannot be earlier than previous row time or later than next row time", true, false);
                    }
                }
            });

            // set current
            timePicker.setCurrentHour(row_time / 60);
            // The picker opens at the row's stored time, split into hour and minute.
            timePicker.setCurrentMinute(row_time % 60);

            alertDialog.setView(dialogView);

            // The dialog closes only through a valid time in the set handler above.
            alertDialog.show();

        }

    };

    private android.view.View.OnClickListener onOnOffButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The tag is the SimpleProfileSwitch set in getView, giving the component index and
            // row holder.
            SimpleProfileSwitch simpleSwitchProfileData = (SimpleProfileSwitch) v.getTag();
            int pos = simpleSwitchProfileData.index;

            // The component index from getView selects the matching entry in the row's profile
            // settings.
            ProfileComponentSettings profileComponentSetting = simpleSwitchProfileData.action.simple_activity.getSimpleProfileSettings().get(pos);

            List<ProfileSetting> currentComponentSettings = profileComponentSetting.getProfileComponentsSettings();

            for (ProfileSetting protocolSetting : currentComponentSettings) 
            {
                if (protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber())
                {
                    // (value + 1) % 2 flips 0 to 1 and 1 to 0; the break means only the first
                    // TOGGLE_VAL setting is changed.
                    protocolSetting.setiLyfProtocolSettingsValue((protocolSetting.getiLyfProtocolSettingsValue() + 1)%2);
                    break;
                }
            }

            // The redraw rebuilds the row from the model, re-syncing the toggle and enabling or
            // disabling the seekbar to match.
            AdapterSimpleRuleActivityList.this.notifyDataSetChanged();
        }
    };

    private OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener(){
        // Left empty, so dragging changes nothing in the model; the value is saved only when the
        // touch ends.
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            // The seekbar's tag holds the same SimpleProfileSwitch as the toggle in its row.
            SimpleProfileSwitch simpleSwitchProfileData = (SimpleProfileSwitch) seekBar.getTag();
            int pos = simpleSwitchProfileData.index;

            ProfileComponentSettings profileComponentSetting = simpleSwitchProfileData.action.simple_activity.getSimpleProfileSettings().get(pos);

            List<ProfileSetting> currentComponentSettings = profileComponentSetting.getProfileComponentsSettings();

            for (ProfileSetting protocolSetting : currentComponentSettings) 
            {
                if (protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY.getNumber())
                {
                    // The final progress is stored as the intensity value as is, the same number
                    // getView later passes to setProgress.
                    protocolSetting.setiLyfProtocolSettingsValue(seekBar.getProgress());
                    break;
                }
            }

            // Redraws the list from the model so the row shows the saved intensity.
            AdapterSimpleRuleActivityList.this.notifyDataSetChanged();
        }
    };
}
