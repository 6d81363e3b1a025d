/*
 * A process-wide singleton that tracks the device location through the Android LocationManager for
 * the GPS and network providers. Each provider has its own LocationObservable in which the service
 * registers itself at init, so it always sees fixes and keeps currentLocation. Client listeners
 * join the same observable. System updates for a provider are requested when a client arrives and
 * removed when only the service is left. Provider flags and the satellite count are cached from
 * system callbacks, and kill clears the singleton so getInstance builds a new one.
 */
package com.ralralio.api.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.ralralio.api.NotInitializedException;

public class LocationService extends Service implements LocationListener
{
    final public static String PRELOADED_LOCATION_PROVIDER = "stored_location";
    
    /**
     * The instance is shared by getInstance and kill. The static manager is set in init and read
     * by resume, pause and the last-known lookups.
     */
    private static LocationService instance = null;
    private static LocationManager locationManager = null;

    private Context context = null;

    /**
     * True while system updates are requested for that provider; this keeps resumeLocationService
     * from requesting a second time.
     */
    private boolean isGpsActive = false;
    private boolean isNetworkActive = false;

    /**
     * Cached provider state, set in init and resumeLocationService and changed by
     * onProviderEnabled and onProviderDisabled; isProviderEnabled reads it without asking the
     * system.
     */
    private boolean networkProviderEnabled = false;
    private boolean gpsProviderEnabled = false;
    private Location currentLocation;
    private LocationObservable gpsLocationObservable;
    private LocationObservable networkLocationObservable;

    /** interval in ms */
    private int frequency = 1200;
    /**
     * Minimum distance in meters between updates, passed to requestLocationUpdates.
     */
    private int minDistance = 0;

    /**
     * Last satellite count reported for GPS through onStatusChanged.
     */
    private int numSatellites = 0;

    private LocationService(Context context, int frequency, int minDistance)
    {
        this.context = context;
        init(frequency, minDistance);
    }

    /**
     * An existing instance is returned as is, ignoring the arguments, so the first call fixes
     * frequency and distance; a null context with no instance yet returns null.
     */
    public static synchronized LocationService getInstance(Context context, int frequency, int minDistance)
    {
        if (context != null && instance == null)
        {
            instance = new LocationService(context, frequency, minDistance);
        }
        return instance;
    }

    private void init(int frequency, int minDistance)
    {

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        LocationService.locationManager = locationManager;

        this.gpsLocationObservable = new LocationObservable();
        this.gpsLocationObservable.addListener(this);

        this.networkLocationObservable = new LocationObservable();
        this.networkLocationObservable.addListener(this);

        // The argument is multiplied by 1000 and made positive, so −3 becomes 3000 ms; the
        // distance is made positive too.
        this.frequency = Math.abs(frequency * 1000);
        this.minDistance = Math.abs(minDistance);

        // Seeds the cached location from last-known fixes, so getCurrentLocation and isOldLocation
        // have a value before any update arrives.
        Location currentLocation = getMostRecentLocation();

        // Without permission, or for an unknown provider, the flags stay false instead of
        // construction failing.
        try {
            if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
            this.networkProviderEnabled = true;
            
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
                this.gpsProviderEnabled = true;
        }
        catch(SecurityException e){}
        catch(IllegalArgumentException e){}
        
        this.currentLocation = currentLocation;
    }

    public void addListener(LocationListener listener) throws LocationServicesDisabledException, NullPointerException,
        SecurityException
    {
        // Tries both providers. The exception reaches the caller only when GPS and network are
        // both disabled, so one working provider is enough.
        boolean gpsEnabled = true;
        try
        {
            addListener(listener, android.location.LocationManager.GPS_PROVIDER);
        }
        catch (LocationServicesDisabledException e)
        {
            gpsEnabled = false;
        }

        try
        {
            addListener(listener, android.location.LocationManager.NETWORK_PROVIDER);
        }
        catch (LocationServicesDisabledException e)
        {
            if (!gpsEnabled)
                throw e;

        }
    }

