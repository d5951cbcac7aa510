/*
 * Loads road stretch geometry, keeps it in entityCache keyed by stretch id, shows it as a map
 * layer and colours it from a periodically polled traffic status string. The stretches come from a
 * download parsed by JSON_PARSER, or from the "stretchs" database table when no new data arrives;
 * fresh data is written back to that table in the background. Startup first fetches a config JSON
 * that supplies both the stretches URL and the status URL, then opens the database and runs the
 * base class's load flow. doLoad registers five feature styles once; loadAllStatic builds a hidden
 * vector layer and shows it when its data-loaded event fires. TrafficStatusUpdater writes a level
 * into each StretchItem, and renderLayer turns each level into a style; both lock entityCache,
 * which they share.
 */
package es.valnerix.estaziona;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.CustomFacade;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.FeatureTypeGraphicConf;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

public class TrafficStretchLayer extends ParkingDataLoader {

	/**
	 * Turns the stretches response into a GeoJsonCollection with one LineString feature per
	 * stretch, each holding its name and id as properties. A null object, or any missing key or
	 * wrong type anywhere in the input, gives null for the whole response, not just for the bad
	 * stretch.
	 */
	private static final RemoteDataSource.ResponseParser JSON_PARSER = new RemoteDataSource.ResponseParser() {

		@Override
		public GeoJsonCollection parseBody (Context context, JSONObject obj) {
			if (obj == null)
				return null;

			try {
				GeoJsonCollection geoJSONCol = new GeoJsonCollection();

				// Field names come from string resources, which is why the parser needs a Context.
				final String STRETCHS = context.getString(R.string.constant_jsonStretchs);
				final String STRETCH_ID = context.getString(R.string.constant_jsonStretchsId);
				final String INTERNAL_STRETCH_ID = context.getString(R.string.constant_jsonInternalStretchsId);
				final String STRETCH_NAME = context.getString(R.string.constant_jsonStretchsName);
				final String STRETCH_POINTS = context.getString(R.string.constant_jsonStretchsPoints);

				// Parse all stretchs.
				JSONArray stretchs = obj.getJSONArray(STRETCHS);
				int size = stretchs.length();
				for (int i = 0; i < size; i++) {
					JSONObject item = stretchs.getJSONObject(i);
					// The id is read with STRETCH_ID but stored under INTERNAL_STRETCH_ID;
					// loadStretchs reads it back with the internal key.
					int id = item.getInt(STRETCH_ID);
					String name = item.getString(STRETCH_NAME);
					JSONArray points = item.getJSONArray(STRETCH_POINTS);

					GeoJsonFeature feat = new GeoJsonFeature();
					feat.setProperty(STRETCH_NAME, name);
					feat.setProperty(INTERNAL_STRETCH_ID, id);

					// GeoJSON puts longitude before latitude, so a point {"lat": a, "lon": b}
					// becomes [b, a]. A stretch with no points still gets a feature with an empty
					// coordinates array.
					JSONObject geoStream = new JSONObject();
					geoStream.put("type", "LineString");
					JSONArray geoCoordinates = new JSONArray();
					int pointCount = points.length();
					for (int j = 0; j < pointCount; ++j) {
						JSONArray coords = new JSONArray();
						JSONObject point = points.getJSONObject(j);
						coords.put(point.getDouble("lon"));
						coords.put(point.getDouble("lat"));
						geoCoordinates.put(coords);
					}
					geoStream.put("coordinates", geoCoordinates);
					feat.setGeometry(geoStream);
					geoJSONCol.addFeature(feat);
				}

				// The stretch coordinates are tagged with this CRS; loadStretchs stores it in
				// crsName and loadAllStatic applies it to the layer collection.
				geoJSONCol.setCRS("EPSG:25830");
				return geoJSONCol;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	};

	/**
	 * Property key under which each stretch name is put on map features and read back by showTip;
	 * set in doLoad.
	 */
	String nameAttribute;
	// Traffic levels.
	private enum TrafficLevel {
		FLUID,      // fluid
		HEAVY,      // heavy
		CONGESTED,  // congested
		BLOCKED    // blocked
	};

	// Internal stretches data.
	private class StretchItem extends ParkingDataLoader.StoredState {
		JSONObject geometry;
		int level;
	};

	// Static data keys.
	private enum StaticDataKind {
		STRETCHS,
	};

	public TrafficStretchLayer(Context context) {
		super(context);
	}

	@Override
	public int getStaticDataCount() {
		return StaticDataKind.values().length;
	}

	@Override
	protected int getItemTitleRes(int item) {
		return 0;
	}

	@Override
	protected String getItemKey(int item) {
		switch (StaticDataKind.values()[item]) {
			case STRETCHS: return "stretchs";
			default: return null;
		}
	}

	@Override
	protected void onLoadAborted() {
		// An aborted load removes the stored stretches, so the next start downloads them again
		// or fails with no stored data.
		clearTable("stretchs");
	}

	// Traffic updater route.
	private String statusFile;

	// Stretchs route.
	private String stretchsFile;

	private final String layerName = "stretchs";

	@Override
	protected String getLayerName() {
		return layerName;
	}

	/**
	 * A non-IO exception aborts with -2. An IOException is recorded in failed and still returns 0,
	 * so loading goes on with the stored table; loadStretchs later reports that case as -3.
	 */
	@Override
	protected int loadItem(int item, RemoteDataSource.ProgressListener progress) {
		failed[item] = false;
		results[item] = null;
		try {
			results[item] = RemoteDataSource.fetchIfChanged(context, getItemKey(item), stretchsFile, progress, JSON_PARSER);
		} catch (Exception e) {
			if (!(e instanceof IOException))
				return -2;
			// Network failure: remember it and fall back to the stored data.
			failed[item] = true;
			results[item] = null;
		}
		return 0;
	}

	/**
	 * Replaces the table contents on a background task. If any save fails, the transaction ends
	 * without being marked successful, so its writes are rolled back and the table is cleared, and
	 * the next start must download again.
	 */
	private void saveToDatabase() {
		new Main.RegisteredTask(mainActivity) {

			protected Void runInBackground(Void ... params) {
				try {

					DataFramework.getInstance().emptyTable("stretchs");
					DataFramework.getInstance().getDB().beginTransaction();
					// The stretch id is saved as the row id and its name in the name column,
					// matching how loadStretchs reads the rows back.
					for (RemoteDataSource.StoredTimestamp item : entityCache.values()) {
						Entity entity = new Entity("stretchs");
						entity.setForceId(item.id);
						entity.setValue("name", ((StretchItem) item).name);
						entity.setValue("geometry", ((StretchItem) item).geometry.toString());
						// A refused save becomes an exception so that it takes the rollback path.
						if (!entity.save())
							throw new Exception();
					}
					// The CRS name is stored next to the rows; the stored-data branch of
					// loadStretchs reads it back with getCrsValue.
					saveEntity(crsName, "stretchs");

					DataFramework.getInstance().getDB().setTransactionSuccessful();
					DataFramework.getInstance().getDB().endTransaction();
				} catch (Exception e) {
					DataFramework.getInstance().getDB().endTransaction();
					clearTable("stretchs");
					Log.e(TrafficStretchLayer.class.getName(), e.getMessage(), e);
				}

				return null;
			}

			// Clearing the table on cancel means a save that was cancelled is never later read as
			// valid stored data.
			protected void handleCancelled(Void result) {
				super.onCancelled(result);
				clearTable("stretchs");
			}

			// Adapts the untyped task callback to the typed method above.
			@Override
			protected Object doInBackground(Object[] params) {
				return runInBackground((Void[]) params);
			}

			@Override
			protected void onCancelled(Object result) {
				handleCancelled((Void) result);
			}
		}.execute(new Void[0]);
	}

	/**
	 * Load static stretchs data (or read from database)
	 */
	private int loadStretchs (RemoteDataSource.ProgressListener progress) {
		// Load stretchs.
		GeoJsonCollection geoJSONCol = results[StaticDataKind.STRETCHS.ordinal()];
		// Returns -2 if fresh data cannot be converted, -1 if there is no usable stored data, -3
		// if the download failed but stored data is in use, and 0 otherwise. A non-null result
		// means new data arrived and takes priority over the table.
		if (geoJSONCol != null) {
			try {
				// A new map replaces the old cache, and every level restarts at -1, so each
				// stretch shows the hidden style until the next poll.
				entityCache = new HashMap<Long, RemoteDataSource.StoredTimestamp>();

				int size = geoJSONCol.size();
				for (int i = 0; i < size; i++) {
					GeoFeature feat = geoJSONCol.getFeature(i);
					int id = feat.getIntProperty(context.getString(R.string.constant_jsonInternalStretchsId));
					String name = feat.getStringProperty(context.getString(R.string.constant_jsonStretchsName));
					JSONObject geometry = feat.getGeometry();

					StretchItem element = new StretchItem();
					element.id = id;
					element.name = name;
					element.geometry = geometry;
					element.level = -1;
					entityCache.put(element.id, element);
				}

				// The CRS is the one JSON_PARSER set on the collection; loadAllStatic applies
				// crsName to the layer.
				crsName = toCrsString(geoJSONCol.getCRS());

			} catch (Exception e) {
				entityCache = null;
				Log.e(AreaStreetLayer.class.getName(), e.getMessage(), e);
				return -2;
			}
			
			// The save runs asynchronously, so this method returns before the table has been
			// written.
			saveToDatabase();
			progress.onProgress(R.string.dialog_msg_loading);
		} else {
			progress.onProgress(R.string.dialog_msg_loading);

			// An existing cache is kept as it is. For example, a retry after a network failure
			// with stretches already in memory returns -3 without reading the table.
			if (entityCache == null) {
				try {
					crsName = getCrsValue("stretchs");

					List<Entity> entities = DataFramework.getInstance().getEntityList("stretchs", null, null);
					if (entities.size() == 0)
						return -1;
					entityCache = new HashMap<Long, RemoteDataSource.StoredTimestamp>();
					for (Entity e : entities) {
						StretchItem item = new StretchItem();
						item.id = e.getId();
						item.name = e.getString("name");
						item.level = -1;
						// Geometry is stored as JSON text and parsed back; text that is not an
						// object fails the cast, and the catch clears the table and returns -1.
						item.geometry = (JSONObject) new JSONTokener(e.getString("geometry")).nextValue();
						entityCache.put(item.id, item);
					}
				} catch (Exception e) {
					entityCache = null;
					clearTable("stretchs");
					Log.e(TrafficStretchLayer.class.getName(), e.getMessage(), e);
					return -1;
				}
			}

		}

		// Example: an IOException in loadItem leaves a null result with failed set; the table is
		// read, and the method returns -3.
		return failed[StaticDataKind.STRETCHS.ordinal()] ? -3 : 0;
	}

	@Override
	public int loadItemData(int item, RemoteDataSource.ProgressListener progress) {
		switch (StaticDataKind.values()[item]) {
			case STRETCHS: return loadStretchs(progress);
			default: return 0;
		}
	}

	@Override
	protected void renderLayer(Context context, MapViewHelper mapFacade) {
		// The lock is the same one the poll thread takes when it writes levels. Level -1 keeps the
		// hidden stretchType style; otherwise the ordinal picks the style, so level 2 gives
		// CONGESTED and congestedType.
		synchronized (entityCache) {
			for (RemoteDataSource.StoredTimestamp item: entityCache.values()) {
				// Set color styles.
				String styleToApply;
				if (((StretchItem) item).level > -1) {
					switch (TrafficLevel.values()[((StretchItem) item).level]) {
						case FLUID:
							styleToApply = fluidType;
							break;
						case HEAVY:
							styleToApply = heavyType;
							break;
						case CONGESTED:
							styleToApply = congestedType;
							break;
						case BLOCKED:
							styleToApply = blockedType;
							break;
						default:
							styleToApply = fluidType;
							break;
					}
				} else {
					styleToApply = stretchType;
				}

				// The CustomFacade overload gets an extra flag that is true for any of the four
				// traffic styles and false for the hidden one.
				if (!(mapFacade.getMapFacade() instanceof CustomFacade))
					mapFacade.getMapFacade().setFeatureType(layerName, "" + ((StretchItem) item).id, styleToApply);
				else
					((CustomFacade) mapFacade.getMapFacade()).setFeatureType(layerName, "" + ((StretchItem) item).id, styleToApply, !styleToApply.equals(stretchType));
			}

			mapFacade.getMapFacade().getMap().refreshMap();

			// Stroke widths are applied again after restyling, for the current zoom.
			resizeStretchLayer(context, mapFacade);
		}
	}

	@Override
	protected int getRetryErrorRes() {
		return R.string.alert_dialog_msg_errorMaxRetriesTrafficStatus;
	}

	@Override
	protected ParkingDataLoader.PollThread createPollThread() {
		return new TrafficStatusUpdater();
	}

	/**
	 * Poll thread for the status URL set in doLoad; the base PollThread schedules it, using the
	 * interval resource returned below.
	 */
	protected class TrafficStatusUpdater extends ParkingDataLoader.PollThread {

		public TrafficStatusUpdater() {
			super(getMapMode().toString());
		}

		@Override
		int getIntervalKey() {
			return R.string.config_updateIntervalTrafficStatus;
		}

		/**
		 * Setting every level back to -1 returns all stretches to the hidden style at the next
		 * render.
		 */
		@Override
		void resetRetries() {
			synchronized (entityCache) {
				for (RemoteDataSource.StoredTimestamp item: entityCache.values()) {
					((StretchItem) item).level = -1;
				}
			}
		}

		@Override
		void parseResponse(JSONObject response, SparseIntArray indexes) {
			synchronized (entityCache) {
				for (RemoteDataSource.StoredTimestamp item : entityCache.values()) {
					((StretchItem) item).level = indexes.get((int) ((StretchItem) item).id, -1);
				}
			}
		}

		@Override
		int fetchData() {
			JSONObject response;
			// Slot 0 passes the previous timestamp, or null if there is none yet, and is read back
			// as the new last timestamp; slot 1 is read back as the server timestamp.
			synchronized (lastTimestamp) {
				Long[] lastUpdateWrapper = new Long[] {
						lastTimestamp > Long.MIN_VALUE ? lastTimestamp : null, null
				};

				try {
					response = PermissionHelper.fetchJson(
							url, null, lastUpdateWrapper, RemoteDataSource.getEncoding());
				} catch (Exception e) {
					// A failed fetch returns -1 and leaves both timestamps and all levels
					// unchanged.
					return -1;
				}

				lastTimestamp = lastUpdateWrapper[0] != null ? lastUpdateWrapper[0].longValue()
						: Long.MIN_VALUE;

				synchronized (serverTimestamp) {
					serverTimestamp = Long.MIN_VALUE;
					if (lastUpdateWrapper[1] != null)
						serverTimestamp = lastUpdateWrapper[1].longValue();
				}
				// A null response returns 1 after the timestamps are updated, and levels keep
				// their previous values.
				if (response == null)
					return 1;
			}
			
			try {
				// Each character is the traffic level of the stretch at that index.
				SparseIntArray indexes = new SparseIntArray();
				// optString gives an empty string when the key is absent, so no indexes are added
				// and parseResponse sets every stretch to -1.
				String myString = response.optString(arrayKey);
				if (myString != null) {
					int len = myString.length();
					for (int i = 0; i < len; i++) {
						int level;
						if (myString.charAt(i)=='g') {
							level = TrafficLevel.FLUID.ordinal();
						} else if (myString.charAt(i)=='y') {
							level = TrafficLevel.HEAVY.ordinal();
						} else if (myString.charAt(i)=='r') {
							level = TrafficLevel.CONGESTED.ordinal();
						} else if (myString.charAt(i)=='b') {
							level = TrafficLevel.BLOCKED.ordinal();
						} else {
							// Any other character marks that stretch as unknown, so it gets the
							// hidden style.
							level = -1;
						}
						indexes.put(i, level);
					}
				}

				parseResponse(response, indexes);

			} catch (Exception ex) {
				return -1;
			}

			return 0;
		}
	}

	private void resizeStretchLayer (Context context, MapViewHelper mapFacade) {
		// If the zoom has changed, redo the layer size.
		resizeStretchFeatures(context, mapFacade);
	}

	private void resizeStretchFeatures (Context context, MapViewHelper mapFacade) {
		resizeStretchFeaturesWith(context, mapFacade, false);
	}

	/**
	 * getZoomIndex picks the entry of the zoom level list that matches the current zoom; a
	 * negative index means no match, so widths are left alone and only visibility is updated, when
	 * withMapTips is set. Both width arrays are converted from dp to px, and applyStrokeWidths
	 * uses the zoom index to choose between them.
	 */
	private void resizeStretchFeaturesWith (Context context, MapViewHelper mapFacade, boolean withMapTips) {
		// Resize stretch features to the current zoom level.
		int zoomStretchIndex = mapFacade.getZoomIndex(context.getResources().getIntArray(R.array.map_stretch_resize_zoom_level_list));
		Vector vectorLayer = (Vector) mapFacade.getMapFacade().getMap().getLayerByName(layerName);
		// The layer exists only after loadAllStatic has added it, and zoom events can arrive
		// before that.
		if (vectorLayer == null)
			return;
		int numFeatures;
		if (zoomStretchIndex >= 0) {
			numFeatures = vectorLayer.getNumFeatures();
			for (int j = 0; j < numFeatures; ++j) {
				Feature feature = vectorLayer.getFeature(j);
				if (withMapTips)
					updateFeatureVisibility(context, feature);
				int[] width = PermissionHelper.dpToPx(
						context.getResources().getIntArray(R.array.map_stretch_resize_size_list), context);
				int[] selwidth = PermissionHelper.dpToPx(
						context.getResources().getIntArray(R.array.map_stretch_resize_size_list), context);
				mapFacade.applyStrokeWidths(feature, zoomStretchIndex, width, selwidth);
			}
			vectorLayer.refresh();
		} else if (withMapTips) {
			numFeatures = vectorLayer.getNumFeatures();
			for (int j = 0; j < numFeatures; ++j) {
				Feature feature = vectorLayer.getFeature(j);
				updateFeatureVisibility(context, feature);
			}
		}
	}

	/**
	 * Hides a feature while its type attribute is still the hidden stretchType and shows it for
	 * any traffic style; a feature without that attribute keeps its current visibility.
	 */
	private void updateFeatureVisibility (Context context, Feature feature) {
		if (feature != null) {
			String currentType = (String) feature.getAttributeValue(context.getString(R.string.constant_wmsclient_geoJSONStringType));

			if (currentType != null) {
				feature.setVisibility(!currentType.equals(stretchType));
			}
		}
	}

	@Override
	protected void showTip(Context c, View tip, Feature feature) {
		TextView tv = (TextView) tip.findViewById(R.id.stretch_maptip_text);
		tv.setText((String) feature.getAttributeValue(nameAttribute));
	}

	@Override
	protected Main.MapMode getMapMode() {
		return Main.MapMode.TRAFFIC_STATUS;
	}

	@Override
	protected void attach(Main main, MapViewHelper mapFacade) {
		if (stretchsFile == null) {
			fetchConfig(new PermissionHelper.ResultCallback() {
				@Override
				public void onHandle(Object item) {
					continueStartup(main, mapFacade);
				}
			});
		} else continueStartup(main, mapFacade);
	}

	protected void continueStartup (Main main, MapViewHelper mapFacade) {
		super.attach(main, mapFacade);
	}

	@Override
	protected void startStaticLoads () {
		if (fileUrl == null) {
			fetchConfig(new PermissionHelper.ResultCallback() {
				@Override
				public void onHandle(Object item) {
					openDataFramework();
				}
			});
		} else openDataFramework();
	}

	/**
	 * The database must be open before the base static loads run, because they read and write the
	 * "stretchs" table; if opening fails, those loads do not start.
	 */
	protected void openDataFramework () {
		try {
			DataFramework.getInstance().open(context, context.getPackageName());
		} catch (Exception ex) {
			Log.e(getClass().getName(), ex.getMessage(), ex);
			return;
		}

		super.startStaticLoads();
	}

	private String fileUrl;

	// fetchConfig fails on its background task, so the alert is posted to the UI thread.
	private void showConfigError(final Main owner) {
		if (owner != null) owner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PermissionHelper.showAlert(owner, R.string.alert_dialog_title_error, getRetryErrorRes());
			}
		});
	}

	/**
	 * Sets statusFile, the poll URL, and stretchsFile, the stretches URL, from the config JSON,
	 * both passed through toHttpsUrl. A null response or any error shows the retry alert, and the
	 * callback still runs afterwards.
	 */
	protected void fetchConfig (final PermissionHelper.ResultCallback callback) {
		new Main.RegisteredTask(mainActivity) {

			protected Void runInBackground(Void ... params) {
				try {
					JSONObject info = PermissionHelper.fetchJson(
							context.getString(R.string.config_request_traffic_status_info),
							null, null, RemoteDataSource.getEncoding());

					if (info != null) {
						String statusValue = info.getString(
								context.getString(R.string.config_request_traffic_status_file_property));
						statusFile = PermissionHelper.toHttpsUrl(statusValue);

						String stretchsValue = info.getString(
								context.getString(R.string.config_request_traffic_stretchs_file_property));
						stretchsFile = PermissionHelper.toHttpsUrl(stretchsValue);

					} else showConfigError(owner);
				} catch (Exception e) {
					e.printStackTrace();
					showConfigError(owner);
				}

				return null;
			}

			protected void handleResult(Void result) {
				super.onPostExecute(result);
				if (isCancelled())
					return;

				if (callback != null)
					callback.onHandle(null);
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return runInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				handleResult((Void) result);
			}
		}.execute(new Void[0]);
	}

	@Override
	protected void doLoad () {
		Facade facade = mapFacade.getMapFacade();
		url = statusFile;
		arrayKey = mainActivity.getString(R.string.constant_jsonStatusValues);

		stretchType = "stretchtype";
		fluidType = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeTrafficFluid);
		heavyType = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeTrafficHeavy);
		congestedType = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeTrafficCongested);
		blockedType = mainActivity.getString(R.string.constant_wmsclient_geoJSONStringTypeTrafficBlocked);

		nameAttribute = mainActivity.getString(R.string.constant_jsonStretchsName);

		// setUpDone is set to true at the end, so styles and listeners are only registered once and
		// later calls return after refreshing the URL and type names.
		if (setUpDone)
			return;

		// Set tip.
		View tip = View.inflate(mainActivity, R.layout.stretch_maptip, null);

		// The attribute read here is scaled from dp to px into adaptedSize, which becomes the
		// touch tolerance of all five styles.
		TypedArray menuItemAttributes = mainActivity.obtainStyledAttributes(es.valnerix.estaziona.StyleableIds.STYLEABLE_IDS);
		int borderColor = menuItemAttributes.getInteger(4, 0);
		int adaptedSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderColor, mainActivity.getResources().getDisplayMetrics());
		menuItemAttributes.recycle();

		// Set first (hidden) style.
		Paint myPaint = new Paint();
		myPaint.setAntiAlias(true);
		myPaint.setStrokeCap(Paint.Cap.ROUND);
		myPaint.setStyle(Paint.Style.STROKE);
		myPaint.setStrokeJoin(Paint.Join.ROUND);
		myPaint.setStrokeWidth(8);
		myPaint.setColor(mainActivity.getResources().getColor(R.color.traffic_unknown));

		// Both paints of the hidden type have alpha 0, so stretches with no level are invisible
		// but can still be touched and show the tip.
		Paint myPaintHidden = new Paint(myPaint);
		myPaintHidden.setAlpha(0);
		Paint myPaintSelectedHidden = new Paint(myPaint);
		myPaintSelectedHidden.setAlpha(0);
		FeatureTypeGraphicConf hiddenType = new FeatureTypeGraphicConf(stretchType);
		hiddenType.setStyle(myPaintHidden);
		hiddenType.setSelectedStyle(myPaintSelectedHidden);
		hiddenType.setDrawGeometrySegments(true);
		hiddenType.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		hiddenType.setTouchingTolerance(adaptedSize);
		hiddenType.setMapTipContent(tip);

		// Set fluid traffic style.
		Paint myPaintFluid = new Paint(myPaint);
		myPaintFluid.setColor(mainActivity.getResources().getColor(R.color.traffic_fluid));
		Paint myPaintSelectedFluid = new Paint(myPaintFluid);
		myPaintSelectedFluid.setAlpha(255);
		FeatureTypeGraphicConf fluidType = new FeatureTypeGraphicConf(this.fluidType);
		fluidType.setStyle(myPaintFluid);
		fluidType.setSelectedStyle(myPaintSelectedFluid);
		fluidType.setDrawGeometrySegments(true);
		fluidType.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		fluidType.setTouchingTolerance(adaptedSize);
		fluidType.setMapTipContent(tip);

		// Set heavy traffic style.
		Paint myPaintHeavy = new Paint(myPaint);
		myPaintHeavy.setColor(mainActivity.getResources().getColor(R.color.traffic_heavy));
		Paint myPaintSelectedHeavy = new Paint(myPaintHeavy);
		myPaintSelectedHeavy.setAlpha(255);
		FeatureTypeGraphicConf heavyType = new FeatureTypeGraphicConf(this.heavyType);
		heavyType.setStyle(myPaintHeavy);
		heavyType.setSelectedStyle(myPaintSelectedHeavy);
		heavyType.setDrawGeometrySegments(true);
		heavyType.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		heavyType.setTouchingTolerance(adaptedSize);
		heavyType.setMapTipContent(tip);

		// Set congested traffic style.
		Paint myPaintCongested = new Paint(myPaint);
		myPaintCongested.setColor(mainActivity.getResources().getColor(R.color.traffic_congested));
		Paint myPaintSelectedCongested = new Paint(myPaintCongested);
		myPaintSelectedCongested.setAlpha(255);
		FeatureTypeGraphicConf congestedType = new FeatureTypeGraphicConf(this.congestedType);
		congestedType.setStyle(myPaintCongested);
		congestedType.setSelectedStyle(myPaintSelectedCongested);
		congestedType.setDrawGeometrySegments(true);
		congestedType.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		congestedType.setTouchingTolerance(adaptedSize);
		congestedType.setMapTipContent(tip);

		// Set blocked traffic style.
		Paint myPaintBlocked = new Paint(myPaint);
		myPaintBlocked.setColor(mainActivity.getResources().getColor(R.color.traffic_blocked));
		Paint myPaintSelectedBlocked = new Paint(myPaintBlocked);
		myPaintSelectedBlocked.setAlpha(255);
		FeatureTypeGraphicConf blockedType = new FeatureTypeGraphicConf(this.blockedType);
		blockedType.setStyle(myPaintBlocked);
		blockedType.setSelectedStyle(myPaintSelectedBlocked);
		blockedType.setDrawGeometrySegments(true);
		blockedType.setDrawGeometryStyle(Geometry.GeometrySegmentStyle.NONE);
		blockedType.setTouchingTolerance(adaptedSize);
		blockedType.setMapTipContent(tip);

		// Add types to the facade.
		facade.addFeatureType(hiddenType);
		facade.addFeatureType(fluidType);
		facade.addFeatureType(heavyType);
		facade.addFeatureType(congestedType);
		facade.addFeatureType(blockedType);

		// Set event on show tip.
		final String eventOnBeforeShowTip = mainActivity.getString(R.string.constant_wmsclient_eventOnBeforeShowMaptip);
		// Fills the tip only for features of the "stretchs" layer, because the listener is
		// registered on the whole map and receives events for other layers too.
		ActionListener al = new ActionListener() {

			@Override
			public boolean actionPerformed(Event obj) {
				if (obj.getType().equals(eventOnBeforeShowTip) && obj.getObject() != null) {
					Feature feature = (Feature)obj.getObject();
					View tip = (View)feature.getMapTipContent();
					if (feature.getLayer().getName().equals("stretchs")) {
						showTip(mainActivity, tip, feature);
					}
				}
				return false;
			}

		};

		facade.getMap().getEvents().register(al, eventOnBeforeShowTip);

		// Register in the map the function to resize features by zoom level.
		final String eventZoomChangedOut = mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedOut);
		final String eventZoomChangedIn = mainActivity.getString(R.string.constant_wmsclient_eventZoomChangedIn);
		// Zoom in and zoom out are registered separately with the same listener, and both resize
		// the stroke widths.
		al = new ActionListener() {
			@Override
			public boolean actionPerformed(Event obj) {
				if (obj.getType().compareTo(eventZoomChangedOut) == 0 ||
						obj.getType().compareTo(eventZoomChangedIn) == 0) {

					resizeStretchLayer(mainActivity, mapFacade);
				}

				return false;
			}
		};

		facade.getMap().getEvents().register(al, eventZoomChangedOut);
		facade.getMap().getEvents().register(al, eventZoomChangedIn);

		setUpDone = true;
	}

	/**
	 * Style names shared by doLoad, renderLayer, loadAllStatic and updateFeatureVisibility.
	 */
	private String stretchType;
	private String fluidType;
	private String heavyType;
	private String congestedType;
	private String blockedType;

	@Override
	protected void removeLayers (MapViewHelper mapFacade) {
		mapFacade.getMapFacade().removeLayer(layerName);
	}

	@Override
	protected void loadAllStatic () {
		try {
			GeoJsonCollection col = new GeoJsonCollection();
			for (RemoteDataSource.StoredTimestamp sItem : entityCache.values()) {
				StretchItem item = (StretchItem) sItem;
				GeoJsonFeature feat = new GeoJsonFeature();
				feat.setGeometry(item.geometry);
				feat.setId("" + item.id);
				feat.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringSelectable), Boolean.TRUE);
				feat.setProperty(mainActivity.getString(R.string.constant_wmsclient_geoJSONStringType), stretchType);
				feat.setProperty(nameAttribute, item.name);
				col.addFeature(feat);
			}

			col.setCRS(crsName);

			final Vector vectorLayer = new Vector();
			vectorLayer.setName(layerName);
			vectorLayer.setVisibility(false, false);

			int npos = 2;
			mapFacade.getMapFacade().getMap().addLayer(vectorLayer, false);
			mapFacade.getMapFacade().getMap().changeLayerPosition(vectorLayer, npos);

			// Register the load complete event.
			final String eventDataLoaded = mainActivity.getString(R.string.constant_wmsclient_eventDataLoaded);
			ActionListener al = new ActionListener() {
				@Override
				public boolean actionPerformed(Event obj) {
					if (obj.getType().compareTo(eventDataLoaded) == 0) {
						if (obj.getObject().toString().compareTo(layerName) == 0) {
							// All features are loaded, so resize them.
							resizeStretchFeaturesWith(mainActivity, mapFacade, true);
							mapFacade.bringUserLayerToTop();
							vectorLayer.setVisibility(true);
						}
					}

					return false;
				}
			};
			// The listener is registered before addGeoJSON, the call that loads the features, and
			// it checks the layer name because the event carries it as its object.
			vectorLayer.getEvents().register(al, eventDataLoaded);

			mapFacade.getMapFacade().addGeoJSON(col.getJSONObject(), layerName, false);

			// The selection strategy is added only when the layer is attached to a map.
			if (vectorLayer.getMap() != null) {
				vectorLayer.addStrategy(new SelectExcludingFeatures(true, false, true));
				vectorLayer.setUnselectFeaturesOnMapClick(true);
			}
		} catch (Exception ex) {
			Log.e(TrafficStretchLayer.class.getName(), ex.getMessage(), ex);
			// The alert is posted to the UI thread because this method may run on another thread.
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PermissionHelper.showAlert(mainActivity, R.string.alert_dialog_title_error,
							R.string.alert_dialog_msg_error_loading);
				}
			});
		}
	}
}
