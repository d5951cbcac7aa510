/*
 * Loads parking areas and streets as GeoJSON, either from freshly downloaded results or from local
 * database tables, and draws them as two vector map layers whose area colours follow live
 * occupancy. `loadItemData` routes each static item index to `loadAreas` or `loadStreets`. These
 * fill the in-memory maps `entityCache` and `streetsById` and save fresh downloads in background
 * tasks. `loadAllStatic` turns those maps into GeoJSON layers, and `doLoad` registers feature
 * types and event listeners once. `AreaUpdater` writes polled occupancy into `entityCache` under
 * its lock, and `renderLayer` and `showTip` read it under the same lock to pick feature types and
 * maptip text.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import es.valnerix.estaziona.GeoFeature;
import es.valnerix.estaziona.GeoJsonCollection;
import es.valnerix.estaziona.GeoJsonFeature;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Adds a second static item (streets) next to the inherited area cache, and supplies the
 * area-specific polling, styling and maptip behaviour.
 */
public class AreaStreetLayer extends ParkingDataLoader {

    /**
     * Serves as the map layer name, the database table name and the static item key for areas;
     * `getLayerName` also reports it as the main layer.
     */
    private final String areasName = "areas";
    /**
     * Serves as the map layer name, the database table name and the static item key for streets.
     */
    private final String streetsName = "streets";

    /**
     * Set in `doLoad` from a config string; `AreaUpdater.parseResponse` reads this key as a
     * boolean from each poll response.
     */
    private String controlledJsonKey;

    /**
     * Has three states: null before the first poll and after `resetRetries`, otherwise the boolean
     * from the last response. `renderLayer` colours by occupancy only when it is true, and
     * `showTip` shows the uncontrolled label only when it is false.
     */
    private Boolean occupancyAvailable;

    /**
     * Names of the feature types registered in `doLoad`. `areaType` is the neutral style; the
     * other three are chosen by `renderLayer` from occupancy.
     */
    private String areaType;
    private String areaTypeLow;
    private String areaTypeMedium;
    private String areaTypeHigh;

    /**
     * Keyed by street id, which is also the map feature id, so the maptip listener can find a
     * street's name from the tapped feature.
     */
    private HashMap<Long, StreetEntry> streetsById;
    /**
     * CRS text for the street geometry; it is saved with the street table and set on the street
     * GeoJSON in `loadAllStatic`.
     */
    private String streetsCrs;
    private String streetTypeEsro;
    private String streetTypeEsre;

    /**
     * Each ordinal is a static item index: `getItemTitleRes`, `getItemKey` and `loadItemData`
     * switch on it, and it indexes the inherited `results` and `failed` arrays.
     */
    private enum LayerType {
        AREAS,
        STREETS
    }

    /**
     * `saveStreets` stores these by `name()` in the "type" column, and `loadStreets` parses them
     * back with `valueOf`, so renaming a constant makes stored rows fail to load.
     */
    private enum StreetType {
        ESRO,
        ESRE
    }

    /**
     * Parsed from config in `loadAllStatic` and compared with an area's integer occupancy in
     * `renderLayer`.
     */
    private float occupancyLow;
    private float occupancyHigh;

    /**
     * Area cache entry. The cache key, the DB row id and the map feature id are all the inherited
     * id.
     */
    private class AreaEntry extends StoredState {
        /**
         * Kept as a parsed GeoJSON geometry. `saveAreas` stores it as JSON text, and
         * `loadAllStatic` puts it back into a feature.
         */
        JSONObject geometry;
        /**
         * -1 means no value is known. It is set on every load and by `resetRetries`, and
         * `parseResponse` also uses it for areas missing from the response.
         */
        int occupancy;
    }

    /**
     * Kept apart from the inherited cache and is not a `StoredState`, so polling never touches
     * streets.
     */
    private class StreetEntry {
        long id;
        String name;
        StreetType type;
        JSONObject geometry;
    }

    /**
     * Poll thread for area occupancy. It takes its interval from the areas config key and updates
     * only `AreaEntry` occupancy and `occupancyAvailable`.
     */
    protected class AreaUpdater extends PollThread {

        @Override
        int getIntervalKey() {
            return R.string.config_updateIntervalAreas;
        }

        public AreaUpdater() {
            // Passes the text of the current map mode (AREAS) to `PollThread`.
            super(getMapMode().toString());
        }

        @Override
        void resetRetries() {
            synchronized (entityCache) {
                for (StoredTimestamp obj : entityCache.values()) {
                    ((AreaEntry)obj).occupancy = -1;
                }
                occupancyAvailable = null;
            }
        }

        @Override
        void parseResponse(JSONObject response, SparseIntArray occsCache) throws JSONException {
            synchronized (entityCache) {
                // `getBoolean` throws when the key is absent or not a boolean, and that happens
                // before any occupancy is changed, so a bad response leaves the previous values in
                // place.
                occupancyAvailable = response.getBoolean(controlledJsonKey);
                for (StoredTimestamp obj : entityCache.values()) {
                    ((AreaEntry)obj).occupancy = occsCache.get((int)((AreaEntry)obj).id, -1);
                }
            }
        }
    }

