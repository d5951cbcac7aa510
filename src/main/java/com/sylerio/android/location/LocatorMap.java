package com.sylerio.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Constructor;

import com.sylerio.android.dialog.AlertDialogFragment;
import com.sylerio.android.dialog.AlertDialogHelper;

import util.ConfigUtil;

/**
 * A {@link LocationTracker} enhanced to integrate with a {@link MapController MapController}.
 * 
 * The {@link LocatorMap} expects a {@link MapController} implementation provided as a constructor
 * argument.
 * 
 * The main functionality provided by this class is the use of the freshest location
 * obtained by the location tracking, or the latest location fix obtained.
 * 
 * This class can be extended in order to handle specific behaviors or add more functionality.
 * 
 */
public class LocatorMap extends LocationTracker {
    /**
     * Fallback mode indicator.
     */
    boolean useFallback = false;
    /**
     * Specifies if it should use last known location (awaiting being more fresh).
     */
    boolean awaitingFresh = false;

    /**
     * Specifies the Dialog type the instances will handle.
     */
    Class dialogClass = AlertDialogFragment.class;

    /**
     * Error list.
     * 
     * The class {@link #showErrorDialog(int)} method will handle all the errors contained on this
     * type.
     */
    enum LocationError {
        /**
         * showErrorDialog receives the ordinal, so reordering these constants changes which dialog
         * an index selects.
         */
        UNABLE_LOCATE, LOCATION_OUT_OF_EXTEXT
    }

    MapController mapController;

    /**
     * The default constructor of the class.
     * 
     * @param activity
     *            the ancestor's context
     * @param priority
     *            the location accuracy requested
     * @param mapController
     *            the map controller
     */
    public LocatorMap(Activity activity, int priority, MapController mapController) {
        super(activity, priority);
        this.mapController = mapController;
    }

    /**
     * Instantiates a new latest location helper.
     * 
     * @param activity
     *            the ancestor's context
     * @param priority
     *            the location accuracy requested
     * @param mapController
     *            the map controller
     * @param fallback
     *            true to start in fallback mode, which skips zooming to the first location fix.
     */
    public LocatorMap(Activity activity, int priority, MapController mapController, boolean fallback) {
        this(activity, priority, mapController);
        this.setFallback(fallback);
    }

    /**
     * Controls the map on behalf of the locator.
     * 
     */
    public interface MapController {

        /**
         * Set a flag that indicates someone is actually tracking location.
         * 
         * @param isLocating
         *            flag.
         */
        public void setLocating(boolean isLocating);

        /**
         * Does something region specific, such as zoom to the location if it's within some
         * behavior-defining distance.
         * 
         * @param location
         *            the location
         */
        public void onLocationFound(Location location);

        /**
         * If the map has a valid provided location fix.
         * 
         * @return a value indicating if the location is valid.
         */
        public boolean hasLocation();

        /**
         * Show a {@link Location} on map.
         * 
         * @param location
         *            the location
         * @param highlight
         *            true to highlight as current location.
         */
        public void showLocation(Location location, boolean highlight);

        public boolean isWithinExtent(Location location);

        public void zoomTo(Location location, int level);
    }

