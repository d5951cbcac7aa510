/*
 * Listens for "featuretouched" on its layer's map once setLayer is called, and reacts only to
 * features of that layer. When an unselected feature is touched, the other selected features are
 * unselected first, in its own layer and/or in the other Vector layers as the flags ask, and the
 * feature is then selected. A touched selected feature is unselected only in toggle mode.
 */
package com.android.gsl_map_lib.strategy;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Selection strategy of a vector layer: a touched feature of the layer ("featuretouched" on the
 * layer's map) gets selected, so that its map tip shows, and the features selected before are
 * unselected.
 */
public class SelectExcludingFeatures implements ActionListener {
	protected Layer		_layer = null;
	protected Map		_map = null;
	protected boolean	_excludeInLayer;	// Unselect the other features of the layer
	protected boolean	_excludeInMap;		// Unselect the features of the other vector layers of the map
	protected boolean	_toggle;			// Touching a selected feature unselects it

	public SelectExcludingFeatures(boolean excludeInLayer, boolean excludeInMap, boolean toggle) {
		super();
		_excludeInLayer = excludeInLayer;
		_excludeInMap = excludeInMap;
		_toggle = toggle;
	}

	@Override
	public boolean actionPerformed(Event event) {
		// Any other event type, or an event whose object is not a Feature, is ignored.
		if (event.getType().compareTo("featuretouched") != 0 || !(event.getObject() instanceof Feature)) return false;

		Feature touched = (Feature) event.getObject();
		// Before setLayer, or after destroy, no touch is handled.
		if (_layer == null || touched.getLayer() != _layer) return false;

		// With toggle off, touching a selected feature changes nothing.
		if (touched.isSelected()) {
			if (_toggle) touched.unselect();
			return false;
		}

		// The layer must be a Vector; any other layer type makes this cast throw.
		if (_excludeInLayer) _unselectFeatures((Vector) _layer, touched);
		if (_excludeInMap) {
			for (int i = 0; i < _map.getNumLayers(); i++) {
				if (_map.getLayer(i) != _layer && _map.getLayer(i) instanceof Vector) {
					_unselectFeatures((Vector) _map.getLayer(i), touched);
				}
			}
		}
		// Selected last, after the others are cleared, so it ends as the only selected feature in
		// the layers covered.
		touched.select();

		return false;
	}

	public void destroy() {
		if (_map != null && _map.getEvents() != null) {
			_map.getEvents().unregister(this, "featuretouched");
		}
		_map = null;
		_layer = null;
	}

	/**
	 * Acts on the features of the layer, which must already be on its map.
	 */
	public void setLayer(Layer layer) {
		// Any earlier registration is dropped first, so the strategy never listens to two maps.
		destroy();
		_layer = layer;
		_map = layer.getMap();
		// A layer not yet on a map leaves the strategy unregistered until setLayer is called
		// again.
		if (_map != null) {
			_map.getEvents().register(this, "featuretouched");
		}
	}

	private void _unselectFeatures(Vector layer, Feature keep) {
		for (int i = 0; i < layer.getNumFeatures(); i++) {
			Feature feature = layer.getFeature(i);
			if (feature != keep && feature.isSelected()) {
				feature.unselect();
			}
		}
	}
}
