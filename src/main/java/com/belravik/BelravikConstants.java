package com.belravik;

import android.location.Location;

public class BelravikConstants {
	/**
	 * Times Square: the map and the radar fall back to it without a fix or a stored location, and
	 * outside the city. Its provider "Default" marks it as no fix of the device's.
	 */
	public static final Location defaultLocation = new Location("Default");

	static {
		defaultLocation.setLatitude(40.758);
		defaultLocation.setLongitude(-73.9855);
		defaultLocation.setTime(System.currentTimeMillis());
	}
}
