/*
 * Renders one row per profile component and binds its on/off toggle, lock button, don't-care
 * button and optional intensity seek bar to the settings entry whose component number matches. One
 * click listener per control type is shared by every row. Each listener reads the row position
 * from the view's tag, looks up the ProfileComponent in objects, changes the matching
 * ProfileSetting value in place and calls notifyDataSetChanged, so getView redraws the row from
 * the edited settings. The don't-care flag is kept on the ProfileComponent rather than in the
 * settings. A setting locked by another party makes the row read-only unless the app mode is
 * "manager".
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentProfileDetail;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileComponentSettings;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.utility.Preferences;

import java.util.List;

/**
 * The superclass gets the settings list, so the row count comes from that list, while each
 * position indexes objects; objects must therefore hold at least as many items as the settings
 * list.
 */
public class AdapterProfileSwitches extends ArrayAdapter<ProfileComponentSettings> {

    /**
     * This must be an Activity, because getView casts it to get a LayoutInflater.
     */
    private Context context;
    FragmentProfileDetail fragment;
    Profile profile;
    List<ProfileComponent> objects;
    /**
     * This list is indexed by component number, not by row position.
     */
    List<Component> device_comps;
    List<ProfileComponentSettings> profileComponentSettingList;
    Preferences preferences;

    public AdapterProfileSwitches(Context context, int textViewResourceId, FragmentProfileDetail fragmentInstance,
                                  Profile profile,
                                  List<ProfileComponent> opComps,
                                  List<ProfileComponentSettings> profileComponentSettingsList,
                                  List<Component> device_comps) {
        super(context, textViewResourceId, profileComponentSettingsList);
        this.context = context;
        this.profile = profile;
        this.objects = opComps;
        this.fragment = fragmentInstance;
        this.profileComponentSettingList = profileComponentSettingsList;
        this.device_comps = device_comps;
        this.preferences = Preferences.getPreferencesInstance(context);
    }


    /**
     * getView builds a new holder on every call and stores it as the row's tag.
     */
    private class ViewHolder {
        TextView componentName;
        SeekBar intensity;
        ToggleButton onOffButton;
        ToggleButton lockButton;
        ToggleButton dontCareButton;
    }

