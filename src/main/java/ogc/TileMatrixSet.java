/*
 * Describes one tiled layer: its layer, style, format, CRS and dimensions, plus one TileMatrix per
 * zoom level, indexed by zoom. Tile lookups pick the matrix at the request's zoom level and
 * delegate to it. When no bounding box is given, the constructor derives it as the union of the
 * matrices' boxes, so the box is non-null after construction.
 */
package ogc;

public class TileMatrixSet {
	/**
	 * These alias the TileRequest corner constants, so origin strings from either class hold the
	 * same values.
	 */
	public static String ORIGIN_TOP_LEFT = TileRequest.TOP_LEFT_CORNER;
	public static String ORIGIN_BOTTOM_LEFT = TileRequest.BOTTOM_LEFT_CORNER;

	private String identifier;
	private String title;
	private String layer;
	private String style;
	private String format;
	/**
	 * Each row is a name/value pair in columns 0 and 1, and the constructor upper-cases the names.
	 */
	private String[][] dimensions;
	private String crs;
	/**
	 * Ordered minX, minY, maxX, maxY, the same order the derivation below uses to fill it.
	 */
	private double[] boundingBox;
	private String wellKnownScaleSet;
	/**
	 * The position in this array equals the zoom level, because the lookups index it directly with
	 * getZoomLevel().
	 */
	private TileMatrix[] tileMatrixInfos;
	
	public TileMatrixSet(String identifier, String title, String layer, String style,
		String format, String[][] dimensions, String crs, double[] boundingBox,
		String wellKnownScaleSet, TileMatrix[] tileMatrixInfos) {
		
		this.identifier = identifier;
		this.title = title;
		this.layer = layer;
		this.style = style;
		this.format = format;
		this.dimensions = dimensions;
		if (dimensions != null) {
			for (int i = 0; i < this.dimensions.length; i++) {
				// Upper-cases each name in place, which also changes the caller's array, since the
				// array is stored by reference.
				this.dimensions[i][0] = this.dimensions[i][0].toUpperCase();
			}
		} else {
			// A null argument becomes an empty array, so toString can iterate without a null
			// check.
			this.dimensions = new String[0][2];
		}
		this.crs = crs;
		this.boundingBox = boundingBox;
		this.wellKnownScaleSet = wellKnownScaleSet;
		this.tileMatrixInfos = tileMatrixInfos;
		
		// Si es nulo el bounding box, calcularlo a partir de las tileMatrixInfos
		if (this.boundingBox == null) {
			
			// Inicializar vars
			double minX = tileMatrixInfos[0].getBoundingBox()[0];
			// Seeding from matrix 0 needs a non-empty tileMatrixInfos whenever no box is passed
			// in.
			double minY = tileMatrixInfos[0].getBoundingBox()[1];
			double maxX = tileMatrixInfos[0].getBoundingBox()[2];
			double maxY = tileMatrixInfos[0].getBoundingBox()[3];
			
			// Recorrer vector
			for (int i = 1; i < tileMatrixInfos.length; i++) {
				// Widens the running box matrix by matrix; for example, boxes (0,0,10,10) and
				// (-5,2,8,20) give (-5,0,10,20).
				if (tileMatrixInfos[i].getBoundingBox()[0] < minX) {
					minX = tileMatrixInfos[i].getBoundingBox()[0];
				}
				if (tileMatrixInfos[i].getBoundingBox()[1] < minY) {
					minY = tileMatrixInfos[i].getBoundingBox()[1];
				}
				if (tileMatrixInfos[i].getBoundingBox()[2] > maxX) {
					maxX = tileMatrixInfos[i].getBoundingBox()[2];
				}
				if (tileMatrixInfos[i].getBoundingBox()[3] > maxY) {
					maxY = tileMatrixInfos[i].getBoundingBox()[3];
				}
			}
			
			// Setear atributo
			this.boundingBox = new double[4];
			this.boundingBox[0] = minX;
			this.boundingBox[1] = minY;
			this.boundingBox[2] = maxX;
			this.boundingBox[3] = maxY;
		}
	}
	
	// Delega en la matriz del nivel de zoom del tile
	public double[] getTileBoundingBox(TileRequest tileRequest) {
		// A zoom level outside the array throws ArrayIndexOutOfBoundsException here.
		return tileMatrixInfos[tileRequest.getZoomLevel()]
			.getTileBoundingBox(tileRequest);
	}
	
	// Delega en la matriz del nivel de zoom del tile
	public TileRequest findTile(TileRequest tileRequest, String origin) {
		// Same zoom-indexed lookup as above, with the origin forwarded unchanged.
		return tileMatrixInfos[tileRequest.getZoomLevel()]
			.findTile(tileRequest, origin);
	}
		
	// Getters
	public double[] getBoundingBox() {
		return boundingBox;
	}
	public String getCRS() {
		return crs;
	}
	public String[][] getDimensions() {
		return dimensions;
	}
	public String getFormat() {
		return format;
	}
	public String getIdentifier() {
		return identifier;
	}
	public String getLayer() {
		return layer;
	}	
	public String getStyle() {
		return style;
	}
	public TileMatrix[] getTileMatrixInfos() {
		return tileMatrixInfos;
	}
	public String getTitle() {
		return title;
	}
	public String getWellKnownScaleSet() {
		return wellKnownScaleSet;
	}
	
	@Override
	public String toString() {
		String str;
		str = getClass().getSimpleName() + ":\n";
		str += " - identificador: " + identifier + "\n";
		str += " - titulo: " + title + "\n";
		str += " - capa: " + layer + "\n";
		str += " - estilo: " + style + "\n";
		str += " - formato: " + format + "\n";
		str += " - dimensiones: " + "\n";
		for (int i = 0; i < dimensions.length; i++) {
			str += "    " + dimensions[i][0] + ": " + dimensions[i][1] + "\n";
		}
		str += " - CRS: " + crs + "\n";
		str += " - well known scale set: " + wellKnownScaleSet + "\n";
		str += " - bounding box: ";
		str += "(" + boundingBox[0] + ", " + boundingBox[1] + ", ";
		str += boundingBox[2] + ", " + boundingBox[3] + ")" + "\n";
		str += " - tile matrices: " + "\n";
		for (int i = 0; i < tileMatrixInfos.length; i++) {
			str += getTileMatrixInfos()[i].toString();
			// Adds a newline only between matrices, so the text has no trailing newline.
			if (i < tileMatrixInfos.length - 1) {
				str += "\n";
			}
		}
		return str;
	}
}
