// Stand-in for mapsforge 0.3.0's DatabaseRenderer (a renderer; not served by any registry): it
// draws a plain land-coloured tile for every job whose map file the database has open.
package org.mapsforge.android.maps.mapgenerator.databaserenderer;

import android.graphics.Bitmap;

import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.map.reader.MapDatabase;

public class DatabaseRenderer {
	private static final int LAND_COLOR = 0xFFF2EFE9;

	private MapDatabase mapDatabase;

	public void setMapDatabase(MapDatabase mapDatabase) {
		this.mapDatabase = mapDatabase;
	}

	/**
	 * Draws the job's tile into the bitmap.
	 * @return false when no map file is open for the job, leaving the bitmap as it was
	 */
	public boolean executeJob(MapGeneratorJob mapGeneratorJob, Bitmap bitmap) {
		if (mapDatabase == null || !mapDatabase.hasOpenFile(mapGeneratorJob.mapFile)) {
			return false;
		}
		bitmap.eraseColor(LAND_COLOR);
		return true;
	}
}
