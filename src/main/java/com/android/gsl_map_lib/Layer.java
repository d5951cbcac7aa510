/*
 * Holds the state that the map and controls read from every layer, and the shared rules on it.
 * calculateInRange checks the map resolution against the optional bounds. hideLayer and
 * setVisibility keep hiding by scale limit apart from the user's own choice. setMap and
 * onBeforeRemove hook a listening subclass to the map's zoom and view events and then unhook it.
 * setMap must come before strategies are added or anything needs the map.
 */
package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.strategy.SelectExcludingFeatures;

import java.util.ArrayList;

/**
 * Base of the map layers (Vector, Grid and its WMS/WMSC, Image, Google). It holds the name, type,
 * projection, visibility and map of the layer, its events, its maximum extent and the resolution or
 * scale range in which it is shown. The draw methods called through super by the subclasses draw
 * nothing here; the others hand on to the simpler form.
 */
public class Layer {
	protected Map				_map;							// The map the layer is on
	protected String			_name;							// Unique name of the layer
	protected String			_type;							// "Vector", "WMS", "WMSC", "Image", "GOOGLE"
	protected String			_projection;					// null until set or taken from the map
	protected EventsManager		_events;						// The layer's event manager
	protected boolean			_visibility;					// Visibility chosen by the user
	protected boolean			inRange;						// Map resolution within the layer's range
	protected boolean			alwaysInRange;					// Shown at every resolution
	protected Double			minResolution;					// null = no lower limit
	protected Double			maxResolution;					// null = no upper limit
	protected Extent			_extent;						// Extent the layer shows now
	protected Extent			_maxExtent;						// Extent of the layer's data
	/**
	 * Base layers are drawn by BitmapPanel even when their type is Image.
	 */
	protected boolean			isBaseLayer;
	protected boolean			_visibilityScaleLimited;		// Hidden at or above _maxVisibleScale
	protected double			_maxVisibleScale;
	protected boolean			_scaleLimitHidden;				// Hidden by the scale limit
	protected boolean			_visibilityBeforeHide;			// User visibility kept while hidden by the scale limit
	protected boolean			_activeLoadingIconControl;		// LoadingMap shows its icon while this layer loads
	protected String			_transitionEffect;				// "resize": tiles keep their old image while they move
	protected boolean			_ignoreMaxExtentConstraints;
	protected boolean			_showDefaultTileOnLoadingFail;
	protected boolean			_loadAlwaysAllTiles;
	/**
	 * At most one per strategy class; see addStrategy.
	 */
	protected ArrayList<SelectExcludingFeatures> _strategies;

	public Layer() {
		super();
		_map = null;
		_name = null;
		_type = null;
		_projection = null;
		// Created here and owned by the layer; destroy shuts it down.
		_events = new EventsManager();
		_visibility = true;
		inRange = true;
		alwaysInRange = false;
		minResolution = null;
		maxResolution = null;
		isBaseLayer = false;
		_visibilityScaleLimited = false;
		_scaleLimitHidden = false;
		_activeLoadingIconControl = true;
		_transitionEffect = null;
		_ignoreMaxExtentConstraints = false;
		_showDefaultTileOnLoadingFail = true;
		_loadAlwaysAllTiles = false;
		_strategies = new ArrayList<SelectExcludingFeatures>();
	}

	public Layer(String name) {
		// Runs the default constructor first, so every field has its default before the name is
		// set.
		this();
		_name = name;
	}

	/**
	 * The strategy acts on the features of this layer; the layer must already be on a map. A
	 * strategy of the same class added before is replaced.
	 */
	public void addStrategy(SelectExcludingFeatures strategy) {
		// Walks backwards so that removing an entry does not shift the ones still to check; each
		// replaced strategy is destroyed, not just dropped.
		for (int i = _strategies.size() - 1; i >= 0; --i) {
			if (_strategies.get(i).getClass() == strategy.getClass()) {
				_strategies.remove(i).destroy();
			}
		}
		_strategies.add(strategy);
		// setLayer comes after the add, so the strategy is already in the list when it binds to
		// the layer.
		strategy.setLayer(this);
	}

