package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.activity.ActivityInstallSetup;
import com.evberen.cruze.activity.ActivityPasswordEnter;
import com.evberen.cruze.fragment.FragmentLog;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.utility.LogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The Log screen: records written through LogInterface, newest first, and clearing them. */
@RunWith(RobolectricTestRunner.class)
public class LogTest {

    static final int WARNING = 1, ERROR = 2;

    static ListView openLog(ActivityDashboard d) {
        Harness.click(d, R.id.menu_log);
        assertTrue(d.getFragmentManager().findFragmentById(R.id.content_frame) instanceof FragmentLog);
        return (ListView) d.findViewById(R.id.list_log_record);
    }

    static List<String> subjects(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            out.add(((LogRecord) list.getAdapter().getItem(i)).getSubject());
        return out;
    }

    @Test
    public void readLog() {
        ActivityDashboard d = Harness.launch(true);
        LogInterface.createLogRecord(d, "System", ERROR, "First", "one", false, false);
        // Below the stored level (ERROR by default): not kept.
        LogInterface.createLogRecord(d, "System", WARNING, "Hidden", "below level", false, false);
        LogInterface.createLogRecord(d, "Settings", ERROR, "Second", "two", false, false);

        ListView list = openLog(d);
        List<String> shown = subjects(list);
        assertFalse(shown.contains("Hidden"));
        assertTrue(shown.indexOf("Second") < shown.indexOf("First"));
        View row = list.getAdapter().getView(shown.indexOf("Second"), null, list);
        assertEquals("Second", ((TextView) row.findViewById(R.id.log_title)).getText().toString());
        assertEquals("two", ((TextView) row.findViewById(R.id.log_detail)).getText().toString());
        assertEquals(d.dataSource.getLogRecords().size(), shown.size());

        // A record BleService writes while the screen is open shows up at once.
        LogInterface.createLogRecord(Harness.bleService, "System", ERROR, "From service", "three");
        Harness.idle();
        assertEquals("From service", subjects(list).get(0));
    }

    @Test
    public void clearLog() {
        ActivityDashboard d = Harness.launch(true);
        LogInterface.createLogRecord(d, "System", ERROR, "Old", "record", false, false);
        ListView list = openLog(d);
        assertTrue(list.getAdapter().getCount() > 0);
        assertTrue(d.findViewById(R.id.clear_log).isEnabled());

        Harness.click(d, R.id.clear_log);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals(0, d.dataSource.getLogRecords().size());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void mistakesAtSetupAndLoginShowAsThisPhones() {
        Harness.reset();
        Activity setup = Robolectric.buildActivity(ActivityInstallSetup.class).setup().get();
        EntryTest.type(setup, R.id.user_pass, "");
        Harness.click(setup, R.id.next);
        EntryTest.type(setup, R.id.user_pass, "brightway");
        Harness.click(setup, R.id.btn_manager);
        Harness.click(setup, R.id.next);
        Harness.startServices();
        ActivityDashboard first = Harness.follow(setup, ActivityDashboard.class);
        first.preferences.setAutomaticAccessLogin(first, false);

        // A later start, in a new process: no user is loaded until the dashboard opens.
        ActivityDashboard.currentUserId = 0;
        Activity login = Harness.follow(Robolectric.buildActivity(ActivityInstallSetup.class).setup().get(), ActivityPasswordEnter.class);
        EntryTest.type(login, R.id.user_pass, "wrong");
        Harness.click(login, R.id.next);
        EntryTest.type(login, R.id.user_pass, "brightway");
        Harness.click(login, R.id.next);
        List<String> shown = subjects(openLog(Harness.follow(login, ActivityDashboard.class)));
        assertTrue(shown.contains(setup.getString(R.string.iLyfErrorSubjectInvalidAccessCodeString)));
        assertTrue(shown.contains(setup.getString(R.string.iLyfErrorSubjectIncorrectAccessCodeString)));
    }

    @Test
    public void bridgeConnectingWhileLogIsOpenShowsAtOnce() {
        ActivityDashboard d = Harness.launch(true);
        Harness.click(d, R.id.menu_setting);
        Harness.click(d, R.id.system);
        Harness.click(d, R.id.button_info);
        Harness.click(d, R.id.btn_save_sys_setting);
        ListView list = openLog(d);

        assertFalse(d.findViewById(R.id.clear_log).isEnabled());

        Harness.bridgeConnected();
        assertEquals("Evberen Network Status", subjects(list).get(0));
        assertTrue(d.findViewById(R.id.clear_log).isEnabled());
    }
}
