/*
 * Keeps a map from the gsl_map_lib library styled for the current zoom level, places the app's
 * overlay buttons, and manages a user-location layer. The constructor registers a listener that
 * moves the user-location layer to the top of the layer order whenever a layer is added. The
 * styleHandler field is passed to that user-location layer: its check methods turn the zoom into a
 * step index, and its change method resizes feature icons and line widths to match.
 * updateLayerIcons resizes point icons in a registered background task, then refreshes the layer
 * and fires the layer-updated event. setAppInterface must be called before setupMapButtons,
 * isGoogleBaseLayer or any restyling of non-user layers, because all of these read appInterface.
 */
package es.valnerix.estaziona.mapviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.MapTip;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.control.ViewSelector;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;

import es.valnerix.estaziona.Main;
import es.valnerix.estaziona.PermissionHelper;
import es.valnerix.estaziona.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MapViewHelper {
		
	private boolean suspended = false;
	String mapTipAnchor = "TOP";
	String iconAnchor = "TOP";	
	
	/**
	 * App callbacks, null until setAppInterface runs; buttons, base-layer choice, the POI icon
	 * factory and the shared bitmap cache all come from here.
	 */
	private MapAppInterface appInterface;
	
	/**
	 * Null until the first showUserLocation call creates it; bringUserLayerToTop and
	 * isUserLocationInView both tolerate null.
	 */
	private UserLocationLayer userLocation;
	
	private Facade facade;
	
	private ViewSelector idezarViewSelector;
	
	private ViewSelector googleViewSelector;	
	
	/**
	 * Maps an item value to a drawable resource id that is decoded into a marker bitmap;
	 * updateLayerIconResource passes a null value when no attribute type is set.
	 */
	public interface IconFactory {
		int getIconId(String item);
	}
	
	public enum BaseLayerType {
		IDEZAR,
		GOOGLE
	}
	
	/**
	 * The button list and the property list are matched by index in setupMapButtons; getIconBitmap
	 * and setIconBitmap act as a bitmap cache keyed by resource id, which the style handler fills
	 * on its first decode.
	 */
	public interface MapAppInterface {
		
		ArrayList<ImageView> getAppMapButtons();
		
		ArrayList<NameValueList> getAppMapButtonsProperties();
		
		BaseLayerType getBaseLayer();
		
        Bitmap getIconBitmap(int iconId);

        MapViewer getMapViewerReference();
        
        IconFactory getPoiIconFactory();
		
        void setIconBitmap(int iconId, Bitmap bitmap);
		
	}
	
	private ArrayList cachedItems = null;
	
	HashMap markerCache = null;
	HashMap layerCache = null;

	/**
	 * Package-private; a null map from the facade means no listener is registered.
	 */
	MapViewHelper(
			Facade facade, 
			ViewSelector idezarViewSelector,
			ViewSelector googleViewSelector) {
		
		this.facade = facade;
		this.idezarViewSelector = idezarViewSelector;
		this.googleViewSelector = googleViewSelector;
		
		if (facade.getMap() != null) {
			// One listener is registered for three event types but acts only on "addlayer", so a
			// newly added layer cannot cover the user-location layer; zoom events return false
			// with no action.
			ActionListener actionListener = new ActionListener() {
				
				@Override
				public boolean actionPerformed(Event evt) {
					
					if (evt.getType().compareTo("addlayer") == 0) {
						
						bringUserLayerToTop();
						
					}
					
					return false;
					
				}
				
			};
			
			facade.getMap().getEvents().register(actionListener, "addlayer");
			facade.getMap().getEvents().register(actionListener, "zoomchangedout");
			facade.getMap().getEvents().register(actionListener, "zoomchangedin");
			
		}
		
	}
	
	public MapAppInterface getAppInterface() {
		return appInterface;
	}
	
	public Coordinates getMapCenter() {
		return facade.getMap().getCenter();
	}
	
	/**
	 * Passing null keeps the coordinates in the map's own projection.
	 */
	public double[] getMapCenterArray() {
		return getMapCenterInProjection(null);
	}
	
	public double[] getMapCenterInProjection(String targetProjection) {
		Coordinates center = getMapFacade().getMap().getCenter();
		
		if (targetProjection == null) {
			return new double[] {center.getX(), center.getY()};
		} else {
			// Converts from whatever projection the center carries to the requested one.
			return Coordinates.changeProjection(center.getX(), center.getY(), center.getProjection(), targetProjection);
		}
	}
	
	public Facade getMapFacade() {
		return facade;
	}
	
	public int getMapHeight() {
		return facade.getMap().getActualHeight();
	}
	
	public int getMapWidth() {
		return facade.getMap().getActualWidth();
	}
	
	/**
	 * Returns null when there is no layer, the layer is disabled, there is no fix yet, or the fix
	 * lies outside the map's max extent.
	 */
	public Point getUserLocation() {
		return isUserLocationInView() ? userLocation.getLocation() : null;
	}
	
	public int getZoom() {
		return facade.getMap().getZoomLvl();	
	}
	
	// Index of the zoom step for the current map zoom level, or -2 without a list
	public int getZoomIndex(int[] zoomLevelsList) {
		
		// Expects an ascending list and stops at the first entry that is not below the current
		// zoom: an exact match gives that index, otherwise it gives the step below. For the list
		// {10,13,16}, zoom 14 stops at 16 and gives 1, zoom 13 gives 1, zoom 8 gives -1, which is
		// clamped to 0, and zoom 18 never breaks, so -2 becomes 2.
		int actualZoomLvl = facade.getMap().getZoomLvl();
		int zoomLevel = -2;
		
		if (zoomLevelsList != null) {
			
			int arrayLength = zoomLevelsList.length;
			for (int i = 0; i < arrayLength; i++) {
				
				if (actualZoomLvl < zoomLevelsList[i]) {
					
					zoomLevel = i - 1;
					
					break;
					
				} else if (actualZoomLvl == zoomLevelsList[i]) {
					
					zoomLevel = i;
					break;
					
				}
				
			}
			
			// After clamping, a non-empty list always yields a valid index; an empty list yields
			// -1, because -2 becomes length - 1.
			if (zoomLevel == -1) {
				
				zoomLevel = 0;
				
			} else if (zoomLevel == -2) {
				
				zoomLevel = zoomLevelsList.length - 1;
				
			}
			
		}
		
		return zoomLevel;
		
	}
	
	public boolean isGoogleBaseLayer() {
		// Dereferences appInterface, so setAppInterface must have run.
		return (getAppInterface().getBaseLayer().equals(BaseLayerType.GOOGLE)) ? true : false;
	}
	
	public boolean isInMaxExtent(double longitude, double latitude) {
		// Longitude becomes x and latitude y; unlike isInMaxExtentInProjection, no projection is
		// given to Coordinates.
		return facade.isLocationInExtent(new Coordinates(longitude, latitude), facade.getMap().getMaxExtent());
	}
	
	public boolean isInMaxExtentInProjection(double x, double y, String projection) {
		return facade.isLocationInExtent(new Coordinates(x, y, projection), facade.getMap().getMaxExtent());
	}
	
	public boolean isLocationInMaxExtent(Location location) {
		return isInMaxExtent(location.getLongitude(), location.getLatitude());
	}
	
	public boolean isUserLocationInExtent(UserLocationLayer userLoc) {
		
		// The short-circuit order ensures getLocation is non-null before its coordinates are read.
		return userLoc != null && 
				userLoc.isEnabled() &&
				userLoc.getLocation() != null && 
				isInMaxExtentInProjection(userLoc.getLocation().getX(), userLoc.getLocation().getY(), userLoc.getLocation().getProjection());
		
	}
	
	public boolean isUserLocationInView() {
				
		return isUserLocationInExtent(userLocation);
		
	}
	
	/**
	 * Only the selector for the chosen base layer is activated; the other one is not touched here.
	 */
	public void activateViewSelector(BaseLayerType layerType) {
		
		switch (layerType) {
		
			case IDEZAR:
				idezarViewSelector.activate();
				break;
						
			case GOOGLE:
				googleViewSelector.activate();
				break;
				
			default:
				break;
		
		}
		
	}
	
	/**
	 * Border styles only; the bounds check covers the upper end alone, so zoomStyleIndex must be
	 * non-negative. The selected width is applied only when the regular list is usable. Example:
	 * the list {1,2,4} at index 2 gives every border style width 4.
	 */
	public void applyBorderThickness(Feature feature, int zoomStyleIndex, int[] thicknessList, int[] selectedThicknessList) {
		
		if (thicknessList != null && zoomStyleIndex < thicknessList.length) {
									
			for (int i = 0; i < feature.getNumBorderStyles(); i++) {
															
				feature.getBorderStyle(i).setStrokeWidth(thicknessList[zoomStyleIndex]);
								
			}
			
			if (selectedThicknessList != null && zoomStyleIndex < selectedThicknessList.length) {
			
				feature.getBorderSelectedStyle().setStrokeWidth(selectedThicknessList[zoomStyleIndex]);
				
			}
			
		}
		
	}
	
	/**
	 * Same rule as applyBorderThickness, applied to the fill styles and the selected style instead
	 * of the border styles.
	 */
	public void applyStrokeWidths(Feature feature, int zoomStyleIndex, int[] regularStrokeWidths, int[] selectedStrokeWidths) {
		if (regularStrokeWidths != null && zoomStyleIndex < regularStrokeWidths.length) {
			for (int i = 0; i < feature.getNumStyles(); i++) {
				feature.getStyle(i).setStrokeWidth(regularStrokeWidths[zoomStyleIndex]);
			}
			if (selectedStrokeWidths != null && zoomStyleIndex < selectedStrokeWidths.length) {
				feature.getSelectedStyle().setStrokeWidth(selectedStrokeWidths[zoomStyleIndex]);
			}
		}
	}
	
	public void applyTouchTolerance(Feature feature, int zoomStyleIndex, int[] toleranceList) {
		// Leaves the tolerance unchanged when the list is missing or too short for the index.
		if (toleranceList != null && zoomStyleIndex < toleranceList.length) {
			feature.setTouchingTolerance(toleranceList[zoomStyleIndex]);
		}
		
	}
	
	public void bringUserLayerToTop() {
		
		Vector locLayer = userLocation != null ? userLocation.getLayer() : null;
		
		if (locLayer != null) {
			// Position numLayers - 1 is the last slot in the map's layer order.
			facade.getMap().changeLayerPosition(locLayer, facade.getMap().getNumLayers() - 1);
		}
		
	}
	
	/**
	 * Builds absolute top and left margins from "offsetx" and "offsety" (default 0) plus an
	 * anchor. Only the first key found applies, in the order "align", then "alignleftto",
	 * "alignrightto", "aligntopto", "alignbottomto".
	 */
	private RelativeLayout.LayoutParams createButtonLayoutParams(NameValueList buttonProperties) {
		
		int x = 0;
		int y = 0;
		
		if (buttonProperties.getValue("offsetx") != null) {
			x = (Integer)buttonProperties.getValue("offsetx");
		}
		if (buttonProperties.getValue("offsety") != null) {
			y = (Integer)buttonProperties.getValue("offsety");
		}

		if (buttonProperties.getValue("align") != null) {
			
			String align = (String)buttonProperties.getValue("align");
			
			// Top and left anchors keep the raw offsets; any unrecognised align string also falls
			// through with no change.
			if (align.compareTo("top") == 0 || 
				align.compareTo("topleft") == 0 || 
				align.compareTo("left") == 0) {
				
				//Nothing to do!!
				
			} else if (align.compareTo("bottom") == 0 || 
				align.compareTo("bottomleft") == 0) {
			
				// Bottom anchors add the map height, so offsety is meant to be negative. Example:
				// offsety -60 on an 800-pixel-high map gives topMargin 740.
				y += facade.getMap().getHeight();
				
			} else if (align.compareTo("right") == 0 || 
				align.compareTo("topright") == 0) {
			
				x += facade.getMap().getWidth();
				
			} else if (align.compareTo("bottomright") == 0) {
			 
				x += facade.getMap().getWidth();
				y += facade.getMap().getHeight();
				
			}
			
		} else if (buttonProperties.getValue("alignleftto") != null){
			
			// Copies the other button's margins, so the offset alone decides the gap. Any failure,
			// such as a wrong type or non-RelativeLayout params, is swallowed and leaves only the
			// offsets.
			try {
				
				ImageView alignButton = (ImageView)buttonProperties.getValue("alignleftto");
				
				x += ((RelativeLayout.LayoutParams) alignButton.getLayoutParams()).leftMargin;
				y += ((RelativeLayout.LayoutParams) alignButton.getLayoutParams()).topMargin;
				
			} catch (Exception e) {
				
			}
			
		} else if (buttonProperties.getValue("alignrightto") != null){
			
			try {
				
				ImageView alignButton = (ImageView)buttonProperties.getValue("alignrightto");
				
				x += ((RelativeLayout.LayoutParams) alignButton.getLayoutParams()).leftMargin;
				y += ((RelativeLayout.LayoutParams) alignButton.getLayoutParams()).topMargin;
				
				// Adding the other button's width places this button just past its right edge.
				x += alignButton.getWidth();
				
				
			} catch (Exception e) {
				
			}
			
		} else if (buttonProperties.getValue("aligntopto") != null){
			
			try {
				
				ImageView alignButton = (ImageView)buttonProperties.getValue("aligntopto");
				
				y += ((RelativeLayout.LayoutParams) alignButton.getLayoutParams()).topMargin;
				
				
			} catch (Exception e) {
				
			}
			
		} else if (buttonProperties.getValue("alignbottomto") != null){
			
			try {
				
				ImageView alignButton = (ImageView)buttonProperties.getValue("alignbottomto");
				
				y += ((RelativeLayout.LayoutParams) alignButton.getLayoutParams()).topMargin;
				
				// Adding the other button's height places this button just below it; aligntopto
				// above copies only the top margin and leaves x untouched.
				y += alignButton.getHeight();
				
			} catch (Exception e) {
				
			}
			
		}
		
		RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
				);
		
		buttonLayoutParams.topMargin = y;
		buttonLayoutParams.leftMargin = x;
		
		return buttonLayoutParams;
		
	}
	
	private UserLocationLayer createUserLocation(Context context) {
		
		// The name "userLocation" is the one that isPoiLayer and getIconFactory test for. The
		// styleHandler field initializer runs before any constructor body, so the handler is set
		// by the time this is called.
		return new UserLocationLayer(context, 
				this, 
				"userLocation", 
				R.drawable.ic_user_normal, 
				null, null, null, 
				styleHandler);
		
	}
	
	private int getIconResource(Feature feature) {
		
		int res = -1;
		
		if (feature != null) {
			
			// A feature without an "icon" attribute throws on unboxing; in the style handler that
			// exception is caught per feature, and the feature is skipped.
			res = (Integer) feature.getAttributeValue("icon");
			
		}
		return res;
	}
	

	/**
	 * Same stepping rule as getZoomIndex, applied to the feature's own "zoomstyleupdatelist". It
	 * returns -2 for a null feature or a missing list, and -1 for an empty list.
	 */
	public int getZoomStyleIndex(Feature feature) {
			
		if (feature == null) {
			
			return -2;
			
		}
		
		ArrayList thresholdValues = (ArrayList) feature.getAttributeValue("zoomstyleupdatelist");
		
		int zoom = -2;
		
		if (thresholdValues != null) {
						
			int z = facade.getMap().getZoomLvl();
			
			int i = 0;
			int arrayLength = thresholdValues.size();
			while (i < arrayLength) {
				if (z < (Integer)thresholdValues.get(i)) {
					zoom = i - 1;
					break;
				} else if (z == (Integer)thresholdValues.get(i)) {
					zoom = i;
					break;
				}
				i++;
			}
			
			if (zoom == -1) return 0;
			if (zoom == -2) return thresholdValues.size() - 1;
			
		}
		
		return zoom;
		
	}
	
	private int getLayerNameResource(String layerName) {
		
		// Returns the same resource for every layer, so the style handler always takes the
		// resource branch when it resolves a layer name.
		return R.string.constant_wmsclient_geoJSONStringType;
		
	}
	
	private IconFactory getIconFactory(String layerName) {
		
		IconFactory iconFactory = null;
		
		// Only the user-location layer uses its own factory; every other name, including null,
		// goes to the app's POI factory.
		if (layerName != null && layerName.equals("userLocation")) {
			
			iconFactory = userLocation.getIconFactory();
			
		} else {
			
			iconFactory = getAppInterface().getPoiIconFactory();
			
		}
		
		return iconFactory;
		
	}
	
	/**
	 * Returns {height, width, selectedHeight, selectedWidth}, with 0 wherever a list is missing or
	 * too short. The selected lists are read only when both unselected lists exist. The style
	 * handler uses only entries 1 and 3.
	 */
	private int[] getIconSizes(Feature feature, int zoomStyleIndex) {
		
		int unselectedHeight = 0;
		int unselectedWidth = 0;
		int selectedHeight = 0;
		int selectedWidth = 0;
		
		Object unselectedHeightList = feature.getAttributeValue("heightlist");
		Object unselectedWidthList = feature.getAttributeValue("widthlist");
		
		if (unselectedHeightList != null && unselectedWidthList != null) {
			
			if (zoomStyleIndex < ((ArrayList)unselectedHeightList).size() &&
					zoomStyleIndex < ((ArrayList)unselectedWidthList).size()) {
				
				unselectedHeight = (Integer) ((ArrayList)unselectedHeightList).get(zoomStyleIndex);
				unselectedWidth = (Integer) ((ArrayList)unselectedWidthList).get(zoomStyleIndex);
				
			}
		
			Object selectedHeightList = feature.getAttributeValue("selectedheightlist");
			Object selectedWidthList = feature.getAttributeValue("selectedwidthlist");
			
			if (selectedHeightList != null && selectedWidthList != null) {
			
				if (zoomStyleIndex < ((ArrayList)selectedHeightList).size() &&
						zoomStyleIndex < ((ArrayList)selectedWidthList).size()) {
			
					selectedHeight = (Integer) ((ArrayList)selectedHeightList).get(zoomStyleIndex);
					selectedWidth = (Integer) ((ArrayList)selectedWidthList).get(zoomStyleIndex);
						
				}
				
			}
			
		}
			
		return new int[] {unselectedHeight, unselectedWidth, selectedHeight, selectedWidth};
		
	}
		
	private int getZoomLevelsResource(String layerName) {
		
		// Every layer shares one zoom-step array, whatever its name.
		return R.array.resize_zoom_levels_list;
		
	}
	
	private boolean isLineStyleFixed(Layer layer) {
		
		// Lines are never treated as fixed, so checkLineStyleChangeForNewResolution always
		// computes an index.
		return false;
		
	}
	
	private boolean isPoiLayer(String layerName) {
				
		return (layerName != null && !layerName.equals("userLocation")) ? true : false;
		
	}
	
	private boolean isPointStyleFixed(Layer layer) {
					
		// The switch has no cases, so points are never fixed either.
		boolean style_fixed = false;
		
		switch (layer.getName()) {
		
		
		}
		
		return style_fixed;
		
	}
	
	private boolean isStyleResizable(Layer layer) {
		
		// Every layer counts as resizable.
		return true;
		
	}
	
	public void moveMapTo(double l, double f, String projection, int z) {
		
		// Any negative z calls the moveTo overload that takes no zoom level; centerOnLocation
		// relies on this by passing -1.
		if (z > -1) {
			facade.getMap().moveTo(new Coordinates(l, f, projection),z);
		} else {
			facade.getMap().moveTo(new Coordinates(l, f, projection));
		}

	}
	
	public void centerOnLocation(Location location) {
		centerOnLocationZoom(location, -1);
	}
	
	public void centerOnLocationZoom(Location location, int z) {
		// Location coordinates are passed as longitude/latitude in EPSG:4326.
		moveMapTo(location.getLongitude(), location.getLatitude(), "EPSG:4326", z);
	}
	
	public void hideMapTip (String targetLayer) { 
		
		// Assumes the named layer is a Vector; only the first entry in its map-tip list is closed,
		// through its feature.
		Vector layer = (Vector)facade.getMap().getLayerByName(targetLayer);
		
		if  (layer != null &&
				layer.getShowingMapTipCount() > 0) {
			
			MapTip maptip = (MapTip) layer.getMapTipList().get(0);
			
			if (maptip != null) {
				maptip.getFeature().destroyMapTip();
			}
		
	   }
	
 	}
	
	public void suspend() {
		suspended = true;
	}
	
	public void setAppInterface(MapAppInterface appInterface) {
		
		this.appInterface = appInterface;
		
	}
	
	/**
	 * Restyles features when the resolution changes. Both check methods return a zoom-step index,
	 * or -1 when no context is available.
	 */
	Vector.StyleHandler styleHandler = new Vector.StyleHandler() {
		
		@Override
		public void changeStyleForNewResolution(Vector layer, int pointIndex, int lineIndex) {
			
			if (layer == null) {
				return;
			}
			
			// Proceeds when either index is usable; lines use each feature's own index, while
			// icons use pointIndex.
			if (pointIndex < 0 && lineIndex < 0) {
				return;
			}
			
			// Local to one pass: features that share an icon resource reuse one scaled Marker; the
			// next pass rebuilds it.
			HashMap iconMarkerCache = new HashMap();
			
			Context context = layer.getMap().getContext();
					
			int layerNameResource = getLayerNameResource(layer.getName());
			
			String layerName = layerNameResource != -1 ? context.getString(layerNameResource) : layer.getName();
			
			boolean isPoiLayer = isPoiLayer(layer.getName());
			
			IconFactory iconFactory = getIconFactory(layer.getName()); 
			
			int numFeatures = layer.getNumFeatures();
			
			for (int i = 0; i < numFeatures; i++) {
				
				try {
			
					Feature feature = (Feature)layer.getFeature(i);		
					
					int feat_ind = getZoomStyleIndex(feature);
					// Maps "no list" (-2) to -1 so that such features, and those with empty lists,
					// are skipped.
					int ind = feat_ind == -2 ? -1 : feat_ind;
				
					if (ind >= 0) {
						
						// Lines and polygons get their widths from the feature's thickness
						// attributes; any other geometry, or a null one, takes the icon path.
						if (feature.getGeometry() != null &&
							(feature.getGeometry().isLineType() || feature.getGeometry().getType().compareTo("Polygon") == 0)) {
								
								 ArrayList strokeSizes = (ArrayList) feature.getAttributeValue("thicknesslist");
								 ArrayList selectedStrokeSizes = (ArrayList) feature.getAttributeValue("selectedthicknesslist");
								
								applyLineThickness(feature, ind, strokeSizes, selectedStrokeSizes);
								
								
						}   else {
								
							int[] iconSizes = getIconSizes(feature, pointIndex);
								
							int icon_res = getIconResource(feature);
							
							// A width of 0 means no size exists for this index, so the icon is
							// left unchanged.
							if (icon_res >= 0 && iconSizes[1] > 0) {
								
								Marker marker = null;
								
								// A cached marker keeps the position and offset of the first
								// feature that built it; later features with the same icon do not
								// apply their own.
								if (iconMarkerCache.containsKey(icon_res)) {
									
									marker = (Marker) iconMarkerCache.get(icon_res);
									
								} else {
									
									// The app-wide cache is checked first; on a miss the resource
									// is decoded and stored for later passes.
									Bitmap baseBitmap = appInterface.getIconBitmap(icon_res);
									
									if (baseBitmap == null) {
										baseBitmap = BitmapFactory.decodeResource(context.getResources(), icon_res);
										appInterface.setIconBitmap(icon_res, baseBitmap);
									}
									
									marker = new Marker(baseBitmap);
									
									int bitmapWidth = marker.getGraphic().getWidth();
									
									// Rescales only when the width differs by more than one pixel,
									// keeping the aspect ratio. Example: a 64x80 bitmap at target
									// 48 becomes 48x60, since 80 × 0.75 = 60; a square bitmap
									// stays square.
									if (Math.abs(iconSizes[1] - bitmapWidth) > 1) {
										
										int bitmapHeight = marker.getGraphic().getHeight();
										
										int mkHeight = (bitmapHeight == bitmapWidth) ? iconSizes[1] : (int) (bitmapHeight * (iconSizes[1] / (float)bitmapWidth));
										marker.setBitmap(Bitmap.createScaledBitmap(marker.getGraphic(), iconSizes[1], mkHeight, true), true);
										
									}
									
									applyMarkerOffset(marker, feature);
									
									iconMarkerCache.put(icon_res, marker);
									
								}
								
								feature.setIconImage(marker);
								
								int selected_width = iconSizes[3];
								
								// Selected icons apply only to POI layers, meaning any name other
								// than "userLocation". They are built for each feature, without
								// the per-pass cache. A selected width of 0 skips the rescale.
								if (isPoiLayer) {
									
									int selected_icon_res = getSelectedIconResource(feature);
									
									Marker marker_selected = null;
										
									Bitmap selectedBitmap = appInterface.getIconBitmap(selected_icon_res);
										
									if (selectedBitmap == null) {
										selectedBitmap = BitmapFactory.decodeResource(context.getResources(), selected_icon_res);
										appInterface.setIconBitmap(selected_icon_res, selectedBitmap);
									}
											
									marker_selected = new Marker(selectedBitmap);
									
									int bitmapWidth = marker_selected.getGraphic().getWidth();
									
									if (selected_width > 0 && Math.abs(selected_width - bitmapWidth) > 1) {
										
										int bitmapHeight = marker_selected.getGraphic().getHeight();
										
										int mkHeight = (bitmapHeight == bitmapWidth) ? selected_width : (int) (bitmapHeight * (selected_width / (float)bitmapWidth));
										marker_selected.setBitmap(Bitmap.createScaledBitmap(marker_selected.getGraphic(), selected_width, mkHeight, true), true);
										
									}
									
									applySelectedMarkerOffset(marker_selected, feature);
										
									feature.setSelectedIconImage(marker_selected);
									
								}
								
								// An open map tip on a selected feature is refreshed so it matches
								// the new icon.
								if (feature.isSelected() && feature.getMapTip() != null) {
									
									feature.updateMaptip();
									
								}
								
								appInterface.getMapViewerReference().updateFeature(feature);
								
							}				
							
						}
					
					}
				
				} catch (OutOfMemoryError e) {
					
					// On OutOfMemoryError the trace is logged, a collection is requested, and the
					// loop moves on to the next feature.
					e.printStackTrace();
					
					System.gc();
					
				} catch (Exception e) {
					
					e.printStackTrace();
					
				}
				
			}
			
		}
				
		@Override
		public int checkLineStyleChangeForNewResolution(Vector layer) {

			// Reads the shared zoom-step array and returns its index; a null context gives -1.
			Context context = layer.getMap().getContext();
			
			if (context == null) {
				return -1;
			}
			
			int zoomStyleIndex = -1;
			
			if (!isLineStyleFixed(layer) && isStyleResizable(layer)) {
				
				int zoomLevelsListResource = getZoomLevelsResource(layer.getName());
				
                int[] zoomLevelsList = context.getResources().getIntArray(zoomLevelsListResource);

                zoomStyleIndex = getZoomIndex(zoomLevelsList);
                
			}
			
			return zoomStyleIndex;
			
		}

		@Override
		public int checkPointStyleChangeForNewResolution(Vector layer) {
				
			// Null layer or null context gives -1, which changeStyleForNewResolution treats as
			// unusable for points.
			if (layer == null) {
				
				return -1;
				
			}
			
			Context context = layer.getMap().getContext();
			
			if (context == null) {
				
				return -1;
				
			}
			
			int zoomStyleIndex = -1;
			
			if (!isPointStyleFixed(layer) && isStyleResizable(layer)) {
				
				int zoomLevelsListResource = getZoomLevelsResource(layer.getName());
                                
                int[] zoomLevelsList = context.getResources().getIntArray(zoomLevelsListResource);

                zoomStyleIndex = getZoomIndex(zoomLevelsList);
                                
			}
			
			return zoomStyleIndex;
		
		}
		
	};
	
	private int getSelectedIconResource(Feature feature) {
		int res = -1;
		if (feature != null) {
			// A missing "iconselected" attribute throws on unboxing, which the style handler's
			// per-feature catch absorbs.
			res = (Integer) feature.getAttributeValue("iconselected");
		}
		return res;
	}
	
	/**
	 * ArrayList version of applyStrokeWidths, reading boxed Integers from feature attributes.
	 */
	private void applyLineThickness(Feature feature, int zoomStyleIndex, ArrayList thicknessList, ArrayList selectedThicknessList) {
		
		if (thicknessList != null && zoomStyleIndex < thicknessList.size()) {
									
			for (int i = 0; i < feature.getNumStyles(); i++) {
								
				feature.getStyle(i).setStrokeWidth((Integer) thicknessList.get(zoomStyleIndex));
								
			}
			
			if (selectedThicknessList != null
					&& zoomStyleIndex < selectedThicknessList.size()) {
				
				feature.getSelectedStyle().setStrokeWidth((Integer) selectedThicknessList.get(zoomStyleIndex));
				
			}
			
		}
		
	}

	private void applyMarkerOffset(Marker marker, Feature feature) {
		
		// The "iconposition" string sets the anchor, and the gravity point is Pixel(left, top);
		// when only one offset is present, the other defaults to 0.
		if (feature.getAttributeValue("iconposition") != null) {
			marker.setMarkerPosition((String)feature.getAttributeValue("iconposition"));
		}
		
		if (feature.getAttributeValue("iconoffsettop") != null ||
			feature.getAttributeValue("iconoffsetleft") != null) {
			
			int offsetTop = (feature.getAttributeValue("iconoffsettop") != null) ? (Integer) feature.getAttributeValue("iconoffsettop") : 0;
			int offsetLeft = (feature.getAttributeValue("iconoffsetleft") != null) ? (Integer) feature.getAttributeValue("iconoffsetleft") : 0;
			
			marker.setGravityPoint(new Pixel(offsetLeft, offsetTop));
			
		}
		
	}
	
	private void applySelectedMarkerOffset(Marker marker, Feature feature) {
		
		// Applies the same attributes as applyMarkerOffset, to the selected marker.
		if (feature.getAttributeValue("iconposition") != null) {
			marker.setMarkerPosition((String)feature.getAttributeValue("iconposition"));
		}
		
		if (feature.getAttributeValue("iconoffsettop") != null ||
			feature.getAttributeValue("iconoffsetleft") != null) {
			
			int offsetTop = (feature.getAttributeValue("iconoffsettop") != null) ? (Integer) feature.getAttributeValue("iconoffsettop") : 0;
			int offsetLeft = (feature.getAttributeValue("iconoffsetleft") != null) ? (Integer) feature.getAttributeValue("iconoffsetleft") : 0;
			
			marker.setGravityPoint(new Pixel(offsetLeft, offsetTop));
			
		}
		
	}
	
	/**
	 * Each call registers one more listener, so calling it twice brings buttons to front twice per
	 * event.
	 */
	public void setupMapButtons() {
		
		ArrayList<ImageView> appMapButtons = appInterface.getAppMapButtons();
		ArrayList<NameValueList> appMapButtonsProperties = appInterface.getAppMapButtonsProperties();
						
		if (appMapButtons != null) {
			
			// Properties apply only when both lists have the same length. Example: three buttons
			// with two property lists change no layout and are only brought to front.
			boolean applyPBO = (appMapButtonsProperties != null && appMapButtonsProperties.size() == appMapButtons.size());
			
			int arrayLength = appMapButtons.size();
			
			for (int i = 0; i < arrayLength; i++) {
				
				if (applyPBO) {
										
					appMapButtons.get(i).setLayoutParams(createButtonLayoutParams(appMapButtonsProperties.get(i)));
					
				}
				
				appMapButtons.get(i).bringToFront();
				
			}
			
		}
		
		if (facade.getMap() != null) {
			
			ActionListener actionListener = new ActionListener() {
				
				@Override
				public boolean actionPerformed(Event evt) {
					
					if (evt.getType().compareTo("mapviewresized") == 0 ||
							evt.getType().compareTo("addoverlayedelement") == 0 ||
							evt.getType().compareTo("viewchanged") == 0) {
						
						// The list is re-read on every event, so buttons the app adds later are
						// also raised above the map drawing.
						ArrayList<ImageView> appMapButtons = appInterface.getAppMapButtons();
																	
						int arrayLength = appMapButtons != null ? appMapButtons.size() : 0;
						
						for (int i = 0; i < arrayLength; i++) {
							
							appMapButtons.get(i).bringToFront();
							
						}
					
					}
					
					return false;
					
				}
				
			};
			
			facade.getMap().getEvents().register(actionListener, "mapviewresized");
			facade.getMap().getEvents().register(actionListener, "addoverlayedelement");
			facade.getMap().getEvents().register(actionListener, "viewchanged");
			
		}
		
	}
	
	public void showUserLocation(Context context, double x, double y, int zoom, boolean animate) {
		
		// The first call creates the layer; later calls re-enable the existing one before moving
		// it.
		if (userLocation == null) {
			
            userLocation = createUserLocation(context);
            
		} else {
			
			userLocation.setEnabled(true);
			
		}
		
		userLocation.setZoom(zoom);
		// x is longitude and y latitude, in EPSG:4326.
		userLocation.setLocation(x, y, "EPSG:4326");
		userLocation.update();
		
	}
	
	public void showUserLocationAt(Context context, Location loc, int zoom, boolean animate) {
		showUserLocation(context, loc.getLongitude(), loc.getLatitude(), zoom, animate);
	}
	
	private void updatePointLayer(Main appContext, String layerName, String attType, IconFactory iconFactory, boolean updateSelectedIcon, boolean showLayer) {
		// Fixed to the point zoom-level, size and touch-tolerance arrays. It passes true for
		// updateSelectedIcon, so the selected icon becomes the same marker. excessDensity false
		// lets an unchanged size return early.
		updateLayerIcons(appContext,
						layerName, 
						R.array.map_point_resize_zoom_level_list, 
						R.array.map_point_resize_size_list, 
						attType, 
						iconFactory, 
						true, 
						R.array.map_point_touch_tolerance_list, 
						showLayer, 
						false);
	}
	
	public void updateLayerIconResource(Main appContext, String layerName, final int iconResource, boolean updateSelectedIcon, boolean showLayer) {
		
		updatePointLayer(appContext, 
				layerName, 
				null,
				new IconFactory() {
					
					@Override
					public int getIconId(String value) {
						
						return resolveIconId(value, false);	
					}
					
					public int resolveIconId (String value, boolean forSelected) {
						return iconResource;
					}
					
				}, 
				updateSelectedIcon, 
				showLayer);
		
	}
	
	public void updateLayerIcons(final Main appContext, 
								 final String layerName, 
								 int zoomLevelsResource, 
								 int iconSizesResource, 
								 final String attType, 
								 final IconFactory iconFactory, 
								 final boolean updateSelectedIcon,
								 int touchToleranceResource,
								 final boolean showLayer,
								 boolean excessDensity) {
			
		// For a non-empty array getZoomIndex never returns a negative value, so zoomIndex < 0
		// means the zoom-level array is empty.
		int zoomIndex = getZoomIndex(appContext.getResources().getIntArray(zoomLevelsResource));
		
		Layer rawlayer = facade.getMap().getLayerByName(layerName);
		
		if (zoomIndex < 0) {
			
			Vector layer = (Vector) rawlayer;
			
			if (layer != null) {
				layer.getEvents().trigger(new Event(appContext.getString(R.string.constant_wmsclient_eventLayerUpdated), layer.getName()));
			}
			
            return;
            
		}
		
		final Vector layer = (Vector) rawlayer;
	
		// A missing or empty layer still gets the layer-updated event when it exists, so listeners
		// are not left waiting.
		if (layer == null || layer.getNumFeatures() == 0) {
			if (layer != null) {
				layer.getEvents().trigger(new Event(appContext.getString(R.string.constant_wmsclient_eventLayerUpdated), layer.getName()));
			}
			return;
		}
		
		// Sizes are converted to pixels before they are compared with bitmap widths.
		int[] iconSizes = PermissionHelper.dpToPx(appContext.getResources().getIntArray(iconSizesResource), appContext);
		
		if (zoomIndex >= iconSizes.length) {
			layer.getEvents().trigger(new Event(appContext.getString(R.string.constant_wmsclient_eventLayerUpdated), layer.getName()));
			return;
		}
		
		final int size = iconSizes[zoomIndex];
		
		if (!excessDensity) {
			
			
			// The first feature's unselected marker serves as a sample for the whole layer; when
			// its width already equals the target, no rebuild runs, and the layer is only shown if
			// requested and still hidden.
			int actualSize =  layer.getFeature(0).getUnselectedMarker().getGraphic().getWidth();
							
			boolean equlaSize =  size == actualSize;
		
			if (equlaSize) {
								
				if (equlaSize &&
					showLayer &&
					!layer.getVisibility()) {
					
					layer.setVisibility(true);
					layer.getEvents().trigger(new Event(appContext.getString(R.string.constant_wmsclient_eventLayerUpdated), layer.getName()));
					
				} else {
					
					layer.getEvents().trigger(new Event(appContext.getString(R.string.constant_wmsclient_eventLayerUpdated), layer.getName()));
					
				}
				
				return;
				
			}
		
		}
		
		final int fZoomIndex = zoomIndex;
		
		final int finalResource = touchToleranceResource;
		
		// doInBackground delegates to runInBackground and onPostExecute to publishResult, so
		// marker building happens in the task's background step and the layer refresh in its
		// post-execute step.
		new Main.RegisteredTask(appContext) {
			
			protected Void runInBackground(final Void... params) {

				// One marker per icon resource for the whole task, so each resource is decoded and
				// scaled once.
				HashMap idIconMap = new HashMap();
				
				int arrayLength = layer.getNumFeatures();
				
				for (int i = 0; i < arrayLength; i++) {
					Feature feature = (Feature) layer.getFeature(i);
					String attVal = null;
					if (attType != null) {
						attVal = feature.getAttributeValue(attType).toString();
					}
					int icon_res = iconFactory.getIconId(attVal);
					
					Marker marker = null;
					
					if (idIconMap.containsKey(icon_res)) {
						marker = (Marker)idIconMap.get(icon_res);
					} else {
						marker = new Marker(BitmapFactory.decodeResource(appContext.getResources(), icon_res));
						
						int bitmapWidth = marker.getGraphic().getWidth();
						
						// Same one-pixel rule and aspect-ratio scaling as the style handler.
						if (Math.abs(size - bitmapWidth) > 1) {
							
							int bitmapHeight = marker.getGraphic().getHeight();
							
							int mkHeight = (bitmapHeight == bitmapWidth) ? size : (int) (bitmapHeight * (size / (float)bitmapWidth));
							marker.setBitmap(Bitmap.createScaledBitmap(marker.getGraphic(), size, mkHeight, true), true);
							
						}
						// Always centred here; the "iconposition" and offset attributes used by
						// the style handler are ignored on this path.
						marker.setMarkerPosition("CENTER");
						idIconMap.put(icon_res, marker);
					}
					
					feature.setIconImage(marker);
					
					if (updateSelectedIcon) { 
						feature.setSelectedIconImage(marker);
					}
					
					// A resource of -1 or lower skips the tolerance update; otherwise the list is
					// read and converted again for each feature.
					if (finalResource > -1) {						
						applyTouchTolerance(feature, fZoomIndex, PermissionHelper.dpToPx(appContext.getResources().getIntArray(finalResource), appContext));
					}
										
				}
				
				return null;
				
			}

			protected void publishResult(Void result) {
				super.onPostExecute(result);
				
				// A cancelled task neither refreshes the layer nor fires the layer-updated event.
				if (!isCancelled()) {
					
					layer.refresh();
					
					if (showLayer) {
						layer.setVisibility(true);
					}
				
					layer.getEvents().trigger(new Event(appContext.getString(R.string.constant_wmsclient_eventLayerUpdated), layer.getName()));

				}
			}
			
			@Override
			protected Object doInBackground(Object[] params) {
				return runInBackground((Void[]) params);
			}
			
			@Override
			protected void onPostExecute(Object result) {
				publishResult((Void) result);
			}
			
		}.execute(new Void[]{});
		
	}
	
	
	public void updateLayerIconsByAttribute(Main appContext, String layerName, IconFactory iconFactory, boolean updateSelectedIcon, boolean showLayer) {
		// The attribute name comes from a string resource; each feature's value of that attribute,
		// as text, is what the factory maps to an icon.
		updatePointLayer(appContext, layerName, appContext.getString(R.string.constant_wmsclient_geoJSONStringType), iconFactory, updateSelectedIcon, showLayer);
	}
	
}
