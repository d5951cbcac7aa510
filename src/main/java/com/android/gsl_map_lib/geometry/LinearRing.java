/*
 * Models a closed ring of points whose last vertex repeats the first, and uses it for drawing,
 * measuring and point-in-polygon tests. addComponent and removeComponent drop the closing vertex,
 * change the list through LineString, then append vertex 0 again. move, resize and rotate touch
 * every vertex except that closing one. Containment treats each pair of consecutive vertices as an
 * edge: it first checks whether the point lies on an edge within the tolerance, and otherwise
 * counts the edges crossed by a horizontal ray going right. Drawing projects vertices to pixels
 * through a per-point pixel cache.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

/**
 * <h1>LinearRing</h1>
 * This class initializes a geometry as linear ring, which is a closed line
 * with sequential points.
 */
public class LinearRing extends LineString {
    /**
     * Constructor without points and without projection
     */
    public LinearRing() {
        super();
        
        // init runs after super, so the diagonals are computed over whatever components the parent
        // constructor stored; for an empty ring they are left unset.
        this.init();
    }

    /**
     * Constructor without points and with projection
     * @param projection The linear ring's projection
     */
    public LinearRing(String projection) {
        super(projection);
        
        this.init();
    }

    /**
     * Constructor setting the points and without projection
     * @param components All the linear rings points e.g. [{2,5},{2,4},{3,4},{3,5},{2,5}]
     */
    public LinearRing(ArrayList<Geometry> components) {
        super(components);
        
        this.init();
    }

    /**
     * Constructor setting the points and with projection
     * @param components    All the linear rings points, e.g. [{2,5},{2,4},{3,4},{3,5},{2,5}]
     * @param projection    The linear ring's projection
     */
    public LinearRing(ArrayList<Geometry> components, String projection) {
        super(components, projection);
        
        this.init();
    }

    /**
     * A ring with no projection gets the string "EPSG:4326" in its copy rather than null, so a
     * clone can differ from its source in projection. Its components come from cloneComponents.
     */
    @Override
    public LinearRing clone() {
        String projPoly = new String();
        if(this._projection != null) {
           projPoly = new String(this._projection);
        }
        else {
            projPoly = "EPSG:4326";
        }
       
        ArrayList<Geometry> comp = this.cloneComponents(this._components);
        
        return new LinearRing(comp, projPoly);
    }
    
    /**
     * Getter for the linear ring's points. It returns a shallow copy of the points list
     * @param nodes If true, an empty list is returned (a ring has no end nodes)
     * @return The lineString's array of points
     */
    @Override
    public ArrayList<Point> getVertices(Boolean nodes) {
        // A null flag is treated like false. The returned list is new, but it holds the same Point
        // objects. The unchecked cast relies on every component being a Point.
        if(nodes != null) {
            if(nodes) {
                return new ArrayList<Point>();
            } else {
                return (ArrayList<Point>)this._components.clone();
            }
        } else {
            return (ArrayList<Point>)this._components.clone();
        }
    }

    /**
     * Process a geometry for establishing if it's contained inside the linear ring
     * @param comp The geometry to be processed
     * @return True if there isn't geometry's point who's outside the linear ring
     */
    public boolean contains(Geometry comp) {
       return this.contains(comp, 0);
    }

    /**
     * Process a geometry for establishing if it's contained inside the linear ring, projecting the points,
     * if the linear ring has one
     * @param comp          The geometry to be processed
     * @param tolerance     The point is as inside as it's near to this distance
     * @return True if there isn't geometry's point who's outside the linear ring
     */
    public boolean contains(Geometry comp, double tolerance) {
        // Every vertex of comp must pass containsPoint, and the loop stops at the first vertex
        // outside. A geometry with no vertices yields true.
        ArrayList<Point> points = comp.getVertices(false);
        int pLength = points.size();
        boolean isIn = true;

        for(int i = 0; isIn && i < pLength; i++) {
            isIn = this.containsPoint(points.get(i), tolerance);
        }

        return isIn;
    }

    /**
     * Process a point set for establishing if it's contained inside the linear ring
     * @param coorX         X coordinate of the point
     * @param coorY         Y coordinate of the point
     * @param projectionPnt Point's projection
     * @param tolerance     The point is as inside as it's near to this distance
     * @return True if the point is inside the linear ring or on its edge
     */
    public boolean contains(double coorX, double coorY, String projectionPnt, double tolerance) {
        return this.containsPoint(coorX, coorY, projectionPnt, tolerance);
    }

