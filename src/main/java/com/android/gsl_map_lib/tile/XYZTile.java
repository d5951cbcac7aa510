/*
 * An ImageTile whose grid position is its column, its row and its map's current zoom level.
 * update() passes the tile to the controller, and the request and retry fields give the controller
 * per-tile state. A bitmap given to setGraphicObject(Bitmap, int[]) is shown only if its x/y/z
 * still match the tile. Results that arrive after a zoom change, or after the tile left its map,
 * are therefore discarded.
 */
package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.xyz.osm.A_OSMController;

import java.util.Arrays;

/**
 * Tile of a z/x/y tile grid (OSM): its column and row indexes are x and y, and the zoom level of
 * its layer's map is z. Its image comes from a controller, which update() asks for it.
 */
public class XYZTile extends ImageTile {
	protected A_OSMController _controller;
	/**
	 * The pending request of the tile.
	 */
	protected Object _tileSourceDataObject = null;
	/**
	 * Failed renders since the last success; the controller sends the tile again while it is not 0.
	 */
	protected int _renderRetries = 0;

	public XYZTile(int width, int height, Pixel pixel, Layer layer, A_OSMController controller) {
		super(width, height, pixel, layer);
		_controller = controller;
	}

	public int getRenderRetries() {
		return _renderRetries;
	}

	public Object getTileSourceDataObject() {
		return _tileSourceDataObject;
	}

	/**
	 * @return {x, y, z}, or null when the tile is on no map
	 */
	public int[] getXYZForTile() {
		if (_layer == null || _layer.getMap() == null) {
			return null;
		}
		// z is read from the map on every call, not stored, so a later zoom change alters the
		// result.
		return new int[] {colIndex, rowIndex, _layer.getMap().getZoomLvl()};
	}

	public void onRenderFail() {
		_renderRetries++;
	}

	public void onRenderSuccess() {
		_renderRetries = 0;
	}

	/**
	 * Shows the bitmap rendered for the given x/y/z if the tile still stands there; otherwise
	 * the bitmap is recycled.
	 */
	public void setGraphicObject(Bitmap graphic, int[] xyz) {
		// Example: a bitmap rendered for {5, 3, 4}, arriving after the map moved to zoom 5 (now
		// {5, 3, 5}), is recycled. So is any bitmap once the tile is off its map, since a non-null
		// array never equals null.
		if (Arrays.equals(xyz, getXYZForTile())) {
			setGraphicObject(graphic);
			// Listeners hear "tileloaded" only after the bitmap is in place.
			_layer.getMap().getEvents().trigger(new Event("tileloaded", this));
		}
		else {
			// The bitmap must not be null here; once recycled it can no longer be drawn.
			graphic.recycle();
		}
	}

	public void setTileSourceDataObject(Object tileSourceDataObject) {
		_tileSourceDataObject = tileSourceDataObject;
	}

	/**
	 * Asks the controller for the tile's image.
	 */
	@Override
	public void update() {
		super.update();
		if (_controller != null) {
			_controller.update(this);
		}
	}
}
