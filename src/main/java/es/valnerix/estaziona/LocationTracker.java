package es.valnerix.estaziona;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import geo.srs.CoordinateConverter;

/**
 * Encapsulates the logic to get the current location of the device,
 * notifying it through a {@link LocationTracker.LocationCallback}.
 *
 * It performs some location filtering, in order to avoid receiving locations with a low accuracy
 * or locations belonging to a different extent than the loaded map.
 */
public class LocationTracker {

    Context context;
    /**
     * LocationManager instance used to get the locations and which providers are available.
     */
    LocationManager locationManager;
    /**
     * This listener receives location updates from the providers, already performing some basic
     * filtering and updating the {@link #providers} list
     */
    LocationListener locationListener;
    /**
     * Callback set by the tracker creator which will be notified of every valid location received.
     */
    LocationTracker.LocationCallback callback;
    /**
     * Request code used to identify the return of the location settings activity, called when
     * all providers are disabled.
     */
    int requestCode;
    /**
     * Dialog shown when the user needs to enable the device location providers.
     */
    AlertDialog gpsDialog;
    /**
     * Best location received so far.
     */
    Location lastLocation;
    /**
     * Active providers the app can use.
     */
    List providers;

    // parametros para filstrar ubicaciones

    /**
     * Maximum location accuracy in meters.
     * Used to filter location updates of insufficient accuracy.
     */
    float maxAccuracy;
    /**
     * Minimum time in milliseconds between location updates requested from the providers.
     */
    long minTime;
    /**
     * Minimum distance between location updates requested from the providers.
     */
    float minDistance;
    /**
     * Timeout in milliseconds for getting a location fix. It is only stored.
     */
    long locationTimeoutMillis;
    /**
     * Time which a location update will be considered recent enough.
     * Used by the {@link #tryLastKnownLocation(String)} method, before dispatching a location
     * provided by the {@link LocationManager#getLastKnownLocation(String)} method.
     */
    long staleThresholdMillis;
    /**
     * Time which a location update will be considered older or newer than the last one reported.
     * Used when trying to decide if the new location received is better than the old one.
     */
    long minTimeDeltaMillis;

    /**
     * Minimum x coordinate of the map extent.
     */
    double minX;
    /**
     * Minimum y coordinate of the map extent.
     */
    double minY;
    /**
     * Maximum x coordinate of the map extent.
     */
    double maxX;
    /**
     * Maximum y coordinate of the map extent.
     */
    double maxY;

    public interface LocationCallback {
        /**
         * Called with every valid location found.
         * @param location new location
         */
        public void onLocationFound(Location location);
        /**
         * Called when there is no provider available to get the location from (i.e. all providers
         * or the provider we're receiving location updates from have been disabled).
         */
        public void onNoLocation();
    }

