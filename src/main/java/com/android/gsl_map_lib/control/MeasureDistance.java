/*
 * Lets the user measure a path on the map by tapping points, and shows the running length as a
 * label on the drawn shape. Each tap converts a screen pixel to a map coordinate. A clone of that
 * coordinate is reprojected to EPSG:4326 for measuring. One feature on a dedicated vector layer
 * grows with the taps: a point for the first tap, then a line string. Each new segment's length in
 * meters is added to a running total that updates the label. A double tap ends the measure,
 * activation registers four map events, and deactivation unregisters them, drops the layer and
 * resets all state.
 */
package com.android.gsl_map_lib.control;

import android.graphics.Paint;
import android.graphics.Typeface;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

import java.util.ArrayList;

/*
dependency Map
*/
public class MeasureDistance extends Control
{
    // Strings with replacement characters for formatting measurement text
    protected String mMajorUnits = "%.3f Km";
    protected String mMinorUnits = "%.3f m";
    /**
     * Distance in meters from which the major pattern is used: 2345.6 gives "2.346 Km" and 250
     * gives "250.000 m".
     */
    protected int mMajorUnitsMagnitudeSwitch = 1000;

    /**
     * Projection into which the measurement copies are converted before each segment length is
     * computed.
     */
    static final String MEASUREMENT_PROJECTION = "EPSG:4326";

    /**
     * Tapped coordinates in the map's projection, for drawing.
     */
    protected ArrayList<Coordinates> coordinatesList = null;
    /**
     * Clones of coordinatesList reprojected for measuring; the same index refers to the same tap
     * in both lists.
     */
    protected ArrayList<Coordinates> measureCoordinatesList = null;
    protected String mMeasureNameLayer;
    protected Vector vLayer;
    protected ArrayList<Geometry> pointList = new ArrayList<Geometry>();
    /**
     * Number of measure coordinates seen by the previous updateDistance call, so each new point
     * adds its segment only once.
     */
    protected int pointListLength = 0;

    /**
     * updateDistance computes only with more than this many points; init sets it to 1, so at least
     * two taps are needed.
     */
    int mMinPointsToFinalize;
    protected Feature feature;
    /**
     * Running sum, in meters, of the segments measured so far.
     */
    double distance = 0;

    Paint drawStyle = null;
    Paint drawBorderStyle = null;
    Paint labelStyle = null;
    int mLabelSafeMargin = 0;
    int mLabelOffsetY = -20;

    /**
     * False while a measure is in progress; a double tap acts only in that state.
     */
    boolean measureFinished = true;
    /**
     * Pixel of the last tap, NaN when no tap has been taken since the last reset.
     */
    float _lastPxX = Float.NaN;
    float _lastPxY = Float.NaN;
    /**
     * Pixel tolerance used by checkTappedPoint to treat two taps as the same spot.
     */
    float _minSamePixelErr = 0.1f;

    protected void finalizeMeasure()
    {
        finalizeMeasure(false);
    }

    /**
     * Clears every per-measure list, counter and the distance. Unless forceDelete is set, the
     * drawn feature stays on the layer while the next tap starts a new one.
     */
    protected void finalizeMeasure(boolean forceDelete)
    {
        coordinatesList.clear();
        measureCoordinatesList.clear();
        pointList.clear();
        pointListLength = 0;
        distance = 0;
        if (forceDelete && feature != null && vLayer != null)
            vLayer.removeFeature(feature);
        feature = null;
        measureFinished = true;
        _lastPxX = Float.NaN;
        _lastPxY = Float.NaN;
    }

