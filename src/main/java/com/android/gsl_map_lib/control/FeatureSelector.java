package com.android.gsl_map_lib.control;

import android.view.MotionEvent;
import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

/**
 * Toggle control that keeps one selected feature, addressed as a layer index plus a feature index
 * inside that Vector layer; both are -1 when nothing is selected.
 */
public class FeatureSelector extends Control implements ActionListener {
	public FeatureSelector() {
		super();
		_isToggle = true;
	}

	public FeatureSelector(boolean activate) {
		super(activate);
		_isToggle = true;
	}

	/**
	 * We need centering when we select a feature?
	 * 
	 * {@link FeatureSelector#_centerInFeaturesOutOfExtentWhenSelected}
	 */
	protected boolean _centerInFeaturesOutOfExtentWhenSelected = true;
	/**
	 * The id of the {@link Vector} Layer where the selected {@link Feature} is belong.
	 * {@link FeatureSelector#_selectedFeatureIndex}
	 */
	protected int _selectedLayerIndex = -1;
	/**
	 * The index of the selected {@link Feature} in the {@link Feature} {@link Vector} where this {@link Feature} is belong.
	 * {@link FeatureSelector#_selectedLayerIndex}
	 */
	protected int _selectedFeatureIndex = -1;
	/**
	 * Are the {@link Feature} out of the extent in the selectables?
	 */
	protected boolean _areFeaturesOutOfExtentSelectables = true;
	/**
	 * Click tolerance in pixels
	 */
	protected int _clickTolerance = 5;

