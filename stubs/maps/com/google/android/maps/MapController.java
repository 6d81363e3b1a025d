/*
 * Stand-in for Google Maps API v1 (com.google.android.maps): moves and zooms its MapView, with
 * no animation.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Returns the new zoom level, kept between 1 and 21. */
	public int setZoom(int zoomLevel) {
		return mapView.setZoom(zoomLevel);
	}

	public boolean zoomIn() {
		int zoom = mapView.getZoomLevel();
		return setZoom(zoom + 1) != zoom;
	}

	public void animateTo(GeoPoint point) {
		mapView.setCenter(point);
	}
}
