/*
 * Main map screen that shows one map mode at a time and swaps the layers drawn for it. onCreate
 * loads the application-wide areas and traffic stretches, opens the database, binds the views and
 * wires the drawer's mode list to setMode, which tears down the old mode's layers before attaching
 * the new mode's. onStop and onRestart pause and resume updates for the modes that poll, and
 * onDestroy cancels RegisteredTasks, releases the current mode's layers, destroys the map and
 * clears application data. Layout code sizes a gap under the map after the first layout pass and
 * refreshes vector layers when the notification bar resizes the map.
 */
package es.valnerix.estaziona;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.layer.Vector;

import es.valnerix.estaziona.mapviewer.MapViewer;
import es.valnerix.estaziona.mapviewer.MapViewHelper.BaseLayerType;
import es.valnerix.estaziona.mapviewer.MapViewHelper.IconFactory;
import es.valnerix.estaziona.mapviewer.MapViewHelper.MapAppInterface;

import java.util.ArrayList;

public class Main extends BaseMapViewer {

	public static enum MapMode {
		AREAS, PARKING_METERS, PARKINGS, HANDICAPPED, MOTORBIKES, BIKES, BIZISTATIONS, AFFECTIONS, TRAFFIC_STATUS;
	}

	public static enum ActivityRequest {
		LOCATOR, PARKING_DETAILS;
	}

	/**
	 * Null until the first setMode call; the lifecycle switches below treat null as having no
	 * layers to release, pause or resume.
	 */
	MapMode currentMode;

	// Views
	TextView modeText;
	ImageView modeIcon;

	// Missatges de dades actualitzades
	ViewGroup notifNormalContainer, notifOutdatedContainer;
	TextView notifBarUpdatedText, notifBarOutdatedText;
	TextView timestampNormalText, timestampOutdatedText;
	View notifBar;
	/**
	 * Parsed in onCreate with Integer.valueOf, so a non-numeric config_maxRequestRetries string
	 * throws NumberFormatException during creation.
	 */
	int maxRequestRetries;

	// Slider
	SlidingDrawer slidingDrawer;
	ListView modesList;

	// Missatge de full
	ProgressDialog progressDialog;

	// Layers per mostrar el tipus mapa
	AffectionLayer affectionLayer;
	AreaStreetLayer areaLayer;
	BikeParkingLayer bikeLayer;
	HandicappedLayer handicappedLayer;
	MotorbikesLayer motorbikeLayer;
	ParkingMetersLayer parkingMeterLayer;
	ParkingLayer parkingLayer;
	BiziStationLayer biziLayer;
	TrafficCutsLayer trafficCutsLayer;
	TrafficAffectionsLayer trafficAffectionsLayer;
	TrafficStretchLayer trafficStretchLayer;

	// nomes per als botons de canvi de capa
	private int[] modeNameIds = new int[] { R.string.mode_areas,
			R.string.mode_parking_meters, R.string.mode_parkings,
			R.string.mode_handicapped, R.string.mode_motorbikes,
			R.string.mode_bikes, R.string.mode_bizi_stations,
			R.string.mode_affections, R.string.mode_traffic_status };
	/**
	 * Parallel to modeNameIds and also indexed by MapMode ordinal: ordinal 2 picks
	 * ic_legend_parking.
	 */
	private int[] modeIconIds = new int[] { R.drawable.ic_legend_areas,
			R.drawable.ic_legend_parking_meter_esro,
			R.drawable.ic_legend_parking, R.drawable.ic_legend_handicapped,
			R.drawable.ic_legend_motorbike, R.drawable.ic_legend_bike,
			R.drawable.ic_legend_bizi_station, R.drawable.ic_legend_affection,
			R.drawable.ic_traffic_status };

	// --- Control d'activity async
	private boolean destroying = false;
	private boolean stopped = false;
	/**
	 * Filled and emptied by RegisteredTask callbacks and only iterated in onDestroy to cancel
	 * whatever is still pending.
	 */
	public ArrayList<RegisteredTask> runningTasks = new ArrayList<RegisteredTask>();

