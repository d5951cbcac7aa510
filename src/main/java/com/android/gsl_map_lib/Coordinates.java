package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;

import geo.srs.CoordinateConverter;

/**
 * A point with a projection name. The projection defaults to "EPSG:4326" (WGS84
 * longitude/latitude) when none is given.
 */
public class Coordinates {
	private double 	_x;
	private double 	_y;
	private String 	_projection;
	
	/**
	 * Only X/Y value constructor
	 * @param x Value
	 * @param y Value
	 */
	public Coordinates(double x, double y) {
		_projection = "EPSG:4326";
		_x = x;
		_y = y;
	}
	
	/**
	 * X/Y + Projection value constructor
	 * @param x Value
	 * @param y Value
	 * @param proj Projection
	 */
	public Coordinates(double x, double y, String proj) {
		_x = x;
		_y = y;
		_projection = proj;
	}
	/**
	 * Clone other Coordinates object
	 * @param coord Coordinate to copied
	 */
	public Coordinates(Coordinates coord)  {
		_projection = "EPSG:4326";
		_x = coord.getX();
		_y = coord.getY();
		// A null projection on the source becomes "EPSG:4326" instead of being copied as null.
		_projection = (coord.getProjection() != null) ? coord.getProjection() : "EPSG:4326";
	}
	
	/**
	 * Change X/Y value FROM the given projection TO the new
	 * @param inX Value
	 * @param inY Value
	 * @param inProjection FROM Projection
	 * @param outProjection TO Projection
	 * @return double[]{x/y} Computated value
	 */
	public static double[] changeProjection(double inX, double inY, String inProjection, String outProjection) {
		double x = inX;
		double y = inY;

		if (outProjection != null && (inProjection == null || inProjection.compareTo(outProjection) != 0)) {
			try {
				ArrayList<Double> tmp = CoordinateConverter.convertSrs(inProjection, outProjection, inX, inY);
				x = tmp.get(0);
				y = tmp.get(1);
			} catch (Exception e) {
				// If conversion fails the error is logged and the original x/y are returned, so
				// callers cannot tell failure from success.
				Log.e("[Coordinates]", "Exception (changeProjection from " + ((inProjection == null) ? "null" : inProjection) + " to " + outProjection + "): " + e.getMessage());
			}
		}
		return new double[]{x,y};	
	}

	/**
	 * Clone self and return with new Coordinates object
	 * @return Copy of this object with new object
	 */
	@Override
	public Coordinates clone() {
		return new Coordinates(this.getX(), this.getY(), this.getProjection());
	}
	
	/**
	 * Compares with exact double equality after conversion, so rounding in the converter can make
	 * equivalent points unequal.
	 */
	public boolean equal(double x, double y, String projection) {
		double[] tmp = changeProjection(x, y, projection, this.getProjection());
		return (tmp[0] == this.getX() && tmp[1] == this.getY());
	}
	
	public boolean equal(Coordinates c) {
		double[] tmp = changeProjection(c.getX(), c.getY(), c.getProjection(), this.getProjection());
		return (tmp[0] == this.getX() && tmp[1] == this.getY());
	}
	
	/**
	 * Set the internal projection value to new and transform the X/Y fields
	 * @param newProjection Projection to transform to
	 */
	public void changeProjection(String newProjection) {
		if (newProjection != null && (_projection == null || _projection.compareTo(newProjection) != 0)) {
			double x = _x;
			double y = _y;
			String oldProjection = (_projection == null) ? null : new String(_projection);
			try {
				ArrayList<Double> tmp = CoordinateConverter.convertSrs(_projection, newProjection, _x, _y);
				_x = tmp.get(0);
				_y = tmp.get(1);
				_projection = newProjection;
			} catch (Exception e) {
				Log.e("[Coordinates]", "Exception (changeProjection from " + ((_projection == null) ? "null" : _projection) + " to " + newProjection + "): " + e.getMessage());
				_x = x;
				_y = y;
				_projection = (oldProjection == null) ? null : new String(oldProjection);
			}
		}
	}
	
	
	public String getProjection() {
		return _projection;
	}
	public double getX() {
		return _x;
	}
	
	public double getY() {
		return _y;
	}
	
	public void setX(double x) {
		_x = x;
	}
	
	public void setY(double y) {
		_y = y;
	}
	public void setValues(double x, double y) {
		_x = x;
		_y = y;
	}
	/**
	 * Sets the projection label without converting x/y.
	 */
	public void setValues(double x, double y, String proj) {
		_x = x;
		_y = y;
		_projection = proj;
	}
	
	@Override
	public String toString() {
		return 	"Coordinates: " + 
				"(" + _x + "/" + _y + ") " + 
				_projection + "";
	}
}
