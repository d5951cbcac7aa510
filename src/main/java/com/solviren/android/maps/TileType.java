/*
 * Tile kinds; d is the only constant.
 */
package com.solviren.android.maps;

/**
 * Kind of a map tile; caching the first d tile doubles the BitmapMemoryCache size.
 */
public enum TileType
{
  d
}
