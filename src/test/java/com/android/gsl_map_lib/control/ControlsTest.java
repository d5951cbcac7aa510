/*
 * Drives the map controls on the shared map from MapTest.cityMap, where the centre pixel (200,
 * 150) sits at 676000, 4613000 and one pixel is 4 m. Controls are added to the map before they are
 * activated, then used through taps or direct calls. Measuring, drawing and GPS controls are read
 * back through their fields, their layers and the map centre. Movement and selection controls are
 * checked through the centre, the extent and the features' selection flags.
 */
package com.android.gsl_map_lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTest;
import com.android.gsl_map_lib.Tool;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.tool.Button;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The map controls as a caller uses them on a Map in EPSG:25830 over the city centre, 4 m a pixel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	private static final String SRS = "EPSG:25830";
	private Activity activity;
	private Map map;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = MapTest.cityMap(activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each of the two legs is 100 px, 400 m at 4 m a pixel. The 1 percent tolerance covers the gap
	 * between grid and ground distance. The three taps build one three-point LineString on the
	 * layer the control names measureDistanceLayer.
	 */
	@Test
	public void measureDistanceSumsTheTappedSegments() {
		MeasureDistance measure = new MeasureDistance();
		map.addControl(measure);
		measure.activate();
		MapTest.tap(map, 100, 150);
		MapTest.tap(map, 200, 150);
		MapTest.tap(map, 200, 50);

		// 100 px east then 100 px north at 4 m a pixel: 800 m of grid, within the UTM scale error
		assertEquals(800, measure.distance, 8);
		Vector layer = (Vector) map.getLayerByName("measureDistanceLayer");
		assertEquals(1, layer.getNumFeatures());
		assertEquals(3, ((LineString) layer.getFeature(0).getGeometry()).getNumComponents());
	}

	/**
	 * The taps are the corners of a 100-pixel square. getArea returns the exact grid area, while
	 * the distance field and getGeodesicArea hold ground values within 2 percent. The shape is
	 * kept as a LinearRing.
	 */
	@Test
	public void measureAreaOfTheTappedPolygon() {
		MeasureArea measure = new MeasureArea();
		map.addControl(measure);
		measure.activate();
		MapTest.tap(map, 100, 50);
		MapTest.tap(map, 200, 50);
		MapTest.tap(map, 200, 150);
		MapTest.tap(map, 100, 150);

		// a 400 m square
		assertEquals(160000, measure.distance, 3200);
		assertEquals(160000, measure.getArea(), 1e-6);
		assertEquals(160000, measure.getGeodesicArea(), 3200);
		assertTrue(measure.feature.getGeometry() instanceof LinearRing);
	}

	/**
	 * The tap at (100, 50) is 100 px left of and 100 px above the centre, so the point lands at
	 * 675600, 4613400.
	 */
	@Test
	public void drawFeaturesDrawsAPointWhereTapped() {
		Vector layer = new Vector("drawn");
		map.addLayer(layer);
		DrawFeatures draw = new DrawFeatures(layer);
		map.addControl(draw);
		draw.activate();
		MapTest.tap(map, 100, 50);

		assertEquals(1, layer.getNumFeatures());
		Coordinates drawn = draw.getFeatureCoordinates();
		assertEquals(676000 - 100 * 4.0, drawn.getX(), 1e-6);
		assertEquals(4613000 + 100 * 4.0, drawn.getY(), 1e-6);
	}

	/**
	 * The fix is made in EPSG:25830 and turned into longitude and latitude for the Location, so
	 * the centre must come back to the same grid point within 0.5 m. The marker's point is changed
	 * to EPSG:25830 before comparing, as it may be held in another projection.
	 */
	@Test
	public void gpsFixCentresTheMapAndShowsTheMarker() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Vector layer = new Vector("gps");
		map.addLayer(layer);
		GPSLocation gps = new GPSLocation();
		gps.setMarker(new Marker(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		gps.setVectorLayer(layer);
		map.addControl(gps);
		gps.activate();

		Coordinates fix = new Coordinates(675500, 4612500, SRS);
		fix.changeProjection("EPSG:4326");
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLongitude(fix.getX());
		location.setLatitude(fix.getY());
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).simulateLocation(location);
		idle();

		assertEquals(675500, map.getCenter().getX(), 0.5);
		assertEquals(4612500, map.getCenter().getY(), 0.5);
		Point shown = (Point) layer.getFeature(0).getGeometry();
		shown.changeProjection(SRS);
		assertEquals(675500, shown.getX(), 0.5);
	}

	/**
	 * MoveDirection shifts by pixels: 100 px north adds 400 m to y and 50 px west takes 200 m from
	 * x, and the two shifts add up.
	 */
	@Test
	public void moveDirectionShiftsTheMapByItsPixels() {
		MoveDirection north = new MoveDirection("NORTH", 100);
		MoveDirection west = new MoveDirection("WEST", 50);
		map.addControl(north);
		map.addControl(west);
		north.activate();
		west.activate();

		assertEquals(4613000 + 100 * 4.0, map.getCenter().getY(), 1e-6);
		assertEquals(676000 - 50 * 4.0, map.getCenter().getX(), 1e-6);
	}

	/**
	 * A tool inserted into a group is hidden until the group is activated, and hidden again on
	 * deactivation.
	 */
	@Test
	public void toolGroupShowsItsToolsOnlyWhileActive() {
		Button zoomIn = new Button(android.R.drawable.btn_plus, android.R.drawable.btn_minus, new ZoomIn());
		map.addTool(zoomIn);
		ToolGroup group = new ToolGroup(new ArrayList<Tool>());
		map.addControl(group);
		group.insertTool(zoomIn);
		assertEquals(View.INVISIBLE, zoomIn.getImageView().getVisibility());

		group.activate();
		assertEquals(View.VISIBLE, zoomIn.getImageView().getVisibility());
		group.deactivate();
		assertEquals(View.INVISIBLE, zoomIn.getImageView().getVisibility());
	}

	/**
	 * near sits on the centre and far at 674200, 4611200, outside the starting x range 675200 to
	 * 676800. selectNextFeature takes near first, in layer order. Selecting far by id unselects
	 * near and moves the map so far's bounds fit the extent.
	 */
	@Test
	public void featureSelectorSelectsInTurnAndCentresOnAFeatureOutOfView() {
		Vector layer = new Vector("places");
		map.addLayer(layer);
		Feature near = new Feature("near", new Point(676000, 4613000, SRS));
		Feature far = new Feature("far", new Point(674200, 4611200, SRS));
		layer.addFeature(near);
		layer.addFeature(far);
		FeatureSelector selector = new FeatureSelector();
		map.addControl(selector);
		idle();

		assertTrue(selector.selectNextFeature());
		assertTrue(near.isSelected());
		assertTrue(selector.selectFeatureById("far"));
		assertTrue(far.isSelected());
		assertFalse(near.isSelected());
		assertTrue(map.getExtent().contains(far.getGeometry().getBounds()));

		// Without centring the map stays where it is; with no layer left nothing is selected
		selector.centerInFeaturesOutOfExtentWhenSelected(false);
		// Read before selecting near, so an unchanged x shows that no move happened.
		double x = map.getCenter().getX();
		assertTrue(selector.selectFeatureById("near"));
		assertEquals(x, map.getCenter().getX(), 0);
		map.removeLayer(layer);
		assertFalse(selector.selectNextFeature());
	}
}
