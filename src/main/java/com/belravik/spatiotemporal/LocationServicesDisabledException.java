/*
 * Checked exception raised when location services cannot be used: the manager is missing,
 * providers are disabled, or a permission or argument is rejected; the two-argument form keeps the
 * cause.
 */
package com.belravik.spatiotemporal;

public class LocationServicesDisabledException extends Exception {

	private static final long serialVersionUID = 1L;

	public LocationServicesDisabledException(String msg) {
		super(msg);
	}
	
	public LocationServicesDisabledException(String msg, Exception e) {
		super(msg, e);
	}
	
	
}