    /**
     * Draws with zero offsets. Java overload resolution sends this call to a _drawPath overload
     * taking an Extent and two int offsets, since none declared here matches that shape.
     */
    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
        this._drawPath(canvas, map, extent, paint, 0, 0);
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int deltaX, int deltaY, boolean resetPixels) {
        this._drawPath(canvas, map, extent, paint, deltaX, deltaY, resetPixels);
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean resetPixels) {
        this._drawPath(canvas, map, extent, paint, matrix, resetPixels);
    }

    /**
     * Uses the map's current extent in place of an explicit one.
     */
    protected void _drawPath(Canvas canvas, Map map, Paint paint, int deltaX, int deltaY, boolean resetPixels) {
        this._drawPath(canvas, map, map.getExtent(), paint, deltaX, deltaY, resetPixels);
    }

    /**
     * Projects every vertex to pixels, shifts them by deltaX/deltaY and strokes them as one path.
     * A call with a null canvas only computes and caches each point's pixel; a later call with a
     * canvas uses that cached pixel once and then clears it.
     */
    protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int deltaX, int deltaY, boolean resetPixels) {
        int[] pixel;
        Path path = null;
        // Without a canvas no Path is built, so the loop below serves only to fill the pixel
        // cache.
        if(canvas != null) {
            path = new Path();
        }

        // _computing stays true while the vertices are projected and is set back to false once the
        // loop ends.
        this._computing = true;

        int pointsCount = this._components.size();
        for(int i = 0; i < pointsCount; i++) {
            Point pt = (Point) this._components.get(i);

            // resetPixels discards both cached pixel values, so every vertex is projected again
            // against the given map and extent.
            if(resetPixels) {
                pt.clearComputedPixel();
                pt.clearPixel();
            }

            pixel = pt.getPixel();
            // A cached pixel is reused only when drawing. With a null canvas the pixel is always
            // recomputed and stored, so the next drawing call can pick it up.
            if(pixel == null || canvas == null) {
                pixel = pt.getPixelArray(map, extent);
                pt.setPixel(pixel[0], pixel[1]);
            }

            if(path != null) {
                // The outline starts at vertex 0 and runs through every later vertex. The path is
                // never closed explicitly, so the outline closes only because the final vertex
                // repeats vertex 0.
                if(i == 0) {
                    path.moveTo(pixel[0] + deltaX, pixel[1] + deltaY);
                } else {
                    path.lineTo(pixel[0] + deltaX, pixel[1] + deltaY);
                }
            }
            // Clearing after use means a cached pixel serves a single drawing pass, and the next
            // draw projects afresh unless another canvas-less call refills the cache.
            if(canvas != null) {
                pt.clearPixel();
            }
        }

        this._computing = false;
     
        if(canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * The vertex marker is ignored; the ring is drawn exactly as without it.
     */
    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker vertex) {
        this._drawPath(canvas, map, extent, paint, 0, 0);
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker vertex, int deltaX, int deltaY, boolean resetPixels) {
        this._drawPath(canvas, map, extent, paint, deltaX, deltaY, resetPixels);
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker vertex, Matrix matrix, boolean resetPixels) {
        this._drawPath(canvas, map, extent, paint, matrix, resetPixels);
    }

    protected void _drawPath(Canvas canvas, Map map, Paint paint, Matrix matrix, boolean resetPixels) {
        this._drawPath(canvas, map, map.getExtent(), paint, matrix, resetPixels);
    }

    /**
     * Same projection and pixel-cache steps as the offset variant, but the pixel coordinates stay
     * unshifted and the matrix is applied to the whole finished path instead.
     */
    protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix matrix, boolean resetPixels) {
        int[] pixel;
        Path path = null;
        if(canvas != null) {
            path = new Path();
        }

        this._computing = true;

        int pointsCount = this._components.size();
        for(int i = 0; i < pointsCount; i++) {
            Point pt = (Point) this._components.get(i);

            if(resetPixels) {
                pt.clearComputedPixel();
                pt.clearPixel();
            }

            pixel = pt.getPixel();
            if(pixel == null || canvas == null) {
                pixel = pt.getPixelArray(map, extent);
                pt.setPixel(pixel[0], pixel[1]);
            }

            if(path != null) {
                if(i == 0) {
                    path.moveTo(pixel[0], pixel[1]);
                } else {
                    path.lineTo(pixel[0], pixel[1]);
                }
            }
            if(canvas != null) {
                pt.clearPixel();
            }
        }

        if(path != null) {
            // The transform runs once, after every vertex has been added, so scaling, rotation or
            // translation in the matrix apply to the outline as a whole.
            path.transform(matrix);
        }

        this._computing = false;

        if(canvas != null) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Adds a point to the existing line string at a specific position <br/>
     * Will not allow the last point to be a duplicate so as to protect closure <br/>
     * @param pt            The point object to be added
     * @param position      The position where to be added
     * @return Returns false if the points is identical with the last one
     */
    public boolean addComponent(Geometry pt, int position) {
        // Example: the ring [A,B,C,A] with D added at 1 becomes [A,B,C], then [A,D,B,C], then
        // [A,D,B,C,A]. The position indexes the list without its closing vertex.
        boolean modified = false;

        // The closing vertex is removed before the comparison, and it is not put back here even
        // when the new point equals it. An empty list makes remove(-1) throw
        // IndexOutOfBoundsException.
        modified = !pt.equals((Point) this._components.remove(this._components.size() - 1));
        if(modified) {
            modified = super.addComponent(pt, position);
        }

        // Runs whether or not the insert happened, so the ring is re-closed with the current
        // vertex 0 in every case.
        super.addComponent((Point) this._components.get(0));

        return modified;
    }

    /**
     * Calculates the maximum diagonal between every two points from the lineString
     * Does nothing if there are fewer than 2 points
     */
    public void calculateMaxDiagonal() {
        // Checks every ordered pair of distinct indices, which is n·(n-1) distance calls, and
        // stores the indices of the farthest pair. With fewer than 2 points, _maxDiagonal keeps
        // its previous value.
        if(this._components != null && this._components.size() > 1) {
            int maxI = -1;
            int maxJ = -1;
            int pLength = this._components.size();
            Double maxDist = null;
            Double distance;

            for(int i = 0; i < pLength; i++) {
                Point pt1 = (Point) this._components.get(i);
                int pLength1 = this._components.size();
                for(int j = 0; j < pLength1; j++) {
                    if(j == i) {
                        continue;
                    }

                    distance = pt1.distanceTo((Point) this._components.get(j));
                    // A strict comparison keeps the first pair reached on ties. Pair (i,j) is
                    // always found before (j,i), so the stored indices satisfy maxI < maxJ.
                    if(maxDist == null || (double) maxDist < (double) distance) {
                        maxDist = distance;

                        maxI = i;
                        maxJ = j;
                    }
                }
            }

            this._maxDiagonal = new int[2];
            this._maxDiagonal[0] = maxI;
            this._maxDiagonal[1] = maxJ;
        }
    }

    /**
     * Sets the minimum diagonal positions in the vertices set
     */
    public void calculateMinDiagonal() {
        // Mirrors calculateMaxDiagonal and keeps the closest pair. In a closed ring, vertex 0 and
        // the last vertex coincide, so their distance is 0; unless an earlier pair is also at 0,
        // the stored pair is then (0, n-1).
        if(this._components != null && this._components.size() > 1) {
            int minI = -1;
            int minJ = -1;
            int pLength = this._components.size();
            Double minDist = null;
            Double distance;

            for(int i = 0; i < pLength; i++) {
                Point pt1 = (Point) this._components.get(i);
                int pLength1 = this._components.size();
                for(int j = 0; j < pLength1; j++) {
                    if(j == i) {
                        continue;
                    }

                    distance = pt1.distanceTo((Point) this._components.get(j));
                    if(minDist == null || (double) minDist > (double) distance) {
                        minDist = distance;

                        minI = i;
                        minJ = j;
                    }
                }
            }

            this._minDiagonal = new int[2];
            this._minDiagonal[0] = minI;
            this._minDiagonal[1] = minJ;
        }
    }

    /**
     * Calculates the polygon area
     * @return The value of the area in its projection units
     */
    public double getArea() {
        double area = 0;

        // Sums (x1+x2)·(y2-y1) over consecutive vertex pairs, which is twice the signed area when
        // the last vertex repeats the first, then divides by -2. Example:
        // (0,0),(1,0),(1,1),(0,1),(0,0) gives 0+2+0+0 = 2, so the result is -1. Counterclockwise
        // rings come out negative and clockwise rings positive. Rings of 2 points or fewer return
        // 0.
        if(this._components != null && this._components.size() > 2) {
            int pLength = this._components.size();
            for(int i = 0; i < pLength - 1; i++) {
                Point pt1 = (Point) this._components.get(i);
                Point pt2 = (Point) this._components.get(i+1);

                area += (pt1.getX() + pt2.getX()) * (pt2.getY() - pt1.getY());
            }

            // The result is in raw coordinate units of the stored vertices; no projection change
            // is applied.
            area /= -2.0;
        }

        return area;
    }

    /**
     * Calculates the linear ring centroid
     * @return A point with the centroid coordinates in the original projection
     * or object projection if there isn't one
     */
    public Point getCentroid() {
        Point cGravity = null;

        // Uses the polygon centroid formula: the sum of (x1+x2) or (y1+y2) times the cross term
        // x1·y2 - x2·y1, divided by six times the signed area.
        if(this._components != null && this._components.size() > 2) {
            double cX = 0.0;
            double cY = 0.0;

            int pLength = this._components.size();
            for(int i = 0; i < pLength - 1; i++) {
                Point pt1 = (Point) this._components.get(i);
                Point pt2 = (Point) this._components.get(i+1);
                
                cX += (pt1.getX() + pt2.getX()) * (pt1.getX() * pt2.getY() - pt2.getX() * pt1.getY());
                cY += (pt1.getY() + pt2.getY()) * (pt1.getX() * pt2.getY() - pt2.getX() * pt1.getY());
            }

            // getArea returns the negated signed area, so multiplying by -1 and 6 gives the 6A the
            // formula needs. For the unit square, both sums are 3 and the divisor is 6, giving
            // (0.5, 0.5). A zero-area ring makes this division yield NaN or infinite coordinates.
            double area = this.getArea() * -1 * 6;
            cX = cX/area;
            cY = cY/area;

            // The centroid takes vertex 0's projection if it has one, else the ring's, else none.
            if(((Point) this._components.get(0)).getProjection() != null) {
                cGravity = new Point(cX, cY, ((Point) this._components.get(0)).getProjection());
            } else if(this.getProjection() != null) {
                cGravity = new Point(cX, cY, this.getProjection());
            } else {
                cGravity = new Point(cX, cY);
            }
        }

        return cGravity;
    }

    /**
     * Calculates the linear ring centroid
     * @return An array with the centroid coordinates in the original projection
     * of the object
     */
    public double[] getCentroidArray() {
        // Same computation as getCentroid, but it returns the bare coordinates with no projection
        // attached. The result is null for rings of 2 points or fewer.
        double[] cGravity = null;

        if(this._components != null && this._components.size() > 2) {
            double cX = 0.0;
            double cY = 0.0;

            int pLength = this._components.size();
            for(int i = 0; i < pLength - 1; i++) {
                Point pt1 = (Point) this._components.get(i);
                Point pt2 = (Point) this._components.get(i+1);
                
                cX += (pt1.getX() + pt2.getX()) * (pt1.getX() * pt2.getY() - pt2.getX() * pt1.getY());
                cY += (pt1.getY() + pt2.getY()) * (pt1.getX() * pt2.getY() - pt2.getX() * pt1.getY());
            }

            double area = this.getArea() * -1 * 6;
            cX = cX/area;
            cY = cY/area;

            cGravity = new double[2];
            cGravity[0] = cX;
            cGravity[1] = cY;
        }

        return cGravity;
    }

    /**
     * Marks the linear ring as resizable and calculates its diagonals
     */
    protected void init() {
        // The diagonal indices reflect the components at this moment and are not recomputed by the
        // editing methods in this class.
        this.resizable = true;

        this.calculateMaxDiagonal();
        this.calculateMinDiagonal();
    }

    /**
     * Moves all the geometry by deltaX and deltaY. It moves each point except the last one
     * @param deltaX    The distance for each point over X
     * @param deltaY    The distance for each point over Y
     */
    public void move(double deltaX, double deltaY) {
        // The closing vertex is skipped. When it is the same object as vertex 0, which is what
        // addComponent passes when it re-closes the ring, moving it as well would shift that point
        // twice.
        int pLength = this._components.size();
        for(int i = 0; i < pLength - 1; i++) {
            this._components.get(i).move(deltaX, deltaY);
        }
    }

    /**
     * Resizes each point's distance to the center point multiplying by resizeValue.
     * The last point is skipped
     * @param resizeValue   The resizeValue to multiply each distance
     * @param centPnt       The center point, fixed for the resize action
     * @param angle         Passed on to each point's resize
     * @return Returns the modified geometry
     */
    public LinearRing resize(double resizeValue, Point centPnt, Double angle) {
        // Like move, this leaves out the closing vertex so a vertex shared with index 0 is not
        // resized twice. The same object is returned, not a copy.
        int pLength = this._components.size();
        for(int i = 0; i < pLength - 1; i++) {
            this._components.get(i).resize(resizeValue, centPnt, angle);
        }

        return this;
    }

    /**
     * Removes a point from the ring, keeping it closed. Nothing is removed
     * when the ring has 4 points or fewer
     * @param component     The point to be removed
     */
    @Override
    public void removeComponent(Geometry component) {
        // Four points is the smallest closed ring (three distinct points plus the closing one), so
        // removals stop there. Example: [A,B,C,D,A] without B becomes [A,C,D,A]. Because vertex 0
        // is read after the removal, removing the first vertex makes the next one the closing
        // vertex.
        if(this._components.size() > 4) {
            this._components.remove(this._components.size() - 1);
            super.removeComponent(component);
            super.addComponent((Point) this._components.get(0));
        }
    }

    /**
     * Rotates each point except the last one around the given point
     * @param angle         The rotation angle
     * @param centPnt       The center of the rotation
     */
    @Override
    public void rotate(double angle, Point centPnt) {
        int pLength = this._components.size();
        for(int i = 0; i < pLength - 1; i++) {
            this._components.get(i).rotate(angle, centPnt);
        }
    }

    /**
     * Checks whether a geometry intersects the linear ring
     * @param component     The geometry to be checked
     * @param tolerance     The distance under which the geometries are considered as touching
     * @return True if the geometry intersects the linear ring
     */
    public boolean intersects(Geometry component, double tolerance) {
        boolean intersects = false;
        // Chooses the test by the argument's type. Rectangles and plain line strings run their own
        // test against this ring, a point runs containsPoint, and any other geometry is treated as
        // a Collection whose members are tested one by one.
        if(component instanceof Rectangle) {
            intersects = component.intersects(this, tolerance);
        } else if(component instanceof Point) {
            intersects = this.containsPoint((Point)component, tolerance);
        } else if(component instanceof LinearRing) {
            // This branch must come before the LineString check, because a LinearRing is also a
            // LineString and would otherwise take that branch.
            intersects = super.intersects(component, tolerance);
        } else if(component instanceof LineString) {
            intersects = component.intersects(this, tolerance);
        } else {
            // The cast throws ClassCastException for a geometry that is none of the listed types
            // and not a Collection. The loop stops at the first member that intersects.
            int pLength = ((Collection)component)._components.size();
            for(int i = 0; !intersects && i < pLength; i++) {
                intersects = ((Collection)component)._components.get(i).intersects(this, tolerance);
            }
        }
        
        return intersects;
    }

    /**
     * Checks whether a point is inside the linear ring or on its edge
     * @param coorX         X coordinate of the point
     * @param coorY         Y coordinate of the point
     * @param projectionPnt Point's projection
     * @param tolerance     The point is as inside as it's near to this distance
     * @return True if the point is inside the linear ring or on its edge
     */
    @Override
    public boolean intersects(double coorX, double coorY, String projectionPnt, double tolerance) {
        // For a single coordinate pair, intersecting means lying inside the ring or on its edge.
        return this.containsPoint(coorX, coorY, projectionPnt, tolerance);
    }

    /**
     * Determines if the point is on the edge of this geometry or inside it.
     * Coordinates must be transformed into the polygon projection
     * @param coorX         The point X coordinate
     * @param coorY         The point Y coordinate
     * @param projectionPnt The point's projection
     * @return              2 - point is on the edge of the linear ring,
     *                      1 - point is inside of the linear ring,
     *                      0 - point is outside
     */
    public int containsPointEdge(double coorX, double coorY, String projectionPnt) {
        return this.containsPointEdge(coorX, coorY, projectionPnt, 0);
    }

    /**
     * Determines if the point is on the edge of this geometry or inside it.
     * Coordinates must be transformed into the polygon projection
     * @param coorX         The point X coordinate
     * @param coorY         The point Y coordinate
     * @param projectionPnt The point's projection
     * @param tolerance     The point is as inside the ring as it's near to this distance
     * @return              2 - point is on the edge of the linear ring,
     *                      1 - point is inside of the linear ring,
     *                      0 - point is outside
     */
    public int containsPointEdge(double coorX, double coorY, String projectionPnt, double tolerance) {
        // The last vertex is only read as the end of the final edge, so n vertices give n-1 edges,
        // and a ring without its closing vertex is tested as an open outline.
        int pLength = this._components.size();
        pLength--;
        int pointComputed = 0;
        int vertsCrossings = 0;
        double x = coorX;
        double y = coorY;

        // The point is converted into the ring's projection only when both projections are known
        // and differ; otherwise the coordinates are used as given.
        if(projectionPnt != null && this.getProjection() != null && !projectionPnt.equals(this.getProjection())) {
            double[] ptUncomp = Coordinates.changeProjection(x, y, projectionPnt, this.getProjection());
            x = (double) ptUncomp[0];
            y = (double) ptUncomp[1];
        }

        for(int i = 0; i < pLength; i++) {
            Point pt = (Point)this._components.get(i);
            double x1 = pt.getX();
            double y1 = pt.getY();
            pt = (Point)this._components.get(i+1);
            double x2 = pt.getX();
            double y2 = pt.getY();

            // A horizontal edge cannot cross the horizontal ray, so it is used only for the
            // on-edge test, with x and y each widened by the tolerance.
            if(y1 == y2) {//verifica daca dreapta este ori paralela sau coincidenta cu Axa X
                if(y >= y1 - tolerance && y <= y1 + tolerance &&
                    ((x1 <= x2 && x >= x1 - tolerance && x <= x2 + tolerance)
                            || (x1 >= x2 && x <= x1 + tolerance && x >= x2 - tolerance))) {
                    pointComputed = -1; //the point is on a line segment of the polygon
                    break;
                }
            } else {
                ArrayList<Geometry> geo = new ArrayList<Geometry>();
                geo.add(new Point(x1, y1));
                geo.add(new Point(x2, y2));

                Double distPntLine;
                // All three points are passed in the ring's projection, since x and y were already
                // converted above.
                distPntLine = this.distanceToSegment(x, y, this.getProjection(), x1, y1, this.getProjection(), x2, y2, this.getProjection()); //daca se apropie de margine

                geo.clear();
                // This is the x where the edge's line meets the horizontal line at y. At y = y1 it
                // reduces to x1, and at y = y2 to x2. Horizontal edges never reach this point, so
                // y1 - y2 is never zero here.
                double xIntersec = ((x1 - x2) * y + (x2 * y1 - x1 * y2)) / (y1 - y2);

                // A point counts as on the edge only if it lies at the crossing x within the
                // tolerance, within the edge's y-span widened by the tolerance, and within the
                // tolerance of the segment. With tolerance 0, it must lie exactly on the edge.
                if(xIntersec + tolerance >= x && xIntersec - tolerance <= x
                            && ((y1 < y2 && y >= y1 - tolerance && y <= y2 + tolerance)
                                || (y1 > y2 && y <= y1 + tolerance && y >= y2 - tolerance))
                            && distPntLine <= tolerance) {
                    pointComputed = -1; //the point is on a line segment of the polygon
                    break;
                }

                //Count the edges crossed by a horizontal ray going right from the point
                    if(xIntersec > x - tolerance
                            && (x1 == x2 || (!(xIntersec <= Math.min(x1,x2) - tolerance)
                            && !(xIntersec >= Math.max(x1,x2) + tolerance)))
                            && ((y1 < y2 && y >= y1 && y < y2)
                                || (y1 > y2 && y < y1 && y >= y2))){
                        // The y test is half-open ([lower, upper)), so a ray through a vertex
                        // shared by two edges counts it once. Example: in the unit square,
                        // (0.5,0.5) crosses only the edge at x=1, giving 1 crossing, which is odd,
                        // so the point is inside.
                        vertsCrossings++;
                    }
            }
        }
       
        // An on-edge match wins over the crossing parity, because the loop breaks as soon as it is
        // found.
        if(pointComputed == -1) { //the point is on one of the edges
             pointComputed = 2;
        } else if(vertsCrossings %2 != 0) { //odd number of crossings: the point is inside
             pointComputed = 1;
        } else {
             pointComputed = 0;
        }

        return pointComputed;
    }

    /**
     * Determines if the point is on the edge of this geometry or inside it
     * @param pnt           The point to be processed
     * @return              2 - point is on the edge of the linear ring,
     *                      1 - point is inside of the linear ring,
     *                      0 - point is outside
     */
    public int containsPointEdge(Point pnt) {
        return this.containsPointEdge(pnt, 0);
    }

    /**
     * Determines if the point is on the edge of this geometry or inside it.
     * Coordinates must be transformed into the polygon projection
     * @param pnt           The point to be processed
     * @param tolerance     The point is as inside the ring as it's near to this distance
     * @return              2 - point is on the edge of the linear ring,
     *                      1 - point is inside of the linear ring,
     *                      0 - point is outside
     */
    public int containsPointEdge(Point pnt, double tolerance) {
        // Same algorithm as the coordinate variant; the differences are that the point carries its
        // own projection and that the segment distance is taken from a Point and a two-point list.
        int pLength = this._components.size();
        pLength--;
        int pointComputed = 0;
        int vertsCrossings = 0;
        double x = pnt.getX();
        double y = pnt.getY();

        // Only a clone is reprojected, so the caller's point is never changed. pnt is replaced by
        // that clone so that the distance below uses the converted position.
        if(pnt.getProjection() != null && this.getProjection() != null && !pnt.getProjection().equals(this.getProjection())) {
            Point projectedPnt = pnt.clone();
            projectedPnt.changeProjection(this.getProjection());

            x = projectedPnt.getX();
            y = projectedPnt.getY();
            pnt = projectedPnt;
        }

        for(int i = 0; i < pLength; i++) {
            Point pt = (Point)this._components.get(i);
            double x1 = pt.getX();
            double y1 = pt.getY();
            pt = (Point)this._components.get(i+1);
            double x2 = pt.getX();
            double y2 = pt.getY();

            if(y1 == y2) {//verifica daca dreapta este ori paralela sau coincidenta cu Axa X
                if(y >= y1 - tolerance && y <= y1 + tolerance &&
                    ((x1 <= x2 && x >= x1 - tolerance && x <= x2 + tolerance)
                            || (x1 >= x2 && x <= x1 + tolerance && x >= x2 - tolerance))) {
                    pointComputed = -1; //the point is on a line segment of the polygon
                    break;
                }
            } else {
                ArrayList<Point> geo = new ArrayList<Point>();
                // Both ends carry the ring's projection, which matches the projection pnt is in by
                // now. The list is cleared right after the distance call, so it is only valid
                // during that call.
                geo.add(new Point(x1, y1, this.getProjection()));
                geo.add(new Point(x2, y2, this.getProjection()));

                Double distPntLine;
                distPntLine = this.distanceToSegment(pnt, geo); //daca se apropie de margine

                geo.clear();
                double xIntersec = ((x1 - x2) * y + (x2 * y1 - x1 * y2)) / (y1 - y2);

                if(xIntersec + tolerance >= x && xIntersec - tolerance <= x
                            && ((y1 < y2 && y >= y1 - tolerance && y <= y2 + tolerance)
                                || (y1 > y2 && y <= y1 + tolerance && y >= y2 - tolerance))
                            && distPntLine <= tolerance) {
                    pointComputed = -1; //the point is on a line segment of the polygon
                    break;
                }

                //Count the edges crossed by a horizontal ray going right from the point
                    if(xIntersec > x - tolerance
                            && (x1 == x2 || (!(xIntersec <= Math.min(x1,x2) - tolerance)
                            && !(xIntersec >= Math.max(x1,x2) + tolerance)))
                            && ((y1 < y2 && y >= y1 && y < y2)
                                || (y1 > y2 && y < y1 && y >= y2))){
                        vertsCrossings++;
                    }
            }
        }
       
        if(pointComputed == -1) { //the point is on one of the edges
             pointComputed = 2;
        } else if(vertsCrossings %2 != 0) { //odd number of crossings: the point is inside
             pointComputed = 1;
        } else {
             pointComputed = 0;
        }

        return pointComputed;
    }

    /**
     * Verifies if a point is inside of the shape or on one of its edges.
     * @param coorX         X coordinate on the point
     * @param coorY         Y coordinate on the point
     * @param projectionPnt Point's projection
     * @param tolerance     The point is as inside the ring as it's near to this distance
     * @return true if the point is inside the polygon or on its edge
     */
    public boolean containsPoint(double coorX, double coorY, String projectionPnt, double tolerance) {
        // The same edge and crossing logic as containsPointEdge, reduced to a boolean in which
        // being on the edge and being inside both give true.
        int pLength = this._components.size();
        pLength--;
        int pointComputed = 0;
        int vertsCrossings = 0;
        double x = coorX;
        double y = coorY;

        if(projectionPnt != null && this.getProjection() != null && !projectionPnt.equals(this.getProjection())) {
            double[] ptUncomp = Coordinates.changeProjection(x, y, projectionPnt, this.getProjection());
            x = (double) ptUncomp[0];
            y = (double) ptUncomp[1];
        }

        for(int i = 0; i < pLength; i++) {
            Point pt = (Point)this._components.get(i);
            double x1 = pt.getX();
            double y1 = pt.getY();
            pt = (Point)this._components.get(i+1);
            double x2 = pt.getX();
            double y2 = pt.getY();

            if(y1 == y2) {//verifica daca dreapta este ori paralela sau coincidenta cu Axa X
                if(y >= y1 - tolerance && y <= y1 + tolerance &&
                    ((x1 <= x2 && x >= x1 - tolerance && x <= x2 + tolerance)
                            || (x1 >= x2 && x <= x1 + tolerance && x >= x2 - tolerance))) {
                    pointComputed = -1; //If the point is on a line segment of the polygon it is considered to be inside.
                    break;
                }
            } else {
                ArrayList<Geometry> geo = new ArrayList<Geometry>();
                geo.add(new Point(x1, y1));
                geo.add(new Point(x2, y2));

                Double distPntLine;
                distPntLine = this.distanceToSegment(x, y, this.getProjection(), x1, y1, this.getProjection(), x2, y2, this.getProjection()); //daca se apropie de margine

                geo.clear();
                double xIntersec = ((x1 - x2) * y + (x2 * y1 - x1 * y2)) / (y1 - y2);

                if(xIntersec + tolerance >= x && xIntersec - tolerance <= x
                            && ((y1 < y2 && y >= y1 - tolerance && y <= y2 + tolerance)
                                || (y1 > y2 && y <= y1 + tolerance && y >= y2 - tolerance))
                            && distPntLine <= tolerance) {
                    pointComputed = -1; //If the point is on a line segment of the polygon it is considered to be inside.
                    break;
                }

                //Count the edges crossed by a horizontal ray going right from the point
                    if(xIntersec > x - tolerance
                            && (x1 == x2 || (!(xIntersec <= Math.min(x1,x2) - tolerance)
                            && !(xIntersec >= Math.max(x1,x2) + tolerance)))
                            && ((y1 < y2 && y >= y1 && y < y2)
                                || (y1 > y2 && y < y1 && y >= y2))){
                        vertsCrossings++;
                    }
            }
        }
       
        // Only whether pointComputed is zero matters here: 1 marks an edge hit and -1 an odd
        // crossing count, and both return true.
        if(pointComputed == -1) { //the point is on one of the edges
             pointComputed = 1;
        } else if(vertsCrossings %2 != 0) { //odd number of crossings: the point is inside
             pointComputed = -1;
        } else {
             pointComputed = 0;
        }
          
        return pointComputed != 0;
    }

    /**
     * Verifies if a point is inside of the shape or on one of its edges
     * @param pnt           The point to be processed
     * @return true if the point is inside the polygon or on its edge
     */
    @Override
    public boolean containsPoint(Point pnt) {
        return this.containsPoint(pnt, 0);
    }

    /**
     * Verifies if a point is inside of the shape or on one of its edges.
     * @param pnt           The point to be processed
     * @param tolerance     The point is as inside the ring as it's near to this distance
     * @return true if the point is inside the polygon or on its edge
     */
    public boolean containsPoint(Point pnt, double tolerance) {
        // The Point counterpart of the coordinate-based containsPoint, matching
        // containsPointEdge(Point, double) except for the boolean result.
        int pLength = this._components.size();
        pLength--;
        int pointComputed = 0;
        int vertsCrossings = 0;
        double x = pnt.getX();
        double y = pnt.getY();

        // The reprojected clone replaces the local reference, so the caller's point keeps its
        // projection.
        if(pnt.getProjection() != null && this.getProjection() != null && !pnt.getProjection().equals(this.getProjection())) {
            pnt = pnt.clone();
            pnt.changeProjection(this.getProjection());

            x = pnt.getX();
            y = pnt.getY();
        }

        for(int i = 0; i < pLength; i++) {
            Point pt = (Point)this._components.get(i);
            double x1 = pt.getX();
            double y1 = pt.getY();
            pt = (Point)this._components.get(i+1);
            double x2 = pt.getX();
            double y2 = pt.getY();

            if(y1 == y2) {//verifica daca dreapta este ori paralela sau coincidenta cu Axa X
                if(y >= y1 - tolerance && y <= y1 + tolerance &&
                    ((x1 <= x2 && x >= x1 - tolerance && x <= x2 + tolerance)
                            || (x1 >= x2 && x <= x1 + tolerance && x >= x2 - tolerance))) {
                    pointComputed = -1; //If the point is on a line segment of the polygon it is considered to be inside.
                    break;
                }
            } else {
                ArrayList<Point> geo = new ArrayList<Point>();
                geo.add(new Point(x1, y1, this.getProjection()));
                geo.add(new Point(x2, y2, this.getProjection()));

                Double distPntLine;
                distPntLine = this.distanceToSegment(pnt, geo); //daca se apropie de margine

                geo.clear();
                double xIntersec = ((x1 - x2) * y + (x2 * y1 - x1 * y2)) / (y1 - y2);

                if(xIntersec + tolerance >= x && xIntersec - tolerance <= x
                            && ((y1 < y2 && y >= y1 - tolerance && y <= y2 + tolerance)
                                || (y1 > y2 && y <= y1 + tolerance && y >= y2 - tolerance))
                            && distPntLine <= tolerance) {
                    pointComputed = -1; //If the point is on a line segment of the polygon it is considered to be inside.
                    break;
                }

                //Count the edges crossed by a horizontal ray going right from the point
                    if(xIntersec > x - tolerance
                            && (x1 == x2 || (!(xIntersec <= Math.min(x1,x2) - tolerance)
                            && !(xIntersec >= Math.max(x1,x2) + tolerance)))
                            && ((y1 < y2 && y >= y1 && y < y2)
                                || (y1 > y2 && y < y1 && y >= y2))){
                        vertsCrossings++;
                    }
            }
        }
       
        if(pointComputed == -1) { //the point is on one of the edges
             pointComputed = 1;
        } else if(vertsCrossings %2 != 0) { //odd number of crossings: the point is inside
             pointComputed = -1;
        } else {
             pointComputed = 0;
        }
          
        return pointComputed != 0;
    }

    /**
     * Determines if an edge to be inside or touch the ring
     * @param geometry          The geometry to be included
     * @return True if each of geometry's points are inside or on the edge
     */
    public boolean containsEdge(Geometry geometry) {
       return this.containsEdge(geometry, 0);
    }

    /**
     * Determines if an edge to be inside or touch the ring
     * @param geometry          The geometry to be included
     * @param tolerance         The point is as inside the ring as it's near to this distance
     * @return True if each of geometry's points are inside or on the edge
     */
    public boolean containsEdge(Geometry geometry, double tolerance) {
       return this.containsEdge(geometry, tolerance, true);
    }

    /**
     * Determines if an edge to be inside or touch the ring
     * @param geometry          The geometry to be included
     * @param contains          If true, points on the edge are accepted as well as points inside.
     *                          If false, every point must be strictly inside the ring
     * @return True if each of geometry's points are inside or on the edge, when it's on true mode or
     *                  inside, when it's false
     */
    public boolean containsEdge(Geometry geometry, boolean contains) {
       return this.containsEdge(geometry, 0, contains);
    }

    /**
     * Determines if an edge to be inside or touch the ring
     * @param geometry          The geometry to be included
     * @param tolerance         The point is as inside the ring as it's near to this distance
     * @param contains          If true, points on the edge are accepted as well as points inside.
     *                          If false, every point must be strictly inside the ring
     * @return True if each of geometry's points are inside or on the edge, when it's on true mode or
     *                  inside, when it's false
     */
    public boolean containsEdge(Geometry geometry, double tolerance, boolean contains) {
        // Every vertex of the geometry is classified with containsPointEdge, and the loop stops at
        // the first vertex that fails. A geometry with no vertices yields true.
        ArrayList<Point> points = geometry.getVertices(false);
        int pLength = points.size();
        boolean isIn = true;

        for(int i = 0; isIn && i < pLength; i++) {
            int containsVar = this.containsPointEdge(points.get(i), tolerance);
            // Example: a vertex lying on the ring's edge (code 2) passes when contains is true but
            // fails when it is false, which accepts only code 1 (strictly inside).
            isIn = contains && (containsVar != 0)
                         || !contains && (containsVar == 1);
        }

        return isIn;
    }
}
