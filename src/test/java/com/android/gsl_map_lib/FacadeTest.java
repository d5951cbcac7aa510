/*
 * Checks the Facade against a map from MapTest.cityMap drawn into a bitmap under Robolectric's
 * native graphics. Features loaded by type must show their configured icons and fill styles, then
 * switch to the selected ones. Points and a line given in longitude/latitude must land on the
 * first vector layer at the pixels they came from. With a FeatureSelector control, the Facade must
 * step through features in list order, wrapping at the ends, and report attribute values. Each
 * test adds features, idles the main looper, then draws and samples pixels.
 */
package com.android.gsl_map_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Looper;

import com.android.gsl_map_lib.control.FeatureSelector;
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
 * The Facade as a caller loads features through it: icons and styles per type, points and lines on
 * the first vector layer, and moving the selection with a FeatureSelector on the map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacadeTest {

	private static final String SRS = "EPSG:25830";
	/**
	 * Colours the ic_bike and ic_handicapped drawables show at the sampled pixels; the tests tell
	 * the two icons apart by them.
	 */
	private static final int BIKE_GREEN = Color.rgb(124, 179, 66);
	private static final int HANDICAPPED_TEAL = Color.rgb(0, 137, 123);
	private Map map;
	private Facade facade;

	@Before
	public void setUp() {
		// Each test builds a new activity, map and Facade, so no features or controls carry over.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		map = MapTest.cityMap(activity);
		facade = new Facade(map);
	}

	private static void idle() {
		// Runs queued main-looper work so anything posted while adding features or layers is done
		// before drawing or counting.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap drawPanel() {
		// The pixel positions the tests sample are in this 400 x 300 bitmap.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.getPanel().draw(new Canvas(bitmap));
		return bitmap;
	}

	private static Paint paint(int color, Paint.Style style) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setStyle(style);
		// Width 6 makes a stroked line several pixels thick, so a sample on its centre row hits
		// it.
		paint.setStrokeWidth(6);
		return paint;
	}

	private static Feature typed(String id, Geometry geometry, String type) {
		Feature feature = new Feature(id, geometry);
		// type picks the icons and styles, and name is read back by the info checks. selectable
		// matters once the Facade is told to use that attribute.
		feature.setAttribute("type", type);
		feature.setAttribute("name", "name of " + id);
		feature.setAttribute("selectable", "true");
		return feature;
	}

	private static Polygon square(double x, double y, double half) {
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		points.add(new Point(x - half, y - half, SRS));
		points.add(new Point(x + half, y - half, SRS));
		points.add(new Point(x + half, y + half, SRS));
		// The ring repeats its first point to close; the square is 2 * half wide, 200 units for
		// half 100.
		points.add(new Point(x - half, y + half, SRS));
		points.add(new Point(x - half, y - half, SRS));
		ArrayList<Geometry> rings = new ArrayList<Geometry>();
		rings.add(new LinearRing(points, SRS));
		return new Polygon(rings, SRS);
	}

	@Test
	public void featureListTakesTheIconAndStylesOfItsTypeAndTheSelectedOnes() {
		facade.setFeatureSelectablePropertyName("selectable");
		// Parallel lists by type: bike and area each get an icon, a selected icon, a style and a
		// selected style at the same index.
		facade.setFeatureIconsAndStyles("type", new ArrayList<String>(Arrays.asList("bike", "area")),
				new ArrayList<Integer>(Arrays.asList(R.drawable.ic_bike, R.drawable.ic_bike)),
				new ArrayList<Integer>(Arrays.asList(R.drawable.ic_handicapped, R.drawable.ic_handicapped)),
				new ArrayList<Paint>(Arrays.asList(paint(Color.RED, Paint.Style.FILL), paint(Color.GREEN, Paint.Style.FILL))),
				new ArrayList<Paint>(Arrays.asList(paint(Color.RED, Paint.Style.FILL), paint(Color.BLUE, Paint.Style.FILL))));
		Feature bike = typed("b", new Point(675600, 4613000, SRS), "bike");
		// With the map at 4 m a pixel, the area's centre, 600 m east of the bike, is drawn 150
		// pixels to its right, at x 250 against 100.
		Feature area = typed("a", square(676200, 4613000, 100), "area");

		assertTrue(facade.addFeatureList(new ArrayList<Feature>(Arrays.asList(bike, area)), "places"));
		idle();
		Bitmap screen = drawPanel();
		// Unselected, the bike shows its normal icon and the area its normal style, green at index
		// 1.
		assertEquals(BIKE_GREEN, screen.getPixel(100, 150));
		assertEquals(Color.GREEN, screen.getPixel(250, 150));

		// Selecting both must switch to the selected icon and selected style without idling the
		// looper first.
		bike.select();
		area.select();
		screen = drawPanel();
		assertEquals(HANDICAPPED_TEAL, screen.getPixel(100, 150));
		assertEquals(Color.BLUE, screen.getPixel(250, 150));
	}

	@Test
	public void featureTypesGiveIconsByTypeNameFromTheResourceOrTheFactory() {
		ArrayList<FeatureTypeGraphicConf> types = new ArrayList<FeatureTypeGraphicConf>();
		// bike gets drawables, while drawn gets none, so its icon must come from the factory set
		// below.
		types.add(new FeatureTypeGraphicConf("bike", R.drawable.ic_bike, R.drawable.ic_handicapped));
		facade.setFeatureTypes(types);
		facade.addFeatureType(new FeatureTypeGraphicConf("drawn"));
		facade.setFeatureTypePropertyName("type");
		// The factory colours by index; magenta for index 1 is what the check expects for drawn,
		// the second type registered.
		facade.setFeatureIconFactory(new Facade.IconFactory() {
			@Override
			public Bitmap get(int index) {
				Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
				icon.eraseColor(index == 1 ? Color.MAGENTA : Color.BLACK);
				return icon;
			}
		});
		Feature bike = typed("b", new Point(675600, 4613000, SRS), "bike");
		// 800 m east of bike, so 200 pixels to its right, at x 300.
		Feature drawn = typed("d", new Point(676400, 4613000, SRS), "drawn");

		assertTrue(facade.addFeatureList(new ArrayList<Feature>(Arrays.asList(bike, drawn)), "places", false));
		idle();
		Bitmap screen = drawPanel();
		// The type's icon lies at the bottom of the point (the default), the factory's is centred
		assertEquals(BIKE_GREEN, screen.getPixel(100, 170));
		assertEquals(0, screen.getPixel(100, 140));
		// The factory icon covers the point itself, so the sample on the point's own row is
		// magenta.
		assertEquals(Color.MAGENTA, screen.getPixel(300, 150));
	}

	@Test
	public void pointsAndLineAreAddedInLongitudeLatitudeToTheFirstVectorLayer() {
		// With no vector layer on the map the call adds nothing, and no layer named points
		// appears.
		facade.addPoint(0, 0, Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		assertNull(map.getLayerByName("points"));

		Vector layer = new Vector("points");
		map.addLayer(layer);
		// Screen pixels are turned into longitude/latitude, so the points must land back on pixels
		// 100 and 300 of row 150.
		Coordinates left = map.getCoordFromPixel(100, 150, false);
		left.changeProjection("EPSG:4326");
		Coordinates right = map.getCoordFromPixel(300, 150, false);
		right.changeProjection("EPSG:4326");
		Bitmap icon = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		icon.eraseColor(Color.MAGENTA);
		facade.addPoint(left.getX(), left.getY(), icon, "BOTTOM");
		facade.addPoint(right.getX(), right.getY(), "p2", icon);
		// Both ends move 0.001 degrees south, so the line runs below the two icons.
		facade.addLine(new ArrayList<PointF>(Arrays.asList(new PointF((float) left.getX(), (float) left.getY() - 0.001f),
				new PointF((float) right.getX(), (float) right.getY() - 0.001f))), paint(Color.BLUE, Paint.Style.STROKE));
		assertEquals(3, layer.getNumFeatures());
		// Features keep insertion order: the second point added is at index 1 with its given id.
		assertEquals("p2", layer.getFeature(1).getId());
		idle();
		Bitmap screen = drawPanel();
		// At the bottom, the icon lies under the point; the other one is centred on it
		assertEquals(Color.MAGENTA, screen.getPixel(100, 160));
		assertEquals(0, screen.getPixel(100, 145));
		assertEquals(Color.MAGENTA, screen.getPixel(300, 155));
		// 0.001 degrees south is about 111 m, 28 pixels at 4 m a pixel
		assertEquals(Color.BLUE, screen.getPixel(200, 178));
	}

	@Test
	public void selectorWalksTheFeaturesAndReportsTheSelectedOnesValues() {
		// Without a FeatureSelector on the map, selection returns null.
		assertNull(facade.selectNextFeature());
		map.addControl(new FeatureSelector(true));
		facade.setFeatureSelectablePropertyName("selectable");
		ArrayList<Feature> features = new ArrayList<Feature>();
		for (String id : Arrays.asList("p1", "p2", "p3"))
			features.add(typed(id, new Point(676000, 4613000, SRS), "bike"));
		facade.addFeatureList(features, "places");
		idle();

		// From no selection, next gives the first feature. All three share one position, so the
		// order comes from the list.
		assertSame(features.get(0), facade.selectNextFeature());
		assertSame(features.get(1), facade.selectNextFeature());
		// Selecting one feature clears the previous one.
		assertFalse(features.get(0).isSelected());
		assertTrue(features.get(1).isSelected());
		assertSame(features.get(0), facade.selectPreviousFeature());
		// Previous from the first feature wraps to the last.
		assertSame(features.get(2), facade.selectPreviousFeature());
		assertSame(features.get(1), facade.selectFeatureById("p2"));
		assertSame(features.get(1), facade.getSelectedFeatureInfo());
		// Values come back in the order of the names asked for.
		assertEquals(Arrays.asList("name of p2", "bike"),
				facade.getSelectedFeatureInfo(new ArrayList<String>(Arrays.asList("name", "type"))));
		// Next from p2 selects p3 and returns only its requested values.
		assertEquals(Arrays.asList("name of p3"), facade.selectNextFeature(new ArrayList<String>(Arrays.asList("name"))));
	}
}