    /**
     * Registered in activate for four map events; the returned flag is true only for a feature
     * touch that carries a pixel and for a double tap that ends a measure of two or more points.
     */
    private ActionListener controlListener = new ActionListener()
    {
        public boolean actionPerformed(Event evt)
        {

            boolean stopPropagation = false;
            if (evt.getType().compareTo("mapclicked") == 0)
            {
                updateMeasure(evt.getPxX(), evt.getPxY());
            }
            else if (evt.getType().compareTo("featuretouched") == 0)
            {
                if (evt.hasPixel())
                {
                    Feature ft = (Feature) evt.getObject();

                    updateMeasure(evt.getPxX(), evt.getPxY());
                    stopPropagation = true;

                }
            }
            else if (evt.getType().compareTo("changeprojection") == 0)
            {
                // Because pointListLength already equals the point count, this re-labels the
                // feature without adding a segment again.
                updateDistance();
            }
            else if (evt.getType().compareTo("doubletap") == 0)
            {
                if (!measureFinished)
                {
                    // A measure of two or more points keeps its line on the layer; a single tapped
                    // point is removed with its feature.
                    if (pointList.size() > 1)
                    {
                        finalizeMeasure();
                        stopPropagation = true;
                    }
                    else
                    {
                        finalizeMeasure(true);
                    }
                }
            }
            return stopPropagation;
        }

    };

    /**
     * Returns true when the tap differs from the last one. NaN input gives false, and having no
     * previous tap gives true. Both X and Y must move by more than the tolerance, so last
     * (100,100) and new (100,150) gives false because X did not change.
     */
    protected boolean checkTappedPoint(float pxX, float pxY)
    {
        if (Float.isNaN(pxX) || Float.isNaN(pxY))
            return false;

        if (Float.isNaN(_lastPxX) || Float.isNaN(_lastPxY))
            return true;

        if (Math.abs(pxX - _lastPxX) > _minSamePixelErr && Math.abs(pxY - _lastPxY) > _minSamePixelErr)
            return true;

        return false;
    }

    /**
     * Skipped while there is no map, while the map is being destroyed, or when there is no feature
     * to label.
     */
    protected void onDistanceUpdated()
    {
        // Add a label including the distance to the measure
        if (_map != null &&  !_map.isDestroyingMap() && feature != null)
        {
            String txt;
            if (distance >= mMajorUnitsMagnitudeSwitch)
                txt = String.format(mMajorUnits, distance / 1000);
            else
                txt = String.format(mMinorUnits, distance);
            feature.setLabel(txt);
        }

    }

    public MeasureDistance()
    {
        init();
    }

    /**
     * Styles are stored before init so that init only fills in defaults for styles still null.
     */
    public MeasureDistance(Paint style)
    {
        drawStyle = style;
        init();
    }

    public MeasureDistance(boolean isToggle)
    {
        super(isToggle);
        init();
    }

    public MeasureDistance(boolean isToggle, Paint style)
    {
        super(isToggle);
        drawStyle = style;
        init();
    }

    public MeasureDistance(boolean isToggle, Paint featureStyle, Paint labelStyle)
    {
        super(isToggle);
        drawStyle = featureStyle;
        this.labelStyle = labelStyle;
        init();
    }

    /**
     * Rebuilds the feature in progress so that the new styles take effect. The old feature is
     * removed and rebuilt from the last coordinate when one point exists, otherwise as a line over
     * pointList. A null label style falls back to a copy of the feature's selected label style.
     */
    public void setDrawStyles(Paint featureStyle, Paint borderStyle, Paint labelStyle)
    {
        drawStyle = featureStyle;
        this.labelStyle = labelStyle;

        if (pointList.size() > 0)
        {
            vLayer.removeFeature(feature);
            if (pointList.size() == 1)
            {
                feature = new Feature(new Point(coordinatesList.get(coordinatesList.size() - 1).getX(), coordinatesList.get(coordinatesList.size() - 1).getY(), coordinatesList.get(coordinatesList.size() - 1).getProjection()));
            }
            else
            {
                Geometry line = new LineString(pointList);
                line.setDrawSegments(true);
                feature = new Feature(line);
            }
            if (drawStyle != null)
                feature.addStyle(drawStyle);

            if (drawBorderStyle != null)
            {
                feature.addBorderStyle(drawBorderStyle);
                feature.setDrawBorder(true);
            }

            if (this.labelStyle == null)
                this.labelStyle = new Paint(feature.getLabelSelectedStyle());
            feature.setLabelStyle(this.labelStyle);
            feature.setLabelSafeMargin(mLabelSafeMargin);
            feature.setLabelOffsetY(mLabelOffsetY);
            vLayer.addFeature(feature);
        }
    }

