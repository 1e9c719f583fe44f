package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.csr.mesh.MeshService;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.fragment.FragmentDeviceSetting;
import com.evberen.cruze.fragment.FragmentRemoteNetworkInfo;
import com.evberen.cruze.fragment.FragmentSystemManagement;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.model.LogRecord;
import com.evberen.cruze.utility.CommonUtils;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.utility.Preferences;
import com.evberen.cruze.utility.crypto;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * Remote access between a phone and a static gateway over the local XMPP server of stubs/xmpp,
 * which this class starts and stops. One side is the app, the other a plain Smack client that
 * speaks the app's messages: first the app as the phone with a played gateway, then the app as
 * the static gateway with a played phone. What the host would provide is given here as sticky
 * broadcasts: the network state (connectivity) and, where needed, the battery level.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {
    static final String PHONE = "phone", PHONE_PW = "phonepw";
    static final String GATEWAY = "gateway", GATEWAY_PW = "gatewaypw";
    static final String ACCESS_CODE = "brightway"; // the default user password, the messages' AES key
    static final int GATEWAY_UID = 4242, PHONE_UID = 777;

    static File serverData;
    static String serverPid;

    ActivityDashboard dashboard;
    /** The other side: a played static gateway when the app is the phone, a played phone when the app is the gateway. */
    Peer gateway = new Peer(GATEWAY, GATEWAY_PW), phone = new Peer(PHONE, PHONE_PW);

    @BeforeClass
    public static void startServer() throws Exception {
        serverData = Files.createTempDirectory("xmpp").toFile();
        run("stubs/xmpp/create-accounts.sh", PHONE, PHONE_PW, GATEWAY, GATEWAY_PW);
        serverPid = run("stubs/xmpp/start.sh").trim();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (serverPid != null)
            run("stubs/xmpp/stop.sh", serverPid);
        try (Stream<Path> files = Files.walk(serverData.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    static String run(String... cmd) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("XMPP_DATA", serverData.getAbsolutePath());
        Process p = pb.start();
        StringBuilder out = new StringBuilder();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            for (String line; (line = r.readLine()) != null; )
                out.append(line).append('\n');
        }
        if (p.waitFor() != 0)
            throw new AssertionError(Arrays.toString(cmd) + " failed:\n" + out);
        String[] lines = out.toString().trim().split("\n");
        return lines[lines.length - 1];
    }

    @Before
    public void setUp() throws Exception {
        // The host's sticky connectivity broadcast, which a receiver registered for it gets at once.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @After
    public void tearDown() {
        if (Harness.bleService != null)
            Harness.bleService.remoteDeviceEnable(false);
        gateway.connection.disconnect();
        phone.connection.disconnect();
    }

    // --- the app as the phone, a played static gateway on the other side ---

    /** J20: remote access on, from Settings → System; a wrong password does not log in, the right one does. */
    @Test
    public void enableRemoteAccess() throws Exception {
        gateway.login();
        dashboard = Harness.launch(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long attempts = pool.getCompletedTaskCount();
        enableRemoteAccess(PHONE, "wrong");
        waitFor("the connect attempt to end", () -> pool.getCompletedTaskCount() > attempts);
        assertFalse(dashboard.isRemoteConnected);
        assertFalse(Harness.bleService.xp.isReady());

        enableRemoteAccess(PHONE, PHONE_PW);
        Received hello = gateway.await("iLyfGetRemoteDevices");
        assertTrue(hello.from, hello.from.startsWith(PHONE + "@gmail.com/"));
        waitFor("the dashboard to hear of the remote gateway", () -> dashboard.isRemoteConnected);
        Preferences prefs = dashboard.preferences;
        assertTrue(prefs.isRemoteAccessEnable(dashboard));
        assertEquals(PHONE, prefs.getRemoteAccessUserId(dashboard));
        assertEquals(PHONE_PW, prefs.getRemoteAccessUserPassword(dashboard));
    }

    /** J28: the gateway list shows each static gateway's name, battery and bridges. */
    @Test
    public void viewRemoteGateways() throws Exception {
        connectPhone(true);
        ListView list = openGateways();
        View row = list.getChildAt(0);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("50% Lobby [75%]", text(row, R.id.txt_gateway_name));
        assertEquals("Bridge A...", text(row, R.id.txt_bridge_name));
        assertEquals(View.VISIBLE, row.findViewById(R.id.image_bridge_status).getVisibility());
    }

    /** J29: a remote gateway's local network reset goes to that gateway, with its uid. */
    @Test
    public void resetRemoteGateway() throws Exception {
        connectPhone(true);
        View row = openGateways().getChildAt(0);
        row.findViewById(R.id.btn_reset_service).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Velora Gateway Reset", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();

        Received reset = gateway.await("iLyfRemoteGatewayReset");
        assertEquals(GATEWAY_UID, uid(reset.body.get("iLyfResetGatewayUId").getAsString()));
        assertEquals(1, reset.body.get("iLyfResetType").getAsInt());
    }

    /** J30, B18: a remote gateway's slide-runner settings are shown, changed and saved there; a slide is pushed to it. */
    @Test
    public void remoteSlideRunner() throws Exception {
        connectPhone(true);
        View row = openGateways().getChildAt(0);
        row.findViewById(R.id.btn_slide_runner_params).performClick();
        Harness.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(dialog.findViewById(R.id.btn_save).isEnabled());

        Received ask = gateway.await("iLyfGetRemoteGatewaySlideRunnerParams");
        assertEquals(GATEWAY_UID, uid(ask.body.get("iLyfRUId").getAsString()));
        JsonObject params = message("iLyfGetRemoteGatewaySlideRunnerParamsResponse");
        params.addProperty("iLyfRUId", ruid(GATEWAY_UID));
        params.addProperty("iLyfStartTime", 7 * 60 + 30);
        params.addProperty("iLyfEndTime", 20 * 60);
        params.addProperty("iLyfIdleTime", 300);
        params.addProperty("iLyfChangeTime", 30);
        gateway.send(ask.from, params);
        waitFor("the settings to show", () -> dialog.findViewById(R.id.btn_save).isEnabled());
        assertEquals("5 mins", text(dialog, R.id.text_idle_curr_val));
        assertEquals("30 secs", text(dialog, R.id.text_change_curr_val));
        assertEquals("07:30AM", text(dialog, R.id.btn_start_time));
        assertEquals("08:00PM", text(dialog, R.id.btn_end_time));

        // a slide from the camera
        dialog.findViewById(R.id.btn_add_slides).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        Intent camera = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        shadowOf(dashboard).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Harness.idle();
        Received slide = gateway.await("iLyfSendRemoteSlideRunnerImage");
        assertEquals(GATEWAY_UID, uid(slide.body.get("iLyfRUId").getAsString()));
        assertTrue(slide.body.get("iLyfSlideRunnerImageName").getAsString().endsWith(".jpg"));
        byte[] jpeg = decrypt(slide.body.get("iLyfSlideRunnerImageBytes").getAsString());
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(40, sent.getWidth());
        assertEquals(30, sent.getHeight());

        // idle time to 10 minutes, then Save
        ((SeekBar) dialog.findViewById(R.id.seek_idle)).setProgress(3);
        assertEquals("10 mins", text(dialog, R.id.text_idle_curr_val));
        dialog.findViewById(R.id.btn_save).performClick();
        Harness.idle();
        assertFalse(dialog.isShowing());
        Received set = gateway.await("iLyfSetRemoteGatewaySlideRunnerParams");
        assertEquals(GATEWAY_UID, uid(set.body.get("iLyfRUId").getAsString()));
        assertEquals(450, set.body.get("iLyfStartTime").getAsInt());
        assertEquals(1200, set.body.get("iLyfEndTime").getAsInt());
        assertEquals(600, set.body.get("iLyfIdleTime").getAsInt());
        assertEquals(30, set.body.get("iLyfChangeTime").getAsInt());
    }

    /** B14: the log screen's "where" toggle shows the gateway's log, which replaces that gateway's rows. */
    @Test
    public void readRemoteGatewayLog() throws Exception {
        connectPhone(true);
        Harness.click(dashboard, R.id.menu_log);
        View where = dashboard.findViewById(R.id.btn_where);
        assertEquals(View.VISIBLE, where.getVisibility());
        long older = System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000L, newer = older + 600 * 1000L;

        where.performClick();
        Harness.idle();
        Received ask = gateway.await("iLyfGetRemoteLogRecords");
        JsonObject records = message("iLyfGetRemoteLogRecordsResponse");
        records.addProperty("iLyfRUId", ruid(GATEWAY_UID));
        JsonArray list = new JsonArray();
        list.add(logRecord(older, "Bridge lost"));
        list.add(logRecord(newer, "Bridge back"));
        records.add("iLyfRemoteLogRecordList", list);
        gateway.send(ask.from, records);

        ListView rows = (ListView) dashboard.findViewById(R.id.list_log_record);
        waitFor("the gateway's log", () -> rows.getAdapter().getCount() == 2);
        shadowOf(rows).populateItems();
        assertEquals("Bridge back", text(rows.getChildAt(0), R.id.log_title));
        assertEquals(DateFormat.format("dd MMM yyyy hh:mm a", newer).toString(), text(rows.getChildAt(0), R.id.log_time));
        assertEquals("Bridge lost", text(rows.getChildAt(1), R.id.log_title));
        List<LogRecord> stored = dashboard.dataSource.getLogRecords();
        assertEquals(2, stored.size());
        for (LogRecord r : stored)
            assertEquals(GATEWAY_UID, r.getGenerator());
        assertEquals(older, stored.get(1).getTime());

        // back to local, then the gateway again: its new log replaces the rows it sent before
        where.performClick();
        where.performClick();
        Harness.idle();
        ask = gateway.await("iLyfGetRemoteLogRecords");
        list = new JsonArray();
        list.add(logRecord(newer, "Gateway restarted"));
        records.add("iLyfRemoteLogRecordList", list);
        gateway.send(ask.from, records);
        waitFor("the gateway's new log", () -> rows.getAdapter().getCount() == 1);
        assertEquals(1, dashboard.dataSource.getLogRecords().size());
    }

    /** J16: a static gateway's camera feed on the phone's Operate screen, started and stopped with the live-feed button. */
    @Test
    public void watchLiveFeed() throws Exception {
        gateway.streaming = true;
        connectPhone(true);
        Harness.click(dashboard, R.id.menu_operate);
        View liveFeed = dashboard.findViewById(R.id.live_feed);
        assertEquals(View.VISIBLE, liveFeed.getVisibility());

        liveFeed.performClick();
        Harness.idle();
        assertTrue(dashboard.isFeedLive);
        Received start = gateway.await("iLyfRemoteLiveFeedControl");
        assertEquals(1, start.body.get("iLyfControl").getAsInt());
        JsonObject frame = message("iLyfRemoteLiveFeed");
        frame.addProperty("iLyfIsComplete", true);
        frame.addProperty("iLyfOrientation", Configuration.ORIENTATION_PORTRAIT);
        frame.addProperty("iLyfRemoteStream", CommonUtils.bytesToHex(crypto.encryptWithAESKey(
                CommonUtils.bmp2jpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)), ACCESS_CODE)));
        gateway.send(start.from, frame);
        ImageView image = (ImageView) dashboard.findViewById(R.id.image);
        waitFor("the frame on screen", () -> image.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(30, shown.getWidth()); // turned a quarter for portrait
        assertEquals(40, shown.getHeight());

        liveFeed.performClick();
        Harness.idle();
        assertFalse(dashboard.isFeedLive);
        assertEquals(0, gateway.await("iLyfRemoteLiveFeedControl").body.get("iLyfControl").getAsInt());
    }

    /**
     * Devices: Settings → Device lists the gateway's device; tapping it connects it through the
     * gateway, which forwards the app's frames (descriptor, identify) to it and its replies back;
     * Save stores it.
     */
    @Test
    public void setUpDeviceThroughGateway() throws Exception {
        String uuid = "6F1D3C2B-0A4E-4B5C-9D8E-7F6A5B4C3D2E";
        int hash = MeshService.getDeviceHashFromUuid(UUID.fromString(uuid));
        gateway.device = uuid;
        connectPhone(false);
        Received register = gateway.await("iLyfRegisterRemoteDeviceStateUpdate");
        assertEquals(uuid, register.body.get("iLyfRemoteDeviceIds").getAsJsonArray().get(0).getAsString());
        assertEquals(ActivityDashboard.currentUserId, uid(register.body.get("iLyfRUId").getAsString()));

        Harness.click(dashboard, R.id.menu_setting);
        Harness.click(dashboard, R.id.device);
        ListView list = (ListView) dashboard.findViewById(R.id.device_list);
        waitFor("the gateway's device, available", () -> list.getAdapter().getCount() == 1
                && ((Device) list.getAdapter().getItem(0)).getState() == -1);
        shadowOf(list).populateItems();
        assertEquals(uuid, text(list.getChildAt(0), R.id.text_device_uuid));
        shadowOf(list).performItemClick(0);
        Harness.idle();
        assertTrue(current() instanceof FragmentDeviceSetting);

        Received connect = gateway.await("iLyfConnectRemoteDevice");
        assertEquals(uuid, connect.body.get("iLyfRemoteDeviceId").getAsString());
        deviceConnectedAtGateway(register, uuid);

        // descriptor: the device is a switch "SW", description "D", one component "L1"
        assertEquals("170001", forwardToDevice(hash, "17 0E 81 02 03 53 57 00 02 44 00 01 42 03 4C 31 00"));
        waitFor("the device's description", () -> "SW".equals(text(current().getView(), R.id.edit_device_name)));
        assertEquals("D", text(current().getView(), R.id.edit_device_description));
        // identify: user access granted
        assertEquals("10", forwardToDevice(hash, "17 01 90 00").substring(4, 6));
        View save = current().getView().findViewById(R.id.button_setting_save);
        waitFor("Save", () -> save.getVisibility() == View.VISIBLE);

        save.performClick();
        Harness.idle();
        assertEquals("Settings saved", ShadowToast.getTextOfLatestToast());
        Device stored = dashboard.dataSource.getDeviceByUUIdHash(hash);
        assertEquals("SW", stored.getName());
        assertEquals("L1", dashboard.dataSource.getComponentsByDeviceId(hash).get(0).getComponentName());
    }

    /** Operate on a phone with remote access only: Connect reaches a gateway's device through the gateway, and a switch's ack shows. */
    @Test
    public void operateDeviceThroughGateway() throws Exception {
        String uuid = "6F1D3C2B-0A4E-4B5C-9D8E-7F6A5B4C3D2E";
        gateway.device = uuid;
        connectPhone(true);
        int hash = OperateTest.storeDevice(UUID.fromString(uuid), "SW", 0x8001, 3);
        Received register = gateway.await("iLyfRegisterRemoteDeviceStateUpdate");
        Harness.click(dashboard, R.id.menu_operate);
        ListView list = (ListView) dashboard.findViewById(R.id.list_operate_device);
        View connect = OperateTest.row(list, 0).findViewById(R.id.btn_operate_device_associate);
        assertTrue(connect.isEnabled());

        connect.performClick();
        Harness.idle();
        assertEquals(uuid, gateway.await("iLyfConnectRemoteDevice").body.get("iLyfRemoteDeviceId").getAsString());
        deviceConnectedAtGateway(register, uuid);
        // identify, answered: user access, the socket off
        assertEquals("10", forwardToDevice(hash, "17 02 90 01 00").substring(4, 6));
        waitFor("the component grid", () -> OperateTest.row(list, 0).findViewById(R.id.grid_operate_device_component).getVisibility() == View.VISIBLE);

        OperateTest.cell(list, 0).findViewById(R.id.btn_operate_switch_toggle).performClick();
        Harness.idle();
        assertEquals("1705430100010001", OperateTest.plain(forwardToDevice(hash, "17 02 92 43 01")));
        waitFor("the socket on", () -> ((ToggleButton) OperateTest.cell(list, 0).findViewById(R.id.btn_operate_switch_toggle)).isChecked());
    }

    /** As the app's gateway tells a registered phone that its device connected. */
    void deviceConnectedAtGateway(Received register, String uuid) throws Exception {
        JsonObject connected = message("iLyfRemoteDeviceStateUpdate");
        connected.addProperty("iLyfRemoteDeviceId", uuid);
        connected.addProperty("iLyfRemoteDeviceState", 0);
        gateway.send(register.from, connected);
    }

    /**
     * As the app's gateway does with a frame for its device: the device gets it and its reply goes
     * back with the same uid. Returns the frame (hex).
     */
    String forwardToDevice(int hash, String reply) throws Exception {
        Received frame = gateway.await("iLyfRemoteDeviceProtocolBytes");
        assertEquals(hash, frame.body.get("iLyfRemoteDeviceHash").getAsInt());
        assertEquals(ActivityDashboard.currentUserId, uid(frame.body.get("iLyfRUId").getAsString()));
        JsonObject back = message("iLyfRemoteDeviceProtocolBytes");
        back.addProperty("iLyfRemoteDeviceStreamBytes", CommonUtils.bytesToHex(crypto.encryptWithAESKey(Harness.bytes(reply), ACCESS_CODE)));
        back.addProperty("iLyfRemoteDeviceHash", hash);
        back.add("iLyfRUId", frame.body.get("iLyfRUId"));
        gateway.send(frame.from, back);
        return Harness.hex(decrypt(frame.body.get("iLyfRemoteDeviceStreamBytes").getAsString()));
    }

    // --- the app as the static gateway, a played phone on the other side ---

    /** Devices, the gateway's side: it lists its device to a phone, forwards the phone's frame to it and its reply back. */
    @Test
    public void gatewayForwardsFramesToItsDevice() throws Exception {
        connectGateway();
        Harness.bridgeConnected();
        UUID uuid = UUID.fromString("6F1D3C2B-0A4E-4B5C-9D8E-7F6A5B4C3D2E");
        int hash = Harness.discovered(uuid, "SW");
        dashboard.associateDevice(hash);
        Harness.idle();
        Harness.associated(hash, 0x8001);

        phone.send(GATEWAY + "@gmail.com", message("iLyfGetRemoteDevices"));
        Received list = phone.await("iLyfGetRemoteDevicesResponse");
        assertEquals(uuid.toString().toUpperCase(), list.body.get("iLyfRemoteDeviceList").getAsJsonArray().get(0).getAsString());
        assertEquals(0, list.body.get("iLyfRemoteStatusList").getAsJsonArray().get(0).getAsInt()); // CONNECTED

        JsonObject frame = message("iLyfRemoteDeviceProtocolBytes");
        frame.addProperty("iLyfRemoteDeviceStreamBytes", CommonUtils.bytesToHex(crypto.encryptWithAESKey(Harness.bytes("170001"), ACCESS_CODE)));
        frame.addProperty("iLyfRemoteDeviceHash", hash);
        frame.addProperty("iLyfRUId", ruid(PHONE_UID));
        phone.send(list.from, frame);
        waitFor("the frame at the device", () -> Harness.frames().contains("170021"));
        String descriptor = "17 0E 81 02 03 53 57 00 02 44 00 01 42 03 4C 31 00";
        Harness.reply(0x8001, descriptor);
        Received reply = phone.await("iLyfRemoteDeviceProtocolBytes");
        assertEquals(hash, reply.body.get("iLyfRemoteDeviceHash").getAsInt());
        assertEquals(PHONE_UID, uid(reply.body.get("iLyfRUId").getAsString()));
        assertEquals(descriptor.replace(" ", "").toLowerCase(), Harness.hex(decrypt(reply.body.get("iLyfRemoteDeviceStreamBytes").getAsString())));
    }

    /** J28, the gateway's side: asked for its info, it answers with its user's name, battery level and bridges. */
    @Test
    public void gatewayAnswersInfoRequest() throws Exception {
        // the host's sticky battery broadcast
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        connectGateway();
        Harness.bridgeConnected();

        phone.send(GATEWAY + "@gmail.com", message("iLyfGetRemoteGatewayInfo"));
        Received info = phone.await("iLyfGetRemoteGatewayInfoResponse");
        assertEquals(ActivityDashboard.currentUserId, uid(info.body.get("iLyfRUId").getAsString()));
        assertEquals(dashboard.dataSource.getUserById(ActivityDashboard.currentUserId).getUserName(), info.body.get("iLyfName").getAsString());
        assertEquals(80, info.body.get("iLyfBatteryLevel").getAsInt());
        assertEquals(1, info.body.get("iLyfRemoteBridgeList").getAsJsonArray().size());
    }

    /** J29, the gateway's side: a local network reset for its own uid resets its Bluetooth. */
    @Test
    public void gatewayResetsOnRequest() throws Exception {
        connectGateway();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        JsonObject reset = message("iLyfRemoteGatewayReset");
        reset.addProperty("iLyfResetGatewayUId", ruid(ActivityDashboard.currentUserId));
        reset.addProperty("iLyfResetType", 1);
        phone.send(GATEWAY + "@gmail.com", reset);
        waitFor("Bluetooth to go off", () -> !BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(BleService.isInReset);
    }

    /** J30, B18, the gateway's side: it sends its slide-runner settings, takes new ones and stores a pushed slide. */
    @Test
    public void gatewaySlideRunnerFromPhone() throws Exception {
        connectGateway();
        int gid = ActivityDashboard.currentUserId;
        Preferences.GatewaySlideRunnerParams mine = dashboard.preferences.getGatewaySlideRunnerParams();

        JsonObject get = message("iLyfGetRemoteGatewaySlideRunnerParams");
        get.addProperty("iLyfRUId", ruid(gid));
        phone.send(GATEWAY + "@gmail.com", get);
        Received params = phone.await("iLyfGetRemoteGatewaySlideRunnerParamsResponse");
        assertEquals(gid, uid(params.body.get("iLyfRUId").getAsString()));
        assertEquals(mine.startAfterIdleTimeInSecs, params.body.get("iLyfIdleTime").getAsInt());
        assertEquals(mine.changeIntervalInSecs, params.body.get("iLyfChangeTime").getAsInt());
        assertEquals(mine.startTimeOfDay.getTime() / 60000, params.body.get("iLyfStartTime").getAsLong());

        JsonObject set = message("iLyfSetRemoteGatewaySlideRunnerParams");
        set.addProperty("iLyfRUId", ruid(gid));
        set.addProperty("iLyfStartTime", 450);
        set.addProperty("iLyfEndTime", 1200);
        set.addProperty("iLyfIdleTime", 600);
        set.addProperty("iLyfChangeTime", 30);
        phone.send(params.from, set);
        waitFor("the new settings", () -> dashboard.preferences.getGatewaySlideRunnerParams().startAfterIdleTimeInSecs == 600);
        Preferences.GatewaySlideRunnerParams now = dashboard.preferences.getGatewaySlideRunnerParams();
        assertEquals(30, now.changeIntervalInSecs);
        assertEquals(450 * 60000L, now.startTimeOfDay.getTime());
        assertEquals(1200 * 60000L, now.endTimeOfDay.getTime());

        byte[] jpeg = CommonUtils.bmp2jpeg(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        JsonObject slide = message("iLyfSendRemoteSlideRunnerImage");
        slide.addProperty("iLyfRUId", ruid(gid));
        slide.addProperty("iLyfSlideRunnerImageName", "porch.jpg");
        slide.addProperty("iLyfSlideRunnerImageBytes", CommonUtils.bytesToHex(crypto.encryptWithAESKey(jpeg, ACCESS_CODE)));
        phone.send(params.from, slide);
        waitFor("the slide in the slide runner's folder", () -> CommonUtils.getFilesFromFolder("EvberenSlideRunner").length == 1);
        File stored = CommonUtils.getFilesFromFolder("EvberenSlideRunner")[0];
        assertEquals("porch.jpg", stored.getName());
        assertTrue(Arrays.equals(jpeg, Files.readAllBytes(stored.toPath())));
    }

    /** B14, the gateway's side: asked for its log, it sends its records with their times. */
    @Test
    public void gatewaySendsItsLog() throws Exception {
        connectGateway();
        LogInterface.createLogRecord(dashboard, "System", 2, "Bridge lost", "No bridge in reach", false, false);
        LogRecord record = null;
        for (LogRecord r : dashboard.dataSource.getLogRecords())
            if ("Bridge lost".equals(r.getSubject()))
                record = r;

        phone.send(GATEWAY + "@gmail.com", message("iLyfGetRemoteLogRecords"));
        Received log = phone.await("iLyfGetRemoteLogRecordsResponse");
        assertEquals(ActivityDashboard.currentUserId, uid(log.body.get("iLyfRUId").getAsString()));
        JsonObject sent = null;
        for (JsonElement e : log.body.get("iLyfRemoteLogRecordList").getAsJsonArray())
            if ("Bridge lost".equals(e.getAsJsonObject().get("iLyfLogSubject").getAsString()))
                sent = e.getAsJsonObject();
        assertEquals("No bridge in reach", sent.get("iLyfLogDetail").getAsString());
        assertEquals(2, sent.get("iLyfLogSeverity").getAsInt());
        // seconds since 2016-01-01 00:00 local time, which the phone counts from
        Calendar start = Calendar.getInstance();
        start.clear();
        start.set(2016, Calendar.JANUARY, 1);
        assertEquals(record.getTime() / 1000 * 1000, start.getTimeInMillis() + sent.get("iLyfLogTS").getAsLong() * 1000);
    }

    /**
     * J16, the gateway's side: with video streaming on, a phone's live-feed request starts the
     * front camera, whose preview frames go to that phone as JPEGs; its stop request releases it.
     */
    @Test
    @Config(shadows = JpegEncoder.class)
    public void gatewayStreamsItsCamera() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo(), front = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        connectGateway(true);
        assertTrue(dashboard.preferences.isVideoStreamEnabled(dashboard));
        phone.send(GATEWAY + "@gmail.com", message("iLyfGetRemoteDevices"));
        assertTrue(phone.await("iLyfGetRemoteDevicesResponse").body.get("iLyfRemoteStreamingSupport").getAsBoolean());

        JsonObject control = message("iLyfRemoteLiveFeedControl");
        control.addProperty("iLyfControl", 1);
        phone.send(GATEWAY + "@gmail.com", control);
        FrameLayout frame = (FrameLayout) dashboard.findViewById(R.id.video_frame);
        waitFor("the camera preview", () -> frame.getChildCount() == 1);
        assertEquals(View.VISIBLE, frame.getVisibility());
        assertEquals(1, frame.getLayoutParams().height); // a one-pixel frame: the capture view is off
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        SurfaceView preview = (SurfaceView) frame.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
            callback.surfaceCreated(holder);
        Camera camera = ReflectionHelpers.getField(preview, "mCamera");
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = shadowCamera.getAddedCallbackBuffers().get(0);
        assertEquals(size.width * size.height * 3 / 2, nv21.length);

        shadowCamera.invokePreviewCallback(nv21);
        Received feed = phone.await("iLyfRemoteLiveFeed");
        assertTrue(feed.body.get("iLyfIsComplete").getAsBoolean());
        assertEquals(dashboard.getResources().getConfiguration().orientation, feed.body.get("iLyfOrientation").getAsInt());
        byte[] jpeg = decrypt(feed.body.get("iLyfRemoteStream").getAsString());
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Preferences.GatewayVideoStreamParams stream = dashboard.preferences.getGatewayVideoStreamParams();
        assertEquals(stream.resolutionWidth, image.getWidth());
        assertEquals(stream.resolutionHeight, image.getHeight());

        control.addProperty("iLyfControl", 0);
        phone.send(feed.from, control);
        waitFor("the camera to be released", shadowCamera::isReleased);
        assertEquals(0, frame.getChildCount());
        assertEquals(View.GONE, frame.getVisibility());
    }

    // --- the user's steps ---

    /** The app as a phone, remote access on and the gateway heard from. */
    void connectPhone(boolean manager) throws Exception {
        gateway.login();
        dashboard = Harness.launch(manager);
        enableRemoteAccess(PHONE, PHONE_PW);
        waitFor("the dashboard to hear of the remote gateway", () -> dashboard.isRemoteConnected);
    }

    /** The app as a static gateway, remote access on, heard from by the played phone. */
    void connectGateway() throws Exception {
        connectGateway(false);
    }

    /** The same, with video streaming enabled or not. */
    void connectGateway(boolean videoStreaming) throws Exception {
        phone.login();
        dashboard = Harness.launch(true);
        enableRemoteAccess(GATEWAY, GATEWAY_PW, true, videoStreaming);
        assertTrue(dashboard.preferences.isGatewayModeStatic(dashboard));
        phone.await("iLyfGetRemoteDevices");
    }

    /** Settings → System → gateways; the gateway answers the info request. */
    ListView openGateways() throws Exception {
        Harness.click(dashboard, R.id.menu_setting);
        Harness.click(dashboard, R.id.system);
        Harness.click(dashboard, R.id.button_gateway);
        assertTrue(current() instanceof FragmentRemoteNetworkInfo);
        gateway.await("iLyfGetRemoteGatewayInfo");
        JsonObject info = message("iLyfGetRemoteGatewayInfoResponse");
        info.addProperty("iLyfRUId", ruid(GATEWAY_UID));
        info.addProperty("iLyfName", "50% Lobby");
        info.addProperty("iLyfBatteryLevel", 75);
        JsonArray bridges = new JsonArray();
        bridges.add("Bridge A");
        bridges.add("Bridge B");
        info.add("iLyfRemoteBridgeList", bridges);
        gateway.broadcast(info);
        ListView list = (ListView) dashboard.findViewById(R.id.list_gateways);
        waitFor("the gateway's row", () -> list.getAdapter().getCount() > 0);
        shadowOf(list).populateItems();
        return list;
    }

    void enableRemoteAccess(String id, String password) {
        enableRemoteAccess(id, password, false, false);
    }

    /** Settings → System: remote access on with the account, static gateway mode and its video streaming if asked, Save. */
    void enableRemoteAccess(String id, String password, boolean staticGateway, boolean videoStreaming) {
        Harness.click(dashboard, R.id.menu_setting);
        Harness.click(dashboard, R.id.system);
        FragmentSystemManagement system = (FragmentSystemManagement) current();
        View view = system.getView();
        if (staticGateway)
            view.findViewById(R.id.switch_gateway_mode_static).performClick();
        if (videoStreaming)
            view.findViewById(R.id.switch_enable_video_streaming).performClick();
        Switch remote = (Switch) view.findViewById(R.id.switch_remote_access_enable);
        if (!remote.isChecked()) {
            remote.performClick();
            Harness.idle();
        }
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_remote_access_username).getVisibility());
        ((EditText) view.findViewById(R.id.edit_remote_access_username)).setText(id);
        ((EditText) view.findViewById(R.id.edit_remote_access_password)).setText(password);
        view.findViewById(R.id.btn_save_sys_setting).performClick();
        Harness.idle();
    }

    Fragment current() {
        return dashboard.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    // --- waiting ---

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Harness.idle();
            Thread.sleep(100);
        }
        Harness.idle();
    }

    // --- the other side ---

    static class Received {
        String from;
        JsonObject body;
    }

    /**
     * The other side as a plain Smack client that reads and sends the app's messages. Played as
     * the gateway, it answers device requests as the app's gateway does.
     */
    static class Peer {
        final AbstractXMPPConnection connection;
        final List<Received> received = new ArrayList<Received>();
        final boolean isGateway;
        /** What the gateway's device list says: its video streaming, and one device heard but not connected, if set. */
        volatile boolean streaming;
        volatile String device;

        Peer(String id, String password) {
            isGateway = id.equals(GATEWAY);
            connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                    .setUsernameAndPassword(id, password).setServiceName("gmail.com")
                    .setHost("127.0.0.1").setPort(5222).build());
            connection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza stanza) {
                    Message m = (Message) stanza;
                    if (m.getBody() == null)
                        return;
                    Received r = new Received();
                    r.from = m.getFrom();
                    r.body = new JsonParser().parse(m.getBody()).getAsJsonObject();
                    synchronized (received) {
                        received.add(r);
                    }
                    if (isGateway && "iLyfGetRemoteDevices".equals(r.body.get("iLyfRemoteCode").getAsString()))
                        answerDevices(r.from);
                }
            }, new StanzaTypeFilter(Message.class));
        }

        void login() throws Exception {
            connection.connect();
            connection.login();
        }

        /** As the app's gateway answers a device request: its local devices' uuids and states. */
        void answerDevices(String to) {
            JsonObject devices = message("iLyfGetRemoteDevicesResponse");
            JsonArray ids = new JsonArray(), states = new JsonArray();
            if (device != null) {
                ids.add(device);
                states.add(3); // DISCONNECTED
            }
            devices.add("iLyfRemoteDeviceList", ids);
            devices.addProperty("iLyfRemoteStreamingSupport", streaming);
            devices.add("iLyfRemoteStatusList", states);
            try {
                send(to, devices);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /** The next message with this code (earlier ones of other codes stay). */
        Received await(String code) throws Exception {
            final Received[] found = new Received[1];
            waitFor(code + " at the " + (isGateway ? "gateway" : "phone"), () -> {
                synchronized (received) {
                    for (Received r : received) {
                        if (code.equals(r.body.get("iLyfRemoteCode").getAsString())) {
                            found[0] = r;
                            received.remove(r);
                            return true;
                        }
                    }
                }
                return false;
            });
            return found[0];
        }

        /** To every roster entry (bare JIDs), as the app's gateway sends its broadcasts. */
        void broadcast(JsonObject body) throws Exception {
            for (RosterEntry e : Roster.getInstanceFor(connection).getEntries())
                send(e.getUser(), body);
        }

        void send(String to, JsonObject body) throws Exception {
            Message m = new Message(to, Message.Type.chat);
            m.setBody(body.toString());
            connection.sendStanza(m);
        }
    }

    /**
     * The platform's JPEG encoder of camera frames, which Robolectric lacks (YuvImage's native
     * half): the frame's luma within the rectangle, as a grey JPEG.
     */
    @Implements(YuvImage.class)
    public static class JpegEncoder {
        @RealObject
        YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
            byte[] yuv = image.getYuvData();
            int[] pixels = new int[rect.width() * rect.height()];
            for (int y = 0; y < rect.height(); y++)
                for (int x = 0; x < rect.width(); x++)
                    pixels[y * rect.width() + x] = 0xFF000000 | 0x010101 * (yuv[(rect.top + y) * image.getWidth() + rect.left + x] & 0xFF);
            return Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    static JsonObject message(String code) {
        JsonObject m = new JsonObject();
        m.addProperty("iLyfRemoteCode", code);
        return m;
    }

    static JsonObject logRecord(long time, String subject) {
        JsonObject r = new JsonObject();
        r.addProperty("iLyfLogSeverity", 2);
        r.addProperty("iLyfLogTS", CommonUtils.getRelativeTimeIntervalInSecs(time));
        r.addProperty("iLyfLogSource", "System");
        r.addProperty("iLyfLogSubject", subject);
        r.addProperty("iLyfLogDetail", subject + " detail");
        return r;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Dialog parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static byte[] decrypt(String hex) throws Exception {
        return crypto.decryptWithAESKey(CommonUtils.hexStringToByteArray(hex), ACCESS_CODE);
    }

    static int uid(String ruid) throws Exception {
        return ByteBuffer.wrap(decrypt(ruid)).getInt();
    }

    /** RUId: a uid as the app encrypts it (4 bytes big-endian, AES with the access code, hex). */
    static String ruid(int uid) {
        return CommonUtils.bytesToHex(crypto.encryptWithAESKey(ByteBuffer.allocate(4).putInt(uid).array(), ACCESS_CODE));
    }
}
