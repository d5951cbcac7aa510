package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.Point;

import java.util.ArrayList;

/**
 * MeasureArea.<br><br>
 *
 * Control that measures the area of a polygon drawn on the map.
 */

public class MeasureArea extends MeasureDistance {

  // Running signed area of the measured polygon, in meters squared
  double signedDistance = 0.0;

  /**
   * Constructors.<br><br>
   *
   * They pass the given options and styles to MeasureDistance.
   * @param  is_toggle_exclusive <boolean> : toggle option passed to the base control.
   * @param  draw_style <Paint> : Paint style to render the
   * area measurement geometry.
   * @param  draw_border_style <Paint> : Paint border style to
   * render the area measurement geometry.
   */
  public MeasureArea() {
    super();
  }
  public MeasureArea(Paint draw_style) {
    // Every constructor hands its arguments to MeasureDistance, which sets up the state that init
    // then configures for area.
    super(draw_style);
  }
  public MeasureArea(boolean is_toggle_exclusive) {
    super(is_toggle_exclusive);
  }
  public MeasureArea(boolean is_toggle_exclusive,
                    Paint  draw_style) {
    super(is_toggle_exclusive,draw_style);
  }
  public MeasureArea(boolean is_toggle_exclusive,
                    Paint  draw_style, Paint draw_border_style) {
   super(is_toggle_exclusive, draw_style, draw_border_style);
  }
  /**
   * Finalizes a measurement through the base class and resets
   * the signed area.
   */
  @Override
  protected void finalizeMeasure(boolean reset_pointlist) {
    // call super to reset the base class measurement parameters
    super.finalizeMeasure(reset_pointlist);

    // reset the signed distance field as well
    this.signedDistance = 0.0;
  }
  /**
   * Returns calculated area in the units of the geometry's projection
   * @return double : returns the area
   */
  public double getArea() {

    double out = 0.0;

    // Needs a ring with more than two components; for fewer, or another geometry type, the area is
    // 0.
    if (this.feature !=null && this.feature.getGeometry()!=null
          && this.feature.getGeometry() instanceof LinearRing &&
          ((LinearRing) this.feature.getGeometry()).getNumComponents() > 2) {

      LinearRing line = (LinearRing) this.feature.getGeometry();

      int size = line.getNumComponents();
      for (int i=0; i < (size - 1); ++i) {
        Point start = (Point) line.getComponent(i);
        Point end = (Point) line.getComponent(i+1);

        // Trapezoid (shoelace) sum over consecutive vertices. The ring repeats its first point at
        // the end, so the closing edge is included. For the square (0,0),(1,0),(1,1),(0,1),(0,0)
        // the sum is -2, which becomes +1 after negating and halving.
        out += (end.getY() - start.getY())*(end.getX()  + start.getX());
      }

      // apply signed area (clockwise)
      out = -out;
      out *= 0.5;
    }

    return out;
  }
  /**
   * Returns geodesic area in meters squared of the measured polygon
   * @return double : returns area in meters squared
   */
  public double getGeodesicArea() {

    double out = 0.0;

    // Assumes the feature exists and holds a LinearRing, otherwise it throws.
    LinearRing line = (LinearRing) this.feature.getGeometry();

    // Work on a clone so the original geometry keeps its projection.
    if (line.getProjection()!=null && !"EPSG:4326".equals(line.getProjection())) {
      // Projection is changed on a clone so the displayed geometry keeps its own coordinates.
      line = (LinearRing) this.feature.getGeometry().clone();
      line.changeProjection("EPSG:4326");
    }

    int size = line.getNumComponents();

    if (size > 2) {

      for (int i=0; i < (size - 1); ++i) {
        Point start = (Point) line.getComponent(i);
        Point end   = (Point) line.getComponent(i+1);

        // Actual area calculation (in meters squared)
        out += rad(end.getX() - start.getX())*(2+Math.sin(rad(start.getY()))+Math.sin(rad(end.getY())));
      }
      out = out*6378137*6378137/2;

    }

    // area is reported in positive value only
    return Math.abs(out);
  }

