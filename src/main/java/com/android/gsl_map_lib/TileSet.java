/*
 * Has no setters. The constructor keeps the given objects as passed and the getters hand them
 * back, so the resolution list and the extent are shared with the caller, and changes made through
 * those references show here.
 */
package com.android.gsl_map_lib;

import java.util.ArrayList;

/**
 * Description of a tiled raster set: its projection, maximum extent, the resolution of each zoom
 * level (the list index is the zoom level), the image format and the tile size in pixels.
 */
public class TileSet {
	private String _projection;
	private Extent _maxExtent;
	private ArrayList<Double> _resolutionList;
	private String _format;
	private int _tileWidth;
	private int _tileHeight;

	/**
	 * The srs argument is stored as the projection.
	 */
	public TileSet(String srs, Extent maxExtent, ArrayList<Double> resolutions, String format, int tileWidth, int tileHeight) {
		super();
		_projection = srs;
		_maxExtent = maxExtent;
		_resolutionList = resolutions;
		_format = format;
		_tileWidth = tileWidth;
		_tileHeight = tileHeight;
	}

	public String getFormat() {
		return _format;
	}

	public Extent getMaxExtent() {
		return _maxExtent;
	}

	public String getProjection() {
		return _projection;
	}

	public ArrayList<Double> getResolutionList() {
		return _resolutionList;
	}

	public int getTileHeight() {
		return _tileHeight;
	}

	public int getTileWidth() {
		return _tileWidth;
	}
}
