/*
 * Package-private Projection extension adding three methods that take zoom levels or box sizes.
 */
package com.solviren.android.maps;

abstract interface Projection2 extends Projection
{
  public abstract int getZoomLevel(BoundingBox boundingBox, int width, int height);

  public abstract int clampZoom(int zoom);

  public abstract int getZoomDistance(int lvl);
}
