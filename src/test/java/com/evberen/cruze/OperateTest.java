package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.csr.mesh.ConfigModelApi;
import com.csr.mesh.MeshService;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.dbhelper.ILyfDBHelper;
import com.evberen.cruze.dbhelper.ILyfDataSource;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.ProtocolSetting;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.ProfileSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The Operate screen with a played bridge and device: connecting, the component states the
 * device reports, switching, locking, dimming, profiles and the auto-charge point.
 */
@RunWith(RobolectricTestRunner.class)
public class OperateTest {

    static final UUID LAMP = UUID.fromString("00000000-0000-0000-0000-00000000a001");
    static final UUID PLUG = UUID.fromString("00000000-0000-0000-0000-00000000a002");
    static final UUID FAN = UUID.fromString("00000000-0000-0000-0000-00000000a003");

    /** ILyfDBHelper keeps its database in a static field; each test starts on a fresh one. */
    @Before
    public void freshDatabase() {
        Harness.setStatic(ILyfDBHelper.class, "instance", null);
    }

    /**
     * A device set up in an earlier session, as FragmentDeviceSetting saves it: the Device row
     * (with its mesh id) and one Component row per component, keyed by the device hash.
     */
    static int storeDevice(UUID uuid, String name, int meshId, int... componentTypes) {
        ILyfDataSource ds = new ILyfDataSource(RuntimeEnvironment.getApplication());
        Device d = new Device();
        d.setUUID(uuid.toString().toUpperCase());
        d.setDeviceHash(MeshService.getDeviceHashFromUuid(uuid));
        d.setDeviceId(meshId);
        d.setName(name);
        d.setDescription("");
        d.setDeviceType(2);
        d.setProfileID(-1);
        d.setRuleID(-1);
        d.setState(3);
        ds.saveOrUpdate(d);
        for (int i = 0; i < componentTypes.length; i++) {
            Component c = new Component();
            c.setDeviceId(d.getDeviceHash());
            c.setNumber(i);
            c.setComponentName("C" + i);
            c.setComponentType(componentTypes[i]);
            c.setId(ds.createComponent(c));
            d.getDeviceComponents().add(c);
        }
        // the save also makes default profiles; only the one-component kind needs the activity
        if (componentTypes.length > 1)
            ProfileSupport.createDefaultProfiles(null, d, ds);
        return d.getDeviceHash();
    }

