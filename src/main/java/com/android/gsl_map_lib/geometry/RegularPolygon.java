/*
 * A polygon whose single ring holds evenly spaced vertices on a circle around an origin, given a
 * radius, a side count and a rotation in degrees. The constructor computes the vertices, wraps
 * them in a LinearRing and adds it as the only component; the stored parameters let clone rebuild
 * the shape.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class RegularPolygon extends Polygon {

	/**
	 * Construction parameters kept so clone can rebuild; the clone shares the same origin object.
	 */
	Double mRadius = null;
	Integer mSides = null;
	Double mRotation = null;
	Coordinates mOrigin = null;
	
	@Override
	public RegularPolygon clone(){
		RegularPolygon regularPolygon = new RegularPolygon(mOrigin, mRadius, mSides, mRotation);
		return regularPolygon;
	}
	
	public RegularPolygon(Coordinates coords, double radius, int sides, double rotation)
	{
		this.mOrigin = coords;
		this.mRadius = radius;
		this.mSides = sides;
		this.mRotation = rotation;

		double angle = Math.PI * (1 / sides);

		// Rotation is in degrees, converted to radians and added only when positive: 90 adds π/2.
		if(rotation > 0.0)
		{
			angle += (rotation / 180.0 * Math.PI);
		}

		// Compute the coordinates of the different vertices of the regular polygon
		ArrayList<Geometry> arrayRing = new ArrayList<Geometry>();

		String projection = mOrigin.getProjection();
		for(int i=0;i<sides;i++)
		{
			// Vertex i sits at the start angle plus i steps of 2π/sides; with 4 sides the steps
			// are π/2, giving a square.
			double angleVertice =  angle + (2*i*Math.PI)/sides;
			double xLocal = coords.getX() + radius * Math.cos(angleVertice);
			double yLocal = coords.getY() + radius * Math.sin(angleVertice);

			arrayRing.add(new Point(xLocal, yLocal, projection));
		}


		LinearRing linear = new LinearRing(arrayRing);
		ArrayList<Geometry> arrayRegularPolygon = new ArrayList<Geometry>();
		arrayRegularPolygon.add(linear);
		this.addComponents(arrayRegularPolygon);

		this.init();
	}


	@Override
	protected void init() {
		this.resizable = true;
	}
	
}
