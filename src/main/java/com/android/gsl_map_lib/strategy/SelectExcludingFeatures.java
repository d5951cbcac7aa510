package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.Layer;

/**
 * Selection strategy of a vector layer: a tapped feature of the layer gets selected (so its map
 * tip shows) and the other features are unselected.
 */
public class SelectExcludingFeatures {
	protected Layer		_layer;
	protected boolean	_excludeInLayer;
	protected boolean	_excludeInMap;
	protected boolean	_toggle;

	public SelectExcludingFeatures(boolean excludeInLayer, boolean excludeInMap, boolean toggle) {
		super();
		_excludeInLayer = excludeInLayer;
		_excludeInMap = excludeInMap;
		_toggle = toggle;
	}

	public void destroy() {
		_layer = null;
	}

	public void setLayer(Layer layer) {
		_layer = layer;
	}
}