	/**
	 * AsyncTask that registers itself in its owner's runningTasks while it runs, so onDestroy can
	 * cancel every pending task. It registers in onPreExecute and unregisters on completion or
	 * cancellation, all on the UI thread, so the list is only touched from that thread.
	 */
	public static abstract class RegisteredTask extends
			AsyncTask<Object, Object, Object> {

		private void unregisterTask() {
			if (owner != null) {
				owner.runningTasks.remove(this);
			}
		}

		@Override
		protected void onCancelled() {
			// Delegates so that both cancellation callbacks reach the same unregister step.
			onCancelled(null);
		}

		@Override
		protected void onCancelled(Object result) {
			unregisterTask();
		}

		/**
		 * When null the task is never added to any list, so onDestroy cannot cancel it.
		 */
		Main owner;

		public RegisteredTask(Main owner) {
			super();
			this.owner = owner;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			unregisterTask();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (owner != null) {
				owner.runningTasks.add(this);
			}

		}
	}

	/**
	 * Leaving a mode unloads, resets or hides its layers on the map before the new mode's layers
	 * are created on first use and attached. Layers are kept in fields and reused on the next
	 * visit. Areas and traffic stretches come from the Application object, not from a new
	 * instance.
	 */
	private void setMode(MapMode newMode) {
		// Reselecting the current mode is a no-op, so its layers are not unloaded and reloaded,
		// unless AREAS is still waiting for its layer.
		if (currentMode != null && currentMode.equals(newMode)
				&& !(newMode == MapMode.AREAS && areaLayer == null))
			return;

		if (currentMode != null) {
			// Hide layers of old mode
			switch (currentMode) {
			case AREAS: {
				if (areaLayer != null) {
					areaLayer.resetLoad(map);
				}
			}
				break;
			case BIKES: {
				if (bikeLayer != null) {
					bikeLayer.unloadLayer(map);
				}
			}
				break;
			case HANDICAPPED: {
				if (handicappedLayer != null) {
					handicappedLayer.unloadLayer(map);
				}
			}
				break;
			case MOTORBIKES: {
				if (motorbikeLayer != null) {
					motorbikeLayer.unloadLayer(map);
				}
			}
				break;
			case BIZISTATIONS: {
				if (biziLayer != null) {
					biziLayer.resetLoad(map);
				}
			}
				break;
			case PARKING_METERS: {
				if (parkingMeterLayer != null) {
					parkingMeterLayer.unloadLayer(map);
				}
			}
				break;
			case PARKINGS: {
				if (parkingLayer != null) {
					parkingLayer.resetLoad(map);
				}
			}
				break;
			// Because this case falls through, leaving TRAFFIC_STATUS also hides the affection
			// layer.
			case TRAFFIC_STATUS: {
				if (trafficCutsLayer != null) {
					trafficCutsLayer.hide(map);
				}
				if (trafficAffectionsLayer != null) {
					trafficAffectionsLayer.hide(map);
				}
				if (trafficStretchLayer != null) {
					trafficStretchLayer.resetLoad(map);
				}
			}
				// Traffic status also shows the affections
			case AFFECTIONS: {
				if (affectionLayer != null) {
					affectionLayer.hide(map);
				}
			}
				break;
			}
		}
		// Change state

		currentMode = newMode;
		// The label, icon and status header change before the new layers are attached, so they
		// already show the new mode even when AREAS returns early below.
		modeText.setText(modeNameIds[newMode.ordinal()]);
		modeIcon.setImageResource(modeIconIds[newMode.ordinal()]);
		updateStatusText(currentMode);

		// Now show layer of new mode etc

		switch (newMode) {
		case PARKING_METERS: {
			if (parkingMeterLayer == null)
				parkingMeterLayer = new ParkingMetersLayer();
			parkingMeterLayer.attach(this, map);
		}
			break;
		case AREAS: {
			if (areaLayer == null) {
				// Areas are loaded by the Application from onCreate. If they are not ready yet,
				// setMode returns with currentMode set to AREAS but nothing attached. The guard at
				// the top lets a later AREAS selection retry.
				areaLayer = ((Application) getApplication()).getAreas();
			}
			if (areaLayer == null) {
				return;
			}
			areaLayer.attach(this, map);
		}
			break;
		case HANDICAPPED: {
			if (handicappedLayer == null)
				handicappedLayer = new HandicappedLayer();
			handicappedLayer.attach(this, map);
		}
			break;
		case MOTORBIKES: {
			if (motorbikeLayer == null)
				motorbikeLayer = new MotorbikesLayer();
			motorbikeLayer.attach(this, map);
		}
			break;
		case BIKES: {
			if (bikeLayer == null)
				bikeLayer = new BikeParkingLayer();
			bikeLayer.attach(this, map);
		}
			break;
		case PARKINGS:
			if (parkingLayer == null) {
				parkingLayer = new ParkingLayer(this);
			}
			parkingLayer.attach(this, map);
			break;
		case BIZISTATIONS: {
			if (biziLayer == null) {
				biziLayer = new BiziStationLayer(this);
			}
			biziLayer.attach(this, map);
		}
			break;
		// Traffic stretches may also be missing from the Application, in which case only cuts,
		// traffic affections and, by fall-through, general affections are shown.
		case TRAFFIC_STATUS: {
			if (trafficStretchLayer == null) {
				trafficStretchLayer = ((Application) getApplication())
						.getTrafficStretchs();
			}
			if (trafficStretchLayer != null) {
				trafficStretchLayer.attach(this, map);
			}
			if (trafficCutsLayer == null) {
				trafficCutsLayer = new TrafficCutsLayer();
			}
			trafficCutsLayer.show(this, map);
			if (trafficAffectionsLayer == null) {
				trafficAffectionsLayer = new TrafficAffectionsLayer();
			}
			trafficAffectionsLayer.show(this, map);
		}
			// Traffic status also shows the affections
		case AFFECTIONS: {
			if (affectionLayer == null) {
				affectionLayer = new AffectionLayer();
			}
			affectionLayer.show(this, map);
		}
			break;
		}

	}

