/*
 * Fetches the affections GeoJSON off the UI thread and turns it into a map layer. doInBackground
 * rebuilds every source feature with its geometry, its index as id, a selectable flag, the layer's
 * type name and title, and the layer-specific attributes. Any failure there yields null.
 * onPostExecute passes the result to handleResult. On null it shows the layer's error alert;
 * otherwise it adds a hidden vector layer, registers an AffectionEventListener so the layer is
 * shown when its data-loaded event arrives, adds the GeoJSON and sets up feature selection.
 */
package es.valnerix.estaziona;

import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import org.json.JSONObject;

class AffectionLoadTask extends Main.RegisteredTask {

    /**
     * Supplies typeName and titleField, which setUpLayer fills in before the task is started, plus
     * the callbacks for attributes and error messages.
     */
    final AffectionLayer layer;
    final MapViewHelper helper;

    protected JSONObject buildFeatureCollection(String... requestUrls) {
        try {
            // Parse the request data
            GeoJsonCollection fc = PermissionHelper.fetchGeoJsonFeatures(requestUrls[0], null, null, AffectionLayer.getCharsetName());
            // A null fetch result is turned into an exception so the catch below logs it and the
            // method returns null.
            if (fc == null) throw new NullPointerException();

            // Build the affections collection
            GeoJsonCollection ifc = new GeoJsonCollection();
            // The CRS is rebuilt from properties.code; for example, code 4326 gives "EPSG:4326". A
            // missing crs or code throws and ends in null.
            ifc.setCrs("EPSG:" + fc.getCRS().getJSONObject("properties")
                    .getString("code"));
            for (int i = 0, n = fc.getFeatureCount(); i < n; i++) {
                GeoJsonFeature feature = fc.getFeature(i);

                // Create affection feature
                GeoJsonFeature wsc_feature = new GeoJsonFeature();

                // add geometry
                wsc_feature.setGeometry(feature.getGeometry());

                // feed the properties for the callback
                wsc_feature.setId("" + i);
                wsc_feature.setProperty(owner.getString(R.string.constant_wmsclient_geoJSONStringSelectable), Boolean.TRUE);
                wsc_feature.setProperty(owner.getString(R.string.constant_wmsclient_geoJSONStringType), layer.typeName);

                // add title
                wsc_feature.setProperty(layer.titleField, feature.getProperty(layer.titleField));

                // add description
                layer.fillAttributes(wsc_feature, feature);

                ifc.addFeature(wsc_feature);
            }

            // Return affections collection
            return ifc.getJSONObject();

        } catch(Exception ex) {
            // Every failure, JSON errors included, ends in a null result, which handleResult
            // reports with the layer's error message.
            Log.e(AffectionLayer.class.getName(), ex.getMessage(), ex);
        }

        return null;
    }

    protected void handleResult(JSONObject fc) {
        // The superclass handler is called directly because this method is reached from the
        // onPostExecute override below.
        super.onPostExecute(fc);

        // A cancelled task skips both the error alert and the layer creation, but still hides the
        // progress at the end.
        if (!isCancelled()) {
            if (fc == null) {
                owner.showProgress(false, null);
                PermissionHelper.showAlert(
                        owner, R.string.alert_dialog_title_error,
                        layer.getErrorMessageResId());
                return;
            }

            Vector vector = new Vector();
            vector.setName(layer.getLayerName());
            // The layer starts hidden; AffectionEventListener shows it once the data-loaded event
            // names this layer.
            vector.setVisibility(false, false);
            helper.getMapFacade().getMap().addLayer(vector, false);

            String eventType = owner.getString(R.string.constant_wmsclient_eventDataLoaded);
            ActionListener listener = new AffectionEventListener(this, eventType);
            // The listener is registered before addGeoJSON, so it is already in place when that
            // load raises its event.
            vector.getEvents().register(listener, eventType);

            helper.getMapFacade().addGeoJSON(fc, layer.getLayerName(), false);
            // The layer is looked up again by name, and the selection strategy is added only if it
            // is found.
            Vector layh = (Vector)helper.getMapFacade().getMap().getLayerByName(layer.getLayerName());
            if ( layh != null ) {
                layh.addStrategy(new SelectExcludingFeatures(true, false, true));
                layh.setUnselectFeaturesOnMapClick(true);
            }
        }

        // Reached on both the cancelled and the success paths; the error path hides the progress
        // itself and returns early.
        owner.showProgress(false, null);
    }

    AffectionLoadTask(AffectionLayer affectionLayer, Main owner, MapViewHelper helper) {
        super(owner);
        this.layer = affectionLayer;
        this.helper = helper;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return (JSONObject)buildFeatureCollection((String[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((JSONObject)result);
    }
}
