/*
 * Plugs asset-backed handlers into the TMS file cache: the parent builds each tile's path, and
 * this class wraps that path in an AssetsTileHandler reading through the given AssetManager.
 */
package assets;

import android.content.res.AssetManager;

import caching.TileHandler;
import filecache.TmsFileCache;
import ogc.TileMatrixSet;
import ogc.TileRequest;

/**
 * Read-only TMS file cache over the APK's assets: path is relative to the assets folder.
 */
public class AssetsTmsFileCache extends TmsFileCache {

	private AssetManager assets;

	public AssetsTmsFileCache(String name, TileMatrixSet tileMatrixSet, boolean persistent, long maxSize, String path, String extension, AssetManager assets) {

		super(name, tileMatrixSet, persistent, maxSize, path, extension);
		this.assets= assets;
		// Set after the super call, so this value wins over any the parent constructor gave it.
		writePermission= false;
	}

	@Override
	protected TileHandler createHandler(TileRequest tile) {

		return new AssetsTileHandler(name, tile, buildPath(tile), assets);
	}
}
