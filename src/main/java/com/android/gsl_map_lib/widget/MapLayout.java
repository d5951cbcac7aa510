/*
 * A RelativeLayout that also keeps a reference to its Map, set by the two-argument constructor or
 * by setMap and cleared by removeMap.
 */
package com.android.gsl_map_lib.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.Map;

/**
 * Main view of the map: the layout holding its panels, tools and map tips.
 */
public class MapLayout extends RelativeLayout {
	protected Map _map = null;

	public MapLayout(Context context, Map map) {
		super(context);
		_map = map;
	}

	/**
	 * Inflated from XML, the layout has no map until setMap is called.
	 */
	public MapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Map getMap() {
		return _map;
	}

	public void removeMap() {
		_map = null;
	}

	public void setMap(Map map) {
		_map = map;
	}
}
