/*
 * Timer task that sets the given BleService's didRecieveHeartbeat field to false each time it
 * runs, on the Timer's thread.
 */
package com.evberen.cruze.background;

import java.util.TimerTask;

/**
 * Resets the service's heartbeat flag.
 */
class HeartbeatResetTask extends TimerTask {

    final BleService.UIMsgHandler uiMsgHandler;
    private final BleService service;

    HeartbeatResetTask(BleService.UIMsgHandler msgHandler, BleService bleService) {
        super();
        uiMsgHandler = msgHandler;
        service = bleService;
    }

    @Override
    public void run() {

        service.didRecieveHeartbeat = false;

    }
}
