package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.Marker;

/**
 * Client side implementation class for a map tip graphic object.
 * <p>
 * A MapTip object is a simple bubble -like graphic component rendered on the map (below) given coordinates and size.
 * 
 */
public class MapTip extends RelativeLayout {
	/**
	 * Gesture status codes kept in status and lastStatus; getStatus and getLastStatus map them to
	 * names, and any other value reads as "NONE".
	 */
	static final int NONE = 0;
	static final int BEGINGESTURE = 1;
	static final int MOVINGGESTURE = 2;
	static final int ENDGESTURE = 3;
	static final int CHANGINGVIEW = 4;
	static final int CHANGEDVIEW = 5;
	/**
	 * Layout of this tip inside the map's main view; redraw rewrites its margins on every pass,
	 * and setMap sizes it to the whole map.
	 */
	private RelativeLayout.LayoutParams _layoutParams = null;
	private Coordinates _coords = null;
	private Map _map = null;
	private boolean _drawContent = true;
	private Integer _contentWidth = null;
	private Integer _contentHeight = null;
	private Integer _offsetTopPosition = null;
	private Integer _offsetBottomPosition = null;
	private Integer _offsetLeftPosition = null;
	private Integer _offsetRightPosition = null;
	private Integer _topPosition = null;
	private Integer _leftPosition = null;
	private boolean _outOfBounds = false;
	private boolean _drawOnTop = true;
	private boolean _closeOnClick = false;
	private boolean _closeOnMapClick=true;
	/**
	 * While true, processDraw measures the bubble instead of placing it; it is cleared only when
	 * two passes report a stable size.
	 */
	private boolean _calculatingDimension = false;
	private boolean _calculatingPosition = false;
	private Feature _feature = null;
	private View viewBubble = null;
	private View _contentView = null;
	private boolean _hidden = false;
	private boolean _forceVisibility = false;
	private boolean _changingView = false;
	private String _viewToChange = null;
	/**
	 * Set by "delayedchangeview" and cleared by "viewchanged"; while set, each draw releases this
	 * tip's overlay count instead of drawing.
	 */
	private boolean _removeFromMapOverlayedList = false;
	private ActionListener _actionListener = null;
	private boolean _exclusive = true;
	private boolean _adjustToGeometry = false;
	private boolean _evaluatePosition = false;
	/**
	 * Map center to move to so the bubble fits on screen; while non-null, redraw does not make the
	 * bubble visible.
	 */
	private Coordinates _centerTo = null;
	private int status = NONE;
	private int lastStatus = NONE;
	/**
	 * Extent of the gesture in progress; non-null from a drag or zoom begin until its end, and
	 * while set the bubble is kept invisible.
	 */
	private Extent moveExtent = null;
	private boolean keepInvisible = false;
	private Context _context;

	/**
	 * Constructor.
	 * 
	 * @param context
	 */
	public MapTip(Context context) {
		super(context);
		this._context = context;
		// Every constructor starts from wrap-content params at margin 0,0; setMap later replaces
		// width and height with the map size.
		setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param coordinates Anchor
	 */
	public MapTip(Context context, Coordinates coordinates) {
		super(context);
		this._context = context;
		this._coords = coordinates;
		setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}
	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param coordinates Anchor
	 * @param top Offset value from the bubble top border to the anchor.
	 * @param left Offset value from the bubble left border to the anchor.
	 * @param bottom Offset value from the bubble bottom border to the anchor.
	 * @param right Offset value from the bubble right border to the anchor.
	 */
	public MapTip(Context context, Coordinates coordinates, int top, int left,
			int bottom, int right) {
		super(context);
		this._context = context;
		this._coords = coordinates;
		this._offsetTopPosition = top;
		this._offsetBottomPosition = bottom;
		this._offsetLeftPosition = left;
		this._offsetRightPosition = right;
		setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}
	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param top Offset value from the bubble top border to the anchor.
	 * @param left Offset value from the bubble left border to the anchor.
	 * @param bottom Offset value from the bubble bottom border to the anchor.
	 * @param right Offset value from the bubble right border to the anchor.
	 */
	public MapTip(Context context, int top,
			int left, int bottom, int right) {
		super(context);
		this._context = context;
		this._offsetTopPosition = top;
		this._offsetBottomPosition = bottom;
		this._offsetLeftPosition = left;
		this._offsetRightPosition = right;
		setLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0);
	}

