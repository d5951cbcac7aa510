/*
 * Checks MercatorProjection tile numbering at zoom 14, where there are 16384 tiles a side. A known
 * point gives tile 8800, 5373, and its pixel X is the column times 256. A point at latitude 90 and
 * longitude 200 lies past the north edge and the east edge, and lands on the last column, 16383,
 * and the first row, 0.
 */
package geo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TileMathTest {

	@Test
	public void knownPointGivesKnownTileAndEdgePointsTheEdgeTile() {
		byte zoom = 14;
		GeoPoint point = new GeoPoint(52.516272, 13.377722);
		TileCoordinates tile = new TileCoordinates(MercatorProjection.longitudeToTileX(point.getLongitude(), zoom),
				MercatorProjection.latitudeToTileY(point.getLatitude(), zoom), zoom);
		assertEquals(new TileCoordinates(8800, 5373, zoom), tile);
		assertEquals(8800 * 256L, tile.getPixelX());

		GeoPoint corner = new GeoPoint(90.0, 200.0);
		assertEquals(16383, MercatorProjection.longitudeToTileX(corner.getLongitude(), zoom));
		assertEquals(0, MercatorProjection.latitudeToTileY(corner.getLatitude(), zoom));
	}
}
