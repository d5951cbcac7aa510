/*
 * Abstract map activity built on MapViewer; subclasses supply the layout, the map listener and the
 * base layer the map is loaded with. onMapCreated, called from the map load task, stores the
 * controller in map and posts onMapInitialized to the UI thread. onMapInitialized places the
 * overlay buttons and switches to the base layer stored in the Application if that layer differs.
 * The stored choice is a BaseLayerType ordinal, written by showMapSelector. Location tracking runs
 * through the LocatorMap built in getLocatorMap, whose callbacks drive map; enableLocation asks
 * for permission, and the answer leads to startLocator or onLocationDenied.
 */
package es.valnerix.estaziona;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.google.android.gms.location.LocationRequest;
import com.sylerio.android.location.LocatorMap;

import es.valnerix.estaziona.mapviewer.MapViewHelper;
import es.valnerix.estaziona.mapviewer.MapViewer;

import java.util.ArrayList;

/**
 * Map screen of the application: sets its layout, holds the map controller once the map exists,
 * the overlay buttons, the base layer choice and the location tracking, which starts only when the
 * location permission is granted.
 */
public abstract class BaseMapViewer extends MapViewer {

	/**
	 * If either entry is granted, onRequestPermissionsResult starts tracking.
	 */
	private static final String[] LOCATION_PERMISSIONS = new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

	/** The map controller; null until the map has been created. */
	protected MapViewHelper map;

	/** Buttons laid over the map, kept above the map views. */
	protected ArrayList<ImageView> mapButtons = new ArrayList<ImageView>();

	/** Layout properties of mapButtons, one per button, or none. */
	protected ArrayList<NameValueList> mapButtonsProperties = new ArrayList<NameValueList>();

	/** Icons of the map features, looked up as drawables of that name. */
	protected MapViewHelper.IconFactory drawableResolver = new MapViewHelper.IconFactory() {
		@Override
		public int getIconId(String item) {
			// getIdentifier returns 0 when the package has no drawable of that name, so an unknown
			// item gets id 0.
			return getResources().getIdentifier(item, "drawable", getPackageName());
		}
	};

	/**
	 * Created in getLocatorMap; while it is null, startLocator and onLocationDenied do nothing.
	 */
	private LocatorMap locatorMap;
	/** Set by the locator while it is tracking the user's location. */
	private boolean locating = false;

	protected abstract MapViewHelper.MapAppInterface createMapListener();

	protected abstract int getLayoutId();

	/** The base layer the map is loaded with. */
	protected abstract MapViewHelper.BaseLayerType detectBaseLayer();

	/**
	 * MapViewer gets its style handler here, so subclasses provide it only through
	 * createMapListener.
	 */
	@Override
	protected MapViewHelper.MapAppInterface createStyleHandler() {
		return createMapListener();
	}

