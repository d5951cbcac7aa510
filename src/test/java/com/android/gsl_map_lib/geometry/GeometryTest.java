/*
 * Checks the geometry classes' measurements on small shapes whose answers can be worked by hand. A
 * polygon with a hole is checked for area, containment, bounds and distance. Rings and lines are
 * checked for centroid, length and distance, a collection for its totals and reprojection, and a
 * rectangle for area, containment and overlap.
 */
package com.android.gsl_map_lib.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GeometryTest {

	private static final String SRS = "EPSG:25830";

	/**
	 * Takes x, y pairs in turn; callers repeat the first pair last to close the ring.
	 */
	private static LinearRing ring(double... xy) {
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new Point(xy[i], xy[i + 1], SRS));
		}
		return new LinearRing(points, SRS);
	}

	private static Polygon squareWithHole() {
		// 100 x 100 square with a 20 x 20 hole
		return new Polygon(new ArrayList<Geometry>(Arrays.asList((Geometry) ring(0, 0, 100, 0, 100, 100, 0, 100, 0, 0),
				ring(10, 10, 30, 10, 30, 30, 10, 30, 10, 10))), SRS);
	}

	@Test
	public void polygonWithAHoleHasTheRingAreaLessTheHoleAndContainsOnlyPointsOutsideTheHole() {
		Polygon polygon = squareWithHole();
		// 100 x 100 is 10000, less the 400 of the 20 x 20 hole.
		assertEquals(9600, polygon.getArea(), 1e-9);
		assertTrue(polygon.containsPoint(new Point(50, 50, SRS)));
		// (20, 20) lies in the hole, so it is not in the polygon.
		assertFalse(polygon.containsPoint(new Point(20, 20, SRS)));
		assertFalse(polygon.containsPoint(new Point(150, 50, SRS)));
		// (150, 50) lies 50 beyond the right edge at x 100.
		assertEquals(50, polygon.distanceTo(150, 50, SRS), 1e-9);
		Extent bounds = polygon.getBounds();
		assertEquals(0, bounds.getMinX(), 0);
		assertEquals(0, bounds.getMinY(), 0);
		assertEquals(100, bounds.getMaxX(), 0);
		assertEquals(100, bounds.getMaxY(), 0);
	}

	@Test
	public void ringCentroidAndLineLengthAndDistances() {
		// The centroid of the 40 x 20 rectangle is its middle, (20, 10).
		Point centroid = ring(0, 0, 40, 0, 40, 20, 0, 20, 0, 0).getCentroid();
		assertEquals(20, centroid.getX(), 1e-9);
		assertEquals(10, centroid.getY(), 1e-9);

		LineString line = new LineString(new ArrayList<Geometry>(Arrays.asList((Geometry) new Point(0, 0, SRS),
				new Point(30, 40, SRS), new Point(30, 100, SRS))), SRS);
		// A segment of 50 (the 30, 40 right triangle) and one of 60 add up to 110.
		assertEquals(110, line.getLength(), 1e-9);
		// (35, 70) is 5 right of the vertical segment at x 30 that spans y 40 to 100.
		assertEquals(5, line.distanceTo(35, 70, SRS), 1e-9);
		// With a tolerance of 1, (30, 70) on the segment hits and (40, 70), 10 away, misses.
		assertTrue(line.intersects(new Point(30, 70, SRS), 1));
		assertFalse(line.intersects(new Point(40, 70, SRS), 1));
		assertEquals(50, new Point(0, 0, SRS).distanceTo(new Point(30, 40, SRS)), 1e-9);
	}

	@Test
	public void collectionSumsItsPartsAndChangesTheirProjection() {
		Point point = new Point(676000, 4613000, SRS);
		Collection collection = new Collection(new ArrayList<Geometry>(Arrays.asList((Geometry) squareWithHole(), point)), SRS);
		// The point adds no area, so the collection's area is the polygon's.
		assertEquals(9600, collection.getArea(), 1e-9);
		// The bounds reach up to the point's northing.
		assertEquals(4613000, collection.getBounds().getMaxY(), 0);
		// A point inside one part only is in the collection
		assertTrue(collection.contains(new Point(50, 50, SRS)));

		// Reprojection reaches the point object inside the collection, as its own projection and
		// coordinates then show.
		collection.changeProjection("EPSG:4326");
		assertEquals("EPSG:4326", point.getProjection());
		assertEquals(-0.9, point.getX(), 0.1);
		assertEquals(41.65, point.getY(), 0.1);
		collection.changeProjection(SRS);
		// Changing back returns the easting to within a millimetre.
		assertEquals(676000, point.getX(), 1e-3);
	}

	@Test
	public void rectangleAreaAndContainment() {
		Rectangle rectangle = new Rectangle(10, 20, 30, 40);
		// The arguments read as x, y, width and height: 30 times 40 gives 1200, x runs 10 to 40
		// and y 20 to 60, so (25, 50) is inside and (45, 50) outside.
		assertEquals(1200, rectangle.getArea(), 1e-9);
		assertTrue(rectangle.contains(25, 50, null));
		assertFalse(rectangle.contains(45, 50, null));
		// Another rectangle is met by its edges, not by its corner point
		assertTrue(rectangle.intersects(new Rectangle(30, 50, 30, 40), 0));
	}
}
