/*
 * Draws a bitmap so that its gravity point, an offset in bitmap pixels, lands on the object's
 * pixel, and reports touches on the drawn bitmap. Preset setters compute that offset from the
 * bitmap size and record the matching MarkerPositioning, while setGravityPoint accepts any offset
 * as CUSTOM. draw(Canvas) and onTouch subtract the same offset, so the touch box matches where
 * that draw places the bitmap. A hit fires an "ontouch" Event carrying the touch pixel through the
 * marker's own EventsManager.
 */
package com.android.gsl_map_lib.graphicobject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.EventsManager;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Pixel;


public class Marker extends GraphicObject implements View.OnTouchListener {

	
	public enum MarkerPositioning {
		CUSTOM, CENTER, TOP, BOTTOM, LEFT, RIGHT, TOPLEFT, TOPRIGHT, BOTTOMLEFT,BOTTOMRIGHT
	}
	/**
	 * Subtracted from the object's pixel to get the top-left drawing position. An offset of
	 * (10,10) on pixel (50,80) draws at (40,70).
	 */
	private Pixel _gravityPoint = null;
	
	private EventsManager _events = new EventsManager();
	private MarkerPositioning _position = MarkerPositioning.CENTER;
	
	public Marker(int x, int y, Bitmap graphic) {
		super(graphic, x, y);
		// Here x and y are the placement and the gravity point is the bitmap's top-left corner,
		// so the anchor is the pixel itself.
		_position = MarkerPositioning.CUSTOM;
		_gravityPoint = new Pixel(0,0);
	}
	
	/**
	 * Keeps the default CENTER positioning. Halving is integer division before Math.round, so a 31
	 * pixel wide bitmap gets an x offset of 15.
	 */
	public Marker(Bitmap graphic) {
		super(graphic);
		int halfWidth = Math.round(_bitmap.getWidth() / 2);
		int halfHeight = Math.round(_bitmap.getHeight() / 2);
		_gravityPoint = new Pixel(halfWidth, halfHeight);
		
	}

	
	/**
	 * Unlike Marker(int, int, Bitmap), this argument order puts the bitmap's center on the given
	 * placement, not its top-left corner.
	 */
	public Marker(Bitmap graphic, int x, int y) {
		super(graphic, x, y);
		
		int halfWidth = Math.round(_bitmap.getWidth() / 2);
		int halfHeight = Math.round(_bitmap.getHeight() / 2);
		_gravityPoint = new Pixel(halfWidth,halfHeight);
	}

	
	/**
	 * Releases the event manager and clears the anchor state after the superclass cleanup, so
	 * getEvents returns null afterwards.
	 */
	public void destroy() {
		super.destroy();
		if (_events != null)
			_events.destroy();
		_events = null;
		_gravityPoint = null;
		_position = null;
	}
	
	public EventsManager getEvents() {
		return _events;
	}
	
	public Pixel getGravityPoint() {
		return _gravityPoint;
	}
	
	public MarkerPositioning getMarkerPosition() {
		return _position;
	}
	
	/**
	 * A y offset of 0 puts the point on the bitmap's top edge, so the whole bitmap is drawn below
	 * the point, centered horizontally.
	 */
	public void setBottomGravityPoint() {
		_position = MarkerPositioning.BOTTOM;
		int halfWidth = Math.round(_bitmap.getWidth() / 2);
		_gravityPoint = new Pixel(halfWidth,0);
	}
	
	/**
	 * Corner presets follow the same arithmetic: an offset of 0 keeps that edge on the point, and
	 * the full width or height shifts the bitmap past it.
	 */
	public void setBottomLeftCornerGravityPoint() {
		_position = MarkerPositioning.BOTTOMLEFT;
		_gravityPoint = new Pixel(0,0);
	}
	
	public void setBottomRightCornerGravityPoint() {
		_position = MarkerPositioning.BOTTOMRIGHT;
		int width = _bitmap.getWidth();
		_gravityPoint = new Pixel(width,0);
	}
	
	public void setCenterGravityPoint() {
		_position = MarkerPositioning.CENTER;
		int halfWidth = Math.round(_bitmap.getWidth() / 2);
		int halfHeight = Math.round(_bitmap.getHeight() / 2);
		_gravityPoint = new Pixel(halfWidth,halfHeight);
	}
	
