/*
 * Shows one icon feature on a named vector layer of the map reached through MapViewHelper's
 * facade, reusing a layer of that name or creating and adding one. Every constructor leads to
 * initialize, which builds the feature with its icon, zoom-dependent size lists and an optional
 * map tip. Later calls move, show, hide or restyle it. When the controller, facade or map is
 * missing, initialize stops early and layer and feature stay null. isVisible, setVisible,
 * getLocation and refreshLayer allow for that, while setMapTipView and an icon change need the
 * feature.
 */
package es.valnerix.estaziona.mapviewer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;

import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.graphicobject.Marker;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import es.valnerix.estaziona.PermissionHelper;
import es.valnerix.estaziona.R;

import java.util.ArrayList;

public class MapMarkerLayer {

    protected Vector layer;
    protected Feature feature;
    /**
     * Resource id of the icon last applied by setIcon; it starts at 0.
     */
    protected int iconResId;
    /**
     * Created on first use by getIconFactory.
     */
    protected MapViewHelper.IconFactory iconFactory;
    protected Context context;
    protected MapViewHelper mapController;
    protected Map map;
    String layerName;
    /**
     * Must be assigned before initialize runs, because it is applied only when the layer is newly
     * created.
     */
    SelectExcludingFeatures selectStrategy = null;

    protected String anchor = "TOP";

    public MapMarkerLayer(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId) {
        this(context, mapController, layerName, iconResId, null, null);
    }

    public MapMarkerLayer(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId, final Integer mapTipLayoutId, final View.OnClickListener listener) {
        this.initialize(context, mapController, layerName, iconResId, mapTipLayoutId, listener, null);
    }

    public MapMarkerLayer(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId, final Integer mapTipLayoutId, final View.OnClickListener listener, final Vector.StyleHandler StyleHandler) {
        this.initialize(context, mapController, layerName, iconResId, mapTipLayoutId, listener, StyleHandler);
    }

    /**
     * The strategy is stored before initialize because initialize reads it while creating the
     * layer.
     */
    public MapMarkerLayer(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId, final Integer mapTipLayoutId, final View.OnClickListener listener, final SelectExcludingFeatures selectStrategy) {
        this.selectStrategy = selectStrategy;
        this.initialize(context, mapController, layerName, iconResId, mapTipLayoutId, listener, null);
    }

    public MapMarkerLayer(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId, final Integer mapTipLayoutId, final View.OnClickListener listener, final SelectExcludingFeatures selectStrategy, final Vector.StyleHandler StyleHandler) {
        this.selectStrategy = selectStrategy;
        this.initialize(context, mapController, layerName, iconResId, mapTipLayoutId, listener, StyleHandler);
    }

    /**
     * context, controller and layer name are stored even when the method returns early for a
     * missing controller, facade or map.
     */
    protected void initialize(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId, final Integer mapTipLayoutId, final View.OnClickListener listener, final Vector.StyleHandler StyleHandler) {

        this.context = context;
        this.mapController = mapController;
        this.layerName = layerName;
        if (mapController == null) {
            return;
        }
        final Facade mapFacade = mapController.getMapFacade();
        if (mapFacade == null) {
            return;
        }

        this.map = mapFacade.getMap();
        if (this.map != null) {
            // Create the layer
            final Layer tempLayer = this.map.getLayerByName(layerName);
            // A layer with this name already on the map is reused as it is, so the selection
            // strategy and style handler are ignored for it. It must be a Vector or the cast
            // throws ClassCastException.
            if (tempLayer != null) {
                this.layer = (Vector) tempLayer;
            } else {
                this.layer = new Vector(layerName);
                this.map.addLayer(this.layer);
                if (this.selectStrategy != null) {
                    this.layer.addStrategy(this.selectStrategy);
                    this.layer.setUnselectFeaturesOnMapClick(true);
                }
                if (StyleHandler != null) {
                    this.layer.setStyleHandler(StyleHandler);
                }
            }

            // changeProjection reprojects the geometry and the label position only when a geometry
            // exists, so a marker with no location yet can pass through a projection change.
            this.feature = new Feature(null) {
                @Override
                public void changeProjection(String newSRS) {
                    if (this._geometry != null) {
                        this._geometry.changeProjection(newSRS);
                        if (this._labelPosition != null) {
                            this._labelPosition.changeProjection(newSRS);
                        }
                    }
                }
            };

            this.feature.setAttribute("icon", iconResId);
            this.feature.setAttribute("iconposition", "CENTER");
            // Zoom levels come from one resource array and are paired by index with the height and
            // width lists, which are converted from dp to pixels for the screen density.
            int[] intZoomLevelResizeList = context.getResources().getIntArray(R.array.map_point_resize_zoom_level_list);
            int[] intHeightResizeList = context.getResources().getIntArray(R.array.map_user_location_resize_width_list);
            intHeightResizeList = PermissionHelper.dpToPx(intHeightResizeList, context);
            int[] intWidthResizeList = context.getResources().getIntArray(R.array.map_user_location_resize_width_list);
            intWidthResizeList = PermissionHelper.dpToPx(intWidthResizeList, context);
            final ArrayList<Integer> zoomResizeList = new ArrayList<Integer>();
            for (int res : intZoomLevelResizeList) {
                zoomResizeList.add(res);
            }
            final ArrayList<Integer> heightResizeList = new ArrayList<Integer>();
            final ArrayList<Integer> widthResizeList = new ArrayList<Integer>();
            for (int res : intHeightResizeList) {
                heightResizeList.add(res);
            }
            for (int res : intWidthResizeList) {
                widthResizeList.add(res);
            }
            this.feature.setAttribute("zoomstyleupdatelist", zoomResizeList);
            this.feature.setAttribute("heightlist", heightResizeList);
            this.feature.setAttribute("widthlist", widthResizeList);

            this.feature.setSelectable(false); // By default we make it not selectable
            // iconResId is still 0 here, so any nonzero resource passes setIcon's change check and
            // the marker bitmap is built.
            this.setIcon(iconResId, true);

            this.layer.addFeature(this.feature);

            if (mapTipLayoutId != null) {
                this.setMapTip(mapTipLayoutId, listener);
            }
        }
    }

