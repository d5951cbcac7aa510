/*
 * Keeps a list of map features as one layer that can be drawn and touched. It loads features
 * through a Format or from ready-made lists, styles them, and draws them in a fixed stacking
 * order. Loading adds the features at once on the calling thread and can move the map to their
 * combined bounds. Styling, selection, projection changes, map assignment and zoom-driven style
 * updates then run in VectorAsyncTask objects, and each task registers itself in mTasks before its
 * background step and removes itself when it finishes or is cancelled. Adding, removing and
 * clearing features, and the selection, projection and zoom walks, synchronize on _featureList.
 * onBeforeRemove tears the layer down and sets its lists to null, so it is the last call a layer
 * receives.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Vector extends Layer implements ActionListener {

	public static interface StyleHandler {
		public int checkPointStyleChangeForNewResolution(Vector layer);
		public int checkLineStyleChangeForNewResolution(Vector layer);
		public void changeStyleForNewResolution(Vector layer, int pointStyle, int lineStyle);
	}	

	/**
	 * Callback type for the four hooks of VectorAsyncTask. The before, done and cancel hooks
	 * receive the task itself, while the background hook receives null, so hooks that need the
	 * task test the argument with instanceof.
	 */
	protected interface GenericHandler {
	    void onHandle(Object data);
	}

	/**
	 * Features in index order: getFeature(i) reads this list directly, and within each drawing
	 * bucket features are painted in this order. The list also serves as the lock for adding,
	 * removing and clearing features and for several background walks. onBeforeRemove sets it to
	 * null.
	 */
	protected ArrayList<Feature> _featureList = new ArrayList<Feature>();		
	/**
	 * Parser used by the loadData overloads that take raw data; while it is null, those overloads
	 * return false without reading anything.
	 */
	protected Format _format = null;
	/**
	 * Read by the feature-list loadData overloads during each load; it affects only the batch
	 * being loaded, never data loaded earlier.
	 */
	protected boolean _centerInNewAddedData = false;
	
	/**
	 * Layer-wide value reached only through its getter and setter here; tolerances for each type
	 * from FeatureTypeGraphicConf are set on the feature itself.
	 */
	protected int _touchingTolerance = 0;
	/**
	 * Map tips registered through addMapTip. onBeforeRemove and display(false) destroy tips until
	 * this list is empty, so destroying a tip has to shrink the list.
	 */
	protected ArrayList<MapTip> _mapTipList = new ArrayList<MapTip>();
	/**
	 * Counter moved by addShowingMapTip and removeShowingMapTip; the decrement stops at zero, so
	 * the count never goes negative.
	 */
	protected int _ShowingMapTipCount = 0;
	
	protected boolean _destroyMapTipOnClose = false;
	StyleHandler _styleHandler;
	/**
	 * Last value applied by setUnselectFeaturesOnMapClick; it is written in that method's
	 * background step, after the features have been updated.
	 */
	protected boolean _unselectFeaturesOnMapClick = false;
	protected boolean _touchingEnabled = true;
    
    /**
     * Filled only by the styling methods, which decode a resource the first time its id appears.
     * containsIcon, containsIconId and getIcon read it, and onBeforeRemove clears it and sets it
     * to null.
     */
    protected HashMap<Integer, Bitmap> _iconList = new HashMap<Integer, Bitmap>(); // Caches the decoded icons by resource id
	
	protected boolean _showMaptipEnabled = true;
	protected boolean _selectionEnabled = true;
	
	/**
	 * Copied onto each feature when addFeature runs, so a later change affects only features added
	 * afterwards.
	 */
	protected boolean _recicleMarkerBitmapsOnDelete = false;
	/**
	 * Tasks that have started and not yet finished or been cancelled. It is null until the first
	 * registerTask call and null again after clearPendingTasks.
	 */
	protected List<VectorAsyncTask> mTasks;
	
	/**
	 * When true, the zoom-change task in actionPerformed refreshes the map once the feature styles
	 * have been updated.
	 */
	protected boolean _mRefreshOnZoomChange = false;
	/**
	 * In Google drawing mode, this flag makes the draw methods compute label positions and
	 * orientations in the background instead of drawing labels on the canvas.
	 */
	protected boolean _computeLabelOrientation = false;
	
	/**
	 * Unlike the constructor that takes only a name, this one explicitly turns the scale limit
	 * off.
	 */
	public Vector(){
		super();
		init();
		_visibilityScaleLimited = false;
	}
	
	/**
	 * Leaves the scale-limit flag as Layer set it.
	 */
	public Vector(String name){
		super(name);
		init();
	}
	
	/**
	 * Turns on scale-limited visibility, which enables the hide and show checks in actionPerformed
	 * for zoom and view events.
	 */
	public Vector(double maxVisibleScale){
		super();
		init();
		_visibilityScaleLimited = true;
		_maxVisibleScale = maxVisibleScale;
	}
	
	public Vector(String name, double maxVisibleScale){
		super(name);
		init();
		_visibilityScaleLimited = true;
		_maxVisibleScale = maxVisibleScale;
	}

	/**
	 * Sends the seven-argument Layer draw to the full draw with isGoogle false.
	 */
	@Override
	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth,
			int canvasHeight, boolean simplifyGeometries, boolean reconstruct, Matrix canvasMatrix) {
		draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, simplifyGeometries, reconstruct, canvasMatrix, false);
	}
	
	/**
	 * Parses data with _format and adds the features without any styling. It returns false when no
	 * format is set or when reading throws.
	 */
	public boolean loadData(Object data)
	{
		return loadData(data, null, null, null, null, null, null, null, null);
	}

	/**
	 * resources are icon resource ids matched to values by position; no selected icons and no
	 * paints are passed on.
	 */
	public boolean loadData(Object data, String propertyName, ArrayList<String> values,
            ArrayList<Integer> resources)
	{
		return loadData(data, propertyName, values, resources, null, null, null, null, null);
	}

	/**
	 * Parses data and hands the features to the graphics-based feature-list overload. The result
	 * of read is cast to a list of Feature. Any exception thrown inside the try, whether from
	 * reading, the cast or loading, is logged and becomes false.
	 */
	public boolean loadData(Object data, String propertyName, ArrayList<FeatureTypeGraphicConf> graphics,
            ArrayList<String> types, String selectablePropertyName, String navigablePropertyName, String labelPropertyName)
	{
		if(_format != null)
			try{
				return loadData((ArrayList<Feature>) _format.read(data), propertyName, graphics, types, selectablePropertyName, navigablePropertyName, labelPropertyName);
			}
			catch(Exception e){
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				return false;
			}
		else
			return false;
	}

	/**
	 * resources are used as the normal icons and selectedResources as the selected icons.
	 */
	public boolean loadData(Object data, String propertyName, ArrayList<String> values,
            ArrayList<Integer> resources, ArrayList<Integer> selectedResources)
	{
		return loadData(data, propertyName, values, resources, selectedResources, null, null, null, null);
	}

	public boolean loadData(Object data, String propertyName, ArrayList<String> values,
            ArrayList<Integer> resources,
            ArrayList<Integer> selectedResources, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles)
	{
		return loadData(data, propertyName, values, resources, selectedResources, styles, selectedStyles, null, null);
	}

	public boolean loadData(Object data, String propertyName, ArrayList<String> values,
            ArrayList<Integer> resources,
            ArrayList<Integer> selectedResources, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles,
            String selectablePropertyName)
	{
		return loadData(data, propertyName, values, resources, selectedResources, styles, selectedStyles, selectablePropertyName, null);
	}

	/**
	 * Same pattern as the other raw-data overloads: a missing format or any exception gives false,
	 * and otherwise the result of the feature-list overload is returned.
	 */
	public boolean loadData(Object data, String propertyName, ArrayList<String> values,
            ArrayList<Integer> resources,
            ArrayList<Integer> selectedResources, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles,
            String selectablePropertyName, String navigablePropertyName)
	{
		if(_format != null)
			try{
				return loadData((ArrayList<Feature>) _format.read(data), propertyName, values, resources, selectedResources, styles, selectedStyles, selectablePropertyName, navigablePropertyName);
			}
			catch(Exception e){
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				return false;
			}
		else
			return false;
	}

	/**
	 * The segment flags and segment styles are indexed like values: the entry at the matched
	 * value's position is applied to the feature's geometry.
	 */
	public boolean loadData(Object data, String propertyName, ArrayList<String> values,
            ArrayList<Integer> resources,
            ArrayList<Integer> selectedResources, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles,
            String selectablePropertyName, String navigablePropertyName,
            boolean[] drawGeometrySegments, Geometry.GeometrySegmentStyle[] drawGeometrySegmentsStyle)
	{
		if(_format != null)
			try{
				return loadData((ArrayList<Feature>)_format.read(data), propertyName, values, resources, selectedResources, styles, selectedStyles, selectablePropertyName, navigablePropertyName, drawGeometrySegments, drawGeometrySegmentsStyle);
			}
			catch(Exception e){
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				return false;
			}
		else
			return false;
	}

	/**
	 * Adds the features without styling; a null list gives false.
	 */
	public boolean loadData(ArrayList<Feature> featureList)
	{
	    return loadData(featureList, null, null, null, null, null, null, null, null);
	}

	/**
	 * images are icon resource ids matched to values by position and are applied only to Point
	 * geometries.
	 */
	public boolean loadData(ArrayList<Feature> featureList, String propertyName, ArrayList<String> values,
            ArrayList<Integer> images)
	{
	    return loadData(featureList, propertyName, values, images, null, null, null, null, null);
	}

	/**
	 * images are used as the normal icons and selectedImages as the selected icons.
	 */
	public boolean loadData(ArrayList<Feature> featureList, String propertyName,
            ArrayList<String> values, ArrayList<Integer> images, ArrayList<Integer> selectedImages)
	{
	    return loadData(featureList, propertyName, values, images, selectedImages, null, null, null, null);
	}

	public boolean loadData(ArrayList<Feature> featureList, String propertyName,
            ArrayList<String> values, ArrayList<Integer> images,
            ArrayList<Integer> selectedImages, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles)
	{
	    return loadData(featureList, propertyName, values, images, selectedImages, styles, selectedStyles, null, null);
	}

	public boolean loadData(ArrayList<Feature> featureList, String propertyName,
            ArrayList<String> values, ArrayList<Integer> images,
            ArrayList<Integer> selectedImages, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles,
            String selectablePropertyName)
	{
		return loadData(featureList, propertyName, values, images, selectedImages, styles, selectedStyles, selectablePropertyName, null);
	}

	/**
	 * Only Boolean true, or a String equal to "true" in any letter case, makes a feature
	 * selectable. Any other value, including a missing attribute, sets selectable to false and
	 * overwrites the earlier state. For example, "TRUE" gives true, while "yes" and Boolean.FALSE
	 * give false.
	 */
	protected void _setFeatureSelectable(Feature feature, String propertyName)
	{
	    if(feature != null && propertyName != null)
	    {
	        feature.setSelectable((feature.getAttributeValue(propertyName) instanceof Boolean && (Boolean)feature.getAttributeValue(propertyName)) ||
	                (feature.getAttributeValue(propertyName) instanceof String && ((String)feature.getAttributeValue(propertyName)).toLowerCase().compareTo("true") == 0));
	        // A selectable feature answers taps, as Facade's addPoint/addLine make it.
	        feature.setTouchable(feature.getSelectable());
	    }
	}

	/**
	 * Uses the same test as _setFeatureSelectable, true only for Boolean true or a
	 * case-insensitive "true". It sets navigability only and leaves touchability alone.
	 */
	protected void _setFeatureNavigable(Feature feature, String propertyName)
	{
		if(feature != null && propertyName != null)
		{
			feature.setNavigable((feature.getAttributeValue(propertyName) instanceof Boolean && (Boolean)feature.getAttributeValue(propertyName)) ||
					(feature.getAttributeValue(propertyName) instanceof String && ((String)feature.getAttributeValue(propertyName)).toLowerCase().compareTo("true") == 0));
		}
	}

	/**
	 * Copies the attribute into the label only when it is present, so a missing attribute keeps
	 * any earlier label. The attribute is expected to hold a String, because any non-null value is
	 * cast.
	 */
	protected void _setFeatureLabel(Feature feature, String propertyName)
	{
	    if(feature != null && propertyName != null && feature.getAttributeValue(propertyName) != null)
	    {
	        feature.setLabel((String)feature.getAttributeValue(propertyName));
	    }
	}

	/**
	 * Asks each listed task to cancel and interrupt its background step, but leaves mTasks in
	 * place. Entries leave the list only when a task's cancel or done hook calls removeTask.
	 */
	protected void cancelPendingTasks ()
	{
        if ((mTasks == null) || (mTasks.isEmpty())) {
            return;
        }
        for (VectorAsyncTask task : mTasks) {
            task.cancel(true);
        }
	}

	/**
	 * Cancels every pending task and drops the list itself, so mTasks ends up null.
	 */
	protected void clearPendingTasks ()
	{
        if ((mTasks == null) || (mTasks.isEmpty())) {
            return;
        }
        // The copy is walked after mTasks has been set to null, so removeTask, when a cancel hook
        // calls it, finds no list and returns without touching the copy being iterated.
        List<VectorAsyncTask> pendingTasks = new ArrayList<VectorAsyncTask>(mTasks);
        mTasks.clear();
        mTasks = null;
        for (VectorAsyncTask task : pendingTasks) {
            task.cancel(true);
        }
	}

	/**
	 * Adds each feature on the calling thread, so the features are listed and counted at once,
	 * while styling, selectability and navigability are applied later in a VectorAsyncTask. A true
	 * result means the task was started; completion is signalled by the "dataloaded" event from
	 * onDataLoaded. If addFeature throws on an entry, the catch returns false and the features
	 * added before it stay in the layer.
	 */
	public boolean loadData(ArrayList<Feature> featureList, String propertyName,
            ArrayList<String> values, ArrayList<Integer> images,
            ArrayList<Integer> selectedImages, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles,
            String selectablePropertyName, String navigablePropertyName)
	{
		if(featureList != null)
			try{
				int featuresCount = featureList.size();
				Extent extent = null;
				for(int i = 0; i < featuresCount; i++){
					Feature feature = featureList.get(i);
					addFeature(feature);
        			
					// The combined extent starts from a copy of the first feature's bounds, so
					// widening it never changes the bounds stored on that feature's geometry.
					if(_centerInNewAddedData && _map != null && feature.getGeometry() != null){
						Extent featureExtent = feature.getGeometry().getBounds();
            			
						// Features without bounds are skipped. Example: bounds (0,0)-(10,10) and
						// then (-5,2)-(8,20) give a combined extent of (-5,0)-(10,20), centred on
						// (2.5,10).
						if(featureExtent != null)
							if(extent == null)
								extent = featureExtent.clone();	// Starting extent
							else{
								// Only enlarge the extent if feature's extent is outside the extent
								if(featureExtent.getMinX() < extent.getMinX())
									extent.setMinX(featureExtent.getMinX());
								if(featureExtent.getMinY() < extent.getMinY())
									extent.setMinY(featureExtent.getMinY());
								if(featureExtent.getMaxX() > extent.getMaxX())
									extent.setMaxX(featureExtent.getMaxX());
								if(featureExtent.getMaxY() > extent.getMaxY())
									extent.setMaxY(featureExtent.getMaxY());
							}
					}
				}
    			
				// extent can only be non-null if _map was non-null in the loop, so _map is set
				// here. The map is not moved while it is still loading. The zoom passed is one
				// level below what getZoomForExtent returns, for example 11 when it returns 12.
				if(extent != null && !_map.isMapLoading())
					_map.moveTo(extent.getCenter(), _map.getZoomForExtent(extent) - 1);
    			
				// The hooks, in order: register the task before the background step, style this
				// batch in the background, then on completion unregister and call onDataLoaded. A
				// cancelled load only unregisters and never fires "dataloaded".
				VectorAsyncTask task = new VectorAsyncTask(new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    registerTask((VectorAsyncTask)o);
                		}
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	// Walks only the features of this batch, so features loaded earlier keep
                	// their styles and are not given another style on every load.
                	int featuresCount = featureList.size();
                	for(int i = 0; i < featuresCount; i++){
                		Feature feature = featureList.get(i);
                		if(feature == null)
                			continue;
                		// A style is applied only when both the property name and the value list
                		// are given. A feature whose attribute matches no value keeps the styles
                		// it already has.
                		if(propertyName != null && values != null)
                			_setFeatureStyle(feature, propertyName, values, images, selectedImages, styles, selectedStyles);
                		if(selectablePropertyName != null)
                			_setFeatureSelectable(feature, selectablePropertyName);
                	    if(navigablePropertyName != null)
                	        _setFeatureNavigable(feature, navigablePropertyName);
                	}
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                	onDataLoaded();
                    }    
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                    }    
                });
				// AsyncTask runs onPreExecute during execute() on the calling thread and delivers
				// the done or cancel hook on the UI thread, so the hooks that touch mTasks do not
				// run in the background step.
				task.execute();
				return true;
			}
			catch(Exception e){
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				return false;
			}
		else
			return false;
	}

	/**
	 * Same flow as the overload above, but with the hooks held in named variables; the background
	 * step also applies the segment flags and segment styles for each value.
	 */
	public boolean loadData(ArrayList<Feature> featureList, String propertyName,
            ArrayList<String> values, ArrayList<Integer> images,
            ArrayList<Integer> selectedImages, ArrayList<Paint> styles, ArrayList<Paint> selectedStyles,
            String selectablePropertyName, String navigablePropertyName,
            boolean[] drawGeometrySegments, Geometry.GeometrySegmentStyle[] drawGeometrySegmentsStyle)
	{
		if(featureList != null)
			try{
				int featuresCount = featureList.size();
				Extent extent = null;
				for(int i = 0; i < featuresCount; i++){
					Feature feature = featureList.get(i);
					addFeature(feature);
        			
					if(_centerInNewAddedData && _map!= null && feature.getGeometry() != null){
						Extent featureExtent = feature.getGeometry().getBounds();
            			
						if(featureExtent != null)
							if(extent == null)
								extent = featureExtent.clone();	// Starting extent
							else{
								// Only enlarge the extent if feature's extent is outside the extent
								if(featureExtent.getMinX() < extent.getMinX())
									extent.setMinX(featureExtent.getMinX());
								if(featureExtent.getMinY() < extent.getMinY())
									extent.setMinY(featureExtent.getMinY());
								if(featureExtent.getMaxX() > extent.getMaxX())
									extent.setMaxX(featureExtent.getMaxX());
								if(featureExtent.getMaxY() > extent.getMaxY())
									extent.setMaxY(featureExtent.getMaxY());
							}
					}
				}
    			
				// As in the overload above, the map is moved before the styling task is started.
				if(extent != null && !_map.isMapLoading())
					_map.moveTo(extent.getCenter(), _map.getZoomForExtent(extent) - 1);
    			
				GenericHandler registerTask = new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    registerTask((VectorAsyncTask)o);
                	}
                    } 
				};
				// Walks only the featureList passed in, the same batch that the loop above added.
				GenericHandler body = new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	int featuresCount = featureList.size();
                	for(int i = 0; i < featuresCount; i++){
                		Feature feature = featureList.get(i);
                		if(feature == null)
                			continue;
                		if(propertyName != null && values != null)
                			_setFeatureStyle(feature, propertyName, values, images, selectedImages, styles, selectedStyles, drawGeometrySegments, drawGeometrySegmentsStyle);
                		if(selectablePropertyName != null)
                			_setFeatureSelectable(feature, selectablePropertyName);
                	    if(navigablePropertyName != null)
                	        _setFeatureNavigable(feature, navigablePropertyName);
                	}
                    } 
				};
				GenericHandler done = new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                	onDataLoaded();
                    }
				};
				// A cancelled load leaves the batch in the layer, possibly only partly styled, and
				// fires no "dataloaded" event.
				GenericHandler cancel = new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                    }
				};
				VectorAsyncTask task = new VectorAsyncTask(registerTask, body, done, cancel);
                task.execute();
				return true;
			}
			catch(Exception e){
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				return false;
			}
		else
			return false;
	}

	/**
	 * Removes the first matching entry. A null or empty list is left alone, which is what the
	 * hooks of cancelled tasks meet after clearPendingTasks.
	 */
	protected void removeTask(VectorAsyncTask task) {
        if ((mTasks != null) && !mTasks.isEmpty()){
            mTasks.remove(task);
        }	    
	}

	/**
	 * Creates mTasks when it is missing, so the list exists again after clearPendingTasks has set
	 * it to null.
	 */
	protected void registerTask(VectorAsyncTask task) {
        if (mTasks == null) {
            mTasks = new ArrayList<VectorAsyncTask>();
        }
        mTasks.add(task);
	}


	/**
	 * types and graphics are parallel lists: the feature's attribute value is looked up in types,
	 * and the FeatureTypeGraphicConf at the same index styles the feature. This overload also
	 * applies labels and reprojects bounds before merging them. It moves the map only after
	 * execute() returns, whereas the other feature-list overloads move it before the task starts.
	 */
	public boolean loadData(ArrayList<Feature> featureList, String propertyName, ArrayList<FeatureTypeGraphicConf> graphics,
            ArrayList<String> types, String selectablePropertyName, String navigablePropertyName, String labelPropertyName)
	{
		if (featureList != null)
		{
			try {
				Extent extent = null;
				int featuresCount = featureList.size();
				for (int i=0; i < featuresCount; i++){
					Feature feature = featureList.get(i);
					addFeature(feature);
        			
					if (_centerInNewAddedData && _map != null && feature.getGeometry() != null) {
						Extent featureExtent = feature.getGeometry().getBounds();
            			
						if (featureExtent != null) {
							if (extent == null)
								{
									extent = featureExtent.clone();	// Starting extent
								}
							else {
								// Only enlarge the extent if feature's extent is outside the extent
							    Extent tempExtent = featureExtent;
							    // Bounds in a projection other than that of the first feature's
							    // bounds are cloned and reprojected, so the feature's own bounds
							    // stay unchanged. The first feature with bounds therefore fixes
							    // the projection of the combined extent.
							    if (tempExtent.getProjection().compareTo(extent.getProjection()) != 0) {
							        tempExtent = tempExtent.clone();
							        tempExtent.changeProjection(extent.getProjection());
							    }

								if (tempExtent.getMinX() < extent.getMinX())
									extent.setMinX(tempExtent.getMinX());
								if (tempExtent.getMinY() < extent.getMinY())
									extent.setMinY(tempExtent.getMinY());
								if (tempExtent.getMaxX() > extent.getMaxX())
									extent.setMaxX(tempExtent.getMaxX());
								if (tempExtent.getMaxY() > extent.getMaxY())
									extent.setMaxY(tempExtent.getMaxY());
							}
						}
					}
				}

				VectorAsyncTask task = new VectorAsyncTask(new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    registerTask((VectorAsyncTask)o);
                	}
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	int featuresCount = featureList.size();
                	for(int i = 0; i < featuresCount; i++){
                		Feature feature = featureList.get(i);
                		if(feature == null)
                			continue;
                		// Styling needs both the property name and the graphics list; types is
                		// then expected to be non-null as well, since setFeatureStyle calls
                		// indexOf on it.
                		if(propertyName != null && graphics != null)
                			setFeatureStyle(feature, propertyName, graphics, types);
                		if(selectablePropertyName != null)
                			_setFeatureSelectable(feature, selectablePropertyName);
                	    	if(navigablePropertyName != null)
                	    	{
                	        	_setFeatureNavigable(feature, navigablePropertyName);
                	    	}
                	    	// Label assignment appears only in this loading path.
                	    	if(labelPropertyName != null)
                	    	{
                			_setFeatureLabel(feature, labelPropertyName);
                		}
                	    }
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                	onDataLoaded();
                    }
                }, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                    }
                });
                task.execute();

                // Because this comes after execute(), the background styling may already be
                // running while the map moves. The same one-level-below zoom rule as the other
                // overloads applies.
                if ((extent != null) && !_map.isMapLoading()) {
                    _map.moveTo(extent.getCenter(), _map.getZoomForExtent(extent) - 1);
                }

				return true;
			}
			catch (Exception e) {
				Log.e("[Vector]", "Exception (loadData): " + e.getMessage());
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Pending tasks are cancelled first, before the lists they walk are emptied and set to null.
	 */
	@Override
	public void onBeforeRemove(){
	    clearPendingTasks();
	    int mapTipCount = _mapTipList.size();
	    if(mapTipCount > 0)
	    {
	    	// The loop stops only once destroying a tip has removed it from _mapTipList; it always
	    	// destroys the tip at index 0 again.
	    	while(_mapTipList.size() != 0)
	    	{
	    		_mapTipList.get(0).getFeature().destroyMapTip();
	    	}
	    }
	    _mapTipList.clear();
	    _mapTipList = null;

	    // Each feature is taken off the map before the list is cleared, because clearing only
	    // drops the references.
	    int featureCount = _featureList.size();
	    for(int i = 0; i < featureCount; i++){
	    	_featureList.get(i).removeFromMap(getMap());
	    }
	    clearFeatureList();
	    // After this point _featureList, _mapTipList and _iconList are null. getNumFeatures,
	    // setVisibility, clearFeatureBounds and unselectFeatures() check for that, but addFeature
	    // and the draw methods use the fields without a check.
	    _featureList = null;

	    _format = null;
	    _iconList.clear();
	    _iconList = null;

	    // The base class teardown runs last, after this layer's own state is gone.
	    super.onBeforeRemove();
	}

	/**
	 * Fires "dataloaded" carrying the layer name and then asks for a repaint. The load tasks call
	 * it from their done hook, on the UI thread.
	 */
	protected void onDataLoaded(){
		_events.trigger(new Event("dataloaded", _name));
		
		refresh();
	}

	/**
	 * Repaints only when the layer is attached to a map and visible; otherwise it does nothing.
	 */
	@Override
	public void refresh(){
		if(getMap() != null)
			if(_visibility)
				getMap().refreshMap();
	}

	/**
	 * Takes effect on the next feature-list load; it does not recenter the map on data that is
	 * already loaded.
	 */
	public void setCenterInNewAddedData(boolean centerInNewAddedData){
		_centerInNewAddedData = centerInNewAddedData;
	}

	public boolean getCenterInNewAddedData(){
		return _centerInNewAddedData;
	}

	public void setComputeLabelOrientation(boolean computeLabelOrientation){
		_computeLabelOrientation = computeLabelOrientation;
	}

	public boolean getComputeLabelOrientation(){
		return _computeLabelOrientation;
	}

	/**
	 * Every constructor calls this to tag the layer type as "Vector".
	 */
	public void init(){
		setType("Vector");
	}

	public void setDestroyMapTipOnclose(boolean destroyMapTipOnClose)
	{
		_destroyMapTipOnClose = destroyMapTipOnClose;
	}

	public boolean getDestroyMapTipOnClose()
	{
		return _destroyMapTipOnClose;
	}

	public boolean getShowMaptipEnabled()
	{
		return _showMaptipEnabled;
	}
	public void enableShowMaptip(boolean enable)
	{
		_showMaptipEnabled = enable;
	}

	public boolean isFeatureSelectionEnabled()
	{
		return _selectionEnabled;
	}
	public void enableFeatureSelection(boolean enable)
	{
		_selectionEnabled = enable;
	}

	public void setRecicleMarkerBitmapsOnDelete(boolean recicleMarkerBitmapsOnDelete)
	{
	    _recicleMarkerBitmapsOnDelete = recicleMarkerBitmapsOnDelete;
	}

	public boolean getRecicleMarkerBitmapsOnDelete()
	{
	    return _recicleMarkerBitmapsOnDelete;
	}
	
	/**
	 * Each addShowingMapTip call is expected to be matched by a removeShowingMapTip call; an extra
	 * remove at zero is ignored.
	 */
	public void addShowingMapTip()
	{
		_ShowingMapTipCount++;
	}
	public void removeShowingMapTip()
	{
		if(_ShowingMapTipCount > 0)
			_ShowingMapTipCount--;
	}

	public int getShowingMapTipCount()
	{
		return _ShowingMapTipCount;
	}

	/**
	 * Duplicates are not checked, and removeMapTip removes one occurrence at a time.
	 */
	public void addMapTip(MapTip mapTip)
	{
		_mapTipList.add(mapTip);
	}
	public void removeMapTip(MapTip mapTip)
	{
		_mapTipList.remove(mapTip);
	}
	/**
	 * Returns the live list rather than a copy, so changes made by a caller change the layer's
	 * state.
	 */
	public ArrayList<MapTip> getMapTipList()
	{
		return _mapTipList;
	}

	/**
	 * display(false) turns touching off and display(true) turns it back on.
	 */
	public void enableTouching(boolean enable){
		_touchingEnabled = enable;
	}

	public boolean isTouchinEnabled(){
		return _touchingEnabled;
	}

	public void setTouchingTolerance(int tolerance){
		_touchingTolerance = tolerance;
	}

	public int getTouchingTolerance(){
		return _touchingTolerance;
	}

	/**
	 * Applies the flag in a background task. Features are updated only when the new value differs
	 * from the stored one, and the stored value is written afterwards, with a refresh once the
	 * task is done. Features added later are not updated by this call.
	 */
	public void setUnselectFeaturesOnMapClick(boolean unselectFeaturesOnMapClick) {
	    new VectorAsyncTask(new GenericHandler() {
                @Override
                public void onHandle(Object o) {
            	if ((o != null) && (o instanceof VectorAsyncTask)) {
            	    registerTask((VectorAsyncTask)o);
            	}
                }
            }, new GenericHandler() {
                @Override
                public void onHandle(Object o) {
            	if (unselectFeaturesOnMapClick != _unselectFeaturesOnMapClick) {
                        int featuresCount = getNumFeatures();
                        for(int i = 0; i < featuresCount; i++) {
                            getFeature(i).setUnselectOnMapClick(unselectFeaturesOnMapClick);
                        }
            	}
            	_unselectFeaturesOnMapClick = unselectFeaturesOnMapClick;
                }
            }, new GenericHandler() {
                @Override
                public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                	refresh();
                }
            }, new GenericHandler() {
                @Override
                public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                }
            }).execute();
	}

	public boolean getUnselectFeaturesOnMapClick() {
		return _unselectFeaturesOnMapClick;
	}

	/**
	 * Passing null turns off the style check made at each draw.
	 */
	public void setStyleHandler(StyleHandler styleHandler)
	{
		_styleHandler = styleHandler;
	}

	protected StyleHandler getStyleHandler()
	{
		return _styleHandler;
	}
	
	public void setRefreshOnZoomChange(boolean refreshOnZoomChange)
	{
	    _mRefreshOnZoomChange = refreshOnZoomChange;
	}
	
	/**
	 * Attaches the layer without the loading-icon control, then assigns each feature to the map in
	 * a background task and refreshes once that is done.
	 */
	@Override
	public void setMap(final Map map)
	{
		_activeLoadingIconControl = false;
		super.setMap(map, false);
		
		VectorAsyncTask task = new VectorAsyncTask(new GenericHandler() {
	            @Override
	            public void onHandle(Object o) {
	        	if ((o != null) && (o instanceof VectorAsyncTask)) {
	        	    registerTask((VectorAsyncTask)o);
	        	    }
	            }
	        }, new GenericHandler() {
        	        @Override
        	        public void onHandle(Object o) {
	        	    assignFeatureListToMap(map);
	        	}
	        }, new GenericHandler() {
		        @Override
		            public void onHandle(Object o) {
		        	if ((o != null) && (o instanceof VectorAsyncTask)) {
		        	    removeTask((VectorAsyncTask)o);
		        	}
		        	refresh();
		            }
		        }, new GenericHandler() {
		            @Override
		            public void onHandle(Object o) {
		        	if ((o != null) && (o instanceof VectorAsyncTask)) {
	        	    	    removeTask((VectorAsyncTask)o);
		        	}
		            } 
		        });
		task.execute(); 		
	}

	/**
	 * Walks _featureList without taking its lock; setMap calls it from its background step.
	 */
	protected void assignFeatureListToMap(Map map){
		int featureCount = _featureList.size();
		for(int i = 0; i < featureCount; i++)
			_featureList.get(i).assignToMap(map);
	}

	/**
	 * Reports whether any feature other than the one with featureId reports a touch at the screen
	 * point. Ids are compared with compareTo, so featureId and every feature id must be non-null.
	 * Example: features "a" and "b" both under the point, with featureId "a", give true through
	 * "b".
	 */
	public boolean isTouchingAnotherFeature(String featureId, int screenPosX, int screenPosY)
	{
		int featureCount = _featureList.size();
		for(int i = 0; i < featureCount; i++)
		{
			if(_featureList.get(i).getId().compareTo(featureId) != 0)
				if(_featureList.get(i).isTouched(screenPosX, screenPosY))
					return true;
		}

		return false;
	}

	/**
	 * Hiding destroys every map tip, unselects all features in the background and disables
	 * touching; showing only re-enables touching.
	 */
	@Override
	public void display(boolean redraw){
		super.display(redraw);
		if(!redraw)
		{
			if(_mapTipList.size() > 0)
			{
				while(_mapTipList.size() != 0)
				{
					_mapTipList.get(0).getFeature().destroyMapTip();
				}
			}
			_mapTipList.clear();
			unselectFeatures();
			enableTouching(false);
		}
		else
			enableTouching(true);
	}

	/**
	 * Unselects every feature in a background task under the list lock and then refreshes the map.
	 */
	public void unselectFeatures()
	{
		VectorAsyncTask task = new VectorAsyncTask(new GenericHandler() {
	            @Override
	            public void onHandle(Object o) {
	        	if ((o != null) && (o instanceof VectorAsyncTask)) {
	        	    registerTask((VectorAsyncTask)o);
	        	    }
	            } 
	        }, new GenericHandler() {
	            @Override
	            public void onHandle(Object o) {
	        	// Checked because onBeforeRemove sets the list to null.
	        	if(_featureList != null)
	        	{
	        	    synchronized(_featureList) {
	        		int featureCount = _featureList.size();
	        		for(int f = 0; f < featureCount; f++)
	        		{
	        		    getFeature(f).unselect();
	        		}
	        	    }
	        	}
	            } 
	        }, new GenericHandler() {
	            @Override
	            public void onHandle(Object o) {
	        	if ((o != null) && (o instanceof VectorAsyncTask)) {
	        	    removeTask((VectorAsyncTask)o);
	        	}
		    	refresh();
	            } 
	        }, new GenericHandler() {
		        @Override
		            public void onHandle(Object o) {
		        	if ((o != null) && (o instanceof VectorAsyncTask)) {
		        	    removeTask((VectorAsyncTask)o);
		        	}
		            } 
		        });
		task.execute();
	}

	/**
	 * Unselects every feature except the ones whose id equals id. A null id, or a feature with a
	 * null id, means that feature is unselected too. Example: ids "a", "b" and "c" with id "b"
	 * unselect a and c.
	 */
	public void unselectFeatures(final String id)
	{
	    VectorAsyncTask task = new VectorAsyncTask(new GenericHandler() {
		        @Override
		        public void onHandle(Object o) {
		    	if ((o != null) && (o instanceof VectorAsyncTask)) {
		    	    registerTask((VectorAsyncTask)o);
		    	    }
		        }
		    }, new GenericHandler() {
		        @Override
		        public void onHandle(Object o) {
		    		synchronized(_featureList) {
		    			int featureCount = _featureList.size();
		    			for(int i = 0; i < featureCount; i++)
		    				if(id == null || getFeature(i).getId() == null || id.compareTo(getFeature(i).getId()) != 0)
					getFeature(i).unselect();
		    		}
		        }
		    }, new GenericHandler() {
		        @Override
		        public void onHandle(Object o) {
		        	if ((o != null) && (o instanceof VectorAsyncTask)) {
		        	    removeTask((VectorAsyncTask)o);
		        	}
		    	refresh();
		        }
		    }, new GenericHandler() {
		        @Override
		        public void onHandle(Object o) {
		        	if ((o != null) && (o instanceof VectorAsyncTask)) {
		        	    removeTask((VectorAsyncTask)o);
		        	 }
		        }
		    });
		task.execute();
	}

	/**
	 * Does nothing while the layer has no map, so its features stay listed.
	 */
	public void removeAllFeatures()
	{
		if(_map == null)
			return;

		int featureCount = getNumFeatures();

		if(featureCount > 0) {
		    // The touch listeners of all features are gathered first and removed in one call from
		    // the map panel and, when it exists, from the Google overlay panel.
		    List<View.OnTouchListener> touchListeners = new ArrayList<View.OnTouchListener>();
		    for (Feature f : _featureList) {
			touchListeners.add(f.getTouchListener());
		    }
		    _map.getPanel().removeTouchListeners(touchListeners);
		    if((_map.getGoogleView() != null) && (_map.getGoogleView().getOverlayPanel() != null)) {
			_map.getGoogleView().getOverlayPanel().removeTouchListeners(touchListeners);
		    }
		    touchListeners.clear();
		}

		// Removes the head repeatedly without a redraw and re-reads the count on each pass, so the
		// loop ends once the list is empty; clearFeatureList then clears anything left.
		while(featureCount > 0)
		{
			removeFeature(getFeature(0),false);
			featureCount = getNumFeatures();
		}
		clearFeatureList();
	}

	/**
	 * The feature must be non-null, since it is used before anything is added. Duplicates are not
	 * checked. The layer's bitmap-recycling setting is copied onto the feature before it is added,
	 * and one "addfeature" event fires for each call.
	 */
	public void addFeature(Feature feature){
	    feature.setRecicleMarkerBitmapOnDelete(getRecicleMarkerBitmapsOnDelete());
		synchronized(_featureList) {
			_featureList.add(feature);
		}
		feature.setLayer(this);
		_events.trigger(new Event("addfeature", feature));
	}

	/**
	 * Delegates for each element, so one "addfeature" event fires per feature.
	 */
	public void addFeatures(List<Feature> featuresList) {
	    int featuresCount = featuresList.size();
	    for(int i = 0; i < featuresCount; i++)
	    {
		addFeature(featuresList.get(i));
	    }
	}

	/**
	 * Redraws by default.
	 */
	public void removeFeature(Feature feature) {
		this.removeFeature(feature, true);
	}

	/**
	 * Removes the first equal entry. The "removefeature" event and the removal from the map happen
	 * even when the feature was not in the list.
	 */
	public void removeFeature(Feature feature, boolean redraw){
		// Waits while a background task walks the list
		synchronized(_featureList) {
			_featureList.remove(feature);
		}
		_events.trigger(new Event("removefeature", feature));
		feature.removeFromMap(getMap(), redraw);
	}

	/**
	 * Indexes outside 0..size-1 give null instead of throwing.
	 */
	public Feature getFeature(int index){
		if(index < 0 || index >= _featureList.size())
			return null;

		return _featureList.get(index);
	}

	/**
	 * Returns 0 once onBeforeRemove has set the list to null.
	 */
	public int getNumFeatures(){
		return _featureList != null ? _featureList.size() : 0;
	}

	/**
	 * Drops the references only; features stay on the map unless they were removed first, as
	 * removeAllFeatures and onBeforeRemove do.
	 */
	public void clearFeatureList(){
		synchronized(_featureList) {
			_featureList.clear();
		}
	}

	/**
	 * Calls clearBounds on each feature's geometry, skipping null features and null geometries; a
	 * null or empty list does nothing.
	 */
	public void clearFeatureBounds(){
		if(_featureList != null && !_featureList.isEmpty()){
			 for (Feature feature: _featureList){
				if(feature != null && feature.getGeometry() != null)
				     feature.getGeometry().clearBounds();
			 }
		}
	}

	/**
	 * Used only by the loadData overloads that take raw data.
	 */
	public void setFormat(Format format){
		_format = format;
	}

	/**
	 * Refreshes the map by default.
	 */
	@Override
	public void setVisibility(boolean visibility){
		setVisibility(visibility, true);
	}

	@Override
	public void setVisibility(boolean visibility, boolean doRefresh) {

		// Only a change from visible to hidden hides the map tips and marks every feature as not
		// drawn; becoming visible does neither.
		if (!visibility && (visibility != _visibility)) {
			if((_mapTipList != null) && (!_mapTipList.isEmpty())) {
				int mapTipListCount = _mapTipList.size();
				for(int i = 0; i < mapTipListCount; i++) {
					_mapTipList.get(i).hide();
				}
			}
			if((_featureList != null) && (!_featureList.isEmpty())) {
				for (Feature f : _featureList) {
					f.setDrawn(false);
				}
			}
		}
		// Refreshes only when asked to, when attached to a map, and when the value actually
		// changes.
		if(doRefresh)
		{
			if(getMap() != null)
				if(_visibility != visibility)
					getMap().refreshMap();
		}
		// The event carries the new value and fires only on a change; _visibility itself is
		// updated last.
		if(_visibility != visibility){
			_events.trigger(new Event("visibilitychanged", visibility));
		}
		_visibility = visibility;
	}

	/**
	 * Applies the FeatureTypeGraphicConf chosen by the feature's type attribute: icons and
	 * selected icons for points, normal, selected and border styles, per-scale and per-zoom style
	 * lists, label styles, map tip content, segment settings, touch settings and map tip
	 * positioning. A feature without a geometry, a layer without a map, or a null graphics list
	 * returns without changes.
	 */
	public void setFeatureStyle(Feature feature, String propertyName, ArrayList<FeatureTypeGraphicConf> graphics,
            ArrayList<String> types){
		if(feature.getGeometry() == null || _map == null)
			return;

		if(graphics == null)
			return;

		// types and graphics are parallel lists. For example, types ["school","hospital"] with the
		// attribute "hospital" gives index 1 and graphics.get(1). A missing attribute does
		// nothing, and a value not found in types only logs an error.
		String property = (String)feature.getAttributeValue(propertyName);
		if(property != null)
		{
			int typeIndex = types.indexOf(property);
			if(typeIndex >= 0)
			{
				// Icons are built only for Point geometries that have a resource id. A later
				// feature with the same id gets a new Marker around the cached Bitmap instead of a
				// second decode.
				if((feature.getGeometry() instanceof Point) && graphics.get(typeIndex).getResource() != null)
				{
					Marker marker;
					if(_iconList.containsKey(graphics.get(typeIndex).getResource())) {
	                // Icon has been created previously
	                marker = new Marker(_iconList.get(graphics.get(typeIndex).getResource()));
					} else {
					    Bitmap bitmap = BitmapFactory.decodeResource(
							    _map.getContext().getResources(), graphics.get(typeIndex).getResource());
					    marker = new Marker(bitmap);
				    _iconList.put(graphics.get(typeIndex).getResource(), bitmap);
					}
					// A resource position takes precedence over a pixel position, and only one of
					// them is applied.
					if (graphics.get(typeIndex).getResourcePosition() != null) {
					    marker.setMarkerPosition(graphics.get(typeIndex).getResourcePosition());
					}
					else if (graphics.get(typeIndex).getResourcePixelPosition() != null) {
					    marker.setGravityPoint(graphics.get(typeIndex).getResourcePixelPosition());
					}
					feature.setIconImage(marker);
					if(graphics.get(typeIndex).getSelectedResource() != null) {
					    Marker selectedMarker;
					    if(_iconList.containsKey(graphics.get(typeIndex).getSelectedResource())) {
						// Icon has been created previously
						selectedMarker = new Marker(_iconList.get(graphics.get(typeIndex).getSelectedResource()));
					    } else {
						Bitmap selectedBitmap = BitmapFactory.decodeResource(
								_map.getContext().getResources(), graphics.get(typeIndex).getSelectedResource());
						selectedMarker = new Marker(selectedBitmap);
					    _iconList.put(graphics.get(typeIndex).getSelectedResource(), selectedBitmap);
					    }
						if (graphics.get(typeIndex).getSelectedResourcePosition() != null) {
						    selectedMarker.setMarkerPosition(graphics.get(typeIndex).getSelectedResourcePosition());
						}
						else if (graphics.get(typeIndex).getSelectedResourcePixelPosition() != null) {
						    selectedMarker.setGravityPoint(graphics.get(typeIndex).getSelectedResourcePixelPosition());
						}
						feature.setSelectedIconImage(selectedMarker);
					}
				}
				// Each style is appended and then selected by its new last index. Example: a
				// feature with no styles gets the normal style at index 0 here and, further down,
				// the selected style at index 1 for its selected state.
				if(graphics.get(typeIndex).getStyle() != null)
				{
					feature.addStyle(graphics.get(typeIndex).getStyle());
					feature.selectStyle(feature.getNumStyles() - 1);
				}
		    // Per-scale lists are applied with the map's current scale, so the starting style
		    // matches the present view; actionPerformed later calls setStylesActives with the new
		    // scale and zoom.
		    if((graphics.get(typeIndex).getStylePerScaleList() != null) || (graphics.get(typeIndex).getSelectedStylePerScaleList() != null) ||
		       (graphics.get(typeIndex).getBorderStylePerScaleList() != null) || (graphics.get(typeIndex).getSelectedBorderStylePerScaleList() != null) ||
		       (graphics.get(typeIndex).getLabelStylePerScaleList() != null) || (graphics.get(typeIndex).getSelectedLabelStylePerScaleList() != null))
		    {
			double mapScale = getMap().getActualScale();
			if(graphics.get(typeIndex).getStylePerScaleList() != null)
				(feature).setStylePerScaleList(graphics.get(typeIndex).getStylePerScaleList(), mapScale);
			if(graphics.get(typeIndex).getSelectedStylePerScaleList() != null)
				(feature).setSelectedStylePerScaleList(graphics.get(typeIndex).getSelectedStylePerScaleList(), mapScale);
			if(graphics.get(typeIndex).getBorderStylePerScaleList() != null)
				(feature).setBorderStylePerScaleList(graphics.get(typeIndex).getBorderStylePerScaleList(), mapScale);
			if(graphics.get(typeIndex).getSelectedBorderStylePerScaleList() != null)
				(feature).setSelectedBorderStylePerScaleList(graphics.get(typeIndex).getSelectedBorderStylePerScaleList(), mapScale);
			if(graphics.get(typeIndex).getLabelStylePerScaleList() != null)
				(feature).setLabelStylePerScaleList(graphics.get(typeIndex).getLabelStylePerScaleList(), mapScale);
			if(graphics.get(typeIndex).getSelectedLabelStylePerScaleList() != null)
				(feature).setSelectedLabelStylePerScaleList(graphics.get(typeIndex).getSelectedLabelStylePerScaleList(), mapScale);
		    }
		    // The same applies to per-zoom lists, which use the map's current zoom level.
		    if((graphics.get(typeIndex).getStylePerZoomLevelList() != null) || (graphics.get(typeIndex).getSelectedStylePerZoomLevelList() != null) ||
		       (graphics.get(typeIndex).getBorderStylePerZoomLevelList() != null) || (graphics.get(typeIndex).getSelectedBorderStylePerZoomLevelList() != null) ||
		       (graphics.get(typeIndex).getLabelStylePerZoomLevelList() != null) || (graphics.get(typeIndex).getSelectedLabelStylePerZoomLevelList() != null))
		    {
			int zoom = getMap().getZoomLvl();
			if(graphics.get(typeIndex).getStylePerZoomLevelList() != null)
			    (feature).setStylePerZoomLevelList(graphics.get(typeIndex).getStylePerZoomLevelList(), zoom);
			if(graphics.get(typeIndex).getSelectedStylePerZoomLevelList() != null)
			    (feature).setSelectedStylePerZoomLevelList(graphics.get(typeIndex).getSelectedStylePerZoomLevelList(), zoom);
			if(graphics.get(typeIndex).getBorderStylePerZoomLevelList() != null)
			    (feature).setBorderStylePerZoomLevelList(graphics.get(typeIndex).getBorderStylePerZoomLevelList(), zoom);
			if(graphics.get(typeIndex).getSelectedBorderStylePerZoomLevelList() != null)
			    (feature).setSelectedBorderStylePerZoomLevelList(graphics.get(typeIndex).getSelectedBorderStylePerZoomLevelList(), zoom);
			if(graphics.get(typeIndex).getLabelStylePerZoomLevelList() != null)
			    (feature).setLabelStylePerZoomLevelList(graphics.get(typeIndex).getLabelStylePerZoomLevelList(), zoom);
			if(graphics.get(typeIndex).getSelectedLabelStylePerZoomLevelList() != null)
			    (feature).setSelectedLabelStylePerZoomLevelList(graphics.get(typeIndex).getSelectedLabelStylePerZoomLevelList(), zoom);
		    }
				if(graphics.get(typeIndex).getSelectedStyle() != null)
				{
					feature.addStyle(graphics.get(typeIndex).getSelectedStyle());
					feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
				}
				// A border style also switches border drawing on; a selected border style on its
				// own does not.
				if(graphics.get(typeIndex).getBorderStyle() != null)
				{
					feature.addBorderStyle(graphics.get(typeIndex).getBorderStyle());
					feature.selectBorderStyle(feature.getNumBorderStyles() - 1);
					feature.setDrawBorder(true);
				}
				if(graphics.get(typeIndex).getSelectedBorderStyle() != null)
				{
					feature.addBorderStyle(graphics.get(typeIndex).getSelectedBorderStyle());
					feature.selectBorderStyleWhenSelected(feature.getNumBorderStyles() - 1);
				}
				if(graphics.get(typeIndex).getLabelStyle() != null)
					feature.setLabelStyle(graphics.get(typeIndex).getLabelStyle());
				if(graphics.get(typeIndex).getLabelTextSafeMargin() != null) {
					feature.setLabelSafeMargin(graphics.get(typeIndex).getLabelTextSafeMargin());
				}
				if(graphics.get(typeIndex).getSelectedLabelStyle() != null)
					feature.setLabelSelectedStyle(graphics.get(typeIndex).getSelectedLabelStyle());
				// The setMapTipContent overload is chosen by which of offset and options are set:
				// both, offset only, options only, or neither.
				if(graphics.get(typeIndex).getMapTipContent() != null)
				{
					if(graphics.get(typeIndex).getMapTipOffset() != null && graphics.get(typeIndex).getMapTipOptions() != null)
						feature.setMapTipContent(graphics.get(typeIndex).getMapTipContent(), graphics.get(typeIndex)
								.getMapTipOffset(), graphics.get(typeIndex).getMapTipOptions());
					else if(graphics.get(typeIndex).getMapTipOffset() != null)
						feature.setMapTipContent(graphics.get(typeIndex).getMapTipContent(),
								graphics.get(typeIndex).getMapTipOffset());
					else if(graphics.get(typeIndex).getMapTipOptions() != null)
						feature.setMapTipContent(graphics.get(typeIndex).getMapTipContent(), graphics.get(typeIndex)
								.getMapTipOptions());
					else
						feature.setMapTipContent(graphics.get(typeIndex).getMapTipContent());
				}
				// Segment drawing settings are stored on the geometry, not on the feature.
				if(graphics.get(typeIndex).getDrawGeometrySegments() != null)
				{
					feature.getGeometry().setDrawSegments(graphics.get(typeIndex).getDrawGeometrySegments());
				}
				if(graphics.get(typeIndex).getDrawGeometryStyle() != null)
				{
					feature.getGeometry().setDrawSegmentsStyle(graphics.get(typeIndex).getDrawGeometryStyle());
				}
				if(graphics.get(typeIndex).getTouchingTolerance() != null)
				{
					feature.setTouchingTolerance(graphics.get(typeIndex).getTouchingTolerance());
				}
				if(graphics.get(typeIndex).getTouchPriority() != null)
				{
					feature.setTouchPriority(graphics.get(typeIndex).getTouchPriority());
				}
				if(graphics.get(typeIndex).getMaptipPositioningMode() != null)
				{
				    feature.setMaptipPositioningMode(graphics.get(typeIndex)
						    .getMaptipPositioningMode());
				}
			}
			else
				Log.e("[Vector]", "Property \"" + propertyName + "\" not found");
		}
	}

	/**
	 * values, images, selectedImages, styles and _selectedStyles are parallel lists: the position
	 * of the feature's attribute in values picks one entry from each. Each list is bounds-checked
	 * on its own, so a shorter list simply skips its part, and a value that is not found gives -1
	 * and applies nothing, without a log. Example: values ["a","b"], one image and two styles with
	 * the attribute "b" give no icon but styles.get(1).
	 */
	protected void _setFeatureStyle(Feature feature, String propertyName, ArrayList<String> values,
            ArrayList<Integer> images,
            ArrayList<Integer> selectedImages,
            ArrayList<Paint> styles, ArrayList<Paint> _selectedStyles)
	{
		if(feature.getGeometry() == null || _map == null)
			return;

		if(values == null)
			return;

		String property = (String)feature.getAttributeValue(propertyName);

		if(property != null)
		{
			int typeIndex = values.indexOf(property);

                        if(images != null)
			if(typeIndex >= 0 && typeIndex < images.size())
			{
				// Icons apply only to Point geometries; the selected icon is set only when a
				// normal icon was set for the same index.
				if(feature.getGeometry() instanceof Point)
				{
					Marker image;
					if(_iconList.containsKey(images.get(typeIndex))) {
					    // Icon has been created previously
					    image = new Marker(_iconList.get(images.get(typeIndex)));
					} else {
					    Bitmap bitmap = BitmapFactory.decodeResource(
						    _map.getContext().getResources(), images.get(typeIndex));
					    image = new Marker(bitmap);
				    _iconList.put(images.get(typeIndex), bitmap);
					}
					feature.setIconImage(image);
					if(selectedImages != null)
						if(typeIndex >= 0 && typeIndex < selectedImages.size())
						{
							Marker selectedImage;
							if(_iconList.containsKey(selectedImages.get(typeIndex))) {
	                        // Icon has been created previously
	                        selectedImage = new Marker(_iconList.get(selectedImages.get(typeIndex)));
							} else {
							    Bitmap bitmap = BitmapFactory.decodeResource(
								    _map.getContext().getResources(), selectedImages.get(typeIndex));
							    selectedImage = new Marker(bitmap);
								_iconList.put(selectedImages.get(typeIndex), bitmap);
							}
							feature.setSelectedIconImage(selectedImage);
						}
				}
			}
			// Styles apply to any geometry. The selected style is added only when a normal style
			// exists at that index, so it always lands directly after the normal one.
			if(styles != null)
				if(typeIndex >= 0 && typeIndex < styles.size())
				{
					feature.addStyle(styles.get(typeIndex));
					feature.selectStyle(feature.getNumStyles() - 1);
					if(_selectedStyles != null)
						if(typeIndex >= 0 && typeIndex < _selectedStyles.size())
						{
							feature.addStyle(_selectedStyles.get(typeIndex));
							feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
						}
				}

		}
	}

	/**
	 * Same matching as the variant above, plus a segment flag and a segment style per value.
	 */
	protected void _setFeatureStyle(Feature feature, String propertyName, ArrayList<String> values,
            ArrayList<Integer> images,
            ArrayList<Integer> selectedImages, ArrayList<Paint> styles, ArrayList<Paint> _selectedStyles, boolean[] drawGeometrySegments,
                                        Geometry.GeometrySegmentStyle[] drawGeometrySegmentsStyle)
	{
		if(feature.getGeometry() == null || _map == null)
			return;

		if(values == null)
			return;

		String property = (String)feature.getAttributeValue(propertyName);

		if(property != null)
		{
			int typeIndex = values.indexOf(property);

                        if(images != null)
			if(typeIndex >= 0 && typeIndex < images.size())
			{
				if(feature.getGeometry() instanceof Point)
				{
					Marker image;
					if(_iconList.containsKey(images.get(typeIndex))) {
					    // Icon has been created previously
					    image = new Marker(_iconList.get(images.get(typeIndex)));
					} else {
					    Bitmap bitmap = BitmapFactory.decodeResource(
						    _map.getContext().getResources(), images.get(typeIndex));
					    image = new Marker(bitmap);
				    _iconList.put(images.get(typeIndex), bitmap);
					}
					feature.setIconImage(image);
					if(selectedImages != null)
						if(typeIndex >= 0 && typeIndex < selectedImages.size())
						{
							Marker selectedImage;
							if(_iconList.containsKey(selectedImages.get(typeIndex))) {
	                        // Icon has been created previously
	                        selectedImage = new Marker(_iconList.get(selectedImages.get(typeIndex)));
							} else {
							    Bitmap bitmap = BitmapFactory.decodeResource(
								    _map.getContext().getResources(), selectedImages.get(typeIndex));
							    selectedImage = new Marker(bitmap);
								_iconList.put(selectedImages.get(typeIndex), bitmap);
							}
							feature.setSelectedIconImage(selectedImage);
						}
				}
			}
			if(styles != null)
				if(typeIndex >= 0 && typeIndex < styles.size())
				{
					feature.addStyle(styles.get(typeIndex));
					feature.selectStyle(feature.getNumStyles() - 1);
					if(_selectedStyles != null)
						if(typeIndex >= 0 && typeIndex < _selectedStyles.size())
						{
							feature.addStyle(_selectedStyles.get(typeIndex));
							feature.selectStyleWhenSelected(feature.getNumStyles() - 1);
						}
				}
			// The flag and the style are applied independently, each only when its array is long
			// enough. For example, a flag array of length 2 with index 2 leaves the geometry's
			// flag unchanged.
			if(drawGeometrySegments != null)
			{
			    if (typeIndex >= 0 && drawGeometrySegments.length > typeIndex) {
				((Geometry)feature.getGeometry()).setDrawSegments(drawGeometrySegments[typeIndex]);
			    }
			}

			if(drawGeometrySegmentsStyle != null)
			{
			    if (typeIndex >= 0 && drawGeometrySegmentsStyle.length > typeIndex) {
				Geometry.GeometrySegmentStyle style = drawGeometrySegmentsStyle[typeIndex];
				((Geometry)feature.getGeometry()).setDrawSegmentsStyle(style);
			    }
			}

		}

	}

	/**
	 * Scans the cached values, comparing Bitmaps with equals; null gives false.
	 */
	public boolean containsIcon(Bitmap bitmap){

		if(bitmap != null)
			return _iconList.containsValue(bitmap);

		return false;
	}

	public boolean containsIconId(int resourceId){

		return _iconList.containsKey(resourceId);
	}

	/**
	 * Returns null for an id this layer's styling has never decoded.
	 */
	public Bitmap getIcon(int resourceId){

		Bitmap bitmap = null;
		if(containsIconId(resourceId))
			bitmap = _iconList.get(resourceId);
		return bitmap;
	}

	/**
	 * Draw the object.
	 * @param canvas Canvas where is drawn the object.
	 * @param canvasWidth Canvas' width.
	 * @param canvasHeight Canvas' height.
	 */
	@Override
	public void draw(Canvas canvas, int canvasWidth, int canvasHeight) {

		// The base layer draws first, even when this layer is hidden or out of range.
		super.draw(canvas, canvasWidth, canvasHeight);

		if(!_visibility || !inRange)
            return;
		
		checkStyleHandler();

		// Draw order: unselected non-point features as they are met, then selected non-points,
		// then unselected points, then selected points, and finally the labels of every feature.
		// Points therefore sit above lines and areas, selected features above unselected ones, and
		// labels on top. Example: the list [lineA selected, pointB, lineC] paints lineC, lineA and
		// then pointB.
		ArrayList<Feature> selected = new ArrayList<Feature>();
		ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
		ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();

		Extent maxPanExtent = _map.getMaxPanExtent();

		int featuresCount = _featureList.size();
		for(int i = 0; i < featuresCount; i++){
			// Points are recognised by the simple class name "Point" of the geometry, so a
			// subclass with another name is drawn with the non-point features. Every listed
			// feature is expected to have a geometry here.
			String className = _featureList.get(i).getGeometry().getClass().getSimpleName();
			if(_featureList.get(i).isSelected()){
				if(className.compareTo("Point") == 0)
					selectedPoints.add(_featureList.get(i));
				else                  
					selected.add(_featureList.get(i));
			}
			else{
				if(className.compareTo("Point") == 0)
					unselectedPoints.add(_featureList.get(i));
				else
					_featureList.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
		}

		int selectedCount = selected.size();
		for(int i = 0; i < selectedCount; i++){
			selected.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
		}
		int unselectedPointsCount = unselectedPoints.size();
		for(int i = 0; i < unselectedPointsCount; i++){
			unselectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
		}
		int selectedPointsCount = selectedPoints.size();
		for(int i = 0; i < selectedPointsCount; i++){
			selectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
		}
		
		// Labels are drawn for every feature, after all geometries.
		featuresCount = _featureList.size();
		for(int i = 0; i < featuresCount; i++){
			_featureList.get(i).drawLabel(canvas, canvasWidth, canvasHeight, maxPanExtent);
		}

		selected.clear();
		unselectedPoints.clear();
		selectedPoints.clear();
	}

	@Override
	public void draw(Canvas canvas, int canvasWidth, int canvasHeight, Matrix canvasMatrix) {
		draw(canvas, canvasWidth, canvasHeight, canvasMatrix, false);
	}

	/**
	 * Uses the same stacking order as the three-argument draw. A non-null canvasMatrix selects the
	 * matrix-based feature draw; otherwise width and height are passed. Only features whose
	 * hasLabel() is true are collected for labelling.
	 */
	public void draw(Canvas canvas, int canvasWidth, int canvasHeight, final Matrix canvasMatrix, boolean isGoogle) {

		super.draw(canvas, canvasWidth, canvasHeight);

		if(!_visibility || !inRange)
            return;
		
		checkStyleHandler();

		ArrayList<Feature> selected = new ArrayList<Feature>();
		ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
		ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();
		final ArrayList<Feature> labelFeatures = new ArrayList<Feature>();

		Extent maxPanExtent = _map.getMaxPanExtent();

		int featuresCount = _featureList.size();
		for(int i = 0; i < featuresCount; i++){
			Feature feature = _featureList.get(i);
			String className = feature.getGeometry().getClass().getSimpleName();
			if(feature.hasLabel())
				labelFeatures.add(feature);
			if(feature.isSelected()){
				if(className.compareTo("Point") == 0)
					selectedPoints.add(feature);
				else
					selected.add(feature);
			}
			else{
				if(className.compareTo("Point") == 0)
					unselectedPoints.add(feature);
				else if(canvasMatrix != null)
					feature.draw(canvas, canvasMatrix, maxPanExtent, isGoogle);
				else
					feature.draw(canvas, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
		}

		int selectedCount = selected.size();
		for(int i = 0; i < selectedCount; i++){
			if(canvasMatrix != null)
				selected.get(i).draw(canvas, canvasMatrix, maxPanExtent, isGoogle);
			else
				selected.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		selected.clear();
		int unselectedPointsCount = unselectedPoints.size();
		for(int i = 0; i < unselectedPointsCount; i++){
			if(canvasMatrix != null)
				unselectedPoints.get(i).draw(canvas, canvasMatrix, maxPanExtent, isGoogle);
			else
				unselectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		unselectedPoints.clear();
		int selectedPointsCount = selectedPoints.size();
		for(int i = 0; i < selectedPointsCount; i++){
			if(canvasMatrix != null)
				selectedPoints.get(i).draw(canvas, canvasMatrix, maxPanExtent, isGoogle);
			else
				selectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		selectedPoints.clear();

		if(!labelFeatures.isEmpty())
		{
			// In Google mode with label orientation on, no labels are drawn in this call. Their
			// positions and orientations are computed in a background task from the Google map's
			// current centre and projection, or from nulls when the Google view is not visible.
			if(isGoogle && _computeLabelOrientation)
			{
				LatLng center;
				Projection projection;
				if(getMap().googleMapsViewVisible())
				{
					center = getMap().getGoogleView().getCenter();
					projection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
				}
				else
				{
					center = null;
					projection = null;
				}
				final LatLng mapGoogleCenter = center;
				final Projection mapGoogleProjection = projection;
				// Label positions and orientations are computed in background
				new VectorAsyncTask(null, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						int labelCount = labelFeatures.size();
						for(int i = 0; i < labelCount; i++)
							labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, canvasMatrix);
					}
				}, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						labelFeatures.clear();
					}
				}, null).execute();
			}
			else
			{
				// Otherwise the labels are drawn here, with canvasMatrix passed on as given, even
				// when it is null.
				int labelCount = labelFeatures.size();
				for(int i = 0; i < labelCount; i++)
					labelFeatures.get(i).drawLabel(canvas, canvasMatrix, maxPanExtent, isGoogle);
				labelFeatures.clear();
			}
		}
	}

	/**
	 * Draw the resizable or the non resizable features of the layer.
	 * @param canvas Canvas where is drawn the object.
	 * @param canvasWidth Canvas' width.
	 * @param canvasHeight Canvas' height.
	 * @param simplifyGeometries Draw only the resizable features.
	 * @param reconstruct Draw only the non resizable features.
	 * @param canvasMatrix canvasMatrix.
	 */
	@Override
	public void draw(Canvas canvas, int canvasWidth, int canvasHeight, boolean simplifyGeometries, boolean reconstruct, Matrix canvasMatrix) {

		// Visibility is checked before the base layer draws, and the style handler runs even when
		// both flags are set and nothing is drawn. With neither flag set, the method falls back to
		// the three-argument draw, which does not use canvasMatrix.
		if(!_visibility || !inRange)
            return;
		
		checkStyleHandler();

		if(simplifyGeometries && reconstruct)
			return;

		// Simplify pass: only resizable features enter the buckets, in the usual stacking order,
		// yet labels are drawn for every feature.
		if(simplifyGeometries)
		{
			super.draw(canvas, canvasWidth, canvasHeight);

			ArrayList<Feature> selected = new ArrayList<Feature>();
			ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
			ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();

			Extent maxPanExtent = _map.getMaxPanExtent();

			int featuresCount = _featureList.size();
			for(int i = 0; i < featuresCount; i++){
				Feature feature = _featureList.get(i);
				String className = feature.getGeometry().getClass().getSimpleName();
				if(feature.isResizable())
				{
					if(feature.isSelected()){
						if(className.compareTo("Point") == 0)
							selectedPoints.add(feature);
						else
							selected.add(feature);
					}
					else{
						if(className.compareTo("Point") == 0)
							unselectedPoints.add(feature);
						else if(canvasMatrix != null)
							feature.draw(canvas, canvasMatrix, maxPanExtent);
						else
							feature.draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
					}
				}
			}
			
			int selectedCount = selected.size();
			for(int i = 0; i < selectedCount; i++){
				if(canvasMatrix != null)
					selected.get(i).draw(canvas, canvasMatrix, maxPanExtent);
				else
					selected.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			selected.clear();
			int unselectedPointsCount = unselectedPoints.size();
			for(int i = 0; i < unselectedPointsCount; i++){
				if(canvasMatrix != null)
					unselectedPoints.get(i).draw(canvas, canvasMatrix, maxPanExtent);
				else
					unselectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			unselectedPoints.clear();
			int selectedPointsCount = selectedPoints.size();
			for(int i = 0; i < selectedPointsCount; i++){
				if(canvasMatrix != null)
					selectedPoints.get(i).draw(canvas, canvasMatrix, maxPanExtent);
				else
					selectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			
			featuresCount = _featureList.size();
			for(int i = 0; i < featuresCount; i++){
				Feature feature = _featureList.get(i);
				if(canvasMatrix != null)
					feature.drawLabel(canvas, canvasMatrix, maxPanExtent);
				else
					feature.drawLabel(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			selectedPoints.clear();
		}
		else if(reconstruct){
			// Reconstruct pass: only non-resizable features are drawn, in the same order. Across
			// one simplify pass and one reconstruct pass each geometry is drawn once, but labels
			// are drawn in both.
			super.draw(canvas, canvasWidth, canvasHeight);
			
			ArrayList<Feature> selected = new ArrayList<Feature>();
			ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
			ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();

			Extent maxPanExtent = _map.getMaxPanExtent();

			int featuresCount = _featureList.size();
			for(int i = 0; i < featuresCount; i++){
				Feature feature = _featureList.get(i);
				String className = feature.getGeometry().getClass().getSimpleName();
				if(!feature.isResizable())
				{
					if(feature.isSelected()){
						if(className.compareTo("Point") == 0)
							selectedPoints.add(feature);
						else
							selected.add(feature);
					}
					else{
						if(className.compareTo("Point") == 0)
							unselectedPoints.add(feature);
						else if(canvasMatrix != null)
							feature.draw(canvas, canvasMatrix, maxPanExtent);
						else
							feature.draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
					}
				}
			}

			int selectedCount = selected.size();
			for(int i = 0; i < selectedCount; i++){
				if(canvasMatrix != null)
					selected.get(i).draw(canvas, canvasMatrix, maxPanExtent);
				else
					selected.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			selected.clear();
			int unselectedPointsCount = unselectedPoints.size();
			for(int i = 0; i < unselectedPointsCount; i++){
				if(canvasMatrix != null)
					unselectedPoints.get(i).draw(canvas, canvasMatrix, maxPanExtent);
				else
					unselectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			unselectedPoints.clear();
			int selectedPointsCount = selectedPoints.size();
			for(int i = 0; i < selectedPointsCount; i++){
				if(canvasMatrix != null)
					selectedPoints.get(i).draw(canvas, canvasMatrix, maxPanExtent);
				else
					selectedPoints.get(i).draw(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
			selectedPoints.clear();

			featuresCount = _featureList.size();
			for(int i = 0; i < featuresCount; i++){
				Feature feature = _featureList.get(i);
				if(canvasMatrix != null)
					feature.drawLabel(canvas, canvasMatrix, maxPanExtent);
				else
					feature.drawLabel(canvas, canvasWidth, canvasHeight, maxPanExtent);
			}
		}
		else
			draw(canvas, canvasWidth, canvasHeight);
	}

	/**
	 * Java evaluates the arguments left to right, so the point check runs before the line check,
	 * and both run before changeStyleForNewResolution.
	 */
	protected void checkStyleHandler() {
		if(_styleHandler != null){
			_styleHandler.changeStyleForNewResolution(this, _styleHandler.checkPointStyleChangeForNewResolution(this),
					_styleHandler.checkLineStyleChangeForNewResolution(this));
		}
	}

	/**
	 * Draws with Google mode off.
	 */
	@Override
	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight) {
		draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, false);
	}

	@Override
	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight, Matrix canvasMatrix) {
		draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, canvasMatrix, false);
	}

	/**
	 * Uses the same stacking order as the other draw methods, but draws features against
	 * imageMaxExtent. Its background label computation passes no canvas matrix, while the
	 * matrix-based draws pass one.
	 */
	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight, boolean isGoogle) {

		super.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight);

		if(!_visibility || !inRange)
            return;
		
		checkStyleHandler();

		ArrayList<Feature> selected = new ArrayList<Feature>();
		ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
		ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();
		final ArrayList<Feature> labelFeatures = new ArrayList<Feature>();

		Extent maxPanExtent = _map.getMaxPanExtent();

		int featuresCount = _featureList.size();
		for(int i = 0; i < featuresCount; i++){
			Feature feature = _featureList.get(i);
			String className = feature.getGeometry().getClass().getSimpleName();
			if(feature.hasLabel())
				labelFeatures.add(feature);
			if(feature.isSelected()){
				if(className.compareTo("Point") == 0)
					selectedPoints.add(feature);
				else
					selected.add(feature);
			}
			else{
				if(className.compareTo("Point") == 0)
					unselectedPoints.add(feature);
				else
					feature.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
		}

		int selectedCount = selected.size();
		for(int i = 0; i < selectedCount; i++){
			selected.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		int unselectedPointsCount = unselectedPoints.size();
		for(int i = 0; i < unselectedPointsCount; i++){
			unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		int selectedPointsCount = selectedPoints.size();
		for(int i = 0; i < selectedPointsCount; i++){
			selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}

		// Labels follow the same rule as in the matrix draw: computed in the background in Google
		// mode with orientation on, and drawn directly otherwise.
		if(!labelFeatures.isEmpty())
		{
			if(isGoogle && _computeLabelOrientation)
			{
				LatLng center;
				Projection projection;
				if(getMap().googleMapsViewVisible())
				{
					center = getMap().getGoogleView().getCenter();
					projection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
				}
				else
				{
					center = null;
					projection = null;
				}
				final LatLng mapGoogleCenter = center;
				final Projection mapGoogleProjection = projection;
				// Label positions and orientations are computed in background
				new VectorAsyncTask(null, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						int labelCount = labelFeatures.size();
						for(int i = 0; i < labelCount; i++)
							labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection);
					}
				}, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						labelFeatures.clear();
					}
				}, null).execute();
			}
			else
			{
				int labelCount = labelFeatures.size();
				for(int i = 0; i < labelCount; i++)
					labelFeatures.get(i).drawLabel(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
				labelFeatures.clear();
			}
		}

		selected.clear();
		unselectedPoints.clear();
		selectedPoints.clear();
	}
	
	/**
	 * Combines imageMaxExtent with the matrix choice: a non-null canvasMatrix uses the
	 * matrix-based feature draw, and otherwise width and height are passed.
	 */
	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight, final Matrix canvasMatrix, boolean isGoogle) {

		super.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight);

		if(!_visibility || !inRange)
            return;
		
		checkStyleHandler();

		ArrayList<Feature> selected = new ArrayList<Feature>();
		ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
		ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();
		final ArrayList<Feature> labelFeatures = new ArrayList<Feature>();

		Extent maxPanExtent = _map.getMaxPanExtent();

		int featuresCount = _featureList.size();
		for(int i = 0; i < featuresCount; i++){
			Feature feature = _featureList.get(i);
			String className = feature.getGeometry().getClass().getSimpleName();
			if(feature.hasLabel())
				labelFeatures.add(feature);
			if(feature.isSelected()){
				if(className.compareTo("Point") == 0)
					selectedPoints.add(feature);
				else
					selected.add(feature);
			}
			else{
				if(className.compareTo("Point") == 0)
					unselectedPoints.add(feature);
				else if(canvasMatrix != null)
					feature.draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					feature.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
		}

		int selectedCount = selected.size();
		for(int i = 0; i < selectedCount; i++){
			if(canvasMatrix != null)
				selected.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
			else
				selected.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		selected.clear();
		int unselectedPointsCount = unselectedPoints.size();
		for(int i = 0; i < unselectedPointsCount; i++){
			if(canvasMatrix != null)
				unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
			else
				unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		unselectedPoints.clear();
		int selectedPointsCount = selectedPoints.size();
		for(int i = 0; i < selectedPointsCount; i++){
			if(canvasMatrix != null)
				selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
			else
				selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
		}
		selectedPoints.clear();
		
		if(!labelFeatures.isEmpty())
		{
			if(isGoogle && _computeLabelOrientation)
			{
				LatLng center;
				Projection projection;
				if(getMap().googleMapsViewVisible())
				{
					center = getMap().getGoogleView().getCenter();
					projection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
				}
				else
				{
					center = null;
					projection = null;
				}
				final LatLng mapGoogleCenter = center;
				final Projection mapGoogleProjection = projection;
				// Label positions and orientations are computed in background
				new VectorAsyncTask(null, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						int labelCount = labelFeatures.size();
						for(int i = 0; i < labelCount; i++)
							labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, canvasMatrix);
					}
				}, new GenericHandler() {
					@Override
					public void onHandle(Object o) {
						labelFeatures.clear();
					}
				}, null).execute();
			}
			else
			{
				int labelCount = labelFeatures.size();
				for(int i = 0; i < labelCount; i++)
					labelFeatures.get(i).drawLabel(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				labelFeatures.clear();
			}
		}
	}

	/**
	 * Draw the resizable or the non resizable features of the layer.
	 * @param canvas Canvas where is drawn the object.
	 * @param imageMaxExtent Extent of the image.
	 * @param canvasWidth Canvas' width.
	 * @param canvasHeight Canvas' height.
	 * @param simplifyGeometries Draw only the resizable features.
	 * @param reconstruct Draw only the non resizable features.
	 * @param canvasMatrix canvasMatrix.
	 * @param isGoogle Passed to the features when they are drawn.
	 */
	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight, boolean simplifyGeometries, boolean reconstruct, final Matrix canvasMatrix, boolean isGoogle) {

		// The two-pass split is the same as in the six-argument draw, with imageMaxExtent and
		// isGoogle passed on, and labels go only to features whose hasLabel() is true. With
		// neither flag set, it falls back to the three-argument draw, which uses none of
		// imageMaxExtent, canvasMatrix or isGoogle.
		if(!_visibility || !inRange)
            return;
		
		checkStyleHandler();

		if(simplifyGeometries && reconstruct)
			return;

		if(simplifyGeometries)
		{
			super.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight);

			ArrayList<Feature> selected = new ArrayList<Feature>();
			ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
			ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();
			final ArrayList<Feature> labelFeatures = new ArrayList<Feature>();

			Extent maxPanExtent = _map.getMaxPanExtent();

			int featuresCount = _featureList.size();
			for(int i = 0; i < featuresCount; i++){
				Feature feature = _featureList.get(i);
				String className = feature.getGeometry().getClass().getSimpleName();
				if(feature.hasLabel())
					labelFeatures.add(feature);
				// Every feature with a label is collected, but only resizable features are drawn
				// in this pass.
				if(feature.isResizable())
				{
					if(feature.isSelected()){
						if(className.compareTo("Point") == 0)
							selectedPoints.add(feature);
						else
							selected.add(feature);
					}
					else{
						if(className.compareTo("Point") == 0)
							unselectedPoints.add(feature);
						else if(canvasMatrix != null)
							feature.draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
						else
							feature.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
					}
				}
			}
			
			int selectedCount = selected.size();
			for(int i = 0; i < selectedCount; i++){
				if(canvasMatrix != null)
					selected.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					selected.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
			selected.clear();
			int unselectedPointsCount = unselectedPoints.size();
			for(int i = 0; i < unselectedPointsCount; i++){
				if(canvasMatrix != null)
					unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
			unselectedPoints.clear();
			int selectedPointsCount = selectedPoints.size();
			for(int i = 0; i < selectedPointsCount; i++){
				if(canvasMatrix != null)
					selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}

			if(!labelFeatures.isEmpty())
			{
				// In Google mode with orientation on, the simplify pass draws no labels and hands
				// them to an unregistered background task instead.
				if(isGoogle && _computeLabelOrientation)
				{
					LatLng center;
					Projection projection;
					if(getMap().googleMapsViewVisible())
					{
						center = getMap().getGoogleView().getCenter();
						projection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
					}
					else
					{
						center = null;
						projection = null;
					}
					final LatLng mapGoogleCenter = center;
					final Projection mapGoogleProjection = projection;
					// Label positions and orientations are computed in background
					new VectorAsyncTask(null, new GenericHandler() {
						@Override
						public void onHandle(Object o) {
							int labelCount = labelFeatures.size();
							for(int i = 0; i < labelCount; i++)
								labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, canvasMatrix);
						}
					}, new GenericHandler() {
						@Override
						public void onHandle(Object o) {
							labelFeatures.clear();
						}
					}, null).execute();
				}
				else
				{
					int labelCount = labelFeatures.size();
					for(int i = 0; i < labelCount; i++){
						Feature feature = labelFeatures.get(i);
						if(canvasMatrix != null)
							feature.drawLabel(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
						else
							feature.drawLabel(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
					}
					labelFeatures.clear();
				}
			}
			selectedPoints.clear();
		}
		else if(reconstruct){
			// Only non-resizable features are drawn here; labels are still collected from every
			// feature that has one.
			super.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight);
			
			ArrayList<Feature> selected = new ArrayList<Feature>();
			ArrayList<Feature> selectedPoints = new ArrayList<Feature>();
			ArrayList<Feature> unselectedPoints = new ArrayList<Feature>();
			final ArrayList<Feature> labelFeatures = new ArrayList<Feature>();

			Extent maxPanExtent = _map.getMaxPanExtent();

			int featuresCount = _featureList.size();
			for(int i = 0; i < featuresCount; i++){
				Feature feature = _featureList.get(i);
				String className = feature.getGeometry().getClass().getSimpleName();
				if(feature.hasLabel())
					labelFeatures.add(feature);
				if(!feature.isResizable())
				{
					if(feature.isSelected()){
						if(className.compareTo("Point") == 0)
							selectedPoints.add(feature);
						else
							selected.add(feature);
					}
					else{
						if(className.compareTo("Point") == 0)
							unselectedPoints.add(feature);
						else if(canvasMatrix != null)
							feature.draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
						else
							feature.draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
					}
				}
			}

			int selectedCount = selected.size();
			for(int i = 0; i < selectedCount; i++){
				if(canvasMatrix != null)
					selected.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					selected.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
			selected.clear();
			int unselectedPointsCount = unselectedPoints.size();
			for(int i = 0; i < unselectedPointsCount; i++){
				if(canvasMatrix != null)
					unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					unselectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
			unselectedPoints.clear();
			int selectedPointsCount = selectedPoints.size();
			for(int i = 0; i < selectedPointsCount; i++){
				if(canvasMatrix != null)
					selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
				else
					selectedPoints.get(i).draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
			}
			selectedPoints.clear();

			// The same label rule as in the simplify pass, applied after the non-resizable
			// geometries.
			if(!labelFeatures.isEmpty())
			{
				if(isGoogle && _computeLabelOrientation)
				{
					LatLng center;
					Projection projection;
					if(getMap().googleMapsViewVisible())
					{
						center = getMap().getGoogleView().getCenter();
						projection = getMap().getGoogleView().getGoogleMapObject().getGoogleMap().getProjection();
					}
					else
					{
						center = null;
						projection = null;
					}
					final LatLng mapGoogleCenter = center;
					final Projection mapGoogleProjection = projection;
					// Label positions and orientations are computed in background
					new VectorAsyncTask(null, new GenericHandler() {
						@Override
						public void onHandle(Object o) {
							int labelCount = labelFeatures.size();
							for(int i = 0; i < labelCount; i++)
								labelFeatures.get(i).clearAndComputeTextLabelPositionOrientation(mapGoogleCenter, mapGoogleProjection, canvasMatrix);
						}
					}, new GenericHandler() {
						@Override
						public void onHandle(Object o) {
							labelFeatures.clear();
						}
					}, null).execute();
				}
				else
				{
					int labelCount = labelFeatures.size();
					for(int i = 0; i < labelCount; i++){
						Feature feature = labelFeatures.get(i);
						if(canvasMatrix != null)
							feature.drawLabel(canvas, imageMaxExtent, canvasMatrix, maxPanExtent, isGoogle);
						else
							feature.drawLabel(canvas, imageMaxExtent, canvasWidth, canvasHeight, maxPanExtent, isGoogle);
					}
					labelFeatures.clear();
				}
			}
		}
		else
			draw(canvas, canvasWidth, canvasHeight);
	}

	/**
	 * Adapts AsyncTask to four optional hooks. onPreExecute runs during execute() on the calling
	 * thread, onPostExecute and onCancelled run on the UI thread, and doInBackground runs on a
	 * worker thread. AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so
	 * the done hook never runs after a cancellation.
	 */
	static class VectorAsyncTask extends AsyncTask<Void, Void, Void> {

	    /**
	     * Any hook may be null, and a null hook is simply skipped.
	     */
	    GenericHandler handlerBeforeProcess, handlerProcess, handlerDone, handlerCancel;

	    VectorAsyncTask(GenericHandler handlerBeforeProcess, GenericHandler handlerProcess, GenericHandler handlerDone, GenericHandler handlerCancel) {
	            this.handlerBeforeProcess = handlerBeforeProcess;
	            this.handlerProcess = handlerProcess;
	            this.handlerDone = handlerDone;
	            this.handlerCancel = handlerCancel;
	    }

	/**
	 * Runs in place of onPostExecute once cancel has been called.
	 */
	@Override
	    protected void onCancelled () {
	            super.onCancelled();
	            if (handlerCancel != null) {
	                    // The cancel hook receives this task, so cancelled tasks are taken out of
	                    // mTasks.
	                    handlerCancel.onHandle(this);
	            }
	    }

	    /**
	     * Runs before the background step starts, so a registering hook puts the task into mTasks
	     * before any work is done.
	     */
	    @Override
	    protected void onPreExecute() {
	            super.onPreExecute();
	            if (handlerBeforeProcess != null) {
	                    handlerBeforeProcess.onHandle(this);
	            }
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	            if (handlerProcess != null) {
	                    // This runs off the UI thread while the UI thread may still draw features;
	                    // a walk of the feature list holds its lock, which adding and removing take.
	                    handlerProcess.onHandle(null);
	            }
	            return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	            if (handlerDone != null) {
	                    // The done hook receives this task, so finished tasks are taken out of
	                    // mTasks.
	                    handlerDone.onHandle(this);
	            }
	    }

	}

	/**
	 * The layer's own projection changes at once through super. The features are reprojected in a
	 * background task under the list lock, and the map is refreshed once that task completes.
	 */
	@Override
	public void changeProjection(final String projection) {

		super.changeProjection(projection);

		VectorAsyncTask task = new VectorAsyncTask(new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    registerTask((VectorAsyncTask)o);
                	}
                    } 
		}, new GenericHandler() {
                    @Override
                    public void onHandle(Object o) {
                	synchronized(_featureList) {
                		int featureCount = _featureList.size();
                		for(int i = 0; i < featureCount; i++)
                		{
                			_featureList.get(i).changeProjection(projection);
                		}
                	}
                    }
                }, new GenericHandler() {
                        @Override
                        public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                	refresh();
                    } 
                }, new GenericHandler() {
                        @Override
                        public void onHandle(Object o) {
                	if ((o != null) && (o instanceof VectorAsyncTask)) {
                	    removeTask((VectorAsyncTask)o);
                	}
                        }
                });
		task.execute();
	}
	
	/**
	 * Handles map events in two independent parts: zoom events start a background update of the
	 * active styles, and when the scale limit is on, zoom and view events hide or show the layer
	 * against getScaleLimit().
	 */
	@Override
    public boolean actionPerformed(Event event) {
	    // Scale and zoom are read now, on the calling thread, and captured, so the background step
	    // uses the values current at the time of the event.
	    double mapScale = getMap().getActualScale(); 
	    int mapZoom = getMap().getZoomLvl();
	    
	    VectorAsyncTask task;
            // Only zoom events start a style task, and both zoom directions are handled alike.
            if ((event.getType().compareTo("zoomchangedout") == 0) ||
        	 (event.getType().compareTo("zoomchangedin") == 0)) {
        	 task = new VectorAsyncTask(new GenericHandler() {
 		    @Override
 		    public void onHandle(Object o) {
 			if ((o != null) && (o instanceof VectorAsyncTask)) {
 			    registerTask((VectorAsyncTask)o);
 			}
		    }}, new GenericHandler() {
		    	@Override
		    	public void onHandle(Object o) {
		    	    synchronized(_featureList) {
		    	    	int numFeatures = getNumFeatures();
		    	    	for(int i = 0; i < numFeatures; i++) {
		    	    		getFeature(i).setStylesActives(mapScale, mapZoom);
		    	    	}
		    	    }
		    	}}, new GenericHandler() {
		    	    @Override
		    	    public void onHandle(Object o) {
		    		if ((o != null) && (o instanceof VectorAsyncTask)) {
		    		    removeTask((VectorAsyncTask)o);
		    		}
		    		if (_mRefreshOnZoomChange) {
		    		    refresh();
		    		}
		    	    }
		    	    }, new GenericHandler() {
		    		    @Override
		    		    public void onHandle(Object o) {
		    			if ((o != null) && (o instanceof VectorAsyncTask)) {
		    			    removeTask((VectorAsyncTask)o);
		    			}
		    		    }
		    		});
        	 task.execute(); 
            }
		// Without a scale limit, only the style update above takes place.
		if(!_visibilityScaleLimited)
			return false;
		if((event.getType().compareTo("zoomchangedout") == 0) ||
		   (event.getType().compareTo("zoomchangedin") == 0))
		{
			// The layer is hidden when the scale reaches or passes the limit and shown again once
			// the scale drops below it. Example: with a limit of 50000, a scale of 60000 hides it,
			// a later 40000 shows it, and exactly 50000 hides it.
			if(!(isScaleLimitHidden()) && mapScale >= getScaleLimit())
			{
				hideLayer(true);
				return false;
			}
			else if(isScaleLimitHidden() && mapScale < getScaleLimit())
			{
				hideLayer(false);
				return false;
			}
		}
		else if(event.getType().compareTo("viewchanged") == 0)
		{
			// A view change applies the same hide and show test but starts no style task.
			if(!(isScaleLimitHidden()) && mapScale >= getScaleLimit())
			{
				hideLayer(true);
			}
			else if(isScaleLimitHidden() && mapScale < getScaleLimit())
			{
				hideLayer(false);
			}
			return false;
		}
	// Every path through this method returns false.
	return false;
	}
}
