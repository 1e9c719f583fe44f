package com.evberen.cruze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberen.cruze.activity.ActivityDashboard;
import com.evberen.cruze.model.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/**
 * BleService runs on the mesh stand-in: a played bridge connects, and what the app sends to a
 * device shows up as the frame it computed.
 */
@RunWith(RobolectricTestRunner.class)
public class MeshStandInTest {

    @Test
    public void bridgeConnectsAndCommandBecomesFrame() {
        ActivityDashboard dashboard = Harness.launch(true);
        Harness.bridgeConnected();
        assertTrue(dashboard.isConnected);

        int hash = Harness.discovered(UUID.fromString("00000000-0000-0000-0000-00000000abcd"), "SW");
        dashboard.associateDevice(hash);
        Harness.idle();
        Harness.associated(hash, 0x8001);
        Device device = Harness.bleService.getDeviceFromHash(hash);
        assertEquals(0x8001, device.getDeviceId());

        dashboard.getDeviceDescriptorData(device);
        Harness.idle();
        assertEquals("170021", Harness.frames().get(Harness.frames().size() - 1));
    }
}
