package com.evberen.cruze.utility;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a task once after a delay in seconds. The same instance can be started again: each start
 * cancels a pending task and schedules on a fresh Timer, because a cancelled Timer cannot be
 * reused.
 */
public class CruzeTimer {

    private Timer timer;
    private boolean active;

    public synchronized void startCruzeTimer(final TimerTask task, int delaySeconds) {
        cancelCruzeTimer();
        timer = new Timer();
        active = true;
        final Timer owner = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Marked done before the task runs, so a task that restarts this timer stays
                // active.
                synchronized (CruzeTimer.this) {
                    if (timer != owner)
                        return;
                    active = false;
                }
                owner.cancel();
                task.run();
            }
        }, delaySeconds * 1000L);
    }

    public synchronized void cancelCruzeTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        active = false;
    }

    /**
     * True while a task is scheduled and has neither run nor been cancelled.
     */
    public synchronized boolean isActive() {
        return active;
    }
}
