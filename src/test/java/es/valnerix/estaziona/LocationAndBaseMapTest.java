/*
 * Tests Main's location flow and base-map switching against AppTestBase's server.
 * answerLocationRequest starts without the permission, waits for Main's request and for the
 * locator to stop updating, then answers it by calling onRequestPermissionsResult directly; either
 * answer must end in the areas mode. The granted test then feeds a fix straight into the
 * LocatorMap read from Main's private field. The selector test saves the WMS view's state,
 * switches to Google and back, and checks that this state and taps on areas and streets come back.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;
import com.sylerio.android.location.LocatorMap;
import com.sylerio.android.location.LocatorMapActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import es.valnerix.estaziona.mapviewer.MapViewHelper.BaseLayerType;

/**
 * Main asks for the location permission once the map exists: refused, it shows the areas mode;
 * granted, the locator tracks and shows the user's fixes. The base map selector switches between
 * the WMS layers and the Google view.
 */
@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class LocationAndBaseMapTest extends AppTestBase {

	private static LocatorMap locator(Main main) throws Exception {
		// The field is declared on LocatorMapActivity, which Main extends, so it is looked up
		// there and opened by reflection.
		Field field = LocatorMapActivity.class.getDeclaredField("locatorMap");
		field.setAccessible(true);
		return (LocatorMap) field.get(main);
	}

	/**
	 * Starts the app without the location permission and answers its request; with no Google Play
	 * services here, the fused provider has refused the updates asked for at the start by then.
	 */
	private static Main answerLocationRequest(boolean grant) throws Exception {
		final Main main = AppRun.startToMain(false).get();
		final LocatorMap locator = locator(main);
		AppRun.waitFor("the location permission request", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both must hold: the request has been made and the locator is no longer updating.
				return shadowOf(main).getLastRequestedPermission() != null && !locator.isUpdating();
			}
		});
		ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// No mode is chosen while the request is unanswered.
		assertNull(main.currentMode);

		if (grant) {
			// The grant is also recorded on the shadow application, so later permission checks
			// agree with the result passed below.
			shadowOf(main.getApplication()).grantPermissions(request.requestedPermissions);
		}
		int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		// The same result is given for both requested permissions; the array is sized for exactly
		// two.
		main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { result, result });
		// Updates are asked for again on a grant only; the refusal of play services comes later.
		assertEquals(grant, locator.isUpdating());
		AppRun.waitFor("the areas mode", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.currentMode == Main.MapMode.AREAS;
			}
		});
		assertEquals(main.getString(R.string.mode_areas), main.modeText.getText().toString());
		return main;
	}

	@Test
	public void refusedLocationShowsTheAreasMode() throws Exception {
		answerLocationRequest(false);
	}

	@Test
	public void grantedLocationTracksAndShowsTheUserThroughTheLocator() throws Exception {
		Main main = answerLocationRequest(true);
		LocatorMap locator = locator(main);
		Location fix = new Location("fused");
		fix.setLatitude(41.65);
		fix.setLongitude(-0.88);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// The fix is handed straight to onLocationChanged, as the fused provider would deliver it.
		locator.onLocationChanged(fix);
		AppRun.settle(500);
		assertNotNull(main.map.getUserLocation());
		assertEquals(fix, locator.getLastKnownLocation());

		// The locator's own request codes: play services' resolution and the location settings
		main.onActivityResult(9000, Activity.RESULT_CANCELED, null);
		main.onActivityResult(10000, Activity.RESULT_OK, null);
	}

	private static void select(Main main, BaseLayerType type) throws Exception {
		main.showMapSelector();
		// Clicks the item at the type's ordinal, so the selector must list the types in
		// BaseLayerType order.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(type.ordinal());
		AppRun.settle(500);
	}

	private static boolean baseLayersVisible(Map map) {
		// True when at least one non-Google base layer is visible; a map with no such layer gives
		// false.
		boolean visible = false;
		for (Layer layer : map.getLayers()) {
			if (layer.getIsBaseLayer() && !"GOOGLE".equals(layer.getType())) {
				visible |= layer.getVisibility();
			}
		}
		return visible;
	}

	@Test
	public void selectorSwitchesToTheGoogleViewAndBackToTheWmsLayers() throws Exception {
		final Main main = AppRun.startToMain(true).get();
		AppRun.waitFor("the areas mode", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.currentMode == Main.MapMode.AREAS;
			}
		});
		Map map = main.getMap();
		assertFalse(map.googleMapsViewVisible());
		assertTrue(baseLayersVisible(map));
		// Saves the projection, resolutions, zoom and centre of the WMS view, to compare after
		// switching back.
		String projection = map.getProjection();
		ArrayList<Double> resolutions = new ArrayList<Double>(map.getResolutions());
		int zoom = map.getZoomLvl();
		double[] center = { map.getCenter().getX(), map.getCenter().getY() };
		// The centre in EPSG:4326 is what the map's centre must equal once the map takes the
		// Google layer's projection.
		double[] lonLat = Coordinates.changeProjection(center[0], center[1], projection, "EPSG:4326");

		select(main, BaseLayerType.GOOGLE);
		assertTrue(map.googleMapsViewVisible());
		assertFalse(baseLayersVisible(map));
		assertEquals(BaseLayerType.GOOGLE, main.getBaseLayer());
		// The map's centre, which it hands the Google view as a LatLng, is in longitude/latitude
		assertEquals(map.getGoogleView().getGoogleLayerProjection(), map.getProjection());
		assertEquals(lonLat[0], map.getCenter().getX(), 1e-6);
		assertEquals(lonLat[1], map.getCenter().getY(), 1e-6);

		select(main, BaseLayerType.IDEZAR);
		assertFalse(map.googleMapsViewVisible());
		assertTrue(baseLayersVisible(map));
		assertEquals(BaseLayerType.IDEZAR, main.getBaseLayer());
		// Switching back must restore the WMS projection, the same resolution list and zoom level,
		// and the centre within 0.01 units after the round trip through longitude/latitude.
		assertEquals(projection, map.getProjection());
		assertEquals(resolutions, map.getResolutions());
		assertEquals(zoom, map.getZoomLvl());
		assertEquals(center[0], map.getCenter().getX(), 0.01);
		assertEquals(center[1], map.getCenter().getY(), 0.01);
		// The areas and streets are drawn again, where a tap finds them
		Vector areas = AppRun.waitForLayer(main, "areas");
		View tip = AppRun.tap(main, AppRun.featureAt(areas, 675700, 4612900, "EPSG:25830"), 675500, 4613100);
		assertEquals("Zona Centro", ((TextView) tip.findViewById(R.id.area_maptip_title)).getText().toString());
		// Street "1" is found by id and tapped at (675600, 4612900), and its tip must carry the
		// street's name.
		tip = AppRun.tap(main, AppRun.featureById(AppRun.waitForLayer(main, "streets"), "1"), 675600, 4612900);
		assertEquals("Calle Mayor", ((TextView) tip.findViewById(R.id.maptip_text)).getText().toString());
	}
}
