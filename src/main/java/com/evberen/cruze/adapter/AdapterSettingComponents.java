/*
 * Shows a list of Component objects as editable rows, each with a name field and an icon for the
 * component's type. The name field is hidden when there is only one component. An edited name is
 * copied back into its Component when the field loses focus, or when the row is rebound while the
 * field still has focus. Tapping the icon of a component whose type is editable moves it to the
 * next type number, wrapping from timer back to unknown and skipping the regulated switch unless
 * its params bit is set, and then redraws the list.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import com.evberen.cruze.R;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE;

import java.util.List;

public class AdapterSettingComponents extends ArrayAdapter<Component> {

    // bit in component specific params that allows the regulated switch type
    private static final int SWITCH_REGULABLE_PARAMS = 1;

    private Context context;
    List<Component> components;

    public AdapterSettingComponents(Context context, int layoutResourceID, List<Component> list) {
        super(context, layoutResourceID, list);
        this.context = context;
        components = list;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final ViewHolder viewHolder;
        final Component component = components.get(position);

        if (view == null) {
            viewHolder = new ViewHolder();
            final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.item_device_setting_switch, parent, false);

            viewHolder.componentName = (EditText) view.findViewById(R.id.edit_setting_switch_name);
            viewHolder.compTypeImage = (ImageView) view.findViewById(R.id.image_setting_switch);

            // Set only when the row is inflated, from the component first bound to it. The click
            // handler checks isTypeEditable again, so whether the type changes depends on the
            // component currently bound.
            viewHolder.compTypeImage.setClickable(component.isTypeEditable());

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // With a single component the name field is hidden; with two or more every row shows it.
        if (components.size() > 1) {
            viewHolder.componentName.setVisibility(View.VISIBLE);
        } else {
            viewHolder.componentName.setVisibility(View.GONE);
        }

        // When a recycled row still has focus, its tag still holds the component it showed before.
        // That component's pending text is saved first, since setText below would otherwise
        // overwrite the unsaved edit.
        if (viewHolder.componentName.hasFocus() && viewHolder.componentName.getTag() != null) {
            ((Component) viewHolder.componentName.getTag())
                    .setComponentName(viewHolder.componentName.getText().toString());
        }
        viewHolder.componentName.setText(component.getComponentName());
        viewHolder.compTypeImage.setOnClickListener(onComponentTypeImageClicked);
        viewHolder.compTypeImage.setTag(component);
        viewHolder.componentName.setTag(component);

        // set image according to the type of the component:
        int compType = component.getComponentType();

        // The icon is set on every bind, so a recycled row shows the type of the component now
        // bound to it.
        ILYF_ENUM_COMPONENT_TYPE compTypeEnum = ILYF_ENUM_COMPONENT_TYPE.getValue(compType);
        switch (compTypeEnum) {
            case ILYF_ENUM_COMPONENT_TYPE_UNKNOWN: {
                viewHolder.compTypeImage.setBackgroundResource(R.drawable.device_component_not_connected);
                break;
            }
            case ILYF_ENUM_COMPONENT_TYPE_SWITCH: {
                viewHolder.compTypeImage.setBackgroundResource(R.drawable.on);
                break;
            }
            case ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH: {
                viewHolder.compTypeImage.setBackgroundResource(R.drawable.device_regulated_switch);
                break;
            }
            case ILYF_ENUM_COMPONENT_TYPE_SOCKET: {
                viewHolder.compTypeImage.setBackgroundResource(R.drawable.device_socket);
                break;
            }
            case ILYF_ENUM_COMPONENT_TYPE_TIMER: {
                viewHolder.compTypeImage.setBackgroundResource(R.drawable.device_timer_component);
                break;
            }
        }

        // Replaced on each bind. The name reaches the Component when the field loses focus or is rebound while focused,
        // and the component is read from the tag of the row as currently bound.
        viewHolder.componentName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newName = ((EditText) v).getText().toString();
                    Component component = (Component) v.getTag();
                    component.setComponentName(newName);
                }
            }
        });

        return view;
    }

    private class ViewHolder {
        EditText componentName;
        ImageView compTypeImage;
    }

    private View.OnClickListener onComponentTypeImageClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Component component = (Component) v.getTag();

            // The type number goes up by one, and timer wraps back to unknown. If the new number
            // is the regulated switch's and bit 1 of the params is 0, it goes up once more; for
            // example, with params 0 a component never stops at the regulated switch while
            // cycling.
            if (component.isTypeEditable()) {
                if (component.getComponentType() ==
                        ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_TIMER.getNumber()) {
                    component.setComponentType(ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber());
                } else {
                    component.setComponentType(component.getComponentType() + 1);
                    if (component.getComponentType()
                            == ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_REGULATED_SWITCH.getNumber()){
                        if((component.getComponentSpecificParams() & SWITCH_REGULABLE_PARAMS) == 0)
                            component.setComponentType(component.getComponentType() + 1);
                    }
                }
            }

            // Runs even when the type is not editable; the redraw then shows the same icon again.
            notifyDataSetChanged();
        }
    };

    public interface SettingFragmentAndAdapterInterface {
        void sendComponentValues();
    }
}
