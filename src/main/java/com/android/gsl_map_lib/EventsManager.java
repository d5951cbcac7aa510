/*
 * Keeps two parallel lists in which the listener and the event type at the same index form one
 * registration. A listener may appear several times, for different types or the same one.
 * trigger() calls the listeners registered for the event's type in registration order and stops at
 * the first that returns true. A listener that throws is logged and counts as not consuming the
 * event. Each public method except destroy() locks on the listener list.
 */
package com.android.gsl_map_lib;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class EventsManager {
	private ArrayList<ActionListener>	_listeners;
	private ArrayList<String>			_eventTypeList;
	
	public EventsManager() {
		super();
		_listeners = new ArrayList<ActionListener>();
		_eventTypeList = new ArrayList<String>();
	}

	/**
	 * Removes every pair for the listener whatever its type, searching again after each removal
	 * because later indexes shift down by one.
	 */
	public void unregister(ActionListener listener) {
		synchronized (_listeners) {
			int index = _listeners.indexOf(listener);
			while (index >= 0) {
				_listeners.remove(index);
				_eventTypeList.remove(index);
				index = _listeners.indexOf(listener);
			}
		}
	}
	
	public void unregister(ActionListener listener, String type) {
		synchronized (_listeners) {
			int index = _listeners.indexOf(listener);
			if (index >= 0) {
				// Indexes are collected from the end so removals don't shift the remaining ones
				List<Integer> indexes = new ArrayList<Integer>();
				for (int i = _listeners.size()-1; i >= 0; --i) {
					if (_listeners.get(i).equals(listener) && _eventTypeList.get(i).equals(type)) {
						indexes.add(i);
					}
				}
				for (int idx : indexes) {
					// idx is an int here, so remove(int) deletes by position rather than by value.
					_listeners.remove(idx);
					_eventTypeList.remove(idx);
				}
				indexes.clear();
			}
		}
	}
	
	/**
	 * After this both lists are null, so register, unregister and trigger must not be called
	 * again.
	 */
	public void destroy() {
		unregisterAll();
		_listeners = null;
		_eventTypeList = null;
	}

	public void register(ActionListener listener, String eventType) {
		synchronized (_listeners) {
			_listeners.add(listener);
			_eventTypeList.add(eventType);
		}
	}
	
	/**
	 * Returns true only if some listener for the event's type returned true.
	 */
	public boolean trigger(Event event) {
		boolean result = false;
		
		synchronized (_listeners) {
			try {
				String eventTrigger = event.getType();
				
				int startSearch = 0;
				int index = _eventTypeList.indexOf(eventTrigger);
				if (index > -1 && index < _listeners.size()) {
					if (_listeners.get(index) != null) {
						try {
							result = _listeners.get(index).actionPerformed(event);
						} catch (Exception e) {
							e.printStackTrace();
							if (e.getMessage() != null) {
								Log.e("[EventsManager]", event.getType() + ": " + e.getMessage());
							} else {
								Log.e("[EventsManager]", event.getType() + ": Unspecified error.");
							}
						}
						
						// Pass the event on to further listeners of the same type until one consumes it
						if (!result && index < _listeners.size()-1) {
							startSearch = index+1;
							// subList is a view that starts at startSearch, so the index it gives
							// is relative. For types [a,b,a,a] with the listener at 0 returning
							// false, the view from 1 is [b,a,a], indexOf gives 1, and listener 2
							// is called.
							List<String> eventList = _eventTypeList.subList(startSearch, _eventTypeList.size());
							index = eventList.indexOf(eventTrigger);
							while (index > -1) {
								startSearch += index;
								
								try {
									if (startSearch < _listeners.size()) {
										if (_listeners.get(startSearch).actionPerformed(event)) {
											result = true;
											break;
										}
									}
								} catch (Exception e) {
									e.printStackTrace();
									if (e.getMessage() != null) {
										Log.e("[EventsManager]", event.getType() + ": " + e.getMessage());
									} else {
										Log.e("[EventsManager]", event.getType() + ": Unspecified error.");
									}
								}
									
								// Moves past the listener just called; in the example the next
								// view starts at 3 and finds listener 3.
								startSearch++;
								if (index > -1 && startSearch < _listeners.size()) {
									eventList = _eventTypeList.subList(startSearch, _eventTypeList.size());
									index = eventList.indexOf(eventTrigger);
								} else {
									index = -1;
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (e.getMessage() != null) {
					Log.e("[EventsManager]", e.getMessage());
				} else {
					Log.e("[EventsManager]", event.getType() + ": Unspecified error.");
				}
				// An error outside the listener calls gives false even if a listener had already
				// consumed the event.
				return false;
			}
		}
		return result;
	}
	
	public void unregisterAll() {
		synchronized (_listeners) {
			if (_listeners != null) {
				_listeners.clear();
				_eventTypeList.clear();
			}
		}
	}
}
