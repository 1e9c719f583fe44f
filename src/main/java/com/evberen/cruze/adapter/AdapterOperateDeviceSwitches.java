/*
 * Builds one list row per component of a single device and picks the row layout from the
 * component's type. Each row's toggle, lock, intensity and charge-point controls are filled from
 * that component's current protocol settings. The click and seek listeners read the same settings
 * and build a one-entry command holding the flipped or new value. They pass it to
 * FragmentOperate.setComponentSettingsCommand, and most of them then enable the profile button.
 * Row positions travel to the listeners in each widget's tag and index the components list.
 * Settings are looked up by component number, and the stored charge point lives in Preferences.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentOperate;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolComponentSetting;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP;
import com.evberen.cruze.utility.Preferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over the same components list that is handed to the ArrayAdapter superclass, so row
 * position and list index agree.
 */
public class AdapterOperateDeviceSwitches extends ArrayAdapter<Component> {

    private Context context;
    /**
     * Indexed by row position; listeners read the position back from the tag that getView puts on
     * each widget.
     */
    List<Component> components;
    /**
     * Indexed by component number, not by row position, so it needs an entry at every number any
     * listed component reports. getView attaches no listeners when this is null, so the listeners
     * never run against a null list.
     */
    List<ProtocolComponentSetting> componentSettings;
    FragmentOperate fragmentOperate;
    Device device;
    /**
     * Source of the stored charge point, which names one device UUID and one component number, and
     * of the app mode checked when drawing locks.
     */
    Preferences preferences;

    public AdapterOperateDeviceSwitches(Context context,
                                        int textViewResourceId, FragmentOperate fragmentOperate, Device device, List<Component> components,
                                        List<ProtocolComponentSetting> compSettings) {
        super(context, textViewResourceId, components);
        this.context = context;
        this.device = device;
        this.components = components;
        this.componentSettings = compSettings;
        this.fragmentOperate = fragmentOperate;
        this.preferences = Preferences.getPreferencesInstance(context);
    }

    /**
     * Groups one row's widgets. intensity and autoChargeButton may be null when the inflated
     * layout lacks those ids, which is why getView checks them before use.
     */
    private class ViewHolder {

        TextView componentName;
        ToggleButton onOffButton, lockButton, autoChargeButton;
        SeekBar intensity;
    }

