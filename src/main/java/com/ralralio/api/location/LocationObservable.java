/*
 * Forwards each LocationManager callback to every registered listener, so one system registration
 * serves many listeners. LocationService creates one per provider and registers itself in each.
 * Copy-on-write storage lets listeners be added or removed during a dispatch loop, which keeps
 * iterating over the earlier snapshot.
 */
package com.ralralio.api.location;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Aggregates LocationListeners and executes their
 * callback methods when the LocationObservable receives a callback
 *
 */
class LocationObservable implements LocationListener {

	private List<LocationListener> listener = new CopyOnWriteArrayList<LocationListener>();

	protected LocationObservable() {
		
	}
	
	protected void addListener(LocationListener listener) {
		
		// A listener already present is not added twice, so it receives each callback once.
		if (this.listener != null && !this.listener.contains(listener))
			this.listener.add(listener);
	}
	
	protected int getNumberOfListeners() {

		return listener.size();
	}

	protected boolean removeListener(LocationListener listener) {
		
		if (listener != null)
			return this.listener.remove(listener);

		return false;
	}


	@Override
	public void onLocationChanged(Location location) {

		for (LocationListener l : listener)
			l.onLocationChanged(location);
		
	}


	@Override
	public void onProviderDisabled(String provider) {
		
		for (LocationListener l : listener)
			l.onProviderDisabled(provider);
		
	}


	@Override
	public void onProviderEnabled(String provider) {
		
		for (LocationListener l : listener)
			l.onProviderEnabled(provider);
	}


	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
		for (LocationListener l : listener)
			l.onStatusChanged(provider, status, extras);
	}

}
