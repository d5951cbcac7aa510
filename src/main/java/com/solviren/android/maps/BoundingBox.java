/*
 * Plain holder whose public corner fields can be reassigned at any time; the constructor stores
 * both references as given, without checks.
 */
package com.solviren.android.maps;

import geo.GeoPoint;

/**
 * A map area given by its upper left and lower right corners.
 */
public class BoundingBox
{
  public GeoPoint upperLeft;
  public GeoPoint lowerRight;

  public BoundingBox(GeoPoint upperLeft, GeoPoint lowerRight)
  {
    this.upperLeft = upperLeft;
    this.lowerRight = lowerRight;
  }
}
