/*
 * Turns touches on the map panel, and on the Google overlay panel when one exists, into pans,
 * pinch zooms and one-level double-tap zooms. One touch listener runs a small state machine kept
 * in fields that persist between events: IDLE, then GESTUREREADY on the first finger, DRAGGING
 * once it moves far enough, ZOOMREADY on a second finger and ZOOMING while pinching. During a
 * gesture the map's screen-capture view is shown and displaced or scaled as a live preview while
 * normal drawing is switched off. The real move or zoom is applied only when fingers lift, through
 * _move and _zoomTo. Normal drawing comes back in the listener that setMap registers, when the map
 * reports the action as processed.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.ImageViewPanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * init makes every instance a toggle and an excluder that does not consume events, whichever
 * constructor is used.
 */
public class GestureControl extends Control {

	/**
	 * When false, a drag still reaches DRAGGING, but the preview never moves and the map is not
	 * moved until a later commit.
	 */
	private boolean _panned = true;
	/**
	 * Null between gestures. ACTION_DOWN stores the map's touching-features setting here and turns
	 * it off for the gesture. ACTION_UP restores it and resets this to null.
	 */
	private Boolean _mapTouchingFeaturesEnabled = null;
	/**
	 * Set on ACTION_DOWN and cleared on ACTION_UP. Drag displacement is applied only while it is
	 * set.
	 */
	private boolean _gestureStarted = false;
	/**
	 * Total offset from the gesture start, in pixels, that must be exceeded (strict >) on either
	 * axis before a drag moves anything or is committed.
	 */
	private double _minDisplacement = 2.0; //Pixels
	/**
	 * Step threshold measured from the last applied position (_formerX/_formerY). Smaller moves
	 * are skipped, so the preview jumps in steps of about this many pixels.
	 */
	private double _displacementPrecision = 25.0;
	/**
	 * In ZOOMREADY, if the first pointer is still within this distance of _initX/_initY and the
	 * second within _pinchPositionPrecision of _initPinchX/_initPinchY, the pinch baseline is
	 * reset instead of zooming.
	 */
	private double _initialPositionPrecision = 5.0;
	private double _pinchPositionPrecision = 15.0;
	/**
	 * Anchor pixel of the first pointer. It is reset on ACTION_DOWN, on a second finger, and when
	 * a drag resumes after a pinch.
	 */
	private int _initX, _initY;

	private Pixel _formerPx;

	/**
	 * Last position at which the drag preview was applied. Commits use this position, not the
	 * final event position.
	 */
	private int _formerX, _formerY;

	private Pixel _initPx;
	private int _initPinchX, _initPinchY;
	private Pixel _initPinchPx;
	/**
	 * Last accepted pinch spacing. It only changes when the new spacing differs by more than
	 * minDiferenceBetweenPinchMoves.
	 */
	private float currentZoomDistance = 0.0f;
	/**
	 * Jitter filter for pinch moves. With 10, a spacing change from 200 to 205 is ignored and a
	 * change to 215 is accepted.
	 */
	private float minDiferenceBetweenPinchMoves = 10.0f;
	/**
	 * Spacing, in pixels, at or below which two pointers are not treated as a pinch.
	 */
	private float minPinchDistance = 10.0f;

	Integer googlePivotX;
	Integer googlePivotY;
	
    //Zoom control
    static final int NONE = 0;
    /**
     * Coarse mode. ACTION_POINTER_UP applies a zoom only when this is ZOOM.
     */
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * Fine gesture state kept in gestureStatus. ACTION_UP always returns it to IDLE.
     */
    static final int IDLE = 0;
    static final int GESTUREREADY = 1;
    static final int ZOOMREADY = 2;
    static final int DRAGGING = 3;
    static final int ZOOMING = 4;
    
    private int mode = NONE;
    
    /**
     * Pinch direction of the latest accepted move: +1 in, -1 out, 0 none. Reversing mid-pinch
     * flips it, and it is reset to 0 on finger release.
     */
    private int zoomchange = 0;
    private boolean _draggingstarted = false;
    /**
     * Pointer midpoint. It is the scaling pivot for the preview and the screen point that _zoomTo
     * keeps fixed on the map.
     */
    private int areaDispX = 0;
    private int areaDispY = 0;
    /**
     * Pinch baseline spacing. zoomFactor is currentZoomDistance divided by this, so 100 to 300
     * gives 3.0.
     */
    private float initialZoomDistance = 0;
    private float zoomFactor = 0;
    /**
     * Ratio of spacing per zoom level. It starts at 2 and is overwritten in setMap.
     */
    private double zoomChangeFactor = 2;
    /**
     * Set by the "imagelimitreached" event. While set, _doDigitalZoom rejects any factor that is
     * not smaller than the previous one.
     */
    private boolean ignoreMovements = false; // set when the image limit is reached
    /**
     * Stored as 1 or 0 and exposed as a boolean through getBlurrImageOnResize and
     * setBlurrImageOnResize.
     */
    private int blurrImageOnResize = 0; // 1 = on, 0 = off
    /**
     * Tentative target level during a pinch. On the bitmap path, a change in it decides whether
     * the map clears on redraw.
     */
    private int nextZoomTo = 0;
    /**
     * Filled only by the zero-change _doDigitalZoom call while the Google view is visible. The max
     * is capped at the view's maximum available level.
     */
    private Integer googleMinZoom = null;
    private Integer googleMaxZoom = null;
    /**
     * Taken from the map on ACTION_DOWN and may be null, in which case every preview step is
     * skipped. It is set back to null when a bitmap-mode gesture ends.
     */
    private ImageViewPanel screenCaptureView = null;
    private int gestureStatus = IDLE;
    /**
     * Status before the last transition. GESTUREREADY reached from ZOOMING tells a drag to restart
     * from the first pointer.
     */
    private int gestureFormerStatus = IDLE;
    /**
     * Set by the zero-change _doDigitalZoom call and cleared by _zoomTo, so that initialization
     * runs once per pinch.
     */
    private boolean zoomInitialized = false; 
    /**
     * True when _zoomTo actually changed the map level during the current gesture. Reset on
     * ACTION_DOWN.
     */
    private boolean zoomChanged = false;
    /**
     * Set when a drag step would leave the map's max extent. On the Google path it forces a redraw
     * on ACTION_UP.
     */
    private boolean outOfMaxExtent = false;
    /**
     * On the Google path, "mapgestureend" is held back until the listener sees the action
     * processed or the view redrawn.
     */
    private boolean gestureEndEventPending = false;
    private boolean gesturePerformed = false;
    /**
     * When false, the handler ignores events but still returns _consumeEvent.
     */
    protected boolean enabled = true;

    /**
     * Passed as the bringToFront flag when "viewchanged" fires. Set once the Google view has been
     * visible.
     */
    boolean mGoogleLoadedOnce = false;
    
	/**
	 * When set, it is asked on every handled touch not to intercept events, so a parent container
	 * cannot take over the gesture.
	 */
	private ViewGroup mParent;

	/**
	 * Convenience form with redraw on and no explicit pivot. Scaling then centres on the pointer
	 * midpoint.
	 */
	private void _doDigitalZoom(int x1, int y1, int x2, int y2, int zoomchange) {
		_doDigitalZoom(x1, y1, x2, y2, zoomchange, true, null, null);
	}

