/*
 * Builds one row per profile component for a rule-detail list. Each row's layout is chosen by
 * component type, and its toggle, lock, don't-care and intensity controls are filled from the
 * settings entry with the same component number. Every control carries its row position as a tag,
 * so the shared listeners can find the component again. Each listener edits the settings or the
 * component in place and then calls notifyDataSetChanged, so the list redraws and getView re-reads
 * the changed values.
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
import com.evberen.cruze.fragment.FragmentSimpleRuleDetail;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileComponentSettings;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.utility.Preferences;

import java.util.List;

/**
 * getView reads objects at every position the adapter asks for, while the row count comes from the
 * settings list passed to super, so objects needs at least that many entries in matching order.
 */
public class AdapterSimpleProfileSwitches extends ArrayAdapter<ProfileComponentSettings> {

    /**
     * Components shown, one per row, looked up by adapter position in getView and in every
     * listener.
     */
    List<ProfileComponent> objects;
    /**
     * Settings grouped per component and searched by component number; the listeners change
     * entries inside it in place.
     */
    List<ProfileComponentSettings> profileComponentSettingList;

    /**
     * Indexed by component number to get the row label; its size also decides whether labels and
     * the don't-care button are shown.
     */
    List<Component> device_comps;
    /**
     * Cast to Activity in getView to get a layout inflater, so it must be an Activity.
     */
    private Context context;

    Profile profile;
    FragmentSimpleRuleDetail fragment;
    /**
     * Read in getView for the app mode, which can turn a denied lock value into an acquired one.
     */
    Preferences preferences;

    public AdapterSimpleProfileSwitches(Context context, int textViewResourceId,
                                  FragmentSimpleRuleDetail fragmentSimleRuleDetail,
                                  Profile profile,
                                  List<ProfileComponent> opComps,
                                  List<ProfileComponentSettings> profileComponentSettingList,
                                  List<Component> device_comps) {
        // The settings list given here sets the row count that the list view asks for.
        super(context, textViewResourceId, profileComponentSettingList);
        this.context = context;
        this.profile = profile;
        this.objects = opComps;
        this.fragment = fragmentSimleRuleDetail;
        this.profileComponentSettingList = profileComponentSettingList;
        this.device_comps = device_comps;
        preferences = Preferences.getPreferencesInstance(context);
    }

