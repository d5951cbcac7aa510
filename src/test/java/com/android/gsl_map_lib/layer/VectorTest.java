/*
 * Exercises the Vector layer on the map that MapTest.cityMap builds: loading features with
 * per-type styles and labels, choosing a style per zoom level, loading data more than once, and
 * removing features with their events. The point helper places every feature at the same
 * coordinates. countPixels draws the whole panel and counts pixels of one colour in the box x
 * 150..249, y 100..199. idle runs main-looper work after each load or zoom, so drawing and style
 * changes are done before anything is checked.
 */
package com.android.gsl_map_lib.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTest;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VectorTest {

	private static final String SRS = "EPSG:25830";
	private Map map;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = MapTest.cityMap(activity);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Paint paint(int color) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	/**
	 * The type attribute picks the feature's graphic conf and the name attribute is shown as its
	 * label.
	 */
	private static Feature point(String id, String type, String name) {
		Feature feature = new Feature(new Point(676000, 4613000, SRS));
		feature.setId(id);
		feature.setAttribute("type", type);
		feature.setAttribute("name", name);
		return feature;
	}

	private int countPixels(int color) {
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.getPanel().draw(new Canvas(bitmap));
		int count = 0;
		for (int x = 150; x < 250; x++)
			for (int y = 100; y < 200; y++)
				if (bitmap.getPixel(x, y) == color)
					count++;
		return count;
	}

	@Test
	public void graphicConfGivesLabelsAndAStylePerZoomLevelThatFollowsTheZoom() {
		Vector layer = new Vector("parkings");
		map.addLayer(layer);
		FeatureTypeGraphicConf conf = new FeatureTypeGraphicConf("parking", paint(Color.BLUE), paint(Color.GREEN));
		Paint label = paint(Color.RED);
		label.setTextSize(40);
		conf.setLabelStyle(label);
		NameValueList perZoom = new NameValueList();
		// The "3" entry is added first, so the active index is a list position: 1 means the "0"
		// entry and 0 means the "3" entry.
		perZoom.addValue("3", paint(Color.BLUE));
		perZoom.addValue("0", paint(Color.GREEN));
		conf.setStylePerZoomLevelList(perZoom);

		// The arguments are the features, the attribute holding each type, the confs, the types
		// they apply to, two nulls, and the label attribute "name". loadData reports success with
		// true.
		assertTrue(layer.loadData(new ArrayList<Feature>(Arrays.asList(point("p1", "parking", "WWW"))), "type",
				new ArrayList<FeatureTypeGraphicConf>(Arrays.asList(conf)), new ArrayList<String>(Arrays.asList("parking")),
				null, null, "name"));
		idle();
		Feature feature = layer.getFeature(0);
		// Before any zoom the "0" entry, at position 1, is active.
		assertEquals(Integer.valueOf(1), feature.getStylePerZoomLevelActive());
		// The red 40 pixel "WWW" label must put more than 20 red pixels in the counted box.
		assertTrue(countPixels(Color.RED) > 20);

		map.zoomTo(3);
		idle();
		// At zoom 3 the active style moves to the "3" entry, at position 0.
		assertEquals(Integer.valueOf(0), feature.getStylePerZoomLevelActive());
	}

	@Test
	public void featuresLoadedInTurnKeepTheirOwnBoundsAndStyle() {
		Vector layer = new Vector("parkings");
		map.addLayer(layer);
		layer.setCenterInNewAddedData(true);
		Feature first = point("p1", "parking", "A");
		Feature second = new Feature(new Point(676500, 4613500, SRS));
		second.setAttribute("type", "parking");
		ArrayList<String> types = new ArrayList<String>(Arrays.asList("parking"));
		ArrayList<Paint> styles = new ArrayList<Paint>(Arrays.asList(paint(Color.BLUE)));

		// This loadData overload takes a list of paints, one per type, in place of the confs.
		layer.loadData(new ArrayList<Feature>(Arrays.asList(first, second)), "type", types, null, null, styles, null, null, null);
		idle();
		// The point's bounds stay zero wide after a load with centring turned on.
		assertEquals(0, first.getGeometry().getBounds().getWidth(), 0);
		layer.loadData(new ArrayList<Feature>(Arrays.asList(point("p3", "parking", "C"))), "type", types, null, null, styles, null, null, null);
		idle();
		// The second load adds no style to a feature that is already loaded, so first still has
		// one.
		assertEquals(1, first.getNumStyles());
	}

	@Test
	public void removingFeaturesTellsListenersAndEmptiesTheLayer() {
		Vector layer = new Vector("parkings");
		map.addLayer(layer);
		Feature first = point("p1", "parking", "A");
		Feature second = point("p2", "parking", "B");
		layer.addFeatures(Arrays.asList(first, second, point("p3", "parking", "C")));
		final ArrayList<Object> removed = new ArrayList<Object>();
		// Records the object of every "removefeature" event. The listener returns false.
		layer.getEvents().register(new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				removed.add(event.getObject());
				return false;
			}
		}, "removefeature");

		// Removing the middle feature shifts p3 down to index 1.
		layer.removeFeature(second);
		assertEquals(2, layer.getNumFeatures());
		assertEquals("p3", layer.getFeature(1).getId());
		layer.removeAllFeatures();
		assertEquals(0, layer.getNumFeatures());
		// One event for second, then one for each of the two features left. removeAllFeatures
		// reports them in list order, so first comes before p3.
		assertEquals(3, removed.size());
		assertEquals(second, removed.get(0));
		assertEquals(first, removed.get(1));
	}
}
