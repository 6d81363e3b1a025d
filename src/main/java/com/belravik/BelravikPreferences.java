package com.belravik;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: the Radar without an accurate fix, car services, shake to hail and its sensitivity.
 * Belravik applies them when the map resumes.
 */
public class BelravikPreferences extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
