/*
 * Serves tile bytes from the application's bundled assets for a file cache: each handler opens the
 * asset at the path it was built with and reads it whole, and it never stores anything.
 */
package assets;

import java.io.InputStream;

import android.content.res.AssetManager;

import caching.TileHandler;
import ogc.TileRequest;
import util.FileUtils;

/**
 * Reads one tile from the APK's assets at assetPath. Assets cannot be written.
 */
public class AssetsTileHandler extends TileHandler {

	private String assetPath;
	private AssetManager assets;

	public AssetsTileHandler(String cacheName, TileRequest tile, String assetPath, AssetManager assets) {

		super(cacheName, tile);
		this.assetPath= assetPath;
		this.assets= assets;
	}

	@Override
	protected int writeTile(byte[] tileData) {

		// Always -1, which TileHandler.store passes back as the not-stored result.
		return -1;
	}

	@Override
	protected byte[] readTileData() {

		try {

			InputStream in= assets.open(assetPath);
			try {
				return FileUtils.readBytes(in);
			}
			finally {
				// Closed in finally so the stream is released even when reading throws.
				in.close();
			}
		}
		catch (Exception e) {

			// A missing asset is a cache miss.
			return null;
		}
	}

	@Override
	protected int getDataSize() {

		// The size comes from reading the whole asset again, since nothing is kept between calls.
		byte[] tileData= readTileData();
		return tileData == null ? 0 : tileData.length;
	}
}
