/*
 * An abstract activity base that builds a gsl_map_lib Map from two asset property files and
 * attaches it to a container view once that container has been laid out. onCreate creates the Map
 * with a hidden Google view. onContentChanged waits for the container's first global layout, and
 * startMapLoad then records the size and, guarded by loadLock and the loading flag, runs
 * MapLoadTask on the thread pool. The task's background step calls loadLayers, which reads server,
 * tile set and image layer definitions and the max and initial extents, adds pan and zoom
 * controls, and hands the map to subclasses through onMapCreated. Its post-execute step starts
 * locating and resizes the map, while createGoogleMap's ready callback asks for a load again with
 * the recorded size.
 */
package es.valnerix.estaziona.mapviewer;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.GestureControl;
import com.android.gsl_map_lib.control.LoadingMap;
import com.android.gsl_map_lib.control.ZoomIn;
import com.android.gsl_map_lib.control.ZoomOut;
import com.android.gsl_map_lib.google_lib.GSLMapView;
import com.android.gsl_map_lib.layer.Google;
import com.android.gsl_map_lib.layer.Image;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.tool.Button;
import com.sylerio.android.location.LocatorMapActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import es.valnerix.estaziona.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Properties;

public abstract class GenericMapViewer extends LocatorMapActivity {
    /**
     * Monitor and flag shared by startMapLoad: once its started flag is set, later startMapLoad
     * calls return at once without recording a size or launching a task.
     */
    final LoadGuard loadLock = new LoadGuard();
    /**
     * Layout found in onContentChanged. Its first laid-out size drives the load, loadLayers
     * overwrites its height with the wanted height, and the map's main view and the gesture
     * controls are attached to it.
     */
    protected ViewGroup container;
    /**
     * Holds a clone of the map's max extent from map.properties. It stays null when initSRS or any
     * of the four max bounds is missing or unparsable.
     */
    protected Extent maxExtent;
    /**
     * Last size accepted by startMapLoad, kept so reapplyPendingSize can retry it when the Google
     * map becomes ready. Both are null until the first accepted call.
     */
    protected Integer pendingHeight;
    protected Integer pendingWidth;
    /**
     * Lifecycle callbacks are forwarded to this view only while it is non-null.
     */
    protected GSLMapView gsMapView;
    /**
     * Set by onDestroy so that a later onContentChanged does not register a new layout listener.
     */
    protected boolean destroyed = false;

    private Map map = null;
    /**
     * Boxed flag set when a load begins, in both startMapLoad and loadLayers. While it is true,
     * startMapLoad launches no task, and onContentChanged returns early if the map exists.
     */
    protected Boolean loading = false;

    protected Google googleLayer;
    /**
     * Raw list of the zoom buttons' image views, zoom-out first. It is raised above other views on
     * view-changed and add-overlay events.
     */
    private final ArrayList zoomButtonViews = new ArrayList();
    /**
     * True only when a GestureControl was installed. When it is false, the zoom buttons are always
     * added.
     */
    protected boolean multiTouch = false;
    protected boolean reloadRequested = false;
    /**
     * Follows gsMapView between onResume and onPause or onStop, and only changes while that view
     * is non-null.
     */
    protected boolean resumed = false;

    /**
     * Initial view read from map.properties by loadLayers and consumed by applyInitialExtent. Each
     * stays null when its key is missing or does not parse.
     */
    protected Float initMinX = null;
    protected Float initMinY = null;
    protected Float initMaxX = null;
    protected Float initMaxY = null;
    protected String initSRS = null;
    protected Float initZoom = null;

    /**
     * Static, so every instance shares the same two names. registerEvents fills them from string
     * resources and dispatchEvent compares incoming event types against them.
     */
    protected static String addOverlayEventType;
    protected static String viewChangedEventType;
    /**
     * Routes both registered map events into dispatchEvent and passes its result back to the map.
     */
    protected ActionListener eventListener = new ActionListener() {
        @Override
        public boolean actionPerformed(Event event) {
            return GenericMapViewer.this.dispatchEvent(event);
        }
    };

    /**
     * Needs the SRS and all four initial bounds; if any is missing, it falls back to a fixed
     * extent in EPSG:4326. initZoom only applies together with an explicit extent, and intValue
     * truncates it, so 12.7 becomes zoom level 12.
     */
    protected void applyInitialExtent() {
        if (initSRS == null || initMinX == null || initMinY == null || initMaxX == null || initMaxY == null) {
            Extent defaultExtent = new Extent(-90.0D, -180.0D, 90.0D, 180.0D, "EPSG:4326");
            map.setExtent(defaultExtent);
        } else {
            map.setExtent(new Extent(initMinX, initMinY, initMaxX, initMaxY, initSRS));
            if (initZoom != null) {
                map.zoomTo(initZoom.intValue());
            }
        }
    }

