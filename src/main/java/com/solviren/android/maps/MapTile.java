/*
 * Holds one tile's key, type and cacheable flag, all fixed at construction, plus a bitmap that can
 * be set later.
 */
package com.solviren.android.maps;

import android.graphics.Bitmap;

/**
 * One map tile: its cache key, its type and its bitmap once loaded.
 */
public class MapTile
{
  private String key;
  private TileType tileType;
  private boolean cacheable;
  /**
   * Null until setBitmap is called; a TileCache get fills it from the cache.
   */
  private Bitmap bitmap;

  public MapTile(String key, TileType tileType, boolean cacheable)
  {
    this.key = key;
    this.tileType = tileType;
    this.cacheable = cacheable;
  }

  public String getKey()
  {
    return this.key;
  }

  public TileType getTileType()
  {
    return this.tileType;
  }

  public boolean isCacheable()
  {
    return this.cacheable;
  }

  public Bitmap getBitmap()
  {
    return this.bitmap;
  }

  public void setBitmap(Bitmap bitmap)
  {
    this.bitmap = bitmap;
  }
}
