/*
 * Models a polygon as an ordered list of rings: the first ring is the outer boundary and every
 * later ring is treated as a hole. Containment, area, bounds and diagonals are computed from these
 * rings, and the hole rings subtract from or override the outer ring's answer. The drawing methods
 * project each ring vertex to pixels and join the vertices into a single Android Path. That Path
 * is filled with the even-odd rule so that hole rings appear empty.
 */
package com.android.gsl_map_lib.geometry;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.graphicobject.Marker;

import java.util.ArrayList;

public class Polygon extends Collection {

	/**
	 * Every constructor finishes with init() so that each new polygon is marked resizable.
	 */
	public Polygon() {
		super();
		init();
	}
	
	public Polygon(String projection) {
		super(projection);
		init();
	}
	
	public Polygon(final ArrayList<Geometry> components) {
		super(components);
		init();
	}
	
	public Polygon(final ArrayList<Geometry> components, final String projection) {
		super(components, projection);
		init();
	}
	
	public Polygon(final ArrayList<Geometry> components, final ArrayList<String> componentTypes) {
		super(components, componentTypes);
		init();
	}
	
	public Polygon(final ArrayList<Geometry> components,final  ArrayList<String> componentTypes, final String projection) {
		super(components, componentTypes, projection);
		init();
	}
	
	//********* PUBLIC METHODS ***********************************************************************
	
	@Override
	public boolean contains(final Geometry geometry) {
		return contains(geometry, 0);
	}
	
	@Override
	public boolean contains(final Geometry geometry, final double tolerance) {
		final int size = _components.size();
		boolean result = true;
		result = ((LinearRing) _components.get(0)).containsEdge(geometry, tolerance);
		int index = 1;
		while (result && (index < size)) {
			result = !((LinearRing) _components.get(index)).containsEdge(geometry, 0, false);
			index++;
		}
		return result;
	}
	
	@Override
	public void calculateBounds() {
		_bounds = null;
		if (_components.size() > 0){
			setBounds(_components.get(0).getBounds());
		}
	}
	
	@Override
	public Polygon clone() {
		return new Polygon(cloneComponents(this._components), cloneComponentTypes(this._componentTypes), (this._projection != null)?new String(this._projection):"EPSG:4326");
	}
	
	@Override
	public void draw(final Canvas canvas, final Map map, final Extent extent, final Paint paint) {
		// The typed null local picks the Marker overload of draw. The marker itself is ignored by
		// the drawing code below.
		final Marker marker = null;
		draw(canvas, map, extent, paint, marker, 0, 0);
	}
	
	@Override
	public void draw(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final int offsetX, final int offsetY, final boolean resetPixels) {
		final Marker marker = null;
		draw(canvas, map, extent, paint, marker, offsetX, offsetY, resetPixels);
	}
	
	@Override
	public void draw(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final Matrix matrix, final boolean resetPixels) {
		final Marker marker = null;
		draw(canvas, map, extent, paint, marker, matrix, resetPixels);
	}
	
	@Override
	public void draw(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final Marker marker) {
		draw(canvas, map, extent, paint, marker, 0, 0);
	}
	
	@Override
	public void draw(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final Marker marker, final int offsetX, final int offsetY, final boolean resetPixels) {
		_drawPath(canvas, map, extent, paint, offsetX, offsetY, resetPixels);
	}
	
	@Override
	public void draw(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final Marker marker, final Matrix matrix, final boolean resetPixels) {
		_drawPath(canvas, map, extent, paint, matrix, resetPixels);
	}
	
	@Override
	public double getArea() {
		double result = 0.0;
		
		if ((_components != null) && (_components.size() > 0)) {
			result += Math.abs(_components.get(0).getArea());
			final int size = _components.size();
			for (int index = 1; index < size; ++index) {
				result -= Math.abs(_components.get(index).getArea());
			}
		}
		
		return result;
	}
	
