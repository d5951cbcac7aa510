package com.android.gsl_map_lib;

/**
 * Receives the events an EventsManager dispatches to the listeners registered for their type.
 */
public interface ActionListener {
	/**
	 * @param event The event triggered.
	 * @return true when the event is consumed, which stops its dispatch to the next listeners.
	 */
	public boolean actionPerformed(Event event);
}
