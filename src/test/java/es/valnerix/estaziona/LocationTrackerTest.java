/*
 * Runs LocationTracker under Robolectric against a shadow LocationManager, feeding it GPS fixes as
 * last-known locations or turning its providers off. Every callback is appended to the shared
 * reports list, as "latitude longitude" or as "none". Each test then compares that whole list, so
 * both the reports that happen and those that must not happen are checked. A fresh Activity and
 * shadow manager are built before each test, and the tracker reads its location service from that
 * activity.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationTrackerTest {

    Activity activity;
    ShadowLocationManager locationManager;
    /**
     * JUnit creates a new instance of the class for every test, so this list starts empty in each
     * one.
     */
    final List<String> reports = new ArrayList<String>();
    /**
     * Builds each report by joining the two doubles with a space; a fix at 41.65, -0.88 becomes
     * "41.65 -0.88", the exact string the first test expects.
     */
    final LocationTracker.LocationCallback callback = new LocationTracker.LocationCallback() {
        public void onLocationFound(Location location) {
            reports.add(location.getLatitude() + " " + location.getLongitude());
        }

        public void onNoLocation() {
            reports.add("none");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Builds a GPS fix stamped with the current clock time and a 20 m accuracy, so every fix is
     * freshly timed when the tracker reads it.
     */
    static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(20);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void reportsAFixInsideTheMapExtentAndRefusesOneOutside() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(41.65, -0.88));
        new LocationTracker(activity, callback, 0).refreshLocation(false);

        // The second fix, at 40.42, -3.70, must give neither a location nor "none": the expected
        // list holds only the first fix.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.42, -3.70));
        new LocationTracker(activity, callback, 0).refreshLocation(false);

        List<String> expected = new ArrayList<String>();
        expected.add("41.65 -0.88");
        assertEquals(expected, reports);
    }

    @Test
    public void withNoProviderEnabledTheDialogOpensSettingsOrReportsNoLocation() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off, refreshLocation shows an AlertDialog instead of calling back,
        // so the latest dialog must be showing.
        LocationTracker tracker = new LocationTracker(activity, callback, 0);
        tracker.refreshLocation(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // The click's work runs only once the main looper is idled; after that, the next activity
        // started for a result must be the location settings screen with request code 0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(0, started.requestCode);

        // The negative button then makes the tracker report no location, and the exact "[none]"
        // also shows that the earlier positive click added no report.
        tracker.showGpsDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[none]", reports.toString());
    }
}
