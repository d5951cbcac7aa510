/*
 * Shows bike-sharing stations as a map point layer, typed by whether each station has bikes, with
 * a maptip giving free bikes and racks. loadItemData fills entityCache either from a downloaded
 * GeoJSON collection, which it also saves to the database, or from the stored table; loadAllStatic
 * turns the cache into features. StationUpdater polls the live feed, writes the counts into the
 * cached stations and records in occupancies those that crossed zero, which renderLayer reads to
 * retype those features. The updating, pendingUpdate and initialLoaded flags keep one icon refresh
 * running at a time and replay requests made meanwhile, and listeners ignore events while detached
 * is true.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import es.valnerix.estaziona.GeoJsonCollection;
import es.valnerix.estaziona.GeoJsonFeature;
import geojson.GeoJsonParsedFeature;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BiziStationLayer extends ParkingDataLoader implements MapViewHelper.IconFactory {
    @Override
    protected String getLayerName() {
        // The same fixed name serves as the layer name, the database table name and the item key,
        // so the map layer and the stored table always match.
        return layerName;
    }

    @Override
    protected int getRetryErrorRes() {
        return R.string.alert_dialog_msg_errorMaxRetriesBiziStations;
    }

    @Override
    protected int getItemTitleRes(int i) {
        // Only one static item exists (see getStaticDataCount), so the index is ignored.
        return R.string.config_request_bizi_stations;
    }

    @Override
    protected String getItemKey(int i) {
        return layerName;
    }

    @Override
    public int getStaticDataCount() {
        return 1;
    }

    /**
     * Index into StyleableIds.STYLEABLE_IDS whose integer value doLoad reads as the maptip's
     * vertical offset in dip.
     */
    private int getAttributeIndex() {
        return 1;
    }

    @Override
    protected void removeLayers(MapViewHelper mapFacade) {
        mapFacade.getMapFacade().removeLayer(layerName);
    }

    @Override
    protected void showTip(Context context, View mapTipContent, Feature f) {
        // entityCache is keyed by the database id, which loadAllStatic also used as the feature
        // id, so the feature id parses back to the cache key; a missing entry gives null, which
        // updateMaptip shows as dashes.
        BikeStation entity = (BikeStation) entityCache.get(Long.valueOf(f.getId()));
        updateMaptip(context, mapTipContent, entity);
    }

    /**
     * Fills the maptip with "stationId. title" and the bike and rack counts, showing "-" for -1 or
     * when there is no entity. Example: id 42, title "Plaza", 5 bikes and unknown racks give "42.
     * Plaza", "5" and "-". It locks entityCache so the poller cannot change the counts mid-read.
     */
    private void updateMaptip(Context context, View layout, BikeStation entity) {
        TextView r, txt;
        r = (TextView) layout.findViewById(R.id.bizi_maptip_title);
        TextView bikesValue = (TextView) layout.findViewById(R.id.bizi_maptip_available_bikes_value);
        TextView rackValue = (TextView) layout.findViewById(R.id.bizi_maptip_available_bike_racks_value);
        int bikes = -1, rack = -1;
        String text = "";

        synchronized (entityCache) {
            if (entity != null) {
                bikes = entity.bikesAvailable;
                rack = entity.racksAvailable;

                // Built from an int, so id is never empty; the title is appended after ". " only
                // when it is non-empty, giving just "42" for an untitled station.
                String id = "" + entity.stationId;

                if (!id.equals("")) text = id;
                if (!entity.title.equals("")) {
                    if (!text.equals("")) text += ". ";
                    text += entity.title;
                }
            }

            if (text.equals("")) text = "-";

            r.setText(text);

            // Each label view is looked up and set only when its matching value view exists in
            // this layout.
            if (bikesValue != null) {
                txt = (TextView) layout.findViewById(R.id.bizi_maptip_available_bikes_label);
                txt.setText(R.string.bizi_available_bikes_label);
                bikesValue.setText(bikes > -1 ? "" + bikes : "-");
            }

            if (rackValue != null) {
                txt = (TextView) layout.findViewById(R.id.bizi_maptip_available_bike_racks_label);
                txt.setText(R.string.bizi_available_bike_racks_label);
                rackValue.setText(rack > -1 ? "" + rack : "-");
            }
        }
    }

    @Override
    protected void resetLoad(MapViewHelper mapFacade) {
        // Set before the base reset so that listeners firing during teardown already see the layer
        // as detached.
        detached = true;

        super.resetLoad(mapFacade);

        // Clears the refresh state so the next load behaves as a first load, in which renderLayer
        // only flags refreshes through pendingUpdate.
        initialLoaded = false;
        pendingUpdate = false;
        updating = false;
        occupancies.clear();
    }

    private void addLayerToMap(Main mainActivity, MapViewHelper mapFacade) {
        // Called only from the zoom listener, after it has set updating.
        mapFacade.updateLayerIconsByAttribute(mainActivity, layerName, this, true, false);
    }

    @Override
    protected void renderLayer(Context context, MapViewHelper mapFacade) {
        // Occupancy keys are the stations' positions in entityCache iteration, the same order in
        // which loadAllStatic added the features, and they are passed to getFeature here.
        Vector l = (Vector) mapFacade.getMapFacade().getMap().getLayerByName(layerName);
        int count = occupancies.size();
        int key, value;
        String bikes;

        if (count > 0) {
            Feature feature;

            for (int i = 0; i < count; i++) {
                key = occupancies.keyAt(i);
                feature = l.getFeature(key);
                value = occupancies.valueAt(i);
                // Any non-zero value, including -1 for a station missing from the feed, gets the
                // available type; only 0 gets the not-available type.
                bikes = value != 0 ? bikesAvailableType : bikesNotAvailableType;

                feature.setAttribute(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), bikes);
            }

            // Cleared so the same changes are not applied again on the next render.
            occupancies.clear();

            // Before the layer's first load completes, or while another refresh runs, the request
            // is only flagged, and the layer-updated listener replays it.
            if (!initialLoaded || updating)
                pendingUpdate = true;
            else {
                updating = true;
                mapFacade.updateLayerIcons(mainActivity, layerName, R.array.map_point_resize_zoom_level_list, R.array.map_point_resize_size_list, mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), this, true, R.array.map_point_touch_tolerance_list, true, true);
            }
        }

        // Marks the first render, so later renders start an icon refresh at once when none is
        // running.
        if (!initialLoaded)
            initialLoaded = true;
    }

    /**
     * Poll task for live availability: fetchData downloads and applies the counts, and
     * resetRetries marks every station as unknown.
     */
    protected class StationUpdater extends PollThread {
        public StationUpdater() {
            // The map mode's name is passed to the base PollThread constructor.
            super(getMapMode().toString());
        }

        @Override
        int getIntervalKey() {
            return R.string.config_updateIntervalBiziStations;
        }

        @Override
        int fetchData() {
            // Slot 0 carries the previous timestamp into fetchJson, null while it is still the
            // Long.MIN_VALUE sentinel, and slot 1 starts null; both slots are read back after the
            // call.
            Long[] _output = new Long[2];
            Long _serverTs;
            JSONObject json;

            synchronized (lastTimestamp) {
                _output[0] = lastTimestamp > Long.MIN_VALUE ? lastTimestamp : null;
                _output[1] = null;

                try {
                    json = PermissionHelper.fetchJson(url, null, _output, getEncoding());
                } catch (Exception e) {
                    // A network or parse failure returns -1 and leaves the cached counts
                    // unchanged.
                    return -1;
                }

                // A null returned timestamp resets the field to Long.MIN_VALUE, so the next
                // request is sent without one.
                lastTimestamp = _output[0] != null ? _output[0] : Long.MIN_VALUE;

                synchronized (serverTimestamp) {
                    // Reset first, so a response without a server timestamp leaves MIN_VALUE
                    // rather than the previous value.
                    serverTimestamp = Long.MIN_VALUE;
                    _serverTs = _output[1];

                    if (_serverTs != null)
                        serverTimestamp = _serverTs;
                }

                // A null body returns 1, the same as "nothing switched", without touching the
                // cache.
                if (json == null) return 1;
            }

            int status = 0;

            try {
                JSONArray jsonar;
                int id, bikes, rack;
                JSONObject o;
                SparseIntArray a = new SparseIntArray();
                SparseIntArray b = new SparseIntArray();

                // A missing array still reaches applyAvailability with empty maps, which sets
                // every station to -1.
                jsonar = json.optJSONArray(arrayKey);

                if (jsonar != null) {
                    int l1 = jsonar.length();

                    for (int i = 0; i < l1; i++) {
                        // A malformed entry is skipped on its own, so the rest of the feed is
                        // still applied.
                        try {
                            o = jsonar.getJSONObject(i);

                            id = o.getInt("id");
                            bikes = o.getInt("bicisDisponibles");
                            rack = o.getInt("anclajesDisponibles");

                            // Both maps are keyed by the feed's station id, matching
                            // BikeStation.stationId; a repeated id keeps its last entry.
                            a.put(id, bikes);
                            b.put(id, rack);
                        } catch (Exception e) {
                        }
                    }
                }

                status = applyAvailability(json, a, b);
            } catch (Exception e) {
                return -1;
            }

            return status;
        }

        @Override
        void resetRetries() {
            // Sets every cached station's counts to -1, so maptips show "-" and the next
            // applyAvailability compares against unknown.
            synchronized (entityCache) {
                for (StoredTimestamp s1 : (Collection<StoredTimestamp>) entityCache.values()) {
                    BikeStation s = (BikeStation) s1;
                    s.bikesAvailable = -1;
                    s.racksAvailable = -1;
                }
            }
        }

        @Override
        void parseResponse(JSONObject json, SparseIntArray sparseChangedStates) {
        }

        // Returns 0 when some station switched between having and not having bikes, 1 otherwise.
        int applyAvailability(JSONObject json, SparseIntArray bikesData, SparseIntArray racksData) {
            synchronized (entityCache) {
                int r = 0;

                // Only changes from this poll are recorded.
                occupancies.clear();

                int i = 0;
                int bikesVal = 0;

                for (StoredTimestamp s1 : (Collection<StoredTimestamp>) entityCache.values()) {
                    BikeStation s = (BikeStation) s1;
                    bikesVal = s.bikesAvailable;
                    // A station absent from the feed gets -1 for both counts.
                    int newBikesVal = bikesData.get(s.stationId, -1);

                    s.bikesAvailable = newBikesVal;
                    s.racksAvailable = racksData.get(s.stationId, -1);

                    // Records only zero crossings, keyed by iteration position. For example, 3 to
                    // 0 and -1 to 0 are recorded as 0, 0 to 5 as 5, and 0 to -1 as -1; 3 to 5 and
                    // -1 to 4 are not recorded, since both keep the available icon.
                    if (newBikesVal != bikesVal)
                        if (newBikesVal == 0 || bikesVal == 0)
                            occupancies.put(i, newBikesVal);

                    i++;
                }

                if (occupancies.size() == 0)
                    r = 1;

                return r;
            }
        }
    }

    @Override
    protected PollThread createPollThread() {
        return new StationUpdater();
    }

    @Override
    protected void loadAllStatic() {
        try {
            GeoJsonCollection p = new GeoJsonCollection();
            GeoJsonFeature gf;
            JSONObject geom;
            JSONArray coords;

            // The iteration order here fixes the feature order, which the occupancy positions
            // recorded in applyAvailability must match.
            for (StoredTimestamp s1 : (Collection<StoredTimestamp>) entityCache.values()) {
                BikeStation s = (BikeStation) s1;

                gf = new GeoJsonFeature();

                // GeoJSON point coordinates are ordered longitude first, then latitude.
                coords = new JSONArray();
                coords.put(s.longitude);
                coords.put(s.latitude);

                geom = new JSONObject();
                geom.put("type", "Point");
                geom.put("coordinates", coords);
                gf.setGeometry(geom);

                // The database id becomes the feature id, which showTip and the maptip listener
                // parse back to the cache key.
                gf.setId("" + s.id);
                gf.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringSelectable), Boolean.TRUE);
                // Only a known count of zero or below picks the not-available type; -1 (unknown)
                // is shown as available.
                gf.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), s.bikesAvailable <= 0 && s.bikesAvailable != -1 ? bikesNotAvailableType : bikesAvailableType);
                p.addFeature(gf);
            }

            p.setCrs(crsName);

            Vector p_layer = new Vector();

            p_layer.setName(layerName);
            p_layer.setVisibility(false, false);

            mapFacade.getMapFacade().getMap().addLayer(p_layer, false);

            final String eventLoaded = mainActivity.getString(R.string.constant_wmsclient_eventDataLoaded);
            final String eventLayerUpdated = mainActivity.getString(R.string.constant_wmsclient_eventLayerUpdated);

            // Reacts only to events for this layer. On data loaded it starts an icon refresh, or
            // flags one if a refresh is running, and brings the user layer to the top. On layer
            // updated it clears updating, marks the first load as done and replays any pending
            // refresh.
            ActionListener l = new ActionListener() {
                public boolean actionPerformed(final Event arg0) {
                    if (!detached) {
                        if (arg0.getType().compareTo(eventLoaded) == 0 && (arg0.getObject().toString()).compareTo(layerName) == 0) {
                            if (updating)
                                pendingUpdate = true;
                            else {
                                updating = true;
                                mapFacade.updateLayerIconsByAttribute(mainActivity, layerName, BiziStationLayer.this, true, true);
                            }

                            mapFacade.bringUserLayerToTop();
                        } else if (arg0.getType().compareTo(eventLayerUpdated) == 0 && (arg0.getObject().toString()).compareTo(layerName) == 0) {
                            updating = false;

                            if (!initialLoaded)
                                initialLoaded = true;

                            if (pendingUpdate) {
                                updating = true;
                                mapFacade.updateLayerIcons(mainActivity, layerName, R.array.map_point_resize_zoom_level_list, R.array.map_point_resize_size_list, mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), BiziStationLayer.this, true, R.array.map_point_touch_tolerance_list, true, true);
                                pendingUpdate = false;
                            }
                        }
                    }

                    return false;
                }
            };

            // Registered before the data is added, so the listener is already in place for the
            // loaded event.
            p_layer.getEvents().register(l, eventLoaded);
            p_layer.getEvents().register(l, eventLayerUpdated);

            mapFacade.getMapFacade().addGeoJSON(p.getJSONObject(), layerName, false);

            p_layer.addStrategy(new SelectExcludingFeatures(true, false, true));
            p_layer.setUnselectFeaturesOnMapClick(true);
        } catch (Exception e) {
            // Any failure is logged, and the error alert is posted through runOnUiThread because
            // dialogs must be shown on the UI thread.
            Log.e(BiziStationLayer.class.getName(), e.getMessage(), e);
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PermissionHelper.showAlert(mainActivity, R.string.alert_dialog_title_error, R.string.alert_dialog_msg_error_loading);
                }
            });
        }
    }

    /**
     * Loads the station list into entityCache. It returns 0 on success, -1 when stored data is
     * missing or unreadable, -2 when saving a new download fails, and -3 when failed[0] is set.
     */
    @Override
    public int loadItemData(int i, final ProgressListener p) {
        // A non-null collection is parsed and saved; null falls back to the database, but only
        // while entityCache is still null.
        GeoJsonCollection json = results[0];

        if (json != null) {
            Exception err = null;

            try {
                //truncate table
                DataFramework.getInstance().emptyTable(layerName);
                // The truncation above runs before this transaction begins, so a rollback below
                // does not restore the old rows.
                DataFramework.getInstance().getDB().beginTransaction();
                entityCache = new HashMap<>();
                Entity e;
                GeoJsonParsedFeature geoF;
                BikeStation s;
                int id;
                String name;
                double lat, lon;

                for (int i1 = 0, l = json.getFeatureCount(); i1 < l; i1++) {
                    geoF = json.getFeature(i1);
                    // A feature without a station id property gets 0.
                    id = geoF.getIntProperty(stationIdKey, 0);
                    name = geoF.getStringProperty(titleKey);

                    lat = GeoJsonParsedFeature.getLatitude(geoF.getGeometry());
                    lon = GeoJsonParsedFeature.getLongitude(geoF.getGeometry());

                    e = new Entity(layerName);
                    e.setValue("idStation", id);
                    e.setValue("title", name);
                    e.setValue("lat", lat);
                    e.setValue("lon", lon);

                    // A failed insert throws, so the whole batch goes through the -2 path below.
                    if (!e.save()) throw new Exception();

                    s = new BikeStation();
                    s.id = e.getId();
                    s.stationId = id;
                    s.title = name;
                    s.latitude = lat;
                    s.longitude = lon;

                    // Keyed by the new database id, not by the feed's station id.
                    entityCache.put(s.id, s);
                }

                // Stores the collection's CRS under this table name; the null-collection branch
                // reads it back with getCrsValue.
                crsName = saveResponse(json.getCRS(), layerName);

                DataFramework.getInstance().getDB().setTransactionSuccessful();
                DataFramework.getInstance().getDB().endTransaction();
            } catch (Exception e1) {
                err = e1;
            }

            // Ending without setTransactionSuccessful rolls the inserts back; the cache is dropped
            // and the table cleared so no half-loaded data remains.
            if (err != null) {
                DataFramework.getInstance().getDB().endTransaction();
                entityCache = null;
                clearTable(layerName);
                Log.e(BiziStationLayer.class.getName(), err.getMessage(), err);
                return -2;
            }

            p.onProgress(R.string.dialog_msg_loading);
        } else {
            p.onProgress(R.string.dialog_msg_loading);

            // An existing cache is reused as is, so a repeat call without new data does no
            // database work.
            if (entityCache == null) {
                List<Entity> entities;
                BikeStation station;

                try {
                    crsName = getCrsValue(layerName);
                    entities = DataFramework.getInstance().getEntityList(layerName, null, null);

                    // An empty stored table returns -1, the same code as a read failure.
                    if (entities.size() == 0) return -1;

                    entityCache = new HashMap<>();

                    for (Entity e : entities) {
                        station = new BikeStation();
                        station.id = e.getId();
                        station.stationId = e.getInt("idStation");
                        station.title = e.getString("title");
                        station.latitude = e.getDouble("lat");
                        station.longitude = e.getDouble("lon");
                        entityCache.put(station.id, station);
                    }
                } catch (Exception e) {
                    entityCache = null;
                    clearTable(layerName);
                    Log.e(BiziStationLayer.class.getName(), e.getMessage(), e);
                    return -1;
                }
            }
        }

        // Even after a successful load, a set failure flag turns the result into -3.
        if (failed[0]) return -3;

        return 0;
    }

    @Override
    protected void onLoadAborted() {
        // An aborted load clears the table so partial data is not read back later.
        clearTable(layerName);
    }

    /**
     * Feed keys and the two feature type names, resolved from string resources in doLoad.
     */
    private String stationIdKey, titleKey, bikesAvailableType, bikesNotAvailableType;
    /**
     * Maps a station's position in entityCache iteration to its new bike count, for stations whose
     * count crossed zero in the last poll.
     */
    private SparseIntArray occupancies;

    @Override
    protected void doLoad() {
        final Facade mapF = mapFacade.getMapFacade();
        final String eventOnBeforeShowMaptip = mainActivity.getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);

        // These fields are refreshed on every call; the map registration below runs only once,
        // guarded by setUpDone.
        occupancies = new SparseIntArray();
        arrayKey = mainActivity.getString(R.string.constant_jsonBiziOccupation);
        url = mainActivity.getString(R.string.config_request_bizi_stations_dynamic);
        stationIdKey = mainActivity.getString(R.string.constant_jsonBiziStationId);
        titleKey = mainActivity.getString(R.string.constant_jsonBiziStationTitle);
        bikesAvailableType = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeBiziStationBikesAvailable);
        bikesNotAvailableType = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeBiziStationBikesNotAvailable);

        if (setUpDone) return;

        final TypedArray a = mainActivity.obtainStyledAttributes(StyleableIds.STYLEABLE_IDS);
        final DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
        // Converts the styled integer from dip to pixels; for example, 10 at a density of 2.0
        // gives 20.
        final int mapTipYOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, a.getInteger(getAttributeIndex(), 0), metrics);

        a.recycle();

        // One inflated layout is shared by both feature types, so a single maptip view is reused
        // for every station.
        ViewGroup layout = (ViewGroup) View.inflate(mainActivity, R.layout.bizi_station_maptip, null);
        // Both feature types use the same centred anchoring and offset and differ only in their
        // icon.
        FeatureTypeGraphicConf conf = new FeatureTypeGraphicConf(bikesAvailableType, R.drawable.ic_bizi_station_available, R.drawable.ic_bizi_station_available, "CENTER", "CENTER");

        conf.setMapTipContent(layout, true);
        conf.setMapTipOffset(mapTipYOffset, 0, 0, 0);
        mapF.addFeatureType(conf);

        conf = new FeatureTypeGraphicConf(bikesNotAvailableType, R.drawable.ic_bizi_station_not_available, R.drawable.ic_bizi_station_not_available, "CENTER", "CENTER");
        conf.setMapTipContent(layout, true);
        conf.setMapTipOffset(mapTipYOffset, 0, 0, 0);
        mapF.addFeatureType(conf);

        // Construimos el listener que será notificado con un evento cada vez que el maptip vaya a mostrarse
        // para asegurarnos de que el contenido coincide con el registro.
        ActionListener h = new ActionListener() {
            public boolean actionPerformed(final Event e) {
                if (!detached && e.getType().equals(eventOnBeforeShowMaptip) && e.getObject() != null) {
                    Feature f = (Feature) e.getObject();
                    ViewGroup layout = (ViewGroup) f.getMapTipContent();
                    String nom_cap = f.getLayer().getName();

                    if (nom_cap.equals(layerName)) {
                        updateMaptip(mainActivity, layout, (BikeStation) entityCache.get(Long.valueOf(f.getId())));
                    }
                }

                return false;
            }
        };

        // Registered on the map rather than the layer, so the listener checks the layer name
        // before touching the maptip.
        mapF.getMap().getEvents().register(h, eventOnBeforeShowMaptip);

        final String eventZoomChangedOut = mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedOut);
        final String eventZoomChangedIn = mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedIn);

        // A zoom change starts an icon refresh unless one is running; in that case it is flagged
        // for the layer-updated listener to replay.
        zoomListener = new ActionListener() {
            public boolean actionPerformed(final Event e) {
                if (!detached && (e.getType().compareTo(eventZoomChangedOut) == 0 || e.getType().compareTo(eventZoomChangedIn) == 0)) {
                    if (!updating) {
                        updating = true;
                        addLayerToMap(mainActivity, mapFacade);
                    } else pendingUpdate = true;
                }

                return false;
            }
        };

        mapF.getMap().getEvents().register(zoomListener, eventZoomChangedOut);
        mapF.getMap().getEvents().register(zoomListener, eventZoomChangedIn);

        // Set last, so setup is attempted again if anything above throws.
        setUpDone = true;
    }

    private ActionListener zoomListener;
    /**
     * initialLoaded means the first layer load finished, updating means an icon refresh is
     * running, and pendingUpdate means another refresh was requested during one.
     */
    private boolean initialLoaded = false, pendingUpdate = false, updating = false;
    /**
     * Starts true, so listeners ignore events until attach runs.
     */
    private boolean detached = true;

    @Override
    protected Main.MapMode getMapMode() {
        return Main.MapMode.BIZISTATIONS;
    }

    @Override
    protected void attach(final Main mainActivity, final MapViewHelper mapFacade) {
        // Cleared before the base attach so that events raised during attach are handled.
        detached = false;
        super.attach(mainActivity, mapFacade);
    }

    public BiziStationLayer(Context context) {
        super(context);
    }

    private final String layerName = "bizi_stations";

    /**
     * Cached station record: stationId is the feed's id, the inherited id is the database row id,
     * and -1 in either count means unknown.
     */
    public static class BikeStation extends StoredState implements Serializable {
        int stationId;
        String title;
        double latitude, longitude;
        int bikesAvailable = -1, racksAvailable = -1;
    }

    @Override
    public int getIconId(String key) {
        return getStationIconResource(key, false);
    }

    /**
     * The light flag is ignored, and any type other than the not-available one, including null,
     * maps to the available icon; this relies on doLoad having set bikesNotAvailableType.
     */
    public int getStationIconResource(final String type, final boolean light) {
        if (bikesNotAvailableType.equals(type))
            return R.drawable.ic_bizi_station_not_available;
        else
            return R.drawable.ic_bizi_station_available;
    }
}