	/*
	 * This method forces a view refresh.
	 */
	private void refreshView() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				invalidate();
			}
		});
	}

	/*
	 * Re-initialize the view dimensions.
	 */
	private void resetDimensions() {
		_calculatingDimension = true;
		_calculatingPosition = true;
		if(_drawOnTop){
			_evaluatePosition = true;
		}
	}

	/**
	 * Destroy this object and clean up memory and dependencies.
	 */
	public void destroy() {
		// Listener removal is skipped while the whole map is being torn down.
		if(!_map.isDestroyingMap()){
			if (_actionListener != null && _map.getEvents() != null) {
				_map.getEvents().unregister(_actionListener);
			}
		}
		// Posted so detaching views runs on the UI thread after any pending draw; _map is still
		// read inside, so it is cleared last.
		post(new Runnable() {
			public void run() {
				try {
					// views are only detached while the map itself is not being destroyed
					if (!_map.isDestroyingMap()) {
						// Counters were raised on show and lowered on hide, so they are lowered
						// here only if the tip is still shown.
						if (!_hidden) {
							_map.removeOverlayedElement();
							if (_feature != null && _feature.getLayer() != null) {
								_feature.getLayer().removeShowingMapTip();
							}
							_map.removeMapTipVisible(MapTip.this);
						}
						if (viewBubble != null && _contentView != null) {
							((FrameLayout) viewBubble)
							.removeView(_contentView);
							_contentView = null;
						}
						if (_map != null && viewBubble != null) {
							_map.getMainView().removeView(
									viewBubble);
							viewBubble = null;
						}
						_map.getMainView().removeView(MapTip.this);
					}
					// Fields are cleared even while the map is being destroyed, so no call after
					// destroy may use this tip.
					_context=null;
					_layoutParams = null;
					_coords = null;
					_map = null;
					_contentWidth = null;
					_contentHeight = null;
					_offsetTopPosition = null;
					_offsetBottomPosition = null;
					_offsetLeftPosition = null;
					_offsetRightPosition = null;
					_topPosition = null;
					_leftPosition = null;
					_feature = null;
					viewBubble = null;
					_contentView = null;
					_viewToChange = null;
					_centerTo = null;
					moveExtent = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Position and visibility are settled before the children draw, so every frame can
		// reposition the bubble.
		processDraw(true);
		super.dispatchDraw(canvas);
	}

	/**
	 * Returns the anchor (a coordinates object containing location).
	 * 
	 * @return Coordinates
	 */
	public Coordinates getAnchor(){
		return _coords;
	}
	/**
	 * Returns true if user onclick listener call close maptip.
	 * 
	 * @return boolean 
	 */
	public boolean getCloseOnMapClick() {
		return _closeOnMapClick;
	}
	/**
	 * Get the view placed in the content area (the internal part of the bubble).
	 * 
	 * @return View.
	 */
	public View getContent() {
		return _contentView;
	}

	/**
	 * Returns true if the tip will draw the content view; set false 
	 * to show only the bubble-like background view in absence off content view 
	 * (a default bubble is used if no content view has been set).
	 * 
	 * @return boolean
	 */
	public boolean getDrawContent(){
		return _drawContent;
	}

	/**
	 * Returns the associated feature object.
	 * 
	 * @return Feature.
	 */
	public Feature getFeature() {
		return _feature;
	}
	/**
	 * Returns last status of works with Map Gesture.
	 * 
	 * @return String
	 */
	public String getLastStatus() {
		switch (lastStatus) {
		case BEGINGESTURE:
			return "BEGINGESTURE";
		case CHANGINGVIEW:
			return "CHANGINGVIEW";
		case MOVINGGESTURE:
			return "MOVINGGESTURE";
		case CHANGEDVIEW:
			return "CHANGEDVIEW";
		case ENDGESTURE:
			return "ENDGESTURE";
		case NONE:
			return "NONE";
		default:
			return "NONE";
		}
	}
	/**
	 * Returns Layout Parameters of view (if necessary).
	 * 
	 * @return RelativeLayout.LayoutParams
	 */
	public LayoutParams getMapTipLayoutParams() {
		return _layoutParams;
	}
	/**
	 * Returns status of works with Map Gesture.
	 * 
	 * @return String
	 */
	public String getStatus() {
		switch (status) {
		case BEGINGESTURE:
			return "BEGINGESTURE";
		case CHANGINGVIEW:
			return "CHANGINGVIEW";
		case MOVINGGESTURE:
			return "MOVINGGESTURE";
		case CHANGEDVIEW:
			return "CHANGEDVIEW";
		case ENDGESTURE:
			return "ENDGESTURE";
		case NONE:
			return "NONE";
		default:
			return "NONE";
		}
	}
	/**
	 * Returns true if view is visible. This method does not work with movement.
	 * @return boolean.
	 */
	public boolean getViewVisibility() {
		// Throws if called before setMap has created the bubble or after destroy.
		return viewBubble.getVisibility() == View.VISIBLE;
	}
	/**
	 * Hides this MapTip bubble-like background view and removes it from the map's visible tips.
	 */
	public void hide() {
		if(viewBubble!=null){
			// Marks the tip hidden at most once: if it was already hidden this stays true,
			// otherwise it sets _hidden and yields false, so overlay and visible-tip counters are
			// only decremented once per show.
			final boolean alreadyHidden = _hidden ? true : !(_hidden = true);

			post(new Runnable() {
				public void run() {
					if (!alreadyHidden) {
						if (viewBubble != null) {
							viewBubble.setVisibility(INVISIBLE);
						}
						if (_map != null) {
							_map.removeOverlayedElement();
							if (_feature != null && _feature.getLayer() != null) {
								_feature.getLayer()
								.removeShowingMapTip();
							}
							_map.removeMapTipVisible(MapTip.this);
						}
					}	
					keepInvisible = false;
				}
			});
		}
	}


	/**
	 * Return true if exclusive 
	 * (show maptip, but no one ever not show this maptip; otherwise closed maptip shared another open otherwise)
	 * 
	 * @return boolean
	 */
	public boolean isExclusive(){
		return _exclusive;
	}
	/**
	 * Returns True if this MapTip bubble-like background view is (in any part) placed on the view range
	 * 
	 * @return true if map tip is in view range, false otherwise.
	 */
	public boolean isInViewRange() {
		// check for out of viewer
		int top = getTop();
		int bottom = getBottom();
		int left = getLeft();
		int right = getRight();
		int containerHeight = _map.getActualHeight();
		int containerWidth = _map.getActualWidth();
		boolean isInViewRange = false;
		if((top>=0 && top<containerHeight) && ((left>=0 && left<containerWidth)||
				(right>=0 && right<containerWidth))){
			isInViewRange = true;
		}
		if(bottom>0 && bottom <=containerHeight){
				if((left>=0 && left<containerWidth)||
				(right>=0 && right<containerWidth)){
					isInViewRange = true;
				}
		}
		return isInViewRange;
	}
	/**
	 * Returns true if the tip is not hidden.
	 * @return boolean
	 */
	public boolean isVisible() {
		return !_hidden;
	}
	/**
	 * Measures the view, forcing the size of the tip layout parameters when they exceed the given specs.
	 * 
	 *  @param widthMeasureSpec horizontal space requirements imposed by the parent.
	 *  @param heightMeasureSpec vertical space requirements imposed by the parent.
	 */
	@Override 
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = heightMeasureSpec;
		int measuredWidth = widthMeasureSpec;
		if(_layoutParams != null){
			// Layout params only replace the spec when they are larger; at the map size set in
			// setMap this lets the tip cover the map even if the parent offers less.
			if(_layoutParams.width > width){
				measuredWidth = MeasureSpec.makeMeasureSpec(_layoutParams.width,MeasureSpec.EXACTLY);
			}
			if(_layoutParams.height > height){
				measuredHeight = MeasureSpec.makeMeasureSpec(_layoutParams.height,MeasureSpec.EXACTLY);
			}
		}
		super.onMeasure(measuredWidth, measuredHeight);
	}
	/**
	 * Runs each frame. With content drawn and in bounds it either releases the overlay count
	 * during a view change, or measures the bubble, or shows it once if forced. With content off
	 * it pans the map to _centerTo over two frames: move first, finish next.
	 */
	protected void processDraw(boolean hideMapTip) {
		if (getDrawContent() && !_outOfBounds) {
			if (_removeFromMapOverlayedList) {
				// No overlay left to release, so the view change is resumed right away.
				if(_map.getOverlayedElements()<=0){
					if (_viewToChange != null && _map.getEvents() != null) {
						_map.getEvents().trigger(
							new Event("continueviewchange", _viewToChange));
					}
					return;
				}
				_map.removeOverlayedElement();
				// Other overlays still hold the change; the last one to release resumes it.
				if(_map.getOverlayedElements()!=0){
					return;
				}
				if(!hideMapTip){
					if (_viewToChange != null && _map.getEvents() != null) {
						_map.getEvents().trigger(
							new Event("continueviewchange", _viewToChange));
					}
					return;
				}
			} else {
				if (viewBubble == null) {
					return;
				}
				if (_calculatingDimension) {
					// Sizes from the previous pass, compared below to detect a stable size.
					Integer previousWidth = _contentWidth;
					Integer previousHeight = _contentHeight;
	
					// get overall size (content and anchor)
					_contentWidth = viewBubble.getWidth();
					_contentHeight = viewBubble.getHeight();
					// Local shadow of the field: margins come from this tip when drawn on top,
					// else from the bubble.
					LayoutParams _layoutParams = (RelativeLayout.LayoutParams) ( (_drawOnTop) ?
							getLayoutParams() : viewBubble.getLayoutParams());
					int topMargin = _layoutParams.topMargin;
					int leftMargin = _layoutParams.leftMargin;
	
					// Measures again while the size is zero or still unknown, while both sides
					// changed, or while the position last moved; one stable pass is needed before
					// drawing.
					if ((_contentWidth == 0 && _contentHeight == 0)
							|| previousWidth == null
							|| previousHeight == null
							|| (_contentWidth.intValue() != previousWidth.intValue()
									&& _contentHeight.intValue() != previousHeight.intValue())
							|| _calculatingPosition) {
						// reset layout and adjust size
						redraw();
						refreshView();
						// Position is stable once the margins equal the values redraw last stored.
						_calculatingPosition = ((_topPosition != null && _leftPosition != null
								&& (topMargin == _topPosition)
								&& (leftMargin == _leftPosition)) ? false : true);
					} else {
						// reset dimension calculation
						if (_calculatingDimension) {
							_calculatingDimension = false;
							redraw();
						}
					}
					return;
				}
				// tips of an ignored layer only get a refresh
				if (!(getFeature() != null && getFeature() != null
						&& getFeature().getLayer() != null
						&& getFeature().getLayer().isIgnored())) {
					if (getFeature() != null && getFeature() != null
							&& getFeature().getLayer() != null
							&& !getFeature().getLayer().isIgnored()) {
						if (_forceVisibility == true) {
							if(!_hidden){
								if(moveExtent==null && !keepInvisible){
									viewBubble.setVisibility(View.VISIBLE);
								}
							}
							_forceVisibility = false;
						}
					}
					return;
				}
			}
		} else {
			if (getDrawContent()) {
				return;
			}
			if (_centerTo == null) {
				return;
			}
			// First pass pans and asks for a new frame; the next frame, with _forceVisibility set,
			// redraws at the new center and turns content back on.
			if (_forceVisibility == false) {
				_map.moveTo(_centerTo);
				_forceVisibility = true;
				this.refreshView();
				if (_map.getEvents() == null) {
					return;
				}
				_map.getEvents().trigger(
					new Event("movedfrommaptip"));
				return;
			} else {
				redraw();
				_centerTo = null;
				setDrawContent(true);
				_changingView = false;
				_forceVisibility = true;

			}
		}

		this.refreshView();
	}

	/**
	 * Redraw graphic.
	 */
	public void redraw() {
		// Without anchor, map or bubble, or while hidden, the bubble is only hidden.
		if (_coords == null || _map == null || _hidden == true || viewBubble == null) {
			if (viewBubble != null) {
				viewBubble.setVisibility(View.INVISIBLE);
			}
			return;
		}
		// get pixel from coordinates (size comprehensively and size by anchor)
		Pixel px=null;
		if (_calculatingDimension) {
			// While the size is unknown or zero the bubble is laid out at the origin so it can be
			// measured without being placed off screen.
			if ((_contentHeight == null && _contentWidth == null)
					|| (_contentHeight != null && _contentWidth != null
							&& (_contentHeight == 0 || _contentWidth == 0))) {
				px = new Pixel(0, 0);
			} else {
				px = _map.getPixelFromCoord(_coords);
			}
		} else {
			px = _map.getPixelFromCoord(_coords);
		}

		// Recalculate widget bounds to fit overall content
		int yOffsetValue = ((RelativeLayout.LayoutParams) _map
				.getPanel().getLayoutParams()).topMargin;
		int xOffsetValue = ((RelativeLayout.LayoutParams) _map
				.getPanel().getLayoutParams()).leftMargin;
		int mapWidth = _map.getWidth();
		int mapHeight = _map.getHeight();
		if (_drawOnTop) {
			// Upper left
			_layoutParams.topMargin = px.getY() + yOffsetValue;
			if (_offsetTopPosition != null) {
				_layoutParams.topMargin += _offsetTopPosition;
			}
			if (_contentHeight != null) {
				_layoutParams.topMargin -= _contentHeight;
			}
			_layoutParams.leftMargin = px.getX() + xOffsetValue;
			if (_offsetLeftPosition != null) {
				_layoutParams.leftMargin += _offsetLeftPosition;
			}
			if (_contentWidth != null) {
				_layoutParams.leftMargin -= _contentWidth / 2;
			}
			int x = _layoutParams.leftMargin+ _layoutParams.width;
			int y = _layoutParams.topMargin
					+ _layoutParams.height;
			// When the box runs past the map edge, the opposite margin is set to its far edge.
			if (x > mapWidth) {
				_layoutParams.rightMargin = _layoutParams.leftMargin
						+ _layoutParams.width;
			} else {
				_layoutParams.rightMargin = 0;
			}
			if (y > mapHeight+ yOffsetValue) {
				_layoutParams.bottomMargin = _layoutParams.topMargin
						+ _layoutParams.height;
			} else {
				_layoutParams.bottomMargin = 0;
			}
			// if point feature then consider center on markerGravityPoint, if is an image
			Feature feature = getFeature();
			if (feature != null && _adjustToGeometry && feature.getGeometry().getType().compareTo("Point") == 0) {
				Marker marker = feature.getCurrentMarker();
				if (marker != null && marker.getGraphic() != null) {
					Pixel gravityPoint = marker.getGravityPoint();
					// Raises a point marker's tip by the marker gravity point so it sits on the
					// image rather than at the point.
					_layoutParams.topMargin -= (gravityPoint!=null)? gravityPoint.getY():0;	
				}
			}
			_topPosition = _layoutParams.topMargin;
			_leftPosition = _layoutParams.leftMargin;

			// draw the layout
			setLayoutParams(_layoutParams);

			if (viewBubble == null) {
				return;
			}

			if (!_calculatingDimension) {
				if (!getDrawContent()) {
					return;
				}
				if (_evaluatePosition) {
					// Shift needed to bring the bubble fully inside the map. Example: left -30
					// gives differenceX 30; the map center is moved by that much and the bubble
					// reappears after the pan.
					int differenceY=0, differenceX=0;
					if(_layoutParams.topMargin<yOffsetValue){
						differenceY = -(_layoutParams.topMargin-yOffsetValue);
					}else if(_layoutParams.topMargin+_contentHeight>	(_map.getHeight()+yOffsetValue)){
						differenceY = _map.getHeight()+yOffsetValue- (_layoutParams.topMargin+_contentHeight);
					}
					if(_layoutParams.leftMargin<0){
						differenceX= -_layoutParams.leftMargin;
					}else if(_layoutParams.leftMargin+_contentWidth>mapWidth){
						differenceX= mapWidth-(_layoutParams.leftMargin+_contentWidth);
					}
					_evaluatePosition=false;		
					if(differenceX!=0 || differenceY!=0){
						Pixel centerPixel= _map.getPixelFromCoord(_map.getCenter());
						Coordinates coord = _map.getCoordFromPixel(new Pixel(centerPixel.getX()-differenceX, centerPixel.getY()-differenceY),false);
						setDrawContent(false);
						_changingView=true;
						viewBubble.setVisibility(INVISIBLE);
						_centerTo=coord;
						_forceVisibility=false;
						refreshView();
					}
				}
				if (_centerTo != null) {
					return;
				}
				if (getFeature() != null
						&& getFeature() != null
						&& getFeature().getLayer() != null
						&& getFeature().getLayer().isIgnored()) {
					_forceVisibility = true;
					refreshView();
					return;
				}
				if(_hidden){
					return;
				}
				viewBubble.setVisibility(View.VISIBLE);
			}
		} else {
			// The anchored bubble is drawn only while its anchor is inside the view extent;
			// otherwise drawing stops until it is back in bounds.
			if (!_map.getViewExtent().contains(_coords) || px==null) {
				if (_outOfBounds == false) {
					_outOfBounds = true;
				}
				return;
			} else {
				_outOfBounds = false;
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewBubble
			.getLayoutParams();
			if (layoutParams == null) {
				layoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			layoutParams.leftMargin = px.getX();
			layoutParams.topMargin = px.getY() + yOffsetValue;
			String drawableName = "MIDDLE";
			if (_contentWidth != null) {
				// Picks the pointer side: centered when half the width fits on both sides, else
				// aligned left or right of the anchor.
				if (layoutParams.leftMargin > (_contentWidth / 2 + xOffsetValue)
						&& layoutParams.leftMargin < (mapWidth - _contentWidth / 2)) {
					layoutParams.leftMargin -= _contentWidth / 2;
					drawableName = "MIDDLE";
				} else if (layoutParams.leftMargin <= (xOffsetValue + _contentWidth / 2)) {
					if (_offsetLeftPosition != null) {
						layoutParams.leftMargin += _offsetLeftPosition;
					}
					drawableName = "LEFT";
				} else if (layoutParams.leftMargin >= (mapWidth - _contentWidth / 2)) {
					layoutParams.leftMargin -= _contentWidth;
					if (_offsetRightPosition != null) {
						layoutParams.leftMargin += _offsetRightPosition;
					}
					drawableName = "RIGHT";
				}
			}
			if (_contentHeight != null) {
				layoutParams.topMargin -= _contentHeight;
			}
			if (_offsetTopPosition != null) {
				layoutParams.topMargin += _offsetTopPosition;
			}
			// No room above, so the bubble flips below the anchor and takes the down-pointing
			// backgrounds.
			if (layoutParams.topMargin < yOffsetValue) {
				layoutParams.topMargin = px.getY() + yOffsetValue;
				if (_offsetBottomPosition != null) {
					layoutParams.topMargin += _offsetBottomPosition;
				}
				if (_contentView != null) {
					if (drawableName.compareTo("MIDDLE") == 0) {
						_contentView.setBackgroundResource(_map
								.getContext()
								.getResources()
								.getIdentifier(
										"bub_dc",
										"drawable",
										_map.getContext()
										.getPackageName()));
					} else if (drawableName.compareTo("LEFT") == 0) {
						_contentView.setBackgroundResource(_map
								.getContext()
								.getResources()
								.getIdentifier(
										"bub_dl",
										"drawable",
										_map.getContext()
										.getPackageName()));
					} else {
						_contentView.setBackgroundResource(_map
								.getContext()
								.getResources()
								.getIdentifier(
										"bub_dr",
										"drawable",
										_map.getContext()
										.getPackageName()));
					}
				}
			} else {
				if (_contentView != null) {
					if (drawableName.compareTo("MIDDLE") == 0) {
						_contentView.setBackgroundResource(_map
								.getContext()
								.getResources()
								.getIdentifier(
										"bub_uc",
										"drawable",
										_map.getContext()
										.getPackageName()));
					} else if (drawableName.compareTo("LEFT") == 0) {
						_contentView.setBackgroundResource(_map
								.getContext()
								.getResources()
								.getIdentifier(
										"bub_ul",
										"drawable",
										_map.getContext()
										.getPackageName()));
					} else {
						_contentView.setBackgroundResource(_map
								.getContext()
								.getResources()
								.getIdentifier(
										"bub_ur",
										"drawable",
										_map.getContext()
										.getPackageName()));
					}
				}
			}
			_topPosition = layoutParams.topMargin;
			_leftPosition = layoutParams.leftMargin;
			// During a gesture the bubble is not moved, only hidden, until the gesture ends.
			if (moveExtent == null){
				viewBubble.setLayoutParams(layoutParams);
			}else {
				viewBubble.setVisibility(INVISIBLE);
			}

			if (viewBubble == null) {
				return;
			}

			if (!_calculatingDimension) {
				if (!getDrawContent()) {
					return;
				}

				if (getFeature() != null
						&& getFeature() != null
						&& getFeature().getLayer() != null
						&& getFeature().getLayer().isIgnored()) {
					_forceVisibility = true;
					refreshView();
					return;
				}
				if(_hidden){
					return;
				}
				viewBubble.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Reload and refresh the MapTip.
	 */
	public void refresh() {
		((Activity) getContext()).runOnUiThread(new Runnable() {
			public void run() {
				redraw();
			}
		});
	}

	/**
	 * Resize the content component.
	 */
	public void resizeContent() {
		// A visible tip is hidden on the UI thread before measuring again so its size can be read
		// without flicker.
		if (this.isVisible()) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					if (viewBubble != null) {
						viewBubble.setVisibility(INVISIBLE);
					}
					resetDimensions();
					invalidate();
				}
			});
		} else {
			resetDimensions();
		}
	}

	/**
	 * Set true to adjust to geometry for maptip
	 * 
	 * @param Boolean adjustToGeometry
	 */
	public void setAdjustToGeometry(Boolean adjustToGeometry) {
		if (adjustToGeometry != null) {
			_adjustToGeometry = adjustToGeometry;
		}
	}

	/**
	 * Set the anchor of the tip and redraw it when it is on a map.
	 * 
	 * @param coordinates Anchor
	 */
	public void setCoordinates(Coordinates coordinates) {
		_coords = coordinates;
		if (_map != null) {
			refresh();
		}
	}

	/**
	 * Set the anchor of the tip and redraw it when it is on a map.
	 * 
	 * @param x Anchor x
	 * @param y Anchor y
	 * @param projection Projection of x and y
	 */
	public void setCoordinates(double x, double y, String projection) {
		setCoordinates(new Coordinates(x, y, projection));
	}

	/**
	 * Set true to hide the tip when its bubble is clicked.
	 * 
	 * @param closeOnClick
	 */
	public void setCloseOnClick(Boolean closeOnClick) {
		if (closeOnClick != null) {
			_closeOnClick = closeOnClick;
		}
	}
	/**
	 * Set boolean value todetermine if you close or not MapTip.
	 * @param boolean closeOnMapClick
	 */
	public void setCloseOnMapClick(Boolean closeOnMapClick) {
		if(closeOnMapClick!=null)
			_closeOnMapClick = closeOnMapClick;
	}
	/**
	 * Set the view placed in the content area (the internal part of the bubble).
	 * 
	 * @param view A bubble-contained view.
	 */
	public void setContent(View view) {
		_contentView = view;
	}
	/**
	 * Set true if tip will draw the content view; set false 
	 * to show only the bubble-like background view in absence off content view 
	 * (a default bubble is used if no content view has been set).
	 * 
	 * @param drawContent boolean true or false
	 */
	public void setDrawContent(boolean drawContent) {
		_drawContent = drawContent;
	}

	/**
	 * Set true to always have bubble on top, otherwise the bubble's graphic is a spite of bubble's content anchored to the coordinates
	 * 
	 * @param Boolean drawOnTop
	 */
	public void setDrawOnTop(Boolean drawOnTop) {
		if (drawOnTop != null) {
			_drawOnTop = drawOnTop;
		}
	}
	/**
	 * Set true for exclusive maptip 
	 * (show maptip, but no one ever not show this maptip; otherwise closed maptip shared another open otherwise)
	 * @param exclusive boolean
	 */
	public void setExclusive(Boolean exclusive) {
		if (exclusive != null) {
			_exclusive = exclusive;
		}
	}
	/**
	 * Set the associated feature object; set null to detach the object. 
	 * 
	 * @param feature Feature.
	 */
	public void setFeature(Feature feature) {
		_feature = feature;
	}

	/**
	 * Set Layout Parameters of view (if necessary).
	 * 
	 * @param int width -> Specifies how big the view wants to be.
	 * @param int height -> Specifies how big the view wants to be.
	 */
	public void setLayoutParams(int width, int height) {
		_layoutParams = new RelativeLayout.LayoutParams(
				width, height);
	}
	/**
	 * Set Layout Parameters of view (if necessary).
	 * 
	 * @param int width -> Specifies how big the view wants to be.
	 * @param int height -> Specifies how big the view wants to be.
	 * @param int leftMargin -> Specifies the extra space on the left side of this view.
	 * @param int topMargin -> Specifies the extra space on the top side of this view.
	 */
	public void setLayoutParams(int width, int height, int leftMargin,int topMargin) {
		setLayoutParams(width,height);
		setLayoutPosition(leftMargin,topMargin);
	}
	/**
	 * Set the margin for layout Params.
	 * 
	 * @param int leftMargin -> Specifies the extra space on the left side of this view.
	 * @param int topMargin -> Specifies the extra space on the top side of this view.
	 */
	public void setLayoutPosition(int leftMargin,int topMargin) {
		if (_layoutParams!=null){
			_layoutParams.leftMargin = leftMargin;
			_layoutParams.topMargin = topMargin;
		}
	}

	/**
	 * Set the parent object (map) and related event listener.
	 * 
	 * @param map Map.
	 */
	public void setMap(final Map map) {
		// Registers listeners and builds the bubble. The bubble and counters are created only on
		// the first call; an exclusive tip asks others to close first.
		_map = map;
		if(_exclusive){
			if ( _map.getEvents() != null) {
				_map.getEvents().trigger(new Event("forceclosemaptip"));
			}
		}
		_actionListener = new ActionListener() {
			public boolean actionPerformed(Event e) {
				// Check for extent change
				
				if((e.getType().compareTo("zoomchanged")==0 || e.getType().compareTo("extentchanged")==0)){

					// During a view change or while hidden, extent changes are ignored; the
					// change-view path redraws on its own.
					if(_changingView || _hidden){
						return false;
					}
					redraw();
					return false;
				}


				if(e.getType().compareTo("mapdragbegin")==0 || e.getType().compareTo("mapdragging")==0|| e.getType().compareTo("beginzooming")==0 || e.getType().compareTo("mapgesturebegin")==0 || e.getType().compareTo("mapgesturedragging")==0  || e.getType().compareTo("mapgesturezooming")==0){
					// Any begin or move event hides the bubble once and records the gesture
					// extent.
					moveExtent = (Extent)e.getObject();
					// check off bounds
					if (getDrawContent() == true && _outOfBounds == false && !_hidden) {
						setDrawContent(false);
						if (viewBubble != null) {
							viewBubble.setVisibility(INVISIBLE);
							refreshView();
						}
					}
					lastStatus = status;
					if(e.getType().compareTo("mapdragging")==0 || e.getType().compareTo("mapgesturedragging")==0 || e.getType().compareTo("mapgesturezooming")==0 ){
						status=MOVINGGESTURE;
					}else{
						status=BEGINGESTURE;
					}
					return false;
				}
				
				if(e.getType().compareTo("mapdragend")==0 || e.getType().compareTo("endzooming")==0  || e.getType().compareTo("mapgestureend")==0 ){
					moveExtent = null;
					// check off bounds
					if (_outOfBounds == false && !_hidden) {
						setDrawContent(true);
						if (viewBubble != null) {
							// Ignored layers and zoom ends draw through the forced-visibility
							// path; drag ends show the bubble at once.
							if((getFeature() != null && getFeature().getLayer() != null && getFeature().getLayer().isIgnored())
									||(e.getType().compareTo("mapdragend")!=0 && e.getType().compareTo("mapgestureend")!=0)){
								_forceVisibility = true;
								refreshView();
							}else{	
								if(!_hidden){
									viewBubble.setVisibility(VISIBLE);
								}
							}
						}
					}	
					lastStatus = status;
					status=ENDGESTURE;
					return false;
				}
				if(e.getType().compareTo("delayedchangeview")==0){
					if(!_hidden){
						// Hides the bubble and keeps the overlay count until "viewchanged"; a tip
						// out of range releases its count right away because it will not draw.
						viewBubble.setVisibility(INVISIBLE);
						_removeFromMapOverlayedList = true;
						_viewToChange = (String)e.getObject();
						_changingView = true;
						if(!isInViewRange()){
							processDraw(false);
						}else{
							refreshView();
						}
					}
					lastStatus = status;
					status=CHANGINGVIEW;
					return false;
				}
				
				if (e.getType().compareTo("viewchanged") == 0 ) {
					if (!_hidden && _removeFromMapOverlayedList) {
						_removeFromMapOverlayedList = false;
						// Takes back the overlay count given up for the view change.
						_map.addOverlayedElement();
						if(_map.getEvents()!=null ){
							_map.getEvents().trigger(
								new Event("addoverlayedelement"));
						}
						_viewToChange = null;
						redraw();
						_changingView = false;
					}	
					lastStatus = status;
					status=CHANGEDVIEW;
					return false;
				}
				if (e.getType().compareTo("resize") == 0) {
					_layoutParams.width= _map.getWidth();
					_layoutParams.height= _map.getHeight();

					setLayoutParams(_layoutParams);
					if(!_hidden){
						// Hide then show reinserts the tip at the new map size and recounts it.
						hide();
						show();
					}
					return false;
				}
				if(e.getType().compareTo("doubletapzooming") == 0){
					// Set on double-tap zoom so processDraw leaves the bubble hidden until hide or
					// show clears it.
					keepInvisible  = true;
				}
				return false;
			}
		};
		if (_map.getEvents() != null) {
			_map.getEvents().register(_actionListener,
					"zoomchanged");
			_map.getEvents().register(_actionListener,
					"extentchanged");
			_map.getEvents().register(_actionListener, "mapdragbegin");
			_map.getEvents().register(_actionListener, "mapdragging");
			_map.getEvents().register(_actionListener, "mapdragend");
			_map.getEvents().register(_actionListener, "viewchanged");
			_map.getEvents().register(_actionListener,
			"delayedchangeview");
			_map.getEvents().register(_actionListener, "beginzooming");
			_map.getEvents().register(_actionListener, "endzooming");
			_map.getEvents().register(_actionListener, "mapgesturebegin");
			_map.getEvents().register(_actionListener, "mapgesturedragging");
			_map.getEvents().register(_actionListener, "mapgesturezooming");
			_map.getEvents().register(_actionListener, "mapgestureend");
			_map.getEvents().register(_actionListener, "resize");
			_map.getEvents().register(_actionListener, "doubletapzooming");

		}

		if (viewBubble == null) {
			viewBubble = new FrameLayout(_context);
			viewBubble.setLayoutParams(new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			if (_contentView != null) {
				RelativeLayout.LayoutParams _contentViewLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				_contentView
				.setBackgroundResource(map
						.getContext()
						.getResources()
						.getIdentifier("bub_uc", "drawable",
								map.getContext().getPackageName()));
				// detach the content from a previous parent
				if (_contentView.getParent() != null) {
					((ViewGroup) _contentView.getParent())
					.removeView(_contentView);
				}
				if (_map.getEvents() != null) {
					_map.getEvents().trigger(new Event("onbeforeshowmaptip", getFeature()));
				}
				((FrameLayout) viewBubble).addView(_contentView,
						_contentViewLayoutParams);
			}

			if (_closeOnClick) {
				// close on click
				viewBubble.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						hide();
					}
				});
			} else {
				//consume onClick
				viewBubble.setOnTouchListener(new OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
			}
			// The tip covers the whole map; the bubble inside is placed by margins.
			_layoutParams.topMargin = 0;
			_layoutParams.leftMargin = 0;
			_layoutParams.width= _map.getWidth();
			_layoutParams.height= _map.getHeight();
			addView(viewBubble);
			_map.getMainView().addView(this,_layoutParams);

			// draw bubble
			viewBubble.setVisibility(INVISIBLE);
			// Starts the measure-then-place cycle in processDraw, with the bubble hidden until it
			// is placed.
			_calculatingDimension = true;
			_calculatingPosition = true;
			if(_drawOnTop){
				_evaluatePosition=true;
			}

			_map.addOverlayedElement();
			if (_feature != null && _feature.getLayer() != null) {
				_feature.getLayer().addShowingMapTip();
			}
			_map.addMapTipVisible(this);

			if (_map.getEvents() != null) {
				_map.getEvents().trigger(new Event("addoverlayedelement"));
			}
		}
	}
	/**
	 * Set the offset values in tip for position (draw on top).
	 * 
	 * @param Integer top
	 * @param Integer left
	 * @param Integer bottom
	 * @param Integer right
	 */
	public void setOffsetValues(Integer top, Integer left, Integer bottom, Integer right) {
		_offsetTopPosition = top;
		_offsetBottomPosition = bottom;
		_offsetLeftPosition = left;
		_offsetRightPosition = right;
	}

	/**
	 * Displays this MapTip bubble-like background view on the map at its associated coordinates if its layout parameters and geometry are valid.
	 */
	public void show(){
		if(viewBubble!=null){
			post(new Runnable() {
				public void run() {
					if(_hidden){
						if(_exclusive && _map.getEvents()!=null){
							_map.getEvents().trigger(new Event("forceclosemaptip"));
						}
						if ( _map.getEvents() != null) {
							_map.getEvents().trigger(new Event("onbeforeshowmaptip", getFeature()));
						}
						if(_drawOnTop){
							_evaluatePosition = true;
						}
						_hidden=false;
						// Requires a content view; show throws without one.
						ViewGroup p = (ViewGroup)_contentView.getParent();
						if(p!=null){
							// move the content back into the bubble if it is attached elsewhere
							if (viewBubble != p){
								((ViewGroup)_contentView.getParent()).removeView(_contentView);
								((FrameLayout)viewBubble).addView(_contentView);
							}
						}

						redraw();
						// A pending pan keeps the bubble hidden until it completes.
						if (_centerTo == null) {
							viewBubble.setVisibility(VISIBLE);
						}
						if (_map != null) {
							_map.addOverlayedElement();
							if (_feature != null && _feature.getLayer() != null) {
								_feature.getLayer().addShowingMapTip();
							}
							_map.addMapTipVisible(MapTip.this);
							if ( _map.getEvents() != null) {
								_map.getEvents().trigger(
									new Event("addoverlayedelement"));
							}
						}
					}
					keepInvisible = false;
				}
			});
		}
	}
}
