/*
 * Base for per-tile storage: a cache keeps one handler per zoom/x/y key, and callers count
 * themselves in with addReference and out with releaseReference. Every read, write and count
 * change runs under the handler's lock, so reads and writes through one handler never overlap.
 * Writing is refused until setWritePermission(true) is called.
 */
package caching;

import ogc.TileRequest;

/**
 * One handler per tile key in a TileCache. It counts the callers that hold it and serialises the
 * reads and writes of its tile; subclasses say where the data lives.
 */
public abstract class TileHandler {

	protected String cacheName;
	protected TileRequest tile;
	private boolean writePermission;
	private int numReferences;

	public TileHandler(String cacheName, TileRequest tile) {

		this.cacheName= cacheName;
		this.tile= tile;
	}

	/**
	 * Key of the handler in the cache's map.
	 */
	public static String handlerKey(TileRequest tile) {

		// Example: zoom 3, x 5, y 2 gives "3/5/2".
		return tile.getZoomLevel() + "/" + tile.getX() + "/" + tile.getY();
	}

	public synchronized void setWritePermission(boolean writePermission) {

		this.writePermission= writePermission;
	}

	public synchronized void addReference() {

		numReferences++;
	}

	public synchronized void releaseReference() {

		numReferences--;
	}

	public synchronized int getNumReferences() {

		return numReferences;
	}

	/**
	 * Stores the tile data.
	 * @return -1 when it could not be stored, otherwise the size the tile had before.
	 */
	public synchronized int store(byte[] tileData) {

		// The check runs under the same lock as the write, so a permission change cannot slip in
		// between the two.
		if(!writePermission)
			return -1;

		return writeTile(tileData);
	}

	/**
	 * Reads the tile data; null when the tile is not in the store.
	 */
	public synchronized byte[] getTileData() {

		return readTileData();
	}

	protected abstract int writeTile(byte[] tileData);

	protected abstract byte[] readTileData();

	protected abstract int getDataSize();
}