	private void _doDigitalZoom(Pixel px1, Pixel px2, int zoomchange) {
		_doDigitalZoom(px1, px2, zoomchange, true);
	}

	/**
	 * Unpacks the two pixels into coordinates for the full form.
	 */
	private void _doDigitalZoom(Pixel px1, Pixel px2, int zoomchange, boolean redraw) {
		_doDigitalZoom(px1.getX(), px1.getY(), px2.getX(), px2.getY(), zoomchange, redraw, null, null);
	}

	/**
	 * Previews a pinch without changing the map level. With zoomchange 0 it only initializes: it
	 * stores the midpoint, sets nextZoomTo to the current level and loads the Google zoom limits.
	 * Otherwise it turns the spacing ratio into whole zoom steps, rolls zoomFactor back and
	 * returns when the step would leave the level range, and then updates nextZoomTo and scales
	 * the capture view.
	 */
	private void _doDigitalZoom(int x1, int y1, int x2, int y2, int zoomchange, boolean redraw, Integer pivotX, Integer pivotY) {

		int currentZoom = _map.getZoomLvl();
		// Levels are counted from 0. On the Google path the range is the Google span, for example
		// min 3 and max 18 give a max level of 15.
		int maxZoomLevel = _map.getResolutions().size() - 1;
		if (_map.googleMapsViewVisible() && googleMaxZoom != null && googleMinZoom != null) {
			maxZoomLevel = googleMaxZoom - googleMinZoom;
		}
		
		// Needs both spacings to be nonzero. Zooming in is allowed only below the top level.
		if (zoomchange != 0 && this.initialZoomDistance != 0 && this.currentZoomDistance != 0
				 && (zoomchange < 0 && currentZoom>=0 || zoomchange > 0 && currentZoom < maxZoomLevel)) {			
			// Kept so that every rejected move can restore the previous factor before returning.
			float formerZoomFactor = this.zoomFactor;
			this.zoomFactor = this.currentZoomDistance / this.initialZoomDistance;
			int zoomSteps = 0;
			int changeZoom = 0;
			double offsetZoom = 0;
			
			// Calculate if zoom reaches next zoomlevel (out or in)
			if (zoomchange > 0) {
				// Example: zoomChangeFactor 2 and spacing growing from 100 to 500 give factor 5
				// and offset (5-1)/2 = 2, so level 3 becomes 5.
				offsetZoom = (this.zoomFactor - 1.0) / this.zoomChangeFactor;
				zoomSteps = (int) Math.round(offsetZoom);
				// Example: factor 1.5 gives offset 0.25, which rounds to 0. Because 0.5 lies
				// between 0.10 and 1, one step is forced on Google.
				if (_map.googleMapsViewVisible() && zoomSteps == 0) {
					// In googleMaps, a change less than the changing factor can represent a change from a 0 value
					// (prevent inconsistency between the step when in BitmapPanel mode, and in googlemaps)
					if ((this.zoomFactor - 1 > 0.10) && (this.zoomFactor - 1 < 1)) {
						zoomSteps = 1; // Force zooming automatically
					}
				}
				changeZoom = currentZoom + zoomSteps;

			} else {
				// Zoom-out steps scale the shrink linearly. Factor 0.5 with zoomChangeFactor 2
				// gives 2 × 0.5 = 1 step.
				offsetZoom = this.zoomChangeFactor * (1.0 - this.zoomFactor);
				zoomSteps = (int) Math.round(offsetZoom);
				// Example: factor 0.8 gives offset 0.4, which rounds to 0. Because 0.2 lies in (0,
				// 0.90), one step is forced on Google.
				if (_map.googleMapsViewVisible() && zoomSteps == 0) {
					// In googleMaps, a change less than the changing factor can represent a change from a 0 value
					// (prevent inconsistency between the step when in BitmapPanel mode, and in googlemaps)
					if ((1 - this.zoomFactor > 0) && (1 - this.zoomFactor < 0.90)) {
						zoomSteps = 1; // Force zooming automatically
					}
				}
				changeZoom = currentZoom - zoomSteps;
			}
			
			// After the image limit, growing or equal factors are rejected. The first shrinking
			// move clears the flag and continues.
			if (this.ignoreMovements) {
				if (this.zoomFactor >= formerZoomFactor) {
					this.zoomFactor = formerZoomFactor;
					return;
				} else {
					this.ignoreMovements = false;
				}
			}
			
			// Control of extremes is performed on Zooming at the end of the gesture, so if rollbacked on scrolling it would procude a displacement, and it should not be allowed
			// Otherwise when scrolling back, allow it only if the zoomLevel changes
			if ((changeZoom != currentZoom) && (changeZoom < 0 || changeZoom > maxZoomLevel) ||
					(currentZoom == 0 && this.currentZoomDistance<this.initialZoomDistance) ||
					(currentZoom == maxZoomLevel && this.currentZoomDistance>this.initialZoomDistance)) {
				this.zoomFactor = formerZoomFactor;
				return;
			}
			// Rejects rounding down onto level 0 with leftover offset. From level 2, offset 2.3
			// gives 2 steps to level 0 with 0.3 left over, so it is refused.
			if (changeZoom == 0 && zoomSteps > 0) {
				if (offsetZoom - (double) zoomSteps > 0.0) {
					this.zoomFactor = formerZoomFactor;
					return;
				}
			}
			// Same leftover-offset rejection when landing on the top level.
			if (changeZoom == maxZoomLevel && zoomSteps > 0) {
				if (offsetZoom - (double) zoomSteps > 0.0) {
					this.zoomFactor = formerZoomFactor;
					return;
				}
			}

			// The midpoint is refreshed on every accepted move, so _zoomTo pivots on the latest
			// finger position.
			calculateAreaCenter(x1, y1, x2, y2);
			if (!_map.googleMapsViewVisible()) {
				// Heading to a deeper level keeps old tiles when redrawing. Heading back up clears
				// them.
				if (changeZoom != this.nextZoomTo) {
					if (changeZoom > this.nextZoomTo) {
						_map.setClearOnRedraw(false);
					} else {
						_map.setClearOnRedraw(true);
					}
					this.nextZoomTo = changeZoom;						
				}	
				if (this.screenCaptureView != null && redraw) {
					// Uses the explicit pivot only when both coordinates are given, otherwise the
					// midpoint. The scale is the raw spacing ratio, not the rounded level.
					this.screenCaptureView.updateScale(pivotX!=null && pivotY!=null ? pivotX : areaDispX, pivotX!=null && pivotY!=null ? pivotY : areaDispY, this.currentZoomDistance / this.initialZoomDistance);
				}
			} else {
				// On Google, nextZoomTo is only updated for a candidate lying further in the pinch
				// direction than its current value.
				if (changeZoom >= 0 && changeZoom <= maxZoomLevel) {
					if (zoomchange < 0 && changeZoom < this.nextZoomTo) {
						if (googleMinZoom == null || changeZoom < googleMinZoom) {
							this.nextZoomTo = changeZoom;
						} else {
							this.nextZoomTo = googleMinZoom;
						}
					} else if (zoomchange > 0 && changeZoom > this.nextZoomTo) {
						if (googleMaxZoom != null && changeZoom > googleMaxZoom) {
							this.nextZoomTo = googleMaxZoom;
						} else {
							this.nextZoomTo = changeZoom;
						}
					}
				}
				if (this.screenCaptureView != null && redraw) {

					this.screenCaptureView.updateScale(pivotX!=null && pivotY!=null ? pivotX : areaDispX, pivotX!=null && pivotY!=null ? pivotY : areaDispY, this.currentZoomDistance / this.initialZoomDistance);
				}
			}
		} else if (zoomchange==0){
			this.zoomInitialized = true;
			calculateAreaCenter(x1, y1, x2, y2);
			this.nextZoomTo = _map.getZoomLvl();		
			if (_map.googleMapsViewVisible()) {
				// Read fresh on each initialization, since the Google layer's limits may differ
				// from the bitmap resolutions.
				googleMinZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
				int googleMaxZoomAllowed = _map.getGoogleView().getMaxZoomLevelAvailable();
				googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
				if (googleMaxZoom > googleMaxZoomAllowed) {
					googleMaxZoom = googleMaxZoomAllowed;
				}
			}
		}
	}

