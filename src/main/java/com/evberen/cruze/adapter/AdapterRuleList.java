/*
 * Shows a list of Rule objects as rows with two buttons each: a detail button that shows the
 * rule's image and name, and a selection button that marks which rule the bound Device currently
 * uses. An entry whose rule id is -1 is drawn as an add tile and has no selection button. Tapping
 * the detail button opens FragmentSimpleRuleDetail for the rule and device. Tapping selection
 * assigns the rule to the device, saves it through the fragment's dataSource and redraws the list.
 * A long press deletes the rule after confirmation, but only when no device from the data source
 * uses it; the rule's trigger event and both of its activity chains are deleted with it.
 */
package com.evberen.cruze.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.evberen.cruze.R;
import com.evberen.cruze.fragment.FragmentRuleList;
import com.evberen.cruze.fragment.FragmentSimpleRuleDetail;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.model.iLyfActivity;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class AdapterRuleList extends ArrayAdapter<Rule> {

    private Context context;
    private int layoutResID;
    /**
     * Same list that is handed to ArrayAdapter, so removing an entry here after a deletion also
     * removes it from the rows the adapter shows.
     */
    List<Rule> objects;
    /**
     * Provides the dataSource used for saving and deleting, and the Activity that hosts the
     * confirmation dialog.
     */
    FragmentRuleList fragment;
    /**
     * Its rule id decides which row shows the active selection icon, and the selection button
     * changes it.
     */
    Device device;
    FragmentManager mgr;

    public AdapterRuleList(Context context, int layoutResourceID, List<Rule> list, FragmentRuleList f,Device device, FragmentManager fm) {
        super(context, layoutResourceID, list);
        this.context = context;
        layoutResID = layoutResourceID;
        this.objects = list;
        fragment = f;
        this.device = device;
        mgr = fm;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        DrawerItemHolder drawerHolder;
        Rule dItem = this.objects.get(position);

        // Listeners are attached only when a row is inflated. They are shared by all rows and find
        // their Rule through the view tags set below, so a recycled row needs no new listeners.
        if (view == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(layoutResID, parent, false);
            drawerHolder.detail = (Button) view.findViewById(R.id.button_rule_detail);
            drawerHolder.selection = (Button) view
                    .findViewById(R.id.button_rule_selection);

            drawerHolder.detail.setOnClickListener(detailButtonClicked);
            drawerHolder.detail.setOnLongClickListener(detailButtonLongClicked);
            drawerHolder.selection.setOnClickListener(selectionButtonClicked);
            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();
        }

        // Updated on every bind so a click on a recycled row acts on the rule now shown, not on
        // the one the row was first created for.
        drawerHolder.detail.setTag(dItem);
        drawerHolder.selection.setTag(dItem);
        // Reset on every bind because the add tile switches the text to black, and a recycled row
        // would otherwise keep that color.
        drawerHolder.detail.setTextColor(Color.WHITE);

        if (drawerHolder.detail != null) {

            // ruleID != -1 means that this is a real rule, not just an 'add new' object
            if (dItem.getRuleId() != -1) {
                if (dItem.getImagePath() != null && !dItem.getImagePath().isEmpty()) {
                    Uri originalImageUri = Uri.parse(dItem.getImagePath());
                    Bitmap originalImageBitmap = null;
                    try {
                        // The image is decoded from its stored URI and scaled to 300x150 on every
                        // bind. A missing file, an I/O error or a denied permission leaves the
                        // bitmap null, and the row falls back to unknown_profile.
                        originalImageBitmap =
                                MediaStore.Images.Media.getBitmap(((Activity)context).getContentResolver(), originalImageUri);

                        originalImageBitmap = Bitmap.createScaledBitmap(originalImageBitmap, 300 , 150, true);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    if (null != originalImageBitmap) {
                        drawerHolder.detail.setBackground(new BitmapDrawable(context.getResources(), originalImageBitmap));
                    }
                    else {
                        drawerHolder.detail.setBackgroundResource(R.drawable.unknown_profile);
                    }
                }
                else{
                    drawerHolder.detail.setBackgroundResource(R.drawable.unknown_profile);
                }
            }
            //ruleID == -1 bacause for last element - we need to show "add new button"
            else {
                drawerHolder.detail.setBackgroundResource(R.drawable.add_profile);
                drawerHolder.detail.setTextColor(Color.BLACK);

            }
            drawerHolder.detail.setText(dItem.getRuleName());
        }

        if (drawerHolder.selection != null) {
            if (dItem.getRuleId() == -1) {
                // The add tile has no rule to activate, so its selection button is removed from
                // the layout.
                drawerHolder.selection.setVisibility(View.GONE);
            } else {
                drawerHolder.selection.setVisibility(View.VISIBLE);

                // check which is active:
                if(device.getRuleID() == dItem.getRuleId()){
                    drawerHolder.selection.setBackgroundResource(R.drawable.profile_set_action);
                }
                else
                    drawerHolder.selection.setBackgroundResource(R.drawable.profile_set);
            }
        }

        return view;
    }

    private View.OnLongClickListener detailButtonLongClicked = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            // chcemy znaleźć reguły ktore jest obecnie usuwana:
            Rule rule = (Rule) v.getTag();
            // The add tile is not a stored rule, so there is nothing to delete.
            if (rule.getRuleId() == -1) {
                return true;
            }

            // sprawdzamy czy istnieje device który ma ustawioną aktualnie usuwana regułe (jeśli tak - nie można jej usunac)
            List<Device> ds_devices = fragment.dataSource.getAllDevices();
            boolean canDelete = true;

            for(Device d:ds_devices){
                if(d.getRuleID()==rule.getRuleId()){
                    canDelete = false;
                    break;
                }
            }

            if(canDelete == true){

                showDeleteConfirmationDialog(rule);
            }
            else{
                // show information that rule is used an cant be deleted
                LogInterface.createLogRecord(
                        ((Activity)context),"User",
                        Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),
                        context.getString(R.string.iLyfErrorSubjectRuleInUseString),
                        context.getString(R.string.iLyfErrorMessageRuleInUseString),true,false);

            }

            return true;
        }
    };

    private View.OnClickListener detailButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The add tile also comes through here and passes ruleId -1. The back stack entry lets
            // the back key return to this list.
            Fragment fragment = new FragmentSimpleRuleDetail();

            Bundle bundle = new Bundle();
            bundle.putInt("deviceHash", device.getDeviceHash());

            Rule rule = (Rule) v.getTag();
            bundle.putInt("ruleId", rule.getRuleId());
            fragment.setArguments(bundle);

            FragmentTransaction ft = mgr.beginTransaction();
            ft.addToBackStack(null);

            ft.replace(R.id.content_frame, fragment).commit();
        }
    };

    private View.OnClickListener selectionButtonClicked = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            Rule rule = (Rule) v.getTag();
            int id = rule.getRuleId();
            // The new choice is saved before the redraw, so getView compares rows against the
            // stored rule id and moves the active icon to this row.
            device.setRuleID(id);
            fragment.dataSource.saveOrUpdate(device);

            notifyDataSetChanged();
        }
    };

    /**
     * Deletes the rule and the trigger event, then walks each activity chain from its head, and
     * only then updates the list in memory.
     */
    public void showDeleteConfirmationDialog(final Rule rule) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());

        // set dialog message
        alertDialogBuilder.setMessage("Delete " + rule.getRuleName() + " ?");
        alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                fragment.dataSource.deleteRuleByRuleId(rule.getRuleId());
                fragment.dataSource.deleteTriggerEventByTriggerId(rule.getTriggerId());

                // delete main scenarios:
                int possibleNextActivityId = rule.getHeadActivityId(true);
                // Each activity is read before it is deleted, so its next id is still available
                // once its record is gone. For the chain 5 → 7 → -1, activity 5 is deleted, then
                // 7, and the loop stops at -1.
                while(possibleNextActivityId != -1){

                    iLyfActivity tempActivity = fragment.dataSource.getActivityByActivityId(possibleNextActivityId);
                    fragment.dataSource.deleteActivityByActivityId(possibleNextActivityId);
                    possibleNextActivityId = tempActivity.getNextActivityId();
                }

                // delete auxiliary scenarios:
                possibleNextActivityId = rule.getHeadActivityId(false);
                // Same walk for the chain returned by getHeadActivityId(false).
                while(possibleNextActivityId != -1){

                    iLyfActivity tempActivity = fragment.dataSource.getActivityByActivityId(possibleNextActivityId);
                    fragment.dataSource.deleteActivityByActivityId(possibleNextActivityId);
                    possibleNextActivityId = tempActivity.getNextActivityId();
                }


                // remove rule from the list:
                objects.remove(rule);

                // refresh of the view:
                notifyDataSetChanged();
            }
        });
        alertDialogBuilder
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // nothing to do, the dialog closes by itself
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Caches a row's two buttons so recycled rows skip findViewById.
     */
    private class DrawerItemHolder {

        Button detail , selection;

    }
}
