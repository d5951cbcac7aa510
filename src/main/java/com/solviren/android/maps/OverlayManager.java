/*
 * Keeps a map's overlays in a synchronized list sorted by ascending zIndex and forwards drawing
 * and input to them. OverlayList changes ArrayList so that adding an overlay replaces any overlay
 * with the same non-empty key and re-sorts afterwards, and so that removing overlays releases
 * them. Input dispatchers walk the list in order and stop at the first overlay that returns true.
 * Iteration locks on the synchronized wrapper, which is the lock Collections.synchronizedList
 * uses.
 */
package com.solviren.android.maps;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import geo.GeoPoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

class OverlayManager
{
  private MapView mapView;
  public List<Overlay> overlays;

  /**
   * Releases each overlay, then empties the list through OverlayList.clear.
   */
  public void destroy()
  {
    Iterator it = this.overlays.iterator();
    while (it.hasNext()) {
      ((Overlay)it.next()).release();
    }
    this.overlays.clear();
  }

  public boolean dispatchKeyDown(int keyCode, KeyEvent event, MapView mapView)
  {
    // The size check skips taking the lock when there are no overlays. The overlay lowest in
    // zIndex order gets the event first.
    if (this.overlays.size() > 0) {
      synchronized (this.overlays) {
        Iterator it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          if (item.onKeyDown(keyCode, event, mapView)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean dispatchKeyUp(int keyCode, KeyEvent event, MapView mapView)
  {
    // Same order and stop rule as dispatchKeyDown.
    if (this.overlays.size() > 0) {
      synchronized (this.overlays) {
        Iterator it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          if (item.onKeyUp(keyCode, event, mapView)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean dispatchSingleTap(GeoPoint point, MapView mapView) {
    // Stops at the first overlay that consumes the tap.
    if (this.overlays.size() > 0) {
      synchronized (this.overlays) {
        Iterator it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          if (item.onSingleTap(point, mapView)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean dispatchTouchEvent(MotionEvent event, MapView mapView) {
    // Stops at the first overlay that consumes the touch.
    if (this.overlays.size() > 0) {
      synchronized (this.overlays) {
        Iterator it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          if (item.onTouchEvent(event, mapView)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public boolean dispatchLongPress(MotionEvent e, MapView mapView) {
    // Stops at the first overlay that consumes the long press.
    if (this.overlays.size() > 0) {
      synchronized (this.overlays) {
        Iterator it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          if (item.onLongPress(e, mapView)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  public void drawOverlays(Canvas canvas, MapView mapView) {
    // Every overlay draws its shadow pass before any overlay draws its normal pass. An exception
    // from one overlay is swallowed so the rest still draw.
    if (this.overlays.size() > 0)
      synchronized (this.overlays) {
        Iterator it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          try {
            item.drawFrame(canvas, mapView, true, mapView.getDrawingTime());
          } catch (Exception e) {
          }
        }
        it = this.overlays.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          try {
            item.drawFrame(canvas, mapView, false, mapView.getDrawingTime());
          } catch (Exception ex) {
          }
        }
      }
  }

  public OverlayManager(MapView mapView)
  {
    this.mapView = mapView;
    // Wrapping OverlayList keeps its overridden add, remove and clear behaviour behind the
    // synchronized wrapper.
    this.overlays = Collections.synchronizedList(new OverlayList());
  }

  public List<Overlay> getOverlays() {
    return this.overlays;
  }

  private class OverlayList extends ArrayList
  {
    private OverlayList()
    {
    }

    private void removeExisting(Overlay item)
    {
      // Overlays with a null or empty key are never treated as duplicates.
      if ((item.getKey() == null) || (item.getKey().length() == 0)) return;
      Overlay former = findByKey(item.getKey());
      // Goes through remove(Object), which releases the overlay being replaced.
      if (former != null) remove(former); 
    }

    private void removeAllExisting(Collection items)
    {
      Iterator it = items.iterator();
      while (it.hasNext()) {
        Overlay item = (Overlay)it.next();
        removeExisting(item);
      }
    }

    private void sortByZIndex()
    {
      // Collections.sort is stable, so overlays with equal zIndex keep their relative order.
      Collections.sort(this, new Comparator()
      {
        public int compare(Object lhs, Object rhs)
        {
          int lhZIndex = ((Overlay)lhs).getZIndex();
          int rhZIndex = ((Overlay)rhs).getZIndex();
          if (lhZIndex == rhZIndex) return 0;
          return lhZIndex < rhZIndex ? -1 : 1;
        }
      });
      MapEvents.post(41);
    }

    public void insertOverlay(int index, Overlay item)
    {
      removeExisting(item);
      // An index past the end is clamped to size. After sorting, the index only decides order
      // among overlays with equal zIndex.
      super.add(Math.min(index, size()), item);

      sortByZIndex();
    }

    public void add(int index, Object object)
    {
      insertOverlay(index, (Overlay)object);
    }

    public boolean addAll(int index, Collection collection)
    {
      removeAllExisting(collection);
      boolean b = super.addAll(Math.min(index, size()), collection);

      sortByZIndex();
      return b;
    }

    public boolean addOverlay(Overlay item)
    {
      removeExisting(item);
      boolean b = super.add(item);

      sortByZIndex();
      return b;
    }

    public Overlay findByKey(String key) {
      Iterator it = iterator();
      while (it.hasNext()) {
        Overlay item = (Overlay)it.next();
        if (item.getKey().equals(key)) { return item; }
      }
      return null;
    }

    /**
     * The removed overlay is released before it is returned.
     */
    public Overlay remove(int location) {
      Overlay object = (Overlay)super.remove(location);
      object.release();
      return object;
    }

    public boolean add(Object object)
    {
      return addOverlay((Overlay)object);
    }

    public boolean addAll(Collection collection)
    {
      // Appends without the key replacement done by the indexed addAll, then sorts.
      boolean b = super.addAll(collection);
      sortByZIndex();
      return b;
    }

    public boolean remove(Object object)
    {
      // Releases the argument, or each element when it is a List, then passes the same argument to
      // ArrayList.remove.
      if ((object instanceof List)) {
        List list = (List)object;
        Iterator it = list.iterator();
        while (it.hasNext()) {
          Overlay item = (Overlay)it.next();
          item.release();
        }
      } else if ((object instanceof Overlay)) {
        ((Overlay)object).release();
      }
      return super.remove(object);
    }

    public void clear()
    {
      Iterator it = iterator();
      while (it.hasNext()) {
        Overlay item = (Overlay)it.next();
        item.release();
      }
      super.clear();
    }

    protected void removeRange(int start, int end)
    {
      // Releases each overlay in the half-open range start to end before removing it.
      for (int i = start; i < end; ++i) {
        Overlay item = (Overlay)get(i);
        item.release();
      }
      super.removeRange(start, end);
    }
  }
}
