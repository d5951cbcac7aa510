/*
 * Tests LocatorMap under Robolectric with a recording map controller. Each controller callback
 * appends a string to a shared list, and the tests compare that list with the expected sequence.
 * setUp builds a fresh activity and locator before each test. The controller counts only latitudes
 * strictly between 41 and 42 as inside the extent, and reports having a location once showLocation
 * has run. The fix test calls setup, start and beginLocating before it feeds any locations.
 */
package com.sylerio.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import es.valnerix.estaziona.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocatorMapTest {

    FragmentActivity activity;
    LocatorMap locator;
    /**
     * Both the controller and the assertions use this list, and the order of its entries is what
     * the tests check; JUnit builds a new test instance per test, so the list starts empty each
     * time.
     */
    final List<String> calls = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        locator = new LocatorMap(activity, 100, new LocatorMap.MapController() {
            // Starts false, so the first fix inside the extent finds no location yet and, per the
            // expected list, is zoomed to before it is shown.
            boolean located;

            public void setLocating(boolean isLocating) {
            }

            public void onLocationFound(Location location) {
                calls.add("found");
            }

            public boolean hasLocation() {
                return located;
            }

            public void showLocation(Location location, boolean highlight) {
                located = true;
                calls.add("show " + location.getLatitude() + " " + highlight);
            }

            public boolean isWithinExtent(Location location) {
                // For example, 41.65 and 41.66 pass, while 40.0 fails and so never reaches the
                // list.
                return location.getLatitude() > 41 && location.getLatitude() < 42;
            }

            public void zoomTo(Location location, int level) {
                calls.add("zoom " + location.getLatitude() + " " + level);
            }
        });
    }

    /**
     * Every fix shares one longitude and a 10 m accuracy; only latitude and time vary, so later
     * fixes are newer.
     */
    static Location fix(double latitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(-0.88);
        location.setAccuracy(10);
        location.setTime(time);
        return location;
    }

    @Test
    public void fusedFixesInsideTheExtentAreShownAndTheFirstIsZoomedTo() {
        locator.setup(null);
        locator.start();
        locator.beginLocating();
        long now = System.currentTimeMillis();
        Location inside = fix(41.65, now);

        locator.locationCallback.onLocationResult(LocationResult.create(Arrays.asList(inside)));
        locator.locationCallback.onLocationResult(LocationResult.create(Arrays.asList(fix(41.66, now + 1000))));
        // The stored fix: a plain request tells the controller, a fallback one zooms to it
        locator.requestLocation(false);
        locator.requestLocation(true);
        // At 40.0 this fix lies outside the extent, so the expected list has no entry for it and
        // the last known location stays at 41.66.
        locator.locationCallback.onLocationResult(LocationResult.create(Arrays.asList(fix(40.0, now + 2000))));

        // Reading the zoom level from resources keeps the expected strings in step with the
        // configured value.
        int firstZoom = activity.getResources().getInteger(R.integer.config_zoomLevelFirstLocation);
        assertEquals(Arrays.asList("zoom 41.65 " + firstZoom, "show 41.65 true", "show 41.66 true", "found",
                "zoom 41.66 " + firstZoom, "show 41.66 false"), calls);
        // A delta of 0 demands the exact stored latitude.
        assertEquals(41.66, locator.getLastKnownLocation().getLatitude(), 0);
    }

    @Test
    public void unableToLocateDialogOpensTheLocationSettings() {
        locator.showErrorDialog(LocatorMap.LocationError.UNABLE_LOCATE.ordinal());
        // Idling the main looper lets the fragment transaction run, so the dialog exists before
        // the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AlertDialogFragment");
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles again so that the click's handling, which starts the settings activity, has run
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(10000, started.requestCode);
    }
}
