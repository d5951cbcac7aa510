/*
 * Abstract map activity base that sets up the map once it exists. It wraps the map in a
 * CustomFacade, adds a Google layer when the subclass provides one, registers two projections and
 * two view selectors, applies map options, and builds the MapViewHelper controller with the
 * subclass's style handler. onFeatureClicked and updateFeature do nothing here for subclasses to
 * override. onDestroy suspends the controller and drops the controller and facade.
 */
package es.valnerix.estaziona.mapviewer;

import android.os.Bundle;

import com.android.gsl_map_lib.CustomFacade;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.control.ViewSelector;

import es.valnerix.estaziona.R;

public abstract class MapViewer extends GenericMapViewer {

    protected MapViewHelper mapController;
    private Facade facade;

    @Override
    protected void onMapCreated(final Map map) {
        this.facade = new CustomFacade(map);

        if (getGoogleLayer() != null) {

            // The Google layer is posted to the UI thread, so it may be added after the rest of
            // this method has finished.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    map.addLayer(getGoogleLayer());
                }
            });

        }

        map.addProjection("EPSG:900913");
        map.addProjection("EPSG:25830");

        final ViewSelector viewsel = new ViewSelector("NORMAL");
        final ViewSelector googleViewSelector = new ViewSelector("GOOGLE");
        map.addControl(viewsel);
        map.addControl(googleViewSelector);

        final NameValueList nvl = new NameValueList();
        nvl.clear();
        // Two of the options come from boolean resources; hardware acceleration is always
        // disabled.
        nvl.addValue("discriminateFeaturesByGeometryOnDraw", this.getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_draw));
        nvl.addValue("discriminateFeaturesByGeometryOnTouch", this.getResources().getBoolean(R.bool.discriminate_features_by_geometry_intersection_on_touch));
        nvl.addValue("disableHardwareAcceleration", true);

        map.setOptions(nvl);

        // The controller is built only after the options are applied, and the style handler is
        // attached right after it.
        this.mapController = new MapViewHelper(this.facade, viewsel, googleViewSelector);
        this.mapController.setAppInterface(createStyleHandler());
        this.facade.setOverrideFeatureStyles(false);

        this.facade.setFeatureSelectablePropertyName(getString(R.string.constant_wmsclient_geoJSONStringSelectable));
        this.facade.setFeatureLabelPropertyName(getString(R.string.constant_wmsclient_geoJSONStringLabel));
        this.facade.setFeatureTypePropertyName(getString(R.string.constant_wmsclient_geoJSONStringType));

        // This sets draw-time discrimination to true whatever the resource value passed in the
        // options above.
        this.facade.getMap().setDiscriminateFeaturesByGeometryOnDraw(true);


        // Done after map is created and set
        map.setMapLoading(false);
    }

    protected Facade getCustomFacade() {
        return this.facade;
    }

    public void onFeatureClicked(final Feature f) {
    }

    /**
     * Called after a feature's icons were rebuilt for the map's new resolution.
     */
    public void updateFeature(final Feature f) {
    }


    abstract protected MapViewHelper.MapAppInterface createStyleHandler();

    public MapViewHelper getFacade() {
        return this.mapController;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mapController != null) {
            // The controller is suspended before both references are dropped, and the null check
            // covers an activity destroyed before the map was created.
            this.mapController.suspend();
        }
        this.mapController = null;
        this.facade = null;
    }

}
