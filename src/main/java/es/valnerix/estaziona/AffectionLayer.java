/*
 * Builds the map layer of traffic affections and ties its display to map events. On show it
 * registers a feature type with an icon and an inflated map tip, plus listeners for map tip
 * rendering and zoom changes; this setup runs once until reset clears the flag. If the network is
 * available, it then starts an AffectionLoadTask for the configured URL. That task calls back into
 * fillAttributes to copy the address and dates, and the layer's resource getters supply the names
 * and ids. fillMapTip later shows those values, hiding rows that are blank. hide cancels a running
 * load and removes the layer by name.
 */
package es.valnerix.estaziona;

import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import org.json.JSONObject;

public class AffectionLayer {

    /**
     * Resolved from resources on every setUpLayer call and read by the load task when tagging each
     * feature's type, so show must run setup before loading.
     */
    String typeName;
    /**
     * titleField names the property copied by the load task and read again by fillMapTip;
     * descriptionField names the source object that fillAttributes reads.
     */
    protected String titleField, descriptionField;
    private String addressField, beginningField, endingField;
    /**
     * Its string form is the layer name used to add, find and remove the vector layer, and to
     * match map tip and data-loaded events.
     */
    private final Main.MapMode layerKind = Main.MapMode.AFFECTIONS;
    /**
     * Guards the one-time registration of the feature type and listeners; only reset sets it back
     * to false.
     */
    private boolean loaded = false;

    /**
     * The most recently started load, kept so hide can cancel it while it is still running.
     */
    private AsyncTask loadTask;

    public AffectionLayer() {
        // Property holding the affection details
        descriptionField = "description";

        // Attribute names of the map features
        addressField = "address";
        beginningField = "beginning";
        endingField = "ending";
    }

    private void setUpLayer(final Main main, final MapViewHelper helper) {
        Facade map = helper.getMapFacade();
        typeName = main.getString(getTypeNameResId());
        titleField = main.getString(R.string.constant_jsonAffectionTitle);

        // The type name and title field are refreshed before this check, so they stay current even
        // when the rest of setup is skipped.
        if (loaded) return;

        // compute maptip offset in pixels
        int mapTipOffset;
        TypedArray a = main.obtainStyledAttributes(StyleableIds.STYLEABLE_IDS);
        DisplayMetrics metrics = (main.getResources().getDisplayMetrics());
        // Reads an integer dp value at getOffsetAttrIndex (default 0) and converts it with the
        // screen density; for example, 10 dp at density 2.0 gives 20 px, and the cast drops any
        // fraction.
        mapTipOffset = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getInteger(getOffsetAttrIndex(), 0), metrics);	
        // The styled attributes are released only after the value has been read.
        a.recycle();

        // set maptip layout and offset
        ViewGroup mapTipView = (ViewGroup)View.inflate(main, getMapTipLayoutResId(), null);
        // The same icon id is passed for both icon arguments, anchored at the center both ways.
        FeatureTypeGraphicConf gconf = new FeatureTypeGraphicConf(
                typeName,
                getIconResId(),
                getIconResId(),
                "CENTER", "CENTER");
        gconf.setMapTipContent(mapTipView, true);
        // The offset goes only into the first of the four offset values.
        gconf.setMapTipOffset(mapTipOffset, 0, 0, 0);

        // add feature type
        map.addFeatureType(gconf);

        // listener to intercept maptip rendering and modify its content
        final String showMapTipEvent = main.getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
        ActionListener featureSelectedListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                // The listener is registered on the whole map, so it also sees features of other
                // layers; fillMapTip filters those out by layer name.
                if (event.getType().equals(showMapTipEvent))
                    if (event.getObject() != null) {
                        Feature feature = (Feature)event.getObject();
                        fillMapTip(feature);
                    }

