package com.sylerio.android.location;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import util.ConfigUtil;

/**
 * Implements all the location tracking stuff in order to get a Location fix.
 * 
 * All the <b>Location</b> lifecycle is delegated to an associated
 * {@link FusedLocationProviderClient} object.
 * 
 */
public class LocationTracker implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code matched in onResolutionResult; it must differ from the settings request code
     * used by subclasses.
     */
    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    int maxAccuracy;

    Activity activity;

    int priority;
    /**
     * All time values below are stored in milliseconds; config values are seconds multiplied by
     * 1000, so a value of 120 becomes 120000.
     */
    long newerTime;
    long maxAge;
    int fastestInterval;
    int updateInterval;

    Location lastLocation;

    FusedLocationProviderClient locationClient;
    LocationCallback locationCallback;
    LocationRequest locationRequest;
    LocationFilter locationFilter;

    boolean resolutionFailed = false;
    boolean updatesRequested = false;

    /**
     * Used as the lock for its own count; count never goes below zero.
     */
    final PendingCounter pendingRequests = new PendingCounter();

    /**
     * Instantiates a new tracker helper.
     * 
     * @param activity
     *            the ancestor's context
     * @param priority
     *            the location accuracy requested
     */
    public LocationTracker(Activity activity, int priority) {
        super();
        this.activity = activity;
        this.priority = priority;

        this.newerTime = ConfigUtil.getInteger(activity, "config_location_locationNewerTime").intValue() * 1000;
        this.maxAge = ConfigUtil.getInteger(activity, "config_location_maxLastKnownLocationAge").intValue() * 1000;
        // Kept in metres with no scaling; onLocationChanged accepts fixes whose accuracy is
        // strictly below this value.
        this.maxAccuracy = ConfigUtil.getInteger(activity, "config_location_maxLocationAccuracy");
        this.updateInterval = ConfigUtil.getInteger(activity, "config_location_updateInterval").intValue() * 1000;
        this.fastestInterval = ConfigUtil.getInteger(activity, "config_location_fastestInterval").intValue() * 1000;
    }

    /**
     * @return the lastKnownLocation
     */
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    /**
     * Requests the last location known by the fused location provider while
     * updates are running.
     * 
     * @param handler
     *            receives the location
     * @param failureHandler
     *            receives an error code
     */
    public void requestLocation(final ResultHandler handler, final ResultHandler failureHandler) {
        try {
            // Nothing is requested, and neither handler is called, unless updates are active.
            if (isUpdating()) {
                locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Only use last known location, but that must met
                        // prerequisites (not {@code null}).
                        if (location != null) {
                            // A non-null location with no success handler is reported to the
                            // failure handler with code -2.
                            if (handler != null) { // handler and location must be
                                                   // not null.
                                LocationTracker.this.onLocationChanged(location);
                                // The fix goes through the filter pipeline before the caller sees
                                // it, so lastLocation may be updated first.
                                handler.onHandle(location);
                            } else if (failureHandler != null) { // ensure caller wants
                                                                 // that behavior.
                                failureHandler.onHandle(-2);
                            }
                        }
                        // A null location calls neither handler, but the pending count is still
                        // released.
                        releasePendingRequest();
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        if (failureHandler != null) {
                            failureHandler.onHandle(-2);
                        }
                        releasePendingRequest();
                    }
                });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            // Code -1 means missing location permission; -2 means no usable location.
            if (failureHandler != null) {
                failureHandler.onHandle(-1);
            }
        }
    }

    /**
     * Evaluates if a location is better than the one given as reference.
     * 
     * @param location
     *            the location
     * @param reference
     *            the location
     * @return true, if is better
     */
    boolean isBetterLocation(Location location, Location reference) {
        if (location == null) {
            return false;
        }
        if (reference == null) {
            return true;
        }
        // Positive delta means location is newer. Example: with newerTime 120000, a delta of
        // 150000 is significantly newer and wins regardless of accuracy.
        long timeDelta = location.getTime() - reference.getTime();
        boolean isSignificantlyNewer = timeDelta > this.newerTime;
        boolean isSignificantlyOlder = timeDelta < -newerTime;
        boolean isNewer = timeDelta > 0;
        // If it's been more than the configured newer time since the current
        // location, use the new location because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than the configured newer time older,
            // it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - reference.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer fix from the same provider is still accepted if it is up to 200 metres less
        // accurate.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = location.getProvider() == null ? reference.getProvider() == null : location
                .getProvider().equals(reference.getProvider());
        // Determine location quality using a combination of timeliness and
        // accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * @return the updatesRequested
     */
    public boolean isUpdating() {
        return updatesRequested;
    }

    /**
     * <b>Callback</b>. Handles the result of a connection failure resolution.
     * 
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public void onResolutionResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // A declined or failed resolution sets resolutionFailed, which later makes
            // requestLocation show an error instead of silently continuing.
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // Try the request again
                    startUpdates();
                } else {
                    resolutionFailed = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Setup.
     * 
     * @param savedInstanceState
     *            the current state of this activity
     */
    public void setup(Bundle savedInstanceState) {
        // The interval values are already in milliseconds; setup must run before startUpdates,
        // which otherwise does nothing.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(this.updateInterval);
        locationRequest.setFastestInterval(this.fastestInterval);
        locationRequest.setPriority(priority);
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Forward every location result to the filtering logic
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability availability) {
            }

            @Override
            public void onLocationResult(LocationResult result) {
                // Only the most recent location in a batched result is processed.
                LocationTracker.this.onLocationChanged(result.getLastLocation());
            }
        };
    }

    /**
     * <b>Callback</b>. Called when the connection to location services was
     * lost because of a network loss.
     */
    public void onConnectionLost() {

    }

    /**
     * Start.
     */
    public void start() {
        startUpdates();
    }

    /**
     * Stop.
     */
    public void stop() {
        stopUpdates();
    }

    /**
     * Sets the location filter to be called on positive location updates.
     * 
     * @param filter
     *            the location filter
     */
    public void setLocationFilter(LocationFilter filter) {
        this.locationFilter = filter;
    }

    /**
     * Requests location updates from the {@link FusedLocationProviderClient}.
     */
    protected void startUpdates() {
        try {
            // The guard makes repeated start calls idempotent and skips the call before setup.
            if (!updatesRequested && locationClient != null && locationRequest != null
                    && locationCallback != null) {
                // Set before the call so a SecurityException can reset it to false.
                updatesRequested = true;
                // A null looper means callbacks are delivered on the calling thread's looper.
                locationClient.requestLocationUpdates(locationRequest, locationCallback, null)
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                // The fused client reports a refusal here (a missing permission,
                                // or no Google Play services) instead of throwing it.
                                updatesRequested = false;
                            }
                        });
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            updatesRequested = false;
        }
    }

    /**
     * Removes the location updates from the {@link FusedLocationProviderClient}.
     */
    protected void stopUpdates() {
        // Only clears the flag when updates were requested, so stop without start does nothing.
        if (updatesRequested && locationClient != null && locationCallback != null) {
            locationClient.removeLocationUpdates(locationCallback);
            updatesRequested = false;
        }
    }

    /**
     * Decrements the pending request counter, never below zero.
     */
    protected void releasePendingRequest() {
        synchronized (pendingRequests) {
            if (pendingRequests.count > 0) {
                pendingRequests.count--;
            }
        }
    }

    /**
     * <b>Callback</b>. Does nothing.
     */
    @Override
    public void onConnected(Bundle connectionData) {

    }

    /**
     * <b>Callback</b>. This callback must be implemented to receive callbacks
     * when an error has occurred while attempting to connect to Location
     * Services.
     * 
     * If the error has a resolution, calls
     * {@link ConnectionResult#startResolutionForResult} to pop up a <i>Dialog</i>
     * that allows users to resolve the error.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            resolutionFailed = true;
        }
    }

    /**
     * <b>Callback</b>. Calls {@link LocationTracker#onConnectionLost()} when
     * the connection was suspended because the network was lost.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // 2: network lost
        if (cause == 2) {
            onConnectionLost();
        }
    }

    /**
     * Implements the {@link LocationFilter LocationFilter} to let some control
     * over the location fixes which must be used.
     */
    @Override
    public void onLocationChanged(Location location) {
        // With no filter set, fixes are dropped and lastLocation is never updated.
        if (locationFilter != null) {
            // Filter accuracy
            if (!location.hasAccuracy() || location.getAccuracy() < maxAccuracy) {
                // Filter newer time
                if (isBetterLocation(location, lastLocation)) {
                    if (locationFilter.onLocationChanged(location)) {
                        // lastLocation changes only when the filter accepts the fix.
                        lastLocation = location;
                    }
                }
            }

        }
    }

    /**
     * Counter of pending location requests.
     */
    static class PendingCounter {
        int count = 0;
    }

    /**
     * Allows adding checks besides those of the helper (newer time, accuracy).
     */
    public interface LocationFilter {
        public boolean onLocationChanged(Location location);
    }

    /**
     * Generic interface that allows adding type-unsafe but reusable code
     */
    public interface ResultHandler {
        public void onHandle(Object result);
    }

}
