/*
 * activateTileListener and deactivateTileListener register and unregister one "tileloaded"
 * listener on the map's events, with a flag so it is registered at most once. destroy unregisters
 * it before the parent cleans up. Each event builds a fresh bitmap of the full map size through
 * drawRasterLayers, and this step is skipped while the Google view is shown.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

/**
 * Off-screen view of the raster layers. While its tile listener is active, every tile loaded on the
 * map redraws the raster layers (base image layers included) into a bitmap, which goes out with the
 * map event "updatescreenshotview" (the screen capture view shows it during gestures).
 */
public class BitmapPanel extends ImageViewPanel {

	protected boolean _tileListenerActive = false;

	protected ActionListener _tileListener = new ActionListener() {
		@Override
		public boolean actionPerformed(Event event) {
			if (event.getType().compareTo("tileloaded") == 0 && _map != null && !_map.googleMapsViewVisible()) {
				Bitmap screen = drawRasterLayers();
				if (screen != null) {
					_map.getEvents().trigger(new Event("updatescreenshotview", screen));
				}
			}
			// Returns false, so the tile event still reaches the listeners registered after this
			// one.
			return false;
		}
	};

	public BitmapPanel(Context context) {
		super(context);
	}

	public BitmapPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void activateTileListener() {
		// Needs the map: called before the map is set, it registers nothing and leaves the flag
		// false, so a later call can still register.
		if (!_tileListenerActive && _map != null) {
			_map.getEvents().register(_tileListener, "tileloaded");
			_tileListenerActive = true;
		}
	}

	public void deactivateTileListener() {
		if (_tileListenerActive && _map != null && _map.getEvents() != null) {
			_map.getEvents().unregister(_tileListener, "tileloaded");
		}
		// Cleared even when the map is gone, so the panel does not keep believing it is
		// registered.
		_tileListenerActive = false;
	}

	@Override
	public void destroy() {
		deactivateTileListener();
		super.destroy();
	}

	/**
	 * Draws the visible raster layers (not vector, and image layers only when base) into a new
	 * bitmap of the map size. Returns null when the map has no size yet.
	 */
	protected Bitmap drawRasterLayers() {
		int width = _map.getWidth();
		int height = _map.getHeight();
		if (width <= 0 || height <= 0) return null;

		Bitmap screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (int i = 0, len = _map.getNumLayers(); i < len; ++i) {
			try {
				Layer layer = _map.getLayer(i);
				if (layer.getVisibility() && layer.getInRange() &&
						layer.getType().compareTo("Vector") != 0 &&
						(layer.getType().compareTo("Image") != 0 || layer.getIsBaseLayer())) {
					// The layer draws with its max-extent constraints ignored only for this
					// capture, and the flag is set back right after.
					layer.setIgnoreMaxExtentConstraints(true);
					layer.draw(canvas);
					layer.setIgnoreMaxExtentConstraints(false);
				}
			} catch (Exception e) {
				// A failing layer is logged and skipped, so the bitmap still holds the other
				// layers.
				Log.e("[BitmapPanel]", "Exception (drawRasterLayers): " + e.getMessage());
			}
		}
		return screen;
	}
}
