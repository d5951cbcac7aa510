package com.android.gsl_map_lib;

import android.util.Log;

import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Rectangle;

import java.util.ArrayList;

import geo.srs.CoordinateConverter;

/** Represents a rectangular bounding box. */
public class Extent {

	/**
	 * Coordinates given without a projection are taken to be EPSG:4326.
	 */
	public Extent(double minX, double minY, double maxX, double maxY) {
		_projection="EPSG:4326";
		_minX=minX;
		_minY=minY;
		_maxX=maxX;
		_maxY=maxY;
	}

	@Override
	public Extent clone() {
		// A null projection is carried over as null. The copy starts with no cached ring.
		if(_projection!=null)
			return new Extent(getMinX(),getMinY(),getMaxX(),getMaxY(),getProjection().toString());
		return new Extent(getMinX(),getMinY(),getMaxX(),getMaxY(),null);
	}

	/** Determines if the extent entirely contains another extent. */
	public boolean contains(double minX, double minY, double maxX, double maxY) {
		return contains(minX, minY, maxX, maxY, true);
	}

	/** Determines if a point resides inside the extent. */
	public boolean contains(double x, double y) {
		// The point is taken to be in the extent's own projection, so it is not converted.
		return contains(x,y,getProjection());
	}

	/** Determines if a point resides inside the extent. */
	public boolean intersects(double x, double y) {
		return contains(x,y);
	}

	/** Creates a new Extent.
	    @param maxY Maximum y coordinate
	    @param pr_ The projection in format EPSG:XXXX
	*/
	public Extent(double minX, double minY, double maxX, double maxY, String pr_) {
		_minX=minX;
		_minY=minY;
		_maxX=maxX;
		_maxY=maxY;
		_projection=pr_;
	}

	/** Determines if a point resides inside the extent. */
	public boolean intersects(double x, double y, String l_projection)

	{
		return contains(x,y,l_projection);

	} // intersects


	/** Determines if another extent is entirely contained in the given extent.
	    @param maxY Maximum y coordinate
	    @param pr_ The projection of minX..maxY
	    @param cn_ The projection of t_x1,t_x2,t_y1,t_y2
	*/

	public static boolean contains(double minX, double minY, double maxX, double maxY, String pr_, // this extent
				       double t_x1, double t_y1, double t_x2, double t_y2, String cn_)  // extent t_x1..t_y2
	{
		return contains(minX, minY, maxX, maxY,pr_,
				       t_x1,  t_y1,  t_x2,  t_y2, cn_,true);
	} // contains [static ]

	/** Determines if another extent is contained in the given extent.
	    @param maxY Maximum y coordinate
	    @param pr_ The projection of minX..maxY
	    @param full if true then all corners of the comparison extent must be inside; if false then any corner will be sufficient to 
	    return true for this method
	    @param cn_ The projection of t_x1,t_x2,t_y1,t_y2
	*/

	public static boolean contains(double minX, double minY, double maxX, double maxY, String pr_, // this extent
				       double t_x1, double t_y1, double t_x2, double t_y2, String cn_,  // extent t_x1..t_y2
				       boolean full)
	{
		boolean ret_value=false;

		// Corners are tested in the order (x1,y1), (x2,y1), (x1,y2), (x2,y2). In full mode testing
		// stops at the first corner outside; otherwise it stops at the first corner inside.
		ret_value=contains(minX,minY,maxX,maxY,pr_,t_x1,t_y1,cn_);

		if(full) // test all corners of the tile should lay inside!
		{
			if(ret_value)
			{
				ret_value=contains(minX,minY,maxX,maxY,pr_, t_x2, t_y1,cn_);
				if(ret_value)
				{
					ret_value=contains(minX,minY,maxX,maxY,pr_, t_x1, t_y2,cn_);
					if(ret_value)
						ret_value=contains(minX,minY,maxX,maxY,pr_, t_x2, t_y2,cn_);
				}
			}

		} // full
		else // either one of the corners has to lay inside
		{
			if(!ret_value)
			{
				ret_value=contains(minX,minY,maxX,maxY,pr_, t_x2, t_y1,cn_);
				if(!ret_value)
				{
					ret_value=contains(minX,minY,maxX,maxY,pr_, t_x1, t_y2,cn_);
					if(!ret_value)
						ret_value=contains(minX,minY,maxX,maxY,pr_, t_x2, t_y2,cn_);
				}
			}

		} // !full

		return ret_value;
	} // contains [static]

