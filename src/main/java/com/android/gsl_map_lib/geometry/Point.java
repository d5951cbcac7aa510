package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValue;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

import geo.srs.CoordinateConverter;

/**
 * The Point class extends the Geometry class with the addition of the x and y
 * values and methods for working with multiple projections. The Point class may
 * have a projection or not.
 */
public class Point extends Geometry {
    /**
     * _x and _y mirror _coords; every method that moves the point sets _coords first and then
     * copies x and y back from it.
     */
    protected Double _x = null;
    protected Double _y = null;

    protected Double _z = null;

    /**
     * The Coordinates object of this Point.
     */
    protected Coordinates _coords = null;

    /**
     * An Extent variable to store the last extent set for this Point.
     */
    protected Extent _extent = null;

    /**
     * Pixel where the point was last placed for drawing, including any offset or matrix; null
     * means not yet placed.
     */
    protected Integer _pixelX = null;
    protected Integer _pixelY = null;

    /**
     * Raw map pixel before any offset or matrix, cached so repeated draws skip the
     * coordinate-to-pixel conversion.
     */
    protected Integer _computedPixelX = null;
    protected Integer _computedPixelY = null;

    /**
     * Keyed by projection name, it holds this point's position in each projection already
     * converted to, so changeProjection can reuse it.
     */
    protected NameValueList coordinatesList;

    /**
     * Without a projection, the point takes the Geometry default, EPSG:4326.
     */
    public Point(double x, double y) {
        super();
        _x = new Double(x);
        _y = new Double(y);

        init();
    }

    public Point(double x, double y, double z) {
        super();
        _x = new Double(x);
        _y = new Double(y);
        _z = new Double(z);

        init();
    }

    public Point(double x, double y, double z, String projection) {
        super(projection);
        _x = new Double(x);
        _y = new Double(y);
        _z = new Double(z);

        init();
    }

    public Point(double x, double y, String projection) {
        super(projection);
        _x = new Double(x);
        _y = new Double(y);

        init();
    }

    /**
     * _x and _y are taken from the Coordinates object; init() then builds a new _coords from them.
     */
    public Point(Coordinates coords) {
        super(coords.getProjection());
        _x = coords.getX();
        _y = coords.getY();

        init();
    }

    /**
     * Create a clone of the Point.
     * 
     * @return The Point clone.
     */
    @Override
    public Point clone() {
        // The z value is kept only when it is set, and a null projection becomes "EPSG:4326" in
        // the clone.
        if (_z != null)
            return new Point(new Double(_x.doubleValue()), new Double(_y.doubleValue()), new Double(
                    _z.doubleValue()), _projection != null ? new String(_projection) : "EPSG:4326");
        else
            return new Point(new Double(_x.doubleValue()), new Double(_y.doubleValue()), _projection != null ? new String(
                    _projection) : "EPSG:4326");
    }

    /**
     * Test to see if this Point contains another Geometry.
     * 
     * @param g The Geometry to check containment.
     * @return true if the Point contains the Geometry, else false.
     */
    @Override
    public boolean contains(Geometry g) {
        // A Rectangle is a Point subclass but needs its own containment test, so it is excluded
        // here and never counts as contained.
        if (g instanceof Point && !(g instanceof Rectangle))
            return this.equals((Point) g);
        else
            return false;
    }

    /**
     * Test to see if this Point contains another Point.
     * 
     * @param p The Point to check containment.
     * @return true if the Point contains the given Point, else false.
     */
    public boolean contains(Point p) {
        return this.equals(p);
    }

    /**
     * Test to see if this Point contains the provided coordinates within a
     * tolerance.
     * 
     * @param x          The x value of the coordinates.
     * @param y          The y value of the coordinates.
     * @param projection The projection of the coordinates.
     * @param tolerance  The tolerance for checking containment.
     * @return true if the Point contains the coordinates, else false.
     */
    @Override
    public boolean contains(double x, double y, String projection, double tolerance) {
        return this.equals(x, y, projection, tolerance);
    }

    /**
     * Test to see if this Point contains another Point within a tolerance.
     * 
     * @param p         The Point to check containment.
     * @param tolerance The tolerance for checking containment.
     * @return true if the Point contains the given Point within the tolerance,
     *         else false.
     */
    public boolean contains(Point p, double tolerance) {
        return this.equals(p, tolerance);
    }

