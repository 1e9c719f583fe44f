/*
 * Shows a checkbox list of users for a device's access list, allowing at most eight selections.
 * initFragment reads the saved list ("accessList") and the device's list ("orgAccessList") from
 * the arguments. It loads users from the local database and adds an "Unknown" entry for each
 * device id with no matching user. The adapter shares the working accessList that checkBoxClicked
 * edits, and the Select button copies that working list into savedAccessList.
 * onConfigurationChanged swaps the layout inside the wrapping FrameLayout and runs initFragment
 * again.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterUserList;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.User;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.widget.NestedListView;

import java.util.ArrayList;
import java.util.List;

public class FragmentUserListDeviceSetting extends Fragment {

    /**
     * Database users followed by "Unknown" placeholders; cleared and refilled on every
     * initFragment run.
     */
    List<User> users = new ArrayList<>();
    /**
     * Working selection edited by checkBoxClicked; it only reaches savedAccessList when Select is
     * pressed.
     */
    List<Integer> accessList;
    List<Integer> savedAccessList;
    /**
     * Ids taken from the "orgAccessList" argument, used to find ids with no known user.
     */
    List<Integer> devAccessList;
    NestedListView listView;

    AdapterUserList adp;
    public ActivityDashboard activityInstance;
    FrameLayout frameLayout;
    Button select;

    /**
     * On API 23 and above, super.onAttach(Context) also runs onAttach(Activity), so the version
     * check there keeps onAttachToContext to a single call.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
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
     * Deprecation safe onAttach(Context context)
     */
    protected void onAttachToContext(Context context) {
        // Throws ClassCastException if the host is not an ActivityDashboard; onCreateView needs
        // this reference for the current orientation.
        activityInstance = (ActivityDashboard) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);
        // Needs arguments containing "orgAccessList"; if it is null, copying it in initFragment
        // throws.
        initFragment(view, activityInstance.getConfiguration().orientation);

        // The wrapper stays as the fragment's root, so onConfigurationChanged can replace its
        // content without replacing the fragment's view.
        frameLayout = new FrameLayout(getActivity());
        frameLayout.addView(view);
        return frameLayout;
    }

    private void initFragment(View view, int orientation){

        savedAccessList=getArguments().getIntegerArrayList("accessList");
        devAccessList=getArguments().getIntegerArrayList("orgAccessList");

        // When no saved list exists, an empty one is created and put back into the arguments, so
        // later commits change that stored list in place.
        if(savedAccessList==null) {
            savedAccessList = new ArrayList<>();
            getArguments().putIntegerArrayList("accessList", (ArrayList<Integer>) savedAccessList);
        }
        // A copy, so checkbox edits leave the saved list unchanged until Select is pressed.
        accessList = new ArrayList<>(savedAccessList);

        select=(Button) view.findViewById(R.id.btn_select);
        ImageView image = (ImageView) view.findViewById(R.id.image);

        if (orientation == Configuration.ORIENTATION_LANDSCAPE && image != null)
            CommonUtils.blur(getActivity(), R.drawable.user, image);
        // Select starts grey and unclickable; only checkBoxClicked enables it.
        select.setClickable(false);
        select.setTextColor(Color.GRAY);
        select.setVisibility(View.VISIBLE);

        ILyfDataSource db = new ILyfDataSource(getActivity());
        users.clear();
        users.addAll(db.getAllUsers());

        // Starts from all device ids and drops each one that has a user. Example: device ids
        // [3,5,9] and users 3 and 9 leave [5], which gives one "Unknown" row with id 5.
        // remove(Integer) removes by value, not by index, and only one occurrence at a time.
        ArrayList<Integer> array=new ArrayList<>(devAccessList);

        // keep only ids that have no known user
        for(User u:users)
            if(array.contains(u.getiLyfUserID()))
                array.remove(Integer.valueOf(u.getiLyfUserID()));

        for(Integer i:array) {
            User user = new User();
            user.setiLyfUserID(i);
            user.setUserName("Unknown");
            users.add(user);
        }

        listView = (NestedListView) view.findViewById(R.id.list_user);
        // The adapter gets this fragment and the same accessList object, so checkbox changes show
        // after notifyDataSetChanged.
        adp = new AdapterUserList(getActivity(),
                this, R.layout.item_user_list_with_checkbox, users, accessList);
        listView.setAdapter(adp);

        listView .setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Commits in place, by clearing and refilling the saved list rather than replacing
                // it, then greys Select until the next change.
                savedAccessList.clear();
                for (Integer i : accessList)
                    savedAccessList.add(i);

                select.setClickable(false);
                select.setTextColor(Color.GRAY);
            }
        });
        select.setClickable(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds the layout and the list for the new orientation. initFragment resets accessList
        // from savedAccessList, so selections that were not committed are dropped.
        frameLayout.removeAllViews();
        super.onConfigurationChanged(newConfig);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = getView();
        View v = inflater.inflate(R.layout.fragment_user_list, (ViewGroup) view, false);
        frameLayout.addView(v);
        initFragment(view,newConfig.orientation);
    }

    /**
     * Toggles one id. It is removed if present, and added only while fewer than eight are
     * selected. At eight, a new id is ignored and Select keeps its state. obj must be an Integer.
     */
    public void checkBoxClicked(Object obj, boolean clicked){
        boolean enable=false;
        if(accessList.contains((Integer) obj)) {
            accessList.remove((Integer) obj);
            enable=true;
        }
        else if(accessList.size()<8){
            accessList.add((Integer) obj);
            enable=true;
        }

        if(enable) {
            select.setClickable(true);
            select.setTextColor(Color.BLUE);
        }

        // Redraws the rows even when nothing changed, so a rejected ninth tick is shown as
        // unchecked.
        adp.notifyDataSetChanged();
    }

    public void refresh(){
        // Setting the same adapter again makes the list rebuild all its rows.
        listView.setAdapter(adp);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After this, checkBoxClicked and refresh would meet null fields, so they must not run.
        users=null;
        accessList=null;
        savedAccessList=null;
        devAccessList=null;
        adp=null;
        listView=null;
        select=null;
    }
}
