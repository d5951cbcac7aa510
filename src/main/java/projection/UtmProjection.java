/*
 * Converts lists of longitude/latitude degrees to easting/northing and back. The constructor
 * derives the third flattening, the scaled rectifying radius and three coefficient sets from the
 * semi-axes. It then projects the latitude of origin to learn its northing. forward is shared by
 * that step and by project, and unproject runs the inverse series. Offsets from the central
 * meridian are taken in radians, and the false origin is applied last.
 */
package projection;

import java.util.ArrayList;

/**
 * Ellipsoidal Transverse Mercator (UTM when the parameters are those of a zone), by the Krüger
 * series in the third flattening n to third order, accurate to about a millimetre within 3000 km of
 * the central meridian.
 */
public class UtmProjection implements Projection2 {
	private final double k0;
	private final double falseEasting;
	private final double falseNorthing;
	private final double lon0;
	private final double e;
	/** Rectifying radius A times k0. */
	private final double k0A;
	private final double[] alpha;
	private final double[] beta;
	private final double[] delta;
	/** Northing of the latitude of origin on the central meridian, before the false northing. */
	private final double northingOfOrigin;

	public UtmProjection(ProjectionParams params) {
		double a = params.semiMajorAxis;
		double b = params.semiMinorAxis;
		// Third flattening; the series coefficients below use its powers up to the cube.
		double n = (a - b) / (a + b);
		double n2 = n * n;
		double n3 = n2 * n;
		k0 = params.scaleFactor;
		falseEasting = params.falseEasting;
		falseNorthing = params.falseNorthing;
		lon0 = Math.toRadians(params.centralMeridian);
		e = Math.sqrt(params.eccentricitySquared());
		// A is the meridian arc length per radian, scaled by k0 so that xi and eta times k0A are
		// metres.
		k0A = k0 * a / (1.0 + n) * (1.0 + n2 / 4.0 + n2 * n2 / 64.0);
		// alpha feeds the forward series, beta the inverse one, and delta turns the conformal
		// latitude back into the geodetic one.
		alpha = new double[] {n / 2.0 - 2.0 * n2 / 3.0 + 5.0 * n3 / 16.0, 13.0 * n2 / 48.0 - 3.0 * n3 / 5.0, 61.0 * n3 / 240.0};
		beta = new double[] {n / 2.0 - 2.0 * n2 / 3.0 + 37.0 * n3 / 96.0, n2 / 48.0 + n3 / 15.0, 17.0 * n3 / 480.0};
		delta = new double[] {2.0 * n - 2.0 * n2 / 3.0 - 2.0 * n3, 7.0 * n2 / 3.0 - 8.0 * n3 / 5.0, 56.0 * n3 / 15.0};
		// Zero when the latitude of origin is the equator, as in UTM zones. Otherwise it is
		// subtracted in project and added back in unproject, so the origin maps to the false
		// northing.
		northingOfOrigin = forward(0.0, Math.toRadians(params.latitudeOfOrigin))[1];
	}

	public void project(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, String kind) {
		for (int i = 0; i < numPts; i++) {
			double lon = ((Number) src.get(srcOff + 2 * i)).doubleValue();
			double lat = ((Number) src.get(srcOff + 2 * i + 1)).doubleValue();
			// Example: a point on the central meridian at the latitude of origin gives dLon 0, so
			// easting is falseEasting and northing is falseNorthing.
			double[] en = forward(Math.toRadians(lon) - lon0, Math.toRadians(lat));
			dst.set(dstOff + 2 * i, Double.valueOf(falseEasting + en[0]));
			dst.set(dstOff + 2 * i + 1, Double.valueOf(falseNorthing + en[1] - northingOfOrigin));
		}
	}

	public void unproject(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, String kind) {
		for (int i = 0; i < numPts; i++) {
			double x = ((Number) src.get(srcOff + 2 * i)).doubleValue();
			double y = ((Number) src.get(srcOff + 2 * i + 1)).doubleValue();
			// Undoes the false origin and the origin shift, then scales metres back to the
			// normalised xi and eta.
			double xi = (y - falseNorthing + northingOfOrigin) / k0A;
			double eta = (x - falseEasting) / k0A;
			double xiPrime = xi;
			double etaPrime = eta;
			for (int j = 1; j <= 3; j++) {
				xiPrime -= beta[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
				etaPrime -= beta[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
			}
			// chi is the conformal latitude; the delta series below corrects it to geodetic
			// latitude.
			double chi = Math.asin(Math.sin(xiPrime) / Math.cosh(etaPrime));
			double lat = chi;
			for (int j = 1; j <= 3; j++)
				lat += delta[j - 1] * Math.sin(2 * j * chi);
			double lon = lon0 + Math.atan2(Math.sinh(etaPrime), Math.cos(xiPrime));
			dst.set(dstOff + 2 * i, Double.valueOf(Math.toDegrees(lon)));
			dst.set(dstOff + 2 * i + 1, Double.valueOf(Math.toDegrees(lat)));
		}
	}

	/**
	 * Easting and northing, without the false origin, of a point dLon radians from the central
	 * meridian at latitude lat radians.
	 */
	private double[] forward(double dLon, double lat) {
		double sinLat = Math.sin(lat);
		// t is the tangent of the conformal latitude, taken through sinh and atanh so the
		// ellipsoid term e * atanh(e sin lat) can be subtracted.
		double t = Math.sinh(atanh(sinLat) - e * atanh(e * sinLat));
		// xiPrime and etaPrime are the spherical transverse Mercator coordinates; the loop adds
		// the ellipsoid corrections.
		double xiPrime = Math.atan2(t, Math.cos(dLon));
		double etaPrime = atanh(Math.sin(dLon) / Math.sqrt(1.0 + t * t));
		double xi = xiPrime;
		double eta = etaPrime;
		for (int j = 1; j <= 3; j++) {
			xi += alpha[j - 1] * Math.sin(2 * j * xiPrime) * Math.cosh(2 * j * etaPrime);
			eta += alpha[j - 1] * Math.cos(2 * j * xiPrime) * Math.sinh(2 * j * etaPrime);
		}
		return new double[] {k0A * eta, k0A * xi};
	}

	private static double atanh(double x) {
		// Math has no atanh, so it is built from the logarithm. At x = 1, a pole, it is infinite,
		// and forward still gets xiPrime = pi/2 from atan2.
		return 0.5 * Math.log((1.0 + x) / (1.0 - x));
	}
}