    /**
     * Called from MapLoadTask on the UI thread once loadLayers has finished.
     */
    @Override
    protected void startLocating() {
        super.startLocating();
    }

    protected Google getGoogleLayer() {
        return googleLayer;
    }

    protected GSLMapView getGsMapView() {
        return gsMapView;
    }

    protected void setReloadRequested(boolean reloadRequested) {
        this.reloadRequested = reloadRequested;
    }

    /**
     * Hands the ready GoogleMap to the layer's map object, marks it ready and turns off buildings
     * and indoor maps. It runs before onGoogleMapReady, so subclasses see a configured map.
     */
    protected void configureGoogleMap(GoogleMap googleMap) {
        googleLayer.getGoogleMapObject().setGoogleMap(googleMap);
        googleLayer.getGoogleMapObject().setMapReady(true);
        googleLayer.getGoogleMapObject().setBuildingsEnabled(false);
        googleLayer.getGoogleMapObject().setIndoorEnabled(false);
    }

    /**
     * Min and max zoom come from string resources through Integer.parseInt, which throws
     * NumberFormatException if they are not integers. The GSLMapView fills its parent and is
     * stored on googleLayer.
     */
    protected void createGoogleMap(Bundle savedInstanceState) {
        int minZoomLevel = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMinZoomLevel));
        int maxZoomLevel = Integer.parseInt(getString(R.string.config_wmsclient_googleMapsMaxZoomLevel));
        googleLayer = new Google("Google Maps", "", minZoomLevel, maxZoomLevel, false);
        final OnMapReadyCallback callback = new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                configureGoogleMap(map);
                GenericMapViewer.this.onGoogleMapReady();
            }
        };
        googleLayer.setOnMapReadyCallback(callback);

        GSLMapView mapView = new GSLMapView(this);
        googleLayer.setGoogleMapObject(mapView);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        mapView.setLayoutParams(layoutParams);

        // The map view gets onCreate with the saved state before getMapAsync. The callback then
        // runs once the GoogleMap is available and goes through configureGoogleMap and then
        // onGoogleMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(callback);
    }

    /**
     * The Map starts at 0 by 0 pixels with the resource-defined number of zoom levels. Its real
     * size arrives later through setCandidateSize in loadLayers and resize in MapLoadTask.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int numZoomLevels = getResources().getInteger(R.integer.config_numZoomLevels);
        map = new Map(this, 0, 0, numZoomLevels);
        map.addGoogleView();
        map.getGoogleView().setVisibility(View.INVISIBLE);
    }

    public Map getMap() {
        return map;
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();

        // Returns early after onDestroy, or when a map exists and a load is already flagged, so
        // repeated setContentView calls do not schedule another load.
        if (destroyed || (map != null && loading)) {
            return;
        }

        container = (ViewGroup)findViewById(R.id.mapviewer_container_layout);

        if (container != null) {
            // This listener fires once: it starts the load with the container's measured size and
            // then removes itself. Without the removal, every later relayout would call
            // startMapLoad again.
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    startMapLoad(container.getWidth(), container.getHeight());
                    container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
    }

    /**
     * No-op until startMapLoad has recorded a size. It can only start a load if none has been
     * started yet, because startMapLoad returns as soon as loadLock.started is set.
     */
    public void reapplyPendingSize() {
        if (pendingHeight != null && pendingWidth != null) {
            startMapLoad(pendingWidth, pendingHeight);
        }
    }

    /**
     * For example, the first call with 1080 by 1600 finds started false, records both sizes, and
     * with loading false sets started and loading and launches the task. A second call returns at
     * the started check and leaves the recorded size unchanged.
     */
    public void startMapLoad(int width, int height) {
        synchronized (loadLock) {
            if (loadLock.started) {
                return;
            }
            pendingHeight = Integer.valueOf(height);
            pendingWidth = Integer.valueOf(width);
            // A load starts when no load is already running; it does not wait for the Google map,
            // which never becomes ready where Google Play services are missing. Otherwise the call
            // just records the size and does nothing else.
            if (loading.booleanValue() == false) {
                loadLock.started = true;
                loading = true;
                MapLoadTask task = new MapLoadTask(this, width, height);
                // Uses the thread-pool executor, so the load runs in parallel with other
                // AsyncTasks instead of queuing behind them on the default serial executor.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                return;
            }
        }
    }

    public boolean isLoading() {
        return loading.booleanValue();
    }

    /**
     * Runs on the MapLoadTask background thread, so every view change here is posted through
     * runOnUiThread, and those posts run in the order they were made. It reads wms.properties into
     * layers, reads map.properties for the extents, applies the initial view, then adds controls
     * and finally the main view.
     */
    private void loadLayers(int wantedWidth, int wantedHeight) {
        onLoadStart();
        loading = true;

        // The height is passed first, then the width.
        map.setCandidateSize(wantedHeight, wantedWidth);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the container's height is overwritten; its width keeps its layout value.
                container.getLayoutParams().height = wantedHeight;
            }
        });

        // Stays null when wms.properties has no keys, in which case no layers are added.
        ArrayList<Layer> layers = null;

        AssetManager assetManager = getAssets();

        Properties serversProps = new Properties();
        try {
            // Keys are a resource-named prefix plus "_" and the server index, and per-layer or
            // per-tile-set keys add "_" and a second index. For example, entry 2 of server 1 reads
            // the key prefix + "_1_2".
            serversProps.load(assetManager.open(getString(R.string.constant_wmsclient_wmsPropertiesPath)));
            if (serversProps.keySet().size() > 0) {
                layers = new ArrayList<>();
                // Server indices run from 0 until the first index with neither a name nor the
                // image service type, so a gap ends the reading. If servers 0 and 1 are defined
                // and index 2 has no name, two servers are read.
                for (int s = 0;; s++) {
                    String serverServiceType = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerServiceType) + "_" + s);
                    // Image servers are the only ones allowed without a name key.
                    boolean isRawImage = getString(R.string.constant_wmsclient_serviceType_Image).equals(serverServiceType);
                    String serverName = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerName) + "_" + s);
                    if (serverName == null && !isRawImage) {
                        if (s == 0) {
                            Log.e("estaziona.GenMap", "wms.properties - No map servers found");
                        }
                        break;
                    }
                    String serverTitle = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerTitle) + "_" + s);
                    String wmsVersion = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_mapServerVersion) + "_" + s);

                    // Comma-joined lists that include a layer only when both its name and its
                    // style are non-empty. For example, a/a1, then b with an empty style, then
                    // c/c1 gives "a,c" and "a1,c1". The inner loop ends at the first missing layer
                    // name.
                    String layerNames = "";
                    String styleNames = "";
                    if (!isRawImage) {
                        for (int i = 0;; i++) {
                            String layerName = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_layerName) + "_" + s + "_" + i);
                            String styleName = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_layerStyleName) + "_" + s + "_" + i);
                            if (layerName == null) {
                                if (i == 0) {
                                    Log.e("estaziona.GenMap", "wms.properties - Map Server " + s + " - No layers found");
                                }
                                break;
                            }

                            if (layerName.length() > 0 && styleName != null && styleName.length() > 0) {
                                layerNames += layerNames.length() > 0 ? "," : "";
                                layerNames += layerName;
                                styleNames += styleNames.length() > 0 ? "," : "";
                                styleNames += styleName;
                            }
                        }
                    }

                    WMS layer = null;
                    Image imageLayer = null;
                    // The tile access type goes through Integer.valueOf. If it is missing or not
                    // an integer, the NumberFormatException escapes loadLayers, and MapLoadTask
                    // prints it.
                    if (getString(R.string.constant_wmsclient_serviceType_WMSC).equals(serverServiceType)) {
                        WMSC wmsLayer = new WMSC(serverTitle, serverName, false, Integer.valueOf(serversProps.getProperty(getString(R.string.constant_wmsclient_tileAccessType) + "_" + s)).intValue());
                        wmsLayer.setPath(serversProps.getProperty(getString(R.string.constant_wmsclient_tileLocalCachePath) + "_" + s));
                        // Bitmap used where a tile has no image of its own.
                        wmsLayer.setDefaultTileImage(BitmapFactory.decodeResource(getResources(), R.drawable.default_tile));

                        int tileSetNo = 0;
                        // Tile sets are read from index 0 until the first index without a minX
                        // key. Any later missing or bad value also breaks the loop, which drops
                        // that set and the ones after it but keeps the sets already added.
                        for (;; tileSetNo++) {
                            if (serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetMinX) + "_" + s + "_" + tileSetNo) == null) {
                                if (tileSetNo == 0) {
                                    Log.e("estaziona.GenMap", "wms.properties - No tiles found");
                                }
                                break;
                            }
                            Float minX = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_tileSetMinX, s, tileSetNo);
                            Float minY = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_tileSetMinY, s, tileSetNo);
                            Float maxX = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_tileSetMaxX, s, tileSetNo);
                            Float maxY = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_tileSetMaxY, s, tileSetNo);

                            String srs = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetSRS) + "_" + s + "_" + tileSetNo);

                            // readIndexedFloat returns null for both missing and unparsable
                            // values, so either one ends the tile-set loop here.
                            if (srs == null || minX == null || minY == null || maxX == null || maxY == null) {
                                break;
                            }

                            String sResolutions = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetResolutions) + "_" + s + "_" + tileSetNo);
                            if (sResolutions == null || sResolutions.trim().length() <= 0) {
                                Log.e("estaziona.GenMap", "wms.properties - Map Server " + s + " - TileSet " + tileSetNo + " - No resolutions found");
                                break;
                            }

                            // Resolutions are split on single spaces, so "156543.03 78271.51"
                            // gives two doubles. The split does not trim, so a leading space or
                            // two spaces in a row give an empty token, which fails to parse and
                            // ends the loop with a log entry.
                            String[] resolutionsStr = sResolutions.split(" ");
                            ArrayList<Double> resolutions = new ArrayList<>();
                            // Declared outside the loop so the catch can report which token
                            // failed.
                            int i = 0;
                            try {
                                for (; i < resolutionsStr.length; i++) {
                                    resolutions.add(Double.valueOf(resolutionsStr[i]));
                                }
                            } catch (NumberFormatException e) {
                                Log.e("estaziona.GenMap",
                                        "wms.properties - Map Server " + s + " - Tileset " + tileSetNo + " - Error parsing resolution " + i + ": " + resolutionsStr[i], e);
                                break;
                            }

                            // Read as a float and truncated, so "256.9" gives 256. A null width or
                            // height ends the loop.
                            Integer tileWidth = readIndexedInteger(serversProps, R.string.constant_wmsclient_propertyName_tileSetTileWidth, s, tileSetNo);
                            Integer tileHeight = readIndexedInteger(serversProps, R.string.constant_wmsclient_propertyName_tileSetTileHeight, s, tileSetNo);
                            if (tileWidth == null || tileHeight == null) {
                                break;
                            }

                            String format = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_tileSetFormat) + "_" + s + "_" + tileSetNo);
                            if (format == null || format.trim().length() == 0) {
                                Log.e("estaziona.GenMap", "wms.properties - Map Server " + s + " - TileSet " + tileSetNo + " - No tileSet format found");
                                break;
                            }

                            Extent extent = new Extent(minX.floatValue(), minY.floatValue(), maxX.floatValue(), maxY.floatValue(), srs);
                            TileSet tileSet = new TileSet(srs, extent, resolutions, format, tileWidth.intValue(), tileHeight.intValue());
                            wmsLayer.addTileSet(tileSet);

                            // Each tile set's SRS is registered and made the map's current
                            // projection, so the last tile set read wins.
                            map.addProjection(srs);
                            map.setProjectionFromList(srs);
                        }

                        // Assigned even when no tile set was added.
                        layer = wmsLayer;
                    } else if (isRawImage) {
                        if (serverTitle == null) {
                            // A nameless image layer ends the reading of map servers
                            Log.e("estaziona.GenMap", "wms.properties - Map Server " + s + " - No name found for image layer");
                            break;
                        } else {
                            Integer imageResourceId = null;
                            // Looks up the named drawable in the app package. getIdentifier
                            // returns 0 when no drawable has that name, and that 0 is then used as
                            // the id.
                            if (getString(R.string.constant_wmsclient_propertyName_imageResource) != null && serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource) + "_" + s) != null) {
                                imageResourceId = Integer.valueOf(getResources().getIdentifier(serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_imageResource) + "_" + s), "drawable", getPackageName()));
                            }

                            Extent extent = null;
                            Float minX = null;
                            Float minY = null;
                            Float maxX = null;
                            Float maxY = null;
                            // The extent is read only when all four keys hold non-empty values. A
                            // null tile index gives keys ending in "_" and the server index alone.
                            if (getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageExtentMinX) + "_" + s) && getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageExtentMinY) + "_" + s) && getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxX) + "_" + s) && getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageExtentMaxY) + "_" + s)) {
                                try {
                                    minX = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_imageExtentMinX, s, null);
                                    minY = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_imageExtentMinY, s, null);
                                    maxX = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_imageExtentMaxX, s, null);
                                    maxY = readIndexedFloat(serversProps, R.string.constant_wmsclient_propertyName_imageExtentMaxY, s, null);
                                } catch (Exception e) {
                                    minX = null;
                                    minY = null;
                                    maxX = null;
                                    maxY = null;
                                }
                            }

                            String wmsxmlProjection = null;
                            if (getString(R.string.constant_wmsclient_propertyName_imageExtentSRS) != null) {
                                wmsxmlProjection = serversProps.getProperty(getString(R.string.constant_wmsclient_propertyName_imageExtentSRS) + "_" + s);
                            }

                            // The SRS is optional; without it, the four-argument Extent
                            // constructor is used.
                            if (minX != null && minY != null && maxX != null && maxY != null) {
                                if (wmsxmlProjection != null) {
                                    extent = new Extent(minX.floatValue(), minY.floatValue(), maxX.floatValue(), maxY.floatValue(), wmsxmlProjection);
                                } else {
                                    extent = new Extent(minX.floatValue(), minY.floatValue(), maxX.floatValue(), maxY.floatValue());
                                }
                            }

                            Integer imageWidth = null;
                            Integer imageHeight = null;
                            if (getString(R.string.constant_wmsclient_propertyName_imageWidth) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageWidth) + "_" + s) && getString(R.string.constant_wmsclient_propertyName_imageHeight) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageHeight) + "_" + s)) {
                                try {
                                    imageWidth = readIndexedInteger(serversProps, R.string.constant_wmsclient_propertyName_imageWidth, s, null);
                                    imageHeight = readIndexedInteger(serversProps, R.string.constant_wmsclient_propertyName_imageHeight, s, null);
                                } catch (Exception e) {
                                    imageWidth = null;
                                    imageHeight = null;
                                }
                            }

                            // A full Image needs a resource id, an extent, a width and a height.
                            // If any of these is missing, only the title is set.
                            if (imageResourceId != null && extent != null && imageWidth != null && imageHeight != null) {
                                imageLayer = new Image(serverTitle, imageResourceId.intValue(), extent, imageWidth.intValue(), imageHeight.intValue());
                            } else {
                                imageLayer = new Image(serverTitle);
                            }

                            // Optional zoom count. It is read as a float and truncated, so "5.0"
                            // gives 5.
                            Integer zoomLevels = null;
                            if (getString(R.string.constant_wmsclient_propertyName_imageZoomLevels) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_imageZoomLevels) + "_" + s)) {
                                try {
                                    zoomLevels = readIndexedInteger(serversProps, R.string.constant_wmsclient_propertyName_imageZoomLevels, s, null);
                                } catch (Exception e) {
                                    zoomLevels = null;
                                }
                            }
                            if (zoomLevels != null) {
                                imageLayer.setZoomLevels(zoomLevels.intValue());
                            }

                            // Optional reference zoom level, truncated the same way as the zoom
                            // count.
                            Integer relativeZoomLevel = null;
                            if (getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) != null && hasValue(serversProps, getString(R.string.constant_wmsclient_propertyName_referenceZoomLevel) + "_" + s)) {
                                try {
                                    relativeZoomLevel = readIndexedInteger(serversProps, R.string.constant_wmsclient_propertyName_referenceZoomLevel, s, null);
                                } catch (Exception e) {
                                    relativeZoomLevel = null;
                                }
                            }
                            if (relativeZoomLevel != null) {
                                imageLayer.setRelativeZoomLevelForMaxResolution(relativeZoomLevel.intValue());
                            }

                            // The image's SRS, when given, is registered and made current, as is
                            // done for tile sets.
                            if (wmsxmlProjection != null) {
                                map.addProjection(wmsxmlProjection);
                                map.setProjectionFromList(wmsxmlProjection);
                            }
                        }
                    } else {
                        // Any other service type, including a missing one, becomes a plain WMS
                        // layer.
                        layer = new WMS(serverTitle, serverName);
                    }

                    // WMS and WMSC layers get the version, a buffer of 0 and the joined layer and
                    // style lists. Image layers skip these settings and become base layers
                    // instead.
                    if (layer != null) {
                        layer.setVersion(wmsVersion);
                        layer.setBuffer(0);
                        layer.setLayers(layerNames, styleNames);
                        layers.add(layer);
                    } else if (imageLayer != null) {
                        imageLayer.setIsBaseLayer(true);
                        layers.add(imageLayer);
                    }
                }

                // All layers are added in one call, in server index order.
                if (!layers.isEmpty()) {
                    map.addLayers(layers);
                }
            }
        } catch (IOException e) {
            Log.e("estaziona.GenMap", "Error loading wms.properties", e);
        }

        // Max bounds come from map.properties keys that have no index suffix.
        Float minX = null;
        Float minY = null;
        Float maxX = null;
        Float maxY = null;

        Properties mapProps = new Properties();
        try {
            mapProps.load(assetManager.open(getString(R.string.constant_wmsclient_mapPropertiesPath)));
            if (mapProps.keySet().size() > 0) {
                minX = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_maxMinX);
                minY = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_maxMinY);
                maxX = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_maxMaxX);
                maxY = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_maxMaxY);

                initMinX = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_initMinX);
                initMinY = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_initMinY);
                initMaxX = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_initMaxX);
                initMaxY = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_initMaxY);
                initSRS = mapProps.getProperty(getString(R.string.constant_wmsclient_propertyName_initSRS));
                // The zoom is stored as a Float and truncated later in applyInitialExtent.
                initZoom = readMapFloat(mapProps, R.string.constant_wmsclient_propertyName_initZoom);
            }
        } catch (IOException e) {
            Log.e("estaziona.GenMap", "Error loading map.properties", e);
        }
        // The max extent reuses the initial SRS, so it needs initSRS as well as all four max
        // bounds.
        if (initSRS != null && minX != null && minY != null && maxX != null && maxY != null) {
            map.setMaxExtent(new Extent(minX.floatValue(), minY.floatValue(), maxX.floatValue(), maxY.floatValue(), initSRS));
            maxExtent = map.getMaxExtent().clone();
        }

        // Must come after both files are read, because it depends on the init fields filled just
        // above.
        applyInitialExtent();

        multiTouch = false;
        // Subclasses can return true from shouldSkipGestures to get neither gestures nor drag
        // panning. Devices reporting multitouch get pinch gestures, and all others get drag
        // panning.
        if (!shouldSkipGestures()) {
            try {
                if (map.getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch")) {
                    GestureControl gesture = new GestureControl(true, container);
                    gesture.setMinDisplacement(10.0D);
                    gesture.setDisplacementPrecision(5.0D);
                    gesture.setMinDiferenceBetweenPinchMoves(20.0F);
                    map.addControl(gesture);

                    multiTouch = true;
                } else {
                    DragPan dragPan = new DragPan(true, container);
                    dragPan.setMinDisplacement(10.0D);
                    map.addControl(dragPan);
                }
            } catch (Error e) {
                DragPan dragPan = new DragPan(true, container);
                dragPan.setMinDisplacement(10.0D);
                map.addControl(dragPan);
            }
        }

        // Zoom buttons are added whenever pinch gestures are not available, or when the config
        // string is exactly "1". Map events are registered only along with the buttons.
        if (!multiTouch || getString(R.string.config_wmsclient_addzoombuttons).compareTo("1") == 0) {
            addZoomButtons();
        }

        if (getString(R.string.config_wmsclient_addloadingcontrol).compareTo("1") == 0) {
            final String loadingMsg = getResources().getString(R.string.map_loading_layers);
            // The control builds its dialog when added, which needs the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    map.addControl(new LoadingMap(loadingMsg));
                    map.setErrorLoadingLayersMsg(getResources().getString(R.string.map_error_loading_layers));
                }
            });
        }

        // Runs on the background thread, so overrides must post any view work to the UI thread.
        onMapCreated(map);

        // Skips adding the main view if the container already holds a view with that id. The post
        // runs after the earlier posted height change and loading control.
        if (container.findViewById(R.id.map_main_view) == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    container.addView(map.getMainView(), new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                }
            });
        }
    }

    /**
     * Hook called on the load thread once controls are set up, before the main view is attached.
     */
    protected void onMapCreated(Map map) {
    }

    /**
     * Hook called on the load thread as the first step of loadLayers.
     */
    protected void onLoadStart() {
    }

    protected void onMapEventStart(Event event) {
    }

    /**
     * Keeps the zoom buttons above overlays. Overrides should call super to keep that behaviour.
     */
    protected void onViewChangedEvent(Event event) {
        bringZoomButtonsToFront();
    }

    protected void onMapEventIdle(Event event) {
    }

    protected void onMapEventEnd(Event event) {
    }

    protected void onAddOverlayEvent(Event event) {
        bringZoomButtonsToFront();
    }

    /**
     * Returning true stops loadLayers from adding gesture or drag-pan controls.
     */
    protected boolean shouldSkipGestures() {
        return false;
    }

    /**
     * Called after configureGoogleMap. It flags a reload and retries the recorded size, which
     * starts a load only if none has started yet.
     */
    protected void onGoogleMapReady() {
        setReloadRequested(true);
        reapplyPendingSize();
    }

    /**
     * Each lifecycle forwarder calls the map views before the superclass method, and checks each
     * one for null separately.
     */
    @Override
    protected void onStart() {
        if (getGsMapView() != null) {
            getGsMapView().onStart();
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onStart();
        }
        super.onStart();
    }

    @Override
    protected void onResume() {
        if (getGsMapView() != null) {
            getGsMapView().onResume();
            resumed = true;
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onResume();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (getGsMapView() != null) {
            getGsMapView().onPause();
            resumed = false;
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (getGsMapView() != null) {
            getGsMapView().onSaveInstanceState(outState);
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        if (getGsMapView() != null) {
            getGsMapView().onStop();
            resumed = false;
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onStop();
        }
        super.onStop();
    }

    /**
     * Releases both map views and the map, then clears all loading and extent state. After this,
     * getMap returns null, so a MapLoadTask that finishes later skips the resize step.
     */
    @Override
    protected void onDestroy() {
        if (getGsMapView() != null) {
            getGsMapView().onDestroy();
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onDestroy();
        }
        googleLayer = null;
        destroyed = true;
        if (map != null) {
            map.destroy();
            // Asks the VM for a collection right after the map is destroyed; the call is only a
            // hint.
            Runtime.getRuntime().gc();
        }
        map = null;
        container = null;
        if (zoomButtonViews != null) {
            zoomButtonViews.clear();
        }
        googleLayer = null;
        reloadRequested = false;
        gsMapView = null;
        pendingHeight = null;
        pendingWidth = null;
        maxExtent = null;
        initMinX = null;
        initMinY = null;
        initMaxX = null;
        initMaxY = null;
        initSRS = null;
        initZoom = null;
        super.onDestroy();
    }

    /**
     * Unlike the other forwarders, this one calls super first.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (getGsMapView() != null) {
            getGsMapView().onLowMemory();
        }
        if (googleLayer != null && googleLayer.getGoogleMapObject() != null) {
            googleLayer.getGoogleMapObject().onLowMemory();
        }
    }

    /**
     * Adds zoom-in and zoom-out controls and their buttons, then registers the map events. The
     * zoom-out bitmap is decoded only to measure its height.
     */
    private void addZoomButtons() {
        if (map != null) {
            ZoomIn zoomInControl = new ZoomIn();
            ZoomOut zoomOutControl = new ZoomOut();
            map.addControl(zoomInControl);
            map.addControl(zoomOutControl);

            Bitmap zoomDown = BitmapFactory.decodeResource(getResources(), R.drawable.btn_zoom_down_normal);
            int separation = (int)getResources().getDimension(R.dimen.zoomButtonsGapMargin);
            int zoomDownBottomMargin = (int)getResources().getDimension(R.dimen.zoomButtonsBottomMargin);
            int zoomRightMargin = (int)getResources().getDimension(R.dimen.zoomButtonsRightMargin);

            // Both buttons sit in the bottom-right corner.
            RelativeLayout.LayoutParams zoomInParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            zoomInParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            zoomInParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            zoomInParams.rightMargin = zoomRightMargin;
            // Stacks zoom-in above zoom-out: its bottom margin is the zoom-out margin plus the gap
            // plus the zoom-out bitmap height. For example, 16 + 8 + 48 puts it 72 pixels from the
            // bottom.
            zoomInParams.bottomMargin = zoomDownBottomMargin + separation + zoomDown.getHeight();
            Button zoomInButton = new Button(R.drawable.btn_zoom_up_normal, R.drawable.btn_zoom_up_pressed, zoomInControl, zoomInParams);
            map.addTool(zoomInButton);

            RelativeLayout.LayoutParams zoomOutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            zoomOutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            zoomOutParams.rightMargin = zoomRightMargin;
            zoomOutParams.bottomMargin = zoomDownBottomMargin;
            Button zoomOutButton = new Button(R.drawable.btn_zoom_down_normal, R.drawable.btn_zoom_down_pressed, zoomOutControl, zoomOutParams);
            map.addTool(zoomOutButton);

            // bringZoomButtonsToFront raises the views in list order, so zoom-in ends up topmost.
            zoomButtonViews.add(zoomOutButton.getImageView());
            zoomButtonViews.add(zoomInButton.getImageView());

            registerEvents(map);
        }
    }

    private void bringZoomButtonsToFront() {
        for (View view : (ArrayList<View>) zoomButtonViews) {
            view.bringToFront();
        }
    }

    /**
     * Matches the event type against the two static names and always returns false. Both names are
     * filled by registerEvents before the listener is registered.
     */
    protected boolean dispatchEvent(Event event) {
        if (event.getType().compareTo(viewChangedEventType) == 0) {
            onViewChangedEvent(event);
        } else if (event.getType().equals(addOverlayEventType)) {
            onAddOverlayEvent(event);
        }
        return false;
    }

    /**
     * Registers the single shared listener for both event types, resolving their names from
     * resources on each call.
     */
    protected void registerEvents(Map map) {
        if (eventListener == null) {
            return;
        }
        addOverlayEventType = getString(R.string.constant_wmsclient_eventAddOverlayedElement);
        viewChangedEventType = getString(R.string.constant_wmsclient_eventViewChanged);
        map.getEvents().register(eventListener, addOverlayEventType);
        map.getEvents().register(eventListener, viewChangedEventType);
    }

    /**
     * True for any non-empty value, including whitespace. For example, " " passes here but later
     * fails to parse and yields null.
     */
    private boolean hasValue(Properties props, String key) {
        String value = props.getProperty(key);
        return value != null && value.compareTo("") != 0;
    }

    /**
     * Returns null for a missing key. Otherwise it trims and parses, so " 2.5 " gives 2.5f, while
     * "abc" is logged with the source file name and returns null rather than throwing.
     */
    private Float parseFloatProperty(Properties props, String key, String sourceName) {
        String rawValue = "";
        try {
            rawValue = props.getProperty(key);
            if (rawValue == null) {
                return null;
            }
            return Float.parseFloat(rawValue.trim());
        } catch (Exception e) {
            Log.e("estaziona.GenMap", sourceName + ".properties - Error parsing " + key + ": " + rawValue, e);
            return null;
        }
    }

    /**
     * The key is the resource string itself, with no index suffix.
     */
    private Float readMapFloat(Properties props, int keyResId) {
        return parseFloatProperty(props, getString(keyResId), "map");
    }

    /**
     * Builds the key from optional server and tile-set suffixes, parses it as a float and
     * truncates toward zero. For example, "512.0" gives 512 and "-1.5" gives -1.
     */
    private Integer readIndexedInteger(Properties props, int keyResId, Integer mapServerIndex, Integer tileSetIndex) {
        String key = getString(keyResId)
                + (mapServerIndex != null ? "_" + mapServerIndex : "")
                + (tileSetIndex != null ? "_" + tileSetIndex : "");
        Float value = parseFloatProperty(props, key, "wms");
        return value != null ? Integer.valueOf(value.intValue()) : null;
    }

    /**
     * Uses the same key scheme as readIndexedInteger but keeps the float value.
     */
    private Float readIndexedFloat(Properties props, int keyResId, Integer mapServerIndex, Integer tileSetIndex) {
        String key = getString(keyResId)
                + (mapServerIndex != null ? "_" + mapServerIndex : "")
                + (tileSetIndex != null ? "_" + tileSetIndex : "");
        return parseFloatProperty(props, key, "wms");
    }

    /**
     * Holds the single started flag that startMapLoad reads and sets while synchronized on the
     * guard itself.
     */
    static class LoadGuard {
        boolean started = false;

        LoadGuard() {
        }
    }

    /**
     * Raw AsyncTask whose doInBackground and onPostExecute delegate to typed helpers. It holds the
     * activity only weakly; if that reference has been cleared, get() returns null, and the
     * resulting NullPointerException is caught and printed.
     */
    static class MapLoadTask extends AsyncTask {
        WeakReference viewerRef;
        int width;
        int height;

        MapLoadTask(GenericMapViewer viewer, int width, int height) {
            viewerRef = new WeakReference(viewer);
            this.width = width;
            this.height = height;
        }

        /**
         * Runs loadLayers off the UI thread. Any Exception is printed, leaving the map without the
         * rest of that load.
         */
        protected Void loadInBackground(Void... voids) {
            try {
                ((GenericMapViewer)viewerRef.get()).loadLayers(width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread and does nothing after cancellation. It starts locating, resizes
         * the map if its size differs from the requested one, and then clears the map's loading
         * state. For example, a map created at 0 by 0 and loaded for 1080 by 1600 is resized
         * unless its size already matches.
         */
        protected void applyLoadedMap(Void result) {
            super.onPostExecute(result);
            if (!isCancelled()) {
                try {
                    ((GenericMapViewer)viewerRef.get()).startLocating();
                    Map map = ((GenericMapViewer)viewerRef.get()).getMap();
                    if (map != null) {
                        if (map.getWidth() != width || map.getHeight() != height) {
                            map.resize(width, height);
                        }
                        map.setMapLoading(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            applyLoadedMap((Void)result);
        }
    }
}
