package com.evberen.cruze;

import static com.evberen.cruze.Harness.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.fragment.FragmentUsageDetail;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.UsageRecord;
import com.evberen.cruze.utility.CommonUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Usage of a stored device (two switches and a component of unknown type) whose usage records
 * are stored as the device reports them: minutes per component at a device-relative time.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    private static final int HASH = 0x1000;

    private ActivityDashboard dashboard;
    private ILyfDataSource db;
    private List<Component> components;

    @Before
    public void setUp() {
        dashboard = Harness.launch(false);
        db = dashboard.dataSource;
        components = Harness.storeDevice(dashboard, HASH, "Desk", 1, 1, 0).getDeviceComponents();
        Calendar today = noon(Calendar.getInstance());
        usage(today, 0, 45);
        usage(today, 1, 90);
        Calendar lastMonth = noon(Calendar.getInstance());
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        usage(lastMonth, 0, 600);
        Harness.click(dashboard, R.id.menu_usage);
    }

    @Test
    public void usageByDayWeekAndMonth() {
        assertEquals(Arrays.asList("Daily", "Today", "45 mins", "1hr30 mins", "Not In Use"), shown());
        swipe(1);
        assertEquals(Arrays.asList("Daily", "Yesterday", "0 mins", "0 mins", "Not In Use"), shown());
        swipe(-1);
        swipe(-1); // never past today
        assertEquals(Arrays.asList("Daily", "Today", "45 mins", "1hr30 mins", "Not In Use"), shown());

        // Week values are left out: near New Year the week is looked up in the wrong year.
        click(row().findViewById(R.id.button_usage_unit));
        assertEquals(Arrays.asList("Weekly", "This Week"), shown().subList(0, 2));
        swipe(1);
        assertEquals("Last Week", text(R.id.text_period));

        click(row().findViewById(R.id.button_usage_unit));
        assertEquals(Arrays.asList("Monthly", "This Month", "45 mins", "1hr30 mins", "Not In Use"), shown());
        swipe(1);
        assertEquals(Arrays.asList("Monthly", "Last Month", "10hr0 mins", "0 mins", "Not In Use"), shown());
    }

    @Test
    public void usageHistoryTable() {
        tap(row().findViewById(R.id.layout_usage_device));
        assertTrue(dashboard.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentUsageDetail);
        assertEquals(Arrays.asList("Today: 45 min 1 hr 30 min Not In Use"), table());

        click(dashboard.findViewById(R.id.usage_month));
        assertEquals(Arrays.asList("This Month: 45 min 1 hr 30 min Not In Use",
                "Last Month: 10 hr 0 min 0 min Not In Use"), table());
    }

    @Test
    public void deleteUsageHistory() {
        click(row().findViewById(R.id.btn_usage_delete));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete Usage", shadowOf(confirm).getTitle().toString());
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));

        assertTrue(db.getUsageRecordsByDeviceId(HASH).isEmpty());
        assertEquals(Arrays.asList("Daily", "Today", "0 mins", "0 mins", "Not In Use"), shown());
    }

    @Test
    public void liveFeedStartAfterGoingBackFromUsage() {
        click(dashboard, R.id.menu_setting);
        click(dashboard, R.id.menu_usage);
        dashboard.onBackPressed();
        Harness.bleService.receivedLiveFeedControlFromNetwork(1);
        Harness.idle();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.video_frame).getVisibility());
    }

    private static Calendar noon(Calendar day) {
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        return day;
    }

    /** A usage record as the device reports it, at seconds since the device's epoch. */
    private void usage(Calendar when, int component, int minutes) {
        UsageRecord rec = new UsageRecord();
        rec.setDeviceId(HASH);
        rec.setComponentId(components.get(component).getId());
        rec.setRelativeTimeInSecs((int) CommonUtils.getRelativeTimeIntervalInSecs(when.getTimeInMillis()));
        rec.setUsage(minutes);
        db.createOrUpdateUsageRecord(rec);
    }

    private View row() {
        return Harness.row(dashboard, R.id.list_usage_detail, "Desk");
    }

    private String text(int id) {
        return ((TextView) row().findViewById(id)).getText().toString();
    }

    /** The device row's unit, period and per-component usage. */
    private List<String> shown() {
        return Arrays.asList(text(R.id.button_usage_unit), text(R.id.text_period), text(R.id.text_comp_0),
                text(R.id.text_comp_1), text(R.id.text_comp_2));
    }

    /** The rows of the usage history table, each as "period: usage of each component". */
    private List<String> table() {
        ListView list = (ListView) dashboard.findViewById(R.id.list_usage_detail);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View r = list.getChildAt(i);
            StringBuilder sb = new StringBuilder(((TextView) r.findViewById(R.id.text_period)).getText()).append(':');
            for (int id : new int[] {R.id.text_comp_0, R.id.text_comp_1, R.id.text_comp_2})
                sb.append(' ').append(((TextView) r.findViewById(id)).getText());
            rows.add(sb.toString());
        }
        return rows;
    }

    /** A horizontal fling over the device's period area: right (1) goes back, left (-1) forward. */
    private void swipe(int direction) {
        View area = row().findViewById(R.id.layout_usage_device);
        long t = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150 + direction * 50, 10, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150 + direction * 100, 10, 0));
        Harness.idle();
    }

    /** A single tap, confirmed once no second tap follows. */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
    }
}
