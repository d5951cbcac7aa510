package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

/**
 * Class: LineString
 * A LineString is a Curve which, once two points have been added to it, can never be less than two points long.
 * <p>
 * Extends:
 * Curve
 */
public class LineString extends Curve {

    @Override
    protected void init() {
        this.resizable = true;
        this._lineType = true;
    }

    /**
     * Constructor: LineString
     */
    public LineString() {
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param drawSegments - bool
     */
    public LineString(boolean drawSegments) {
        super(drawSegments);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param projection - string
     */
    public LineString(String projection) {
        super(projection);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param projection   - string
     * @param drawSegments - bool
     */
    public LineString(String projection, boolean drawSegments) {
        super(projection, drawSegments);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param comps - array of pts
     */
    public LineString(ArrayList<Geometry> comps) {
        super(comps);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param comps        - array of pts
     * @param drawSegments - bool
     */
    public LineString(ArrayList<Geometry> comps, boolean drawSegments) {
        super(comps, drawSegments);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param comps      - array of pts
     * @param projection - string
     */
    public LineString(ArrayList<Geometry> comps, String projection) {
        super(comps, projection);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param comps        - array of pts
     * @param projection   - string
     * @param drawSegments - bool
     */
    public LineString(ArrayList<Geometry> comps, String projection, boolean drawSegments) {
        super(comps, projection, drawSegments);
        init();
    }

    /**
     * Constructor: LineString
     *
     * @param comps        - array of pts
     * @param projection   - string
     * @param drawSegments - bool
     * @param segmentStyle - styleprops obj
     */
    public LineString(ArrayList<Geometry> comps, String projection, boolean drawSegments, Geometry.GeometrySegmentStyle segmentStyle) {
        super(comps, projection, drawSegments, segmentStyle);
        init();
    }

    /**
     * Function: clone
     *
     * @return { Geometry.LineString } An exact clone of this <Geometry.LineString>
     */
    @Override
    public LineString clone() {
        // A null projection is cloned as "EPSG:4326".
        return new LineString(cloneComponents(this._components), this._projection != null ? new String(this._projection) : "EPSG:4326", this._drawSegments, this._drawSegmentStyle);
    }

    /**
     * Function: getVertices
     *
     * @param nodes -- bool; true returns only the first and last point, otherwise all points
     * @return Array of points defining the vertices of the LineString
     */
    @Override
    public ArrayList<Point> getVertices(Boolean nodes) {
        ArrayList<Point> vertices = new ArrayList<>();

        // Null and false both return all points; only true returns the two end points, and that
        // case needs a non-empty component list.
        if (nodes == null) {
            for (int i = 0, len = this._components.size(); i < len; ++i) {
                vertices.add((Point) this._components.get(i));
            }
        } else if (nodes) {
            vertices.add((Point) this._components.get(0));
            vertices.add((Point) this._components.get(this._components.size() - 1));
        } else {
            for (int i = 0, len = this._components.size(); i < len; ++i) {
                vertices.add((Point) this._components.get(i));
            }
        }

        return vertices;
    }

    /**
     * Function: removeComponent
     *
     * @param point - a point to be removed from the geometry
     */
    @Override
    public void removeComponent(Geometry point) {
        // A LineString with two points is never shortened; removals are ignored, so it keeps at
        // least two points once it has two.
        if (this._components != null && (this._components.size() > 2)) {
            super.removeComponent(point);
        }
    }

    /**
     * Function: intersects
     *
     * @param x          - x coordinate of the tested point
     * @param y          - y coordinate of the tested point
     * @param projection - projection of the tested point
     * @param tol        - tolerance
     * @return bool - does LineString intersect the tested point
     */
    @Override
    public boolean intersects(double x, double y, String projection, double tol) {
        boolean intersect = false;
        ArrayList<ArrayList<Point>> segments1 = this.getSortedSegments();
        ArrayList<ArrayList<Point>> segments2 = new ArrayList<>();
        ArrayList<Point> features = new ArrayList<>();
        // The tested point is treated as a zero-length segment whose start and end are the same
        // point.
        Point pt = new Point(x, y, projection);
        features.add(pt);
        features.add(pt);
        segments2.add(features);

        // Segments are sorted by x, so the x checks let the inner loop stop early or skip pairs
        // that cannot overlap.
        for (int i = 0, len1 = segments1.size(); i < len1; ++i) {
            ArrayList<Point> seg1 = segments1.get(i);
            double x1min = seg1.get(0).getX();
            double x1max = seg1.get(1).getX();
            double y1min = seg1.get(0).getY();
            double y1max = seg1.get(1).getY();
            for (int j = 0, len2 = segments2.size(); j < len2; ++j) {
                ArrayList<Point> seg2 = segments2.get(j);
                if (seg2.get(0).getX() - tol > x1max) {
                    // this segment and the following will have x2min > x1max
                    break;
                }
                if (seg2.get(1).getX() + tol < x1min) {
                    // this segment cannot overlap with previous segments
                    continue;
                }

                double y2min = seg2.get(0).getY();
                double y2max = seg2.get(1).getY();
                // Bounding boxes, widened by tol, must overlap on y before the exact segment test
                // is run.
                if (Math.min(y2min, y2max) - tol > Math.max(y1min, y1max)) {
                    continue;
                }
                if (Math.max(y2min, y2max) + tol < Math.min(y1min, y1max)) {
                    continue;
                }
                if (segmentsIntersect(seg1, seg2, tol)) {
                    intersect = true;
                    break;
                }
            }
            if (intersect) break;
        }
        // Only the local list is cleared; the Point is not changed.
        features.clear();
        return intersect;
    }

    /**
     * Function: intersects
     *
     * @param geometry - a geometry to test for intersection
     * @param tol      - tolerance
     * @return bool - does LineString intersect the tested geometry
     */
    @Override
    public boolean intersects(Geometry geometry, double tol) {
        // Rectangles and other geometry types are handed to the other geometry, which then tests
        // against this line.
        if (!(geometry instanceof Rectangle) && (geometry instanceof LineString || geometry instanceof LinearRing || geometry instanceof Point)) {
            boolean intersect = false;
            ArrayList<ArrayList<Point>> segments1 = this.getSortedSegments();
            ArrayList<ArrayList<Point>> segments2 = new ArrayList<>();
            if (geometry instanceof LineString || geometry instanceof LinearRing) {
                if (geometry instanceof LineString) {
                    segments2 = ((LineString) geometry).getSortedSegments();
                } else if (geometry instanceof LinearRing) {
                    segments2 = ((LinearRing) geometry).getSortedSegments();
                }
            } else if (geometry instanceof Point) {
                ArrayList<Point> features = new ArrayList<>();
                Point pt = (Point) geometry;
                features.add(pt);
                features.add(pt);
                segments2.add(features);
            }

            int len1 = segments1.size();
            int len2;
            int i;
            int j;

            for (i = 0, len1 = segments1.size(); i < len1; ++i) {
                ArrayList<Point> seg1 = segments1.get(i);
                double x1min = seg1.get(0).getX();
                double x1max = seg1.get(1).getX();
                double y1min = seg1.get(0).getY();
                double y1max = seg1.get(1).getY();
                for (j = 0, len2 = segments2.size(); j < len2; ++j) {
                    ArrayList<Point> seg2 = segments2.get(j);
                    if (seg2.get(0).getX() - tol > x1max) {
                        // this segment and the following will have x2min > x1max
                        break;
                    }
                    if (seg2.get(1).getX() + tol < x1min) {
                        // this segment cannot overlap with previous segments
                        continue;
                    }

                    double y2min = seg2.get(0).getY();
                    double y2max = seg2.get(1).getY();
                    if (Math.min(y2min, y2max) - tol > Math.max(y1min, y1max)) {
                        continue;
                    }
                    if (Math.max(y2min, y2max) + tol < Math.min(y1min, y1max)) {
                        continue;
                    }
                    if (segmentsIntersect(seg1, seg2, tol)) {
                        intersect = true;
                        break;
                    }
                }
                if (intersect) break;
            }
            return intersect;
        } else {
            // The other geometry must not hand the test back here for the same pair, or the two
            // calls would recurse without end.
            return geometry.intersects(this, tol);
        }
    }

    /**
     * Function: distanceTo
     *
     * @param x          - x coordinate of the tested point
     * @param y          - y coordinate of the tested point
     * @param projection - projection of the tested point
     * @return Distance of the point from the LineString
     */
    @Override
    public Double distanceTo(double x, double y, String projection) {
        ArrayList<ArrayList<Point>> segs1 = this.getSortedSegments();
        new ArrayList<>();
        Double leastDistance = null;
        Double lastDistance = null;
        Double distance = null;
        for (int i = 0, len1 = segs1.size(); i < len1; ++i) {
            ArrayList<Point> seg1 = segs1.get(i);
            double currentDistance = distanceToSegment(x, y, projection, seg1);
            lastDistance = currentDistance;
            // A distance of zero cannot be beaten, so the search stops at once.
            if (leastDistance == null || currentDistance < leastDistance) {
                if (currentDistance == 0.0) {
                    distance = lastDistance;
                    break;
                }
                leastDistance = lastDistance;
                distance = leastDistance;
            } else if (seg1.get(0).getX() > x && (y > seg1.get(0).getY() && y < seg1.get(1).getY()
                    || y < seg1.get(0).getY() && y > seg1.get(1).getY())) {
                // segment starts right of the point and spans its y coordinate
                break;
            }
        }
        // lastDistance covers the case where no segment gave a distance; with no segments both are
        // null.
        return distance != null ? distance : lastDistance;
    }

    /**
     * Function: distanceTo
     *
     * @param geometry - the geometry to measure the distance to
     * @return Distance of the input geometry from the LineString
     */
    @Override
    public Double distanceTo(Geometry geometry) {
        if (geometry instanceof Point) {
            ArrayList<ArrayList<Point>> segs1 = this.getSortedSegments();
            Point point = (Point) geometry;
            double x = point.getX();
            double y = point.getY();
            new ArrayList<>();
            Double leastDistance = null;
            Double lastDistance = null;
            Double distance = null;
            for (int i = 0, len1 = segs1.size(); i < len1; ++i) {
                ArrayList<Point> seg1 = segs1.get(i);
                double currentDistance = distanceToSegment(point, seg1);
                lastDistance = currentDistance;
                if (leastDistance == null || currentDistance < leastDistance) {
                    if (currentDistance == 0.0) {
                        distance = lastDistance;
                        break;
                    }
                    leastDistance = lastDistance;
                    distance = leastDistance;
                } else if (seg1.get(0).getX() > x && (y > seg1.get(0).getY() && y < seg1.get(1).getY()
                        || y < seg1.get(0).getY() && y > seg1.get(1).getY())) {
                    // segment starts right of the point and spans its y coordinate
                    break;
                }
            }
            if (distance == null) {
                return lastDistance;
            }
            return distance;
        }
        // Only the start vertex of each segment of this line is measured against the other line;
        // any crossing makes the distance 0.
        if (geometry instanceof LineString) {
            boolean foundIntersections = false;
            Double firstDistance = null;
            ArrayList<ArrayList<Point>> segs1 = this.getSortedSegments();
            ArrayList<ArrayList<Point>> segs2 = ((LineString) geometry).getSortedSegments();
            ArrayList<Point> seg1 = null;
            for (int i = 0, len1 = segs1.size(); i < len1; ++i) {
                seg1 = segs1.get(i);
                double x0 = seg1.get(0).getX();
                double y0 = seg1.get(0).getY();
                String projection = seg1.get(0).getProjection();
                for (int j = 0, len2 = segs2.size(); j < len2; ++j) {
                    ArrayList<Point> seg2 = segs2.get(j);
                    if (segmentsIntersectPointArray(seg1, seg2, 0.0) != null) {
                        foundIntersections = true;
                        break;
                    } else {
                        double currentDistance = distanceToSegment(x0, y0, projection, seg2);
                        if (firstDistance == null || currentDistance < firstDistance) {
                            firstDistance = currentDistance;
                        }
                    }
                }
                if (foundIntersections) break;
            }
            if (foundIntersections) {
                return 0.0;
            }
            // The end vertex of the last segment is measured separately, since start vertices
            // alone never include it.
            if (firstDistance != null && firstDistance.doubleValue() != 0.0 && seg1 != null) {
                Double currentDistance = geometry.distanceTo(seg1.get(1).getX(), seg1.get(1).getY(), seg1.get(1).getProjection());
                if (currentDistance < firstDistance) {
                    return currentDistance;
                }
            }
            return firstDistance;
        }
        // Other types are asked for the distance the other way round; a null geometry gives null.
        Double distance = null;
        if (geometry != null) {
            distance = geometry.distanceTo(this);
        }
        return distance;
    }

    /**
     * Function: isWithinTolerance
     * Is the geometry within <code>tolerance</code> of the linestring?
     *
     * @param geometry  - geometry to be tested
     * @param tolerance - distance threshold (snapping tolerance)
     * @return true if the distance of the geometry is not greater than the tolerance
     */
    public boolean isWithinTolerance(Geometry geometry, double tolerance) {
        boolean foundIntersections = false;
        Double distance;
        Double firstDistance = null;
        Double currentDistance = null;
        // Distance for a line follows the same steps as distanceTo, then is compared with
        // tolerance.
        if (geometry instanceof LineString) {
            ArrayList<ArrayList<Point>> segs1 = this.getSortedSegments();
            ArrayList<ArrayList<Point>> segs2 = ((LineString) geometry).getSortedSegments();
            ArrayList<Point> seg1 = null;
            for (int i = 0, len1 = segs1.size(); i < len1; ++i) {
                seg1 = segs1.get(i);
                double x0 = seg1.get(0).getX();
                double y0 = seg1.get(0).getY();
                String projection = seg1.get(0).getProjection();
                for (int j = 0, len2 = segs2.size(); j < len2; ++j) {
                    ArrayList<Point> seg2 = segs2.get(j);
                    Point intersection = segmentsIntersectPoint(seg1, seg2, 0.0);
                    if (intersection != null) {
                        foundIntersections = true;
                        break;
                    } else {
                        currentDistance = distanceToSegment(x0, y0, projection, seg2);
                        if (firstDistance == null || currentDistance < firstDistance) {
                            firstDistance = currentDistance;
                        }
                    }
                }
                if (foundIntersections) break;
            }
            if (foundIntersections) {
                distance = 0.0;
            } else if (firstDistance.doubleValue() != 0.0 && seg1 != null) {
                currentDistance = geometry.distanceTo(new Point(seg1.get(1).getX(), seg1.get(1).getY(), seg1.get(1).getProjection()));
                if (currentDistance < firstDistance) {
                    distance = currentDistance;
                } else {
                    distance = firstDistance;
                }
            } else {
                distance = firstDistance;
            }
        } else if (geometry instanceof Point) {
            Double lastDistance = null;
            Double leastDistance = null;
            Double closestDistance = null;
            ArrayList<ArrayList<Point>> segs1 = this.getSortedSegments();
            Point point = (Point) geometry;
            double x = point.getX();
            double y = point.getY();
            new ArrayList<>();
            for (int i = 0, len1 = segs1.size(); i < len1; ++i) {
                ArrayList<Point> seg1 = segs1.get(i);
                double distance1 = distanceToSegment(point, seg1);
                lastDistance = distance1;
                // Any segment closer than tolerance decides the result at once.
                if (distance1 < tolerance) {
                    return true;
                }
                if (leastDistance == null || distance1 < leastDistance) {
                    if (distance1 == 0.0) {
                        closestDistance = lastDistance;
                        break;
                    }
                    leastDistance = lastDistance;
                    closestDistance = leastDistance;
                } else {
                    if (seg1.get(0).getX() > x &&
                            (y > seg1.get(0).getY() && y < seg1.get(1).getY() ||
                                    y < seg1.get(0).getY() && y > seg1.get(1).getY())) {
                        break;
                    }
                }
            }
            if (closestDistance != null) {
                distance = closestDistance;
            } else {
                distance = lastDistance;
            }
        } else {
            distance = geometry.distanceTo(this);
        }
        // The test is inclusive: a distance equal to tolerance counts as within.
        return (distance <= tolerance);
    }

    /**
     * Function: splitWith
     * <p>
     * Splits the target geometry with this geometry; the target is passed to
     * <code>split</code>.
     *
     * @param target       -- Geometry to split with.
     * @param drawSegments -- Also collect the pieces of the splitting line.
     * @param tolerance    -- Snap distance tolerance for splits.
     * @return A list of geometry lists resulting from the split operation.
     */
    public ArrayList<ArrayList<Geometry>> splitWith(Geometry target, boolean drawSegments, double tolerance) {
        // The target is split with this LineString.
        return split(target, drawSegments, tolerance);
    }


    /**
     * @param target       - geometry to be split with the segments of this LineString
     * @param drawSegments - also collect the pieces of this LineString between the split points
     * @param tolerance    - distance threshold for intersections (snapping tolerance)
     * <p>
     * split the target with this LineString
     */
    public ArrayList<ArrayList<Geometry>> split(Geometry target, boolean drawSegments, double tolerance) {
        ArrayList<ArrayList<Geometry>> returnArray;
        ArrayList<Geometry> pieces;
        ArrayList<Geometry> segmentPieces = new ArrayList<>();
        if (target instanceof LineString) {
            ArrayList<Point> sourceVertices = this.getVertices(false);
            ArrayList<Geometry> segmentPoints = new ArrayList<>();
            pieces = new ArrayList<>();
            Point source2 = null;
            // len is the index of the last vertex that can start a pair; with 3 vertices it is 1,
            // giving pairs 0-1 and 1-2.
            int i = 0, len = sourceVertices.size() - 2;
            while (i <= len) {
                Point source1 = sourceVertices.get(i);
                ++i;
                source2 = sourceVertices.get(i);
                ArrayList<Point> sourceSeg = new ArrayList<>();
                sourceSeg.add(source1);
                sourceSeg.add(source2);
                // The target is the first piece to cut; later source segments cut the pieces it
                // has already been split into.
                if (segmentPieces.size() == 0) {
                    segmentPieces.add(target);
                }
                if (drawSegments) {
                    segmentPoints.add(source1.clone());
                }
                for (int j = 0; j < segmentPieces.size(); j++) {
                    LineString segment = (LineString) segmentPieces.get(j);
                    ArrayList<ArrayList<Geometry>> segResult = segment.splitWithSegment(sourceSeg, tolerance);
                    if (segResult != null && segResult.size() > 0) {
                        ArrayList<Geometry> firstSplit = segResult.get(0);
                        if (firstSplit.size() > 0) {
                            Geometry piece1 = firstSplit.get(0);
                            Geometry piece2 = firstSplit.get(1);

                            ArrayList<Geometry> tempSegmentArray = new ArrayList<>(firstSplit);

                            segmentPieces.remove(j);
                            segmentPieces.addAll(j, tempSegmentArray);
                            // Advancing j keeps the loop from re-cutting pieces just produced for
                            // this source segment.
                            j += tempSegmentArray.size() - 1;
                        }
                        if (drawSegments) {
                            for (int k = 0, klen = segResult.get(2).size(); k < klen; ++k) {
                                Point eqPoint = (Point) segResult.get(2).get(k);
                                // The start vertex of the source segment was already added to
                                // segmentPoints, so a split there would make an empty piece.
                                if (!eqPoint.equals(source1)) {
                                    segmentPoints.add(eqPoint);
                                    pieces.add(new LineString(segmentPoints));
                                    // When the split point is the segment end, the next source
                                    // pair adds that vertex itself, so the list starts empty.
                                    if (eqPoint.equals(source2)) {
                                        segmentPoints = new ArrayList<>();
                                    } else {
                                        segmentPoints = new ArrayList<>();
                                        segmentPoints.add(eqPoint.clone());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The tail after the last split point is added only when the line was split at least
            // once.
            if (drawSegments && pieces.size() > 0 && segmentPoints.size() > 0) {
                if (source2 != null) {
                    segmentPoints.add(source2.clone());
                }
                pieces.add(new LineString(segmentPoints));
            }
            returnArray = null;
        } else {
            // Any other target is asked to split itself with this line.
            returnArray = ((LineString) target).splitWith(this, drawSegments, tolerance);
            pieces = null;
        }
        boolean hasSegmentPieces;
        // One piece means the target was not split, so it is not returned as a result.
        if (segmentPieces.size() > 1) {
            hasSegmentPieces = true;
        } else {
            segmentPieces = new ArrayList<>();
            hasSegmentPieces = false;
        }
        boolean hasPieces;
        if (pieces != null && pieces.size() > 1) {
            hasPieces = true;
        } else {
            pieces = new ArrayList<>();
            hasPieces = false;
        }
        // Null is returned when neither the target nor this line was split; with drawSegments the
        // pieces of this line come first.
        if (hasSegmentPieces || hasPieces) {
            returnArray = new ArrayList<>();
            if (drawSegments) {
                returnArray.add(pieces);
            }
            returnArray.add(segmentPieces);
        }
        return returnArray;
    }

    /**
     * @param segment   - segment to be split at intersection points
     * @param tolerance - distance threshold
     * @return Empty if no split point was found; otherwise the list of pieces (twice), followed by the
     * split points sorted along the direction of the segment
     * <p>
     * polylinestring = this; segments are vertex pairs (start and end)
     * The segment is tested against every vertex pair of this LineString.
     */
    public ArrayList<ArrayList<Geometry>> splitWithSegment(ArrayList<Point> segment, double tolerance) {
        ArrayList<Geometry> segmentPieces = new ArrayList<>();
        Point lastPoint = null;
        ArrayList<Point> vertices = this.getVertices(false);
        boolean split = false;
        ArrayList<Geometry> line1 = new ArrayList<>();
        ArrayList<Geometry> splitPoints = new ArrayList<>();
        ArrayList<ArrayList<Geometry>> results = new ArrayList<>();
        int x = 0, len = vertices.size() - 2;
        while (x <= len) {
            Point pt1 = vertices.get(x);
            line1.add(pt1.clone());
            Point pt2 = vertices.get(x + 1);
            lastPoint = pt2;
            ArrayList<Point> seg2 = new ArrayList<>();
            seg2.add(pt1);
            seg2.add(pt2);
            Point intersect = segmentsIntersectPoint(segment, seg2, tolerance);
            if (intersect instanceof Point) {
                // A crossing counts as a split point only when it lands on an end of the cutting
                // segment or on a vertex of this line; a crossing strictly inside both segments is
                // skipped here.
                if ((intersect.getX() == segment.get(0).getX() && intersect.getY() == segment.get(0).getY()) ||
                        (intersect.getX() == segment.get(1).getX() && intersect.getY() == segment.get(1).getY()) ||
                        intersect.equals(pt1) || intersect.equals(pt2)) {
                    // Adjacent vertex pairs share an end point, so the same crossing can be found
                    // twice in a row; only consecutive duplicates are dropped.
                    if (splitPoints.isEmpty() || !intersect.equals(splitPoints.get(splitPoints.size() - 1))) {
                        splitPoints.add(intersect.clone());
                    }
                    // A hit on the very first vertex would start with an empty piece, so the loop
                    // moves on without cutting.
                    if (x == 0 && intersect.equals(pt1)) {
                        x++;
                        continue;
                    }
                    // A hit on pt2 is not cut here; the next pass sees the same point as its pt1
                    // and cuts there, so each vertex is cut once.
                    if (intersect.equals(pt2)) {
                        x++;
                        continue;
                    }
                    // When the crossing is pt1 itself, line1 already ends with a clone of it, so
                    // adding it again would double the vertex.
                    if (!intersect.equals(pt1)) {
                        line1.add(intersect);
                    }
                    segmentPieces.add(new LineString(line1));
                    line1 = new ArrayList<>();
                    // The next piece starts at the split point, so neighbouring pieces share that
                    // vertex.
                    line1.add(intersect.clone());
                    split = true;
                }
            }
            x++;
        }
        // The last piece is only closed when at least one cut happened; with no cut, segmentPieces
        // stays empty.
        if (split) {
            if (lastPoint != null) {
                line1.add(lastPoint.clone());
            }
            segmentPieces.add(new LineString(line1));
        }
        // The result holds the pieces twice, then the sorted split points, so index 1 is pieces
        // and index 2 is points; split() reads segResult.get(2) as points.
        if (splitPoints.size() > 0) {
            results.add(segmentPieces);
            // Signs of the segment direction let one comparison sort points along it: for a
            // segment from (5,0) to (0,0), xdiff is -1, so a point with larger x comes first.
            int xdiff = (segment.get(0).getX() < segment.get(1).getX() ? 1 : -1);
            int ydiff = (segment.get(0).getY() < segment.get(1).getY() ? 1 : -1);
            ArrayList<Geometry> sortedSplitPoints = new ArrayList<Geometry>();
            // Selection sort: each pass removes the point that comes earliest along the segment,
            // so splitPoints is empty afterwards.
            while (splitPoints.size() > 0) {
                int ix = 0;
                for (int y = 1, ylen = splitPoints.size(); y < ylen; ++y) {
                    Point sorter1 = (Point) splitPoints.get(ix);
                    Point sorter2 = (Point) splitPoints.get(y);
                    // A point is taken as earlier if it is ahead on either axis, so the order is
                    // exact only for points that lie along the segment.
                    if ((xdiff * sorter1.getX() - xdiff * sorter2.getX() > 0) ||
                            (ydiff * sorter1.getY() - ydiff * sorter2.getY() > 0)) {
                        ix = y;
                    }
                }
                sortedSplitPoints.add(splitPoints.remove(ix));
            }
            results.add(segmentPieces);
            results.add(sortedSplitPoints);
        }

        return results;
    }

}
