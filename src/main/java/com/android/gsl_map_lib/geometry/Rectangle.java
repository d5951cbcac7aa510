/*
 * An axis-aligned rectangle geometry anchored at its bottom-left corner (_x, _y, inherited from
 * Point) with a width and height, which answers containment and tolerance-based intersection
 * queries and draws itself as four lines on an Android Canvas. The bottom-left corner reuses
 * Point's coordinates and pixel caches. This class keeps a parallel top-right corner with two
 * caches of its own: a computed pixel filled from the map, and a stored pixel that lets a draw
 * skip recomputing. Each draw overload fills the missing pixels, draws the four edges, then clears
 * the stored pixels. The Marker overloads forward to the plain ones.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class Rectangle extends Point {

	/**
	 * Size in the units of the rectangle's projection; the far corner is always (_x + _width, _y +
	 * _height). Both constructors set them before initRectangle runs.
	 */
	protected Double _width = null;
	protected Double _height = null;

	/**
	 * Top-right corner built by initRectangle; getPixelArrayTopRight projects it to screen pixels,
	 * so it must exist before any draw.
	 */
	protected Coordinates _coordsTopRight = null;
	
	/**
	 * Top-right pixel kept between draw calls; when either part is null, hasPixelTopRight is false
	 * and getPixelTopRight returns null, which makes draw recompute.
	 */
	protected Integer _pixelTopRightX = null;
	protected Integer _pixelTopRightY = null;

	/**
	 * Top-right pixel as returned by the map for the given bounds, cached so the map is queried
	 * only once until clearComputedPixelTopRight runs.
	 */
	protected Integer _computedPixelTopRightX = null;
	protected Integer _computedPixelTopRightY = null;

	protected Extent _extentTopRight = null;

	/**
	 * Width and height must be assigned before initRectangle, because it derives the top-right
	 * corner from them.
	 */
	public Rectangle(double x, double y, double width, double height) {
		super(x, y);
		this._width = width;
		this._height = height;
		initRectangle();
	}

	/**
	 * Builds both corner Coordinates, but only once the projection and corner are known; without a
	 * size it leaves _coordsTopRight null. Example: x=2, y=3, width=4, height=1 gives a top-right
	 * corner of (6, 4).
	 */
	protected void initRectangle() {
		// Initialise some few elements
		if (_projection != null && _x != null && _y != null) {
	
			_coords = new Coordinates(_x, _y, _projection);
			
			// Exit if the width and height are still undefined
			if (_width == null || _height == null)
				return;
			
			double topRightX = _x + _width;
			double topRighty = _y + _height;
			
			_coordsTopRight = new Coordinates(topRightX, topRighty, _projection);
		
		}
	}

	public Rectangle(double x, double y, double width, double height,
			String projection) {
		super(x, y, projection);
		this._width = width;
		this._height = height;
		initRectangle();
	}

	/**
	 * True only when every vertex of the geometry lies in the closed box, edges included; the loop
	 * stops at the first vertex outside, no reprojection is done, and a geometry with no vertices
	 * yields true.
	 */
	@Override
	public boolean contains(Geometry geometry) {
		boolean result = true;

		double maxX = this._x + this._width;
		double maxY = this._y + this._height;

		ArrayList<Point> vertices = geometry.getVertices(false);
		int count = vertices.size();

		for (int i = 0; result && (i < count); i++) {
			Point pt = vertices.get(i);
			result = (this._x <= pt.getX() && pt.getX() <= maxX)
					&& (this._y <= pt.getY() && pt.getY() <= maxY);
		}

		return result;
	}

	@Override
	public boolean contains(double x, double y, String projection) {
		boolean result = true;

		double maxX = this._x + this._width;
		double maxY = this._y + this._height;

		// The query point is reprojected only when both projections are known and differ;
		// otherwise it is used as given.
		if(projection != null && this.getProjection() != null && !projection.equals(this.getProjection())){
			double[] coordTransform = Coordinates.changeProjection(x, y, projection, this.getProjection());
			x = coordTransform[0];
			y = coordTransform[1];
		}
		
		// Closed intervals, so a point on an edge counts: with _x=0 and _width=10, x=10 is inside.
		result = (this._x <= x && x <= maxX)
				&& (this._y <= y && y <= maxY);

		return result;

	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapBounds, Paint paint) {

		// If the pixel values have not been already computed, compute it, once
		// and for all.
		int[] pixelCoords1 = getPixelBottomLeft();
		int[] pixelCoords2 = getPixelTopRight();

		// A null canvas also forces this branch, so calling with no canvas just computes and
		// stores the pixels without drawing.
		if (pixelCoords1 == null || pixelCoords2 == null || canvas == null) {
			_computing = true;

			// The bottom-left pixel comes from Point's pixel cache; the top-right one from
			// getPixelArrayTopRight.
			pixelCoords1 = getPixelArrayBottomLeft(map, mapBounds);
			setPixelBottomLeft(pixelCoords1[0], pixelCoords1[1]);

			pixelCoords2 = getPixelArrayTopRight(map, mapBounds);
			setPixelTopRight(pixelCoords2[0], pixelCoords2[1]);

			_computing = false;
		}

		if (canvas != null && !_computing) {
			// Bottom and top edges at the two pixel rows, then left and right edges at the two
			// pixel columns.
			canvas.drawLine(pixelCoords1[0], pixelCoords1[1], pixelCoords2[0],
					pixelCoords1[1], paint);
			canvas.drawLine(pixelCoords1[0], pixelCoords2[1], pixelCoords2[0],
					pixelCoords2[1], paint);
			canvas.drawLine(pixelCoords1[0], pixelCoords1[1], pixelCoords1[0],
					pixelCoords2[1], paint);
			canvas.drawLine(pixelCoords2[0], pixelCoords1[1], pixelCoords2[0],
					pixelCoords2[1], paint);

			// Clearing the stored pixels after drawing means the next call takes the compute
			// branch again.
			clearPixelBottomLeft();
			clearPixelTopRight();
		}
		
		// This overload also drops the computed pixels on every call, so the next draw asks the
		// map again.
		clearComputedPixelBottomLeft();
		clearComputedPixelTopRight();
	}

	/**
	 * The point becomes a square of half-side tolerance, and the combined test holds only when
	 * that square covers a corner, because it needs one horizontal edge line and one vertical edge
	 * line inside the square. Example: rectangle (0,0)-(10,5), point (10.5, 5.2), tolerance 1
	 * gives x range [9.5, 11.5] holding 10 and y range [4.2, 6.2] holding 5, so true; point (5,
	 * 2.5) with tolerance 1 covers neither x=0 nor x=10, so false.
	 */
	@Override
	public boolean intersects(double x, double y, String projection, double tolerance) {
		boolean result = true;
		
		double localX = x;
		double localY = y;
		
		// Reprojection happens when a projection is given and differs from this one.
		if(projection != null && !projection.equals(this.getProjection())){
			double[] coordTransform = Coordinates.changeProjection(x, y, projection, this.getProjection());
			localX = coordTransform[0];
			localY = coordTransform[1];
		}
		
		double minXTolerance = localX - tolerance;
		double maxXTolerance = localX + tolerance;
		double minYTolerance = localY - tolerance;
		double maxYTolerance = localY + tolerance;
		
		// test is the intersection point lies outside of the rectangle area
		// if the point lies inside the rectangle area, the test will fail on all the conditions
		result = (this.getMinX() <= maxXTolerance) && (minXTolerance <= this.getMaxX());
		result = result && ( ( (maxYTolerance >= this.getMinY() && minYTolerance <= this.getMinY()) || 
							   (maxYTolerance >= this.getMaxY() && minYTolerance <= this.getMaxY())) && 
							 (this.getMinY() <= maxYTolerance) && (minYTolerance <= this.getMaxY()) &&
							 ( (maxXTolerance >= this.getMinX() && minXTolerance <= this.getMinX()) ||
							   (maxXTolerance >= this.getMaxX() && minXTolerance <= this.getMaxX())));
		
		return result;
	}

	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		boolean result = false;

		// A point is tested against the rectangle with the same tolerance square as the coordinate
		// overload, without reprojection. Another rectangle is not taken as its corner point.
		if (geometry instanceof Point && !(geometry instanceof Rectangle)) {
			Point pt = (Point) geometry;
			
			double minXTolerance = pt.getX() - tolerance;
			double maxXTolerance = pt.getX() + tolerance;
			double minYTolerance = pt.getY() - tolerance;
			double maxYTolerance = pt.getY() + tolerance;
			
			// test is the intersection point lies outside of the rectangle area
			// if the point lies inside the rectangle area, the test will fail on all the conditions
			result = (this.getMinX() <= maxXTolerance) && (minXTolerance <= this.getMaxX());
			result = result && ( ( (maxYTolerance >= this.getMinY() && minYTolerance <= this.getMinY()) || 
								   (maxYTolerance >= this.getMaxY() && minYTolerance <= this.getMaxY())) && 
								 (this.getMinY() <= maxYTolerance) && (minYTolerance <= this.getMaxY()) &&
								 ( (maxXTolerance >= this.getMinX() && minXTolerance <= this.getMinX()) ||
								   (maxXTolerance >= this.getMaxX() && minXTolerance <= this.getMaxX())));
		}
		else if (geometry instanceof LineString || geometry instanceof LinearRing || geometry instanceof Rectangle) {
			// Lines, rings and rectangles are tested against a closed ring of the four corners,
			// listed counter-clockwise from bottom-left, and the test is delegated to the other
			// geometry.
			ArrayList<Geometry> vertices = new ArrayList<Geometry>();
			vertices.add(new Point(this._x, this._y, this._projection));
			vertices.add(new Point(this.getMaxX(), this._y, this._projection));
			vertices.add(new Point(this.getMaxX(), this.getMaxY(), this._projection));
			vertices.add(new Point(this._x, this.getMaxY(), this._projection));
			
			// The ring is handed to the other geometry's own tolerance test, so the result depends
			// on that class.
			result = geometry.intersects(new LinearRing(vertices), tolerance);
		} else {
			// Any other geometry is treated as a Collection: each component is tested with the
			// one-argument intersects against this rectangle, without the tolerance, and the loop
			// stops at the first hit; an empty collection gives false.
			Collection collection = (Collection) geometry;
			int count = collection._components.size();
			boolean resultLocal = false;

			for (int i = 0; i < count; i++) {
				Geometry geometryLocal = collection._components.get(i);
				resultLocal = geometryLocal.intersects(this);

				if(resultLocal){
					break;
				}
			}
			result = resultLocal;
		}
		
		return result;
	}

	@Override
	public Rectangle clone() {
		// Copies corner and size; a null projection becomes "EPSG:4326" in the copy.
		return new Rectangle((this._x != null ? new Double(this._x) : null)
				.doubleValue(), (this._y != null ? new Double(this._y) : null)
				.doubleValue(), (this._width != null ? new Double(this._width)
				: null).doubleValue(),
				(this._height != null ? new Double(this._height) : null)
						.doubleValue(),
				this._projection != null ? new String(this._projection)
						: "EPSG:4326");
	}

	/**
	 * Bottom-left pixel caches live in Point, so these bottom-left helpers only forward to Point's
	 * pixel methods.
	 */
	protected void clearComputedPixelBottomLeft() {
		this.clearComputedPixel();
	}

	protected void clearComputedPixelTopRight() {
		this._computedPixelTopRightX = null;
		this._computedPixelTopRightY = null;
	}

	protected void clearPixelBottomLeft() {
		this.clearPixel();
	}

	protected void clearPixelTopRight() {
		this._pixelTopRightX = null;
		this._pixelTopRightY = null;
	}

	@Override
	public double getArea() {
		// In projection units: a 4 by 1 rectangle has area 4.
		return this._width * this._height;
	}

	protected Integer getBottomLeftPixelX() {
		return getPixelX();
	}

	protected Integer getBottomLeftPixelY() {
		return getPixelY();
	}

	

	@Override
	public double getLength() {
		// Perimeter: a 4 by 1 rectangle gives 2*4 + 2*1 = 10.
		return (this._width * 2) + (this._height * 2);
	}

	/**
	 * Max bounds are derived on each call from corner plus size, never stored.
	 */
	public double getMaxX() {
		return this._x + this._width;
	}

	public double getMaxY() {
		return this._y + this._height;
	}

	public double getMinX() {
		return this._x;
	}

	public double getMinY() {
		return this._y;
	}

	protected int[] getPixelArrayBottomLeft(Map map, Extent mapBounds) {
		return getPixelArray(map, mapBounds);
	}

	protected int[] getPixelArrayTopRight(Map map, Extent mapBounds) {
		// The map is queried only when the computed cache is empty; a new array is returned each
		// time, so callers can shift it by offsets without changing the cache.
		if (!hasComputedPixelTopRight()) {
			int[] pixelCoords = map.getPixelFromCoordArray(
					this._coordsTopRight.getX(), this._coordsTopRight.getY(),
					this._coordsTopRight.getProjection(), mapBounds);
			setComputedPixelTopRight(pixelCoords[0], pixelCoords[1]);
		}
		return new int[] { this._computedPixelTopRightX,
				this._computedPixelTopRightY };
	}
	
	protected int[] getPixelBottomLeft() {
		// Null signals draw that the stored pixel is missing.
		if (this.hasPixel()) {
			return new int[] { this._pixelX, this._pixelY };
		} else {
			return null;
		}
	}

	protected int[] getPixelTopRight() {
		if (this.hasPixelTopRight()) {
			return new int[] { this._pixelTopRightX, this._pixelTopRightY };
		} else {
			return null;
		}
	}

	protected Integer getTopRightPixelX() {
		return this._pixelTopRightX;
	}

	protected Integer getTopRightPixelY() {
		return this._pixelTopRightY;
	}

	protected boolean hasComputedPixelTopRight() {
		return this._computedPixelTopRightX != null
				&& this._computedPixelTopRightY != null;
	}

	protected boolean hasPixelTopRight() {
		return this._pixelTopRightX != null && this._pixelTopRightY != null;
	}

	@Override
	protected void init() {
		this.resizable = true; // As default, it is resizable. However, it
								// depends on the subclass.
	}

	protected void setComputedPixelTopRight(int x, int y) {
		this._computedPixelTopRightX = x;
		this._computedPixelTopRightY = y;
	}

	protected void setPixelBottomLeft(int x, int y) {
		this.setPixel(x, y);
	}

	protected void setPixelTopRight(int x, int y) {
		this._pixelTopRightX = x;
		this._pixelTopRightY = y;
	}

	@Override
	public String toString() {
		// Appends the min and max corners and then the projection, e.g. " [2.0, 3.0, 6.0,
		// 4.0]EPSG:4326".
		return super.toString() + " [" + this.getX() + ", " + this.getY()
				+ ", " + (this.getX() + this._width) + ", "
				+ (this.getY() + this._height) + "]" + this.getProjection();
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapBounds, Paint paint, int offsetLeft, int offsetTop, boolean resetPixels) {
		// The stored pixels are read before resetPixels clears the caches, so the branch below is
		// chosen on the values held at entry.
		int[] pixelCoords1 = getPixelBottomLeft();
		int[] pixelCoords2 = getPixelTopRight();

		// If the pixel values have not been already computed, compute it, once
		// and for all.
		if(resetPixels)
		{
			clearComputedPixelBottomLeft();
			clearComputedPixelTopRight();
			clearPixelBottomLeft();
			clearPixelTopRight();
		}
		
		if (pixelCoords1 == null || pixelCoords2 == null || canvas == null) {
			_computing = true;

			pixelCoords1 = getPixelArrayBottomLeft(map, mapBounds);
			// Offsets shift the projected pixels before they are stored: bottom-left (100, 200)
			// with offsetLeft 10 and offsetTop -5 becomes (110, 195).
			pixelCoords1[0] += offsetLeft;
			pixelCoords1[1] += offsetTop;
			setPixelBottomLeft(pixelCoords1[0], pixelCoords1[1]);

			pixelCoords2 = getPixelArrayTopRight(map, mapBounds);
			pixelCoords2[0] += offsetLeft;
			pixelCoords2[1] += offsetTop;
			setPixelTopRight(pixelCoords2[0], pixelCoords2[1]);

			_computing = false;
		}

		// Unlike the four-argument draw, this overload leaves the computed pixels cached
		// afterwards; only resetPixels drops them.
		if (canvas != null && !_computing) {
			canvas.drawLine(pixelCoords1[0], pixelCoords1[1], pixelCoords2[0],
					pixelCoords1[1], paint);
			canvas.drawLine(pixelCoords1[0], pixelCoords2[1], pixelCoords2[0],
					pixelCoords2[1], paint);
			canvas.drawLine(pixelCoords1[0], pixelCoords1[1], pixelCoords1[0],
					pixelCoords2[1], paint);
			canvas.drawLine(pixelCoords2[0], pixelCoords1[1], pixelCoords2[0],
					pixelCoords2[1], paint);

			clearPixelBottomLeft();
			clearPixelTopRight();
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapBounds, Paint paint,
            Matrix matrix, boolean resetPixels) {

		int[] pixelCoords1 = getPixelBottomLeft();
		int[] pixelCoords2 = getPixelTopRight();
			
		if(resetPixels)
		{
			clearComputedPixelBottomLeft();
			clearComputedPixelTopRight();
			clearPixelBottomLeft();
			clearPixelTopRight();
		}

		// If the pixel values have not been already computed, compute it, once
		// and for all.
		if (pixelCoords1 == null || pixelCoords2 == null || canvas == null) {
			_computing = true;

			pixelCoords1 = getPixelArrayBottomLeft(map, mapBounds);
			pixelCoords2 = getPixelArrayTopRight(map, mapBounds);
			
			// Both corners are packed as x1, y1, x2, y2 so one Matrix.mapPoints call transforms
			// the pair.
			float[] source = new float[4];
			source[0] = pixelCoords1[0];
			source[1] = pixelCoords1[1];
			source[2] = pixelCoords2[0];
			source[3] = pixelCoords2[1];


			float[] mappedPoints = new float[4];
			matrix.mapPoints(mappedPoints, source);

			// Math.round picks the nearest pixel, e.g. 10.5 becomes 11. Only the two corners are
			// mapped, so the drawn edges stay horizontal and vertical between the mapped corners.
			pixelCoords1[0] = Math.round(mappedPoints[0]);
			pixelCoords1[1] = Math.round(mappedPoints[1]);
			setPixelBottomLeft(pixelCoords1[0], pixelCoords1[1]);

			pixelCoords2[0] = Math.round(mappedPoints[2]);
			pixelCoords2[1] = Math.round(mappedPoints[3]);
			setPixelTopRight(pixelCoords2[0], pixelCoords2[1]);

			_computing = false;
		}

		if (canvas != null && !_computing) {
			canvas.drawLine(pixelCoords1[0], pixelCoords1[1], pixelCoords2[0],
					pixelCoords1[1], paint);
			canvas.drawLine(pixelCoords1[0], pixelCoords2[1], pixelCoords2[0],
					pixelCoords2[1], paint);
			canvas.drawLine(pixelCoords1[0], pixelCoords1[1], pixelCoords1[0],
					pixelCoords2[1], paint);
			canvas.drawLine(pixelCoords2[0], pixelCoords1[1], pixelCoords2[0],
					pixelCoords2[1], paint);

			clearPixelBottomLeft();
			clearPixelTopRight();
		}	
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapBounds, Paint paint,
			Marker markerPrimitive) {
		// The marker is not used for a rectangle; drawing forwards to the plain overload.
		this.draw(canvas, map, mapBounds, paint);
		
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapBounds, Paint paint,
			Marker markerPrimitive, int offsetLeft, int offsetTop,
			boolean resetPixels) {
		this.draw(canvas, map, mapBounds, paint, offsetLeft, offsetTop, resetPixels);
		
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent mapBounds, Paint paint,
			Marker markerPrimitive, Matrix matrix, boolean resetPixels) {
		this.draw(canvas, map, mapBounds, paint, matrix, resetPixels);
		
	}

	@Override
	public void calculateBounds() {
		// Bounds run from the bottom-left corner to (_x + _width, _y + _height) in the rectangle's
		// projection.
		this._bounds = new Extent(this._x, this._y, this._x + this._width,
				this._y + this._height, this._projection);
	}

}
