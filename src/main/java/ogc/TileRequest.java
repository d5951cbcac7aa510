/*
 * Value object for one tile address: column, row, zoom level and an optional origin corner. The
 * origin constructor accepts either corner name in any letter case and stores the matching
 * constant. Any other text, or the three-argument constructor, leaves the origin null.
 */
package ogc;

public class TileRequest {
	public static String TOP_LEFT_CORNER = "TOP_LEFT_CORNER";
	public static String BOTTOM_LEFT_CORNER = "BOTTOM_LEFT_CORNER";
	
	private long tileX;
	private long tileY;
	private int zoomLevel;
	
	private String origin;
	
	public TileRequest(String origin, long tileX, long tileY, int zoomLevel) {
		origin = origin.toUpperCase();
		if (origin.compareTo(TOP_LEFT_CORNER) == 0) {
			this.origin = TOP_LEFT_CORNER;
		} else if (origin.compareTo(BOTTOM_LEFT_CORNER) == 0) {
			this.origin = BOTTOM_LEFT_CORNER;
		}
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoomLevel = zoomLevel;
	}
	
	public TileRequest(long tileX, long tileY, int zoomLevel) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoomLevel = zoomLevel;
	}

	public String getOrigin() {
		return origin;
	}
	
	public long getX() {
		return tileX;
	}
	
	public long getY() {
		return tileY;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

}