	@Override
	public boolean intersects(final Geometry geometry) {
		boolean result = false;
		
		if ((geometry instanceof Point) == true) {
			result = containsPoint((Point) geometry);
			
		} else if ((geometry instanceof LineString) == true || (geometry instanceof LinearRing) == true) {
			final int size = _components.size();
			for (int index = 0; !result && (index < size); ++index) {
				result = geometry.intersects(_components.get(index));
			}
			
			if (!result) {
				final Collection c = (Collection) geometry;
				final int numComponents = c.getComponents().size();
				for (int index = 0; !result && (index < numComponents); ++index) {
					result = containsPoint((Point) c.getComponent(index));
				}
			}
		} else {
			final Collection c = (Collection) geometry;
			final int size = c.getComponents().size();
			for (int index = 0; !result && (index < size); ++index) {
				result = intersects(c.getComponent(index));
			}
		}
		
		// A polygon lying wholly inside the other one crosses none of its rings. Testing this
		// polygon's outer vertices against the other polygon covers that case.
		if (!result && (geometry instanceof Polygon) == true) {
			final LinearRing lr = (LinearRing) this.getComponent(0);
			final int numComponents = lr.getNumComponents();
			for (int index = 0; !result && (index < numComponents); ++index) {
				result = ((Polygon) geometry).containsPoint((Point) lr.getComponent(index));
			}
		}
		
		return result;
	}
	
	//********* INTERNAL METHODS *********************************************************************
	
	@Override
	protected void init() {
		resizable = true;
	}
	
	/**
	 * With a null canvas, this only computes and caches each vertex's pixel and builds no Path.
	 * With a canvas, it reuses a cached pixel when one exists, then clears the cache after using
	 * it. The _computing flag is raised for the whole vertex loop.
	 */
	protected void _drawPath(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final int offsetX, final int offsetY, final boolean resetPixels) {
		int size;
		final Path path = (canvas != null) ? new Path() : null;
		_computing = true;
		size = this._components.size();
		for (int i = 0; i < size; ++i) {
			LinearRing lr = (LinearRing) this._components.get(i);
			final int numComponents = lr._components.size();
			for (int j = 0; j < numComponents; ++j) {
				Point c = (Point) lr._components.get(j);
				// resetPixels forces each vertex to be projected again from map and extent instead
				// of reusing a stale pixel.
				if (resetPixels) {
					c.clearComputedPixel();
					c.clearPixel();
				}
				int[] point = c.getPixel();
				if ((point == null) || (canvas == null)) {
					point = c.getPixelArray(map, extent);
					c.setPixel(point[0], point[1]);
				}
				if (path != null) {
					// Each ring's first vertex starts a new contour, so the outer ring and its
					// holes stay separate contours within one Path.
					if (j == 0) {
						path.moveTo(point[0] + offsetX, point[1] + offsetY);
					} else {
						path.lineTo(point[0] + offsetX, point[1] + offsetY);
					}
				}
				if (canvas != null) {
					c.clearPixel();
				}
			}
			if (path != null) {
				// Each ring's contour is closed on its own before the next ring begins.
				path.close();
			}
		}
		_computing = false;
		if (canvas != null) {
			// TODO: Check if this way is fine
			path.setFillType(Path.FillType.EVEN_ODD);
			canvas.drawPath(path, paint);
		}
	}
	
	/**
	 * Same projection as the offset variant, but the vertices are added untranslated and the
	 * finished Path is mapped through the matrix. Here close() runs once, after all rings.
	 */
	protected void _drawPath(final Canvas canvas, final Map map, final Extent extent, final Paint paint, final Matrix matrix, final boolean resetPixels) {
		int size;
		final Path path = (canvas != null) ? new Path() : null;
		_computing = true;
		size = this._components.size();
		for (int i = 0; i < size; ++i) {
			LinearRing lr = (LinearRing) this._components.get(i);
			final int numComponents = lr._components.size();
			for (int j = 0; j < numComponents; ++j) {
				Point c = (Point) lr._components.get(j);
				if (resetPixels) {
					c.clearComputedPixel();
					c.clearPixel();
				}
				int[] point = c.getPixel();
				if ((point == null) || (canvas == null)) {
					point = c.getPixelArray(map, extent);
					c.setPixel(point[0], point[1]);
				}
				if (path != null) {
					if (j == 0) {
						path.moveTo(point[0], point[1]);
					} else {
						path.lineTo(point[0], point[1]);
					}
				}
				if (canvas != null) {
					c.clearPixel();
				}
			}
		}
		if (path != null) {
			path.close();
		}
		_computing = false;
		if (canvas != null) {
			// TODO: Check if this way is fine
			path.transform(matrix);
			path.setFillType(Path.FillType.EVEN_ODD);
			canvas.drawPath(path, paint);
		}
	}
	
