// Stand-in for mapsforge 0.3.0's MapGeneratorJob (not served by any registry): one tile to render
// from a map file, holding the tile coordinates that R_OSMMapsforgeTileRenderer hands it.
package org.mapsforge.android.maps.mapgenerator;

import geo.TileCoordinates;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;

public class MapGeneratorJob {
	public final TileCoordinates tile;
	public final File mapFile;
	public final JobParameters jobParameters;
	public final DebugSettings debugSettings;

	public MapGeneratorJob(TileCoordinates tile, File mapFile, JobParameters jobParameters, DebugSettings debugSettings) {
		this.tile = tile;
		this.mapFile = mapFile;
		this.jobParameters = jobParameters;
		this.debugSettings = debugSettings;
	}
}
