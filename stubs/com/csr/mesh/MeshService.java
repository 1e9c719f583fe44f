// Stand-in for the vendor's Bluetooth-mesh library (com.csr.mesh), which no registry serves.
// Here: a bindable service with the calls the app makes. No mesh or radio exists, so it never
// answers for a bridge or a device: each method only records what it was given (the handler,
// the scan callback, the passphrase) and logs the call (tag "MeshStub"). A run or a test plays
// the bridge and the devices by posting the mesh messages MeshHandler handles (what 1, 2, 3, 5,
// 100, 101, 102, 201, 214-217) to the handler BleService gives setHandler.
package com.csr.mesh;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

public class MeshService extends Service {
    private static final String TAG = "MeshStub";

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private Handler handler;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private String passPhrase;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** A stable 31-bit hash of the UUID, folded from its 128 bits. */
    public static int getDeviceHashFromUuid(UUID uuid) {
        long x = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        return (int) (x ^ (x >>> 32)) & 0x7fffffff;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        Log.d(TAG, "setHandler " + handler);
    }

    public void setLeScanCallback(BluetoothAdapter.LeScanCallback callback) {
        this.leScanCallback = callback;
        Log.d(TAG, "setLeScanCallback " + callback);
    }

    public void setMeshListeningMode(boolean listening, boolean rxDuringScan) {
        Log.d(TAG, "setMeshListeningMode " + listening + " " + rxDuringScan);
    }

    public boolean processMeshAdvert(BluetoothDevice device, byte[] scanRecord, int rssi) {
        Log.d(TAG, "processMeshAdvert " + device + " rssi=" + rssi);
        return false;
    }

    public void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        Log.d(TAG, "setDeviceDiscoveryFilterEnabled " + enabled);
    }

    public void setContinuousLeScanEnabled(boolean enabled) {
        Log.d(TAG, "setContinuousLeScanEnabled " + enabled);
    }

    public void autoConnect(int numConnections, long timeoutMs, int a, int b) {
        Log.d(TAG, "autoConnect " + numConnections + " timeout=" + timeoutMs + " " + a + " " + b);
    }

    public boolean connectBridge(BluetoothDevice bridge) {
        Log.d(TAG, "connectBridge " + bridge);
        return true;
    }

    public void disconnectBridge() {
        Log.d(TAG, "disconnectBridge");
    }

    public void setNetworkPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
        Log.d(TAG, "setNetworkPassPhrase (" + (passPhrase == null ? 0 : passPhrase.length()) + " chars)");
    }

    public int associateDevice(int uuidHash, long shortCode, boolean useShortCode) throws AssociationFailedException {
        Log.d(TAG, "associateDevice hash=" + uuidHash + " shortCode=" + shortCode + " use=" + useShortCode);
        return 0;
    }
}
