/*
 * Fetches location fixes for a single caller's listener. init builds a LocationObservable holding
 * that listener followed by this object and checks that a provider is enabled.
 * requestCurrentLocation starts GPS updates through the observable. The first fix goes to the
 * caller and then to onLocationChanged here, which removes the updates. stop detaches both
 * listeners and clears any remaining registrations.
 */
package com.belravik.spatiotemporal;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

@Deprecated
public class LocationQuery implements LocationListener {

	private LocationManager locationManager;
	private LocationObservable locationObservable;
	
	public LocationQuery(LocationListener listener, Context context) throws LocationServicesDisabledException  {
		
		init(listener, context);
		
	}
	
	private void init(LocationListener listener, Context context) throws LocationServicesDisabledException {
		
		locationManager = (LocationManager) context.getSystemService(
				Context.LOCATION_SERVICE);
		if(locationManager == null)
			throw new LocationServicesDisabledException("Location manager null.");
		
		locationObservable = new LocationObservable();
		locationObservable.addListener(listener);
		// Added after the caller's listener so the caller sees each fix before this object cancels
		// updates.
		locationObservable.addListener(this);
		
		try {
			// The observable is already built when this check fails, but the exception leaves the
			// object unusable.
			if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				throw new LocationServicesDisabledException("Location services disabled.");
			}
		} catch(SecurityException e) {
			
			throw new LocationServicesDisabledException("Security. Add COARSE_LOCATION and/or FINE_LOCATION", e);
			
		}
		catch(IllegalArgumentException e) {
			
			throw new LocationServicesDisabledException(e.getMessage(), e);
			
		}
	}
	
	
	public Location getMostRecentLocation() {
		
		// Prefers the cached GPS fix and falls back to the network one; returns null when neither
		// provider has one.
		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(loc == null) {
			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER); 
		}
		return loc;
		
	}
	
	public void requestCurrentLocation() throws LocationServicesDisabledException {

		// A 1 ms interval and 0 m distance ask for a fix as soon as possible.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
				 1, 0, locationObservable);

	}

	public void onLocationChanged(Location location) {
		// Cancels updates after the first fix, making each request a single fix.
		locationManager.removeUpdates(locationObservable);
	}

	public void onProviderDisabled(String provider) {
		
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			// Losing GPS switches the pending request to network with the same settings; the next
			// fix still cancels it.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					 1, 0, locationObservable);
		} else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
			
		}
		
	}

	public void onProviderEnabled(String provider) {
		
		
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	public void stop(LocationListener listener) {
		
		locationObservable.removeListener(this);
		locationObservable.removeListener(listener);
		// Also removes updates registered directly for the listener, in case it was passed to
		// LocationManager outside this class.
		locationManager.removeUpdates(locationObservable);
		locationManager.removeUpdates(listener);
		
		System.gc();
		
	}
	
	
	
}