    /**
     * Sends the opposite of the component's current lock value. A stored value of 1 sends 0. Any
     * other value, or no lock entry at all, counts as unlocked and sends 1.
     */
    private OnClickListener onLockButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View paramView) {

            // Holds the row position that getView set as this button's tag; the cast unboxes the
            // Integer.
            int iPos = (Integer) paramView.getTag();

            Component component = components.get(iPos);
            // Looked up by component number, unlike the components list above.
            ProtocolComponentSetting pcs = componentSettings.get(component.getNumber());
            List<ProtocolSetting> currentComponentSettings = pcs.getProtocolComponentsSettings();
            List<ProtocolComponentSetting> settings = new ArrayList<ProtocolComponentSetting>();
            List<ProtocolSetting> settingsProtocol = new ArrayList<ProtocolSetting>();
            ProtocolComponentSetting componentSetting = new ProtocolComponentSetting();
            ProtocolSetting setting = new ProtocolSetting();

            boolean lock = false;
            // Only the first lock entry counts, because the loop breaks on it.
            for (ProtocolSetting protocolSetting : currentComponentSettings) {
                if (protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK
                        .getNumber()) {
                    if (protocolSetting.getiLyfProtocolSettingsValue() == 1) {
                        lock = true;
                    } else {
                        lock = false;
                    }
                    break;
                }
            }

            setting
                    .setiLyfProtocolSettingsType(ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK
                            .getNumber());
            if (lock) {
                setting.setiLyfProtocolSettingsValue(0);
            } else {
                setting.setiLyfProtocolSettingsValue(1);
            }

            // The command carries just this single property, wrapped for this one component, not
            // the component's full settings.
            settingsProtocol.add(setting);

            componentSetting.setComponentNumber(component.getNumber());
            componentSetting.setProtocolComponentsSettings(settingsProtocol);

            settings.add(componentSetting);

            // Repeat taps are ignored until getView redraws the row, which makes the button
            // clickable again when a lock entry is present.
            paramView.setClickable(false);

            fragmentOperate.setComponentSettingsCommand(device, settings);

            fragmentOperate.enableProfileButton(device);
        }
    };

    /**
     * Same pattern as the lock listener, applied to the on/off toggle value.
     */
    private OnClickListener onOnOffButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View paramView) {

            int iPos = (Integer) paramView.getTag();

            Component component = components.get(iPos);

            ProtocolComponentSetting pcs = componentSettings.get(component.getNumber());
            List<ProtocolSetting> currentComponentSettings = pcs.getProtocolComponentsSettings();
            List<ProtocolComponentSetting> settings = new ArrayList<ProtocolComponentSetting>();
            List<ProtocolSetting> settingsProtocol = new ArrayList<ProtocolSetting>();
            ProtocolComponentSetting componentSetting = new ProtocolComponentSetting();
            ProtocolSetting setting = new ProtocolSetting();

            boolean toggle = false;
            for (ProtocolSetting protocolSetting : currentComponentSettings) {
                if (protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL
                        .getNumber()) {
                    if (protocolSetting.getiLyfProtocolSettingsValue() == 1) {
                        toggle = true;
                    } else {
                        toggle = false;
                    }
                    break;
                }
            }

            setting
                    .setiLyfProtocolSettingsType(ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL
                            .getNumber());
            // Example: a stored toggle value of 1 sends 0 (off). A value of 0, a missing entry or
            // any other value sends 1 (on).
            if (toggle) {
                setting.setiLyfProtocolSettingsValue(0);
            } else {
                setting.setiLyfProtocolSettingsValue(1);
            }

            settingsProtocol.add(setting);

            componentSetting.setComponentNumber(component.getNumber());
            componentSetting.setProtocolComponentsSettings(settingsProtocol);

            settings.add(componentSetting);

            paramView.setClickable(false);

            fragmentOperate.setComponentSettingsCommand(device, settings);

            fragmentOperate.enableProfileButton(device);
        }
    };

    /**
     * Makes this component the stored charge point, or clears it when it already is one, and then
     * may send a lock change so the lock state follows the new charge-point state.
     */
    private OnClickListener onAutoChargeButtonClicked = new OnClickListener() {
        @Override
        public void onClick(View paramView) {
            int iPos = (Integer) paramView.getTag();
            Component component = components.get(iPos);
            boolean isChargePoint = false;
            Preferences.ChargePoint cp = preferences.getChargePoint();
            // A match needs both the same device UUID and the same component number. Another
            // component of the same device does not match.
            if (cp != null && cp.deviceId != null && cp.deviceId.equals(device.getUUID()) && cp.componentNum == component.getNumber()) {
                isChargePoint = true;
            }
            // With no stored charge point yet, a new one is created so the fields below can be
            // set.
            if (cp == null) {
                cp = preferences.new ChargePoint();
            }
            if (isChargePoint) {
                // Clearing stores an empty id and -1 instead of removing the entry, so the
                // equality check above fails for every component afterwards.
                cp.deviceId = "";
                cp.componentNum = -1;
            } else {
                cp.deviceId = device.getUUID();
                cp.componentNum = component.getNumber();
            }
            preferences.setChargePoint(cp);

            // From here on, isChargePoint holds the new state, not the old one.
            isChargePoint = isChargePoint ? false : true;

            ProtocolComponentSetting pcs = componentSettings.get(component.getNumber());
            List<ProtocolSetting> currentComponentSettings = pcs.getProtocolComponentsSettings();
            List<ProtocolComponentSetting> settings = new ArrayList<ProtocolComponentSetting>();
            List<ProtocolSetting> settingsProtocol = new ArrayList<ProtocolSetting>();
            ProtocolComponentSetting componentSetting = new ProtocolComponentSetting();
            ProtocolSetting setting = new ProtocolSetting();

            boolean lock = false;
            for (ProtocolSetting protocolSetting : currentComponentSettings) {
                if (protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK
                        .getNumber()) {
                    if (protocolSetting.getiLyfProtocolSettingsValue() == 1) {
                        lock = true;
                    } else {
                        lock = false;
                    }
                    break;
                }
            }
            // Acts as an exclusive-or, since & binds tighter than ||: a command is sent only when
            // the new charge-point state differs from the current lock. Example: becoming a charge
            // point with lock 0 sends lock 1, and clearing it with lock 1 sends 0. When the two
            // already agree, nothing is sent and the button stays clickable.
            if (!isChargePoint & lock || isChargePoint & !lock) {
                setting.setiLyfProtocolSettingsType(ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK
                        .getNumber());
                if (lock) {
                    setting.setiLyfProtocolSettingsValue(0);
                } else {
                    setting.setiLyfProtocolSettingsValue(1);
                }
                settingsProtocol.add(setting);

                componentSetting.setComponentNumber(component.getNumber());
                componentSetting.setProtocolComponentsSettings(settingsProtocol);

                settings.add(componentSetting);

                paramView.setClickable(false);

                // Unlike the other listeners, this path does not call enableProfileButton.
                fragmentOperate.setComponentSettingsCommand(device, settings);
            }
        }
    };

    /**
     * Sends the intensity only when the finger is lifted, so dragging the bar produces one command
     * rather than one per step.
     */
    private OnSeekBarChangeListener onSeekBarChangeListener = new OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

            int iPos = (Integer) seekBar.getTag();

            Component component = components.get(iPos);

            List<ProtocolComponentSetting> settings = new ArrayList<ProtocolComponentSetting>();
            List<ProtocolSetting> settingsProtocol = new ArrayList<ProtocolSetting>();
            ProtocolComponentSetting componentSetting = new ProtocolComponentSetting();
            ProtocolSetting setting = new ProtocolSetting();

            setting.setiLyfProtocolSettingsType(ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY
                    .getNumber());
            // The raw progress value goes out unscaled, so the bar's range, set by the layout, is
            // the range of values sent.
            setting.setiLyfProtocolSettingsValue(seekBar.getProgress());

            settingsProtocol.add(setting);

            componentSetting.setComponentNumber(component.getNumber());
            componentSetting.setProtocolComponentsSettings(settingsProtocol);

            settings.add(componentSetting);

            fragmentOperate.setComponentSettingsCommand(device, settings);

            fragmentOperate.enableProfileButton(device);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Returns a newly inflated row on every call. convertView is ignored, so each redraw also
     * resets clickability and listeners from the current settings.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Component component = components.get(position);

        // The adapter's context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        LayoutInflater layoutInflater = ((Activity) context).getLayoutInflater();

        View itemView = null;

        int compType = component.getComponentType();
        // Plain switches, and any type not named below, including the unknown type, use the
        // simple-switch layout. Regulated switches and timers share the intensity layout, and
        // sockets get their own layout.
        if (compType == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SWITCH.getNumber()) {
            itemView = layoutInflater.inflate(R.layout.item_operate_device_simple_switch, parent, false);
        } else if (compType == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH.getNumber()
                || compType == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_TIMER.getNumber()) {
            itemView = layoutInflater.inflate(R.layout.item_operate_device_regulated_switch, parent, false);
            // The side margins of 10 are in pixels, because LayoutParams.setMargins takes pixels.
            // They are applied only when the device has more than one component.
            if (components.size() > 1) {

            	LinearLayout ll1 = (LinearLayout) itemView.findViewById(R.id.ll_switch_name_and_lock);
            	LinearLayout ll2 = (LinearLayout) itemView.findViewById(R.id.ll_switch_toggle_intensity);
                
            	// Edit layout of compoment with widget progress
            	
            	LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams)ll1.getLayoutParams(); 
            	params1.setMargins(10, 0, 10, 0);
            	ll1.setLayoutParams(params1);
   
            	LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)ll2.getLayoutParams();
            	params2.setMargins(10, 0, 10, 0);
            	ll2.setLayoutParams(params2);
            	
            }
        } else if (compType == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_SOCKET.getNumber()) {
            itemView = layoutInflater.inflate(R.layout.item_operate_device_socket, parent, false);
        } else {
            itemView = layoutInflater.inflate(R.layout.item_operate_device_simple_switch, parent, false);
        }

        // With no settings, the inflated row is returned bare: no label text, tags or listeners.
        if (componentSettings != null) {

            ProtocolComponentSetting pcs = componentSettings.get(component.getNumber());
            // This local shadows the field of the same name and holds only this component's
            // property entries.
            List<ProtocolSetting> componentSettings = pcs.getProtocolComponentsSettings();

            ViewHolder viewHolder = new ViewHolder();

            viewHolder.componentName = (TextView) itemView.findViewById(R.id.txt_operate_switch_label);

            viewHolder.intensity = (SeekBar) itemView.findViewById(R.id.seek_operate_switch_intensity);

            viewHolder.lockButton = (ToggleButton) itemView.findViewById(R.id.btn_operate_switch_lock);

            viewHolder.onOffButton = (ToggleButton) itemView.findViewById(R.id.btn_operate_switch_toggle);

            // findViewById returns null when the chosen layout lacks this id, which the check
            // below handles.
            viewHolder.autoChargeButton = (ToggleButton) itemView.findViewById(R.id.btn_operate_charge_point);

            itemView.setTag(viewHolder);

            // Each control's tag is the row position that its listener reads back; intensity and
            // the charge button get theirs further down.
            viewHolder.onOffButton.setTag(position);
            viewHolder.lockButton.setTag(position);

            viewHolder.componentName.setText(component.getComponentName());
            viewHolder.onOffButton.setOnClickListener(onOnOffButtonClicked);
            viewHolder.lockButton.setOnClickListener(onLockButtonClicked);
            // The label is blanked when the data source lists at most one component for this
            // device hash.
            if (fragmentOperate.dataSource.getComponentsByDeviceId(device.getDeviceHash()).size() <= 1) {
                viewHolder.componentName.setText("");
            }
            boolean isChargePoint = false;
            if (viewHolder.autoChargeButton != null) {
                // The charge-point control is offered only for devices with no remote gateway;
                // otherwise it is hidden.
                if (device.getRemoteGateway() == null) {
                    boolean isON = false;
                    viewHolder.autoChargeButton.setVisibility(View.VISIBLE);
                    viewHolder.autoChargeButton.setTag(position);
                    viewHolder.autoChargeButton.setOnClickListener(onAutoChargeButtonClicked);
                    Preferences.ChargePoint cp = preferences.getChargePoint();
                    if (cp != null && cp.deviceId != null && cp.deviceId.equals(device.getUUID()) && cp.componentNum == component.getNumber()) {
                        isChargePoint = true;
                    }

                    // Only the toggle value is read here, to choose the charging or not-charging
                    // image below.
                    for (ProtocolSetting protocolSetting : componentSettings) {
                        if (protocolSetting.getiLyfProtocolSettingsType() == ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL
                                .getNumber()) {
                            if (protocolSetting.getiLyfProtocolSettingsValue() == 1) {
                                isON = true;
                            } else {
                                isON = false;
                            }
                            break;
                        }
                    }

                    // A charge-point row hides the lock and disables on/off, using that button
                    // only as a charging indicator. Its charge button shows the image for clearing
                    // the charge point.
                    if (isChargePoint) {
                        viewHolder.lockButton.setVisibility(View.GONE);
                        viewHolder.onOffButton.setEnabled(false);
                        if (isON) {
                            viewHolder.onOffButton.setBackgroundResource(R.drawable.device_charge_component);
                        } else {
                            viewHolder.onOffButton.setBackgroundResource(R.drawable.device_not_charging_component);
                        }
                        viewHolder.autoChargeButton.setBackgroundResource(R.drawable.device_disable_charge_point);
                    } else {
                        viewHolder.autoChargeButton.setBackgroundResource(R.drawable.device_charge_point);
                    }
                } else {
                    viewHolder.autoChargeButton.setVisibility(View.GONE);
                }
            }
            // Charge-point rows skip this block, so their intensity bar gets no listener and their
            // toggle and lock keep the layout's defaults.
            if (!isChargePoint) {
                if (viewHolder.intensity != null) {
                    viewHolder.intensity.setOnSeekBarChangeListener(onSeekBarChangeListener);
                    viewHolder.intensity.setTag(position);
                }

                for (ProtocolSetting protocolSetting : componentSettings) {

                    ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP switchDevComponentSwitchProp = ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.getValue(protocolSetting
                            .getiLyfProtocolSettingsType());

                    // Entry order matters: the intensity case reads onOffButton.isChecked() and
                    // lockButton.isClickable(). Those reflect the toggle and lock entries only if
                    // those entries came earlier in the list; otherwise the layout defaults
                    // decide.
                    switch(switchDevComponentSwitchProp)
                    {
                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_TOGGLE_VAL: {

                            boolean isChecked = (protocolSetting
                                    .getiLyfProtocolSettingsValue() == 1);

                            viewHolder.onOffButton.setChecked(isChecked);
                            viewHolder.onOffButton.setClickable(true);

                            break;
                        }

                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK: {

                            viewHolder.lockButton.setClickable(true);

                            // Value 0 shows unlocked. Value 1 shows locked, and so does any other
                            // value when the app mode equals "manager"; both cases stay clickable.
                            // Example: value 2 in a non-manager mode falls through to the denied
                            // branch.
                            if (protocolSetting
                                    .getiLyfProtocolSettingsValue() == 0) {
                                viewHolder.lockButton.setChecked(false);
                                viewHolder.lockButton
                                        .setBackgroundResource(R.drawable.prop_lock_release);
                            } else if ((protocolSetting
                                    .getiLyfProtocolSettingsValue() == 1)
                                    || (preferences.getAppMode(context)
                                    .equals("manager"))) { // manager should see lock

                                viewHolder.lockButton.setChecked(true);
                                viewHolder.lockButton
                                        .setBackgroundResource(R.drawable.prop_lock_acquire);
                            } else { // not manager and device is locked

                                // A denied lock also freezes the on/off button and the intensity
                                // bar, not just the lock.
                                viewHolder.lockButton.setClickable(false);
                                viewHolder.onOffButton.setClickable(false);

                                viewHolder.lockButton
                                        .setBackgroundResource(R.drawable.prop_lock_locking_denied);
                                if (viewHolder.intensity != null) {
                                    viewHolder.intensity.setEnabled(false);
                                }
                            }

                            break;
                        }

                        case ILYF_ENUM_SWITCH_DEVICE_COMPONENT_REGULATED_SWITCH_PROP_INTENSITY: {

                            if (viewHolder.intensity != null) {

                                viewHolder.intensity
                                        .setProgress(protocolSetting
                                                .getiLyfProtocolSettingsValue());

                                // Intensity can be changed only while the switch is on and the
                                // lock is clickable. Example: on and unlocked enables the bar;
                                // off, or denied, disables it.
                                if (viewHolder.onOffButton.isChecked() && viewHolder.lockButton.isClickable()) {
                                    viewHolder.intensity.setEnabled(true);
                                } else {
                                    viewHolder.intensity.setEnabled(false);
                                }

                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            }
            // Unknown-type rows use the simple layout but hide the name, on/off and lock controls.
            // Any charge button is left as set above.
            if(compType == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber()){
                viewHolder.componentName.setVisibility(View.GONE);
                viewHolder.onOffButton.setVisibility(View.GONE);
                viewHolder.lockButton.setVisibility(View.GONE);
            }
        }
        return itemView;
    }
}