    /**
     * A null listener or provider throws, and any provider other than GPS goes to the network
     * observable. The listener is added before resumeLocationService runs, so it stays registered
     * even when that throws.
     */
    public void addListener(LocationListener listener, String provider) throws LocationServicesDisabledException,
        NullPointerException, SecurityException
    {
        if (listener == null)
            throw new NullPointerException("LocationListener is null.");

        if (provider == null)
            throw new NullPointerException("Provider is null.");

        if (android.location.LocationManager.GPS_PROVIDER.equals(provider))
        {
            this.gpsLocationObservable.addListener(listener);

            // The service itself is always registered, so more than one listener means there is a client
            if (this.gpsLocationObservable.getNumberOfListeners() > 1)
            {
                resumeLocationService(provider);
            }
        }
        else
        {
            this.networkLocationObservable.addListener(listener);

            // The service itself is always registered, so more than one listener means there is a client
            if (this.networkLocationObservable.getNumberOfListeners() > 1)
            {
                resumeLocationService(provider);
            }
        }
    }

    /**
     * Requests system updates for a provider unless it is already active, with the observable as
     * the system's listener so every fix reaches all its listeners. Whether the provider is
     * enabled is checked only after the request.
     */
    private void resumeLocationService(String provider) throws LocationServicesDisabledException, SecurityException
    {

        boolean providerEnabled;
        LocationObservable lo = null;

        if (locationManager == null)
        {
            throw new NotInitializedException("Location manager not initialized.");
        }


        if (android.location.LocationManager.GPS_PROVIDER.equals(provider))
        {
            if (this.isGpsActive)
                return;

            lo = gpsLocationObservable;
        }
        else
        {
            // network
            if (this.isNetworkActive)
                return;

            lo = networkLocationObservable;
        }

        try
        {
            locationManager.requestLocationUpdates(provider, frequency, minDistance, lo);

            providerEnabled = locationManager.isProviderEnabled(provider);
        }
        catch (SecurityException e)
        {
            // Permission failures are rethrown with a message naming the manifest permissions; the
            // original exception is not attached.
            throw new SecurityException(
                "Add either one of the permissions android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION to your AndroidManifest.xml.");
        }
        catch (IllegalArgumentException e)
        {
            throw new RuntimeException("Provider null or doesn't exist; Provider: " + provider, e);
        }

        // A disabled provider throws before the active flag is set, so that flag stays false.
        if (!providerEnabled)
        {
            throw new LocationServicesDisabledException(
                "Location services disabled in system settings ('Location & Security'); Provider: " + provider);

        }

        if (android.location.LocationManager.GPS_PROVIDER.equals(provider))
        {
            this.gpsProviderEnabled = providerEnabled;
            this.isGpsActive = true;
        }
        else
        {
            // network
            this.networkProviderEnabled = providerEnabled;
            this.isNetworkActive = true;
        }
    }

    /**
     * Removes the listener from both providers. `|=` evaluates both calls, so true means it was
     * found in at least one.
     */
    public boolean removeListener(LocationListener listener)
    {

        boolean ret = removeListener(listener, android.location.LocationManager.NETWORK_PROVIDER);

        ret |= removeListener(listener, android.location.LocationManager.GPS_PROVIDER);

        return ret;

    }

    /**
     * Any provider name other than network selects GPS. When at most the service itself is left,
     * system updates for that provider stop.
     */
    private boolean removeListener(LocationListener listener, String providerType)
    {
        LocationObservable lo = null;
        if (!providerType.equals(android.location.LocationManager.NETWORK_PROVIDER))
        {
            lo = gpsLocationObservable;
        }
        else
        {
            lo = networkLocationObservable;
        }

        boolean ret = false;

        if (lo != null)
        {
            ret = lo.removeListener(listener);

            if (lo.getNumberOfListeners() <= 1)
            {
                pauseLocationService(providerType);
            }
        }
        return ret;

    }

    /**
     * Compares by reference, so the provider must be the LocationManager constant itself, as every
     * caller passes. removeUpdates runs even if updates were never requested.
     */
    private void pauseLocationService(String provider)
    {
        LocationObservable lo = null;
        if (provider == android.location.LocationManager.GPS_PROVIDER)
        {
            lo = this.gpsLocationObservable;
            this.isGpsActive = false;
        }
        else
        {
            lo = this.networkLocationObservable;
            this.isNetworkActive = false;
        }

        locationManager.removeUpdates(lo);
    }

    /**
     * Unless forced, shuts down only when neither observable has a client beyond the service.
     * Nulling the statics lets the next getInstance build a new service; this instance's
     * observables are null afterwards.
     */
    public void kill(boolean force)
    {
        boolean gpsIdle = this.gpsLocationObservable != null
            && this.gpsLocationObservable.getNumberOfListeners() <= 1;
        boolean networkIdle = this.networkLocationObservable != null
            && this.networkLocationObservable.getNumberOfListeners() <= 1;

        if (!(force || (gpsIdle && networkIdle)))
            return;

        pauseLocationService(android.location.LocationManager.NETWORK_PROVIDER);
        this.networkLocationObservable.removeListener(this);
        this.networkLocationObservable = null;

        pauseLocationService(android.location.LocationManager.GPS_PROVIDER);
        this.gpsLocationObservable.removeListener(this);
        this.gpsLocationObservable = null;

        LocationService.locationManager = null;
        LocationService.instance = null;
        
        System.gc();

    }

