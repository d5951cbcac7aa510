/*
 * Represents a WMS GetMap request built from caller parameters. The constructor throws a
 * MissingParameterValue ServiceException when layers, SRS or format is missing, and otherwise
 * keeps the arrays it is given. A static builder writes the same parameters into a query string on
 * a server URL. It concatenates values as they are and pins the service and version to the first
 * supported entries.
 */
package wms;

import ogc.ServiceException;

/**
 * A WMS GetMap request: the parameters a tile is asked with, and the URL that asks a WMS server
 * for it.
 */
public class MapRequest extends ServiceRequest {
	public static final String[] VERSIONS = { "1.1.1" };

	private String version;
	private String[] layers;
	private String[] styles;
	private String srs;
	private double[] boundingBox;
	private String format;
	private boolean transparent;
	private int width;
	private int height;
	private String exceptions;

	public MapRequest(String version, String[] layers, String[] styles, String srs,
		double[] boundingBox, String format, boolean transparent, int width, int height,
		String exceptions) throws ServiceException {

		super();
		this.request = "GetMap";
		// A layer list needs at least one entry and a non-null first one; later nulls pass.
		if (layers == null || layers.length == 0 || layers[0] == null) {
			throw new ServiceException("MissingParameterValue",
					"LAYERS", "Par\u00e1metro LAYERS no especificado");
		}
		if (srs == null) {
			throw new ServiceException("MissingParameterValue",
					"SRS", "Par\u00e1metro SRS no especificado");
		}
		if (format == null) {
			throw new ServiceException("MissingParameterValue",
					"FORMAT", "Par\u00e1metro FORMAT no especificado");
		}
		// Version, styles, bounding box, size and exceptions are stored without checks.
		this.version = version;
		this.layers = layers;
		this.styles = styles;
		this.srs = srs;
		this.boundingBox = boundingBox;
		this.format = format;
		this.transparent = transparent;
		this.width = width;
		this.height = height;
		this.exceptions = exceptions;
	}

	/**
	 * Builds the GetMap URL of version VERSIONS[0] on baseUrl. The exceptions format "XML" is
	 * sent as application/vnd.ogc.se_xml.
	 */
	public static String getMapUrl(String baseUrl, String[] layers, String[] styles, String srs,
		double[] boundingBox, String format, boolean transparent, int width, int height,
		String exceptions) {

		// A base already holding a query, such as one ending in ?map=x, gets & instead of a second
		// ?.
		String url = baseUrl + (baseUrl.indexOf('?') == -1 ? "?" : "&");
		url += "SERVICE=" + SUPPORTED_SERVICES[0];
		url += "&VERSION=" + VERSIONS[0];
		url += "&REQUEST=GetMap";
		url += "&LAYERS=" + join(layers);
		url += "&STYLES=" + join(styles);
		url += "&SRS=" + srs;
		// The box is written in the order minX,minY,maxX,maxY, the order TileMatrix returns it in.
		url += "&BBOX=" + boundingBox[0] + "," + boundingBox[1] + "," + boundingBox[2] + "," + boundingBox[3];
		url += "&FORMAT=" + format;
		url += "&TRANSPARENT=" + (transparent ? "TRUE" : "FALSE");
		url += "&WIDTH=" + width;
		url += "&HEIGHT=" + height;
		// Any other value is sent as given.
		url += "&EXCEPTIONS=" + ("XML".equalsIgnoreCase(exceptions) ? "application/vnd.ogc.se_xml" : exceptions);
		return url;
	}

	private static String join(String[] values) {
		String str = "";
		// Example: {"a", "b"} gives a,b, and an empty array gives an empty string.
		for (int i = 0; i < values.length; i++) {
			str += (i > 0 ? "," : "") + values[i];
		}
		return str;
	}

	// Getters
	public double[] getBoundingBox() {
		return boundingBox;
	}
	public String getFormat() {
		return format;
	}
	public int getHeight() {
		return height;
	}
	public String[] getLayers() {
		return layers;
	}
	public String getSRS() {
		return srs;
	}
	public String[] getStyles() {
		return styles;
	}
	public int getWidth() {
		return width;
	}
}
