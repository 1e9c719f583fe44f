package com.evberen.cruze.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.adapter.AdapterUsageDetail;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.DeviceUsageRecord;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.utility.CommonUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 *UsageDetail Fragment will be used to inflate and handle user interaction
 *for the usage details of a device on Dashboard Activity
 */
public class FragmentUsageDetail extends Fragment {

	public static final String TAG = "ActivityDashboard";

	// Instance of Dashboard activity
	public ActivityDashboard activityInstance;

	// Reference to data source
	public ILyfDataSource dataSource;

	private ListView listView;
	private AdapterUsageDetail adp;
	Button daily, weekly, monthly;
	FrameLayout frameLayout;

	private Device device;

	// Usage records shown in the list view
	private List<DeviceUsageRecord> records = new ArrayList<>();
	// 0 = daily, 1 = weekly, 2 = monthly
	private int unit = 0;

	private View.OnClickListener onDailyClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			unit = 0;
			updateUsageView();
			adp.notifyDataSetChanged();
		}
	};

	private View.OnClickListener onWeeklyClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			unit = 1;
			updateUsageView();
			adp.notifyDataSetChanged();
		}
	};

	private View.OnClickListener onMonthlyClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			unit = 2;
			updateUsageView();
			adp.notifyDataSetChanged();
		}
	};

	/**
	 * Called when the fragment is attached to an activity.
	 *
	 * @param context
	 * Context
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public final void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	/**
	 * Deprecated in API 23.
	 *
	 * @param activity
     * Activity
     */
	@SuppressWarnings("deprecation")
	@Override
	public final void onAttach(Activity activity) {
		super.onAttach(activity);
		// From API 23 onAttach(Context) also runs, so forwarding only below 23 keeps setup to a
		// single call.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			onAttachToContext(activity);
	}

	/**
	 * Called when the fragment attaches to the context.
	 *
	 * @param context The
	 * context to be attached to.
	 */
	protected void onAttachToContext(Context context) {
		dataSource = new ILyfDataSource(getActivity());
		// The host must be an ActivityDashboard, or this cast fails.
		activityInstance = (ActivityDashboard) context;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_usage, container,
				false);
		initFragment(view, activityInstance.getConfiguration().orientation);
		// Wrapping the layout in a frame lets onConfigurationChanged swap in the layout for the
		// new orientation while the fragment's root view stays the same.
		frameLayout = new FrameLayout(getActivity());
		frameLayout.addView(view);
		return frameLayout;

	}

	private void initFragment(View view, int orientation) {
		Bundle b = getArguments();
		if (b != null) {
			int deviceHash = b.getInt("deviceHash");
			// The update methods use device, so the arguments must carry "deviceHash". getInt
			// yields 0 when the key is absent.
			device = dataSource.getDeviceByUUIdHash(deviceHash);
		}

		// Find views reference from layout file
		listView = (ListView) view.findViewById(R.id.list_usage_detail);

		daily = (Button) view.findViewById(R.id.usage_day);
		weekly = (Button) view.findViewById(R.id.usage_week);
		monthly = (Button) view.findViewById(R.id.usage_month);

		ImageView image = (ImageView) view.findViewById(R.id.image);

		// The image is blurred only in landscape, and only when the layout has one.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if (image != null) {
				CommonUtils.blur(getActivity(), R.drawable.image_usage, image);
			}
		}

		daily.setOnClickListener(onDailyClicked);
		weekly.setOnClickListener(onWeeklyClicked);
		monthly.setOnClickListener(onMonthlyClicked);
		unit = 0;
		updateUsageView();

		// The adapter holds the same records list that the update methods clear and refill. The
		// list is never replaced, so each button calls notifyDataSetChanged after refilling it.
		adp = new AdapterUsageDetail(getActivity(),
				R.layout.item_usage_detail, records, this, getFragmentManager());

		listView.setAdapter(adp);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Old children are removed before the new layout is added, so lookups through the frame in
		// initFragment find only the fresh views.
		frameLayout.removeAllViews();

		super.onConfigurationChanged(newConfig);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater
				.from(getActivity());
		View view = getView();
		View v = inflater
				.inflate(R.layout.fragment_usage, (ViewGroup) view, false);

		frameLayout.addView(v);

		// getView() is the wrapping frame, whose findViewById reaches into the newly added layout.
		initFragment(view, newConfig.orientation);

	}

	private void updateUsageView() {
		// All three buttons are reset to the unselected colours, then the chosen one gets them
		// inverted. A unit outside 0..2 leaves the list untouched.
		daily.setTextColor(0xff000080);
		daily.setBackgroundColor(0xff87cefa);
		weekly.setTextColor(0xff000080);
		weekly.setBackgroundColor(0xff87cefa);
		monthly.setTextColor(0xff000080);
		monthly.setBackgroundColor(0xff87cefa);

		if (unit == 0) {
			daily.setTextColor(0xff87cefa);
			daily.setBackgroundColor(0xff000080);
			updateDayUsageResords();
		} else if (unit == 1) {
			weekly.setTextColor(0xff87cefa);
			weekly.setBackgroundColor(0xff000080);
			updateWeekUsageResords();
		} else if (unit == 2) {
			monthly.setTextColor(0xff87cefa);
			monthly.setBackgroundColor(0xff000080);
			updateMonthUsageResords();
		}

	}

	public void updateDayUsageResords() {
		// Number of days that have usage records
		int days = 0;
		int index = 0;
		int nonZeroRecs = 0;

		int compNum = 0;
		int totalUsage[] = new int[4];
		records.clear();

		// The day count assumes one usage record per component per day, e.g. 12 records over 4
		// components gives 3 days. With no components the day count is 0, so only the "Today"
		// row is shown.
		compNum = dataSource.getComponentsByDeviceId(device.getDeviceHash())
				.size();
		days = compNum == 0 ? 0 : dataSource.getUsageRecordsByDeviceId(device.getDeviceHash())
				.size() / compNum;

		// The do-while always adds at least the "Today" row. A day without records still gets a
		// zero row but does not count toward days, and the walk stops after 30 days at most.
		do {
			DeviceUsageRecord devUsage = new DeviceUsageRecord();
			List<UsageRecord> records_update = dataSource
					.getDeviceUsageRecordsByDate(device.getDeviceHash(),
							CommonUtils.getDateString(index));
			if (index == 0)
				devUsage.setDateString("Today");
			else if (index == 1)
				devUsage.setDateString("Yesterday");
			else
				devUsage.setDateString(CommonUtils.getDisplayDateString(index));

			devUsage.setDeviceId(device.getDeviceHash());

			// Reset for each row, because the same array is reused for every row.
			for (int i = 0; i < 4; i++)
				totalUsage[i] = 0;

			if (records_update != null) {

				if (records_update.size() > 0) {
					nonZeroRecs++;
					for (UsageRecord rec : records_update) {
						// A component's number indexes totalUsage, so it must lie in 0..3. Usage
						// is assigned here, not summed, so a second record for the same component
						// on one day replaces the first.
						totalUsage[dataSource.getComponentById(
								rec.getConponentId()).getNumber()] = rec
								.getUsage();
					}
				}

			}
			devUsage.setUsage(totalUsage);
			records.add(devUsage);
			index++;
		} while (nonZeroRecs < days && index < 30);
	}

	public void updateWeekUsageResords() {

		int weeks = 0;
		int usageCount = 0;
		int year = 0;
		int yearsBack = 0;
		int totalUsage[] = new int[4];

		usageCount = dataSource.getUsageRecordsByDeviceId(device.getDeviceHash())
				.size();
		final Calendar calender = Calendar.getInstance();
		// WEEK_OF_YEAR is 1-based while weeks is kept 0-based, so the helpers get weeks + 1. year
		// * 52 + weeks is a linear week index, so offsets across a year boundary subtract cleanly.
		weeks = calender.get(Calendar.WEEK_OF_YEAR) - 1;
		year = CommonUtils.getWeekYear(calender);

		int initial_time = year * 52 + weeks;
		records.clear();
		do {
			DeviceUsageRecord devUsage = new DeviceUsageRecord();
			List<UsageRecord> records_update = dataSource
					.getDeviceUsageRecordsBetweenDates(
							device.getDeviceHash(),
							CommonUtils.getWeekDateStartString(weeks + 1, year),
							CommonUtils.getWeekDateEndString(weeks + 1, year));

			// usageCount counts down the device's records that have not yet been placed in a shown
			// period.
			usageCount -= records_update.size();

			if (year * 52 + weeks == initial_time)
				devUsage.setDateString("This Week");
			else if (year * 52 + weeks == initial_time - 1)
				devUsage.setDateString("Last Week");
			else {
				if (yearsBack == 0) {
					devUsage.setDateString("Week " + String.valueOf(weeks + 1));
				} else if (yearsBack == 1) {
					devUsage.setDateString("Week "
							+ String.valueOf(weeks + 1) + " last Year");
				} else {
					devUsage.setDateString("Week "
							+ String.valueOf(weeks + 1) + " "
							+ String.valueOf(yearsBack) + " Years back");
				}
			}

			devUsage.setDeviceId(device.getDeviceHash());

			for (int i = 0; i < 4; i++)
				totalUsage[i] = 0;

			if (records_update != null) {

				if (records_update.size() > 0) {
					for (UsageRecord rec : records_update) {
						totalUsage[dataSource.getComponentById(
								rec.getConponentId()).getNumber()] += rec
								.getUsage();
					}
				}

			}
			devUsage.setUsage(totalUsage);
			records.add(devUsage);
			if (weeks > 0) {
				weeks--;
			} else {
				// Stepping back from week 0 wraps to week 51 of the previous year, so each year
				// counts as 52 weeks and a 53rd week is never shown. yearsBack counts the wraps
				// for the labels.
				weeks = 51;
				year--;
				yearsBack++;
			}
		} while ((initial_time - (year * 52 + weeks)) < 13
				&& usageCount > 0);
	}

	public void updateMonthUsageResords() {
		int month = 0;
		int usageCount = 0;

		usageCount = dataSource.getUsageRecordsByDeviceId(device.getDeviceHash())
				.size();
		int totalUsage[] = new int[4];
		records.clear();
		do {
			DeviceUsageRecord devUsage = new DeviceUsageRecord();
			List<UsageRecord> records_update = dataSource
					.getDeviceUsageRecordsByMonth(device.getDeviceHash(),
							CommonUtils.getMonthString(month));

			usageCount -= records_update.size();

			if (month == 0)
				devUsage.setDateString("This Month");
			else if (month == 1)
				devUsage.setDateString("Last Month");
			else
				devUsage.setDateString(CommonUtils.getDisplayMonthString(month));

			devUsage.setDeviceId(device.getDeviceHash());

			for (int i = 0; i < 4; i++)
				totalUsage[i] = 0;

			if (records_update != null) {

				if (records_update.size() > 0) {
					for (UsageRecord rec : records_update) {
						totalUsage[dataSource.getComponentById(
								rec.getConponentId()).getNumber()] += rec
								.getUsage();
					}
				}

			}
			devUsage.setUsage(totalUsage);
			records.add(devUsage);
			month++;
		} while (month < 12 && usageCount > 0);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Drops the references to the activity, data source and views so they are not held past
		// destruction.
		activityInstance = null;
		dataSource = null;
		listView = null;
		adp = null;
		super.onDestroy();
	}

}
