/*
 * Serves map images from an OGC Web Map Service as a grid of tiles. Layers are kept in an ordered
 * list, and their names and styles are copied into the LAYERS and STYLES request parameters
 * whenever the layer is refreshed. getRequest then turns the request parameters, a tile's extent
 * and its pixel size into a GetMap URL. initTileMatrix lays out and repositions the tiles for the
 * current map view. actionPerformed hears each tile's "tileloaded" event and passes on layer-level
 * and map-level load events.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Style;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.WMSLayer;
import com.android.gsl_map_lib.tile.ResizeTransitionWMSTile;
import com.android.gsl_map_lib.tile.WMSTile;

import java.util.ArrayList;

public class WMS extends Grid implements ActionListener{

	protected String _name = "OGC:WMS";
	private String _version = "1.1.0";
	/**
	 * Parallel lists: a name and its value share the same index. Insertion order is the order in
	 * which they appear in the query string.
	 */
	private ArrayList<String> _requestParamNames = new ArrayList<String>();
	private ArrayList<String> _requestParamValues = new ArrayList<String>();
	private ArrayList<WMSLayer> _layers = new ArrayList<WMSLayer>();
	/**
	 * Gates refresh(); while false, LAYERS and STYLES are not rebuilt and the grid is not
	 * refreshed.
	 */
	private boolean _letRefreshing = true;
	protected Bitmap _defaultTileImage = null;
	protected String _url;
	private boolean _loadingTiles = false;
	/**
	 * When true, pending map requests are dropped on the first loaded tile; when false, only once
	 * every tile has loaded.
	 */
	private boolean _removeRequestOnFirstTile = true;

	public WMS(String name, String url){
		super(name);
		_url = url;
		_initDefaultRequestParams();
		init();
	}

	/**
	 * These parameter constructors set only the given non-null values and do not add the default
	 * parameters, so VERSION must be among them for compareVersion to work. paramValues must be at
	 * least as long as paramNames.
	 */
	public WMS(String name, String url, ArrayList<String> paramNames, ArrayList<String> paramValues){
		super(name);
		_url = url;

		for (int i=0; i<paramNames.size(); i++){
			String param = paramValues.get(i);
			if (param != null){
				setRequestParam(paramNames.get(i), param);
			}
		}

		init();
	}

	public WMS(String name, String url, boolean async){
		super(name, async);
		_url = url;
		_initDefaultRequestParams();
		init();
	}

	public WMS(String name, String url, boolean async, ArrayList<String> paramNames, ArrayList<String> paramValues){
		super(name, async);
		_url = url;

		for (int i=0; i<paramNames.size(); i++){
			String param = paramValues.get(i);
			if (param != null){
				setRequestParam(paramNames.get(i), param);
			}
		}

		init();
	}

	public int addLayer(WMSLayer layer){
		return addLayer(layer, true);
	}

	/**
	 * Returns the new layer's index. The layer's names are added to LAYERS by the refresh() call.
	 */
	public int addLayer(WMSLayer layer, boolean refreshMap){
		_layers.add(layer);
		layer.setService(this);
		refresh();
		if (refreshMap && _map != null){
			_map.refreshMap();
		}
		return _layers.size()-1;
	}

	/**************************************************************
	 * Creates a WMS tile and registers this layer as its "tileloaded" listener
	 *
	 * @param col
	 * @param row
	 * @param position 
	 *
	 * @return  WMS tile
	 */
	@Override
	public WMSTile createTile(int col, int row, Pixel position){
		WMSTile tile = null;
		// The "resize" effect selects the resizing tile; initTileMatrix also skips clearing tiles
		// under this effect.
		if ((_transitionEffect != null) && (_transitionEffect.compareTo("resize")==0)) {
			tile = new ResizeTransitionWMSTile(col, row, position, this);
		}
		else {
			tile = new WMSTile(col, row, position, this);
		}
		
		tile.getEvents().register(this, "tileloaded");
		return tile;
	}

	@Override
	public boolean actionPerformed(Event e) {
		// Every loaded tile raises "layerloaded"; "alltilesloaded" fires only once isLoaded()
		// reports the whole grid done. The method always returns false.
		if (e.getType().compareTo("tileloaded") == 0){
			_events.trigger(new Event("layerloaded", this));
			if (_removeRequestOnFirstTile && getMap() != null) {
				getMap().removePendingLayerRequests();
			}
			if (isLoaded()){
				if (!_removeRequestOnFirstTile && getMap() != null) {
					getMap().removePendingLayerRequests();
				}
				_events.trigger(new Event("alltilesloaded", this));
				if (getMap() != null){
					getMap().getEvents().trigger(new Event("alltilesloaded"));
				}
				setLoadingTiles(false);
			}
			
		}
		return false;
	}

	/**
	 * Empties the caller's list as it goes. The map is redrawn once at the end rather than once
	 * per layer. With an empty list and no prior layers it returns -1.
	 */
	public int addLayers(ArrayList<WMSLayer> layers){
		boolean letRefreshing = _letRefreshing;
		while(layers.size() > 0){
			addLayer(layers.remove(0), false);
		}
		_letRefreshing = letRefreshing;
		refresh();
		if (_map != null){
			_map.refreshMap();
		}
		return _layers.size()-1;
	}

	/**
	 * newPosition is an index into the list after removal. For example, [A,B,C] with A moved to 2
	 * gives [B,C,A] and returns 2. A position past the end makes ArrayList.add throw.
	 */
	public int changeLayerPosition(WMSLayer layer, int newPosition){
		int oldPosition = _layers.indexOf(layer);
		if (oldPosition > -1){
			layer = _layers.remove(oldPosition);
			_layers.add(newPosition, layer);
			refresh();
			if (_map != null){
				_map.refreshMap();
			}
			return _layers.indexOf(layer);
		}
		else{
			return -1;
		}
	}

	@Override
	public void changeProjection(String projection){
		super.changeProjection(projection);
	}

	/**
	 * Compares the VERSION parameter (not _version) with the argument. It returns -1 when the
	 * layer's version is newer, 1 when it is older and 0 when equal. For example, "1.1.0" against
	 * "1.3.0" has equal majors and minor 1 < 3, so it returns 1. Both strings need three numeric
	 * dot-separated parts, or parsing throws.
	 */
	public int compareVersion(String version){
		String[] v1 = getRequestParamValue("VERSION").split("\\.");
		int mayor1 = Integer.parseInt(v1[0]);
		int minor1 = Integer.parseInt(v1[1]);
		int maintenance1 = Integer.parseInt(v1[2]);

		String[] v2 = version.split("\\.");
		int mayor2 = Integer.parseInt(v2[0]);
		int minor2 = Integer.parseInt(v2[1]);
		int maintenance2 = Integer.parseInt(v2[2]);

		if (mayor1 > mayor2){
			return -1;
		}
		else if (mayor1 < mayor2){
			return 1;
		}
		else if (minor1 > minor2){
			return -1;
		}
		else if (minor1 < minor2){
			return 1;
		}
		else if (maintenance1 > maintenance2){
			return -1;
		}
		else if (maintenance1 < maintenance2){
			return 1;
		}
		else{
			return 0;
		}
	}

	public Bitmap getDefaultTileImage(){
		return _defaultTileImage;
	}

	public WMSLayer getLayer(int index){
		return _layers.get(index);
	}

	public int getLayerPosition(WMSLayer layer){
		return _layers.indexOf(layer);
	}

	public String getLayersNames(){
		// Joins the non-null name strings with commas, so "a" and "b,c" give "a,b,c"; layers with
		// null names are skipped.
		String names = "";

		for (int i=0; i<_layers.size(); i++){
			String layerNames = _layers.get(i).getNamesString();
			if (layerNames != null){
				if (names.compareTo("") != 0){
					names += ",";
				}
				names += layerNames;
			}
		}

		return names;
	}

	public String getLayersStyles(){
		String styles = "";
		// An empty first entry keeps the style list aligned with the names list too.
		boolean addSeparator = false;

		for (int i=0; i<_layers.size(); i++){
			String layerStyles = _layers.get(i).getStylesString();
			if (layerStyles != null){
				if (addSeparator){
					styles += ",";
				}
				styles += layerStyles;
				addSeparator = true;
			}
		}

		return styles;
	}

	public int getNumLayers(){
		return _layers.size();
	}

	public String getRequest(int mapWidth, int mapHeight, Extent extent){
		// Values are appended as stored, without encoding, so they must already be URL-safe.
		String request = _url + (_url.contains("?") ? "&" : "?");
		String name, value;

		for (int i=0; i<_requestParamNames.size(); i++){
			name = getRequestParamName(i);
			value = getRequestParamValue(name);
			if (name != null && name.compareTo("") != 0){
				request += name+"="+value+"&";
			}
		}

		// Converts the passed Extent object itself to the layer projection, so the caller sees the
		// change.
		if (getProjection().compareTo(extent.getProjection()) != 0){
			extent.changeProjection(getProjection());
		}

		if (isLatLon()){
			// From version 1.3.0 on, geographic projections use Lat / Lon axis order
			request += "BBOX="+extent.getMinY()+","+extent.getMinX()+","+extent.getMaxY()+","+extent.getMaxX()+"&";
		}
		else{
			request += "BBOX="+extent.getMinX()+","+extent.getMinY()+","+extent.getMaxX()+","+extent.getMaxY()+"&";
		}
		// compareVersion returns 0 or -1 for 1.3.0 and later, which use CRS; earlier versions use
		// SRS.
		if (compareVersion("1.3.0") <= 0){
			request += "CRS=";
		}
		else{
			request += "SRS=";
		}
		
		request +=getProjection()+"&";
		request += "WIDTH="+mapWidth+"&";
		request += "HEIGHT="+mapHeight;

		return request;
	}

	public String getRequestParamName(int index){
		return _requestParamNames.get(index);
	}

	public String getRequestParamValue(String name){
		int index = _requestParamNames.indexOf(name);
		if (index >= 0){
			return _requestParamValues.get(index);
		}
		else{
			return null;
		}
	}

	public String getRequestParamValueBtIndex(int index){
		return _requestParamValues.get(index);
	}

	public String getUrl(){
		return _url;
	}

	public String getVersion(){
		return _version;
	}

	public void init(){
		setType("WMS");
	}

	@Override
	public void initTileMatrix(){
		// Resets the layer extent from the map before any tile extents are derived from it.
		setExtent(getMap().getExtent());
		_events.trigger(new Event("beforetilematrixload"));

		// One extra tile on each side beyond the buffer. For a 768-pixel-wide map, 256-pixel tiles
		// and a buffer of 0, numCols = 3 + 2 = 5.
		int extraTiles = 2*(_buffer+1);
		int numRows = (int)Math.ceil(getMap().getHeight()/_tileHeight) + extraTiles;
		int numCols = (int)Math.ceil(getMap().getWidth() /_tileWidth ) + extraTiles;

		Extent mapAABB = _maxExtent;
		Extent viewAABB = this.getExtent();
		double resolution = getMap().getResolution();
		double tileWidth = _tileWidth * resolution;
		double tileHeight = resolution * _tileHeight;

		// Offset of the view from the max extent, measured in tiles
		double colOffset = (viewAABB.getMinX() - mapAABB.getMinX())/tileWidth;
		// With tileWidth 256 units and the view 1000 units right of the max extent's left edge,
		// colOffset is 3.90625. With a buffer of 0, column is 3 and the first tile starts 768
		// units in.
		double column = Math.floor(colOffset) - _buffer;
		double minX = mapAABB.getMinX() + column*tileWidth;
		double rowOffset = (viewAABB.getMaxY() - (mapAABB.getMinY() + tileHeight))/tileHeight;
		// Rounding up places the first row's top edge at or above the view's top, so the first
		// vertical position is zero or negative.
		double row = Math.ceil(rowOffset) + _buffer;
		double firstMinY = mapAABB.getMinY() + row*tileHeight;

		// Pixel position of the first tile
		int firstPositionVertical = (int)(-(row - rowOffset)*_tileHeight);
		// Continuing the example, the first tile is drawn at -(0.90625 × 256) = -232 pixels, so
		// the view edge falls inside it.
		double positionHorizontal = -(colOffset - column)*_tileWidth;

		int i = 0;
		while (true){
			int nextCol = i + 1;
			ArrayList<Tile> col;
			// Existing columns are reused in place; a null column is replaced with an empty list.
			if (i < _tileMatrix.size()){
				col = _tileMatrix.remove(i);
				if (col == null){
					col = new ArrayList<Tile>();
				}
			}
			else{
				col = new ArrayList<Tile>();
			}
			_tileMatrix.add(i, col);

			double positionVertical = firstPositionVertical;
			double minY = firstMinY;
			int j = 0;
			while (true){
				double maxX = minX + tileWidth;
				Extent extent = new Extent(new Double(minX), new Double(minY), new Double(maxX), new Double(minY + tileHeight), getProjection());
				Pixel pixelPosition = new Pixel((int)positionHorizontal, (int)positionVertical);
				int nextRow = j + 1;

				// Tiles are created only where the column has no entry yet; existing tiles are
				// just moved to their new extent.
				if (j >= col.size() || col.get(j) == null){
					addTile(i, j);
				}
				Tile tile = getTile(i, j);
				tile.setColIndex(i);
				tile.setRowIndex(j);
				if ((_transitionEffect == null || _transitionEffect.compareTo("resize") != 0) && getClearOnRefresh()) {
					tile.clear();
				}
				tile.moveTo(extent, pixelPosition);
				//calculate next position
				minY -= tileHeight;
				positionVertical += _tileHeight;
				// A column ends only once it has passed below the view bottom plus the buffer and
				// has at least numRows tiles.
				if (!(minY >= viewAABB.getMinY() - _buffer*tileHeight) && nextRow >= numRows){
					// column complete, move to the next one
					positionHorizontal += _tileWidth;
					// The grid ends under the same two conditions horizontally. Tiles left over
					// from a larger earlier grid are then trimmed before loading starts.
					if (!(maxX <= viewAABB.getMaxX() + tileWidth*_buffer) && nextCol >= numCols){
						removeExcessTiles(nextCol, nextRow);
						spiralTileLoad();
						return;
					}
					minX = maxX;
					i = nextCol;
					break;
				}
				j = nextRow;
			}//tiles vertical
		}
	}

	public boolean isGeographicalProjection(){
		// Only these three codes count as geographic, compared as exact strings.
		return (    getProjection().compareTo("EPSG:4258") == 0 
				|| getProjection().compareTo("EPSG:4326") == 0 
				|| getProjection().compareTo("EPSG:4230") == 0);
	}

	public boolean isLatLon(){
		// For 1.3.0 and later, geographic projections use lat/lon axis order.
		if (compareVersion("1.3.0") > 0){
			// Versions before 1.3.0 always use X / Y axis order
			return false;
		}
		else{
			return isGeographicalProjection();
		}
	}

	public boolean isLoadingTiles(){
		return _loadingTiles;
	}

	@Override
	public void refresh(){
		if (_letRefreshing == true){
			// Keep the LAYERS and STYLES parameters in sync with the layer list
			setRequestParam("LAYERS", getLayersNames());
			setRequestParam("STYLES", getLayersStyles());
			super.refresh();
		}
	}

	public boolean removeLayer(WMSLayer layer){
		int index = _layers.indexOf(layer);
		if (index >= 0){
			_layers.remove(index);
			refresh();
			if (_map != null){
				_map.refreshMap();
			}
			return true;
		}
		else{
			return false;
		}
	}

	public void setDefaultTileImage(Bitmap defaultTileImage){
		this._defaultTileImage = defaultTileImage;
	}

	/**
	 * Removes every current layer first, redrawing the map for each removal. The i-th style token
	 * goes with the i-th layer token; layers without a matching style token get no style.
	 */
	public void setLayers(String layers, String styles){
		while (getNumLayers() > 0){
			removeLayer(getLayer(0));
		}

		String[] layerTokens = layers.split(",");
		String[] styleTokens = null;
		ArrayList<Style> styleArray = new ArrayList<Style>();

		if (styles != null){
			styleTokens = styles.split(",");
		}

		for(int i=0; i<layerTokens.length; i++){
			WMSLayer layer;
			if (styleTokens != null && i < styleTokens.length){
				// Each layer keeps its own list, since WMSLayer holds the list it is given.
				styleArray = new ArrayList<Style>();
				styleArray.add(new Style(styleTokens[i]));

				layer = new WMSLayer(layerTokens[i], layerTokens[i], styleArray);
			}
			else{
				layer = new WMSLayer(layerTokens[i]);
			}
			addLayer(layer);
		}
	}


	public void setLoadingTiles(boolean loadingTiles){
		this._loadingTiles = loadingTiles;
	}

	public void setRemoveRequestOnFirstTile(boolean removeRequestOnFirstTile) {
		_removeRequestOnFirstTile = removeRequestOnFirstTile;
	}

	public void setRequestParam(String name, String value){
		// Replacing keeps the parameter's original position in the query string; new names are
		// appended.
		int index = _requestParamNames.indexOf(name);

		if (index >= 0){
			_requestParamValues.set(index, value);
		}
		else{
			_requestParamNames.add(name);
			_requestParamValues.add(value);
		}
	}

	public void setUrl(String url){
		this._url = url;
	}

	public void setVersion(String version){
		_version = version;
		// Updates both the field and the VERSION parameter, which is what compareVersion and the
		// request use.
		setRequestParam("VERSION", version);
	}

	public void stopRequests(){
		for (int i=0, iC=_tileMatrix.size(); i < iC; i++){
			ArrayList<Tile> col = _tileMatrix.get(i);
			for (int j=0, jC=col.size(); j < jC; j++){
				// The cast holds because createTile builds every tile as a WMSTile.
				WMSTile tile = (WMSTile)col.get(j);
				tile.stopRequest();
			}
		}
	}

	private void _initDefaultRequestParams(){
		setRequestParam("TRANSPARENT", "true");
		setRequestParam("VERSION", _version);
		setRequestParam("BGCOLOR", "0xFFFFFF");
		setRequestParam("SERVICE", "WMS");
		setRequestParam("REQUEST", "GetMap");
		// Given already percent-encoded because getRequest inserts values without encoding.
		setRequestParam("EXCEPTIONS", "application%2Fvnd.ogc.se_inimage");
		setRequestParam("FORMAT", "image%2Fpng");
	}

}