	/**
	 * In range when the layer is always in range, or the map resolution lies within
	 * [minResolution, maxResolution] (a null bound does not limit).
	 */
	public boolean calculateInRange() {
		// A layer with no map counts as in range.
		if (alwaysInRange || _map == null) {
			return true;
		}
		double resolution = _map.getResolution();
		// Both bounds are inclusive. Example: bounds 0.5 and 10 with resolution 2 give true, and
		// resolution 20 gives false.
		return (minResolution == null || resolution >= minResolution)
				&& (maxResolution == null || resolution <= maxResolution);
	}

	public void changeProjection(String projection) {
		_projection = projection;
	}

	public void destroy() {
		for (int i = 0; i < _strategies.size(); ++i) {
			_strategies.get(i).destroy();
		}
		_strategies.clear();
		if (_events != null) {
			_events.destroy();
		}
		// The map reference is dropped last; the layer is not taken off the map here.
		_map = null;
	}

	/**
	 * Called by the map when the layer comes into (true) or goes out of (false) its range.
	 */
	public void display(boolean show) {

	}

	public void draw(Canvas canvas) {
		draw(canvas, 0, 0);
	}

	/**
	 * Draws nothing here. A subclass overrides this or the extent form below, and the richer
	 * overloads pass down to these.
	 */
	public void draw(Canvas canvas, int x, int y) {

	}

	public void draw(Canvas canvas, int x, int y, Matrix matrix) {
		draw(canvas, x, y);
	}

