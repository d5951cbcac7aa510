package com.android.gsl_map_lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.overlaypanel.VectorOverlayPanel;
import com.google.android.gms.maps.model.LatLng;

/**
 * Hosts the Google map view with a vector overlay panel and a hidden screen capture panel stacked
 * on top. When shown it hides the map panel and the visible WMS/WMSC base layers, and restores
 * them when hidden.
 */
public class GooglePanel extends RelativeLayout {
	
	/* ***********************************************
	 * Attributes
     *************************************************/
	/**
	 * Google layer
	 */
	private Google _googleLayer = null;
	
	/**
	 * Map.
	 */
	private Map _map = null;
	
	/**
	 * Map of google object panel.
	 */
	private GSLMapView _googleMapObject = null;
	
	/**
	 * Google view overlay panel.
	 */
	private VectorOverlayPanel _overlayPanel = null;
	
	/**
	 * Google view screen capture.
	 */
	private ImageViewPanel _screenCaptureView = null;
	
	/**
	 * Base layers hidden by this panel when it was shown.
	 */
	private List<Object> _hiddenBaseLayers = new ArrayList<Object>();
			
	/* ***********************************************
	 * Getter
     *************************************************/
	/**
	 * Getter for the center in Google
	 */
	public LatLng getCenter() {
		LatLng result = null;		
		
		if ( getGoogleLayer() != null ) {
			result = getGoogleLayer().getCenter();
		}		
		
		return result;
	}	
	
	/**
	 * Getter for google layer object
	 */
	public Google getGoogleLayer() {
		return _googleLayer;
	}	
	
	/**
	 * Getter for the google layer projection
	 */
	public String getGoogleLayerProjection() {
		// Throws NullPointerException when no Google layer is set, unlike the other getters here,
		// which fall back to null or -1.
		return getGoogleLayer().getProjection();
	}	
	
	/**
	 * Getter for google map object
	 */
	public GSLMapView getGoogleMapObject() {
		// A map object set explicitly takes precedence; otherwise the one owned by the Google
		// layer is used, and null when neither exists.
		if ( _googleMapObject != null ) {
			return _googleMapObject;
		} else if ( _googleLayer != null ) {
			return _googleLayer.getGoogleMapObject();			
		}
		
		return null;
	}
	
	/**
	 * Getter for the max zoom level available
	 */
	public int getMaxZoomLevelAvailable() {
		if ( getGoogleLayer() != null ) {
			return getGoogleLayer().getMaxZoomLevelAvailable();
		}
		// -1 means no Google layer is set; the zoom and resolution getters below use the same
		// value.
		return -1;
	}	

	/**
	 * Getter for the overlay panel of the google panel
	 */
	public VectorOverlayPanel getOverlayPanel() {
		return _overlayPanel;
	}
	
	/**
	 * Getter for the capture screen panel of the google panel
	 */
	public ImageViewPanel getScreenCaptureView(){
		return _screenCaptureView;
	}

	/* ***********************************************
	 * Google methods
     *************************************************/	
	/**
	 * Method to get google zoom for resolution.
	 */
	public int getGoogleZoomForResolution(double resolution) {
		if ( getGoogleLayer() != null ) {
			return getGoogleLayer().getGoogleZoomForResolution(resolution);
		}	
		return -1;
	}
	
	/**
	 * Method to get resolution index for google zoom.
	 */
	public int getResolutionIndexForGoogleZoom(int googleZoomValue) {
		if ( getGoogleLayer() != null ) {
			return getGoogleLayer().getResolutionIndexForGoogleZoom(googleZoomValue);
		}	
		return -1;
	}
	
	/* ***********************************************
	 * Getter methods
     *************************************************/	
	/**
	 * Getter for map zoom.
	 */
	public int getZoom(){
		if ( getGoogleLayer() != null ) {
			return getGoogleLayer().getZoom();
		}
		return -1;
	}

	/**
	 * Getter for map zoom from the resolution.
	 */
	public int getZoomForResolution(double res){
		if ( getGoogleLayer() != null ) {
			return getGoogleLayer().getZoomForResolution(res);
		}
		return -1;
	}

	
	/* ***********************************************
	 * Constructor
     *************************************************/
	/**
	 * 
	 * @param context
	 */
	public GooglePanel(Context context) {
	    this(context, null);
	}
	
	/**
	 * 
	 * @param context
	 * @param attrs
	 */
	public GooglePanel(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}
	
