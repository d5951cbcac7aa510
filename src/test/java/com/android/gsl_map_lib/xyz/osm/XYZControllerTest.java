/*
 * Fetches and draws a single XYZ tile through each of two controllers. One asks a local server for
 * images under a URL base with a .png suffix; the other renders from a map file on disk. drawTile
 * asks the tile for its image, starts the controller's run loop on a daemon thread, and polls
 * until the tile holds a graphic object. It then draws the tile, stops the controller and waits
 * for its thread to end. The map in setUp gives the layer 4 m pixels on a 256 x 256 panel.
 */
package com.android.gsl_map_lib.xyz.osm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.mapsforge.R_OSMMapsforgeController;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/**
 * XYZ tiles of a layer on a map at zoom level 2 (4 x 4 tiles), each controller run on its own
 * thread as its comment says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XYZControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Layer layer;

	@Before
	public void setUp() {
		Map map = new Map(Robolectric.buildActivity(Activity.class).setup().get(), 256, 256, 3);
		map.addProjection("EPSG:25830");
		map.setProjectionFromList("EPSG:25830");
		map.setResolutions(new ArrayList<Double>(Arrays.asList(16.0, 8.0, 4.0)));
		// 1024 m over 256 pixels is 4 m a pixel, the last of the three resolutions, level 2.
		map.setExtent(new Extent(675488, 4612488, 676512, 4613512, "EPSG:25830"));
		layer = new Layer("osm");
		layer.setMap(map);
	}

	/** A tile at x 1, y 2, its image asked for before the controller starts, drawn when it came. */
	static Bitmap drawTile(A_OSMController controller, Layer layer) throws InterruptedException {
		XYZTile tile = new XYZTile(256, 256, new Pixel(0, 0), layer, controller);
		tile.setPosition(1, 2);
		// The tile reports x 1, y 2 and zoom 2.
		assertArrayEquals(new int[] {1, 2, 2}, tile.getXYZForTile());
		// The request is made before the controller thread exists, so the controller has to pick
		// up work queued before it started.
		tile.update();
		Thread thread = new Thread(controller);
		// A daemon thread cannot keep the test JVM alive if the controller never ends.
		thread.setDaemon(true);
		thread.start();
		// Waits up to 100 times 100 ms for the controller to hand the tile its image.
		for (int i = 0; i < 100 && tile.getGraphicObject() == null; i++) {
			Thread.sleep(100);
		}
		Bitmap screen = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		tile.draw(new Canvas(screen), 0, 0);
		controller.stopController();
		// The idle controller wakes to end
		thread.join(5000);
		assertFalse(thread.isAlive());
		return screen;
	}

	@Test
	public void osmControllerFetchesZXYTiles() throws Exception {
		StandInServer server = new StandInServer(0);
		server.start();
		try {
			// The controller is given a list of base URLs and the file suffix for tile images.
			Bitmap screen = drawTile(new R_OSMController(new String[] {"http://127.0.0.1:" + server.getPort() + "/osm/"}, ".png"), layer);
			assertEquals(0xFFEEEAE0, screen.getPixel(128, 128));
		}
		finally {
			server.stop();
		}
	}

	@Test
	public void mapsforgeControllerDrawsTilesOfItsMapFile() throws Exception {
		Bitmap screen = drawTile(new R_OSMMapsforgeController(folder.newFile("city.map").getPath()), layer);
		// Only the alpha is checked: the renderer must have painted an opaque pixel at the tile's
		// middle.
		assertEquals(0xFF, Color.alpha(screen.getPixel(128, 128)));
	}
}
