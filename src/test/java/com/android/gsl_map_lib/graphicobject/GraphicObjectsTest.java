/*
 * Draws graphic objects onto a 400 x 300 map panel and checks the colours of single pixels where
 * each object should or should not appear. setUp puts the map inside an activity's layout, with a
 * single resolution of 4 map units a pixel, centred on fixed coordinates, so the centre is pixel
 * (200, 150). drawPanel renders the panel's current state into a fresh bitmap each time it is
 * called. This is how the animation is seen to move on one frame per draw.
 */
package com.android.gsl_map_lib.graphicobject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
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
 * Graphic objects added to a map: each is drawn by the map panel at its own screen pixel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicObjectsTest {

	private static final String SRS = "EPSG:25830";
	private Map map;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);
		map = new Map(activity, 400, 300, 1);
		container.addView(map.getMainView(), new RelativeLayout.LayoutParams(400, 300));
		map.addProjection(SRS);
		map.setProjectionFromList(SRS);
		// A single resolution means every coordinate converts at 4 units a pixel, which the
		// feature test relies on.
		map.setResolutions(new ArrayList<Double>(Arrays.asList(4.0)));
		map.moveTo(676000, 4613000, 0);
		// Runs the work posted to the main looper by the map setup, so the map is in place before
		// anything is drawn.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap drawPanel() {
		// A new ARGB bitmap starts transparent, so any pixel nothing draws on reads back as 0.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		map.getPanel().draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A solid 10 x 10 image; centred on (100, 80), it covers x 95..104 and y 75..84.
	 */
	private static Bitmap square(int color) {
		Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/**
	 * left and top are inclusive, right and bottom are exclusive; the search stops at the first
	 * match.
	 */
	private static boolean anyPixel(Bitmap bitmap, int color, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (bitmap.getPixel(x, y) == color) return true;
		return false;
	}

	@Test
	public void markersTextAndAnimationAreDrawnAtTheirPixels() {
		map.addGraphicObject(new Marker(square(Color.RED), 100, 80));
		Marker pin = new Marker(square(Color.BLUE), 300, 80);
		// With the top gravity point the image stands above (300, 80), covering y 70..79, so (300,
		// 75) is blue and (300, 85) is empty.
		pin.setTopGravityPoint();
		map.addGraphicObject(pin);
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextSize(20);
		// Size 20 text split on the newline. The first line sits on baseline 200 (ink in y
		// 185..199), the second about one line lower (208..224), and nothing is drawn from 228
		// down.
		map.addGraphicObject(new TextGraphicObject("MMMM\nMMMM", 100, 200, paint));
		AnimatedGraphicObject loading = new AnimatedGraphicObject(new ArrayList<Bitmap>(Arrays.asList(square(Color.RED), square(Color.GREEN))));
		loading.setPixel(300, 200);
		map.addGraphicObject(loading);

		Bitmap screen = drawPanel();
		// A marker is centred on its pixel; with the top gravity point it stands above it
		assertEquals(Color.RED, screen.getPixel(95, 75));
		// (104, 84) is the square's last pixel and (105, 85) is the first one outside it.
		assertEquals(Color.RED, screen.getPixel(104, 84));
		assertEquals(0, screen.getPixel(105, 85));
		assertEquals(Color.BLUE, screen.getPixel(300, 75));
		assertEquals(0, screen.getPixel(300, 85));
		// Text lines start at the pixel's baseline, one below the other
		assertTrue(anyPixel(screen, Color.BLACK, 100, 185, 160, 200));
		assertTrue(anyPixel(screen, Color.BLACK, 100, 208, 160, 225));
		assertFalse(anyPixel(screen, Color.BLACK, 100, 228, 160, 260));
		// The animation shows its frames in turn
		assertEquals(Color.RED, screen.getPixel(305, 205));
		// Each draw moves on one frame. With two frames the order is red, green, red, wrapping
		// back to the first.
		assertEquals(Color.GREEN, drawPanel().getPixel(305, 205));
		assertEquals(Color.RED, drawPanel().getPixel(305, 205));

		loading.setVisibility(false);
		// A hidden object is skipped, so the pixel stays transparent.
		assertEquals(0, drawPanel().getPixel(305, 205));
	}

	@Test
	public void markerOfAPointFeatureStandsOnItsMapCoordinates() {
		Vector layer = new Vector("icons");
		map.addLayer(layer);
		// 676040 is 40 east of the map centre 676000, at the centre's northing.
		Feature feature = new Feature("p", new Point(676040, 4613000, SRS));
		Marker icon = new Marker(square(Color.BLUE));
		icon.setTopGravityPoint();
		feature.setIconImage(icon);
		layer.addFeature(feature);
		// redraw posts its work, so the looper must be idled before the panel shows the feature.
		map.redraw();
		shadowOf(Looper.getMainLooper()).idle();

		// 40 m east of the centre at 4 m a pixel: (210, 150), the icon above it
		Bitmap screen = drawPanel();
		// Centred on x 210 and above y 150, the 10 x 10 icon covers x 205..214 and y 140..149.
		assertEquals(Color.BLUE, screen.getPixel(205, 140));
		assertEquals(Color.BLUE, screen.getPixel(214, 149));
		assertEquals(0, screen.getPixel(210, 151));
	}
}
