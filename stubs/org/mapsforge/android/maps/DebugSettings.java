// Stand-in for mapsforge 0.3.0's DebugSettings (that release is not served by any registry):
// only what R_OSMMapsforgeController calls; the stand-in renderer draws no debug marks.
package org.mapsforge.android.maps;

public class DebugSettings {
	public final boolean drawTileCoordinates;
	public final boolean drawTileFrames;
	public final boolean highlightWaterTiles;

	public DebugSettings(boolean drawTileCoordinates, boolean drawTileFrames, boolean highlightWaterTiles) {
		this.drawTileCoordinates = drawTileCoordinates;
		this.drawTileFrames = drawTileFrames;
		this.highlightWaterTiles = highlightWaterTiles;
	}
}
