/*
 * Immutable ellipsoid values. The constructor is package-private, so code outside this package
 * creates instances through EllipsoidFactory.
 */
package ellipsoid;

import stub.Token;

/**
 * A reference ellipsoid; both semi-axes are in the given length unit.
 */
public class Ellipsoid {
	private final String name;
	private final double semiMajorAxis;
	private final double semiMinorAxis;
	/**
	 * Length unit token shared by both axes.
	 */
	private final Token unit;

	Ellipsoid(String name, double semiMajorAxis, double semiMinorAxis, Token unit) {
		this.name = name;
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
		this.unit = unit;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}
}