    /** Lays the list out as the screen would and returns the row at the position. */
    static View row(ListView list, int position) {
        layout(list);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 4000);
    }

    /** The last frame sent, with the odd/even toggle (bit 7 of byte 1) cleared. */
    static String lastFrame() {
        List<String> f = Harness.frames();
        return plain(f.get(f.size() - 1));
    }

    static String plain(String frame) {
        int b1 = Integer.parseInt(frame.substring(2, 4), 16) & 0x7f;
        return frame.substring(0, 2) + String.format("%02x", b1) + frame.substring(4);
    }

    /** The value as little-endian bytes, in hex. */
    static String le(long value, int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            sb.append(String.format("%02x", (value >> (8 * i)) & 0xff));
        return sb.toString();
    }

    static int setting(ILyfDataSource ds, int hash, int number, int type) {
        for (Component c : ds.getComponentsByDeviceId(hash))
            if (c.getNumber() == number)
                for (ProtocolSetting s : ds.getComponentSettingsByComponentId(c.getId()))
                    if (s.getiLyfProtocolSettingsType() == type)
                        return s.getiLyfProtocolSettingsValue();
        return -1;
    }

    /** Connects the bridge, hears the device and opens Operate. */
    static ListView openOperate(ActivityDashboard dashboard, UUID uuid) {
        Harness.bridgeConnected();
        Harness.discovered(uuid, "SW");
        Harness.click(dashboard, R.id.menu_operate);
        return (ListView) dashboard.findViewById(R.id.list_operate_device);
    }

    /** Connects the bridge, hears the device and opens Usage. */
    static ListView openUsage(ActivityDashboard dashboard, UUID uuid) {
        Harness.bridgeConnected();
        Harness.discovered(uuid, "SW");
        Harness.click(dashboard, R.id.menu_usage);
        return (ListView) dashboard.findViewById(R.id.list_usage_detail);
    }

    /** Taps the first row's connect button; the device associates and answers the identify. */
    static void connect(ListView list, int button, int hash, int meshId, String identify) {
        row(list, 0).findViewById(button).performClick();
        Harness.idle();
        Harness.associated(hash, meshId);
        Harness.reply(meshId, identify);
    }

    @Test
    public void connectShowSwitchLockDimAndDisconnect() {
        int hash = storeDevice(LAMP, "Lamp", 0x8001, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, LAMP);
        View r = row(list, 0);
        assertEquals("Lamp", ((TextView) r.findViewById(R.id.txt_operate_device_name)).getText().toString());
        View associate = r.findViewById(R.id.btn_operate_device_associate);
        assertTrue(associate.isEnabled());

        associate.performClick();
        Harness.idle();
        Harness.associated(hash, 0x8001);
        // identify: 17 L 10|20, first frame of a multi-frame command
        assertEquals("30", lastFrame().substring(4, 6));
        // this phone is user 1 on the device, with manager access; component 0 on, unlocked,
        // intensity 10; component 1 (socket) off
        Harness.reply(0x8001, "17 03 90 05 51 00");
        assertEquals(dashboard.getString(R.string.iLyfInfoSubjectUserAccessGrantedString), ShadowToast.getTextOfLatestToast());

        r = row(list, 0);
        GridView grid = (GridView) r.findViewById(R.id.grid_operate_device_component);
        assertEquals(View.VISIBLE, grid.getVisibility());
        layout(grid);
        View dimmer = grid.getChildAt(0);
        View socket = grid.getChildAt(1);
        assertTrue(((ToggleButton) dimmer.findViewById(R.id.btn_operate_switch_toggle)).isChecked());
        assertEquals(10, ((SeekBar) dimmer.findViewById(R.id.seek_operate_switch_intensity)).getProgress());
        assertFalse(((ToggleButton) socket.findViewById(R.id.btn_operate_switch_toggle)).isChecked());
        ILyfDataSource ds = dashboard.dataSource;
        assertEquals(1, setting(ds, hash, 0, 0));
        assertEquals(10, setting(ds, hash, 0, 2));
        assertEquals(0, setting(ds, hash, 1, 0));

        // switch the socket on: component 1, toggle (type 0) = 1
        socket.findViewById(R.id.btn_operate_switch_toggle).performClick();
        Harness.idle();
        assertEquals("1705630101010001", lastFrame());
        Harness.reply(0x8001, "17 02 92 43 01");
        assertEquals(1, setting(ds, hash, 1, 0));
        assertTrue(((ToggleButton) cell(list, 1).findViewById(R.id.btn_operate_switch_toggle)).isChecked());

        // lock the dimmer: component 0, lock (type 1) = 1
        cell(list, 0).findViewById(R.id.btn_operate_switch_lock).performClick();
        Harness.idle();
        assertEquals("1705630100010101", lastFrame());
        Harness.reply(0x8001, "17 02 92 43 01");
        assertEquals(1, setting(ds, hash, 0, 1));
        assertTrue(((ToggleButton) cell(list, 0).findViewById(R.id.btn_operate_switch_lock)).isChecked());

        // dim to 20: component 0, intensity (type 2) = 20, sent when the finger lifts
        SeekBar seek = (SeekBar) cell(list, 0).findViewById(R.id.seek_operate_switch_intensity);
        seek.setProgress(20);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Harness.idle();
        assertEquals("1705630100010214", lastFrame());
        Harness.reply(0x8001, "17 02 92 43 01");
        assertEquals(20, setting(ds, hash, 0, 2));
        assertEquals(20, ((SeekBar) cell(list, 0).findViewById(R.id.seek_operate_switch_intensity)).getProgress());

        // disconnect: the mesh resets the device and the components are no longer shown
        row(list, 0).findViewById(R.id.btn_operate_device_associate).performClick();
        Harness.idle();
        assertEquals(Integer.valueOf(0x8001), ConfigModelApi.reset.get(ConfigModelApi.reset.size() - 1));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.grid_operate_device_component).getVisibility());
    }

    @Test
    public void dimmerLockedByAnotherUserCannotBeDimmed() {
        int hash = storeDevice(LAMP, "Lamp", 0x800a, 2, 3);
        ActivityDashboard dashboard = Harness.launch(false);
        ListView list = openOperate(dashboard, LAMP);
        // user 1, user access; component 0 on, locked by someone else, intensity 10
        connect(list, R.id.btn_operate_device_associate, hash, 0x800a, "17 03 90 04 57 00");
        assertTrue(((ToggleButton) cell(list, 0).findViewById(R.id.btn_operate_switch_toggle)).isChecked());
        assertFalse(cell(list, 0).findViewById(R.id.seek_operate_switch_intensity).isEnabled());
    }

    @Test
    public void applyTheDeviceProfile() {
        // set up with two components, so FragmentDeviceSetting's save gave it the "Default" profile
        int hash = storeDevice(LAMP, "Lamp", 0x8002, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, LAMP);
        row(list, 0).findViewById(R.id.btn_operate_device_associate).performClick();
        Harness.idle();
        Harness.associated(hash, 0x8002);
        Harness.reply(0x8002, "17 03 90 01 51 01");

        View r = row(list, 0);
        assertEquals("Default profile", ((TextView) r.findViewById(R.id.button_operate_device_profile)).getText().toString());
        View apply = r.findViewById(R.id.btn_operate_device_profile);
        assertTrue(apply.isEnabled());
        apply.performClick();
        Harness.idle();
        // both components: {toggle, lock, intensity} = 0; four frames, the first carries the code
        assertEquals("1711630200030000", lastFrame());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("1702430200", plain(Harness.frames().get(Harness.frames().size() - 1)));
        Harness.reply(0x8002, "17 02 92 43 0f");
        ILyfDataSource ds = dashboard.dataSource;
        assertEquals(0, setting(ds, hash, 0, 0));
        assertEquals(0, setting(ds, hash, 0, 2));
        assertEquals(0, setting(ds, hash, 1, 0));
        assertFalse(((ToggleButton) cell(list, 0).findViewById(R.id.btn_operate_switch_toggle)).isChecked());
        assertFalse(row(list, 0).findViewById(R.id.btn_operate_device_profile).isEnabled());
    }

    @Test
    public void socketBecomesChargePointAndLowBatteryRunsAutoCharge() {
        int hash = storeDevice(PLUG, "Plug", 0x8003, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, PLUG);
        connect(list, R.id.btn_operate_device_associate, hash, 0x8003, "17 02 90 01 00");

        // make the socket the charge point: stored, and the socket is locked for it
        cell(list, 0).findViewById(R.id.btn_operate_charge_point).performClick();
        Harness.idle();
        Preferences.ChargePoint cp = dashboard.preferences.getChargePoint();
        assertEquals(PLUG.toString().toUpperCase(), cp.deviceId);
        assertEquals(0, cp.componentNum);
        assertEquals("1705630100010101", lastFrame());
        Harness.reply(0x8003, "17 02 92 43 01");
        View plug = cell(list, 0);
        assertEquals(View.GONE, plug.findViewById(R.id.btn_operate_switch_lock).getVisibility());
        assertFalse(plug.findViewById(R.id.btn_operate_switch_toggle).isEnabled());

        // the user disconnects the plug, which goes on advertising
        row(list, 0).findViewById(R.id.btn_operate_device_associate).performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Harness.discovered(PLUG, "SW");
        int resets = ConfigModelApi.reset.size();

        // the phone's battery drops to 30 %: AutoCharge connects the plug, checks access and
        // switches it on, then disconnects it again
        battery(30);
        Harness.associated(hash, 0x8003);
        assertEquals("30", lastFrame().substring(4, 6));
        Harness.reply(0x8003, "17 02 90 05 02");     // user 1, manager; off, locked
        assertEquals("1705630100010001", lastFrame());
        Harness.reply(0x8003, "17 02 92 43 01");
        assertEquals(resets + 1, ConfigModelApi.reset.size());
    }

    @Test
    public void lockAckLeavesAutoChargesFirstRunGoing() {
        int hash = storeDevice(PLUG, "Plug", 0x8008, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, PLUG);
        connect(list, R.id.btn_operate_device_associate, hash, 0x8008, "17 02 90 01 00");

        // the socket becomes the charge point: its lock goes out, then the battery level (50 %)
        // starts AutoCharge's first run
        cell(list, 0).findViewById(R.id.btn_operate_charge_point).performClick();
        Harness.idle();
        assertEquals("1705630100010101", lastFrame());
        battery(50);

        // the lock's ack does not end the run: access is checked and the socket switched on
        Harness.reply(0x8008, "17 02 92 43 01");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Harness.reply(0x8008, "17 02 90 05 02");     // user 1, manager; off, locked
        assertEquals("1705630100010001", lastFrame());
    }

    static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", level).putExtra("scale", 100));
        Harness.idle();
    }

    /** The component becomes the charge point and the device acks its lock. */
    static void chooseChargePoint(ListView list, int position, int meshId) {
        cell(list, position).findViewById(R.id.btn_operate_charge_point).performClick();
        Harness.idle();
        Harness.reply(meshId, "17 02 92 43 01");
    }

    /** AutoCharge's retry timer fires, as it does 180 s after a run started. */
    static void autoChargeRetryFires() throws Exception {
        Field field = BleService.class.getDeclaredField("autoCharge");
        field.setAccessible(true);
        Object autoCharge = field.get(null);
        Field task = autoCharge.getClass().getDeclaredField("autoChargeCompletionTimerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(autoCharge)).run();
        Harness.idle();
    }

    @Test
    public void chargePointAlreadyOnIsSwitchedOffWhenCharged() {
        int hash = storeDevice(LAMP, "Lamp", 0x800b, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, LAMP);
        // manager access; the dimmer off, the socket on
        connect(list, R.id.btn_operate_device_associate, hash, 0x800b, "17 03 90 01 00 01");
        chooseChargePoint(list, 1, 0x800b);

        // at 30 % the socket is already on, so nothing is sent
        battery(30);
        Harness.reply(0x800b, "17 03 90 05 00 03");    // user 1, manager; socket on, locked
        assertEquals("30", lastFrame().substring(4, 6));

        // the dimmer is switched on as the battery gets full; its ack comes before the socket's
        // state, and the socket is switched off all the same
        cell(list, 0).findViewById(R.id.btn_operate_switch_toggle).performClick();
        Harness.idle();
        battery(100);
        Harness.reply(0x800b, "17 02 92 43 01");
        Harness.reply(0x800b, "17 03 90 05 01 03");
        assertEquals("1705630101010000", lastFrame());
    }

    @Test
    public void autoChargeCutOffByTheBridgeRunsAgainAtTheNextLevel() throws Exception {
        int hash = storeDevice(PLUG, "Plug", 0x800c, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, PLUG);
        connect(list, R.id.btn_operate_device_associate, hash, 0x800c, "17 02 90 01 00");
        chooseChargePoint(list, 0, 0x800c);

        // at 30 % the socket is switched on, but the bridge goes before the socket answers,
        // and it is still gone when the retry comes
        battery(30);
        Harness.reply(0x800c, "17 02 90 05 02");     // user 1, manager; off, locked
        assertEquals("1705630100010001", lastFrame());
        Bundle lost = new Bundle();
        lost.putString("DEVICEADDRESS", Harness.BRIDGE);
        lost.putInt("NUMCONNECTIONS", 0);
        Harness.mesh(2, lost);
        autoChargeRetryFires();

        // the bridge is back and the socket advertises: the next level connects it again
        Harness.bridgeConnected();
        Harness.discovered(PLUG, "SW");
        battery(29);
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.progress_operate).getVisibility());
    }

    @Test
    public void unknownDeviceThatConnectsOnOperateIsAddedAndStored() {
        ActivityDashboard dashboard = Harness.launch(true);
        // the manager chose an own code; a new device still has the default one
        dashboard.preferences.setManagerPassword(dashboard, "secret1");
        ListView list = openOperate(dashboard, FAN);
        int hash = MeshService.getDeviceHashFromUuid(FAN);
        assertEquals(0, list.getCount());

        // an association started from device management completes while Operate is shown
        dashboard.associateDevice(hash);
        Harness.idle();
        Harness.associated(hash, 0x8004);
        assertEquals("30", lastFrame().substring(4, 6));
        Harness.reply(0x8004, "17 01 90 00");               // user access: the code is not ours
        assertEquals("170021", lastFrame());                 // descriptor
        Harness.reply(0x8004, "17 0e 81 02 04 46 61 6e 00 01 00 01 02 03 4c 31 00");
        assertEquals("170025", lastFrame());                 // access list
        Harness.reply(0x8004, "17 05 85 01 00 00 00 2a");    // one other user
        // the list with this phone's user added: 2 ids
        assertEquals("170965020000002a", lastFrame());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(String.format("170445%08x", ActivityDashboard.currentUserId), lastFrame());
        Harness.reply(0x8004, "17 02 92 45 03");
        // manager passcode: old "cruze123", new "secret1"
        assertEquals("171371096372757a", lastFrame());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, list.getCount());
        Harness.reply(0x8004, "17 02 92 51 0f");

        Device stored = dashboard.dataSource.getDeviceByUUIdHash(hash);
        assertEquals("Fan", stored.getName());
        assertEquals(2, stored.getDeviceType());
        assertTrue(stored.isAssociated());
        List<Component> comps = dashboard.dataSource.getComponentsByDeviceId(hash);
        assertEquals(1, comps.size());
        assertEquals("L1", comps.get(0).getComponentName());
        assertEquals(2, comps.get(0).getComponentType());
        assertEquals("Fan", ((TextView) row(list, 0).findViewById(R.id.txt_operate_device_name)).getText().toString());
    }

    @Test
    public void freshUsageIsStoredAndShown() {
        int hash = storeDevice(LAMP, "Lamp", 0x8005, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openUsage(dashboard, LAMP);
        connect(list, R.id.btn_usage_device_associate, hash, 0x8005, "17 03 90 01 00 00");

        // after access the app asks for 4 days of usage; the update button waits for the answer
        assertEquals("17012704", lastFrame());
        assertFalse(row(list, 0).findViewById(R.id.btn_usage_update).isEnabled());
        long now = CommonUtils.getRelativeTimeIntervalInSecs(System.currentTimeMillis());
        // one record for now: component 0 on for 95 min, component 1 for 5 min
        Harness.reply(0x8005, "17 08 87" + le(now, 4) + "005f 0005");
        assertEquals(2, dashboard.dataSource.getUsageRecordsByDeviceId(hash).size());
        View r = row(list, 0);
        assertEquals("Today", ((TextView) r.findViewById(R.id.text_period)).getText().toString());
        assertEquals("1hr35 mins", ((TextView) r.findViewById(R.id.text_comp_0)).getText().toString());
        assertEquals("5 mins", ((TextView) r.findViewById(R.id.text_comp_1)).getText().toString());

        // the row's update button asks again; today's values are replaced, not added
        View update = r.findViewById(R.id.btn_usage_update);
        assertTrue(update.isEnabled());
        update.performClick();
        Harness.idle();
        assertEquals("17012704", lastFrame());
        Harness.reply(0x8005, "17 08 87" + le(now + 60, 4) + "0064 0005");
        assertEquals(2, dashboard.dataSource.getUsageRecordsByDeviceId(hash).size());
        assertEquals("1hr40 mins", ((TextView) row(list, 0).findViewById(R.id.text_comp_0)).getText().toString());
    }

    @Test
    public void usageCanBeAskedAgainAfterATimeout() {
        int hash = storeDevice(LAMP, "Lamp", 0x8009, 2, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openUsage(dashboard, LAMP);
        connect(list, R.id.btn_usage_device_associate, hash, 0x8009, "17 03 90 01 00 00");
        assertEquals("17012704", lastFrame());

        // the device never answers the usage request
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        View update = row(list, 0).findViewById(R.id.btn_usage_update);
        assertTrue(update.isEnabled());

        // Update asks the device again, and its answer shows
        int sent = Harness.frames().size();
        update.performClick();
        Harness.idle();
        assertEquals(sent + 1, Harness.frames().size());
        assertEquals("17012704", lastFrame());
        long now = CommonUtils.getRelativeTimeIntervalInSecs(System.currentTimeMillis());
        Harness.reply(0x8009, "17 08 87" + le(now, 4) + "005f 0005");
        assertEquals("1hr35 mins", ((TextView) row(list, 0).findViewById(R.id.text_comp_0)).getText().toString());
    }

    @Test
    public void deniedOrSilentDeviceIsDisconnectedWithAnAlert() {
        int lamp = storeDevice(LAMP, "Lamp", 0x8006, 2, 3);
        int plug = storeDevice(PLUG, "Plug", 0x8007, 3);
        ActivityDashboard dashboard = Harness.launch(true);
        ListView list = openOperate(dashboard, LAMP);
        Harness.discovered(PLUG, "SW");

        // the lamp does not know this phone's user
        row(list, 0).findViewById(R.id.btn_operate_device_associate).performClick();
        Harness.idle();
        Harness.associated(lamp, 0x8006);
        Harness.reply(0x8006, "17 01 90 03");
        assertAlert(dashboard.getString(R.string.iLyfErrorSubjectUserAccessDeniedString),
                dashboard.getString(R.string.iLyfErrorMessageUserAccessDeniedString));
        assertEquals(Integer.valueOf(0x8006), ConfigModelApi.reset.get(ConfigModelApi.reset.size() - 1));

        // the plug never answers: the identify is retried, then given up
        row(list, 1).findViewById(R.id.btn_operate_device_associate).performClick();
        Harness.idle();
        Harness.associated(plug, 0x8007);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertAlert("Device Communication Error", " Operation on Plug device could not be completed, Please try again");
        assertEquals(Integer.valueOf(0x8007), ConfigModelApi.reset.get(ConfigModelApi.reset.size() - 1));
    }

    static void assertAlert(String title, String message) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(alert).getTitle().toString());
        assertEquals(message, shadowOf(alert).getMessage().toString());
    }

    /** The component cell at the position of the first row's grid. */
    static View cell(ListView list, int position) {
        GridView grid = (GridView) row(list, 0).findViewById(R.id.grid_operate_device_component);
        layout(grid);
        return grid.getChildAt(position);
    }
}
