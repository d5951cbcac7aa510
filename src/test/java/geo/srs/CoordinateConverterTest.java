package geo.srs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;

/**
 * convertSrs against figures computed once with PROJ (proj4j 1.3.0) from the same datum parameters
 * the converter uses (ED50 towgs84 -84,-107,-120; NTF -168,-60,320, Clarke 1880 IGN, Paris meridian,
 * k0 0.99987742; ETRS89 on GRS 1980 without shift). x is longitude/easting, y latitude/northing.
 */
public class CoordinateConverterTest {

	/** Tolerances: 1 cm in metres, about 1 cm in degrees. */
	private static final double METRES = 0.01;
	private static final double DEGREES = 1e-7;

	private static final Object[][] CASES = {
		// UTM forward and inverse with WGS84 <-> GRS 1980 (the app's EPSG:4326 <-> 25830)
		{"EPSG:4326", "EPSG:25830", -0.8773, 41.6561, 676745.115, 4613771.194},
		{"EPSG:25830", "EPSG:4326", 676000.0, 4613000.0, -0.886469942, 41.649323306},
		// ED50 shift and International 1924 UTM, both ways
		{"EPSG:4326", "EPSG:23030", -0.8773, 41.6561, 676858.324, 4613980.795},
		{"EPSG:23030", "EPSG:4326", 676100.0, 4613200.0, -0.886631181, 41.649239897},
		// ED50 geodetic to ETRS89 UTM
		{"EPSG:4230", "EPSG:25830", -0.8760, 41.6572, 676745.213, 4613767.741},
		{"EPSG:4258", "EPSG:4230", -3.7038, 40.4168, -3.702478003, 40.417985542},
		// change of zone
		{"EPSG:25830", "EPSG:25831", 676000.0, 4613000.0, 176341.346, 4618143.240},
		// NTF Lambert II etendu both ways, and the ETRS89 path through toCartesian
		{"EPSG:4326", "EPSG:27572", 2.3522, 48.8566, 601152.299, 2428695.897},
		{"EPSG:27572", "EPSG:4326", 600000.0, 2428000.0, 2.336505663, 48.850346593},
		{"EPSG:4258", "EPSG:27572", 2.3522, 48.8566, 601152.299, 2428695.897},
		// Spherical Mercator (the map's Google layer) from degrees and to UTM
		{"EPSG:4326", "EPSG:900913", -0.8773, 41.6561, -97660.589, 5109603.288},
		{"EPSG:900913", "EPSG:25830", -97660.0, 5108000.0, 676774.989, 4612576.316},
	};

	@Test
	public void convertSrsGivesReferenceFigures() {
		for (Object[] c : CASES) {
			String from = (String) c[0];
			String to = (String) c[1];
			ArrayList out = CoordinateConverter.convertSrs(from, to, (Double) c[2], (Double) c[3]);
			double tolerance = to.equals("EPSG:4326") || to.equals("EPSG:4230") ? DEGREES : METRES;
			assertEquals(from + " -> " + to + " x", (Double) c[4], (Double) out.get(0), tolerance);
			assertEquals(from + " -> " + to + " y", (Double) c[5], (Double) out.get(1), tolerance);
		}
	}

	@Test
	public void convertSrsUnavailablePairsAndFallbacks() {
		// unknown source or target, and the two pairs the converter has no branch for
		assertNull(CoordinateConverter.convertSrs("EPSG:3857", "EPSG:4326", 0.0, 0.0));
		assertNull(CoordinateConverter.convertSrs("EPSG:4326", "EPSG:3857", 0.0, 0.0));
		assertNull(CoordinateConverter.convertSrs(null, "EPSG:4326", 0.0, 0.0));
		assertNull(CoordinateConverter.convertSrs("EPSG:27572", "EPSG:900913", 600000.0, 2428000.0));
		assertNull(CoordinateConverter.convertSrs("EPSG:900913", "EPSG:27572", 0.0, 0.0));
		// the same code on both sides returns the point unchanged
		ArrayList same = CoordinateConverter.convertSrs("EPSG:25830", "EPSG:25830", 676000.0, 4613000.0);
		assertEquals(676000.0, (Double) same.get(0), 0.0);
		assertEquals(4613000.0, (Double) same.get(1), 0.0);
		// a UTM zone outside 28..38 is projected in zone 30
		ArrayList zone27 = CoordinateConverter.convertSrs("EPSG:4326", "EPSG:25827", -0.8773, 41.6561);
		assertEquals(676745.115, (Double) zone27.get(0), METRES);
		assertEquals(4613771.194, (Double) zone27.get(1), METRES);
	}
}
