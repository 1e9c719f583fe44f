package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.csr.mesh.ConfigModelApi;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.fragment.FragmentAssociation;
import com.evberen.cruze.fragment.FragmentDeviceSetting;
import com.evberen.cruze.fragment.FragmentUserListDeviceSetting;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

/**
 * Settings → Device: finding, associating, identifying, setting up and deleting a device, with the
 * test playing the bridge and the device (mesh messages in, frames out).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest {

    /** The descriptor a switch-like device returns: type 2, name "SW", description "D", one component "L1". */
    private static final String DESCRIPTOR = "17 0E 81 02 03 53 57 00 02 44 00 01 42 03 4C 31 00";

    private ActivityDashboard dashboard;

    @Test
    public void findAndOpenDeviceForSetup() {
        openDeviceList(true);
        UUID uuid = uuid(1);
        int hash = Harness.discovered(uuid, "SW");

        View row = row(0);
        assertEquals(1, deviceList().getAdapter().getCount());
        assertEquals(uuid.toString().toUpperCase(), text(row, R.id.text_device_uuid));
        assertEquals(R.drawable.round_grey, stateIcon(row));

        tapRow(0);
        assertTrue(screen() instanceof FragmentDeviceSetting);
        assertEquals(1, Harness.bleService.getDeviceFromHash(hash).getState()); // CONNECTING
        assertEquals("Please wait...", shadowOf((ProgressDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());

        Harness.associated(hash, 0x8101);
        assertEquals("Evberen device SW connected", ShadowToast.getTextOfLatestToast());
        assertEquals("170021", last());

        Harness.reply(0x8101, DESCRIPTOR);
        assertEquals("SW", text(R.id.edit_device_name));
        assertEquals("D", text(R.id.edit_device_description));
        assertEquals(uuid.toString().toUpperCase(), text(R.id.text_device_uuid));
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        // Leaving without saving lets the device go and stores nothing.
        dashboard.onBackPressed();
        Harness.idle();
        assertTrue(screen() instanceof FragmentAssociation);
        assertTrue(ConfigModelApi.reset.contains(0x8101));
        assertEquals(0, dashboard.dataSource.getDeviceByUUIdHash(hash).getDeviceHash());
    }

    @Test
    public void identifyWithManagerPasscode() {
        openDeviceList(true);
        openNewDevice(uuid(2), 0x8201);

        verify("0000");
        String identify = lastCommand();
        assertEquals("170e10", identify.substring(0, 6));
        assertEquals(user(ActivityDashboard.currentUserId) + "05" + "30303030" + "00", identify.substring(14));
        Harness.reply(0x8201, "17 01 90 00");
        assertAlert("Device Passcode Error");
        assertTrue(logged("Device Passcode Error"));

        verify("1234");
        assertTrue(lastCommand().endsWith("05" + "31323334" + "00"));
        Harness.reply(0x8201, "17 01 90 01");
        assertEquals(View.VISIBLE, view(R.id.layout_visible_to_manager).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_setting_save).getVisibility());
        assertEquals(View.GONE, view(R.id.button_verify).getVisibility());
        assertEquals("1702020100", lastCommand()); // get settings: stale time

        Harness.reply(0x8201, "17 03 82 01 00 05");
        assertEquals(5, ((SeekBar) view(R.id.seek_manager_device_setting_stale_timeout)).getProgress());
        assertEquals("5 mins", text(R.id.seek_manager_device_setting_stale_timeout_val));
        assertEquals("170025", last()); // get access list

        Harness.reply(0x8201, "17 05 85 01 00 00 00 42");
        assertEquals("robolectric", text(R.id.text_device_user_list));
        assertTrue(view(R.id.text_device_user_list).isEnabled());
    }

    @Test
    public void saveSettingsInManagerMode() {
        openDeviceList(true);
        User ann = new User();
        ann.setiLyfUserID(0x0A);
        ann.setUserName("Ann");
        dashboard.dataSource.createUserIfNotThere(ann);
        int hash = openNewDevice(uuid(3), 0x8301);
        verify("1234");
        Harness.reply(0x8301, "17 01 90 01");
        Harness.reply(0x8301, "17 03 82 01 00 05");
        Harness.reply(0x8301, "17 05 85 01 00 00 00 42");

        // The users allowed: Ann in, the unknown 0x42 out.
        view(R.id.text_device_user_list).performClick();
        Harness.idle();
        assertTrue(screen() instanceof FragmentUserListDeviceSetting);
        tick("Ann");
        tick("Unknown");
        view(R.id.btn_select).performClick();
        dashboard.onBackPressed();
        Harness.idle();
        assertTrue(screen() instanceof FragmentDeviceSetting);
        assertEquals("Ann,robolectric", text(R.id.text_device_user_list));

        ((EditText) view(R.id.edit_device_name)).setText("Porch");
        ((SeekBar) view(R.id.seek_manager_device_setting_stale_timeout)).setProgress(10);
        view(R.id.button_setting_save).performClick();
        settle();
        assertEquals("17084106" + hex("Porch") + "00ff", lastCommand());
        Harness.reply(0x8301, "17 02 92 41 03");
        settle();
        assertEquals("17034201000a", lastCommand()); // stale time 10
        Harness.reply(0x8301, "17 02 92 42 01");
        settle();
        assertEquals("17094502" + user(ActivityDashboard.currentUserId) + user(0x0A), lastCommand());
        Harness.reply(0x8301, "17 02 92 45 03");

        // The device still has the passcode typed at Verify: it is changed to this app's manager passcode.
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change Manager Passcode", shadowOf(change).getTitle().toString());
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("17105105" + hex("1234") + "0009" + hex("cruze123") + "00", lastCommand());
        Harness.reply(0x8301, "17 02 92 51 0F");
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());

        Device stored = dashboard.dataSource.getDeviceByUUIdHash(hash);
        assertEquals("Porch", stored.getName());
        List<Component> comps = dashboard.dataSource.getComponentsByDeviceId(hash);
        assertEquals(1, comps.size());
        assertEquals("L1", comps.get(0).getComponentName());
    }

    @Test
    public void saveSettingsInUserMode() {
        openDeviceList(false);
        int hash = openNewDevice(uuid(4), 0x8401);
        String identify = lastCommand(); // no passcode in user mode
        assertEquals("170910", identify.substring(0, 6));
        assertEquals(user(ActivityDashboard.currentUserId) + "ff", identify.substring(14));
        int sent = Harness.frames().size();
        Harness.reply(0x8401, "17 01 90 00");
        assertEquals(View.VISIBLE, view(R.id.layout_visible_to_user).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.button_setting_save).getVisibility());

        ((EditText) view(R.id.edit_device_description)).setText("Garage");
        ((SeekBar) view(R.id.seek_setting_disconnect_time)).setProgress(7);
        view(R.id.button_setting_save).performClick();
        settle();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, Harness.frames().size()); // nothing goes to the device

        Device stored = dashboard.dataSource.getDeviceByUUIdHash(hash);
        assertEquals("Garage", stored.getDescription());
        assertEquals(Integer.valueOf(7), stored.getUserModeDeviceData().getDisconnectAfter());
        assertEquals(1, dashboard.dataSource.getComponentsByDeviceId(hash).size());
    }

    @Test
    public void deleteStoredDevice() {
        openDeviceList(false);
        UUID uuid = uuid(5);
        int hash = openNewDevice(uuid, 0x8501);
        Harness.reply(0x8501, "17 01 90 00");
        view(R.id.button_setting_save).performClick();
        dashboard.onBackPressed();
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        rotate();

        // Listed once as stored, also after a rotation; red while offline, green once heard again.
        assertEquals(1, deviceList().getAdapter().getCount());
        assertEquals("SW", text(row(0), R.id.text_device_name));
        assertEquals(R.drawable.round_red, stateIcon(row(0)));
        Harness.discovered(uuid, "SW");
        assertEquals(R.drawable.round_green, stateIcon(row(0)));

        deviceList().getOnItemLongClickListener().onItemLongClick(deviceList(), row(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete SW ?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.idle();

        assertEquals(0, deviceList().getAdapter().getCount());
        assertEquals(0, dashboard.dataSource.getDeviceByUUIdHash(hash).getDeviceHash());
        assertTrue(dashboard.dataSource.getComponentsByDeviceId(hash).isEmpty());
    }

    @Test
    public void deniedUserTimeoutsAndFailedAssociation() {
        openDeviceList(false);

        // A user the device does not know is sent back to the list, and the device let go.
        openNewDevice(uuid(6), 0x8601);
        Harness.reply(0x8601, "17 01 90 03");
        assertAlert("Access Denied");
        assertTrue(screen() instanceof FragmentAssociation);
        assertTrue(ConfigModelApi.reset.contains(0x8601));

        // No reply: the command goes out three more times, 10 s apart, then the screen gives up.
        openNewDevice(uuid(7), 0x8701);
        int sent = identifies();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(sent + 3, identifies());
        assertAlert("Device Communication Error");
        assertTrue(screen() instanceof FragmentAssociation);

        // Association fails (the mesh gives up waiting for 102): the screen tells so and goes back,
        // but not when another device's association fails.
        int hash = Harness.discovered(uuid(8), "SW");
        int other = Harness.discovered(uuid(12), "SW");
        tapRow(rowOf(uuid(8)));
        assertTrue(screen() instanceof FragmentDeviceSetting);
        Bundle failed = new Bundle();
        failed.putInt("EXPECTEDMESSAGE", 102);
        failed.putInt("UUIDHASH31", other);
        Harness.mesh(201, failed);
        assertTrue(screen() instanceof FragmentDeviceSetting);
        failed.putInt("UUIDHASH31", hash);
        Harness.mesh(201, failed);
        assertAlert("Device Connection Error");
        assertTrue(screen() instanceof FragmentAssociation);
    }

    @Test
    public void heardDevicesAreListedByName() {
        openDeviceList(true);
        Harness.discovered(uuid(9), "SW");
        assertEquals("SW", text(row(rowOf(uuid(9))), R.id.text_device_name));
    }

    @Test
    public void editAfterChoosingUsers() {
        openDeviceList(true);
        int hash = Harness.discovered(uuid(10), "SW");
        tapRow(rowOf(uuid(10)));
        Harness.associated(hash, 0x8a01);
        // two components, so each has a name field in the grid
        Harness.reply(0x8a01, "17 13 81 02 03 53 57 00 02 44 00 02 42 03 4C 31 00 42 03 4C 32 00");
        verify("cruze123");
        Harness.reply(0x8a01, "17 01 90 01");
        Harness.reply(0x8a01, "17 03 82 01 00 05");
        Harness.reply(0x8a01, "17 05 85 01" + user(ActivityDashboard.currentUserId));

        // the user choice screen, then back: the fields are editable again
        view(R.id.text_device_user_list).performClick();
        Harness.idle();
        dashboard.onBackPressed();
        Harness.idle();
        assertTrue(view(R.id.edit_device_name).isEnabled());
        assertTrue(view(R.id.edit_device_description).isEnabled());

        // the second component renamed in the grid, then saved
        GridView grid = (GridView) view(R.id.grid_setting_switches);
        OperateTest.layout(grid);
        EditText comp = (EditText) grid.getChildAt(1).findViewById(R.id.edit_setting_switch_name);
        comp.requestFocus();
        comp.setText("Kitchen");
        view(R.id.edit_device_name).requestFocus();
        view(R.id.button_setting_save).performClick();
        settle();
        assertEquals("170e41ffff0101ff08" + hex("Kitchen") + "00", lastCommand()); // component 1 renamed
        assertEquals("Kitchen", dashboard.dataSource.getComponentsByDeviceId(hash).get(1).getComponentName());
    }

    @Test
    public void accessListKeptWhenScreenRotates() {
        openDeviceList(true);
        User ann = new User();
        ann.setiLyfUserID(0x0A);
        ann.setUserName("Ann");
        dashboard.dataSource.createUserIfNotThere(ann);
        openNewDevice(uuid(13), 0x8d01);
        verify("cruze123");
        Harness.reply(0x8d01, "17 01 90 01");
        Harness.reply(0x8d01, "17 03 82 01 00 05");
        Harness.reply(0x8d01, "17 05 85 01 00 00 00 0A");

        rotate();
        Harness.idle();
        assertEquals("Ann,robolectric", text(R.id.text_device_user_list));
        view(R.id.button_setting_save).performClick();
        settle();
        assertEquals("17094502" + user(0x0A) + user(ActivityDashboard.currentUserId), lastCommand());
    }

    @Test
    public void deviceHeardAgainWhileSetupIsOpen() {
        openDeviceList(true);
        UUID uuid = uuid(11);
        openNewDevice(uuid, 0x8b01);
        verify("cruze123");
        Harness.reply(0x8b01, "17 01 90 01");
        Harness.reply(0x8b01, "17 03 82 01 00 05");
        Harness.reply(0x8b01, "17 05 85 01 00 00 00 42");

        // the link drops and comes back: the device is heard, associated and identified again
        int hash = Harness.discovered(uuid, "SW");
        Harness.associated(hash, 0x8b02);
        Harness.reply(0x8b02, DESCRIPTOR);
        settle();
        Harness.reply(0x8b02, "17 01 90 01");
        assertEquals("5 mins", text(R.id.seek_manager_device_setting_stale_timeout_val));
        assertEquals(View.VISIBLE, view(R.id.button_setting_save).getVisibility());
    }

    // ---------------------------------------------------------------------------------------

    private void openDeviceList(boolean manager) {
        dashboard = Harness.launch(manager);
        Harness.click(dashboard, R.id.menu_setting);
        Harness.click(dashboard, R.id.device);
        Harness.bridgeConnected();
    }

    /** J6 with no checks: the device is heard, tapped, associated and describes itself. */
    private int openNewDevice(UUID uuid, int meshId) {
        int hash = Harness.discovered(uuid, "SW");
        tapRow(rowOf(uuid));
        Harness.associated(hash, meshId);
        Harness.reply(meshId, DESCRIPTOR);
        settle();
        return hash;
    }

    private int rowOf(UUID uuid) {
        ListAdapter rows = deviceList().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            if (uuid.toString().equalsIgnoreCase(((Device) rows.getItem(i)).getUUID()))
                return i;
        throw new AssertionError("no row for " + uuid);
    }

    private static int stateIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.image_device_state)).getDrawable()).getCreatedFromResId();
    }

    /** How many identify commands went out (first frames with code 0x10). */
    private static int identifies() {
        int n = 0;
        for (String f : Harness.frames())
            if (f.substring(4, 6).equals("30"))
                n++;
        return n;
    }

    private void verify(String passcode) {
        ((EditText) view(R.id.edit_device_passcode)).setText(passcode);
        view(R.id.button_verify).performClick();
        settle();
    }

    private void tick(String userName) {
        ListView list = (ListView) view(R.id.list_user);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (userName.equals(text(row, R.id.user_name))) {
                CheckBox box = (CheckBox) row.findViewById(R.id.check_user_access);
                box.performClick();
                Harness.idle();
                return;
            }
        }
        throw new AssertionError("no user " + userName);
    }

    private Fragment screen() {
        return dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    private View view(int id) {
        View v = screen().getView().findViewById(id);
        if (v == null)
            throw new AssertionError("no view " + dashboard.getResources().getResourceEntryName(id));
        return v;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private ListView deviceList() {
        return (ListView) view(R.id.device_list);
    }

    private View row(int i) {
        ListView list = deviceList();
        return list.getAdapter().getView(i, null, list);
    }

    private void tapRow(int i) {
        deviceList().performItemClick(row(i), i, i);
        Harness.idle();
    }

    private static void assertAlert(String title) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(title, shadowOf(alert).getTitle().toString());
    }

    private boolean logged(String subject) {
        for (LogRecord rec : dashboard.dataSource.getLogRecords())
            if (subject.equals(rec.getSubject()))
                return true;
        return false;
    }

    /** Lets the frames of a command go out (4 repeats, 120 ms apart, per frame). */
    /** Turns the screen to landscape; the dashboard handles the change itself. */
    private void rotate() {
        Configuration land = new Configuration(dashboard.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        dashboard.onConfigurationChanged(land);
    }

    private static void settle() {
        Harness.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }

    private static UUID uuid(int n) {
        return UUID.fromString(String.format("c0ffee%02x-1234-5678-9abc-def012345678", n));
    }

    private static String user(int id) {
        return String.format("%08x", id);
    }

    private static String hex(String s) {
        return Harness.hex(s.getBytes());
    }

    private static String last() {
        List<String> frames = Harness.frames();
        return frames.get(frames.size() - 1);
    }

    /** The last command the app sent, put together from its frames: 17 L code body, with the toggle bit and first-frame flag cleared. */
    private static String lastCommand() {
        List<String> frames = Harness.frames();
        int first = frames.size() - 1;
        while (first > 0 && (Integer.parseInt(frames.get(first).substring(4, 6), 16) & 0x20) == 0)
            first--;
        String head = frames.get(first);
        StringBuilder out = new StringBuilder("17");
        out.append(String.format("%02x", Integer.parseInt(head.substring(2, 4), 16) & 0x7f));
        out.append(String.format("%02x", Integer.parseInt(head.substring(4, 6), 16) & ~0x20));
        for (int i = first; i < frames.size(); i++)
            out.append(frames.get(i).substring(6));
        return out.toString();
    }
}
