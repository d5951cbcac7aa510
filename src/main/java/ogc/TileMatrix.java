/*
 * Maps between tile indexes and map extents for one level of a tile grid. Everything is computed
 * from topLeftCorner, the tile size in pixels and resolution, with rows counted from the top
 * internally. rowFromTop turns a bottom-origin request into that form, and both findTile methods
 * convert back to the caller's origin at the end. A missing bounding box is derived in the
 * constructor from the same values.
 */
package ogc;

/**
 * One zoom level of a TileMatrixSet: a grid of matrixWidth x matrixHeight tiles of
 * tileWidth x tileHeight pixels at the given resolution, whose first tile starts at topLeftCorner.
 * Rows are counted from the top (TOP_LEFT_CORNER) or from the bottom (BOTTOM_LEFT_CORNER).
 */
public class TileMatrix {
	public static final String ORIGIN_TOP_LEFT = TileRequest.TOP_LEFT_CORNER;
	public static final String ORIGIN_BOTTOM_LEFT = TileRequest.BOTTOM_LEFT_CORNER;

	// Fraction of a tile by which a requested box may miss the grid (its values come from floats)
	private static final double TOLERANCE = 0.01;

	private String identifier;
	private int zoomLevel;
	private double scaleDenominator;
	/**
	 * Map units per pixel; a tile spans tileWidth * resolution units across.
	 */
	private double resolution;
	/**
	 * {x, y} of the grid's upper-left corner; y falls as rows go down.
	 */
	private double[] topLeftCorner;
	private int tileWidth;
	private int tileHeight;
	private long matrixWidth;
	private long matrixHeight;
	private double[] boundingBox;

	public TileMatrix(String identifier, int zoomLevel, double scaleDenominator, double resolution,
		double[] topLeftCorner, int tileWidth, int tileHeight, long matrixWidth, long matrixHeight,
		double[] boundingBox) {

		this.identifier = identifier;
		this.zoomLevel = zoomLevel;
		this.scaleDenominator = scaleDenominator;
		this.resolution = resolution;
		this.topLeftCorner = topLeftCorner;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.matrixWidth = matrixWidth;
		this.matrixHeight = matrixHeight;
		this.boundingBox = boundingBox;

		// Si es nulo el bounding box, calcularlo a partir de la esquina y del numero de tiles
		if (this.boundingBox == null) {
			// Example: corner (0, 1000) and 2 x 2 tiles of 256 pixels at resolution 1 give {0,
			// 488, 512, 1000}.
			this.boundingBox = new double[] {
				topLeftCorner[0],
				topLeftCorner[1] - matrixHeight * tileHeight * resolution,
				topLeftCorner[0] + matrixWidth * tileWidth * resolution,
				topLeftCorner[1]
			};
		}
	}

	// Fila contada desde arriba
	private long rowFromTop(TileRequest tileRequest) {
		// With a bottom origin the row is mirrored: in a 4-row matrix, row 0 from the bottom is
		// row 3 from the top.
		if (ORIGIN_BOTTOM_LEFT.equals(tileRequest.getOrigin())) {
			return matrixHeight - 1 - tileRequest.getY();
		}
		return tileRequest.getY();
	}

	/**
	 * Returns a new array {minX, minY, maxX, maxY} with the extent of the tile.
	 */
	public double[] getTileBoundingBox(TileRequest tileRequest) {
		double spanX = tileWidth * resolution;
		double spanY = tileHeight * resolution;
		double minX = topLeftCorner[0] + tileRequest.getX() * spanX;
		// maxY is the top edge of the tile's row; e.g. x 1, row 0 from the top, 256-unit tiles and
		// corner (0, 1000) give {256, 744, 512, 1000}.
		double maxY = topLeftCorner[1] - rowFromTop(tileRequest) * spanY;
		return new double[] { minX, maxY - spanY, minX + spanX, maxY };
	}

	/**
	 * Expresses the tile with its row counted from the given origin.
	 */
	public TileRequest findTile(TileRequest tileRequest, String origin) {
		// Going through the top-based row lets any pair of origins convert. A bottom-origin tile
		// converted to bottom origin is mirrored twice and keeps its y. No bounds are checked
		// here.
		long y = rowFromTop(tileRequest);
		if (ORIGIN_BOTTOM_LEFT.equals(origin)) {
			y = matrixHeight - 1 - y;
		}
		return new TileRequest(origin, tileRequest.getX(), y, zoomLevel);
	}

	/**
	 * Finds the tile whose extent is boundingBox {minX, minY, maxX, maxY}. Returns null when the
	 * box is not one tile of this matrix, and throws when it is one that lies outside the matrix.
	 */
	public TileRequest findTile(double[] boundingBox, String origin) throws ServiceException {
		double spanX = tileWidth * resolution;
		double spanY = tileHeight * resolution;
		// The box must span one tile within TOLERANCE on each axis, so a box two tiles wide gives
		// null.
		if (Math.abs((boundingBox[2] - boundingBox[0]) / spanX - 1) > TOLERANCE
				|| Math.abs((boundingBox[3] - boundingBox[1]) / spanY - 1) > TOLERANCE) {
			return null;
		}
		double col = (boundingBox[0] - topLeftCorner[0]) / spanX;
		double row = (topLeftCorner[1] - boundingBox[3]) / spanY;
		long x = Math.round(col);
		long y = Math.round(row);
		// The offsets must also fall on whole tile positions; {256, 744, 512, 1000} in the example
		// grid gives col 1.0 and row 0.0.
		if (Math.abs(col - x) > TOLERANCE || Math.abs(row - y) > TOLERANCE) {
			return null;
		}
		// Bounds are checked on the top-based row, before any mirroring.
		if (x < 0 || x >= matrixWidth || y < 0 || y >= matrixHeight) {
			throw new ServiceException("", "Tile fuera de los l\ufffdmites del mapa");
		}
		if (ORIGIN_BOTTOM_LEFT.equals(origin)) {
			// In a 2-row matrix, top row 0 becomes row 1.
			y = matrixHeight - 1 - y;
		}
		return new TileRequest(origin, x, y, zoomLevel);
	}

	// Getters
	public double[] getBoundingBox() {
		// Returns the stored array itself, so writes to it change this matrix's extent.
		return boundingBox;
	}
	public String getIdentifier() {
		return identifier;
	}
	public int getTileHeightInPixels() {
		return tileHeight;
	}
	public int getTileWidthInPixels() {
		return tileWidth;
	}

	@Override
	public String toString() {
		String str;
		str = "  " + getClass().getSimpleName() + ":\n";
		str += "   - identificador: " + identifier + "\n";
		str += "   - nivel de zoom: " + zoomLevel + "\n";
		str += "   - denominador de escala: " + scaleDenominator + "\n";
		str += "   - resolucion: " + resolution + "\n";
		str += "   - esquina superior izquierda: (" + topLeftCorner[0] + ", " + topLeftCorner[1] + ")\n";
		str += "   - tile: " + tileWidth + " x " + tileHeight + " pixels\n";
		str += "   - matriz: " + matrixWidth + " x " + matrixHeight + " tiles";
		return str;
	}
}
