/*
 * Supplies the parking-meter hooks of AbstractParkingLayer, sorting meters into three kinds parsed
 * from a type code in each feature. createEntryFromFeature rejects unknown codes; otherwise it
 * stores the raw code under "type" in the entity, and createEntry parses that code again on
 * reload. attachTipView loads the three display labels from resources and registers one feature
 * type per label, all sharing the given tip view. getFeatureType and getIconForType read those
 * label fields, so attachTipView has to run before them. showTip writes a title specific to the
 * kind, plus the address, into the tip view.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.dataframework.Entity;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;

/**
 * Displays the parking meters on the map.
 */
public class ParkingMetersLayer extends AbstractParkingLayer {
    /**
     * Entry subtype carrying the parsed kind; getFeatureType and showTip cast entries to it.
     */
    private class ParkingMeterInfo extends ParkingEntry {
        ParkingMeterType type;
    }

    /**
     * Kinds matched by parseType from the codes "ESRO", "ESRE" and "MIXTO".
     */
    private enum ParkingMeterType {
        ESRO, ESRE, MIXED;
    }

    /**
     * Set in attachTipView; the fields stay null until it runs.
     */
    private String esroLabel, esreLabel, mixedLabel;

    /**
     * Matching is exact and case-sensitive, so any other code, such as "mixto", yields null.
     */
    private static ParkingMeterType parseType(String featureProperty) {
        if (featureProperty.equals("ESRO")) {
            return ParkingMeterType.ESRO;
        }
        else if (featureProperty.equals("ESRE")) {
            return ParkingMeterType.ESRE;
        }
        else if (featureProperty.equals("MIXTO")) {
            return ParkingMeterType.MIXED;
        }
        return null;
    }

    @Override
    protected int getAddressResId() {
        // Returns the string resource holding the JSON key of the address.
        return R.string.constant_jsonParkingMetersAddress;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.parking_meter_maptip;
    }

    @Override
    protected String getFeatureType(ParkingEntry entry) {
        // Maps each kind to the label that attachTipView registered for it.
        switch (((ParkingMeterInfo)entry).type) {
            case ESRO:
                return esroLabel;
            case ESRE:
                return esreLabel;
            case MIXED:
                return mixedLabel;
            default:
                return null;
        }
    }

    @Override
    protected int getRequestConfigResId() {
        return R.string.config_request_parking_meters;
    }

    @Override
    protected String getTableName() {
        return "parking_meters";
    }

    /**
     * isSelected is ignored; any feature type other than the ESRE or mixed label, including the
     * ESRO label or null, falls back to the ESRO icon.
     */
    public int getIconForType(String featureType, boolean isSelected){
        if (esreLabel.equals(featureType)) {
            return R.drawable.ic_parking_meter_esre;
        }
        else if (mixedLabel.equals(featureType)) {
            return R.drawable.ic_parking_meter_mixed;
        }
        else {
            return R.drawable.ic_parking_meter_esro;
        }
    }

    @Override
    public int getIconId(String featureType) {
        return getIconForType(featureType, false);
    }

    @Override
    protected Main.MapMode getMapMode() {
        return Main.MapMode.PARKING_METERS;
    }

    @Override
    protected void attachTipView(Context context, Facade facade, View mapTip, int type) {
        // These labels must be set before the feature types below are built from them and before
        // getFeatureType or getIconForType run.
        esroLabel = context.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingMeterESRO);
        esreLabel = context.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingMeterESRE);
        mixedLabel = context.getString(R.string.constant_wmsclient_geoJSONStringTypeParkingMeterMixed);

        FeatureTypeGraphicConf featureTypeConf;

        // Each of the three feature types reuses the same mapTip view and offset, and one drawable
        // for both icon slots.
        featureTypeConf = new FeatureTypeGraphicConf(esroLabel, R.drawable.ic_parking_meter_esro, R.drawable.ic_parking_meter_esro, "CENTER", "CENTER");
        featureTypeConf.setMapTipContent(mapTip, true);
        featureTypeConf.setMapTipOffset(type, 0, 0, 0);
        facade.addFeatureType(featureTypeConf);

        featureTypeConf = new FeatureTypeGraphicConf(esreLabel, R.drawable.ic_parking_meter_esre, R.drawable.ic_parking_meter_esre, "CENTER", "CENTER");
        featureTypeConf.setMapTipContent(mapTip, true);
        featureTypeConf.setMapTipOffset(type, 0, 0, 0);
        facade.addFeatureType(featureTypeConf);

        featureTypeConf = new FeatureTypeGraphicConf(mixedLabel, R.drawable.ic_parking_meter_mixed, R.drawable.ic_parking_meter_mixed, "CENTER", "CENTER");
        featureTypeConf.setMapTipContent(mapTip, true);
        featureTypeConf.setMapTipOffset(type, 0, 0, 0);
        facade.addFeatureType(featureTypeConf);
    }

    @Override
    protected ParkingEntry createEntry(Entity entity) {
        ParkingMeterInfo entry = new ParkingMeterInfo();
        // createEntryFromFeature checks each code before writing it, so stored codes parse back to
        // the same kind.
        entry.type = parseType(entity.getString("type"));

        return entry;
    }

    @Override
    protected ParkingEntry createEntryFromFeature(Context context, Entity entity, GeoJsonFeature featurejson) throws GeoJsonException {
        String type = featurejson.getString(context.getString(R.string.constant_jsonParkingMetersType));
        ParkingMeterType parsedType = parseType(type);

        // Rejects the feature before touching the entity, so an unknown code leaves no "type"
        // value behind.
        if (parsedType == null) {
            return null;
        }

        // Stores the raw code rather than the enum name, so that createEntry can feed it back
        // through parseType.
        entity.setValue("type", type);

        ParkingMeterInfo entry = new ParkingMeterInfo();
        entry.type = parsedType;

        return entry;
    }

    @Override
    protected void showTip(Context context, View tipView, ParkingEntry entry) {
        TextView title = (TextView) tipView.findViewById(R.id.parking_meter_maptip_title);
        TextView address = (TextView) tipView.findViewById(R.id.parking_meter_maptip_address);

        // -1 marks that no kind matched, which leads to an empty title below.
        int typeLabelResId = -1;
        switch (((ParkingMeterInfo)entry).type) {
            case ESRO:
                typeLabelResId = R.string.parking_meter_esro;
                break;
            case ESRE:
                typeLabelResId = R.string.parking_meter_esre;
                break;
            case MIXED:
                typeLabelResId = R.string.parking_meter_mixed;
                break;
        }

        title.setText(typeLabelResId != -1 ? context.getString(typeLabelResId) : "");
        // Set as given; unlike the motorbike tip, the address view is not hidden when the address
        // is empty.
        address.setText(entry.address);
    }
}
