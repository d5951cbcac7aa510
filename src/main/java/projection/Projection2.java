package projection;

import java.util.ArrayList;

/**
 * A map projection over lists of points. Geodetic points are (longitude, latitude) in degrees,
 * projected points are (easting, northing) in metres; offsets are list indexes and each point
 * takes 2 slots, written over the slots the caller reserved.
 */
public interface Projection2 {

	/**
	 * Geodetic to projected.
	 * @param kind name of the projection the caller expects ("UTM", "LAMBERT")
	 */
	void project(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, String kind);

	/**
	 * Projected to geodetic.
	 * @param kind name of the projection the caller expects ("UTM", "LAMBERT")
	 */
	void unproject(ArrayList src, int srcOff, ArrayList dst, int dstOff, int numPts, String kind);
}