	/**
	 * Only ACTION_UP is handled, so a drag or a down event never triggers a click; returning false
	 * leaves the touch to other listeners on the panel.
	 */
	private View.OnTouchListener _handler = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				_doClick(_map.getCoordFromPixel(new Pixel((int) event.getX(), (int) event.getY()), false));
			}
			return false;
		}
	};

	/**
	 * Set whether the map is centered on a selected feature that is out of the extent.
	 * 
	 * @param center {@code true} to center, {@code false} otherwise
	 */
	public void centerInFeaturesOutOfExtentWhenSelected(boolean center) {
		this._centerInFeaturesOutOfExtentWhenSelected = center;
	}

	/**
	 * Do/perfom the click
	 * 
	 * @param clickedCoords The coordinates where is the click
	 */
	private void _doClick(Coordinates clickedCoords) {
		// get selected feature
		Feature feature = this.getSelectedFeature();
		// get the click tolerance in coordinates
		Coordinates coord00 = this._map.getCoordFromPixel(new Pixel(0, 0), false);
		// The tolerance in map units is the diagonal between pixel (0,0) and pixel (tol,tol); with
		// the default 5 pixels and 2 map units per pixel this gives sqrt(10^2 + 10^2), about 14.1
		// units.
		Coordinates coord11 = this._map.getCoordFromPixel(new Pixel(this._clickTolerance, this._clickTolerance), false);
		// distance between the two coordinates
		double distance = Math.sqrt(Math.pow(coord11.getX() - coord00.getX(), 2) + Math.pow(coord11.getY() - coord00.getY(), 2));

		// Check in the last selected feature
		if (feature != null
		        && feature.getGeometry().intersects(new Point(clickedCoords.getX(), clickedCoords.getY(), this._map.getProjection()), distance)) {
			// Nothing to do
		}
	}

	/**
	 * Select the selected {@link Feature}. Do selection + focus.
	 */
	protected void _selectFeature(Feature feature) {
		// Do the selection
		feature.select();

		// Center
		Extent extent = feature.getGeometry().getBounds();
		// The bounds are read before this null check, so a feature without geometry still fails on
		// the line above; the map is moved only when the feature lies fully outside the current
		// extent.
		if (this._centerInFeaturesOutOfExtentWhenSelected && feature.getGeometry() != null && !feature.getGeometry().intersects(this._map.getExtent()) && !this._map.getExtent().contains(extent)) {
			// One zoom level below the fitting zoom, so the feature is shown with a margin around
			// it.
			this._map.moveTo(extent.getCenter(), this._map.getZoomForExtent(extent) - 1);
		}
	}

	/**
	 * Action listener method to register layers, and control the number of selectables features
	 * 
	 * @see com.android.gsl_map_lib.ActionListener#actionPerformed(com.android.gsl_map_lib.Event)
	 */
	@Override
	public boolean actionPerformed(Event event) {
		// Add layer
		if (event.getType().compareTo("addlayer") == 0) {
			Object eventObject = event.getObject();
			Layer l = null;
			if (eventObject != null) {
				l = ((Layer) eventObject);
				// Only Vector layers hold features, so only they are listened to and counted.
				if (l != null && l instanceof Vector) {
					// When add feature to layer and remove feature to layer controller actualize the feature number of
					// the map
					l.getEvents().register(this, "addfeature");
					l.getEvents().register(this, "removefeature");
					getEvents().trigger(new Event("changenumfeatures", this.getNumFeaturesInMap()));
				}
			}
		}
		// Remove layer
		if (event.getType().compareTo("removelayer") == 0) {
			Object eventObject = event.getObject();
			Layer l = null;
			if (eventObject != null) {
				l = ((Layer) eventObject);
				// A new selection is tried only when the stored indices no longer resolve to a
				// feature, for example after the selected layer was removed.
				if (l != null && l instanceof Vector && this.getSelectedFeature() == null) {
					this.selectNextFeature();
					getEvents().trigger(new Event("changenumfeatures", this.getNumFeaturesInMap()));
				}
			}
		}
		// Add number of feature
		if (event.getType().compareTo("addfeature") == 0) {
			getEvents().trigger(new Event("changenumfeatures", this.getNumFeaturesInMap()));
		}
		// Remove number of feature
		if (event.getType().compareTo("removefeature") == 0) {
			// select other feature if dont have the selection
			if (this.getSelectedFeature() == null) {
				this.selectNextFeature();
			}
			getEvents().trigger(new Event("changenumfeatures", this.getNumFeaturesInMap()));
		}
		// Returning false lets other listeners still receive the event.
		return false;
	}

	/**
	 * Switch on/activate the control
	 */
	public void activate() {
		// The superclass is activated first so the control is active before the selection and
		// touch listeners are restored.
		super.activate();

		// action to try select
		this.selectCurrentFeature();

		// register click
		if (this._map != null && this._map.getPanel() != null) {
			// The same handler is added to the overlay panel too, so clicks on either surface
			// reach it; deactivate removes it from both.
			this._map.getPanel().addTouchListener(this._handler);
			if (this._map.getGoogleView() != null && this._map.getGoogleView().getOverlayPanel() != null) {
				this._map.getGoogleView().getOverlayPanel().addTouchListener(this._handler);
			}
		}
	}

	public boolean areFeaturesOutOfExtentSelectables() {
		return this._areFeaturesOutOfExtentSelectables;
	}

	/**
	 * Switch off/stop the control
	 */
	public void deactivate() {
		// action to try unselect
		this.unselectCurrentFeature();

		// unregister the click on
		if (this._map != null && this._map.getPanel() != null) {
			this._map.getPanel().removeTouchListener(this._handler);
			if (this._map.getGoogleView() != null && this._map.getGoogleView().getOverlayPanel() != null) {
				this._map.getGoogleView().getOverlayPanel().removeTouchListener(this._handler);
			}
		}

		// The superclass is deactivated last, after unselecting and removing the listeners.
		super.deactivate();
	}

	public int getClickTolerance() {
		return this._clickTolerance;
	}

	/**
	 * Get the centerInFeaturesOutOfExtentWhenSelected
	 * 
	 * @return {@code true} if the map is centered on selected features out of the extent
	 */
	public boolean centerInFeaturesOutOfExtentWhenSelected() {
		return this._centerInFeaturesOutOfExtentWhenSelected;
	}

	/**
	 * Get the number of all the features in all the {@link Vector} {@link Layer}'s in the {@link Map}.
	 * 
	 * @return The number of features.
	 */
	public int getNumFeaturesInMap() {
		int numFeatures = 0;
		int numLayers = this._map.getNumLayers();
		for (int i = 0; i < numLayers; i++) {
			Layer l = this._map.getLayer(i);
			if (l instanceof Vector) {
				numFeatures += ((Vector) l).getNumFeatures();
			}
		}
		return numFeatures;
	}

	public Feature getSelectedFeature() {
		Feature result = null;

		// With an index of -1 the result depends on how getLayer handles an out-of-range index; a
		// non-Vector or null layer gives null.
		Layer selectedLayer = this._map.getLayer(this._selectedLayerIndex);
		if (selectedLayer != null && selectedLayer instanceof Vector) {
			result = ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex);
		}

		return result;
	}

	/**
	 * Select the current selected {@link Feature}.
	 * 
	 * @return {@code true} succes selected, {@code false} failure selected.
	 */
	public boolean selectCurrentFeature() {
		Feature f = this.getSelectedFeature();
		if (f != null) {
			f.select();
			return true;
		}
		return false;
	}

	/**
	 * Select the next selectable and navigable {@link Feature} whose id matches the given one.
	 * 
	 * @param id The id of the {@link Feature}.
	 * @return {@code true} succes selected, {@code false} failure selected.
	 * 
	 */
	public boolean selectFeatureById(String id) {
		int accVectorEmptyLayers = 0;
		boolean next = false;
		int numLayers = this._map.getNumLayers();

		// Check the first search, to examine very start of Layer's list
		if (this._selectedLayerIndex >= 0 && this._selectedLayerIndex < numLayers) {
			Feature f = this.getSelectedFeature();
			if (f != null) {
				f.unselect();
			}
		} else {
			this._selectedLayerIndex = 0;
		}
		Layer layer = null;
		// Find the next layer that has features to select one in them.
		while (numLayers > 0 && accVectorEmptyLayers < numLayers + 1 && !next) {
			layer = this._map.getLayer(this._selectedLayerIndex);
			// If actual layer is a vector we need to foreach the features to try find a good feature
			if (layer != null && layer instanceof Vector) {
				while (this._selectedFeatureIndex + 1 < ((Vector) layer).getNumFeatures() && next == false) {
					// Increase the feature index
					this._selectedFeatureIndex++;
					// Check if is inseide the extent, if the selectable out of the extent is enabled then return
					// true
					boolean isFeatureInsideOfExtent = this._areFeaturesOutOfExtentSelectables || ((Vector) layer).getFeature(this._selectedFeatureIndex).getGeometry().intersects(this._map.getExtent()) || this._map.getExtent().contains(((Vector) layer).getFeature(this._selectedFeatureIndex).getGeometry());
					Feature f = ((Vector) layer).getFeature(this._selectedFeatureIndex);
					// Verify selection status and navigation status
					next = isFeatureInsideOfExtent && f.getSelectable() && f.getNavigable() && (f.getId().compareTo(id) == 0);
				}
			}
			if (!next) {
				// The modulo wraps to layer 0.
				this._selectedLayerIndex = ((this._selectedLayerIndex + 1) % numLayers);
				accVectorEmptyLayers++;
				this._selectedFeatureIndex = -1;
			}
		}
		// On failure both indices are reset to -1, so the previous selection stays unselected.
		if (!next) {
			this._selectedFeatureIndex = -1;
			this._selectedLayerIndex = -1;
		} else {
			this._selectFeature(((Vector) layer).getFeature(this._selectedFeatureIndex));
		}
		return next;
	}

	/**
	 * Do Next the {@link Feature} selection.
	 * 
	 * @return {@code true} next selected, {@code false} next not selected.
	 */
	public boolean selectNextFeature() {
		Feature feature = null;
		boolean next = false;
		int numLayers = this._map.getNumLayers();
		int accVectorEmptyLayers = 0;
		// Same start rule as selectFeatureById: continue after the current feature, or begin at
		// layer 0.
		if (this._selectedLayerIndex >= 0 && this._selectedLayerIndex < numLayers) {
			Feature f = this.getSelectedFeature();
			if (f != null) {
				f.unselect();
			}
		} else {
			this._selectedLayerIndex = 0;
		}
		Layer selectedLayer = null;
		// Find next layer that has features
		while (numLayers > 0 && accVectorEmptyLayers < numLayers + 1 && !next) {
			// Get current layer
			selectedLayer = this._map.getLayer(this._selectedLayerIndex);
			if (selectedLayer != null && selectedLayer instanceof Vector) {
				while (this._selectedFeatureIndex + 1 < ((Vector) selectedLayer).getNumFeatures() && next == false) {
					// Check if next feature is inside of the current extent
					this._selectedFeatureIndex++;
					feature = ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex);
					// Verify selection status and navigation status
					next = (this._areFeaturesOutOfExtentSelectables || ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getGeometry().intersects(this._map.getExtent()) || this._map.getExtent().contains(((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getGeometry())) && ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getSelectable() && ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getNavigable();
				}
			}

			if (!next) {
				// Apply modulo to recicle the layers
				this._selectedLayerIndex = ((this._selectedLayerIndex + 1) % numLayers);
				// Increse number of empty layers
				accVectorEmptyLayers++;
				// Get feature inex ready a next layer
				this._selectedFeatureIndex = -1;
			}
		}

		if (!next) {
			this._selectedFeatureIndex = -1;
			this._selectedLayerIndex = -1;
		} else {
			this._selectFeature(feature);
		}
		return next;
	}

	/**
	 * Select Previous Feature
	 * 
	 * @return True if the feature is selected
	 */
	public boolean selectPreviousFeature() {
		boolean next = false;
		int accVectorEmptyLayers = 0;
		int numLayers = this._map.getNumLayers();
		if (this._selectedLayerIndex >= 0 && this._selectedLayerIndex < numLayers) {
			Feature f = this.getSelectedFeature();
			if (f != null) {
				f.unselect();
			}
		} else {
			// With no valid selection the backward search starts at the last layer; the stored
			// feature index is kept, so a -1 checks nothing in that first layer.
			this._selectedLayerIndex = numLayers - 1;
		}
		Layer selectedLayer = this._map.getLayer(this._selectedLayerIndex);
		// Find previous layer that has features
		while (numLayers > 0 && accVectorEmptyLayers < numLayers + 1 && next == false) {
			if (selectedLayer != null && selectedLayer instanceof Vector) {
				// Indices are moved down before they are checked, so the feature at the starting
				// index is skipped.
				while (this._selectedFeatureIndex - 1 >= 0 && next == false) {
					this._selectedFeatureIndex--;

					next = (this._areFeaturesOutOfExtentSelectables || ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getGeometry().intersects(this._map.getExtent()) || this._map.getExtent().contains(((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getGeometry())) && ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getSelectable() && ((Vector) selectedLayer).getFeature(this._selectedFeatureIndex).getNavigable();
				}
			}

			if (!next) {
				// Apply modulo to recicle the layers
				this._selectedLayerIndex = ((this._selectedLayerIndex + numLayers - 1) % numLayers);
				// Increse number of empty layers
				accVectorEmptyLayers++;
				// Get layer inex ready a previous layer
				selectedLayer = this._map.getLayer(this._selectedLayerIndex);
				// Only layer vectors
				if (selectedLayer instanceof Vector) {
					// The index starts one past the last feature, so the decrement above checks
					// the last feature first; for a non-Vector layer the old index is kept.
					this._selectedFeatureIndex = ((Vector) selectedLayer).getNumFeatures();
				}
			}
		}

		if (!next) {
			this._selectedFeatureIndex = -1;
			this._selectedLayerIndex = -1;
		} else {
			this._selectFeature(((Vector) selectedLayer).getFeature(this._selectedFeatureIndex));
		}
		return next;
	}

	/**
	 * Set Click Tolerance
	 * 
	 * <p>
	 * The distance in pixeles where a feature from is clicked and is defined inside the clickTolerance value in pixels.
	 * </p>
	 * 
	 * @param clickTolerance The distance in pixels. Default value is 5 pixels
	 */
	public void setClickTolerance(int clickTolerance) {
		this._clickTolerance = clickTolerance;
	}

	/**
	 * Set Selection for features out of view. True means allow selection for features out of view. False: denies
	 * selection for features out of view.
	 * 
	 * @param selectable Are features out of view selectable?
	 */
	public void setFeaturesOutOfExtentSelectables(boolean selectable) {
		this._areFeaturesOutOfExtentSelectables = selectable;
	}

	/**
	 * Set map
	 * 
	 * @see com.android.gsl_map_lib.Control#setMap(com.android.gsl_map_lib.Map)
	 */
	public void setMap(Map map) {
		super.setMap(map);

		// When add layers
		this._map.getEvents().register(this, "addlayer");
		// When remove layers
		this._map.getEvents().register(this, "removelayer");

		boolean existFeature = false;

		int numLayers = this._map.getNumLayers();
		// Foreach the layers
		for (int i = 0; i < numLayers; i++) {
			Layer l = this._map.getLayer(i);
			// If is a vector layer
			if (l instanceof Vector) {
				// When add feature to layer
				l.getEvents().register(this, "addfeature");
				// When remove feature to layer
				l.getEvents().register(this, "removefeature");
				// The count event is sent only when some Vector layer already holds features.
				existFeature = existFeature || ((Vector) l).getNumFeatures() > 0;
			}
		}

		// Feature selection number change only if some vector change...
		if (existFeature) {
			this.getEvents().trigger(new Event("changenumfeatures", this.getNumFeaturesInMap()));
		}
	}

	/**
	 * Unselect current selected feature.
	 * 
	 * @return {@code true} succes unselect, {@code false} no feature was selected.
	 */
	public boolean unselectCurrentFeature() {
		Feature f = this.getSelectedFeature();
		if (f != null) {
			f.unselect();
			return true;
		}
		return false;
	}
}