    /**
     * Answers from cached flags. A name other than GPS or network throws IllegalArgumentException,
     * and null throws NullPointerException.
     */
    public boolean isProviderEnabled(String provider)
    {
        boolean enabled;
        
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER)) 
        {
            enabled = this.gpsProviderEnabled;
        }
        else if (provider.equals(android.location.LocationManager.NETWORK_PROVIDER)) 
        {
            enabled = this.networkProviderEnabled;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        
        return enabled;
    }


    /**
     * True if the time period since the last location update is twice longer than the location update frequency
     * 
     * @return
     */
    public boolean isOldLocation()
    {
        if (this.currentLocation == null)
            return true;

        long current_time = System.currentTimeMillis();
        long lastReadingTime = currentLocation.getTime();

        // Compares in milliseconds: with frequency 2000, a fix older than 4000 ms counts as old.
        // No fix at all also counts as old.
        return current_time - lastReadingTime > this.frequency * 2;
    }

    public Location getCurrentLocation()
    {
        return getMostRecentLocation();
    }

    /**
     * Picks the newer of the two last-known fixes, preferring GPS on a tie, and caches it. When
     * both are missing, the cached location is returned, which may be null.
     */
    public Location getMostRecentLocation()
    {
        Location networkLoc = getMostRecentLocation(android.location.LocationManager.NETWORK_PROVIDER);
        Location gpsLoc = getMostRecentLocation(android.location.LocationManager.GPS_PROVIDER);

        Location mostRecentLoc = null;

        if (networkLoc == null)
        {
            mostRecentLoc = gpsLoc;
        }
        else if (gpsLoc == null)
        {
            mostRecentLoc = networkLoc;
        }
        else
        {
            mostRecentLoc = gpsLoc.getTime() >= networkLoc.getTime() ? gpsLoc : networkLoc;
        }

        if (mostRecentLoc == null)
        {
            mostRecentLoc = this.currentLocation;
        }
        else
        {
            this.currentLocation = mostRecentLoc;
        }

        return mostRecentLoc;
    }

    private Location getMostRecentLocation(String provider)
    {
        Location location = null;

        // A missing permission or an unknown provider yields null rather than an exception.
        try
        {
            location = locationManager.getLastKnownLocation(provider);
        }
        catch (SecurityException e)
        {
        }
        catch (IllegalArgumentException e)
        {
        }

        return location;
    }

    /**
     * Distance in meters on a sphere through DistanceUtil, using the ellipsoid radius at the
     * midpoint latitude.
     */
    public double getDistance(Location loc1, Location loc2)
    {
        double coord1[] = {loc1.getLatitude(), loc1.getLongitude()};
        double coord2[] = {loc2.getLatitude(), loc2.getLongitude()};
        return DistanceUtil.getAccurateSpatialDistance(coord1, coord2, DistanceConstants.DISTANCEUNIT.METER);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER))
        {
            this.gpsProviderEnabled = false;
            // Disabling GPS resets the satellite count.
            numSatellites = 0;
        }
        else if (provider.equals(android.location.LocationManager.NETWORK_PROVIDER))
        {
            this.networkProviderEnabled = false;
        }
    }

    @Override
    public void onProviderEnabled(String provider)
    {
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER))
        {
            this.gpsProviderEnabled = true;
        }
        else if (provider.equals(android.location.LocationManager.NETWORK_PROVIDER))
        {
            this.networkProviderEnabled = true;
        }

    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Both observables call this, so currentLocation holds the latest fix from either
        // provider.
        this.currentLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
        // Only GPS status counts; Bundle.getInt returns 0 when the "satellites" key is absent.
        if (provider.equals(android.location.LocationManager.GPS_PROVIDER) && this.gpsProviderEnabled)
        {
            numSatellites = extras.getInt("satellites");
        }
    }

    public int getNumSatellites()
    {
        // Reports 0 while GPS is disabled, whatever count is stored.
        return this.gpsProviderEnabled ? numSatellites : 0;
    }

    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means clients cannot bind to this service.
        return null;
    }

}
