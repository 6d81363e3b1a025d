package com.belravik.view.compass;

/**
 * A coordinate pair and the address found for it, cached by the radar.
 */
public class RevGeo {
	public final double lat;
	public final double lon;
	private String name = null;

	public RevGeo(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
