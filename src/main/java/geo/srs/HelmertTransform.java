/*
 * Holds the semi-major axis a and the squared eccentricity e2 of one ellipsoid, both taken once in
 * the constructor. toGeocentric applies the closed-form conversion point by point, and toGeodetic
 * inverts it by iterating on latitude. Both read numbers from untyped lists through get and write
 * results through put, which overwrites existing slots or appends.
 */
package geo.srs;

import java.util.ArrayList;

/**
 * Converts points between geodetic coordinates (longitude, latitude in degrees, optional
 * ellipsoidal height in metres) and geocentric cartesian coordinates (X, Y, Z in metres) on one
 * ellipsoid. Offsets are list indexes; geodetic points take 2 slots (3 with height), geocentric
 * points take 3.
 */
public class HelmertTransform {
	private final double a;
	private final double e2;

	public HelmertTransform(ellipsoid.Ellipsoid ellipsoid) {
		a = ellipsoid.getSemiMajorAxis();
		double b = ellipsoid.getSemiMinorAxis();
		// e2 = (a² − b²) / a², about 0.00669438 for WGS 84.
		e2 = (a * a - b * b) / (a * a);
	}

	/**
	 * Geodetic to geocentric.
	 * @param hasHeight true if every source point holds a third value, the ellipsoidal height;
	 * otherwise the height is 0
	 */
	public void toGeocentric(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, boolean hasHeight) {
		// With height, point i starts at srcOff + 3i; without height, at srcOff + 2i.
		int stride = hasHeight ? 3 : 2;
		for (int i = 0; i < numPts; i++) {
			int s = srcOff + i * stride;
			int d = dstOff + i * 3;
			double lon = Math.toRadians(get(src, s));
			double lat = Math.toRadians(get(src, s + 1));
			double h = hasHeight ? get(src, s + 2) : 0.0;
			double sinLat = Math.sin(lat);
			// Prime vertical radius N; at latitude 0 it equals a.
			double n = a / Math.sqrt(1.0 - e2 * sinLat * sinLat);
			// Example: lon 0, lat 0, h 0 gives (6378137, 0, 0) on WGS 84.
			put(dst, d, (n + h) * Math.cos(lat) * Math.cos(lon));
			put(dst, d + 1, (n + h) * Math.cos(lat) * Math.sin(lon));
			// Z uses N(1 − e2) rather than N.
			put(dst, d + 2, (n * (1.0 - e2) + h) * sinLat);
		}
	}

	/**
	 * Geodetic (longitude, latitude, no height) to geocentric.
	 */
	public void toCartesian(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts) {
		toGeocentric(src, srcOff, dst, dstOff, numPts, false);
	}

	/**
	 * Geocentric to geodetic longitude and latitude in degrees; the height is dropped.
	 */
	public void toGeodetic(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts) {
		for (int i = 0; i < numPts; i++) {
			int s = srcOff + i * 3;
			int d = dstOff + i * 2;
			double x = get(src, s);
			double y = get(src, s + 1);
			double z = get(src, s + 2);
			double p = Math.sqrt(x * x + y * y);
			// Fixed point of tan(lat) = (z + e2 * N * sin(lat)) / p, which converges for any point.
			double lat = Math.atan2(z, p * (1.0 - e2));
			for (int k = 0; k < 20; k++) {
				double sinLat = Math.sin(lat);
				double n = a / Math.sqrt(1.0 - e2 * sinLat * sinLat);
				double next = Math.atan2(z + e2 * n * sinLat, p);
				// Stops once a step moves the latitude by less than 1e-14 radians, or after 20
				// rounds.
				boolean done = Math.abs(next - lat) < 1e-14;
				lat = next;
				if (done)
					break;
			}
			// atan2 keeps the longitude within -180..180.
			put(dst, d, Math.toDegrees(Math.atan2(y, x)));
			put(dst, d + 1, Math.toDegrees(lat));
		}
	}

	static double get(ArrayList list, int index) {
		// Any Number works, Integer or Double; any other value throws ClassCastException.
		return ((Number) list.get(index)).doubleValue();
	}

	/**
	 * Writes over a reserved slot, or appends when the caller reserved fewer slots.
	 */
	@SuppressWarnings("unchecked")
	static void put(ArrayList list, int index, double value) {
		if (index < list.size())
			list.set(index, Double.valueOf(value));
		else
			list.add(Double.valueOf(value));
	}
}