	/** Determines if another extent is contained in the calling extent.
	    @param maxY Maximum y coordinate
	    @param minX Minimum x coordinate
	    @param maxX Maximum x coordinate
	*/
	public boolean contains(double minX, double minY, double maxX, double maxY,
				boolean full)
	{
		return contains(minX,minY,maxX,maxY,getProjection(),full);
	} // contains


	/** Determines if a point resides inside the given extent.
	    @param y The y coordinate of the point
	    @param pr_ The projection of the extent
	    @param l_projection the projection of the point
	*/
	static boolean contains(double minX, double minY, double maxX, double maxY,String pr_, // this extent
				double x,double y, String l_projection)
	{
		// If either projection is null, no conversion happens and the raw numbers are compared.
		if(pr_!=null&&l_projection!=null&&l_projection.compareTo(pr_)!=0) // only projected if projections differ
		{
			double rv[]=Coordinates.changeProjection(x, y,l_projection ,pr_);
			x=rv[0];
			y=rv[1];
		}

		// Bounds are inclusive, so a point on an edge counts as inside.
		return(x>=minX&&
		       y>=minY&&
		       x<=maxX&&
		       y<=maxY);
	} // contains [static]

	/** Determines if the calling extent overlaps another extent.
	    @param c_extent The extent to be tested
	*/
	public boolean intersects(Extent c_extent)
	{
		// The numbers are compared as they are, so both extents must share a projection. Edges
		// that only touch count as an overlap.
		return ((getMaxX()>=c_extent.getMinX())&&
			(getMinX()<=c_extent.getMaxX())&&
			getMaxY()>=c_extent.getMinY()&&
			getMinY()<=c_extent.getMaxY());
	} // intersects

	/** Determines if the calling extent contains all or part of a geometry.
	*/
	public boolean intersects(Geometry c_geo)
	{
		if(c_geo instanceof Point)
		{
			Point c_p=(Point)c_geo;
			return contains(c_p.getX(),c_p.getY(),c_p.getProjection());
		}
		// True if the geometry's bounds fit entirely inside the extent, or if the geometry crosses
		// the extent's ring.
		return (contains(c_geo.getBounds())||c_geo.intersects(getGeometry()));
	} // intersects

	/** Tests if the extent contains all or some of another extent.
	    @param cn_ The projection of the extent to be tested
	    @param full Whether the other extent must be entirely contained
	*/
	public boolean contains(double minX, double minY, double maxX, double maxY,String cn_, boolean full)
	{

		boolean ret_value=false;

		if(full)
		{
			// Each corner is converted on its own into the extent's projection. Only the four
			// corners decide the result.
			ret_value=contains(minX,minY,cn_);

			if(ret_value)
			{
				ret_value=contains(maxX, minY,cn_);
				if(ret_value)
				{
					ret_value=contains(minX, maxY,cn_);
					if(ret_value)
						ret_value=contains(maxX, maxY,cn_);
				}
			}

		}
		else
		{
			ret_value=contains(minX,minY,cn_);

			if(!ret_value)
			{
				ret_value=contains(maxX, minY,cn_);
				if(!ret_value)
				{
					ret_value=contains(minX, maxY,cn_);
					if(!ret_value)
						ret_value=contains(maxX, maxY,cn_);
				}
			}

		}

		return ret_value;

	} // contains


	/** Determines if a point resides inside the extent.
	    @param projection the projection of the point
	*/
	public boolean contains(double x,double y,String projection)
	{

		// Conversion acts on local copies, so the caller's x and y are unchanged.
		if(projection!=null&&getProjection()!=null&&projection.compareTo(getProjection())!=0)

		{
			double rv[]=Coordinates.changeProjection(x, y,projection,getProjection());
			x=rv[0];
			y=rv[1];
		}

		return(x>=getMinX()&&
		       y>=getMinY()&&
		       x<=getMaxX()&&
		       y<=getMaxY());

	} // contains