    protected void init()
    {
        // _isToggle is forced to true here, after any super(isToggle) call has run.
        mMinPointsToFinalize = 1;
        mMeasureNameLayer = "measureDistanceLayer";
        _isToggle = true;
        _isExcluder = false;
        coordinatesList = new ArrayList<Coordinates>();
        measureCoordinatesList = new ArrayList<Coordinates>();
        // Default line is blue, 5 px wide and round-capped; the border is a copy of it in
        // translucent white at 10 px.
        if (drawStyle == null)
        {
            drawStyle = new Paint();
            drawStyle.setAntiAlias(true);
            drawStyle.setColor(0xFF3366FF);
            drawStyle.setStrokeCap(Paint.Cap.ROUND);
            drawStyle.setStrokeWidth(5f);
        }
        if (drawBorderStyle == null)
        {
            drawBorderStyle = new Paint(drawStyle);
            drawBorderStyle.setColor(0xFFFFFFFF);
            drawBorderStyle.setAlpha(180);
            drawBorderStyle.setStrokeWidth(10f);
        }
        if (labelStyle == null)
        {
            labelStyle = new Paint();
            labelStyle.setStyle(Paint.Style.FILL);
            labelStyle.setAntiAlias(true);
            labelStyle.setColor(0xFF3366FF);
            labelStyle.setTextSize(40);
            labelStyle.setTextAlign(Paint.Align.CENTER);
            labelStyle.setTypeface(Typeface.DEFAULT_BOLD);

            mLabelSafeMargin = 0;
        }
    }

    /**
     * Creates the named vector layer that holds the measure feature and adds it to the map.
     */
    protected void createMeasureLayer()
    {
        vLayer = new Vector(mMeasureNameLayer);

        _map.addLayer(vLayer);
    }

    public void setLabelSafeMargin(int margin)
    {
        mLabelSafeMargin = margin;
    }

    public int getLabelSafeMargin()
    {
        return mLabelSafeMargin;
    }

    public void setLabelOffsetY(int offset)
    {
        mLabelOffsetY = offset;
    }

    public int getLabelOffsetY()
    {
        return mLabelOffsetY;
    }

    /**
     * If active, the control is torn down on the old map first. _active is then cleared so that
     * activate runs its full setup on the new map instead of its reset branch.
     */
    @Override
    public void setMap(Map map)
    {
        boolean wasActive = _active;
        if (wasActive)
            deactivate();
        _map = map;

        if (wasActive)
        {
            _active = false;
            activate();
        }
    }

    @Override
    public void activate()
    {
        boolean _activeOrig = _active;
        super.activate();


        // Activating an already active control only resets the measure and empties the layer;
        // listeners stay registered as they were.
        if (_activeOrig)
        {
            finalizeMeasure();
            if (vLayer != null)
                vLayer.removeAllFeatures();
            return;
        }

        // Without a map and its panel no layer or listener is set up.
        if (_map == null || _map.getPanel() == null)
            return;

        // The layer is created once and reused across activations; otherwise only the old feature
        // is taken off it.
        if (vLayer == null)
        {
            createMeasureLayer();
        }
        else
        {
            if (feature != null)
                vLayer.removeFeature(feature);
        }
        finalizeMeasure();

        _map.getEvents().register(controlListener, "changeprojection");
        _map.getEvents().register(controlListener, "mapclicked");
        _map.getEvents().register(controlListener, "doubletap");
        _map.getEvents().register(controlListener, "featuretouched");
    }

    @Override
    public void deactivate()
    {
        // With no map or panel, nothing was registered, so only the base state is changed.
        if (_map == null || _map.getPanel() == null)
        {
            super.deactivate();
            return;
        }
        _map.getEvents().unregister(controlListener, "changeprojection");
        _map.getEvents().unregister(controlListener, "mapclicked");
        _map.getEvents().unregister(controlListener, "doubletap");
        _map.getEvents().unregister(controlListener, "featuretouched");
        if (vLayer != null)
        {
            vLayer.removeAllFeatures();
            _map.removeLayer(vLayer);
            // Nulled so the next activation creates and adds a new layer.
            vLayer = null;
        }
        finalizeMeasure();
        super.deactivate();
    }

