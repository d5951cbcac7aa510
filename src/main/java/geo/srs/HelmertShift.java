/*
 * Immutable set of seven shift parameters; the shorter constructors fill the omitted ones with
 * zeros.
 */
package geo.srs;

/**
 * Seven parameters of a Helmert datum shift to WGS84: translations in metres, rotations in arc
 * seconds and the scale change in parts per million.
 */
public class HelmertShift {
	private final double dx;
	private final double dy;
	private final double dz;
	private final double rx;
	private final double ry;
	private final double rz;
	private final double scalePpm;

	public HelmertShift(double dx, double dy, double dz, double rx, double ry, double rz, double scalePpm) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.rx = rx;
		this.ry = ry;
		this.rz = rz;
		this.scalePpm = scalePpm;
	}

	/**
	 * Translation only.
	 */
	public HelmertShift(double dx, double dy, double dz) {
		// E.g. (100, -50, 20) gives a pure translation, with rotations and scale change 0.
		this(dx, dy, dz, 0.0, 0.0, 0.0, 0.0);
	}

	/**
	 * No shift at all.
	 */
	public HelmertShift() {
		// All seven parameters are 0.
		this(0.0, 0.0, 0.0);
	}
}
