package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.geometry.Rectangle;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * This class groups map features (points, lines, polygons...) to be represented on a map.
 * 
 */

public class Feature implements View.OnTouchListener {
	
	/**
	 * Defines constants to control where the map tip should be anchored.
	 * 
	 */
	public enum MaptipPositioning {
		ONTOUCH,
		CENTER
	}
	
	/**
	 * Groups the possible priorities for attending the touch events of the map panels.
	 * A feature with a low priority is registered at the start of the panel touch listeners.
	 * 
	 */
	public enum TouchPriority {
		HIGH, LOW, NONE
	}

	protected String _id;
	protected Geometry _geometry;
	protected Vector _layer;
	protected Marker _iconMarker = null;
	protected Marker _selectedIconMarker = null;
	protected boolean _selected = false;
	protected boolean _selectable = true;
	protected NameValueList _attributes = new NameValueList();

	protected ArrayList<Paint> _styleList = new ArrayList<Paint>();
	protected int _selectedStyle = -1;
	protected int _selectedStyleWhenSelected = -1;
	protected Paint _defaultStyle = new Paint();

	protected Extent _bounds = null;
	protected boolean _visibility = true;
	protected boolean _navigable = true;
	protected boolean _touchable = false;

	protected View _mapTipContent = null;
	protected MapTip _mapTip = null;
	protected Integer[] _mapTipOffset = null;
	protected Boolean[] _mapTipOptions = null;
	protected boolean _pointerMoved = false;
	protected boolean consumeTouchEvent = true;
	protected boolean singleTapped = false;

	protected int _touchingTolerance = 0;

	protected boolean centerMaptipOnMiddlePoint = false;

	protected Pixel _touchedPoint = null;
	protected Integer _touchedPixelX = null;
	protected Integer _touchedPixelY = null;

	protected boolean _projectTouchedPointToGeometry = false;

	protected boolean _useMarkerTouchingTolerace = false;

	protected TouchPriority _touchPriority = null;

	protected String _label = null;
	protected boolean _showLabel = false;
	protected Paint _labelDefaultStyle = new Paint();
	protected Paint _labelStyle = null;
	protected Paint _labelSelectedStyle = null;
	protected Coordinates _labelPosition = null;
	protected Pixel _labelPixelPosition = null;
	protected Integer _labelPixelPositionX = null;
	protected Integer _labelPixelPositionY = null;
	protected Integer _labelRotationPixelPositionX = null;
	protected Integer _labelRotationPixelPositionY = null;
	protected int _mLabelOffsetY = 0;
	protected Float _labelOrientation = null;
	protected int _labelSafeMargin = 0;

	protected int mLabelBorderColor = Color.WHITE;
	protected float mLabelBorderSize = 5;

	protected boolean _drawBorder = false;
	protected ArrayList<Paint> _borderStyleList = new ArrayList<Paint>();
	protected Paint _defaultBorderStyle = new Paint();
	protected int _borderSelectedStyle = -1;
	protected int _borderSelectedStyleWhenSelected = -1;

	protected NameValueList _stylePerScaleList = null;
	protected NameValueList _selectedStylePerScaleList = null;
	protected NameValueList _borderStylePerScaleList = null;
	protected NameValueList _selectedBorderStylePerScaleList = null;
	protected NameValueList _labelStylePerScaleList = null;
	protected NameValueList _selectedLabelStylePerScaleList = null;
	protected Integer _stylePerScaleActive = null;
	protected Integer _selectedStylePerScaleActive = null;

	protected Integer _borderStylePerScaleActive = null;
	protected Integer _selectedBorderStylePerScaleActive = null;
	protected Integer _labelStylePerScaleActive = null;
	protected Integer _selectedLabelStylePerScaleActive = null;
	protected NameValueList _stylePerZoomLevelList = null;
	protected NameValueList _selectedStylePerZoomLevelList = null;
	protected NameValueList _borderStylePerZoomLevelList = null;
	protected NameValueList _selectedBorderStylePerZoomLevelList = null;
	protected NameValueList _labelStylePerZoomLevelList = null;
	protected NameValueList _selectedLabelStylePerZoomLevelList = null;
	protected Integer _stylePerZoomLevelActive = null;
	protected Integer _selectedStylePerZoomLevelActive = null;
	protected Integer _borderStylePerZoomLevelActive = null;

	protected Integer _selectedBorderStylePerZoomLevelActive = null;
	protected Integer _labelStylePerZoomLevelActive = null;
	protected Integer _selectedLabelStylePerZoomLevelActive = null;
	protected Coordinates _maptipCoordinates = null;
	protected MaptipPositioning _maptipPositioningMode = MaptipPositioning.CENTER;

	protected boolean discriminateByGeometryOnTouch = false;
	protected boolean discriminateByGeometryOnDraw = false;
	protected boolean drawn = false;

	protected boolean _recicleMarkerBitmapOnDelete = true;

	protected double _labelResolution = -1;

	/**
	 * Event handler that closes the map tip when a forced close is requested or the map is
	 * clicked, notifies the touch of the feature after a confirmed single tap and unselects
	 * the feature on map clicks when the layer is configured to do so.
	 */
	protected ActionListener _actionHandler = new ActionListener() {
		@Override
		public boolean actionPerformed(Event event) {
			if (event.getType().compareTo("forceclosemaptip") == 0) {
				if (_mapTip != null && _mapTip.isVisible()) {
					if (!getLayer().getDestroyMapTipOnClose()) {
						_mapTip.hide();
					} else {
						destroyMapTip();
					}
				}
				
				return false;
			} else if (_mapTip != null && _mapTip.getCloseOnMapClick() && event.getType().compareTo("mapclicked") == 0) {
				// While some feature was clicked, map-click closing and unselection are skipped so
				// the clicked feature keeps its map tip.
				if (getLayer() == null || getLayer().getMap() == null || getLayer().getMap().getFeatureClicked()) {
					return false;
				}

				if (_mapTip.isVisible() && _mapTip.getViewVisibility()) {
					if (!getLayer().getDestroyMapTipOnClose()) {
						_mapTip.hide();
					} else {
						destroyMapTip();
					}
				}
				
				// Reaching unselect below needs unselection on map click to be enabled and the
				// feature to be selected.
				if (!getLayer().getUnselectFeaturesOnMapClick() || !isSelected()) {
					return false;
				}
			} else if (event.getType().compareTo("singletapconfirmed") == 0) {
				// Only the feature that onTouch flagged reports the touch, and the flag is
				// consumed here.
				if (singleTapped) {
					setFeatureTouched((float) event.getPxX(), (float) event.getPxY());
					singleTapped = false;
				}
				
				return false;
			} else if (event.getType().compareTo("mapclicked") == 0 
			&& getLayer().getUnselectFeaturesOnMapClick() 
			&& isSelected()) {
				// clicking on a generic point of the map to force unselection
				// if the associated layer has unselection on map touch enabled
			} else {
				return false;
			}
			
			unselect();
			
			return false;
		}		

	};
	
	/**
	 * Event handler for confirmed single taps: when the tapped pixel is inside the feature,
	 * it notifies the touch and manages the map tip.
	 */
	protected ActionListener _actionTapHandler = new ActionListener() {
		@Override
		public boolean actionPerformed(Event event) {
			// Features not drawn in the last pass, or without a layer, ignore taps.
			if (!drawn || getLayer() == null) return false;
			
			if (getLayer() != null) {
				if (!getLayer().getVisibility() || !getLayer().isTouchinEnabled() || !getLayer().isFeatureSelectionEnabled()) return false;
			}
			
			if (event.getType().compareTo("singletapconfirmed") != 0) return false;
			
			if (isPixelTouched()) {
				boolean insideTappedGeometry = isPixelInFeature(getTouchedPixelX(), getTouchedPixelY());
				
				// The pixel must both be inside the feature and come from a release that onTouch
				// marked as a single tap on this feature.
				if (!insideTappedGeometry || !singleTapped) return false;
				
				// from here we know that there is a geometry tapped
				
				// check the select/maptip - unselect/hide behavior
				setFeatureTouched((float) getTouchedPixelX(), (float) getTouchedPixelY());			
				
				manageFeatureMaptip();
				
				// The touched pixel and the tap flag are cleared so the same tap cannot be handled
				// twice.
				clearTouchedPixel();
				
				singleTapped = false;
				
				return true;
			}
			
			return false;
		}				
	};

	/**
	 * Instantiates a new feature with the default styles.
	 * The feature id is created automatically following the pattern feature_random.
	 * 
	 * @param geometry
	 *            geometry of the created object which represents it on the map.
	 * 
	 */
	public Feature(Geometry geometry) {
		// Generated ids are random, not sequential, so two features can receive the same id.
		_id = "feature_" + (int) (Math.random() * 10000000);
		_geometry = geometry;
		init();
	}

	/**
	 * Instantiates a new feature with the default styles.
	 * The feature id is created automatically following the pattern feature_random.
	 * 
	 * @param geometry
	 *            geometry of the created object which represents it on the map.
	 * @param attributes
	 *            data related to the geometry represented by the feature.
	 * 
	 */
	public Feature(Geometry geometry, NameValueList attributes) {
		_id = "feature_" + (int) (Math.random() * 10000000);
		_geometry = geometry;
		_attributes = attributes;
		init();
	}

	/**
	 * Instantiates a new feature with the default styles.
	 * 
	 * @param id
	 *            the unique id of the feature.
	 * @param geometry
	 *            geometry of the created object which represents it on the map.
	 * 
	 */
	public Feature(String id, Geometry geometry) {
		_id = id;
		_geometry = geometry;
		init();
	}

	/**
	 * Instantiates a new feature with the default styles.
	 * 
	 * @param id
	 *            the unique id of the feature.
	 * @param geometry
	 *            geometry of the created object which represents it on the map.
	 * @param attributes
	 *            data related to the geometry represented by the feature.
	 * 
	 */
	public Feature(String id, Geometry geometry, NameValueList attributes) {
		_id = id;
		_geometry = geometry;
		_attributes = attributes;
		init();
	}

	/**
	 * Returns if a given screen coordinate is contained in the feature image area for
	 * markers (is an image from a Point geometry)
	 * 
	 * @param geom			The geometry to test (a Point or a Collection of them)
	 * @param x				The x screen coordinate to test
	 * @param y				The y screen coordinate to test
	 * @return				True if the input coordinates are over any of the area of 
	 * 						the feature image marker, false otherwise
	 */
	protected boolean _isMarkerPointTouched(Geometry geom, double x, double y) {
		if (geom instanceof Point) {
			Point p = (Point) geom;
			// Convert the point lat-long coordinates to screen pixel coordinates
			int[] p1 = getLayer().getMap().getPixelFromCoordArray(p.getX(),	p.getY(), p.getProjection());
			// The gravity point is the marker pixel placed on the coordinate. The image box starts
			// that far up and left. For a 32×32 icon with gravity (16, 32) at pixel (100, 200),
			// the box spans x 84–116 and y 168–200.
			int iconGravityPX = _iconMarker.getGravityPoint().getX();
			int iconGravityPY = _iconMarker.getGravityPoint().getY();

			// pixel coordinates of the upper left corner of the markers
			double initIconX = p1[0] - iconGravityPX;
			double initIconY = p1[1] - iconGravityPY;
			// pixel coordinates of the lower right corner of the markers
			double endIconX = initIconX + _iconMarker.getGraphic().getWidth();
			double endIconY = initIconY + _iconMarker.getGraphic().getHeight();

			int tolerance = 0;
			// The tolerance only enlarges the marker box when explicitly enabled. The feature
			// tolerance wins over the layer tolerance.
			if (getUseMarkerTouchingTolerance()) {
				if (getTouchingTolerance() > 0)
					tolerance = getTouchingTolerance();
				else if (getLayer().getTouchingTolerance() > 0)
					tolerance = getLayer().getTouchingTolerance();

				if (tolerance > 0) {
					initIconX -= tolerance;
					initIconY -= tolerance;
					endIconX += tolerance;
					endIconY += tolerance;
				}
			}

			if (initIconX <= x && endIconX >= x && initIconY <= y && endIconY >= y) {
				return true;
			}

		} else if (geom.getClass().equals(Collection.class)) {
			Collection gcol = (Collection) geom;
			int ncomponents = gcol.getNumComponents();
			for (int i = 0; i < ncomponents; i++) {
				boolean result = _isMarkerPointTouched(gcol.getComponent(i), x, y);
				if (result)
					return true;
			}
		}
		return false;
	}

	/**
	 * A shortcut to force the calculation of the label pixel position, making use of 
	 * the label position coordinates and the current map view, and to recompute the
	 * label orientation angle when the map resolution changed.
	 * 
	 * @param latLng				Point passed on to the pixel conversion (optional, can be null)
	 * @param projection			Projection passed on to the pixel conversion (optional, can be null)
	 */
	public void clearAndComputeTextLabelPositionOrientation(LatLng latLng, com.google.android.gms.maps.Projection projection) {
		clearAndComputeTextLabelPositionOrientation(latLng, projection, null);
	}

	/**
	 * Clears the computed label pixel position, keeping the computed label orientation angle.
	 */
	public void clearLabelComputedPixels() {
		clearLabelComputedPixels(false);
	}

	/**
	 * Calculates the orientation of the label so that its text box stays inside the geometry.
	 * 
	 */
	protected void computeLabelOrientation(float left, float right, int x, int y, Paint style) {
		computeLabelOrientation(left, right, x, y, style, null);
	}

	/**
	 * Computes the label pixel position and orientation without transform matrix.
	 */
	protected void computeTextLabelPositionOrientation() {
		computeTextLabelPositionOrientation(null, null, null);
	}

	/**
	 * Computes the label pixel position and orientation with the given transform matrix.
	 * 
	 * @param matrixTransform		The matrix used for the map display (optional, can be null)
	 */
	protected void computeTextLabelPositionOrientation(Matrix matrixTransform) {
		computeTextLabelPositionOrientation(null, null, matrixTransform);
	}

	/**
	 * Draws the feature on the given canvas and translating the extent of the map to the pixel
	 * area of the given parameters.
	 * 
	 * @param canvas
	 *            the canvas to draw the feature.
	 * @param offsetX
	 *            the pixel value in x axis.
	 * @param offsetY
	 *            the pixel value in y axis.
	 * @param clipExtent
	 *            the clip extent.
	 * 
	 */
	public void draw(Canvas canvas, int offsetX, int offsetY, Extent clipExtent) {
		draw(canvas, offsetX, offsetY, clipExtent, false);
	}

	public void draw(Canvas canvas, int offsetX, int offsetY, Extent clipExtent, boolean color) {
		draw(canvas, _layer.getMap().getExtent(), offsetX, offsetY, clipExtent, color);
	}

	/**
	 * Draws the label of the feature on the given canvas and translating the extent of the map to the pixel
	 * area of the given parameters.
	 * 
	 * @param canvas				The canvas to draw the feature.
	 * @param offsetX				The pixel value in x axis.
	 * @param offsetY				The pixel value in y axis.
	 * @param clipExtent			The clip extent.
	 */
	public void drawLabel(Canvas canvas, int offsetX, int offsetY, Extent clipExtent) {
		drawLabel(canvas, offsetX, offsetY, clipExtent, false);
	}

