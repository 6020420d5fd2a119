/*
 * Keeps a single process-wide listener that holds the most recent location fix from the platform
 * LocationManager. start creates the singleton: it picks GPS if that provider is enabled,
 * otherwise network, and registers for updates on the main looper. stop unregisters the listener
 * and clears the singleton. currentLocation reads the instance without locking, while
 * locationAcquiredExternally lets another source offer a fix, which is kept only if it is newer.
 * Platform callbacks overwrite the fix and log provider status changes.
 */
package com.britetix.android.forms;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class Locator implements LocationListener {

    /* singleton instance (access synchronized on class) */
    public static Locator instance;

    /* service handle */
    public LocationManager locationManager;

    /* the latest location update received so far */
    public Location lastLocation;

    /**
     * Last status reported for each provider name, so that onStatusChanged logs only real changes.
     */
    public Map<String,Integer> lastProviderStatus = new HashMap<String,Integer>();

    // ---------------------------------------------------------------------------------------------

    public synchronized static void start(Context context) {
        // While the locator is running, further starts do nothing; the provider is chosen only
        // here, so changing it requires stop and then start.
        if (instance == null) {
            LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                FormsLog.logWarning("Locator", "start", "Cannot start background locator - system does not have a location service.");
                return;
            }

            // GPS is preferred over network; if neither is enabled, no locator is created.
            String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                            : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER
                            : null;

            if (provider == null) {
                FormsLog.logWarning("Locator", "start", "Cannot start background locator - location service doesn't offer a suitable provider.");
                return;
            }

            Locator locator = new Locator(locationManager, provider);
            // The constructor drops its handle when permission is refused, so instance stays null
            // and a later start can try again.
            if (locator.locationManager == null) {
                FormsLog.logWarning("Locator", "start", "Cannot start background locator - location permission is not granted.");
                return;
            }
            instance = locator;

            FormsLog.logInfo("Locator", "Background locator started.");
        }
    }

    public synchronized static void stop() {
        if (instance != null) {
            // Updates are removed before the handle is dropped, so the platform stops calling back
            // into the discarded instance.
            if (instance.locationManager != null) {
                instance.locationManager.removeUpdates(instance);
                instance.locationManager = null;
            }
            instance.lastLocation = null;
            instance = null;

            FormsLog.logInfo("Locator", "Background locator stopped.");
        }
    }

    /**
     * Retrieves the current best location acquired by the background locator, or null if a location can't be provided
     * or no location has been provided yet. The background locator must be running to either provide a location, or
     * receive a location update from an external source.
     *
     * @return current location
     */
    public static Location currentLocation() {
        // Neither the instance nor its fix is read under the lock. Copying both into locals means
        // a concurrent stop cannot turn either one null between its check and its use; the caller
        // gets either the old fix or null.
        Locator locator = instance;
        if (locator == null) {
            FormsLog.logErrorLocally("Locator", "currentLocation", "Can't provide location - background locator is not runnning.");
            return null;
        }

        Location location = locator.lastLocation;
        if (location == null) {
            FormsLog.logWarning("Locator", "currentLocation", "Can't provide location - background locator has not received a location update");
            return null;
        }

        return location;
    }

    public synchronized static void locationAcquiredExternally(Location location) {
        if ((instance != null) && (location != null)) {
            // Compares fix timestamps in milliseconds. An offered fix with the same time as the
            // stored one is ignored.
            if ((instance.lastLocation == null) || (instance.lastLocation.getTime() < location.getTime())) {
                instance.lastLocation = location;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    public Locator(LocationManager locationManager, String provider) {
        this.locationManager = locationManager;

        // If location permission is missing, the SecurityException is swallowed. The instance
        // drops its service handle and gets no updates and no cached fix.
        try {
            // A minimum time and distance of 0 ask for every update the provider produces;
            // callbacks run on the main looper.
            locationManager.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
            lastLocation = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            this.locationManager = null;
        }

        // A cached fix older than 600000 ms is discarded. For example, a last-known fix taken 11
        // minutes ago gives null, while one taken 9 minutes ago is kept.
        if ((lastLocation != null) && (new Date().getTime() - lastLocation.getTime() > 600000)) {
            lastLocation = null;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // LocationListener Interface
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onLocationChanged(Location location) {
        // Replaces the stored fix without comparing timestamps, unlike locationAcquiredExternally.
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Integer oldStatus = lastProviderStatus.get(provider);
        // oldStatus is unboxed for the comparison, so a status equal to the stored one returns
        // early.
        if ((oldStatus != null) && (oldStatus == status)) {
            // don't log repeated status reports
            return;
        }

        lastProviderStatus.put(provider, status);

        // A status code outside the three known ones is logged under this placeholder.
        String statusName = "(UNKNOWN_STATUS)";
        switch (status) {
            case LocationProvider.OUT_OF_SERVICE:
                statusName = "OUT_OF_SERVICE";
                break;
            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                statusName = "TEMPORARILY_UNAVAILABLE";
                break;
            case LocationProvider.AVAILABLE:
                statusName = "AVAILABLE";
                break;
        }

        FormsLog.logInfo("Locator", "Location Service '" + provider + "' status changed to '" + statusName + "'.");
    }

    @Override
    public void onProviderEnabled(String provider) {
        FormsLog.logInfo("Locator", "Location Service '" + provider + "' enabled.");
    }

    @Override
    public void onProviderDisabled(String provider) {
        FormsLog.logInfo("Locator", "Location Service '" + provider + "' disabled.");
    }

}
