/*
 * Keeps a shared location feed running as a single Service instance. init checks that a provider
 * is enabled and creates a LocationObservable with this object as its first listener. It then
 * requests network and GPS updates through that observable and seeds currentLocation from
 * SharedPreferences. kill saves the last fix and detaches this object. When no listeners remain,
 * kill stops updates and clears the singleton so the next getInstance builds a fresh one.
 */
package com.belravik.spatiotemporal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

public class LocationObserver extends Service implements LocationListener {

	private LocationObservable locationObservable;

	private static LocationManager locationManager;

	private static LocationObserver LOCATION_OBSERVER = null;

	private Location currentLocation;


	private static final String PREFERENCES_NAME = "snapilocation";

	private Context context = null;

	private int frequency = 1200;

	private int minDistance = 0;

	private LocationObserver(Context context, int frequency, int min_distance) throws LocationServicesDisabledException {

		init(context, frequency, min_distance);

	}
	
	/**
	 * frequency and min_distance only take effect when the instance is created; later calls reuse
	 * the existing settings.
	 */
	public static synchronized LocationObserver getInstance(Context context, int frequency, int min_distance) throws LocationServicesDisabledException {
		if(LOCATION_OBSERVER == null) {
			LOCATION_OBSERVER = new LocationObserver(context, frequency, min_distance);
		} else {
			// kill() detaches it but keeps it while other listeners remain: it listens again.
			LOCATION_OBSERVER.locationObservable.addListener(LOCATION_OBSERVER);
		}
		return LOCATION_OBSERVER;
	}

	/**
	 * frequency is in seconds and min_distance is passed unchanged as the minimum distance for
	 * updates; any failure is reported as LocationServicesDisabledException.
	 */
	private void init(Context context, int frequency, int min_distance)
			throws LocationServicesDisabledException {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null)
			throw new LocationServicesDisabledException(
					"Location manager null.");
		try {
			// At least one of GPS or network must be enabled, otherwise nothing is registered and
			// the exception below is thrown.
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)
					|| locationManager
							.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

				locationObservable = new LocationObservable();

				locationObservable.addListener(this);

				// Converts seconds to milliseconds: 30 becomes 30000 ms for GPS, and the network
				// request below uses four times that, 120000 ms.
				this.frequency = frequency * 1000;
				this.minDistance = min_distance;
				// Read before updates start, so isOldLocation and getCurrentLocation have a value
				// even before the first fix.
				currentLocation = readStoredLocation();

				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						this.frequency * 4,
						this.minDistance,
						locationObservable);

				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						this.frequency,
						this.minDistance,
						locationObservable);
			} else {
				throw new LocationServicesDisabledException(
						"Location services disabled.");
			}
		} catch (SecurityException e) {

			// LocationManager throws SecurityException when the location permissions are missing.
			throw new LocationServicesDisabledException(
					"Security. Add COARSE_LOCATION and/or FINE_LOCATION", e);

		} catch (IllegalArgumentException e) {

			throw new LocationServicesDisabledException(e.getMessage(), e);

		}
	}

	public void kill() {
		// Saved first so the last fix survives after the instance is dropped.
		storeCurrentLocation();
		if(locationObservable != null)
			locationObservable.removeListener(this);
		// Updates stop and the singleton is cleared only once no listeners remain; otherwise the
		// instance stays alive for the remaining listeners.
		if(locationObservable.getNumberOfListeners() == 0) {
			locationManager.removeUpdates(locationObservable);
			LOCATION_OBSERVER = null;
		}
		
		System.gc();
	}

	public void addListener(LocationListener listener) {

		if(listener != null) {
			locationObservable.addListener(listener);
			locationObservable.getNumberOfListeners();
		}

	}

	public boolean removeListener(LocationListener listener) {
		
		boolean ret = false;
		
		if(locationObservable != null) {
			ret = locationObservable.removeListener(listener);
			locationObservable.getNumberOfListeners();
		}
		
        return ret;

	}

	
	/**
	 * Does nothing without a fix. Coordinates are stored as floats, so they keep about seven
	 * significant digits.
	 */
	private void storeCurrentLocation() {
		Location l = currentLocation;
		if(l !=null) {

			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putFloat("lat", (float)l.getLatitude());
			editor.putFloat("lon", (float)l.getLongitude());
			editor.putLong("time", l.getTime());
			editor.putFloat("accu", l.getAccuracy());
			editor.putString("provider", l.getProvider());
			// commit writes synchronously, so the values are saved before the method returns.
			editor.commit();

			if(locationObservable.getNumberOfListeners() == 0) {
				locationManager.removeUpdates(locationObservable);
				LOCATION_OBSERVER = null;
			}

		}

	}

	private Location readStoredLocation() {
		Location l = null;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A stored latitude or longitude of exactly 0 is treated as no saved location, so a fix on
		// the equator or prime meridian is not restored.
		double lat = preferences.getFloat("lat", 0);
		if(lat == 0) return null;

		double lon = preferences.getFloat("lon", 0);
		if(lon == 0) return null;
		// The saved provider name is used when present, with "Preloaded" as the fallback.
		l = new Location(preferences.getString("provider", "Preloaded"));
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(preferences.getFloat("accu", 0));
		l.setTime(preferences.getLong("time", 0));
		
		return l;
	}

	/**
	 * For example, with a frequency of 30 seconds (30000 ms), a fix taken 45 seconds ago is old
	 * and one taken 20 seconds ago is not.
	 */
	public boolean isOldLocation() {
		// With no fix, neither received nor stored, the location is old.
		if(currentLocation == null) return true;
		long now = System.currentTimeMillis();
		long locationTime = currentLocation.getTime();
		// init has already turned frequency into milliseconds.
		return (now - locationTime) > frequency;

	}

	public Location getCurrentLocation() {
		return currentLocation;
	}
	

	public void onLocationChanged(Location location) {
		// Only records the fix; other listeners get it directly from the observable.
		currentLocation = location;
	}

	public void onProviderDisabled(String provider) {

		// Losing GPS removes both registrations and falls back to network alone at the GPS
		// interval, not four times it.
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			locationManager.removeUpdates(locationObservable);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, frequency, minDistance, locationObservable);
		} else if(provider.equals(LocationManager.NETWORK_PROVIDER)) {
			
		}

	}

	public void onProviderEnabled(String provider) {

		// When GPS returns, all registrations are removed and only GPS is requested again, so the
		// network feed is not restored.
		if(provider.equals(LocationManager.GPS_PROVIDER)) {
			locationManager.removeUpdates(locationObservable);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, frequency, minDistance, locationObservable);
		}

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; clients get no interface from this service.
		return null;
	}

}
