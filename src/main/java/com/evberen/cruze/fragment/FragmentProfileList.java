/*
 * Lists the saved profiles that fit one device. It loads the device named by the "deviceHash"
 * argument and takes the stored profiles of its device type. It keeps only those whose components
 * match the device's components one for one by number and component type, then appends a "Tap to
 * Add" entry. The list, the "activityProfileMap" argument and the fragment manager go to
 * AdapterProfileList.
 */
package com.evberen.cruze.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evberen.cruze.R;
import com.evberen.cruze.adapter.AdapterProfileList;
import com.evberen.cruze.adapter.AdapterUserList;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.Profile;
import com.evberen.cruze.model.ProfileComponent;

import java.util.ArrayList;
import java.util.List;

public class FragmentProfileList extends Fragment {
    Device device;
    public ILyfDataSource dataSource;
    AdapterUserList adp;
    /**
     * A field, so it lives across onCreateView calls; it is cleared before refilling and set to
     * null in onDestroy.
     */
    List<Profile> profiles = new ArrayList<Profile>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile_list, container, false);
        dataSource = new ILyfDataSource(getActivity());
        ListView listView = (ListView) view.findViewById(R.id.list_profile);
        // Stays null when no arguments were passed and is handed to the adapter as is.
        ArrayList<Integer> activityProfileIdMap = null;
        Bundle bundle = getArguments();
        if (bundle != null) {
            int deviceHash = bundle.getInt("deviceHash");
            activityProfileIdMap = bundle.getIntegerArrayList("activityProfileMap");
            device = dataSource.getDeviceByUUIdHash(deviceHash);
            List<Profile> ds_profiles = dataSource.getProfilesByDeviceType(device.getDeviceType());
            List<Component> components = dataSource.getComponentsByDeviceId(deviceHash);
            // Clearing first keeps a recreated view from listing the same profiles twice.
            profiles.clear();
            //verify the set of components, number and device type map exactly with what is vailable in the database
            for (Profile p : ds_profiles) {
                List<ProfileComponent> pcl = dataSource.getProfileComponentsByProfileId(p.getProfileId());
                // Counts must be equal first. match_left then counts down once for each profile
                // component that finds a device component with the same number and type. A
                // component with no match breaks out early, so the profile is skipped; for
                // example, with three components and the second mismatched, the loop stops at
                // match_left 2.
                if (components.size() == pcl.size()) {
                    int match_left = components.size();
                    for (ProfileComponent pc : pcl) {
                        Boolean type_match = false;
                        for (Component c : components) {
                            if (pc.getNumber() == c.getNumber() && pc.getComponentType() == c.getComponentType()) {
                                type_match = true;
                                break;
                            }
                        }
                        if (type_match != true)
                            break;  // It did not match, so just break from here
                        match_left--;
                    }
                    if (match_left == 0)  // All components matched lets add to profile vector
                        profiles.add(p);
                }
            }
        }
        // Without arguments device stays null, and the bare layout is returned with no adapter.
        if (device == null)
            return view;
        // The trailing entry uses id -1, the value FragmentProfileDetail reads as a request to
        // create a new profile.
        Profile p = new Profile();
        p.setProfileId(-1);
        p.setDeviceType(device.getDeviceType());
        p.setProfileName("Tap to Add");
        profiles.add(p);
        AdapterProfileList adp = new AdapterProfileList(getActivity(), R.layout.item_profile_list, profiles, this,
                device, activityProfileIdMap, getFragmentManager());
        listView.setAdapter(adp);
        adp.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        profiles = null;
    }
}