    /**
     * Returns 0 when areas are ready, -1 when there is neither a download nor usable stored data,
     * -2 when the downloaded collection cannot be parsed, and -3 when the download for this item
     * is flagged as failed even though data was loaded.
     */
    private int loadAreas(RemoteDataSource.ProgressListener progreso) {

        // Null here means no fresh download for this item; the method then keeps the in-memory
        // cache or rebuilds it from the database.
        GeoJsonCollection geo = results[LayerType.AREAS.ordinal()];

        if (geo != null) {
            try {
                // A new map is built rather than the old one being cleared, so entries from a
                // previous download do not survive.
                entityCache = new HashMap<Long,StoredTimestamp>();

                int hay = geo.size();
                for (int k = 0; k < hay; ++k) {
                    GeoFeature feature = geo.getFeature(k);
                    // The area id from the configured JSON key becomes the cache key, the forced
                    // database row id and, as text, the map feature id.
                    int id = feature.getInt(context.getString(R.string.constant_jsonAreasId));
                    String label = feature.getString(context.getString(R.string.constant_jsonAreasName));
                    JSONObject geometry = feature.getGeometry();
                    AreaEntry en = new AreaEntry();

                    en.id = id;
                    en.name = label;
                    en.geometry = geometry;
                    en.occupancy = -1;

                    entityCache.put(en.id, en);
                }

                // The CRS string is stored in crsName and later written with the table so stored
                // geometry can be reprojected the same way.
                crsName = toCrsString(geo.getCRS());
            } catch (Exception e) {
                // The partly built cache is dropped so that no half-parsed area set is drawn or
                // saved.
                entityCache = null;
                Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
                return -2;
            }

            // Saving starts only after a full successful parse and runs in a background task; the
            // progress callback is not delayed by it.
            saveAreas();
            progreso.onProgress(R.string.dialog_msg_loading);

        } else {

            progreso.onProgress(R.string.dialog_msg_loading);

            // Data already in memory is reused as is; the database is read only when no cache
            // exists yet.
            if (entityCache == null) {

                try {
                    // Reads the CRS saved under the same table name by `saveAreas`.
                    crsName = getCrsValue(areasName);

                    List<Entity> guardados = DataFramework.getInstance().getEntityList(areasName, null, null);
                    // An empty table means nothing was ever saved (or it was cleared after an
                    // error), so there is nothing to draw.
                    if (guardados.size() == 0) {
                        return -1;
                    } else {

                        entityCache = new HashMap<Long, StoredTimestamp>();

                        for (Entity en : guardados) {

                            AreaEntry area = new AreaEntry();

                            // The row id equals the area id because `saveAreas` forces the id on
                            // each row.
                            area.id = en.getId();
                            area.name = en.getString("name");
                            area.occupancy = -1;

                            JSONTokener tokener = new JSONTokener(en.getString("geometry"));
                            // The stored text must be a JSON object; any other value makes the
                            // cast throw, which is handled below like any read error.
                            area.geometry = (JSONObject) tokener.nextValue();

                            entityCache.put(area.id, area);
                        }

                    }
                } catch (Exception e) {
                    entityCache = null;
                    // A table that fails to read is cleared so the next load does not hit the same
                    // rows again, and returns -1 until new data is downloaded.
                    clearTable(areasName);

                    Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);

                    return -1;
                }

            }
        }