	/**
	 * Both the normal and the outdated bar headers get the same string. Only TRAFFIC_STATUS uses
	 * the status wording.
	 */
	private void updateStatusText(MapMode mode) {
		int textId;
		if (mode == MapMode.TRAFFIC_STATUS) {
			textId = R.string.notif_status_bar_updated;
		} else {
			textId = R.string.notif_bar_updated;
		}
		this.notifBarUpdatedText.setText(textId);
		this.notifBarOutdatedText.setText(textId);
	}

	/**
	 * Makes the container relayout request below run at most once per activity instance.
	 */
	boolean containerLaidOut = false;

	/**
	 * Calls the base class's onContentChanged, not Main's override, so it can be called from
	 * Main.onContentChanged without recursing. The relayout is skipped when the base class's
	 * destroyed flag is set.
	 */
	protected void adjustContentLayout() {

		super.onContentChanged();

		// Per ajustar el Layout del mapa
		if (!containerLaidOut) {
			View contentContainer = this
					.findViewById(R.id.mapviewer_container_layout);
			if (null != contentContainer) {
				containerLaidOut = true;

				// Si no estem destruint-nos...
				if (!destroyed) {
					contentContainer.requestLayout();
				}
			}

		}
	}

	public void hideNotifBar() {
		setNotifBarVisible(false);
	}

