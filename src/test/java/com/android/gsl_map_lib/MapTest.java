/*
 * Exercises the map library end to end inside a Robolectric activity. cityMap builds the 400 x 300
 * map that the other test classes share. Each test adds layers, features, controls or tools,
 * drives them with touch events or direct calls, runs the main looper, and checks the resulting
 * centre, zoom level, visibility or rendered pixels. Layer work goes through AsyncTask, whose
 * background part runs at once on the calling thread while its result waits on the main looper, so
 * most steps are followed by idle(). Drawing the panel into a bitmap of its own size lets a pixel
 * be read for a map coordinate.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.control.LoadingMap;
import com.android.gsl_map_lib.control.NavigationCache;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.control.ZoomIn;
import com.android.gsl_map_lib.control.ZoomOut;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;
import com.android.gsl_map_lib.tool.Button;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/**
 * The map library as the app uses it: a Map made from an Activity, in EPSG:25830 over the city
 * centre, with vector layers, controls and tools.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

	private static final String SRS = "EPSG:25830";
	private Activity activity;
	private Map map;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = cityMap(activity);
	}

	/**
	 * A 400 x 300 map on the activity, in EPSG:25830 over the city centre at 4 m a pixel. The layers'
	 * background tasks run in turn, their results are handed on by idle().
	 */
	public static Map cityMap(Activity activity) {
		// Makes each AsyncTask's background work run at once on the thread that starts it; the
		// results are still posted to the main looper, which is why callers run idle() before
		// checking.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);
		Map map = new Map(activity, 400, 300, 5);
		// The view is laid out in the activity at the same 400 x 300 the map was made with.
		container.addView(map.getMainView(), new RelativeLayout.LayoutParams(400, 300));
		// The projection has to be in the map's list before setProjectionFromList can choose it.
		map.addProjection(SRS);
		map.setProjectionFromList(SRS);
		// The index is the zoom level, so level 0 is 16 m a pixel and level 2, used below, is 4 m.
		map.setResolutions(new ArrayList<Double>(Arrays.asList(16.0, 8.0, 4.0, 2.0, 1.0)));
		map.setMaxExtent(new Extent(674000, 4611000, 678000, 4615000, SRS));
		idle();
		// At 4 m a pixel the 400 x 300 panel shows 1600 x 1200 m, from 675200 to 676800 across,
		// inside the max extent.
		map.moveTo(676000, 4613000, 2);
		idle();
		return map;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap drawPanel() {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.getPanel().draw(new Canvas(bitmap));
		return bitmap;
	}

	private static Paint fill(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	/** A square area of the given half side (metres) around a point, filled with a colour. */
	private Feature area(String id, double x, double y, double half, int color) {
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		points.add(new Point(x - half, y - half, SRS));
		points.add(new Point(x + half, y - half, SRS));
		points.add(new Point(x + half, y + half, SRS));
		points.add(new Point(x - half, y + half, SRS));
		points.add(new Point(x - half, y - half, SRS));
		ArrayList<Geometry> rings = new ArrayList<Geometry>();
		rings.add(new LinearRing(points, SRS));
		Feature feature = new Feature(id, new Polygon(rings, SRS));
		feature.addStyle(fill(color));
		feature.setTouchable(true);
		feature.setMapTipContent(new TextView(activity));
		return feature;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		// MotionEvent.obtain takes an event from the platform's pool; recycle hands it back once
		// it has been dispatched.
		event.recycle();
	}

	/** A tap on the map's panel at (x, y), with the looper run for half a second after it. */
	public static void tap(Map map, float x, float y) {
		touch(map.getPanel(), MotionEvent.ACTION_DOWN, x, y);
		touch(map.getPanel(), MotionEvent.ACTION_UP, x, y);
		// Running the looper for a simulated half second lets delayed tasks started by the tap run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void layersAreAddedAndDrawnWmsBaseUnderTheVectors() throws Exception {
		StandInServer server = new StandInServer(0);
		server.start();
		try {
			// The control shows a dialog with this text while layers load.
			map.addControl(new LoadingMap("Loading layers"));
			WMS base = new WMS("base", "http://localhost:" + server.getPort() + "/wms?");
			base.setLayers("city", "default");
			map.addLayer(base);
			Vector layer = new Vector("areas");
			map.addLayer(layer);
			layer.addFeature(area("a", 676000, 4613000, 100, Color.RED));
			map.redraw();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			assertEquals("Loading layers", ((TextView) loading.findViewById(R.id.text)).getText().toString());
			// The WMS image is fetched from the server, so the test polls up to 100 times at 50
			// ms, running the looper each time so the loaded result reaches the map.
			for (int i = 0; i < 100 && !base.isLoaded(); i++) {
				Thread.sleep(50);
				idle();
			}

			assertTrue(base.isLoaded());
			assertFalse(loading.isShowing());
			assertEquals(layer, map.getLayerByName("areas"));
			assertEquals(SRS, layer.getProjection());
			Bitmap screen = drawPanel();
			// Pixel (20, 20) is outside the 50 pixel red square, so it shows the WMS image beneath
			// the vector layer.
			assertEquals(0xFFEEEAE0, screen.getPixel(20, 20));
			assertEquals(Color.RED, screen.getPixel(200, 150));

			layer.setVisibility(false);
			// With the vector layer hidden, the centre shows the same base colour.
			assertEquals(0xFFEEEAE0, drawPanel().getPixel(200, 150));
		} finally {
			server.stop();
		}
	}

	@Test
	public void moveZoomResolutionRangeAndPixelCoordinateRoundTrip() {
		Vector streets = new Vector("streets");
		map.addLayer(streets);
		streets.addFeature(area("s", 676000, 4613000, 100, Color.RED));
		// The streets layer is drawn only at resolutions from 0 to 2, so at the starting 4 m a
		// pixel the centre stays transparent.
		streets.setResolutionRange(0.0, 2.0);
		map.redraw();
		idle();
		assertEquals(676000, map.getCenter().getX(), 1e-6);
		assertEquals(4.0, map.getResolution(), 1e-9);
		assertEquals(0, drawPanel().getPixel(200, 150));

		map.zoomTo(3);
		idle();
		assertEquals(2.0, map.getResolution(), 1e-9);
		assertEquals(Color.RED, drawPanel().getPixel(200, 150));
		// At level 3 the 400 pixel width covers 800 m, so the left edge is 200 pixels times 2 m
		// west of the centre, at 675600.
		assertEquals(676000 - 200 * 2.0, map.getExtent().getMinX(), 1e-6);
		map.moveTo(675500, 4612500);
		assertEquals(675500, map.getCenter().getX(), 1e-6);

		// Pixel (100, 50) is 100 pixels left of and 100 above the panel's centre (200, 150); at 2
		// m a pixel that is 675300, 4612700.
		Coordinates c = map.getCoordFromPixel(new Pixel(100, 50), false);
		assertEquals(675500 - 100 * 2.0, c.getX(), 1e-6);
		assertEquals(4612500 + 100 * 2.0, c.getY(), 1e-6);
		// Converting the coordinate back gives the same pixel, so the two conversions undo each
		// other at this scale.
		Pixel p = map.getPixelFromCoord(c);
		assertEquals(100, p.getX());
		assertEquals(50, p.getY());
	}

	@Test
	public void scaleOfAGeographicMapMeasuresItsTopEdge() {
		// No projection is set here; the coordinates given are in degrees at 0.001 degrees a
		// pixel, so the 400 pixel panel spans 0.4 degrees across.
		Map geographic = new Map(activity, 400, 300, 1);
		geographic.setResolutions(new ArrayList<Double>(Arrays.asList(0.001)));
		geographic.moveTo(-0.88, 41.65, 0);

		// 0.4 degrees of longitude at 41.85 N are about 33.2 km
		double topEdge = 0.4 * 111412.84 * Math.cos(Math.toRadians(41.85));
		// The top edge of about 33188 m over 400 pixels is about 83 m a pixel; the expected scale
		// comes to about 1.7 million, with 1 percent allowed either way.
		assertEquals(topEdge / 400 * 100 / 0.0048828125, geographic.getMapScale(), geographic.getMapScale() * 0.01);
	}

	@Test
	public void geoJsonAreasTakeTheStyleOfTheirTypeAndAreRetyped() throws Exception {
		CustomFacade facade = new CustomFacade(map);
		// The facade reads a feature's selectability and its type from the GeoJSON properties
		// named here.
		facade.setFeatureSelectablePropertyName("selectable");
		facade.setFeatureTypePropertyName("type");
		// Each type gets a pair of paints; both are the same colour, so the centre pixel shows
		// which type a feature has.
		facade.addFeatureType(new FeatureTypeGraphicConf("low", fill(Color.GREEN), fill(Color.GREEN)));
		facade.addFeatureType(new FeatureTypeGraphicConf("high", fill(Color.RED), fill(Color.RED)));
		JSONObject json = new JSONObject("{\"type\":\"FeatureCollection\",\"features\":[{\"type\":\"Feature\",\"id\":\"a1\","
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[675900,4612900],[676100,4612900],[676100,4613100],[675900,4613100],[675900,4612900]]]},"
				+ "\"properties\":{\"type\":\"low\",\"selectable\":true}}]}");

		// Creates the layer "areas" from the collection; feature a1 is of type low, so the square
		// is green.
		assertTrue(facade.addGeoJSON(json, "areas", false));
		idle();
		assertEquals(Color.GREEN, drawPanel().getPixel(200, 150));

		// Retyping a1 to high gives it the red paints on the next draw.
		facade.setFeatureType("areas", "a1", "high", true);
		idle();
		assertEquals(Color.RED, drawPanel().getPixel(200, 150));
	}

	@Test
	public void tappedFeatureIsSelectedWithItsMapTipAndExcludesTheOther() {
		Vector layer = new Vector("areas");
		map.addLayer(layer);
		// At 4 m a pixel the left square spans panel x 125 to 175 and the right one 225 to 275, so
		// the taps at 150 and 250 each hit one square.
		Feature left = area("left", 675800, 4613000, 100, Color.RED);
		Feature right = area("right", 676200, 4613000, 100, Color.BLUE);
		layer.addFeature(left);
		layer.addFeature(right);
		layer.addStrategy(new SelectExcludingFeatures(true, false, true));
		idle();
		drawPanel();

		tap(map, 150, 150);
		assertTrue(left.isSelected());
		assertTrue(left._mapTip.isVisible());

		tap(map, 250, 150);
		assertTrue(right.isSelected());
		// Selecting the right square drops the left one's selection and hides its map tip, under
		// the strategy added above.
		assertFalse(left.isSelected());
		assertFalse(left._mapTip.isVisible());
	}

	@Test
	public void mapTipOfAnAreaWhoseCentreIsOffTheMapIsDrawn() {
		Vector layer = new Vector("areas");
		map.addLayer(layer);
		// This square runs from 676300 to 678300 m, so its centre at 677300 lies east of the
		// panel's right edge at 676800, while its west part is on screen.
		Feature wide = area("wide", 677300, 4613000, 1000, Color.RED);
		wide.setMapTipContent(new TextView(activity), new Boolean[] {false, false, false, true, false});
		layer.addFeature(wide);
		layer.addStrategy(new SelectExcludingFeatures(true, false, true));
		idle();
		drawPanel();

		// Panel x 350 is 150 pixels right of the centre, at 676600 m, inside the square.
		tap(map, 350, 150);
		assertTrue(wide._mapTip.isVisible());
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		// The main view is drawn twice; the test passes as long as drawing with the tip open
		// completes without throwing.
		map.getMainView().draw(new Canvas(bitmap));
		map.getMainView().draw(new Canvas(bitmap));
	}

	@Test
	public void mapTipWithoutAFeatureIsShownAndHidden() {
		// A tip placed at a coordinate rather than attached to a feature.
		MapTip tip = new MapTip(activity, new Coordinates(676000, 4613000, SRS));
		tip.setContent(new TextView(activity));
		// After setMap and a looper run, the tip is shown without any call to show().
		tip.setMap(map);
		idle();
		assertTrue(tip.isVisible());
		tip.hide();
		idle();
		assertFalse(tip.isVisible());
		tip.show();
		idle();
		assertTrue(tip.isVisible());
	}

	@Test
	public void messagesShownInTurnEachLeaveAfterTheirOwnTime() throws Exception {
		// The private display time is set by reflection to 1000, in the milliseconds the sleeps
		// use, so the test runs in under two seconds.
		Field time = Map.class.getDeclaredField("_messageTime");
		time.setAccessible(true);
		time.setInt(map, 1000);
		map.showMessage("first");
		Thread.sleep(500);
		map.showMessage("second");
		idle();
		// Only one message is on the map at a time, though two have been shown.
		assertEquals(1, map.getNumGraphicObjects());
		// The first message's time is over; the second stays for its own
		Thread.sleep(800);
		idle();
		assertEquals(1, map.getNumGraphicObjects());
		// At about 1900 ms even the second message, shown at 500 ms, is past its 1000 ms, so none
		// is left.
		Thread.sleep(600);
		idle();
		assertEquals(0, map.getNumGraphicObjects());
	}

	@Test
	public void viewSelectorSwitchesToGoogleOnceTheOpenMapTipLetsGo() {
		// Adds the Google view but keeps it hidden, so the map starts in its own view.
		map.addGoogleView();
		map.getGoogleView().setVisibility(View.INVISIBLE);
		Google google = new Google("Google Maps", "", 12, 18, false);
		google.setGoogleMapObject(new GSLMapView(activity));
		map.addLayer(google);
		ViewSelector toGoogle = new ViewSelector("GOOGLE");
		map.addControl(toGoogle);
		Vector layer = new Vector("areas");
		map.addLayer(layer);
		Feature feature = area("a", 676000, 4613000, 100, Color.RED);
		layer.addFeature(feature);
		layer.addStrategy(new SelectExcludingFeatures(true, false, true));
		idle();
		drawPanel();
		tap(map, 200, 150);
		assertTrue(feature._mapTip.isVisible());

		// While the feature's tip is open, the selector does not switch at once; the Google view
		// becomes visible only after the main view has been drawn, twice here.
		toGoogle.activate();
		assertFalse(map.googleMapsViewVisible());
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.getMainView().draw(new Canvas(bitmap));
		map.getMainView().draw(new Canvas(bitmap));
		assertTrue(map.googleMapsViewVisible());
	}

	@Test
	public void zoomButtonsNavigationCacheAndDragPanMoveTheMap() {
		ZoomIn zoomIn = new ZoomIn();
		ZoomOut zoomOut = new ZoomOut();
		map.addControl(zoomIn);
		map.addControl(zoomOut);
		Button zoomInButton = new Button(android.R.drawable.btn_plus, android.R.drawable.btn_minus, zoomIn, null);
		map.addTool(zoomInButton);
		map.addTool(new Button(android.R.drawable.btn_minus, android.R.drawable.btn_plus, zoomOut, null));
		idle();

		// A press and release on the button's image works the ZoomIn control, taking level 2 to 3.
		touch(zoomInButton.getImageView(), MotionEvent.ACTION_DOWN, 1, 1);
		touch(zoomInButton.getImageView(), MotionEvent.ACTION_UP, 1, 1);
		assertEquals(3, map.getZoomLvl());
		// Each activate of ZoomOut drops one level, so two take level 3 back to 1, at 8 m a pixel.
		zoomOut.onBeforeActivate();
		zoomOut.activate();
		zoomOut.activate();
		assertEquals(1, map.getZoomLvl());

		NavigationCache cache = new NavigationCache();
		map.addControl(cache);
		// Once active, the cache records each move; previous and next step back and forth through
		// them.
		cache.activate();
		map.moveTo(675700, 4612500);
		map.moveTo(676300, 4613500);
		cache.previous();
		assertEquals(675700, map.getCenter().getX(), 1e-6);
		cache.next();
		assertEquals(676300, map.getCenter().getX(), 1e-6);

		DragPan dragPan = new DragPan(true, null);
		dragPan.setMinDisplacement(10);
		map.addControl(dragPan);
		// The drag passes the 10 pixel minimum; the release point, 50 pixels right of and 20 below
		// the press, decides the move.
		touch(map.getPanel(), MotionEvent.ACTION_DOWN, 200, 150);
		touch(map.getPanel(), MotionEvent.ACTION_MOVE, 250, 150);
		touch(map.getPanel(), MotionEvent.ACTION_UP, 250, 170);
		// The map follows the finger. 50 pixels right at 8 m a pixel moves the centre 400 m west,
		// and 20 pixels down moves it 160 m north, since screen y grows downwards.
		assertEquals(676300 - 50 * 8.0, map.getCenter().getX(), 1e-6);
		assertEquals(4613500 + 20 * 8.0, map.getCenter().getY(), 1e-6);

		final ArrayList<Event> removed = new ArrayList<Event>();
		map.getEvents().register(new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				removed.add(event);
				return false;
			}
		}, "removecontrol");
		// Removing a control raises exactly one removecontrol event.
		assertTrue(map.removeControl(dragPan));
		assertEquals(1, removed.size());
	}

	/** A touch event of the second finger on the map's panel, with the fingers at (x0, y0) and (x1, y1). */
	private void touchTwo(int action, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		// The second pointer needs its own id; the first keeps 0.
		properties[1].id = 1;
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		coords[0].x = x0;
		coords[0].y = y0;
		coords[1].x = x1;
		coords[1].y = y1;
		long now = SystemClock.uptimeMillis();
		// Shifting 1 by ACTION_POINTER_INDEX_SHIFT marks pointer index 1 as the one going down or
		// up. The remaining arguments are meta state, button state, x and y precision, device id,
		// edge flags, source and flags.
		MotionEvent event = MotionEvent.obtain(now, now, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		map.getPanel().dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void gesturesDragWithTheFingerLeftAfterASecondOneLifts() {
		map.addControl(new GestureControl(true));
		idle();
		touch(map.getPanel(), MotionEvent.ACTION_DOWN, 100, 200);
		touchTwo(MotionEvent.ACTION_POINTER_DOWN, 100, 200, 300, 200);
		// Lifting the second finger leaves the first one at (100, 200) as the point the drag is
		// measured from.
		touchTwo(MotionEvent.ACTION_POINTER_UP, 100, 200, 300, 200);
		touch(map.getPanel(), MotionEvent.ACTION_MOVE, 140, 200);
		touch(map.getPanel(), MotionEvent.ACTION_UP, 140, 200);
		idle();
		// The remaining finger moved 40 pixels right, 160 m at 4 m a pixel, so the centre moves
		// 160 m west and keeps its northing.
		assertEquals(676000 - 40 * 4.0, map.getCenter().getX(), 1e-6);
		assertEquals(4613000, map.getCenter().getY(), 1e-6);
	}
}
