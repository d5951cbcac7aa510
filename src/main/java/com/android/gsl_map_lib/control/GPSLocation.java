package com.android.gsl_map_lib.control;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

/**
 * This is a control that moves the map to the GPS location and optionally draws a marker on it.
 * 
 */
public class GPSLocation extends Control implements LocationListener {

	/**
	 * Do we need moveTo the new location when it changes?
	 * 
	 * @see GPSLocation#getMoveToGPSLocation()
	 */
	protected boolean _moveToLocation = true;
	/**
	 * The marker where user is located, maybe null.
	 * 
	 * @see GPSLocation#getMarker()
	 */
	protected Marker _marker = null;
	/**
	 * The vector layre where we fill a maker is some Vector is defined, else we do nothing
	 * 
	 * @see GPSLocation#getVectorLayer()
	 */
	protected Vector _vectorLayer = null;
	/**
	 * The feature. If exist the {@link #_marker} is not null. So, if not exist the {@link #_feature} we create and if
	 * exist we use
	 */
	protected Feature _feature = null;

	/**
	 * Minimum time in millis for request an update location
	 * 
	 * @see GPSLocation#getMinTimeUpdateLocation()
	 */
	protected int _minTimeUpdateLocation = 0;
	/**
	 * Minimum distance in meters from last update location for request an update location
	 * 
	 * @see GPSLocation#getMinDistanceUpdateLocation()
	 */
	protected int _minDistanceUpdateLocation = 0;

	/**
	 * Toggle control; it listens for location updates only while it is active.
	 */
	public GPSLocation() {
		super();
		_isToggle = true;
	}

	public GPSLocation(boolean activate) {
		super(activate);
		_isToggle = true;
	}

	/**
	 * When the location is changed we move and draw the marker
	 * 
	 * @param coordinates The new move location
	 */
	protected void _locationChanged(Coordinates coordinates) {
		// If move to location, move to location
		if (this._moveToLocation) {
			// Moving happens even when no marker is set; the marker part below needs both a marker
			// and a target layer.
			this._map.moveTo(coordinates);
		}

		if (this._marker != null && this._vectorLayer != null) {
			// If doesnt exist the feature, we create
			if (this._feature == null) {
				// The feature is created once and reused later, so only its geometry changes on
				// each update; it is selected but cannot be selected by the user, and it shows the
				// same icon in both states.
				this._feature = new Feature(new Point(coordinates.getX(), coordinates.getY()));
				this._vectorLayer.addFeature(this._feature);
				this._feature.select();
				this._feature.setSelectable(false);
				this._feature.setIconImage(_marker);
				this._feature.setSelectedIconImage(_marker);
			} else {
				_feature.setGeometry(new Point(coordinates.getX(), coordinates.getY()));
			}
		}
	}

	/**
	 * Activate control
	 * 
	 * <p>Register the location listener to host context.</p>
	 */
	public void activate() {
		super.activate();

		if (this._map != null) {
			try {
				// Registration and the first position both use the GPS provider only; the last
				// known fix, if any, is shown at once instead of waiting for the first update.
				LocationManager locationManager = (LocationManager) this._map.getContext().getSystemService(Context.LOCATION_SERVICE);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeUpdateLocation, _minDistanceUpdateLocation, this);

				Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null) {
					Coordinates coordinates = new Coordinates(location.getLongitude(), location.getLatitude());
					// Fill the data...
					_locationChanged(coordinates);
				}
			} catch (SecurityException se) { // If the user does not grant permissions this security breach occurs
				se.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// If the feature exist...
		if (this._feature != null) {
			// A feature created earlier is shown again; deactivate hides it rather than removing
			// it from the layer.
			this._feature.setVisibility(true);
		}
	}

	/**
	 * Deactivate control
	 * 
	 * <p>Unregister the location listener to host context.</p>
	 */
	public void deactivate() {
		// The superclass is deactivated first, so onLocationChanged ignores any late update, and
		// only then are updates removed.
		super.deactivate();

		if (this._map != null) {
			LocationManager locationManager = (LocationManager) this._map.getContext().getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(this);
		}

		// If the feature exist...
		if (this._feature != null) {
			this._feature.setVisibility(false);
		}
	}

	/**
	 * Marker image to be shown in the map
	 * 
	 * <p>
	 * If you send {@code null} image the control no draw a marker of location. The returned marker image may be
	 * {@code null}.
	 * </p>
	 * 
	 * @return {@link Marker} image or null
	 */
	public Marker getMarker() {
		return this._marker;
	}

	/**
	 * Get min distance in meters for request an update of the location.
	 * 
	 * @return The min distance in meters.
	 */
	public int getMinDistanceUpdateLocation() {
		return this._minDistanceUpdateLocation;
	}

