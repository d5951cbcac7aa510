/*
 * Immutable holder of a datum's name, grid shift marker, ellipsoid and Helmert parameters, all set
 * once in the constructor; only the ellipsoid has a getter.
 */
package datum;

import ellipsoid.Ellipsoid;
import geo.srs.HelmertShift;

/**
 * A geodetic datum: its ellipsoid and its shift to WGS84.
 */
public class Datum {
	private final String name;
	private final DatumShiftNone gridShift;
	private final Ellipsoid ellipsoid;
	private final HelmertShift helmertShift;

	public Datum(String name, DatumShiftNone gridShift, Ellipsoid ellipsoid, HelmertShift helmertShift) {
		this.name = name;
		this.gridShift = gridShift;
		this.ellipsoid = ellipsoid;
		this.helmertShift = helmertShift;
	}

	public Ellipsoid getEllipsoid() {
		return ellipsoid;
	}
}
