/*
 * One touch listener drives the whole gesture; it is attached to the map panel and the Google
 * overlay panel on activate and removed on deactivate. Touch-down records the start pixel. Each
 * move past the threshold either scrolls the Google map by the step since the last event or shifts
 * the panel image by the total offset from the start. Release or cancel clears the image offset
 * and moves the map centre once.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.OverlayPanel;

/**
 * Single-finger pan. Once the finger has moved more than the minimum displacement from where it
 * went down, the map view follows it ("mapdragbegin", then "mapdragging" with the extent the map
 * would have); on release the map moves to that place ("mapdragend").
 */
public class DragPan extends Control {

	protected ViewGroup mParent;
	/**
	 * In pixels; 0 starts the drag on any movement.
	 */
	protected double _minDisplacement = 0;
	protected int _initX;
	protected int _initY;
	protected int _formerX;
	protected int _formerY;
	protected boolean _draggingStarted = false;

	private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (!_active || _map == null) return false;
			// Keeps the enclosing container from taking the gesture as its own scroll.
			if (mParent != null)
				mParent.requestDisallowInterceptTouchEvent(true);

			int x = (int) event.getX();
			int y = (int) event.getY();
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				_initX = x;
				_initY = y;
				_formerX = x;
				_formerY = y;
				_draggingStarted = false;
				break;
			case MotionEvent.ACTION_MOVE:
				// Strictly greater: with 10, a move of exactly 10 pixels on both axes does not
				// start the drag.
				if (!_draggingStarted && (Math.abs(x - _initX) > _minDisplacement || Math.abs(y - _initY) > _minDisplacement)) {
					_draggingStarted = true;
					_map.setDragging(true);
					_map.getEvents().trigger(new Event("mapdragbegin", _map.getExtent()));
				}
				if (_draggingStarted) {
					if (_map.googleMapsViewVisible()) {
						// Step since the previous event, negated: a finger moving from x 100 to x
						// 110 passes -10.
						_map.getGoogleView().getGoogleMapObject().scrollViewBy((float) -(x - _formerX), (float) -(y - _formerY));
					} else {
						// The panel is instead offset by the total distance from touch-down,
						// because _displacePanel sets an absolute translation.
						_displacePanel(x - _initX, y - _initY);
					}
					_formerX = x;
					_formerY = y;
					_map.getEvents().trigger(new Event("mapdragging", _getMoveExtent(x, y)));
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (_draggingStarted) {
					_draggingStarted = false;
					if (!_map.googleMapsViewVisible()) {
						// Clears the temporary offset before the map itself moves.
						_displacePanel(0, 0);
					}
					// Runs for both views; with the Google view shown, the map centre is still
					// moved by the whole drag.
					_move(x, y);
					_map.setDragging(false);
					_map.getEvents().trigger(new Event("mapdragend", _map.getExtent()));
					return true;
				}
				break;
			}
			// Without a drag, the event is consumed only when the control's _consumeEvent says so,
			// which lets taps reach other listeners.
			return _draggingStarted || _consumeEvent;
		}
	};

	public DragPan(boolean active, ViewGroup container) {
		super(active);
		this.mParent = container;
		this._isToggle = true;
		this._isExcluder = true;
	}

	@Override
	public void activate() {
		super.activate();
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().addTouchListener(_handler, DragPan.class);
			if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().addTouchListener(_handler, DragPan.class);
		}
	}

	@Override
	public void deactivate() {
		if (_map != null && _map.getPanel() != null) {
			_map.getPanel().removeTouchListener(_handler);
			if (_map.getGoogleView() != null && _map.getGoogleView().getOverlayPanel() != null)
				_map.getGoogleView().getOverlayPanel().removeTouchListener(_handler);
		}
		super.deactivate();
	}

	public double getMinDisplacement() {
		return _minDisplacement;
	}

	public void setMinDisplacement(double minDisplacement) {
		this._minDisplacement = minDisplacement;
	}

	/**
	 * Shows the main panel moved by the given pixels while the finger drags it.
	 */
	private void _displacePanel(int dispX, int dispY) {
		OverlayPanel panel = _map.getPanel();
		Matrix matrix = new Matrix();
		matrix.postTranslate(dispX, dispY);
		panel.setUpdateMatrix(matrix);
		panel.setImageDisplacement(dispX, dispY);
		panel.invalidate();
	}

	/**
	 * The extent the map has once panned from the touch-down pixel to (x, y).
	 */
	private Extent _getMoveExtent(int x, int y) {
		// Map coordinates of the start pixel (indexes 0 and 1) and of the current pixel (indexes 2
		// and 3); null leaves the extent unchanged.
		double[] coords = _map.getCoordFromPixelArray(_initX, _initY, x, y, false);
		if (coords == null) return _map.getExtent();
		// Example: if the finger's map x grew by 50, the centre x goes from 1000 to 950, so the
		// content follows the finger.
		double centerX = _map.getCenter().getX() - (coords[2] - coords[0]);
		double centerY = _map.getCenter().getY() - (coords[3] - coords[1]);
		return _map.calculateExtent(centerX, centerY, _map.getProjection());
	}

	/**
	 * Pans the map by the map distance between the touch-down pixel and (x, y): the centre moves
	 * the opposite way, so the content follows the finger.
	 */
	private void _move(int x, int y) {
		double[] coords = _map.getCoordFromPixelArray(_initX, _initY, x, y, false);
		if (coords != null) {
			_map.moveTo(_map.getCenter().getX() - (coords[2] - coords[0]), _map.getCenter().getY() - (coords[3] - coords[1]));
		}
	}
}
