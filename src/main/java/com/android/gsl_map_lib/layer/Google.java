/*
 * Wraps a GSLMapView as the map's base layer and passes centre and zoom calls straight to it. The
 * constructor builds the resolution list once. getZoomForResolution searches that list to turn a
 * map resolution into a Google zoom level. getResolutionIndexForGoogleZoom turns a level into an
 * index counted from the layer's lowest level. setMap hands the layer to the map's Google view,
 * and the view object must be set through setGoogleMapObject before any method that reaches it.
 */
package com.android.gsl_map_lib.layer;

import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Base layer shown by a Google map view (GSLMapView) in the map's GooglePanel. The map talks to the
 * Google view in longitude/latitude, so the layer's projection is EPSG:4326 and its resolutions are
 * those of the Google zoom levels in degrees per pixel. It keeps that projection when the map
 * reprojects its layers.
 */
public class Google extends Layer {

	/**
	 * Resolution of the Google zoom level 0, in degrees per pixel
	 */
	protected static final double MAX_RESOLUTION = 180.0 / 128.0;
	/**
	 * Highest zoom level of Google maps
	 */
	protected static final int GOOGLE_MAX_ZOOM_LEVEL = 21;

	/**
	 * Null until setGoogleMapObject; getCenter, getZoom, setCenter, setZoom and
	 * getMaxZoomLevelAvailable all call it directly.
	 */
	protected GSLMapView _googleMapObject = null;
	protected OnMapReadyCallback _onMapReadyCallback = null;
	protected String _url;
	protected Integer _minZoomLevel;
	protected Integer _maxZoomLevel;
	/**
	 * Resolution of each Google zoom level, indexed by the zoom level
	 */
	protected ArrayList<Double> _resolutions = new ArrayList<Double>();

	/**
	 * @param name Unique name of the layer
	 * @param url Url of the map service ("" for Google's own)
	 * @param minZoomLevel Lowest Google zoom level the map shows
	 * @param maxZoomLevel Highest Google zoom level the map shows
	 * @param visibility Initial visibility of the layer
	 */
	public Google(String name, String url, int minZoomLevel, int maxZoomLevel, boolean visibility) {
		super(name);
		_url = url;
		_minZoomLevel = minZoomLevel;
		_maxZoomLevel = maxZoomLevel;
		_visibility = visibility;
		_projection = "EPSG:4326";
		setType("GOOGLE");
		setIsBaseLayer(true);
		// Covers levels 0 to 21, or up to maxZoomLevel if that is higher, so a list index always
		// equals the Google level, even below minZoomLevel. Example: level 3 gets 1.40625 / 2^3 =
		// 0.17578125.
		for (int z = 0; z <= Math.max(maxZoomLevel, GOOGLE_MAX_ZOOM_LEVEL); z++) {
			_resolutions.add(MAX_RESOLUTION / Math.pow(2, z));
		}
	}

	/**
	 * The layer keeps its own projection: the map reads the Google view's coordinates in it.
	 */
	@Override
	public void changeProjection(String projection) {

	}

	public LatLng getCenter() {
		return _googleMapObject.getMapCenter();
	}

	/**
	 * @return The Google zoom level of the resolution, or -1 if no level has it
	 */
	public int getGoogleZoomForResolution(double resolution) {
		// Same lookup, because the layer's resolution indexes are Google levels.
		return getZoomForResolution(resolution);
	}

	public GSLMapView getGoogleMapObject() {
		return _googleMapObject;
	}

	public Integer getMaxZoomLevel() {
		return _maxZoomLevel;
	}

	/**
	 * @return The highest zoom level the Google map offers at its centre; the layer's own highest
	 * level while the map is not ready
	 */
	public int getMaxZoomLevelAvailable() {
		// Before the map is ready the view cannot report a level, so the configured maximum is
		// returned instead.
		if (!_googleMapObject.isMapReady()) {
			return _maxZoomLevel;
		}
		return _googleMapObject.getMaxZoomLevel();
	}

	public Integer getMinZoomLevel() {
		return _minZoomLevel;
	}

	/**
	 * @return The index of the Google zoom level in the map's resolutions, which start at the
	 * lowest zoom level of the layer, or -1 if the level is out of the layer's range
	 */
	public int getResolutionIndexForGoogleZoom(int googleZoom) {
		if (googleZoom < _minZoomLevel || googleZoom > _maxZoomLevel) {
			return -1;
		}
		// Example: with levels 3 to 18, zoom 5 gives index 2, zoom 3 gives 0 and zoom 19 gives -1.
		return googleZoom - _minZoomLevel;
	}

	public ArrayList<Double> getResolutions() {
		return _resolutions;
	}

	public int getZoom() {
		return _googleMapObject.getZoom();
	}

	/**
	 * @return The Google zoom level of the resolution, or -1 if no level has it
	 */
	public int getZoomForResolution(double resolution) {
		for (int z = 0; z < _resolutions.size(); z++) {
			// A relative tolerance of one part in a billion lets a resolution that differs only by
			// floating-point rounding still match. The first matching level wins, and a value
			// between two levels gives -1.
			if (Math.abs(_resolutions.get(z) - resolution) <= resolution * 1e-9) {
				return z;
			}
		}
		return -1;
	}

	public void setCenter(LatLng center) {
		_googleMapObject.setCenter(center);
	}

	public void setGoogleMapObject(GSLMapView googleMapObject) {
		_googleMapObject = googleMapObject;
	}

	/**
	 * Hands the layer to the map's GooglePanel, which shows its Google map view.
	 */
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		// The map must already have its Google view, otherwise this throws a NullPointerException.
		map.getGoogleView().setGoogleLayer(this);
	}

	public void setOnMapReadyCallback(OnMapReadyCallback onMapReadyCallback) {
		_onMapReadyCallback = onMapReadyCallback;
	}

	public void setZoom(int zoom) {
		_googleMapObject.setZoom(zoom);
	}
}
