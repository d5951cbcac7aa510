/*
 * Package-private logger of map event ids: post writes one debug line, such as "Map event 41",
 * under a fixed tag.
 */
package com.solviren.android.maps;

import android.util.Log;

/**
 * Map events by id (41: the overlay list was re-sorted). Nothing in the package listens to them,
 * so posting an event logs it.
 */
class MapEvents
{
  public static void post(int eventId)
  {
    Log.d("com.solviren.android.maps.mapevents", "Map event " + eventId);
  }
}
