package com.android.gsl_map_lib.tool;

import android.view.KeyEvent;

/**
 * Receives the key events of the map panel (OverlayPanel.addKeyListener).
 */
public interface KeyListener {
	public boolean onKey(int keyCode, KeyEvent event);
}
