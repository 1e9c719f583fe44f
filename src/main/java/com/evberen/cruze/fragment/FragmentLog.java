/*
 * Shows the stored log records in a list and lets the user clear them, switch between local and
 * gateway logs, and start or stop a live camera feed on the same screen. The host must be an
 * ActivityDashboard that also implements DeviceController. The fragment keeps that host under both
 * types and registers itself as the controller's bridge, live feed, feed generator and log
 * listener. The inflated layout sits inside a FrameLayout the fragment owns, so a configuration
 * change can swap in a freshly inflated layout without replacing the fragment. Records come from
 * LogInterface and are refilled in place whenever the controller reports new records for the
 * source on screen.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterLog;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.BridgeListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.interfaces.LiveFeedGenerator;
import com.evberen.cruze.interfaces.LiveFeedListener;
import com.evberen.cruze.interfaces.LogListener;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.utility.AlertBox;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.UserInterfaceSupport;

import java.util.ArrayList;
import java.util.List;

public class FragmentLog extends Fragment implements BridgeListener, LiveFeedListener,LiveFeedGenerator,LogListener {

    public static final String TAG = "ActivityDashboard";
    ImageButton liveFeed,clearLog;
    ToggleButton where;
    ImageView image;
    RelativeLayout rl;
    public ILyfDataSource dataSource;
    public DeviceController controller;
    public ActivityDashboard activityInstance;
    private ListView listView;
    /**
     * Backing list handed to AdapterLog; later refreshes clear and refill this same object instead
     * of assigning a new list, so the list given to the adapter is the one that changes.
     */
    private List<LogRecord> records = new ArrayList<>();
    private AdapterLog adp;
    /**
     * isVisible gates the remote gateway callbacks and is cleared in onDestroy; displayLocal picks
     * which record set LogInterface returns, true for the local set, and is flipped by the where
     * toggle.
     */
    boolean isVisible; int orientation; boolean displayLocal=true;
    FrameLayout frameLayout;

    /**
     * From API 23 the framework calls this overload, and the platform Fragment also forwards it to
     * onAttach(Activity); the SDK check in that overload keeps onAttachToContext to one run per
     * attach.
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
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAttachToContext(activity);
        }
    }

    /**
     * Casts the same host to both DeviceController and ActivityDashboard, so any other host
     * activity fails here with a ClassCastException.
     */
    protected void onAttachToContext(Context activity) {
        controller = (DeviceController)activity;
        dataSource = new ILyfDataSource(getActivity());
        activityInstance = (ActivityDashboard)activity;
        isVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_log, container, false);
        orientation = activityInstance.getConfiguration().orientation;

        initFragment(view, activityInstance.getConfiguration().orientation);

        frameLayout = new FrameLayout(getActivity());

        // In landscape while the feed generator control is 1, an empty hidden frame is returned.
        // initFragment has still run, so widgets and listeners exist even though the log layout is
        // not attached.
        if (activityInstance.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                activityInstance.feedLiveGeneraeControl == 1) {
            frameLayout.setVisibility(View.GONE);
            return  frameLayout;
        } else {
            isVisible = true;
            frameLayout.addView(view);
            return frameLayout;
        }
    }

    /**
     * Runs on first creation and again for each accepted orientation change, so every call reloads
     * records into a fresh list and builds a new adapter over it.
     */
    private void initFragment(View view, int orientation) {
        listView = (ListView)view.findViewById(R.id.list_log_record);
        controller.setBridgeListener(this);
        controller.setLiveFeedListener(this);
        controller.setLiveFeedGeneratorListener(this);
        controller.setLogListener(this);

        activityInstance.setVideoFrame(activityInstance.feedLiveGeneraeControl == 1 && activityInstance.preferences.showCaptureView(activityInstance));

        records = LogInterface.getRecordLogs(activityInstance, displayLocal);
        if (records == null)
            records = new ArrayList<>();

        clearLog = (ImageButton)view.findViewById(R.id.clear_log);
        image = (ImageView)view.findViewById(R.id.image);
        where = (ToggleButton)view.findViewById(R.id.btn_where);
        // The local/gateway toggle appears only with a non-static gateway, remote access enabled
        // and a live remote connection.
        if (!activityInstance.preferences.isGatewayModeStatic(activityInstance) && activityInstance.preferences.isRemoteAccessEnable(activityInstance) && activityInstance.isRemoteConnected) {
            where.setVisibility(View.VISIBLE);
        } else {
            where.setVisibility(View.GONE);
        }

        // Landscape layouts that have an image get a blurred background. Only the other branch
        // looks up the header layout, which is why liveFeedGeneratorControl null-checks rl.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null) {
            CommonUtils.blur(getActivity(), R.drawable.logs, image);
        } else {
            rl = (RelativeLayout) view.findViewById(R.id.relative_layout_for_header);
        }
        liveFeed = (ImageButton)view.findViewById(R.id.live_feed);
        UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);
        // Applies the current generator state here; records are already loaded above, so the clear
        // button's enabled state is correct.
        liveFeedGeneratorControl(activityInstance.feedLiveGeneraeControl);

        adp = new AdapterLog(getActivity(), R.layout.item_log, records);

        listView.setAdapter(adp);
        clearLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Confirming deletes the stored records, then empties the in-memory list and
                // notifies the adapter, so the list goes blank without a reload.
                AlertBox alert = new AlertBox(activityInstance, getString(R.string.log_delete_title), getString(R.string.log_delete_msg),
                        getString(R.string.delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dataSource.deleteLogRecords();
                        records.clear();
                        adp.notifyDataSetChanged();
                        dialog.cancel();
                    }
                }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.show();
            }
        });

        liveFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the shared live feed flag on the activity and sends 1 to start or 0 to
                // stop; stopping also restores the log picture as the image background.
                activityInstance.isFeedLive = !activityInstance.isFeedLive;
                if (activityInstance.isFeedLive) {
                    activityInstance.sendLiveFeedControlToNetwork(1);
                    liveFeed.setBackgroundResource(R.drawable.rule_stop);
                } else {
                    activityInstance.sendLiveFeedControlToNetwork(0);
                    liveFeed.setBackgroundResource(R.drawable.rule_start);
                    image.setBackgroundResource(R.drawable.logs);
                }
            }
        });

        where.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the source and redisplays what LogInterface already holds for it. When
                // showing the gateway set over a live remote connection, it also asks the activity
                // for gateway records; a later LogRecordsAvailable(false) reloads the list.
                displayLocal = !displayLocal;
                uploadNewLogRecordSet();
                if (!displayLocal && activityInstance.isRemoteConnected)
                    activityInstance.getGatewayLogRecords();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        int height = CommonUtils.getHeight(getActivity());
        int width = CommonUtils.getWidth(getActivity());

        // Rebuilds only when the reported orientation agrees with the real screen size. For
        // example, landscape with width 1920 and height 1080 is accepted, while a landscape report
        // that still has height greater than width is ignored.
        if (((Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) && (width > height)) ||
                ((Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) && (height > width))) {
            orientation = newConfig.orientation;
            // The wrapper is made visible again because onCreateView may have hidden it in
            // landscape live-feed mode.
            frameLayout.removeAllViews();
            frameLayout.setVisibility(View.VISIBLE);
            super.onConfigurationChanged(newConfig);

            LayoutInflater inflater = LayoutInflater.from(getActivity());

            ViewGroup container = (ViewGroup) getView();

            View view = inflater.inflate(R.layout.fragment_log, container, false);

            initFragment(view, newConfig.orientation);
            frameLayout.addView(view);
        }
    }

    @Override
    public void jpgImageAvailable(byte[] jpeg, int jpegOrientation) {
        UserInterfaceSupport.updateLiveFeedImage(jpeg, image, jpegOrientation);
    }

    @Override
    public void liveFeedGeneratorControl(int control) {
        // Shows the log image, header and clear button when generation is off (control 0) or when
        // the gateway is static with the capture view disabled; every other case hides them. The
        // clear button is enabled only while records exist.
        if (control == 0 || (activityInstance.preferences.isGatewayModeStatic(activityInstance) && !activityInstance.preferences.showCaptureView(activityInstance))) {
            image.setVisibility(View.VISIBLE);
            if (rl != null)
                rl.setVisibility(View.VISIBLE);
            clearLog.setVisibility(View.VISIBLE);
            if (records.size() > 0) {
                UserInterfaceSupport.setEnabledView(clearLog);
            } else {
                UserInterfaceSupport.setDisabledView(clearLog);
            }
        } else {
            image.setVisibility(View.GONE);
            if (rl != null) {
                rl.setVisibility(View.GONE);
            }
            clearLog.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.setBridgeListener(this);
        controller.setLiveFeedListener(this);
        controller.setLiveFeedGeneratorListener(this);
        controller.setLogListener(this);
        isVisible = true;
    }

    @Override
    public void onDestroy() {
        // Clears the flag so gateway callbacks stop touching views, then nulls the listeners so
        // the controller no longer refers to this fragment.
        isVisible = false;
        super.onDestroy();
        controller.setBridgeListener(null);
        controller.setLiveFeedListener(null);
        controller.setLiveFeedGeneratorListener(null);
        controller.setLogListener(null);
    }

    //BridgeListener
    @Override
    public void bridgeDisConnected() {
    }

    @Override
    public void bridgeConnected() {
    }

    @Override
    public void remoteGatewayStateUpdate() {
        // The live feed button shows only for a connected, non-static remote gateway; nothing
        // changes while the fragment is not visible.
        if (isVisible) {
            if (activityInstance.isRemoteConnected &&
                    !activityInstance.preferences.isGatewayModeStatic(activityInstance))
                liveFeed.setVisibility(View.VISIBLE);
            else
                liveFeed.setVisibility(View.GONE);
        }
    }

    @Override
    public void remoteStreamingGatewayAvailable(boolean isAvalable) {
        if (isVisible) {
            UserInterfaceSupport.setLiveFeedIcon(activityInstance, liveFeed);
        }
    }

    @Override
    public void remoteGatewayStateInfoUpdate(int uid, int level, List<String> bridges) {
    }

    @Override
    public void remoteGatewaySlideRunnerParamUpdate(int uid, Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams) {
    }

  //LogListener
    @Override
    public void LogRecordsAvailable(boolean isLocal) {
        // Ignores notices for the source not on screen, e.g. new gateway records while
        // displayLocal is true.
        if (isLocal == displayLocal)
            uploadNewLogRecordSet();
    }

    /**
     * A null result from LogInterface leaves the list empty. The clear button's enabled state is
     * refreshed only while the button is visible, because live feed mode hides it.
     */
    private void uploadNewLogRecordSet() {
        List<LogRecord> trecs = LogInterface.getRecordLogs(activityInstance, displayLocal);
        records.clear();
        if (trecs != null)
            records.addAll(trecs);
        adp.notifyDataSetChanged();
        if (clearLog.getVisibility() == View.VISIBLE) {
            if (records.size() > 0) {
                UserInterfaceSupport.setEnabledView(clearLog);
            } else {
                UserInterfaceSupport.setDisabledView(clearLog);
            }
        }
     }
}
