/*
 * Loads the parking places for one map mode, keeps them in a local table and an in-memory cache
 * keyed by row id, and draws them as a point layer with map tips. attach starts a LoadTask whose
 * background step, loadData, fetches GeoJSON, rewrites the table in one transaction and fills
 * entityCache and crsName, or falls back to the stored rows when the fetch fails with an
 * IOException. On a usable result a second task runs loadAllStatic, which turns the cache into
 * point features on a Vector layer named after the map mode. doLoad registers, once, tip and zoom
 * listeners that read the same cache.
 */
package es.valnerix.estaziona;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.layer.Vector;
import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import es.valnerix.estaziona.mapviewer.MapViewHelper;

import es.valnerix.estaziona.GeoJsonCollection;
import es.valnerix.estaziona.GeoJsonException;
import es.valnerix.estaziona.GeoJsonFeature;
import geojson.GeometryUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class AbstractParkingLayer  extends RemoteDataSource implements
		MapViewHelper.IconFactory
{
	/**
	 * Set by attach to the current load; detach and unloadLayer cancel it only while it is
	 * RUNNING.
	 */
	protected LoadTask loadTask;



	protected abstract int getAddressResId();

	/**
	 * Refreshes the icons of the layer named after the map mode, with this object as icon factory;
	 * zoom changes pass force false, the data-loaded event passes true.
	 */
	private void showInMap(Main main, MapViewHelper mapView, boolean force)
	{
		mapView.updateLayerIconsByAttribute(
				main, this.getMapMode().toString(), this, true, force
		);
	}

	/**
	 * Reads the feature's string property whose key is the text of the subclass's address
	 * resource; a GeoJsonException here aborts the whole load in loadData.
	 */
	protected String buildAddress(Context context, GeoJsonFeature feature) throws GeoJsonException
	{
		return feature.getStringProperty(context.getString(this.getAddressResId()));
	}


	protected abstract void showTip(Context context, View tip, AbstractParkingLayer.ParkingEntry entry);


	protected abstract void attachTipView(Context context, Facade mapFacade, View view, int size);

	/**
	 * Returning null skips the feature, which then gets no row and no cache entry.
	 */
	protected abstract ParkingEntry createEntryFromFeature(Context context, Entity entity,
														   GeoJsonFeature feature)
			throws GeoJsonException;

	protected abstract ParkingEntry createEntry(Entity entity);

	/**
	 * Index into StyleableIds.STYLEABLE_IDS of the integer attribute that doLoad reads as the
	 * tip's maximum size in dp; subclasses may override it.
	 */
	protected int getStyleIndex()
	{
		return 1;
	}

	protected abstract String getFeatureType(ParkingEntry parkingEntry);


	protected void unloadLayer(MapViewHelper mapView)
	{
		// Cancelling leads to handleCancel, which also clears the stored rows, CRC and CRS.
		if (this.loadTask != null && this.loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			this.loadTask.cancel(true);
		}

		mapView.getMapFacade().removeLayer(this.getMapMode().toString());
	}

	/**
	 * Cache value for one stored row: the id from the base type plus the address and coordinates
	 * copied from the row's address, lat and lon columns.
	 */
	protected class ParkingEntry extends RemoteDataSource.StoredTimestamp
	{
		double latitude;
		double longitude;
		String address;
	}

	/**
	 * Returns 0 for fresh or already loaded data, -3 when the fetch failed with an IOException but
	 * cached or stored rows are usable, -1 when no stored rows exist or they cannot be read, and
	 * -2 for any other fetch failure or failed write. Only 0 sets loaded.
	 */
	protected int loadData(Activity context,  ProgressListener listener)
	{

        GeoJsonCollection data = null;
		int status;

		if (loaded)
		{
			return 0;
		}

		try
		{
			data = RemoteDataSource.fetchByResId(
					context, this.getTableName(), this.getRequestConfigResId(), listener
			);

			status = 0;
		}
		catch (Exception e)
		{
			// An IOException is treated as offline: status 1 falls through to the stored rows,
			// while any other exception returns -2 at once.
			if (!(e instanceof IOException))
			{
				return -2;
			}
			status = 1;
        }


        if (data != null)
		{
			String address;
			double latitude, longitude;
			Entity entity;
			ParkingEntry storedEntry;

            try
            {

                // The table is emptied first so the stored rows mirror only the latest fetch, and
                // entityCache is rebuilt to match.
                DataFramework.getInstance().emptyTable(this.getTableName());
                DataFramework.getInstance().getDB().beginTransaction();
                entityCache = new HashMap<>();

                for (int i = 0, count = data.getFeatureCount(); i < count; i++)
                {
                    // parse data
					GeoJsonFeature feature = data.getFeature(i);
                    // Address and coordinates are read before the subclass decides whether to keep
                    // the feature, so a bad address or geometry fails the load even for a feature
                    // that would be skipped.
                    address = this.buildAddress(context, feature);
                    latitude = GeometryUtils.getLatitude(feature.getGeometry());
                    longitude = GeometryUtils.getLongitude(feature.getGeometry());

                    // store data
                    entity = new Entity(this.getTableName());
                    storedEntry = this.createEntryFromFeature(context, entity, feature);
                    if (storedEntry != null)
                    {
                        entity.setValue("address", address);
                        entity.setValue("lat", latitude);
                        entity.setValue("lon", longitude);
                        if (entity.save())
                        {
							// The new row id is the cache key, and loadAllStatic later uses it as
							// the feature id so the tip listener can find the entry again.
							storedEntry.id = entity.getId();
                            storedEntry.address = address;
                            storedEntry.latitude = latitude;
                            storedEntry.longitude = longitude;
							entityCache.put(storedEntry.id, storedEntry);
                        }
                        else
                        {
                            // A failed save sends the whole batch to the catch below.
                            throw new Exception();
                        }
                    }
				}
				// The CRS is stored with the rows so a later offline load can restore it into
				// crsName.
				crsName = this.saveResponse(data.getCRS(), this.getTableName());
                DataFramework.getInstance().getDB().setTransactionSuccessful();
                DataFramework.getInstance().getDB().endTransaction();
            }
            catch (Exception e)
            {
                // Ends without setTransactionSuccessful, so the inserts roll back; onLoadAborted also
                // clears the table and its saved CRC and CRS.
                DataFramework.getInstance().getDB().endTransaction();
                entityCache = null;
                this.onLoadAborted();
                return -2;
            }

			listener.onProgress(R.string.dialog_msg_loading);
		}
		else
		{
			listener.onProgress(R.string.dialog_msg_loading);

			// A cache from an earlier run is kept as is; only without one are the stored rows and
			// their CRS read back.
			if (entityCache == null)
			{
				try
				{
					crsName = this.getCrsValue(this.getTableName());

					List<Entity> storedPlaces = DataFramework.getInstance().getEntityList(
							this.getTableName(), null, null
					);

					// With no stored rows there is nothing to show, so this is reported as a
					// loading error.
					if (storedPlaces.size() == 0)
					{
						return -1;
					}

					entityCache = new HashMap<>();

					for (Entity aStoredPlace : storedPlaces)
					{
						ParkingEntry storedEntry = this.createEntry(aStoredPlace);
						storedEntry.id = aStoredPlace.getId();
						storedEntry.address = aStoredPlace.getString("address");
						storedEntry.latitude = aStoredPlace.getDouble("lat");
						storedEntry.longitude = aStoredPlace.getDouble("lon");

						entityCache.put(storedEntry.id, storedEntry);
					}
				}
				catch (Exception e)
				{
					entityCache = null;
					this.onLoadAborted();

					Log.e(this.getClass().getName(), e.getMessage(), e);
					return -1;
				}
			}
		}

		// A failed fetch with usable data returns -3 without setting loaded, so LoadTask still
		// draws the data and the next load tries the network again.
		if (status != 0)
		{
			return -3;
		}

		loaded = true;
		return 0;
	}


	@Override
	protected void onLoadAborted()
	{
		// Runs on failed and cancelled loads; afterwards the offline path in loadData finds no
		// rows and returns -1.
		DataFramework.getInstance().emptyTable(this.getTableName());
		this.clearCrc(this.getTableName());
		this.clearCrs(this.getTableName());
	}


	@Override
	protected void doLoad()
	{
		Facade facade = mapFacade.getMapFacade();

		// setUpDone keeps the tip view and listeners from being attached twice when doLoad runs
		// again.
		if (this.setUpDone)
		{
			return;
		}

		View tipView =  View.inflate(mainActivity, this.getLayoutResId(), null);
		TypedArray tipStyles = mainActivity.obtainStyledAttributes(StyleableIds.STYLEABLE_IDS);
		DisplayMetrics metrics = mainActivity.getResources().getDisplayMetrics();
		// The style value is in dp and becomes pixels: 150 dp at density 2.0 gives 300 px, and a
		// missing attribute gives 0.
		int maxSize = tipStyles.getInteger(this.getStyleIndex(), 0);
		maxSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, maxSize, metrics
		);

		tipStyles.recycle();

		this.attachTipView(mainActivity, facade, tipView, maxSize);

		final String eventOnBeforeShowMaptip = mainActivity.getString(
				R.string.constant_wmsclient_eventOnBeforeShowMaptip
		);

		ActionListener blockListener = new ActionListener()
		{
			@Override
			public boolean actionPerformed(Event event)
			{
				if (event.getType().equals(eventOnBeforeShowMaptip))
				{
					if (event.getObject() != null)
					{
						Feature feature = (Feature) event.getObject();
						// The event can carry a feature from another layer, so only features of
						// the layer named after this map mode are handled.
						if (feature.getLayer().getName().equals(
								AbstractParkingLayer.this.getMapMode().toString()
						))
						{
							// The feature id is the row id as text, set in loadAllStatic, so
							// Long.valueOf turns it back into the cache key.
							ParkingEntry stored = (ParkingEntry) entityCache.get(Long.valueOf(feature.getId()));
							showTip(mainActivity, feature.getMapTipContent(), stored);
						}
					}
				}

				return false;
			}
		};

		facade.getMap().getEvents().register(blockListener, eventOnBeforeShowMaptip);

		final String eventZoomChangedOut = mainActivity.getString(
				R.string.constant_wmsclient_eventZoomChangedOut
		);
		final String eventZoomChangedIn = mainActivity.getString(
				R.string.constant_wmsclient_eventZoomChangedIn
		);

		ActionListener zoomListener = new ActionListener()
		{
			@Override
			public boolean actionPerformed(Event event)
			{

				// Any zoom change refreshes the icons without forcing, unlike the first draw after
				// the data loads.
				if (event.getType().compareTo(eventZoomChangedOut) == 0 ||
						event.getType().compareTo(eventZoomChangedIn) == 0
				)
				{
					showInMap(mainActivity, mapFacade, false);
				}

				return false;
			}
		};

		facade.getMap().getEvents().register(zoomListener, eventZoomChangedOut);
		facade.getMap().getEvents().register(zoomListener, eventZoomChangedIn);

		this.setUpDone = true;
	}

	@Override
	protected void detach()
	{
		if (this.loadTask != null && this.loadTask.getStatus().equals(AsyncTask.Status.RUNNING))
		{
			this.loadTask.cancel(true);
		}
		super.detach();
	}

	@Override
	protected void attach(Main main, MapViewHelper mapView)
	{
		super.attach(main, mapView);
		// Each attach starts a new LoadTask; loadData returns 0 at once if the data is already
		// loaded.
		this.loadTask = new LoadTask(main, mapView);
		this.loadTask.execute(new Void[0]);
	}

	@Override
	protected void loadAllStatic()
	{
		try
		{
			GeoJsonCollection geoJson = new GeoJsonCollection();

			for (StoredTimestamp unCastedEntry : (Collection<StoredTimestamp>) entityCache.values())
			{
				ParkingEntry  info = (ParkingEntry)unCastedEntry;
				final String ICON_ID = this.getFeatureType(info);
				// Entries without a feature type get no map feature.
				if (ICON_ID == null)
				{
					continue;
				}

				GeoJsonFeature feature = new GeoJsonFeature();

				JSONArray position = new JSONArray();
				// GeoJSON orders coordinates longitude first, then latitude.
				position.put(info.longitude);
				position.put(info.latitude);

				JSONObject geometry = new JSONObject();
				geometry.put("type", "Point");
				geometry.put("coordinates", position);

				feature.setGeometry(geometry);
				feature.setId(
						info.id + ""
				);

				feature.setProperty(
						mainActivity.getString(
								R.string.constant_wmsclient_geoJSONStringSelectable
						), Boolean.TRUE
				);

				feature.setProperty(
						mainActivity.getString(
								R.string.constant_wmsclient_geoJSONStringType
						), ICON_ID
				);

				geoJson.addFeature(feature);
			}

			// crsName was set by loadData, either from the response or from the stored value.
			geoJson.setCrs(crsName);

			Vector vector = new Vector();
			vector.setName(this.getMapMode().toString());
			vector.setVisibility(false, false);


			mapFacade.getMapFacade().getMap().addLayer(vector, false);

			final String eventDataLoaded = mainActivity.getString(
					R.string.constant_wmsclient_eventDataLoaded
			);
			ActionListener listener = new ActionListener()
			{
				@Override
				public boolean actionPerformed(Event event)
				{

					if (event.getType().compareTo(eventDataLoaded) == 0 && event.getObject()
							.toString()
							.compareTo(AbstractParkingLayer.this.getMapMode().toString()) == 0)
					{
						AbstractParkingLayer.this.showInMap(mainActivity, mapFacade, true);
						mapFacade.bringUserLayerToTop();
					}

					return false;
				}
			};

			// The listener is registered on the vector before addGeoJSON is called for the same
			// layer name.
			vector.getEvents().register(listener, eventDataLoaded);

			mapFacade.getMapFacade().addGeoJSON(
					geoJson.getJSONObject(), this.getMapMode().toString(), false
			);

			vector.addStrategy(new SelectExcludingFeatures(true, false, true));
			vector.setUnselectFeaturesOnMapClick(true);
		}
		catch (Exception e)
		{
			Log.e(this.getClass().getName(), e.getMessage(), e);
			// loadAllStatic runs in a background task, so the alert is posted to the UI thread.
			mainActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					PermissionHelper.showAlert(
							mainActivity, R.string.alert_dialog_title_error,
							R.string.alert_dialog_msg_error_loading
					);
				}
			});
		}
	}


	protected abstract int getLayoutResId();

	protected abstract int getRequestConfigResId();


	protected abstract String getTableName();



	/**
	 * Bridges the raw AsyncTask callbacks to typed methods: the background step runs loadData,
	 * progress resource ids become progress messages, and the result chooses between an alert and
	 * the drawing task.
	 */
	protected class LoadTask extends  Main.RegisteredTask implements
			ProgressListener
	{
		Main main;
		MapViewHelper mapView;



		public LoadTask(Main mainActivity, MapViewHelper mapView)
		{
			super(mainActivity);
			this.main = mainActivity;
			this.mapView = mapView;
		}

		protected Integer loadInBackground(Void... values)
		{
			return AbstractParkingLayer.this.loadData(main, this);
		}

		/**
		 * A cancelled load discards the stored rows, CRC and CRS, so the next load cannot fall
		 * back to them.
		 */
		protected void handleCancel(Integer result)
		{
			super.onCancelled(result);
			AbstractParkingLayer.this.onLoadAborted();
			AbstractParkingLayer.this.showProgress(false, null);

		}

		protected void handleResult(Integer result)
		{
			super.onPostExecute(result);
			if (!this.isCancelled())
			{
				// Only -1 and -2 are errors; 0 and -3 both go on to draw the cache. For example -2
				// shows the request error and -1 the loading error.
				if (result < 0 && result > -3)
				{
					AbstractParkingLayer.this.showProgress(false, null);

					int message;

					if (result == -2)
					{
						message = R.string.alert_dialog_msg_error_request;
					}
					else
					{
						message = R.string.alert_dialog_msg_error_loading;
					}

					PermissionHelper.showAlert(this.main, R.string.alert_dialog_title_error, message);
				}
				else
				{
					// Drawing runs in a second background task, and the progress indicator is
					// hidden only when it ends.
					new Main.RegisteredTask(this.main)
					{
						protected Void loadInBackground(Void... params)
						{
							AbstractParkingLayer.this.loadAllStatic();
							return null;
						}

						protected void handleResult(Void result)
						{
							super.onPostExecute(result);
							AbstractParkingLayer.this.showProgress(false, null);
						}

						@Override
						protected Object doInBackground(Object[] params)
						{
							return loadInBackground((Void[]) params);
						}

						@Override
						protected void onPostExecute(Object result)
						{
							handleResult((Void) result);
						}
					}.execute(new Void[0]);
				}
			}
			else
			{
				AbstractParkingLayer.this.showProgress(false, null);
			}
		}

		protected void showProgressMessage(Integer... values)
		{
			AbstractParkingLayer.this.showProgress(
					true, this.main.getString(values[0])
			);
		}

		@Override
		public void onProgress(int resId)
		{
			// publishProgress hands the id to onProgressUpdate on the UI thread, where
			// showProgressMessage looks up its text.
			this.publishProgress(new Integer[]{resId});
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			return loadInBackground((Void[]) params);
		}

		@Override
		protected void onCancelled(Object result)
		{
			handleCancel((Integer) result);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleResult((Integer) result);
		}

		@Override
		protected void onProgressUpdate(Object[] values)
		{
			showProgressMessage((Integer[]) values);
		}
	}
}
