/*
 * Holds the view state of a georeferenced map and derives everything drawn from it. A centre, a
 * zoom level that indexes a list of resolutions in map units per pixel, and a selected projection
 * together fix the visible extent. Layers, controls, graphic objects and an events manager hang
 * off the map; moves and zooms clamp the centre to the max extent, rebuild the cached extents,
 * keep an optional Google Maps panel in step, redraw layers and fire events such as
 * "extentchanged" and "zoomchanged". Pixel and coordinate conversions use the Google projection
 * while that panel is visible and linear interpolation across the current extent otherwise.
 * Switching to a Google base layer saves the projection, resolutions, max extent and base layer so
 * they can be put back later, and destroy tears the whole structure down.
 */
package com.android.gsl_map_lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.graphicobject.TextGraphicObject;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.MapOverlayPanel;
import com.android.gsl_map_lib.tool.OutOfMapBar;
import com.android.gsl_map_lib.widget.MapLayout;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class Map {

	/**
	 * Container that init fills with the bitmap panel, the screen capture view and the overlay
	 * panel; it is taken from the Activity layout by id when present, otherwise created there.
	 */
	private MapLayout _mainView;
	
	/**
	 * Configured container size in pixels; getWidth and getHeight return these only when both the
	 * overlay panel and the main view measure zero.
	 */
	private int _width = 30;
	private int _height = 30;
	/**
	 * Fallback size used by updateMapExtent when the measured width or height is 0; -1 means
	 * unset, and resize, setWidth and setHeight clear both values again.
	 */
	private int _candidateHeight = -1;
	private int _candidateWidth = -1;
	/**
	 * Current centre, kept in the map projection by moveTo and updateMapExtent; until the first
	 * move it is null and no extent can be computed.
	 */
	public Coordinates _center = null;
	/**
	 * Projection codes the map may switch to; selectedProjection indexes this list and
	 * getProjection reads the entry at that index, with -1 meaning none is selected.
	 */
	private ArrayList<String> supportedProjectionList = new ArrayList<String>();
	private int selectedProjection = -1;
	/**
	 * Resolutions in map units per pixel, indexed by zoom level; _generateResList and
	 * setResolutions fill it from largest (level 0, most zoomed out) to smallest.
	 */
	private ArrayList<Double> _resolutionList = new ArrayList<Double>();
	/**
	 * Default level-0 resolution of 1.40625 degrees per pixel, so 256 pixels span the full 360
	 * degrees of longitude.
	 */
	private double _defaultMaxResolution = 180.0 / 128.0;
	/**
	 * Index into _resolutionList; -1 until a level is set, and redraw returns at once while it is
	 * negative.
	 */
	public int zoomLvl = -1;
	/**
	 * Number of levels that _generateResList and getResolutionsFromParameters produce; the
	 * list-based setters overwrite it with the list size.
	 */
	private int _numZoomLvls = 20;
	/**
	 * Cached view extent and its pan bound; the getters build them lazily when null, and moves,
	 * zooms and resizes rebuild them.
	 */
	Extent _extent;
	Extent _maxPanExtent;
	/**
	 * Bound that moveTo and zoomTo keep the view inside; it starts as the whole longitude and
	 * latitude range, and null turns the clamping off.
	 */
	private Extent _maxExtent = new Extent(-180, -90, 180, 90, "EPSG:4326");
	private ArrayList<Layer> _layers = new ArrayList<Layer>();
	private ArrayList<Control> _controls = new ArrayList<Control>();
	/**
	 * While false, redraw does nothing; addLayers turns it off during a batch and then restores
	 * the earlier value.
	 */
	private boolean _doRequests = true;
	/**
	 * In getZoomForResolution, true picks whichever bracketing level is closer and false picks the
	 * finer of the two.
	 */
	private boolean _closestResolution = true;
	/**
	 * Dispatches named events such as "addlayer", "extentchanged", "zoomchanged" and "timeout" to
	 * listeners.
	 */
	private EventsManager _events = new EventsManager();
	private ArrayList<GraphicObject> _graphicObjectList = new ArrayList<GraphicObject>();
	/**
	 * Milliseconds handed to each new TimeoutThread.
	 */
	private int _timeOut = 15000;
	private TimeoutThread _timeOutThread = null;
	/**
	 * Text object currently placed by showMessage; the next message replaces it.
	 */
	private TextGraphicObject _message = null;
	/**
	 * How long, in milliseconds, showMessage keeps its text before the removal is posted.
	 */
	private int _messageTime = 10000;
	/**
	 * When true, _requestsTimeOut shows _errorLoadingLayersMsg followed by the names of the layers
	 * that timed out.
	 */
	protected boolean _showErrorLoadingMsg = false;
	protected String _errorLoadingLayersMsg = "These layers can't be loaded:";
	protected boolean _touchingFeaturesEnabled = true;
	/**
	 * Null until addGoogleView; googleMapsViewVisible needs it non-null and VISIBLE, and that
	 * check selects the Google branch in the conversion and move methods.
	 */
	protected GooglePanel _googleMapsView = null;
	private boolean _dragging = false;
	private boolean _loading = false;
	private boolean _zooming = false;
	/**
	 * Count of outstanding layer requests, raised and lowered by addPendingLayerRequests and
	 * removePendingLayerRequests and set back to 0 at the start of each redraw.
	 */
	private int _pendingLayerRequests = 0;
	private int _overlayedElements = 0;
	/**
	 * Map tips currently shown; adds and removes are ignored while the map is being destroyed.
	 */
	private ArrayList<MapTip> _mapTipVisibleList = new ArrayList<MapTip>();
	/**
	 * Projection, resolution list, base layer and max extent saved by changeMapPropertiesForGoogle
	 * and read back by restoreMapPropertiesFromGoogle.
	 */
	private ArrayList<Double> _resolutionListToRestore = null;
	private String _projectionToRestore = null;
	private Layer _baseLayer = null;
	private Layer _baseLayerToRestore = null;
	private Extent _maxExtentToRestore = null;
	/**
	 * True only while a zoom-changing moveTo or zoomTo is running, so listeners reached during
	 * that call can ask getZoomChanged.
	 */
	private boolean _zoomChanged = false;
	/**
	 * Three parallel lists with one entry per constrained layer: its name, its scale limit, and
	 * whether the scale was at or above the limit at the last check; addScaleLimit and
	 * removeScaleLimit keep the indices aligned.
	 */
	private ArrayList<String> _constrainedScaleLayerList = new ArrayList<String>();
	private ArrayList<Double> _constrainedScaleLimitList = new ArrayList<Double>();
	private ArrayList<Boolean> _constrainedScaleExceededList = new ArrayList<Boolean>();
	private long _touchMoveDelayMinTime = 600;

	/**
	 * Set by addControl when a DragPan or GestureControl is added; addLayer uses them to restart
	 * those controls when a GOOGLE layer arrives.
	 */
	private boolean dragPanControlOn = false;
	private boolean gestureControlOn = false;
	private boolean clearPanelOnRedraw = true;
	private MapOverlayPanel mainPanel = null;
	private ImageViewPanel _screenCaptureView = null;
	private BitmapPanel bitmapScreenView = null;
	/**
	 * Zoom level saved by changeMapPropertiesForGoogle; restoreMapPropertiesFromGoogle compares it
	 * with the current level to decide whether layers must reload, then clears it.
	 */
	private Integer oldZoom = null;
	/**
	 * True only during the moveTo that restoreMapPropertiesFromGoogle makes when the zoom level
	 * differs from oldZoom.
	 */
	private boolean reloadLayers = false;
	/**
	 * Set at the start of destroy; it makes addLayer, addLayers and the map tip methods return
	 * early and stops removeLayer from firing events or refreshing.
	 */
	private boolean _destroying = false;
	private boolean _debugMode = false;
	private boolean _loadTimeOutEnabled = false;
	/**
	 * Drawable id for the map background; null until init looks up defaultMapBackgroundResource by
	 * name, and the tiled flag decides whether the views repeat it.
	 */
	private Integer mapBackgroundResource = null;
	private boolean mapTiledBackgroundResource = false;
	private String defaultMapBackgroundResource = "google_grid_tile";
	private boolean defaultMapTiledBackgroundResource = true;
	private boolean updateTilesOnScreenCaptureView = true;
	private boolean discriminateFeaturesByGeometryOnTouch = false;
	private boolean discriminateFeaturesByGeometryOnDraw = false;
	private boolean disableHardwareAcceleration = false;
	private boolean registerFeatureOverEnabled = false;
	/**
	 * Rule getNearestZoomForResolution applies when a resolution falls between two levels.
	 */
	private NearestZoomDefinitionType nearestZoomDefinition = NearestZoomDefinitionType.LESS_DIFFERENCE;
	private Context _context;
	
	public static final String LIB_TAG = "GLS_MAP_LIB";
	
	/**
	 * ALWAYS_PRIOR picks the coarser bracketing level (lower index), ALWAYS_POSTERIOR the finer
	 * one (higher index), and LESS_DIFFERENCE the one whose resolution is numerically closer, ties
	 * going to the finer level.
	 */
	public enum NearestZoomDefinitionType {
	    ALWAYS_PRIOR, ALWAYS_POSTERIOR, LESS_DIFFERENCE
	}
	
	/**
	 * Builds the views, starts with EPSG:4326 as the single supported projection and generates
	 * _numZoomLvls resolutions halving from 1.40625; zoomLvl stays -1, so nothing draws until a
	 * move or zoom sets a level.
	 */
	public Map(Context context, int width, int height) {
		_context = context;
		
		_width = width;
		_height = height;
		
		init(context);
		
		this.supportedProjectionList.add("EPSG:4326");
		
		this.selectedProjection = 0;
		
		_generateResList(_defaultMaxResolution, 0);
	}

		
		/**
		 * Adds the layer and refreshes the overlay panel; see addLayer(Layer, boolean).
		 */
		public int addLayer(Layer layer) {
			return this.addLayer(layer, true);
		}

		/**
		 * Bounds at the given resolution around the current centre, or around the max extent
		 * centre when no centre is set.
		 */
		public Extent calculateBounds(double resolution) {
			return this.calculateBounds(null, resolution);
		}

		/**
		 * Returns minX, minY, maxX, maxY around the centre, falling back to the max extent centre;
		 * null when neither exists or when the resolution is not positive after the fallback to
		 * the current one.
		 */
		public double[] calculateBoundsArray(double resolution) {
			Coordinates center = this.getCenter();
			if (center == null && _maxExtent != null) center = _maxExtent.getCenter();
			
			if (center == null) return null;
			
			return this.calculateBoundsArray(center.getX(), center.getY(), resolution, this.getHeight(), this.getWidth());
		}

		/**
		 * Extent at the current zoom level around a point given in the map projection; null while
		 * no valid level is set.
		 */
		public Extent calculateExtent(double x, double y) {
			return this.calculateExtent(x, y, this.getProjection());
		}
		
		public double[] calculateExtentArray(double x, double y) {
			return this.calculateExtentArray(x, y, this.getProjection());
		}

		/**
		 * Tears the map down: unlinks the main view, sets _destroying so layer removal fires no
		 * events and does no refresh, then destroys layers, events, views, the timeout thread,
		 * controls, graphic objects, the message, the Google panel and the overlay panel, leaving
		 * the fields null.
		 */
		public void destroy() {
			if (_mainView != null) _mainView.removeMap();
		
			_destroying = true;
			
			if (_layers != null) {
				// Removes from the end of the list so no remaining layer shifts; each call removes
				// the layer it is given, so the loop ends when the list is empty.
				while (_layers.size() > 0) {
					removeLayer(getLayer(_layers.size() - 1), false);					
				}
			}
			_layers = null;
			
			if (_events != null) _events.destroy();
			_events = null;			
			if (_screenCaptureView != null) _screenCaptureView.destroy();
			_screenCaptureView = null;
			if (bitmapScreenView != null) bitmapScreenView.destroy();
			bitmapScreenView = null;
			
			// A still-running timeout thread is stopped before its reference is dropped.
			if (_timeOutThread != null) {
				if (!_timeOutThread.isTerminated()) _timeOutThread.terminateThread();
			}
			_timeOutThread = null;
			_context = null;
			_mainView = null;
			oldZoom = null;
			mapBackgroundResource = null;
			defaultMapBackgroundResource = null;
			
			_center = null;
			if (supportedProjectionList != null) supportedProjectionList.clear();		
			supportedProjectionList = null;
			if (_resolutionList != null) _resolutionList.clear();
			_resolutionList = null;
			_maxExtent = null;
			// Each control is destroyed before the list is cleared and dropped.
			if (_controls != null) {
				Control ctrl;
				for (Iterator<Control> iterator = _controls.iterator(); iterator.hasNext();) {
					ctrl = iterator.next();
					if (ctrl != null) ctrl.destroy();
				}
				_controls.clear();
			}
			_controls = null;
			if (supportedProjectionList != null) supportedProjectionList.clear();		
			supportedProjectionList = null;
			
			if (_graphicObjectList != null) {
				GraphicObject grobj;
				for (Iterator<GraphicObject> iterator = _graphicObjectList.iterator(); iterator.hasNext();) {
					grobj = iterator.next();
					if (grobj != null) grobj.destroy();
				}
				_graphicObjectList.clear();
			}
			_graphicObjectList = null;
			if (_message != null) _message.destroy();
			_message = null;			
			_errorLoadingLayersMsg = null;
			if (_googleMapsView != null) _googleMapsView.destroy();
			_googleMapsView = null;
			if (_mapTipVisibleList != null) _mapTipVisibleList.clear();
			_mapTipVisibleList = null;
			if (_resolutionListToRestore != null) _resolutionListToRestore.clear();
			_resolutionListToRestore = null;			
			_projectionToRestore = null;
			_baseLayer = null;
			_baseLayerToRestore = null;
			_maxExtentToRestore = null;			
			if (_constrainedScaleLayerList != null) _constrainedScaleLayerList.clear();
			_constrainedScaleLayerList = null;			
			if (_constrainedScaleLimitList != null) _constrainedScaleLimitList.clear();
			_constrainedScaleLimitList = null;			
			if (_constrainedScaleExceededList != null) _constrainedScaleExceededList.clear();
			_constrainedScaleExceededList = null;			
			if (mainPanel != null) mainPanel.destroy();
			mainPanel = null;
			_extent = null;
			_maxPanExtent = null;
		}

		/**
		 * Linear interpolation inside the given bounds; screen y grows downward, so y counts up
		 * from the bottom edge. With width 200 and height 100, pixel (50, 0) gives lonMin plus a
		 * quarter of the width, and latMax.
		 */
		public Coordinates getCoordFromPixel(int x, int y, double lonMin, double latMin, double lonMax, double latMax, String projection) {
			return new Coordinates(lonMin+((lonMax-lonMin)*(x/(double)this.getWidth())), latMin+(latMax-latMin)*((((double)this.getHeight())-(double)y)/(double)this.getHeight()), projection);
		}

		/**
		 * Converts a pixel using bounds built at the given level around the current centre,
		 * without changing the map's zoom; null when the level is beyond the list or no centre can
		 * be found.
		 */
		public double[] getCoordFromPixelArray(int i, int j, int zoomLvl) {
			double [] resultList = null;

			if (zoomLvl < _resolutionList.size()) {
				double[] bounds = this.calculateBoundsArray(_resolutionList.get(zoomLvl));
				if (bounds != null) resultList = this.getCoordFromPixel(i, j, bounds[0], bounds[1], bounds[2], bounds[3]);
			}

			return resultList;
		}

		/**
		 * Builds a Pixel from getPixelFromCoordArray, which expects non-null bounds.
		 */
		public Pixel getPixelFromCoord(double x, double y, String projection, Extent bounds) {
			int [] resultList = getPixelFromCoordArray(x, y, projection, bounds);
			return new Pixel(resultList[0], resultList[1]);
		}

		/**
		 * No reference centre or projection snapshot is passed, so the live Google projection or
		 * the current extent is used.
		 */
		public int[] getPixelFromCoordArray(double x, double y, String projection) {
			return (getPixelFromCoordArray(x, y, projection, null, null));
		}

		/**
		 * Picks the level whose resolution fits the extent on the current screen, reprojecting the
		 * passed extent in place when needed. The larger per-axis resolution wins so both axes
		 * fit: 360 by 180 degrees on 256 by 256 pixels gives max(1.40625, 0.703125) = 1.40625,
		 * level 0 of the default list.
		 */
		public int getZoomForExtent(Extent georeferencedBounds) {
			if (this.getProjection().compareTo(georeferencedBounds.getProjection()) != 0) {
				georeferencedBounds.changeProjection(this.getProjection());
			}

			double resolutionHor = georeferencedBounds.getWidth() / (double)this.getWidth(); 
			double resolutionVer = georeferencedBounds.getHeight() / (double)this.getHeight();
			
			double resolution = Math.max(resolutionHor, resolutionVer);
			
			return getZoomForResolution(resolution);
		}

		/**
		 * Moves to a point given in the map projection at the current zoom.
		 */
		public void moveTo(double x, double y) {
			moveTo(x, y, this.getProjection()); 
		}

		public boolean removeLayer(Layer layer) {
			return this.removeLayer(layer, true);
		}

		/**
		 * Applies the resource to the bitmap panel, screen capture view and overlay panel; null
		 * passes 0 to the views, which clears their background.
		 */
		public void setMapBackgroundResource(Integer mapBackgroundResource) {
			
			if (mapBackgroundResource != this.mapBackgroundResource) {
				this.mapBackgroundResource = mapBackgroundResource;
				if (bitmapScreenView != null) bitmapScreenView.setBackgroundResource(this.mapBackgroundResource != null ? this.mapBackgroundResource : 0);
				if (_screenCaptureView != null) _screenCaptureView.setBackgroundResource(this.mapBackgroundResource != null ? this.mapBackgroundResource : 0);
				mainPanel.setBackgroundResourceId(this.mapBackgroundResource);
			}
		}
	
		/**
		 * Only changes the selected index; unlike changeProjection it reprojects nothing, and an
		 * index out of range is ignored.
		 */
		public void setProjectionFromList(int pos) {
			if (pos >= 0 && pos < this.supportedProjectionList.size()) this.selectedProjection = pos;
		}
	
		/**
		 * Keeps the caller's list itself and selects its first entry, or -1 when it is empty.
		 */
		public void setSupportedProjectionList(ArrayList<String> supportedProjectionList) {
			this.supportedProjectionList = supportedProjectionList;
			this.selectedProjection = supportedProjectionList.size() > 0 ? 0 : -1;
		}
	
		/**
		 * Same as the first constructor but sets the level count before the resolution list is
		 * generated, so the list has numZoomLvls entries.
		 */
		public Map(Context context, int width, int height, int numZoomLvls) {
			_context = context;
			
			_width = width;
			_height = height;
			
			init(context);
			
			this.supportedProjectionList.add("EPSG:4326");
			
			this.selectedProjection = 0;
			
			this.setNumZoomLevels(numZoomLvls);
			
			_generateResList(_defaultMaxResolution, 0);
		}

		/**
		 * Adds a layer, possibly makes it the base layer, attaches it and returns its index. The
		 * first WMS, WMSC or Image layer becomes the base when none exists; later, a WMSC layer,
		 * or a base-flagged Image that already has an image, replaces it. The layer is reprojected
		 * to the map projection, and a non-base Image without an image is hidden rather than
		 * refreshed.
		 */
		public int addLayer(Layer layer, boolean refresh) {
			// Returns 0 while destroying, which is not the index of anything added.
			if (_destroying) return 0;
			
			if (_baseLayer == null && (layer.getType().compareTo("WMS") == 0 ||
									   layer.getType().compareTo("WMSC") == 0 ||
									   layer.getType().compareTo("Image") == 0)) {
				_baseLayer = layer;
			} else if (_baseLayer != null && (layer.getType().compareTo("WMSC") == 0 ||
											 (layer.getType().compareTo("Image") == 0 && layer.isBaseLayer && ((Image)layer).getImage() != null))) {
				_baseLayer = layer;
			}
			layer.setMap(this);

			if (this._layers == null) this._layers = new ArrayList<Layer>();
			this._layers.add(layer);

			// The event fires before the projection change and the refresh below, so listeners see
			// the layer in its own projection.
			_events.trigger(new Event("addlayer", layer));
			
			// Adding a GOOGLE layer restarts the first DragPan and GestureControl, if active, by
			// deactivating and activating them again.
			if (layer.getType().compareTo("GOOGLE") == 0) {
				if (this.dragPanControlOn) {						
					ArrayList<Integer> iDragPanList = this.getControlsByClass("com.android.gsl_map_lib.control.DragPan");
					if (iDragPanList != null && iDragPanList.size() > 0 && this.getControl(iDragPanList.get(0)).isActivated()) {
						this.getControl(iDragPanList.get(0)).deactivate();
						this.getControl(iDragPanList.get(0)).activate();
					}
				}
				if (this.gestureControlOn) {						
					ArrayList<Integer> iGestureList = this.getControlsByClass("com.android.gsl_map_lib.control.GestureControl");
					if (iGestureList != null && iGestureList.size() > 0 && this.getControl(iGestureList.get(0)).isActivated()) {
						this.getControl(iGestureList.get(0)).deactivate();
						this.getControl(iGestureList.get(0)).activate();
					}
				}
			}
			
			if (layer.getProjection().compareTo(this.getProjection()) != 0) layer.changeProjection(this.getProjection());
			
			// _baseLayer is non-null here for an Image layer, because an Image added with no base
			// becomes the base above.
			if (layer.getType().compareTo("Image") == 0 && layer.getName().compareTo(this._baseLayer.getName()) != 0 && ((Image) layer).getImage() == null) {
				layer.setVisibility(false);
			} else {
				if (refresh) this.refreshMap();
			}
			
			return _layers.size() - 1;
		}

		/**
		 * Centres a box of width*resolution by height*resolution on the point; a negative
		 * resolution means the current one and a zero resolution gives null. At (0, 0) with
		 * resolution 0.5 on 200 by 100 pixels the box is (-50, -25, 50, 25).
		 */
		public Extent calculateBounds(double lon, double lat, String projection,
										  double resolution, int height, int width) {

			
			if (resolution < 0) resolution = this.getResolution();
			
			Extent boundsVar;
			if (resolution > 0) {
				boundsVar = new Extent(lon - ((width * resolution) / 2),
							 		   lat - ((height * resolution) / 2),
							 		   lon + ((width * resolution) / 2),
							 		   lat + ((height * resolution) / 2),
							 		   projection); 
			} else {
				boundsVar = null;
			}

			return boundsVar;
		}

		/**
		 * Same box as calculateBounds, returned as minX, minY, maxX, maxY without a projection.
		 */
		public double[] calculateBoundsArray(double lon, double lat,
										  double resolution, int height, int width) {

			
			if (resolution < 0) resolution = this.getResolution();
			
			double boundsVarList[];
			if (resolution > 0) {
				boundsVarList = new double[]{lon - ((width * resolution) / 2),
					     					 lat - ((height * resolution) / 2),
					     					 lon + ((width * resolution) / 2),
					     					 lat + ((height * resolution) / 2)}; 
			} else {
				boundsVarList = null;
			}

			return boundsVarList;
		}

		/**
		 * Extent around a map-projection point at the given level, falling back to the current
		 * level when that one is out of range.
		 */
		public Extent calculateExtent(double x, double y, int zoom) {
			return this.calculateExtent(x, y, this.getProjection(), zoom);
		}

		public double[] calculateExtentArray(double x, double y, int zoom) {
			return this.calculateExtentArray(x, y, this.getProjection(), zoom);
		}

		/**
		 * System.gc only asks the runtime to collect after destroy.
		 */
		public void destroy(boolean executeGC) {
			destroy();
			if(executeGC) System.gc();
		}

		/**
		 * Converts a screen pixel to a coordinate. With the Google panel visible and
		 * useExtentMethod false, the result interpolates across the visible region's south-west
		 * and north-east corners and is in the Google layer projection; otherwise it interpolates
		 * across the current extent and carries that extent's projection.
		 */
		public Coordinates getCoordFromPixel(int x, int y, boolean useExtentMethod) {
			
			double lon, lat; String proj;
			if (this.googleMapsViewVisible() && !useExtentMethod) {
				LatLngBounds bounds = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
				double lonMax = bounds.northeast.longitude;
				double latMax = bounds.northeast.latitude;
				double lonMin = bounds.southwest.longitude;
				double latMin = bounds.southwest.latitude;
				Extent tmpEx = new Extent(lonMin, latMin, lonMax, latMax, this.getGoogleView().getGoogleLayerProjection());
				lon = tmpEx.getMinX() + (tmpEx.getWidth() * (x /(double)this.getWidth()));  
				lat = tmpEx.getMinY() + (tmpEx.getHeight() * ((((double)this.getHeight())-(double)y)/(double)this.getHeight()));
				proj = this.getGoogleView().getGoogleLayerProjection();
			} else {
				Extent bounds = this.getExtent();
				lon = bounds.getMinX() + (bounds.getWidth() * (x /(double)this.getWidth()));  
				lat = bounds.getMinY() + (bounds.getHeight() * ((((double)this.getHeight())-(double)y)/(double)this.getHeight()));
				proj = bounds.getProjection();
			}
			
			return new Coordinates(lon, lat, proj);			
		}

		/**
		 * Four-pixel conversion that reads the live Google projection.
		 */
		public double[] getCoordFromPixelArray(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, boolean useExtentMethod) {
			return getCoordFromPixelArray(x1, y1, x2, y2, x3, y3, x4, y4, useExtentMethod, null);
		}

		/**
		 * Converts a coordinate to a screen pixel, reprojecting the caller's Coordinates object in
		 * place. When the Google panel is visible and has a centre, the Google projection gives
		 * the screen point; otherwise the point is placed linearly in the current extent, with y
		 * measured down from maxY and both axes rounded to the nearest pixel.
		 */
		public Pixel getPixelFromCoord(Coordinates c) {
			int x = 0, y = 0;
			if (this.googleMapsViewVisible()) {
				if (c.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) c.changeProjection(this.getGoogleView().getGoogleLayerProjection());
				double lon = c.getX();
				double lat = c.getY();
				if (this.getGoogleView().getGoogleMapObject().getMapCenter() != null) {
					LatLng coord = new LatLng(lat, lon);
					Point pixel = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(coord);
					x = pixel.x;
					y = pixel.y;
				} else {
					Extent bounds = this.getExtent();
					if (c.getProjection().compareTo(bounds.getProjection()) != 0) c.changeProjection(bounds.getProjection());
					// With extent (0, 0, 100, 50) on 200 by 100 pixels, point (25, 40) gives x =
					// round(0.25 * 200) = 50 and y = round(0.2 * 100) = 20.
					double dx = ((c.getX() - bounds.getMinX()) / bounds.getWidth());
					x = (int) Math.round(dx * this.getWidth());
					double dy = (bounds.getMaxY() - c.getY())/bounds.getHeight();
					y = (int) Math.round(dy * this.getHeight());				
				}
			} else {
				Extent bounds = this.getExtent();
				if (c.getProjection().compareTo(bounds.getProjection()) != 0) c.changeProjection(bounds.getProjection());
				double dx = ((c.getX() - bounds.getMinX()) / bounds.getWidth());
				x = (int) Math.round(dx * this.getWidth());
				double dy = (bounds.getMaxY() - c.getY())/bounds.getHeight();
				y = (int) Math.round(dy * this.getHeight());
			}
			return new Pixel(x, y);
		}

		/**
		 * Converts a coordinate using bounds as the reference. In the Google branch it builds a
		 * window of the Google view's current span centred on the bounds' centre and places the
		 * point in it linearly; otherwise it interpolates inside the bounds, which must not be
		 * null.
		 */
		public int[] getPixelFromCoordArray(double x, double y, String projection, Extent bounds) {
			int pixX = 0;
			long pixY = 0;
	
			if (this.googleMapsViewVisible()) {
				if (projection.compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
					double[] coordList = Coordinates.changeProjection(x, y, projection, this.getGoogleView().getGoogleLayerProjection());
					x = coordList[0]; y = coordList[1];
				}
				LatLng coord;
				
				Coordinates c = bounds.getCenter();
				if (c.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0) {
					coord = new LatLng(c.getY(), c.getX());
				} else {
					c.changeProjection(this.getGoogleView().getGoogleLayerProjection());
					coord = new LatLng(c.getY(), c.getX());
				}
				
				// Span of the Google view in degrees; with a 10-degree longitude span centred on
				// 5, x = 2 lies from left = 0, so pixX = round(0.2 * width).
				double lonDifference = Math.abs(this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude - this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude),
				latDifference = Math.abs(this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude - this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude);
				// All four corner values at 0 means the Google bounds have not been computed yet,
				// so the view is updated and the spans read again; an exception there is printed
				// and the zero spans are kept.
				if (this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude == 0.0 && this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude == 0.0 && this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude == 0.0 && this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude == 0.0) {
					try {
						this.getGoogleView().getGoogleMapObject().updateView();
						lonDifference = Math.abs(this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.longitude - this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.longitude);
						latDifference = Math.abs(this.getGoogleView().getGoogleMapObject().getGoogleBounds().northeast.latitude - this.getGoogleView().getGoogleMapObject().getGoogleBounds().southwest.latitude);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				double left = coord.longitude - (lonDifference / 2);
				double up = coord.latitude + (latDifference / 2);
				pixX = (int) Math.round(((x - left)/lonDifference) * this.getWidth());
				
				pixY = Math.round(((up - y)/latDifference) * this.getHeight());				
			} else {
				if (projection.compareTo(bounds.getProjection()) != 0) {
					double[] coordList = Coordinates.changeProjection(x, y, projection, bounds.getProjection());
					x = coordList[0]; y = coordList[1];
				}
				double dx = ((x - bounds.getMinX()) / bounds.getWidth());
				pixX = (int) Math.round(dx * this.getWidth());
				double dy = (bounds.getMaxY() - y)/bounds.getHeight();
				pixY = Math.round(dy * this.getHeight());
			}
			int[] pixXY = new int[2];
			pixXY[0] = pixX;
			pixXY[1] = (int)pixY;
			return pixXY;			
		}

		/**
		 * Like getZoomForExtent but fits the extent to the given pixel size instead of the current
		 * screen.
		 */
		public int getZoomForExtent(Extent georeferencedBounds, int width, int height) {
			if (this.getProjection().compareTo(georeferencedBounds.getProjection()) != 0) {
				georeferencedBounds.changeProjection(this.getProjection());
			}

			double resolutionHor = georeferencedBounds.getWidth() / (double)width; 
			double resolutionVer = georeferencedBounds.getHeight() / (double)height;
			
			double resolution = Math.max(resolutionHor, resolutionVer);
			
			return getZoomForResolution(resolution);
		}

		public void moveTo(double x, double y, int zoomLvl) {
			this.moveTo(x, y, this.getProjection(), zoomLvl);
		}

		/**
		 * Removes a layer in a fixed order: onBeforeRemove, drop the layer's own listeners, take
		 * it out of the list, fire "removelayer", destroy it, then refresh. Returns false when the
		 * layer is not in the list; while destroying, the event and the refresh are skipped.
		 */
		public boolean removeLayer(Layer layer, boolean refresh) {
			boolean removed = false;
			
			if (_layers != null) {
				int pos = _layers.indexOf(layer);
				if (pos >= 0) {
					layer.onBeforeRemove();
					layer.getEvents().unregisterAll();
					_layers.remove(pos);
					if (!this._destroying) _events.trigger(new Event("removelayer", layer));
					layer.destroy();
					if (!this._destroying && refresh) this.refreshMap();
					removed = true;
				}				
			}
			
			return removed;
		}

		/**
		 * Like setMapBackgroundResource(Integer) but also repeats the image when isTiled and the
		 * resource is non-null; false leaves the overlay panel's earlier tiled setting unchanged.
		 */
		public void setMapBackgroundResource(Integer mapBackgroundResourceId, boolean isTiled) {
			
			if (mapBackgroundResourceId != this.mapBackgroundResource) {
				this.mapBackgroundResource = mapBackgroundResourceId;
				if (bitmapScreenView != null) {
					bitmapScreenView.setBackgroundResource(this.mapBackgroundResource != null ? this.mapBackgroundResource : 0);
					if (isTiled && this.mapBackgroundResource != null) bitmapScreenView.setBackgroundRepeat();
				}
				if (_screenCaptureView != null) {
					_screenCaptureView.setBackgroundResource(this.mapBackgroundResource != null ? this.mapBackgroundResource : 0);
					if (isTiled && this.mapBackgroundResource != null) _screenCaptureView.setBackgroundRepeat();
				}
				mainPanel.setBackgroundResourceId(this.mapBackgroundResource);
				if (isTiled) mainPanel.setBackgroundTiled(isTiled);
			}
		}
	
		/**
		 * Selects a projection by code; an unknown code is ignored and nothing is reprojected.
		 */
		public void setProjectionFromList(String projection) {
			int pos = this.supportedProjectionList.indexOf(projection);
			if (pos >= 0) this.selectedProjection = pos;
		}
	
		/**
		 * An id outside the list leaves no projection selected (-1).
		 */
		public void setSupportedProjectionList(ArrayList<String> supportedProjectionList, int idProjection) {
			this.supportedProjectionList = supportedProjectionList;
			if (idProjection >= 0 && idProjection < supportedProjectionList.size()) {
				this.selectedProjection = idProjection;
			} else {
				this.selectedProjection = -1;
			}
		}

		/**
		 * setResolutions sorts the given list in place from largest to smallest and sets the level
		 * count to its size.
		 */
		public Map(Context context, int width, int height, ArrayList<Double> resolutionArrayList) {
			_context = context;
			
			_width = width;
			_height = height;
			
			init(context);
			
			this.supportedProjectionList.add("EPSG:4326");
			
			this.selectedProjection = 0;
			
			setResolutions(resolutionArrayList);
		}

		/**
		 * Bounds around the current centre, or the max extent centre, at a given resolution and
		 * pixel size; null when neither centre exists.
		 */
		public Extent calculateBounds(double resolution, int height, int width) {
			Coordinates center = this.getCenter();
			if (center == null && _maxExtent != null) center = _maxExtent.getCenter();
			if (center == null) return null;
			return calculateBounds(center.getX(), center.getY(), center.getProjection(), resolution, height, width);
		}

		/**
		 * Extent at the current zoom level around a point, converted to the map projection first;
		 * null while zoomLvl is -1 or beyond the list.
		 */
		public Extent calculateExtent(double x, double y, String projection) {
			if (this.getProjection().compareTo(projection) != 0) {
				double[] coordList = Coordinates.changeProjection(x, y, projection, this.getProjection());
				x = coordList[0]; y = coordList[1];
			}
			
			if (this._resolutionList.size() <= 0 || this._resolutionList.size() <= this.zoomLvl || this.zoomLvl < 0) return null;
			
			double resolution = this._resolutionList.get(this.zoomLvl);
			double halfW = (resolution * (double)this.getWidth()) / 2d;
			double halfH = (resolution * (double)this.getHeight()) / 2d;
			return new Extent(x - halfW, y - halfH, x + halfW, y + halfH, this.getProjection()); 
		}

		/**
		 * Array form of calculateExtent(double, double, String): minX, minY, maxX, maxY in the map
		 * projection.
		 */
		public double[] calculateExtentArray(double x, double y, String projection) {
			
			if (this.getProjection().compareTo(projection) != 0) {
				double[] coord = Coordinates.changeProjection(x, y, projection, this.getProjection());
				x = coord[0]; y = coord[1]; 
			}
			
			if (this._resolutionList.size() <= 0 || this._resolutionList.size() <= this.zoomLvl || this.zoomLvl < 0) return null;
			
			double resolution = this._resolutionList.get(this.zoomLvl);
			double halfW = (resolution * (double)this.getWidth()) / 2d;
			double halfH = (resolution * (double)this.getHeight()) / 2d;
			
			return new double[]{x - halfW, y - halfH, x + halfW, y + halfH};
		}

		/**
		 * Interpolates inside the given bounds; bounds without a projection are taken to be in the
		 * map projection.
		 */
		public Coordinates getCoordFromPixel(Pixel p, Extent bounds) {
			return this.getCoordFromPixel(p.getX(),
									 	  p.getY(),
									 	  bounds.getMinX(),
									 	  bounds.getMinY(),
									 	  bounds.getMaxX(),
									 	  bounds.getMaxY(),
									 	  bounds.getProjection() != null ? bounds.getProjection() : this.getProjection());
		}

		/**
		 * Converts four pixels at once, returned as lon1, lat1 through lon4, lat4. A passed
		 * Projection is used instead of querying the live Google map, and any exception, such as a
		 * null extent before the first move, is printed and yields null.
		 */
		public double[] getCoordFromPixelArray(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, boolean useExtentMethod, Projection mapProjection) {
			try {
				double lon1, lat1;
				double lon2, lat2;
				double lon3, lat3;
				double lon4, lat4;
				if (this.googleMapsViewVisible() && !useExtentMethod) {
					LatLngBounds bounds;
					if (mapProjection != null) {
						bounds = mapProjection.getVisibleRegion().latLngBounds;
					} else {
						bounds = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
					}
					double lonMax = bounds.northeast.longitude;
					double latMax = bounds.northeast.latitude;
					double lonMin = bounds.southwest.longitude;
					double latMin = bounds.southwest.latitude;
					lon1 = lonMin + (lonMax-lonMin)*(x1/(double)this.getWidth());  
					lat1 = latMin + (latMax-latMin)*((((double)this.getHeight())-y1)/(double)this.getHeight());
					lon2 = lonMin + (lonMax-lonMin)*(x2/(double)this.getWidth());  
					lat2 = latMin + (latMax-latMin)*((((double)this.getHeight())-y2)/(double)this.getHeight());
					lon3 = lonMin + (lonMax-lonMin)*(x3/(double)this.getWidth());  
					lat3 = latMin + (latMax-latMin)*((((double)this.getHeight())-y3)/(double)this.getHeight());
					lon4 = lonMin + (lonMax-lonMin)*(x4/(double)this.getWidth());  
					lat4 = latMin + (latMax-latMin)*((((double)this.getHeight())-y4)/(double)this.getHeight());
					
				} else {
					Extent bounds = this.getExtent();
					lon1 = bounds.getMinX() + bounds.getWidth()*(x1/(double)this.getWidth());  
					lat1 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y1)/(double)this.getHeight());
					lon2 = bounds.getMinX() + bounds.getWidth()*(x2/(double)this.getWidth());  
					lat2 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y2)/(double)this.getHeight());
					lon3 = bounds.getMinX() + bounds.getWidth()*(x3/(double)this.getWidth());  
					lat3 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y3)/(double)this.getHeight());
					lon4 = bounds.getMinX() + bounds.getWidth()*(x4/(double)this.getWidth());  
					lat4 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y4)/(double)this.getHeight());
				}
				
				return new double[]{lon1, lat1, lon2, lat2, lon3, lat3, lon4, lat4}; 
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Pixel for a coordinate relative to the given bounds.
		 */
		public Pixel getPixelFromCoord(Coordinates c, Extent bounds) {
		   return this.getPixelFromCoord(c.getX(), c.getY(), c.getProjection(), bounds);
		}

		/**
		 * Converts a coordinate to a screen pixel. In the Google branch the coord argument is only
		 * tested for null: when it and the Google map centre are both null, the point is placed
		 * linearly in the current extent instead of through the Google projection; mapProjection,
		 * when given, replaces the live projection.
		 */
		public int[] getPixelFromCoordArray(double x, double y, String projection, LatLng coord, Projection mapProjection) {
			int pixX = 0;
			long pixY = 0;
	
			if (this.googleMapsViewVisible()) {
				double lon = x;
				double lat = y;
				if (projection.compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
					double[] coordList = Coordinates.changeProjection(x, y, projection, this.getGoogleView().getGoogleLayerProjection());
					lon = coordList[0]; lat = coordList[1]; 
				}
				if (coord == null) coord = this.getGoogleView().getGoogleMapObject().getMapCenter();
				
				if (coord != null) {
					LatLng tmp = new LatLng(lat, lon);
					Point pixel;
					if (mapProjection != null) {
						pixel = mapProjection.toScreenLocation(tmp);
					} else {
						pixel = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().toScreenLocation(tmp);
					}
					pixX = pixel.x;
					pixY = pixel.y;
				} else {
					Extent bounds = this.getExtent();
					if (projection.compareTo(bounds.getProjection()) != 0) {
						double[] coordList = Coordinates.changeProjection(x, y, projection, bounds.getProjection());
						lon = coordList[0]; lat = coordList[1]; 
					}
					double dx = ((lon - bounds.getMinX()) / bounds.getWidth());
					pixX = (int) Math.round(dx * this.getWidth());
					double dy = (bounds.getMaxY() - lat)/bounds.getHeight();
					pixY = Math.round(dy * this.getHeight());
				}				
			} else {
				Extent bounds = this.getExtent();
				if (projection.compareTo(bounds.getProjection()) != 0) {
					double[] coordList = Coordinates.changeProjection(x, y, projection, bounds.getProjection());
					x = coordList[0]; y = coordList[1]; 
				}
				double dx = ((x - bounds.getMinX()) / bounds.getWidth());
				pixX = (int) Math.round(dx * this.getWidth());
				double dy = (bounds.getMaxY() - y)/bounds.getHeight();
				pixY = Math.round(dy * this.getHeight());
			}
			int[] pixXY = new int[2];
			pixXY[0] = pixX;
			pixXY[1] = (int)pixY;
			return pixXY;			
		}

		/**
		 * Centres the map on a point at the current zoom. The point is first moved into the max
		 * extent's projection, or taken in the map projection when srs is null, then shifted so
		 * the view fits inside the max extent. The centre is then reprojected, the extents
		 * updated, the Google view re-centred, layers redrawn and "extentchanged" fired.
		 */
		public void moveTo(double x, double y, String srs) {

			Double cX = x;
			Double cY = y;
			if ((this._maxExtent != null) && (srs != null) && (this._maxExtent.getProjection().compareTo(srs) != 0)) {
				double[] coordList = Coordinates.changeProjection(x, y, srs, this._maxExtent.getProjection());
				cX = coordList[0]; cY = coordList[1]; 
				srs = this._maxExtent.getProjection();
			} else if (srs == null) {
				srs = this.getProjection();
			}
			
			if (this.getMaxExtent() != null) {
				// Requires a valid zoom level, since calculateExtentArray returns null while
				// zoomLvl is -1.
				double[] extentList = this.calculateExtentArray(cX, cY, srs);
				double minX = extentList[0];
				double minY = extentList[1];
				double maxX = extentList[2];
				double maxY = extentList[3];
				double width = maxX - minX;
				double height = maxY - minY;
	
				Extent maxValidationExtent = this.getMaxExtent();
				if (!maxValidationExtent.contains(minX, minY, maxX, maxY, this.getProjection(), true)) {
	
	
					// When the view fits in the max extent, the centre shifts by the overhang;
					// otherwise it snaps to the max extent centre. With max X from -180 to 180, a
					// 100-unit-wide view centred on 170 reaches 220, so the centre moves left by
					// 40 to 130.
					if (maxValidationExtent.getWidth() >= width) {
						if (minX < maxValidationExtent.getMinX()) cX += maxValidationExtent.getMinX()-minX;
						if (maxX > maxValidationExtent.getMaxX()) cX -= maxX-maxValidationExtent.getMaxX(); 
					} else {
						cX = maxValidationExtent.getCenter().getX();
					}
	
					if (maxValidationExtent.getHeight() >= height) {
						if (minY < maxValidationExtent.getMinY()) cY += maxValidationExtent.getMinY()-minY;
						if (maxY > maxValidationExtent.getMaxY()) cY -= maxY-maxValidationExtent.getMaxY(); 
					} else {
						cY = maxValidationExtent.getCenter().getY();
					}
				}
				// The existing Coordinates object is updated, so a reference taken earlier from
				// getCenter sees the new position.
				if (this._center == null) {
					this._center = new Coordinates(cX, cY, srs);
				} else {
					this._center.setValues(cX, cY, srs);
				}
				
			} else {
				
				if (this._center == null) {
					this._center = new Coordinates(cX, cY, srs);
				} else {
					this._center.setValues(cX, cY, srs);
				}
			}

			// Layers and extents work in the map projection, so the centre is converted back when
			// the max extent uses another one.
			if (this._center.getProjection().compareTo(this.getProjection()) != 0) this._center.changeProjection(this.getProjection());

			this.updateExtent();
			
			// The Google view takes latitude and longitude in its own layer projection, so a copy
			// of the centre is converted and _center stays in the map projection.
			if (this.googleMapsViewVisible()) {
				LatLng coord;
				if (this._center.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0) { 
					double lon = this._center.getX();
					double lat = this._center.getY();
					coord = new LatLng(lat, lon);
				} else {
					Coordinates tmpC = new Coordinates(this._center.getX(), this._center.getY(), this._center.getProjection());
					tmpC.changeProjection(this.getGoogleView().getGoogleLayerProjection());
					double lon = tmpC.getX();
					double lat = tmpC.getY();
					coord = new LatLng(lat, lon);
				}
				this.getGoogleView().setCenter(coord);
			}
			
			this.redraw();
			
			this._events.trigger(new Event("extentchanged", this.getExtent()));
		}

		/**
		 * Bounds around the point at the current resolution.
		 */
		public Extent calculateBounds(Coordinates lonlat) {
			return this.calculateBounds(lonlat, -1);
		}

		/**
		 * Extent around a point at a given level; an out-of-range level falls back to the current
		 * one, and null is returned when that is invalid too. At resolution 2 on 100 by 50 pixels,
		 * point (10, 10) gives (-90, -40, 110, 60).
		 */
		public Extent calculateExtent(double x, double y, String projection, int zoomLvl) {
			double x1, y1, x2, y2;
			if (zoomLvl < 0 || zoomLvl > (this._resolutionList.size()-1)) zoomLvl = this.zoomLvl;
			if (this.getProjection().compareTo(projection) != 0) {
				double[] coordList = Coordinates.changeProjection(x, y, projection, this.getProjection());
				x = coordList[0]; y = coordList[1];
			}
			
			if (this._resolutionList.size() <= 0 || this._resolutionList.size() <= zoomLvl || zoomLvl < 0) return null;
			
			Extent boundsVar = null;
			double resolution = this._resolutionList.get(zoomLvl);

			x1 = x-((resolution * (double)this.getWidth())/2);
			y1 = y-((resolution * (double)this.getHeight())/2);
			x2 = x+((resolution * (double)this.getWidth())/2);
			y2 = y+((resolution * (double)this.getHeight())/2);
			
			boundsVar = new Extent(x1, y1, x2, y2, this.getProjection()); 
			
			return boundsVar;
		}

		/**
		 * Array form of calculateExtent(double, double, String, int) with the same level fallback.
		 */
		public double[] calculateExtentArray(double x, double y, String projection, int zoomLvl) {
			double x1, y1, x2, y2; 
			
			if (zoomLvl < 0 || zoomLvl > (this._resolutionList.size()-1)) zoomLvl = this.zoomLvl;
				
			if (this.getProjection().compareTo(projection) != 0) {
				double[] coordList = Coordinates.changeProjection(x, y, projection, this.getProjection());
				x = coordList[0]; y = coordList[1]; 
			}
			
			if (this._resolutionList.size() <= 0 || this._resolutionList.size() <= zoomLvl || zoomLvl < 0) return null;
			
			double resolution = this._resolutionList.get(zoomLvl);
			x1 = x-((resolution * (double)this.getWidth())/2);
			y1 = y-((resolution * (double)this.getHeight())/2);
			x2 = x+((resolution * (double)this.getWidth())/2);
			y2 = y+((resolution * (double)this.getHeight())/2);		

			return new double[]{x1, y1, x2, y2};
		}

		/**
		 * Pixel-object form of getCoordFromPixel(int, int, boolean).
		 */
		public Coordinates getCoordFromPixel(Pixel p, boolean useExtentMethod) {
			return this.getCoordFromPixel(p.getX(), p.getY(), useExtentMethod);
		}

		/**
		 * Two-pixel form of the conversion, returned as lon1, lat1, lon2, lat2; null when the
		 * conversion throws.
		 */
		public double[] getCoordFromPixelArray(int x1, int y1, int x2, int y2, boolean useExtentMethod) {
			
			try {
				double lon1, lat1;
				double lon2, lat2;
				if (this.googleMapsViewVisible() && !useExtentMethod) {
					LatLngBounds bounds = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
					double lonMax = bounds.northeast.longitude;
					double latMax = bounds.northeast.latitude;
					double lonMin = bounds.southwest.longitude;
					double latMin = bounds.southwest.latitude;
					lon1 = lonMin + (lonMax-lonMin)*(x1/(double)this.getWidth());  
					lat1 = latMin + (latMax-latMin)*((((double)this.getHeight())-y1)/(double)this.getHeight());
					lon2 = lonMin + (lonMax-lonMin)*(x2/(double)this.getWidth());  
					lat2 = latMin + (latMax-latMin)*((((double)this.getHeight())-y2)/(double)this.getHeight());
					
				} else {
					Extent bounds = this.getExtent();
					lon1 = bounds.getMinX() + bounds.getWidth()*(x1/(double)this.getWidth());  
					lat1 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y1)/(double)this.getHeight());
					lon2 = bounds.getMinX() + bounds.getWidth()*(x2/(double)this.getWidth());  
					lat2 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y2)/(double)this.getHeight());
				}
				
				return new double[]{lon1, lat1, lon2, lat2};
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Sets the zoom level and then centres on the point. difZoomLvl is old minus new, so a
		 * positive value means a lower index and a coarser resolution: going from 5 to 3 gives 2
		 * and fires "zoomchangedout". The scale constraints run before the move, and _zoomChanged
		 * stays true until the move finishes.
		 */
		public void moveTo(double x, double y, String srs, int zoomLvl) {
	        int oldZoom = this.getZoomLvl(); 
	        
	        this._setZoomLvl(zoomLvl);
	        // The scale checks below read the extent at the new level
	        this.updateMapExtent();
	        int difZoomLvl = oldZoom - this.getZoomLvl();
	        if (oldZoom != this.getZoomLvl()) { 
	        	this._zoomChanged = true;
	        	
	            if (difZoomLvl > 0) {
	                this._events.trigger(new Event("zoomchangedout"));
	                this.checkScaleConstraints();
	            } 
	            if (difZoomLvl < 0) { 
	                this._events.trigger(new Event("zoomchangedin"));
	                this.checkScaleConstraints();
	            }
	        }
	        // The move also clamps the centre to the max extent at the new level and fires
	        // "extentchanged".
	        this.moveTo(x, y, srs);
	        
	        this._zoomChanged = false;
		}

		/**
		 * Centres the map on a clone of the coordinate. A clone without a projection is rebuilt in
		 * the map projection; the clamping then matches moveTo(double, double, String), except
		 * that _center is replaced by a new object instead of updated.
		 */
		public void moveTo(Coordinates c) {

			Coordinates c2 = c.clone(); 

			if (this._maxExtent != null && c2.getProjection() != null && this._maxExtent.getProjection().compareTo(c2.getProjection()) != 0) {
				c2.changeProjection(this._maxExtent.getProjection());
			} else if(c2.getProjection() == null ) {
				c2 = new Coordinates(c.getX(), c.getY(), this.getProjection());
			}
			
			if (this.getMaxExtent() != null) {
				// calculateExtent reprojects c2 in place to the map projection, so the clamping
				// below works in map units.
				Extent bounds = this.calculateExtent(c2);
	
				Extent maxValidationExtent = this.getMaxExtent();
				
				if (!maxValidationExtent.contains(bounds)) {
	
					double x = c2.getX();
					double y = c2.getY();
	
					if (maxValidationExtent.getWidth() >= bounds.getWidth()) {
						if (bounds.getMinX() < maxValidationExtent.getMinX()) x += maxValidationExtent.getMinX()-bounds.getMinX();
						if (bounds.getMaxX() > maxValidationExtent.getMaxX()) x -= bounds.getMaxX()-maxValidationExtent.getMaxX(); 
					} else {
						x = maxValidationExtent.getCenter().getX();
					}
	
					if (maxValidationExtent.getHeight() >= bounds.getHeight()) {
						if (bounds.getMinY() < maxValidationExtent.getMinY()) y += maxValidationExtent.getMinY()-bounds.getMinY();
						if (bounds.getMaxY() > maxValidationExtent.getMaxY()) y -= bounds.getMaxY()-maxValidationExtent.getMaxY(); 
					} else {
						y = maxValidationExtent.getCenter().getY();
					}
					c2.setX(x);
					c2.setY(y);
					this._center = new Coordinates(x, y, c2.getProjection());
				} else {
					this._center = c2;
				}				
			} else {
				this._center = c2;				
			}

			if (this._center.getProjection().compareTo(this.getProjection()) != 0) this._center.changeProjection(this.getProjection());

			this.updateExtent();

			if (this.googleMapsViewVisible()) {
				Coordinates coordFrom = new Coordinates(this._center.getX(), this._center.getY(), this._center.getProjection());
				LatLng coord;
				if (coordFrom.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0 ) { 
					coord = new LatLng(coordFrom.getY(), coordFrom.getX());
				} else {
					coordFrom.changeProjection(this.getGoogleView().getGoogleLayerProjection());
					coord = new LatLng(coordFrom.getY(), coordFrom.getX());
				}
				this.getGoogleView().setCenter(coord);
			}

			this.redraw();
			
			this._events.trigger(new Event("extentchanged", this.getExtent()));
		}

		/**
		 * Bounds around a point, or the current centre when null, at a given resolution on the
		 * current screen size.
		 */
		public Extent calculateBounds(Coordinates lonlat, double resolution) {
			return this.calculateBounds(lonlat, resolution, this.getHeight(), this.getWidth());
		}

		/**
		 * A null lonlat means the current centre, or the centre of the max extent when no centre
		 * has been set. Returns null when neither is available.
		 */
		public Extent calculateBounds(Coordinates lonlat, double resolution, int height, int width) {
			if (lonlat == null) lonlat = this.getCenter();
			if (lonlat == null && _maxExtent != null) lonlat = _maxExtent.getCenter();
			if (lonlat == null) return null;
			return this.calculateBounds(lonlat.getX(), lonlat.getY(), lonlat.getProjection(), resolution, height, width);
		}

		/**
		 * Extent around a coordinate at a given level; see calculateExtent(double, double, String,
		 * int).
		 */
		public Extent calculateExtent(Coordinates c, int zoomLvl) {
			return this.calculateExtent(c.getX(), c.getY(), c.getProjection(), zoomLvl);
		}

		/**
		 * Extent around a coordinate at the current level, reprojecting the caller's object to the
		 * map projection in place; null for a null coordinate or an invalid level.
		 */
		public Extent calculateExtent(Coordinates c) {
			Extent boundsVar = null;
			if (c != null) {		
				if (this.getProjection().compareTo(c.getProjection()) != 0) c.changeProjection(this.getProjection());
				
				if (this._resolutionList.size() > 0 && this._resolutionList.size() > this.zoomLvl && this.zoomLvl >= 0 ) {
					double resolution = this._resolutionList.get(this.zoomLvl);
					double halfW = (resolution * (double)this.getWidth()) / 2d;
					double halfH = (resolution * (double)this.getHeight()) / 2d;
					boundsVar = new Extent(c.getX() - halfW, c.getY() - halfH, c.getX() + halfW, c.getY() + halfH, c.getProjection()); 
				}
			}
			
			return boundsVar;
		}

		/**
		 * Interpolates one pixel inside the given corners and returns lon, lat; y counts from the
		 * bottom edge.
		 */
		public double[] getCoordFromPixel(int x1, int y1, double lonMin, double latMin, double lonMax, double latMax) {
			double lon, lat;
			lon = lonMin + (lonMax - lonMin)*(x1/(double)this.getWidth());  
			lat = latMin + (latMax - latMin)*((((double)this.getHeight())-y1)/(double)this.getHeight());
			
			return new double[]{lon, lat};
		}

		/**
		 * One-pixel form of the conversion, returned as lon, lat; null when it throws, for example
		 * before any extent exists.
		 */
		public double[] getCoordFromPixelArray(int x1, int y1, boolean useExtentMethod) {
			
			try {
				double lon1, lat1;
				if (this.googleMapsViewVisible() && !useExtentMethod) {
					LatLngBounds bounds = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
					double lonMax = bounds.northeast.longitude;
					double latMax = bounds.northeast.latitude;
					double lonMin = bounds.southwest.longitude;
					double latMin = bounds.southwest.latitude;
					lon1 = lonMin + (lonMax-lonMin)*(x1/(double)this.getWidth());  
					lat1 = latMin + (latMax-latMin)*((((double)this.getHeight())-y1)/(double)this.getHeight());
					
				} else {
					Extent bounds = this.getExtent();
					lon1 = bounds.getMinX() + bounds.getWidth()*(x1/(double)this.getWidth());  
					lat1 = bounds.getMinY() + bounds.getHeight()*((((double)this.getHeight())-y1)/(double)this.getHeight());
				}
				
				return new double[]{lon1, lat1};
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Same sequence as moveTo(x, y, srs, zoomLvl) for a Coordinates target.
		 */
		public void moveTo(Coordinates c, int zoomLvl) {
	        int oldZoom = this.getZoomLvl(); 
	        
	        this._setZoomLvl(zoomLvl);
	        // The scale checks below read the extent at the new level
	        this.updateMapExtent();
	        int difZoomLvl = oldZoom - this.getZoomLvl();
	        if (oldZoom != this.getZoomLvl()) {
	        	this._zoomChanged = true;
	        	
	            if (difZoomLvl > 0) {
	                this._events.trigger(new Event("zoomchangedout"));
	                this.checkScaleConstraints();
	            } 
	            if (difZoomLvl < 0) { 
	                this._events.trigger(new Event("zoomchangedin"));
	                this.checkScaleConstraints();
	            }
	        } 
	        
	        this.moveTo(c);
	        
	        this._zoomChanged = false;
		}

		/**
		 * Level i gets resolution * 2^zoomOffset / 2^i. From 1.40625 with offset 0 the list runs
		 * 1.40625, 0.703125, 0.3515625 and on; an offset of 2 starts at 5.625 instead.
		 */
		private void _generateResList(double resolution, int zoomOffset) {		
			
			this._resolutionList.clear();
			for (int i = 0; i < this._numZoomLvls; i++) {
				this._resolutionList.add(resolution * Math.pow(2, zoomOffset));
				resolution /= 2d;
			}
		}

		/**
		 * Clamps the level into the list, so -3 becomes 0 and 25 becomes the last index. While the
		 * Google view is visible its zoom is synced: the level's resolution is turned into a
		 * Google zoom and capped at the layer's maximum or the view's maximum, whichever is lower.
		 * When the cap applies, zoomLvl is re-derived from where the Google resolution at the cap
		 * sits in this list; with no Google equivalent, the map level is passed through unchanged.
		 */
		private void _setZoomLvl(int zoomLvl) {

			if (zoomLvl < 0) zoomLvl = 0;
			
			if (zoomLvl >= this._resolutionList.size()) zoomLvl = this._resolutionList.size() - 1;

			this.zoomLvl = zoomLvl;
			
			if (this.googleMapsViewVisible()) {
	    		if (this.getGoogleView() != null) {
		    		int googleZoomEquivalence = this.getGoogleView().getZoomForResolution(this._resolutionList.get(this.zoomLvl));
		    		Integer zoomCap = this.getGoogleView().getGoogleLayer().getMaxZoomLevel();
		    		int maxZoomAvailable = this.getGoogleView().getMaxZoomLevelAvailable();
		    		if (zoomCap == null || zoomCap > maxZoomAvailable) zoomCap = maxZoomAvailable;
		    		if (googleZoomEquivalence != -1) {
		    			if (googleZoomEquivalence > zoomCap) {
			    			this.getGoogleView().setZoom(zoomCap);
			    			// indexOf gives -1 when the map list lacks that resolution, which the
			    			// check below turns into level 0.
			    			this.zoomLvl = this._resolutionList.indexOf(this.getGoogleView().getGoogleLayer().getResolutions().get(zoomCap));
			    			if (this.zoomLvl < 0) {
			    				this.zoomLvl = 0;
			    			} else if (this.zoomLvl >= this._resolutionList.size()) {
			    				this.zoomLvl = this._resolutionList.size() - 1;
			    			}
		    			} else {
		    				this.getGoogleView().setZoom(googleZoomEquivalence);		    				
		    			}
		    		} else {
		    			this.getGoogleView().setZoom(this.zoomLvl);		    			
		    		}
	    		}
			}
		}

		// Vincenty inverse formula on the WGS84 ellipsoid; the result is in kilometres.
		protected double _distVincenty(Coordinates point1, Coordinates point2) {
			
			double a = 6378137, f = 1 / 298.257223563;
			double L = (point2.getX() - point1.getX()) * (Math.PI/180);
			double U1 = Math.atan((1-f) * Math.tan(point1.getY()*(Math.PI/180)));
			double U2 = Math.atan((1-f) * Math.tan(point2.getY()*(Math.PI/180)));
			double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
			double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
			double lambda = L, lambdaP = 2*Math.PI;
			int iterLimit = 20;
			double sinLambda = 0, cosLambda = 0, sinSigma = 0, cosSigma = 0,
				   sigma = 0, sinAlpha = 0, cosSqAlpha = 0, cos2SigmaM = 0,
				   C = 0, uSq = 0, A = 0, B = 0, deltaSigma = 0, s = 0; 
			// Iterates until lambda changes by at most 1e-12; the pre-decrement allows at most 19
			// passes.
			while (Math.abs(lambda-lambdaP) > 1e-12 && --iterLimit>0) {
				sinLambda = Math.sin(lambda);
				cosLambda = Math.cos(lambda);
				sinSigma = Math.sqrt((cosU2*sinLambda) * (cosU2*sinLambda) + (cosU1*sinU2-sinU1*cosU2*cosLambda) * (cosU1*sinU2-sinU1*cosU2*cosLambda));
				// Coincident points give sinSigma 0 and a distance of 0.
				if (sinSigma==0) return 0;
				cosSigma = sinU1*sinU2 + cosU1*cosU2*cosLambda;
				sigma = Math.atan2(sinSigma, cosSigma);
				sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
				cosSqAlpha = 1 - sinAlpha*sinAlpha;
				cos2SigmaM = cosSigma - 2*sinU1*sinU2/cosSqAlpha;
				C = f/16*cosSqAlpha*(4+f*(4-3*cosSqAlpha));
				lambdaP = lambda;
				lambda = L + (1-C) * f * sinAlpha * (sigma + C*sinSigma*(cos2SigmaM+C*cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)));
			}
			// -1 signals that the iteration did not converge.
			if (iterLimit==0) return -1;
			
			// 6356752.314245 is the WGS84 semi-minor axis b, so uSq is cos²α(a² - b²)/b².
			uSq = cosSqAlpha * (a*a - (6356752.314245*6356752.314245)) / (6356752.314245*6356752.314245);
			A = 1 + uSq/16384*(4096+uSq*(-768+uSq*(320-175*uSq)));
			B = uSq/1024 * (256+uSq*(-128+uSq*(74-47*uSq)));
			deltaSigma = B*sinSigma*(cos2SigmaM+B/4*(cosSigma*(-1+2*cos2SigmaM*cos2SigmaM)-
				B/6*cos2SigmaM*(-3+4*sinSigma*sinSigma)*(-3+4*cos2SigmaM*cos2SigmaM)));
			// Distance s = b * A * (sigma - deltaSigma) in metres before the division.
			s = 6356752.3142*A*(sigma-deltaSigma);
			
			s = s/1000;
			return s;
		}

		/**
		 * Stops a running timeout thread and creates a new one with the current timeout; it is not
		 * started here, redraw marks it daemon and starts it.
		 */
		protected void _initTimeOutThread() {
			if (this._timeOutThread != null && !this._timeOutThread.isTerminated()) {
				this._timeOutThread.terminateThread();
			}			

			this._timeOutThread = new TimeoutThread(this, this._timeOut);
		}

		/**
		 * Gives up on slow loads: clears the pending count, stops requests on each WMS layer not
		 * yet loaded and clears its loading flag, fires "timeout" with the number of such layers
		 * and, when enabled and any timed out, shows the error prefix with one layer name per
		 * line.
		 */
		protected void _requestsTimeOut() {
			
			this.resetPendingLayerRequests();
			
			int index;
			ArrayList<String> layersTimeOut = new ArrayList<String>();
			int layerCount;
			
			if (this._layers != null) {				
				for (index = 0, layerCount=this._layers.size(); index < layerCount; index++) {
					Layer layerLoop = this._layers.get(index);
					if (layerLoop instanceof WMS && !layerLoop.isLoaded()) {
						((WMS)layerLoop).stopRequests();
						layersTimeOut.add(layerLoop.getName());
						((WMS)layerLoop).setLoadingTiles(false);
					} 
				}

				this._events.trigger(new Event("timeout", layersTimeOut.size()));
		        		
				if (this._showErrorLoadingMsg && layersTimeOut.size() > 0) {
					String msg = this._errorLoadingLayersMsg;
					for (index = 0, layerCount = layersTimeOut.size(); index < layerCount; index++) {
						msg += "\n" + layersTimeOut.get(index);
					}
					showMessage(msg);
				}
			}		
		}

		/**
		 * Requires the bitmap panel created or found by init.
		 */
		public void activateBitmapPanel() {
			this.bitmapScreenView.activateTileListener();
		}

		/**
		 * Flags DragPan and GestureControl by exact class name, so subclasses are not flagged.
		 * Returns the new control count, which is the added index plus one, unlike addLayer.
		 */
		public int addControl(Control control) {		
			String controlClassName = control.getClass().getName();
			if (controlClassName.compareTo("com.android.gsl_map_lib.control.DragPan") == 0) this.dragPanControlOn = true;
			if (controlClassName.compareTo("com.android.gsl_map_lib.control.GestureControl") == 0) this.gestureControlOn = true;
	
			this._controls.add(control);
			control.setMap(this);
			_events.trigger(new Event("addcontrol", control));
			return this._controls.size();	
		}

		/**
		 * Creates the Google panel once: one found in the Activity layout by id is initialised
		 * with this map; otherwise a new panel is built and added to the main view. Later calls do
		 * nothing.
		 */
		public void addGoogleView() {
			if (this._googleMapsView == null) {
				if (this.getContext() != null && this.getContext() instanceof Activity) {
					this._googleMapsView = (GooglePanel)((Activity) this.getContext()).findViewById(R.id.map_google_maps_view);
				}
				if (this._googleMapsView == null) {
					this._googleMapsView = new GooglePanel(this);
					this._mainView.addView(this._googleMapsView);
				} else {
					this._googleMapsView.init(this);
				}
			}
		}

		public void addGraphicObject(GraphicObject gr) {
			this._graphicObjectList.add(gr);
		}

		/**
		 * Adds the layers in order without per-layer refreshes and then redraws once. The caller's
		 * list is emptied, since each layer is removed from index 0 as it is added, and the
		 * previous request flag is restored. Returns the last index, or 0 while destroying.
		 */
		public int addLayers(ArrayList<Layer> layers) {
			if (_destroying) return 0;
			
			boolean doRequestsFlag = this._doRequests; 
			this.disableRequests();
			
			if (_layers == null) _layers = new ArrayList<Layer>();
			while(layers.size() > 0) {
				addLayer(layers.remove(0), false);
			}
			
			if (doRequestsFlag) this.enableRequests();
			this.redraw();
			return this._layers.size() - 1;
		}

		public void addMapTipVisible(MapTip mt) {
			if (_destroying) return;
			
			if (_mapTipVisibleList != null) _mapTipVisibleList.add(mt);
		}

		/**
		 * Plain counter with no bounds check.
		 */
		public void addOverlayedElement() {
			this._overlayedElements++;
		}

		/**
		 * Counts a request only while layers exist; exceeding the layer count is logged but not
		 * capped.
		 */
		public void addPendingLayerRequests() {
			if (this._layers != null) {
				this._pendingLayerRequests++;
				if(this._pendingLayerRequests > this._layers.size()) Log.e("[" + Map.class.getSimpleName() + "]", "Pending request number exceeds the map's layer number.");
			}
		}

		/**
		 * Adds a projection code once; duplicates are ignored.
		 */
		public void addProjection(String newProjection) {
			if (this.supportedProjectionList.indexOf(newProjection) == -1) {
				this.supportedProjectionList.add(newProjection);
			}
		}

		public void addRelativeToolBar(OutOfMapBar tool, RelativeLayout views) {
			tool.asignToMap(this, views);
		}

		/**
		 * Registers or updates a layer's scale limit. The exceeded flag records whether the
		 * current scale is already at or above the limit, so checkScaleConstraints acts only on
		 * later crossings; with no extent the scale is -1, so the flag starts false for any limit
		 * above -1.
		 */
		public void addScaleLimit(double scaleLimit, String layerName) {
			int posInList = this._constrainedScaleLayerList.indexOf(layerName);
			if (posInList == -1) {
				this._constrainedScaleLayerList.add(layerName);
				this._constrainedScaleLimitList.add(scaleLimit);
				this._constrainedScaleExceededList.add(this.getActualScale() >= scaleLimit);
			} else {
				this._constrainedScaleLimitList.set(posInList, scaleLimit);
				this._constrainedScaleExceededList.set(posInList, this.getActualScale() >= scaleLimit);
			}
		}

		public void addTool(Tool tool) {
			tool.asignToMap(this);
		}

		/**
		 * Moves a layer so it ends at newPos, counted after its removal, and refreshes; [A, B, C]
		 * with A moved to 2 gives [B, C, A] and returns 2. Returns -1 when the layer is absent; a
		 * newPos beyond the shortened list makes ArrayList.add throw.
		 */
		public int changeLayerPosition(Layer layer, int newPos) {

			if (this._layers != null) {
				int oldPos = this._layers.indexOf(layer);
				if (oldPos > -1) {
					Layer layer2 = this._layers.remove(oldPos);
					this._layers.add(newPos, layer2);
					this.refreshMap();
					return this._layers.indexOf(layer2);
				}
			}		
			return -1;
		}

		/**
		 * Switches the map to the Google layer: saves the projection, a copy of the resolutions
		 * and the base layer, makes the Google layer the base, reprojects the map if needed, takes
		 * the Google resolutions, and re-centres at the nearest level with the view clamped into
		 * the max extent. Does nothing when the Google layer is already the base.
		 */
		public void changeMapPropertiesForGoogle() {
			
			if (this._baseLayer != null && this._baseLayer.getName().compareTo(this.getGoogleView().getGoogleLayer().getName()) == 0) return;
			
			this.setProjectionToRestore(this.getProjection());
			
			this.setResolutionListToRestore(this.getResolutions());
			this.setBaseLayerToRestore(this._baseLayer);
			this.setBaseLayer(this.getGoogleView().getGoogleLayer());
			
			if (this.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
				// Saved before changeProjection, which reprojects _maxExtent in place.
				if (this.getMaxExtent() != null) this._maxExtentToRestore = this.getMaxExtent().clone();
				
				
				this.changeProjection(this.getGoogleView().getGoogleLayerProjection());				
			}
			
			// Runs after the projection change, so the nearest level is looked up from the current
			// resolution in the Google projection.
			this.changeResolutionsForGoogle();
			
			if (this.getCenter() != null && this.getZoomLvl() != -1) {
				Coordinates center = this.getCenter();
				Extent bounds = this.calculateExtent(center, this.getZoomLvl());
				Extent maxExtentValidation = null;
				// A copy, so reprojecting it for the check leaves _maxExtent untouched.
				if (this.getMaxExtent() != null) maxExtentValidation = new Extent(this.getMaxExtent().getMinX(), this.getMaxExtent().getMinY(), this.getMaxExtent().getMaxX(), this.getMaxExtent().getMaxY(), this.getMaxExtent().getProjection());
				double tempX = center.getX();
				double tempY = center.getY();
	
				this.oldZoom = this.getZoomLvl();
		        if (maxExtentValidation != null) {
					if (maxExtentValidation.getProjection().compareTo(bounds.getProjection()) != 0) maxExtentValidation.changeProjection(bounds.getProjection());
					if (!maxExtentValidation.contains(bounds)) {
						double x = center.getX();
						double y = center.getY();
						// Each edge that sticks out pulls the centre back by its overhang; unlike
						// moveTo, there is no snap to the max extent centre when the view is
						// larger.
						if (bounds.getMinX() < maxExtentValidation.getMinX()) x += (maxExtentValidation.getMinX()-bounds.getMinX());
						if (bounds.getMinY() < maxExtentValidation.getMinY()) y += (maxExtentValidation.getMinY()-bounds.getMinY());
						if (bounds.getMaxX() > maxExtentValidation.getMaxX()) x -= (bounds.getMaxX()-maxExtentValidation.getMaxX());
						if (bounds.getMaxY() > maxExtentValidation.getMaxY()) y -= (bounds.getMaxY()-maxExtentValidation.getMaxY());
						tempX = x; tempY = y;
						center.setX(tempX);
						center.setY(tempY);
					}
		        }
		        
				// moveTo with the same level still clamps, updates extents and redraws; the zoom
				// events fire only if _setZoomLvl changes the level.
				this.moveTo(center, this.getZoomLvl());
	        }
		}

		/**
		 * Reprojects the whole map when the code differs and is supported, returning false
		 * otherwise. A copy of the extent, the max extent in place and the centre are converted;
		 * the resolution list is rebuilt, every layer except WMSC ones is reprojected, and
		 * "changeprojection" fires.
		 */
		public boolean changeProjection(String newProjection) {

			if (this.getProjection().compareTo(newProjection) != 0 && this.supportedProjectionList.indexOf(newProjection) >= 0) {

				Extent tempExtent = this.getExtent().clone();
				
				tempExtent.changeProjection(newProjection);
				
				if (this._maxExtent != null) this._maxExtent.changeProjection(newProjection);
				
				this.selectedProjection = this.supportedProjectionList.indexOf(newProjection);
				this._center.changeProjection(this.supportedProjectionList.get(this.selectedProjection));
				
				// The current level's resolution becomes the one that fits the converted extent,
				// and the other levels double or halve from it, so the same area stays in view.
				initResolutionsFromParameters(tempExtent, this.getZoomLvl());
	
		        if (this._layers != null) for (int i=0, iCount=this._layers.size(); i<iCount; i++) {
		        	if (this._layers.get(i).getType().compareTo("WMSC") != 0) this._layers.get(i).changeProjection(newProjection);
		        }
		        
				this._events.trigger(new Event("changeprojection", this.getProjection()));
				
				return true;
			}
			return false;
		}

		/**
		 * Copies the new resolutions as given, without sorting, picks the level nearest the
		 * previous resolution and sets the level count to the list size.
		 */
		public void changeResolutions(ArrayList<Double> resolutionArrayList) {

			Double  actualResolution = this.getResolution();
			this._resolutionList = new ArrayList<Double>();
			
			for (int i=0, iCount = resolutionArrayList.size(); i<iCount; i++) {
				this._resolutionList.add(resolutionArrayList.get(i));
			}
			this.zoomLvl = this.getNearestZoomForResolution(actualResolution);
			
			this.setNumZoomLevels(this._resolutionList.size());
		}

		/**
		 * Replaces the resolutions with the Google layer's, keeping the level nearest the previous
		 * resolution. With both min and max zoom set it copies the Google levels from min to max,
		 * so min 3 and max 18 give 16 entries; otherwise it copies as many leading Google
		 * resolutions as the map had levels before the swap.
		 */
		public void changeResolutionsForGoogle() {			

			int googleListLength = this.getResolutions().size();
			Double  actualResolution = this.getResolution();
			
			this._resolutionList = new ArrayList<Double>();

			Integer maxZoomLevel;
			Integer minZoomLevel = this.getGoogleView().getGoogleLayer().getMinZoomLevel();
			if (minZoomLevel != null && (maxZoomLevel = this.getGoogleView().getGoogleLayer().getMaxZoomLevel()) != null) {
				int viewLength = maxZoomLevel - minZoomLevel + 1;
				for (int i=0; i<viewLength; i++) {				
					this._resolutionList.add(this.getGoogleView().getGoogleLayer().getResolutions().get(i+minZoomLevel));
				}				
			} else {
				for (int i=0; i<googleListLength; i++) {				
					this._resolutionList.add(this.getGoogleView().getGoogleLayer().getResolutions().get(i));
				}
			}
			
			this.zoomLvl = this.getNearestZoomForResolution(actualResolution);
			
			this.setNumZoomLevels(this._resolutionList.size());
		}

		/**
		 * Hides each constrained layer when the scale rises to its limit and shows it again when
		 * the scale drops below, firing "scalelimithidelayer" or "scalelimitshowlayer" only on a
		 * change of state. A larger scale value means more ground per screen width. Then every
		 * feature of each Vector layer picks its active styles for the current scale and level.
		 */
		public void checkScaleConstraints() {
			double mapScale = this.getActualScale();
			
			if (this._constrainedScaleLimitList.size() > 0) {
				for(int i=0, iCount=this._constrainedScaleLimitList.size(); i<iCount; i++) {
					double limit = this._constrainedScaleLimitList.get(i);
					Layer tempLayer = this.getLayerByName(this._constrainedScaleLayerList.get(i));
					boolean stateBefore = this._constrainedScaleExceededList.get(i);
					
					if (mapScale >= limit) {
						if (!stateBefore) {
							this.getEvents().trigger(new Event("scalelimithidelayer", this._constrainedScaleLayerList.get(i)));
							this._constrainedScaleExceededList.set(i, true);
							if (tempLayer != null) tempLayer.hideLayer(true);
						}
					} else {
						if (stateBefore) {
							this.getEvents().trigger(new Event("scalelimitshowlayer", this._constrainedScaleLayerList.get(i)));
							this._constrainedScaleExceededList.set(i, false);
							// A layer is shown again only when isScaleLimitHidden reports true.
							if ((tempLayer != null) && (tempLayer.isScaleLimitHidden())) tempLayer.hideLayer(false);		
						}
					}
				}				
			}

			// Runs whether or not any limits exist, so feature styles follow the scale on every
			// check.
			for (int i=0, iCount=this._layers.size(); i<iCount; i++) { 
				Layer layer = this._layers.get(i);
				if (layer.getType().compareTo("Vector") == 0) {
					Vector vectorLayer = ((Vector)layer);
					int fCount = vectorLayer.getNumFeatures();
					for (int j=0; j<fCount; j++) {
						vectorLayer.getFeature(j).setStylesActives(mapScale, this.getZoomLvl());
					}
				}
			}
		}

		/**
		 * Resets the fallback size; -1 makes updateMapExtent ignore it.
		 */
		public void clearCandidateSize() {
			this._candidateHeight = -1;
			this._candidateWidth = -1;
		}

		public void deactivateBitmapPanel() {
			this.bitmapScreenView.deactivateTileListener();
		}

		public void disableRequests() {
			this._doRequests = false;
		}

		public void enableRegisterFeatureOver(boolean enabled) {
			this.registerFeatureOverEnabled = enabled;
		}

		public void enableRequests() {
			this._doRequests = true;
		}

		/**
		 * Measured height of the overlay panel, 0 before layout.
		 */
		public int getActualHeight() {
			return getPanel().getHeight();
		}

		/**
		 * -1 when no extent exists yet, for example before the first move.
		 */
		public double getActualScale() {
			Extent ext = this.getExtent();
			if (ext == null) return -1;
			return this.getActualScaleFromExtent(ext);
		}

		/**
		 * Ground metres across the top edge of the extent, taken per 100 pixels, divided by the
		 * physical length of 100 pixels from the display's xdpi. At 160 dpi 100 pixels are
		 * 0.015875 m, so 1587.5 m per 100 pixels gives a scale of 100000. If reading the display
		 * metrics throws, the fixed divisor 0.0048828125 is used instead.
		 */
		public double getActualScaleFromExtent(Extent ext) {
			double mapDistance = this.getCoordDistanceInMeters(new Coordinates(ext.getMinX(), ext.getMaxY(), ext.getProjection()), new Coordinates(ext.getMaxX(), ext.getMaxY(), ext.getProjection()));
			double dist100Pixels = (mapDistance / (double)this.getWidth()) * 100;
			
			double actualScale;
			try {
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager wm = (WindowManager)this._context.getSystemService(Context.WINDOW_SERVICE);
				wm.getDefaultDisplay().getMetrics(metrics);
				// xdpi is in pixels per inch; multiplying by 0.0254 converts the size of one pixel
				// from inches to metres.
				double distPixel = ((1 / (double)metrics.xdpi) * 0.0254);
				double distScreen100Pixels = distPixel * 100;
				actualScale = dist100Pixels / distScreen100Pixels;			
			} catch (Exception e) {
				actualScale = dist100Pixels / 0.0048828125d;
			}
					
			return actualScale;
		}

		/**
		 * Scale the map would have at the given resolution around the current centre.
		 */
		public double getActualScaleFromResolution(double resolution) {
			Extent bounds = this.calculateBounds(this.getCenter(), resolution);
			return this.getActualScaleFromExtent(bounds);
		}

		public int getActualWidth() {
			return getPanel().getWidth();
		}

		/**
		 * Distance from the platform's Location.distanceBetween: both points are copied and
		 * converted to EPSG:4326, which is also added to the supported list as a side effect. The
		 * float result is widened to double.
		 */
		public double getAndroidCoordDistanceInMeters(Coordinates coord1, Coordinates coord2) {
			float[] results = new float[1];
			Coordinates c1 = new Coordinates(coord1.getX(), coord1.getY(), coord1.getProjection());
			Coordinates c2 = new Coordinates(coord2.getX(), coord2.getY(), coord2.getProjection());
			
			String EPSG4326 = "EPSG:4326";
			this.addProjection(EPSG4326);
			if (c1.getProjection().compareTo(EPSG4326) != 0) c1.changeProjection(EPSG4326);
			if (c2.getProjection().compareTo(EPSG4326) != 0) c2.changeProjection(EPSG4326);
			Location.distanceBetween(c1.getY(), c1.getX(), c2.getY(), c2.getX(), results);
			
			return results[0];
		}

		public Layer getBaseLayer() {
			return _baseLayer;
		}

		public Layer getBaseLayerToRestore() {
			return this._baseLayerToRestore;
		}

		public int getCandidateHeight() {
			return _candidateHeight;
		}

		public int getCandidateWidth() {
			return _candidateWidth;
		}

		public Coordinates getCenter() {
			return _center;
		}

		public boolean getClearOnRedraw() {
			return this.clearPanelOnRedraw;
		}

		public boolean getClosestResolution() {
			return this._closestResolution;
		}

		public int getContainerHeight() {
			return _height;
		}

		public int getContainerWidth() {
			return _width;
		}

		public Context getContext() {
			return this._context;
		}

		/**
		 * null for an index out of range.
		 */
		public Control getControl(int pos) {
			if (pos < 0 || pos >= _controls.size()) return null;
			return _controls.get(pos);
		}

		public int getControlIndex(Control control) {
			return this._controls.indexOf(control);
		}

		/**
		 * Exact class-name match, returned as positions in the control list; null rather than an
		 * empty list when none match.
		 */
		public ArrayList<Integer> getControlsByClass(String classname) {
			
			ArrayList<Integer> positionArrayList = null;

			int controlsCount = _controls.size();
			for (int i = 0; i < controlsCount; i++) {
				if (_controls.get(i).getClass().getName().compareTo(classname) == 0) {
					if (positionArrayList == null) positionArrayList = new ArrayList<Integer>();
					positionArrayList.add(i);					
				}
			}
			
			return positionArrayList;
		}

		/**
		 * Distance in metres between two coordinates after converting copies to the map
		 * projection. For codes starting "EPSG:230" or "EPSG:258" the map units are used directly
		 * in a straight Euclidean distance, so (0, 0) to (3000, 4000) gives 5000; any other
		 * projection goes through EPSG:4326 and the Vincenty formula. The projection code needs at
		 * least 8 characters for the substring.
		 */
		public double getCoordDistanceInMeters(Coordinates coord1, Coordinates coord2) {

			double distance;
			
			String actualProjection = this.getProjection();
			Coordinates c1 = new Coordinates(coord1.getX(), coord1.getY(), coord1.getProjection());
			Coordinates c2 = new Coordinates(coord2.getX(), coord2.getY(), coord2.getProjection());
			if (c1.getProjection().compareTo(actualProjection) != 0) c1.changeProjection(actualProjection);
			if (c2.getProjection().compareTo(actualProjection) != 0) c2.changeProjection(actualProjection);
			
			if ((actualProjection.substring(0, 8).compareTo("EPSG:230") == 0) || (actualProjection.substring(0, 8).compareTo("EPSG:258") == 0)) {			
				distance = Math.sqrt(((c2.getX() - c1.getX()) * (c2.getX() - c1.getX()) + ((c2.getY() - c1.getY()) * (c2.getY() - c1.getY()))));
			
			} else {

				String newProjection =  "EPSG:4326";
				this.addProjection(newProjection);
				if (actualProjection.compareTo(newProjection) != 0) {
					c1.changeProjection(newProjection);
					c2.changeProjection(newProjection);
				}
				
				// Vincenty's -1 on non-convergence becomes -1000 here.
				distance = this._distVincenty(c1, c2) * 1000; 
			}
			
			return distance;
		}

		public boolean getDisableHardwareAcceleration() {
			return this.disableHardwareAcceleration;
		}

		public boolean getDiscriminateFeaturesByGeometryOnDraw() {
			return this.discriminateFeaturesByGeometryOnDraw;
		}

		public boolean getDiscriminateFeaturesByGeometryOnTouch() {
			return this.discriminateFeaturesByGeometryOnTouch;
		}

		public EventsManager getEvents() {
			return _events;
		}

		/**
		 * Built on first use; it stays null while no centre or valid level exists.
		 */
		public Extent getExtent() {
			if (this._extent == null) this._extent = this.updateMapExtent();
			
			return this._extent;
		}

		/**
		 * Reads the clicked flag from whichever overlay panel is in use, the main one or the
		 * Google view's.
		 */
		public boolean getFeatureClicked() {
			OverlayPanel panel;
			if (!this.googleMapsViewVisible()) {
				panel = this.getPanel();
			} else {
				panel = this.getGoogleView().getOverlayPanel();
			}
			return panel.getFeatureClicked();
		}

		public GooglePanel getGoogleView() {
			return this._googleMapsView;
		}

		/**
		 * The index must be in range, or ArrayList.get throws.
		 */
		public GraphicObject getGraphicObject(int pos) {
			return this._graphicObjectList.get(pos);
		}

		/**
		 * Prefers the overlay panel's measured height, then the main view's, then the configured
		 * container height when both measure 0.
		 */
		public int getHeight() {
			if (this.getActualHeight() != 0) {
				return this.getActualHeight();
			} else if (this.getMainViewHeight() != 0) {
				return this.getMainViewHeight();		
			} 
			return this.getContainerHeight();
		}

		/**
		 * null for an index out of range or once destroy has dropped the list.
		 */
		public Layer getLayer(int pos) {
			
			if (_layers == null || pos >= _layers.size() || pos < 0) return null;
			
			return _layers.get(pos);
		}

		/**
		 * First layer whose name equals the argument exactly; the name must not be null.
		 */
		public Layer getLayerByName(String name) {
			
			if (this._layers != null) {
				for (int i=0, iCount=this._layers.size(); i<iCount; i++) {
					Layer layer = this.getLayer(i);
					if (name.compareTo(layer.getName()) == 0) return layer;
				}				
			}
			
			return null;
		}

		public int getLayerPosition(Layer layer) {
			if (this._layers != null) {
				return this._layers.indexOf(layer); 
			}
			return -1;
		}

		public ArrayList<Layer> getLayers() {
			return this._layers;
		}

		public MapOverlayPanel getMainPanel() {
			return this.mainPanel;
		}

		public ImageViewPanel getMainScreenCaptureView() {
			return this._screenCaptureView;
		}

		public ViewGroup getMainView() {
			return this._mainView;
		}

		public int getMainViewHeight() {
			return this.getMainView().getHeight();
		}

		public int getMainViewWidth() {
			return this.getMainView().getWidth();
		}

		public Integer getMapBackgroundResource() {
			return this.mapBackgroundResource;
		}

		public double getMapScale() {
			Extent ext = this.getExtent();
			if (ext == null) return -1;
			return this.getMapScaleFromExtent(ext);
		}

		/**
		 * Same ground distance as getActualScaleFromExtent but always divided by the fixed
		 * 0.0048828125 per 100 pixels, so the result does not depend on the device display.
		 */
		public double getMapScaleFromExtent(Extent ext) {
			double mapScaleDPM = 0.0048828125;

			double distance, mapScale;

			distance = this.getCoordDistanceInMeters(new Coordinates(ext.getMinX(), ext.getMaxY(), ext.getProjection()), new Coordinates(ext.getMaxX(), ext.getMaxY(), ext.getProjection()));

			mapScale = (distance / (double)this.getWidth()) * 100 / mapScaleDPM;

			return mapScale;
		}

		public Extent getMaxExtent() {
			return _maxExtent;
		}

		/**
		 * Built on first use as the view extent grown on every side; see updateMaxPanExtent.
		 */
		public Extent getMaxPanExtent() {
			if (this._maxPanExtent == null) this._maxPanExtent = this.updateMaxPanExtent();
			
			return this._maxPanExtent;
		}

		public NearestZoomDefinitionType getNearestZoomDefinition() {			
			return this.nearestZoomDefinition;
		}

		/**
		 * Finds the level for a resolution, assuming the list runs from largest to smallest.
		 * Anything coarser than level 0 gives 0, anything finer than the last level gives the last
		 * one, and an exact match gives that level. Between two levels nearestZoomDefinition
		 * decides: with [4, 2, 1] and 1.5, ALWAYS_PRIOR gives 1, ALWAYS_POSTERIOR 2, and
		 * LESS_DIFFERENCE sees a tie of 0.5 each way and picks 2.
		 */
		public int getNearestZoomForResolution(Double resolution) {
			int nearestZoom = -1;
			
			if (resolution > this._resolutionList.get(0)) return 0;
			
			int iCount = this._resolutionList.size(); 
			for (int i=1; i<iCount; i++) {
				if (resolution < this._resolutionList.get(i)) continue;
				
				if (resolution > this._resolutionList.get(i-1)) continue;
				
				if (resolution.equals(this._resolutionList.get(i)) || resolution.equals(this._resolutionList.get(i-1))) {
					if (resolution.equals(this._resolutionList.get(i)) ) return i;
					return i-1;
				}
				
				if (this.getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_POSTERIOR)) {
					nearestZoom = i;
					break;
				} else if (this.getNearestZoomDefinition().equals(NearestZoomDefinitionType.ALWAYS_PRIOR)) {
					nearestZoom = i - 1;
					break;
				}
				nearestZoom = (this._resolutionList.get(i-1)-resolution < resolution - this._resolutionList.get(i)) ? i - 1 : i;
				break;
			}
	
			if (nearestZoom == -1) nearestZoom = this._resolutionList.size() - 1;
				
			return nearestZoom;
		}

		public int getNumControls() {
			return _controls.size();
		}

		public int getNumGraphicObjects() {
			return this._graphicObjectList.size();
		}

		public int getNumLayers() {
			if (this._layers != null) return this._layers.size();
			return 0;
		}

		public int getNumZoomLevels() {
			return _numZoomLvls;
		}

		public int getOverlayedElements() {
			return this._overlayedElements;
		}

		public MapOverlayPanel getPanel() {
			return this.mainPanel;
		}

		public int getPendingLayerRequests() {
			return this._pendingLayerRequests;
		}

		public double getPixelDistanceInMeters(Pixel pixel1, Pixel pixel2) {
			double distancia = 0;

			Coordinates p1coord = this.getCoordFromPixel(pixel1, false);
			Coordinates p2coord = this.getCoordFromPixel(pixel2, false);

			if (p1coord == null || p2coord == null) return distancia;

			return this.getCoordDistanceInMeters(p1coord, p2coord);
		}

		public String getProjection() {
			return this.supportedProjectionList.get(this.selectedProjection);
		}

		public String getProjectionToRestore() {
			return this._projectionToRestore;
		}

		public boolean getReloadLayers() {
			return reloadLayers;
		}

		/**
		 * Resolution at the current level; zoomLvl must be a valid index.
		 */
		public double getResolution() {
			return this._resolutionList.get(this.zoomLvl);
		}

		public ArrayList<Double> getResolutionListToRestore() {
			return this._resolutionListToRestore;
		}

		public ArrayList<Double> getResolutions() {		
			return _resolutionList;
		}

		/**
		 * Builds a full list where refZoomLevel's resolution makes the extent fit the screen,
		 * max(width/pixels, height/pixels), each step up doubling and each step down halving. An
		 * extent of 400 by 100 on 200 by 100 pixels with reference 2 gives [8, 4, 2, 1, 0.5, ...]
		 * up to getNumZoomLevels entries. Returns null for a reference outside the level count.
		 */
		protected ArrayList<Double> getResolutionsFromParameters(Extent extent, int refZoomLevel) {
			
			if (refZoomLevel < 0 || refZoomLevel >= this.getNumZoomLevels()) return null;
			
			double resolution;
			
			ArrayList<Double> resolutionList = new ArrayList<Double>();
			
			double resolutionHor = (extent.getWidth()) / (double)this.getWidth(); 
			double resolutionVer = (extent.getHeight()) / (double)this.getHeight();
			
			resolution = Math.max(resolutionHor, resolutionVer);

			int count, i;
			for (i=0, count=0; i<refZoomLevel; i++, count++) {
				resolutionList.add(resolution * Math.pow(2, refZoomLevel-count));
			}
			for (i=refZoomLevel; i<this.getNumZoomLevels(); i++) {
				resolutionList.add(resolution);
				resolution = (resolutionList.get(i) / 2);
			}
			
			return resolutionList;
		}

		/**
		 * Screen capture view of whichever panel is in use.
		 */
		public ImageViewPanel getScreenCaptureView() {
			if (!this.googleMapsViewVisible()) {
				return this.getMainScreenCaptureView();
			} else {
				return this.getGoogleView().getScreenCaptureView();
			}
		}

		public long getTouchMoveDelayMinTime() {
			return this._touchMoveDelayMinTime;
		}

		public boolean getUpdateTilesOnScreenCaptureView() {
			return this.updateTilesOnScreenCaptureView;
		}

		/**
		 * Visible extent; while the Google view is visible and its map ready, it comes from the
		 * visible region in the Google layer projection, otherwise it is the map's own extent.
		 */
		public Extent getViewExtent() {
			
			Extent viewExtent = this.getExtent();
			
			if (this.googleMapsViewVisible()) {
				if (this.getGoogleView().getGoogleMapObject().isMapReady()) {
					LatLngBounds bounds = this.getGoogleView().getGoogleMapObject().getGoogleMap().getProjection().getVisibleRegion().latLngBounds;
					double lonMax = bounds.northeast.longitude;
					double latMax = bounds.northeast.latitude;
					double lonMin = bounds.southwest.longitude;
					double latMin = bounds.southwest.latitude;
					viewExtent = new Extent(lonMin, latMin, lonMax, latMax, this.getGoogleView().getGoogleLayerProjection());
					
				} else {
					viewExtent = this.getExtent();
				}
			}
			
			return viewExtent;
		}

		/**
		 * null past the end of the list.
		 */
		public MapTip getVisibleMapTip(int pos) {
			if (pos < this._mapTipVisibleList.size()) return this._mapTipVisibleList.get(pos);
			
			return null;
		}

		public int getVisibleMapTipCount() {
			return this._mapTipVisibleList.size();
		}

		public int getWidth() {
			if (this.getActualWidth() != 0) {
				return this.getActualWidth();
			} else if (this.getMainViewWidth() != 0) {
				return this.getMainViewWidth();		
			}
			return this.getContainerWidth();
		}

		public boolean getZoomChanged() {
			return this._zoomChanged;
		}

		/**
		 * Scans from level 0: zoomP ends at the last level coarser than the value and zoomA at the
		 * first level at or below it. With no level at or below, the last index is returned; when
		 * only level 0 is coarser, 0 is returned. Otherwise _closestResolution picks the nearer,
		 * ties going to zoomA: with [4, 2, 1] and 1.5 both gaps are 0.5, so level 2; with the flag
		 * off zoomA is returned.
		 */
		public int getZoomForResolution(double resolution) {
		    if (this._resolutionList.size() == 0) return -1;

		    double restoP = 0.0d;
		    double restoA = 0.0d;
		    int zoomP = -1;
		    int zoomA = -1;
		    
		    for (int i = 0; i<this._resolutionList.size(); i++) {
		    	// Once zoomA is set, the remaining levels are skipped.
		    	if (restoA != 0.0d) continue;
		    	
		    	if (this._resolutionList.get(i) > resolution) {
		    		restoP = this._resolutionList.get(i);
		    		zoomP = i;
		    		continue;
		    	}
		    
		    	restoA = this._resolutionList.get(i);
		    	zoomA = i;
		    }
		    
		    if (restoA == 0.0d) return this._resolutionList.size()-1; 
		    
		    if (zoomP == 0) return 0;
		    if (resolution == restoA) return zoomA; 
		    
		    if (_closestResolution) {
		    	if (resolution - restoA <= restoP - resolution) {
		    		return zoomA;
		    	} else {
		    		return zoomP;
		    	}
		    } else {
		    	return zoomA;
		    }
		}

		public int getZoomLvl() {
			return this.zoomLvl;
		}

		/**
		 * The Google branch is chosen only when the panel exists and is VISIBLE.
		 */
		public boolean googleMapsViewVisible() {
			return (this._googleMapsView != null && this._googleMapsView.getVisibility() == View.VISIBLE)?true:false;
		}

		public boolean hasDragPanControl() {
			return this.dragPanControlOn;
		}

		public boolean hasGestureControl() {
			return this.gestureControlOn;
		}

		/**
		 * Finds the main view, bitmap panel, screen capture view and overlay panel in the Activity
		 * layout by id, creating any that are missing, and links each to this map. Newly created
		 * views are added in that order, so in the RelativeLayout the overlay panel draws above
		 * the others. The default background drawable is looked up by name when none is set, and
		 * the map is marked as loading.
		 */
		@SuppressWarnings("deprecation")
		public void init(Context context) {
			
			this.resetPendingLayerRequests();
			
			Activity activity = null;
			
			if (context instanceof Activity) { 
				activity = (Activity) context;
				this._mainView = (MapLayout)activity.findViewById(R.id.map_main_view);			
			}

			if (this._mainView == null) {
				this._mainView = new MapLayout(this._context, this);
				this._mainView.setId(R.id.map_main_view);
			} else {
				this._mainView.setMap(this);
			}
			
			if (this.mapBackgroundResource == null) {
				// getIdentifier returns 0 when no drawable has that name.
				this.mapBackgroundResource = context.getResources().getIdentifier(this.defaultMapBackgroundResource, "drawable", context.getPackageName());
				this.mapTiledBackgroundResource = this.defaultMapTiledBackgroundResource;
			}

	    	RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
			if (activity != null) {
				this.bitmapScreenView = (BitmapPanel)activity.findViewById(R.id.map_main_bitmap_screen_view);
				this._screenCaptureView = (ImageViewPanel)activity.findViewById(R.id.map_main_screen_capture_view);
				this.mainPanel = (MapOverlayPanel)activity.findViewById(R.id.map_main_panel);
			}
			
			boolean bitmapScreenViewNew = false;
			if (this.bitmapScreenView == null) {
				bitmapScreenViewNew = true;
		    	this.bitmapScreenView = new BitmapPanel(context);
		        this.bitmapScreenView.setLayoutParams(imageParams);
		        this.bitmapScreenView.setId(R.id.map_main_bitmap_screen_view);
			}				    
			// The params are new, so both margins are 0 here.
			this.bitmapScreenView.setViewDisplacement(imageParams.leftMargin, imageParams.topMargin);
			this.bitmapScreenView.setMap(this);
			if (bitmapScreenViewNew) this._mainView.addView(this.bitmapScreenView);
			// The bitmap panel starts hidden while the screen capture view below starts visible.
			this.bitmapScreenView.setVisibility(View.INVISIBLE);
			this.bitmapScreenView.setBackgroundResource(mapBackgroundResource);
			if (this.mapTiledBackgroundResource) this.bitmapScreenView.setBackgroundRepeat();
			this.bitmapScreenView.setFocusable(true);
			this.bitmapScreenView.invalidate();
			
			boolean screenCaptureViewNew = false;
			if (this._screenCaptureView == null) {
				screenCaptureViewNew = true;
				this._screenCaptureView = new ImageViewPanel(context);
		        this._screenCaptureView.setLayoutParams(imageParams);
		        this._screenCaptureView.setId(R.id.map_main_screen_capture_view);
			}				    
			this._screenCaptureView.setViewDisplacement(imageParams.leftMargin, imageParams.topMargin);
			this._screenCaptureView.setMap(this);
			this._screenCaptureView.setUpdateOnTileLoad(true);
			if (screenCaptureViewNew) this._mainView.addView(this._screenCaptureView);
			this._screenCaptureView.setVisibility(View.VISIBLE);
			this._screenCaptureView.setBackgroundResource(mapBackgroundResource);
			if (this.mapTiledBackgroundResource) this._screenCaptureView.setBackgroundRepeat();
			this._screenCaptureView.setFocusable(true);
			this._screenCaptureView.invalidate();

			boolean panelNew = false;
			if (this.mainPanel == null) {
				panelNew = true;
				this.mainPanel = new MapOverlayPanel(this._context);
				this.mainPanel.setId(R.id.map_main_panel);
			}
			RelativeLayout.LayoutParams panelParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);			
			panelParams.leftMargin = 0;
			panelParams.topMargin = 0;
			this.mainPanel.setLayoutParams(panelParams);
			this.mainPanel.setBackgroundResourceId(this.mapBackgroundResource);
			if (this.mapTiledBackgroundResource) this.mainPanel.setBackgroundTiled(true);
			this.mainPanel.setMap(this);
			if (panelNew) this._mainView.addView(this.mainPanel);
			
			// setWidth and setHeight skip their redraw while this flag is set.
			this.setMapLoading(true);
		}

		/**
		 * Leaves the list unchanged for a reference level outside the level count.
		 */
		protected void initResolutionsFromParameters(Extent extent, int refZoomLevel) {
			
			if (refZoomLevel < 0 || refZoomLevel >= this.getNumZoomLevels()) return;
			
			this._resolutionList = this.getResolutionsFromParameters(extent, refZoomLevel);
		}

		/**
		 * Sets the level count when given, then generates the list: with no resolution from the
		 * default 1.40625, otherwise from the given one scaled by 2^zoomLevelZero, so 1 with an
		 * offset of 3 starts at 8. A map without a level yet is put on level 0.
		 */
		public void initializeResolutionListFromResolution(Double resolution, Integer zoomLevelZero, Integer refNumberOfResolutions) {
			if (refNumberOfResolutions != null) this.setNumZoomLevels(refNumberOfResolutions);
			
			if (resolution == null) {
				_generateResList(_defaultMaxResolution, 0);				
			} else if (zoomLevelZero != null) {
				_generateResList(resolution, zoomLevelZero);
			} else {
				_generateResList(resolution, 0);				
			}
			
			if (this.zoomLvl < 0) this.zoomLvl = 0;
		}

		public boolean isDebugModeOn() {
			return this._debugMode;
		}

		public boolean isDestroyingMap() {
			return this._destroying;
		}

		public boolean isMapDragging() {
			
			return this._dragging;
		}

		public boolean isMapLoading() {
			return this._loading;
		}

		public boolean isMapZooming() {
			
			return this._zooming;
		}

		public boolean isRegisterFeatureOverEnabled() {
			return this.registerFeatureOverEnabled;
		}

		public boolean isTiledMapBackgroundResource() {
			return this.mapTiledBackgroundResource;
		}

		public boolean isTouchingFeaturesEnabled() {
			return this._touchingFeaturesEnabled;
		}

		/**
		 * Forwards the lifecycle call to every layer in list order; the other on* methods below do
		 * the same for their own callback.
		 */
		public void onDestroy() {
			if (_layers != null) {
				for (int i=0; i < _layers.size(); i++) {
					_layers.get(i).onDestroy();
				}
			}
		}

		public void onPause() {
			if (_layers != null) {
				for (int i=0; i < _layers.size(); i++) {
					_layers.get(i).onPause();
				}
			}
		}

		public void onRestart() {
			if (_layers != null) {
				for (int i=0; i < _layers.size(); i++) {
					_layers.get(i).onRestart();
				}
			}
		}

		public void onResume() {
			if (_layers != null) {
				for (int i=0; i < _layers.size(); i++) {
					_layers.get(i).onResume();
				}
			}
		}

		public void onStart() {
			if (_layers != null) {
				for (int i=0; i < _layers.size(); i++) {
					_layers.get(i).onStart();
				}
			}
		}

		public void onStop() {
			if (_layers != null) {
				for (int i=0; i < _layers.size(); i++) {
					_layers.get(i).onStop();
				}
			}
		}

		/**
		 * Re-evaluates each layer's in-range state and refreshes visible non-vector layers. It
		 * does nothing while requests are disabled. With the load timeout enabled, a new timeout
		 * thread starts for each redraw. The pending request count is reset first, so only
		 * requests from this pass are counted. A map with no zoom level yet (no extent set) has
		 * nothing to draw.
		 */
		public void redraw() {
			if (!this._doRequests || this.zoomLvl < 0) return;
			
			if (this._layers != null) {
				this.resetPendingLayerRequests();
	
				if (this._loadTimeOutEnabled) {
					this._initTimeOutThread();
					this._timeOutThread.setDaemon(true);
					this._timeOutThread.start();
				}
	
				boolean currentRangeState;
				// Leaving the range hides a layer once; each visible in-range layer gets
				// display(true) on every pass. Vector layers are not refreshed here but still
				// cause a "refreshlayer" event.
				for (int i=0; i < this._layers.size(); i++) {                        
	                currentRangeState = this._layers.get(i).calculateInRange();                        
	                if (this._layers.get(i).getInRange() != currentRangeState) {
	                    this._layers.get(i).setInRange(currentRangeState);
	                    if (!currentRangeState) this._layers.get(i).display(false);
	                }
	                if (currentRangeState && this._layers.get(i).getVisibility()) this._layers.get(i).display(true);
	                if (this._layers.get(i).getVisibility()) {
	                	if(!(this._layers.get(i) instanceof Vector)) {
	                        this._layers.get(i).refresh();
	                    }
	    	            this._events.trigger(new Event("refreshlayer"));
	                }
				}
	            
				// No layer registered a request during this pass, so the timeout thread started
				// above is stopped.
				if (this._pendingLayerRequests == 0) {
					if (this._loadTimeOutEnabled) {
						if ((this._timeOutThread != null) && (!this._timeOutThread.isTerminated())) {
							this._timeOutThread.terminateThread();
						}
					}					
				}
			}
            
            // Repaints the overlay panel even when the layer list is null.
            this.refreshMap();
		}

		/**
		 * Repaints the main overlay panel, or the Google view's overlay panel while that view is
		 * visible.
		 */
		public void refreshMap() {
			if (!this.googleMapsViewVisible() && this.getPanel() != null) { 
				this.getPanel().refreshPanel();
			} else if (this.googleMapsViewVisible() && this.getGoogleView() != null) {
				this.getGoogleView().getOverlayPanel().refreshPanel();	
			}	
		}

		/**
		 * "removecontrol" fires when the control is found and removed.
		 */
		public boolean removeControl(Control control) {
			// The event fires before destroy, so listeners receive the control before it is torn
			// down.
			int  pos = this._controls.indexOf(control);
			if (pos >= 0) {
				this._controls.remove(pos);		
				_events.trigger(new Event("removecontrol", control));		
				control.destroy();
				return true;
			}
			
			return false;
		}

		/**
		 * Removes by equality; an absent object is ignored.
		 */
		public void removeGraphicObject(GraphicObject gr) {
			this._graphicObjectList.remove(gr);
		}

		public void removeMapTipVisible(MapTip mt) {
			if (_destroying) return;
			
			if (_mapTipVisibleList != null) _mapTipVisibleList.remove(mt);
		}

		public void removeOverlayedElement() {
			this._overlayedElements--;
		}

		/**
		 * Lowers the count while layers exist; going below 0 resets it to 0 and stops the timeout
		 * thread, while reaching exactly 0 leaves the thread running.
		 */
		public void removePendingLayerRequests() {
			if (this._layers != null) {
				this._pendingLayerRequests--;
				if (this._pendingLayerRequests < 0) {
					this._pendingLayerRequests = 0;
					if ((this._timeOutThread != null) && (!this._timeOutThread.isTerminated())) {
						this._timeOutThread.terminateThread();
					}
				}
			}		
		}

		/**
		 * remove(int) picks the index overload, so the same position leaves all three parallel
		 * lists and they stay aligned.
		 */
		public void removeScaleLimit(Layer layer) {
			int posInList = this._constrainedScaleLayerList.indexOf(layer.getName());
			if (posInList != -1) {
				this._constrainedScaleLayerList.remove(posInList);
				this._constrainedScaleLimitList.remove(posInList);
				this._constrainedScaleExceededList.remove(posInList);
			} 
		}

		/**
		 * Clears the count and stops any running timeout thread.
		 */
		public void resetPendingLayerRequests() {
			this._pendingLayerRequests = 0;
			if ((this._timeOutThread != null) && (!this._timeOutThread.isTerminated())) {
				this._timeOutThread.terminateThread();
			}
		}

		/**
		 * The saved base layer is left in place; restoreMapPropertiesFromGoogle clears it itself.
		 */
		public void resetRestoreValues() {
			this._resolutionListToRestore = null;
			this._projectionToRestore = null;
			this._maxExtentToRestore = null;
		}

		/**
		 * Resizes the main view through its RelativeLayout params, fires "resize" and updates the
		 * extents without redrawing; nothing happens when the size is unchanged, but the candidate
		 * size is cleared either way.
		 */
		public void resize(int width, int height) {
			
			if (width != _width || height != _height) {
				
				_width = width;
				_height = height;
				
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)_mainView.getLayoutParams();
				imageParams.height = _height;
				imageParams.width = _width;
				_mainView.setLayoutParams(imageParams);
				
				_events.trigger(new Event("resize"));
				
				this.updateExtent();
			}
			this.clearCandidateSize();
		}

		/**
		 * Returns from the Google layer. When a centre and level exist, it takes the Google view's
		 * centre (longitude as x, latitude as y), and when the saved projection differs from
		 * Google's, switches back, restores the saved resolutions and max extent, clamps the
		 * centre and re-centres at the nearest level. The saved base layer is then put back when
		 * its name differs from the current one.
		 */
		public void restoreMapPropertiesFromGoogle() {					
			if (this.getCenter() != null && this.getZoomLvl() != -1) {
				LatLng center = this.getGoogleView().getCenter();
				Coordinates centerWoGoogle;
				if (center != null) {
					centerWoGoogle = new Coordinates(center.longitude, center.latitude, this.getGoogleView().getGoogleLayerProjection());
				} else {
					centerWoGoogle = this.getCenter();
				}
				if (this.getProjectionToRestore() != null && this.getProjectionToRestore().compareTo(this.getGoogleView().getGoogleLayerProjection()) != 0) {
					this.changeProjection(this.getProjectionToRestore());
					this.restoreResolutions();
					this.setMaxExtent(this._maxExtentToRestore);
					if (this.getMaxExtent() != null) {
						Extent bounds = this.calculateExtent(centerWoGoogle, this.getZoomLvl());
						Extent maxExtentValidation = null;
						if (this.getMaxExtent() != null) maxExtentValidation = new Extent(this.getMaxExtent().getMinX(), this.getMaxExtent().getMinY(), this.getMaxExtent().getMaxX(), this.getMaxExtent().getMaxY(), this.getMaxExtent().getProjection());
						double tempX = centerWoGoogle.getX();
						double tempY = centerWoGoogle.getY();

				        if (maxExtentValidation != null) {
							if (maxExtentValidation.getProjection().compareTo(bounds.getProjection()) != 0) maxExtentValidation.changeProjection(bounds.getProjection());
							if (!maxExtentValidation.contains(bounds)) {
								double x = centerWoGoogle.getX();
								double y = centerWoGoogle.getY();
								if (bounds.getMinX() < maxExtentValidation.getMinX()) x += (maxExtentValidation.getMinX()-bounds.getMinX());
								if (bounds.getMinY() < maxExtentValidation.getMinY()) y += (maxExtentValidation.getMinY()-bounds.getMinY());
								if (bounds.getMaxX() > maxExtentValidation.getMaxX()) x -= (bounds.getMaxX()-maxExtentValidation.getMaxX());
								if (bounds.getMaxY() > maxExtentValidation.getMaxY()) y -= (bounds.getMaxY()-maxExtentValidation.getMaxY());
								tempX = x; tempY = y;
								centerWoGoogle.setX(tempX);
								centerWoGoogle.setY(tempY);
							}
				        }
					}
					// reloadLayers is true only for this moveTo, and only when the level differs
					// from the one saved on entering the Google mode.
					if (this.oldZoom != this.getZoomLvl()) this.setReloadLayers(true);
					this.moveTo(centerWoGoogle, this.getZoomLvl()); 
					if (this.oldZoom != this.getZoomLvl()) this.setReloadLayers(false);
					this.oldZoom = null;
				}
			}
			if (this.getBaseLayerToRestore() != null && this.getBaseLayerToRestore().getName().compareTo(this._baseLayer.getName()) != 0) {
				this.setBaseLayer(this.getBaseLayerToRestore());
				this.setBaseLayerToRestore(null);
			}
		}

		/**
		 * Restores the saved list with the level nearest the current resolution.
		 */
		public void restoreResolutions() {
			this.changeResolutions(this._resolutionListToRestore);
		}

		public void setBaseLayer(Layer layer) {
			_baseLayer = layer;
		}

		public void setBaseLayerToRestore(Layer baseLayer) {
			this._baseLayerToRestore = baseLayer;
		}

		public void setCandidateSize(int height, int width) {
			_candidateHeight = height;
			_candidateWidth = width;
		}

		public void setClearOnRedraw(boolean value) {
			this.clearPanelOnRedraw = value;
		}

		public void setClosestResolution(boolean value) {
			this._closestResolution = value;
		}

		public void setDebugMode(boolean activeDebugMode) {
			this._debugMode = activeDebugMode;
		}

		public void setDisableHardwareAcceleration(boolean disableHardwareAcceleration) {
			this.disableHardwareAcceleration = disableHardwareAcceleration;
		}

		public void setDiscriminateFeaturesByGeometryOnDraw(boolean activate) {
			this.discriminateFeaturesByGeometryOnDraw = activate;
		}

		public void setDiscriminateFeaturesByGeometryOnTouch(boolean activate) {
			this.discriminateFeaturesByGeometryOnTouch = activate;
		}

		public void setDragging(boolean value) {
			
			this._dragging = value;
		}

		public void setErrorLoadingLayersMsg(String errorLoadingLayersMsg) {
			this._errorLoadingLayersMsg = errorLoadingLayersMsg;
		}

		/**
		 * Centres on the extent's centre at the level that fits it; getZoomForExtent may reproject
		 * the passed extent in place.
		 */
		public void setExtent(Extent extent) {
			this.moveTo(extent.getCenter(), this.getZoomForExtent(extent));
		}

		/**
		 * Resizes the main view's height, fires "resize", updates the extents and redraws unless
		 * the map is still loading; the candidate size is cleared either way.
		 */
		public void setHeight(int value) {
			
			if (value != _height) {
				_height = value;
				
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)this._mainView.getLayoutParams();
				imageParams.height = _height;
				this._mainView.setLayoutParams(imageParams);
				_events.trigger(new Event("resize"));
				this.updateExtent();				
				if (!this.isMapLoading()) this.redraw();
			}			
			this.clearCandidateSize();
		}

		/**
		 * A running timeout thread is stopped when the timeout was enabled, whatever the new
		 * value.
		 */
		public void setLoadTimeOutEnabled(boolean enable) {
			if (this._loadTimeOutEnabled && this._timeOutThread != null && !this._timeOutThread.isTerminated()) {
				this._timeOutThread.terminateThread();
			}
			this._loadTimeOutEnabled = enable;
		}

		public void setMapLoading(boolean value) {
			this._loading = value;
		}

		/**
		 * Changes only the overlay panel's layout height, not the map's stored size.
		 */
		public void setMapPanelHeight(int value) {
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)this.mainPanel.getLayoutParams();
			imageParams.height = value;
			this.mainPanel.setLayoutParams(imageParams);
		}

		public void setMapPanelWidth(int value) {
			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)this.mainPanel.getLayoutParams();
			imageParams.width = value;
			this.mainPanel.setLayoutParams(imageParams);
		}

		public void setMapZooming(boolean value) {
			this._zooming = value;
		}

		/**
		 * null turns off clamping in moveTo and zoomTo.
		 */
		public void setMaxExtent(Extent maxExtent) {
			this._maxExtent = maxExtent;
		}

		/**
		 * null falls back to LESS_DIFFERENCE.
		 */
		public void setNearestZoomDefinition(NearestZoomDefinitionType definition) {
			this.nearestZoomDefinition = definition != null ? definition : NearestZoomDefinitionType.LESS_DIFFERENCE;
		}

		/**
		 * Does not regenerate the list; it affects later generation and the level range accepted
		 * by getResolutionsFromParameters.
		 */
		public void setNumZoomLevels(int value) {
			_numZoomLvls = value;
		}

		/**
		 * Reads three optional Boolean options in order; a value of another type throws
		 * ClassCastException, which is logged, and options applied before it stay applied.
		 */
		public void setOptions(NameValueList options ) {
			
			if (options == null) return;
	
			try {
				if (options.getValue("discriminateFeaturesByGeometryOnDraw") != null) {
					this.setDiscriminateFeaturesByGeometryOnDraw((Boolean)options.getValue("discriminateFeaturesByGeometryOnDraw"));
				}
				
				if (options.getValue("discriminateFeaturesByGeometryOnTouch") != null) {
					this.setDiscriminateFeaturesByGeometryOnTouch((Boolean)options.getValue("discriminateFeaturesByGeometryOnTouch"));
				}
				
				if (options.getValue("disableHardwareAcceleration") != null) {
					this.setDisableHardwareAcceleration((Boolean)options.getValue("disableHardwareAcceleration"));
				}
				
			} catch (Exception e) {
				Log.e("[" + Map.class.getSimpleName() + "]", "Error en la definici\ufffdn de opciones del mapa:\n" + (e.getMessage() != null ? e.getMessage() : e.toString()));
			}
		}

		public void setProjectionToRestore(String projectionToRestore) {
			this._projectionToRestore = projectionToRestore;
		}

		protected void setReloadLayers(boolean whatTo) {
			this.reloadLayers = whatTo;
		}

		/**
		 * Stores a shallow clone, so replacing or refilling the map's list later does not change
		 * the saved one.
		 */
		public void setResolutionListToRestore(ArrayList<Double> actualResolutions) {
			this._resolutionListToRestore = (ArrayList<Double>) actualResolutions.clone();
		}

		/**
		 * Keeps the caller's list and sorts it in place from largest to smallest, so [1, 4, 2]
		 * becomes [4, 2, 1]; zoomLvl is not adjusted to the new list.
		 */
		public void setResolutions(ArrayList<Double> resolutionArrayList) {
			Comparator<? super Double> comparator = Collections.reverseOrder();
			this._resolutionList = resolutionArrayList;
			Collections.sort(this._resolutionList, comparator);
			this._numZoomLvls = this._resolutionList.size();
		}

		public void setShowErrorLoadingMsg(boolean show) {
			_showErrorLoadingMsg = show;
		}

		public void setTimeOut(int timePause) {
			_timeOut = timePause;
		}

		public void setTouchMoveDelayMinTime(long touchMoveDelayMinTime) {
			this._touchMoveDelayMinTime = touchMoveDelayMinTime;
		}

		public void setTouchingFeaturesEnabledValue(boolean touchingFeaturesEnabledValue) {
			this._touchingFeaturesEnabled = touchingFeaturesEnabledValue;
		}

		public void setUpdateTilesOnScreenCaptureView(boolean value) {
			this.updateTilesOnScreenCaptureView = value;
		}

		/**
		 * Unlike setHeight, only the map extent is rebuilt here, not the max pan extent, before
		 * the redraw.
		 */
		public void setWidth(int value) {
			
			if (value != _width) {
				_width = value;
				RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)this._mainView.getLayoutParams();
				imageParams.width = _width;
				this._mainView.setLayoutParams(imageParams);
				_events.trigger(new Event("resize"));
				this.updateMapExtent();		
				if (!this.isMapLoading()) this.redraw();
			}
			this.clearCandidateSize();
		}

		/**
		 * Replaces any previous message and removes the new one after _messageTime milliseconds,
		 * timed on a daemon thread. An interrupt removes it early. The list is changed only on the
		 * UI thread, which draws it, and each timer removes its own message.
		 */
		public void showMessage(String content) {
			// The text sits 10 pixels from the left and 20 pixels above the vertical middle of the
			// map.
			final TextGraphicObject shown = new TextGraphicObject(content, 10, this.getHeight()/2-20);
			final MapLayout view = this._mainView;
			final Runnable hide = new Runnable() {
				public void run() {
					if (_graphicObjectList != null) _graphicObjectList.remove(shown);
				}
			};
			view.post(new Runnable() {
				public void run() {
					if (_message != null) _graphicObjectList.remove(_message);
					_message = shown;
					_graphicObjectList.add(_message);
				}
			});
			
			Thread t = new Thread() {
				@Override
				public void run() {
					try {
						sleep(_messageTime);
						view.post(hide);
					} catch (Exception e) {
						view.post(hide);
					}
				}
			};
			t.setDaemon(true);
			t.start();		
		}

		/**
		 * The map extent is rebuilt first because the max pan extent is derived from it.
		 */
		public void updateExtent() {
			this.updateMapExtent();
			this.updateMaxPanExtent();
		}

		/**
		 * Recomputes the extent from the centre and current resolution, reusing the cached object
		 * so references from getExtent see the change. The centre is reprojected in place if
		 * needed, and a measured width or height of 0 falls back to the candidate size. With
		 * centre (10, 20), resolution 0.5 and 200 by 100 pixels the extent is (-40, -5, 60, 45).
		 * Without a centre or a valid level the previous extent, possibly null, is kept.
		 */
		public Extent updateMapExtent() {
			
			Extent viewExtent = this._extent;
			
			if (this._center != null) {
				if (this.getProjection().compareTo(this._center.getProjection()) != 0) this._center.changeProjection(this.getProjection());
				
				if (this._resolutionList.size() > 0 && this._resolutionList.size() > this.zoomLvl && this.zoomLvl >= 0 ) {
					double resolution = this._resolutionList.get(this.zoomLvl);
					double viewExtentWidth = (double)this.getWidth();
					if (viewExtentWidth == 0.0 && this.getCandidateWidth() > 0) viewExtentWidth = (double)this.getCandidateWidth();
					double viewExtentHeight = (double)this.getHeight();
					if (viewExtentHeight == 0.0 && this.getCandidateHeight() > 0) viewExtentHeight = (double)this.getCandidateHeight();
					double halfW = (resolution * viewExtentWidth) / 2d;
					double halfH = (resolution * viewExtentHeight) / 2d;
					if (viewExtent != null) {
						viewExtent.setValues(this._center.getX() - halfW, this._center.getY() - halfH, this._center.getX() + halfW, this._center.getY() + halfH, this.getProjection());
					} else {
						viewExtent = new Extent(this._center.getX() - halfW, this._center.getY() - halfH, this._center.getX() + halfW, this._center.getY() + halfH, this.getProjection()); 						
					}				
				}
			}		
			this._extent = viewExtent;
			
			return viewExtent;
		}

		/**
		 * Grows the view extent by its own width and height on every side, three times its size
		 * per axis: (0, 0, 10, 5) gives (-10, -5, 20, 10). The cached object is reused when
		 * present.
		 */
		public Extent updateMaxPanExtent() {
			Extent viewExtent = this.getExtent();

			Extent maxPanExtent;
			if (this._maxPanExtent != null) {
				maxPanExtent = this._maxPanExtent; 
				maxPanExtent.setValues(viewExtent.getMinX() - viewExtent.getWidth(), viewExtent.getMinY() - viewExtent.getHeight(), viewExtent.getMaxX() + viewExtent.getWidth(), viewExtent.getMaxY() + viewExtent.getHeight(), viewExtent.getProjection());
			} else {
				maxPanExtent = new Extent(viewExtent.getMinX() - viewExtent.getWidth(), viewExtent.getMinY() - viewExtent.getHeight(), viewExtent.getMaxX() + viewExtent.getWidth(), viewExtent.getMaxY() + viewExtent.getHeight(), viewExtent.getProjection());
				this._maxPanExtent = maxPanExtent;
			}
			this._maxPanExtent = maxPanExtent;
			
			return maxPanExtent;
		}

		/**
		 * Changes the zoom level around the current centre; nothing happens when the clamped level
		 * equals the old one. Otherwise the centre is pulled back into the max extent at the new
		 * level, the Google view re-centred if visible, the extents updated and layers redrawn,
		 * with "zoomchangedout" fired before the redraw, "zoomchangedin" after it, then
		 * "zoomchanged" and "zoomextentchanged".
		 */
		public void zoomTo(int zoom) {
            int oldZoom = this.getZoomLvl(); 
            this._setZoomLvl(zoom);
            int difZoomLvl = oldZoom - this.getZoomLvl();
			if (oldZoom != this.getZoomLvl()) {
	            if (this._maxExtent != null) {
					Extent bounds = this.calculateExtent(this._center, this.getZoomLvl());
					// A copy, so reprojecting it for the check leaves _maxExtent untouched.
					Extent maxExtentValidation = new Extent(this._maxExtent.getMinX(), this._maxExtent.getMinY(), this._maxExtent.getMaxX(), this._maxExtent.getMaxY(), this._maxExtent.getProjection());						
					if (maxExtentValidation.getProjection().compareTo(bounds.getProjection()) != 0) maxExtentValidation.changeProjection(bounds.getProjection());
					if (!maxExtentValidation.contains(bounds)) {
						double x = this._center.getX();
						double y = this._center.getY();
						if (bounds.getMinX() < maxExtentValidation.getMinX()) x += (maxExtentValidation.getMinX()-bounds.getMinX());
						if (bounds.getMinY() < maxExtentValidation.getMinY()) y += (maxExtentValidation.getMinY()-bounds.getMinY());
						if (bounds.getMaxX() > maxExtentValidation.getMaxX()) x -= (bounds.getMaxX()-maxExtentValidation.getMaxX());
						if (bounds.getMaxY() > maxExtentValidation.getMaxY()) y -= (bounds.getMaxY()-maxExtentValidation.getMaxY());
						this._center.setValues(x, y);
			            if (this.googleMapsViewVisible()) {
							Coordinates coordFrom = new Coordinates(this._center.getX(), this._center.getY(), this._center.getProjection());
							LatLng coord;
							if (coordFrom.getProjection().compareTo(this.getGoogleView().getGoogleLayerProjection()) == 0 ) { 
								coord = new LatLng(coordFrom.getY(), coordFrom.getX());
							} else {
								coordFrom.changeProjection(this.getGoogleView().getGoogleLayerProjection());
								coord = new LatLng(coordFrom.getY(), coordFrom.getX());
							}				
							this.getGoogleView().setCenter(coord);
			            }					
					}
	            }
				this.updateExtent();

				this._zoomChanged = true;
				if (difZoomLvl > 0) {
					this._events.trigger(new Event("zoomchangedout"));
					this.checkScaleConstraints();
				} 
				
				this.redraw();
	
				if (difZoomLvl < 0) {
					this._events.trigger(new Event("zoomchangedin"));
					this.checkScaleConstraints();
				} 
				this._events.trigger(new Event("zoomchanged"));

				this._events.trigger(new Event("zoomextentchanged", this.getExtent()));
				
				this._zoomChanged = false;
			}
		}
}