	public void drawLabel(Canvas canvas, int offsetX, int offsetY, Extent clipExtent, boolean recompute) {
		drawLabel(canvas, _layer.getMap().getExtent(), offsetX, offsetY, clipExtent, recompute);
	}

	/**
	 * @return					The geometry of the feature
	 */
	public Geometry getGeometry() {
		return _geometry;
	}

	/**
	 * Returns the geometry of the feature in the given projection. When the projection differs
	 * from the geometry one, a reprojected copy is returned.
	 * 
	 * @param projection		The requested projection (can be null)
	 * @return					The geometry in the requested projection
	 */
	public Geometry getGeometry(String projection) {
		Geometry geometry = getGeometry();
		// A different projection returns a reprojected clone, leaving the feature's own geometry
		// unchanged.
		if (projection != null && projection.compareTo(geometry.getProjection()) != 0) {
			geometry = geometry.clone();
			geometry.changeProjection(projection);
		}
		return geometry;
	}

	/**
	 * Move the feature when it is of point type
	 * 
	 * @param x					The X pixel difference between the current position of the feature 
	 * 							point and the new one
	 * @param y					The Y pixel difference between the current position of the feature 
	 * 							point and the new one
	 */
	public void moveFeature(int x, int y) {
		if (_layer != null && _layer.getMap() != null) {
	        if (getGeometry().getType().compareTo("Point") == 0) {
	            Point p = (Point) getGeometry();
	            // Coordinates in the app projection
	            int[] p1 = getLayer().getMap().getPixelFromCoordArray(p.getX(), p.getY(), p.getProjection());
	            // The pixel delta is applied in screen space, and the result is converted back
	            // into the map projection.
	            double[]newCoords = getLayer().getMap().getCoordFromPixelArray(p1[0]+x, p1[1]+y, false);
	            setGeometry(((Point) getGeometry()).setCoordinates(newCoords[0],newCoords[1], getLayer().getMap().getProjection()));
	            // The map tip follows the moved point.
	            setMaptipCoordinates(newCoords[0], newCoords[1], getLayer().getMap().getProjection(), true);
	        }
		}
	}

	/**
	 * Move the feature when it is of point type
	 * 
	 * @param pixel				The pixel difference between the current position of the feature 
	 * 							point and the new one
	 */
	public void moveFeature(Pixel pixel) {
		moveFeature(pixel.getX(), pixel.getY());
	}

	/**
	 * Perform memory released operations prior to the destruction of the object,
	 * unregistering the touch events from the map panels.
	 * 
	 * @param map								The map that contains the feature
	 */
	public void removeFromMap(Map map) {
		removeFromMap(map, true);
	}

	/**
	 * Perform memory released operations prior to the destruction of the object
	 * 
	 * @param map								The map that contains the feature
	 * @param unregisterTouch					If true, the registered touch events will be unregistered
	 * 											from the map panels
	 */
	public void removeFromMap(Map map, boolean unregisterTouch) {
		// The map tip is destroyed first, while the layer is still set, because destroyMapTip
		// reaches the map through the layer.
		if (_mapTip != null) {
			destroyMapTip();
		}

		if (unregisterTouch) {
			map.getPanel().removeTouchListener(this);
		}

		boolean destroyingMap = map.isDestroyingMap();

		if (unregisterTouch && map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null) {
			map.getGoogleView().getOverlayPanel().removeTouchListener(this);
		}

		// These unregistrations use the layer, so the layer must still be attached when removing
		// the feature.
		getLayer().getMap().getEvents().unregister(_actionTapHandler, "singletapconfirmed");

		if (getLayer().getUnselectFeaturesOnMapClick()) {
			getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
		}

		_id = null;

		if (_geometry != null) {
			_geometry.destroy();
			_geometry = null;
		}

		if (_iconMarker != null) {
			// icons shared with the layer are not recycled
			if (_layer != null && _layer.containsIcon(_iconMarker.getGraphic())) {
				_iconMarker.clear(false);
			} else if (_recicleMarkerBitmapOnDelete || destroyingMap) {
				_iconMarker.clear(true);
			}
			_iconMarker = null;
		}

		if (_selectedIconMarker != null) {
			if (_layer != null && _layer.containsIcon(_selectedIconMarker.getGraphic())) {
				_selectedIconMarker.clear(false);
			} else if (_recicleMarkerBitmapOnDelete || destroyingMap) {
				_selectedIconMarker.clear(true);
			}
			_selectedIconMarker = null;
		}

		// Attribute and style containers are only released when non-empty. Empty ones stay
		// allocated.
		if (_attributes.getSize() > 0) {
			_attributes.clear();
			_attributes = null;
		}

		if (_styleList.size() > 0) {
			_styleList.clear();
			_styleList = null;
		}

		if (_borderStyleList.size() > 0) {
			_borderStyleList.clear();
			_borderStyleList = null;
		}

		_defaultStyle = null;
		_defaultBorderStyle = null;
		_layer = null;
		_bounds = null;
		_mapTipContent = null;
		_mapTip = null;
		_mapTipOffset = null;
		_mapTipOptions = null;
		_touchedPoint = null;
		_touchedPixelX = null;
		_touchedPixelY = null;
		_label = null;
		_labelStyle = null;
		_labelDefaultStyle = null;
		_labelSelectedStyle = null;
		_labelPosition = null;
		_labelOrientation = null;
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;
		_stylePerScaleList = null;
		_selectedStylePerScaleList = null;
		_borderStylePerScaleList = null;
		_selectedBorderStylePerScaleList = null;
		_labelStylePerScaleList = null;
		_selectedLabelStylePerScaleList = null;
		_stylePerScaleActive = null;
		_selectedStylePerScaleActive = null;
		_borderStylePerScaleActive = null;
		_selectedBorderStylePerScaleActive = null;
		_labelStylePerScaleActive = null;
		_selectedLabelStylePerScaleActive = null;
		_maptipCoordinates = null;
	}

	/**
	 * Establishes the given data as a name/value pair of the table of attributes related to the feature.
	 * 
	 * @param name
	 *            the attribute name.
	 * @param value
	 *            the value of the attribute.
	 * 
	 */
	public void setAttribute(String name, Object value) {
		_attributes.addValue(name, value);
	}

	/**
	 * Establishes the given data as a name/value pair of the table of attributes related to the feature.
	 * 
	 * @param name
	 *            the attribute name.
	 * @param value
	 *            the value of the attribute.
	 * 
	 */
	public void setAttribute(String name, String value) {
		_attributes.addValue(name, value);
	}

	/**
	 * Defines a list of border styles per scale for the feature. When the feature belongs
	 * to a map, the active style is updated with the current scale.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setBorderStylePerScaleList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setBorderStylePerScaleList(styleList, _layer.getMap().getActualScale());
		} else {
			_borderStylePerScaleList = styleList;
		}
	}

	public void setBorderStylePerScaleList(NameValueList styleList, double scale) {
		_borderStylePerScaleList = styleList;
		setBorderStylePerScaleActive(scale);
	}

	/**
	 * Defines a list of border styles per zoom level for the feature. When the feature belongs
	 * to a map, the active style is updated with the current zoom level.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setBorderStylePerZoomLevelList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setBorderStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		} else {
			_borderStylePerZoomLevelList = styleList;
		}
	}

	public void setBorderStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		_borderStylePerZoomLevelList = styleList;
		setBorderStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Triggers the "featuretouched" event on the map without pixel position.
	 */
	protected void setFeatureTouched() {
		setFeatureTouched(null, null);
	}

	/**
	 * Triggers the "featuretouched" event on the map, with the touched pixel position when given.
	 * 
	 * @param x			The x pixel position, or null
	 * @param y			The y pixel position, or null
	 */
	protected void setFeatureTouched(Float x, Float y) {
		if (_layer.getMap() != null) {
			if (x != null && y != null) {
				_layer.getMap().getEvents().trigger(new Event("featuretouched", this, x.floatValue(), y.floatValue()));
			} else {
				_layer.getMap().getEvents().trigger(new Event("featuretouched"));
			}
		}
	}

	/**
	 * Sets the label of the feature and shows it
	 * 
	 * @param label				The text to be drawn
	 */
	public void setLabel(String label) {
		setLabel(label, true);
	}

	/**
	 * Sets the label of the feature. If the text changed and the label is shown, the layer is refreshed.
	 * 
	 * @param label				The text to be drawn
	 * @param visible			To show or not the label
	 */
	public void setLabel(String label, boolean visible) {
		// A change is any difference between the old and new text, including going to or from
		// null.
		boolean changed = (_label != null && label != null && !_label.equals(label))
				|| (label != null && _label == null) || (label == null && _label != null);

		// The text is copied so the feature holds its own string.
		_label = label != null ? new String(label) : null;
		_showLabel = visible;

		if (changed && visible && getLayer() != null) {
			getLayer().refresh();
		}
	}

	/**
	 * Sets the pixel position of the label, which should be the pixel coordinates for the top-left corner.
	 * 
	 * @param x			The x pixel position of the text drawing
	 * @param y			The y pixel position of the text drawing
	 */
	protected void setLabelPixelPosition(int x, int y) {
		_labelPixelPositionX = x;
		_labelPixelPositionY = y;
	}

	/**
	 * Sets the pixel position of the label from an array of x and y values.
	 * 
	 * @param pixels		The x and y pixel position of the text drawing
	 */
	protected void setLabelPixelPosition(int[] pixels) {
		setLabelPixelPosition(pixels[0], pixels[1]);
	}

	/**
	 * Sets the position of the label in map coordinates (which by default is the centroid of the geometry).
	 * 
	 * @param x					The x position in map coordinates
	 * @param y					The y position in map coordinates
	 * @param projection		The projection of the input coordinates
	 */
	protected void setLabelPosition(double x, double y, String projection) {
		if (_labelPosition == null) {
			_labelPosition = new Coordinates(x, y, projection);
		} else {
			_labelPosition.setValues(x, y, projection);
		}
	}

	/**
	 * Sets the position of the label in map coordinates.
	 * 
	 * @param coords			The label position
	 */
	protected void setLabelPosition(Coordinates coords) {
		_labelPosition = coords;
	}

	/**
	 * Defines a list of label styles per scale for the feature. When the feature belongs
	 * to a map, the active style is updated with the current scale.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setLabelStylePerScaleList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setLabelStylePerScaleList(styleList, _layer.getMap().getActualScale());
		} else {
			_labelStylePerScaleList = styleList;
		}
	}

	public void setLabelStylePerScaleList(NameValueList styleList, double scale) {
		_labelStylePerScaleList = styleList;
		setLabelStylePerScaleActive(scale);
	}

	/**
	 * Defines a list of label styles per zoom level for the feature. When the feature belongs
	 * to a map, the active style is updated with the current zoom level.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setLabelStylePerZoomLevelList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setLabelStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		} else {
			_labelStylePerZoomLevelList = styleList;
		}
	}

	public void setLabelStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		_labelStylePerZoomLevelList = styleList;
		setLabelStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Sets the map tip content of the feature.
	 * 
	 * @param maptipContent
	 *            the map tip content of the feature.
	 * 
	 */
	public void setMapTipContent(View maptipContent) {
		// Replacing the content rebuilds any existing tip at the same anchor. Only a tip that was
		// visible is recreated, and a hidden one is dropped.
		_mapTipContent = maptipContent;
		if (_mapTip != null) {
			Coordinates coords = new Coordinates(_mapTip.getAnchor().getX(), _mapTip.getAnchor().getY(), _mapTip.getAnchor().getProjection());
			boolean visible = _mapTip.isVisible();
			_layer.removeMapTip(_mapTip);
			_mapTip.destroy();
			if (visible) {
				if (_mapTipOffset != null) {
					_mapTip = new MapTip(getLayer().getMap().getContext(), coords, _mapTipOffset[0], _mapTipOffset[1], _mapTipOffset[2], _mapTipOffset[3]);
				} else {
					_mapTip = new MapTip(getLayer().getMap().getContext(), coords, 0, 0, 0, 0);
				}
				if (getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
					_mapTip.setCoordinates(getMaptipCoordinates());
				}

				_mapTip.setFeature(this);

				_mapTip.setContent(_mapTipContent);
				if (_mapTipOptions != null) {
					_mapTip.setDrawOnTop(_mapTipOptions[0]);
					_mapTip.setCloseOnClick(_mapTipOptions[1]);
					_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
					_mapTip.setExclusive(_mapTipOptions[3]);
					_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
				}

				_mapTip.setMap(getLayer().getMap());
				_layer.addMapTip(_mapTip);

			} else {
				_mapTip = null;
			}
		}
	}

	/**
	 * Sets the map tip content of the feature. This signature also sets the options.
	 * 
	 * @param maptipContent			The map tip content of the feature.
	 * @param options				The values for the options: draw on top mode, close on click, close on map click, exclusive and adjust to geom
	 */
	public void setMapTipContent(View maptipContent, Boolean[] options) {
		setMapTipOptions(options);
		setMapTipContent(maptipContent);
	}

	/**
	 * Sets the map tip coordinates without moving an existing map tip.
	 * 
	 * @param x
	 *            x position in map coordinates.
	 * @param y
	 *            y position in map coordinates.
	 * @param projection
	 *            the projection of the input coordinates.
	 * 
	 */
	public void setMaptipCoordinates(double x, double y, String projection) {
		if (_maptipCoordinates == null) {
			_maptipCoordinates = new Coordinates(x, y, projection);
		} else {
			_maptipCoordinates.setValues(x, y, projection);
		}
	}

	/**
	 * Sets the map tip coordinates, moving the existing map tip if the moveMapTip flag is true.
	 * 
	 * @param x					x position in map coordinates.
	 * @param y					y position in map coordinates.
	 * @param projection		the projection of the input coordinates.
	 * @param moveMapTip		Flag indicating to move the map tip if exists
	 */
	public void setMaptipCoordinates(double x, double y, String projection, boolean moveMapTip) {
		setMaptipCoordinates(x, y, projection);
		if (_mapTip != null && moveMapTip) {
			_mapTip.setCoordinates(x, y, projection);
		}
	}