  /**
   * Inits or resets the coordinate lists for the measurement.<br>
   * Sets some default styles for the measurement and label
   * if they are not defined already.<br><br>
   */
  @Override
  protected void init() {
    // An area is reported only after more than two points, as checked in updateDistance.
    mMinPointsToFinalize = 2;                  // acceptable area minimum number of points
    mMeasureNameLayer = "measureAreaLayer";    // measure layer name
    mMajorUnits = "%.3f Km\u00b2";             // measurement symbol for major measure units ( like 15.354 Km² )
    mMinorUnits = "%.3f m\u00b2";              // measurement symbol for minor measure units ( like 256.543 m² )
    // 1,000,000 m², that is 1 km², is the switch point between the square-kilometre and
    // square-metre formats.
    mMajorUnitsMagnitudeSwitch = 100 * 10000;  // magnitude to switch from major units to minor units
    this._isToggle = true;
    this._isExcluder = false;

    coordinatesList = new ArrayList<Coordinates>();
    measureCoordinatesList = new ArrayList<Coordinates>();

    if (this.drawStyle == null) {
      this.drawStyle = new Paint();
      this.drawStyle.setAntiAlias(true);
      this.drawStyle.setStyle(Paint.Style.FILL);
      this.drawStyle.setColor(0xFF3366FF);
      this.drawStyle.setAlpha(125);

      this.drawStyle.setStrokeCap(Paint.Cap.ROUND);
      this.drawStyle.setStrokeWidth(5);
    }
    if (this.drawBorderStyle == null) {
        // The border copies the fill paint and then becomes an opaque stroke twice as wide.
        this.drawBorderStyle = new Paint(this.drawStyle);
        this.drawBorderStyle.setStyle(Paint.Style.STROKE);
        this.drawBorderStyle.setAlpha(0xFF);
        this.drawBorderStyle.setStrokeWidth(10);
    }
    if (this.labelStyle == null) {
      this.labelStyle = new Paint();
      this.labelStyle.setStyle(Paint.Style.FILL);
      this.labelStyle.setAntiAlias(true);
      this.labelStyle.setColor(0xFF3366FF);
      this.labelStyle.setTextSize(40);
      this.labelStyle.setTextAlign(Paint.Align.CENTER);
      this.labelStyle.setTypeface(Typeface.DEFAULT_BOLD);
      // Margin is reset only when the default label style is built here.
      mLabelSafeMargin = 0;
    }
  }

  /**
   * Used internally to convert angles from Degrees to Radians
   * @param ang <double> : Angle in Degrees
   * @return <double> : angle in Radians
   */
  protected double rad(double ang) {
	  return (ang*Math.PI)/180;
  }