    /**
     * Instantiates a dialog helper of the configured dialog class.
     * 
     * @return the dialog helper, or {@code null} if it could not be created.
     */
    @SuppressWarnings("unchecked")
    private AlertDialogHelper createDialog() {
        try {
            // Uses the first public constructor and expects it to take no arguments; any failure
            // is logged and yields null.
            Constructor<AlertDialogHelper> ctor = dialogClass.getConstructors()[0];
            AlertDialogHelper instance = ctor.newInstance();
            return instance;
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage(), e);
        }
        return null;
    }

    /**
     * Indicates if network or GPS location providers are available.
     * 
     * @return true, if location based services are allowed in current settings.
     */
    private boolean isLocationEnabled() {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Either provider being enabled counts as enabled.
        return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private static final int SETTINGS_REQUEST_CODE = 10000;

    /**
     * Retries locating after returning from the location settings.
     */
    @Override
    public void onResolutionResult(int requestCode, int resultCode, Intent intent) {
        super.onResolutionResult(requestCode, resultCode, intent);
        // Check the request code
        if (requestCode == SETTINGS_REQUEST_CODE) {
            // Retry
            requestLocation(false);
        }
    }

    /**
     * <b>Callback</b>. Starts the updates and falls back to the last known location if location
     * providers are disabled.
     */
    @Override
    public void start() {
        // Anyhow start listening for most accurate location
        super.start();
        // Use the last known location if providers are disabled
        if (!isLocationEnabled() && lastLocation != null) {
            useLastKnown();
        }
    }

    /**
     * If we are in fallback mode.
     * 
     * @return true if we are in fallback mode.
     */
    protected boolean isFallback() {
        return useFallback;
    }

    /**
     * Requests a location, using the last one unless a fresh one is awaited.
     * 
     * @param fallback
     *            true to zoom to the found location and report errors.
     */
    public void requestLocation(final boolean fallback) {
        Location last = lastLocation;
        // Once useLastKnown has marked the stored fix stale, a new fix is requested instead of
        // reusing it.
        if (last != null && !awaitingFresh) {
            // Be efficient and use last known location from the
            // provided source if is valid.
            handleLocation(last, fallback, false);
        } else if (isUpdating()) {
            requestLocation(new ResultHandler() {
                @Override
                public void onHandle(Object result) {
                    Location location = (Location) result;
                    if (location != null) {
                        // Fixes aged maxAge milliseconds or more are discarded; with maxAge
                        // 300000, a 6 minute old fix becomes null.
                        if ((System.currentTimeMillis() - location.getTime()) >= maxAge) {
                            location = null; // Too old to be used.
                        }
                    }
                    // Errors appear only when the caller asked for them or resolution already
                    // failed; otherwise null is passed on so handleLocation can fall back.
                    if (location == null && (fallback || resolutionFailed)) {
                        showErrorDialog(LocationError.UNABLE_LOCATE.ordinal());
                    } else {
                        handleLocation(location, fallback, true);
                    }
                }
            }, new ResultHandler() {
                @Override
                public void onHandle(Object result) {
                    if (fallback || resolutionFailed) {
                        showErrorDialog(LocationError.UNABLE_LOCATE.ordinal());
                    } else {
                        handleLocation(null, fallback, true);
                    }
                }
            });
        }
    }

    /**
     * Applies a location to the map controller.
     * 
     * @param location
     *            the location.
     * @param zoomIn
     *            true to zoom to the found location and report an out of extent location.
     * @param isFresh
     *            true if the location is a fresh fix to be stored as current location.
     */
    protected void handleLocation(Location location, boolean zoomIn, boolean isFresh) {
        if (location != null) {
            // A location outside the extent is never stored or shown; when zoomIn is true it
            // raises the out-of-extent dialog.
            if (mapController != null && mapController.isWithinExtent(location)) {
                if (isFresh) { // Set current location capturing time
                    updateLocation(location);
                }
                if (zoomIn) {
                    mapController.zoomTo(location, ConfigUtil.getInteger(activity, "config_zoomLevelFirstLocation"));
                } else if (!isFallback()) {
                    // Notify location to map controller, let it decide what to do
                    mapController.onLocationFound(location);
                }
            } else if (zoomIn) {
                // Location is out of current extent.
                showErrorDialog(LocationError.LOCATION_OUT_OF_EXTEXT.ordinal());
            }
        }
        // Runs even after an in-extent fix was handled, but falls back to the last known location
        // only when the fix is null or out of extent.
        if (zoomIn && mapController != null && mapController.hasLocation()) {
            if (location == null || !mapController.isWithinExtent(location)) {
                // No location found, or out of current region extent, use last
                // known location.
                useLastKnown();
            }
        }
    }

    /**
     * Subscribe a listener to context location updates and request a first location fix.
     */
    protected void beginLocating() {
        // The map filter must be set before the request, or the fix is dropped in
        // onLocationChanged.
        setLocationFilter(mapFilter);
        // Request zoom to current location
        requestLocation(false);
    }

    /**
     * Shows the last known location as not current and awaits a fresh one.
     */
    protected void useLastKnown() {
        if (mapController != null) {
            // Clears the locating state, and marks awaitingFresh only when there is a stored fix
            // to show.
            mapController.setLocating(false);
            Location last = lastLocation;
            if (last != null) {
                // Show last location without highlighting it
                mapController.showLocation(last, false);
                awaitingFresh = true;
            }
        }
    }

    /**
     * Stores the fix, shows it highlighted as current and ends the wait for a fresh one.
     */
    protected void updateLocation(Location location) {
        lastLocation = location;
        if (mapController != null) {
            mapController.setLocating(true);
            mapController.showLocation(location, true);
        }
        awaitingFresh = false;
    }

    /**
     * Set fallback mode.
     * 
     * @param fallback
     *            the fallback value
     */
    protected void setFallback(boolean fallback) {
        useFallback = fallback;
    }

    /**
     * Handles the specific errors; building suitable messages depending on the error type.
     * 
     * Note:<br>
     * Required strings are resolved through {@link ConfigUtil} on the instance used as
     * ancestor's context.
     * 
     * @param index
     *            the enumeration value representing the error.
     */
    public void showErrorDialog(int index) {
        final DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        };

        AlertDialogHelper dialog = createDialog();
        if (dialog == null) {
            return;
        }
        dialog.setActivity(activity);
        // The index must be a valid LocationError ordinal or this throws
        // ArrayIndexOutOfBoundsException.
        LocationError error = LocationError.values()[index];
        switch (error) {
            case LOCATION_OUT_OF_EXTEXT:
                dialog.setTitle(ConfigUtil.getString(activity, "alert_dialog_title_outofextent"));
                dialog.setMessage(ConfigUtil.getString(activity, "alert_dialog_msg_outofextent"));
                dialog.setPositiveButton(ConfigUtil.getString(activity, "alert_dialog_button_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                dialog.setOnCancelListener(cancelHandler);
                break;
            case UNABLE_LOCATE:
                dialog.setTitle(ConfigUtil.getString(activity, "alert_dialog_title_unable_locate"));
                dialog.setMessage(ConfigUtil.getString(activity, "alert_dialog_msg_unable_locate"));
                dialog.setNegativeButton(ConfigUtil.getString(activity, "alert_dialog_button_no"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                dialog.setPositiveButton(ConfigUtil.getString(activity, "alert_dialog_button_yes"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system location settings; the result arrives through
                                // onResolutionResult with SETTINGS_REQUEST_CODE, which retries
                                // locating.
                                activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                                        SETTINGS_REQUEST_CODE);
                            }
                        });
                dialog.setOnCancelListener(cancelHandler);
                break;
            default:
                return;
        }
        dialog.show();
    }

    /**
     * The filter which will apply the map controller's geo rules, to be used as
     * {@link LocationTracker.LocationFilter LocationFilter}.
     */
    LocationFilter mapFilter = new LocationFilter() {
        @Override
        public boolean onLocationChanged(Location location) {
            if (location != null && mapController != null && mapController.isWithinExtent(location)) {
                // Zooms only while the controller has no fix yet; hasLocation is checked before
                // updateLocation shows this one.
                if (!mapController.hasLocation() && !isFallback()) {
                    // Only zoom on first location fix.
                    mapController.zoomTo(location, ConfigUtil.getInteger(activity, "config_zoomLevelFirstLocation"));
                }
                updateLocation(location);
                return true;
            }
            // A rejected fix leaves lastLocation unchanged and shows the previous one as not
            // current.
            useLastKnown();
            return false;
        }
    };
}
