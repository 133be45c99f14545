/*
 * Wraps the Android LocationManager to keep a cached last location and to pass location callbacks
 * on to one optional listener. The manager comes from the context's location system service or is
 * injected, and the constructor tries to fill the cache right away. Each call that touches the
 * manager first checks the coarse location permission through PermissionUtil, then picks the best
 * enabled provider for the current criteria (low power and coarse accuracy by default) before it
 * reads the last known location or registers this object for updates. Updates that arrive through
 * onLocationChanged replace the cached location before they are forwarded, and the provider
 * callbacks are only forwarded. The ISearchLocationManager methods delegate to the public methods.
 */
package com.yahoo.mobile.client.share.search.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.util.PermissionUtil;

/**
 * Helper class that provides quick access to location
 */
public class SearchLocationManager implements LocationListener,
        ISearchLocationManager{
    public static final String REQUIRED_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";

    /**
     * Static and reassigned by every constructor, so it holds the string resolved from the context
     * of the most recently created instance.
     */
    public static String RATIONALE_TEXT;

    private LocationManager locationManager;
    private Location lastLocation;
    private LocationListener locationListener;

    private Context context;
    private Criteria criteria;
    /**
     * Recomputed by updateProvider before each lookup or registration, and null when no enabled
     * provider matches the criteria.
     */
    private String provider;


    /**
     * Constructor
     */
    public SearchLocationManager(Context context) {
        this(context, (LocationManager) context.getSystemService(Context
                .LOCATION_SERVICE));
    }

    /**
     * Constructor
     */
    public SearchLocationManager(Context context, LocationManager
            locationManager) {
        this.context = context;
        RATIONALE_TEXT = this.context.getString(R.string
                .yssdk_location_rationale_message);
        // With a null manager the field stays null, so every method that needs the manager does
        // nothing and getLocation returns null.
        if (locationManager != null) {
            this.locationManager = locationManager;
            setLastKnownLocation();
        }
    }

    /**
     * Set the last known location
     */
    public void setLastKnownLocation() {
        // Without the permission the cached location is left as it was rather than cleared.
        if (locationManager != null && PermissionUtil.hasPermission(context,
                REQUIRED_LOCATION_PERMISSION)) {
            updateProvider();
            if (provider != null) {
                // May yield null if the provider has no fix yet, in which case getLocation tries
                // again on its next call.
                lastLocation = locationManager.getLastKnownLocation(provider);
            }
        }
    }

    /**
     * Base criteria provider on power-use and accuracy
     */
    private void updateProvider() {
        // Default criteria are created only when none were set, so criteria passed to setCriteria
        // are used to pick a provider.
        if (criteria == null) {
            criteria = new Criteria();
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        }
        // Passing true limits the choice to enabled providers, so the result is null when none of
        // them fits.
        provider = locationManager.getBestProvider(criteria, true);
    }

    /**
     * Set the location listener to be updated when location changes
     */
    public void setLocationListener(LocationListener locationListener) {
        this.locationListener = locationListener;
    }

    /**
     * Set the providers criteria
     */
    public void setCriteria(Criteria criteria) {
        // Takes effect on the next provider lookup in setLastKnownLocation or requestUpdates, and
        // passing null brings back the default criteria at that point.
        this.criteria = criteria;
    }

    /**
     * Get the providers criteria
     */
    public Criteria getCriteria() {
        return this.criteria;
    }

    /**
     * Start requesting location updates through the locationListener
     */
    public void requestUpdates() {
        if (locationManager != null && PermissionUtil.hasPermission(context,
                REQUIRED_LOCATION_PERMISSION)) {
            updateProvider();
            if (provider != null) {
                // A minimum time of 0 and a minimum distance of 0 ask for every update. This
                // object is registered rather than the listener, so the cache is refreshed before
                // each update is forwarded.
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    /**
     * Stop requesting updates
     */
    public void removeUpdates() {
        if (locationManager != null && PermissionUtil.hasPermission(context,
                REQUIRED_LOCATION_PERMISSION)) {
            // Unregisters only this object, and the stored listener is kept for a later
            // requestUpdates.
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Get last know location
     */
    @Override
    public Location getLocation() {
        // The manager is queried only while nothing is cached, so once a location is cached it is
        // returned until onLocationChanged or updateLastKnownLocation replaces it.
        if (lastLocation == null) {
            setLastKnownLocation();
        }

        return lastLocation;
    }

    @Override
    public void updateLastKnownLocation() {
        setLastKnownLocation();
    }

    @Override
    public void requestLocationUpdates() {
        requestUpdates();
    }

    @Override
    public void removeLocationUpdateListener() {
        removeUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The cache is updated even when no listener is set.
        lastLocation = location;
        if (locationListener != null) {
            locationListener.onLocationChanged(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (locationListener != null) {
            locationListener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        if (locationListener != null) {
            locationListener.onProviderEnabled(provider);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        if (locationListener != null) {
            locationListener.onStatusChanged(provider, status, extras);
        }
    }

}
