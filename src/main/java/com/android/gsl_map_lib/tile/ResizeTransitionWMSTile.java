package com.android.gsl_map_lib.tile;

import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.layer.WMS;

/**
 * WMS tile of a layer whose transition effect is "resize": the layer does not clear it when the
 * tile matrix is rebuilt, so it keeps its old image while it moves.
 */
public class ResizeTransitionWMSTile extends WMSTile {

	public ResizeTransitionWMSTile(int width, int height, Pixel pixel, WMS layer) {
		super(width, height, pixel, layer);
	}
}