	@Override
	public Double distanceTo(double x, double y, String projection) {
		/* If the point intersects with the polygon, returns zero */
		if( !intersects( x, y, projection ) ){
			return super.distanceTo( x, y, projection );
		}
		return (0.0);
	}
	
	@Override
	public Double distanceTo(Geometry geometry) {
		/* If the polygon - polygon intersection then return (0) */
		if( !intersects( geometry ) ){
			return super.distanceTo( geometry );
		}
		return (0.0);
	}
	
	@Override
	public ArrayList<Point> getMaxDiagonal(){
		return ( (LinearRing) (_components.get(0) ) ).getMaxDiagonal();
	}
	
	@Override
	public ArrayList<Point> getMinDiagonal(){
		return ( (LinearRing) (_components.get(0) ) ).getMinDiagonal();
	}
	
	@Override
	public boolean intersects(double x, double y, String projection) {
		return(containsPoint(x, y, projection));
	}
	
	
	@Override
	public boolean contains(double x, double y, String projection, double tolerance) {
		return ( containsPoint(x, y, projection, tolerance) );
	}

	/**
	 * The outer ring returning 0 means outside. A result of 2 from the outer ring returns true
	 * without checking the holes. For each hole, 2 means contained and 1 means excluded, and
	 * either ends the scan. A 0 moves on to the next hole. Example: outer gives 1 and the first
	 * hole gives 1, so the result is false.
	 */
	public boolean containsPoint(final double px, final double py, final String point_sref, final double tolerance) {
		final int size = _components.size();
		boolean result = false;
		if (size > 0) {
			int p_result = ( (LinearRing) _components.get(0) ).containsPointEdge(px, py, point_sref, tolerance);
			result = (p_result != 0);
			if (result && (p_result != 2) && (size > 1)) {
				int index = 1;
				do {
					p_result = ( (LinearRing) _components.get(index) ).containsPointEdge(px, py, point_sref, tolerance);
					if (p_result == 2) {
						result = true;
						break;
					} else if (p_result == 1) {
						result = false;
						break;
					}
				} while (++index < size);
			}
		}
		return result;
	}
	
	/**
	 * Same ring-by-ring rules as the coordinate variant with tolerance, applied to a Point object.
	 */
	public boolean containsPoint(final Point point, final double tolerance) {
		final int size = _components.size();
		boolean result = false;
		if (size > 0) {
			int p_result = ( (LinearRing) _components.get(0) ).containsPointEdge(point, tolerance);
			result = (p_result != 0);
			if (result && (p_result != 2) && (size > 1)) {
				int index = 1;
				do {
					p_result = ( (LinearRing) _components.get(index) ).containsPointEdge(point, tolerance);
					if (p_result == 2) {
						result = true;
						break;
					} else if (p_result == 1) {
						result = false;
						break;
					}
				} while (++index < size);
			}
		}
		return result;
	}
	
	@Override
	public boolean contains(double x, double y, String projection){
		return ( containsPoint(x, y, projection) );
	}
	
	/**
	 * Unlike the tolerance variants, this checks the holes even when the outer ring returns 2. The
	 * first hole answering 1 or 2 decides the result.
	 */
	public boolean containsPoint(final double px, final double py, final String point_sref) {
		final int size = _components.size();
		boolean result = false;
		if (size > 0) {
			int p_result = ( (LinearRing) _components.get(0) ).containsPointEdge(px, py, point_sref);
			result = (p_result != 0);
			if (result && (size > 1)) {
				int index = 1;
				do {
					p_result = ( (LinearRing) _components.get(index) ).containsPointEdge(px, py, point_sref);
					if (p_result == 2) {
						result = true;
						break;
					} else if (p_result == 1) {
						result = false;
						break;
					}
				} while (++index < size);
			}
		}
		return result;
	}
	
	/**
	 * Same rules as the coordinate variant without tolerance. The holes are scanned whenever the
	 * outer ring returns anything other than 0.
	 */
	public boolean containsPoint(final Point point) {
		final int size = _components.size();
		boolean result = false;
		if (size > 0) {
			int p_result = ( (LinearRing) _components.get(0) ).containsPointEdge(point);
			result = (p_result != 0);
			if (result && (size > 1)) {
				int index = 1;
				do {
					p_result = ( (LinearRing) _components.get(index) ).containsPointEdge(point);
					if (p_result == 2) {
						result = true;
						break;
					} else if (p_result == 1) {
						result = false;
						break;
					}
				} while (++index < size);
			}
		}
		return result;
	}
	
}