	/**
	 * The Google layer is made before the layout, so the map load finds it; it is shown only when
	 * the Google base map is chosen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createGoogleMap(savedInstanceState);
		setContentView(getLayoutId());
	}

	/**
	 * Runs on the map load task; the controller is kept and onMapInitialized follows on the UI
	 * thread.
	 */
	@Override
	protected void onMapCreated(Map gslMap) {
		super.onMapCreated(gslMap);
		// From here on map is non-null; the null checks in the posted button setup and in
		// showMapSelector cover the time before this.
		map = getFacade();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// destroyed comes from MapViewer; the check skips initialisation when the activity
				// ended before the UI thread ran this.
				if (!destroyed) {
					onMapInitialized();
				}
			}
		});
	}

	/**
	 * The map exists: the overlay buttons go above the map view once it is shown, and a base layer
	 * chosen earlier replaces the one the map was loaded with.
	 */
	protected void onMapInitialized() {
		// post defers the button setup until the main view runs its queued work, after the current
		// UI pass.
		getMap().getMainView().post(new Runnable() {
			@Override
			public void run() {
				if (map != null) {
					map.setupMapButtons();
				}
			}
		});
		if (getBaseLayer() != detectBaseLayer()) {
			// On the path from onMapCreated, map is already set before this call is posted.
			map.activateViewSelector(getBaseLayer());
		}
	}

	public MapViewHelper.BaseLayerType getBaseLayer() {
		// The Application keeps the choice as an ordinal, so 1 gives values()[1]; a value outside
		// the enum's range throws ArrayIndexOutOfBoundsException.
		return MapViewHelper.BaseLayerType.values()[((Application) getApplication()).getBaseLayer()];
	}

	/**
	 * Lets the user choose the base map; the choice is kept by the application.
	 */
	void showMapSelector() {
		// Names follow ordinal order, so the chosen index which is also the ordinal that gets
		// stored.
		final MapViewHelper.BaseLayerType[] types = MapViewHelper.BaseLayerType.values();
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = types[i].name();
		}
		new AlertDialog.Builder(this, PermissionHelper.getDialogThemeResource())
				.setTitle(R.string.alert_dialog_title_select_map)
				.setSingleChoiceItems(names, getBaseLayer().ordinal(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Picking the current layer only closes the dialog; if there is no map
						// yet, onMapInitialized applies the stored choice later.
						if (types[which] != getBaseLayer()) {
							((Application) getApplication()).setBaseLayer(which);
							if (map != null) {
								map.activateViewSelector(types[which]);
							}
						}
					}
				})
				.show();
	}

	/**
	 * Gives the map the container's size once the container has been laid out again, e.g. after
	 * the notification bar was shown or hidden.
	 */
	void updateMapViewLayout() {
		// container comes from MapViewer; while it is null there is no map to resize.
		if (container == null) {
			return;
		}
		// The map load fixed the container's height; it fills the free space again first.
		container.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
		// The listener removes itself on its first call, so it fires once for each
		// updateMapViewLayout call.
		container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				// Pins the height back to the measured pixels, e.g. 1800, before the map is
				// resized to match.
				container.getLayoutParams().height = container.getHeight();
				if (getMap() != null) {
					getMap().resize(container.getWidth(), container.getHeight());
				}
			}
		});
		// Triggers the layout pass that fires the listener.
		container.requestLayout();
	}

	/**
	 * The Application keeps bitmaps by resource id, so they outlive this activity.
	 */
	public void cacheBitmap(int resId, Bitmap bitmap) {
		((Application) getApplication()).cacheBitmap(resId, bitmap);
	}

	public Bitmap getBitmap(int resId) {
		return ((Application) getApplication()).getBitmap(resId);
	}

	/**
	 * Asks for the location permission; tracking starts when it is granted, and onLocationDenied
	 * follows a refusal.
	 */
	void enableLocation() {
		// The request code is the LOCATOR ordinal, which onRequestPermissionsResult matches.
		PermissionHelper.requestPermissions(this, LOCATION_PERMISSIONS, Main.ActivityRequest.LOCATOR.ordinal(), null, null, false,
				new PermissionHelper.ResultCallback() {
					@Override
					public void onHandle(Object result) {
						startLocator();
					}
				},
				new PermissionHelper.ResultCallback() {
					@Override
					public void onHandle(Object result) {
						onLocationDenied();
					}
				});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Main.ActivityRequest.LOCATOR.ordinal()) {
			// Any granted entry counts; an empty grantResults, as for a cancelled request, counts
			// as denied.
			boolean granted = false;
			for (int result : grantResults) {
				granted |= result == PackageManager.PERMISSION_GRANTED;
			}
			if (granted) {
				startLocator();
			} else {
				onLocationDenied();
			}
		}
	}

	/**
	 * Starts the location updates, which failed at onStart without the permission, and asks for a
	 * first fix.
	 */
	public void startLocator() {
		if (locatorMap != null) {
			locatorMap.start();
			startLocating();
		}
	}

	public void onLocationDenied() {
		if (locatorMap != null) {
			locatorMap.stop();
		}
	}

	/**
	 * Called once from onCreate; the locator shows its fixes through the map controller.
	 */
	@Override
	public LocatorMap getLocatorMap() {
		// The callbacks use map without a null check, so the map controller must exist by the time
		// the locator reports.
		locatorMap = new LocatorMap(this, LocationRequest.PRIORITY_HIGH_ACCURACY, new LocatorMap.MapController() {
			@Override
			public void setLocating(boolean isLocating) {
				// Mirrors the locator's tracking state.
				locating = isLocating;
			}

			@Override
			public void onLocationFound(Location location) {
				map.centerOnLocation(location);
			}

			@Override
			public boolean hasLocation() {
				return map.getUserLocation() != null;
			}

			@Override
			public void showLocation(Location location, boolean highlight) {
				// Keeps the current zoom while moving the marker.
				map.showUserLocationAt(BaseMapViewer.this, location, map.getZoom(), highlight);
			}

			@Override
			public boolean isWithinExtent(Location location) {
				return map.isLocationInMaxExtent(location);
			}

			@Override
			public void zoomTo(Location location, int level) {
				map.centerOnLocationZoom(location, level);
			}
		});
		return locatorMap;
	}
}
