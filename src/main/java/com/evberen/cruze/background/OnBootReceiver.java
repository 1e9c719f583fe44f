/*
 * Starts BleService on a received broadcast when gateway mode is on, and keeps it going with a
 * repeating alarm that re-sends the service start intent every 30 seconds.
 */
package com.evberen.cruze.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evberen.cruze.utility.Preferences;

/**
 * Listens to create an Alarm Manager on phone's startup.
 */
public class OnBootReceiver extends BroadcastReceiver {
    public static final String TAG = "System";

    private static PendingIntent pi;
    private static AlarmManager am = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Also proceeds when pi already exists in this process, meaning startTimer has run,
        // whatever the preference says.
        if(pi != null || Preferences.getPreferencesInstance(context).isGatewayModeStatic(context)) {
            // start service in background
            Intent serviceIntent = new Intent(context, BleService.class);
            context.startService(serviceIntent);
            startTimer(context);
        }
    }

    public static void startTimer(Context context){

        if(am == null){
            am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        // The alarm is scheduled only while pi is null, so repeated calls do not stack alarms;
        // stopTimer clears pi so the next call can reschedule.
        if(pi == null){
            // periodically restart the service
            Intent si = new Intent(context, BleService.class);
            pi = PendingIntent.getService(
                    context,
                    0x30000000,
                    si,
                    2);

            // 1000 × 15 × 2 = 30,000 ms, so the first start fires 30 seconds from now and then
            // every 30 seconds, waking the device.
            int INTERVAL = 1000 * 15 * 2;
            am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + INTERVAL,
                    INTERVAL, pi);
        }
    }

    public static void stopTimer(Context context){
        if( am != null && pi != null){
            am.cancel(pi);
            pi = null;
        }
    }
}
