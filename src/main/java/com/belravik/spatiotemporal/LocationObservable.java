/*
 * Fans out every LocationListener callback to a list of listeners. It is registered with
 * LocationManager in place of the individual listeners, which join or leave through addListener
 * and removeListener. The copy-on-write list means each callback loop runs over a snapshot of the
 * listeners.
 */
package com.belravik.spatiotemporal;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationObservable implements LocationListener {

	private List<LocationListener> listener;
	
	public LocationObservable() {
		listener = new CopyOnWriteArrayList<LocationListener>();
	}
	
	public void addListener(LocationListener nlistener) {
		// Duplicates are ignored, so a listener receives each callback once even if added
		// repeatedly.
		if(this.listener != null && !this.listener.contains(nlistener)) {
			this.listener.add(nlistener);
		}
	}
	
	public int getNumberOfListeners() {
		return listener.size();
	}
	
	public boolean removeListener(LocationListener listener) {
		// Returns whether the listener was present and removed.
		return this.listener != null ? this.listener.remove(listener) : false;
	}

	public void onLocationChanged(Location location) {
		// The list iterates over a snapshot, so a listener may add or remove listeners from here.
		for(LocationListener l : listener) {
			l.onLocationChanged(location);
		}
	}
	
	public void onProviderDisabled(String provider) {
		for(LocationListener l : listener) {
			l.onProviderDisabled(provider);
		}
		
	}

	public void onProviderEnabled(String provider) {
		for(LocationListener l : listener) {
			l.onProviderEnabled(provider);
		}
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		for(LocationListener l : listener) {
			l.onStatusChanged(provider, status, extras);
		}
	}

}
