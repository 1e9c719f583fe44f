package com.evberen.cruze;

import android.app.Application;

/**
 * Application subclass; onCreate only defers to the framework and adds no setup.
 */
public class IlyfApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
};
