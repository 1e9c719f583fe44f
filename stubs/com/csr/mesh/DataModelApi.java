// Stand-in for the vendor's Bluetooth-mesh library (com.csr.mesh), which no registry serves.
// Here: sendData transmits nothing (there is no mesh); it logs each frame (tag "MeshStub",
// device id, bytes in hex) and keeps it in the public list "sent" for a run or a test to read and clear.
package com.csr.mesh;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataModelApi {
    /** One frame the app handed to sendData. */
    public static final class Frame {
        public final int deviceId;
        public final byte[] data;

        Frame(int deviceId, byte[] data) {
            this.deviceId = deviceId;
            this.data = data;
        }
    }

    /** Every frame sent so far, oldest first. */
    public static final List<Frame> sent = Collections.synchronizedList(new ArrayList<Frame>());

    private static int requestId = 0;

    private DataModelApi() {
    }

    /** Records the frame and returns a new request id; no device ever answers from here. */
    public static synchronized int sendData(int deviceId, byte[] data, boolean acknowledged) {
        byte[] copy = data == null ? new byte[0] : data.clone();
        sent.add(new Frame(deviceId, copy));
        Log.d("MeshStub", "sendData device=" + deviceId + " ack=" + acknowledged + " data=" + hex(copy));
        return ++requestId;
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