    /***
     * On Click Listeners for the components
     */
    private View.OnClickListener onLockButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // getView stores the position as an Integer tag on each button.
            int position = (Integer) v.getTag();
            ProfileComponent object = objects.get(position);
            for (ProfileComponentSettings settings : profileComponentSettingList) {
                if (settings.getComponentNumber() == object.getNumber()) {
                    /** Toggle the lock state **/
                    List<ProfileSetting> currentComponentSettings = settings.getProfileComponentsSettings();
                    for (ProfileSetting currentSetting : currentComponentSettings) {
                        if (currentSetting.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK.getNumber()) {
                            // (value + 1) % 2 flips 0 to 1 and 1 to 0; a stored 2 would become 1.
                            currentSetting.setiLyfProtocolSettingsValue((currentSetting.getiLyfProtocolSettingsValue() + 1) % 2);
                            break;
                        }
                    }
                    // This runs once for each settings entry with a matching number, so duplicate
                    // entries are each toggled and each cause a redraw.
                    AdapterProfileSwitches.this.notifyDataSetChanged();
                }
            }
        }
    };

    private View.OnClickListener onOnOffButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            ProfileComponent object = objects.get(position);
            for (ProfileComponentSettings settings : profileComponentSettingList) {
                if (settings.getComponentNumber() == object.getNumber()) {
                    /** Toggle the on/off state **/
                    List<ProfileSetting> currentComponentSettings = settings.getProfileComponentsSettings();
                    for (ProfileSetting currentSetting : currentComponentSettings) {
                        if (currentSetting.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber()) {
                            currentSetting.setiLyfProtocolSettingsValue((currentSetting.getiLyfProtocolSettingsValue() + 1) % 2);
                            break;
                        }
                    }
                    AdapterProfileSwitches.this.notifyDataSetChanged();
                }
            }
        }
    };


    private View.OnClickListener onDCButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            ProfileComponent object = objects.get(position);
            // No settings search is needed here, because the flag is on the component, and getView
            // reads it to enable or disable the row's controls.
            object.setDontCareSettings(!object.getDontCareSettings());
            AdapterProfileSwitches.this.notifyDataSetChanged();
        }
    };

    /**
     * Only onStopTrackingTouch saves the value, so a drag saves once, on release, and the list is
     * redrawn once rather than on every progress step.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // This tag is set only when the row's layout has a seek bar.
            int position = (Integer) seekBar.getTag();
            ProfileComponent object = objects.get(position);
            for (ProfileComponentSettings settings : profileComponentSettingList) {
                if (settings.getComponentNumber() == object.getNumber()) {
                    /** Store the new intensity **/
                    List<ProfileSetting> currentComponentSettings = settings.getProfileComponentsSettings();
                    for (ProfileSetting currentSetting : currentComponentSettings) {
                        if (currentSetting.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY.getNumber()) {
                            // The raw progress is stored unchanged, so its range is whatever the
                            // seek bar's maximum allows.
                            currentSetting.setiLyfProtocolSettingsValue(seekBar.getProgress());
                            break;
                        }
                    }
                    AdapterProfileSwitches.this.notifyDataSetChanged();
                }
            }
        }
    };


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not used, so each call inflates a fresh row.
        View view = null;

        ProfileComponent object = objects.get(position);
        LayoutInflater inflater = ((Activity) this.context).getLayoutInflater();

        // The component type picks the layout: regulated switches and timers share one layout,
        // sockets have their own, and simple switches and every other type use the simple switch
        // layout. The null checks on intensity below let layouts without a seek bar share the same
        // binding code.
        if (object.getComponentType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SWITCH.getNumber()) {
            view = inflater.inflate(R.layout.item_profile_device_simple_switch, parent, false);
        } else if (object.getComponentType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH.getNumber() ||
                object.getComponentType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_TIMER.getNumber()) {
            view = inflater.inflate(R.layout.item_profile_device_regulated_switch, parent, false);
            // setMargins takes pixels, so when there is more than one component both inner rows
            // get 10 px of left and right margin.
            if (objects.size() > 1) {
                LinearLayout ltop = (LinearLayout) view.findViewById(R.id.ll_switch_name_and_lock);
                LinearLayout lbottom = (LinearLayout) view.findViewById(R.id.ll_switch_toggle_intensity);

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ltop.getLayoutParams();
                params.setMargins(10, 0, 10, 0);
                ltop.setLayoutParams(params);

                params = (LinearLayout.LayoutParams) lbottom.getLayoutParams();
                params.setMargins(10, 0, 10, 0);
                lbottom.setLayoutParams(params);
            }
        } else if (object.getComponentType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SOCKET.getNumber()) {
            view = inflater.inflate(R.layout.item_profile_device_socket, parent, false);
        } else {
            view = inflater.inflate(R.layout.item_profile_device_simple_switch, parent, false);
        }

        // With no settings list, the inflated layout is returned with no text, listeners or state.
        if (profileComponentSettingList == null) {
            return view;
        }

        // A row is bound only if a settings entry has the component's number; if none matches, the
        // unbound layout is returned.
        for (ProfileComponentSettings settings : profileComponentSettingList) {
            if (settings.getComponentNumber() == object.getNumber()) {
                List<ProfileSetting> componentSettings = settings.getProfileComponentsSettings();
                final ViewHolder viewHolder = new ViewHolder();

                viewHolder.componentName = (TextView) view.findViewById(R.id.txt_switch_label);
                viewHolder.intensity = (SeekBar) view.findViewById(R.id.seek_switch_intensity);
                viewHolder.lockButton = (ToggleButton) view.findViewById(R.id.btn_switch_lock);
                viewHolder.onOffButton = (ToggleButton) view.findViewById(R.id.btn_switch_toggle);
                viewHolder.dontCareButton = (ToggleButton) view.findViewById(R.id.btn_dont_care);
                view.setTag(viewHolder);

                viewHolder.onOffButton.setTag(position);
                viewHolder.dontCareButton.setTag(position);
                viewHolder.lockButton.setTag(position);

                // A component numbered 2 takes its label from device_comps.get(2).
                viewHolder.componentName.setText(device_comps.get(object.getNumber()).getComponentName());
                viewHolder.onOffButton.setOnClickListener(onOnOffButtonClicked);
                viewHolder.lockButton.setOnClickListener(onLockButtonClicked);
                viewHolder.dontCareButton.setOnClickListener(onDCButtonClicked);

                if (viewHolder.intensity != null) {
                    viewHolder.intensity.setOnSeekBarChangeListener(onSeekBarChangeListener);
                    viewHolder.intensity.setTag(position);
                }

                // Don't-care disables the toggle, lock and seek bar here. A denied lock further
                // down can take away more, but nothing below turns these back on.
                viewHolder.onOffButton.setEnabled(!object.getDontCareSettings());
                viewHolder.lockButton.setEnabled(!object.getDontCareSettings());
                if (viewHolder.intensity != null) {
                    viewHolder.intensity.setEnabled(!object.getDontCareSettings());
                }
                if (object.getDontCareSettings()) {
                    viewHolder.dontCareButton.setBackgroundResource(R.drawable.no);
                } else {
                    viewHolder.dontCareButton.setBackgroundResource(R.drawable.yes);
                }

                // With one device component or none, the label is blanked and the don't-care
                // button is hidden.
                if (device_comps.size() <= 1) {
                    viewHolder.componentName.setText("");
                    viewHolder.dontCareButton.setVisibility(View.GONE);
                } else {
                    viewHolder.dontCareButton.setVisibility(View.VISIBLE);
                }

                // The result depends on the order of the settings. The toggle case reads
                // lockDenied as it stands at that moment, and a later denied lock clears the
                // toggle's clickability directly. The intensity case reads the toggle's checked
                // state, so if INTENSITY comes before TOGGLE_VAL it sees the layout's default
                // state.
                boolean lockDenied = false;
                for (ProfileSetting componentSetting : componentSettings) {
                    DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP property = DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.getValue(componentSetting.getiLyfProtocolSettingsType());

                    switch (property) {
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL:
                            boolean isToggleOn = (componentSetting.getiLyfProtocolSettingsValue() == 1);
                            viewHolder.onOffButton.setChecked(isToggleOn);
                            viewHolder.onOffButton.setClickable(!lockDenied);
                            break;
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK:
                            // The lock is made clickable before the branches run; only the denied
                            // branch takes this away again.
                            viewHolder.lockButton.setClickable(true);
                            if (componentSetting.getiLyfProtocolSettingsValue() == 0) {
                                viewHolder.lockButton.setChecked(false);
                                viewHolder.lockButton.setBackgroundResource(R.drawable.prop_lock_release);
                            } else if (componentSetting.getiLyfProtocolSettingsValue() == 1 || preferences.getAppMode(context).equals("manager")) {
                                viewHolder.lockButton.setChecked(true);
                                viewHolder.lockButton.setBackgroundResource(R.drawable.prop_lock_acquire);
                            } else {
                                // Locked by someone else: only a manager may change it
                                viewHolder.lockButton.setClickable(false);
                                lockDenied = true;
                                // Only the toggle's clickability is removed, so it stays enabled.
                                // The don't-care button is left untouched.
                                viewHolder.onOffButton.setClickable(false);
                                viewHolder.lockButton.setBackgroundResource(R.drawable.prop_lock_locking_denied);
                                if (viewHolder.intensity != null) {
                                    viewHolder.intensity.setEnabled(false);
                                }
                            }
                            break;
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY:
                            if (viewHolder.intensity != null) {
                                viewHolder.intensity.setProgress(componentSetting.getiLyfProtocolSettingsValue());
                                // The seek bar is enabled only when the toggle is on, don't-care
                                // is off and the lock was not denied earlier in this loop.
                                if (viewHolder.onOffButton.isChecked()) {
                                    viewHolder.intensity.setEnabled(!object.getDontCareSettings() && !lockDenied);
                                } else {
                                    viewHolder.intensity.setEnabled(false);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Unknown-type rows hide the label, toggle and lock but leave the don't-care
                // button and any seek bar as set above.
                if (object.getComponentType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber()) {
                    viewHolder.componentName.setVisibility(View.GONE);
                    viewHolder.onOffButton.setVisibility(View.GONE);
                    viewHolder.lockButton.setVisibility(View.GONE);
                }
            }
        }

        return view;
    }
}
