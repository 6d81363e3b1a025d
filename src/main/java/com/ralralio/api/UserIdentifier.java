/*
 * Loads the user id from the private "macrosense" preferences, or creates one there. It also reads
 * the device model, the network operator name and the release version once, at construction.
 */
package com.ralralio.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * The user and device that every request names. The user id is made once and kept across starts.
 */
public class UserIdentifier {
	private final String userId;
	private final String deviceName;
	private final String carrier;
	private final String androidSoftwareVersion;

	UserIdentifier(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("macrosense", Context.MODE_PRIVATE);
		String id = preferences.getString("userId", null);
		// Only the first run on a device writes an id. commit writes it synchronously, so any
		// later construction reads back the same id.
		if (id == null) {
			id = UUID.randomUUID().toString();
			preferences.edit().putString("userId", id).commit();
		}
		userId = id;
		deviceName = Build.MODEL;
		// The carrier is read once, so a later network change is not reflected.
		carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
		androidSoftwareVersion = Build.VERSION.RELEASE;
	}

	public String getUserId() {
		return userId;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getCarrier() {
		return carrier;
	}

	public String getAndroidSoftwareVersion() {
		return androidSoftwareVersion;
	}
}