	public void draw(Canvas canvas, int x, int y, boolean simplifyGeometries, boolean reconstruct, Matrix matrix) {
		draw(canvas, x, y, matrix);
	}

	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight) {

	}

	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight, Matrix matrix) {
		draw(canvas, imageMaxExtent, canvasWidth, canvasHeight);
	}

	public void draw(Canvas canvas, Extent imageMaxExtent, int canvasWidth, int canvasHeight, boolean simplifyGeometries, boolean reconstruct, Matrix matrix) {
		draw(canvas, imageMaxExtent, canvasWidth, canvasHeight, matrix);
	}

	public boolean getActiveLoadingIconControl() {
		return _activeLoadingIconControl;
	}

	public EventsManager getEvents() {
		return _events;
	}

	public Extent getExtent() {
		return _extent;
	}

	public boolean getInRange() {
		return inRange;
	}

	public boolean getIsBaseLayer() {
		return isBaseLayer;
	}

	public boolean getLoadAlwaysAllTiles() {
		return _loadAlwaysAllTiles;
	}

	public Map getMap() {
		return _map;
	}

	public Extent getMaxExtent() {
		return _maxExtent;
	}

	public String getName() {
		return _name;
	}

	public String getProjection() {
		return _projection;
	}

	/**
	 * Meaningful only after setScaleLimit; until then it is 0.
	 */
	public double getScaleLimit() {
		return _maxVisibleScale;
	}

	public boolean getShowDefaultTileOnLoadingFail() {
		return _showDefaultTileOnLoadingFail;
	}

	public String getType() {
		return _type;
	}

	public boolean getVisibility() {
		return _visibility;
	}

	/**
	 * Hides (true) or shows again (false) the layer because of its scale limit. The visibility the
	 * layer had before hiding is given back on showing.
	 */
	public void hideLayer(boolean hide) {
		if (hide) {
			// Saved only on the first hide, so a second hide does not store the already-false
			// visibility and lose the user's choice.
			if (!_scaleLimitHidden) {
				_visibilityBeforeHide = _visibility;
			}
			_scaleLimitHidden = true;
			// Example: for a visible layer, hide(true) saves true and hides the layer, and
			// hide(false) restores true. A layer the user had hidden stays hidden after
			// hide(false).
			setVisibility(false);
		} else {
			_scaleLimitHidden = false;
			setVisibility(_visibilityBeforeHide);
		}
	}

	/**
	 * No layer of this library is ignored; a layer reports false.
	 */
	public boolean isIgnored() {
		return false;
	}

	/**
	 * Reports loaded at once; no loading state is kept here.
	 */
	public boolean isLoaded() {
		return true;
	}

	public boolean isScaleLimitHidden() {
		return _scaleLimitHidden;
	}

	/**
	 * Runs before the map removes the layer: the layer stops listening to the map.
	 */
	public void onBeforeRemove() {
		// Mirrors the registration in setMap, which only a subclass implementing ActionListener
		// receives.
		if (_map != null && _map.getEvents() != null && this instanceof ActionListener) {
			_map.getEvents().unregister((ActionListener) this);
		}
	}

	/**
	 * Empty lifecycle hooks that subclasses override.
	 */
	public void onDestroy() {

	}

	public void onPause() {

	}

	public void onRestart() {

	}

	public void onResume() {

	}

	public void onStart() {

	}

	public void onStop() {

	}

	public void refresh() {

	}

	public void setActiveLoadingIconControl(boolean active) {
		_activeLoadingIconControl = active;
	}

	/**
	 * Keeps a copy: the map updates its own extent object in place (Map.updateMapExtent), and a
	 * grid layer needs the extent its tiles were laid out for to move them by the difference.
	 */
	public void setExtent(Extent extent) {
		_extent = extent != null ? extent.clone() : null;
	}

	public void setIgnoreMaxExtentConstraints(boolean ignore) {
		_ignoreMaxExtentConstraints = ignore;
	}

	public void setInRange(boolean inRange) {
		this.inRange = inRange;
	}

	public void setIsBaseLayer(boolean isBaseLayer) {
		this.isBaseLayer = isBaseLayer;
	}

	public void setMap(Map map) {
		// Attaches the layer without refreshing it.
		setMap(map, false);
	}

	/**
	 * Attaches the layer to the map. A layer without projection takes the map's. A layer that
	 * listens to events hears the map's zoom and view changes.
	 * @param map The map.
	 * @param refresh If true, the layer refreshes at once.
	 */
	public void setMap(Map map, boolean refresh) {
		_map = map;
		// With null the old map is dropped and nothing else happens; listeners registered on the
		// old map are removed by onBeforeRemove, not here.
		if (map == null) {
			return;
		}
		// A projection set before setMap is kept.
		if (_projection == null) {
			_projection = map.getProjection();
		}
		// A subclass opts into these events just by implementing ActionListener.
		if (this instanceof ActionListener) {
			map.getEvents().register((ActionListener) this, "zoomchangedin");
			map.getEvents().register((ActionListener) this, "zoomchangedout");
			map.getEvents().register((ActionListener) this, "viewchanged");
		}
		if (refresh) {
			refresh();
		}
	}

	public void setMaxExtent(Extent maxExtent) {
		_maxExtent = maxExtent;
	}

	/**
	 * @param minResolution The finest resolution at which the layer shows; null removes the limit.
	 */
	public void setMinResolution(Double minResolution) {
		this.minResolution = minResolution;
	}

	public void setName(String name) {
		_name = name;
	}

	/**
	 * @param min The finest resolution at which the layer shows (null: no limit).
	 * @param max The coarsest resolution at which the layer shows (null: no limit).
	 */
	public void setResolutionRange(Double min, Double max) {
		minResolution = min;
		maxResolution = max;
		// A range set here ends any always-in-range setting.
		alwaysInRange = false;
	}

	/**
	 * The layer is hidden while the map scale is at or above the given scale.
	 */
	public void setScaleLimit(double scale) {
		_maxVisibleScale = scale;
		// Only records the scale; the layer is hidden when hideLayer(true) is called.
		_visibilityScaleLimited = true;
	}

	public void setType(String type) {
		_type = type;
	}

	public void setVisibility(boolean visibility) {
		// Refreshes by default.
		setVisibility(visibility, true);
	}

	/**
	 * Fires "visibilitychanged" when the value changes.
	 * @param refresh If true and the value changes, the layer and the map are refreshed.
	 */
	public void setVisibility(boolean visibility, boolean refresh) {
		// Compared before assigning, so setting the same value fires no event and causes no
		// refresh.
		boolean changed = (_visibility != visibility);
		_visibility = visibility;
		if (changed) {
			// Fired before any refresh, so listeners see the change first.
			_events.trigger(new Event("visibilitychanged", visibility));
			if (refresh && _map != null) {
				// The layer refreshes first, then the whole map.
				refresh();
				_map.refreshMap();
			}
		}
	}
}