	/**
	 * While a dialog is showing, a new call with show true only replaces its message, and a null
	 * text keeps the old one. Otherwise a new indeterminate dialog is built. Once onDestroy has
	 * set destroying, the method does nothing. Because the dialog is cancelable but not cancelled
	 * by outside touches, the back key is what cancels it.
	 */
	public void showProgress(boolean show, String text) {
		try {
			if (this.destroying)
				return;
			if (show) {
				if (progressDialog != null && progressDialog.isShowing()) {
					if (text != null) {
						progressDialog.setMessage(text);
					}
				} else {
					progressDialog = new ProgressDialog(this,
							PermissionHelper.getDialogThemeResource());
					progressDialog.setTitle("");
					progressDialog.setMessage(text);
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(true);
					progressDialog.show();
					progressDialog.setCanceledOnTouchOutside(false);

					// Cancelling the progress closes the activity
					progressDialog
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							});

				}
			} else {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			// ignore exceptions
		}
	}

	public void openAbout() {
		Intent aboutIntent = new Intent();
		aboutIntent.setClass(this, About.class);
		startActivity(aboutIntent);
		return;
	}

	/**
	 * Torna a invocar per adaptar layout mapa a notif bar visible
	 */
	public void showNotifBar() {
		setNotifBarVisible(true);
	}

	// Forcem refresc de capes
	protected void refreshMapLayers() {
		// forcem que totes les capes es resetejin
		for (Layer mapLayer : getMap().getLayers()) {
			if (mapLayer instanceof Vector) {
				((Vector) mapLayer).clearFeatureBounds();
			}
		}

		getMap().updateMapExtent();
		// Redibuixem
		getMap().redraw();
	}

	/**
	 * The layout and layer work runs only when visibility actually changes. The bar starts GONE in
	 * onCreate, so the first showNotifBar counts as a change.
	 */
	public void setNotifBarVisible(boolean visible) {
		if (notifBar == null)
			return;
		boolean wasVisible = (notifBar.getVisibility() == View.VISIBLE);
		notifBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		if (visible != wasVisible) {
			this.updateMapViewLayout();

			// Size captured before the new layout pass, so the listener can tell when the map view
			// has really been resized.
			final View mainView = this.getMap().getMainView();
			final int mainHeight = this.getMap().getMainViewHeight();
			final int mainWidth = this.getMap().getMainViewWidth();

			mainView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						@SuppressWarnings("deprecation")
						public void onGlobalLayout() {
							// Quan mida del main view ha canviat
							if (mainHeight != mainView.getHeight()
									|| mainWidth != mainView.getWidth()) {
								refreshMapLayers();

								mainView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
						}
					});

		}
	}

	/**
	 * Must run after layout, because getHeight reports real sizes only once views are measured.
	 * That is why onContentChanged calls it from a global layout listener. Example: a footer 48 px
	 * high and a handle 30 px high give a gap of 48 + 15 = 63 px.
	 */
	protected void adjustBottomGap() {

		// Ajustem el gap del slide drawer al marge del Layout mostrem el mapa
		// Ho hem de fer ara que ja hem calculat les mides del footer i de la
		// del handler del slidingDrawer
		int footerHeight = findViewById(R.id.mode_layout).getHeight();
		int handlerHeight = findViewById(R.id.sliding_drawer_handle)
				.getHeight();

		int bottomHeight = footerHeight + handlerHeight / 2;

		// Per aplicar el gap
		View layer = findViewById(R.id.map_container_bottom_gap);
		ViewGroup.LayoutParams layerLayoutParams = layer.getLayoutParams();
		layerLayoutParams.height = bottomHeight;

		bottomGapSet = true;
		bottomGapPending = false;

	}

	/**
	 * Together these make onContentChanged register the layout listener at most once and later go
	 * straight to adjustContentLayout.
	 */
	boolean bottomGapSet = false;
	boolean bottomGapPending = false;

	@Override
	protected MapAppInterface createMapListener() {
		// Lets the map helper reach the activity's bitmap cache, custom map buttons, base layer
		// type and POI icon factory. The legend button added in onCreate reaches the map through
		// getAppMapButtons.
		return new MapAppInterface() {
			@Override
			public void setIconBitmap(int resId, Bitmap bitmap) {
				cacheBitmap(resId, bitmap);
			}

			@Override
			public Bitmap getIconBitmap(int resId) {
				return getBitmap(resId);
			}

			@Override
			public ArrayList<ImageView> getAppMapButtons() {
				return mapButtons;
			}

			@Override
			public ArrayList<NameValueList> getAppMapButtonsProperties() {
				return mapButtonsProperties;
			}

			@Override
			public BaseLayerType getBaseLayer() {
				return Main.this.getBaseLayer();
			}

			@Override
			public MapViewer getMapViewerReference() {
				return Main.this;
			}

			@Override
			public IconFactory getPoiIconFactory() {
				return drawableResolver;
			}
		};
	}

	@Override
	protected int getLayoutId() {
		return R.layout.main;
	}

	@Override
	protected BaseLayerType detectBaseLayer() {
		// The base layer is fixed and does not depend on device or settings.
		return BaseLayerType.IDEZAR;
	}

	/**
	 * Without location the map falls back to the AREAS mode.
	 */
	@Override
	public void onLocationDenied() {
		super.onLocationDenied();
		setMode(MapMode.AREAS);
	}

	@Override
	protected void onMapInitialized() {
		super.onMapInitialized();
		enableLocation();

	}

	@Override
	public void startLocator() {
		super.startLocator();
		setMode(MapMode.AREAS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// The location classes use their own request codes (9000, 10000), not ActivityRequest ordinals.
		if (requestCode >= ActivityRequest.values().length) return;

		// Dirigim el callback cap a on toqui
		switch (ActivityRequest.values()[requestCode]) {
		case PARKING_DETAILS: {
			if (parkingLayer != null) {
				parkingLayer
						.onActivityResult(requestCode, resultCode, data);
			}
		}
			break;
		default:
			break;
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * The first call registers a one-shot layout listener that sizes the bottom gap and then
	 * adjusts the content layout. Calls made while that listener is pending do nothing, and calls
	 * after the gap is set adjust the content layout directly.
	 */
	@Override
	public void onContentChanged() {

		// Si les mides per ajustar l'espai lliure del slideDrawer no s'han
		// calculat..
		if (!bottomGapSet) {
			if (bottomGapPending) {
				// Ja esta planificat
			} else {
				// Esperem per ajustar la resta de Layouts
				bottomGapPending = true;

				final View layout = findViewById(R.id.mode_layout);
				layout.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							@SuppressWarnings("deprecation")
							public void onGlobalLayout() {

								adjustBottomGap();

								layout.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);

								Main.this.adjustContentLayout();
							}
						});
			}
		} else {
			this.adjustContentLayout();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Start data resources

		if (((Application) this.getApplication()).getAreas() == null) {
			((Application) this.getApplication()).loadAreas();
		}
		if (((Application) this.getApplication()).getTrafficStretchs() == null) {
			((Application) this.getApplication()).loadTrafficStretchs();
		}

		// Open DB for this activity
		try {
			// A database open failure is only logged, and the activity carries on without it.
			DataFramework.getInstance().open(this, getPackageName());
		} catch (Exception e) {
			Log.e(this.getClass().getName(), e.getMessage(), e);
		}

		maxRequestRetries = Integer.valueOf(getString(R.string.config_maxRequestRetries));

		// Missatge informació actualitzada
		timestampNormalText = (TextView) findViewById(R.id.notifbar_timestamp_normal);
		timestampOutdatedText = (TextView) findViewById(R.id.notifbar_timestamp_outdated);
		notifNormalContainer = (ViewGroup) findViewById(R.id.notifbar_normal);
		notifOutdatedContainer = (ViewGroup) findViewById(R.id.notifbar_outdated);
		notifBarUpdatedText = (TextView) findViewById(R.id.notif_bar_updated_head_text);
		notifBarOutdatedText = (TextView) findViewById(R.id.notif_bar_outdated_head_text);
		notifBar = findViewById(R.id.notifbar);
		notifBar.setVisibility(View.GONE);

		slidingDrawer = (SlidingDrawer) findViewById(R.id.sliding_drawer);
		modeText = (TextView) findViewById(R.id.mode_text);
		modeIcon = (ImageView) findViewById(R.id.mode_icon);

		// Gestor de canvi de mode
		modeText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening is refused while the drawer is disabled, which happens during a mode
				// change. Closing is always allowed.
				if (slidingDrawer.isOpened()) {
					slidingDrawer.animateClose();
				} else {
					if (slidingDrawer.isEnabled()) {
						slidingDrawer.animateOpen();
					}
				}
			}

		});

		modesList = (ListView) findViewById(R.id.modes_list);
		// List positions match MapMode ordinals, so a clicked position maps straight to
		// MapMode.values()[position].
		modesList.setAdapter(new ModeListAdapter());

		modesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				slidingDrawer.animateClose();
				// Evitem que es puguin reseleccionar diferents modes fins que
				// s'hagi completat la mostra d'aquest
				slidingDrawer.setEnabled(false);
				// Canvia el mode actual i el text de la part inferior..
				setMode(MapMode.values()[position]);
				slidingDrawer.setEnabled(true);

			}
		});

		// Add our custom buttons
		ViewGroup aMapContainer = (ViewGroup) this
				.findViewById(R.id.mapviewer_container_layout);

		ImageView btnLegend = (ImageView) aMapContainer
				.findViewById(R.id.btn_legend);
		btnLegend.setClickable(true);
		btnLegend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				openAbout();

			}
		});
		// Added to mapButtons so the map listener exposes it to the map helper along with the base
		// class's buttons.
		mapButtons.add(btnLegend);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);

		// Added after inflating the XML menu and always shown in the action bar. Tapping it opens
		// the base map selector.
		MenuItem mapLayerItem = menu
				.add(R.string.alert_dialog_title_select_map);
		mapLayerItem.setIcon(R.drawable.btn_layers);
		mapLayerItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		mapLayerItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showMapSelector();
						return true;
					}
				});

		return true;
	}

	@Override
	protected void onDestroy() {
		// Indiquem que estem destruint-nos
		destroying = true;

		// Cancelling triggers onCancelled later on the UI thread, which removes the task from
		// runningTasks after this loop ends, so the list is not modified while iterating.
		for (RegisteredTask task : runningTasks) {
			task.cancel(true);
		}

		if (currentMode != null) {
			// Release layers of current mode
			switch (currentMode) {
			case AREAS: {
				if (areaLayer != null) {
					areaLayer.detach();
				}
			}
				break;
			case BIKES: {
				if (bikeLayer != null) {
					bikeLayer.detach();
				}
			}
				break;
			case HANDICAPPED: {
				if (handicappedLayer != null) {
					handicappedLayer.detach();
				}
			}
				break;
			case MOTORBIKES: {
				if (motorbikeLayer != null) {
					motorbikeLayer.detach();
				}
			}
				break;
			case PARKING_METERS: {
				if (parkingMeterLayer != null) {
					parkingMeterLayer.detach();
				}
			}
				break;
			case PARKINGS: {
				if (parkingLayer != null) {
					parkingLayer.detach();
				}
			}
				break;
			case TRAFFIC_STATUS: {
				if (trafficCutsLayer != null) {
					trafficCutsLayer.reset();
				}
				if (trafficAffectionsLayer != null) {
					trafficAffectionsLayer.reset();
				}
				if (trafficStretchLayer != null) {
					trafficStretchLayer.detach();
				}
			}
				// Traffic status also shows the affections
			case AFFECTIONS: {
				if (affectionLayer != null) {
					affectionLayer.reset();
				}
			}
				break;
			}
		}

		// The map is destroyed before the database is closed and application data is cleared,
		// after all layers have let go of it.
		if (getFacade() != null && getFacade().getMapFacade() != null) {
			// Destroy map
			getFacade().getMapFacade().destroyMap(true);
		}

		// Close DB for this activity
		DataFramework.getInstance().close();

		((Application) this.getApplication()).clearData();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		// Exit finishes this activity, which leads to onDestroy and its cleanup.
		case R.id.menu_exit: {
			this.finish();
		}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onRestart() {
		/**
		 * Reactiva proces de actualización de datos
		 */
		if (currentMode != null) {
			// Only AREAS, BIZISTATIONS and PARKINGS have updates to resume. This mirrors onStop,
			// which pauses the same three modes.
			switch (currentMode) {
			case AREAS: {
				if (areaLayer != null) {
					areaLayer.resumeUpdates();
				}
			}
				break;
			case BIZISTATIONS: {
				if (biziLayer != null) {
					biziLayer.resumeUpdates();
				}
			}
				break;
			case PARKINGS: {
				if (parkingLayer != null) {
					parkingLayer.resumeUpdates();
				}
			}
				break;
			}
		}

		super.onRestart();
	}

	@Override
	protected void onStop() {
		// Pauses the same three modes that onRestart resumes, so periodic updates do not run while
		// the activity is not visible.
		stopped = true;

		/**
		 * Pausem el proces de actualitzacions
		 */

		if (currentMode != null) {
			switch (currentMode) {
			case AREAS: {
				if (areaLayer != null) {
					areaLayer.pauseUpdates();
				}
			}
				break;
			case BIZISTATIONS: {
				if (biziLayer != null) {
					biziLayer.pauseUpdates();
				}
			}
				break;
			case PARKINGS: {
				if (parkingLayer != null) {
					parkingLayer.pauseUpdates();
				}
			}
				break;
			}
		}

		super.onStop();
	}

	/**
	 * Drives the drawer's mode list. Each row pairs modeIconIds and modeNameIds at the same
	 * position, and getItem returns the MapMode with that ordinal.
	 */
	private class ModeListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return modeNameIds.length;
		}

		@Override
		public Object getItem(int position) {
			return MapMode.values()[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated for every call, and convertView is not reused. This is cheap
			// here because the list has only nine rows.
			View view = View.inflate(Main.this, R.layout.modes_list_item, null);
			ImageView image = (ImageView) view.findViewById(R.id.mode_icon);
			image.setImageResource(modeIconIds[position]);
			TextView text = (TextView) view
					.findViewById(R.id.modes_list_item_text);
			text.setText(modeNameIds[position]);
			return view;
		}
	}
}
