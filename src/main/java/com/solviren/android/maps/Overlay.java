/*
 * Base class for map overlays. Each event hook returns false, and draw and release do nothing, so
 * a subclass overrides only the drawing and input it handles. drawFrame forwards to draw, and key
 * and zIndex are set only by the constructor.
 */
package com.solviren.android.maps;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.MotionEvent;

import geo.GeoPoint;

public abstract class Overlay
{
  private String key;
  private int zIndex;

  // Places the drawable's bounds around the origin according to the gravity flags; at most three flags are applied.
  public static Drawable setBoundsByGravity(Drawable drawable, int gravity)
  {
	  // A null drawable is returned unchanged. Otherwise the bounds start centred on the origin,
	  // and an odd size puts the extra pixel on the right or bottom.
	  if (drawable != null)
	  {
	    int width = drawable.getIntrinsicWidth();
	    int height = drawable.getIntrinsicHeight();

	    int left = -(width >> 1);
	    int right = left + width;
	    int top = -(height >> 1);
	    int bottom = top + height;

	    // Each pass applies and clears one flag, checked in the order 0x1, 0x2, 0x20, 0x10, 0x8,
	    // 0x4. For example, width 20, height 30 and gravity 0x24 give top -30, bottom 0 and then
	    // left 0, right 20.
	    for (int i = 0; (i < 3) && (gravity != 0); ++i)
	    {
	      if ((gravity & 0x1) > 0) {
	        left = -(width >> 1);
	        right = left + width;
	        
	        gravity ^= 1;
	      } else if ((gravity & 0x2) > 0) {
	        top = -(height >> 1);
	        bottom = top + height;
	        
	        gravity ^= 2;
	      } else if ((gravity & 0x20) > 0) {
	        top = -height;
	        bottom = 0;
	        
	        gravity ^= 32;
	      } else if ((gravity & 0x10) > 0) {
	        top = 0;
	        bottom = height;
	        
	        gravity ^= 16;
	      } else if ((gravity & 0x8) > 0) {
	        left = -width;
	        right = 0;
	        
	        gravity ^= 8;
	      } else if ((gravity & 0x4) > 0) {
	        left = 0;
	        right = width;
	        
	        gravity ^= 4;
	      }
	    }
	    drawable.setBounds(left, top, right, bottom);
	  }
	  return drawable;
  }

  public void draw(Canvas canvas, MapView mapView, boolean shadow) { }

  public Overlay() {
    this.key = "";

    this.zIndex = 0; }

  /**
   * The returned false reports that no further frame is requested.
   */
  public boolean drawFrame(Canvas canvas, MapView mapView, boolean shadow, long when) {
    draw(canvas, mapView, shadow);
    return false;
  }

  public boolean onLongPress(MotionEvent e, MapView mapView) { return false; }

  public boolean onKeyDown(int keyCode, KeyEvent event, MapView mapView) {
    return false;
  }

  public boolean onKeyUp(int keyCode, KeyEvent event, MapView mapView) {
    return false;
  }

  public boolean onTouchEvent(MotionEvent e, MapView mapView) {
    return false; }

  public boolean onSingleTap(GeoPoint geoPoint, MapView mapView) {
    return false;
  }

  public String getKey()
  {
    return this.key;
  }

  public int getZIndex() {
    return this.zIndex;
  }

  public void release()
  {
  }
}
