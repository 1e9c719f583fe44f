/*
 * An ArrayAdapter that draws one row per device on the usage screen. Each row shows the summed
 * usage per component for a chosen period, plus buttons to associate, update and delete usage.
 * Each device's period choice (unit and how many periods back) lives in deviceUsageParams, keyed
 * by device hash. The unit button and swipes change that choice and then call
 * notifyDataSetChanged, so getView reads the records again. Pending usage requests are tracked in
 * disableUpdateUsageButtonForDevice: the update button or deviceUsageUpdateInitiated adds a
 * device, and deviceUsageUpdate removes it. A single tap opens the detail fragment through the
 * FragmentManager.
 */
package com.evberen.cruze.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evberen.cruze.R;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.fragment.FragmentUsage;
import com.evberen.cruze.fragment.FragmentUsageDetail;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodesSwitch;
import com.evberen.cruze.utility.AlertBox;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Constants;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.UserInterfaceSupport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AdapterUsageDevices extends ArrayAdapter<Device> {

	private Context context;
	private int layoutResID;
	private List<Device> devices;
	private FragmentUsage fragmentUsage;

	/**
	 * Filled once in the constructor from the starting device list. A device with no entry here
	 * gets no unit, period or usage text set in getView.
	 */
	private List<DeviceUsageParams> deviceUsageParams = new ArrayList<DeviceUsageParams>();

	/**
	 * unit is 0 for daily, 1 for weekly and 2 for monthly. delta is how many of those periods back
	 * from the current one, so 0 means today, this week or this month.
	 */
	private class DeviceUsageParams {
		public int deviceId;
		public int unit;
		public int delta;
	}

	/**
	 * Devices whose usage request is still pending; entries are matched by device hash, not by
	 * object identity.
	 */
	private List<Device> disableUpdateUsageButtonForDevice = new ArrayList<Device>();


	FragmentManager mgr;

	/**
	 * The button's tag is the row's ViewHolder, set in getView. Nothing happens unless connected.
	 * An unselected, enabled button on an unassociated device asks the controller to associate it.
	 * A selected, enabled button on an associated device disassociates it, clears the local flags
	 * and redraws at once. The spinner is shown first and stays until a later redraw hides it.
	 */
	private View.OnClickListener onAssociationClicked = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			final ViewHolder holder = (ViewHolder) v.getTag();
			holder.progressBar.setVisibility(View.VISIBLE);
			final Device device = holder.device;

			if (fragmentUsage.activityInstance.isConnected) {
				if (!holder.associateButton.isSelected()) {
					// Device is disassociated
					if (holder.associateButton.isEnabled() && !device.isAssociated()) {
						fragmentUsage.controller.associateDevice(device.getDeviceHash());
					}
				} else {
					// Device is associated
					if (holder.associateButton.isEnabled() && device.isAssociated()) {
						fragmentUsage.controller.disassociateDevice(device);
						device.setAssociated(false);
						device.setIdentified(false);
						notifyDataSetChanged();
					} else {
						// Reached when the button is selected but disabled or the device is not
						// associated, so the state is logged as a warning.
						LogInterface.createLogRecord((Activity) context, "User",
								Preferences.ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING.getNumber(),
								context.getString(R.string.iLyfWarningSubjectDisassocErrorString),
								context.getString(R.string.iLyfWarningMessageDisassocErrorString),
								true, false);
					}
				}
			}
		}
	};

	/**
	 * Seeds a daily, current-day entry in deviceUsageParams for each device present at
	 * construction.
	 */
	public AdapterUsageDevices(Context context, int layoutResourceId, List<Device> devices, FragmentUsage f, FragmentManager fm) {
		super(context, layoutResourceId, devices);

		this.context = context;
		this.layoutResID = layoutResourceId;
		this.devices = devices;
		this.fragmentUsage = f;
		this.mgr = fm;

		for(Device d: devices) {
			DeviceUsageParams dp = new DeviceUsageParams();
			dp.deviceId = d.getDeviceHash();
			dp.unit = 0; // usage daily unit
			dp.delta = 0; // start date is today
			deviceUsageParams.add(dp);
		}
	}

	/**
	 * Rows are recycled, so every bind resets visibility, text, tags and listeners instead of
	 * relying on what the reused view last held.
	 */
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		View row = convertView;
		ViewHolder viewHolder = null;

		final Device dItem = devices.get(position);
		// The device is looked up again by hash in the data source and used for the component
		// count and to match period params; the list item dItem is used everywhere else.
		Device device = fragmentUsage.dataSource.getDeviceByUUIdHash(dItem.getDeviceHash());
		final String name = dItem.getName();
		final int deviceIconResource = dItem.getDeviceIconResource();

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			viewHolder = new ViewHolder();
			row = inflater.inflate(layoutResID, parent, false);

			viewHolder.deviceName = (TextView) row.findViewById(R.id.txt_usage_device_name);
			viewHolder.deviceType = (ImageView) row.findViewById(R.id.image_usage_device_type);
			viewHolder.associateButton = (Button) row.findViewById(R.id.btn_usage_device_associate);
			viewHolder.deviceName = (TextView) row.findViewById(R.id.txt_usage_device_name);
			viewHolder.usage_update = (Button) row.findViewById(R.id.btn_usage_update);
			viewHolder.usage_delete = (Button) row.findViewById(R.id.btn_usage_delete);
			viewHolder.usage_period = (TextView) row.findViewById(R.id.text_period);

			viewHolder.usage_unit = (Button) row.findViewById(R.id.button_usage_unit);
			viewHolder.usage_params = (LinearLayout) row.findViewById(R.id.layout_usage_device);

			viewHolder.compUsage = new ArrayList<TextView>();
			viewHolder.compUsage.add((TextView) row.findViewById(R.id.text_comp_0));
			viewHolder.compUsage.add((TextView) row.findViewById(R.id.text_comp_1));
			viewHolder.compUsage.add((TextView) row.findViewById(R.id.text_comp_2));
			viewHolder.compUsage.add((TextView) row.findViewById(R.id.text_comp_3));


			viewHolder.progressBar = (ProgressBar) row.findViewById(R.id.progress_usage);

			row.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) row.getTag();
		}

		// Listeners read the device from the view tag, so a recycled row always acts on the device
		// just bound. The associate button's tag is replaced with the ViewHolder further down.
		viewHolder.usage_unit.setTag(dItem);
		viewHolder.usage_update.setTag(dItem);
		viewHolder.usage_delete.setTag(dItem);
		viewHolder.associateButton.setTag(dItem);
		viewHolder.usage_params.setTag(dItem);

		viewHolder.device = dItem;
		viewHolder.deviceName.setText(name);
		viewHolder.deviceType.setImageResource(deviceIconResource);

		// Only the first numComps of the four component slots stay visible; the rest are set to
		// GONE.
		int numComps = fragmentUsage.dataSource.getComponentsByDeviceId(device.getDeviceHash()).size();
		UserInterfaceSupport.setCompColours(viewHolder.compUsage, numComps);
		for(int i=0; i < 4; i++) {
			TextView tv = viewHolder.compUsage.get(i);
			if(i >= numComps) {
				tv.setVisibility(View.GONE);
			} else {
				tv.setVisibility(View.VISIBLE);
			}
		}

		String date1String = null;
		String date2String = null;

		for (DeviceUsageParams dp : deviceUsageParams) {
			if (dp.deviceId == device.getDeviceHash()) {
				switch (dp.unit) {
				case 0:
					viewHolder.usage_unit.setText("Daily");
					// date1String is the day that lies delta days back; labels switch from Today
					// and Yesterday to a formatted date from delta 2 on.
					date1String = CommonUtils.getDateString(dp.delta);
					if (dp.delta == 0) {
						viewHolder.usage_period.setText("Today");
					} else if (dp.delta == 1) {
						viewHolder.usage_period.setText("Yesterday");
					} else {
						viewHolder.usage_period.setText(CommonUtils.getDisplayDateString(dp.delta));
					}
					break;
				case 1:
					viewHolder.usage_unit.setText("Weekly");
					Calendar calender = Calendar.getInstance();
					// weekNum is the current week, zero-based. If delta reaches past the start of
					// this year, whole 52-week years are borrowed. Example: week of year 3 gives
					// weekNum 2; with delta 5, delta_year = 3/52 + 1 = 1, weekNum becomes 54, and
					// the target week is 54 + 1 - 5 = 50 of last year, shown as "Week 50 last
					// Year". With delta 2 nothing is borrowed, and the target is week 1.
					int weekNum = calender.get(Calendar.WEEK_OF_YEAR) - 1;
					int weekYear = CommonUtils.getWeekYear(calender);
					int delta_year = 0;
					if (weekNum < dp.delta) {
						delta_year = (dp.delta - weekNum)/52 + 1;
						weekNum += delta_year * 52;
					}
					date1String = CommonUtils.getWeekDateStartString(weekNum + 1 - dp.delta, weekYear - delta_year);
					date2String = CommonUtils.getWeekDateEndString(weekNum + 1 - dp.delta, weekYear - delta_year);
					if (dp.delta == 0) {
						viewHolder.usage_period.setText("This Week");
					} else if (dp.delta == 1) {
						viewHolder.usage_period.setText("Last Week");
					} else {
						if(delta_year == 0) {
							viewHolder.usage_period.setText("Week " + String.valueOf(weekNum + 1 - dp.delta));
						} else if (delta_year == 1) {
							viewHolder.usage_period.setText("Week " + String.valueOf(weekNum + 1 - dp.delta) + " last Year");
						} else {
							viewHolder.usage_period.setText("Week " + String.valueOf(weekNum + 1 - dp.delta) + " " + String.valueOf(delta_year) + " Years back");
						}
					}
					break;
				case 2:
					viewHolder.usage_unit.setText("Monthly");
					date1String = CommonUtils.getMonthString(dp.delta);
					if (dp.delta == 0) {
						viewHolder.usage_period.setText("This Month");
					} else if (dp.delta == 1) {
						viewHolder.usage_period.setText("Last Month");
					} else {
						viewHolder.usage_period.setText(CommonUtils.getDisplayMonthString(dp.delta));
					}
					break;
				default:
					viewHolder.usage_unit.setText("Error");
					viewHolder.usage_period.setText("Error");
					break;
				}
				// Runs only for a device with a params entry. In the default case both dates stay
				// null and no records are loaded, so the texts show zero usage or "Not In Use".
				upateComponentUsageData(dItem, viewHolder, dp.unit, date1String, date2String);
			}
		}

		// Reset first, because the state branches below only turn these views on.
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.usage_update.setVisibility(View.GONE);

		if (fragmentUsage.activityInstance.isConnected) {

			// A busy controller disables association, and the branches below re-enable it only
			// when the controller is not busy.
			if (fragmentUsage.activityInstance.controllerStatus == BleService.MSG_CONROLLER_STATUS_BUSY) {
				UserInterfaceSupport.setDisabledView(viewHolder.associateButton);
			}

			// Called before the association, identification and state flags are read below.
			dItem.validateState();

			if(dItem.isAssociated()) {
				viewHolder.associateButton.setSelected(true);
				if(fragmentUsage.activityInstance.controllerStatus != BleService.MSG_CONROLLER_STATUS_BUSY) {
					UserInterfaceSupport.setEnabledView(viewHolder.associateButton);
				}
				// Only an identified device shows the update button. While its usage request is
				// pending, the button is disabled and the spinner is shown.
				if(dItem.isIdentified()) {
					dItem.setIdentifying(false);
					viewHolder.progressBar.setVisibility(View.GONE);
					viewHolder.usage_update.setVisibility(View.VISIBLE);
					if(isUsageUpdateDisabled(dItem)){
						UserInterfaceSupport.setDisabledView(viewHolder.usage_update);
						viewHolder.progressBar.setVisibility(View.VISIBLE);
					} else {
						UserInterfaceSupport.setEnabledView(viewHolder.usage_update);
					}
				} else {
					// getView runs on every redraw, so the identifying flag limits the identify
					// command to one send until identification completes.
					if (!dItem.isIdentifying()) {
						dItem.setIdentifying(true);
						fragmentUsage.sendIdentifyCommand(dItem);
					}
					viewHolder.progressBar.setVisibility(View.VISIBLE);
				}
			} else {
				// An unassociated device can be associated only from the disconnected state. Any
				// other state disables the button, with the spinner hidden for offline and shown
				// otherwise.
				if (dItem.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_DISCONNECTED.getNumber()) {
					if(fragmentUsage.activityInstance.controllerStatus != BleService.MSG_CONROLLER_STATUS_BUSY) {
						UserInterfaceSupport.setEnabledView(viewHolder.associateButton);
					}
					viewHolder.progressBar.setVisibility(View.GONE);
				} else {
					UserInterfaceSupport.setDisabledView(viewHolder.associateButton);
					if (dItem.getState() == Constants.ILYF_ENUM_DEVICE_STATE.ILYF_ENUM_DEVICE_STATE_OFFLINE.getNumber()) {
						viewHolder.progressBar.setVisibility(View.GONE);
					} else {
						viewHolder.progressBar.setVisibility(View.VISIBLE);
					}
				}
				viewHolder.associateButton.setSelected(false);
			}

		} else {
			UserInterfaceSupport.setDisabledView(viewHolder.associateButton);
		}

		// onAssociationClicked reads the ViewHolder from this tag, so this must come after the
		// Device tag set above.
		viewHolder.associateButton.setTag(viewHolder);
		viewHolder.associateButton.setOnClickListener(onAssociationClicked);

		// Cycles the unit 0 → 1 → 2 → 0 and resets delta to 0, so the new unit starts at its
		// current period.
		viewHolder.usage_unit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device device = (Device) v.getTag();
				for (DeviceUsageParams dp : deviceUsageParams) {
					if (dp.deviceId == device.getDeviceHash()) {
						dp.delta = 0;
						if (dp.unit < 2) {
							dp.unit += 1;
						} else {
							dp.unit = 0;
						}
					}
				}
				notifyDataSetChanged();
			}
		});

		// Marks the device as pending once, sends the request and redraws, which disables this
		// button and shows the spinner. deviceUsageUpdate clears the mark.
		viewHolder.usage_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Device device = (Device) v.getTag();
				if(!isUsageUpdateDisabled(device)){
					disableUpdateUsageButtonForDevice.add(device);
				}
				fragmentUsage.controller.getUsageUpdate(device);
				notifyDataSetChanged();
			}
		});

		// Asks for confirmation first; only the positive choice deletes all usage records for the
		// device hash and redraws.
		viewHolder.usage_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Device device = (Device) v.getTag();
				AlertBox alert = new AlertBox(fragmentUsage.activityInstance,
						fragmentUsage.getString(R.string.usage_delete_title),
						fragmentUsage.getString(R.string.usage_delete_msg),
						fragmentUsage.getString(R.string.delete), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						fragmentUsage.dataSource.deleteUsageRecordsByDeviceId(device.getDeviceHash());
						notifyDataSetChanged();
						dialog.cancel();
					}

				},
				fragmentUsage.getString(R.string.cancel), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});


				alert.show();

			}
		});

		// A fresh listener per bind; it reads the device from the layout's tag on each touch.
		viewHolder.usage_params.setOnTouchListener(new OnSwipeTouchListener(fragmentUsage.activityInstance));

		return row;
	}

	/**
	 * Sums each record's usage into a slot indexed by its component's number, which therefore must
	 * be 0 to 3. The label for list position i then reads slot i. Components of unknown type show
	 * "Not In Use" whatever their sum.
	 */
	private void upateComponentUsageData(Device device, ViewHolder v, int unit, String d1, String d2) {
		List<UsageRecord> recs = null;
		int[] usageVal = new int[4];

		usageVal[0] = 0;
		usageVal[1] = 0;
		usageVal[2] = 0;
		usageVal[3] = 0;
		switch(unit) {
		case 0:
			recs = fragmentUsage.dataSource.getDeviceUsageRecordsByDate(device.getDeviceHash(), d1);
			break;
		case 1:
			recs = fragmentUsage.dataSource.getDeviceUsageRecordsBetweenDates(device.getDeviceHash(), d1, d2);
			break;
		case 2:
			recs = fragmentUsage.dataSource.getDeviceUsageRecordsByMonth(device.getDeviceHash(), d1);
			break;
		default:
			break;
		}
		if(recs != null) {
			for (UsageRecord rec : recs) {
				int compNum = fragmentUsage.dataSource.getComponentById(rec.getConponentId()).getNumber();
				usageVal[compNum] += rec.getUsage();
			}
		}

		// Get Number components if UNKNOWN skip return String "Not In Use" otherwise this String is always overwritten by
		// the usageString
		List<Component> comps = fragmentUsage.dataSource.getComponentsByDeviceId(device.getDeviceHash());
		for(int i=0; i < comps.size(); i++) {
			String usageString = "Not In Use";
			if(comps.get(i).getComponentType() != DeviceInfoProtocolCodesSwitch.ILYF_ENUM_COMPONENT_TYPE.ILYF_ENUM_COMPONENT_TYPE_UNKNOWN.getNumber()) {
				// Strictly above 60 switches to hours, so 135 gives "2hr15 mins" while 60 stays
				// "60 mins".
				if(usageVal[i] > 60) {
				usageString = new StringBuilder().append(usageVal[i]/60).append("hr").append(usageVal[i]%60).append(" mins").toString();
				} else {
					usageString = new StringBuilder().append(usageVal[i]).append(" mins").toString();
				}
			}
			v.compUsage.get(i).setText(usageString);
		}
	}

	/**
	 * Called when usage data has arrived; it drops the first pending entry with the same hash,
	 * then always redraws.
	 */
	public void deviceUsageUpdate(Device device) {
		Device list_dev = null;
		for(Device d: disableUpdateUsageButtonForDevice){
			if(d.getDeviceHash() == device.getDeviceHash()){
				list_dev = d;
				break;
			}
		}
		if(list_dev != null) {
			disableUpdateUsageButtonForDevice.remove(list_dev);
		}
		notifyDataSetChanged();
	}

	/**
	 * Adds a pending entry only if none with the same hash exists, so repeated calls leave one
	 * entry and skip the redraw.
	 */
	public void deviceUsageUpdateInitiated(Device device) {
		for(Device d: disableUpdateUsageButtonForDevice){
			if(d.getDeviceHash() == device.getDeviceHash()){
				return;
			}
		}
		disableUpdateUsageButtonForDevice.add(device);
		notifyDataSetChanged();
	}

	/**
	 * Linear search by device hash over the pending list.
	 */
	private boolean isUsageUpdateDisabled(Device device) {
		boolean found = false;
		for(Device d: disableUpdateUsageButtonForDevice){
			if(d.getDeviceHash() == device.getDeviceHash()){
				found = true;
				break;
			}
		}
		return found;
	}

	/**
	 * Sends each event to a GestureDetector for flings and taps, and also records the raw down and
	 * last move points. When a gesture ends in ACTION_CANCEL, as Android sends when a parent such
	 * as the list takes over the touch, the recorded movement is judged as a swipe instead.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public class OnSwipeTouchListener implements View.OnTouchListener {

		public static final String TAG = "Swipe";
		float down_x;
		float down_y;
		float  move_x;
		float  move_y;
		private GestureDetector gestureDetector;
		private Device swiped_device;
		private static final int SWIPE_THRESHOLD = 25;
		private static final int SWIPE_VELOCITY_THRESHOLD = 100;

		public OnSwipeTouchListener() {
		}

		public OnSwipeTouchListener(Context ctx) {
			gestureDetector = new GestureDetector(ctx, new GestureListener());
		}

		/**
		 * The device is read from the view tag on every event, so the gesture callbacks act on the
		 * row being touched.
		 */
		public boolean onTouch(View v, MotionEvent event) {
			swiped_device = (Device) v.getTag();
			gestureDetector.onTouchEvent(event);

			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				down_x = event.getX();
				down_y = event.getY();
				move_x = event.getX();
				move_y = event.getY();
			} else if(event.getAction() == MotionEvent.ACTION_UP) {
			} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
				move_x = event.getX();
				move_y = event.getY();
			} else if(event.getAction() == MotionEvent.ACTION_CANCEL) {
				swiped(down_x, down_y, move_x, move_y);
			}

			// Consuming every event keeps the rest of the gesture coming to this listener and its
			// detector.
			return true;
		}

		private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				boolean result = false;
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				// A fling counts only when it is mostly horizontal, longer than 25 pixels and
				// faster than 100 pixels per second horizontally; right moves back in time, left
				// moves forward.
				if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
					if (distanceX > 0)
						onSwipeRight();
					else
						onSwipeLeft();
					result = true;
				}
				return result;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Opens the detail screen for the touched device's hash in content_frame; the back
				// stack entry lets Back return to this list.
				Fragment fragment = new FragmentUsageDetail();
				Bundle bundle = new Bundle();
				bundle.putInt("deviceHash", swiped_device.getDeviceHash());
				fragment.setArguments(bundle);
				FragmentTransaction ft = mgr.beginTransaction();
				ft.addToBackStack(null);
				ft.replace(R.id.content_frame, fragment).commit();
				return true;
			}
		}

		/**
		 * Moves one period further into the past; there is no upper bound on delta.
		 */
		public void onSwipeRight() {
			for(DeviceUsageParams dp: deviceUsageParams) {
				if(dp.deviceId == swiped_device.getDeviceHash()) {
					dp.delta++;
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * Moves one period toward the present, stopping at 0 (the current period); it redraws even
		 * when delta is already 0.
		 */
		public void onSwipeLeft() {
			for(DeviceUsageParams dp: deviceUsageParams) {
				if(dp.deviceId == swiped_device.getDeviceHash()) {
					if(dp.delta > 0) {
						dp.delta--;
					}
					notifyDataSetChanged();
				}
			}
		}

		/**
		 * The same horizontal and distance test as onFling, without a velocity check, applied to
		 * the recorded start and last positions.
		 */
		public void swiped(float x_s, float y_s, float x_l, float y_l) {
			float distanceX = x_l - x_s;
			float distanceY = y_l - y_s;
			if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > SWIPE_THRESHOLD) {
				if (distanceX > 0)
					onSwipeRight();
				else
					onSwipeLeft();
			}
		}
	}

	/**
	 * Cached in each row's tag so recycled rows skip findViewById; device is the item last bound
	 * to the row.
	 */
	public static class ViewHolder {
		TextView deviceName;
		ImageView deviceType;
		Button associateButton;
		Button usage_update;
		Button usage_delete;
		TextView usage_period;
		ArrayList<TextView> compUsage;
		Button usage_unit;

		LinearLayout usage_params;

		ProgressBar progressBar;
		Device device;
	}
}
