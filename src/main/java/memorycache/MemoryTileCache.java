/*
 * A TileCache whose tiles live in MemoryTileHandler objects: createHandler makes one per requested
 * tile under the cache's name, and isRemovable keeps every handler. toString reports the size
 * limit.
 */
package memorycache;

import caching.TileCache;
import caching.TileHandler;
import ogc.TileMatrixSet;
import ogc.TileRequest;

/**
 * Keeps tiles in memory, indexed from the bottom left. Its handlers hold the data, so they stay
 * in the map.
 */
public class MemoryTileCache extends TileCache {

	public MemoryTileCache(String name, TileMatrixSet tileMatrixSet, long maxSize) {

		super(name, tileMatrixSet, false, maxSize);
	}

	@Override
	protected TileHandler createHandler(TileRequest tile) {

		return new MemoryTileHandler(name, tile);
	}

	@Override
	protected boolean isRemovable(TileHandler handler) {

		return false;
	}

	@Override
	public String toString() {

		String sb= this.getClass().getSimpleName() + ":\n";

		// The cast prints maxSize with a decimal part, e.g. 1048576 as 1048576.0.
		sb= sb + " - tama\u00f1o: " + (double)maxSize + " bytes";

		return sb;
	}
}
