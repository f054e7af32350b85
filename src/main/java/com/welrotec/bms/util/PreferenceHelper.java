/*
 * Reads a string from a private SharedPreferences file named after the key itself, returning ""
 * when the key is absent.
 */
package com.welrotec.bms.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	
	public static String getPreference(Context context, String key) {
		SharedPreferences preferences = context.getSharedPreferences(key, Activity.MODE_PRIVATE);
		return preferences.getString(key, "");
	}
}
