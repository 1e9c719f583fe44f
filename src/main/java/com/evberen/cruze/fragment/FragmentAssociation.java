/*
 * Shows the mesh devices in a list, merges discovery and state callbacks into it, and on a tap
 * starts association and opens the device settings screen. Attaching wires the fragment to its
 * host as both association and bridge listener. The host also supplies the stored devices, the
 * connection flag and the orientation. The static devices list is shared by the adapter, the click
 * handlers and every callback. Each callback edits that list and then calls notifyDataSetChanged
 * so the rows redraw. onResume starts discovery, or a device fetch when not connected; onStop
 * clears the association listener and stops discovery.
 */
package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.interfaces.AssociationListener;
import com.evberen.cruze.interfaces.BridgeListener;
import com.evberen.cruze.interfaces.DeviceController;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.csr.mesh.MeshService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class FragmentAssociation extends Fragment implements AssociationListener,BridgeListener {

	/**
	 * Host activity seen through its callback interface; cast from the context in
	 * onAttachToContext.
	 */
	private DeviceController controller;
	/**
	 * Static, so the one list outlives any single instance. It is rebuilt on attach and view
	 * creation and set to null in onDestroy.
	 */
	public static ArrayList<Device> devices;
	/**
	 * Holds the same list object as devices, so edits to devices appear after
	 * notifyDataSetChanged.
	 */
	private UuidResultsAdapter resultsAdapter;
    public ActivityDashboard activityInstance;

	public static final String TAG = "ActivityDashboard";
    /**
     * Wrapper returned from onCreateView so a configuration change can swap the inflated layout
     * inside it.
     */
    FrameLayout frameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both scan-info hooks have empty bodies, so these calls currently do nothing.
		startCheckingScanInfo();
	}

	private void startCheckingScanInfo() {
	}

	private void stopCheckingScanInfo() {
	}

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachToContext(context);
    }

    /*
     * Deprecated on API 23
     * Use onAttachToContext instead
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
	 * Runs once per attach, from whichever onAttach overload fits the SDK level. On M and later
	 * onAttach(Context) is delivered, so the SDK check in the Activity overload keeps this from
	 * running twice.
	 */
	protected void onAttachToContext(Context context) {
		devices = new ArrayList<Device>();
	
		try {
			// A host that lacks DeviceController fails here with a message naming the context,
			// instead of failing later at first use.
			controller = (DeviceController) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()
					+ " must implement DeviceController callback interface.");
		}
        // Connect listeners to the activity
        controller.setAssociationListener(this);
        controller.setBridgeListener(this);

	    // Unchecked cast: the fragment can only be hosted by ActivityDashboard, as it also reads
	    // that class's fields.
	    activityInstance = (ActivityDashboard)context;

	}

	
	   @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
	        View result=inflater.inflate(R.layout.fragment_association, container,false);

		   // activityInstance must be set by onAttachToContext before this, since both the
		   // orientation and the data source come from it.
		   initFragment(result,activityInstance.getConfiguration().orientation);

            frameLayout=new FrameLayout(getActivity());
            frameLayout.addView(result);

            return frameLayout;
	    }

    /**
     * Rebuilds the list from the stored devices and binds adapter, click and long-click handlers
     * to the given view. It runs again on each configuration change.
     */
    private void initFragment(View view,int orientation) {

        // devices is null after onDestroy, so a later view creation recreates it here.
        if (devices == null)
		{
			devices = new ArrayList<Device> ();
		}
        List <Device> dbDevs  = activityInstance.dataSource.getAllDevices();
        // The list is cleared first, then filled with the stored devices.
        devices.clear();
        devices.addAll(dbDevs);

        resultsAdapter = new UuidResultsAdapter(getActivity(),
                devices);

        ListView listView = (ListView) view.findViewById(R.id.device_list);
        listView.setAdapter(resultsAdapter);
        listView.setOnItemLongClickListener(onListItemLongClicked);
        ImageView image = (ImageView)view.findViewById(R.id.image);
        // The blurred header is only applied in landscape, and only when the layout has an image
        // view.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if (image != null) {
                
                CommonUtils.blur(getActivity(),R.drawable.device_management,(ImageView)image);
            }
            
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int position,
                                    long l) {
                // Defaults to true; it stays true only when the tapped device's hash is not in the
                // controller's associated list.
                boolean associating;
                // Device has been tapped. Get the device associated with this
                // tap
                Device  myDevice = devices.get(position);

                // Only devices in the DISCONNECTED or UNKNOWN state can be opened; any other state
                // shows the not-online toast.
                if (myDevice.getState()== Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() ||
                        myDevice.getState()== Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) {

                    //Get a list of all associated devices
                    List <Device> associatedDevs =controller.getAssociatedDevices();
                    associating = true;
                    //Check that this device is not in our associated list if it is we do not need to associate
                    //Check if device is already associated
                    for (Device dev :associatedDevs)
                    {
                        // Hashes are ints compared by value. A match with any associated device
                        // skips association, while the settings screen still opens.
                        if (dev.getDeviceHash() == myDevice.getDeviceHash())
                        {
                            associating = false;
                        }
                    }
                    if (associating) {
                        // Associate with the tapped device
                        int deviceHash = myDevice.getDeviceHash();
                        controller.associateDevice(deviceHash);
                    }
                    // The settings fragment gets the device id, the list position and whether
                    // association was just started. It replaces content_frame and goes on the back
                    // stack, so Back returns here.
                    Fragment fragment = new FragmentDeviceSetting();
                    Bundle bundle = new Bundle();
                    bundle.putInt("deviceId", myDevice.getDeviceId());
                    bundle.putInt("pos", position);
                    bundle.putBoolean("associating", associating);
                    fragment.setArguments(bundle);
                    FragmentManager frgManager = getFragmentManager();
                    FragmentTransaction ft = frgManager.beginTransaction();
                    ft.addToBackStack(null);
                    ft.replace(R.id.content_frame, fragment).commit();
                }
                else {
                    Toast.makeText(getActivity(),getString(R.string.iLyfDeviceString) + " " + myDevice.getName() + " " + getString(R.string.iLyfnotOnlineString),Toast.LENGTH_SHORT).show();
                }

            }
        });


    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Clears the wrapper first so the freshly inflated layout becomes its only child.
        frameLayout.removeAllViews();
	    super.onConfigurationChanged(newConfig);
        LayoutInflater inflater =LayoutInflater.from(getActivity());
        View v=getView();
        View newView=inflater.inflate(R.layout.fragment_association, (ViewGroup) v, false);
        frameLayout.addView(newView);
        // initFragment is given the old root view v, so the adapter and handlers are rebound on it
        // with the new orientation.
        initFragment(v,newConfig.orientation);

	    }

	/**
	 * Returns true so the long press is consumed and no plain click follows.
	 */
	private AdapterView.OnItemLongClickListener onListItemLongClicked = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int position, long l) {
			showDeleteConfirmationDialog(position);
			return true;
		}
	};

	public void showDeleteConfirmationDialog(final int  position){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // The device is read from the list at dialog time. The yes handler removes that object,
        // not whatever sits at the position later.
        final Device device = devices.get(position);
        alertDialogBuilder.setMessage("Delete " + device.getName() +" ?");

        alertDialogBuilder.setPositiveButton("yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // The device is passed to deleteDevice before it is removed from the list.
                        // The device was captured when the dialog opened.
                        activityInstance.deleteDevice(device);
                        devices.remove(device);
                        resultsAdapter.notifyDataSetChanged();
                        // After the delete, discovery restarts so the removed device can reappear
                        // if it is still advertising.
                        controller.discoverDevices(true, FragmentAssociation.this, 1);

                    }
                });

        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {

            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The spinner stays on until onStop turns it off.
		getActivity().setProgressBarIndeterminateVisibility(true);
        // When the host reports a connection, discovery is started with this fragment as listener;
        // otherwise the device list is requested from the host with argument 1.
        if (activityInstance.isConnected) {
            controller.discoverDevices(true, this, 1);
        }
        else
        {
            activityInstance.getDevices(1);
        }

		startCheckingScanInfo();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the listener and stopping discovery here ends callbacks into this fragment
		// while it is not visible.
		controller.setAssociationListener(null);
		controller.discoverDevices(false, null, 1);
		getActivity().setProgressBarIndeterminateVisibility(false);
		stopCheckingScanInfo();


		super.onStop();

	}

	@Override
	public void newUuid(UUID uuid, int uuidHash, int rssi, String name) {

		// UUIDs are matched case-insensitively because new entries store the upper-cased string.
		// For example, a list entry "AB..." matches a callback carrying "ab...".
		boolean found = false;
		for (Device info : devices)
			if (info.getUUID() != null
					&& info.getUUID().equalsIgnoreCase(uuid.toString())) {
                // A known device that is not UNKNOWN is marked DISCONNECTED; an UNKNOWN one keeps
                // its state.
                if (Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()!=info.getState())
                {
                    info.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber());
                }
				resultsAdapter.notifyDataSetChanged();
				found = true;
                controller.disassociateDevice(info);
				break;
			}

		// An unseen UUID is added as UNKNOWN with the callback's hash and name, so it shows a grey
		// dot and can be tapped.
		if (!found) {
			Device info = new Device();
			info.setUUID(uuid.toString().toUpperCase(Locale.ENGLISH));
			info.setDeviceHash(uuidHash);
			info.setName(name);
			info.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber());
			devices.add(info);
			resultsAdapter.notifyDataSetChanged();
		}
		else
		{

            // For a matched UUID, the stored entry is disassociated in the loop. A second call
            // then passes a new Device holding the hash, device id 0 and the CONNECTED state.
            Device dev = new Device();
            dev.setDeviceHash(uuidHash);
            dev.setDeviceId(0);

            dev.setState(Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
            controller.disassociateDevice(dev);
        }

	}

	@Override
	public void newUuid(UUID uuid, int state) {

		boolean found = false;
		// The hash is computed from the UUID by the mesh library, since this callback carries only
		// UUID and state.
		int uuidHash = MeshService.getDeviceHashFromUuid(uuid);
		for (Device info : devices)
			if (info.getUUID() != null
					&& info.getUUID().equalsIgnoreCase(uuid.toString())) {
				info.setState(state);
				resultsAdapter.notifyDataSetChanged();
				found = true;
				break;
			}

		// Unlike the other overload, a new entry takes the reported state rather than UNKNOWN.
		if (!found) {
			Device info = new Device();
			info.setUUID(uuid.toString().toUpperCase(Locale.ENGLISH));
			info.setDeviceHash(uuidHash);
			info.setState(state);
			devices.add(info);
			resultsAdapter.notifyDataSetChanged();
			// The discovered message carries no name: the service's list has it.
			activityInstance.getDevices(1);
		}
	}

	@Override
	public void newAppearance(int uuidHash, byte[] appearance, String shortName) {
	}

	/**
	 * Binds each Device to a row: name or "Unknown", the UUID text, an icon from the device and a
	 * colored state dot.
	 */
	private class UuidResultsAdapter extends BaseAdapter {


        private class ViewHolder {
            TextView name;
            TextView uuid;
            ImageView knownUnknown;
            ImageView state;
        }

        private ArrayList<Device> data;
        private Activity activity;
        private LayoutInflater inflater = null;

        public UuidResultsAdapter(Activity activity,
                                  ArrayList<Device> deviceList) {
            this.activity = activity;
            // Keeps the caller's list, not a copy, so getCount and getView always read the live
            // devices list.
            data = deviceList;
            inflater = (LayoutInflater) this.activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

            // This holder is thrown away when a recycled view already carries one in its tag.
            ViewHolder viewHolder = new ViewHolder();

            // Views are inflated and looked up only for new rows; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_devices_list, parent,
                        false);
                viewHolder.name = (TextView) convertView.findViewById(R.id.text_device_name);
                viewHolder.uuid = (TextView) convertView.findViewById(R.id.text_device_uuid);
                viewHolder.knownUnknown = (ImageView) convertView
                        .findViewById(R.id.image_device_known);
                viewHolder.state = (ImageView) convertView
                        .findViewById(R.id.image_device_state);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

			Device info = data.get(position);
			// A null or empty name shows "Unknown", as entries made by the state-only callback
			// have no name.
			if (info.getName() != null && info.getName().length() > 0) {
                viewHolder.name.setText(info.getName());
			} else {
                viewHolder.name.setText("Unknown");
			}
            
			viewHolder.uuid.setText(info.getUUID());
            viewHolder.knownUnknown.setImageResource(info.getDeviceIconResource());
			// DISCONNECTED maps to green and UNKNOWN to grey. Every other state, including
			// CONNECTED and CONNECTING, maps to red.
			if (info.getState()==Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()) {
				viewHolder.state.setImageResource(R.drawable.round_green);
			}
			else if (info.getState()== Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber()) {
                viewHolder.state.setImageResource(R.drawable.round_grey);
            }
			else {
                viewHolder.state.setImageResource(R.drawable.round_red);
            }

			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

    @Override
    public void deviceStateUpdate(String uuid, int state) {
        int old_state ;
        // Linear scan by UUID, ignoring case. The first match is updated, and the method returns
        // after it.
        for (int i=0;i<devices.size();i++)
        {
            if (devices.get(i).getUUID() != null && devices.get(i).getUUID().equalsIgnoreCase(uuid))
            {
                //update device state
                old_state =devices.get(i).getState();
                devices.get(i).setState(state);
                // The associated flag is true only when the new state is CONNECTED, and false
                // otherwise.
                devices.get(i).setAssociated(devices.get(i).getState()== Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTED.getNumber());
                resultsAdapter.notifyDataSetChanged();
                // An error log is written only when a device moves from CONNECTING to DISCONNECTED
                // or UNKNOWN. For example, CONNECTING followed by DISCONNECTED logs the message,
                // while CONNECTED followed by DISCONNECTED does not.
                if ((Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber() == state || Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_UNKNOWN.getNumber() == state) && (old_state == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_CONNECTING.getNumber()))
                {

                    LogInterface.createLogRecord(getActivity(),"System", Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR.getNumber(),"Device Connection Error","Device "+ devices.get(i).getName() + " could not be connected Please reset your mobile bluetooth connection and/or move closer to the device and try again ",true,false);
                }
                return;
            }
        }
        // No entry matched, so the UUID string is parsed and handed to the state overload of
        // newUuid, which adds it. A string that is not a valid UUID makes UUID.fromString throw.
        newUuid(UUID.fromString(uuid),state);
    }

    @Override
    public void deviceAssociated(boolean ok, int errorCode, int deviceId) {
        /* Do nothing here */
    }

    @Override
    public void associationProgress(int status, String progress) {
        /* Do nothing here */
    }

    /**
     * The parameter shadows the static field, so this.devices is needed to reach the shared list
     * that the adapter reads.
     */
    @Override
    public void deviceListUpdate(List<Device> devices) {
        /* We have just got the list of devices */
        /* Update the list of known devices */
        this.devices.clear();
        this.devices.addAll(devices);
        resultsAdapter.notifyDataSetChanged();

    }

    @Override
    public void bridgeConnected() {
        /* Bridge has re-connected, we should update the list */
        /* Check for bridge is connected before updating device list */

        if (activityInstance != null) {
            // Same connected or not-connected choice as onResume, but the fallback fetch passes 2
            // instead of 1.
            if (activityInstance.isConnected) {
                controller.discoverDevices(true, this, 1);
            }
            else
            {
                activityInstance.getDevices(2);
            }

            resultsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void bridgeDisConnected() {
        /* Bridge is disconnected */
        if (activityInstance != null) {
            // On bridge loss, only the host's device fetch is requested; the list is refreshed
            // when that result arrives through deviceListUpdate.
            activityInstance.getDevices(2);
        }
    }


    @Override
    public void remoteGatewayStateUpdate() {

    }

    @Override
    public void remoteGatewayStateInfoUpdate(int i, int i1, List<String> list) {

    }

    @Override
    public void remoteGatewaySlideRunnerParamUpdate(int i, Preferences.GatewaySlideRunnerParams gatewaySlideRunnerParams) {

    }



    @Override
    public void onDestroy()
    {
        super.onDestroy();
        controller = null;
        // The static list is dropped here, and initFragment recreates it when a view is next
        // created.
        devices = null;
        resultsAdapter = null;
        activityInstance = null;
    }
}