        // The failure flag is checked last, so a failed download still lets the cached or stored
        // areas load but is reported as -3.
        if (failed[LayerType.AREAS.ordinal()]) {
            return -3;
        } else {
            return 0;
        }
    }

    /**
     * Writes the current area cache to its table on a background task. On any failure or
     * cancellation the table is emptied rather than left with partial rows.
     */
    private void saveAreas() {
        new Main.RegisteredTask(mainActivity) {

            @Override
            protected Object doInBackground(Object... voids) {

                try {
                    // Emptying first removes rows for areas that are not in the current download.
                    DataFramework.getInstance().emptyTable(areasName);
                    DataFramework.getInstance().getDB().beginTransaction();

                    for (StoredTimestamp obj : entityCache.values()) {


                        Entity en = new Entity(areasName);

                        // Forcing the id keeps the row id equal to the area id, which `loadAreas`
                        // reads back with `getId`.
                        en.setForceId(obj.id);

                        en.setValue("name", ((AreaEntry) obj).name);
                        en.setValue("geometry", ((AreaEntry) obj).geometry.toString());

                        // A false result from `save` is turned into an exception so it takes the
                        // same rollback-and-clear path as any other error.
                        if (!en.save()) {
                            throw new Exception();
                        }
                    }

                    // The CRS is written inside the same transaction, so it commits or rolls back
                    // together with the rows.
                    saveEntity(crsName, areasName);

                    DataFramework.getInstance().getDB().setTransactionSuccessful();
                    // Ending after `setTransactionSuccessful` commits; in the catch block, ending
                    // without it rolls the transaction back.
                    DataFramework.getInstance().getDB().endTransaction();

                } catch (Exception e) {
                    DataFramework.getInstance().getDB().endTransaction();

                    clearTable(areasName);

                    Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
                }

                return null;
            }

            @Override
            protected void onCancelled(Object result) {
                super.onCancelled(result);
                // A cancelled task may have stopped mid-write, so the table is cleared so that
                // `loadAreas` never reads an incomplete set.
                clearTable(areasName);
            }
        }.execute();
    }

    /**
     * Mirrors `saveAreas` for streets, adding each street's type by enum name.
     */
    private void saveStreets() {

        new Main.RegisteredTask(mainActivity) {

            @Override
            protected Object doInBackground(Object... voids) {

                try {
                    DataFramework.getInstance().emptyTable(streetsName);
                    DataFramework.getInstance().getDB().beginTransaction();

                    for (StreetEntry st : streetsById.values()) {

                        Entity en = new Entity(streetsName);
                        en.setForceId(st.id);
                        en.setValue("name", st.name);
                        // Stored by enum name so that `loadStreets` can restore it with `valueOf`.
                        en.setValue("type", st.type.name());
                        en.setValue("geometry", st.geometry.toString());

                        if (!en.save()) {
                            throw new Exception();
                        }
                    }

                    // The street CRS is saved in the same transaction as the rows.
                    saveEntity(streetsCrs, streetsName);

                    DataFramework.getInstance().getDB().setTransactionSuccessful();
                    DataFramework.getInstance().getDB().endTransaction();

                } catch (Exception e) {
                    DataFramework.getInstance().getDB().endTransaction();
                    clearTable(streetsName);
                    Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
                }

                return null;
            }

            @Override
            protected void onCancelled(Object result) {
                super.onCancelled(result);
                // Clears the street table for the same reason as the area task: writes may be
                // incomplete.
                clearTable(streetsName);
            }
        }.execute();
    }

    /**
     * Uses the same return codes as `loadAreas`: 0 ready, -1 nothing usable stored, -2 download
     * not parsable, -3 download flagged as failed.
     */
    private int loadStreets(RemoteDataSource.ProgressListener progreso) {

        GeoJsonCollection geo = results[LayerType.STREETS.ordinal()];

        if (geo != null) {
            try {
                streetsById = new HashMap<Long,StreetEntry>();

                int hay = geo.size();
                for (int k = 0; k < hay; ++k) {
                    GeoFeature feature = geo.getFeature(k);
                    String label = feature.getString(context.getString(R.string.constant_jsonStreetsName));
                    // `valueOf` throws `IllegalArgumentException` for text that matches no
                    // constant, which ends the whole parse with -2.
                    StreetType type = StreetType.valueOf(feature.getString(context.getString(R.string.constant_jsonStreetsType)));

                    if (type != null) {

                        JSONObject geometry = feature.getGeometry();
                        StreetEntry st = new StreetEntry();

                        // Ids are 1-based positions in the downloaded collection; the third
                        // feature gets id 3. This id becomes both the database row id and the map
                        // feature id.
                        st.id = k+1;
                        st.name = label;
                        st.type = type;
                        st.geometry = geometry;

                        streetsById.put(st.id, st);
                    }
                }

                // The CRS is read only after every feature parsed, as for areas.
                streetsCrs = toCrsString(geo.getCRS());
            } catch (Exception e) {
                streetsById = null;
                Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
                return -2;
            }

            // Saving starts only after a complete parse, on a background task.
            saveStreets();
            progreso.onProgress(R.string.dialog_msg_loading);

        } else {

            progreso.onProgress(R.string.dialog_msg_loading);

            if (streetsById == null) {

                try {
                    // Reads the CRS saved under the street table name by `saveStreets`.
                    streetsCrs = getCrsValue(streetsName);

                    List<Entity> guardados = DataFramework.getInstance().getEntityList(streetsName, null, null);
                    if (guardados.size() == 0) {
                        return -1;
                    } else {

                        streetsById = new HashMap<Long,StreetEntry>();

                        for (Entity en : guardados) {

                            StreetEntry st = new StreetEntry();

                            // The row id equals the street id because `saveStreets` forces it, so
                            // feature ids stay stable across restarts.
                            st.id = en.getId();
                            st.name = en.getString("name");
                            // Parses the enum name written by `saveStreets`; unknown text throws
                            // and clears the table below.
                            st.type = StreetType.valueOf(en.getString("type"));

                            JSONTokener tokener = new JSONTokener(en.getString("geometry"));
                            st.geometry = (JSONObject) tokener.nextValue();

                            streetsById.put(st.id, st);
                        }
                    }
                } catch (Exception e) {
                    streetsById = null;
                    // A table that fails to read is cleared so the next load does not read the
                    // same rows.
                    clearTable(streetsName);
                    Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
                    return -1;
                }

            }
        }

        // A failed download is reported as -3 even when stored or cached streets were loaded.
        if (failed[LayerType.STREETS.ordinal()]) {
            return -3;
        } else {
            return 0;
        }
    }

    /**
     * Reapplies zoom-dependent sizes to both layers. It runs after restyling in `renderLayer` and
     * from the zoom listener.
     */
    private void resizeLayers(Context context, MapViewHelper helper) {
        resizeAreaFeatures(context, helper);
        resizeStreetFeatures(context, helper);
    }

    private void resizeAreaFeatures(Context context, MapViewHelper helper) {
        // The helper chooses an index from the configured zoom-level list; a negative result
        // leaves the features as they are.
        final int zoomLevelIndex = helper.getZoomIndex(context.getResources().getIntArray(R.array.map_area_resize_zoom_level_list));

        if (zoomLevelIndex >= 0) {
            Vector layer = (Vector) helper.getMapFacade().getMap().getLayerByName(areasName);

            // The layer exists only after `loadAllStatic` has added it, so early zoom events
            // return here.
            if (layer == null) {
                return;
            }

            final int hay = layer.getNumFeatures();
            for (int k=0; k<hay; ++k) {
                // Converts the configured dp sizes to pixels and applies them with the zoom index
                // to each area feature's border.
                helper.applyBorderThickness(layer.getFeature(k), zoomLevelIndex,
                        PermissionHelper.dpToPx(
                                context.getResources().getIntArray(R.array.map_area_resize_size_list),
                                context),
                        PermissionHelper.dpToPx(
                                context.getResources().getIntArray(R.array.map_area_resize_size_list),
                                context));
            }

            // Refreshes once after all features change, rather than once per feature.
            layer.refresh();
        }
    }

    private void resizeStreetFeatures(Context context, MapViewHelper helper) {
        // Uses the street zoom-level list, which is separate from the area list, so the two layers
        // can switch sizes at different zooms.
        final int zoomLevelIndex = helper.getZoomIndex(context.getResources().getIntArray(R.array.map_street_resize_zoom_level_list));
        if (zoomLevelIndex >= 0) {
            Vector layer = (Vector) helper.getMapFacade().getMap().getLayerByName(streetsName);

            if (layer == null) {
                return;
            }

            final int hay = layer.getNumFeatures();
            for (int k=0; k<hay; ++k) {
                // Converts the configured street dp sizes to pixels and applies them as stroke
                // widths to each street feature.
                helper.applyStrokeWidths(layer.getFeature(k), zoomLevelIndex,
                        PermissionHelper.dpToPx(
                                context.getResources().getIntArray(R.array.map_street_resize_size_list),
                                context),
                        PermissionHelper.dpToPx(
                                context.getResources().getIntArray(R.array.map_street_resize_size_list),
                                context));
            }

            layer.refresh();
        }
    }

    public AreaStreetLayer(Context context) {
        super(context);
    }

    @Override
    protected String getLayerName() {
        return areasName;
    }

    @Override
    protected int getRetryErrorRes() {
        return R.string.alert_dialog_msg_errorMaxRetriesAreas;
    }

    @Override
    protected int getItemTitleRes(int index) {
        switch (LayerType.values()[index]) {
            case AREAS:
                return R.string.config_request_areas;
            case STREETS:
                return R.string.config_request_streets;
        }

        return -1;
    }

    @Override
    protected String getItemKey(int index) {
        switch (LayerType.values()[index]) {
            case AREAS:
                return areasName;
            case STREETS:
                return streetsName;
        }

        return null;
    }

    @Override
    protected void removeLayers(MapViewHelper mapFacade) {
        mapFacade.getMapFacade().removeLayer(areasName);
        mapFacade.getMapFacade().removeLayer(streetsName);
    }

    @Override
    protected void showTip(Context context, View maptipContent, Feature feature) {
        TextView label = (TextView) maptipContent.findViewById(R.id.area_maptip_title);
        TextView occupancy = (TextView) maptipContent.findViewById(R.id.area_maptip_occupancy);
        TextView uncontrolled = (TextView) maptipContent.findViewById(R.id.area_maptip_uncontrolled);

        synchronized (entityCache) {

            String name = "";
            int occVal = -1;

            AreaEntry entry = (AreaEntry)entityCache.get(Long.valueOf(feature.getId()));

            if (entry != null) {
                occVal = entry.occupancy;
                name = entry.name;
            }

            label.setText(name);
            // A known occupancy such as 45 is formatted into the occupancy string when
            // `occupancyAvailable` is true, or shown as "-" otherwise; -1 shows the unavailable
            // text.
            final String occText = occVal > -1
                    ? String.format(context.getString(R.string.areas_occupancy), occupancyAvailable ? ""+occVal : "-")
                    : context.getString(R.string.areas_occupancy_unavailable);
            occupancy.setText(occText);
            // The uncontrolled label is shown only when the last response explicitly reported
            // false; null (no response yet) hides it.
            uncontrolled.setVisibility(occupancyAvailable == null || occupancyAvailable ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public int getStaticDataCount() {
        return LayerType.values().length;
    }

    @Override
    public int loadItemData(int layerIndex, RemoteDataSource.ProgressListener progreso) {
        // Dispatches by `LayerType` ordinal to the matching loader and passes its return code
        // through unchanged.
        switch (LayerType.values()[layerIndex]) {
            case AREAS:
                return loadAreas(progreso);
            case STREETS:
                return loadStreets(progreso);

        }

        return 0;
    }

    @Override
    protected void renderLayer(Context context, MapViewHelper mapFacade) {
        synchronized (entityCache) {
            for (StoredTimestamp obj : entityCache.values()) {
                AreaEntry entry = (AreaEntry)obj;
                String typeName;

                // Occupancy colouring needs a true availability flag and a known value; otherwise
                // the neutral type is used.
                if (occupancyAvailable != null && occupancyAvailable && entry.occupancy > -1) {
                    // The comparisons include equality. With thresholds 30 and 70, an occupancy of
                    // 30 is low, 31 is medium and 70 is high.
                    if (entry.occupancy <= occupancyLow) {
                        typeName = areaTypeLow;
                    } else if (entry.occupancy >= occupancyHigh) {
                        typeName = areaTypeHigh;
                    } else {
                        typeName = areaTypeMedium;
                    }
                } else {
                    typeName = areaType;
                }

                // The feature id is the area id as text, matching the ids set in `loadAllStatic`.
                mapFacade.getMapFacade().setFeatureType(areasName, ""+entry.id, typeName);
            }
            mapFacade.getMapFacade().getMap().refreshMap();

            resizeLayers(context, mapFacade);
        }
    }

    @Override
    protected void startStaticLoads() {
        try {
            DataFramework.getInstance().open(context, context.getPackageName());
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage(), e);
            // If the database cannot be opened, the inherited loads are not started at all.
            return;
        }

        super.startStaticLoads();
    }

    /**
     * Sets the visible resolution range of a layer from config. The strings chosen depend on the
     * layer and on whether the base map is Google.
     */
    protected void setResolutionRange(Vector l) {
        final boolean google = mapFacade.isGoogleBaseLayer();

        final int minId;
        final int maxId;
        // Only the areas name selects the area range (ignoring case); any other layer gets the
        // street range.
        if (l.getName().equalsIgnoreCase(areasName)) {
            minId = google ? R.string.config_areas_resolution_range_min_google : R.string.config_areas_resolution_range_min;
            maxId = google ? R.string.config_areas_resolution_range_max_google : R.string.config_areas_resolution_range_max;
        } else {
            minId = google ? R.string.config_streets_resolution_range_min_google : R.string.config_streets_resolution_range_min;
            maxId = google ? R.string.config_streets_resolution_range_max_google : R.string.config_streets_resolution_range_max;
        }

        // The config strings must parse as doubles; otherwise `Double.valueOf` throws
        // `NumberFormatException`.
        final Double min = Double.valueOf(mainActivity.getString(minId));
        final Double max = Double.valueOf(mainActivity.getString(maxId));

        l.setResolutionRange(min, max);
    }

    @Override
    protected void onLoadAborted() {
        clearTable(areasName);
        clearTable(streetsName);
    }

    @Override
    protected void doLoad() {
        // DIBUJADO CALLES Y GESTION DATOS DINAMICOS

        final Facade theFacade = mapFacade.getMapFacade();

        // `url` and `arrayKey` are inherited fields; this sets the occupancy endpoint and the
        // response array key used by polling.
        url = mainActivity.getString(R.string.config_request_areas_dynamic);

        controlledJsonKey = mainActivity.getString(R.string.constant_jsonAreasControlled);
        arrayKey = mainActivity.getString(R.string.constant_jsonOccupation);

        areaTypeLow = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeAreaLow);
        areaTypeMedium = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeAreaMedium);
        areaTypeHigh = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeAreaHigh);
        areaType =  mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeArea);

        streetTypeEsro = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeStreetESRO);
        streetTypeEsre = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeStreetESRE);

        // Without this guard, feature types and listeners would be registered again on every call,
        // so zoom and maptip handlers would run more than once.
        if (setUpDone) {
            return;
        }

        // Each view is inflated once and shared by every feature of its kind; `showTip` and the
        // street branch of the listener refill it before each display.
        final View maptipAreaContent = View.inflate(mainActivity, R.layout.area_maptip, null);
        final View maptipStreetContent = View.inflate(mainActivity, R.layout.street_maptip, null);

        // Leemos del array los valores int
        TypedArray typedArr = mainActivity.obtainStyledAttributes(StyleableIds.STYLEABLE_IDS);

        final DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();

        // Convertimos de dps a px: tolerancia de areas y de calles
        final int areaTouchTolerance =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, typedArr.getInteger(2, 0), metrics);
        final int streetTouchTolerance =
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, typedArr.getInteger(3, 0), metrics);

        // Returns the typed array to the system once both values are read.
        typedArr.recycle();

        // Tamaños de etiqueta por nivel de zoom, separados por espacios
        String labelSizesString = mainActivity.getString(R.string.config_wmsclient_labelTextSizePerZoomLevelArea);

        // Estilo base de las etiquetas
        Paint baseLabelStyle = new Paint();
        baseLabelStyle.setAntiAlias(true);
        baseLabelStyle.setStyle(Paint.Style.FILL);
        baseLabelStyle.setTypeface(Typeface.DEFAULT_BOLD);
        baseLabelStyle.setColor(mainActivity.getResources().getColor(R.color.area_label));

        // Maps each zoom index, as text, to a label paint, or to null when that zoom's size is
        // zero or negative.
        NameValueList labelTextSizes = new NameValueList();
        String[] zoomLabelSizes = labelSizesString.split(" ");
        // Walks the space-separated sizes from last to first. For "0 12 14", key "2" gets 14 dp,
        // key "1" gets 12 dp and key "0" gets null; at a density of 2, 12 dp becomes 24 px.
        for (int z=zoomLabelSizes.length - 1; z>=0; --z) {
            int labelTextSize = Integer.valueOf(zoomLabelSizes[z]);

            Paint labelStylePerZoom = null;

            if (labelTextSize > 0) {
                labelStylePerZoom = new Paint(baseLabelStyle);

                labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, labelTextSize, metrics);

                labelStylePerZoom.setTextSize(labelTextSize);
            }

            labelTextSizes.addValue(""+z, labelStylePerZoom);
        }

        // Ponemos el estilo de las areas, el seleccionado, el de estilo de linea (al seleccionar)

        // Estilo base de las areas
        Paint baseAreaStyle = new Paint();
        baseAreaStyle.setAntiAlias(true);
        baseAreaStyle.setStyle(Paint.Style.FILL_AND_STROKE);
        baseAreaStyle.setStrokeCap(Paint.Cap.ROUND);
        baseAreaStyle.setStrokeJoin(Paint.Join.ROUND);
        baseAreaStyle.setStrokeWidth(1f);
        baseAreaStyle.setColor(mainActivity.getResources().getColor(R.color.area));

        // Sin seleccionar
        final int unselectedAreaAlpha = mainActivity.getResources().getInteger(R.integer.area_alpha_unselected);

        // Seleccionadas
        final int selectedAreaAlpha = mainActivity.getResources().getInteger(R.integer.area_alpha_selected);

        // Unselected and selected variants differ only in alpha, so selection is shown by opacity
        // rather than by colour.
        final Paint areaStyle = new Paint(baseAreaStyle);
        areaStyle.setAlpha(unselectedAreaAlpha);

        final Paint areaSelectedStyle = new Paint(baseAreaStyle);
        areaSelectedStyle.setAlpha(selectedAreaAlpha);

        Paint areaLineStyle = new Paint(baseAreaStyle);
        // A stroke-only border in the border colour, shared below as both the normal and the
        // selected border of the neutral type.
        areaLineStyle.setStyle(Paint.Style.STROKE);
        areaLineStyle.setStrokeWidth(1.0f);
        areaLineStyle.setColor(mainActivity.getResources().getColor(R.color.area_border));

        final int colorBaja = mainActivity.getResources().getColor(R.color.area_low);
        final int colorMedia = mainActivity.getResources().getColor(R.color.area_medium);
        final int colorAlta = mainActivity.getResources().getColor(R.color.area_high);

        final Paint areaLowStyle = new Paint(baseAreaStyle);
        // `setColor` replaces the alpha too, so `setAlpha` must come after it or the variant would
        // be drawn with the colour resource's own alpha.
        areaLowStyle.setColor(colorBaja);
        areaLowStyle.setAlpha(unselectedAreaAlpha);

        final Paint areaLowSelectedStyle = new Paint(baseAreaStyle);
        areaLowSelectedStyle.setColor(colorBaja);
        areaLowSelectedStyle.setAlpha(selectedAreaAlpha);

        // The low, medium and high borders copy the neutral border, so all area types share one
        // outline look.
        final Paint areaLowLineStyle = new Paint(areaLineStyle);

        final Paint areaMediumStyle = new Paint(baseAreaStyle);
        areaMediumStyle.setColor(colorMedia);
        areaMediumStyle.setAlpha(unselectedAreaAlpha);

        final Paint areaMediumSelectedStyle = new Paint(baseAreaStyle);
        areaMediumSelectedStyle.setColor(colorMedia);
        areaMediumSelectedStyle.setAlpha(selectedAreaAlpha);

        final Paint areaMediumLineStyle = new Paint(areaLineStyle);

        final Paint areaHighStyle = new Paint(baseAreaStyle);
        areaHighStyle.setColor(colorAlta);
        areaHighStyle.setAlpha(unselectedAreaAlpha);

        final Paint areaHighSelectedStyle = new Paint(baseAreaStyle);
        areaHighSelectedStyle.setColor(colorAlta);
        areaHighSelectedStyle.setAlpha(selectedAreaAlpha);

        final Paint areaHighLineStyle = new Paint(areaLineStyle);

        // FIN estilo de las areas

        // Estilo de las calles
        Paint baseStreetStyle = new Paint();
        baseStreetStyle.setAntiAlias(true);
        baseStreetStyle.setStrokeCap(Paint.Cap.ROUND);
        baseStreetStyle.setStyle(Paint.Style.STROKE);
        baseStreetStyle.setStrokeJoin(Paint.Join.ROUND);
        // Streets are drawn as thick round-capped lines; the width is in pixels.
        baseStreetStyle.setStrokeWidth(8f);

        // Color calles ESRO
        final Paint esroStyle = new Paint(baseStreetStyle);
        esroStyle.setColor(mainActivity.getResources().getColor(R.color.street_esro));

        final Paint esroSelectedStyle = new Paint(esroStyle);
        // The selected street variants are fully opaque, but their colour stays the same as the
        // unselected ones.
        esroSelectedStyle.setAlpha(255);

        final Paint esreStyle = new Paint(baseStreetStyle);
        esreStyle.setColor(mainActivity.getResources().getColor(R.color.street_esre));

        final Paint esreSelectedStyle = new Paint(esreStyle);
        esreSelectedStyle.setAlpha(255);

        // The neutral area type; every area starts with it in `loadAllStatic`, and `renderLayer`
        // returns areas to it when occupancy is unknown.
        FeatureTypeGraphicConf areaFt = new FeatureTypeGraphicConf(areaType);

        areaFt.setStyle(areaStyle);
        areaFt.setSelectedStyle(areaSelectedStyle);
        areaFt.setBorderStyle(areaLineStyle);
        areaFt.setSelectedBorderStyle(areaLineStyle);

        areaFt.setLabelStyle(baseLabelStyle);
        // All four area types share the per-zoom label list built above.
        areaFt.setLabelStylePerZoomLevelList(labelTextSizes);

        areaFt.setDrawGeometrySegments(false);

        // Touch tolerance is in pixels, converted from dp above.
        areaFt.setTouchingTolerance(areaTouchTolerance);
        areaFt.setMapTipContent(maptipAreaContent);

        // The occupancy types copy the neutral setup and differ only in fill, selected fill and
        // border paints.
        FeatureTypeGraphicConf areaFtLow = new FeatureTypeGraphicConf(areaTypeLow);

        areaFtLow.setStyle(areaLowStyle);
        areaFtLow.setSelectedStyle(areaLowSelectedStyle);
        areaFtLow.setBorderStyle(areaLowLineStyle);
        areaFtLow.setSelectedBorderStyle(areaLowLineStyle);

        areaFtLow.setLabelStyle(baseLabelStyle);
        areaFtLow.setLabelStylePerZoomLevelList(labelTextSizes);

        areaFtLow.setDrawGeometrySegments(false);

        areaFtLow.setTouchingTolerance(areaTouchTolerance);
        areaFtLow.setMapTipContent(maptipAreaContent);

        FeatureTypeGraphicConf areaFtMedium = new FeatureTypeGraphicConf(areaTypeMedium);

        areaFtMedium.setStyle(areaMediumStyle);
        areaFtMedium.setSelectedStyle(areaMediumSelectedStyle);
        areaFtMedium.setBorderStyle(areaMediumLineStyle);
        areaFtMedium.setSelectedBorderStyle(areaMediumLineStyle);

        areaFtMedium.setLabelStyle(baseLabelStyle);
        areaFtMedium.setLabelStylePerZoomLevelList(labelTextSizes);

        areaFtMedium.setDrawGeometrySegments(false);

        areaFtMedium.setTouchingTolerance(areaTouchTolerance);
        areaFtMedium.setMapTipContent(maptipAreaContent);

        // ALTA

        FeatureTypeGraphicConf areaFtHigh = new FeatureTypeGraphicConf(areaTypeHigh);

        areaFtHigh.setStyle(areaHighStyle);
        areaFtHigh.setSelectedStyle(areaHighSelectedStyle);
        areaFtHigh.setBorderStyle(areaHighLineStyle);
        areaFtHigh.setSelectedBorderStyle(areaHighLineStyle);

        areaFtHigh.setLabelStyle(baseLabelStyle);
        areaFtHigh.setLabelStylePerZoomLevelList(labelTextSizes);

        areaFtHigh.setDrawGeometrySegments(false);

        areaFtHigh.setTouchingTolerance(areaTouchTolerance);
        areaFtHigh.setMapTipContent(maptipAreaContent);

        // ESRO

        FeatureTypeGraphicConf esroFt = new FeatureTypeGraphicConf(streetTypeEsro);

        // Street types set no label or border styles, and street features carry no label property.
        esroFt.setStyle(esroStyle);
        esroFt.setSelectedStyle(esroSelectedStyle);

        esroFt.setDrawGeometrySegments(false);
        esroFt.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);

        esroFt.setTouchingTolerance(streetTouchTolerance);
        esroFt.setMapTipContent(maptipStreetContent);

        // ESRE

        FeatureTypeGraphicConf esreFt = new FeatureTypeGraphicConf(streetTypeEsre);

        esreFt.setStyle(esreStyle);
        esreFt.setSelectedStyle(esreSelectedStyle);

        esreFt.setDrawGeometrySegments(false);
        esreFt.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);

        esreFt.setTouchingTolerance(streetTouchTolerance);
        esreFt.setMapTipContent(maptipStreetContent);

        // Feature types must be registered before `setFeatureType` in `renderLayer` or the type
        // properties in `loadAllStatic` can refer to them by name.
        theFacade.addFeatureType(areaFt);
        theFacade.addFeatureType(areaFtLow);
        theFacade.addFeatureType(areaFtMedium);
        theFacade.addFeatureType(areaFtHigh);
        theFacade.addFeatureType(esroFt);
        theFacade.addFeatureType(esreFt);

        final String eventOnBeforeShowMaptip = mainActivity.getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);

        // Before a maptip opens, fills it for the tapped feature: areas go through `showTip`, and
        // streets get their name from `streetsById`.
        final ActionListener beforeShowTipListener = new ActionListener() {

            @Override
            public boolean actionPerformed(Event event) {
                if (event.getType().equals(eventOnBeforeShowMaptip) && event.getObject() != null) {

                    Feature mappedFeature = (Feature) event.getObject();

                    View maptipContent = mappedFeature.getMapTipContent();

                    if (mappedFeature.getLayer().getName().equals(areasName)) {
                        showTip(mainActivity, maptipContent, mappedFeature);
                    } else if (mappedFeature.getLayer().getName().equals(streetsName)) {
                        // The feature id text is the street id that `loadAllStatic` set, so it
                        // parses back to the map key.
                        StreetEntry street = streetsById.get(Long.valueOf(mappedFeature.getId()));
                        TextView label = (TextView) maptipContent.findViewById(R.id.maptip_text);
                        label.setText(street.name);
                    }
                }

                return false;
            }
        };

        theFacade.getMap().getEvents().register(beforeShowTipListener,	eventOnBeforeShowMaptip);

        final String eventZoomChangedOut = mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedOut);
        final String eventZoomChangedIn = mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedIn);

        // Reapplies zoom-dependent sizes to both layers on either zoom direction.
        final ActionListener zoomChangedListener = new ActionListener() {
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getType().compareTo(eventZoomChangedOut) == 0
                        || event.getType().compareTo(eventZoomChangedIn) == 0) {

                    resizeLayers(mainActivity, mapFacade);
                }

                return false;
            }
        };

        theFacade.getMap().getEvents().register(zoomChangedListener, eventZoomChangedOut);
        theFacade.getMap().getEvents().register(zoomChangedListener, eventZoomChangedIn);

        // Marks the one-time setup done; the config strings above are still refreshed on every
        // later call.
        setUpDone = true;
    }

    @Override
    protected Main.MapMode getMapMode() {
        return Main.MapMode.AREAS;
    }

    @Override
    protected void loadAllStatic() {
        // The thresholds are parsed here, so `renderLayer` compares against current config values;
        // a non-numeric string throws before the try block.
        occupancyLow = Float.parseFloat(mainActivity.getString(R.string.config_areas_occupancy_low));
        occupancyHigh = Float.parseFloat(mainActivity.getString(R.string.config_areas_occupancy_high));

        try {
            //// Areas layer
            GeoJsonCollection areasDefinitions = new GeoJsonCollection();

            for (StoredTimestamp obj : entityCache.values()) {
                AreaEntry area = (AreaEntry)obj;
                GeoJsonFeature feature = new GeoJsonFeature();

                feature.setGeometry(area.geometry);

                // The id text is what `showTip`, `renderLayer` and the maptip listener parse or
                // match against.
                feature.setId(""+area.id);

                // En geoJSONStringType ponemos el nombre del estilo del feature

                feature.setProperty(
                        mainActivity.getString(R.string.constant_wmsclient_geoJSONStringSelectable),
                        true);
                // Every area starts with the neutral type; occupancy colouring is applied later by
                // `renderLayer`.
                feature.setProperty(
                        mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType),
                        areaType);

                feature.setProperty(
                        mainActivity.getString(R.string.constant_wmsclient_geoJSONStringLabel),
                        area.name);

                areasDefinitions.addFeature(feature);
            }

            areasDefinitions.setCrs(crsName);

            // The vector
            final Vector areas = new Vector();
            areas.setName(areasName);
            // The layer starts hidden, so features are not shown before their sizes are applied.
            areas.setVisibility(false, false);

            // Añadimos la capa al mapa
            mapFacade.getMapFacade().getMap().addLayer(areas, false);

            final String eventDataLoaded = mainActivity.getString(R.string.constant_wmsclient_eventDataLoaded);

            final ActionListener dataLoadedListener = new ActionListener() {
                @Override
                public boolean actionPerformed(final Event event) {
                    // The event object's text is compared with the layer name, so the street
                    // layer's data-loaded event does not show the area layer.
                    if (event.getType().compareTo(eventDataLoaded) == 0) {
                        if (event.getObject().toString().compareTo(areasName) == 0) {
                            resizeAreaFeatures(mainActivity, mapFacade);
                            // The user layer is moved above the new layer before the layer is made
                            // visible.
                            mapFacade.bringUserLayerToTop();
                            areas.setVisibility(true);
                        }
                    }

                    return false;
                }
            };

            final Vector areasLayerCopy = areas;

            // The listener is registered before `addGeoJSON`, so a data-loaded event raised during
            // that call still reaches it.
            areas.getEvents().register(dataLoadedListener, eventDataLoaded);

            mapFacade.getMapFacade().addGeoJSON(areasDefinitions.getJSONObject(), areasName, false);

            // Solo intentar propiedades de geometrías y capas válidas.
            if (areas.getMap() != null) {
                areas.addStrategy(new SelectExcludingFeatures(true, false, true));
                areas.setUnselectFeaturesOnMapClick(true);

                setResolutionRange(areas);
            }

            // Ahora procedemos con las geometrías de las calles

            GeoJsonCollection streetDefinitions = new GeoJsonCollection();

            for (StreetEntry st : streetsById.values()) {

                String type;
                // Converts each street's enum to the name of its registered feature type; there
                // are no labels, unlike areas.
                switch (st.type) {
                    case ESRO:
                        type = streetTypeEsro;
                        break;
                    case ESRE:
                        type = streetTypeEsre;
                        break;
                    default:
                        type = null;
                        break;
                }

                if (type == null) {
                    continue;
                }

                GeoJsonFeature feature = new GeoJsonFeature();

                feature.setGeometry(st.geometry);

                feature.setId(""+st.id);

                // En geoJSONStringType ponemos el nombre del estilo del feature

                feature.setProperty(
                        mainActivity.getString(R.string.constant_wmsclient_geoJSONStringSelectable),
                        true);
                feature.setProperty(
                        mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType),
                        type);

                streetDefinitions.addFeature(feature);
            }

            streetDefinitions.setCrs(streetsCrs);

            // The vector
            final Vector streets = new Vector();
            streets.setName(streetsName);
            // Hidden until its own data-loaded event arrives, as with the area layer.
            streets.setVisibility(false, false);

            // Añadimos la capa al mapa
            mapFacade.getMapFacade().getMap().addLayer(streets, false);

            final ActionListener dataLoadedStreetsListener = new ActionListener() {
                @Override
                public boolean actionPerformed(final Event event) {
                    if (event.getType().compareTo(eventDataLoaded) == 0) {
                        // Reacts only to the event for the street layer name.
                        if (event.getObject().toString().compareTo(streetsName) == 0) {
                            resizeStreetFeatures(mainActivity, mapFacade);
                            mapFacade.bringUserLayerToTop();
                            streets.setVisibility(true);
                        }
                    }

                    return false;
                }
            };

            // Registered before `addGeoJSON` so the street data-loaded event is not missed.
            streets.getEvents().register(dataLoadedStreetsListener, eventDataLoaded);

            mapFacade.getMapFacade().addGeoJSON(streetDefinitions.getJSONObject(), streetsName, false);


            if (streets.getMap() != null) {
                streets.addStrategy(new SelectExcludingFeatures(true, false, true));
                streets.setUnselectFeaturesOnMapClick(true);

                setResolutionRange(streets);
            }

            final String eventViewChanged = mainActivity.getString(R.string.constant_wmsclient_eventViewChanged);

            // On each view change, recomputes both resolution ranges, because the chosen config
            // depends on whether the base layer is Google at that moment.
            ActionListener viewChangedListener = new ActionListener() {
                @Override
                public boolean actionPerformed(Event event) {
                    if (event.getType().compareTo(eventViewChanged) == 0) {
                        setResolutionRange(areasLayerCopy);
                        setResolutionRange(streets);
                    }

                    return false;
                }
            };

            mapFacade.getMapFacade().getMap().getEvents().register(viewChangedListener, eventViewChanged);
        } catch (Exception e) {
            Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
            // The alert is posted to the UI thread because this method may run off it.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.showAlert(mainActivity,
                            R.string.alert_dialog_title_error, R.string.alert_dialog_msg_error_loading);
                }
            });
        }

    }

    @Override
    protected PollThread createPollThread() {
        return new AreaUpdater();
    }
}
