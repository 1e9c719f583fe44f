/*
 * Shows one row per remote gateway: its name with a level tag, an icon that depends on whether it
 * has bridges, and two buttons. The reset button opens a three-choice dialog that calls
 * resetNetwork on the fragment's activity with the gateway's uid. The slide-runner button creates
 * a SlideRunnerSettingsUpdate screen for that gateway and asks the activity for its parameters.
 * The adapter keeps only the last screen it created and passes later parameter updates, activity
 * results, received images and destroy calls on to it.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.fragment.FragmentRemoteNetworkInfo;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.SlideRunnerSettingsUpdate;

import java.util.List;

public class AdapterRemoteGatewayInfo extends ArrayAdapter<FragmentRemoteNetworkInfo.RemoteGatewayInfo> {

    private Context context;
    private int layoutResID;
    private List<FragmentRemoteNetworkInfo.RemoteGatewayInfo> gateways;
    private FragmentRemoteNetworkInfo fragment;
    /**
     * Holds the screen from the latest slide-runner tap; until a tap happens it is null, and only
     * onDestroy checks for null.
     */
    SlideRunnerSettingsUpdate slideRunnerPramsScreen;
    FragmentManager mgr;

    /**
     * Holds the gateway item as well as the views, so click listeners can find the gateway from
     * the button's tag.
     */
    public static class ViewHolder {

        TextView name;
        ImageView gatewayState;
        ImageButton serviceResetButton;
        int uid;
        TextView bridgeNames;
        ImageView bridgeStatus;
        FragmentRemoteNetworkInfo.RemoteGatewayInfo gatewayInfo;
        ImageButton slideRunnerParamShowButton;
    }

    /**
     * Every getView call overwrites this shared field, so the click listeners take the holder from
     * the clicked button's tag instead.
     */
    ViewHolder viewHolder;

    public AdapterRemoteGatewayInfo(Context context, int resource, List<FragmentRemoteNetworkInfo.RemoteGatewayInfo> objects, FragmentRemoteNetworkInfo instance, FragmentManager fragmentMgr) {
        super(context, resource, objects);
        this.context = context;
        this.layoutResID = resource;
        this.gateways = objects;
        this.fragment = instance;
        mgr = fragmentMgr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        FragmentRemoteNetworkInfo.RemoteGatewayInfo dItem = gateways.get(position);

        // Views are inflated only for new rows; a recycled row reuses the holder stored in its
        // tag.
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            viewHolder = new ViewHolder();

            view = inflater.inflate(layoutResID, parent, false);
            viewHolder.name = (TextView) view.findViewById(R.id.txt_gateway_name);
            viewHolder.gatewayState = (ImageView) view.findViewById(R.id.image_gateway_status);
            viewHolder.serviceResetButton = (ImageButton) view.findViewById(R.id.btn_reset_service);
            viewHolder.bridgeNames = (TextView) view.findViewById(R.id.txt_bridge_name);
            viewHolder.bridgeStatus = (ImageView) view.findViewById(R.id.image_bridge_status);
            viewHolder.slideRunnerParamShowButton = (ImageButton) view.findViewById(R.id.btn_slide_runner_params);

            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // The tags and gatewayInfo are reset on every bind, so a recycled row's buttons act on the
        // gateway it now shows.
        viewHolder.serviceResetButton.setTag(viewHolder);

        viewHolder.slideRunnerParamShowButton.setTag(viewHolder);

        viewHolder.gatewayInfo = dItem;

        // A null or empty bridge list, or an empty first bridge name, shows the remote icon and
        // hides the bridge views.
        if (dItem.bridges == null || dItem.bridges.size() <= 0 || dItem.bridges.get(0).length() <= 0) {
            viewHolder.gatewayState.setImageResource(R.drawable.connected_mode_remote);
            viewHolder.bridgeNames.setVisibility(View.GONE);
            viewHolder.bridgeStatus.setVisibility(View.GONE);
        } else {
            viewHolder.gatewayState.setImageResource(R.drawable.connected_mode_gateway);
            viewHolder.bridgeNames.setVisibility(View.VISIBLE);
            viewHolder.bridgeStatus.setVisibility(View.VISIBLE);
            String disp_bridge_name = dItem.bridges.get(0);
            // For bridges ["A", "B"] the row shows "A...".
            if(dItem.bridges.size() > 1){
                disp_bridge_name += "...";
            }
            viewHolder.bridgeNames.setText(disp_bridge_name);
        }

        // A level of 0 shows "Name [X]"; a level of 75 shows "Name [75%]".
        if (dItem.level == 0) {
            viewHolder.name.setText(dItem.name + " [X]");
        } else {
            viewHolder.name.setText(dItem.name + " [" + dItem.level + "%]");
        }

        viewHolder.serviceResetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder is read from the tag when the button is clicked, so the dialog acts
                // on the gateway shown at that time.
                final ViewHolder viewHolder = (ViewHolder) v.getTag();
                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.activityInstance);
                builder.setTitle("Velora Gateway Reset");
                builder.setMessage("Please make a selection by tapping on the buttons");
                builder.setPositiveButton("Gateway's Local Network Reset",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Mode 1: reset only the gateway's local network
                                fragment.activityInstance.resetNetwork(BleService.MSG_RESET_TYPE_LOCAL, viewHolder.gatewayInfo.uid);
                                dialog.cancel();
                            }
                        }

                );
                builder.setNegativeButton("Gateway Reset",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Mode 8: full gateway reset
                                fragment.activityInstance.resetNetwork(BleService.MSG_RESET_TYPE_SERVICE, viewHolder.gatewayInfo.uid);
                                dialog.cancel();
                            }
                        }
                );
                builder.setNeutralButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }
                );
                AlertDialog diag = builder.create();
                diag.show();
            }
        });

        viewHolder.slideRunnerParamShowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                int gatewayUid = viewHolder.gatewayInfo.uid;
                // This replaces any earlier screen, so only the most recently opened one receives
                // the calls passed on below.
                slideRunnerPramsScreen = new SlideRunnerSettingsUpdate(fragment.activityInstance, gatewayUid);
                fragment.activityInstance.getRemoteGatewaySlideRunnerParams(gatewayUid);
            }
        });

        return view;
    }

    /**
     * This needs a slide-runner tap first; otherwise slideRunnerPramsScreen is null.
     */
    public void updateGatewayParams(int gatewayUID, Preferences.GatewaySlideRunnerParams params) {
        slideRunnerPramsScreen.updateGatewayParamsInView(gatewayUID, params);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        slideRunnerPramsScreen.onActivityResult(requestCode, resultCode, data);
    }

    public void onImageRecieved(Bitmap bitmap, Uri thumbnailUri) {
        slideRunnerPramsScreen.onImageRecieved(bitmap, thumbnailUri);
    }

    public void onDestroy() {
        if (slideRunnerPramsScreen != null) {
            slideRunnerPramsScreen.onDestroy();
        }
    }
}
