/*
 * Acts as the process-wide holder for shared state. It lazily starts loading two layers, keeps a
 * bitmap cache keyed by id, and stores a base-layer index that defaults to 0. onCreate loads HTTP
 * timeouts, while opening the database waits until initialize is called.
 */
package es.valnerix.estaziona;

import android.graphics.Bitmap;
import android.util.Log;

import com.android.dataframework.DataFramework;

import java.util.WeakHashMap;

public class Application extends android.app.Application {
	private Integer baseLayer = null;
	AreaStreetLayer areas;
	TrafficStretchLayer trafficStretchs;
	/**
	 * Entries are weakly keyed by boxed Integers, so the garbage collector may drop a bitmap once
	 * its key is no longer strongly reachable.
	 */
	final WeakHashMap<Integer, Bitmap> bitmapCache = new WeakHashMap<Integer, Bitmap>();

	public Bitmap getBitmap(final int id) {
		synchronized (bitmapCache) {
			// A null result covers both a never-cached id and an entry already cleared by the
			// collector.
			if (bitmapCache.containsKey(id)) return bitmapCache.get(id);
			return null;
		}
	}

	/**
	 * Opens the application database, where the shared loaders keep their tables.
	 */
	public void initialize() {
		try {
			DataFramework.getInstance().open(this, getPackageName());
		} catch (Exception e) {
			Log.e(getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * Starts the shared loads that are not held yet, so calling it again does not reload them.
	 */
	public void prepare() {
		if (getAreas() == null) loadAreas();
		if (getTrafficStretchs() == null) loadTrafficStretchs();
	}

	public void clearData() {
		// Nulling both layers makes the next prepare call start fresh loads.
		areas = null;
		trafficStretchs = null;
	}
	
	public void setBaseLayer(final int baseLayer) {
		getBaseLayer();
		this.baseLayer = baseLayer;
	}
	
	public void cacheBitmap(final int id, final Bitmap bitmap) {
		synchronized (bitmapCache) {
			// The first bitmap cached for an id wins, and null bitmaps are ignored.
			if (bitmap != null && !bitmapCache.containsKey(id)) bitmapCache.put(id, bitmap);
		}
	}

	public void loadAreas() {
		areas = new AreaStreetLayer(this);
		areas.startStaticLoads();
	}
	
	public void loadTrafficStretchs() {
		trafficStretchs = new TrafficStretchLayer(this);
		trafficStretchs.startStaticLoads();
	}

	public AreaStreetLayer getAreas() {
		return areas;
	}
	
	public Integer getBaseLayer() {
		// The default of 0 is stored on first read, so later reads return the same boxed value.
		if (baseLayer == null) baseLayer = Integer.valueOf(0);
		return baseLayer;
	}
	
	public TrafficStretchLayer getTrafficStretchs() {
		return trafficStretchs;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		HttpTimeouts.loadTimeouts(this);
	}
}
