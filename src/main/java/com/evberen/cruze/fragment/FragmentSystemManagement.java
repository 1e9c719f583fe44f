/*
 * Builds the settings screen for local and remote device access, static gateway mode, video
 * streaming, slide runner, log severity and a hidden debug mode. initFragment binds each widget
 * and, on first creation, loads the edited values from Preferences into the m-prefixed fields. It
 * then attaches listeners that update those fields and redraw sections through the set...View and
 * set...Section helpers. Many choices stay in fields until Save, which compares each widget with
 * its stored value, writes the differences, notifies ActivityDashboard and pops the back stack.
 * Rotation keeps the fields and rebuilds the views inside the same FrameLayout root. Some helpers
 * read widget state or stored flags rather than fields, so the switches and preferences must be
 * set before those helpers run.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.ImageCapture;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.SlideRunnerSettingsUpdate;
import com.evberen.cruze.utility.SystemRestore;
import com.evberen.cruze.utility.UserInterfaceSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment hosted by ActivityDashboard. onAttachToContext casts the host to that class, so
 * attaching it to any other activity throws ClassCastException before any view is built.
 */
public class FragmentSystemManagement extends Fragment {
    public static final String TAG = "Settings";

    /**
     * Set in onAttachToContext. It supplies the dialogs' context, the orientation read in
     * onCreateView, and the dashboard callbacks that Save and the remote switch make.
     */
    public ActivityDashboard activityInstance;

    LinearLayout remoteAccessPasswordLayout;
    LinearLayout remoteAccessUserNameLayout;
    LinearLayout localAccessModeLayout;
    LinearLayout keepConnectedModeLayout;
    LinearLayout useLocationLayout;
    LinearLayout gatewayParamsLayout;
    LinearLayout debugLayout;
    LinearLayout autoConnnectBridgeCounLayout;
    ImageButton manageDeviceCacheButton;
    ImageButton DebugOptionsButton;
    ImageButton gatewayDetailButton;
    ImageButton videoStreamParams;
    ImageButton slideRunnerParams;


    TextView textLocalAccessEnable;
    TextView textRemoteAccessEnable;
    TextView textRemoteId;
    TextView textRemotePassword;
    TextView textLogSeverity;
    TextView autoConnectNumBridgeCountSeekBarVal;
    TextView textCaptureViewSwitch;


    Button systemManagementSaveButton;
    Button localAccessModeCachedButton;
    Button localAccessModeFindNewButton;
    Button localAccessModeHybridButton;
    Button LogSeverityLevelErrorButton;
    Button LogSeverityLevelWarningButton;
    Button LogSeverityLevelInfoButton;
    Button LogSeverityLevelDebugButton;
    Button SystemRestoreExportButton;
    Button SystemRestoreImportButton;
    Button SystemRestoreSetDefaultsButton;


    /**
     * Remote credentials. Text watchers copy their content into mRemoteId and mRemotePswd for
     * rotation, while Save and the remote switch read the text directly from these fields.
     */
    EditText remoteId;
    EditText remotePassword;

    Switch localAccessEnable;
    Switch remoteAccessEnable;
    Switch gatewayModeStaticSwitch;
    Switch KeepConnectedEnable;
    Switch useLocationEnable;
    Switch showCaptureViewSwitch;
    Switch enableVideoStreamSwitch;
    Switch enableSlideRunnerSwitch;


    SlideRunnerSettingsUpdate slideRunnerPramsScreen;

    /**
     * Taps counted on the log severity label toward toggling debug mode. The seventh tap within
     * the 15-second window toggles the mode; the timeout runnable resets the count to 0 when a
     * sequence is left unfinished.
     */
    int debugHits = 0;
    /**
     * Lowest minimum and highest maximum preview frame rate across the camera's supported ranges,
     * in the camera API's unit of frames per second times 1000. mMinFPS is the zero point of the
     * FPS slider.
     */
    int mMinFPS = 0;
    int mMaxFPS = 0;
    /**
     * Largest supported preview width and height, cut to 640 and 480 after each scan. Because they
     * are fields, they start a later scan from the previous clamped values, and the clamp is
     * applied again afterwards.
     */
    int maxW  = 0;
    int maxH  = 0;



    /**
     * Set by Save when the static gateway or slide runner preference changes. While true, Save
     * calls slideRunnerControl on the activity.
     */
    boolean slideParamChanged = false;


    /**
     * Bridge count chosen on the seek bar. Save writes it to Preferences only when it differs from
     * the stored count.
     */
    Integer mAutoConnectNumBridgeCount;


    /**
     * Slider for the auto-connect bridge count. Its listener is attached after initFragment sets
     * its progress, so loading does not go through the listener.
     */
    SeekBar autoConnectNumBridgeCountSeekBar;

    /**
     * Last toast of the debug tap sequence. Each new message cancels the previous toast, so rapid
     * taps replace the text instead of queueing toasts.
     */
    Toast debugToast;
    /**
     * Root view returned by onCreateView. It outlives a configuration change, so
     * onConfigurationChanged can swap the inflated layout inside it while the fragment keeps the
     * same root.
     */
    FrameLayout frameLayout;
    Preferences preferences;

    /**
     * Edited state of each section. It is loaded from Preferences on first creation and kept in
     * fields, so after rotation initFragment redraws the widgets from these values instead of
     * re-reading Preferences, and unsaved edits survive.
     */
    boolean mLocalAccessEnabled;
    boolean mRemoteAccessEnabled;
    boolean mStaticGatewayEnabled;
    boolean mShowCaptureEnabled;
    boolean mKeepConnected;
    boolean mUseLocation;
    boolean mEnableVideoStream;
    boolean mEnableSlideRunner;
    String mRemoteId;
    String mRemotePswd;

    /**
     * Handler and runnable behind the 15-second debug tap timeout. The first tap of a sequence
     * creates them, and onDestroy removes anything still pending.
     */
    Handler debugHandler;
    Runnable debugRun;

    /**
     * This fragment, kept for the anonymous listeners, where this names the listener. It is handed
     * to SystemRestore when factory defaults are set.
     */
    FragmentSystemManagement fsys;

    /**
     * Local access mode selected on screen. It stays hybrid until preferences load. Save stores it
     * only while local access is enabled and only when it differs from the stored mode.
     */
    Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE accessMode = Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID;
    /**
     * Selected log severity. setLogSeveritySection may rewrite it to error when debug is chosen
     * while debug mode is off.
     */
    Preferences.ILYF_ENUM_LOG_SEVERITY logSeverity = Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO;

    /**
     * On API 23 and above the framework calls this overload, and super.onAttach(context) in turn
     * calls onAttach(Activity). The SDK check in that overload keeps the cast from running a
     * second time.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /**
     * Older platforms call only this overload, so below API 23 it performs the cast. On newer
     * platforms it is reached through onAttach(Context) and skips the cast.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Stores the host as ActivityDashboard. The cast throws for any other host type.
     */
    protected void onAttachToContext(Context context) {
        activityInstance = (ActivityDashboard) context;
    }

