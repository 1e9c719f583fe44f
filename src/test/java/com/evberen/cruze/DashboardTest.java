package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.activity.ActivityInstallSetup;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.background.OnBootReceiver;
import com.evberen.cruze.fragment.FragmentExpress;
import com.evberen.cruze.fragment.FragmentLog;
import com.evberen.cruze.fragment.FragmentOperate;
import com.evberen.cruze.fragment.FragmentSetting;
import com.evberen.cruze.fragment.FragmentUsage;
import com.evberen.cruze.model.User;
import com.evberen.cruze.utility.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The dashboard: its screens, its link to BleService, the current user, and a static gateway after a boot. */
@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Test
    public void menuOpensScreensAndServiceLinkWorks() {
        ActivityDashboard dashboard = Harness.launch(false);

        assertScreen(dashboard, R.id.menu_operate, FragmentOperate.class);
        assertScreen(dashboard, R.id.menu_express, FragmentExpress.class);
        assertScreen(dashboard, R.id.menu_usage, FragmentUsage.class);
        assertScreen(dashboard, R.id.menu_log, FragmentLog.class);
        assertScreen(dashboard, R.id.menu_setting, FragmentSetting.class);
        // No slides on this phone: the slide runner leaves again, back to the screen before it.
        assertScreen(dashboard, R.id.menu_slide_runner, FragmentSetting.class);
        assertFalse(dashboard.isFinishing());

        // Registered: the service's bridge update reaches the dashboard.
        assertFalse(dashboard.isConnected);
        Harness.bridgeConnected();
        assertTrue(dashboard.isConnected);

        // The heartbeat comes from the dashboard's own timer thread.
        long end = System.currentTimeMillis() + 5000;
        while (!Harness.bleService.didRecieveHeartbeat && System.currentTimeMillis() < end) {
            Harness.idle();
            Thread.yield();
        }
        assertTrue(Harness.bleService.didRecieveHeartbeat);
    }

    @Test
    public void currentUserIsTheCurrentUserRowAndStaysOnNextStart() {
        ActivityDashboard first = Harness.launch(true);
        int id = ActivityDashboard.currentUserId;
        assertNotEquals(0, id);
        List<User> users = first.dataSource.getAllUsers();
        assertEquals(1, users.size());
        assertEquals(id, users.get(0).getiLyfUserID());
        assertTrue(users.get(0).isCurrent());

        // A later start (auto-login is on after setup) reads the same user back.
        ActivityDashboard.currentUserId = 0;
        Activity launcher = Robolectric.buildActivity(ActivityInstallSetup.class).setup().get();
        ActivityDashboard second = Harness.follow(launcher, ActivityDashboard.class);
        assertEquals(id, ActivityDashboard.currentUserId);
        assertEquals(1, second.dataSource.getAllUsers().size());
    }

    @Test
    public void staticGatewayAfterBoot() {
        ActivityDashboard first = Harness.launch(true);
        first.preferences.setGatewayModeStatic(first, true);
        // The phone restarts: the process's static state is gone.
        Harness.setStatic(OnBootReceiver.class, "pi", null);
        Harness.setStatic(OnBootReceiver.class, "am", null);
        Harness.setStatic(Preferences.class, "instance", null);
        Harness.setStatic(Preferences.class, "sharedpreferences", null);

        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Harness.idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(started);
        assertEquals(BleService.class.getName(), started.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        assertEquals(30 * 1000, alarm.getIntervalMs());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();

        // The alarm restarts BleService; with no client it brings the dashboard back.
        BleService service = Harness.startServices();
        service.onStartCommand(restart, 0, 1);
        Intent relaunch = shadowOf(service).getNextStartedActivity();
        assertEquals(ActivityDashboard.class.getName(), relaunch.getComponent().getClassName());

        // The dashboard in static mode keeps the alarm going itself.
        OnBootReceiver.stopTimer(service);
        assertTrue(alarms().isEmpty());
        ActivityDashboard dashboard = Robolectric.buildActivity(ActivityDashboard.class, relaunch).setup().get();
        Harness.idle();
        assertTrue(dashboard.preferences.isGatewayModeStatic(dashboard));
        assertEquals(30 * 1000, alarm().getIntervalMs());

        // The gateway tells of its local network by a notification.
        Harness.bridgeConnected();
        NotificationManager nm = (NotificationManager) dashboard.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Evberen Network Status",
                shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle().toString());
    }

    /** The alarms that restart BleService (Smack's ping keeps an alarm of its own). */
    private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<ShadowAlarmManager.ScheduledAlarm>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            Intent i = a.operation == null ? null : shadowOf(a.operation).getSavedIntent();
            if (i != null && i.getComponent() != null && BleService.class.getName().equals(i.getComponent().getClassName()))
                out.add(a);
        }
        return out;
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms();
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static void assertScreen(ActivityDashboard dashboard, int menu, Class<? extends Fragment> screen) {
        Harness.click(dashboard, menu);
        Fragment shown = dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue("expected " + screen.getSimpleName() + ", got " + shown, screen.isInstance(shown));
    }
}
