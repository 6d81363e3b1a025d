package com.belravik;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences: the map's last location and the settings screen's values share them.
 */
public class SharedPreferencesManager {
	private final Context context;

	public SharedPreferencesManager(Context context) {
		this.context = context;
	}

	public SharedPreferences openSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences.Editor openSharedPreferencesEditor() {
		return openSharedPreferences().edit();
	}
}
