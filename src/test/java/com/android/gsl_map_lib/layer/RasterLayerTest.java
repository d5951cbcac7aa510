/*
 * Draws WMS, WMSC and Image raster layers on a 256 x 256 map straight into bitmaps and checks
 * their pixels. Each test starts a StandInServer on a free port, and tearDown stops it. Images
 * arrive asynchronously, so centreAfterLoading keeps redrawing until the centre pixel turns the
 * server's colour. The WMSC test also checks, after a move and after the map shrinks, that each
 * tile of the grid lies at the screen pixel of its extent's top left corner.
 */
package com.android.gsl_map_lib.layer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.TileSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import standin.StandInServer;

/**
 * Raster layers added to a map in EPSG:25830 over the city centre, in the order the app's map
 * viewer uses (layers first, then the extent), drawn into a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RasterLayerTest {

	/** The stand-in server's map colour. */
	static final int SERVER_COLOR = 0xFFEEEAE0;
	static final String SRS = "EPSG:25830";

	StandInServer server;
	Map map;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port; getPort then gives the real one for the layer
		// URLs.
		server = new StandInServer(0);
		server.start();
		map = new Map(Robolectric.buildActivity(Activity.class).setup().get(), 256, 256, 3);
		map.addProjection(SRS);
		map.setProjectionFromList(SRS);
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the server is always stopped.
		server.stop();
	}

	/** Draws the layer until its centre shows the server's colour, or 10 s have passed. */
	static int centreAfterLoading(Layer layer) throws InterruptedException {
		Bitmap screen = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// Each try sleeps before drawing, and the loop stops as soon as the colour appears. If the
		// colour never appears, the last drawn colour is returned and the caller's assertEquals
		// reports it.
		for (int i = 0; i < 100 && screen.getPixel(128, 128) != SERVER_COLOR; i++) {
			Thread.sleep(100);
			layer.draw(new Canvas(screen), 0, 0);
		}
		return screen.getPixel(128, 128);
	}

	@Test
	public void wmsFetchesAndDrawsTheMapImage() throws Exception {
		WMS wms = new WMS("base", "http://127.0.0.1:" + server.getPort() + "/wms");
		wms.setVersion("1.1.1");
		wms.setBuffer(0);
		wms.setLayers("streets,parkings", "s1,s2");
		map.addLayers(new ArrayList<Layer>(Arrays.asList(wms)));
		// A 1000 m square over 256 pixels.
		map.setExtent(new Extent(675000, 4612000, 676000, 4613000, SRS));

		assertEquals(SERVER_COLOR, centreAfterLoading(wms));
		// getRequest copies the layer and style lists, still comma separated, into the LAYERS and
		// STYLES parameters.
		assertTrue(wms.getRequest(256, 256, map.getExtent()).contains("&LAYERS=streets,parkings&STYLES=s1,s2&"));
		// A layer without a style keeps its empty place in the list
		wms.setLayers("streets,parkings", ",s2");
		assertTrue(wms.getRequest(256, 256, map.getExtent()).contains("&LAYERS=streets,parkings&STYLES=,s2&"));
	}

	@Test
	public void wmscFetchesAndDrawsTiles() throws Exception {
		WMSC wmsc = new WMSC("base", "http://127.0.0.1:" + server.getPort() + "/wms", false, 0);
		// The tile set covers 4000 m. One 256 pixel tile spans 256 * 15.625 = 4000 m at level 0,
		// 2000 m at level 1 and 1000 m at level 2.
		wmsc.addTileSet(new TileSet(SRS, new Extent(674000, 4611000, 678000, 4615000, SRS),
				new ArrayList<Double>(Arrays.asList(15.625, 7.8125, 3.90625)), "image/png", 256, 256));
		wmsc.setVersion("1.1.1");
		wmsc.setBuffer(0);
		wmsc.setLayers("base", "default");
		map.addLayers(new ArrayList<Layer>(Arrays.asList(wmsc)));
		map.setMaxExtent(new Extent(674000, 4611000, 678000, 4615000, SRS));
		map.setExtent(new Extent(675000, 4612000, 676000, 4613000, SRS));

		// The extent's 1000 m over 256 pixels is 3.90625 a pixel, which is the level 2 resolution.
		assertEquals(2, map.getZoomLvl());
		assertEquals(SERVER_COLOR, centreAfterLoading(wmsc));

		// The tiles follow the map's moves: each one stays where its extent lies on the map
		map.moveTo(675500, 4612600, 2);
		assertTilesInPlace(wmsc);
		// and a smaller map's grid, with fewer columns and rows, keeps the tiles just placed
		int columns = wmsc.getNumTileMatrixColumns();
		map.getMainView().setLayoutParams(new RelativeLayout.LayoutParams(256, 256));
		// The map is resized to 100 x 100 and zoomed out to level 1; the main view's layout params
		// stay 256 x 256.
		map.resize(100, 100);
		map.zoomTo(1);
		assertTrue(wmsc.getNumTileMatrixColumns() < columns);
		assertTilesInPlace(wmsc);
	}

	/**
	 * For every cell of the grid, the tile's column index must match its column, and its pixel
	 * must lie within 1 of the screen pixel of its extent's (minX, maxY), the top left corner.
	 */
	private void assertTilesInPlace(WMSC wmsc) {
		for (int col = 0; col < wmsc.getNumTileMatrixColumns(); col++) {
			for (int row = 0; row < wmsc.getNumTileMatrixRows(); row++) {
				Tile tile = wmsc.getTile(col, row);
				assertEquals(col, tile.getColIndex());
				Pixel corner = map.getPixelFromCoord(new Coordinates(tile.getExtent().getMinX(), tile.getExtent().getMaxY(), SRS));
				assertEquals(corner.getX(), tile.getPixel().getX(), 1);
				assertEquals(corner.getY(), tile.getPixel().getY(), 1);
			}
		}
	}

	@Test
	public void imageDrawsOverItsExtent() {
		Bitmap red = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		red.eraseColor(0xFFFF0000);
		// The image's top right corner is the centre of the map below.
		Image image = new Image("image", red, new Extent(675400, 4612400, 675500, 4612500, SRS), 100, 100);
		image.setZoomLevels(3);
		map.addLayers(new ArrayList<Layer>(Arrays.asList(image)));
		// The map extent is a 360 m square centred on (675500, 4612500), so the image's top right
		// corner falls at the same x and y pixel.
		map.setExtent(new Extent(675320, 4612320, 675680, 4612680, SRS));

		Bitmap screen = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(screen), 0, 0);
		double resolution = map.getResolution();
		// Pixels from the left edge to 675500. Because the extent is square and centred, (4612680
		// - 4612500) / resolution gives the same count from the top.
		int corner = (int) ((675500 - map.getExtent().getMinX()) / resolution);
		// Just below and left of the corner is inside the image, and so is a point 97 m further
		// in. Points right of the corner, above it, or 103 m left of it fall outside the 100 m
		// image.
		assertEquals(0xFFFF0000, screen.getPixel(corner - 3, corner + 3));
		assertEquals(0xFFFF0000, screen.getPixel(corner - (int) (97 / resolution), corner + (int) (97 / resolution)));
		assertEquals(0, screen.getPixel(corner + 3, corner + 3));
		assertEquals(0, screen.getPixel(corner - 3, corner - 3));
		assertEquals(0, screen.getPixel(corner - (int) (103 / resolution), corner + 3));
	}
}