    @Override
    public View getView( int position,  View convertView,  ViewGroup parent) {

        // Position indexes the components list, not the settings list; this row's settings are
        // found further down by component number.
        ProfileComponent dev_comp = objects.get(position);

        //Get inflater through getLayoutInflater() method within the custom Adapter
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();


        View view;

        // Types other than switch, regulated switch, timer and socket, including unknown, fall
        // back to the simple switch layout and are partly hidden further down.
        int comp_type = dev_comp.getComponentType();
        //Inflate the desired layout
        if (comp_type
                == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.
                ILYF_ENUM_COMPONENT_TYPE_SWITCH.
                getNumber()) {
            view = inflater.inflate(R.layout.item_profile_device_simple_switch, parent, false);
        }
        else if (comp_type ==
                DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.
                        ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH.
                        getNumber()
                 ||
                 comp_type ==
                         DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.
                                 ILYF_ENUM_COMPONENT_TYPE_TIMER.
                                 getNumber()             ) {
            // Regulated switches and timers share the layout that carries the intensity bar.
            view = inflater.inflate(R.layout.item_profile_device_regulated_switch, parent,
                            false);
            // With more than one component, both inner rows get side margins of 10; setMargins
            // takes pixels.
            if (objects.size() > 1) {
                LinearLayout ltop = view.findViewById(R.id.ll_switch_name_and_lock);
                LinearLayout lbottom = view.findViewById(R.id.ll_switch_toggle_intensity);

                LinearLayout.LayoutParams params =
                        (LinearLayout.LayoutParams) ltop.getLayoutParams();
                params.setMargins(10, 0, 10, 0);
                ltop.setLayoutParams(params);

                params =
                        (LinearLayout.LayoutParams) lbottom.getLayoutParams();
                params.setMargins(10, 0, 10, 0);
                lbottom.setLayoutParams(params);
            }
        }
        else if (comp_type ==
                DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.
                        ILYF_ENUM_COMPONENT_TYPE_SOCKET.
                        getNumber()             ) {
            view = inflater.inflate(R.layout.item_profile_device_socket, parent,
                    false);
        }
        else view = inflater.inflate(R.layout.item_profile_device_simple_switch, parent,
                false);

        // With no settings list, the row is returned as inflated, with no label, values or
        // handlers.
        if (profileComponentSettingList == null) return view;

        // If no entry matches this component number, the row stays unfilled; a second matching
        // entry would set up the same views again.
        for (ProfileComponentSettings pcs : profileComponentSettingList) {

            if (pcs.getComponentNumber() == dev_comp.getNumber()) {

                List<ProfileSetting> componentSettings =
                        pcs.getProfileComponentsSettings();
                // A new holder is built on every call, because convertView is never reused and
                // each getView inflates fresh views.
                ViewHolder viewHolder = new ViewHolder();

                viewHolder.componentName = view.findViewById(R.id.txt_switch_label);
                viewHolder.intensity = view.findViewById(R.id.seek_switch_intensity);
                viewHolder.lockButton = (ToggleButton) view.findViewById(R.id.btn_switch_lock);
                viewHolder.onOffButton = (ToggleButton) view.findViewById(R.id.btn_switch_toggle);
                viewHolder.dontCareButton = (ToggleButton) view.findViewById(R.id.btn_dont_care);

                view.setTag(viewHolder);

                // The position tag is how the shared listeners below map a click back to the
                // component in objects.
                viewHolder.onOffButton.setTag(position);
                viewHolder.dontCareButton.setTag(position);
                viewHolder.lockButton.setTag(position);

                // The component number is used as an index into device_comps, so every number must
                // fall within that list.
                viewHolder.componentName.setText(device_comps.get(dev_comp.getNumber()).getComponentName());

                viewHolder.onOffButton.setOnClickListener(onOnOffButtonClicked);
                viewHolder.lockButton.setOnClickListener(onLockButtonClicked);
                viewHolder.dontCareButton.setOnClickListener(onDCButtonClicked);
                if (viewHolder.intensity != null) {
                    viewHolder.intensity.setOnSeekBarChangeListener(
                            onSeekBarChangeListener);
                    viewHolder.intensity.setTag(position);
                }

                // Don't-care disables the editing controls; the stored values stay in the settings
                // and are only greyed out.
                viewHolder.onOffButton.setEnabled(!dev_comp.getDontCareSettings());
                viewHolder.lockButton.setEnabled(!dev_comp.getDontCareSettings());
                if (viewHolder.intensity != null) {
                    viewHolder.intensity.setEnabled(!dev_comp.getDontCareSettings());
                }

                // The don't-care button shows the no image when don't-care is set and the yes
                // image otherwise.
                if (dev_comp.getDontCareSettings())
                    viewHolder.dontCareButton.setBackgroundResource(R.drawable.no);
                else viewHolder.dontCareButton.setBackgroundResource(R.drawable.yes);

                // With one component or none, the label is blanked and don't-care cannot be
                // chosen.
                if (device_comps.size() <= 1) {
                    viewHolder.componentName.setText("");
                    viewHolder.dontCareButton.setVisibility(View.GONE);
                }
                else viewHolder.dontCareButton.setVisibility(View.VISIBLE);

                // Settings are applied in list order, and later cases read state left by earlier
                // ones. The toggle copies the lock button's clickability, and the intensity checks
                // both the toggle and the lock, so a lock setting placed after them is not seen by
                // them.
                for (ProfileSetting dps: componentSettings) {
                    DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP prop =
                            DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.
                                    getValue(dps.getiLyfProtocolSettingsType());
                    // Setting types other than toggle, lock and intensity are ignored.
                    switch (prop) {
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL:
                            boolean isToggleOn;
                            // Only the value 1 means on; 0 or any other value shows off.
                            isToggleOn = (dps.getiLyfProtocolSettingsValue() == 1);
                            viewHolder.onOffButton.setChecked(isToggleOn);
                            viewHolder.onOffButton.setClickable(viewHolder.lockButton.isClickable());
                            break;
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK:
                            // The lock starts clickable here, and only the denied branch below
                            // takes that away.
                            viewHolder.lockButton.setClickable(true);
                            // Value 0 shows released. Value 1, or any nonzero value in manager
                            // mode, shows acquired. Any other value, such as 2 outside manager
                            // mode, shows denied and blocks the lock, the toggle and the intensity
                            // bar.
                            if (dps.getiLyfProtocolSettingsValue() == 0) {
                                viewHolder.lockButton.setChecked(false);
                                viewHolder.lockButton.setBackgroundResource(R.drawable.prop_lock_release);
                            }
                            else if (dps.getiLyfProtocolSettingsValue() == 1 ||
                                    preferences.getAppMode(context).equals("manager") ) {
                                viewHolder.lockButton.setChecked(true);
                                viewHolder.lockButton.setBackgroundResource(R.drawable.prop_lock_acquire);
                            } else {
                                viewHolder.lockButton.setClickable(false);
                                viewHolder.onOffButton.setClickable(false);
                                viewHolder.lockButton.setBackgroundResource(R.drawable.prop_lock_locking_denied);
                                if (viewHolder.intensity != null) {
                                    viewHolder.intensity.setEnabled(false);
                                }
                            }
                            break;
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY:
                            if (viewHolder.intensity != null) {
                                // The stored value becomes the bar's progress, and the SeekBar
                                // clamps it to its own range.
                                viewHolder.intensity.setProgress(dps.getiLyfProtocolSettingsValue());
                                // The bar is live only when the toggle is on, the lock is not
                                // denied and don't-care is off; for example, a toggle value of 0
                                // leaves it disabled.
                                if (viewHolder.onOffButton.isChecked() && viewHolder.lockButton.isClickable() && !dev_comp.getDontCareSettings())
                                    viewHolder.intensity.setEnabled(true);
                                else viewHolder.intensity.setEnabled(false);
                            }
                            break;
                    }
                }

                // Unknown components hide the label, toggle and lock, leaving the don't-care
                // button as it was set above.
                if (comp_type ==
                        DeviceInfoProtocolCodesSwitch.
                                ILYF_ENUM_COMPONENT_TYPE.
                                ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber()) {
                    viewHolder.componentName.setVisibility(View.GONE);
                    viewHolder.onOffButton.setVisibility(View.GONE);
                    viewHolder.lockButton.setVisibility(View.GONE);
                }
            }

        }

        return view;
    }

