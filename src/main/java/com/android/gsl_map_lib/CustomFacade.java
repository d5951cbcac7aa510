package com.android.gsl_map_lib;

import com.android.gsl_map_lib.layer.Vector;

public class CustomFacade extends Facade {

	public CustomFacade(Map map) {
		super(map);
	}
	
	/**
	 * @param layerName Name of the layer to find the feature
	 * @param fid Feature ID
	 * @param type Feature Type (use for style)
	 * @param visibility Visibility
	 */
	public void setFeatureType(String layerName, String fid, String type, boolean visibility) {
		// Stop if the map is being destroyed or any argument is empty
		if (_map != null && _map.isDestroyingMap()) { 
			return;
		}
		if 	(layerName == null || layerName.trim().length() == 0 ||
			 fid == null || fid.trim().length() == 0 ||
			 type == null || type.trim().length() == 0) {
			return;
		}

		// The named layer must be a Vector layer, since any other layer type makes this cast throw
		// ClassCastException.
		Vector vectLayer = (Vector) _map.getLayerByName(layerName);
		if (vectLayer == null) {
			return;
		}

		// Find the specified Feature in this layer
		Feature f = null;
		int len = vectLayer.getNumFeatures();
		for (int i = 0; i < len; ++i) {
			Feature cur = vectLayer.getFeature(i);
			// Every feature in the layer needs a non-null id, because the id is the receiver of
			// equals.
			if (cur.getId().equals(fid)) {
				f = cur;
				break;
			}
		}
			
		if (f == null) {
			return;
		}

		// Only restyle when the type changed
		if (!type.equals(f.getAttributeValue(_FeatureTypePropertyName))) {
			// Ok, replace the current type and set the style into the Feature
			f.setAttribute(_FeatureTypePropertyName, type);
			vectLayer.setFeatureStyle(f, _FeatureTypePropertyName, _featureTypeList, _featureTypeNameList);
		}

		// Apply the visibility
		f.setVisibility(visibility);
	}
}