    public boolean isVisible() {
        return (this.feature != null) && (this.feature.getVisibility());
    }

    /**
     * The call is ignored while the marker is hidden or uninitialized, so a position set then is
     * lost. Call setVisible(true) first.
     */
    public void setLocation(final double lon, final double lat, final String srs) {
        if (this.isVisible()) {
            this.feature.setGeometry(new Point(lon, lat, srs));
        }
    }

    public void refreshLayer() {
        if (this.layer != null) {
            this.layer.refresh();
        }
    }

    /**
     * Changing the feature's visibility also hides its map tip. Showing the feature also shows the
     * layer, but hiding the feature leaves the layer's visibility alone.
     */
    public void setVisible(final boolean visibility) {
        if (this.feature != null) {
            if (this.feature.getVisibility() != visibility) {
                this.feature.hideMaptip();
                this.feature.setVisibility(visibility);
            }

            if (visibility && (this.layer.getVisibility() != visibility)) {
                this.layer.setVisibility(visibility); // Always make sure layer is visible if feature is visible
            }
        }
    }

    /**
     * Returns null when the marker is hidden or uninitialized. The cast relies on the geometry
     * having been set as a Point by setLocation.
     */
    public Point getLocation() {
        if (!this.isVisible()) {
            return null;
        }
        return (Point) this.feature.getGeometry();
    }

    /**
     * Passes fixed offsets {1, 0, 0, 0} and a five-entry flag array, with only the last entry
     * TRUE, to setMapTipView.
     */
    public void setMapTip(final int mapTipLayoutId, final View.OnClickListener onClickListener) {
        this.setMapTipView(mapTipLayoutId, new Integer[]{
                new Integer(1), new Integer(0), new Integer(0), new Integer(0)
        },
                new Boolean[]{
                        null, null, null, null, Boolean.TRUE
                },
                onClickListener);
    }

    /**
     * Makes the feature touchable and inflates the tip layout. With a listener, the view's tag is
     * set to the feature, so one listener shared by several markers can tell which one was tapped.
     */
    public void setMapTipView(final int mapTipLayoutId, final Integer[] offsets, final Boolean[] invertMapTipPosition, final View.OnClickListener onClickListener) {
        this.feature.setTouchable(true);
        final View poiInfoMapTip = View.inflate(this.context, mapTipLayoutId, null);

        if (onClickListener != null) {
            poiInfoMapTip.setTag(this.feature);
            poiInfoMapTip.setClickable(true); // <- You can also do it in the XML

            // Set callback:
            poiInfoMapTip.setOnClickListener(onClickListener);
        }

        this.feature.setMapTipContent(poiInfoMapTip, invertMapTipPosition);
        this.feature.setMapTipOffset(offsets);
    }

    public void setIconResource(final int iconResource) {
        this.setIcon(iconResource, true);
    }

    /**
     * Nothing happens when the resource equals the current one. With updateImage false only the id
     * changes, which getIconFactory then reports while the bitmap stays the same. The same marker
     * serves as both the normal and the selected image.
     */
    public void setIcon(final int iconResource, final boolean updateImage) {
        if (this.iconResId != iconResource) {
            this.iconResId = iconResource;
            if (updateImage) {
                final Marker iconObject = new Marker(BitmapFactory.decodeResource(this.context.getResources(), iconResource));
                iconObject.setTopGravityPoint();
                this.feature.setIconImage(iconObject);
                this.feature.setSelectedIconImage(iconObject);
            }
        }
    }

    /**
     * Built once and kept. It ignores the id argument and returns iconResId as read at call time,
     * so later setIcon calls are reflected.
     */
    public MapViewHelper.IconFactory getIconFactory() {
        if (this.iconFactory == null) {
            this.iconFactory = new MapViewHelper.IconFactory() {
                @Override
                public int getIconId(final String id) {
                    return MapMarkerLayer.this.iconResId;
                }
            };
        }
        return this.iconFactory;
    }

    public Vector getLayer() {
        return this.layer;
    }

    public String getLayerName() {
        return this.layerName;
    }
}