    /**
     * Sets/Updates draw styles.<br><br>
     *
     * @param draw_line_style <Paint> : The Paint style to render the measured features.
     * @param draw_text_label_style <Paint> : The Paint style to render the measurement label.
     * @return <void>
     */
    @Override
    public void setDrawStyles(Paint draw_line_style, Paint draw_border_line_style, Paint draw_text_label_style) {
    Feature newfeature =null;
    this.drawStyle = draw_line_style;
    this.labelStyle = draw_text_label_style;

    // Update vector layer style immediately that corresponds to our finished geometry if we have points
    if (pointList.size() > 0) {
      this.vLayer.removeFeature(this.feature);
      if (pointList.size() == 1) {
        // One point: rebuilt from the last clicked coordinate.
        Point singlePoint = new Point(coordinatesList.get(coordinatesList.size()-1).getX(), coordinatesList.get(coordinatesList.size()-1).getY(), coordinatesList.get(coordinatesList.size()-1).getProjection());
        newfeature = new Feature(singlePoint);
        this.feature = newfeature;
      } else if (pointList.size() == 2) {
        Geometry line = new LineString(new ArrayList<Geometry>(pointList));
        line.setDrawSegments(true);
        newfeature = new Feature(line);
        this.feature = newfeature;
      } else if (pointList.size() == 3) {
        ArrayList<Geometry> tmpclist = new ArrayList<Geometry>(pointList);
        tmpclist.add(pointList.get(0).clone());
        LinearRing line = new LinearRing(tmpclist);
        line.setDrawSegments(true);
        newfeature = new Feature(line);
        this.feature = newfeature;
      }
      if (this.drawStyle != null) {
        this.feature.addStyle(this.drawStyle);
      }
      if (this.drawBorderStyle != null) {
        this.feature.addBorderStyle(this.drawBorderStyle);
        this.feature.setDrawBorder(true);
      }
      if (this.labelStyle == null) {
        this.labelStyle = new Paint(this.feature.getLabelSelectedStyle());
      }
      this.feature.setLabelStyle(this.labelStyle);
      this.feature.setLabelSafeMargin(mLabelSafeMargin);
      this.feature.setLabelOffsetY(mLabelOffsetY);
      this.vLayer.addFeature(this.feature);
    }
  }
  /**
   * Updates the measured area if necessary.
   * Also, it makes a call to onDistanceUpdated() if
   * there are enough points.<br><br>
   *
   * @return <void>
   */
  @Override
  protected void updateDistance() {

    int currentLength = measureCoordinatesList.size();

	  // Three or more points are needed for an area; fewer leave distance unchanged and skip
	  // onDistanceUpdated.
	  if (currentLength > mMinPointsToFinalize) {   // success
        // Don't modify the distance if the number of points hasn't changed
      if (pointListLength != currentLength) {
            // Based on projected polygon geometry
            // s= 1/2SUM[dL(2+sin(deg2rad(Y))+sin(deg2rad(y)))]

            double distanceToSum = 0;

            if (currentLength == 3 ) {
                // Three points: the full closed triangle, edges 0→1, 1→2 and 2→0.
                distanceToSum = rad(measureCoordinatesList.get(1).getX() - measureCoordinatesList.get(0).getX())*(2+Math.sin(rad(measureCoordinatesList.get(0).getY()))+Math.sin(rad(measureCoordinatesList.get(1).getY())));
                distanceToSum += rad(measureCoordinatesList.get(2).getX() - measureCoordinatesList.get(1).getX())*(2+Math.sin(rad(measureCoordinatesList.get(1).getY()))+Math.sin(rad(measureCoordinatesList.get(2).getY())));
                distanceToSum += rad(measureCoordinatesList.get(0).getX() - measureCoordinatesList.get(2).getX())*(2+Math.sin(rad(measureCoordinatesList.get(2).getY()))+Math.sin(rad(measureCoordinatesList.get(0).getY())));
                // Actual area calculation (in meters squared)
                signedDistance = distanceToSum*6378137*6378137/2;
            } else {
                // subtract the previous closing edge (from the second-to-last point back to the first)
                distanceToSum = rad(measureCoordinatesList.get(0).getX() - measureCoordinatesList.get(currentLength - 2).getX())*(2+Math.sin(rad(measureCoordinatesList.get(currentLength - 2).getY()))+Math.sin(rad(measureCoordinatesList.get(0).getY())));
                distanceToSum = distanceToSum*6378137*6378137/2;
                // Incremental update: the old closing edge (n-2→0) is removed before the edges
                // n-2→n-1 and n-1→0 are added, which keeps the work per point constant.
                signedDistance -= distanceToSum;

                // add the new edge to the last point and the new closing edge back to the first
                distanceToSum = rad(measureCoordinatesList.get(currentLength - 1).getX() - measureCoordinatesList.get(currentLength - 2).getX())*(2+Math.sin(rad(measureCoordinatesList.get(currentLength - 2).getY()))+Math.sin(rad(measureCoordinatesList.get(currentLength - 1).getY())));
                distanceToSum += rad(measureCoordinatesList.get(0).getX() - measureCoordinatesList.get(currentLength - 1).getX())*(2+Math.sin(rad(measureCoordinatesList.get(currentLength - 1).getY()))+Math.sin(rad(measureCoordinatesList.get(0).getY())));
                distanceToSum = distanceToSum*6378137*6378137/2;
                signedDistance += distanceToSum;
            }

            // The sign depends on drawing direction, so only the magnitude is kept.
            this.distance = Math.abs(signedDistance); // area is reported in positive value only
        }

        // only call onDistanceUpdated when there are enough points
        this.onDistanceUpdated();
    }

    // Recorded even when no area was computed, so the comparison above tracks the latest count.
    this.pointListLength = this.measureCoordinatesList.size();
    }