	/**
	 * Converts the start pixel and the given pixel in one call into [x1, y1, x2, y2] map
	 * coordinates. It then shifts the center by the opposite of their difference, so the ground
	 * under the finger follows it. A null result leaves the map unmoved.
	 */
	private void _move(int x2, int y2) {

		double[] coords = _map.getCoordFromPixelArray(_initX, _initY, x2, y2, false);
	
		if (coords != null) {
			_map.moveTo(_map.getCenter().getX() - (coords[2] - coords[0]), _map.getCenter().getY()
					- (coords[3] - coords[1]));
		}

	}

	/**
	 * Same shift as the int form, using Coordinates objects and keeping the new point's
	 * projection.
	 */
	private void _move(Pixel new_px) {

		Coordinates init_coord = _map.getCoordFromPixel(_initPx, false);
		Coordinates new_coord = _map.getCoordFromPixel(new_px, false);

		double deltaX = new_coord.getX() - init_coord.getX();
		double deltaY = new_coord.getY() - init_coord.getY();
		double tempX = _map.getCenter().getX() - deltaX;
		double tempY = _map.getCenter().getY() - deltaY;

		Coordinates newCenter = new Coordinates(tempX, tempY, new_coord.getProjection());

		_map.moveTo(newCenter);
	}

	/**
	 * Applies the final pinch zoom. It records the map coordinate under the midpoint, derives the
	 * target level from zoomFactor the same way the preview does (with clamping), and moves the
	 * center so that coordinate stays under the midpoint. It finally flags zoomChanged and resets
	 * the per-pinch flags.
	 */
	private void _zoomTo(int zoomchange) {
		int currentZoom = _map.getZoomLvl();
		double[] coords = _map.getCoordFromPixelArray(areaDispX, areaDispY, false);
		double originalX = coords[0];
		double originalY = coords[1];
		boolean googleVisible = _map.googleMapsViewVisible();
		if (googleVisible) {
			// The Google map object's animation is stopped before its center is read.
			_map.getGoogleView().getGoogleMapObject().stopAnimation();
		}
		if (this.zoomFactor > 0.0) {
			int zoomSteps = 0;
			int targetZoom = currentZoom;
			if (zoomchange > 0) {
				// No zoom in from the last resolution level. zoomSteps then stays 0 and nothing
				// moves.
				if (currentZoom != _map.getResolutions().size() - 1) {
					double offsetZoom = this.zoomFactor - 1.0f;
					zoomSteps = (int) Math.round(offsetZoom / this.zoomChangeFactor);
					if (zoomSteps == 0) {
						if ((this.zoomFactor - 1.0f > 0.10) && (this.zoomFactor - 1.0f < 1.0)) {
							zoomSteps = 1; // Force zooming automatically
						}
					}
					targetZoom = zoomSteps + currentZoom;
				}
			} else if (currentZoom != 0) {
				double offsetZoom = 1.0f - this.zoomFactor;
				zoomSteps = (int) Math.round(offsetZoom * this.zoomChangeFactor);
				if (zoomSteps == 0) {
					if ((1.0f - this.zoomFactor > 0.0) && (1.0f - this.zoomFactor < 0.90)) {
						zoomSteps = 1; // Force zooming automatically
					}
				}
				targetZoom = currentZoom - zoomSteps;
				// Clamped at level 0 instead of being rejected, unlike the preview.
				if (targetZoom < 0) {
					targetZoom = 0;
				}
			}
			if (zoomSteps > 0) {
				if (targetZoom >= _map.getResolutions().size()) {
					targetZoom = _map.getResolutions().size();
				}
				if (googleVisible) {
					// Google map already zoomed, so its center is used
					LatLng center = getMap().getGoogleView().getCenter();
					_map.moveTo(center.longitude, center.latitude, targetZoom);
				} else {
					double[] newCoords = _map.getCoordFromPixelArray(areaDispX, areaDispY, targetZoom);
					double newX = newCoords[0];
					double newY = newCoords[1];
					Coordinates center = _map.getCenter();
					// Example: if the midpoint maps to x 100 before and x 90 at the target level,
					// the center moves by +10, keeping that ground point under the fingers.
					_map.moveTo(center.getX() - (newX - originalX), center.getY() - (newY - originalY), targetZoom);
				}
			}
		}
		// Compared after the move, so a zoom clamped back to the same level leaves zoomChanged
		// false.
		if (currentZoom != getMap().getZoomLvl()) {
			zoomChanged = true;
		}
		zoomInitialized = false;
		ignoreMovements = false;
	}
 
	private void calculateAreaCenter(int x1, int y1, int x2, int y2) {
		// Integer division happens before Math.round, so the midpoint truncates: 3 and 6 give 4.
		areaDispX = Math.round(( x1 + x2 ) / 2);
		areaDispY = Math.round(( y1 + y2 ) / 2);
	}

	private void calculateAreaCenter(Pixel px1, Pixel px2) {
		calculateAreaCenter(px1.getX(), px1.getY(), px2.getX(), px2.getY());
	}

	/**
	 * Same truncating midpoint, returned as a new Pixel instead of being stored.
	 */
	private Pixel getAreaCenter(int x1, int y1, int x2, int y2) {
		int areaX = Math.round(( x1 + x2 ) / 2);
		int areaY = Math.round(( y1 + y2 ) / 2);
		return new Pixel(areaX, areaY);
	}

	private Pixel getAreaCenter(Pixel px1, Pixel px2) {
		return getAreaCenter(px1.getX(), px1.getY(), px2.getX(), px2.getY());
	}

	/**
	 * Extent the map would show if the drag from _initPx to new_px were applied. Uses the same
	 * shift as _move(Pixel).
	 */
	private Extent getMoveExtent(Pixel new_px) {

		Coordinates init_coord = _map.getCoordFromPixel(_initPx, false);
		Coordinates new_coord = _map.getCoordFromPixel(new_px, false);
	
		double deltaX = new_coord.getX() - init_coord.getX();
		double deltaY = new_coord.getY() - init_coord.getY();
		double tempX = _map.getCenter().getX() - deltaX;
		double tempY = _map.getCenter().getY() - deltaY;

		Coordinates newCenter = new Coordinates(tempX, tempY, new_coord.getProjection());
	
		return _map.calculateExtent(newCenter);

	}
	
