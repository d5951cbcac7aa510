/*
 * Converts lists of longitude/latitude degrees to easting/northing and back for a one-parallel
 * Lambert cone. The constructor fixes the cone constant, the scale term aFk0 and the origin radius
 * r0 from the parameters. project turns each latitude into a radius aFk0 * t^n and each longitude
 * offset into an angle. unproject inverts both, solving latitude by iteration.
 */
package projection;

import java.util.ArrayList;

/**
 * Lambert Conformal Conic with one standard parallel (1SP): the latitude of origin, where the
 * scale factor applies.
 */
public class LambertProjection implements Projection2 {
	/**
	 * First eccentricity, from the ellipsoid's semi-axes.
	 */
	private final double e;
	private final double lon0;
	private final double falseEasting;
	private final double falseNorthing;
	/** Cone constant, sin of the latitude of origin. */
	private final double n;
	/** a * F * k0, so that the radius of a parallel is aFk0 * t^n. */
	private final double aFk0;
	/** Radius of the latitude of origin. */
	private final double r0;

	public LambertProjection(ProjectionParams params) {
		double a = params.semiMajorAxis;
		double e2 = params.eccentricitySquared();
		double lat0 = Math.toRadians(params.latitudeOfOrigin);
		e = Math.sqrt(e2);
		lon0 = Math.toRadians(params.centralMeridian);
		falseEasting = params.falseEasting;
		falseNorthing = params.falseNorthing;
		n = Math.sin(lat0);
		// m0 is cos(lat) / sqrt(1 - e2 sin^2 lat) at the origin, the parallel's radius divided by
		// a.
		double m0 = Math.cos(lat0) / Math.sqrt(1.0 - e2 * n * n);
		double t0 = t(lat0);
		aFk0 = a * m0 / (n * Math.pow(t0, n)) * params.scaleFactor;
		r0 = aFk0 * Math.pow(t0, n);
	}

	public void project(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, String kind) {
		for (int i = 0; i < numPts; i++) {
			double lon = Math.toRadians(((Number) src.get(srcOff + 2 * i)).doubleValue());
			double lat = Math.toRadians(((Number) src.get(srcOff + 2 * i + 1)).doubleValue());
			double r = aFk0 * Math.pow(t(lat), n);
			double theta = n * (lon - lon0);
			dst.set(dstOff + 2 * i, Double.valueOf(falseEasting + r * Math.sin(theta)));
			dst.set(dstOff + 2 * i + 1, Double.valueOf(falseNorthing + r0 - r * Math.cos(theta)));
		}
	}

	public void unproject(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, String kind) {
		// For an origin in the southern hemisphere n is negative, so sign flips the radius and the
		// atan2 arguments to keep r and theta consistent with project.
		double sign = Math.signum(n);
		for (int i = 0; i < numPts; i++) {
			double dx = ((Number) src.get(srcOff + 2 * i)).doubleValue() - falseEasting;
			// dy is measured from the cone apex, which lies r0 above the false origin.
			double dy = r0 - (((Number) src.get(srcOff + 2 * i + 1)).doubleValue() - falseNorthing);
			double r = sign * Math.sqrt(dx * dx + dy * dy);
			double theta = Math.atan2(sign * dx, sign * dy);
			double t = Math.pow(r / aFk0, 1.0 / n);
			// Spherical first guess; the loop refines it until a step changes latitude by under
			// 1e-14 radians, stopping after 20 steps either way.
			double lat = Math.PI / 2.0 - 2.0 * Math.atan(t);
			for (int k = 0; k < 20; k++) {
				double esin = e * Math.sin(lat);
				double next = Math.PI / 2.0 - 2.0 * Math.atan(t * Math.pow((1.0 - esin) / (1.0 + esin), e / 2.0));
				boolean done = Math.abs(next - lat) < 1e-14;
				lat = next;
				if (done)
					break;
			}
			// theta was n times the longitude offset, so dividing by n and adding lon0 recovers
			// longitude.
			dst.set(dstOff + 2 * i, Double.valueOf(Math.toDegrees(theta / n + lon0)));
			dst.set(dstOff + 2 * i + 1, Double.valueOf(Math.toDegrees(lat)));
		}
	}

	/**
	 * t is 1 at the equator, tends to 0 toward the north pole and grows without bound toward the
	 * south pole.
	 */
	private double t(double lat) {
		double esin = e * Math.sin(lat);
		return Math.tan(Math.PI / 4.0 - lat / 2.0) / Math.pow((1.0 - esin) / (1.0 + esin), e / 2.0);
	}
}