	/**
	 * Defines a list of selected border styles per scale for the feature. When the feature belongs
	 * to a map, the active style is updated with the current scale.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setSelectedBorderStylePerScaleList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setSelectedBorderStylePerScaleList(styleList, _layer.getMap().getActualScale());
		} else {
			_selectedBorderStylePerScaleList = styleList;
		}
	}

	public void setSelectedBorderStylePerScaleList(NameValueList styleList, double scale) {
		_selectedBorderStylePerScaleList = styleList;
		setSelectedBorderStylePerScaleActive(scale);
	}

	/**
	 * Defines a list of selected border styles per zoom level for the feature. When the feature belongs
	 * to a map, the active style is updated with the current zoom level.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setSelectedBorderStylePerZoomLevelList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setSelectedBorderStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		} else {
			_selectedBorderStylePerZoomLevelList = styleList;
		}
	}

	public void setSelectedBorderStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		_selectedBorderStylePerZoomLevelList = styleList;
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Defines a list of selected label styles per scale for the feature. When the feature belongs
	 * to a map, the active style is updated with the current scale.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setSelectedLabelStylePerScaleList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setSelectedLabelStylePerScaleList(styleList, _layer.getMap().getActualScale());
		} else {
			_selectedLabelStylePerScaleList = styleList;
		}
	}

	public void setSelectedLabelStylePerScaleList(NameValueList styleList, double scale) {
		_selectedLabelStylePerScaleList = styleList;
		setSelectedLabelStylePerScaleActive(scale);
	}

	/**
	 * Defines a list of selected label styles per zoom level for the feature. When the feature belongs
	 * to a map, the active style is updated with the current zoom level.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setSelectedLabelStylePerZoomLevelList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setSelectedLabelStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		} else {
			_selectedLabelStylePerZoomLevelList = styleList;
		}
	}

	public void setSelectedLabelStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		_selectedLabelStylePerZoomLevelList = styleList;
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Defines a list of selected styles per scale for the feature. When the feature belongs
	 * to a map, the active style is updated with the current scale.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setSelectedStylePerScaleList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setSelectedStylePerScaleList(styleList, _layer.getMap().getActualScale());
		} else {
			_selectedStylePerScaleList = styleList;
		}
	}

	public void setSelectedStylePerScaleList(NameValueList styleList, double scale) {
		_selectedStylePerScaleList = styleList;
		setSelectedStylePerScaleActive(scale);
	}

	/**
	 * Defines a list of selected styles per zoom level for the feature. When the feature belongs
	 * to a map, the active style is updated with the current zoom level.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setSelectedStylePerZoomLevelList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setSelectedStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		} else {
			_selectedStylePerZoomLevelList = styleList;
		}
	}

	public void setSelectedStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		_selectedStylePerZoomLevelList = styleList;
		setSelectedStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Defines a list of styles per scale for the feature. When the feature belongs
	 * to a map, the active style is updated with the current scale.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setStylePerScaleList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setStylePerScaleList(styleList, _layer.getMap().getActualScale());
		} else {
			_stylePerScaleList = styleList;
		}
	}

	public void setStylePerScaleList(NameValueList styleList, double scale) {
		_stylePerScaleList = styleList;
		setStylePerScaleActive(scale);
	}

	/**
	 * Defines a list of styles per zoom level for the feature. When the feature belongs
	 * to a map, the active style is updated with the current zoom level.
	 * 
	 * @param styleList			The list to be defined, or null to remove a previous list
	 * @see NameValueList
	 */
	public void setStylePerZoomLevelList(NameValueList styleList) {
		if (_layer != null && _layer.getMap() != null) {
			setStylePerZoomLevelList(styleList, _layer.getMap().getZoomLvl());
		} else {
			_stylePerZoomLevelList = styleList;
		}
	}

	public void setStylePerZoomLevelList(NameValueList styleList, int zoomLevel) {
		_stylePerZoomLevelList = styleList;
		setStylePerZoomLevelActive(zoomLevel);
	}

	/**
	 * Sets the visibility of the component.
	 * 
	 * @param visibility		True to make the component visible, false to hide it
	 */
	public void setVisibility(boolean visibility) {
		setVisibility(visibility, true);
	}

	/**
	 * Sets the text label on, or optionally, off
	 * 
	 * @param showLabel			To show or not the label
	 */
	public void showLabel(boolean showLabel) {
		showLabel(showLabel, true);
	}

	/**
	 * Refreshes the map tip if it is visible.
	 */
	public void updateMaptip() {
		updateMaptip(false);
	}

	/**
	 * Indicates if a specific pixel is over the feature image marker
	 * 
	 * @param geom				The geometry to test
	 * @param pixel				The pixel position
	 * 
	 * @return 					True if the marker is touched, false otherwise
	 */
	protected boolean _isMarkerPointTouched(Geometry geom, Pixel pixel) {
		return _isMarkerPointTouched(geom, pixel.getX(), pixel.getY());
	}

	/**
	 * A shortcut to force the calculation of the label pixel position, making use of 
	 * the label position coordinates and the current map view, and to recompute the
	 * label orientation angle when the map resolution changed.
	 * 
	 * @param latLng				Point passed on to the pixel conversion (optional, can be null)
	 * @param projection			Projection passed on to the pixel conversion (optional, can be null)
	 * @param matrixTransform		The matrix used for the map display (optional, can be null)
	 */
	public void clearAndComputeTextLabelPositionOrientation(LatLng latLng, com.google.android.gms.maps.Projection projection, Matrix matrixTransform) {
		// The pixel position is always cleared so that it is recomputed from the label coordinates
		// for the current view.
		clearLabelPixelPosition();

		// A value of -1 means no resolution has been recorded yet. The orientation is only
		// recomputed when the map resolution changes, because panning alone keeps the same angle
		// valid.
		if (_labelResolution == -1 || _labelResolution != getLayer().getMap().getResolution()) {
			_labelResolution = getLayer().getMap().getResolution();
			clearLabelOrientation();
		}

		computeTextLabelPositionOrientation(latLng, projection, matrixTransform);
	}

	/**
	 * Clears the computed label pixel position and optionally the computed label orientation angle.
	 * 
	 * @param clearOrientation			If true, will also clear the computed rotation angle
	 * 									of the label and its rotated pixel position.
	 */
	public void clearLabelComputedPixels(boolean clearOrientation) {
		clearLabelPixelPosition();

		if (clearOrientation) clearLabelOrientation();
	}

	/**
	 * Calculates the orientation of the label so that its text box stays inside the geometry.
	 * When no rotation keeps the box inside, the first upside-down angle found is used.
	 * 
	 * @param left					The x pixel of the left side of the text box
	 * @param right					The x pixel of the right side of the text box
	 * @param x						The x pixel of the rotation pivot
	 * @param y						The y pixel of the rotation pivot and text baseline
	 * @param style					The label style
	 * @param proj					Projection passed on to the pixel conversion (can be null)
	 */
	protected void computeLabelOrientation(float left, float right, int x, int y, Paint style, Projection proj) {
		// The orientation is cached: once computed it is reused until something resets it to null.
		// Selection changes, style activation changes, geometry changes and resolution changes all
		// reset it.
		if (_labelOrientation == null) {
			// The text box spans from the baseline minus the text size (top) to the baseline
			// (bottom), widened by the safe margin on both sides. With text size 20, margin 5 and
			// y = 100, the box spans s = 75 to e = 105.
			float s = y - style.getTextSize() - _labelSafeMargin;
			float e = y + _labelSafeMargin;
			double[] corners = getLayer().getMap().getCoordFromPixelArray(
					Math.round(left), Math.round(s), 
					Math.round(right), Math.round(s), 
					Math.round(left), Math.round(e), 
					Math.round(right), Math.round(e), 
					false, proj);

			// All four corners must fall inside the geometry for the unrotated label to count as
			// fitting. The corners are tested in the label position projection.
			boolean inside = (getGeometry().contains(corners[0], corners[1], _labelPosition.getProjection()) &&
					getGeometry().contains(corners[2], corners[3], _labelPosition.getProjection()) &&
					getGeometry().contains(corners[4], corners[5], _labelPosition.getProjection()) &&
					getGeometry().contains(corners[6], corners[7], _labelPosition.getProjection()));

			Matrix matrix = new Matrix();
			float[] sqCorners = new float[8];
			float[] transformedCorners = new float[8];

			float initAngle = 0;
			float maxSavedAngle = initAngle;
			float residualSavedAngle = initAngle;
			float angle = maxSavedAngle;

			// The orientation defaults to 0 before searching, so a layer with label orientation
			// disabled always draws horizontal labels.
			_labelOrientation = initAngle;

			if (getLayer() != null && getLayer().getComputeLabelOrientation()) {
				// The search steps one degree at a time clockwise-negative from 0 down to -359,
				// stopping at the first angle whose rotated text box lies fully inside the
				// geometry. At most 359 rotations are tried, each with four containment tests.
				while (!inside && angle > -360) {
					angle--;

					matrix.reset();
					matrix.setRotate(angle, x, y);
					sqCorners[0] = left;
					sqCorners[1] = s;
					sqCorners[2] = right;
					sqCorners[3] = s;
					sqCorners[4] = left;
					sqCorners[5] = e;
					sqCorners[6] = right;
					sqCorners[7] = e;
					matrix.mapPoints(transformedCorners, sqCorners);

					corners = getLayer().getMap().getCoordFromPixelArray(
							Math.round(transformedCorners[0]), Math.round(transformedCorners[1]), 
							Math.round(transformedCorners[2]), Math.round(transformedCorners[3]), 
							Math.round(transformedCorners[4]), Math.round(transformedCorners[5]), 
							Math.round(transformedCorners[6]), Math.round(transformedCorners[7]), 
							false, proj);

					inside = (getGeometry().contains(corners[0], corners[1], _labelPosition.getProjection()) &&
							getGeometry().contains(corners[2], corners[3], _labelPosition.getProjection()) &&
							getGeometry().contains(corners[4], corners[5], _labelPosition.getProjection()) &&
							getGeometry().contains(corners[6], corners[7], _labelPosition.getProjection()));

					// upside-down angles are only kept as a fallback
					if (inside && angle > -270 && angle < -90) {
						inside = false;

						// The fallback slot is still equal to the accepted angle only while no
						// upside-down fit has been recorded, so only the first one found is kept.
						if (residualSavedAngle == maxSavedAngle)
							residualSavedAngle = angle;
					}

					if (inside) {
						maxSavedAngle = angle;
						_labelOrientation = maxSavedAngle;
					}
				}
			}

			// If no readable angle fits but an upside-down one did, that fallback is used.
			// Otherwise the orientation stays at 0, or at the last readable angle found.
			if (!inside && residualSavedAngle != maxSavedAngle)
				_labelOrientation = residualSavedAngle;
		}
	}

	/**
	 * Calculates the orientation of the label for a given pixel position, if it is not null.
	 * 
	 * @param left				The x pixel of the left side of the text box
	 * @param right				The x pixel of the right side of the text box
	 * @param pixel				The pixel of the rotation pivot
	 * @param style				The label style
	 */
	protected void computeLabelOrientation(float left, float right, Pixel pixel, Paint style) {
		if (pixel != null)
			computeLabelOrientation(left, right, pixel.getX(), pixel.getY(), style);
	}