    /**
     * Get the distance from this Point to another Geometry.
     * 
     * @param g The Geometry to calculate distance.
     * @return The distance from this Point to the given Geometry.
     */
    @Override
    public Double distanceTo(Geometry g) {
        double d = 0;

        // For anything other than a Point, the other geometry works out the distance itself; the
        // two Points are assumed to share a projection.
        if (g instanceof Point) {
            double x1 = getX();
            double y1 = getY();
            double x2 = ((Point) g).getX();
            double y2 = ((Point) g).getY();
            // Plain Euclidean distance in projection units, e.g. (0,0) to (3,4) gives 5.
            d = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow((y1 - y2), 2));
        } else {
            d = g.distanceTo(this);
        }

        return d;
    }

    /**
     * Get the distance from this Point to the given Coordinates.
     * 
     * @param x The x value of the Coordinates.
     * @param y The y value of the Coordinates.
     * @param p The projection of the coordinates.
     * @return The distance from this Point to the given Coordinates.
     */
    @Override
    public Double distanceTo(double x, double y, String p) {
        double d = 0;

        double x1 = getX();
        double y1 = getY();

        double x2 = x;
        double y2 = y;
        String p2 = p;

        // The given coordinates are moved into this point's projection before the distance is
        // taken; a null projection is taken as already matching.
        if (p2 != null && !p2.equals(getProjection())) {
            double newCoords[] = Coordinates.changeProjection(x2, y2, p2, getProjection());
            x2 = newCoords[0];
            y2 = newCoords[1];
        }

        d = Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow((y1 - y2), 2));

        return d;
    }

    /**
     * Test to see if this Point is equal to the given Geometry with a tolerance
     * of 0.
     * 
     * @param g The Geometry to check equality.
     * @return true if the given Geometry is equal to this Geometry, else false.
     */
    public boolean equals(Geometry g) {
        return this.equals(g, 0.0);
    }

    /**
     * Test to see if this Point is equal to the given Coordinates within a
     * tolerance.
     * 
     * @param x         The x value of the Coordinates.
     * @param y         The y value of the Coordinates.
     * @param p         The projection of the coordinates.
     * @param tolerance The tolerance to check equality.
     * @return true if the given Coordinates are equal to this Point within the
     *         tolerance, else false.
     */
    public boolean equals(double x, double y, String p, double tolerance) {
        // If the conversion returns null, the unconverted x and y are compared as they are.
        if (p != null && !getProjection().equals(p)) {
            double newCoords[] = Coordinates.changeProjection(x, y, p, getProjection());
            if (newCoords != null) {
                x = newCoords[0];
                y = newCoords[1];
            }
        }
        double minx = getX() - tolerance;
        double maxx = getX() + tolerance;
        double miny = getY() - tolerance;
        double maxy = getY() + tolerance;

        // The test uses a square box of half-width tolerance, not a circle, and both edges count
        // as inside.
        return (minx <= x && maxx >= x && miny <= y && maxy >= y);
    }

    /**
     * Test to see if this Point is equal to the given Geometry within a
     * tolerance.
     * 
     * @param g         The Geometry to check equality.
     * @param tolerance The tolerance to check equality.
     * @return true if the given Geometry is equal to this Geometry within the
     *         tolerance, else false.
     */
    public boolean equals(Geometry g, double tolerance) {
        if (g != null && g instanceof Point) {
            // This converts the other point in place, so after the call its projection matches
            // this one.
            if (!getProjection().equals(((Point) g).getProjection()))
                ((Point) g).changeProjection(getProjection());
            double minx = getX() - tolerance;
            double maxx = getX() + tolerance;
            double miny = getY() - tolerance;
            double maxy = getY() + tolerance;
            return (minx <= ((Point) g).getX() && maxx >= ((Point) g).getX() && miny <= ((Point) g).getY() && maxy >= ((Point) g)
                    .getY());
        } else
            return false;
    }

    /**
     * Test to see if this Point intersects with the given Coordinates.
     * 
     * @param x         The x value of the Geometry.
     * @param y         The y value of the Geometry.
     * @param p         The projection of the coordinates.
     * @param tolerance The tolerance to check intersection.
     * @return true if the given Geometry intersects with this Geometry, else
     *         false.
     */
    @Override
    public boolean intersects(double x, double y, String p, double tolerance) {
        return contains(x, y, p, tolerance);
    }

    /**
     * Test to see if this Point intersects with the given Geometry within a
     * tolerance.
     * 
     * @param g         The Geometry to check intersection.
     * @param tolerance The tolerance to check intersection.
     * @return true if the given Geometry intersects with this Geometry within
     *         the tolerance, else false.
     */
    @Override
    public boolean intersects(Geometry g, double tolerance) {
        // Non-point geometries do their own intersection test against this point.
        if (g instanceof Point && !(g instanceof Rectangle))
            return this.equals(g, tolerance);
        else
            return g.intersects(this, tolerance);
    }

    /**
     * Resize this Point.
     * 
     * @param scale  The scale to resize this Point.
     * @param center The center to resize this Point.
     */
    @Override
    public Point resize(double scale, Point center, Double rotation) {
        Double newRotation;
        if (rotation == null) {
            // A null rotation means a factor of 1; the factor scales only x, so a value of -1
            // mirrors the point horizontally around the centre.
            newRotation = 1.0;
        } else {
            newRotation = rotation;
        }

        double origX = _x.doubleValue();
        double origY = _y.doubleValue();
        double centerX = center.getX();
        double centerY = center.getY();

        // With centre (0,0), scale 2 and rotation 1, the point (1,3) becomes (2,6).
        double newX = centerX + (newRotation * scale * (origX - centerX));
        double newY = centerY + (scale * (origY - centerY));

        _coords.setValues(newX, newY);
        _x = _coords.getX();
        _y = _coords.getY();

        // The cached copies in other projections must follow the new position, and the bounds and
        // pixel caches must be cleared.
        updateCoordinatesList();

        this.clearBounds();

        return this;
    }

    /**
     * Move this Point using the given dx and dy values.
     * 
     * @param dx The x value to move this Point.
     * @param dy The y value to move this Point.
     */
    @Override
    public void move(double dx, double dy) {
        _coords.setValues(getX() + dx, getY() + dy);
        _x = _coords.getX();
        _y = _coords.getY();

        updateCoordinatesList();

        clearBounds();
    }

    /**
     * Rotate this Point using the given angle around the given center point.
     * 
     * @param angle  The angle to rotate this Point.
     * @param center The center to rotate this Point.
     */
    @Override
    public void rotate(double angle, Point center) {
        // convert the angle from degrees to radians and add the current angle
        // of this Point around the center
        double r = this.distanceTo(center);
        // Degrees to radians (pi/180), so 90 becomes about 1.5708.
        angle *= 0.017453292519943295;
        // Adding the point's current polar angle around the centre turns the rotation into a
        // relative one while keeping the radius r.
        angle += Math.atan2(this.getY() - center.getY(), getX() - center.getX());

        double newX = center.getX() + (Math.cos(angle) * r);
        double newY = center.getY() + (r * Math.sin(angle));

        _coords.setValues(newX, newY);
        _x = _coords.getX();
        _y = _coords.getY();

        updateCoordinatesList();

        clearBounds();
    }

    /**
     * Draw this Point to the given Canvas using the given Paint and placing the
     * drawing in the given Extent on the Map object.
     * 
     * @param canvas The Canvas to draw the Point.
     * @param map    The Map where the drawing will be placed.
     * @param e      The Extent to use for the drawing.
     * @param paint  The Paint style for the drawing.
     */
    @Override
    public void draw(Canvas canvas, Map map, Extent e, Paint paint) {
        // Both caches are cleared first, so this form always recomputes the pixel from the current
        // coordinates.
        this.clearComputedPixel();
        this.clearPixel();
        int pixel[] = this.getPixel();

        // With no canvas, the pixel is only computed and cached, and nothing is drawn.
        if (pixel == null || canvas == null) {
            _computing = true;
            pixel = this.getPixelArray(map, e);
            this.setPixel(pixel[0], pixel[1]);

            _computing = false;
        }

        // The pixel cache is cleared after drawing, so the next call computes it again.
        if (canvas != null && !_computing) {
            canvas.drawPoint(pixel[0], pixel[1], paint);

            this.clearPixel();
        }
    }

    /**
     * Draw this Point to the given Canvas using the given Paint and placing the
     * drawing in the given Extent on the Map object with a pixel offset.
     * 
     * @param canvas The Canvas to draw the Point.
     * @param map    The Map where the drawing will be placed.
     * @param e      The Extent to use for the drawing.
     * @param paint  The Paint style for the drawing.
     * @param dx     The x pixel offset value.
     * @param dy     The y pixel offset value.
     */
    @Override
    public void draw(Canvas canvas, Map map, Extent e, Paint paint, int dx, int dy, boolean clearRefreshPixels) {
        // When clearRefreshPixels is false, a pixel cached earlier is reused and the offset is not
        // added a second time.
        if (clearRefreshPixels) {
            this.clearComputedPixel();
            this.clearPixel();
        }
        int pixel[] = this.getPixel();

        if (pixel == null || canvas == null) {
            _computing = true;
            pixel = this.getPixelArray(map, e);
            // The offset moves only the stored draw pixel; the computed pixel cache stays without
            // the offset.
            pixel[0] += dx;
            pixel[1] += dy;
            this.setPixel(pixel[0], pixel[1]);

            _computing = false;
        }

        if (canvas != null && !_computing) {
            canvas.drawPoint(pixel[0], pixel[1], paint);

            this.clearPixel();
        }
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent e, Paint paint, Matrix matrix, boolean clearRefreshPixels) {
        if (clearRefreshPixels) {
            this.clearComputedPixel();
            this.clearPixel();
        }
        int pixel[] = this.getPixel();

        if (pixel == null || canvas == null) {
            _computing = true;
            pixel = this.getPixelArray(map, e);
            // Matrix.mapPoints works on floats, so the pixel is mapped and then rounded back to
            // whole pixels.
            float pp[] = { pixel[0], pixel[1] };
            float p[] = new float[2];
            matrix.mapPoints(p, pp);
            pixel[0] = Math.round(p[0]);
            pixel[1] = Math.round(p[1]);
            this.setPixel(pixel[0], pixel[1]);

            _computing = false;
        }

        if (canvas != null && !_computing) {
            canvas.drawPoint(pixel[0], pixel[1], paint);

            this.clearPixel();
        }
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent e, Paint paint, Marker m) {
        this.clearComputedPixel();
        this.clearPixel();
        int pixel[] = this.getPixel();

        if (pixel == null || canvas == null) {
            _computing = true;
            pixel = this.getPixelArray(map, e);
            this.setPixel(pixel[0], pixel[1]);

            _computing = false;
        }

        if (canvas != null && !_computing) {
            // The marker is placed at the point's pixel and draws itself in place of drawPoint.
            m.setPixel(pixel[0], pixel[1]);
            m.draw(canvas);

            this.clearPixel();
        }
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent e, Paint paint, Marker m, int dx, int dy,
            boolean clearRefreshPixels) {
        if (clearRefreshPixels) {
            this.clearComputedPixel();
            this.clearPixel();
        }
        int pixel[] = this.getPixel();

        if (pixel == null || canvas == null) {
            _computing = true;
            pixel = this.getPixelArray(map, e);
            pixel[0] += dx;
            pixel[1] += dy;
            this.setPixel(pixel[0], pixel[1]);

            _computing = false;
        }

        if (canvas != null && !_computing) {
            m.setPixel(pixel[0], pixel[1]);
            // Any offset is already in the pixel, so the marker is drawn with zero offset.
            m.draw(canvas, 0, 0);

            this.clearPixel();
        }
    }

    @Override
    public void draw(Canvas canvas, Map map, Extent e, Paint paint, Marker m, Matrix matrix, boolean clearRefreshPixels) {
        if (clearRefreshPixels) {
            this.clearComputedPixel();
            this.clearPixel();
        }
        int pixel[] = this.getPixel();

        if (pixel == null || canvas == null) {
            _computing = true;
            pixel = this.getPixelArray(map, e);
            float pp[] = { pixel[0], pixel[1] };
            float p[] = new float[2];
            matrix.mapPoints(p, pp);
            pixel[0] = Math.round(p[0]);
            pixel[1] = Math.round(p[1]);
            this.setPixel(pixel[0], pixel[1]);

            _computing = false;
        }

        if (canvas != null && !_computing) {
            m.setPixel(pixel[0], pixel[1]);
            m.draw(canvas, 0, 0);

            this.clearPixel();
        }
    }

    /**
     * Calculate the bounds of this Point.
     */
    @Override
    public void calculateBounds() {
        // A point's bounds are a zero-area extent at its own position.
        _bounds = new Extent(getX(), getY(), getX(), getY(), getProjection());
    }

    /**
     * Change the projection of this Point.
     * 
     * @param projection The projection to change to.
     */
    @Override
    public void changeProjection(String projection) {
        try {
            if (_projection != null) {
                Coordinates coordinates = null;
                // A position already cached for the target projection is reused and cloned, so the
                // cached entry is never changed.
                if (coordinatesList != null && coordinatesList.getSize() != 0
                        && coordinatesList.getValue(projection) != null) {
                    coordinates = ((Coordinates) coordinatesList.getValue(projection)).clone();
                }

                if (coordinates != null) {
                    _x = new Double(coordinates.getX());
                    _y = new Double(coordinates.getY());
                    _coords.setValues(coordinates.getX(), coordinates.getY(), coordinates.getProjection());
                } else {
                    // If the converter returns null, the old x and y are kept but relabelled with
                    // the new projection.
                    ArrayList r = CoordinateConverter.convertSrs(_projection, projection, _x, _y);
                    if (r != null) {
                        _x = (Double) r.get(0);
                        _y = (Double) r.get(1);
                    }
                    _coords.setValues(_x.doubleValue(), _y.doubleValue(), projection);
                    // The result is cached so that converting back and forth later does not call
                    // the converter again.
                    coordinatesList.addValue(projection, _coords.clone());
                }
                super.changeProjection(projection);
            }
        } catch (Exception ex) {
            // Any failure is only logged, so the point can be left partly updated and the caller
            // is not told.
            Log.e("[Point]", "Exception (changeProjection): " + ex.getMessage());
        }
    }

    /**
     * Clear the cached bounds for this Geometry.
     */
    @Override
    public void clearBounds() {
        // A new position makes both pixel caches stale, so they are cleared along with the bounds.
        clearPixel();
        clearComputedPixel();

        super.clearBounds();
    }

    /**
     * Clear the cached computed pixel.
     */
    protected void clearComputedPixel() {
        this.setComputedPixel(null, null);
    }

    /**
     * Clear the cached pixel.
     */
    protected void clearPixel() {
        this.setPixel(null, null);
    }

    /**
     * Destroy all objects of this Point and set to null.
     */
    @Override
    public void destroy() {
        super.destroy();

        _extent = null;

        _pixelX = null;
        _pixelY = null;
        _computedPixelX = null;
        _computedPixelY = null;

        _coords = null;

        if (coordinatesList != null) {
            coordinatesList.clear();
            coordinatesList = null;
        }
    }

    /**
     * Get the center point of this Point.
     * 
     * @return The center point of this Point.
     */
    @Override
    public Point getCentroid() {
        // Adding 0.0 unboxes the values, so the centroid is a separate Point that does not share
        // this point's Double objects.
        if (_projection != null)
            return new Point(_x + 0.0, _y + 0.0, _projection);
        else
            return new Point(_x + 0.0, _y + 0.0);
    }

    @Override
    public double[] getCentroidArray() {
        return new double[] { _x + 0.0, _y + 0.0 };
    }

    /**
     * Get the pixel for this Point.
     * 
     * @return The pixel in an array.
     */
    protected int[] getPixel() {
        // A fresh array is returned each time, so callers can change it without touching the
        // cache.
        return (hasPixel()) ? new int[] { _pixelX, _pixelY } : null;
    }

    /**
     * Get the pixel for this Point on the Map.
     * 
     * @param m The Map object for the graphic.
     * @param e The Extent for the graphic.
     * @return The current pixel for this Point on the Map.
     */
    protected int[] getPixelArray(Map m, Extent e) {
        // The map conversion runs only when no computed pixel is cached, which is why the draw
        // methods clear that cache first.
        if (!hasComputedPixel()) {
            int pixel[] = m.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), e);
            this.setComputedPixel(pixel[0], pixel[1]);
        }
        return new int[] { _computedPixelX, _computedPixelY };
    }

    /**
     * Get the x pixel for this Point.
     * 
     * @return The pixel x value.
     */
    public Integer getPixelX() {
        return _pixelX;
    }

    /**
     * Get the y pixel for this Point.
     * 
     * @return The pixel y value.
     */
    public Integer getPixelY() {
        return _pixelY;
    }

    /**
     * Get the list of vertices that make up this Point.
     * 
     * @return The list of vertices for this Point.
     */
    @Override
    public ArrayList <Point> getVertices(Boolean nodes) {
        // A point is its own only node, so the list holds this point itself either way.
        ArrayList <Point> a = new ArrayList<Point>();
        a.add(this);

        return a;
    }

    /**
     * Get the x value of this Point.
     * 
     * @return The x value of this Point.
     */
    public double getX() {
        return _coords.getX();
    }

    /**
     * Get the y value of this Point.
     * 
     * @return The y value of this Point.
     */
    public double getY() {
        return _coords.getY();
    }

    public double getZ() {
        // A point created without a z value is at z 0.
        return _z != null ? _z : 0;
    }

    /**
     * Check if this Point has a valid cached computed pixel value.
     * 
     * @return true if the cached computed pixel value is valid, else false.
     */
    protected boolean hasComputedPixel() {
        return (_computedPixelX != null && _computedPixelY != null);
    }

    /**
     * Check if this Point has a valid cached pixel value.
     * 
     * @return true if the cached pixel value is valid, else false.
     */
    protected boolean hasPixel() {
        return (_pixelX != null && _pixelY != null);
    }

    /**
     * Initialize this Point.
     */
    @Override
    protected void init() {
        // _coords and coordinatesList are created only when a projection is set; without one both
        // stay null.
        resizable = false;
        if (_projection != null && _x != null && _y != null) {
            _coords = new Coordinates(_x.doubleValue(), _y.doubleValue(), _projection);
            coordinatesList = new NameValueList();
            coordinatesList.clear();
            coordinatesList.addValue(_projection, _coords.clone());
        }
    }

    /**
     * Set the computed pixel for this Point.
     * 
     * @param computedPixelX The x value of the computed pixel.
     * @param computedPixelY The y value of the computed pixel.
     */
    protected void setComputedPixel(Integer computedPixelX, Integer computedPixelY) {
        _computedPixelX = computedPixelX;
        _computedPixelY = computedPixelY;
    }

    /**
     * Set the coordinates for this Point.
     * 
     * @param x          The x value of the coordinates.
     * @param y          The y value of the coordinates.
     * @param projection The projection of the coordinates.
     */
    public Point setCoordinates(double x, double y, String projection) {
        // The existing Coordinates object is updated in place when there is one, so the entry
        // cached under _projection is left alone.
        if (_coords != null) {
            _coords.setValues(x, y, projection);
        } else {
            _coords = new Coordinates(x, y, projection);
        }
        if (projection != null)
            _projection = projection;
        _x = new Double(x);
        _y = new Double(y);

        updateCoordinatesList();

        clearBounds();

        return this;
    }

    /**
     * Set the pixel for this Point.
     * 
     * @param pixelX The x value of the pixel.
     * @param pixelY The y value of the pixel.
     */
    protected void setPixel(Integer pixelX, Integer pixelY) {
        _pixelX = pixelX;
        _pixelY = pixelY;
    }

    /**
     * Get the string representation for this Point.
     * 
     * @return The string representation for this Point.
     */
    @Override
    public String toString() {
        return super.toString() + " [" + getX() + ", " + getY() + "]" + getProjection();
    }

    /**
     * Update the coordinates list without changing the projection
     */
    public void updateCoordinatesList() {
        // Each cached projection entry is recomputed from _coords, so the cache follows a move
        // without changing this point's projection.
        if (coordinatesList == null || coordinatesList.getSize() == 0) {
            return;
        }

        int size = coordinatesList.getSize();
        for (int i = 0; i < size; i++) {
            NameValue nameValue = coordinatesList.getElement(i);
            double newCoords[] = Coordinates.changeProjection(_coords.getX(), _coords.getY(), _coords.getProjection(),
                    nameValue.getName());
            ((Coordinates) nameValue.getValue()).setValues(newCoords[0], newCoords[1]);
        }
    }

    /**
     * Update the pixel array for this Point.
     * 
     * @param m The Map object for the graphic.
     * @param e The Extent for the graphic.
     */
    protected void updatePixelArray(Map m, Extent e) {
        // The pixel is recomputed only when none is cached or the extent differs from the one last
        // used.
        if (_pixelX == null || _pixelY == null || _extent == null || !_extent.equals(e)) {
            _extent = e;

            int pixel[] = m.getPixelFromCoordArray(_coords.getX(), _coords.getY(), _coords.getProjection(), e);
            _pixelX = pixel[0];
            _pixelY = pixel[1];
        }
    }
}
