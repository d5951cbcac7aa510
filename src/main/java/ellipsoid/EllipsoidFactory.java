/*
 * Static factory that builds an Ellipsoid from its defining parameters.
 */
package ellipsoid;

import stub.Token;

public class EllipsoidFactory {

	/**
	 * Ellipsoid from its semi-major axis a and inverse flattening 1/f; the semi-minor axis is
	 * a * (1 - f).
	 */
	public static Ellipsoid fromInverseFlattening(String name, double semiMajorAxis, double inverseFlattening, Token unit) {
		// With a = 6378137 and 1/f = 298.257223563, b ≈ 6356752.314; passing
		// Double.POSITIVE_INFINITY for 1/f gives b = a.
		return new Ellipsoid(name, semiMajorAxis, semiMajorAxis * (1.0 - 1.0 / inverseFlattening), unit);
	}
}