	/**
	 * Computes the label position in pixels and, for areal geometries, its orientation angle
	 * and rotation pixel position.
	 * 
	 * @param latLng				Point passed on to the pixel conversion (optional, can be null)
	 * @param projection			Projection passed on to the pixel conversion (optional, can be null)
	 * @param matrixTransform		The matrix used for the map display (optional, can be null)
	 */
	protected void computeTextLabelPositionOrientation(LatLng latLng, com.google.android.gms.maps.Projection projection, Matrix matrixTransform) {
		// Without an applicable label style nothing is computed, so the label keeps having no
		// pixel position and is not drawn.
		Paint style = getLabelSelectedStyle();

		if (style != null) {
			int[] geomPixels = getLabelPixelPosition();
			int[] geomRotationPixels = getLabelRotationPixelPosition();
			if (getLayer() != null && getLayer().getMap() != null && _labelPosition != null) {
				float width = style.measureText(_label);
				setLabelPixelPosition(getLayer().getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection(), latLng, projection));
				geomPixels = getLabelPixelPosition();
				float[] newPoint = new float[2];
				float[] point = {geomPixels[0], geomPixels[1]};
				// An identity or absent matrix leaves the pixel as is. Otherwise the pivot and
				// text origin are moved into the transformed display space.
				if (matrixTransform != null && !matrixTransform.isIdentity()) 
					matrixTransform.mapPoints(newPoint, point);
				else {
					newPoint[0] = point[0];
					newPoint[1] = point[1];
				}

				// Only areal geometries get a rotation. Points and line types keep horizontal
				// labels and no rotation pivot.
				if (!(getGeometry() instanceof Point) && !getGeometry().isLineType()) {
					computeLabelOrientation(geomPixels[0] - Math.round(width/2) - _labelSafeMargin,
							geomPixels[0] + Math.round(width/2) + _labelSafeMargin,
							geomPixels[0],
							geomPixels[1], style, projection);

					if (geomRotationPixels == null)
						geomRotationPixels = new int[2];
					geomRotationPixels[0] = Math.round(newPoint[0]);
					geomRotationPixels[1] = Math.round(newPoint[1]);
					setLabelRotationPixelPosition(geomRotationPixels[0], geomRotationPixels[1]);
				}

				// the label is centered horizontally on its position
				geomPixels[0] = Math.round(newPoint[0]) - Math.round(width/2);
				geomPixels[1] = Math.round(newPoint[1]);
				setLabelPixelPosition(geomPixels[0], geomPixels[1]);
			}
		}
	}

	/**
	 * Draws the feature on the given canvas with a given transform matrix.
	 * 
	 * @param canvas			The canvas to draw the feature
	 * @param matrix			The matrix of the transform
	 * @param clipExtent		The clip extent
	 */
	public void draw(Canvas canvas, Matrix matrix, Extent clipExtent) {
		draw(canvas, matrix, clipExtent, false);
	}

	/**
	 * Draws the label of the feature on the given canvas with a given transform matrix.
	 * 
	 * @param canvas			The canvas to draw the feature
	 * @param matrix			The matrix of the transform
	 * @param clipExtent		The clip extent
	 */
	public void drawLabel(Canvas canvas, Matrix matrix, Extent clipExtent) {
		drawLabel(canvas, matrix, clipExtent, false);
	}

	/**
	 * Sets the label of the feature. This signature also sets the style of the label
	 * used when no per scale or per zoom level style applies.
	 * 
	 * @param label					The text to be drawn
	 * @param visible				To show or not the label
	 * @param style					The paint object applied to the label
	 */
	public void setLabel(String label, boolean visible, Paint style) {
		setLabelStyle(style);
		setLabel(label, visible);
	}

	/**
	 * Sets the map tip content of the feature. This signature also sets the offset.
	 * The values of the offset should be in actual pixels
	 * 
	 * @param maptipContent			The map tip content of the feature.
	 * @param offset				The values of the offset should be in actual pixels: left, top, right, bottom
	 */
	public void setMapTipContent(View maptipContent, Integer[] offset) {
		setMapTipOffset(offset);
		setMapTipContent(maptipContent);
	}

	/**
	 * Sets the map tip coordinates without moving an existing map tip.
	 * 
	 * @param coords				An instance of type Coordinates
	 */
	public void setMaptipCoordinates(Coordinates coords) {
		setMaptipCoordinates(coords.getX(), coords.getY(), coords.getProjection());
	}

	/**
	 * Sets the visibility of the component. This signature allows to specify if the map
	 * view should be refreshed when the visibility changes.
	 * 
	 * @param visibility		True to make the component visible, false to hide it
	 * @param refresh			Flag that indicates to refresh the map. If the new
	 * 							visibility is different from the current one and
	 * 							this option is enabled it will refresh the map
	 */
	public void setVisibility(boolean visibility, boolean refresh) {
		// The map is only refreshed when visibility actually changes, and the refresh happens
		// before the flag is stored.
		if (refresh && getLayer() != null && getLayer().getMap() != null) { 
			if (visibility != _visibility) getLayer().getMap().refreshMap();
		}

		_visibility = visibility;
		// Hiding marks the feature as not drawn so it stops reacting to touches until it is drawn
		// again.
		if (!visibility) setDrawn(false);
	}

	/**
	 * Sets the text label on or off
	 * 
	 * @param show						When true it will show the label, when false it will not
	 * @param refresh					If the option for showing differs from the previous one,
	 * 									this flag will decide if the feature layer is
	 * 									automatically refreshed
	 */
	public void showLabel(boolean show, boolean refresh) {
		// A refresh is only requested when the show flag actually changes.
		boolean doRefresh = (_showLabel != show) && refresh;

		_showLabel = show;

		if (doRefresh && getLayer() != null) {
			getLayer().refresh();
		}
	}

	/**
	 * Updates the map tip object.
	 * 
	 * @param expand			If true, the map tip content is resized.
	 * 							If false, the map tip is refreshed when visible
	 */
	public void updateMaptip(boolean expand) {
		if (_mapTipContent != null && _mapTip != null) {
			if (!expand) {
				if (_mapTip.isVisible()) _mapTip.refresh();
			} else {
				_mapTip.resizeContent();
			}
		}

	}

	/**
	 * Draws the feature on the given canvas with a given transform matrix.
	 * 
	 * @param canvas				The canvas to draw the feature
	 * @param matrix				The matrix of the transform
	 * @param clipExtent			The clip extent
	 * @param color					Flag passed on to the geometry drawing
	 */
	public void draw(Canvas canvas, Matrix matrix, Extent clipExtent, boolean color) {
		draw(canvas, getLayer().getMap().getExtent(), matrix, clipExtent, color);
	}

	/**
	 * Draws the label of the feature on the given canvas with a given transform matrix.
	 * 
	 * @param canvas				The canvas to draw the feature
	 * @param matrix				The matrix of the transform
	 * @param clipExtent			The clip extent
	 * @param recompute				If the feature label pixel position has to be calculated again
	 */
	public void drawLabel(Canvas canvas, Matrix matrix, Extent clipExtent, boolean recompute) {
		drawLabel(canvas, getLayer().getMap().getExtent(), matrix, clipExtent, recompute);
	}

	/**
	 * Sets the label of the feature. This signature also sets the style and the selected
	 * style of the label.
	 * 
	 * @param label					The text to be drawn
	 * @param visible				To show or not the label
	 * @param style					The paint object applied to the label
	 * @param selectedStyle			The paint object applied to the label when the feature is selected
	 */
	public void setLabel(String label, boolean visible, Paint style, Paint selectedStyle) {
		setLabelStyle(style);
		setLabelSelectedStyle(selectedStyle);
		setLabel(label, visible);
	}

	/**
	 * Sets the map tip content of the feature. This signature also sets the offset and the options.
	 * The values of the offset should be in actual pixels.
	 * The values for the options should be:
	 * - options[0]: draw on top mode. It indicates if the map tip will be drawn over the markers.
	 * - options[1]: close on click. It indicates if the map tip will be closed when touched.
	 * - options[2]: close on map click. It indicates if the map tip will be closed when the map is touched.
	 * - options[3]: exclusive. It indicates if the map only will show one map tip at the time.
	 * - options[4]: adjust to geometry.
	 * 
	 * @param maptipContent			The map tip content of the feature.
	 * @param offset				The values of the offset should be in actual pixels: left, top, right, bottom
	 * @param options				The values for the options: draw on top mode, close on click, close on map click, exclusive and adjust to geom
	 */
	public void setMapTipContent(View maptipContent, Integer[] offset, Boolean[] options) {
		setMapTipOffset(offset);
		setMapTipOptions(options);
		setMapTipContent(maptipContent);
	}

	/**
	 * Sets the map tip coordinates, moving the existing map tip if the moveMapTip flag is true.
	 * 
	 * @param coords				An instance of type Coordinates
	 * @param moveMapTip			Flag indicating to move the map tip if exists
	 */
	public void setMaptipCoordinates(Coordinates coords, boolean moveMapTip) {
		setMaptipCoordinates(coords);
		if (_mapTip != null && moveMapTip) {
			_mapTip.setCoordinates(coords);
		}
	}

	public void draw(Canvas canvas, Extent mapRect) {
		draw(canvas, 0, 0, mapRect, false);
	}

	public void drawLabel(Canvas canvas, Extent mapRect) {
		drawLabel(canvas, mapRect, false);
	}

	public void draw(Canvas canvas, Extent mapRect, int offsetX, int offsetY, Extent clipExtent) {
		draw(canvas, mapRect, offsetX, offsetY, clipExtent, false);
	}

	public void drawLabel(Canvas canvas, Extent mapRect, int offsetX, int offsetY, Extent clipExtent) {
		drawLabel(canvas, mapRect, offsetX, offsetY, clipExtent, false);
	}

	public void draw(Canvas canvas, Extent mapRect, int offsetX, int offsetY, Extent clipExtent, boolean color) {
		// A hidden feature is marked as not drawn so it stops receiving touches.
		if (!_visibility) {
			drawn = false;
			return;
		}

		// Discriminating by geometry tests the real shape against the clip extent, which is more
		// precise but slower than testing the bounds box.
		if (discriminateByGeometryOnDraw) {
			if (!clipExtent.intersects(_geometry)) {
				drawn = false;
				return;
			}
		} else if (!clipExtent.intersects(_geometry.getBounds())) {
			drawn = false;
			return;
		}
		Marker markerImg = getCurrentMarker();
		Paint style;

		if (markerImg == null) {
			style = getSelectedStyle();
			if (style == null) {
				drawn = false;
				return;
			}

			// Areal geometries are filled before the border so the border stays visible on top.
			// Line types are drawn after the border so the border acts as a casing beneath the
			// line.
			if (!_geometry.isLineType())
				_geometry.draw(canvas, getLayer().getMap(), mapRect, style, offsetX, offsetY, color);
			if (_drawBorder) {
				Paint borderStyle = getBorderSelectedStyle();
				// If no border style applies, drawing stops here. A line-type geometry is then
				// left undrawn and the drawn flag keeps its previous value.
				if (borderStyle == null) return;
				_geometry.draw(canvas, getLayer().getMap(), mapRect, borderStyle, offsetX, offsetY, color);
			}
			if (_geometry.isLineType())
				_geometry.draw(canvas, getLayer().getMap(), mapRect, style, offsetX, offsetY, color);
		} else {
			// When a marker is current, it replaces the style-based geometry and border drawing
			// entirely.
			_geometry.draw(canvas, getLayer().getMap(), mapRect, getSelectedStyle(), markerImg, offsetX, offsetY, color);
		}

		// The drawn flag is what the touch handlers check, so features outside the clip or hidden
		// never react to taps.
		drawn = true;
	}

	public void drawLabel(Canvas canvas, Extent mapRect, int offsetX, int offsetY, Extent clipExtent, boolean recompute) {
		if (_label != null && !_label.isEmpty()) {
			Matrix auxMatrix = null;

			// Compute a transformation matrix with the translation if we want to
			// draw to an offscreen image
			if (canvas == null || getLabelPixelPosition() == null) {
				auxMatrix = new Matrix();
				auxMatrix.reset();
				auxMatrix.setTranslate(offsetX, offsetY);
			}

			drawLabel(canvas, mapRect, auxMatrix, clipExtent, recompute);
		}
	}

	public void draw(Canvas canvas, Extent mapRect, Matrix matrix, Extent clipExtent) {
		draw(canvas, mapRect, matrix, clipExtent, false);
	}

	public void drawLabel(Canvas canvas, Extent mapRect, Matrix matrix, Extent clipExtent) {
		drawLabel(canvas, mapRect, matrix, clipExtent, false);
	}

	public void draw(Canvas canvas, Extent mapRect, Matrix matrix, Extent clipExtent, boolean color) {
		Paint style;
		// A hidden feature is marked as not drawn so it stops receiving touches.
		if (!_visibility) {
			drawn = false;
			return;
		}

		if (discriminateByGeometryOnDraw) {
			if (!clipExtent.intersects(_geometry)) {
				drawn = false;
				return;
			}
		} else if (!clipExtent.intersects(_geometry.getBounds())) {
			drawn = false;
			return;
		}
		Marker markerImg = getCurrentMarker();

		if (markerImg == null) {
			style = getSelectedStyle();
			if (style == null) {
				drawn = false;
				return;
			}

			if (!_geometry.isLineType())
				_geometry.draw(canvas, getLayer().getMap(), mapRect, style, matrix, color);
			if (_drawBorder) {
				Paint borderStyle = getBorderSelectedStyle();
				// If no border style applies, drawing stops here without setting the drawn flag.
				if (borderStyle == null) return;
				_geometry.draw(canvas, getLayer().getMap(), mapRect, borderStyle, matrix, color);
			}
			if (_geometry.isLineType())
				_geometry.draw(canvas, getLayer().getMap(), mapRect, style, matrix, color);
		} else {
			_geometry.draw(canvas, getLayer().getMap(), mapRect, getSelectedStyle(), markerImg, matrix, color);
		}

		drawn = true;
	}

	public void drawLabel(Canvas canvas, Extent mapRect, Matrix matrix, Extent clipExtent, boolean recompute) {
		try {
			if (_visibility && getLayer() != null && getLayer().getMap() != null) {
				if (_label != null && !_label.isEmpty() && _showLabel) {
					if (discriminateByGeometryOnDraw) {
						if (!clipExtent.intersects(_geometry)) {
							return;
						}
					} else if (!clipExtent.intersects(_geometry.getBounds())) {
						return;
					}
					Paint style = getLabelSelectedStyle();

					if (style == null) {
						return;
					}

					// Set the label position if the calculated value is null
					if (_labelPosition == null) {
						double labelXpos = 0, labelYpos = 0;
						double centroid[] = _geometry.getCentroidArray();
						if (centroid != null) {
							labelXpos = centroid[0];
							labelYpos = centroid[1];
							setLabelPosition(labelXpos, labelYpos, _geometry.getProjection());
						} else {
							double centerPoint[] = _geometry.getBounds().getCenterArray();
							labelXpos = centerPoint[0];
							labelYpos = centerPoint[1];
							setLabelPosition(labelXpos, labelYpos, _geometry.getProjection());
						}
					}

					if (recompute) {
						clearLabelPixelPosition();

						// This uses the same rule as the shortcut recompute: keep the cached angle
						// while the resolution is unchanged.
						if (_labelResolution == -1 || _labelResolution != getLayer().getMap().getResolution()) {
							_labelResolution = getLayer().getMap().getResolution();
							clearLabelOrientation();
						}
					}

					// The pixel position is computed lazily, only when it is missing or was
					// cleared by a recompute.
					if (!hasLabelPixelPosition()) computeTextLabelPositionOrientation(matrix);

					// Computation can still leave no position (for example with no label style),
					// in which case nothing is drawn.
					if (hasLabelPixelPosition()) {
						drawTextLabel(canvas);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void drawLabel(Canvas canvas, Extent mapRect, boolean recompute) {
		try {
			if (_visibility && getLayer() != null && getLayer().getMap() != null) {
				if (_label != null && !_label.isEmpty()) {
					if (discriminateByGeometryOnDraw) {
						if (!mapRect.intersects(_geometry)) {
							return;
						}
					} else if (!mapRect.intersects(_geometry.getBounds())) {
						return;
					}

					if (_showLabel) {
						Paint style = getLabelSelectedStyle();

						if (style == null) {
							return;
						}

						// Set the label position if the calculated value is null
						if (_labelPosition == null) {
							double labelXpos = 0, labelYpos = 0;
							double centroid[] = _geometry.getCentroidArray();
							if (centroid != null) {
								labelXpos = centroid[0];
								labelYpos = centroid[1];
								setLabelPosition(labelXpos, labelYpos, _geometry.getProjection());
							} else {
								double centerPoint[] = _geometry.getBounds().getCenterArray();
								labelXpos = centerPoint[0];
								labelYpos = centerPoint[1];
								setLabelPosition(labelXpos, labelYpos, _geometry.getProjection());
							}
						}

						if (recompute) {
							clearLabelPixelPosition();

							// This uses the same rule as the shortcut recompute: keep the cached
							// angle while the resolution is unchanged.
							if (_labelResolution == -1 || _labelResolution != getLayer().getMap().getResolution()) {
								_labelResolution = getLayer().getMap().getResolution();
								clearLabelOrientation();
							}						
						}

						if (!hasLabelPixelPosition()) computeTextLabelPositionOrientation();

						if (hasLabelPixelPosition()) {
							drawTextLabel(canvas);
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getActionName(int action) {
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			return "ACTION_DOWN";
		case MotionEvent.ACTION_UP:
			return "ACTION_UP";
		case MotionEvent.ACTION_POINTER_DOWN:
			return "ACTION_POINTER_DOWN";
		case MotionEvent.ACTION_POINTER_UP:
			return "ACTION_POINTER_UP";
		case MotionEvent.ACTION_MOVE:
			return "ACTION_MOVE";
		default:
			return "OTHER?";
		}
	}

	protected void _createDefaultStyle() {
		// default point and line style
		_defaultStyle.setAntiAlias(true);
		_defaultStyle.setColor(0xff424242);

		// border default style
		_defaultBorderStyle.setAntiAlias(true);
		_defaultBorderStyle.setColor(0xff424242);

		// Label default style
		_labelDefaultStyle.setAntiAlias(true);
		_labelDefaultStyle.setColor(0xff424242);
		_labelDefaultStyle.setStyle(Paint.Style.FILL);
		_labelDefaultStyle.setTextSize(20);
	}

	protected void _createStyleWhenSelected() {
		// Adding the first style would reset the normal style index to 0. The previous index is
		// restored so that creating the selection style does not change the unselected appearance.
		int previousStyle = _selectedStyle;
		Paint paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(0xff00ff00);
		paint.setStrokeWidth(5);

		addStyle(paint);
		// The new selection style is the last entry of the list.
		_selectedStyleWhenSelected = _styleList.size() - 1;
		_selectedStyle = previousStyle;

		// The border style, by default, is the same as the geometry
		previousStyle = _borderSelectedStyle;
		// The border gets its own copy of the selection paint, forced to stroke by addBorderStyle.
		addBorderStyle(new Paint(paint));
		_borderSelectedStyleWhenSelected = _borderStyleList.size() - 1;
		_borderSelectedStyle = previousStyle;
	}

	/**
	 * Defines a border style for the styleList of the feature. When the first
	 * border style is added, borderSelectedStyle is set to point to that, and
	 * shouldn't be changed without a call to selectBorderStyle().
	 * 
	 * @param borderStyle		The border style to be added
	 */
	public void addBorderStyle(Paint borderStyle) {
		// The paint is copied before being set to stroke, so the caller's paint is never changed.
		borderStyle = new Paint(borderStyle);
		borderStyle.setStyle(Paint.Style.STROKE);
		_borderStyleList.add(borderStyle);
		// The first border added becomes the active one. Later additions need selectBorderStyle to
		// become active.
		if (_borderStyleList.size() == 1){
			_borderSelectedStyle = 0;
		}
	}

	/**
	 * Adds a style to the styleList of the feature. When the first style
	 * is added, selectedStyle is set to point to that, and
	 * shouldn't be changed without a call to selectStyle().
	 * 
	 * @param style			The style to be added
	 */
	public void addStyle(Paint style) {
		_styleList.add(style);
		// The first style added becomes the active one. Later additions need selectStyle to become
		// active.
		if (_styleList.size() == 1){
			_selectedStyle = 0;
		}
	}

	/**
	 * Assigns the touch listener of the map to the feature to be searched for pixel intersection when a touch event occurs
	 * 
	 * @param map					The map to have the feature added
	 */
	public void assignToMap(final Map map) {
		if (map == null) return;

		// A low priority registers the listener at position 0, the start of the panel listener
		// list.
		if (_touchPriority != null && _touchPriority == TouchPriority.LOW) {
			map.getPanel().addTouchListener(this, 0);
		} else {
			map.getPanel().addTouchListener(this);
		}

		if (map.getGoogleView() != null && map.getGoogleView().getOverlayPanel() != null) {
			if (_touchPriority != null && _touchPriority == TouchPriority.LOW) {
				map.getGoogleView().getOverlayPanel().addTouchListener(this, 0);
			} else {
				map.getGoogleView().getOverlayPanel().addTouchListener(this);
			}
		}
		
		// The tap handler is registered on the layer's map, not on the argument, so the layer must
		// already belong to a map.
		getLayer().getMap().getEvents().register(_actionTapHandler, "singletapconfirmed");
		
		setDiscriminateByGeometryOnDraw(map.getDiscriminateFeaturesByGeometryOnDraw());
		setDiscriminateByGeometryOnTouch(map.getDiscriminateFeaturesByGeometryOnTouch());
	}

	/**
	 * Performs the coordinate projection of the geometry and the label position to the new projection.
	 * 
	 * @param projectionName		The new projection
	 */
	public void changeProjection(String projectionName) {
		_geometry.changeProjection(projectionName);
		if (_labelPosition != null)
			_labelPosition.changeProjection(projectionName);
	}

	protected void clearLabelOrientation() {
		_labelOrientation = null;
		_labelRotationPixelPositionX = null;
		_labelRotationPixelPositionY = null;
	}

	protected void clearLabelPixelPosition() {
		_labelPixelPosition = null;
		_labelPixelPositionX = null;
		_labelPixelPositionY = null;
	}

	protected void clearTouchedPixel() {
		_touchedPixelX = null;
		_touchedPixelY = null;
	}

	protected void clearTouchedPoint() {
		_touchedPoint = null;
	}

	/**
	 * Remove the mapTip from the feature
	 */
	public void destroyMapTip() {
		if (_mapTip != null) {
			_mapTip.destroy();
			getLayer().getMap().getEvents().unregister(_actionHandler, "forceclosemaptip");
			// This mirrors the registration condition, so the map-click listener kept for
			// unselection stays registered.
			if (_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick()) {
				getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
			}

			_layer.removeMapTip(_mapTip);
			_mapTip = null;
		}
	}

	protected void drawTextLabel(Canvas canvas) {
		Paint style = getLabelSelectedStyle();
		if (style == null) {
			return;
		}

		if (canvas != null && _labelPixelPositionX != null && _labelPixelPositionY != null) {
			boolean rotate = false;

			// The canvas is rotated only for a non-zero angle with a known pivot, and it is
			// rotated back by the same angle afterwards so later drawing is not affected.
			if (_labelRotationPixelPositionX != null && _labelRotationPixelPositionY != null && _labelOrientation != null && _labelOrientation != 0) {
				rotate = true;
				canvas.rotate(_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
			}

			Paint textborder = null;

			// The stroke outline is drawn first and the filled text over it, giving the text a
			// halo in the label border colour.
			if (getLabelBorderSize() > 0) {
				textborder = new Paint(getLabelSelectedStyle());
				textborder.setStyle(Paint.Style.STROKE);
				textborder.setStrokeWidth(getLabelBorderSize());
				textborder.setColor(getLabelBorderColor());
			}

			// The vertical offset only shifts the drawn text. It does not shift the stored pixel
			// position.
			if (textborder != null) canvas.drawText(_label, _labelPixelPositionX, _labelPixelPositionY + _mLabelOffsetY, textborder);
			canvas.drawText(_label, _labelPixelPositionX, _labelPixelPositionY + _mLabelOffsetY, style);

			if (rotate) canvas.rotate(-_labelOrientation, _labelRotationPixelPositionX, _labelRotationPixelPositionY);
		}
	}

	/**
	 * Returns the table of the attributes that are related to the feature.
	 * The table is a set of name/value pairs.
	 * 
	 * @return 					The attributes list of the feature
	 */
	public NameValueList getAttributeList() {
		return _attributes;
	}

	/**
	 * Returns the attribute value related to the feature for the given name/key.
	 * 
	 * @param name
	 *            a string with the attribute name.
	 * 
	 * @return the attribute value of the given name.
	 * 
	 */
	public Object getAttributeValue(String name) {
		return _attributes.getValue(name);
	}

	/**
	 * Search in the border style lists, in this order: zoom per level selected border style,
	 * scale per level selected border style, zoom per level border style, scale per level border style,
	 * border style when selected and border style - and return the first applicable.
	 * When there is no applicable border style, the default border style is returned.
	 * In case of error, the default border object (defaultBorderStyle) is
	 * returned.
	 * 
	 * @return the style object of the current border style list.
	 * 
	 */
	public Paint getBorderSelectedStyle() {
		// The lists are checked in this order: selected per zoom level, selected per scale,
		// unselected per zoom level, unselected per scale, the style-when-selected index, then the
		// normal index. An active list whose entry holds null returns null, which hides the
		// border.
		try {
			if (_selected && _selectedBorderStylePerZoomLevelList != null && _selectedBorderStylePerZoomLevelActive != null) {
				if (_selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue() != null)
					return (Paint) _selectedBorderStylePerZoomLevelList.getElement(_selectedBorderStylePerZoomLevelActive).getValue();
				else
					return null;
			}

			if (_selected && _selectedBorderStylePerScaleList != null && _selectedBorderStylePerScaleActive != null) {
				if (_selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue() != null)
					return (Paint) _selectedBorderStylePerScaleList.getElement(_selectedBorderStylePerScaleActive).getValue();
				else
					return null;
			}

			if (!_selected && _borderStylePerZoomLevelList != null && _borderStylePerZoomLevelActive != null) {
				if (_borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue() != null)
					return (Paint) _borderStylePerZoomLevelList.getElement(_borderStylePerZoomLevelActive).getValue();
				else
					return null;
			}

			if (!_selected && _borderStylePerScaleList != null && _borderStylePerScaleActive != null) {
				if (_borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue() != null)
					return (Paint) _borderStylePerScaleList.getElement(_borderStylePerScaleActive).getValue();
				else
					return null;
			}

			// The style index is range-checked against the list, so a stale index falls through to
			// the default border style instead of failing.
			if (_selected && _borderSelectedStyleWhenSelected >= 0 && _borderSelectedStyleWhenSelected < _borderStyleList.size())
				return _borderStyleList.get(_borderSelectedStyleWhenSelected);

			if (_borderSelectedStyle >= 0 && _borderSelectedStyle < _borderStyleList.size())
				return _borderStyleList.get(_borderSelectedStyle);

		} catch (Exception ignored) {
			Log.e("[Feature]","Error loading border style.");
		}
		return _defaultBorderStyle;
	}

	/**
	 * Returns the border style of the feature at the position indicated by the index
	 * parameter in the border style list.
	 * 
	 * @param index			The index of the border style to be returned
	 * @return				The border style
	 */
	public Paint getBorderStyle(int index) {
		return _borderStyleList.get(index);
	}

	public Integer getBorderStylePerScaleActive() {
		return _borderStylePerScaleActive;
	}

	public NameValueList getBorderStylePerScaleList() {
		return _borderStylePerScaleList;
	}

	public Integer getBorderStylePerZoomLevelActive() {
		return _borderStylePerZoomLevelActive;
	}

	public NameValueList getBorderStylePerZoomLevelList() {
		return _borderStylePerZoomLevelList;
	}

	/**
	 * @return 						The bounding box of the feature
	 */
	public Extent getBounds() {
		return _bounds;
	}

	/**
	 * @return 						If the maptip should be based on the middle point of the geometry or not
	 */
	public boolean getCenterMaptipOnMiddlePoint() {
		return centerMaptipOnMiddlePoint;
	}

	public Marker getCurrentMarker() {
		if (_selected) {
			return _selectedIconMarker;	
		} else {
			return _iconMarker;
		}		
	}

	protected boolean getDiscriminateByGeometryOnDraw() {
		return discriminateByGeometryOnDraw;
	}

	protected boolean getDiscriminateByGeometryOnTouch() {
		return discriminateByGeometryOnTouch;
	}

	public String getId() {
		return _id;
	}

	protected int getLabelBorderColor() {
		return mLabelBorderColor;
	}

	protected float getLabelBorderSize() {
		return mLabelBorderSize;
	}

	/**
	 * Returns the pixel position of the label, the position where the drawing of the 
	 * label should start.
	 * 
	 * @return						The pixel position, or null if it is not computed
	 */
	protected int[] getLabelPixelPosition() {
		if (hasLabelPixelPosition()) {
			return new int[] { _labelPixelPositionX, _labelPixelPositionY };
		}

		return null;
	}

	protected int[] getLabelRotationPixelPosition() {
		if (hasLabelRotationPixelPosition()) {
			return new int[] { _labelRotationPixelPositionX, _labelRotationPixelPositionY };
		}

		return null;
	}

	public int getLabelSafeMargin(int resolution) {
		return _labelSafeMargin;
	}

	public Paint getLabelSelectedStyle() {
		try {
			if (_selected && _selectedLabelStylePerZoomLevelList != null && _selectedLabelStylePerZoomLevelActive != null) {
				if (_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() != null)
					return (Paint) _selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue();
				else
					return null;
			}

			if (_selected && _selectedLabelStylePerScaleList != null && _selectedLabelStylePerScaleActive != null) {
				if (_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() != null)
					return (Paint) _selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue();
				else
					return null;
			}

			if (!_selected && _labelStylePerZoomLevelList != null && _labelStylePerZoomLevelActive != null) {
				if (_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() != null)
					return (Paint) _labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue();
				else
					return null;
			}

			if (!_selected && _labelStylePerScaleList != null && _labelStylePerScaleActive != null) {
				if (_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() != null)
					return (Paint) _labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue();
				else
					return null;
			}

			// Without an explicit label style, the default label style is returned even when
			// per-scale or per-zoom label lists exist, as long as the feature is not selected.
			if (_labelStyle != null) {
				if (_selected && _labelSelectedStyle != null)
					return _labelSelectedStyle;

				// An active selected list entry of null suppresses the label even while
				// unselected.
				if (_selectedLabelStylePerZoomLevelList != null && _selectedLabelStylePerZoomLevelActive != null) {
					if (_selectedLabelStylePerZoomLevelList.getElement(_selectedLabelStylePerZoomLevelActive).getValue() == null)
						return null;
				}

				if (_labelStylePerZoomLevelList != null && _labelStylePerZoomLevelActive != null) {
					if (_labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue() != null)
						return (Paint) _labelStylePerZoomLevelList.getElement(_labelStylePerZoomLevelActive).getValue();
					else
						return null;
				}

				if (_selectedLabelStylePerScaleList != null && _selectedLabelStylePerScaleActive != null) {
					if (_selectedLabelStylePerScaleList.getElement(_selectedLabelStylePerScaleActive).getValue() == null)
						return null;
				}

				if (_labelStylePerScaleList != null && _labelStylePerScaleActive != null) {
					if (_labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue() != null)
						return (Paint) _labelStylePerScaleList.getElement(_labelStylePerScaleActive).getValue();
					else
						return null;
				}

			} else {
				return _labelDefaultStyle;
			}

			// This is reached when no active list decided the result, so the explicit label style
			// applies.
			return _labelStyle;
		} catch (Exception ignored) {
			Log.e("[Feature]","Error loading label style");
		}

		return _labelDefaultStyle;
	}

	public Integer getLabelStylePerScaleActive() {
		return _labelStylePerScaleActive;
	}

	public NameValueList getLabelStylePerScaleList() {
		return _labelStylePerScaleList;
	}

	public Integer getLabelStylePerZoomLevelActive() {
		return _labelStylePerZoomLevelActive;
	}

	public NameValueList getLabelStylePerZoomLevelList() {
		return _labelStylePerZoomLevelList;
	}

	/**
	 * Returns the layer that contains the current feature.
	 * 
	 * @return the layer of the feature.
	 * 
	 */
	public Vector getLayer() {
		return _layer;
	}

	/**
	 * Gets the map tip object
	 * 
	 * @return the map tip instance
	 */
	public View getMapTip() {
		return _mapTip;
	}

	/**
	 * Gets the map tip content of the feature.
	 * 
	 * @return the map tip content of the feature or null if there is no maptip.
	 * 
	 */
	public View getMapTipContent() {
		if (_mapTip != null)
			return _mapTip.getContent();
		else
			return null;
	}

	public Coordinates getMaptipCoordinates() {
		return _maptipCoordinates;
	}

	public MaptipPositioning getMaptipPositioningMode() {
		return _maptipPositioningMode;
	}

	/**
	 * @return If the feature is navigable or not
	 */
	public boolean getNavigable() {
		return _navigable;
	}

	/**
	 * Returns the number of border styles for the feature.
	 * 
	 * @return					The number of styles
	 */
	public int getNumBorderStyles() {
		return _borderStyleList.size();
	}

	/**
	 * Returns the number of styles for the feature.
	 * 
	 * @return 					The number of styles
	 */
	public int getNumStyles() {
		return _styleList.size();
	}

	/**
	 * @return		If the maptip should be visualized in the touched point projected to the geometry or not
	 */
	public boolean getProjectTouchedPointToGeometry() {
		return _projectTouchedPointToGeometry;
	}

	/**
	 * Returns the projection of the feature geometry.
	 * 
	 * @return the projection name of the feature.
	 * 
	 */
	public String getProjection() {
		if (_geometry != null) {
			return _geometry.getProjection();
		} else {
			return null;
		}
	}

	/**
	 * @return the flag showing if the event has to be consumed or not.
	 */
	public boolean getPropagateFeatureTouch() {
		// Propagation is stored inverted, as the consume flag.
		return !consumeTouchEvent;
	}

	/**
	 * Returns the flag indicating if the marker bitmaps not shared with the layer are recycled
	 * when removing the feature from the map
	 * 
	 * @return					True to recycle the marker bitmaps, false otherwise
	 */
	public boolean getRecicleMarkerBitmapOnDelete() {
		return _recicleMarkerBitmapOnDelete;
	}

	/**
	 * @return					The select property of the feature
	 */
	public boolean getSelectable() {
		return _selectable;
	}

	public Integer getSelectedBorderStylePerScaleActive() {
		return _selectedBorderStylePerScaleActive;
	}

	public NameValueList getSelectedBorderStylePerScaleList() {
		return _selectedBorderStylePerScaleList;
	}

	public Integer getSelectedBorderStylePerZoomLevelActive() {
		return _selectedBorderStylePerZoomLevelActive;
	}

	public NameValueList getSelectedBorderStylePerZoomLevelList() {
		return _selectedBorderStylePerZoomLevelList;
	}

	public int getSelectedLabelStylePerScaleActive() {
		return _selectedLabelStylePerScaleActive;
	}

	public NameValueList getSelectedLabelStylePerScaleList() {
		return _selectedLabelStylePerScaleList;
	}

	public int getSelectedLabelStylePerZoomLevelActive() {
		return _selectedLabelStylePerZoomLevelActive;
	}

	public NameValueList getSelectedLabelStylePerZoomLevelList() {
		return _selectedLabelStylePerZoomLevelList;
	}

	public Marker getSelectedMarker() {
		return _selectedIconMarker;
	}

	/**
	 * Search in the style lists, in this order: zoom per level selected style,
	 * scale per level selected style, zoom per level style, scale per level style,
	 * style when selected and style, and return the first applicable.
	 * Calls to selectStyle() will specify the current style when there is no
	 * per scale or per zoom level style, and calls to selectStyleWhenSelected() will
	 * specify the current style when selected in the same case.
	 * When there is no applicable style, the default style is returned.
	 * In case of error, the default style object (defaultStyle) is returned.
	 * 
	 * @return					The style object of the current style list
	 */
	public Paint getSelectedStyle() {
		try {
			// The same precedence applies as for borders. A null value in the active list entry
			// returns null, and the draw methods then skip the feature and mark it as not drawn.
			if (_selected && _selectedStylePerZoomLevelList != null && _selectedStylePerZoomLevelActive != null) {
				if (_selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue() != null)
					return (Paint) _selectedStylePerZoomLevelList.getElement(_selectedStylePerZoomLevelActive).getValue();
				else
					return null;
			}

			if (_selected && _selectedStylePerScaleList != null && _selectedStylePerScaleActive != null) {
				if (_selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue() != null)
					return (Paint) _selectedStylePerScaleList.getElement(_selectedStylePerScaleActive).getValue();
				else
					return null;
			}

			if (!_selected && _stylePerZoomLevelList != null && _stylePerZoomLevelActive != null) {
				if (_stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue() != null)
					return (Paint) _stylePerZoomLevelList.getElement(_stylePerZoomLevelActive).getValue();
				else
					return null;
			}

			if (!_selected && _stylePerScaleList != null && _stylePerScaleActive != null) {
				if (_stylePerScaleList.getElement(_stylePerScaleActive).getValue() != null)
					return (Paint) _stylePerScaleList.getElement(_stylePerScaleActive).getValue();
				else
					return null;
			}

			// The style-when-selected index only applies while selected and only when it points
			// inside the style list.
			if (_selected && _selectedStyleWhenSelected >= 0 && _selectedStyleWhenSelected < _styleList.size())
				return _styleList.get(_selectedStyleWhenSelected);

			if (_selectedStyle >= 0 && _selectedStyle < _styleList.size())
				return _styleList.get(_selectedStyle);

		} catch (Exception ignored) {
			Log.e("[Feature]","Error loading style.");
		}
		return _defaultStyle;
	}

	public Integer getSelectedStylePerScaleActive() {
		return _selectedStylePerScaleActive;
	}

	public NameValueList getSelectedStylePerScaleList() {
		return _selectedStylePerScaleList;
	}

	public Integer getSelectedStylePerZoomLevelActive() {
		return _selectedStylePerZoomLevelActive;
	}

	public NameValueList getSelectedStylePerZoomLevelList() {
		return _selectedStylePerZoomLevelList;
	}

	/**
	 * Returns the style of the feature at the position indicated by the index
	 * parameter.
	 * 
	 * @param index 			The index of the style to be returned
	 * @return 					The style
	 */
	public Paint getStyle(int index) {
		return _styleList.get(index);
	}

	public Integer getStylePerScaleActive() {
		return _stylePerScaleActive;
	}

	public NameValueList getStylePerScaleList() {
		return _stylePerScaleList;
	}

	public Integer getStylePerZoomLevelActive() {
		return _stylePerZoomLevelActive;
	}

	public NameValueList getStylePerZoomLevelList() {
		return _stylePerZoomLevelList;
	}

	public View.OnTouchListener getTouchListener() {
		return this;
	}

	/**
	 * @return					The touch priority of the feature
	 */
	public TouchPriority getTouchPriority() {
		return _touchPriority;
	}

	/**
	 * @return					The touchable property of the feature
	 */
	public boolean getTouchable() {
		return _touchable;
	}

	protected Integer getTouchedPixelX() {
		return _touchedPixelX;
	}

	protected Integer getTouchedPixelY() {
		return _touchedPixelY;
	}

	protected Pixel getTouchedPoint() {
		return _touchedPoint;
	}

	/**
	 * @return					The margin of pixels when a touch event occurs
	 */
	public int getTouchingTolerance() {
		return _touchingTolerance;
	}

	/**
	 * Returns the unselected image of the markers
	 * 
	 * @return 					The image instance for unselected markers
	 * @see Marker
	 */
	public Marker getUnselectedMarker() {
		return _iconMarker;
	}

	public boolean getUseMarkerTouchingTolerance() {
		return _useMarkerTouchingTolerace;
	}

	/**
	 * @return 					The visibility of the feature
	 */
	public boolean getVisibility() {
		return _visibility;
	}

	public boolean hasLabel() {
		return _showLabel && ((_label != null) && !_label.isEmpty());
	}

	protected boolean hasLabelPixelPosition() {
		return _labelPixelPositionX != null && _labelPixelPositionY != null;
	}

	protected boolean hasLabelRotationPixelPosition() {
		return _labelRotationPixelPositionX != null && _labelRotationPixelPositionY != null;
	}

	/**
	 * Hides the map tip if it exists
	 */
	public void hideMaptip() {
		if (_mapTipContent != null && _mapTip != null) {
			if (_mapTip.isVisible()) {
				if (!_layer.getDestroyMapTipOnClose()) {
					_mapTip.hide();
				} else {
					destroyMapTip();
				}
			}
		}
	}

	protected void init()
	{
		// Create the default styles
		_createDefaultStyle();
	}
	
	public boolean isPixelInFeature(int x, int y) {
		// A feature with no layer passes this check, but the inner test then needs a layer, so the
		// result is still false.
		if (_layer == null || (_layer.isTouchinEnabled() && getLayer().isFeatureSelectionEnabled())) {				

			if (_touchable && _geometry != null && _layer != null && _layer.getVisibility() && _layer.getMap() != null) {
				// Convert the input canvas coordinate to map coordinates
				double[] coords = _layer.getMap().getCoordFromPixelArray(x, y, false);
				double delta = 0;
				int tolerance = 0;
				if (getTouchingTolerance() > 0)
					tolerance = getTouchingTolerance();
				else if (_layer.getTouchingTolerance() > 0)
					tolerance = _layer.getTouchingTolerance();

				if (tolerance > 0) {
					// The tolerance in pixels is converted to map units along the x axis.
					double[] pixelDelta = _layer.getMap().getCoordFromPixelArray(0, 0, tolerance, 0, false);
					delta = pixelDelta[2] - pixelDelta[0];
				}

				if (_geometry.contains(coords[0], coords[1], _layer.getMap().getProjection(), delta) ||
						(_iconMarker != null && _isMarkerPointTouched(_geometry, x, y))) {
					return true;
				}

			}
		}

		return false;
	}

	protected boolean isPixelTouched() {
		return _touchedPixelX != null && _touchedPixelY != null;
	}

	/**
	 * Returns if the geometry is resizable or not
	 * @return if the geometry can be resized or not.
	 */
	public boolean isResizable() {
		if (_geometry != null) {
			return _geometry.isResizable();
		}

		return false;
	}

	/**
	 * Gets the flag that indicates if the feature is selected or not.
	 * 
	 * @return a flag that indicates if the feature is selected or no
	 * 
	 */
	public boolean isSelected() {
		return _selected;
	}

	/**
	 * Indicates if the given pixel is inside the feature after a single tap
	 * 
	 * @param x
	 *            the pixel in x axis.
	 * @param y
	 *            the pixel in y axis.
	 * @return the result.
	 * 
	 */
	public boolean isTouched(int x, int y) {
		if (_layer == null || (_layer.isTouchinEnabled() && _layer.isFeatureSelectionEnabled())) {				
			if (_layer != null) {

				boolean isGMapsVisible = _layer.getMap().googleMapsViewVisible();

				// Only single taps are accepted. The panel checked depends on whether the Google
				// Maps view is currently showing.
				if ((!isGMapsVisible && !_layer.getMap().getPanel().getSingleTapped()) || (isGMapsVisible && !_layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped())) {
					// Ignore when it is not a simple tap event
					return false;
				}

				return this.isPixelInFeature(x, y);
			}
		}

		return false;
	}

	protected void manageFeatureMaptip() {

		if (getLayer() != null && !getLayer().getShowMaptipEnabled()) {
			return;
		}
		
		// A selectable feature shows its tip only while selected. A non-selectable one shows it on
		// every tap.
		if (_mapTipContent != null && ((_selectable && isSelected()) || !_selectable)) {		

			// If no tip exists, one is created. An existing tip is toggled: hidden or destroyed
			// when visible, shown when hidden.
			if (_mapTip == null) {
				boolean maptipByPoint = false;

				Coordinates coord = null;

				// Explicit bounds take priority for placing the tip, using their centre.
				if (getBounds() == null) {
					if (getGeometry() != null && getGeometry() != null) {							
						// Projecting the touch onto the geometry only applies when a touched pixel
						// is still stored.
						if (getProjectTouchedPointToGeometry() && isPixelTouched()) {
							double[] newCoord = _layer.getMap().getCoordFromPixelArray(getTouchedPixelX(), getTouchedPixelY(), false);
							double[] projected = getGeometry().pointGeometryProjectionArray(newCoord[0], newCoord[1], _layer.getMap().getProjection());

							if (projected != null) {
								coord = new Coordinates(projected[0], projected[1], getGeometry().getProjection());
								maptipByPoint = true;
							}
						}						
						if (!maptipByPoint) {
							// Line types use their vertices, so the first vertex of the line is
							// the fallback anchor.
							boolean useGeometryVertices = getGeometry().isLineType();
							if (getCenterMaptipOnMiddlePoint()) {
								double[] coords = getGeometry().getMiddlePointArray();
								if (coords != null) {
									coord = new Coordinates(coords[0], coords[1], getGeometry().getProjection());
								} else {
									coord = getGeometry().getCentroidArray() != null ? new Coordinates(getGeometry().getCentroidArray()[0], getGeometry().getCentroidArray()[1],
											getGeometry().getProjection()) :	new Coordinates(((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getX(),
													((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getY(), getGeometry().getProjection());
								}
							} else {
								coord = new Coordinates(((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getX(),
										((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getY(), getGeometry().getProjection());
							}
						}
					}
				} else {
					coord = getBounds().getCenter();
				}

				if (coord != null) {
					if (_mapTipOffset != null) {
						_mapTip = new MapTip(getLayer().getMap().getContext(), coord, _mapTipOffset[0], _mapTipOffset[1], _mapTipOffset[2], _mapTipOffset[3]);
					} else {
						_mapTip = new MapTip(getLayer().getMap().getContext(), coord, 0, 0, 0, 0);
					}
					// For lines, or on-touch positioning without a marker, the stored touch
					// coordinates override the computed anchor.
					if (getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
						_mapTip.setCoordinates(getMaptipCoordinates());
					}

					if (_mapTipOptions != null) {
						_mapTip.setDrawOnTop(_mapTipOptions[0]);
						_mapTip.setCloseOnClick(_mapTipOptions[1]);
						_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
						_mapTip.setExclusive(_mapTipOptions[3]);
						_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
					}

					_mapTip.setFeature(this);

					_mapTip.setContent(_mapTipContent);
					_mapTip.setMap(getLayer().getMap());

					_layer.addMapTip(_mapTip);
					
					// Listening for the force-close and map-click events is tied to the tip's life
					// and undone in destroyMapTip.
					getLayer().getMap().getEvents().register(_actionHandler, "forceclosemaptip");

					// If unselection on map click is enabled, the layer setup already registered
					// the map-click listener, so it is not registered twice.
					if (_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick()) {
						getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
					}
				}
			} else {
				if (_mapTip.isVisible()) {
					if (!_layer.getDestroyMapTipOnClose()) {
						_mapTip.hide();
					} else {
						destroyMapTip();
					}
				} else {
					if (getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || _maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					_mapTip.show();
				}
			}
		}
	}


	/**
	 * Handles the touch events of the map panels. On a single tap released over the feature,
	 * the touched pixel is stored and the "featureclicked" event is triggered. When the
	 * feature over registration is enabled in the map, a "featureover" event is triggered
	 * on press over the feature.
	 * 
	 * @param view
	 *            the touched panel, which holds the current extent as tag.
	 * @param event
	 *            the event information.
	 * 
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The flag is reset on every touch event so that a tap only counts when it was confirmed
		// on the release that set it.
		singleTapped = false;
		
		// Only press events (when map feature-over registration is on) and release events are
		// handled. Both also require a drawn, touchable feature with a geometry on a layer with
		// touch and selection enabled.
		if ((_layer != null && drawn) && ((event.getAction() == MotionEvent.ACTION_DOWN && (event.getAction() == MotionEvent.ACTION_DOWN && _layer.getMap().isRegisterFeatureOverEnabled())) || 
				(event.getAction() == MotionEvent.ACTION_UP)) && _layer.isTouchinEnabled() && _layer.isFeatureSelectionEnabled() && _touchable && _geometry != null) {
			if (_layer != null && _layer.getVisibility() && _layer.getMap() != null) {
				boolean isGMapsVisible = _layer.getMap().googleMapsViewVisible();
				// Double taps are left to the map (for zooming) and never select features.
				if ((!isGMapsVisible && _layer.getMap().getPanel().getDoubleTapped()) || (isGMapsVisible && _layer.getMap().getGoogleView().getOverlayPanel().getDoubleTapped())) {
					// Ignore double taps
					return false;
				}

				int gestureCode = 0;
				if ((!isGMapsVisible) && _layer.getMap().getPanel().getSingleTapped()) {
					gestureCode = 1;
				} else if (isGMapsVisible && _layer.getMap().getGoogleView().getOverlayPanel().getSingleTapped()) {
					gestureCode = 1;
				}

				final int SINGLE_TAP = 1;
				// A feature-over check happens on press, independent of whether the gesture is a
				// single tap.
				final int FEATURE_OVER = event.getAction() == MotionEvent.ACTION_DOWN && (_layer.getMap() != null && _layer.getMap().isRegisterFeatureOverEnabled()) ? 1 : 0;
							
				if (gestureCode == SINGLE_TAP || FEATURE_OVER == 1) {						

					// The event apply to this feature
					if (!discriminateByGeometryOnTouch) {
						// The panel tag holds the current visible extent. Features outside it are
						// skipped before any costlier containment test.
						if (!((Extent) view.getTag()).intersects(getGeometry().getBounds())) {
							return false;
						}
					} else {
						if (!((Extent) view.getTag()).intersects(getGeometry())) {
							return false;
						}
					}
					
					// Get the coordinates (x,y) of the action event
					double[] coord = _layer.getMap().getCoordFromPixelArray((int) event.getX(), (int) event.getY(), false);
					String projName = _layer.getMap().getProjection();

					int tolerance = 0;
					double delta = 0;

					if (getTouchingTolerance() > 0)
						tolerance = getTouchingTolerance();
					else if (_layer.getTouchingTolerance() > 0)
						tolerance = _layer.getTouchingTolerance();

					if (tolerance > 0) {
						// The pixel tolerance is converted to map units by measuring the map
						// distance between pixel 0 and pixel tolerance on the x axis. The
						// feature's own tolerance takes precedence over the layer's.
						double[] pixelDelta = _layer.getMap().getCoordFromPixelArray(0, 0, tolerance, 0, false);
						delta = pixelDelta[2] - pixelDelta[0];
					}
					
					// For geometries other than points and rectangles, discard touches whose
					// tolerance box neither contains nor is contained in the geometry bounds
					int isOutsideGeometryExtent = 0;
					if (_geometry != null && !(_geometry instanceof Point) && !(_geometry instanceof Rectangle)) {
						Extent extent = _geometry.getBounds();

						// The touch box is the touched coordinate widened by delta on each side.
						// The touch is only kept when that box and the geometry bounds contain one
						// another in either direction.
						isOutsideGeometryExtent = (Extent.contains(extent.getMinX(), extent.getMinY(), extent.getMaxX(), extent.getMaxY(), extent.getProjection(), coord[0]-delta, coord[1]-delta, 
								coord[0]+delta, coord[1]+delta, projName, false) || Extent.contains(coord[0]-delta, coord[1]-delta, coord[0]+delta, coord[1]+delta, projName, 
										extent.getMinX(),extent.getMinY(), extent.getMaxX(), extent.getMaxY(), extent.getProjection(), false)) ? 0 : 1;	
					}					

					if (gestureCode == SINGLE_TAP) {
						// A tap counts on release if it falls inside the geometry within the
						// tolerance, or inside the marker image area.
						if (((_geometry != null && isOutsideGeometryExtent == 0 && _geometry.contains(coord[0], coord[1], projName, delta)) 
								|| (_iconMarker != null && _isMarkerPointTouched(_geometry, (int) event.getX(), (int) event.getY()))) 
								&& event.getAction() == MotionEvent.ACTION_UP) {

							singleTapped = true;							
							// Remember the touched pixel
							setTouchedPixel((int) event.getX(), (int) event.getY());
							
							// For lines, or on-touch positioning without a marker, the map tip is
							// anchored at the touched point projected onto the geometry. If no
							// projection exists, the raw touched coordinate is used.
							if (_mapTipContent != null && _geometry != null && (_geometry.isLineType() || 
									_maptipPositioningMode == MaptipPositioning.ONTOUCH && _iconMarker == null)) {
								double[] resCoord = _geometry.pointGeometryProjectionArray(coord[0], coord[1], projName);
								if (resCoord != null) {
									coord[0] = resCoord[0];
									coord[1] = resCoord[1];
									
									projName = _geometry.getProjection();
								}
		
								setMaptipCoordinates(coord[0], coord[1], projName);
							}

							_layer.getMap().getEvents().trigger(new Event("featureclicked"));

							// Returning true consumes the release so that panels further down the
							// listener list do not also react.
							return true;

						}
					} else if ((_geometry != null && isOutsideGeometryExtent == 0 && _geometry.contains(coord[0], coord[1], projName, delta)) || (_iconMarker != null && _isMarkerPointTouched(_geometry, (int) event.getX(), (int) event.getY()))) {
						_layer.getMap().getEvents().trigger(new Event("featureover", this));
					}

				} 

				// Set the last process touched pixel to undetermined
				clearTouchedPixel();

			}
		}

		// Feature-over and non-matching events are never consumed.
		return false;
	}

	/**
	 * Sets the flag that indicates the feature is selected.
	 * If the feature is not selectable, the function does not take any action.
	 * 
	 */
	public void select() {
		if (_selectable) {
			_selected = true;
			if (_defaultStyle != null) {
				if (_selectedStyleWhenSelected < 0) _createStyleWhenSelected();
			}

			// The selected label style can differ, so the cached angle is dropped.
			_labelOrientation = null;

			// A redraw is requested on whichever view is currently showing. The layer must already
			// have a map.
			if (_layer.getMap().googleMapsViewVisible()) {
				_layer.getMap().getGoogleView().redrawOverlay();	        	
			} else {
				_layer.getMap().getMainPanel().refreshPanel();
			}
		}
	}

	/**
	 * Switch to the border style of the feature at the position indicated by the index
	 * parameter in the border style list, but only if the index is valid.
	 * 
	 * @param index			The index of the border style selected
	 */
	public void selectBorderStyle(int index) {
		if (index < 0 || index >= _borderStyleList.size()) return;
		_borderSelectedStyle = index;
	}

	/**
	 * Indicates that the Feature is using this border style when it is selected and
	 * there is no selected border style in the per scale or per zoom level lists.
	 * The index parameter will specify the position in the border style array of 
	 * the Feature.
	 * 
	 * @param index			The index of the border style selected
	 */
	public void selectBorderStyleWhenSelected(int index) {
		if (index < 0 || index >= _borderStyleList.size()) return;
		_borderSelectedStyleWhenSelected = index;
	}

	/**
	 * Switches to the style of the feature at the position indicated by the index
	 * parameter in the style list, but only if the index is valid.
	 * 
	 * @param index 		The index of the style selected
	 */
	public void selectStyle(int index) {
		if (index < 0 || index >= _styleList.size()) return;
		_selectedStyle = index;
	}


	/**
	 * Indicates that the Feature is using this style when it is selected and
	 * there is no selected style in the per scale or per zoom level lists.
	 * The index parameter will specify the position in the style array of the 
	 * Feature.
	 * 
	 * @param index			The index of the style selected
	 */
	public void selectStyleWhenSelected(int index) {
		if (index < 0 || index >= _styleList.size()) return;
		_selectedStyleWhenSelected = index;
	}

	/**
	 * Sets as active the first entry of the list whose scale is greater than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param scale			The actual scale of the map
	 */	
	public void setBorderStylePerScaleActive(double scale){
		Integer actualIndex = null;
		if (_borderStylePerScaleList != null) {
			actualIndex = 0;
			int lastIndex = _borderStylePerScaleList.getSize();
			// The loop finds the first entry whose name, parsed as a scale, is at or above the
			// current scale. For names "1000", "5000", "20000" and scale 3000 it picks index 1. A
			// scale of 50000 matches none, so the last index is used. Entry names must parse as
			// numbers, and entries are expected in increasing scale order.
			while (actualIndex < lastIndex) {
				if (scale <= Double.parseDouble(_borderStylePerScaleList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			// An empty list leaves the index at -1, which the style lookups then fail to read and
			// catch, falling back to the default style.
			if (actualIndex >= _borderStylePerScaleList.getSize()) {
				actualIndex = _borderStylePerScaleList.getSize() - 1;
			}
		}
		_borderStylePerScaleActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose zoom level is lower than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param zoomLevel		The actual zoom level of the map
	 */
	public void setBorderStylePerZoomLevelActive(int zoomLevel){
		Integer actualIndex = null;
		if (_borderStylePerZoomLevelList != null) {
			actualIndex = 0;
			int lastIndex = _borderStylePerZoomLevelList.getSize();
			// The loop finds the first entry whose name, parsed as a zoom level, is at or below
			// the current zoom. For names "15", "10", "5" and zoom 12 it picks index 1. A zoom of
			// 3 matches none, so the last index is used. Entries are expected in decreasing zoom
			// order.
			while (actualIndex < lastIndex) {
				if (zoomLevel >= Integer.parseInt(_borderStylePerZoomLevelList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _borderStylePerZoomLevelList.getSize()) {
				actualIndex = _borderStylePerZoomLevelList.getSize() - 1;
			}
		}

		_borderStylePerZoomLevelActive = actualIndex;
	}

	/**
	 * Sets the bounds of the feature. When set, its center is used to place the map tip.
	 * 
	 * @param bounds		The max and min coordinates of the feature
	 */
	public void setBounds(Extent bounds) {
		_bounds = bounds;
	}

	public void setCenterMaptipOnMiddlePoint(boolean centerMaptipOnMiddlePoint) {
		this.centerMaptipOnMiddlePoint = centerMaptipOnMiddlePoint;
	}

	protected void setDiscriminateByGeometryOnDraw(boolean discriminate) {
		discriminateByGeometryOnDraw = discriminate;
	}

	protected void setDiscriminateByGeometryOnTouch(boolean discriminate) {
		discriminateByGeometryOnTouch = discriminate;
	}

	/**
	 * Activates or deactivates the drawing of the border of a geometry when either
	 * selected or unselected. This property only is applied to features with
	 * geometry type LinearRing, Polygon or a line type.
	 * 
	 * @param draw			True to draw the borders, false otherwise
	 */
	public void setDrawBorder(boolean draw) {
		// Borders are only kept for rings, polygons and line types. For other geometries the flag
		// is always false.
		this._drawBorder = (_geometry instanceof LinearRing ||
				_geometry instanceof Polygon ||
				_geometry.isLineType() ?
						draw : false);
	}

	public void setDrawn(boolean drawn) {
		this.drawn = drawn;
	}

	/**
	 * Establishes the feature geometry to use in the object
	 * 
	 * @param geometry 			The new geometry of the feature
	 */
	public void setGeometry(Geometry geometry) {
		// The projection to use is the current geometry's, then the layer's, then the map's. The
		// new geometry is reprojected in place to match it.
		String proj = getProjection();

		// The projection of the geometry is set using the first inherited property found
		if (proj == null) {
			if (_layer != null) {
				proj = _layer.getProjection();

				if (proj == null)
					proj = _layer.getMap().getProjection();
			}
		}

		// Apply the automatic reprojection of geometries
		if (proj != null && geometry.getProjection().compareTo(proj) != 0)
			geometry.changeProjection(proj);

		_geometry = geometry;

		// An existing label position is moved to the new geometry's centroid, or to its bounds
		// centre when there is no centroid.
		if (_labelPosition != null) {
			double labelXpos = 0, labelYpos = 0;
			double centroid[] = geometry.getCentroidArray();
			if (centroid != null) {
				labelXpos = centroid[0];
				labelYpos = centroid[1];
			} else {
				double centerPoint[] = _geometry.getBounds().getCenterArray();
				labelXpos = centerPoint[0];
				labelYpos = centerPoint[1];
			}
			setLabelPosition(labelXpos, labelYpos, _geometry.getProjection());
		}

        // A label already placed on screen is repositioned at once. Otherwise its position is
        // cleared so it is computed again on the next draw.
        if (hasLabelPixelPosition() && getLayer() != null && getLayer().getMap() != null) {
            setLabelPixelPosition(getLayer().getMap().getPixelFromCoordArray(_labelPosition.getX(), _labelPosition.getY(), _labelPosition.getProjection()));
        } else {
            clearLabelPixelPosition();
        }
        
		// The old angle was fitted to the old shape, so it is always discarded.
		clearLabelOrientation();
	}

	/**
	 * The icon image representing the unselected mode of (Point) type features
	 * 
	 * @param icon 				The image instance
	 * @see Marker
	 */
	public void setIconImage(Marker icon) {
		_iconMarker = icon;
	}

	/**
	 * Establishes the id of the feature. The id must be unique for each feature
	 * of the layer.
	 * 
	 * @param id 				The new unique id of the feature
	 */
	public void setId(String id) {
		_id = id;
	}

	protected void setLabelBorderColor(int borderColor) {
		mLabelBorderColor = borderColor;
	}

	protected void setLabelBorderSize(float borderSize) {
		mLabelBorderSize = borderSize;
	}

	public void setLabelOffsetY(int offset) {
		_mLabelOffsetY = offset;
	}

	protected void setLabelRotationPixelPosition(int offsetX, int offsetY) {
		_labelRotationPixelPositionX = offsetX;
		_labelRotationPixelPositionY = offsetY;
	}

	public void setLabelSafeMargin(int safeMargin) {
		_labelSafeMargin = safeMargin;
	}

	public void setLabelSelectedStyle(Paint selectedStyle) {
		if (selectedStyle != null) {
			_labelSelectedStyle = new Paint(selectedStyle);
		} else {
			_labelSelectedStyle = null;
		}
	}

	public void setLabelStyle(Paint style) {
		if (style != null) { 
			_labelStyle = new Paint(style);
		} else {
			_labelStyle = null;
		}
	}

	/**
	 * Sets as active the first entry of the list whose scale is greater than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param scale		The actual scale of the map
	 */
	public void setLabelStylePerScaleActive(double scale){
		Integer actualIndex = null;
		if (_labelStylePerScaleList != null) {
			actualIndex = 0;
			int lastIndex = _labelStylePerScaleList.getSize();
			while (actualIndex < lastIndex) {
				if (scale <= Double.parseDouble(_labelStylePerScaleList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _labelStylePerScaleList.getSize()) {
				actualIndex = _labelStylePerScaleList.getSize() - 1;
			}
		}
		_labelStylePerScaleActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose zoom level is lower than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param zoomLevel			The actual zoomLevel of the map
	 */
	public void setLabelStylePerZoomLevelActive(int zoomLevel){
		Integer actualIndex = null;
		if (_labelStylePerZoomLevelList != null) {
			actualIndex = 0;
			int lastIndex = _labelStylePerZoomLevelList.getSize();
			while (actualIndex < lastIndex) {
				if (zoomLevel >= Integer.parseInt(_labelStylePerZoomLevelList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _labelStylePerZoomLevelList.getSize()) {
				actualIndex = _labelStylePerZoomLevelList.getSize() - 1;
			}
		}
		_labelStylePerZoomLevelActive = actualIndex;
	}

	/**
	 * Establishes the layer of the feature. This function is used internally
	 * but it can be used to easily change a feature from a layer.
	 * 
	 * @param layer 			The layer that contains the feature
	 */
	public void setLayer(Vector layer) {
		_layer = layer;

		if (getGeometry() != null) {
			// The projection of the geometry is reset to the upper level (layer's projection if not null)
			if (_layer.getProjection() != null && getGeometry().getProjection().compareTo(_layer.getProjection()) != 0)
				getGeometry().changeProjection(_layer.getProjection());
			// The projection of the geometry is reset to the upper level (global map's projection)
			else if (layer.getMap() != null && layer.getMap().getProjection() != null && getGeometry().getProjection().compareTo(layer.getMap().getProjection()) != 0)
				getGeometry().changeProjection(layer.getMap().getProjection());
		}

		if (layer.getMap() != null) {
			assignToMap(layer.getMap());
		}
		
		// The map-click listener for unselection is registered here, so the layer must have a map
		// when that option is on.
		if (layer.getUnselectFeaturesOnMapClick()) {
			getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
		}
	}

	/**
	 * Sets the offset of the map tip (left, top, right, bottom) in pixels
	 * 
	 * @param offset				An array with the four values
	 */
	public void setMapTipOffset(Integer[] offset) {
		_mapTipOffset = offset;
		if (_mapTip != null) {
			// An existing tip takes the offset immediately. Offsets are left, top, right and
			// bottom.
			_mapTip.setOffsetValues(offset[0], offset[1], offset[2], offset[3]); 
		}
	}

	/**
	 * Allows to specify a series of options for the map tip shown when touching the
	 * geometry of the feature associated.
	 * 
	 * @param options					If a boolean is true, the default behavior of the map tip
	 * 									will be the following:
	 * 									- options[0]: draw on top mode. It indicates if the map tip will be drawn
	 * 									 over the markers
	 * 									- options[1]: close on click. It indicates if the map tip will  be closed when touched.
	 * 									- options[2]: close on map click. It indicates if the map tip will be closed when the
	 * 									 map is touched.
	 * 									- options[3]: exclusive. It indicates if the map only will show one map tip at the time.
	 * 									- options[4]: adjust to geometry.
	 * 
	 * @see MapTip
	 */
	public void setMapTipOptions(Boolean[] options) {
		_mapTipOptions = options;
		if (_mapTip != null) {
			// The options array needs at least five entries, in the order draw on top, close on
			// click, close on map click, exclusive and adjust to geometry.
			_mapTip.setDrawOnTop(options[0]);
			_mapTip.setCloseOnClick(_mapTipOptions[1]);
			_mapTip.setCloseOnMapClick(_mapTipOptions[2]);
			_mapTip.setExclusive(_mapTipOptions[3]);
			_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
		}
	}

	public void setMaptipPositioningMode(MaptipPositioning maptipPositioningMode) {
		_maptipPositioningMode = maptipPositioningMode;
	}

	/**
	 * Sets if the feature is navigable or not
	 * 
	 * @param navigable			If the feature is navigable
	 */
	public void setNavigable(boolean navigable) {
		_navigable = navigable;
	}

	/**
	 * Sets if the map tip is placed on the touched point projected to the geometry ("true")
	 * or not (default, "false")
	 * 
	 * @param project			If the map tip position has to be projected to the geometry or not
	 */
	public void setProjectTouchedPointToGeometry(boolean project) {
		_projectTouchedPointToGeometry = project;
	}

	/**
	 * @param propagate			The flag showing if the event has to be consumed or not.
	 */
	public void setPropagateFeatureTouch(boolean propagate) {
		this.consumeTouchEvent = !propagate;
	}

	/**
	 * Sets the flag indicating to recycle the marker bitmaps not shared with the layer
	 * when removing the feature from the map.
	 * 
	 * @param destroyBitmaps	To recycle or not the marker bitmaps
	 */
	public void setRecicleMarkerBitmapOnDelete(boolean destroyBitmaps) {
		_recicleMarkerBitmapOnDelete = destroyBitmaps;
	}

	/**
	 * @param selectable		Select property of the feature
	 */
	public void setSelectable(boolean selectable) {
		_selectable = selectable;
	}

	/**
	 * Sets as active the first entry of the list whose scale is greater than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param scale			The actual scale of the map
	 */
	public void setSelectedBorderStylePerScaleActive(double scale){
		Integer actualIndex = null;
		if (_selectedBorderStylePerScaleList != null) {
			actualIndex = 0;
			int lastIndex = _selectedBorderStylePerScaleList.getSize();
			while (actualIndex < lastIndex) {
				if (scale <= Double.parseDouble(_selectedBorderStylePerScaleList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _selectedBorderStylePerScaleList.getSize()) {
				actualIndex = _selectedBorderStylePerScaleList.getSize() - 1;
			}
		}
		_selectedBorderStylePerScaleActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose zoom level is lower than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param zoomLevel					The actual zoom level of the map
	 */
	public void setSelectedBorderStylePerZoomLevelActive(int zoomLevel){
		Integer actualIndex = null;
		if (_selectedBorderStylePerZoomLevelList != null) {
			actualIndex = 0;
			int lastIndex = _selectedBorderStylePerZoomLevelList.getSize();
			while (actualIndex < lastIndex) {
				if (zoomLevel >= Integer.parseInt(_selectedBorderStylePerZoomLevelList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _selectedBorderStylePerZoomLevelList.getSize()) {
				actualIndex = _selectedBorderStylePerZoomLevelList.getSize() - 1;
			}
		}
		_selectedBorderStylePerZoomLevelActive = actualIndex;
	}

	/**
	 * The icon image representing the selected mode of (Point) type features
	 * 
	 * @param icon 					The image instance
	 * @see Marker
	 */
	public void setSelectedIconImage(Marker icon) {
		_selectedIconMarker = icon;
	}

	/**
	 * Sets as active the first entry of the list whose scale is greater than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param scale				The actual scale of the map
	 */
	public void setSelectedLabelStylePerScaleActive(double scale){
		Integer actualIndex = null;
		if (_selectedLabelStylePerScaleList != null) {
			actualIndex = 0;
			int lastIndex = _selectedLabelStylePerScaleList.getSize();
			while (actualIndex < lastIndex) {
				if (scale <= Double.parseDouble(_selectedLabelStylePerScaleList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _selectedLabelStylePerScaleList.getSize()) {
				actualIndex = _selectedLabelStylePerScaleList.getSize() - 1;
			}
		}
		_selectedLabelStylePerScaleActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose zoom level is lower than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param zoomLevel					The actual zoom level of the map
	 */
	public void setSelectedLabelStylePerZoomLevelActive(int zoomLevel){
		Integer actualIndex = null;
		if (_selectedLabelStylePerZoomLevelList != null) {
			actualIndex = 0;
			int lastIndex = _selectedLabelStylePerZoomLevelList.getSize();
			while (actualIndex < lastIndex) {
				if (zoomLevel >= Integer.parseInt(_selectedLabelStylePerZoomLevelList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _selectedLabelStylePerZoomLevelList.getSize()) {
				actualIndex = _selectedLabelStylePerZoomLevelList.getSize() - 1;
			}
		}
		_selectedLabelStylePerZoomLevelActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose scale is greater than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param scale				The actual scale of the map
	 */
	public void setSelectedStylePerScaleActive(double scale){
		Integer actualIndex = null;
		if (_selectedStylePerScaleList != null) {
			actualIndex = 0;
			int lastIndex = _selectedStylePerScaleList.getSize();
			while (actualIndex < lastIndex) {
				if (scale <= Double.parseDouble(_selectedStylePerScaleList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _selectedStylePerScaleList.getSize()) {
				actualIndex = _selectedStylePerScaleList.getSize() - 1;
			}
		}
		_selectedStylePerScaleActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose zoom level is lower than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param zoomLevel					The actual zoom level of the map
	 */
	public void setSelectedStylePerZoomLevelActive(int zoomLevel){
		Integer actualIndex = null;
		if (_selectedStylePerZoomLevelList != null) {
			actualIndex = 0;
			int lastIndex = _selectedStylePerZoomLevelList.getSize();
			while (actualIndex < lastIndex) {
				if (zoomLevel >= Integer.parseInt(_selectedStylePerZoomLevelList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _selectedStylePerZoomLevelList.getSize()) {
				actualIndex = _selectedStylePerZoomLevelList.getSize() - 1;
			}
		}
		_selectedStylePerZoomLevelActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose scale is greater than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param scale				The actual scale of the map
	 */
	public void setStylePerScaleActive(double scale){
		Integer actualIndex = null;
		if (_stylePerScaleList != null){
			actualIndex = 0;
			int lastIndex = _stylePerScaleList.getSize();
			while(actualIndex < lastIndex){
				if (scale <= Double.parseDouble(_stylePerScaleList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _stylePerScaleList.getSize())
				actualIndex = _stylePerScaleList.getSize()-1;
		}
		_stylePerScaleActive = actualIndex;
	}

	/**
	 * Sets as active the first entry of the list whose zoom level is lower than or equal to the given one.
	 * If there is none, the last entry is used.
	 * @param zoomLevel					The actual zoom level of the map
	 */
	public void setStylePerZoomLevelActive(int zoomLevel){
		Integer actualIndex = null;
		if (_stylePerZoomLevelList != null){
			actualIndex = 0;
			int lastIndex = _stylePerZoomLevelList.getSize();
			while (actualIndex < lastIndex)
			{
				if (zoomLevel >= Integer.parseInt(_stylePerZoomLevelList.getElement(actualIndex).getName()))
					break;
				actualIndex++;
			}
			if (actualIndex >= _stylePerZoomLevelList.getSize())
				actualIndex = _stylePerZoomLevelList.getSize()-1;
		}
		_stylePerZoomLevelActive = actualIndex;
	}

	/**
	 * This method asks to update the active values in function of the actual scale/zoom.
	 * 
	 * @param scale					The actual scale of the map
	 * @param zoomLevel				The actual zoom level of the map
	 */
	public void setStylesActives(double scale, int zoomLevel) {
		setStylesPerScaleActives(scale);
		setStylesPerZoomLevelActives(zoomLevel);
	}


	/**
	 * This method asks to update the active values in function of the actual scale.
	 * 
	 * @param scale					The actual scale of the map
	 */
	public void setStylesPerScaleActives(double scale) {
		setStylePerScaleActive(scale);
		setSelectedStylePerScaleActive(scale);

		setBorderStylePerScaleActive(scale);
		setSelectedBorderStylePerScaleActive(scale);

		setLabelStylePerScaleActive(scale);
		setSelectedLabelStylePerScaleActive(scale);

		// A new style can change the text size, so the cached label angle is dropped and
		// recomputed on the next draw.
		_labelOrientation = null;
	}

	/**
	 * This method asks to update the active values in function of the actual zoom.
	 * 
	 * @param zoomLevel				The actual zoomLevel of the map
	 */
	public void setStylesPerZoomLevelActives(int zoomLevel) {
		setStylePerZoomLevelActive(zoomLevel);
		setSelectedStylePerZoomLevelActive(zoomLevel);

		setBorderStylePerZoomLevelActive(zoomLevel);
		setSelectedBorderStylePerZoomLevelActive(zoomLevel);

		setLabelStylePerZoomLevelActive(zoomLevel);
		setSelectedLabelStylePerZoomLevelActive(zoomLevel);

		// A new style can change the text size, so the cached label angle is dropped and
		// recomputed on the next draw.
		_labelOrientation = null;
	}

	/**
	 * Establishes the touch priority for the feature.
	 * 
	 * @param touchPriority		The priority for the feature
	 * @see TouchPriority
	 */
	public void setTouchPriority(TouchPriority touchPriority) {
		_touchPriority = touchPriority;
	}

	/**
	 * Sets the touchable property of the feature
	 * 
	 * @param touchable			Touchable property of the feature
	 */
	public void setTouchable(boolean touchable) {
		_touchable = touchable;
	}

	protected void setTouchedPixel(int x, int y) {
		_touchedPixelX = x;
		_touchedPixelY = y;
	}

	protected void setTouchedPoint(int x, int y) {
		if (_touchedPoint != null) {
			_touchedPoint.setValues(x,  y);
		} else {
			_touchedPoint = new Pixel(x, y);
		}
	}

	/**
	 * Sets the margin of pixels when a touch event occurs
	 * 
	 * @param tolerance			The number of pixels of the margin when touching the screen
	 */
	public void setTouchingTolerance(int tolerance) {
		_touchingTolerance = tolerance;
	}

	public void setUnselectOnMapClick(boolean enable) {
		try {
			if (enable) {
				getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
			} else {
				getLayer().getMap().getEvents().unregister(_actionHandler, "mapclicked");
			}
		} catch (Exception e) {
			Log.e("[Feature]","Exception " + (enable ? "registering" : "unregistering") + " mapclick events");
		}
	}

	public void setUseMarkerTouchingTolerance(boolean use) {
		_useMarkerTouchingTolerace = use;	
	}

	/**
	 * Creates and shows the map tip if it exists.
	 * 
	 * @see #setMapTipContent(View)
	 * @see #setMapTipOffset(Integer[])
	 * @see #setMapTipOptions(Boolean[])
	 */
	public void showMaptip() {
		if (getLayer() != null && !getLayer().getShowMaptipEnabled()) {
			return;
		}
		
		if (_mapTipContent != null) {		
			if (_mapTip == null) {
				Coordinates coord = 	null;
				if (getBounds() == null) {
					if (getGeometry() != null) {									
						boolean useGeometryVertices = getGeometry().isLineType();
						if (getCenterMaptipOnMiddlePoint()) {
							double[] coords = getGeometry().getMiddlePointArray();
							if (coords != null) {
								coord = new Coordinates(coords[0], coords[1], getGeometry().getProjection());
							} else {
								// When no middle point is available, the centroid is used, or else
								// the first vertex.
								coord = getGeometry().getCentroid() != null ? 
										new Coordinates(getGeometry().getCentroidArray()[0], getGeometry().getCentroidArray()[1], getGeometry().getProjection()) :
											new Coordinates(
													((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getX(),
													((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getY(), 
													getGeometry().getProjection());
							}
						} else {
							coord = new Coordinates(
									((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getX(),
									((Point)getGeometry().getVertices(useGeometryVertices).get(0)).getY(), 
									getGeometry().getProjection());
						}
					}
				} else {
					coord = getBounds().getCenter();
				}
				if (coord != null) {
					if (_mapTipOffset != null) {
						_mapTip = new MapTip(getLayer().getMap().getContext(), coord, _mapTipOffset[0], _mapTipOffset[1], _mapTipOffset[2], _mapTipOffset[3]);
					} else {
						_mapTip = new MapTip(getLayer().getMap().getContext(), coord, 0, 0, 0, 0);
					}
					if (getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || 
							_maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
						_mapTip.setCoordinates(getMaptipCoordinates());
					}

					if (_mapTipOptions != null) {
						_mapTip.setDrawOnTop(_mapTipOptions[0]);
						_mapTip.setCloseOnClick(_mapTipOptions[1]);
						_mapTip.setCloseOnMapClick(_mapTipOptions[2]);						
						_mapTip.setExclusive(_mapTipOptions[3]);
						_mapTip.setAdjustToGeometry(_mapTipOptions[4]);
					}

					_mapTip.setFeature(this);

					_mapTip.setContent(_mapTipContent);
					_mapTip.setMap(getLayer().getMap());

					_layer.addMapTip(_mapTip);
					getLayer().getMap().getEvents().register(_actionHandler, "forceclosemaptip");

					// If unselection on map click is enabled, the map-click listener is already
					// registered by the layer setup.
					if (_mapTip.getCloseOnMapClick() && !getLayer().getUnselectFeaturesOnMapClick()) {
						getLayer().getMap().getEvents().register(_actionHandler, "mapclicked");
					}
				}
			} else {
				if (!_mapTip.isVisible()) {
					if (getMaptipCoordinates() != null && _geometry != null && (_geometry.isLineType() || 
							_maptipPositioningMode == MaptipPositioning.ONTOUCH) && _iconMarker == null) {
						_mapTip.setCoordinates(getMaptipCoordinates());
					}
					_mapTip.show();
				}
			}
		}
	}

	/**
	 * Hides the map tip, unselects the feature and refreshes the map view.
	 */
	public void unselect() {
		hideMaptip();

		_selected = false;

		if (_layer.getMap().googleMapsViewVisible()) {
			_layer.getMap().getGoogleView().redrawOverlay();	        	
		} else {
			_layer.getMap().getMainPanel().refreshPanel();
		}

		// The unselected label style can differ, so the cached angle is dropped.
		_labelOrientation = null;
	}

}