	/** Tests if the extent contains the given coordinates.
	    The coordinates are changed to the extent's projection if they differ.
	*/
	public boolean contains(Coordinates c)
	{

		// changeProjection is called on the caller's object, so the argument stays in the extent's
		// projection afterwards.
		if(c.getProjection()!=null&&getProjection()!=null&&c.getProjection().compareTo(getProjection())!=0)
			c.changeProjection(getProjection());

		return ((c.getX()>=getMinX()&&
			 c.getY()>=getMinY()&&
			 c.getX()<=getMaxX()&&
			 c.getY()<=getMaxY()));

	} // contains

	/** Tests if the extent contains of another extent.
	    @param c_extent The extent to be tested
	*/
	public boolean contains(Extent c_extent)
	{
		return contains(c_extent,true);

	} // contains

	/** Tests if the extent contains all or some of another extent.
	    @param c_extent The extent to be tested
	    @param full Whether the other extent must be entirely contained
	*/
	public boolean contains(Extent c_extent,boolean full)
	{

		double x1=c_extent.getMinX();
		double y1=c_extent.getMinY();
		String ex_pr=c_extent.getProjection();
		boolean retvalue=false;

		if(full)
		{
			// The other three corners are tested in the same order as the static contains.
			retvalue=contains(x1,y1,ex_pr);

			if(retvalue)
			{
				retvalue=contains(c_extent.getMaxX(),c_extent.getMinY(),c_extent.getProjection());
				if(retvalue)
				{
					retvalue=contains(c_extent.getMinX(),c_extent.getMaxY(),c_extent.getProjection());
					if(retvalue)
						retvalue=contains(c_extent.getMaxX(),c_extent.getMaxY(),c_extent.getProjection());
				}
			}

			return retvalue;
		} // full
		else
		{
			retvalue=contains(x1,y1,ex_pr);

			if(!retvalue)
			{
				retvalue=contains(c_extent.getMaxX(),c_extent.getMinY(),c_extent.getProjection());
				if(!retvalue)
				{
					retvalue=contains(c_extent.getMinX(),c_extent.getMaxY(),c_extent.getProjection());
					if(!retvalue)
						retvalue=contains(c_extent.getMaxX(),c_extent.getMaxY(),c_extent.getProjection());
				}
			}

		} // !full

		return retvalue;

	} // contains

	/** Tests if the extent contains a geometry.
	    @param c_geometry The geometry to be tested
	*/
	public boolean contains(Geometry c_geometry)
	{
		// Rectangle takes width and height rather than max corners. For example, (10,20)-(30,50)
		// becomes Rectangle(10,20,20,30).
		Rectangle tmp_rectangle=new Rectangle(_minX,_minY,this._maxX-_minX,_maxY-_minY,_projection);
		return tmp_rectangle.contains(c_geometry);

	} // contains

	/** changes the extent's projection (only when projection is not null)
		@param projection (format: EPSG:xxxx)
	*/
	public void changeProjection(String projection)
	{
		try
		{
			// A null target or the same projection leaves the extent untouched.
			if(projection==null||projection.compareTo(_projection)==0)
				return;

			// Only the min and max corners are converted. The new box is spanned by their images.
			ArrayList pts=CoordinateConverter.convertSrs(_projection,projection,_minX,_minY);
			ArrayList pts2=CoordinateConverter.convertSrs(_projection,projection,_maxX,_maxY);
			// Both corners are converted before any field is written, so a failing conversion
			// leaves the extent as it was. Errors are only logged.
			_minX=(double)(Double)pts.get(0);
			_minY=(double)(Double)pts.get(1);
			_maxX=(double)(Double)pts2.get(0);
			_maxY=(double)(Double)pts2.get(1);

			_projection=projection;

			// The cached ring holds the old projection's coordinates. getGeometry rebuilds it on
			// the next call.
			if(geometry!=null)
			{
				geometry.destroy();
				geometry=null;
			}
		} // try
		catch(Exception ex)
		{
			Log.e("[Extent]","Exception (changeProjection): "+ex.getMessage());
		}
	} // changeProjection


	/** Destroys this extent
	*/
	public void destroy()
	{
		if(this.geometry!=null)
			geometry.destroy();
		geometry=null;
		// After destroy the projection is null.
		_projection=null;
	}

	/** Returns the center 
	*/
	public Coordinates getCenter()
	{
		// The center is the midpoint of each axis. For example, (0,0)-(10,4) gives (5,2).
		double x=(_maxX+_minX)/2;
		double y=(_maxY+_minY)/2;

		return new Coordinates(x,y,_projection);
	}

