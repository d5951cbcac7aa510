/*
 * activate compares the wanted view with the one showing. It returns early when they match or when
 * no Google view exists. Otherwise it switches at once or, when elements are overlaid on the map,
 * holds the change until the continue event arrives. _changePending keeps a second activate during
 * the wait from registering or announcing again.
 */
package com.android.gsl_map_lib.control;

import android.view.View;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;

/**
 * Switches the base view of the map: "GOOGLE" shows the Google view, "NORMAL" the map's own
 * panel. With elements (map tips) over the map, "delayedchangeview" goes out first and the view
 * changes when "continueviewchange" arrives. "viewchanged" follows every change.
 */
public class ViewSelector extends Control {

	protected String _view;
	protected boolean _changePending = false;

	protected ActionListener _continueListener = new ActionListener() {
		@Override
		public boolean actionPerformed(Event event) {
			if (event.getType().compareTo("continueviewchange") == 0 && _changePending) {
				_changePending = false;
				// The listener removes itself after one use, so later continue events do nothing.
				_map.getEvents().unregister(this, "continueviewchange");
				_changeView();
			}
			return false;
		}
	};

	public ViewSelector(String view) {
		super();
		_view = view;
	}

	@Override
	public void activate() {
		super.activate();
		// super.activate runs even when the view does not switch.
		if (_map == null || _map.getGoogleView() == null) return;
		// Nothing to do when the map already shows that view
		if (_map.googleMapsViewVisible() == (_view.compareTo("GOOGLE") == 0)) return;

		if (_map.getOverlayedElements() > 0) {
			if (!_changePending) {
				_changePending = true;
				_map.getEvents().register(_continueListener, "continueviewchange");
				_map.getEvents().trigger(new Event("delayedchangeview", _view));
			}
		} else {
			_changeView();
		}
	}

	public String getView() {
		return _view;
	}

	private void _changeView() {
		// Only the Google view's visibility changes; any value other than GOOGLE hides it.
		_map.getGoogleView().setVisibility(_view.compareTo("GOOGLE") == 0 ? View.VISIBLE : View.INVISIBLE);
		_map.getEvents().trigger(new Event("viewchanged", _view));
	}
}
