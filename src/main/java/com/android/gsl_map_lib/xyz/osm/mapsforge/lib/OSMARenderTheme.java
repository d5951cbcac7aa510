package com.android.gsl_map_lib.xyz.osm.mapsforge.lib;

import org.mapsforge.android.maps.mapgenerator.JobTheme;

/**
 * Render themes for the mapsforge tile renderer.
 */
public enum OSMARenderTheme implements JobTheme {
	/**
	 * The Osmarender look.
	 */
	OSMARENDER
}
