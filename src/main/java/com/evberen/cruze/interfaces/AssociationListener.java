package com.evberen.cruze.interfaces;

import com.evberen.cruze.model.Device;

import java.util.List;
import java.util.UUID;

/**
 * Gateway callbacks during discovery and association. Devices are identified by an int hash,
 * except in deviceStateUpdate, which takes a String uuid.
 */
public interface AssociationListener {
    void deviceListUpdate(List<Device> devices);

    void deviceStateUpdate(String uuid, int state);

    /**
     * Called by gateway when a device has completed association cycle
     */
    void deviceAssociated(boolean success, int  hash, int err);

    /**
     * Used by gateway to communicate updated discovered device appearance information
     */
    void newAppearance(int bridgeHash, byte [] uuid, String appearance);

    /**
     * Used by gateway to communicate updated discovered device UUID name to the registered
     * listeners
     */
    void newUuid(UUID uuid, int  hash);

    /**
     * Used by gateway to communicate updated discovered device UUID name to the registered
     * listeners
     */
    void newUuid(UUID uuid, int  hash, int state, String appearance);

    /**
     * Used by gateway lets the upper layers dynamic handle discovery progress indicator gui updates.
     */
    void associationProgress(int  hash, String desc);
}
