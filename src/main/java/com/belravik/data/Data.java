package com.belravik.data;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

/**
 * One item of the cab-data service's answer: a point with a marker and a bubble's two lines. Items
 * are equal when they have the same type and id in the data, so a selection survives a reload.
 */
public abstract class Data {
	private final String id;
	private final double lat;
	private final double lon;

	protected Data(String id, double lat, double lon) {
		this.id = id;
		this.lat = lat;
		this.lon = lon;
	}

	/** 1 a cab corner, 2 a car service, 3 a group ride. */
	public abstract int getType();

	/** With null resources, the marker that an earlier call loaded, or null. */
	public abstract Drawable getIcon(Resources resources);

	public abstract String getInfo();

	public abstract String getSubInfo();

	public String getId() {
		return id;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public GeoPoint getGeoPoint() {
		return new GeoPoint((int) (lat * 1000000), (int) (lon * 1000000));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Data && ((Data) o).getType() == getType() && ((Data) o).id.equals(id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
