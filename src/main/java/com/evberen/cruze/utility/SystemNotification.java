/*
 * Posts status bar notifications that open the dashboard when tapped. Ordinary notifications
 * appear only in static gateway mode or keep-connected mode; debug notifications appear only after
 * debugEnable(true).
 */
package com.evberen.cruze.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evberen.cruze.R;
import com.evberen.cruze.activity.ActivityDashboard;

public class SystemNotification {
	/**
	 * Fetched on first use and reused by every later call.
	 */
	private static Preferences preferences;
	/**
	 * Off by default, so SendSystemNotificationDebug does nothing until debugEnable(true) is
	 * called.
	 */
	private static boolean debug=false;

	public static void SendSystemNotification(Context context, String notificationTitle, String notificationMessage)
	{

		if (preferences == null) {
			preferences = Preferences.getPreferencesInstance(context);
		}

		if (!preferences.isGatewayModeStatic(context) && !preferences.isKeepConnectedMode(context)) {
			return;
		}

		Intent intent = new Intent(context, ActivityDashboard.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, 0);
		
		
		Notification.Builder builder = new Notification.Builder(context)
		.setContentIntent(pIntent)
		.setSmallIcon(R.drawable.evberen_logo)
		.setContentTitle(notificationTitle)
		.setContentText(notificationMessage);
		Notification n = builder.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The cast applies before the division, so milliseconds since boot are truncated to int
		// and then divided; notifications posted within the same second share an id and replace
		// one another.
		int id = (int) SystemClock.elapsedRealtime()/1000;
		nm.notify(id, n);	
	}
	
	public static void SendSystemNotificationDebug (Context context, String notificationMessage)
	{
		if (!debug) {
			return;
		}
		Intent intent = new Intent(context, ActivityDashboard.class);
		PendingIntent pIntent = PendingIntent.getActivity(context, 1, intent, 0);
		
		
		Notification.Builder builder = new Notification.Builder(context)
		.setContentIntent(pIntent)
		.setSmallIcon(R.drawable.evberen_logo)
		.setContentTitle("Evberen Debug")
		.setContentText(notificationMessage);
		Notification n = builder.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Uses the millisecond value itself as the id, so debug notifications rarely replace one
		// another.
		int id = (int) SystemClock.elapsedRealtime();
		nm.notify(id, n);
		
	}

	public static void debugEnable (boolean flag) {
		debug = flag;
	}	
}