	public void setGravityPoint(Pixel p) {
		_position = MarkerPositioning.CUSTOM;
		_gravityPoint = p;
	}

	
	/**
	 * An x offset of 0 puts the point on the bitmap's left edge, so the bitmap extends to the
	 * right of it, vertically centered.
	 */
	public void setLeftGravityPoint() {
		_position = MarkerPositioning.LEFT;
		int halfHeight = Math.round(_bitmap.getHeight() / 2);
		_gravityPoint = new Pixel(0,halfHeight);
	}
	
	/**
	 * Matches four names only, ignoring case. Anything else, including "TOPLEFT" or "CENTER",
	 * selects the centered anchor, and a null string throws NullPointerException at toUpperCase.
	 */
	public void setMarkerPosition(String position) {
		if ( position.toUpperCase().compareTo("RIGHT") == 0 ) {
			setRightGravityPoint();
		} else if (position.toUpperCase().compareTo("LEFT") == 0) {
			setLeftGravityPoint();
		} else if (position.toUpperCase().compareTo("TOP") == 0) {
			setTopGravityPoint();
		} else if (position.toUpperCase().compareTo("BOTTOM") == 0) {
			setBottomGravityPoint();
		} else {
			setCenterGravityPoint();
		}
	}
	
	
	/**
	 * An offset equal to the width puts the point on the right edge, so the bitmap extends to the
	 * left of it.
	 */
	public void setRightGravityPoint() {
		_position = MarkerPositioning.RIGHT;
		int width = _bitmap.getWidth();
		int halfHeight = Math.round(_bitmap.getHeight() / 2);
		_gravityPoint = new Pixel(width,halfHeight);
	}
	
	
	/**
	 * A y offset equal to the height shifts the bitmap up by its full height, so it sits above the
	 * point.
	 */
	public void setTopGravityPoint() {
		_position = MarkerPositioning.TOP;
		int halfWidth = Math.round(_bitmap.getWidth() / 2);
		int height = _bitmap.getHeight();
		_gravityPoint = new Pixel(halfWidth,height);
	}
	
	
	public void setTopLeftCornerGravityPoint() {
		_position = MarkerPositioning.TOPLEFT;
		int height = _bitmap.getHeight();
		_gravityPoint = new Pixel(0,height);
	}
	
	
	public void setTopRightCornerGravityPoint() {
		_position = MarkerPositioning.TOPRIGHT;
		int width = _bitmap.getWidth();
		int height = _bitmap.getHeight();
		_gravityPoint = new Pixel(width,height);
	}
	
	/**
	 * _drawing is true while the bitmap draws, and a null or recycled bitmap is skipped. The
	 * canvas lock is taken before the bitmap lock, the same order as in the offset overload.
	 */
	public void draw(Canvas canvas) {
		_drawing = true;
		if ( _visibility == true ) {
			Bitmap img = getGraphic();
			Pixel pixel = getPixel();
			if ( img != null && !img.isRecycled() ) {
				synchronized (canvas) {
					synchronized (img) {
						canvas.drawBitmap(img, pixel.getX() - _gravityPoint.getX(), pixel.getY() - _gravityPoint.getY(), null);
					}
				}
			}
		}
		_drawing = false;
	}
	
	/**
	 * Adds the caller's offset to the drawing position. Unlike draw(Canvas), it also skips drawing
	 * while _clearing is set.
	 */
	public void draw(Canvas canvas, int offsetX, int offsetY) {
		_drawing = true;
		if ( _visibility == true && _clearing == false ) {
			Bitmap img = getGraphic();
			Pixel pixel = getPixel();
			if ( img != null && !img.isRecycled() ) {
				synchronized (canvas) {
					synchronized (img) {
						canvas.drawBitmap(img, pixel.getX() - _gravityPoint.getX()+offsetX, pixel.getY() - _gravityPoint.getY()+offsetY, null);
					}
				}
			}			
		}
		_drawing = false;
	}
	
	/**
	 * The hit test uses inclusive edges, so a 20 pixel wide bitmap starting at x=40 accepts x from
	 * 40 to 60. Returning true tells Android the touch was consumed.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		int minX = this.getPixel().getX() - this._gravityPoint.getX();
		int minY = this.getPixel().getY() - this._gravityPoint.getY();
		
		int maxX = minX + this._bitmap.getWidth();
		int maxY = minY + this._bitmap.getHeight();
		
		if ( (minX<=x) && (maxX>=x) && (minY<=y) && (maxY>=y) ) {
			Event ev = new Event("ontouch", new Pixel(x,y));
			_events.trigger(ev);
			return true;
		} else {
			return false;
		}
	}
}