                // False is returned for every event, whether or not a map tip was filled.
                return false;
            }
        };
        map.getMap().getEvents().register(featureSelectedListener, showMapTipEvent);

        // Refresh the layer icons when the zoom changes
        final String zoomChangeEventOut = main.getString(R.string.constant_wmsclient_eventZoomChangedOut);
        final String zoomChangeEventIn = main.getString(R.string.constant_wmsclient_eventZoomChangedIn);
        ActionListener zoomListener = new ActionListener() {
            public boolean actionPerformed(Event evt) {
                // Either zoom direction refreshes the icons with fullVisibility false, whereas the
                // data-loaded listener shows the layer with true.
                if (evt.getType().compareTo(zoomChangeEventOut) == 0 ||
                        evt.getType().compareTo(zoomChangeEventIn) == 0)
                    showLayer(main, helper, false);

                return false;
            }
        };
        map.getMap().getEvents().register(zoomListener, zoomChangeEventOut);
        map.getMap().getEvents().register(zoomListener, zoomChangeEventIn);

        loaded = true;
    }

    /**
     * Static so the load task can pass the charset to the fetch without holding a layer instance.
     */
    protected static String getCharsetName() {
        return "ISO-8859-1";
    }

    /**
     * Index into StyleableIds.STYLEABLE_IDS of the attribute holding the map tip offset.
     */
    private int getOffsetAttrIndex() {
        return 1;
    }

    private void loadFeatures(Main main, MapViewHelper helper) {
        // Load the affections API request and update the screen
        main.showProgress(true, main.getString(R.string.dialog_msg_loading));
        loadTask = new AffectionLoadTask(AffectionLayer.this, main, helper);
        // Only one URL is passed, and buildFeatureCollection reads index 0 alone.
        loadTask.execute(new String[]{main.getString(getRequestUrlResId())});
    }

    final void showLayer(Main main, MapViewHelper helper, boolean fullVisibility) {
        // The last argument decides full visibility: true after data loads, false on zoom changes.
        helper.updateLayerIconResource(main, getLayerName(), getIconResId(), true, fullVisibility);
    }

    protected void fillAttributes(GeoJsonFeature target, GeoJsonFeature feature)
            throws GeoJsonException {
        // Features without a description object get empty address and dates; empty strings stand
        // in for missing keys.
        JSONObject desc = feature.getJSONObjectProperty(descriptionField);
        if (desc == null) desc = new JSONObject();
        // For a description of {"Direccion":"X"}, the target gets address "X" and empty beginning
        // and ending values.
        target.setProperty(addressField, desc.optString("Direccion", ""));
        target.setProperty(beginningField, desc.optString("Inicio", ""));
        target.setProperty(endingField, desc.optString("Finalizacion", ""));
    }

    protected int getIconResId() { 
        return R.drawable.ic_affection;
    }

    protected int getErrorMessageResId() {
        return R.string.alert_dialog_msg_error_Affections;
    }

    protected int getTypeNameResId() {
        return R.string.constant_wmsclient_geoJSONStringTypeAffection;
    }

    protected int getMapTipLayoutResId() {
        return R.layout.affection_maptip;
    }

    protected String getLayerName() {
        return layerKind.toString();
    }

    protected int getRequestUrlResId() {
        return R.string.config_request_affections;
    }

    /**
     * Only clears the flag, so the next show runs the full setup and registration again.
     */
    public void reset() {
        loaded = false;
    }

    public void show(Main main, MapViewHelper helper) {
        setUpLayer(main, helper);

        // Setup runs before this check, so the feature type and listeners are in place even when
        // loading is skipped and the alert is shown.
        if (!PermissionHelper.isNetworkAvailable(main)) {
            PermissionHelper.showAlert(
                    main, R.string.alert_dialog_title_error,
                    R.string.alert_dialog_msg_error_request);
            return;
        }

        loadFeatures(main, helper);
    }

    protected void fillMapTip(Feature feature) {
        if (feature == null)
            return;

        // Only features whose layer name equals this layer's name are filled; others are left
        // untouched.
        if (feature.getLayer().getName().equals(getLayerName())) {
            ViewGroup mapTipLayout =
                (ViewGroup)feature.getMapTipContent();

            // set title
            TextView tv = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_title);
            tv.setText(feature.getAttributeValue(titleField).toString());

            // set address
            tv = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_address);
            TextView tvAux = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_address_field);
            // Trimming makes whitespace-only values count as empty. For example, "  " becomes
            // length 0, so both the value view and its companion view are set to GONE.
            String value = feature.getAttributeValue(addressField).toString().trim();
            if (value.length() > 0) {
                tv.setText(value);
                tv.setVisibility(View.VISIBLE);
                tvAux.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
                tvAux.setVisibility(View.GONE);
            }

            // set beginning date
            tv = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_beginning);
            tvAux = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_beginning_field);
            // Same visibility rule as the address row, applied to the beginning date.
            value = feature.getAttributeValue(beginningField).toString().trim();
            if (value.length() > 0) {
                tv.setText(value);
                tv.setVisibility(View.VISIBLE);
                tvAux.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
                tvAux.setVisibility(View.GONE);
            }

            // set ending date
            tv = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_ending);
            tvAux = (TextView)mapTipLayout.findViewById(R.id.affection_maptip_ending_field);
            // Same visibility rule again, applied to the ending date.
            value = feature.getAttributeValue(endingField).toString().trim();
            if (value.length() > 0) {
                tv.setText(value);
                tv.setVisibility(View.VISIBLE);
                tvAux.setVisibility(View.VISIBLE);
            } else {
                tv.setVisibility(View.GONE);
                tvAux.setVisibility(View.GONE);
            }
        }
    }

    public void hide(MapViewHelper helper) {
        // Only a task in RUNNING state is cancelled; handleResult then skips building the layer
        // because isCancelled is true.
        if (loadTask != null 
                && loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
            loadTask.cancel(true);

        // The layer is removed by name whether or not a load ever finished.
        helper.getMapFacade().removeLayer(getLayerName());
    }
}