	/**
	 * Get min time in millis for request an update of the location.
	 * 
	 * @return The min time in millis.
	 */
	public int getMinTimeUpdateLocation() {
		return this._minTimeUpdateLocation;
	}

	/**
	 * Do we need that the {@link Map} moveTo a new {@link Coordinates} when the location is updated?
	 * 
	 * @return {@code true} yes, else not.
	 */
	public boolean getMoveToGPSLocation() {
		return this._moveToLocation;
	}

	/**
	 * The vector layre where we draw a marker of pinter is some Vector is defined, else we do nothing
	 * 
	 * @return a {@link Vector} layer where we draw a marker marker of pinter
	 */
	public Vector getVectorLayer() {
		return this._vectorLayer;
	}

	/**
	 * When the Location is changed this method is executed
	 * 
	 * @param location The location object
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Updates that arrive after deactivation, or before a map is set, are ignored.
		if (this._active && this._map != null && location != null) {
			Coordinates coordinates = new Coordinates(location.getLongitude(), location.getLatitude());
			_locationChanged(coordinates);
		}
	}

	/**
	 * this method is called when the provider is disabled
	 * 
	 * @param provider
	 */
	@Override
	public void onProviderDisabled(String provider) {
		if (this.getMap() != null && this.getMap().isDebugModeOn()) {
			Log.i("MOVETOGPSLOCATION", "onProviderDisabled");
		}

	}

	/**
	 * This method is called when a provider is enabled
	 * 
	 * @param provider
	 */
	@Override
	public void onProviderEnabled(String provider) {
		if (this.getMap() != null && this.getMap().isDebugModeOn()) {
			Log.i("MOVETOGPSLOCATION", "onProviderEnabled");
		}

	}

	/**
	 * Reporting when your provider status changes
	 * 
	 * @param provider
	 * @param status
	 * @param extras
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if (this.getMap() != null && this.getMap().isDebugModeOn()) {
			Log.i("MOVETOGPSLOCATION", "onStatusChanged");
		}

	}

	/**
	 * Set the marker for the location. If the layer vector! != null and markerlayer != null this enables send to map
	 * 
	 * @param marker A {@link Marker} object
	 */
	public void setMarker(Marker marker) {
		this._marker = marker;
		// An existing feature changes icon at once; a null marker only stops a new feature from
		// being created and leaves the current one in place.
		if (this._feature != null) {
			_feature.setIconImage(this._marker);
			_feature.setSelectedIconImage(this._marker);
		}
	}

	/**
	 * Set min distance in meters for request an update of the location.
	 * 
	 * <p>If the control has a map and is active, the location updates are registered again with the new value.</p>
	 * 
	 * @param minDistanceUpdateLocation The min distance in meters. In 0 is the best accuracy.
	 */
	public void setMinDistanceUpdateLocation(int minDistanceUpdateLocation) {
		this._minDistanceUpdateLocation = minDistanceUpdateLocation;

		if (this._map != null && this._active) {
			try {
				LocationManager locationManager = (LocationManager) this._map.getContext().getSystemService(Context.LOCATION_SERVICE);
				// Updates are removed and requested again so the new minimum takes effect; this
				// happens only while the control is active, since deactivate has already removed
				// them and activate registers them with the current values.
				locationManager.removeUpdates(this);

				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeUpdateLocation, _minDistanceUpdateLocation, this);
			} catch (SecurityException se) { // If the user does not grant permissions this security breach occurs
				se.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Set min time in millis for request an update of the location.
	 * 
	 * <p>If the control has a map and is active, the location updates are registered again with the new value.</p>
	 * 
	 * @param minTimeUpdateLocation The min time in millis. In 0 is the best accuracy.
	 */
	public void setMinTimeUpdateLocation(int minTimeUpdateLocation) {
		this._minTimeUpdateLocation = minTimeUpdateLocation;

		if (this._map != null && this._active) {
			try {
				LocationManager locationManager = (LocationManager) this._map.getContext().getSystemService(Context.LOCATION_SERVICE);
				// The same re-registration as for the distance, using the new minimum time.
				locationManager.removeUpdates(this);

				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, _minTimeUpdateLocation, _minDistanceUpdateLocation, this);
			} catch (SecurityException se) { // If the user does not grant permissions this security breach occurs
				se.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Do we need move to the new location when it changes?
	 * 
	 * @param moveToLocation yes or not (true, false)
	 */
	public void setMoveToGPSLocation(boolean moveToLocation) {
		this._moveToLocation = moveToLocation;
	}

	/**
	 * The vector layre where we draw a _marker of pinter is some Vector is defined, else we do nothing
	 * 
	 * @param vectorLayer {@link Vector} object
	 */
	public void setVectorLayer(Vector vectorLayer) {
		// Changing the layer does not move an existing feature; it stays in the old layer.
		this._vectorLayer = vectorLayer;
	}
}