    /**
     * Create an instance of the AlertDialog which asks the user to go to the location settings
     * screen in order to activate the location providers.
     * @return the newly created object
     */
    private AlertDialog buildGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, PermissionHelper.getDialogThemeResource());
        builder.setTitle(context.getString(R.string.locationDialog_title));
        builder.setMessage(context.getString(R.string.locationDialog_msg));
        builder.setPositiveButton(context.getString(R.string.dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        ((Activity)context).startActivityForResult(intent, requestCode);
                    }
                });
        builder.setNegativeButton(context.getString(R.string.dialog_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Cancel is the only way out of the dialog since it is not cancelable, so
                        // the callback always learns the user declined.
                        callback.onNoLocation();
                    }
                });
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Updates the list of enabled providers stored in the {@link #providers} field removing the
     * {@link LocationManager#PASSIVE_PROVIDER}.
     */
    private void refreshProviders() {
        this.providers = locationManager.getProviders(true);
        // The passive provider only relays fixes requested by others and is not counted as an
        // enabled source.
        this.providers.remove(LocationManager.PASSIVE_PROVIDER);
    }

    /**
     * Checks if the passed location has an accuracy level lower than the maximum ({@link #maxAccuracy}).
     * @param location location to check the accuracy
     * @return true if the location is accurate enough, false otherwise
     */
    private boolean isAccurate(Location location) {
        // Strict comparison: with the default of 100, a fix reporting exactly 100 m accuracy is
        // rejected.
        return location.getAccuracy() < maxAccuracy;
    }

    /**
     * Reads the value of a property from the properties instance passed.
     * @param properties properties instance where to read the value
     * @param propertyNameResId string resource with the key name of the property to read
     * @return the property value read or 0.0 if an error occurs
     */
    private double readBound(Properties properties, int propertyNameResId) {
        String propertyName = "", extentString = "";
        double result = 0;
        try {
            // load attributes
            propertyName = context.getString(propertyNameResId);
            extentString = properties.getProperty(propertyName);
            // A missing key makes getProperty return null and trim throw; the catch leaves the
            // bound at 0.0, which shrinks the extent and can reject every location.
            result = Double.parseDouble(extentString.trim());
        } catch (Exception e) {
            Log.e(getClass().getName(), "map.properties - Error parsing " + propertyName + ": " + extentString, e);
        }
        return result;
    }

    /**
     * Tries to use the newest location obtained using the provider passed. If there's a valid one,
     * it sets the {@link #lastLocation} field with this location and returns true; otherwise
     * returns false.
     * @param provider provider of the last known location
     * @return true if there's a valid last known location recent enough, false otherwise
     */
    public boolean tryLastKnownLocation(String provider) {
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            // With the default threshold of five minutes, a fix taken 301 seconds ago is discarded
            // even if accurate.
            boolean isRecent = (System.currentTimeMillis() - location.getTime()) < staleThresholdMillis;
            // Checks run cheapest first; the extent check converts from EPSG:4326, so the fix's
            // longitude and latitude are passed as x and y.
            if (isRecent && isAccurate(location) && isLocationInside(location, false) && isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the last known location of every enabled provider and notifies the best one found.
     * Shows the location dialog if no provider is enabled. Location updates are requested unless
     * a location was found and locationByProviders is false.
     */
    public void refreshLocation(boolean locationByProviders) {
        boolean locationFound = false;
        refreshProviders();
        // An empty list after dropping the passive provider means no real source is enabled, so
        // the user is asked to open settings.
        if (providers.size() == 0) {
            gpsDialog.show();
        }
        else {
            Iterator iterator = providers.iterator();
            while (iterator.hasNext()) {
                // Non-short-circuit OR so every enabled provider is queried, letting a later
                // provider replace a worse earlier fix.
                locationFound = locationFound | tryLastKnownLocation((String)iterator.next());
            }
            if (locationFound) {
                callback.onLocationFound(lastLocation);
                if (!locationByProviders) {
                    return;
                }
            }
            // Reached also when a cached fix was delivered and locationByProviders is true, so
            // live updates follow the cached one.
            requestUpdates(false);
        }
    }

    /**
     * Decides whether the new location is better than the old one. Any location is better than
     * none. A location more than {@link #minTimeDeltaMillis} milliseconds newer is better, one more
     * than that older is worse. Otherwise the new location is better if it is more accurate or newer.
     * @param location new location
     * @param lastLocation old location
     * @return true if the new location is deemed better, false otherwise
     */
    protected boolean isBetterLocation(Location location, Location lastLocation) {
        if (lastLocation == null) {
            // A new location is always better than no location
            return true;
        }

        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - lastLocation.getTime();
        // With the default 60000 ms, a fix 61 s newer wins regardless of accuracy, and one 61 s
        // older always loses.
        boolean isSignificantlyNewer = timeDelta > minTimeDeltaMillis;
        boolean isSignificantlyOlder = timeDelta < -minTimeDeltaMillis;
        boolean isNewer = timeDelta > 0;

        // If it's been more than minTimeDeltaMillis since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than minTimeDeltaMillis older, it must be worse
        } else if (isSignificantlyOlder) {
            return false;
        }

        // Check whether the new location fix is more accurate
        int accuracyDelta = (int) (location.getAccuracy() - lastLocation.getAccuracy());
        boolean isMoreAccurate = accuracyDelta < 0;

        // Otherwise a more accurate or a newer location is better
        return isMoreAccurate || isNewer;
    }

    /**
     * Checks if the passed coordinate is in the selected map extend.
     * @param x x coordinate
     * @param y y coordinate
     * @param isUtm true if coordinates are utm, false if coordinates are in 4326 srs
     * @return true if the point is in the selected map extend, false otherwise
     */
    public boolean isInsideExtent(double x, double y, boolean isUtm) {
        if (!isUtm) {
            // Longitude and latitude are projected to EPSG:25830 so they can be compared with the
            // extent bounds, which are in that system.
            ArrayList<Double> transform = CoordinateConverter
                    .convertSrs("EPSG:4326", "EPSG:25830", x, y);
            x = transform.get(0);
            y = transform.get(1);
        }
        // Bounds are inclusive; if the bounds failed to load they are all 0.0 and only the origin
        // passes.
        if (x >= minX && x <= maxX && y >= minY && y <= maxY) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checks if the passed location is in the selected map extend.
     * @param location location to check
     * @param isUtm true if coordinates are utm, false if coordinates are in 4326 srs
     * @return true if the location is in the selected map extend, false otherwise
     */
    public boolean isLocationInside(Location location, boolean isUtm) {
        return isInsideExtent(location.getLongitude(), location.getLatitude(), isUtm);
    }

    public void stopUpdates() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    public void setMaxAccuracy(float maxAccuracy) {
        this.maxAccuracy = maxAccuracy;
    }

    public void setLocationTimeoutMillis(long locationTimeoutMillis) {
        this.locationTimeoutMillis = locationTimeoutMillis;
    }

    public void setStaleThresholdMillis(long staleThresholdMillis) {
        this.staleThresholdMillis = staleThresholdMillis;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public void setMinTime(long minTime) {
        this.minTime = minTime;
    }

    public void setMinTimeDeltaMillis(long minTimeDeltaMillis) {
        this.minTimeDeltaMillis = minTimeDeltaMillis;
    }

    public void showGpsDialog() {
        this.gpsDialog.show();
    }

    public void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, PermissionHelper.getDialogThemeResource());
        builder.setTitle(context.getString(R.string.errorDialog_title));
        builder.setMessage(context.getString(R.string.errorOutExtent_msg));
        builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void requestUpdates(boolean immediate) {
        boolean locationFound = false;
        // Unlike refreshLocation, this uses all providers, disabled ones included, so updates
        // resume when a provider is later enabled.
        List<String> providers = locationManager.getAllProviders();
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        if (locationListener != null) {
            if (immediate) {
                Iterator<String> iterator = providers.iterator();
                while (iterator.hasNext()) {
                    String provider = iterator.next();
                    locationManager.requestLocationUpdates(provider, minTime, minDistance, locationListener);
                    // Registering before reading the cached fix means a live fix may already have
                    // replaced lastLocation, in which case the cached one must beat it.
                    locationFound = locationFound | tryLastKnownLocation(provider);
                }
            }
            else {
                Iterator<String> iterator = providers.iterator();
                while (iterator.hasNext()) {
                    locationManager.requestLocationUpdates(iterator.next(), minTime, minDistance, locationListener);
                }
            }
        }
        // Only the immediate branch can set locationFound, so with immediate false no callback is
        // made here.
        if (locationFound) {
            callback.onLocationFound(lastLocation);
        }
    }

    /**
     * The context must be an Activity, since the dialog's positive button casts it to start the
     * settings screen for a result.
     */
    public LocationTracker(Context context, LocationTracker.LocationCallback callback, int requestCode) {
        this.context = context;
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        this.callback = callback;

        this.requestCode = requestCode;

        maxAccuracy = 100;
        minTime = 0;
        minDistance = 0.0f;
        // Stored only; no shown code uses it as a timeout.
        locationTimeoutMillis = 2 * 60 * 1000;
        staleThresholdMillis = 5 * 60 * 1000;
        minTimeDeltaMillis = 60 * 1000;

        /**
         * Load the map properties from the configuration to get the map extend.
         */
        try {
            Properties properties = new Properties();
            properties.load(this.context.getAssets().open(this.context.getString(R.string.constant_wmsclient_mapPropertiesPath)));

            this.minX = readBound(properties, R.string.constant_wmsclient_propertyName_maxMinX);
            this.minY = readBound(properties, R.string.constant_wmsclient_propertyName_maxMinY);
            this.maxX = readBound(properties, R.string.constant_wmsclient_propertyName_maxMaxX);
            this.maxY = readBound(properties, R.string.constant_wmsclient_propertyName_maxMaxY);
        } catch (IOException e) {
            Log.e(getClass().getName(), "Error loading map.properties", e);
        }

        // Live fixes are filtered by accuracy and recency but not by the map extent, unlike cached
        // fixes.
        this.locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                if (location != null) {
                    String provider = location.getProvider();
                    if (provider != null) {
                        // The Calendar instance is discarded, so this line has no effect on the
                        // filtering.
                        Calendar.getInstance().setTimeInMillis(location.getTime());
                    }
                    // filter locations with low accuracy or worse than the previous one.
                    if (isAccurate(location) && isBetterLocation(location, lastLocation)) {
                        lastLocation = location;
                        callback.onLocationFound(location);
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
                // notify we can't get any location if there isn't any available provider.
                refreshProviders();
                if (providers.size() == 0) {
                    callback.onNoLocation();
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                // try to get the last known location using the provider which was just enabled.
                tryLastKnownLocation(provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                switch (status) {
                    case LocationProvider.OUT_OF_SERVICE:
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        // notify we can't get any location if there isn't any available provider.
                        refreshProviders();
                        if (providers.size() == 0) {
                            callback.onNoLocation();
                        }
                        break;
                    case LocationProvider.AVAILABLE:
                        // try to get the last known location using the provider which is available now.
                        tryLastKnownLocation(provider);
                        break;
                }
            }
        };
        gpsDialog = buildGpsDialog();
    }
}
