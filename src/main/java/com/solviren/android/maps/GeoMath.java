/*
 * Static conversions between degrees and integer microdegrees.
 */
package com.solviren.android.maps;

/**
 * Conversions between degrees and microdegrees (degrees * 10^6).
 */
class GeoMath
{
  public static int degreesToE6(double degrees)
  {
    // Rounds to the nearest microdegree, so 40.4168 becomes 40416800.
    return (int) Math.round(degrees * 1000000);
  }

  public static double e6ToDegrees(int e6)
  {
    return e6 / 1000000.0;
  }
}
