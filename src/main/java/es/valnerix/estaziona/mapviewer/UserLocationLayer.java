/*
 * MapMarkerLayer subclass whose enabled state is its visibility. It also stores a zoom level
 * through setZoom and redraws through refreshLayer.
 */
package es.valnerix.estaziona.mapviewer;

import android.content.Context;
import android.view.View;

import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

/**
 * The marker of the user's location. While it is disabled it is hidden and keeps its last
 * position.
 */
public class UserLocationLayer extends MapMarkerLayer {

    /**
     * 0 until setZoom is first called.
     */
    private int zoom;

    public UserLocationLayer(final Context context, final MapViewHelper mapController, final String layerName, final int iconResId, final Integer mapTipLayoutId, final View.OnClickListener listener, final SelectExcludingFeatures selectStrategy, final Vector.StyleHandler styleHandler) {
        super(context, mapController, layerName, iconResId, mapTipLayoutId, listener, selectStrategy, styleHandler);
    }

    public boolean isEnabled() {
        // isEnabled and setEnabled map straight onto the layer's visibility, so a layer hidden by
        // other means also reads as disabled.
        return isVisible();
    }

    public void setEnabled(final boolean enabled) {
        setVisible(enabled);
    }

    /**
     * The zoom level the location was shown at.
     */
    public void setZoom(final int zoom) {
        this.zoom = zoom;
    }

    /**
     * Redraws the marker at its current location.
     */
    public void update() {
        refreshLayer();
    }
}
