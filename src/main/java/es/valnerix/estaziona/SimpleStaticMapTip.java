package es.valnerix.estaziona;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.dataframework.Entity;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;

/**
 * Abstract layer used for features which don't require a specific handling and they only need to
 * display a generic map tip with their address text.
 */
abstract class SimpleStaticMapTip extends AbstractParkingLayer {
    /**
     * Virtual method which retrieves the primary icon resource.
     * @return the icon resource id
     */
    protected abstract int getPrimaryIconResource();
    /**
     * Virtual method which retrieves the secondary icon resource.
     * @return the icon resource id
     */
    protected abstract int getSecondaryIconResource();

    @Override
    protected int getLayoutResId() {
        return R.layout.simple_static_mode_maptip;
    }

    @Override
    protected String getFeatureType(ParkingEntry entry) {
        // All features of a simple layer share one type, so one graphic configuration covers them.
        return getLabel();
    }

    /**
     * Returns the feature type label, the name of the layer's map mode.
     * @return the layer name
     */
    protected String getLabel() {
        return getMapMode().toString();
    }

    @Override
    protected void attachTipView(Context context, Facade facade, View mapTip, int type) {
        // One type is registered with the primary and secondary icons.
        FeatureTypeGraphicConf featureTypeConf = new FeatureTypeGraphicConf(getLabel(), getPrimaryIconResource(), getSecondaryIconResource(), "CENTER", "CENTER");
        featureTypeConf.setMapTipContent(mapTip, true);
        featureTypeConf.setMapTipOffset(type, 0, 0, 0);
        facade.addFeatureType(featureTypeConf);
    }

    @Override
    protected ParkingEntry createEntry(Entity entity) {
        // No extra fields are kept; the map tip shows only the address.
        return new ParkingEntry();
    }

    @Override
    protected ParkingEntry createEntryFromFeature(Context context, Entity entity, GeoJsonFeature featurejson) {
        return new ParkingEntry();
    }

    @Override
    protected void showTip(Context context, View tipView, ParkingEntry entry) {
        TextView textContainer = (TextView) tipView.findViewById(R.id.maptip_text);
        textContainer.setText(entry.address);
    }
}
