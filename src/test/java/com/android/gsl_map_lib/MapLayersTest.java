/*
 * Checks four things on the shared city map built by MapTest.cityMap. A layer's place in the list
 * decides which colour lands on the panel's centre pixel. A resize takes effect on the next move.
 * A scale limit given when loading features hides them once zoomed out. Switching projection
 * carries vector features along with the map. Each test adds one or two 200 m squares over the
 * map's centre, runs the main looper so queued layer work finishes, then renders the panel to a
 * bitmap and reads its middle pixel.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A Map's layers in their draw order, its size, its scale on the screen and its projection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapLayersTest {

	/**
	 * Projected system used for every point and extent here; the tests' arithmetic treats its
	 * units as metres.
	 */
	private static final String SRS = "EPSG:25830";
	private Map map;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The map starts at zoom level 2, which is 4 m a pixel, with 676000, 4613000 in the middle
		// of the 400 x 300 panel.
		map = MapTest.cityMap(activity);
	}

	private static void idle() {
		// Robolectric holds main-looper messages until asked; this runs everything queued so far,
		// including the results of layer tasks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int centrePixel() {
		// The bitmap is the same size as the panel, so pixel (200, 150) is the map's centre, where
		// every square here lies.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.getPanel().draw(new Canvas(bitmap));
		return bitmap.getPixel(200, 150);
	}

	/** A vector layer holding one filled square of 200 m around the map's centre. */
	private Vector layer(String name, int color) {
		Vector layer = new Vector(name);
		map.addLayer(layer);
		layer.addFeature(square(color));
		return layer;
	}

	private static Feature square(int color) {
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		// Five corners, with the first repeated to close the ring; the 200 m sides come to 50
		// pixels at 4 m a pixel.
		points.add(new Point(675900, 4612900, SRS));
		points.add(new Point(676100, 4612900, SRS));
		points.add(new Point(676100, 4613100, SRS));
		points.add(new Point(675900, 4613100, SRS));
		points.add(new Point(675900, 4612900, SRS));
		ArrayList<Geometry> rings = new ArrayList<Geometry>();
		rings.add(new LinearRing(points, SRS));
		Feature feature = new Feature(new Polygon(rings, SRS));
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		feature.addStyle(paint);
		return feature;
	}

	@Test
	public void layersAreReorderedAndRemovedByName() {
		Vector red = layer("red", Color.RED);
		Vector blue = layer("blue", Color.BLUE);
		idle();
		assertEquals(Color.BLUE, centrePixel());

		// Layer 0 is drawn first, so after blue moves to 0, red, now at 1, is painted over it.
		assertEquals(0, map.changeLayerPosition(blue, 0));
		assertEquals(red, map.getLayer(1));
		assertEquals(Color.RED, centrePixel());

		Facade facade = new Facade(map);
		// Removing by name answers true once, and false when no layer has that name any more.
		assertTrue(facade.removeLayer("red"));
		assertFalse(facade.removeLayer("red"));
		assertNull(map.getLayerByName("red"));
		assertEquals(blue, map.getLayerByName("blue"));
		assertEquals(1, map.getNumLayers());
		assertEquals(Color.BLUE, centrePixel());
	}

	@Test
	public void resizeGivesTheViewItsNewSizeForTheNextMove() {
		final ArrayList<Event> resized = new ArrayList<Event>();
		map.getEvents().register(new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				resized.add(event);
				return false;
			}
		}, "resize");

		// The second call with the same size raises no further resize event, as the count of one
		// shows.
		map.resize(200, 100);
		map.resize(200, 100);
		idle();
		assertEquals(1, resized.size());
		assertEquals(200, map.getWidth());
		assertEquals(100, map.getHeight());
		// The next move fits the extent to the new size
		map.moveTo(676000, 4613000);
		// Half the new width, 100 pixels, times 4 m gives 400 m left of the centre; half the
		// height, 50 pixels, gives 200 m above it.
		assertEquals(676000 - 100 * 4.0, map.getExtent().getMinX(), 1e-6);
		assertEquals(4613000 + 50 * 4.0, map.getExtent().getMaxY(), 1e-6);
	}

	@Test
	public void screenScaleHidesALayerLoadedWithAScaleLimitWhenZoomedOut() {
		// 100 pixels show 400 m; on a 160 dpi screen they measure 100 / 160 inches
		assertEquals(400 / (100 / 160.0 * 0.0254), map.getActualScale(), 1.0);

		// At 4 m a pixel the scale is about 25197; level 3 halves the resolution and the scale to
		// about 12598, under the 20000 limit passed below, so the loaded layer shows.
		map.zoomTo(3);
		ArrayList<Feature> features = new ArrayList<Feature>(Arrays.asList(square(Color.RED)));
		assertTrue(new Facade(map).addFeatureList(features, "areas", false, 20000));
		idle();
		assertEquals(1, map.getNumLayers());
		assertEquals(Color.RED, centrePixel());

		// Back at level 2 the scale of about 25197 is over the limit, so the layer is left out and
		// the centre pixel stays transparent.
		map.zoomTo(2);
		idle();
		assertEquals(0, centrePixel());
		// A move that zooms in checks the limit at its new scale
		map.moveTo(676000, 4613000, SRS, 3);
		idle();
		assertEquals(Color.RED, centrePixel());
	}

	@Test
	public void changeProjectionTakesTheMapAndItsVectorLayersToTheOtherSystem() {
		Vector areas = layer("areas", Color.RED);
		map.addProjection("EPSG:4326");
		idle();
		// The map already uses this system, and asking for it again returns false.
		assertFalse(map.changeProjection(SRS));

		assertTrue(map.changeProjection("EPSG:4326"));
		idle();
		assertEquals("EPSG:4326", map.getProjection());
		// The layer's features are now in degrees too, not only the map.
		assertEquals("EPSG:4326", areas.getFeature(0).getGeometry().getProjection());
		// The city centre lies about 0.88 W, 41.65 N
		assertEquals(-0.88, map.getCenter().getX(), 0.05);
		assertEquals(41.65, map.getCenter().getY(), 0.05);
		// As the switch to Google does, the map is then moved to its centre
		map.moveTo(map.getCenter(), map.getZoomLvl());
		idle();
		assertEquals(Color.RED, centrePixel());
	}
}
