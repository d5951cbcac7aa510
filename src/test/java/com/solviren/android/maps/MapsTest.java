/*
 * Covers three parts of the maps package: OverlayManager's tap dispatch and draw order,
 * BitmapMemoryCache's least-recently-used eviction, and MercatorProjection's conversion between
 * GeoPoints and pixels. RecordingOverlay writes each call into a shared list, so one list
 * comparison checks the order of every call.
 */
package com.solviren.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import geo.GeoPoint;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MapsTest {

	/**
	 * Logs its name with "tap", "shadow" or "draw" for each call, and answers taps with
	 * consumesTap.
	 */
	private static class RecordingOverlay extends Overlay {
		private final List<String> log;
		private final String name;
		private final boolean consumesTap;

		RecordingOverlay(List<String> log, String name, boolean consumesTap) {
			this.log = log;
			this.name = name;
			this.consumesTap = consumesTap;
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			log.add(name + (shadow ? " shadow" : " draw"));
		}

		@Override
		public boolean onSingleTap(GeoPoint geoPoint, MapView mapView) {
			log.add(name + " tap");
			return consumesTap;
		}
	}

	@Test
	public void overlayManagerStopsTapAtFirstTakerAndDrawsAllShadowsFirst() {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		OverlayManager manager = new OverlayManager(mapView);
		List<String> log = new ArrayList<>();
		manager.getOverlays().add(new RecordingOverlay(log, "a", false));
		manager.getOverlays().add(new RecordingOverlay(log, "b", true));
		manager.getOverlays().add(new RecordingOverlay(log, "c", false));

		assertTrue(manager.dispatchSingleTap(new GeoPoint(0, 0), mapView));
		manager.drawOverlays(new Canvas(), mapView);
		// The tap stops at b, the first overlay to return true, so c is never asked. Every shadow
		// pass runs before any normal draw, each in list order.
		assertEquals(Arrays.asList("a tap", "b tap", "a shadow", "b shadow", "c shadow", "a draw", "b draw", "c draw"), log);
	}

	private static MapTile tile(String key, TileType type) {
		MapTile tile = new MapTile(key, type, true);
		tile.setBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		return tile;
	}

	@Test
	public void bitmapCacheDropsAndRecyclesLeastRecentlyUsed() {
		BitmapMemoryCache cache = new BitmapMemoryCache(2);
		MapTile a = tile("a", null), b = tile("b", null), c = tile("c", null);
		cache.put(a);
		cache.put(b);
		// A new MapTile with the same key finds the entry, so lookup goes by key. The get also
		// makes a the most recently used tile.
		assertSame(a.getBitmap(), cache.get(new MapTile("a", null, true)).getBitmap());
		cache.put(c);
		// Runs any work posted to the main looper before b's bitmap is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// With room for two, putting c evicts b, the least recently used, and recycles its bitmap;
		// a keeps its bitmap.
		assertTrue(cache.contains(a) && cache.contains(c));
		assertFalse(cache.contains(b));
		assertTrue(b.getBitmap().isRecycled());
		assertFalse(a.getBitmap().isRecycled());

		// The first d tile doubles the size: a cache of 1 then keeps two tiles.
		BitmapMemoryCache resized = new BitmapMemoryCache(1);
		MapTile d1 = tile("d1", TileType.d), d2 = tile("d2", TileType.d);
		resized.put(d1);
		resized.put(d2);
		assertTrue(resized.contains(d1) && resized.contains(d2));
	}

	@Test
	public void mercatorProjectionTurnsGeoPointsIntoScreenPixelsAndBack() {
		MapView mapView = new MapView(RuntimeEnvironment.getApplication());
		mapView.layout(0, 0, 256, 256);
		// Sets zoom 0 and a centre at (0, 0) directly, so the whole world is 256 pixels with its
		// centre at (128, 128).
		mapView.zoomLevel = 0;
		mapView.mapCenter = new GeoPoint(0, 0);
		MercatorProjection projection = new MercatorProjection(mapView);

		// The longitude 90000000 is read as 90 degrees, a quarter of 360, so it lies 256 / 4 = 64
		// pixels right of centre, at x 192.
		assertEquals(new Point(192, 128), projection.toPixels(new GeoPoint(0, 90000000), null));
		GeoPoint back = projection.fromPixels(192, 64);
		// y 64 is a quarter of the height above centre, giving the latitude atan(sinh(π * (1 - 2 *
		// 64 / 256))) = atan(sinh(π / 2)) ≈ 66.51326 degrees.
		assertEquals(66.51326, back.getLatitude(), 1e-6);
		assertEquals(90.0, back.getLongitude(), 1e-6);
	}
}
