/*
 * Android View that reports its zoom level and uses its laid-out size as the map size in pixels.
 */
package com.solviren.android.maps;

import android.content.Context;
import android.view.View;

import geo.GeoPoint;

/**
 * The view that shows the map: its zoom level and centre, and its size in pixels.
 */
public class MapView extends View
{
  /**
   * Package-private, so code in this package sets them directly; zoomLevel is 0 until assigned.
   */
  int zoomLevel;
  GeoPoint mapCenter;

  public MapView(Context context)
  {
    super(context);
  }

  public int getZoomLevel()
  {
    return this.zoomLevel;
  }

  /**
   * Both sizes are 0 until the view has been laid out.
   */
  public int getMapWidth()
  {
    return getWidth();
  }

  public int getMapHeight()
  {
    return getHeight();
  }
}
