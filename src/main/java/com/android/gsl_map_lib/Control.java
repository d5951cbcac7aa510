/*
 * Keeps an on/off state and a list of tools, and tells each tool when the control switches on or
 * off. A toggle control stays active after activate(). A non-toggle control tells its tools it was
 * activated and then deactivates at once. A toggle control that is also an excluder first
 * deactivates the other active toggle excluders on its map. setMap reruns activate() for a control
 * built as active, and destroy() tears down the tools and events so the control can't be used
 * again.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

public class Control {
	protected boolean			_active; 			// If true, the control is activated and controlling
	protected boolean 			_isToggle;			// If true, the control could be toggle on and off
	protected boolean 			_isExcluder;		// If true, this control deactivates others
	protected Map				_map;				// The physical map
	protected EventsManager		_events;			// The event manager
	public ArrayList<Tool>		_tools;				// The tools for this control
	protected boolean			_lockDrawOnAction;
	protected boolean			_consumeEvent;


	public Control() {
		super();
		
		_active 			= false;
		_isToggle 			= false;
		_isExcluder			= false;
		_map 				= null;
		_tools 				= new ArrayList<Tool>();
		_events 			= new EventsManager();
		_lockDrawOnAction	= false;
		_consumeEvent 		= false;
	}
	
	public Control(boolean active) {
		super();
		_active 			= active;
		_isToggle 			= false;
		_isExcluder			= false;
		_map 				= null;
		_tools 				= new ArrayList<Tool>();
		_events 			= new EventsManager();
		_lockDrawOnAction 	= false; 
		_consumeEvent 		= false;
	}
	
	public Control(boolean active, boolean lockDrawOnAction) {
		super();
		_active 			= active;
		_isToggle 			= false;
		_isExcluder			= false;
		_map 				= null;
		_tools 				= new ArrayList<Tool>();
		_events 			= new EventsManager();
		_lockDrawOnAction 	= lockDrawOnAction;
		_consumeEvent 		= false;
	}
	
	/**
	 * exclude() runs before _active is set, and only toggle controls ever become active here.
	 * Tools of a non-toggle control get onControlActivate followed at once by onControlDeactivate.
	 */
	public void activate() {
		if (_isToggle) {
			exclude();
			_active = true;
		}

		for (int i = 0; i < _tools.size(); ++i) {
			_tools.get(i).onControlActivate();
		}

		// Non-toggle controls act once and switch straight off again
		if (!_isToggle) {
			this.deactivate();
		}
	}
	
	public void activateTools() {
		for (int i = 0; i < _tools.size(); ++i) {
			_tools.get(i).activate();
		}
	}
	
	public void addTool(Tool t) {
		_tools.add(t);
	}
	
	public void deactivate() {
		_active = false;
		// The null check lets deactivate run after destroy(), which sets _tools to null.
		if (_tools != null) {
			for (int i = 0; i < _tools.size(); ++i) {
				_tools.get(i).onControlDeactivate();
			}
		}
	}
	
	public void deactivateTools() {
		for (int i = 0; i < _tools.size(); ++i) {
			_tools.get(i).deactivate();
		}
	}
	
	public void destroy() {
		// Each tool is destroyed before it leaves the list. Afterwards every method that touches
		// _tools directly, other than deactivate, must not be called.
		while (_tools.size() > 0) {
			_tools.get(0).destroy();
			_tools.remove(0);
		}
		_tools = null;
		
		_map = null;
		
		if (_events != null) {
			_events.destroy();
		}
		_events = null;
	}
	
	public void exclude() {
		// The map index identifies this control so it is skipped. Only toggle excluders that are
		// currently active are switched off.
		if (_isToggle && _isExcluder && _map != null) {
			int index = _map.getControlIndex(this);
			for (int i = 0; i < _map.getNumControls(); ++i) {
				Control c = _map.getControl(i);
				if (index != i && c._isToggle && c._isExcluder
						&& c.isActivated()) {
					c.deactivate();
				}
			}
		}
	}
	
	public EventsManager getEvents() {
		return _events;
	}
	
	public boolean getLockDrawOnAction() {
		return _lockDrawOnAction;
	}
	
	public Map getMap() {
		return _map;
	}
	
	public int getNumTools() {
		return _tools.size(); 
	}
	
	public Tool getTool(int index) {
		// An index out of range gives null; with 3 tools, getTool(3) and getTool(-1) both return
		// null.
		if (index >= 0 && index < _tools.size()) {
			return _tools.get(index);
		}
		return null;
	}
	
	public boolean isActivated() {
		return _active;
	}
	
	public boolean isExcluder() {
		return _isExcluder;
	}
	
	public boolean isToggle() {
		return _isToggle;
	}
	
	public void onBeforeActivate() {
		
	}
	
	public void setConsumeEvent(boolean value) {
		_consumeEvent = value;
	}
	
	public void setLockDrawOnAction(boolean submit) {
		_lockDrawOnAction = submit;
	}
	
	public void setMap(Map map) {
		_map = map;
		// A control built with active=true runs activate() only here, once a map is set, because
		// exclusion needs the map.
		if (_active) {
			this.activate();
		}
	}
}
