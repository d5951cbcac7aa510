/*
 * Extends the Maps SDK MapView with a small control layer over a GoogleMap that the caller hands
 * in through setGoogleMap and unlocks with setMapReady(true). Until both have happened, every
 * camera, map type and layer method does nothing, and the getters return 0 or null. Camera moves
 * made through scrollViewBy, setCenter, setZoom and zoomBy refresh the cached visible bounds
 * afterwards. An attached VectorOverlayPanel is refreshed or reset on request.
 */
package com.android.gsl_map_lib.google_lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;

import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class GSLMapView extends MapView {

	/**
	 * Assigned only by setGoogleMap, and each guarded method still checks it for null because the
	 * ready flag can be set without it.
	 */
	GoogleMap mMap;
	boolean mapReady = false;
	int mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
	/**
	 * Stays null until the first camera move made through this class. Camera changes made
	 * elsewhere leave it as it was.
	 */
	LatLngBounds _googleBounds = null;
	private VectorOverlayPanel _overlayPanel = null;
	
	/**
	 * Set by notifyRedraw, and dispatchDraw clears it after the next draw pass, so a true value
	 * lasts for one frame.
	 */
	private boolean triggerRedrawEvent = false;

	
	public GSLMapView(Context context) {
		super(context);
	}

	public void redrawOverlay() {
		if ( _overlayPanel != null)
			_overlayPanel.refreshPanel();
	}
	
	public void redrawOverlay(double lat, double lon) {

	}

	public void redrawOverlay(int x, int y, float scale) {

	}

	public GSLMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GSLMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GSLMapView(Context context, GoogleMapOptions googleMapOptions) {
		super(context, googleMapOptions);
	}
	
	/**
	 * Reads the visible region from the current projection. Callers run it right after moveCamera
	 * so the cached bounds match the new camera.
	 */
	private void updateBounds() {
		if (isMapReady()) {
			if (mMap != null) {
				_googleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
			}
		}
	}
	
	public void destroy() {
		_overlayPanel = null;
	}
	/**
	 * Lets MapView draw first, then clears a pending redraw flag through notifyRedraw(false).
	 */
	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (triggerRedrawEvent) {
			notifyRedraw(false);
		}
	}

	public LatLngBounds getGoogleBounds() {
		return _googleBounds;
	}


	public GoogleMap getGoogleMap() {
		return mMap;
	}

	public LatLng getMapCenter() {
		if (isMapReady()) {
			if (mMap != null) {
				return mMap.getCameraPosition().target;
			}
		}
		return null;
	}

	public int getMaxZoomLevel() {
		if (isMapReady()) {
			if (mMap != null) {
				return (int) mMap.getMaxZoomLevel();
			}
		}

		return 0;
	}

	/**
	 * Truncates the camera zoom, so 12.7 reports as 12. It returns 0 while the map is not ready.
	 */
	public int getZoom() {
		if (isMapReady()) {
			if (mMap != null) {
				CameraPosition cPos = mMap.getCameraPosition();
				return (int) cPos.zoom;
			}
		}
		return 0;
	}

	public boolean isMapReady() {
		return mapReady;
	}

	public void notifyRedraw(boolean isNeedRedraw) {
		triggerRedrawEvent = isNeedRedraw;
	}
	/**
	 * Pans by screen pixels without animation, then refreshes the cached bounds.
	 */
	public void scrollViewBy(float dx, float dy) {
		if (isMapReady()) {
			if (mMap != null) {
				CameraUpdate cu = CameraUpdateFactory.scrollBy(dx, dy);
				mMap.moveCamera(cu);
				updateBounds();
			}
		}
	}


	public void setBuildingsEnabled(boolean enabled) {
		if (isMapReady()) {
			if (mMap != null) {
				mMap.setBuildingsEnabled(enabled);
			}
		}
	}

	public void setCenter(LatLng latLng) {
		if (isMapReady()) {
			if (mMap != null) {
				CameraUpdate cu = CameraUpdateFactory.newLatLng(latLng);
				mMap.moveCamera(cu);
				updateBounds();
			}
		}
	}


	/**
	 * Sets the type that the map type toggles fall back to when switched off. Any value outside
	 * the five SDK constants, such as 99, becomes MAP_TYPE_NORMAL.
	 */
	public void setDefaultMapType(int type) {
		if ((type == GoogleMap.MAP_TYPE_NONE)
				|| (type == GoogleMap.MAP_TYPE_NORMAL)
				|| (type == GoogleMap.MAP_TYPE_SATELLITE)
				|| (type == GoogleMap.MAP_TYPE_HYBRID)
				|| (type == GoogleMap.MAP_TYPE_TERRAIN)) {
			mDefaultMapType = type;
		} else {
			mDefaultMapType = GoogleMap.MAP_TYPE_NORMAL;
		}
	}


	public void setGoogleMap(GoogleMap googlemap) {
		mMap = googlemap;
	}

	/**
	 * Checked shows hybrid and unchecked restores mDefaultMapType. setNone, setNormal,
	 * setSatellite and setTerrain follow the same pattern, so unchecking any of them gives the
	 * default rather than the previous type.
	 */
	public void setHybrid(boolean isChecked) {
		if (isMapReady()) {
			if (mMap != null) {
			
				mMap.setMapType(isChecked ? GoogleMap.MAP_TYPE_HYBRID
						: mDefaultMapType);
			}
		}
	}

	public void setIndoorEnabled(boolean enabled) {
		if (isMapReady()) {
			if (mMap != null) {
			
				mMap.setIndoorEnabled(enabled);
			}
		}
	}

	public void setMapReady(boolean ready) {
		mapReady = ready;
	}

	public void setNone(boolean isChecked) {
		if (isMapReady()) {
			if (mMap != null) {
				mMap.setMapType(isChecked ? GoogleMap.MAP_TYPE_NONE
						: mDefaultMapType);
			}
		}
	}


	public void setNormal(boolean isChecked) {
		if (isMapReady()) {
			if (mMap != null) {
				mMap.setMapType(isChecked ? GoogleMap.MAP_TYPE_NORMAL
						: mDefaultMapType);
			}
		}
	}
	public void setOverlayPanel(VectorOverlayPanel overlayPanel) {
		_overlayPanel = overlayPanel;
	}

	public void setSatellite(boolean isChecked) {
		if (isMapReady()) {
			if (mMap != null) {

				mMap.setMapType(isChecked ? GoogleMap.MAP_TYPE_SATELLITE
						: mDefaultMapType);
			}
		}
	}


	public void setStreetView(boolean enabled) {
	}

	public void setTerrain(boolean isChecked) {
		if (isMapReady()) {
			if (mMap != null) {
				mMap.setMapType(isChecked ? GoogleMap.MAP_TYPE_TERRAIN
						: mDefaultMapType);
			}
		}
	}

	public void setTraffic(boolean enabled) {
		if (isMapReady()) {
			if (mMap != null) {
			}
		}
	}

	public void setZoom(int zoom) {
		if (isMapReady()) {
			if (mMap != null) {
				CameraUpdate cu = CameraUpdateFactory.zoomTo(zoom);
				mMap.moveCamera(cu);
				updateBounds();
			}
		}
	}


	public void stopAnimation() {
		if (isMapReady()) {
			if (mMap != null) {
				mMap.stopAnimation();
			}
		}
	}

	/**
	 * Re-centers on the current camera target, which also refreshes the cached bounds, then resets
	 * the panel. When the map is not ready the center is null and setCenter skips it, but the
	 * panel is still reset.
	 */
	public void updateView() {
		setCenter(getMapCenter());
		if (_overlayPanel != null)
			_overlayPanel.resetPanel();
	}

	/**
	 * Zooms by a relative amount around the given screen point, then refreshes the bounds.
	 */
	public void zoomBy(float amount, Point focus) {
		if (isMapReady()) {
			if (mMap != null) {
				CameraUpdate cu = CameraUpdateFactory.zoomBy(amount, focus);
				mMap.moveCamera(cu);
				updateBounds();
			}
		}
	}

}