    /**
     * Adds no menu items and only defers to the base class.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the settings layout without attaching it, binds it through initFragment with the
     * activity's current orientation, and wraps it in a new FrameLayout that becomes the
     * fragment's root. getView later returns that wrapper, so onConfigurationChanged can replace
     * its child and rebind by searching the wrapper.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_system_setting, container, false);
        fsys = this;
        initFragment(view, activityInstance.getConfiguration().orientation, false);
        // The wrapper is created after initFragment because binding works on the inflated view
        // itself; the wrapper only has to exist before the view is returned.
        frameLayout = new FrameLayout(this.getActivity());
        frameLayout.addView(view);
        return frameLayout;
    }

    /**
     * Finds each widget in view, styles the headings and the restore buttons, and attaches the
     * text watchers. Unless bOrientationChanged is set, it then loads the fields from Preferences.
     * It pushes the fields into the widgets and section helpers, and only then attaches the
     * switch, slider and button listeners. onCreateView calls it with false;
     * onConfigurationChanged calls it with true so that edited values are kept.
     */
    private void initFragment(View view, int orientation, boolean bOrientationChanged){
        preferences = Preferences.getPreferencesInstance(getActivity());
        localAccessEnable = (Switch)view.findViewById(R.id.switch_local_access_enable);
        textLocalAccessEnable = (TextView)view.findViewById(R.id.text_local_access_enable);
        textRemoteAccessEnable = (TextView)view.findViewById(R.id.text_remote_access_enable);
        autoConnnectBridgeCounLayout = (LinearLayout) view.findViewById(R.id.layout_num_bridges);
        autoConnectNumBridgeCountSeekBar = (SeekBar)view.findViewById(R.id.seek_num_bridges);
        autoConnectNumBridgeCountSeekBarVal= (TextView)view.findViewById(R.id.text_num_bridge_count);
        textLocalAccessEnable.setTextColor(ContextCompat.getColor(getActivity(), R.color.dim_foreground_material_light));
        textLocalAccessEnable.setTypeface(null, Typeface.BOLD);
        textRemoteAccessEnable.setTextColor(ContextCompat.getColor(getActivity(), R.color.dim_foreground_material_light));
        textRemoteAccessEnable.setTypeface(null, Typeface.BOLD);
        TextView textGateway = (TextView)view.findViewById(R.id.text_gateway_mode_static);
        textGateway.setTextColor(ContextCompat.getColor(getActivity(), R.color.dim_foreground_material_light));
        textGateway.setTypeface(null, Typeface.BOLD);
        systemManagementSaveButton = (Button)view.findViewById(R.id.btn_save_sys_setting);
        manageDeviceCacheButton = (ImageButton)view.findViewById(R.id.button_manage_device_cache);
        remoteAccessUserNameLayout = (LinearLayout) view.findViewById(R.id.layout_remote_access_username);
        textRemoteId = (TextView)view.findViewById(R.id.text_remote_access_username);
        textRemotePassword = (TextView)view.findViewById(R.id.text_remote_access_password);
        remoteAccessPasswordLayout = (LinearLayout) view.findViewById(R.id.layout_remote_access_password);
        remoteId = (EditText)view.findViewById(R.id.edit_remote_access_username);
        remotePassword = (EditText)view.findViewById(R.id.edit_remote_access_password);
        remoteAccessEnable = (Switch)view.findViewById(R.id.switch_remote_access_enable);
        localAccessModeLayout = (LinearLayout) view.findViewById(R.id.layout_local_access_mode);
        localAccessModeCachedButton = (Button)view.findViewById(R.id.button_use_existing);
        localAccessModeFindNewButton = (Button)view.findViewById(R.id.button_scan_new);
        localAccessModeHybridButton = (Button)view.findViewById(R.id.button_hybrid);
        gatewayModeStaticSwitch = (Switch)view.findViewById(R.id.switch_gateway_mode_static);
        gatewayParamsLayout = (LinearLayout)view.findViewById(R.id.layout_gateway_params);
        enableVideoStreamSwitch = (Switch) view.findViewById(R.id.switch_enable_video_streaming);
        videoStreamParams = (ImageButton)view.findViewById(R.id.button_streaming_params);
        enableSlideRunnerSwitch = (Switch) view.findViewById(R.id.switch_enable_slide_runner);
        slideRunnerParams = (ImageButton)view.findViewById(R.id.button_slide_runner_params);
        showCaptureViewSwitch = (Switch) view.findViewById(R.id.switch_show_capture);
        textCaptureViewSwitch = (TextView)view.findViewById(R.id.text_show_capture);
        keepConnectedModeLayout = (LinearLayout) view.findViewById(R.id.layout_keep_connected_mode);
        useLocationLayout = (LinearLayout)view.findViewById(R.id.layout_use_location);
        KeepConnectedEnable = (Switch) view.findViewById(R.id.switch_keep_connected_mode);
        useLocationEnable = (Switch) view.findViewById(R.id.switch_use_location);
        LogSeverityLevelInfoButton  = (Button)view.findViewById(R.id.button_info);
        LogSeverityLevelWarningButton  = (Button)view.findViewById(R.id.button_warning);
        LogSeverityLevelErrorButton  = (Button)view.findViewById(R.id.button_error);

        SystemRestoreExportButton  = (Button)view.findViewById(R.id.button_export);
        SystemRestoreImportButton  = (Button)view.findViewById(R.id.button_import);
        SystemRestoreSetDefaultsButton  = (Button)view.findViewById(R.id.button_set_default);
        // The three restore actions use fixed background colours with white text; the restore
        // buttons are never restyled later, unlike the mode and severity buttons.
        SystemRestoreExportButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
        SystemRestoreImportButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
        SystemRestoreSetDefaultsButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
        SystemRestoreExportButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        SystemRestoreImportButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
        SystemRestoreSetDefaultsButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));



        debugLayout = (LinearLayout) view.findViewById(R.id.layout_debug);
        LogSeverityLevelDebugButton = (Button)view.findViewById(R.id.button_debug);
        DebugOptionsButton = (ImageButton)view.findViewById(R.id.button_debug_option);
        gatewayDetailButton = (ImageButton)view.findViewById(R.id.button_gateway);
        textLogSeverity = (TextView) view.findViewById(R.id.text_log_severity);

        ImageView image = (ImageView) view.findViewById(R.id.image);

        // Only landscape blurs the background image. The null check covers layouts that have no
        // view with this id.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null) {
            CommonUtils.blur(getActivity(), R.drawable.mesh_management, image);
        }

        // The watchers copy typed text into mRemoteId and mRemotePswd so that it survives
        // rotation. Clearing a field leaves the previous value in the member, and the setText
        // calls further down also fire these watchers with the loaded text.
        remoteId.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    mRemoteId = remoteId.getText().toString();
                }
            }
        });

        remotePassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() != 0) {
                    mRemotePswd = remotePassword.getText().toString();
                }
            }
        });



        // Stored values are read only on first creation. After rotation the fields already hold
        // the user's unsaved edits, which must not be overwritten.
        if (!bOrientationChanged) {
            mLocalAccessEnabled = preferences.isLocalAccessEnable(getActivity());
            // A null stored id or password leaves the member unchanged. The null checks before
            // setText below then show empty text instead of failing.
            if (preferences.getRemoteAccessUserId(getActivity()) != null) {
                mRemoteId = preferences.getRemoteAccessUserId(getActivity());
            }
            if (preferences.getRemoteAccessUserPassword(getActivity()) != null) {
                mRemotePswd = preferences.getRemoteAccessUserPassword(getActivity());
            }
            mRemoteAccessEnabled = preferences.isRemoteAccessEnable(getActivity());
            mKeepConnected = preferences.isKeepConnectedMode(getActivity());
            mUseLocation = preferences.isUsingLocationEnable(getActivity());
            accessMode = preferences.getLocalAccessMode(getActivity());
            logSeverity = preferences.getLogSeverity(getActivity());
            mStaticGatewayEnabled = preferences.isGatewayModeStatic(getActivity());
            mShowCaptureEnabled = preferences.showCaptureView(getActivity());
            mAutoConnectNumBridgeCount =  preferences.getAutoConnectNumBridgeCount(getActivity());
            mEnableVideoStream = preferences.isVideoStreamEnabled(getActivity());
            mEnableSlideRunner = preferences.isSlideRunnerEnabled(getActivity());
        }

        // The switches must be set before the section helpers run: setLocalDeviceAccessViewSection
        // reads localAccessEnable.isChecked() rather than mLocalAccessEnabled.
        localAccessEnable.setChecked(mLocalAccessEnabled);
        remoteAccessEnable.setChecked(mRemoteAccessEnabled);
        autoConnectNumBridgeCountSeekBarVal.setText(String.valueOf(mAutoConnectNumBridgeCount));
        // The slider listener is not attached yet, so this setProgress does not write back into
        // mAutoConnectNumBridgeCount.
        autoConnectNumBridgeCountSeekBar.setProgress(mAutoConnectNumBridgeCount);
        // The credential rows follow the stored remote access flag, not the switch just set, so
        // after rotation they reflect the stored flag.
        setRemoteAccessViewSection();

        if (mRemotePswd == null) {
            remotePassword.setText("");
        } else {
            remotePassword.setText(mRemotePswd);
        }

        if (mRemoteId == null) {
            remoteId.setText("");
        } else {
            remoteId.setText(mRemoteId);
        }


        // setGatewayView runs before the gateway switch listener is attached, so its setChecked
        // call cannot re-enter that listener during loading.
        setGatewayView();
        setLocalDeviceAccessViewSection();
        setLogSeveritySection();

        // Toggling static gateway mode redraws the whole gateway block. setGatewayView then calls
        // setChecked with the same value, which does not fire this listener again, because a
        // compound button notifies only on an actual change.
        gatewayModeStaticSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mStaticGatewayEnabled =  gatewayModeStaticSwitch.isChecked();
                setGatewayView();
            }
        });


        // The streaming switch redraws through setGatewayView, which shows the parameters button
        // only while streaming is on.
        enableVideoStreamSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEnableVideoStream =  enableVideoStreamSwitch.isChecked();
                setGatewayView();
            }
        });

       // Opens a dialog of video stream settings bounded by the front-facing camera's
       // capabilities. The camera is opened only to read its parameters and is released before the
       // dialog is shown. If it cannot be opened, an error record is logged and no dialog appears.
       videoStreamParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View item = View.inflate(activityInstance, R.layout.video_stream_params, null);
                // The dialog is created before its buttons are wired, so the Save and Cancel
                // listeners can close it through this captured reference.
                final  AlertDialog alertDialog = new AlertDialog.Builder(activityInstance).create();
                alertDialog.setTitle("Video Stream Parameters ");
                final SeekBar seekBarWidth = (SeekBar) item.findViewById(R.id.seek_width);
                final SeekBar seekBarHeight = (SeekBar) item.findViewById(R.id.seek_height);
                final SeekBar seekBarDataRate = (SeekBar) item.findViewById(R.id.seek_data_rate);
                final SeekBar seekBarFPS = (SeekBar) item.findViewById(R.id.seek_fps);
                final SeekBar seekBarMSR = (SeekBar) item.findViewById(R.id.seek_msr);
                final TextView maxWidth = (TextView) item.findViewById(R.id.text_width_max_val);
                final TextView maxHeight = (TextView) item.findViewById(R.id.text_height_max_val);
                final TextView currWidth = (TextView) item.findViewById(R.id.text_width_curr_val);
                final TextView currHeight = (TextView) item.findViewById(R.id.text_height_curr_val);
                final TextView currDataRate = (TextView) item.findViewById(R.id.text_data_rate_curr_val);
                final TextView currFPS = (TextView) item.findViewById(R.id.text_fps_curr_val);
                final SeekBar seekBarCameraBrightness = (SeekBar)item.findViewById(R.id.seek_camera_brightness);


                List<Camera.Size> sizes = null;
                List<int[]> fpsRanges = null;
                Camera camera;
                // Camera.open throws a RuntimeException when the camera is in use or cannot be
                // connected, and that case ends the click here.
                try {
                    camera = Camera.open(ImageCapture.findFrontFacingCamera());
                } catch (RuntimeException e) {
                    LogInterface.createLogRecord(getActivity(), "User",
                            Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                            "Evberen Video Streaming Parameters",
                            "Phone Camera is not available", true, false);
                    return;
                }
                Camera.Parameters params = camera.getParameters();
                sizes = params.getSupportedPreviewSizes();
                if (sizes != null) {
                    // Width and height maxima are taken independently. For example, sizes 1280x720
                    // and 640x960 give maxW 1280 and maxH 960, before any clamping.
                    for (Camera.Size size : sizes) {
                        if (size.width > maxW) {
                            maxW = size.width;
                        }
                        if (size.height > maxH) {
                            maxH = size.height;
                        }
                    }
                }

               // Each range is {min, max} in frames per second times 1000, for example {15000,
               // 30000}. The loop starts from the first range and keeps the lowest minimum and the
               // highest maximum across all ranges.
               fpsRanges = params.getSupportedPreviewFpsRange();
               int[] fpsRange = fpsRanges.get(0);
               mMinFPS = fpsRange[0];
               mMaxFPS = fpsRange[1];
                for (int[] fps : fpsRanges) {
                    if (mMinFPS > fps[0]) {
                        mMinFPS = fps[0];
                    }
                    if (mMaxFPS < fps[1]) {
                        mMaxFPS = fps[1];
                    }
                }
                // The brightness slider covers 0 up to the camera's maximum exposure compensation.
                seekBarCameraBrightness.setMax(params.getMaxExposureCompensation());
                camera.release();


                // If no usable size or frame rate was found, an error record is logged and the
                // dialog is not shown.
                if ((maxH == 0) || (maxW == 0) || (fpsRanges == null) || (fpsRanges.size() == 0)) {
                    LogInterface.createLogRecord(getActivity(), "User",
                            Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                            "Evberen Video Streaming Parameters",
                            "Data retrieved from Phone Camera is invalid", true, false);
                    return;
                }
                // Widths above 640 and heights above 480 are cut to those values. A 1920x1080
                // camera therefore gives sliders of 32 and 24 steps after the division by 20
                // below.
                if (maxW > 640) {
                    maxW = 640;
                }
                if (maxH > 480) {
                    maxH =  480;
                }
               maxWidth.setText(String.valueOf(maxW) + " px");
               maxHeight.setText(String.valueOf(maxH) + " px");
               // Each slider step is 20 px: progress 16 on the width slider means 320 px.
               seekBarWidth.setMax(maxW/20);
               seekBarHeight.setMax(maxH/20);

                // The slider listeners edit these stream parameters in place. Only Save, after its
                // zero check, passes them back to Preferences.
                final Preferences.GatewayVideoStreamParams videoStreamParams = preferences.getGatewayVideoStreamParams();
                LinearLayout layoutFPS = (LinearLayout) item.findViewById(R.id.layout_fps);
                // With the FPS row hidden the user cannot move that slider. fps changes only if
                // the initial setProgress below moves it.
                layoutFPS.setVisibility(View.GONE);
                seekBarWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        currWidth.setText(String.valueOf(seekBarWidth.getProgress() * 20) + " px");
                        videoStreamParams.resolutionWidth = seekBarWidth.getProgress() * 20;
                    }
                });

                seekBarHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        currHeight.setText(String.valueOf(seekBarHeight.getProgress() * 20) + " px");
                        videoStreamParams.resolutionHeight = seekBarHeight.getProgress() * 20;
                    }
                });

                seekBarDataRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Display and stored value use different steps. Progress 10 shows 2000
                        // Kbps and stores a dataRate of 400; the reopen code divides by 40 for the
                        // slider and multiplies by 5 for the label to match.
                        currDataRate.setText(String.valueOf(seekBarDataRate.getProgress() * 200) + " Kbps");
                        videoStreamParams.dataRate = seekBarDataRate.getProgress() * 40;
                    }
                });

                seekBarFPS.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fps uses the camera's thousandths. With mMinFPS 15000, progress 15 gives
                        // 30000, shown as 30 fps.
                        videoStreamParams.fps = mMinFPS + (seekBarFPS.getProgress() * 1000);
                        currFPS.setText(String.valueOf(videoStreamParams.fps / 1000) + " fps");
                    }
                });


               Button cancel = (Button) item.findViewById(R.id.btn_cancel);
               Button save = (Button) item.findViewById(R.id.btn_save);

                save.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Brightness and MSR are read only at save time, while the other sliders
                        // write their values on every change.
                        videoStreamParams.brightness = seekBarCameraBrightness.getProgress() ;
                        videoStreamParams.msr = seekBarMSR.getProgress();

                        // Any zero among width, height, fps or data rate logs a warning and leaves
                        // the dialog open. For example, a width slider left at 0 blocks saving.
                        if ((videoStreamParams.resolutionWidth == 0) ||
                                (videoStreamParams.resolutionHeight == 0) ||
                                (videoStreamParams.fps == 0) ||
                                (videoStreamParams.dataRate == 0)) {
                            LogInterface.createLogRecord(getActivity(), "User",
                                    Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(),
                                    "Evberen Video Streaming Parameters",
                                    "Incorrect Parameters", true, false);
                            return;
                        }

                        preferences.setGatewayVideoStreamParams(videoStreamParams);
                        alertDialog.dismiss();
                    }
                });

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });

                // Stored sizes above the camera limits are cut down before the sliders are
                // positioned.
                if (videoStreamParams.resolutionWidth > maxW) {
                    videoStreamParams.resolutionWidth = maxW;
                }
                if (videoStreamParams.resolutionHeight > maxH) {
                    videoStreamParams.resolutionHeight =  maxH;
                }
                currWidth.setText(String.valueOf(videoStreamParams.resolutionWidth) + " px");
                currHeight.setText(String.valueOf(videoStreamParams.resolutionHeight) + " px");
                // The listeners are already attached, so a setProgress that moves a slider also
                // rewrites the stored value from its step. A stored width of 630 becomes progress
                // 31 and then 620 px.
                seekBarWidth.setProgress(videoStreamParams.resolutionWidth / 20);
                seekBarHeight.setProgress(videoStreamParams.resolutionHeight / 20);
                seekBarFPS.setProgress((videoStreamParams.fps - mMinFPS) /1000);
                seekBarMSR.setProgress((int)videoStreamParams.msr);
                seekBarDataRate.setProgress(videoStreamParams.dataRate / 40);
                // This matches the listener's label of progress times 200, since dataRate is
                // progress times 40.
                currDataRate.setText(String.valueOf(videoStreamParams.dataRate *5) + " Kbps");
                seekBarCameraBrightness.setProgress(videoStreamParams.brightness);
                alertDialog.setView(item);
                alertDialog.show();
            }
        });


        // Updates the field and redraws the gateway block, so the parameters button follows the
        // switch.
        enableSlideRunnerSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mEnableSlideRunner =  enableSlideRunnerSwitch.isChecked();
                setGatewayView();
            }
        });

        // Each tap builds a new SlideRunnerSettingsUpdate. The instance is kept so that
        // onActivityResult and dismissAlertDialogs can reach the latest one.
        slideRunnerParams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideRunnerPramsScreen = new SlideRunnerSettingsUpdate(activityInstance,0);
                slideRunnerPramsScreen.updateGatewayParamsInView(0, preferences.getGatewaySlideRunnerParams());
            }
        });

        // Keeps the field in step so that redraws after rotation show the latest choice. Save
        // reads the switch itself.
        KeepConnectedEnable.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                mKeepConnected = KeepConnectedEnable.isChecked();
            }
        });

        useLocationEnable.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                mUseLocation = useLocationEnable.isChecked();
            }
        });

        // Mirrors each change into the field and the label. The stored count changes only on Save.
        autoConnectNumBridgeCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mAutoConnectNumBridgeCount = autoConnectNumBridgeCountSeekBar.getProgress();
                autoConnectNumBridgeCountSeekBarVal.setText(String.valueOf(autoConnectNumBridgeCountSeekBar.getProgress()));
            }
        });

        // Compares each widget with its stored preference and writes only the differences, except
        // the remote access flag, which is always written. The local access mode and flag are
        // written before the activity is told to apply them, and the transport query runs after
        // all writes. The method ends by popping this fragment off the back stack.
        systemManagementSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean accessChanged = false;
                // The access mode is saved only while local access is enabled. With local access
                // off, the mode chosen on screen is not stored.
                if (localAccessEnable.isChecked()) {
                    Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE alm =  preferences.getLocalAccessMode(getActivity());
                    if ( alm.getNumber() != accessMode.getNumber()) {
                        preferences.setLocalAccessMode(getActivity(), accessMode);
                        accessChanged = true;
                    }
                }

                Preferences.ILYF_ENUM_LOG_SEVERITY currSeverity = preferences.getLogSeverity(getActivity());
                if (currSeverity.getNumber() != logSeverity.getNumber()) {
                    preferences.setLogSeverity(getActivity(), logSeverity);
                }

                if (preferences.isKeepConnectedMode(getActivity()) != KeepConnectedEnable.isChecked()) {
                    preferences.setKeepConnectedMode(getActivity(), KeepConnectedEnable.isChecked());
                }

                if (preferences.isUsingLocationEnable(getActivity())!= useLocationEnable.isChecked()) {
                    preferences.setUsingLocationEnable(getActivity(), useLocationEnable.isChecked());
                }

                // Turning local access on or off also counts as an access change, just like a new
                // mode.
                if (localAccessEnable.isChecked() != preferences.isLocalAccessEnable(getActivity())) {
                    preferences.setLocalAccessEnable(getActivity(), localAccessEnable.isChecked());
                    accessChanged = true;
                }

                if (mAutoConnectNumBridgeCount != preferences.getAutoConnectNumBridgeCount(getActivity())) {
                    preferences.setAutoConnectNumBridgeCount(getActivity(), mAutoConnectNumBridgeCount);
                }

                // On API 21 and above the activity receives the new enabled state; below that it
                // restarts its local network instead.
                if (accessChanged) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        ((ActivityDashboard) getActivity()).setLocalDeviceEnable(localAccessEnable.isChecked());
                    }else{
                        ((ActivityDashboard) getActivity()).restartLocalNetwork();
                    }

                }

                // The remote access flag is written every time. Credentials are saved and the
                // activity notified only when remote access is on.
                preferences.setRemoteAccessEnable(getActivity(), remoteAccessEnable.isChecked());
                if (preferences.isRemoteAccessEnable(getActivity())) {
                    preferences.setRemoteAccessUserId(getActivity(), remoteId.getText().toString());
                    preferences.setRemoteAccessUserPassword(getActivity(), remotePassword.getText().toString());
                    ((ActivityDashboard)getActivity()).setRemoteDeviceEnable(remoteAccessEnable.isChecked());
                }

                // A change of static gateway mode notifies the activity and marks slide runner
                // control for an update further down.
                if (gatewayModeStaticSwitch.isChecked() != preferences.isGatewayModeStatic(getActivity())) {
                    preferences.setGatewayModeStatic(getActivity(), gatewayModeStaticSwitch.isChecked());
                    activityInstance.changedStaticGatewaySetting();
                    slideParamChanged = true;

                }


                if (enableSlideRunnerSwitch.isChecked() != preferences.isSlideRunnerEnabled(getActivity())) {
                    preferences.setSlideRunnerEnabled(getActivity(), enableSlideRunnerSwitch.isChecked());
                    slideParamChanged = true;
                }

                // Static gateway mode keeps the screen on, and turning it off clears that flag.
                // This runs on every save, not only when the setting changed.
                if (gatewayModeStaticSwitch.isChecked()) {

                    ((ActivityDashboard) getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    ((ActivityDashboard) getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                if (slideParamChanged) {
                    activityInstance.slideRunnerControl();
                }


                // setCaptureView forces this switch off, so once the gateway block has been shown,
                // a stored true becomes false on save.
                if (showCaptureViewSwitch.isChecked() != preferences.showCaptureView(getActivity())) {
                    preferences.setShowCaptureView(getActivity(), showCaptureViewSwitch.isChecked());
                }

                if (enableVideoStreamSwitch.isChecked() != preferences.isVideoStreamEnabled(getActivity())) {
                    preferences.setVideoStreamEnabled(getActivity(), enableVideoStreamSwitch.isChecked());
                }

                // Transport state is requested after an access change only when local access ends
                // up enabled.
                if (accessChanged) {
                    if (localAccessEnable.isChecked()) {
                        ((ActivityDashboard)getActivity()).getTransportState();
                    }
                }




                Toast.makeText(getActivity(), getString(R.string.iLyfSettingsSavedString), Toast.LENGTH_LONG).show();
                // Popping the back stack returns to the screen that opened these settings.
                getFragmentManager().popBackStack();
            }
        });

        // Redraws the access-mode section, which reads this switch directly rather than the field.
        localAccessEnable.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                mLocalAccessEnabled = localAccessEnable.isChecked();
                setLocalDeviceAccessViewSection();
            }
        });

        manageDeviceCacheButton.setOnClickListener(new View.OnClickListener() {
                                                       @Override
                                                       public void onClick(View view) {
                                                           askUserForBridgeDeletion();
                                                       };
                                                   }
        );


        // Unlike the other switches, this one writes the remote access flag and the current
        // credentials to Preferences immediately. It then redraws the credential rows, which read
        // that stored flag.
        remoteAccessEnable.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                mRemoteAccessEnabled = remoteAccessEnable.isChecked();
                preferences.setRemoteAccessEnable(getActivity(), mRemoteAccessEnabled);
                if (preferences.isRemoteAccessEnable(getActivity())) {
                    preferences.setRemoteAccessUserId(getActivity(), remoteId.getText().toString());
                    preferences.setRemoteAccessUserPassword(getActivity(), remotePassword.getText().toString());
                }
                setRemoteAccessViewSection();

                // Update the remote device state only if remote access is off or a username is entered
                if (!(preferences.isRemoteAccessEnable(getActivity())) ||
                        remoteId.getText().toString() != null && remoteId.getText().toString().length() > 0
                        ) {
                    ((ActivityDashboard)getActivity()).setRemoteDeviceEnable(remoteAccessEnable.isChecked());
                }
            }
        });

        // The mode buttons change accessMode only while local access is enabled, then redraw to
        // highlight the selection.
        localAccessModeCachedButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               if (localAccessEnable.isChecked()) {
                                                                   accessMode = Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_USE_CACHED;
                                                               }
                                                               setLocalDeviceAccessViewSection();
                                                           };
                                                       }
        );

        localAccessModeFindNewButton.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                if (localAccessEnable.isChecked()) {
                                                                    accessMode = Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW;
                                                                }
                                                                setLocalDeviceAccessViewSection();
                                                            };
                                                        }
        );

        localAccessModeHybridButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               if (localAccessEnable.isChecked()) {
                                                                   accessMode = Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID;
                                                               }
                                                               setLocalDeviceAccessViewSection();
                                                           };
                                                       }
        );

        // Export, import and factory defaults are handed to a fresh SystemRestore on each tap.
        // Only factory defaults also receives this fragment.
        SystemRestoreExportButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               SystemRestore sysRestore = new SystemRestore();
                                                               sysRestore.exportSettings(activityInstance);
                                                           };
                                                       }
        );

        SystemRestoreImportButton.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View view) {
                                                             SystemRestore sysRestore = new SystemRestore();
                                                             sysRestore.importSettings(activityInstance);
                                                         };
                                                     }
        );

        SystemRestoreSetDefaultsButton.setOnClickListener(new View.OnClickListener() {
                                                         @Override
                                                         public void onClick(View view) {
                                                             SystemRestore sysRestore = new SystemRestore();
                                                             sysRestore.setFactoryDefaultSettings(activityInstance, fsys);
                                                         };
                                                     }
        );


        // Each severity button sets logSeverity and redraws the buttons. Nothing is stored until
        // Save.
        LogSeverityLevelInfoButton.setOnClickListener(new View.OnClickListener() {
                                                          @Override
                                                          public void onClick(View view) {
                                                              logSeverity = Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO;
                                                              setLogSeveritySection();
                                                          };
                                                      }
        );


        LogSeverityLevelWarningButton.setOnClickListener(new View.OnClickListener() {
                                                             @Override
                                                             public void onClick(View view) {
                                                                 logSeverity = Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING;
                                                                 setLogSeveritySection();
                                                             };
                                                         }
        );

        LogSeverityLevelErrorButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               logSeverity = Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR;
                                                               setLogSeveritySection();
                                                           };
                                                       }
        );

        LogSeverityLevelDebugButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               logSeverity = Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG;
                                                               setLogSeveritySection();
                                                           };
                                                       }
        );

        // Opens the multi-choice list of debug categories. It is reachable only while the debug
        // row is visible, which requires debug mode.
        DebugOptionsButton.setOnClickListener(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View view) {
                                                               askUserForDebugOptionStrings();
                                                           };
                                                       }
        );

        // Hidden toggle for debug mode, driven by taps on the severity label.
        textLogSeverity.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick(View view) {
                                                  // The first tap of a sequence arms a 15-second
                                                  // timeout. If the timeout fires with between 1 and 6
                                                  // taps counted, a timeout toast is shown and the
                                                  // count resets to 0.
                                                  if (debugHits == 0) {
                                                      debugHandler = new Handler();
                                                      debugRun =  new Runnable(){
                                                               public void run() {
                                                                   if ((debugHits < 7) && (debugHits > 0)) {
                                                                       if (debugToast != null) {
                                                                           debugToast.cancel();
                                                                       }
                                                                       if (preferences.isDebugMode(getActivity())) {
                                                                           debugToast = Toast.makeText(getActivity(), "Unable to reset Debug Mode due to timeout", Toast.LENGTH_SHORT);
                                                                       } else {
                                                                           debugToast = Toast.makeText(getActivity(), "Unable to set Debug Mode due to timeout", Toast.LENGTH_SHORT);
                                                                       }

                                                                       debugToast.show();
                                                                       }
                                                                       debugHits = 0;
                                                                   }
                                                      };
                                                      debugHandler.postDelayed(debugRun, 15000);
                                                  }
                                                  // en is the target state: the opposite of the
                                                  // current debug mode.
                                                  boolean en = true;
                                                  if (preferences.isDebugMode(getActivity())) {
                                                      en = false;
                                                  }
                                                  // Taps 1 to 6 see debugHits 0 to 5 and show 6 down
                                                  // to 1 remaining taps. Tap 7 sees 6, toggles debug
                                                  // mode, cancels the timeout and sets -1, which the
                                                  // increment below brings back to 0 for the next
                                                  // sequence.
                                                  if (debugHits == 6) {
                                                      debugHits = -1;
                                                      preferences.setDebugMode(getActivity(), en);
                                                      setLogSeveritySection();
                                                      debugHandler.removeCallbacksAndMessages(null);
                                                      if (debugToast != null) {
                                                          debugToast.cancel();
                                                      }
                                                      if (en) {
                                                          debugToast = Toast.makeText(getActivity(), "Debug Mode Enabled", Toast.LENGTH_SHORT);
                                                      } else {
                                                          debugToast = Toast.makeText(getActivity(), "Debug Mode Disabled", Toast.LENGTH_SHORT);
                                                      }

                                                      debugToast.show();
                                                  } else if (debugHits < 6) {
                                                      if (debugToast != null) {
                                                          debugToast.cancel();
                                                      }
                                                      if (en) {
                                                          debugToast = Toast.makeText(getActivity(), "To Enable Debug Mode tap " +  String.valueOf(6  - debugHits) + " more times", Toast.LENGTH_SHORT);
                                                      } else {
                                                          debugToast = Toast.makeText(getActivity(), "To Disable Debug Mode tap " +  String.valueOf(6  - debugHits) + " more times", Toast.LENGTH_SHORT);
                                                      }
                                                      debugToast.show();
                                                  }
                                                  debugHits += 1;
                                              }
                                          }
        );

        // Replaces the content frame with the remote network info screen. The transaction is added
        // to the back stack, so back returns here.
        gatewayDetailButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View view) {
                                                 Fragment fragment = new FragmentRemoteNetworkInfo();
                                                 FragmentManager fragmentManager = getFragmentManager();
                                                 FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                                 fragmentTransaction.addToBackStack(null);
                                                 fragmentTransaction.replace(R.id.content_frame, fragment).commit();
                                             };
                                         }
        );
    }

    /**
     * Rebuilds the layout for the new orientation inside the existing root. The old child is
     * removed and a fresh layout is inflated into frameLayout. initFragment then rebinds by
     * searching getView(), which is frameLayout, with bOrientationChanged true so that unsaved
     * field values are kept.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        frameLayout.removeAllViews();
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View mView = getView();
        frameLayout.addView(inflater.inflate(R.layout.fragment_system_setting, (ViewGroup)mView, false));
        initFragment(mView, newConfig.orientation, true);
    }

    /**
     * When static mode is on, shows the gateway parameters and hides the gateway detail button;
     * otherwise it hides the parameters and keeps the button visible. The sub-helpers run only in
     * static mode, so the streaming and slide runner switches are resynced only then.
     */
    private void setGatewayView() {
        gatewayModeStaticSwitch.setChecked(mStaticGatewayEnabled);
        gatewayDetailButton.setVisibility(View.VISIBLE);
        if (mStaticGatewayEnabled) {
            gatewayParamsLayout.setVisibility(View.VISIBLE);
            setCaptureView();
            setVideoStreamView();
            setSlideRunnerView();
            gatewayDetailButton.setVisibility(View.GONE);
        } else {
            gatewayParamsLayout.setVisibility(View.GONE);
        }
    }

    private void setCaptureView() {
        // The capture view option is always off and hidden
        showCaptureViewSwitch.setChecked(false);

        showCaptureViewSwitch.setVisibility(View.GONE);
        textCaptureViewSwitch.setVisibility(View.GONE);
    }

    /**
     * The parameters button is shown only while streaming is enabled.
     */
    private void setVideoStreamView() {
        enableVideoStreamSwitch.setChecked(mEnableVideoStream);
        if (mEnableVideoStream) {
            videoStreamParams.setVisibility(View.VISIBLE);
        } else {
            videoStreamParams.setVisibility(View.GONE);
        }
    }

    /**
     * The parameters button is shown only while the slide runner is enabled.
     */
    private void setSlideRunnerView() {
        enableSlideRunnerSwitch.setChecked(mEnableSlideRunner);
        if (mEnableSlideRunner) {
            slideRunnerParams.setVisibility(View.VISIBLE);
        } else {
            slideRunnerParams.setVisibility(View.GONE);
        }
    }

    /**
     * Follows the stored flag in Preferences, so a caller must write the flag first, as the remote
     * switch listener does, for the rows to match the switch.
     */
    private void setRemoteAccessViewSection() {
        if (preferences.isRemoteAccessEnable(getActivity())) {
            remoteAccessPasswordLayout.setVisibility(View.VISIBLE);
            remoteAccessUserNameLayout.setVisibility(View.VISIBLE);
        } else {
            remoteAccessPasswordLayout.setVisibility(View.GONE);
            remoteAccessUserNameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the cache button and the bridge-count row. If local access is checked, it resets the
     * three mode buttons to white with blue text and fills the current accessMode: cached shows
     * the cache button, find-new shows the bridge count, and hybrid shows both. The use-location
     * row stays hidden in both branches.
     */
    private void setLocalDeviceAccessViewSection() {

        manageDeviceCacheButton.setVisibility(View.GONE);
        autoConnnectBridgeCounLayout.setVisibility(View.GONE);

        if (localAccessEnable.isChecked()) {
            localAccessModeLayout.setVisibility(View.VISIBLE);
            keepConnectedModeLayout.setVisibility(View.VISIBLE);
            useLocationLayout.setVisibility(View.GONE);

            localAccessModeCachedButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            localAccessModeFindNewButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            localAccessModeHybridButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
            localAccessModeCachedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
            localAccessModeFindNewButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
            localAccessModeHybridButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
            switch (accessMode) {

                case ILYF_ENUM_DEVICE_ACCESS_MODE_USE_CACHED:
                    localAccessModeCachedButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
                    localAccessModeCachedButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    manageDeviceCacheButton.setVisibility(View.VISIBLE);
                    break;
                case ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW:
                    localAccessModeFindNewButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
                    localAccessModeFindNewButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    autoConnnectBridgeCounLayout.setVisibility(View.VISIBLE);
                    break;
                case ILYF_ENUM_DEVICE_ACCESS_MODE_HYBRID:
                    localAccessModeHybridButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
                    localAccessModeHybridButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    manageDeviceCacheButton.setVisibility(View.VISIBLE);
                    autoConnnectBridgeCounLayout.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;

            }

            KeepConnectedEnable.setChecked(mKeepConnected);

            useLocationEnable.setChecked(mUseLocation);
        } else {
            localAccessModeLayout.setVisibility(View.GONE);
            keepConnectedModeLayout.setVisibility(View.GONE);
            useLocationLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Resets all four severity buttons to white with each one's own text colour and shows the
     * debug row only in debug mode. It then fills the selected button. A debug choice made while
     * debug mode is off rewrites logSeverity, so a later Save stores error.
     */
    private void setLogSeveritySection() {

        LogSeverityLevelErrorButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        LogSeverityLevelWarningButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        LogSeverityLevelInfoButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        LogSeverityLevelDebugButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
        LogSeverityLevelErrorButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));
        LogSeverityLevelWarningButton.setTextColor(0xFFFFC200);
        LogSeverityLevelInfoButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.blue));
        LogSeverityLevelDebugButton.setTextColor(0xFF006400);


        if (preferences.isDebugMode(getActivity())) {
            debugLayout.setVisibility(View.VISIBLE);
        } else {
            debugLayout.setVisibility(View.GONE);
        }
        switch (logSeverity) {

            case ILYF_ENUM_LOG_SEVERITY_DEBUG:
                if (preferences.isDebugMode(getActivity())) {
                    LogSeverityLevelDebugButton.setBackgroundColor(0xFF006400);
                    LogSeverityLevelDebugButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                    break;
                }
                // Debug severity is only allowed in debug mode, fall back to error
                LogSeverityLevelErrorButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                LogSeverityLevelErrorButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                logSeverity = Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR;
                break;
            case ILYF_ENUM_LOG_SEVERITY_ERROR:
                LogSeverityLevelErrorButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                LogSeverityLevelErrorButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                break;
            case ILYF_ENUM_LOG_SEVERITY_WARNING:
                LogSeverityLevelWarningButton.setBackgroundColor(0xFFFFC200);
                LogSeverityLevelWarningButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                break;
            case ILYF_ENUM_LOG_SEVERITY_INFO:
                LogSeverityLevelInfoButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blue));
                LogSeverityLevelInfoButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.white));
                break;
            default:
                break;
        }

        // Also resyncs the keep-connected and use-location switches from their fields each time
        // the severity section is redrawn.
        KeepConnectedEnable.setChecked(mKeepConnected);

        useLocationEnable.setChecked(mUseLocation);
    }

    /**
     * Lets the slide runner parameters screen, if one was opened, tear itself down, then asks the
     * runtime for a garbage collection.
     */
    public void dismissAlertDialogs() {
        if (slideRunnerPramsScreen != null) {
            slideRunnerPramsScreen.onDestroy();
        }
        System.gc();
    }

    /**
     * Removes any pending debug timeout so it cannot fire after destruction, resets the tap count,
     * and drops references to the views and helpers.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (debugHandler != null) {
            debugHandler.removeCallbacksAndMessages(null);
        }
        debugHandler = null;
        debugRun = null;
        debugHits = 0;
        slideRunnerPramsScreen = null;
        enableSlideRunnerSwitch = null;
        slideRunnerParams = null;
        enableVideoStreamSwitch = null;
        gatewayParamsLayout = null;
        preferences = null;
        localAccessEnable = null;
        textLocalAccessEnable = null;
        systemManagementSaveButton = null;
        manageDeviceCacheButton = null;
        textRemoteAccessEnable = null;
        textRemoteId = null;
        textRemotePassword = null;
        remoteId = null;
        remotePassword = null;
        remoteAccessEnable = null;
        localAccessModeLayout  = null;
        keepConnectedModeLayout = null;
        useLocationLayout = null;
        localAccessModeCachedButton  = null;
        localAccessModeFindNewButton  = null;
        localAccessModeHybridButton  = null;
        gatewayModeStaticSwitch = null;
        KeepConnectedEnable = null;
        useLocationEnable = null;
    }

    /**
     * Shows a multi-choice list of cached bridges with an Erase footer. Erasing removes the
     * checked bridges from the cached list and, by address, from the use list, then saves both
     * lists. With no cached bridges it only logs a warning record.
     */
    private void askUserForBridgeDeletion() {
        // A new list filled from the stored bridges, so the stored list is left as it is until
        // Erase saves a replacement.
        final List<Preferences.BridgeParams> savedCachedBridges = new ArrayList();
        List<Preferences.BridgeParams> prefDevices = preferences.getBluetoothDevices(getActivity());
        if (prefDevices != null) {
            savedCachedBridges.addAll(prefDevices);
        }

        // savedCachedBridges is always a list here, so only its size decides between the dialog
        // and the warning.
        if ((savedCachedBridges != null) && (savedCachedBridges.size() > 0)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);
            builder.setTitle("Select Cached Evberen BlueNet Access Point to be erased");
            builder.setCancelable(true);
            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            final ListView modeList = new ListView(activityInstance);
            ArrayList<String> bridgeStrings = new ArrayList();
            // The bridge shown in each row, as rows skip bridges that have no name.
            final List<Preferences.BridgeParams> rowBridges = new ArrayList();
            // Each row uses the device's own name or, failing that, a name looked up by address. A
            // bridge with neither gets no row.
            for ( Preferences.BridgeParams bridgeParams : savedCachedBridges) {
                    if (bridgeParams.bridge.getName() != null) {
                        bridgeStrings.add(bridgeParams.bridge.getName());
                        rowBridges.add(bridgeParams);
                        continue;
                    }
                    String name = preferences.getBluetoothNameFromAddress(activityInstance, bridgeParams.bridge.getAddress());
                    if (name != null) {
                        bridgeStrings.add(name);
                        rowBridges.add(bridgeParams);
                    }
                }

            final Button btnDelete = new Button(activityInstance);
            btnDelete.setText("Erase");
            btnDelete.setTextColor(Color.BLACK);
            btnDelete.setBackgroundColor(Color.LTGRAY);
            ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(activityInstance,
                    android.R.layout.simple_list_item_multiple_choice,
                    android.R.id.text1, bridgeStrings);
            modeList.addFooterView(btnDelete);
            modeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            modeList.setAdapter(modeAdapter);
            final List<String> stringsList = bridgeStrings;

            // After each click, Erase is disabled and then re-enabled as soon as any row is found
            // checked.
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position < savedCachedBridges.size()) {
                        int count = stringsList.size();
                        UserInterfaceSupport.setDisabledView(btnDelete);
                        for (int i = 0; i < count; i++) {
                            if (modeList.isItemChecked(i)) {
                                UserInterfaceSupport.setEnabledView(btnDelete);
                                break;
                            }
                        }
                    }
                }
            });
            builder.setView(modeList);
            // The dialog that is shown is created after setView, so it carries the list and
            // footer.
            final AlertDialog alert = builder.create();
            alert.show();

            // Builds the new cache from savedCachedBridges minus each checked row's bridge. remove
            // finds the bridge because rowBridges holds the same instances.
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<Preferences.BridgeParams> cachedBridges = new ArrayList();


                    if (savedCachedBridges != null) {
                        cachedBridges.addAll(savedCachedBridges);
                    }

                    List<Preferences.BridgeParams>  savedUseList = new ArrayList();
                    List<Preferences.BridgeParams>  savedListFromPref = preferences.getBluetoothUseList(getActivity());
                    if (savedListFromPref != null){
                        savedUseList.addAll(savedListFromPref);
                    }
                    int count = stringsList.size();
                    for(int i = 0; i < count; i++){
                        Preferences.BridgeParams bridgeParams = rowBridges.get(i);
                        if (modeList.isItemChecked(i)) {
                            cachedBridges.remove(bridgeParams);
                            // A removed bridge is also dropped from the use list so it is not kept
                            // for use. That list is a separate copy, so it is matched by address.
                            for (int j = savedUseList.size() - 1; j >= 0; j--) {
                                // Counting j down lets remove(j) drop several matching entries
                                // without skipping any.
                                if (savedUseList.get(j).bridge.getAddress().equals(bridgeParams.bridge.getAddress()))
                                    savedUseList.remove(j);
                            }
                        }
                    }
                    // Both lists are saved on every Erase, even when no row was checked, in which
                    // case they are written unchanged.
                    preferences.setToSaveBluetoothDevices(getActivity(), cachedBridges);
                    preferences.setBluetoothUseList(getActivity(), savedUseList);
                    Toast.makeText(getActivity(), getString(R.string.iLyfDeviceCacheErasedString), Toast.LENGTH_SHORT).show();
                    alert.cancel();
                    return;
                }
                }
            );
            } else{
            // An empty cache produces only a warning record that points the user to scan mode.
            LogInterface.createLogRecord(activityInstance, "Settings",
                    Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(),
                    "Connectivity Cache Erase",
                    "Connectivity Cache is Empty, Please put the Access Mode to Scan mode to discover devices", true, false);
        }
    }

    /**
     * Shows seven fixed debug categories as a multi-choice list and pre-checks those in the saved
     * filter. Clicks toggle membership in a working list, and only Done saves it; closing the
     * dialog another way leaves the stored filter unchanged.
     */
    private void askUserForDebugOptionStrings() {
        final List<String> debugStrings =
                Arrays.asList("Protocol", "System", "Settings", "Application", "Usage", "Express", "Profile");
        final List<String> savedDebugOptions = new ArrayList();
        savedDebugOptions.addAll(preferences.getDebugFilter(getActivity()));

        AlertDialog.Builder builder = new AlertDialog.Builder(activityInstance);
        builder.setTitle("Select Debug Options ");
        builder.setCancelable(true);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        final ListView modeList = new ListView(activityInstance);
        final Button btnDone = new Button(activityInstance);
        btnDone.setText("Done");
        btnDone.setTextColor(Color.BLACK);
        btnDone.setBackgroundColor(Color.LTGRAY);
        ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(activityInstance,
                android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, debugStrings);
        modeList.addFooterView(btnDone);
        modeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        modeList.setAdapter(modeAdapter);
        int count = debugStrings.size();
        for (int i = 0; i < count; i++) {
            if (savedDebugOptions.contains(debugStrings.get(i))) {
                modeList.setItemChecked(i, true);
            }
        }
        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The Done footer sits at position 7, past the last category, so the bound check
                // keeps it from toggling anything.
                if ( position < debugStrings.size()) {
                    if (savedDebugOptions.contains(debugStrings.get(position))) {
                        savedDebugOptions.remove(debugStrings.get(position));
                    } else {
                        savedDebugOptions.add(debugStrings.get(position));
                    }
                }
            }
        });
        builder.setView(modeList);
        final AlertDialog alert = builder.create();
        alert.show();
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preferences.setDebugFilter(getActivity(), savedDebugOptions);
                Toast.makeText(getActivity(), "Debug Options Saved", Toast.LENGTH_LONG).show();
                alert.cancel();
            }
        }

        );
    }


    /**
     * Re-reads every setting from Preferences into the fields and widgets, the same steps
     * initFragment takes on first creation. It needs the views that initFragment bound.
     */
    public void loadSettings() {
        mLocalAccessEnabled = preferences.isLocalAccessEnable(getActivity());
        if (preferences.getRemoteAccessUserId(getActivity()) != null) {
            mRemoteId = preferences.getRemoteAccessUserId(getActivity());
        }
        if (preferences.getRemoteAccessUserPassword(getActivity()) != null) {
            mRemotePswd = preferences.getRemoteAccessUserPassword(getActivity());
        }
        mRemoteAccessEnabled = preferences.isRemoteAccessEnable(getActivity());
        mKeepConnected = preferences.isKeepConnectedMode(getActivity());
        mUseLocation = preferences.isUsingLocationEnable(getActivity());
        accessMode = preferences.getLocalAccessMode(getActivity());
        logSeverity = preferences.getLogSeverity(getActivity());
        mStaticGatewayEnabled = preferences.isGatewayModeStatic(getActivity());
        mShowCaptureEnabled = preferences.showCaptureView(getActivity());
        mAutoConnectNumBridgeCount =  preferences.getAutoConnectNumBridgeCount(getActivity());
        mEnableVideoStream = preferences.isVideoStreamEnabled(getActivity());
        mEnableSlideRunner = preferences.isSlideRunnerEnabled(getActivity());

        localAccessEnable.setChecked(mLocalAccessEnabled);
        remoteAccessEnable.setChecked(mRemoteAccessEnabled);
        autoConnectNumBridgeCountSeekBarVal.setText(String.valueOf(mAutoConnectNumBridgeCount));
        autoConnectNumBridgeCountSeekBar.setProgress(mAutoConnectNumBridgeCount);
        setRemoteAccessViewSection();

        if (mRemotePswd == null) {
            remotePassword.setText("");
        } else {
            remotePassword.setText(mRemotePswd);
        }

        if (mRemoteId == null) {
            remoteId.setText("");
        } else {
            remoteId.setText(mRemoteId);
        }

        setGatewayView();
        setLocalDeviceAccessViewSection();
        setLogSeveritySection();
    }

    /**
     * Forwards results to the slide runner parameters screen, which is created by the slide runner
     * parameters button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        slideRunnerPramsScreen.onActivityResult(requestCode, resultCode, data);
    }
}
