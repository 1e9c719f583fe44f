package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.fragment.FragmentSetting;
import com.evberen.cruze.fragment.FragmentSystemManagement;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.model.User;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.Preferences.ILYF_ENUM_DEVICE_ACCESS_MODE;
import com.evberen.cruze.utility.Preferences.ILYF_ENUM_LOG_SEVERITY;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Settings → System: connectivity, log level, gateway mode, bridge cache, debug mode, backup and reset. */
@RunWith(RobolectricTestRunner.class)
public class SystemSettingsTest {

    static Fragment current(ActivityDashboard d) {
        return d.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Launches in manager mode and taps Settings → System. */
    static ActivityDashboard openSystem() {
        ActivityDashboard d = Harness.launch(true);
        Harness.click(d, R.id.menu_setting);
        Harness.click(d, R.id.system);
        assertTrue(current(d) instanceof FragmentSystemManagement);
        return d;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Ticks a row of a dialog's list, then clicks the button in the list's footer. */
    static void tickRowsAndClickFooter(ListView list, View footerButton, int... rows) {
        for (int row : rows)
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
        footerButton.performClick();
        Harness.idle();
    }

    static View footer(ListView list) {
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    @Test
    public void saveConnectivityLogLevelAndGatewayMode() throws Exception {
        ActivityDashboard d = openSystem();
        Preferences p = d.preferences;
        Harness.click(d, R.id.button_use_existing);
        Harness.click(d, R.id.button_warning);
        Harness.click(d, R.id.switch_gateway_mode_static);
        Harness.click(d, R.id.btn_save_sys_setting);

        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertTrue(current(d) instanceof FragmentSetting);
        assertEquals(ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_USE_CACHED, p.getLocalAccessMode(d));
        assertEquals(ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_WARNING, p.getLogSeverity(d));
        assertTrue(p.isGatewayModeStatic(d));
        // The dashboard keeps the screen on, arms OnBootReceiver's restart alarm and tells BleService.
        assertTrue((d.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertNotNull(shadowOf((AlarmManager) d.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        Field timer = BleService.class.getDeclaredField("staticGatewayTimer");
        timer.setAccessible(true);
        assertNotNull(timer.get(Harness.bleService));
    }

    @Test
    public void staticGatewayTurnedOffBeforeItsTimerStarted() {
        ActivityDashboard d = Harness.launch(true);
        d.preferences.setGatewayModeStatic(d, true);
        Harness.click(d, R.id.menu_setting);
        Harness.click(d, R.id.system);
        Harness.click(d, R.id.switch_gateway_mode_static);
        Harness.click(d, R.id.btn_save_sys_setting);
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertFalse(d.preferences.isGatewayModeStatic(d));
    }

    @Test
    public void localAccessOffDropsModeAndStopsLocalNetwork() {
        ActivityDashboard d = openSystem();
        Harness.bridgeConnected();
        assertTrue(d.isConnected);

        Harness.click(d, R.id.switch_local_access_enable);
        assertEquals(View.GONE, d.findViewById(R.id.layout_local_access_mode).getVisibility());
        Harness.click(d, R.id.button_use_existing);
        Harness.click(d, R.id.btn_save_sys_setting);

        assertFalse(d.preferences.isLocalAccessEnable(d));
        assertEquals(ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW, d.preferences.getLocalAccessMode(d));
        assertFalse(BleService.isConnected);
    }

    @Test
    public void eraseCachedBridge() {
        ActivityDashboard d = openSystem();
        Preferences p = d.preferences;
        Harness.click(d, R.id.button_use_existing);
        Harness.click(d, R.id.button_manage_device_cache);
        assertEquals("Connectivity Cache is Empty, Please put the Access Mode to Scan mode to discover devices", alertMessage());

        // Two named bridges connect in scan mode, and BleService caches each of them.
        String a = "00:00:00:00:00:0A", b = "00:00:00:00:00:0B";
        Harness.namedBridgeConnected(a, "Bridge A", 1);
        Harness.namedBridgeConnected(b, "Bridge B", 2);
        assertEquals(Arrays.asList(a, b), addresses(p.getBluetoothDevices(d)));

        Harness.click(d, R.id.button_manage_device_cache);
        ListView list = findList(dialog());
        assertEquals("Bridge A", list.getAdapter().getItem(0));
        assertEquals("Bridge B", list.getAdapter().getItem(1));
        tickRowsAndClickFooter(list, footer(list), 0);

        assertEquals("Device cache erased.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(b), addresses(p.getBluetoothDevices(d)));
    }

    @Test
    public void debugModeAndDebugSources() {
        ActivityDashboard d = openSystem();
        Preferences p = d.preferences;
        View label = d.findViewById(R.id.text_log_severity);
        assertEquals(View.GONE, d.findViewById(R.id.layout_debug).getVisibility());
        label.performClick();
        assertEquals("To Enable Debug Mode tap 6 more times", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 6; i++)
            label.performClick();
        assertEquals("Debug Mode Enabled", ShadowToast.getTextOfLatestToast());
        assertTrue(p.isDebugMode(d));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_debug).getVisibility());

        Harness.click(d, R.id.button_debug_option);
        ListView list = findList(dialog());
        tickRowsAndClickFooter(list, footer(list), 0, 1);
        assertEquals("Debug Options Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Protocol", "System"), p.getDebugFilter(d));

        Harness.click(d, R.id.button_debug);
        Harness.click(d, R.id.btn_save_sys_setting);
        assertEquals(ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_DEBUG, p.getLogSeverity(d));
        // Debug records are kept only for the chosen sources.
        LogInterface.createLogRecord(d, "Protocol", -1, "kept", "", false, false);
        LogInterface.createLogRecord(d, "Express", -1, "dropped", "", false, false);
        assertTrue(logSubjects(d).contains("kept"));
        assertFalse(logSubjects(d).contains("dropped"));

        // Seven taps turn it off again; taps that stop short time out after 15 s.
        Harness.click(d, R.id.system);
        label = d.findViewById(R.id.text_log_severity);
        for (int i = 0; i < 7; i++)
            label.performClick();
        assertEquals("Debug Mode Disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isDebugMode(d));
        assertEquals(View.GONE, d.findViewById(R.id.layout_debug).getVisibility());
        label.performClick();
        label.performClick();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals("Unable to set Debug Mode due to timeout", ShadowToast.getTextOfLatestToast());
        label.performClick();
        assertEquals("To Enable Debug Mode tap 6 more times", ShadowToast.getTextOfLatestToast());
        assertFalse(p.isDebugMode(d));
    }

    @Test
    public void exportSettingsThenImportThemBack() throws Exception {
        ActivityDashboard d = openSystem();
        Preferences p = d.preferences;
        Harness.click(d, R.id.button_export);
        AlertDialog export = dialog();
        EditText name = (EditText) export.findViewById(R.id.text_file_name);
        assertTrue(name.getText().toString().startsWith("crss"));
        name.setText("backup");
        export.findViewById(R.id.btn_apply).performClick();
        Harness.idle();
        assertEquals("Evberen Cruze Settings Exported to File Successfully", alertMessage());
        File css = new File(Environment.getExternalStorageDirectory(), "EvberenCruze/css");
        assertTrue(new File(css, "backup.cpz").isFile());
        assertTrue(new File(css, "backup.cdz").isFile());
        LogInterface.createLogRecord(d, "System", 2, "after export", "", false, false);
        assertTrue(logSubjects(d).contains("after export"));

        Harness.click(d, R.id.button_info);
        Harness.click(d, R.id.btn_save_sys_setting);
        assertEquals(ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_INFO, p.getLogSeverity(d));

        Harness.click(d, R.id.system);
        Harness.click(d, R.id.button_import);
        ListView list = findList(dialog());
        assertEquals("backup", list.getAdapter().getItem(0));
        View importButton = ((ViewGroup) footer(list)).getChildAt(2);
        tickRowsAndClickFooter(list, importButton, list.getAdapter().getCount() - 1);
        assertEquals("Please select a settings file to import.", ShadowToast.getTextOfLatestToast());
        tickRowsAndClickFooter(list, importButton, 0);
        assertEquals("Evberen Cruze Settings Imported Successfully, Please close the Application and start again for best result", alertMessage());
        assertEquals(ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR, p.getLogSeverity(d));
        // The database is the exported one again: the record written after the export is gone.
        assertFalse(logSubjects(d).contains("after export"));
    }

    @Test
    public void factoryReset() {
        ActivityDashboard d = openSystem();
        Preferences p = d.preferences;
        User other = new User();
        other.setiLyfUserID(0x1234);
        other.setUserName("Other");
        d.dataSource.createUser(other);
        LogInterface.createLogRecord(d, "System", 2, "before reset", "", false, false);
        Harness.click(d, R.id.button_use_existing);
        Harness.click(d, R.id.btn_save_sys_setting);
        Harness.click(d, R.id.system);

        Harness.click(d, R.id.button_set_default);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals("Evberen Cruze reset to Default Settings. Please close the application and start again", alertMessage());
        assertFalse(p.isSetupCompleted(d));
        assertEquals("", p.getManagerPassword(d));
        assertTrue(p.isLocalAccessEnable(d));
        assertEquals(ILYF_ENUM_DEVICE_ACCESS_MODE.ILYF_ENUM_DEVICE_ACCESS_MODE_FIND_NEW, p.getLocalAccessMode(d));
        assertEquals(ILYF_ENUM_LOG_SEVERITY.ILYF_ENUM_LOG_SEVERITY_ERROR, p.getLogSeverity(d));
        List<User> users = d.dataSource.getAllUsers();
        assertEquals(1, users.size());
        assertEquals(ActivityDashboard.currentUserId, users.get(0).getiLyfUserID());
        assertTrue(users.get(0).isCurrent());
        List<LogRecord> log = d.dataSource.getLogRecords();
        assertEquals(1, log.size());
        assertEquals("Evberen Cruze Settings", log.get(0).getSubject());
        // The screen shows the defaults again.
        assertTrue(((Switch) d.findViewById(R.id.switch_local_access_enable)).isChecked());
        assertEquals(View.VISIBLE, d.findViewById(R.id.layout_num_bridges).getVisibility());
    }

    @Test
    public void videoStreamParameters() {
        ActivityDashboard d = openSystem();
        Harness.click(d, R.id.switch_gateway_mode_static);
        Harness.click(d, R.id.switch_enable_video_streaming);
        Harness.click(d, R.id.button_streaming_params);
        AlertDialog params = dialog();
        ((SeekBar) params.findViewById(R.id.seek_width)).setProgress(16);
        ((SeekBar) params.findViewById(R.id.seek_height)).setProgress(12);
        ((SeekBar) params.findViewById(R.id.seek_data_rate)).setProgress(10);
        ((SeekBar) params.findViewById(R.id.seek_camera_brightness)).setProgress(2);
        params.findViewById(R.id.btn_save).performClick();
        Harness.idle();
        assertFalse(params.isShowing());
        Preferences.GatewayVideoStreamParams v = d.preferences.getGatewayVideoStreamParams();
        assertEquals(320, v.resolutionWidth);
        assertEquals(240, v.resolutionHeight);
        assertEquals(400, v.dataRate);
        assertEquals(2, v.brightness);

        // A bar at 0 is refused with a warning and nothing is stored.
        Harness.click(d, R.id.button_streaming_params);
        params = dialog();
        ((SeekBar) params.findViewById(R.id.seek_width)).setProgress(0);
        params.findViewById(R.id.btn_save).performClick();
        Harness.idle();
        assertEquals("Incorrect Parameters", alertMessage());
        assertTrue(params.isShowing());
        assertEquals(320, d.preferences.getGatewayVideoStreamParams().resolutionWidth);
    }

    static ListView findList(AlertDialog dialog) {
        View root = dialog.getWindow().getDecorView();
        ListView found = find(root);
        assertNotNull(found);
        return found;
    }

    private static ListView find(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView l = find(((ViewGroup) v).getChildAt(i));
                if (l != null)
                    return l;
            }
        return null;
    }

    private static List<String> logSubjects(ActivityDashboard d) {
        List<String> out = new ArrayList<String>();
        for (LogRecord r : d.dataSource.getLogRecords())
            out.add(r.getSubject());
        return out;
    }

    private static List<String> addresses(List<Preferences.BridgeParams> list) {
        List<String> out = new ArrayList<String>();
        for (Preferences.BridgeParams bp : list)
            out.add(bp.bridge.getAddress());
        return out;
    }
}
