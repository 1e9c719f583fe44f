/*
 * Broadcast receiver whose onReceive ignores every intent it receives.
 */
package com.evberen.cruze.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DataTimeoutListener extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
    
}
