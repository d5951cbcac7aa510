/*
 * Holds one shared WGS 84 ellipsoid, built once when the class initialises and returned by every
 * getInstance call.
 */
package ellipsoid;

import stub.DefaultToken;

public class WgsTransformFactory {
	private static final Ellipsoid WGS84 = EllipsoidFactory.fromInverseFlattening("WGS 84", 6378137.0, 298.257223563, new DefaultToken());

	/**
	 * The WGS 84 ellipsoid, in metres.
	 */
	public static Ellipsoid getInstance() {
		return WGS84;
	}
}