    /**
     * Holds the row's controls; it is stored as the row's tag, but getView never reads it back.
     */
    private class ViewHolder {
        TextView componentName;
        SeekBar intensity;
        ToggleButton lockButton;
        ToggleButton onOffButton;
        ToggleButton dontCareButton;
    }

    /**
     * Flips the lock setting of the clicked row and redraws the list.
     */
    private View.OnClickListener onLockButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            ProfileComponent dev_comp = objects.get(pos);

            for (ProfileComponentSettings pcs : profileComponentSettingList) {

                if (pcs.getComponentNumber() == dev_comp.getNumber()) {

                    List<ProfileSetting> currentComponentSettings =
                            pcs.getProfileComponentsSettings();


                    for (ProfileSetting dcs: currentComponentSettings) {
                        if (dcs.getiLyfProtocolSettingsType() ==
                                DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.
                                        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK.getNumber()) {
                            // (v + 1) % 2 maps 0 to 1 and 1 to 0; in manager mode a value of 2
                            // shows as acquired, and a click turns it into 1.
                            dcs.setiLyfProtocolSettingsValue((dcs.getiLyfProtocolSettingsValue() + 1) % 2);
                            // Only the first lock setting of the component is changed.
                            break;
                        }
                    }
                    // Runs for each matching settings entry, even one without a lock setting; the
                    // redraw reruns getView with the new value.
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Flips the on/off setting of the clicked row, which also decides whether its intensity bar is
     * enabled after the redraw.
     */
    private View.OnClickListener onOnOffButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            ProfileComponent dev_comp = objects.get(pos);

            for (ProfileComponentSettings pcs : profileComponentSettingList) {

                if (pcs.getComponentNumber() == dev_comp.getNumber()) {

                    List<ProfileSetting> currentComponentSettings =
                            pcs.getProfileComponentsSettings();


                    for (ProfileSetting dcs: currentComponentSettings) {
                        if (dcs.getiLyfProtocolSettingsType() ==
                                DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.
                                        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL.getNumber()) {
                            // Same flip as the lock: 1 becomes 0 and 0 becomes 1.
                            dcs.setiLyfProtocolSettingsValue((dcs.getiLyfProtocolSettingsValue() + 1) % 2);
                            break;
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Don't-care is kept on the component itself, not in the settings, so it is flipped there and
     * the redraw greys out or restores the controls.
     */
    private View.OnClickListener onDCButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = (Integer) v.getTag();
            ProfileComponent dev_comp = objects.get(pos);

            dev_comp.setDontCareSettings(!dev_comp.getDontCareSettings());

            notifyDataSetChanged();
        }
    };

    /**
     * Only the end of a drag is stored, so the list is not redrawn on every progress step while
     * the user moves the bar.
     */
    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }
        @Override public void onStopTrackingTouch(SeekBar seekBar) {
            int pos = (Integer) seekBar.getTag();
            ProfileComponent dev_comp = objects.get(pos);

            for (ProfileComponentSettings pcs : profileComponentSettingList) {

                if (pcs.getComponentNumber() == dev_comp.getNumber()) {

                    List<ProfileSetting> currentComponentSettings =
                            pcs.getProfileComponentsSettings();

                    for (ProfileSetting dcs: currentComponentSettings) {
                        if (dcs.getiLyfProtocolSettingsType() ==
                                DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.
                                        ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY.getNumber()) {
                            // Stores the bar's final progress as the intensity value; if the
                            // component has no intensity setting, nothing is stored, but the list
                            // still redraws.
                            dcs.setiLyfProtocolSettingsValue(seekBar.getProgress());
                            break;
                        }
                    }

                    notifyDataSetChanged();
                }
            }
        }
    };
}