    /**
     * Adds one tapped point. The pixel is truncated to int before conversion. The reprojection is
     * applied to a clone so that the drawn coordinate keeps the map's projection.
     */
    protected void updateMeasure(float pxX, float pxY)
    {
        if (Float.isNaN(pxX) || Float.isNaN(pxY))
            return;

        _lastPxX = pxX;
        _lastPxY = pxY;
        measureFinished = false;
        coordinatesList.add(_map.getCoordFromPixel(new Pixel((int)pxX, (int)pxY), false));
        measureCoordinatesList.add(coordinatesList.get(coordinatesList.size() - 1).clone());
        measureCoordinatesList.get(measureCoordinatesList.size() - 1).changeProjection(MEASUREMENT_PROJECTION);
        // First point of a measure: the feature is a single point with styles, label settings and
        // layer registration.
        if (coordinatesList.size() == 1)
        {
            Point newPoint = new Point(coordinatesList.get(coordinatesList.size() - 1).getX(), coordinatesList.get(coordinatesList.size() - 1).getY(), coordinatesList.get(coordinatesList.size() - 1).getProjection());
            pointList.add(newPoint);
            feature = new Feature(newPoint.clone());
            if (drawStyle != null)
                feature.addStyle(drawStyle);
            if (drawBorderStyle != null)
            {
                feature.addBorderStyle(drawBorderStyle);
                feature.setDrawBorder(true);
            }
            if (labelStyle != null)
                feature.setLabelStyle(labelStyle);
            feature.setLabelSafeMargin(mLabelSafeMargin);
            feature.setLabelOffsetY(mLabelOffsetY);
            vLayer.addFeature(feature);
        }
        else
        {
            Point newPoint = new Point(coordinatesList.get(coordinatesList.size() - 1).getX(), coordinatesList.get(coordinatesList.size() - 1).getY(), coordinatesList.get(coordinatesList.size() - 1).getProjection());
            pointList.add(newPoint);

            if (feature != null)
            {
                // The second point swaps the point geometry for a line over a copy of pointList.
                // Later points are appended to that line, and cached label pixels are cleared so
                // the label is placed again.
                if (pointList.size() == 2)
                {
                    Geometry line = new LineString(new ArrayList<Geometry>(pointList));
                    line.setDrawSegments(true);
                    feature.setGeometry(line);
                }
                else
                {
                    ((LineString) feature.getGeometry()).addComponent(newPoint.clone());
                    feature.clearLabelComputedPixels(true);
                }
                feature.setDrawBorder(drawBorderStyle != null);
            }
            else
            {
                Geometry line = new LineString(new ArrayList<Geometry>(pointList));
                line.setDrawSegments(true);
                feature = new Feature(line);
                // Path for a multi-point measure with no feature: it builds the line feature
                // directly, taking the feature's selected style when drawStyle is null.
                if (drawStyle == null)
                    drawStyle = new Paint(feature.getSelectedStyle());
                feature.addStyle(drawStyle);
                if (drawBorderStyle != null)
                {
                    feature.addBorderStyle(drawBorderStyle);
                    feature.setDrawBorder(true);
                }
                if (labelStyle != null)
                    feature.setLabelStyle(labelStyle);
                feature.setLabelSafeMargin(mLabelSafeMargin);
                feature.setLabelOffsetY(mLabelOffsetY);
                vLayer.addFeature(feature);
            }
        }

        // Runs last, once both coordinate lists hold the new tap.
        updateDistance();
    }

    /**
     * Adds only the newest segment, between the last two measure coordinates, and only when the
     * count changed since the previous call. Taps A, B and C add AB and then BC, giving AB+BC, and
     * a repeated call adds nothing.
     */
    protected void updateDistance()
    {
        int nPoints = measureCoordinatesList.size();
        if (nPoints > mMinPointsToFinalize)
        {
            if (pointListLength != nPoints)
            {
                distance = distance + _map.getAndroidCoordDistanceInMeters(measureCoordinatesList.get(nPoints - 2), measureCoordinatesList.get(nPoints - 1));
            }
            onDistanceUpdated();
        }

        pointListLength = measureCoordinatesList.size();
    }
}
