/*
 * Supplies the motorbike-parking hooks of AbstractParkingLayer. Each entry carries a count of
 * spaces, which is read from a feature's JSON and written to the stored entity under the key
 * "spaces", then read back from that key when entries are rebuilt. Every entry shares one feature
 * type, the map mode name, which attachTipView registers with the single motorbike icon, so
 * getFeatureType always matches the registered label. showTip fills the shared tip view with the
 * address and a line showing the number of spaces.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.dataframework.Entity;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;

/**
 * Displays the motorbike parkings on the map.
 */
public class MotorbikesLayer extends AbstractParkingLayer {

    /**
     * Entry subtype holding the spaces count; showTip casts entries to it, so entries given to it
     * must come from createEntry or createEntryFromFeature of this layer.
     */
    private class MotorbikeInfo extends ParkingEntry {
        int spaces;
    }

    @Override
    protected String buildAddress(Context context, GeoJsonFeature featurejson) {
        // Passes null as the fallback when the feature lacks the address key.
        return featurejson.optString(context.getString(R.string.constant_jsonMotorbikesAddress), null);
    }

    @Override
    protected int getAddressResId() {
        // Returns -1 instead of a string resource id; buildAddress reads the address key itself.
        return -1;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.motorbike_maptip;
    }

    @Override
    protected String getFeatureType(ParkingEntry entry) {
        // Same value as the label registered in attachTipView, so every motorbike entry maps to
        // that one feature type.
        return getMapMode().toString();
    }

    @Override
    protected int getRequestConfigResId() {
        return R.string.config_request_motorbikes;
    }

    @Override
    protected String getTableName() {
        return "motorbikes";
    }

    public int getIconResource(String featureType, boolean isSelected) {
        // Both arguments are ignored; every feature gets the same icon.
        return R.drawable.ic_motorbike;
    }

    @Override
    public int getIconId(String featureType) {
        return getIconResource(featureType, false);
    }

    @Override
    protected Main.MapMode getMapMode() {
        return Main.MapMode.MOTORBIKES;
    }

    @Override
    protected void attachTipView(Context context, Facade facade, View mapTip, int type) {
        String label = this.getMapMode().toString();
        // One drawable serves both icon slots, anchored at the center of the point.
        FeatureTypeGraphicConf featureTypeConf = new FeatureTypeGraphicConf(label, R.drawable.ic_motorbike, R.drawable.ic_motorbike, "CENTER", "CENTER");
        featureTypeConf.setMapTipContent(mapTip, true);
        featureTypeConf.setMapTipOffset(type, 0, 0, 0);
        facade.addFeatureType(featureTypeConf);
    }

    @Override
    protected ParkingEntry createEntry(Entity entity) {
        MotorbikeInfo entry = new MotorbikeInfo();
        // Reads the column that createEntryFromFeature writes under the same key.
        entry.spaces = entity.getInt("spaces");

        return entry;
    }

    @Override
    protected ParkingEntry createEntryFromFeature(Context context, Entity entity, GeoJsonFeature featurejson) throws GeoJsonException {
        // The cast truncates toward zero, e.g. 12.7 becomes 12.
        int spaces = (int) featurejson.getNumber(context.getString(R.string.constant_jsonMotorbikesSpaces));

        entity.setValue("spaces", spaces);

        MotorbikeInfo entry = new MotorbikeInfo();
        entry.spaces = spaces;

        return entry;
    }

    @Override
    protected void showTip(Context context, View tipView, ParkingEntry entry) {
        MotorbikeInfo motorbikeInfo = (MotorbikeInfo)entry;

        TextView addressView = (TextView) tipView.findViewById(R.id.motorbike_maptip_address);
        if (entry.address != null && entry.address.trim().length() > 0) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(entry.address);
        } else {
            addressView.setVisibility(View.GONE);
        }

        // The singular label is used only for exactly 1; 0 and every other count use the plural
        // label.
        int spaces_label_resid = motorbikeInfo.spaces == 1 ? R.string.motorbikes_spaces_singlular : R.string.motorbikes_spaces_plural;
        // A negative count prints a dash instead of the number, e.g. -1 gives "- " followed by the
        // plural label, while 3 gives "3 " followed by the plural label.
        String spaces = (motorbikeInfo.spaces > -1 ? motorbikeInfo.spaces + "" : "-") + " " + context.getString(spaces_label_resid);

        TextView spacesView = (TextView) tipView.findViewById(R.id.motorbike_maptip_spaces);

        spacesView.setText(spaces);
    }
}