	/**
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public GooglePanel(Context context, AttributeSet attrs, int defStyle) {		
	    this(context, attrs, defStyle, 0);	   
	}

	/**
	 * 
	 * @param context
	 * @param attrs
	 * @param defStyleAttr
	 * @param defStyleRes
	 */
	public GooglePanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {		
	    // The four-argument RelativeLayout constructor needs API level 21. These XML constructors
	    // never call init, so the overlay panel and map stay null until init is called.
	    super(context, attrs, defStyleAttr, defStyleRes);	   
	}

	/**
	 * Constructor with map object.
	 * @param map
	 */
	public GooglePanel(Map map) {
	    // Throws NullPointerException if map is null. The Google layer stays null until
	    // setGoogleLayer is called.
	    super(map.getContext());
	    
	    init(map);
	}
	
	/**
	 * Constructor with google layer.
	 * @param map
	 * @param googleLayer
	 */
	public GooglePanel(Map map, Google googleLayer) {
	    super(map.getContext());	  	    

	    // Assigned before init so the layer is already present when the panel is built.
	    _googleLayer = googleLayer;
	    init(map);
	    
	    // Addition of the GSLMapView below the overlay panel
	    if ( getGoogleMapObject() != null ) {
	    	addView(getGoogleMapObject());
	    	_overlayPanel.bringToFront();
	    }
	}
	
	
	/* ***********************************************
	 * Methods
     *************************************************/	
	/**
	 * Destroy method to clean panel.
	 */
	public void destroy() {
		
		// Throws NullPointerException if destroy runs twice or init was never called, because the
		// overlay panel is only created in init.
		_overlayPanel.destroy();
		_overlayPanel = null;
		
		_googleLayer = null;		
		_map = null;
		
		if ( _screenCaptureView != null ) {
			_screenCaptureView.destroy();
		}	
		_screenCaptureView = null;
	}
	
	/**
	 * Method to disable drawing.
	 */
	public void disableDrawing(){
		if ( _overlayPanel != null ) {		
			_overlayPanel.disableDrawing();
			_overlayPanel.invalidate();
		}
	}	
	
	/**
	 * Method to enable drawing.
	 */
	public void enableDrawing(){
		
		if ( _overlayPanel != null ) {		
			_overlayPanel.enableDrawing();
			_overlayPanel.invalidate();
		}
	}
	
