/*
 * Holds one projection's constants as package-private final fields that UtmProjection and
 * LambertProjection read directly. It also derives the eccentricity squared from the two
 * semi-axes.
 */
package projection;

/**
 * Parameters of a map projection: the ellipsoid's semi-axes and the false origin in metres, the
 * central meridian and the latitude of origin in degrees, and the scale factor on the central
 * meridian (Transverse Mercator) or on the latitude of origin (Lambert 1SP).
 */
public class ProjectionParams {
	final String name;
	final String type;
	final double semiMinorAxis;
	final double semiMajorAxis;
	final double falseNorthing;
	final double falseEasting;
	final double centralMeridian;
	final double latitudeOfOrigin;
	final double scaleFactor;

	/**
	 * Arguments come minor axis before major, and northing before easting.
	 */
	public ProjectionParams(String name, String type, double semiMinorAxis, double semiMajorAxis, double falseNorthing, double falseEasting, double centralMeridian, double latitudeOfOrigin, double scaleFactor) {
		this.name = name;
		this.type = type;
		this.semiMinorAxis = semiMinorAxis;
		this.semiMajorAxis = semiMajorAxis;
		this.falseNorthing = falseNorthing;
		this.falseEasting = falseEasting;
		this.centralMeridian = centralMeridian;
		this.latitudeOfOrigin = latitudeOfOrigin;
		this.scaleFactor = scaleFactor;
	}

	/**
	 * Square of the first eccentricity.
	 */
	double eccentricitySquared() {
		// Example: a = 6378137 and b = 6356752.314 give about 0.0066944; equal axes, a sphere,
		// give 0.
		return 1.0 - (semiMinorAxis * semiMinorAxis) / (semiMajorAxis * semiMajorAxis);
	}
}