	/**
	 * Same midpoint as getCenter, as {x, y} with no projection attached.
	 */
	public double[] getCenterArray()
	{
		double x=(_maxX+_minX)/2;
		double y=(_maxY+_minY)/2;

		double pts[]=new double[2];
		pts[0]=x;
		pts[1]=y;
		return pts;
	}

	/** Returns a closed ring representation of this Extent
	 */ 
	public LinearRing getGeometry()
	{
		// The ring is built lazily and cached. Every setter and changeProjection drops it.
		if(geometry==null)
		{
			ArrayList<Geometry> lr=new ArrayList<Geometry>();
			Point pt0=new Point(getMinX(),getMinY(),getProjection());

			lr.add(pt0);
			lr.add(new Point(getMaxX(),getMinY(),getProjection()));
			lr.add(new Point(getMaxX(),getMaxY(),getProjection()));
			lr.add(new Point(getMinX(),getMaxY(),getProjection()));

			// The fifth point repeats the first to close the ring.
			lr.add(new Point(getMinX(),getMinY(),getProjection()));

			geometry=new LinearRing(lr,getProjection());
			lr.clear();
		}
		return geometry;

	} // getGeometry

	private String _projection;

	/** Gets the height of the extent.
	*/
	public double getHeight()
	{
		// The order of min and max is never enforced, so height and width can be negative.
		return _maxY-_minY;

	} // getHeight

	/** Gets the maximum x value of the extent.
	*/
	public double getMaxX()
	{
		return _maxX;

	} // getMaxX

	/** Gets the maximum y value of the extent.
	*/
	public double getMaxY()
	{
		return _maxY;

	} // getMaxY
	/** Gets the minimum x value of the extent.
	*/
	public double getMinX()
	{
		return _minX;

	} // getMinX
	/** Gets the minimum y value of the extent.
	*/
	public double getMinY()
	{
		return _minY;

	} // getMinY
	/** Gets the projection.
	*/
	public String getProjection()
	{
		return _projection;

	} // getProjection
	/** Gets the width of the extent.
	*/
	public double getWidth()
	{
		return _maxX-_minX;

	} // getWidth
	/** Sets the maximum X value.
	    @param value The value of the maximum x
	*/
	public void setMaxX(double value)
	{
		// Each setter drops the cached ring so it matches the new bounds.
		_maxX=value;
		if(geometry!=null)
		{
			geometry.destroy();
			geometry=null;
		}

	} // setMaxX
	/** Sets the maximum Y value.
	    @param value The value of the maximum y
	*/
	public void setMaxY(double value)
	{
		_maxY=value;
		if(geometry!=null)
		{
			geometry.destroy();
			geometry=null;
		}

	} // setMaxY

	/** Sets the minimum X value.
	    @param value The value of the minimum x
	*/
	public void setMinX(double value)
	{
		_minX=value;
		if(geometry!=null)
		{
			geometry.destroy();
			geometry=null;
		}

	} // setMinX

	/** Sets the minimum y value.
	    @param value The value of the minimum y
	*/
	public void setMinY(double value)
	{
		_minY=value;
		if(geometry!=null)
		{
			geometry.destroy();
			geometry=null;
		}

	} // setMinY
	/** Sets all the values of the calling extent. Existing values are replaced.
	    @param maxX the Maximum x value
	    @param maxY the Maximum y value
	    @param pr_ The projection of the new Extent format EPSG:XXXX
	*/
	public void setValues(double minX,double minY, double maxX, double maxY, String pr_)

	{
		_minX=minX;
		_minY=minY;
		_maxX=maxX;
		_maxY=maxY;
		// The new projection is only recorded. The given values are taken as already being in pr_.
		_projection=pr_;

		if(geometry!=null)
		{
			geometry.destroy();
			geometry=null;
		}
	} // setValues

	/**
	 * Cache for getGeometry, null until first requested.
	 */
	protected LinearRing geometry=null;

	/** Debugging method
	*/
	@Override
	public String toString()
	{
		return "Extent: ("+_minX+", "+_minY+", "+_maxX+", "+_maxY+") "+_projection;
	}

	private double _maxX,_maxY,_minX,_minY;
} // Extent
