/*
 * addControl links a tool and its controls both ways. The tool's own flag follows only activate
 * and deactivate, while changes a control makes on its own arrive through onControlActivate and
 * onControlDeactivate, which are empty here for subclasses.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Base of the tools placed on or by the map. A tool drives its controls: activating the tool runs
 * each control (onBeforeActivate, then activate), and the controls tell the tool when they are
 * activated or deactivated.
 */
public class Tool {
	protected boolean				_active;		// If true, the tool is activated
	protected boolean				_isGraphic;		// If true, the tool shows a view on the map
	protected Map					_map;			// The map the tool is assigned to
	protected ArrayList<Control>	_controls;		// The controls run by this tool

	public Tool() {
		super();
		_active = false;
		_isGraphic = false;
		_map = null;
		_controls = new ArrayList<Control>();
	}

	public void activate() {
		_active = true;
		// Each control gets onBeforeActivate just before its own activate, one control at a time,
		// rather than all controls preparing first.
		for (int i = 0; i < _controls.size(); ++i) {
			_controls.get(i).onBeforeActivate();
			_controls.get(i).activate();
		}
	}

	/**
	 * The control also gets this tool, so that it can tell the tool of its activation changes.
	 */
	public void addControl(Control control) {
		_controls.add(control);
		control.addTool(this);
	}

	/**
	 * Only stores the map: the controls of the tool are added to the map by their owner.
	 */
	public void asignToMap(Map map) {
		_map = map;
	}

	public void deactivate() {
		_active = false;
		for (int i = 0; i < _controls.size(); ++i) {
			// Only active controls are deactivated, so an inactive control gets no second
			// deactivate call.
			if (_controls.get(i).isActivated()) {
				_controls.get(i).deactivate();
			}
		}
	}

	public void destroy() {
		// Controls are dropped from the list but are not deactivated or destroyed here.
		_controls.clear();
		_map = null;
	}

	public Control getControl(int index) {
		// An index out of range gives null rather than throwing.
		if (index >= 0 && index < _controls.size()) {
			return _controls.get(index);
		}
		return null;
	}

	public boolean isActivated() {
		return _active;
	}

	public void onControlActivate() {

	}

	public void onControlDeactivate() {

	}
}
