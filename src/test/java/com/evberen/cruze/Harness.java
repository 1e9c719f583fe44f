package com.evberen.cruze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.TextView;
import android.widget.ListView;
import android.view.ViewGroup;

import com.csr.mesh.ConfigModelApi;
import com.csr.mesh.DataModelApi;
import com.csr.mesh.MeshService;
import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.activity.ActivityInstallSetup;
import com.evberen.cruze.background.BleService;
import com.evberen.cruze.dbhelper.ILyfDBHelper;
import com.evberen.cruze.utility.LogInterface;
import com.evberen.cruze.model.Component;
import com.evberen.cruze.model.Device;
import com.evberen.cruze.protocol.DeviceInfoProtocolCodes;
import com.evberen.cruze.utility.ProfileSupport;
import com.evberen.cruze.utility.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Runs the app the way its host would: the launcher, the services bound for real, and a played
 * mesh bridge and devices (mesh messages posted to BleService's mesh handler, frames read from the
 * mesh stand-in).
 */
public final class Harness {
    public static final String BRIDGE = "00:11:22:33:44:55";

    public static BleService bleService;

    private Harness() {
    }

    /** Clears what the app keeps in static fields, so each test starts as a fresh install. */
    public static void reset() {
        setStatic(Preferences.class, "instance", null);
        setStatic(Preferences.class, "sharedpreferences", null);
        setStatic(Preferences.class, "bridgeNameAddrMap", null);
        setStatic(ILyfDBHelper.class, "instance", null);
        setStatic(LogInterface.class, "dataSource", null);
        BleService.isConnected = false;
        BleService.isNetworkActive = false;
        BleService.isInReset = false;
        ActivityDashboard.currentUserId = 0;
        DataModelApi.sent.clear();
        ConfigModelApi.reset.clear();
        bleService = null;
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Creates MeshService and BleService and lets bindService reach them, as the system would. */
    public static BleService startServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MeshService mesh = Robolectric.buildService(MeshService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MeshService.class), mesh.onBind(new Intent()));
        bleService = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), bleService.onBind(new Intent()));
        idle();
        return bleService;
    }

    /** The app from its launcher on a fresh install: first-run setup in the given mode, then the dashboard. */
    public static ActivityDashboard launch(boolean manager) {
        reset();
        Activity setup = Robolectric.buildActivity(ActivityInstallSetup.class).setup().get();
        click(setup, manager ? R.id.btn_manager : R.id.btn_user);
        click(setup, R.id.next);
        startServices();
        return follow(setup, ActivityDashboard.class);
    }

    /** Starts the activity that the given one asked for, with the intent it used. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + next);
        T activity = Robolectric.buildActivity(type, next).setup().get();
        idle();
        return activity;
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null)
            throw new AssertionError("no view " + activity.getResources().getResourceEntryName(id));
        view.performClick();
        idle();
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void longClick(View view) {
        view.performLongClick();
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Posts a mesh message, as the mesh library would, to the handler BleService gave it. */
    public static void mesh(int what, Bundle data) {
        Message msg = Message.obtain(bleService.getMeshHandler(), what);
        msg.setData(data);
        msg.sendToTarget();
        idle();
    }

    public static void bridgeConnected() {
        bridgeConnected(BRIDGE, 1);
    }

    public static void bridgeConnected(String address, int count) {
        Bundle b = new Bundle();
        b.putString("DEVICEADDRESS", address);
        b.putInt("NUMCONNECTIONS", count);
        mesh(1, b);
    }

    /** A bridge that the system lists among its connected GATT devices, with its name, as a real bridge is. */
    public static void namedBridgeConnected(String address, String name, int count) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        bridgeConnected(address, count);
    }

    /** An unassociated device heard by the bridge. */
    public static int discovered(UUID uuid, String name) {
        int hash = MeshService.getDeviceHashFromUuid(uuid);
        Bundle b = new Bundle();
        b.putParcelable("UUID", new ParcelUuid(uuid));
        b.putInt("UUIDHASH31", hash);
        b.putInt("RSSI", -50);
        b.putString("SHORTNAME", name);
        mesh(101, b);
        return hash;
    }

    public static void associated(int hash, int deviceId) {
        Bundle b = new Bundle();
        b.putInt("DEVICEID", deviceId);
        b.putInt("UUIDHASH31", hash);
        mesh(102, b);
    }

    /** A device's reply, as one chunk (mesh message 214). */
    public static void reply(int deviceId, String hex) {
        Bundle b = new Bundle();
        b.putInt("DEVICEID", deviceId);
        b.putByteArray("DATA", bytes(hex));
        mesh(214, b);
    }

    /** The frames the app handed to the mesh, in hex, with each repeat listed once. */
    public static List<String> frames() {
        List<String> out = new ArrayList<String>();
        synchronized (DataModelApi.sent) {
            for (DataModelApi.Frame f : DataModelApi.sent) {
                String h = hex(f.data);
                if (out.isEmpty() || !out.get(out.size() - 1).equals(h))
                    out.add(h);
            }
        }
        return out;
    }

    public static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    public static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /**
     * A switch device stored as device setup leaves it (FastAddHelper.store): the device row, its
     * components (numbered from 0, of the given types) keyed by the device hash, and the default
     * profiles.
     */
    public static Device storeDevice(ActivityDashboard dashboard, int hash, String name, int... componentTypes) {
        Device device = new Device();
        device.setUUID(new UUID(0, hash).toString().toUpperCase(Locale.ENGLISH));
        device.setDeviceHash(hash);
        device.setName(name);
        device.setDeviceType(DeviceInfoProtocolCodes.ILYF_ENUM_DEVICE_TYPE.ILYF_ENUM_DEVICE_TYPE_SWITCH.getNumber());
        device.setAssociated(true);
        for (int i = 0; i < componentTypes.length; i++) {
            Component comp = new Component();
            comp.setNumber(i);
            comp.setComponentType(componentTypes[i]);
            comp.setComponentName(name + " " + i);
            device.getDeviceComponents().add(comp);
        }
        dashboard.dataSource.saveOrUpdate(device);
        for (Component comp : device.getDeviceComponents()) {
            comp.setDeviceId(hash);
            comp.setId(dashboard.dataSource.createComponent(comp));
        }
        ProfileSupport.createDefaultProfiles(dashboard, device, dashboard.dataSource);
        return device;
    }

    /** The shown row of a list that has a text view reading the given text. */
    public static View row(Activity activity, int listId, String text) {
        ListView list = (ListView) activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (hasText(list.getChildAt(i), text))
                return list.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
