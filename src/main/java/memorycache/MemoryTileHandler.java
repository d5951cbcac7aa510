/*
 * Stores one tile's bytes in a field; each write replaces the array and reads return it.
 */
package memorycache;

import caching.TileHandler;
import ogc.TileRequest;

/**
 * Holds one tile's bytes in memory.
 */
public class MemoryTileHandler extends TileHandler {

	private byte[] tileData;

	public MemoryTileHandler(String cacheName, TileRequest tile) {

		super(cacheName, tile);
	}

	@Override
	protected int writeTile(byte[] tileData) {

		// Read before the field changes, so the return is the size of the replaced data, 0 on the
		// first write.
		int size= getDataSize();
		this.tileData= tileData;
		return size;
	}

	@Override
	protected byte[] readTileData() {

		return tileData;
	}

	@Override
	protected int getDataSize() {

		// Before any write the field is null and the size is 0.
		return tileData == null ? 0 : tileData.length;
	}
}
