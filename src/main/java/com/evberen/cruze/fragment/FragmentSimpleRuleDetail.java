/*
 * Edits a simple, time-triggered rule for one device: it loads the device and rule from the data
 * source using the "deviceHash" and "ruleId" arguments, then shows the rule's name, image,
 * occurrence (once or daily), start date and activity list. Rules that the simple form cannot
 * express are handed on to FragmentRuleDetail. On save, each activity's absolute time of day is
 * turned back into a trigger time plus wait intervals, and the result is checked against the
 * current time. Profiles, rule, trigger event and activities are then created or updated, and the
 * device is linked to the rule. The rule, device and activityListForAdapter fields are shared by
 * the click listeners, the list adapter and the image callbacks. onAttach must run before
 * onCreateView, because the data source, controller and activity are set there.
 */
package com.evberen.cruze.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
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
import android.widget.ListView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterSimpleRuleActivityList;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.CameraListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;
import com.evberen.cruze.model.ProfileSetting;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.TriggerEvent;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.model.iLyfSimpleActivity;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.ImageCustomizationHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.ProfileSupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Fragment for the simple rule editor; it registers itself as the controller's CameraListener so a
 * captured photo can be shown on the rule image.
 */
@SuppressLint("SimpleDateFormat")
public class FragmentSimpleRuleDetail extends Fragment implements
        CameraListener
{
    public static final String TAG = "ActivityDashboard";

    private ImageView rule_image;
    private ImageButton rule_save;
    private ImageButton rule_change_image;
    private Button rule_occurence_option_button;
    private Button rule_start_date_button;
    private Button rule_expert_mode_button;

    /**
     * One entry per rule activity, each with an absolute time of day; makeActivityListForAdapter
     * clears and refills this same list instance, so the adapter built over it sees the new
     * contents after notifyDataSetChanged.
     */
    List<iLyfSimpleActivity> activityListForAdapter = new ArrayList<iLyfSimpleActivity>();
    public ActivityDashboard activityInstance;
    private EditText name;
    private AdapterSimpleRuleActivityList adp;
    private ListView listView;
    /**
     * Set from the attached context in onAttachToContext and cleared in onDestroy.
     */
    public DeviceController controller;
    public ILyfDataSource dataSource;
    /**
     * Loaded from the "deviceHash" argument together with its components; a rule id of -1 on it
     * means no rule is linked yet.
     */
    Device device;
    /**
     * Null until the first initFragment loads or creates it; a non-null rule on a later
     * initFragment call means the view is being rebuilt.
     */
    private Rule rule;

    /**
     * Wrapper returned as the fragment's view, so onConfigurationChanged can swap its single child
     * for a freshly inflated layout.
     */
    FrameLayout frameLayout;

    private
    View.OnClickListener onExpertModeClicked = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Replaces this screen with the full rule editor for the current rule.
            showExpertRuleScreen(rule);
        }
    };

    private
    View.OnClickListener onOccurenceOptionClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Index 0 maps to a repeat interval of 0 and index 1 to 1440 minutes in the handler
            // below.
            final CharSequence[] items = {"Only Once", "Daily"};

            AlertDialog.Builder builder = new AlertDialog.Builder(
                    activityInstance);
            builder.setTitle("Select Occurence");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    TriggerEvent te = rule.getTriggerEvent();

                    // A rule without a loaded trigger event gets one from the data source by its
                    // trigger id, and the rule is switched to the time trigger type at the same
                    // time.
                    if (te == null)
                    {
                        te = dataSource.getTriggerEventByTriggerId(rule.getTriggerId());

                        rule.setTriggerType(DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber());
                        rule.setTriggerEvent(te);

                    }

                    // Interval 0 makes the trigger fire once; 1440 minutes repeats it every day,
                    // matching the two values isExpertRule accepts as simple.
                    if (item == 0)
                    {
                        te.setRepeatEventInterval(0);
                    }
                    else
                    {
                        te.setRepeatEventInterval(1440);
                    }

                    rule.setTriggerEvent(te);
                    updateOccurenceString();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    };

    @SuppressLint("NewApi")
    private
    View.OnClickListener onTriggerDateClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            View dialogView = View.inflate(activityInstance,
                    R.layout.date_n_time, null);

            final AlertDialog alertDialog = new AlertDialog.Builder(
                    activityInstance).create();

            final DatePicker datePicker = (DatePicker) dialogView
                    .findViewById(R.id.date_picker);

            // This is the trigger event's own Calendar, so setting its fields below changes only
            // the date and keeps the stored hour and minute.
            final Calendar trigTime = rule.getTriggerEvent().getTriggerTime();

            dialogView.findViewById(R.id.date_time_set).setOnClickListener(
                    new View.OnClickListener()
                    {
                        public void onClick(View view)
                        {
                            // DatePicker months are zero-based like Calendar months, so the picker
                            // values pass straight through.
                            trigTime.set(datePicker.getYear(),
                                    datePicker.getMonth(),
                                    datePicker.getDayOfMonth(),
                                    trigTime.get(Calendar.HOUR_OF_DAY),
                                    trigTime.get(Calendar.MINUTE));
                            rule.getTriggerEvent().setTriggerTime(trigTime);
                            displayTriggerDate(trigTime);
                            alertDialog.dismiss();
                        }
                    });

            // Presets the picker to the rule's current trigger date before the dialog is shown.
            datePicker.updateDate(trigTime.get(Calendar.YEAR),
                    trigTime.get(Calendar.MONTH),
                    trigTime.get(Calendar.DAY_OF_MONTH));

            alertDialog.setView(dialogView);
            alertDialog.show();

        }
    };

    private
    View.OnClickListener onSaveClicked = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Hides the soft keyboard so it does not stay over the previous screen after the pop
            // below.
            CommonUtils.closeKeyboard(getActivity());

            // Must run before validation: it rewrites the trigger's time of day from the first
            // activity, and isValidateForSave then compares that time with the current time.
            setWaitIntervalfromAbsoluteTime();

            if (isValidateForSave())
            {

                // The name is copied before saveActivityProfiles, which builds profile names from
                // it.
                rule.setRuleName(name.getText().toString());

                // Profiles are named from the rule name just copied from the name field.
                saveActivityProfiles();

                // A result whose id differs from the rule's id is taken as meaning the rule is not
                // stored yet, so it is created; otherwise the stored row is updated.
                Rule ds_rule = dataSource.getRuleByRuleId(rule.getRuleId());

                if (ds_rule.getRuleId() != rule.getRuleId())
                {
                    dataSource.createRule(rule);
                }
                else
                {
                    dataSource.updateRule(rule);
                }

                TriggerEvent ds_te = dataSource.getTriggerEventByTriggerId(rule
                        .getTriggerId());

                // The trigger event is stored by the same id comparison, but an existing
                // connection-type trigger is left as stored and not updated.
                if (ds_te.getTriggerId() != rule.getTriggerId())
                {
                    dataSource.createTriggerEvent(rule.getTriggerEvent());
                }
                else
                {
                    if (rule.getTriggerType() != DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_CXN.getNumber())
                    {
                        dataSource.updateTriggerEvent(rule.getTriggerEvent());
                    }
                }

                // Each non-null activity is created or updated by the same id comparison against
                // the data source.
                List<iLyfActivity> metList = rule.getActivityList(true);
                if (metList != null)
                {
                    for (iLyfActivity a : metList)
                    {
                        if (a != null)
                        {
                            iLyfActivity ds_a = dataSource.getActivityByActivityId(a.getActivityId());

                            if (ds_a.getActivityId() != a.getActivityId())
                            {
                                dataSource.createActtivity(a);
                            }
                            else
                            {
                                dataSource.updateActivity(a);
                            }
                        }
                    }
                }

                // A device with no linked rule (-1) is linked to this rule and saved; a device
                // already linked to a rule is left unchanged.
                if (device.getRuleID() == -1)
                {
                    device.setRuleID(rule.getRuleId());
                    dataSource.saveOrUpdate(device);
                }

                // Returns to the previous screen before the confirmation toast is shown.
                getFragmentManager().popBackStack();

                Toast.makeText(
                        getActivity(),
                        getString(R.string.iLyfRuleSavedString),
                        Toast.LENGTH_LONG).show();

            }

        }
    };
    private View.OnClickListener onAddImageClicked = new View.OnClickListener()
    {
        @SuppressLint("InlinedApi")
        @Override
        public void onClick(View v)
        {
            // The chosen image comes back through onActivityResult for gallery and camera
            // requests, or through setImageBitmap as the CameraListener.
            ImageCustomizationHelper.showPhotoSourceChoiceDialog(activityInstance);
        }
    };

    /**
     * Called on API 23 and later; it does the context setup here.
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
        // On API 23 and later the framework also calls this method, so the guard makes
        // onAttachToContext run only once on every API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /*
     * Called when the fragment attaches to the context.
     */
    protected void onAttachToContext(Context activity)
    {
        // The host must implement DeviceController and be an ActivityDashboard, or these casts
        // throw ClassCastException; a new data source is made on each attach.
        controller = (DeviceController) activity;
        dataSource = new ILyfDataSource(getActivity());
        activityInstance = (ActivityDashboard) activity;

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView;

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_simple_rule_detail,
                container, false);

        // Passing false marks a first build, so an existing rule field triggers a back press
        // instead of a reuse.
        initFragment(rootView,
                false,
                activityInstance.getConfiguration().orientation);

        // a hack to reload the fragment when orientation changes
        frameLayout = new FrameLayout(getActivity());
        // The inflated layout is wrapped so the wrapper can stay attached while its content is
        // replaced on rotation.
        frameLayout.addView(rootView);

        return frameLayout;
    }

    /*
     * @param view This view will be used to populate the widgets of the
     * fragment
     * @param isOrientationChanged true when this method is called by the
     * onConfigurationChange method
     * @param orientation
     */

    @SuppressWarnings("deprecation")
    private void initFragment(View view, boolean isOrientationChanged,
                              int orientation)
    {

        // Registration is undone in onDestroy before the controller reference is dropped.
        controller.setCameraListener(this);

        name = (EditText) view.findViewById(R.id.rule_name);
        listView = (ListView) view.findViewById(R.id.list_activity);

        rule_image = (ImageView) view.findViewById(R.id.image);
        rule_save = (ImageButton) view.findViewById(R.id.rule_save);
        rule_change_image = (ImageButton) view.findViewById(R.id.rule_add_image);

        rule_occurence_option_button = (Button) view
                .findViewById(R.id.rule_occurence_button);
        rule_start_date_button = (Button) view
                .findViewById(R.id.rule_start_date_button);
        rule_expert_mode_button = (Button) view.findViewById(R.id.rule_expert_mode);

        // unpack the bundle, take whatever date values needed to
        // configure this intent

        if (rule == null)
        {

            // Only the first build reads the arguments: "deviceHash" selects the device and its
            // components, and a "ruleId" of -1 starts a new rule.
            Bundle bundle = getArguments();
            if (bundle != null)
            {
                int deviceHash = bundle.getInt("deviceHash");
                int ruleId = bundle.getInt("ruleId");

                device = dataSource.getDeviceByUUIdHash(deviceHash);
                device.setDeviceComponents(dataSource.getComponentsByDeviceId(deviceHash));

                if (ruleId != -1)
                {
                    rule = dataSource.getRuleByRuleId(ruleId);
                    // The stored rule keeps only a head activity id, so its activity chain is
                    // rebuilt from the data source before use.
                    rule.setActivityList(true, createActivityListFromIds(true));

                    // load trigger event
                    TriggerEvent te = dataSource.getTriggerEventByTriggerId(rule.getTriggerId());
                    rule.setTriggerEvent(te);

                    if (rule.getRuleName() != null) // means it's not a null
                    // rule.
                    {
                        name.setText(rule.getRuleName());

                        // With no stored image path the default picture is shown, blurred in
                        // landscape and set as a plain background in portrait.
                        if (rule.getImagePath() == null
                                || rule.getImagePath().isEmpty())
                        {
                            // set the image

                            if (rule_image != null)
                            {
                                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                                {
                                    CommonUtils.blur(
                                            getActivity(),
                                            R.drawable.make_rule,
                                            rule_image);
                                }
                                else
                                    rule_image
                                            .setBackgroundResource(R.drawable.make_rule);

                            }
                        }
                        else
                        {
                            // The stored path is parsed as a content URI; if loading fails, the
                            // exception is printed and the image view is left unchanged.
                            Uri uri = Uri.parse(rule.getImagePath());
                            Bitmap bitmap = null;

                            try
                            {
                                bitmap = MediaStore.Images.Media
                                        .getBitmap(getActivity()
                                                .getContentResolver(), uri);
                            }
                            catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            catch (SecurityException e){
                                e.printStackTrace();
                            }

                            if (bitmap != null)
                            {
                                if (rule_image != null)
                                {
                                    rule_image
                                            .setBackground(new BitmapDrawable(
                                                    activityInstance
                                                            .getResources(),
                                                    bitmap));
                                }
                            }

                        }
                    }
                }
                else
                {
                    // A new rule is built for the device, and the name field gets a placeholder
                    // name the user can overwrite.
                    name.setText("unknown rule");
                    rule = new Rule(device);
                }
            }
        }
        else
        {
            // When the view is rebuilt with a rule already loaded and not because of rotation,
            // such as on return from the expert screen, the fragment asks the activity to go back
            // instead.
            if (!isOrientationChanged)
            {
                activityInstance.onBackPressed();
            }
        }

        // Rules that need the full editor are forwarded at once, and none of this screen's click
        // listeners are attached.
        if (isExpertRule(rule)) {
            showExpertRuleScreen(rule);
        } else {
            updateOccurenceString();
            displayTriggerDate(rule.getTriggerEvent().getTriggerTime());
            updateActivityListUsingAdapter();

            rule_save.setOnClickListener(onSaveClicked);
            rule_change_image.setOnClickListener(onAddImageClicked);

            rule_occurence_option_button
                    .setOnClickListener(onOccurenceOptionClicked);
            rule_start_date_button.setOnClickListener(onTriggerDateClicked);
            rule_expert_mode_button.setOnClickListener(onExpertModeClicked);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // refresh the fragment view
        String typedName = name.getText().toString();
        Drawable ruleBackground = rule_image != null ? rule_image.getBackground() : null;
        Drawable ruleImage = rule_image != null ? rule_image.getDrawable() : null;

        frameLayout.removeAllViews();

        super.onConfigurationChanged(newConfig);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // getView returns the frame layout from onCreateView, so initFragment finds its widgets
        // inside the layout newly added to it.
        View container = getView();

        frameLayout.addView(inflater.inflate(R.layout.fragment_simple_rule_detail,
                (ViewGroup) container, false));

        // Passing true keeps the loaded rule and suppresses the back press that a rebuild with an
        // existing rule would otherwise cause.
        initFragment(container, true, newConfig.orientation);
        name.setText(typedName);
        if (rule_image != null) {
            // Restores the captured drawables, replacing whatever the fresh initFragment set from
            // the stored image path.
            rule_image.setBackground(ruleBackground);
            rule_image.setImageDrawable(ruleImage);
        }

    }

    //update the button text when the user changes
    //occurence option in
    //occurence option dialog.

    private void updateOccurenceString()
    {
        String occurence_string = "Only Once";

        // Any non-zero interval reads as "Daily"; on this screen the only non-zero value is 1440,
        // since other values route to the expert editor.
        if (rule.getTriggerEvent().getRepeatEventInterval() != 0)
        {
            occurence_string = "Daily";
        }

        rule_occurence_option_button.setText(occurence_string);
    }

    /**
     * Returns true when the rule field needs the full editor: its trigger is not a time trigger,
     * its repeat interval is neither 0 nor 1440, it has a control activity, or an action
     * activity's profile has a component marked don't-care or a non-zero lock setting. For
     * example, a time rule repeating every 60 minutes is expert, and a daily one with plain action
     * profiles is not.
     */
    private
    boolean isExpertRule(Rule r)
    {
        boolean isExpert = false;
        final long minsInADay = 1440;
        int profileId;

        if (rule.getTriggerType() != DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber())
        {
            isExpert = true;
        }
        else
        {
            if (rule.getTriggerEvent().getRepeatEventInterval() != 0
                    && rule.getTriggerEvent().getRepeatEventInterval() != minsInADay)
            {
                isExpert = true;
            }
            else
            {
                List<iLyfActivity> al = rule.getActivityList(true);

                // A missing activity list is treated as empty, so such a time rule counts as
                // simple.
                for (iLyfActivity a : al != null ? al : new ArrayList<iLyfActivity>())
                {
                    if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_CONTROL.getNumber())
                    {
                        isExpert = true;
                        break;
                    }

                    if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_ACTION.getNumber())
                    {
                        profileId = a.getActivityProfileId();                           //get the activity profileid

                        // A profile id of -1 means the activity has no profile, so there are no
                        // components to inspect.
                        if (profileId != -1) {                                //check if null profile

                            List<ProfileComponent> pcl = dataSource.getProfileComponentsByProfileId(profileId);

                            for (ProfileComponent p : pcl) {
                                //if any profile component is set to dont care

                                if (p.getDontCareSettings())
                                {
                                    isExpert = true;
                                    break;
                                }

                                //or if a lock setting of the component is set

                                List<ProfileSetting> psl = dataSource.getProfileComponentSettingsByProfileComponentId(p.getProfileComponentId());

                                for (ProfileSetting ps : psl) {
                                    if (ps.getiLyfProtocolSettingsType() == DeviceInfoProtocolCodesSwitch.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP.ILYF_ENUM_SWITCH_DEVICE_COMPONENT_SWITCH_PROP_LOCK.getNumber()) {
                                        if (ps.getiLyfProtocolSettingsValue() != 0) {
                                            isExpert = true;
                                            break;
                                        }
                                    }
                                }

                                // Leaves the component loop once a don't-care or lock setting has
                                // been found in an inner loop.
                                if (isExpert)
                                    break;
                            }
                        }
                    }
                }

            }
        }

        return isExpert;
    }

    private
    void showExpertRuleScreen(Rule r)
    {
        Fragment fragment = new FragmentRuleDetail();
        Bundle bundle = new Bundle();
        // The expert screen reads the same argument keys this fragment reads in initFragment.
        bundle.putInt("deviceHash", device.getDeviceHash());
        // A rule not stored yet is passed as -1, a new rule, since the expert screen loads by id.
        bundle.putInt("ruleId", dataSource.getRuleByRuleId(r.getRuleId()).getRuleId() == r.getRuleId() ? r.getRuleId() : -1);
        fragment.setArguments(bundle);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Because the replace is on the back stack, coming back rebuilds this view with the rule
        // still loaded, and initFragment then goes back once more.
        ft.addToBackStack(null);
        ft.replace(R.id.content_frame, fragment).commit();
    }

    private
    void saveActivityProfiles()
    {
        for (iLyfSimpleActivity sa : activityListForAdapter)
        {
            // The unknown-type placeholder entry carries no profile, so it is skipped.
            if (sa.getSimpleActivityType() != DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber())
            {
                ProfileSupport.createProfileComponents(dataSource, sa.getSimpleActivityProfile().getComponents());
                ProfileSupport.createorUpdateProfileComponentSettings(dataSource, sa.getSimpleActivityProfile());
                // Profile names combine rule name and the activity's minute of day, for example
                // "Lamp:AutoProfile:480" for a rule named Lamp with an activity at 08:00.
                sa.getSimpleActivityProfile().setProfileName(rule.getRuleName() + ":" + "AutoProfile" + ":" + sa.getActivityTimeOfDayInMins());
                dataSource.createOrUpdateProfile(sa.getSimpleActivityProfile());
            }
        }
    }

    private
    void setWaitIntervalfromAbsoluteTime()
    {
        int runningTime = 0;
        boolean first = true;

        for (iLyfSimpleActivity sa : activityListForAdapter)
        {
            if (sa.getSimpleActivityType() != DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber())
            {
                // The first activity met fixes the trigger's time of day.
                // Each later activity gets a wait interval equal to the gap from the one before.
                // For example, activities at 480 and 1080 give a trigger at 08:00 and a wait of
                // 600 on the second.
                if (first)
                {
                    first = false;
                    runningTime = sa.getActivityTimeOfDayInMins();
                    Calendar trigTime = rule.getTriggerEvent().getTriggerTime();
                    // The minute of day is split into hour and minute while the date is kept: 480
                    // gives 8 and 0, and 1085 gives 18 and 5.
                    trigTime.set(trigTime.get(Calendar.YEAR), trigTime.get(Calendar.MONTH), trigTime.get(Calendar.DAY_OF_MONTH), runningTime / 60, runningTime % 60);
                    rule.getTriggerEvent().setTriggerTime(trigTime);
                }
                else
                {
                    // The wait is the gap from the previous non-placeholder activity, then the
                    // running time moves forward to this activity's time.
                    sa.getiLyfActivity().setActivityWaitInterval(sa.getActivityTimeOfDayInMins() - runningTime);
                    runningTime = sa.getActivityTimeOfDayInMins();
                }
            }
        }
    }

    private
    void makeActivityListForAdapter()
    {
        List<iLyfActivity> al = getActivityList();

        // A rule with no activity list gets a single unknown-type placeholder so the list view has
        // one row to work from.
        if (al == null)
        {
            al = new ArrayList<iLyfActivity>();
            iLyfActivity unknown = new iLyfActivity();
            unknown.setActivityType(DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber());
            al.add(unknown);
        }

        activityListForAdapter.clear();

        List<Component> comps = device.getDeviceComponents();

        Calendar trigTime = rule.getTriggerEvent().getTriggerTime();
        // The running minute of day starts at the trigger's hour and minute, for example 480 for a
        // trigger at 08:00.
        int sa_tod = trigTime.get(Calendar.HOUR_OF_DAY) * 60 + trigTime.get(Calendar.MINUTE);

        for (iLyfActivity a : al)
        {

            iLyfSimpleActivity sa = new iLyfSimpleActivity();

            sa.setiLyfActivity(a);

            sa.setSimpleActivityType(a.getActivityType());

            if (a.getActivityType() == DeviceInfoProtocolCodes.ILYF_ENUM_ACTIVITY_TYPE.ILYF_ENUM_ACTIVITY_TYPE_UNKNOWN.getNumber())
            {

                // The placeholder is put at 1439, the last minute of the day.
                sa.setActivityTimeOfDayInMins(1439);

            }
            else
            {
                // Wait intervals accumulate from the trigger time, including the first activity's
                // own wait: with a trigger at 480 and waits 0 and 600, the activities land at 480
                // and 1080, the inverse of setWaitIntervalfromAbsoluteTime.
                sa_tod += a.getActivityWaitInterval();
                sa.setActivityTimeOfDayInMins(sa_tod);
                sa.setComponentList(comps);
                // Each real activity gets the device's components and its profile with the
                // profile's component settings attached.
                Profile profile = dataSource.getProfileById(a.getActivityProfileId());
                profile.setProfileSettings(ProfileSupport.getProfileComponentSettingsListByProfile(dataSource, profile));
                sa.setSimpleActivityProfile(profile);
            }

            activityListForAdapter.add(sa);
        }

    }

    private
    void updateActivityListUsingAdapter()
    {
        makeActivityListForAdapter();

        // An adapter already attached only needs to be told the shared list changed; otherwise the
        // adapter is built once, with this fragment, device, rule and fragment manager, and
        // attached.
        if (listView.getAdapter() != null)
        {
            adp.notifyDataSetChanged();
        }
        else
        {
            if (adp == null)
            {
                adp = new AdapterSimpleRuleActivityList(getActivity(), // the context
                        R.layout.item_simple_rule_activity_list,      // the cell's layout
                        activityListForAdapter,                   // the data/list to render
                        this,
                        device,
                        rule,
                        getFragmentManager());
                listView.setAdapter(adp);
            }
            else
            {
                listView.setAdapter(adp);
            }
        }
    }

    public
    List<iLyfActivity> getActivityList()
    {
        // Delegates to the rule with the flag true, the same flag this class passes on every
        // activity-list call.
        return rule.getActivityList(true);
    }

    public
    void setActivityList(List<iLyfActivity> l)
    {
        rule.setActivityList(true, l);
    }

    @SuppressWarnings("deprecation")
    private
    void displayTriggerDate(Calendar trigTime)
    {
        // Shows the abbreviated weekday, full month name, day of month and four-digit year in the
        // default locale.
        SimpleDateFormat date_string_format = new SimpleDateFormat("EEE, MMMM d, yyyy", Locale.getDefault());
        String trig_date_string = date_string_format.format(trigTime.getTime());
        rule_start_date_button.setText(trig_date_string);
    }

    // This function created a rule activity list from the list of activityID stored in the database

    // This function will be called when an existing rule will be loaded from the rule list

    private
    List<iLyfActivity> createActivityListFromIds(boolean met)
    {
        // Follows the stored chain from the head activity through each next id until -1; a head of
        // -1 yields an empty list.
        int activityId = rule.getHeadActivityId(met);

        List<iLyfActivity> al = new ArrayList<iLyfActivity>();
        iLyfActivity a;

        while (activityId != -1)
        {
            a = dataSource.getActivityByActivityId(activityId);
            al.add(a);
            activityId = a.getNextActivityId();
        }

        return al;
    }

    @Override
    public
    void onDestroy()
    {
        super.onDestroy();
        // The camera listener is unregistered while the controller is still set, and only then are
        // references dropped.
        controller.setCameraListener(null);

        controller = null;
        rule = null;

        activityInstance = null;
        dataSource = null;
        listView = null;
        adp = null;

    }

    @Override
    public void setImageBitmap(Bitmap bitmap, Uri imageUri)
    {
        // Called through CameraListener; the URI string only becomes the rule's stored image path
        // when the rule is saved.
        rule_image.setImageBitmap(bitmap);
        rule.setImagePath(imageUri.toString());
    }

    private
    boolean isValidateForSave()
    {
        boolean validate = false;

        // A blank name logs a warning record and refuses the save.
        if (name.getText().toString().isEmpty()) {
            LogInterface.createLogRecord(
                    getActivity(),
                    "User",
                    Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(),
                    getString(R.string.iLyfWarningSubjectRuleNameBlankString),
                    getString(R.string.iLyfWarningMessageRuleNameBlankString),
                    true,
                    false);

        } else {
            //check for a trigger time after the present

            if (rule.getTriggerType() == DeviceInfoProtocolCodes.ILYF_ENUM_RULE_TRIGGER_TYPE.ILYF_ENUM_RULE_TRIGGER_TYPE_TIME.getNumber()) {
                // Whole minutes since the epoch, the same unit compared with getTriggerTimeInMins
                // below.
                final long currTimeInMins = System.currentTimeMillis() / 60000;

                long repeat_interval = rule.getTriggerEvent().getRepeatEventInterval();
                long triggerTimeInMins = rule.getTriggerEvent().getTriggerTimeInMins();

                if (triggerTimeInMins < currTimeInMins) {
                    if (repeat_interval > 0) {
                        // A past repeating trigger moves to its next run after now: trigger 1000,
                        // now 1130 and interval 60 give 1130 + 60 - 130 % 60 = 1180, which is 1000
                        // plus three intervals; with interval 1440 the result is 2440.
                        long next_start_point = currTimeInMins + repeat_interval - (currTimeInMins - triggerTimeInMins) % repeat_interval;
                        rule.getTriggerEvent().setTriggerTimeFromMins(next_start_point);
                        validate = true;
                    } else {
                        // A one-time trigger already in the past logs an error record and refuses
                        // the save.
                        LogInterface.createLogRecord(
                                getActivity(),
                                "User",
                                Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                                getString(R.string.iLyfErrorSubjectTrigTimePassedString),
                                getString(R.string.iLyfErrorMessageTrigTimePassedString),
                                true,
                                false);
                    }
                } else {
                    // A trigger at or after the current minute is accepted unchanged.
                    validate = true;
                }
            } else {
                // Non-time triggers are not checked against the clock.
                validate = true;
            }
        }

        return validate;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);

        // For a gallery pick, the path is stored before decoding, so a failed decode keeps the new
        // path while the view keeps its old image.
        if (requestCode == ImageCustomizationHelper.CRUZ_ACTIVITY_VALUE &&
                resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            Uri uri = data.getData();
            rule.setImagePath(uri.toString());

            Bitmap bitmap;

            try
            {
                bitmap = MediaStore.Images.Media
                        .getBitmap(getActivity()
                                .getContentResolver(), uri);

                if (bitmap != null)
                {
                    // place the image to the imageview shown on the rule icon
                    rule_image.setImageBitmap(bitmap);
                }

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
        else if (requestCode == ImageCustomizationHelper.CAMERA_REQUEST &&
                resultCode == Activity.RESULT_OK &&
                data != null)
        {
            // The camera result carries a bitmap in its "data" extra; it is shown right away, and
            // the path is set only when CommonUtils returns a URI for it.
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            rule_image.setImageBitmap(photo);
            Uri uri = CommonUtils.getImageUri(activityInstance, photo);
            if (uri != null)
                rule.setImagePath(uri.toString());
        }

    }
}
