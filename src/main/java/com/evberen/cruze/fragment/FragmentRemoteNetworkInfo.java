/*
 * Shows the remote gateways in a list backed by remoteGateways, which the adapter shares. The
 * fragment registers as the controller's bridge and camera listener on attach, view creation,
 * configuration change and resume. It requests gateway info when a remote connection is up.
 * remoteGatewayStateInfoUpdate adds or updates entries by uid, and a state update with no
 * connection clears the list. Activity results, images and slide runner parameters are passed to
 * the adapter.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterRemoteGatewayInfo;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.interfaces.BridgeListener;
import com.evberen.cruze.interfaces.CameraListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.utility.Preferences;

import java.util.ArrayList;
import java.util.List;

public class FragmentRemoteNetworkInfo extends Fragment implements BridgeListener, CameraListener {

    public static final String TAG = "ActivityDashboard";
    /**
     * The same list instance is given to the adapter, so adding, updating or clearing entries
     * followed by notifyDataSetChanged is enough to refresh the rows.
     */
    List<RemoteGatewayInfo> remoteGateways = new ArrayList<RemoteGatewayInfo>();
    public DeviceController controller;
    public ILyfDataSource dataSource;
    FrameLayout frameLayout;
    public ActivityDashboard activityInstance;
    private ListView listView;
    ImageView image;
    private AdapterRemoteGatewayInfo adp;
    /**
     * Gates the gateway callbacks; set true on attach, view creation and resume, and false only in
     * onDestroy.
     */
    private boolean isVisible;
    int orientation;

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

    protected void onAttachToContext(Context activity) {
        controller = (DeviceController) activity;
        dataSource = new ILyfDataSource(getActivity());
        controller.setBridgeListener(this);
        controller.setCameraListener(this);
        activityInstance = (ActivityDashboard) activity;
        isVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gateway, container, false);
        isVisible = true;
        orientation = activityInstance.getConfiguration().orientation;
        initFragment(view, orientation, false);
        frameLayout = new FrameLayout(getActivity());
        // In landscape with feed live control set to 1, an empty hidden frame is returned.
        // initFragment has already run, so listeners are registered and gateway info may still be
        // requested.
        if (activityInstance.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
                activityInstance.feedLiveGeneraeControl == 1) {
            frameLayout.setVisibility(View.GONE);
            return frameLayout;  // Do not show
        }
        //make sure you add view to empty frame layout ie., no need to cast it to ViewGroup
        frameLayout.addView(view);
        view.setVisibility(View.VISIBLE);
        return frameLayout;
    }

    /**
     * Recreates the adapter over the same list. When isConfigurationChanged is true, the gateway
     * request is skipped and the entries already collected are kept.
     */
    private void initFragment(View view, int orientation, boolean isConfigurationChanged) {
        controller.setBridgeListener(this);
        controller.setCameraListener(this);

        // the capture frame is shown only for live feed control when the capture view is enabled
        boolean isVideoFrameVisible = activityInstance.feedLiveGeneraeControl == 1
                && activityInstance.preferences.showCaptureView(activityInstance);
        activityInstance.setVideoFrame(isVideoFrameVisible);

        listView = (ListView) view.findViewById(R.id.list_gateways);
        image = (ImageView) view.findViewById(R.id.image);
        if (!isConfigurationChanged) {
            if (activityInstance.isRemoteConnected) {
                controller.getGatewayInfo();
            }
        }
        adp = new AdapterRemoteGatewayInfo(getActivity(), R.layout.item_gateway_detail, remoteGateways,
                this, getFragmentManager());
        listView.setAdapter(adp);
    }

    /**
     * Makes the wrapper visible again, since it may have been hidden in onCreateView, then swaps
     * in a freshly inflated layout. getView() is the wrapper, so initFragment finds the new
     * child's views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //make sure to empty the framelayout which is holding the old view
        frameLayout.removeAllViews();
        frameLayout.setVisibility(View.VISIBLE);
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View container = getView();
        //now inflate the view based on the orientation
        frameLayout.addView(inflater.inflate(R.layout.fragment_gateway, (ViewGroup) container,
                false));
        orientation = newConfig.orientation;
        initFragment(container, orientation, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;
        controller.setBridgeListener(this);
        controller.setCameraListener(this);
    }

    /**
     * isVisible is cleared first so late callbacks are ignored. The adapter's own onDestroy runs
     * before its reference is dropped.
     */
    @Override
    public void onDestroy() {
        isVisible = false;
        controller.setBridgeListener(null);
        controller.setCameraListener(null);
        controller = null;
        activityInstance = null;
        dataSource = null;
        listView = null;
        adp.onDestroy();
        adp = null;
        frameLayout = null;
        image = null;
        remoteGateways = null;
        super.onDestroy();
    }

    /**
     * One row of the list; uid identifies the gateway, and name is taken from the last entry of
     * the bridges list reported for it.
     */
    public class RemoteGatewayInfo {
        public String name;
        public int level;
        public int uid;
        public List<String> bridges;
    }

    /**
     * A connected state triggers a new request whose answer arrives through
     * remoteGatewayStateInfoUpdate; otherwise the list is emptied at once.
     */
    @Override
    public void remoteGatewayStateUpdate() {
        if (isVisible) {
            if (activityInstance.isRemoteConnected) {
                controller.getGatewayInfo();
            } else {
                remoteGateways.clear();
            }
            adp.notifyDataSetChanged();
        }
    }

    @Override
    public void remoteGatewayStateInfoUpdate(int uid, int level, List<String> bridges) {
        if (isVisible) {
            RemoteGatewayInfo gateway = new RemoteGatewayInfo();
            gateway.uid = uid;
            gateway.level = level;
            if (bridges.size() > 0) {
                gateway.name = bridges.get(bridges.size() - 1);
                bridges.remove(bridges.size() - 1);
            }
            gateway.bridges = bridges;
            boolean found = false;
            for (RemoteGatewayInfo g : remoteGateways) {
                if (g.uid == gateway.uid) {
                    g.name = gateway.name;
                    g.level = gateway.level;
                    g.bridges = gateway.bridges;
                    found = true;
                    break;
                }
            }
            if (!found) {
                remoteGateways.add(gateway);
            }
            adp.notifyDataSetChanged();
        }
    }

    @Override
    public void bridgeConnected() {

    }

    @Override
    public void bridgeDisConnected() {

    }

    /**
     * Passed straight to the adapter without the isVisible check.
     */
    @Override
    public void remoteGatewaySlideRunnerParamUpdate(int uid, Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams) {
        adp.updateGatewayParams(uid, gatewaySlideRunnerParams);
    }

    /**
     * The adapter handles the activity results for its own rows.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        adp.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void setImageBitmap(Bitmap bitmap, Uri imageUri) {
        adp.onImageRecieved(bitmap, imageUri);
    }
}