  /**
   * Performs one step of the area measurement.<br>
   * Transforms pixel coordinates to geo coordinates,
   * and adds the new points to the main geometry object.<br>
   * Takes care of the case this is the first point for the
   * geometry and adds it to a new feature.<br>
   * If this is not the first point, but the second one, creates
   * a line geometry that contains the two pixel points.<br>
   * When this is the third point, the geometry is replaced
   * by a polygon (linear ring with first point repeated at the end).<br>
   * For the fourth point on, simply adds the next point to
   * the geometry.<br>
   * In the case styles were set, these are applied to the
   * feature.<br><br>
   *
   * @param  pixX <float> : Pixel X coordinate for the measurement point.
   * @param  pixY <float> : Pixel Y coordinate for the measurement point.
   * @return <void>
   */
  @Override
  protected void updateMeasure(float pixX, float pixY) {

    // A NaN pixel is ignored without adding a point or changing the measurement state.
    if (Float.isNaN(pixX) || Float.isNaN(pixY)) {
      // invalid pixel, nothing to measure
    } else {
      this._lastPxX = pixX;
      this._lastPxY = pixY;
      measureFinished = false;

      // Add the coordinate of the pixel to the coordinate list
      coordinatesList.add(this._map.getCoordFromPixel(new Pixel((int) pixX, (int) pixY), false));
      // Keep a copy of the coordinates in EPSG:4326 for the geodesic area calculation.
      measureCoordinatesList.add(coordinatesList.get(coordinatesList.size()-1).clone());
        // Geodesic sums in updateDistance read degrees, so each stored copy is converted to
        // EPSG:4326 while coordinatesList keeps the map projection.
        measureCoordinatesList.get(measureCoordinatesList.size()-1).changeProjection("EPSG:4326");

      if (coordinatesList.size() == 1) {	// only one point to render

        // This geometry will be subsequently added to the new feature
        Point point = new Point(coordinatesList.get(coordinatesList.size()-1).getX(), coordinatesList.get(coordinatesList.size()-1).getY(), coordinatesList.get(coordinatesList.size()-1).getProjection());

        // Add the Geometry [Point] to the feature component list
        pointList.add(point);

        // The feature gets a clone so later pointList changes don't move the rendered point.
        this.feature = new Feature(point.clone());
        if (this.drawStyle != null) {
          this.feature.addStyle(this.drawStyle);
        }
        if (this.drawBorderStyle != null) {
          this.feature.addBorderStyle(this.drawBorderStyle);
          this.feature.setDrawBorder(true);
        }
        if (this.labelStyle != null) {
  			this.feature.setLabelStyle(this.labelStyle);
        }

  		this.feature.setLabelSafeMargin(mLabelSafeMargin);
  		this.feature.setLabelOffsetY(mLabelOffsetY);

        this.vLayer.addFeature(this.feature);
      } else {

        // This geometry will be subsequently added to the new feature
        Point point = new Point(coordinatesList.get(coordinatesList.size()-1).getX(), coordinatesList.get(coordinatesList.size()-1).getY(), coordinatesList.get(coordinatesList.size()-1).getProjection());

        // Add the point [Geometry] to the pointList component list
        pointList.add(point);

        // If there already is a feature on the vlayer object
        if (this.feature != null) {
          if (pointList.size() == 2) {	// A LineString geometry (draw lines rather than polygon)
            LineString line = new LineString(pointList);
            line.setDrawSegments(true);			// Draw measure with segments
            feature.setGeometry(line);		// Assign this linestring to the present feature
          } else if (pointList.size() == 3) { // A LinearRing geometry (for polygons, first point repeated at the end)
            ArrayList<Geometry> tmpclist = new ArrayList<Geometry>(pointList);
            // The ring is closed by appending a clone of the first point; the point list itself
            // stays open.
            tmpclist.add(pointList.get(0).clone());
            LinearRing line = new LinearRing(tmpclist);
            feature.setGeometry(line);		// Assign this linear ring to the present feature
          } else {	// From the 4th point on, insert the point before the closing point of the LinearRing
            LinearRing prevline = (LinearRing) feature.getGeometry();
            // Inserting before the last component keeps the repeated closing point at the end of
            // the ring.
            prevline.addComponent(point.clone(), (prevline.getNumComponents()-1));
            // apply change in component to redraw
            this.feature.clearLabelComputedPixels(true);
          }

          this.feature.setDrawBorder((this.drawBorderStyle != null)? true:false);

        } else {	// No feature yet: create one for the geometry

          LineString line = null;
          if (pointList.size() == 2) {	// A LineString geometry (draw lines rather than polygon)
            line = new LineString(pointList);
          } else {
            // This ring is built from pointList itself before the closing clone is added, so the
            // geometry and the list may share storage.
            line = new LinearRing(pointList);
            line.addComponent(pointList.get(0).clone());
          }
          line.setDrawSegments(true);			// Draw measure with segments

          this.feature = new Feature(line);
          if (this.drawStyle == null) {
            this.drawStyle = new Paint(this.feature.getSelectedStyle());
          }
          this.feature.addStyle(this.drawStyle);
          if (this.drawBorderStyle != null) {
            this.feature.addBorderStyle(this.drawBorderStyle);
            this.feature.setDrawBorder(true);
          }
          if (this.labelStyle != null) {
    			this.feature.setLabelStyle(this.labelStyle);
          }

    			this.feature.setLabelSafeMargin(mLabelSafeMargin);
    			this.feature.setLabelOffsetY(mLabelOffsetY);

          this.vLayer.addFeature(this.feature);
        }
      }

      // Area is updated after the geometry so the label reflects the point just added.
      updateDistance();
    }
  }

}