	/**
	 * Extent array for the candidate center of a drag from (_initX, _initY). The drag step checks
	 * it against the max extent before displacing the preview.
	 */
	private double[] getMoveExtent(int x2, int y2) {

		double [] init_coord = _map.getCoordFromPixelArray(_initX, _initY, x2, y2, false);

		double tempX = _map.getCenter().getX() - (init_coord[2] - init_coord[0]);
		double tempY = _map.getCenter().getY() - (init_coord[3] - init_coord[1]);
		
		return _map.calculateExtentArray(tempX, tempY);
	}

    // Zoom
    private float spacing(float x1, float x2, float y1, float y2) {
        // Arguments are ordered x1, x2, y1, y2, not as point pairs. Pointers at (0,0) and (3,4)
        // give 5.
        float x = x1 - x2;
        float y = y1 - y2;
        return (float) Math.sqrt(x * x + y * y);
    }

	/**
	 * Handles one motion event at a time and advances the gesture state. A double tap is checked
	 * before the action switch and returns early.
	 */
	private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// While the control is inactive or disabled, events only return _consumeEvent.
			if (_active == true && enabled) {
				if (mParent != null)
					mParent.requestDisallowInterceptTouchEvent(true);
				// Double tap: zoom in one level keeping the tapped position
			
				if ((!_map.googleMapsViewVisible() && _map.getPanel().getDoubleTapped()) || (_map.googleMapsViewVisible() && _map.getGoogleView().getOverlayPanel().getDoubleTapped())) {
					
					// Trigger DoubleTap hitTest event
			     	if (_map.getEvents().trigger(new Event("doubletap", event.getX(), event.getY())))
			    		return true;
			    	
					// Reached only when triggering "doubletap" returned false. The one-level zoom
					// is bracketed by "beginzooming" and "endzooming" events.
					_map.getEvents().trigger(new Event("doubletapzooming"));
					_map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
					double[] coords;
					Coordinates center;
					int x = (int) event.getX();
					int y = (int) event.getY();
					// A double tap zooms in exactly one level around the tapped pixel.
					int zoomLvl = _map.getZoomLvl() + 1;
					center = _map.getCenter();
					int zoomLVLsCount = _map.getResolutions().size();
					if (_map.googleMapsViewVisible()) {
						int googleMinZoom = _map.getGoogleView().getGoogleLayer().getMinZoomLevel();
						int googleMaxZoomAllowed = _map.getGoogleView().getMaxZoomLevelAvailable();
						int googleMaxZoom = _map.getGoogleView().getGoogleLayer().getMaxZoomLevel();
						// Google level count is the inclusive span up to the capped max. Min 3,
						// max 21 and allowed 19 give 17 levels.
						zoomLVLsCount = googleMaxZoom <= googleMaxZoomAllowed ? googleMaxZoom - googleMinZoom + 1 : googleMaxZoomAllowed - googleMinZoom + 1 ;
					}
					// At the last level nothing moves, but "endzooming" still fires.
					if (zoomLvl < zoomLVLsCount) {
						if (_map.googleMapsViewVisible()) {
							// On Google the level changes first, then a separate move keeps the
							// tapped point fixed. The bitmap path does both in one moveTo.
							coords = _map.getCoordFromPixelArray(x,y, false);
							double originalX = coords[0];
							double originalY = coords[1];

							_map.zoomTo(zoomLvl);
							coords = _map.getCoordFromPixelArray(x,y, zoomLvl);
							double newX = coords[0];
							double newY = coords[1];
							_map.moveTo(center.getX() - (newX - originalX), center.getY() - (newY - originalY));
						} else {
							coords = _map.getCoordFromPixelArray(x,y, false);
							double originalX = coords[0];
							double originalY = coords[1];

							coords = _map.getCoordFromPixelArray(x,y, zoomLvl);
							double newX = coords[0];
							double newY = coords[1];
							_map.moveTo(center.getX() - (newX - originalX), center.getY() - (newY - originalY), zoomLvl);
						}
					}
					_map.getEvents().trigger(new Event("endzooming"));
					return true;
				} 
				int action = event.getAction();
				
				try {
						
					// Masking drops the pointer-index bits, so a second or third finger still
					// matches ACTION_POINTER_DOWN/UP.
					switch (action & MotionEvent.ACTION_MASK) {

				        // Cancel changes nothing. The state stays until the next ACTION_DOWN
				        // resets it.
				        case MotionEvent.ACTION_CANCEL:

				        	break;
				        	
						case MotionEvent.ACTION_DOWN:
                            // First finger: clears per-gesture results and enters GESTUREREADY.
                            gestureEndEventPending = false;
							gestureFormerStatus = gestureStatus;						
							gestureStatus = GESTUREREADY;
							gesturePerformed = false;
							zoomChanged = false;
							outOfMaxExtent = false;
							
							screenCaptureView = _map.getScreenCaptureView();
							// The capture view stands in for the live map during the gesture, so
							// the bitmap panel or Google view stops drawing.
							if (!_map.googleMapsViewVisible()) {
								if (screenCaptureView != null) {
									screenCaptureView.enableMovement(true);
									_map.getMainPanel().disableDrawing();
									screenCaptureView.updateView();
									screenCaptureView.requestFocus();
								}
							} else {
								if (screenCaptureView != null) {
									screenCaptureView.enableMovement(true);
									screenCaptureView.setExtent(_map.getExtent());
									screenCaptureView.bringToFront();
									screenCaptureView.updateView();
									screenCaptureView.requestFocus();
									// Hide google map panel
									_map.getGoogleView().disableDrawing();
								}
							}
							_gestureStarted = true;
							_initX = (int) event.getX();
							_initY = (int) event.getY();
							_formerX = (int) event.getX();
							_formerY = (int) event.getY();
							// Reads the map setting only if no earlier gesture left a value, then
							// turns feature touching off for the gesture.
							if (_mapTouchingFeaturesEnabled == null)
								_mapTouchingFeaturesEnabled = _map.isTouchingFeaturesEnabled();
							if (_mapTouchingFeaturesEnabled) {
								_map.setTouchingFeaturesEnabledValue(false);
							}
							mode = NONE;
							_draggingstarted = false;

							break;

						case MotionEvent.ACTION_MOVE:	
							// Pinch handling. ZOOMREADY is the first move after a second finger,
							// ZOOMING every later one.
							if (gestureStatus == ZOOMREADY || gestureStatus == ZOOMING) {
								if (gestureStatus == ZOOMREADY) {
									int x0 = (int) event.getX(0);
									int y0 = (int) event.getY(0);
									int x1 = (int) event.getX(1);
									int y1 = (int) event.getY(1);
									// Pointers still near their initial positions: restart the pinch
									if (Math.abs(_initX - x0) <= _initialPositionPrecision
											&& Math.abs(_initY - y0) <= _initialPositionPrecision
											&& Math.abs(_initPinchX - x1) <= _pinchPositionPrecision
											&& Math.abs(_initPinchY - y1) <= _pinchPositionPrecision) {
										// Pointers still at their start: the baseline is
										// re-measured, so small drift before the pinch does not
										// count as zoom.
										gestureFormerStatus = gestureStatus;
										_initPinchX = (int) event.getX(1);
										_initPinchY = (int) event.getY(1);
										currentZoomDistance = spacing(event.getX(0), event.getX(1),event.getY(0), event.getY(1));
										initialZoomDistance = currentZoomDistance;

										gestureStatus = ZOOMREADY;
										mode = ZOOM;
										_map.getEvents().trigger(new Event("mapgesturezooming"));
										break;
									}
								}
								gestureFormerStatus = gestureStatus;
								float dis = spacing(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
								// Moves within the jitter threshold still end in ZOOMING but
								// change no zoom state.
								if (dis > minPinchDistance && (Math.abs(dis - currentZoomDistance) > minDiferenceBetweenPinchMoves)) {
									_map.getEvents().trigger(new Event("mapgesturezooming"));
									getMap().setDragging(true);
									if (currentZoomDistance < dis) {
										zoomchange = 1; //ZOOMIN
									} else if (currentZoomDistance > dis){
										zoomchange = -1; //ZOOMOUT
									}
									float formerZoomDistance = currentZoomDistance;
									currentZoomDistance = dis;
									// On Google the capture view must be visible before scaling,
									// so the Google panel is hidden and the capture is set to the
									// current extent.
									if (_map.googleMapsViewVisible() && screenCaptureView.getVisibility() != View.VISIBLE){
										// Hide google map panel
										_map.getGoogleView().disableDrawing();
										screenCaptureView.setVisible(true);
										screenCaptureView.setExtent( _map.getExtent());
									}	

									Integer pivotX = null;
									Integer pivotY = null;
									boolean zoomInitiated = false;
									if (_map.googleMapsViewVisible()) {
										int currentZoom = _map.getZoomLvl();
										// Falls back to the resolution count when the Google
										// limits have not been loaded.
										int maxZoomLevel = (googleMaxZoom != null && googleMinZoom != null? googleMaxZoom - googleMinZoom : _map.getResolutions().size() - 1);
										if (initialZoomDistance != 0 && currentZoomDistance != 0
												 && (zoomchange < 0 && currentZoom>0|| zoomchange > 0 && currentZoom < maxZoomLevel)) {
											// Relative spacing change since the last accepted
											// move. 200 to 230 gives 0.15, passed with the pivot
											// to the Google map object's zoomBy.
											float zoomDelta = (currentZoomDistance - formerZoomDistance) / formerZoomDistance;
											// Midpoint of the two pointers, floored. X positions
											// 300 and 100 give 300 - 100 = 200.
											pivotX = (int)Math.floor(event.getX(0) + (Math.abs(event.getX(0) - event.getX(1))/2.0f) * (event.getX(0) > event.getX(1)? -1:1));
											pivotY = (int)Math.floor(event.getY(0) + (Math.abs(event.getY(0) - event.getY(1))/2.0f) * (event.getY(0) > event.getY(1)? -1:1));
											Point pivot = new Point (pivotX, pivotY);
											_map.getGoogleView().getGoogleMapObject().zoomBy(zoomDelta, pivot);
											zoomInitiated = true;
										}		
										// Initializes once per pinch before the first nonzero
										// change.
										if (!zoomInitialized) {
											_doDigitalZoom((int)event.getX(0),(int)event.getY(0),(int)event.getX(1),(int)event.getY(1),
												0, true, pivotX, pivotY);
										}										
										_doDigitalZoom((int)event.getX(0),(int)event.getY(0),(int)event.getX(1),(int)event.getY(1),
												zoomchange, true, pivotX, pivotY);
										if (zoomInitiated) { // Align the capture with the visible google bounds
											// The capture extent is set from the visible Google
											// bounds (southwest then northeast), and a zero
											// displacement re-aligns the image.
											LatLngBounds googleBounds = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
											double x1 =  googleBounds.northeast.longitude;
											double y1 =  googleBounds.northeast.latitude;
											double x2 =  googleBounds.southwest.longitude;
											double y2 =  googleBounds.southwest.latitude;
											screenCaptureView.setExtent(x2, y2, x1, y1, _map.getProjection());
											screenCaptureView.displaceImage(0.0, 0.0);
										}
									} else {
										// Bitmap path: same one-time initialization, then a
										// preview scaled on the pointer midpoint.
										if (!zoomInitialized) {
											_doDigitalZoom((int)event.getX(0),(int)event.getY(0),(int)event.getX(1),(int)event.getY(1),0);
										}									
										_doDigitalZoom((int)event.getX(0),(int)event.getY(0),(int)event.getX(1),(int)event.getY(1),zoomchange);
									}
								}
								
								mode = ZOOM;
								gestureStatus = ZOOMING;
								gesturePerformed = true;
							} else if (gestureStatus == GESTUREREADY || gestureStatus == DRAGGING) {
								//State when Map received an action
								if (gestureStatus == GESTUREREADY) {
									// After a pinch, the remaining finger becomes the new drag
									// anchor, and the capture view is re-shown over the hidden
									// panel.
									if (gestureFormerStatus == ZOOMING) {
										// Restart dragging from the first pointer after zooming
										_initX = (int) event.getX(0);
										_initY = (int) event.getY(0);
										_formerX = (int) event.getX(0);
										_formerY = (int) event.getY(0);	
										if (_map.googleMapsViewVisible()) {
											if (screenCaptureView != null) {
												screenCaptureView.setExtent(_map.getExtent() );
												// Hide google map panel
												_map.getGoogleView().disableDrawing();
												screenCaptureView.updateView();
										    	screenCaptureView.requestFocus();
											}
										} else {
											if (screenCaptureView != null) {
												// Hide mainPanel (screenCapture when zooming) Canvas
												_map.getMainPanel().disableDrawing();
												screenCaptureView.updateView();
										    	screenCaptureView.requestFocus();
											}
										}									
									}								
									double deltaX = (int) event.getX() - _formerX;
									double deltaY = (int) event.getY() - _formerY;
									// Leaving GESTUREREADY needs a move of at least
									// _displacementPrecision on an axis. Smaller moves keep the
									// state.
									if (!(Math.abs(deltaX) >= _displacementPrecision)
											&& !(Math.abs(deltaY) >= _displacementPrecision)) {
										gestureFormerStatus = gestureStatus;
										break;
									}
								}
								gestureFormerStatus = gestureStatus;
									
								// Manage displacement
								outOfMaxExtent = false;
								if (_panned && _gestureStarted) {
									_draggingstarted = true;
									// tempX/tempY is the total offset from the anchor, used for
									// the preview. deltaX/deltaY is the offset since the last
									// applied step.
									double tempX = (int) event.getX() - _initX;
									double tempY = (int) event.getY() - _initY;		
									double deltaX = (int) event.getX() - _formerX;
									double deltaY = (int) event.getY() - _formerY;
									if (Math.abs(tempX) > _minDisplacement || Math.abs(tempY) > _minDisplacement) {
										if (Math.abs(deltaX) > _displacementPrecision || Math.abs(deltaY) > _displacementPrecision) {
											_map.getEvents().trigger(new Event("mapgesturedragging"));
											getMap().setDragging(true);
											// Zeros are placeholders. The array is only read when
											// a max extent exists.
											double[] extentArray = new double[] {0.0,0.0,0.0,0.0};
											if (_map.getMaxExtent() != null) 
												extentArray = getMoveExtent((int)event.getX(),(int)event.getY());
											// The whole moved extent must lie in the max extent,
											// and then the moved screen center must too.
											if (_map.getMaxExtent() == null || (_map.getMaxExtent().contains(extentArray[0], extentArray[1], extentArray[2], extentArray[3], _map.getProjection(), true))) {
												if (_map.getMaxExtent() != null) {
													// Example: width 800 and tempX 50 test pixel x 350,
													// the screen center shifted against the drag.
													double[] extentCenter = _map.getCoordFromPixelArray(Math.round(_map.getWidth() / 2) - (int) tempX, Math.round(_map.getHeight() / 2)- (int) tempY,false);
													extentArray = new double[] {extentCenter[0],extentCenter[1]};
												}
												if (_map.getMaxExtent() == null || (_map.getMaxExtent().contains(extentArray[0], extentArray[1], _map.getProjection()))) {
													// _formerX/_formerY advance only on accepted steps,
													// so the commit on release uses the last accepted
													// position.
													_formerX = (int) event.getX();
													_formerY = (int) event.getY();
													if (screenCaptureView != null) {
														if (_map.googleMapsViewVisible()) {
															GSLMapView gm = _map.getGoogleView().getGoogleMapObject();
															// Google is scrolled live by the step, while the
															// capture is displaced by the total offset.
															gm.scrollViewBy((float) -deltaX, (float) -deltaY);
															if (_map.googleMapsViewVisible() && screenCaptureView.getVisibility() != View.VISIBLE) {
																// Hide google map panel
																_map.getGoogleView().disableDrawing();
																screenCaptureView.setVisible(true);
															}
															screenCaptureView.displaceImage((int) tempX, (int) tempY);
														} else {
															screenCaptureView.displaceImage((int) tempX, (int) tempY);
														}
													}
												}
											} else {
												// A rejected step leaves the preview where it was
												// and asks for a Google redraw on release.
												outOfMaxExtent = true;
											}
										}
									}
								}
								mode = DRAG;
								gestureStatus = DRAGGING;
								gesturePerformed = true;
							}
							break;
						// A second finger always ends in ZOOMREADY, whatever the previous status.
						case MotionEvent.ACTION_POINTER_DOWN:
							if (screenCaptureView != null)
								screenCaptureView.enableMovement(true);
							
							switch (gestureStatus) {
							// Pinch straight from one finger: only the baseline spacing and both
							// anchors are recorded.
							case GESTUREREADY:
								gestureFormerStatus = gestureStatus;
								currentZoomDistance = spacing(event.getX(0), event.getX(1),event.getY(0), event.getY(1));
								initialZoomDistance = currentZoomDistance;

								_draggingstarted = false;
								mode = ZOOM;
								_initX = (int) event.getX(0);
								_initY = (int) event.getY(0);
								_formerX = (int) event.getX(0);
								_formerY = (int) event.getY(0);
								_initPinchX = (int) event.getX(1);
								_initPinchY = (int) event.getY(1);
								break;
							// Pinch during a drag: the drag so far is committed to the map before
							// the zoom baseline is taken.
							case DRAGGING:
								gestureFormerStatus = gestureStatus;						
								
								double deltaX = _formerX - _initX;
								double deltaY = _formerY - _initY;
								
								if ((Math.abs(deltaX) > _minDisplacement || Math.abs(deltaY) > _minDisplacement) && !(_formerX == _initX && _formerY == _initY)) {
									_move(_formerX, _formerY);
									if (_map.googleMapsViewVisible() && screenCaptureView != null) {
										screenCaptureView.setExtent(_map.getExtent());
									}									
								}
								if (_map.googleMapsViewVisible()) {
									_map.getGoogleView().enableDrawing();
									_map.getGoogleView().redrawOverlay();
								}

								// Both pointers become the new anchors, since the committed move
								// changed what lies under them.
								_initX = (int) event.getX(0);
								_initY = (int) event.getY(0);
								_formerX = (int) event.getX(0);
								_formerY = (int) event.getY(0);	
								_initPinchX = (int) event.getX(1);
								_initPinchY = (int) event.getY(1);	
								if (_map.googleMapsViewVisible()) {
									if (screenCaptureView != null) {
										// Hide google map panel
										_map.getGoogleView().disableDrawing();
										screenCaptureView.updateView();
								    	screenCaptureView.requestFocus();
									}
								} else {
									if (screenCaptureView != null) {
										// Hide mainPanel (screenCapture when zooming) Canvas
										_map.getMainPanel().disableDrawing();
										screenCaptureView.updateView();
										screenCaptureView.requestFocus();
									}
								}
								currentZoomDistance = spacing(event.getX(0), event.getX(1),event.getY(0), event.getY(1));
								initialZoomDistance = currentZoomDistance;

								// With fingers too close, the baseline is kept but no zoom event
								// or initialization happens.
								if (currentZoomDistance > minPinchDistance) {
									if (!_gestureStarted || !_draggingstarted) {
										getMap().setDragging(true);
										_map.getEvents().trigger(new Event("mapgesturezooming"));
									}
									_draggingstarted = false;
									mode = ZOOM;
									_initX = (int) event.getX(0);
									_initY = (int) event.getY(0);
									_formerX = (int) event.getX(0);
									_formerY = (int) event.getY(0);	
									_initPinchX = (int) event.getX(1);
									_initPinchY = (int) event.getY(1);	

									// Spacing is re-measured from the same event, so
									// formerZoomDistance equals currentZoomDistance and any
									// zoomDelta here is 0.
									float formerZoomDistance = currentZoomDistance;
									currentZoomDistance = spacing(event.getX(0), event.getX(1),event.getY(0), event.getY(1));
									
									Integer pivotX = null;
									Integer pivotY = null;
									boolean zoomInitiated = false;
									if (_map.googleMapsViewVisible()) {
										int currentZoom = _map.getZoomLvl();
										int maxZoomLevel = (googleMaxZoom != null && googleMinZoom != null? googleMaxZoom - googleMinZoom : _map.getResolutions().size() - 1);
										if (initialZoomDistance != 0 && currentZoomDistance != 0
												 && (zoomchange < 0 && currentZoom>0|| zoomchange > 0 && currentZoom < maxZoomLevel)) {	
											float zoomDelta = (currentZoomDistance - formerZoomDistance) / formerZoomDistance;
											pivotX = (int)Math.floor(event.getX(0) + (Math.abs(event.getX(0) - event.getX(1))/2.0f) * (event.getX(0) > event.getX(1)? -1:1));
											pivotY = (int)Math.floor(event.getY(0) + (Math.abs(event.getY(0) - event.getY(1))/2.0f) * (event.getY(0) > event.getY(1)? -1:1));
											Point pivot = new Point (pivotX, pivotY);
											_map.getGoogleView().getGoogleMapObject().zoomBy(zoomDelta, pivot);
											zoomInitiated = true;
										}										
										// Initializes the pinch preview state (midpoint,
										// nextZoomTo, Google limits) for the moves that follow.
										_doDigitalZoom((int)event.getX(0),(int)event.getY(0),(int)event.getX(1),(int)event.getY(1),
												0, true, pivotX, pivotY);
										if (zoomInitiated) { // Align the capture with the visible google bounds
											LatLngBounds googleBounds = _map.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
											double x1 =  googleBounds.northeast.longitude;
											double y1 =  googleBounds.northeast.latitude;
											double x2 =  googleBounds.southwest.longitude;
											double y2 =  googleBounds.southwest.latitude;
											screenCaptureView.setExtent(x2, y2, x1, y1, _map.getProjection());
											screenCaptureView.displaceImage(0.0, 0.0);
										}
									} else {
										_doDigitalZoom((int)event.getX(0),(int)event.getY(0),(int)event.getX(1),(int)event.getY(1),0);
									}
								}
								gesturePerformed = true;
								break;
							}

							gestureStatus = ZOOMREADY;
							break;
						// Lifting one of several fingers ends a pinch but not the gesture.
						case MotionEvent.ACTION_POINTER_UP:
							if (screenCaptureView != null)
								screenCaptureView.enableMovement(false);

							// A pinch that never moved just falls back to GESTUREREADY.
							if (gestureStatus == ZOOMREADY) {
								gestureFormerStatus = gestureStatus;
								gestureStatus = GESTUREREADY;
							} else if (gestureStatus == ZOOMING) {
								gestureFormerStatus = gestureStatus;
								// Commits the pinch through _zoomTo, then fires "processaction" so
								// the listener later restores normal drawing.
								if (mode == ZOOM && zoomchange!=0) {
									_zoomTo(zoomchange);
									if (screenCaptureView != null) {
										_map.getEvents().trigger(new Event("processaction"));
										// Recenter to 'sure' extent
										if (_map.googleMapsViewVisible()) {
											screenCaptureView.setExtent(_map.getExtent());
										}
									}
								}		
								getMap().setDragging(false);
								zoomchange = 0;
								_draggingstarted = false;
								// After a Google zoom the capture view is refreshed, so a
								// following drag previews the new level.
								if (_map.googleMapsViewVisible() && zoomChanged) {
									if (screenCaptureView != null) {
										screenCaptureView.updateView();
										screenCaptureView.requestFocus();
									}
								}
								gestureStatus = GESTUREREADY;
								gesturePerformed = true;
							}

							break;
						// Last finger up: commits any drag, decides when "mapgestureend" fires,
						// restores settings and returns to IDLE.
						case MotionEvent.ACTION_UP:
							int dragCount = 0;
							int zoomCount = 0;
							if (screenCaptureView != null)
								screenCaptureView.enableMovement(false);
							switch (gestureStatus) {
							case GESTUREREADY:
								// On Google, a redraw is requested when the gesture zoomed or a
								// drag step was refused.
								if ((zoomChanged || outOfMaxExtent) && _map.googleMapsViewVisible())
									zoomCount++;
								break;
							case DRAGGING:
								gestureFormerStatus = gestureStatus;						
								double deltaX = _formerX - _initX;
								double deltaY = _formerY - _initY;
										
								// Commits only when the last accepted position differs from the
								// anchor by more than _minDisplacement.
								if ((Math.abs(deltaX) > _minDisplacement || Math.abs(deltaY) > _minDisplacement) && !(_formerX == _initX && _formerY == _initY)) {
									_move(_formerX, _formerY);
									dragCount++;
								}
								
								getMap().setDragging(false);
								if (outOfMaxExtent && _map.googleMapsViewVisible())
									zoomCount++;
								break;
							}
							if (dragCount != 0 || zoomChanged || gesturePerformed) {
								// The condition reduces to: Google visible and something moved or
								// zoomed. Then the end event waits for the listener, otherwise it
								// fires now.
								if (_map.googleMapsViewVisible() && (!_map.googleMapsViewVisible() || dragCount != 0 || zoomChanged)) {
									gestureEndEventPending = true;
								} else {
									_map.getEvents().trigger(new Event("mapgestureend"));							
								}
							}
							if (_mapTouchingFeaturesEnabled != null) {
								_map.setTouchingFeaturesEnabledValue(_mapTouchingFeaturesEnabled);
								_mapTouchingFeaturesEnabled = null;
							}
							mode = NONE;							
							gestureStatus = IDLE;
							zoomchange = 0;
							_draggingstarted = false;
							_gestureStarted = false;
							if (screenCaptureView != null) {
								_map.getEvents().trigger(new Event("processaction"));
								screenCaptureView.setClearComputedPixels(true);
							}
							_map.deactivateBitmapPanel();
							if (_map.googleMapsViewVisible()) {
								// If nothing changed, the Google view is shown again at once.
								// Otherwise notifyRedraw is called and the listener restores it
								// after the redraw.
								if (dragCount == 0 && !zoomChanged) {
									if (screenCaptureView != null) {
										// Show google map panel                                      
										_map.getGoogleView().enableDrawing();
										screenCaptureView.setVisible(false);                                      
										_map.getGoogleView().redrawOverlay();
									}
								} else {
									_map.getGoogleView().notifyRedraw(true);
								}
								if (zoomCount != 0)
									_map.getGoogleView().redraw();
							} else {
								// Bitmap path: the capture is hidden and dropped, and the main
								// panel is redrawn.
								if (screenCaptureView != null) {
									screenCaptureView.setVisible(false);
								}
								screenCaptureView = null;
								// Show mainPanel (screenCapture when have to zoom) Canvas
								_map.getMainPanel().enableDrawing();
								_map.getMainPanel().invalidate();
							}
							
							break;
					}

				} catch (Exception e) {
					// Any exception is logged and swallowed, and the gesture state stays as it
					// was.
					Log.e("[GestureControl]","Exception (onTouch): " + e.getMessage());
					e.printStackTrace();
				}
			}
			// init sets _consumeEvent to false, so by default touches also reach other listeners.
			return _consumeEvent;
		}
	};

	/**
	 * Registers the same handler on the bitmap panel and, if present, on the Google overlay panel,
	 * keyed by this class.
	 */
	@Override
	public void activate() {
		super.activate();
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().addTouchListener(_handler, GestureControl.class);
			if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, GestureControl.class);
		}
	}
	
	/**
	 * Removes the handler from both panels before the base class deactivates.
	 */
	@Override
	public void deactivate() {
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().removeTouchListener(_handler);
			if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
		}
		super.deactivate();
	}
	
	/**
	 * Without a parent, no container is told to stop intercepting touches.
	 */
	public GestureControl() {
		this(null);
	}

	public GestureControl(ViewGroup parent) {
		super();
		this.mParent = parent;
		init();
	}

	public GestureControl(boolean isToggle) {
		this(isToggle, null);
	}

	public GestureControl(boolean isToggle, ViewGroup parent) {
		super(isToggle);
		this.mParent = parent;
		init();
	}

	public boolean getBlurrImageOnResize() {
		return blurrImageOnResize == 1 ? true : false;
	}

	public double getGoogleDigitalZoomFactor() {
		return mGoogleDigitalZoomFactor;
	}

	public double getInitialPositionPrecision() {
		return _initialPositionPrecision;
	}

	/**
	 * The tolerance argument is not used. The stored threshold is returned.
	 */
	public double getMinDisplacement(double tolerance) {
		return _minDisplacement;
	}

	public double getPinchPositionPrecision() {
		return _pinchPositionPrecision;
	}
	
	 public double getZoomChangeFactor() {
			return zoomChangeFactor;
		}
	
	/**
	 * Called by every constructor. Overrides whatever the base constructor set for toggle and
	 * consume behaviour.
	 */
	public void init() {

		this._isToggle = true;
		this._isExcluder = true;
		this._consumeEvent = false;
	}
	
	/**
	 * Resets the display to its normal state. It fetches the capture view and prepares it over the
	 * current panel, fires "processaction", then hides the capture and re-enables the bitmap panel
	 * or Google view. bringToFront only matters on the Google path.
	 */
	public void initializeScreenView(boolean bringToFront) {
		this.screenCaptureView = _map.getScreenCaptureView();
		if (!_map.googleMapsViewVisible()) {
			if (this.screenCaptureView != null) {
				_map.getMainPanel().disableDrawing();
				this.screenCaptureView.updateView();
		    	this.screenCaptureView.requestFocus();
			}
		} else {
			if (this.screenCaptureView != null) {
				if (bringToFront) {
					this.screenCaptureView.bringToFront();
					// Hide google map panel                                     
					_map.getGoogleView().disableDrawing();
					this.screenCaptureView.updateView();
			    	this.screenCaptureView.requestFocus();
				}
			}
		}
		if (this.screenCaptureView != null) {
			_map.getEvents().trigger(new Event("processaction"));
		}
		// Runs on both paths, before the panel that should show is chosen.
		_map.deactivateBitmapPanel();
		if (_map.googleMapsViewVisible()) {
			if (this.screenCaptureView != null) {
				this.screenCaptureView.setVisible(false);
				// Show google map panel                                     
				_map.getGoogleView().enableDrawing();
				_map.getGoogleView().redrawOverlay();
			}
		} else {
			if (this.screenCaptureView != null) {
				this.screenCaptureView.setVisible(false);
			}
			this.screenCaptureView = null;
			// Show mainPanel (screenCapture when have to zoom) Canvas                       
			_map.getMainPanel().enableDrawing();
			_map.getMainPanel().invalidate();
		}
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setBlurrImageOnResize(boolean blurrImageOnResize) {
		this.blurrImageOnResize = blurrImageOnResize ? 1 : 0;
	}

	public void setDisplacementPrecision(double precision) {
		this._displacementPrecision = precision;
	}

	public double setDisplacementPrecision() {
		return this._displacementPrecision ;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setGoogleDigitalZoomFactor(double digitalZoomFactor) {
		mGoogleDigitalZoomFactor  = digitalZoomFactor;
	}

	public void setInitialPositionPrecision(double tolerance) {
		this._initialPositionPrecision = tolerance;
	}

	@Override
	public void setMap(Map map) {
		super.setMap(map);
		// Calculate zoomChangeFactor
		this.zoomChangeFactor = 0.50;
		if (map.getResolutions().size() > 0) {
			double totalZoomFactor = 0;
			// Average ratio between consecutive resolutions. Resolutions 4, 2 and 1 give ratios 2
			// and 2, so 2.
			for (int i=0; i<map.getResolutions().size()-1; i++) {
				totalZoomFactor += ((double)map.getResolutions().get(i)/(double)map.getResolutions().get(i+1));
			}			
			totalZoomFactor = totalZoomFactor / ((double)map.getResolutions().size() - 1) ;					
			this.zoomChangeFactor = totalZoomFactor;			
		}
		
		ActionListener listener = new ActionListener() {
			@Override
			public boolean actionPerformed(Event evt) {
				// Returning true for the image limit marks the event handled. All other types
				// return false.
				if (evt.getType().compareTo("imagelimitreached") == 0) {
					ignoreMovements = true;
					return true;
				} else if (evt.getType().compareTo("actionprocessed") == 0 || evt.getType().compareTo("featuretouched") == 0 || evt.getType().compareTo("viewpanelredrawn") == 0) {
					// Restores normal drawing once the map reports the gesture's action done, a
					// feature touched or the view panel redrawn.
					if (_map.googleMapsViewVisible()) {
						// Show google map panel                                     
						_map.getGoogleView().enableDrawing();
						if (screenCaptureView != null)
							screenCaptureView.setVisible(false);
						_map.getGoogleView().redrawOverlay();
						// The deferred end event fires here. The pending flag is not cleared here,
						// only on the next ACTION_DOWN.
						if (gestureEndEventPending)
							_map.getEvents().trigger(new Event("mapgestureend"));
					} else {
						_map.deactivateBitmapPanel();
						if (screenCaptureView != null) {
							screenCaptureView.setVisible(false);
						}
						// Show mainPanel (screenCapture when have to zoom) Canvas                                      
						_map.getMainPanel().enableDrawing();
						_map.getMainView().invalidate();
					}
				} else if (evt.getType().compareTo("viewchanged") == 0) {
					// The capture view is brought to front on a view switch only once the Google
					// view has been seen.
					initializeScreenView(mGoogleLoadedOnce);
					if (_map.googleMapsViewVisible())
						mGoogleLoadedOnce = true;
				}
				return false;
			}
		};
		// One listener instance serves all five event types.
		_map.getEvents().register(listener, "imagelimitreached");
		_map.getEvents().register(listener, "actionprocessed");
		_map.getEvents().register(listener, "featuretouched");
		_map.getEvents().register(listener, "viewpanelredrawn");
		_map.getEvents().register(listener, "viewchanged");
		
		if (_map.googleMapsViewVisible())
			mGoogleLoadedOnce = true;
		// Brings the capture to front on setup only when the Google view is not visible.
		initializeScreenView(!_map.googleMapsViewVisible());
	}

	public void setMinDiferenceBetweenPinchMoves(float minPinchDiference) {
		this.minDiferenceBetweenPinchMoves = minPinchDiference;
	}

	public void setMinDisplacement(double minDisplacement) {
		this._minDisplacement = minDisplacement;
	}

	public void setMinPinchDistance(float minPinchDistance) {
		this.minPinchDistance = minPinchDistance;
	}

	public void setPanned(boolean isPanned) {
		_panned = isPanned;
	}

	public void setPinchPositionPrecision(double tolerance) {
		this._pinchPositionPrecision = tolerance;
	}

	public void setZoomChangeFactor(double zoomChangeFactor) {
		this.zoomChangeFactor = zoomChangeFactor;
	}

	/**
	 * In the shown code it is only read and written through getGoogleDigitalZoomFactor and
	 * setGoogleDigitalZoomFactor.
	 */
	public double mGoogleDigitalZoomFactor = 1.0;

}
