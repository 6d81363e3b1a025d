/*
 * Callback contract that AccelerometerReader uses to report a detected shake through onAccelUp.
 */
package com.belravik.spatiotemporal;

public interface AccelerometerEar {
	public void onAccelUp();
	public void onAccelDown();
}
