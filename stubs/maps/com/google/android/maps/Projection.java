/*
 * Stand-in for Google Maps API v1 (com.google.android.maps): turns a point into the map view's
 * pixels.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Fills out, or a new Point when out is null, and returns it. */
	Point toPixels(GeoPoint in, Point out);
}
