/*
 * Builds tile chains from CachingTileFetcher stages: a file cache in a temporary folder, a memory
 * cache, and a WMS fetcher aimed at a local HttpServer. Each test registers its chain with
 * CapabilitiesLoader.load and then asks for tiles through
 * WmsCapabilities.getInstance().getCapabilities, using a MapRequest whose box is exactly one tile.
 * That tile is found by its box, missed, fetched, stored or refused with a ServiceException code.
 * The last test draws a WMSC layer whose tiles are read from assets packed into a zip, which an
 * activity returns as its AssetManager.
 */
package wms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.layer.WMSC;

import caching.CachingTileFetcher;
import dalrorel.CapabilitiesLoader;
import filecache.WmtsFileCache;
import memorycache.MemoryTileCache;
import ogc.ServiceException;
import ogc.TileFetcher;
import ogc.TileMatrix;
import ogc.TileMatrixSet;
import wms2.WmsTileFetcher;

/**
 * The tile provider chain as TileProviderRequesterThread drives it: CapabilitiesLoader.load, then
 * a MapRequest for one tile's box handed to WmsCapabilities.getCapabilities.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TileProviderTest {

	// Level 2 of the set below: 4 x 4 tiles of 1000 m; the tile at column 1 of the bottom row.
	static final double[] TILE = { 675000, 4611000, 676000, 4612000 };
	/**
	 * The path runs layer, style, format with its slash turned into an underscore, tile set id,
	 * level, row and column. For TILE at level 2, the row is (4615000 - 4612000) / 1000 = 3,
	 * counted down from the top edge, and the column is (675000 - 674000) / 1000 = 1.
	 */
	static final String TILE_FILE = "base/default/image_png/WMSC_base_tileSetInfoID/2/3/1.png";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The set WMSC builds for a 4000 m square in EPSG:25830 with 256-pixel tiles and three levels. */
	static TileMatrixSet tileMatrixSet(String format) {
		// Each level halves the resolution in metres per pixel.
		double[] resolutions = { 15.625, 7.8125, 3.90625 };
		TileMatrix[] matrices = new TileMatrix[resolutions.length];
		for (int z = 0; z < resolutions.length; z++) {
			// Tiles a side = 4000 / (256 * resolution): 1 at level 0, 2 at level 1 and 4 at level
			// 2, where one tile covers 256 * 3.90625 = 1000 m.
			long n = (long) (4000 / (256 * resolutions[z]));
			// Every matrix has its top-left corner at the set's left and top, 674000 and 4615000,
			// and 256-pixel tiles; n is used for both the column and the row count.
			matrices[z] = new TileMatrix("" + z, z, 0, resolutions[z], new double[] { 674000, 4615000 },
					256, 256, n, n, null);
		}
		// The layer, style, format and set id given here are the parts that make up the cache
		// paths such as TILE_FILE, and the SRS and format are what requests are checked against.
		return new TileMatrixSet("WMSC_base_tileSetInfoID", null, "base", "default", format, null,
				"EPSG:25830", new double[] { 674000, 4611000, 678000, 4615000 }, null, matrices);
	}

	/**
	 * Asks for one 256 x 256 tile of a single layer with style "default" and XML exceptions, using
	 * the first listed version. A tile that is inside the matrix but found nowhere comes back as
	 * null.
	 */
	static byte[] getTile(String layer, String srs, String format, double[] bbox) throws ServiceException {
		MapRequest request = new MapRequest(MapRequest.VERSIONS[0], new String[] { layer },
				new String[] { "default" }, srs, bbox, format, false, 256, 256, "XML");
		return WmsCapabilities.getInstance().getCapabilities(request);
	}

	/**
	 * Returns the exception getTile throws, cast to ServiceException, so an exception of another
	 * type ends in a ClassCastException. If nothing is thrown, the test fails.
	 */
	static ServiceException failure(String layer, String srs, String format, double[] bbox) {
		try {
			getTile(layer, srs, format, bbox);
		} catch (Exception e) {
			return (ServiceException) e;
		}
		fail("no ServiceException");
		return null;
	}

	@Test
	public void sdCardTilesAreFoundByTheirBoxAndBadRequestsFail() throws Exception {
		File tile = new File(folder.getRoot(), TILE_FILE);
		tile.getParentFile().mkdirs();
		// The three bytes are arbitrary; they are only compared with what the request returns.
		Files.write(tile.toPath(), new byte[] { 1, 2, 3 });
		TileMatrixSet tms = tileMatrixSet("image/png");
		CapabilitiesLoader.load(new TileFetcher[] { new CachingTileFetcher("0", tms,
				new WmtsFileCache("0", tms, false, -1L, folder.getRoot().getPath(), "png")) });

		// Box 676000..677000 is column 2 of row 3, inside the matrix but absent from the folder,
		// so the request gives null rather than an exception.
		assertArrayEquals(new byte[] { 1, 2, 3 }, getTile("base", "EPSG:25830", "image/png", TILE));
		// a tile of the matrix that is not on the card
		assertNull(getTile("base", "EPSG:25830", "image/png", new double[] { 676000, 4611000, 677000, 4612000 }));

		// Each failure is caused by one parameter: an unknown layer, an SRS other than the set's,
		// or a format other than the set's. A box starting at x 678000, which is the extent's
		// right edge, lies outside the map, and that case is checked by its message. A null layer
		// is reported as a missing parameter.
		assertEquals("LayerNotDefined", failure("other", "EPSG:25830", "image/png", TILE).getCode());
		assertEquals("InvalidSRS", failure("base", "EPSG:4326", "image/png", TILE).getCode());
		assertEquals("InvalidFormat", failure("base", "EPSG:25830", "image/jpeg", TILE).getCode());
		assertEquals("Tile fuera de los l\ufffdmites del mapa", failure("base", "EPSG:25830", "image/png",
				new double[] { 678000, 4611000, 679000, 4612000 }).getMessage());
		assertEquals("MissingParameterValue", failure(null, "EPSG:25830", "image/png", TILE).getCode());
	}

	@Test
	public void aMissIsFetchedFromTheWmsStoredAndThenReadFromTheCard() throws Exception {
		byte[] png = { 9, 8, 7, 6 };
		List<String> queries = new ArrayList<>();
		String[] contentType = { "image/png" };
		// The server listens on loopback with port 0, so the system picks a free port. It records
		// every query string and answers each request with the png bytes and the content type
		// currently held in the one-element array; the handler reads that array on each call, so
		// the test can change the type later.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/wms", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			exchange.getResponseHeaders().set("Content-Type", contentType[0]);
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(png);
			}
		});
		server.start();
		try {
			TileMatrixSet tms = tileMatrixSet("image/png");
			HashMap<String, String> params = new HashMap<>();
			params.put("LAYERS", "base");
			WmsTileFetcher wms = new WmsTileFetcher("0", tms,
					"http://127.0.0.1:" + server.getAddress().getPort() + "/wms", params);
			CachingTileFetcher sd = new CachingTileFetcher("1", tms,
					new WmtsFileCache("1", tms, false, -1L, folder.getRoot().getPath(), "png"));
			// The card stage comes first and the WMS stage second, so a tile missing from the
			// folder is requested from the server.
			sd.setNextTileFetcher(wms);
			CapabilitiesLoader.load(new TileFetcher[] { sd });

			// The first request misses the folder, reaches the server and leaves the bytes at
			// TILE_FILE. The second request is then answered without a new query, which is why the
			// query count stays at 1.
			assertArrayEquals(png, getTile("base", "EPSG:25830", "image/png", TILE));
			assertArrayEquals(png, Files.readAllBytes(new File(folder.getRoot(), TILE_FILE).toPath()));
			assertArrayEquals(png, getTile("base", "EPSG:25830", "image/png", TILE));
			assertEquals(1, queries.size());
			String query = queries.get(0);
			// The query must carry the layer, SRS, format, the box written as doubles, and the
			// 256-pixel width and height.
			assertTrue(query, query.contains("REQUEST=GetMap") && query.contains("LAYERS=base")
					&& query.contains("SRS=EPSG:25830") && query.contains("FORMAT=image/png")
					&& query.contains("BBOX=675000.0,4611000.0,676000.0,4612000.0")
					&& query.contains("WIDTH=256") && query.contains("HEIGHT=256"));

			// a WMS exception report instead of an image reaches the caller and is not stored
			contentType[0] = "application/vnd.ogc.se_xml";
			// This box is level 2, row 0, column 0, which is why the .../2/0/0.png path must not
			// exist after the error.
			double[] other = { 674000, 4614000, 675000, 4615000 };
			assertEquals("Error al solicitar el tile al WMS.",
					failure("base", "EPSG:25830", "image/png", other).getMessage());
			assertFalse(new File(folder.getRoot(), "base/default/image_png/WMSC_base_tileSetInfoID/2/0/0.png").exists());
		} finally {
			server.stop(0);
		}
	}

	/** An AssetManager over a package that holds the given files under assets/. */
	static AssetManager assetsWith(File zip, String[] paths, byte[][] contents) throws Exception {
		// Writes each file under assets/ in a zip and adds the zip as an asset path, so the
		// returned AssetManager lists those files as assets.
		try (ZipOutputStream out = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
			for (int i = 0; i < paths.length; i++) {
				out.putNextEntry(new ZipEntry("assets/" + paths[i]));
				out.write(contents[i]);
				out.closeEntry();
			}
		}
		AssetManager assets = new AssetManager();
		assets.addAssetPath(zip.getPath());
		return assets;
	}

	@Test
	public void aMemoryCacheKeepsTheTilesItFetched() throws Exception {
		File tile = new File(folder.getRoot(), TILE_FILE);
		tile.getParentFile().mkdirs();
		Files.write(tile.toPath(), new byte[] { 1, 2, 3 });
		TileMatrixSet tms = tileMatrixSet("image/png");
		// The memory stage is placed before the folder stage and built with a capacity argument of
		// 100.
		CachingTileFetcher memory = new CachingTileFetcher("2", tms, new MemoryTileCache("2", tms, 100));
		memory.setNextTileFetcher(new CachingTileFetcher("0", tms,
				new WmtsFileCache("0", tms, false, -1L, folder.getRoot().getPath(), "png")));
		CapabilitiesLoader.load(new TileFetcher[] { memory });

		assertArrayEquals(new byte[] { 1, 2, 3 }, getTile("base", "EPSG:25830", "image/png", TILE));
		// Once the file is deleted, the second request can only be served from the memory stage.
		assertTrue(tile.delete());
		assertArrayEquals(new byte[] { 1, 2, 3 }, getTile("base", "EPSG:25830", "image/png", TILE));
	}

	/** An activity whose assets are the test's own, so that the app's stay as they are. */
	public static class AssetsActivity extends Activity {
		/**
		 * The field is static so the test can set it before the activity is built; getAssets
		 * returns it for every instance.
		 */
		static AssetManager assets;

		@Override
		public AssetManager getAssets() {
			return assets;
		}
	}

	/**
	 * Encodes a 256 x 256 PNG filled with one ARGB colour; PNG is lossless, so the quality
	 * argument of 100 does not change the pixels.
	 */
	static byte[] png(int color) {
		Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWmscLayerOfAccessType1DrawsTheTilesShippedInTheAssets() throws Exception {
		// level 2 in the assets: the tile of the view below in one colour, the others in another
		String[] paths = new String[16];
		byte[][] contents = new byte[16][];
		for (int i = 0; i < 16; i++) {
			// Tile i sits at row i / 4 and column i % 4. Index 2 * 4 + 1 = 9 is row 2, column 1,
			// the only tile in the other colour.
			paths[i] = "tiles/base/default/image_png/WMSC_base_tileSetInfoID/2/" + i / 4 + "/" + i % 4 + ".png";
			contents[i] = png(i == 2 * 4 + 1 ? 0xFF3366CC : 0xFFCC3333);
		}
		AssetsActivity.assets = assetsWith(folder.newFile("tiles.apk"), paths, contents);
		Map map = new Map(Robolectric.buildActivity(AssetsActivity.class).setup().get(), 256, 256, 3);
		map.addProjection("EPSG:25830");
		map.setProjectionFromList("EPSG:25830");
		// The tile provider access type together with setPath("tiles") makes the layer read its
		// tiles under tiles/ in the assets, the prefix the zip entries were given.
		WMSC wmsc = new WMSC("base", "http://localhost:8731/wms", false, WMSC.TILE_PROVIDER_REQUESTER);
		wmsc.setPath("tiles");
		wmsc.addTileSet(new TileSet("EPSG:25830", new Extent(674000, 4611000, 678000, 4615000, "EPSG:25830"),
				new ArrayList<Double>(Arrays.asList(15.625, 7.8125, 3.90625)), "png", 256, 256));
		wmsc.setBuffer(0);
		wmsc.setLayers("base", "default");
		map.addLayers(new ArrayList<Layer>(Arrays.asList(wmsc)));
		map.setMaxExtent(new Extent(674000, 4611000, 678000, 4615000, "EPSG:25830"));
		// The view spans 1000 m over 256 px, which is 3.90625 m per pixel, the level 2 resolution.
		// Its column is (675000 - 674000) / 1000 = 1 and its row is (4615000 - 4613000) / 1000 =
		// 2, so the single tile at index 9 fills the view.
		map.setExtent(new Extent(675000, 4612000, 676000, 4613000, "EPSG:25830"));

		// The loop runs at most 100 passes of 100 ms each: it idles the main looper and redraws
		// until the centre pixel has the tile's colour and no layer requests are pending.
		Bitmap screen = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		// until the layer has loaded all its tiles
		for (int i = 0; i < 100 && (screen.getPixel(128, 128) != 0xFF3366CC || map.getPendingLayerRequests() > 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			wmsc.draw(new Canvas(screen), 0, 0);
		}
		// The centre pixel, 128, 128, must carry the colour of the tile at index 9, not that of
		// its neighbours.
		assertEquals(0xFF3366CC, screen.getPixel(128, 128));
	}
}
