// Stand-in for the vendor's Bluetooth-mesh library (com.csr.mesh), which no registry serves.
// Here: resetDevice resets nothing (there is no mesh); it logs the call (tag "MeshStub") and keeps
// the device id in the public list "reset" for a run or a test to read and clear.
package com.csr.mesh;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ConfigModelApi {
    /** Device ids passed to resetDevice, oldest first. */
    public static final List<Integer> reset = Collections.synchronizedList(new ArrayList<Integer>());

    private ConfigModelApi() {
    }

    public static void resetDevice(int deviceId) {
        reset.add(deviceId);
        Log.d("MeshStub", "resetDevice device=" + deviceId);
    }
}
