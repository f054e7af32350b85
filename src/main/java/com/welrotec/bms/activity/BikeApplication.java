/*
 * Keeps the application context in a static field and initializes the Baidu map SDK and
 * ActivityHelper when the app starts.
 */
package com.welrotec.bms.activity;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;

public class BikeApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	public static Context appContext = null;
	private static final String TAG =  BikeApplication.class.getSimpleName();

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		
		SDKInitializer.initialize(this);
		ActivityHelper.init();
	}
}
