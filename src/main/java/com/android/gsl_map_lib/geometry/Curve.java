/*
 * Represents a polyline of Point components that can be hit-tested, measured, projected onto and
 * drawn on an Android Canvas. Hit tests first reject a point outside the bounding box grown by a
 * margin, then compare the point's distance to the curve against that margin, reprojecting the
 * query into the curve's projection when the two differ. Drawing runs either segment by segment
 * (chosen vertices plus a line between each neighbouring pair) or as one Path. Both ways cache
 * each point's pixel with setPixel and clear it after painting, so a call with a null canvas only
 * computes and stores pixels for a later call. A lazily built list of x-sorted segments is kept
 * until clearBounds or destroy empties it.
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
import java.util.Collections;
import java.util.Comparator;

public class Curve extends MultiPoint {

	/**
	 * Cache filled by getSortedSegments; clearBounds empties it so the next call rebuilds it, and
	 * destroy drops it.
	 */
	ArrayList<ArrayList<Point>> _sortedSegments;

	public Curve() {
		super();
		init();
	}
	
	/**
	 * Run by every constructor after the superclass constructor and after any _drawSegments
	 * assignment, so each Curve is marked resizable and a line type.
	 */
	@Override
	protected void init()
	{
		this.resizable = true;
		this._lineType = true;
	}
	
	public Curve(boolean drawSegments) {
		super();
		this._drawSegments = drawSegments;
		init();
	}
	
	public Curve(String proj) {
		super(proj);
		init();
	}

	public Curve(String proj, boolean drawSegments) {
		super(proj);
		this._drawSegments = drawSegments;
		init();
	}
	
	public Curve(ArrayList<Geometry> components) {
		super(components);
		init();
	}

	public Curve(ArrayList<Geometry> components, boolean drawSegments) {
		super(components);
		this._drawSegments = drawSegments;
		init();
	}
	
	public Curve(ArrayList<Geometry> components, String proj) {
		super(components, proj);
		init();
	}

	public Curve(ArrayList<Geometry> components, String proj, boolean drawSegments) {
		super(components, proj);
		this._drawSegments = drawSegments;
		init();
	}

	public Curve(ArrayList<Geometry> components, String proj, boolean drawSegments, Geometry.GeometrySegmentStyle drawSegmentStyle) {
		super(components, proj);
		this._drawSegments = drawSegments;
		this._drawSegmentStyle = drawSegmentStyle;
		init();
	}

	/**
	 * Components are copied through cloneComponents, so moving a clone's points leaves this curve
	 * alone; a null projection becomes "EPSG:4326" in the copy.
	 */
	@Override
	public Curve clone()
	{
		return new Curve(cloneComponents(this._components), this._projection != null ? new String(this._projection) : "EPSG:4326", this._drawSegments, this._drawSegmentStyle);
	}
	
	/**
	 * Only geometries whose simple class name is exactly "Point" are tested; anything else yields
	 * false. A point in another projection is cloned before conversion, so the caller's point
	 * keeps its coordinates.
	 */
	@Override
	public boolean contains(Geometry geometry) {
		if (geometry.getClass().getSimpleName().compareTo("Point") == 0) {
			Point point = (Point) geometry;
			if(geometry.getProjection() != null && this.getProjection() != null)
			{
				if(!geometry.getProjection().equals(this.getProjection()))
				{
					point = (Point) geometry.clone();
					point.changeProjection(this.getProjection());
				}
			}
			return containsPoint(point, 0.0d);
		}
		return false;
	}

	/**
	 * Zero-margin test: the point must lie on the curve as measured by distanceTo. Conversion
	 * happens on a clone, never on the argument.
	 */
	public boolean containsPoint(Point point)
	{
		if(point.getProjection() != null && this.getProjection() != null)
		{
			if(!point.getProjection().equals(this.getProjection()))
			{
				Point p = point.clone();
				p.changeProjection(this.getProjection());						
				return containsPoint(p, 0.0d);
			}
		}
		return containsPoint(point, 0.0d);
	}
	
	@Override
	public boolean contains(double x, double y, String projection, double marge) {
		return containsPoint(x, y, projection, marge);
	}

	public boolean containsPoint(double x, double y) {
		return containsPoint(x, y, this.getProjection(), 0.0d);
	}

	public boolean containsPoint(double x, double y, String projection) {
		return containsPoint(x, y, projection, 0.0d);
	}

	/**
	 * Two-stage test: a cheap bounding-box check, then the exact distance check. Example: bounds x
	 * 0..10, y 0..5, marge 2 give the box -2..12 by -2..7. A point at (11, 3) passes the box and
	 * is accepted only if distanceTo returns 2 or less. A null point gives false.
	 */
	public boolean containsPoint(Point p, double marge)
	{
		boolean result = false;
		if(p != null)
		{
			// The bounds are cloned so that widening by marge does not change the curve's own
			// cached extent.
			Extent ext = this.getBounds().clone();

			ext.setMinX(ext.getMinX() - marge);
			ext.setMinY(ext.getMinY() - marge);
			ext.setMaxX(ext.getMaxX() + marge);
			ext.setMaxY(ext.getMaxY() + marge);
			
			if(p.getProjection() != null && this.getProjection() != null && !p.getProjection().equals(this.getProjection()))
			{
				Point point = p.clone();
				point.changeProjection(this.getProjection());						
				if(!ext.contains(point))
					return false;
				return distanceTo(point) <= marge;
			}
			if(!ext.contains(p))
				return false;
			if (distanceTo(p) <= marge)
				result = true;					
		}
		
		return result;
	}
	
	/**
	 * Same two-stage test on raw coordinates. When projection is null or equals this curve's
	 * projection, x and y are used as given.
	 */
	public boolean containsPoint(double x, double y, String projection, double marge) {
		Extent ext = this.getBounds().clone();

		ext.setMinX(ext.getMinX() - marge);
		ext.setMinY(ext.getMinY() - marge);
		ext.setMaxX(ext.getMaxX() + marge);
		ext.setMaxY(ext.getMaxY() + marge);
		
		if(projection != null && this.getProjection() != null && !projection.equals(this.getProjection()))
		{
			// Coordinates.changeProjection returns the converted pair as a two-element array, x
			// first.
			double[] p =Coordinates.changeProjection(x, y, projection, this.getProjection());
			x = p[0];
			y = p[1];
			
			if(!ext.contains(x, y))
				return false;
			// x and y are already converted, so this curve's projection is passed with them.
			return distanceTo(x, y, this.getProjection()) <= marge;
		}
		if(!ext.contains(x, y))
			return false;
		// Here projection is null or already matches this curve, so the coordinates need no
		// conversion.
		return distanceTo(x, y, projection) <= marge;
	}

	/**
	 * Like contains(Geometry) but with a tolerance; only Point geometries can match.
	 */
	@Override
	public boolean contains(Geometry geometry, double marge) {
		if (geometry.getClass().getSimpleName().compareTo("Point") == 0) {
			Point point = (Point) geometry;
			if(geometry.getProjection() != null && this.getProjection() != null)
			{
				if(!geometry.getProjection().equals(this.getProjection()))
				{
					point = (Point) geometry.clone();
					point.changeProjection(this.getProjection());
				}
			}
			return containsPoint(point, marge);
		}
		return false;
	}

	/**
	 * Convenience overloads: the matrix forms default the extent to the map's current extent or
	 * init_pixels to false, then delegate to the full _drawPath and _drawLine below.
	 */
	protected void _drawPath(Canvas canvas, Map map, Paint paint, Matrix trans, boolean init_pixels){
		_drawPath(canvas, map, map.getExtent(), paint, trans, init_pixels);
	}

	protected void _drawLine(Canvas canvas, Point point1, Point point2, Paint paint, Map map, Matrix trans, boolean init_pixels){
		_drawLine(canvas, point1, point2, paint, map, map.getExtent(), trans, init_pixels);
	}

	protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix trans){
		_drawPath(canvas, map, extent, paint, trans, false);
	}

	protected void _drawLine(Canvas canvas, Point point1, Point point2, Paint paint, Map map, Extent extent, Matrix trans){
		_drawLine(canvas, point1, point2, paint, map, extent, trans, false);
	}
	
	/**
	 * Vertex selection, shared by the styled draw overloads: ALL draws every point, JOINTS_ONLY
	 * only interior points, BEGIN the first, END the last, and BEGIN_END_ONLY both ends. With a
	 * single point, i is both first and last, so JOINTS_ONLY draws nothing. Example with 4 points
	 * and JOINTS_ONLY: points 1 and 2 are drawn.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Matrix trans, boolean init_pixels) {
		if(_drawSegments)
		{
			//draw each joint, then the segment to the next point
			int len = _components.size();
			for (int i = 0; i < len; i++) {
            	
            	if (_drawSegmentStyle == Geometry.GeometrySegmentStyle.ALL ||
              	  i != 0 && i != len - 1 && _drawSegmentStyle == Geometry.GeometrySegmentStyle.JOINTS_ONLY ||
              	  i == 0 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY) || 
              	  i == len - 1 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.END || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY)){
              		_components.get(i).draw(canvas, map, extent, paint, trans, init_pixels);
	            };
				// Each point except the last starts a line to its successor, so n points give n-1
				// lines.
				if (i + 1 < len) {
                	_drawLine(canvas, (Point)_components.get(i), (Point)_components.get(i + 1), paint, map, extent, trans, init_pixels);
				}
			}
		}else{
			int len = _components.size();
			for (int i = 0; i < len; i++) {
            	if (_drawSegmentStyle == Geometry.GeometrySegmentStyle.ALL ||
              	  i != 0 && i != len - 1 && _drawSegmentStyle == Geometry.GeometrySegmentStyle.JOINTS_ONLY ||
              	  i == 0 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY) || 
              	  i == len - 1 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.END || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY)){
              		_components.get(i).draw(canvas, map, extent, paint, trans, init_pixels);
            	};
			}
			// Vertices are drawn first and the path after, so the line is painted over the point
			// symbols.
			_drawPath(canvas, map, extent, paint, trans, init_pixels);
		}
	}
	
	/**
	 * Offset variants of the convenience overloads: decalX and decalY shift pixels instead of a
	 * Matrix.
	 */
	protected void _drawPath(Canvas canvas, Map map, Paint paint, int decalX, int decalY, boolean init_pixels){
		_drawPath(canvas, map, map.getExtent(), paint, decalX, decalY, init_pixels);
	}

	protected void _drawLine(Canvas canvas, Point point1, Point point2, Paint paint, Map map, int decalX, int decalY, boolean init_pixels){
		_drawLine(canvas, point1, point2, paint, map, map.getExtent(), decalX, decalY, init_pixels);
	}

	protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int decalX, int decalY){
		_drawPath(canvas, map, extent, paint, decalX, decalY, false);
	}

	protected void _drawLine(Canvas canvas, Point point1, Point point2, Paint paint, Map map, Extent extent, int decalX, int decalY){
		_drawLine(canvas, point1, point2, paint, map, extent, decalX, decalY, false);
	}

	/**
	 * Same as the Matrix overload, but positions are shifted by a fixed pixel offset rather than
	 * mapped through a transform.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, int decalX, int decalY, boolean init_pixels) {
		if(_drawSegments)
		{
			//draw each joint, then the segment to the next point
			int len = _components.size();
			for (int i = 0; i < len; i++) {
            	
            	if (_drawSegmentStyle == Geometry.GeometrySegmentStyle.ALL ||
              	  i != 0 && i != len - 1 && _drawSegmentStyle == Geometry.GeometrySegmentStyle.JOINTS_ONLY ||
              	  i == 0 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY) || 
              	  i == len - 1 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.END || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY)){
              		_components.get(i).draw(canvas, map, extent, paint, decalX, decalY, init_pixels);
            	};
				if (i + 1 < len) {
                	_drawLine(canvas, (Point)_components.get(i), (Point)_components.get(i + 1), paint, map, extent, decalX, decalY, init_pixels);
				}
			}
		}else{
			int len = _components.size();
			for (int i = 0; i < len; i++) {
            	if (_drawSegmentStyle == Geometry.GeometrySegmentStyle.ALL ||
              	  i != 0 && i != len - 1 && _drawSegmentStyle == Geometry.GeometrySegmentStyle.JOINTS_ONLY ||
              	  i == 0 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY) || 
              	  i == len - 1 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.END || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY)){
              		_components.get(i).draw(canvas, map, extent, paint, decalX, decalY, init_pixels);
            	};
			}
			_drawPath(canvas, map, extent, paint, decalX, decalY, init_pixels);
		}
	}

	/**
	 * No offset and no pixel reset. In path mode this overload draws no vertices at all, only the
	 * line.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint) {
		if(_drawSegments)
		{
			//draw each joint, then the segment to the next point
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				
				if (_drawSegmentStyle == Geometry.GeometrySegmentStyle.ALL ||
	          	  i != 0 && i != len - 1 && _drawSegmentStyle == Geometry.GeometrySegmentStyle.JOINTS_ONLY ||
	          	  i == 0 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY) || 
	          	  i == len - 1 && (_drawSegmentStyle == Geometry.GeometrySegmentStyle.END || _drawSegmentStyle == Geometry.GeometrySegmentStyle.BEGIN_END_ONLY)){
	          		_components.get(i).draw(canvas, map, extent, paint);
	            };
				if (i + 1 < len) {
                	// Offsets of 0 and 0 reach the eight-argument _drawLine, which defaults
                	// init_pixels to false.
                	_drawLine(canvas, (Point)_components.get(i), (Point)_components.get(i + 1), paint, map, extent, 0, 0);
				}
			}
		}else{
			_drawPath(canvas, map, extent, paint, 0, 0);
		}
	}

	/**
	 * Marker overloads ignore _drawSegmentStyle: each point is drawn with the marker, whatever the
	 * style.
	 */
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker) {
		if(_drawSegments)
		{
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				_components.get(i).draw(canvas, map, extent, paint, marker);
				if (i + 1 < len) {
                	_drawLine(canvas, (Point)_components.get(i), (Point)_components.get(i + 1), paint, map, extent, 0, 0);
				}
			}
		}else{
			//print path after
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				_components.get(i).draw(canvas, map, extent, paint, marker);
			}
			_drawPath(canvas, map, extent, paint, 0, 0);
		}
	}
	
	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, Matrix trans, boolean init_pixels) {
		if(_drawSegments)
		{
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				_components.get(i).draw(canvas, map, extent, paint, marker, trans, init_pixels);
				if (i + 1 < len) {
                	_drawLine(canvas, (Point)_components.get(i), (Point)_components.get(i + 1), paint, map, extent, trans, init_pixels);
				}
			}
		}else{//print path after
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				_components.get(i).draw(canvas, map, extent, paint, marker, trans, init_pixels);
			}
			_drawPath(canvas, map, extent, paint, trans, init_pixels);
		}
	}

	@Override
	public void draw(Canvas canvas, Map map, Extent extent, Paint paint, Marker marker, int decalX, int decalY, boolean init_pixels) {
		if(_drawSegments)
		{
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				_components.get(i).draw(canvas, map, extent, paint, marker, decalX, decalY, init_pixels);
				if (i + 1 < len) {
                	_drawLine(canvas, (Point)_components.get(i), (Point)_components.get(i + 1), paint, map, extent, decalX, decalY, init_pixels);
				}
			}
		}else{//print path after
			int len = _components.size();
			for (int i = 0; i < len; i++) {
				_components.get(i).draw(canvas, map, extent, paint, marker, decalX, decalY, init_pixels);
			}
			_drawPath(canvas, map, extent, paint, decalX, decalY, init_pixels);
		}
	}

	/**
	 * Pixels come from each point's cache when both are set and a canvas is given. Otherwise they
	 * are computed from map and extent, passed through trans, rounded and stored, and with a null
	 * canvas nothing is painted. After painting, both caches are cleared, so every drawn line
	 * recomputes next time unless a compute-only pass refills them.
	 */
	protected void _drawLine(Canvas canvas, Point point1, Point point2, Paint paint, Map map, Extent extent, Matrix trans, boolean init_pixels){
		int[] p1 = point1.getPixel();
		int[] p2 = point2.getPixel();
    	
    	if(init_pixels)
    	{
    		point1.clearComputedPixel();
    		point2.clearComputedPixel();
    		point1.clearPixel();
    		point2.clearPixel();
    	}
		
		// A null canvas forces recomputation so a compute-only pass always refreshes the stored
		// pixels.
		if(p1 == null || p2 == null || canvas == null)
		{
			_computing = true;
			p1 = point1.getPixelArray(map, extent);
			p2 = point2.getPixelArray(map, extent);

	        float[] translations = new float[4];
			// mapPoints transforms both endpoints in one call; the array holds x1, y1, x2, y2 in
			// that order.
			trans.mapPoints(translations,new float[]{p1[0], p1[1], p2[0], p2[1]});
			
			// Math.round turns the float result into whole pixels; a mapped x of 10.5 becomes 11.
			p1[0] = Math.round(translations[0]);
			p1[1] = Math.round(translations[1]);
			point1.setPixel(p1[0], p1[1]);
			p2[0] = Math.round(translations[2]);
			p2[1] = Math.round(translations[3]);
			point2.setPixel(p2[0], p2[1]);
			
			_computing = false;
		}

        if (canvas != null && !_computing) {
        	canvas.drawLine(p1[0], p1[1], p2[0], p2[1], paint);
    		point1.clearPixel();
    		point2.clearPixel();
        }
	}

	/**
	 * Builds one Path from the cached or freshly computed untransformed pixels: moveTo for the
	 * first point, lineTo for the rest. The Matrix is then applied to the whole path at once.
	 * Cached pixels therefore stay in untransformed space, unlike those stored by the Matrix
	 * _drawLine.
	 */
	protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, Matrix trans, boolean init_pixels){
		
        Path path = null;
        
        if (canvas != null)
            path = new Path();

        _computing = false;

        int len = _components.size();
        for (int i = 0; i < len; i++) {
        	Point point = (Point)_components.get(i);
    		if(init_pixels)
    		{
    			point.clearComputedPixel();
    			point.clearPixel();
    		}

    		int[] xy = point.getPixel();
    		
    		// Missing cache or compute-only pass: the pixel is derived from map and extent and
    		// stored for later calls.
    		if(xy == null || canvas == null){
    			xy = point.getPixelArray(map, extent);
    			point.setPixel(xy[0], xy[1]);
    		}
    		
            if (path != null) {
                if (i == 0) {
                    path.moveTo(xy[0], xy[1]);
                } else {
                    path.lineTo(xy[0], xy[1]);
                }
            }

            // Clearing after use means the next painted frame recomputes this point unless a
            // null-canvas pass stored it first.
            if (canvas != null) {
        		point.clearPixel();
            }
        }

        _computing = false;

        if (canvas != null) {
        	path.transform(trans);
            canvas.drawPath(path, paint);
        }
		
	}

	/**
	 * Offset form of _drawLine: the offset is added before caching, so stored pixels already
	 * include it. Example: a computed pixel (100, 50) with decal (5, -3) is stored and drawn as
	 * (105, 47).
	 */
	protected void _drawLine(Canvas canvas, Point point1, Point point2, Paint paint, Map map, Extent extent, int decalX, int decalY, boolean init_pixels){
		int[] p1 = point1.getPixel();
		int[] p2 = point2.getPixel();
    	
    	if(init_pixels)
    	{
    		point1.clearComputedPixel();
    		point2.clearComputedPixel();
    		point1.clearPixel();
    		point2.clearPixel();
    	}
		
		// Recompute when either endpoint lacks a cached pixel or when no canvas is given.
		if(p1 == null || p2 == null || canvas == null)
		{
			_computing = true;
			p1 = point1.getPixelArray(map, extent);
			p1[0] += decalX;
			p1[1] += decalY;
			point1.setPixel(p1[0], p1[1]);
			p2 = point2.getPixelArray(map, extent);
			p2[0] += decalX;
			p2[1] += decalY;
			point2.setPixel(p2[0], p2[1]);
			_computing = false;
		}
    	
	    if (canvas != null && !_computing) {
        	canvas.drawLine(p1[0], p1[1], p2[0], p2[1], paint);
    		point1.clearPixel();
    		point2.clearPixel();
        }	
	
	}

	/**
	 * Path form with offsets: cached pixels stay unshifted and the offset is added only while
	 * building the path. Example: a cached pixel (100, 50) with decal (5, -3) becomes the path
	 * vertex (105, 47).
	 */
	protected void _drawPath(Canvas canvas, Map map, Extent extent, Paint paint, int decalX, int decalY, boolean init_pixels){
		Path path = null;
        
        if (canvas != null)
            path = new Path();

        _computing = true;

        int len = _components.size();
        for (int i = 0; i < len; i++) {
        	Point point = (Point)_components.get(i);
    		if(init_pixels)
    		{
    			point.clearComputedPixel();
    			point.clearPixel();
    		}
    		int[] xy = point.getPixel();
    		
    		if(xy == null || canvas == null){
    			xy = point.getPixelArray(map, extent);
    			point.setPixel(xy[0], xy[1]);    			
    		}
    		
            if (path != null) {
                if (i == 0) {
                    path.moveTo(xy[0] + decalX, xy[1] + decalY);
                } else {
                    path.lineTo(xy[0] + decalX, xy[1] + decalY);
                }
            }

            if (canvas != null) {
        		point.clearPixel();
            }
        }

        _computing = false;

        if (canvas != null) {
            canvas.drawPath(path, paint);
        }
	}
	
    /** return the middle point of the bounding box */
    @Override
    public Point getMiddlePoint() {

    	// Fewer than two components give null rather than a degenerate box.
    	if (this._components == null || this._components.size() <= 1)
            return null;
    	
        // Boxed Double values start as null so the first point sets all four bounds without
        // needing sentinel values.
        Double lmin_x = null;
        Double lmin_y = null;
        Double lmax_x = null;
        Double lmax_y = null;

        int len = this._components.size();
        for (int i = 0; i < len; i++) {
			Point point = (Point)this._components.get(i);
            if ((lmin_x == null) || (lmin_x > point.getX())) {
                lmin_x = point.getX();
            }
            if ((lmin_y == null) || (lmin_y > point.getY())) {
                lmin_y = point.getY();
            }
            if ((lmax_x == null) || (lmax_x < point.getX())) {
                lmax_x = point.getX();
            }
            if ((lmax_y == null) || (lmax_y < point.getY())) {
                lmax_y = point.getY();
            }
        }
        
        // Centre of the bounding box, not of the vertices. Example: points (0,0), (4,2) and (2,6)
        // span x 0..4 and y 0..6, giving (2, 3).
        Double x = lmax_x - lmin_x;
        Double y = lmax_y - lmin_y;
        double mx = lmin_x.doubleValue() + x.doubleValue() / 2.;
        double my = lmin_y.doubleValue() + y.doubleValue() / 2.;
        
        return new Point(mx, my);
    }

    /** return the middle point of the bounding box */
    @Override
    public double[] getMiddlePointArray() {

    	// Same computation as getMiddlePoint, returned as a two-element array with x first.
    	if (this._components == null || this._components.size() <= 1)
            return null;
    	
        Double lmin_x = null;
        Double lmin_y = null;
        Double lmax_x = null;
        Double lmax_y = null;
        Integer len = this._components.size();
        for (int i = 0; i < len.intValue(); i++) {
			Point point = (Point)this._components.get(i);
            if ((lmin_x == null) || (lmin_x > point.getX())) {
                lmin_x = point.getX();
            }
            if ((lmin_y == null) || (lmin_y > point.getY())) {
                lmin_y = point.getY();
            }
            if ((lmax_x == null) || (lmax_x < point.getX())) {
                lmax_x = point.getX();
            }
            if ((lmax_y == null) || (lmax_y < point.getY())) {
                lmax_y = point.getY();
            }
        }
        
        // Guard for a loop that set no bounds; with two or more components the loop always sets
        // them.
        if(lmax_x == null)
        	return null;
        
        Double x = lmax_x - lmin_x;
        Double y = lmax_y - lmin_y;
        double mx = lmin_x.doubleValue() + x.doubleValue() / 2;
        double my = lmin_y.doubleValue() + y.doubleValue() / 2;

        double[] xy = new double[2];
        xy[0] = mx;
        xy[1] = my;

        return xy;
    }

    @Override
    public double getLength()
    {
    	// Sum of distanceTo over each neighbouring pair. Example: if the two segments of a
    	// three-point curve measure 5 and 6, the length is 11. Zero or one component gives 0.0.
    	double length = 0.0;
    	
    	if(this._components != null)
    	{
	    	if(this._components.size() > 1)
	    	{
		        Integer len = this._components.size();
		        for (int i = 1; i < len; i++)
		        {
		        	length += this._components.get(i-1).distanceTo(this._components.get(i));
		        }
	    	}
    	}
    	
    	return length;
    }
    
    @Override
    public void clearBounds() {
        // The sorted segments derive from component positions, so they are dropped whenever bounds
        // are reset and rebuilt on next use.
        if (_sortedSegments != null && !_sortedSegments.isEmpty()) {
            _sortedSegments.clear();
        }
        super.clearBounds();
    }

    @Override
    public void destroy()
    {
        if (this._sortedSegments != null)
        	this._sortedSegments.clear();
        this._sortedSegments = null;
        super.destroy();
    }
    
    /**
     * Finds the segment nearest to the point and projects the point onto it with
     * pointSegmentProjection. Needs at least two components, so that a segment index is chosen.
     */
    @Override 
    public Point pointGeometryProjection(Point point)
    {
		if(point != null)
		{
			ArrayList<Point> ptSeg = new ArrayList<Point>();
	    	int num_seg = this.getNumComponents() - 1;
	    	
	    	Double dist = null;
	    	int indexSeg = -1;
	    	
	    	for(int i = 0; i < num_seg; i++)
	    	{
	    		ptSeg.clear();
	    		ptSeg.add((Point)this.getComponents().get(i));
	    		ptSeg.add((Point)this.getComponents().get(i+1));
	    		double ls_dist = distanceToSegment(point, ptSeg);
	    		// Strict comparison keeps the first of equally near segments. Example: distances
	    		// 3, 1, 1 give indexSeg 1.
	    		if(dist == null || dist > ls_dist)
	    		{
	    			dist = ls_dist;
	    			indexSeg = i;
	    		}
	    	}
	    	
	    	// When the nearest segment is the last one, ptSeg still holds it from the final loop
	    	// iteration, so it is refilled only for other indexes.
	    	if(indexSeg != this.getNumComponents() - 2)
	    	{
	    		ptSeg.clear();
	    		ptSeg.add((Point)this.getComponents().get(indexSeg));
	    		ptSeg.add((Point)this.getComponents().get(indexSeg+1));
	    	}
	    	
			point = pointSegmentProjection(ptSeg, point);
			ptSeg.clear();
		}
		
    	return point;
    }
    
    /**
     * Array form of pointGeometryProjection. The query is first converted into this curve's
     * projection when a different projection is given, so distances and the returned pair are in
     * the curve's projection.
     */
    @Override 
    public double[] pointGeometryProjectionArray(double x, double y, String projection)
    {
		ArrayList<Point> ptSeg = new ArrayList<Point>();

    	if(projection != null)
    		if(!projection.equals(this.getProjection()))
			{
				double[] xy = Coordinates.changeProjection(x, y, projection, this.getProjection());
				x = xy[0];
				y = xy[1];
			}
    	
    	int num_seg = this.getNumComponents() - 1;
    	
    	Double dist = null;
    	int indexSeg = -1;
    	
    	for(int i = 0; i < num_seg; i++)
    	{
    		ptSeg.clear();
    		ptSeg.add((Point)this.getComponents().get(i));
    		ptSeg.add((Point)this.getComponents().get(i+1));
    		double ls_dist = distanceToSegment(x, y, this.getProjection(), ptSeg);
    		if(dist == null || dist > ls_dist)
    		{
    			dist = ls_dist;
    			indexSeg = i;
    		}
    	}
    	
    	// As in pointGeometryProjection, the last loop iteration has already left the final
    	// segment in ptSeg.
    	if(indexSeg != this.getNumComponents() - 2)
    	{
    		ptSeg.clear();
    		ptSeg.add((Point)this.getComponents().get(indexSeg));
    		ptSeg.add((Point)this.getComponents().get(indexSeg+1));
    	}
    	
		double local_xy[] = pointSegmentProjectionArray(ptSeg, x, y, this.getProjection());
		ptSeg.clear();
    	
		return local_xy;
    }    
    
    /** segments as point pairs ordered by x, sorted by their leftmost x */
    protected ArrayList<ArrayList<Point>> getSortedSegments()
    {
        // Built once and reused; an empty list, as left by clearBounds, triggers a rebuild into
        // the same list object.
        if(this._sortedSegments == null || this._sortedSegments.isEmpty())
        {
            int seg = this._components.size()-1;

            if(seg > 0)
            {
	            if (this._sortedSegments == null)
	                this._sortedSegments = new ArrayList<ArrayList<Point>>(seg);
	
	            for (int i = 0; i < seg; i++) {
	            	Point pt1 = (Point)this._components.get(i);
	            	Point pt2 = (Point)this._components.get(i+1);
	            	ArrayList<Point> points = new ArrayList<Point>();

	            	// Each pair is ordered by ascending x; when both x values are equal, the
	            	// second point comes first.
	            	if (pt1.getX() < pt2.getX()) {
	                	points.add(pt1);
	                	points.add(pt2);
	                } else {
	                	points.add(pt2);
	                	points.add(pt1);
	                }
	
	                this._sortedSegments.add(points);
	            }
	            // Collections.sort is stable, so segments with the same leftmost x keep their
	            // order along the curve.
	            Collections.sort(this._sortedSegments, new Comparator<ArrayList<Point>>() {
	                @Override public int compare(ArrayList<Point> pts,
	                		ArrayList<Point> pts1) {
	                    // Segments with equal leftmost x compare as equal.
	                    return Double.compare(pts.get(0).getX(), pts1.get(0).getX());
	                }
	            });
            }
        }
        return _sortedSegments;
    }
}
