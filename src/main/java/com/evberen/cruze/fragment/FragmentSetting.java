/*
 * Shows a settings menu of four buttons, each of which swaps the content_frame container for
 * another management fragment and records the swap on the back stack. The host activity and the
 * preferences are captured at attach time, before onCreateView reads them. Two attach overloads
 * exist so that the setup runs once whatever the API level. In "user" app mode the user-management
 * button is hidden.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.utility.Preferences;

public class FragmentSetting extends Fragment {
	
	private ActivityDashboard activityInstance;
	private Preferences preferences;

	public FragmentSetting(){

	}

	/**
	 * On API 23 and later the framework calls this overload, and super.onAttach(Context) in turn
	 * calls onAttach(Activity), which is why that overload skips the setup on those versions.
	 */
	@SuppressWarnings("deprecation")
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
		// Below API 23 only this overload is called, so setup runs here; the check keeps it from
		// running a second time on newer versions.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			onAttachToContext(activity);
		}
	}

	/**
	 * The cast throws ClassCastException if the host is not an ActivityDashboard.
	 */
	protected void onAttachToContext(Context context) {
		preferences = Preferences.getPreferencesInstance(context);
		activityInstance = (ActivityDashboard)context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		// Only an exact "user" value hides the user button below; every other mode shows all four.
		String loginMode = preferences.getAppMode(getActivity());

		Button login = (Button) view.findViewById(R.id.login);
		login.setBackgroundResource(R.drawable.login);

		Button user = (Button) view.findViewById(R.id.user);
		user.setBackgroundResource(R.drawable.user);

		Button device = (Button) view.findViewById(R.id.device);
		device.setBackgroundResource(R.drawable.device_management);

		Button system = (Button) view.findViewById(R.id.system);
		system.setBackgroundResource(R.drawable.mesh_management);

		activityInstance.setVideoFrame(false);
		if(loginMode.equals("user")){
			user.setVisibility(View.GONE);
		}
		/**
		 * Passing control to Login Management Fragment
		 */
		login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Fragment fragment = new FragmentLoginManagement();
				FragmentManager frgManager = FragmentSetting.this.getFragmentManager();
				FragmentTransaction ft = frgManager.beginTransaction();
				// Recording the transaction lets Back undo the replace and bring this menu back;
				// the three handlers below follow the same pattern with a different target
				// fragment.
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
			}
		});
		/**
		 * Passing control to User Management Fragment
		 */
		user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Fragment fragment = new FragmentUserManagement();
				FragmentManager frgManager = FragmentSetting.this.getFragmentManager();
				FragmentTransaction ft = frgManager.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
			}
		});
		/**
		 * Passing control to Device Management Fragment
		 */
		device.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Fragment fragment = new FragmentAssociation();
				FragmentManager frgManager = FragmentSetting.this.getFragmentManager();
				FragmentTransaction ft = frgManager.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
			}
		});
		/**
		 * Passing control to System Management Fragment
		 */
		system.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Fragment fragment = new FragmentSystemManagement();
				FragmentManager frgManager = FragmentSetting.this.getFragmentManager();
				FragmentTransaction ft = frgManager.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
			}
		});
		return view;
	}
	
	@Override
	public void onDestroy() {
		// Only the preferences reference is dropped here; the activity reference stays until the
		// fragment itself is released.
		preferences = null;
		super.onDestroy();
	}	
	
}
