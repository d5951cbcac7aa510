/*
 * Converts between geographic points and pixel coordinates, in both directions.
 */
package com.solviren.android.maps;

import android.graphics.Point;

import geo.GeoPoint;

public abstract interface Projection
{
  public abstract Point toPixels(GeoPoint geoPoint, Point out);

  public abstract GeoPoint fromPixels(int x, int y);
}