	/**
	 * Initialitation method.
	 * @param map
	 */
	public void init(Map map) {
		
		// Set google panel id
		setId(R.id.map_google_maps_view);
		
	    // The map must be set before the resize listener below is registered, because that
	    // listener reads _map.
	    _map = map;
	    
	    // Creation of the overlay panel and settings
	    _overlayPanel = new VectorOverlayPanel(map.getContext());
	    // The overlay consumes touches and raises map clicks itself, so the Google view underneath
	    // does not receive them directly.
	    _overlayPanel.setConsumeTouchEvent(true);
	    _overlayPanel.setTriggerMapClick(true);
	    
	    // Layout of the overlay panel
	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    params.leftMargin = 0;	 
	    params.topMargin = 0;	    
	    
	    // Addition of the overlay panel
	    _overlayPanel.setLayoutParams(params);
	    _overlayPanel.setMap(map);
	    addView(_overlayPanel);
	    
		// Any "mapviewresized" event applies its layout params to the map's Google view. Returning
		// false is the value this listener gives back to the event system.
		ActionListener actReSize = new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				// Apply the new layout to the google view
				if ( event.getType().compareTo("mapviewresized") == 0 ) {
					RelativeLayout.LayoutParams params = (LayoutParams) event.getObject();
					_map.getGoogleView().setLayoutParams(params);		
				}	
				 
				return false;
			}
		};	
		// Each call to init registers another listener, so calling init twice makes every resize
		// apply twice.
		_map.getEvents().register(actReSize, "mapviewresized");
		
		// Software layers are set only for this panel and its children, and only when the map asks
		// for it.
		if ( _map.getDisableHardwareAcceleration() ) {
			// Option to reach software drawing mode
			setLayerType(LAYER_TYPE_SOFTWARE,null);	
		} 
	}	 
	
	/**
	 * Getter for has the overlay panel disabled the drawing.
	 */
	public boolean isDrawingDisabled(){
		boolean disabled = false;

		if ( _overlayPanel != null ) {
			disabled = _overlayPanel.isDrawingDisabled();
		}

		return disabled;
	}	
	
	/**
	 * Method to notify the redraw to the google object map.
	 */
	public void notifyRedraw(boolean triggerEvent) {
		
		// Redraws are silently skipped when there is no map object, and then the event is not
		// raised either.
		if ( getGoogleMapObject() != null ) {
				getGoogleMapObject().notifyRedraw(triggerEvent);
				
				if ( triggerEvent ) {
					Event evRedraw = new Event("viewpanelredrawn");
					_map.getEvents().trigger(evRedraw);
				}
		}
	
	}
	
	/**
	 * Overlay redraw method.
	 */
	public void redrawOverlay(){		
		if ( _overlayPanel != null ) {
			_overlayPanel.refreshPanel();
		}
	}
	
	/**
	 * Overlay redraw method (does nothing here).
	 */
	public void redrawOverlay(double x, double y){
		
	}
	
	/**
	 * Overlay redraw method (does nothing here).
	 */
	public void redrawOverlay(int left, int top, float scale){
		
	}
	
	/**
	 * Redraw method.
	 */
	public void redraw() {		
		// Redraw the google layer
		if ( _googleLayer != null ) {
			_googleLayer.refresh();
		}	
	}	
	
	/**
	 * Setter for center.
	 */
	public void setCenter(LatLng newCenter) {			
		if ( getGoogleLayer() != null ) {
			getGoogleLayer().setCenter(newCenter);
		}		
	}	
	
	/**
	 * Setter for google layer.
	 */
	public void setGoogleLayer(Google googleLayer) {
		boolean mustAddLayer = true;
		
		// When the new layer shares the current map view, that view is already a child and is not
		// added again. Otherwise the old view is removed first. Throws NullPointerException if
		// googleLayer is null.
		if ( _googleLayer != null && getGoogleMapObject() != null ) {
			if ( getGoogleMapObject() == googleLayer.getGoogleMapObject () ) {
				// Same map object, it is already added
				mustAddLayer = false;
			} else {			
				// Remove the previous element of the layer
				removeView(getGoogleMapObject());
			}
		}	
		
		// Google layer setting
		this._googleLayer = googleLayer;		
		setGoogleMapObject(_googleLayer.getGoogleMapObject());	
		
		// Addition of the GSLMapView
		if ( mustAddLayer ) {
			// Adding the view puts it on top, so the overlay must be brought forward afterwards.
			addView(_googleLayer.getGoogleMapObject());
		}	
		
		// Show the overlay panel on the top of other google elements
		_overlayPanel.bringToFront();
		
		// Notify the addition of an overlayed element
		Event evOverlayLayer = new Event("addoverlayedelement");			
		_map.getEvents().trigger(evOverlayLayer);
		
		if ( _screenCaptureView == null ) {	
			// Creation of the image panel to show the screen capture
			_screenCaptureView = new ImageViewPanel(getContext());
			
			// Layout of the screen capture panel			
			LayoutParams params = 
			    new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						 		 android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			
			// Requires this panel's layout params to be RelativeLayout.LayoutParams, so the panel
			// must already be attached to a RelativeLayout. Otherwise this throws
			// ClassCastException or NullPointerException.
			params.leftMargin = ((RelativeLayout.LayoutParams)this.getLayoutParams()).leftMargin;	 
			params.topMargin = ((RelativeLayout.LayoutParams)this.getLayoutParams()).topMargin;	    
							
			// Addition of the screen capture panel
			_screenCaptureView.setLayoutParams(params);
			// Only the horizontal margin is passed as displacement; the vertical offset is always
			// 0.
			_screenCaptureView.setViewDisplacement(params.leftMargin, 0);  
			_screenCaptureView.setIgnoreMapSizeChanges(true);
			_screenCaptureView.setMap(_map);
			
			addView(_screenCaptureView);
			// The capture panel starts hidden. It is created once and brought to the top again on
			// later layer changes.
			_screenCaptureView.setVisibility(INVISIBLE);
			_screenCaptureView.setFocusable(true);
		} else {
			_screenCaptureView.bringToFront();
		}	
		
		// Screen capture panel update
		_screenCaptureView.invalidate();		
	}

	/**
	 * Setter for the google layer projection
	 */
	public void setGoogleLayerProjection(String projection) {	
		// Throws NullPointerException when no Google layer is set.
		getGoogleLayer().changeProjection(projection);			
	}	
	
	/**
	 * Setter for google map object.
	 */
	public void setGoogleMapObject(GSLMapView googleMapObject) {
		_googleMapObject = googleMapObject;		
	}

	/**
	 * Setter for the visibility of the google panel.
	 */
	@Override
	public void setVisibility(int visibility) {
	    super.setVisibility(visibility);
	    
	    // Remembers whether loading was already on. This method then turns loading on and off only
	    // when it did not own it, so an outer loading state is left alone.
	    boolean mustRestoreLoading = _map.isMapLoading();		
	    
	    if (visibility == VISIBLE) {
	    	if ( !mustRestoreLoading ) {
	    		_map.setMapLoading(true);	
	    	}	    		
	    	
	    	// Hide map panel
	    	_map.getPanel().setVisibility(INVISIBLE);	    		    	
		    
	    	// Hide the visible base WMS layers
		    for (int i = 0, numLayers = _map.getNumLayers(); i < numLayers; i++) {
		    	// Each layer is guarded on its own, so one failing layer does not stop the others
		    	// from being hidden.
		    	try {
			    	if (( _map.getLayers().get(i).getVisibility() ) && 
			    		( _map.getLayers().get(i).getType().compareTo("WMS") == 0 || _map.getLayers().get(i).getType().compareTo("WMSC") == 0 ) &&
			    		( _map.getLayers().get(i).getIsBaseLayer() )
			    		) {
			    		((WMS)_map.getLayers().get(i)).stopRequests();			    		
			    		// Stopped requests would never report completion, so "layerloaded" is
			    		// raised by hand. The layer is then hidden with the second flag set to
			    		// false.
			    		_map.getLayers().get(i).getEvents().trigger(new Event("layerloaded"));
			    	
			    		_map.getLayers().get(i).setVisibility(false,false);
			    		_hiddenBaseLayers.add(_map.getLayers().get(i));
			    	} 
				} catch (Exception e) {
					Log.e("[GooglePanel]", "Exception (setVisibility): " + e.getMessage());
				}	
		    }
	    	
	    	// Show google layer
	    	if ( _googleLayer != null ) {
	    		_googleLayer.setVisibility(true);		    

				// Apply the map properties for Google
				_map.changeMapPropertiesForGoogle();
	    	}
			
			// Show the overlay panel and enable drawing
			if ( _overlayPanel != null ) {
				_overlayPanel.setVisibility(visibility);
			}	
			enableDrawing();
					
			if ( !mustRestoreLoading ) {
				_map.setMapLoading(false);
			}		

			// The Google layer is shown only when one is set.
			requestLayout();

	    } else {
	    	if ( !mustRestoreLoading ) {
	    		_map.setMapLoading(true);		    	
	    	}	  
	    	
	    	// Disable the drawing
			disableDrawing();	
			
			// Show the hidden base WMS layers
		    for ( int i = 0, numLayers = _map.getNumLayers(); i < numLayers; i++ ) {
		    	try {
			    	// Any WMS/WMSC base layer that this panel hid is shown again. Base layers
			    	// that were hidden before the Google panel appeared stay hidden.
			    	if (( _map.getLayers().get(i).getVisibility() == false ) && 
			    		( _hiddenBaseLayers.contains(_map.getLayers().get(i)) ) && 
			    		( _map.getLayers().get(i).getType().compareTo("WMS") == 0 || _map.getLayers().get(i).getType().compareTo("WMSC") == 0 ) &&
			    		( _map.getLayers().get(i).getIsBaseLayer() )
			    		) {
			    		_map.getLayers().get(i).setVisibility(true,false);
			    	} 
				} catch (Exception e) {
					Log.e("[GooglePanel]", "Exception (setVisibility): " + e.getMessage());
				}				
		    }
		    _hiddenBaseLayers.clear();
			
			// Show map panel
	    	_map.getPanel().setVisibility(VISIBLE);

			// Overlay panel setting
			if ( _overlayPanel != null ) {
				_overlayPanel.setVisibility(visibility);
			}
			
			// Hide Google layer		
			if ( _googleLayer != null && _googleLayer.getVisibility() ) {
				_googleLayer.setVisibility(false);
				
				_map.restoreMapPropertiesFromGoogle();	
			}
			
			if ( !mustRestoreLoading ) {
				_map.setMapLoading(false);
			}			
	    } 
	}
	
	/**
	 * Setter for map zoom.
	 */
	public void setZoom(int zoom){		
		if ( getGoogleLayer() != null ) {
			getGoogleLayer().setZoom(zoom);
		}
	}
}
