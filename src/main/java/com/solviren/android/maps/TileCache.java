/*
 * Package-private contract for caching tile bitmaps, keyed by each tile's key.
 */
package com.solviren.android.maps;

/**
 * A cache of tile bitmaps by tile key.
 */
interface TileCache
{
  public abstract void clear();

  /**
   * Sets the cached bitmap on the tile and returns it, or returns null when the tile is not cached.
   */
  public abstract MapTile get(MapTile mapTile);

  /**
   * put, contains and remove take the tile itself; its key identifies the entry.
   */
  public abstract void put(MapTile mapTile);

  public abstract boolean contains(MapTile tile);

  public abstract void release();

  public abstract void remove(MapTile tile);
}
