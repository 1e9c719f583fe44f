/*
 * Builds each row of a profile list as two buttons: a detail button showing the profile's picture
 * and name, and a selection button that marks the active profile. Rows reuse a holder kept in the
 * row view's tag, and both buttons get the row's Profile as their tag on every bind, so the
 * listeners shared by all rows know which profile was touched. The active profile id is read from,
 * and written to, either the device or index 1 of map when map has entries. A tap on the detail
 * button opens a detail fragment, and a long press deletes the profile after usage checks and a
 * confirmation dialog.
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
import com.evberen.cruze.fragment.FragmentProfileDetail;
import com.evberen.cruze.fragment.FragmentProfileList;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.Rule;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.RuleSupport;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AdapterProfileList extends ArrayAdapter<Profile>
{
    private Context context; 
    private int layoutResID;
    List<Profile> objects;
    FragmentProfileList fragment;
    Device device;
    /**
     * When non-null and non-empty, index 1 stands in for the device's profile id in both getView
     * and the selection listener; no other index is read here.
     */
    ArrayList<Integer> map;
    /**
     * Used by the detail listener to swap the detail fragment into content_frame.
     */
    FragmentManager mgr;
   
    public AdapterProfileList(Context context, int resource, List<Profile> objects, FragmentProfileList f, Device device, ArrayList<Integer> map, FragmentManager mgr)
    {
        super(context, resource, objects);
        
        this.context = context;
        layoutResID = resource;
        this.objects = objects;
        this.fragment = f;
        this.device = device;
        this.map = map;
        this.mgr = mgr;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View view = convertView;
        Profile dItem = this.objects.get(position);
        DrawerItemHolder drawerHolder;
        
        // Only a fresh inflate attaches listeners; a recycled view already carries them, since all
        // rows share the same three listener objects.
        if (view == null)
        {
            // The context must be an Activity, otherwise this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                
            drawerHolder = new DrawerItemHolder();
            view = inflater.inflate(layoutResID, parent, false);

            drawerHolder.detail = (Button)view.findViewById(R.id.button_profile_detail);
            drawerHolder.selection = (Button) view.findViewById(R.id.button_profile_selection);
            
            drawerHolder.detail.setOnClickListener(detailButtonClicked);
            drawerHolder.detail.setOnLongClickListener(detailButtonLongClicked);
            drawerHolder.selection.setOnClickListener(selectionButtonClicked);
            
            view.setTag(drawerHolder);
        }
        else
        {
            drawerHolder = (DrawerItemHolder) view.getTag();
        }
                
            // Tags are reset on every bind because a recycled view still holds the Profile of the
            // row it showed before.
            drawerHolder.detail.setTag(dItem);
            drawerHolder.selection.setTag(dItem);
            // White is restored each time because a recycled view may have shown the add entry,
            // which sets black text.
            drawerHolder.detail.setTextColor(Color.WHITE);
        if (drawerHolder.detail != null)
        {
            // A profile id of -1 marks the add entry: it gets the add_profile background, black
            // text and a hidden selection button.
            if (dItem.getProfileId() != -1 )
            {
                if ( (dItem.getImagePath() != null) && (!dItem.getImagePath().isEmpty())  )
                {
                    Uri uri = Uri.parse(dItem.getImagePath());
                    Bitmap bitmap = null;
                    try 
                    {
                        // If the image cannot be opened or read, or permission is refused, bitmap
                        // stays null and the unknown_profile drawable is shown instead.
                        bitmap = MediaStore.Images.Media.getBitmap( ((Activity) context).getContentResolver() , uri);
                        // Scaled to a fixed 300 by 150 pixels whatever the source aspect ratio.
                        bitmap = Bitmap.createScaledBitmap(bitmap, 300, 150, true);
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

                    if (bitmap != null)
                       drawerHolder.detail.setBackground( new BitmapDrawable(context.getResources(), bitmap) );
                    else
                       drawerHolder.detail.setBackgroundResource(R.drawable.unknown_profile);
                }
                else
                    drawerHolder.detail.setBackgroundResource(R.drawable.unknown_profile);
            }
            else
            {
                drawerHolder.detail.setBackgroundResource(R.drawable.add_profile);
                drawerHolder.detail.setTextColor(Color.BLACK);
            }
            
            drawerHolder.detail.setText(dItem.getProfileName());
        }
        
        if (drawerHolder.selection != null)
        {
            int s_profileId;
            // Without a map or with an empty map, the selected profile comes from the device.
            // Otherwise index 1 holds it, so the map must then have at least two entries.
            if ((map == null) || (map.size() == 0))
                s_profileId = device.getProfileID();
            else
                s_profileId = map.get(1);
            
            // GONE rather than INVISIBLE, so the add entry leaves no empty space where the button
            // would be.
            if (dItem.getProfileId() == -1)
                drawerHolder.selection.setVisibility(View.GONE);
            else
                drawerHolder.selection.setVisibility(View.VISIBLE);
            
            // For example, with map holding [4, 7], only the row whose profile id is 7 gets
            // profile_set_action; every other row gets profile_set.
            if (s_profileId == dItem.getProfileId())
                drawerHolder.selection.setBackgroundResource(R.drawable.profile_set_action);
            else
                drawerHolder.selection.setBackgroundResource(R.drawable.profile_set);
        }
        
        return view;
    }
    
        private class DrawerItemHolder
        {
            Button detail, selection;
        }
        
        /**
         * Opens FragmentProfileDetail for the tapped row, passing the device hash and the row's
         * profile id; the add entry passes -1.
         */
        private View.OnClickListener detailButtonClicked = new View.OnClickListener() 
        {  
            @Override 
            public void onClick(View v) 
            {
                Fragment fragment = new FragmentProfileDetail();
                Bundle bundle = new Bundle();
                bundle.putInt("deviceHash", device.getDeviceHash() );
                bundle.putInt("profileId", ((Profile)v.getTag()).getProfileId() );
                fragment.setArguments(bundle);	
                
                FragmentTransaction ft = mgr.beginTransaction();
                // Adding to the back stack lets the back key return to this list instead of
                // leaving the screen.
                ft.addToBackStack(null);
                ft.replace(R.id.content_frame, fragment).commit();
            }
        };
      
        /**
         * Deletion is refused if any stored device uses the profile or if any rule returned by
         * RuleSupport for this device contains it; a refusal writes an error log record with the
         * profile-in-use strings instead of asking.
         */
        private View.OnLongClickListener detailButtonLongClicked = new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v) 
            {
                Profile profile = (((Profile)v.getTag()));
                // The add entry cannot be deleted; returning true still consumes the press.
                if (profile.getProfileId() == -1)
                    return true;
                List<Device> ds_devices = fragment.dataSource.getAllDevices();
                boolean canDelete = true;
                for (Device d : ds_devices)
                {
                    if (d.getProfileID() == profile.getProfileId())
                    {
                        canDelete = false;
                        break;
                    }
                }
                
                if (canDelete)
                {
                    // Checked only when no device uses the profile, so the rule query is skipped
                    // once deletion is already refused.
                    List<Rule> rules = 
                            RuleSupport.getRulesMatchingComponents(fragment.dataSource, device);
                    
                    for (Rule rule : rules)
                    {
                        if (RuleSupport.isProfileInRule(fragment.dataSource, rule, profile.getProfileId()))
                        {
                            canDelete = false;
                            break;
                        }
                    }
                }
                
                if (canDelete)
                    showDeleteConfirmationDialog(profile);
                else
                    LogInterface.createLogRecord(((Activity) context), 
                            "User", 
                            Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(), 
                            context.getString(R.string.iLyfErrorSubjectProfileInUseString), 
                            context.getString(R.string.iLyfErrorMessageProfileInUseString), 
                            true, false);
                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        };
        
        /**
         * Writes the tapped profile id to the same place getView reads it from; the device is
         * saved to the data source only when map is unused.
         */
        private View.OnClickListener selectionButtonClicked = new View.OnClickListener() 
        {  
            @Override 
            public void onClick(View v) 
            {
                Profile profile = (Profile)v.getTag();
                if ((map == null) || (map.size() == 0))
                {
                    device.setProfileID(profile.getProfileId());
                    (fragment.dataSource).saveOrUpdate(device);
                }
                else
                    map.set(1, profile.getProfileId());
                
                // Redraws every row so the highlight moves from the old selection to the new one.
                notifyDataSetChanged();
                
            }
        };
       
         /**
          * "yes" removes the profile, its components and its component settings from the data
          * source, then drops it from the list; "No" closes the dialog without changes.
          */
         public void showDeleteConfirmationDialog(final Profile profile)
         {
             AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
             alertDialogBuilder.setMessage("Delete " + profile.getProfileName() + " ?");
             alertDialogBuilder.setPositiveButton("yes", new DialogInterface.OnClickListener() 
             {
                 @Override
                 public void onClick(DialogInterface arg0, int which) 
                 {
                     fragment.dataSource.deleteProfileById(profile.getProfileId());
                     fragment.dataSource.deleteProfileComponentByProfileId(profile.getProfileId());
                     fragment.dataSource.deleteProfileComponentSettingsByProfileId(profile.getProfileId());
                     // Removing from objects, the list getView reads, and then notifying keeps the
                     // visible rows in step with the deleted data.
                     objects.remove(profile);
                     notifyDataSetChanged();
                 }
             });
     
             alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() 
             {
                 @Override
                 public void onClick(DialogInterface dialog, int which) 
                 {
                 }
              });
             
             AlertDialog alertDialog = alertDialogBuilder.create();
             alertDialog.show();
         }
}
