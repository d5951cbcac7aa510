package com.android.gsl_map_lib.layer;

import android.os.Environment;

import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.TileSet;
import com.android.gsl_map_lib.tile.WMSTile;

import assets.AssetsTmsFileCache;
import assets.AssetsWmtsFileCache;
import caching.CachingTileFetcher;
import dalrorel.CapabilitiesLoader;
import filecache.TmsFileCache;
import filecache.WmtsFileCache;
import ogc.TileFetcher;
import ogc.TileMatrix;
import ogc.TileMatrixSet;
import wms2.WmsTileFetcher;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * WMS-C Layer class that contains TileSet information managing multiple
 * zoom levels with their tile size and image format (PNG,JPG,...)
 */

public class WMSC extends WMS{
	
	public static final int TILE_PROVIDER_REQUESTER = 1;
	public static final int TILE_PROVIDER_REQUESTER_ONLINE = 3;
	public static final int SD_CARD_TILE_PROVIDER_REQUESTER = 2;
    public static final int SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE = 4;
    public static final int HTTP_REQUESTER = 0;
	
	protected int _requesterType = HTTP_REQUESTER;
	
	

	private String _tileMatrixSetInfoIdentifier = null;
	private String _tileMatrixSetInfoTitle = null;
	private String _tileMatrixSetInfoStyle = "default";
	private String _tileMatrixSetInfoCRS = "EPSG:4326";
	
	// Vector for managing multiple TileSets for the same layer (on-the-fly changing)
	private ArrayList<TileSet> _tileSetList = new ArrayList<>();
	private int _selectedTileSet = -1;
	
	public String _path = "tiles";
	
	public WMSC(String name, String url){
		super(name, url);
		init();
	}
	
	public WMSC(String name, String url, int requesterType){
		super(name, url);
		_requesterType = requesterType;
		init();
	}
	
	public WMSC(String name, String url, ArrayList<String> layers, ArrayList<String> styles){
		super(name, url, layers, styles);
		init();
	}
	
	public WMSC(String name, String url, ArrayList<String> layers, ArrayList<String> styles, int requesterType){
		super(name, url, layers, styles);
		_requesterType = requesterType;
		init();
	}
	
	public WMSC(String name, String url, boolean transparent){
		super(name, url, transparent);
		init();
	}
	
	public WMSC(String name, String url, boolean transparent, int requesterType){
		super(name, url, transparent);
		_requesterType = requesterType;
		init();
	}
	
	public WMSC(String name, String url, boolean transparent, ArrayList<String> layers, ArrayList<String> styles){
		super(name, url, transparent, layers, styles);
		init();
	}
	
	public WMSC(String name, String url, boolean transparent, ArrayList<String> layers, ArrayList<String> styles, int requesterType){
		super(name, url, transparent, layers, styles);
		_requesterType = requesterType;
		init();
	}
	
	/**
	 * Sets the requester type and, for tile provider requesters, initializes the tile provider.
	 * Unsupported values fall back to HTTP_REQUESTER.
	 * @param requesterType	Requester type to be set.
	 */	
	protected void _initRequesterType(int requesterType){
		// Only the HTTP and tile-provider types listed here are kept. Any other value,
		// TILE_PROVIDER_REQUESTER_ONLINE included, becomes HTTP_REQUESTER. That makes the online
		// case in _initTileProvider reachable only through a subclass.
		switch(requesterType) {
		case HTTP_REQUESTER:
			_requesterType = requesterType;
			break;
		case TILE_PROVIDER_REQUESTER: 
			_requesterType = requesterType;
			// disables default Http requester
			_initTileProvider();
			// With a tile provider in use, the layer's loading-icon control is turned off.
			setActiveLoadingIconControl(false);
			
			break;
		case SD_CARD_TILE_PROVIDER_REQUESTER:
			_requesterType = requesterType;
			// disables default Http requester	
			_initTileProvider();
			setActiveLoadingIconControl(false);
			break;
		case SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE:
			_requesterType = requesterType;
			// disables default Http requester
			_initTileProvider();
			setActiveLoadingIconControl(false);
			break;
		default:
			_requesterType = HTTP_REQUESTER;
			break;
		}	
		
		
	}
	
	/**
	 * The chosen provider is registered through CapabilitiesLoader.load. This needs _map and a
	 * selected TileSet, so it may only run after setMap.
	 */
	protected void _initTileProvider(){
		
		switch(_requesterType){
		
		case TILE_PROVIDER_REQUESTER: 
			_initTileProvider_OfflineAssets_WMTS();
			
			break;
		case SD_CARD_TILE_PROVIDER_REQUESTER:
			_initTileProvider_OfflineSD_WMTS();
			
			break;
		case TILE_PROVIDER_REQUESTER_ONLINE:
			_initTileProvider_OnlineWMS();
			
			break;
		case SD_CARD_TILE_PROVIDER_REQUESTER_ONLINE:
			_initTileProvider_SDAndWMS();
			
			break;
		}
		
	}
	
	protected void _initTileProvider_OfflineAssets_WMSC(){
		
		TileMatrixSet tileMatrixSetInfo = _createTileMatrixSetInfo();
		
		// Asset paths are relative to the APK assets folder, so there is no leading slash here,
		// unlike the SD-card variants.
		AssetsTmsFileCache tmsAssetsFileCache = 
				new AssetsTmsFileCache("0", tileMatrixSetInfo, false, -1L, "tiles/WMSC", getSelectedTileSet().getFormat(), _map.getContext().getAssets());
		CachingTileFetcher cachingRequester = 
				new  CachingTileFetcher("0", tileMatrixSetInfo, tmsAssetsFileCache);
		

		CapabilitiesLoader.load(new TileFetcher[]{cachingRequester});
	}
	
	protected void _initTileProvider_OfflineAssets_WMTS(){
		
		TileMatrixSet tileMatrixSetInfo = _createTileMatrixSetInfo();
		
		AssetsWmtsFileCache wmtsAssetsFileCache = 
				new AssetsWmtsFileCache("0", tileMatrixSetInfo, false, -1L, _path, getSelectedTileSet().getFormat(), _map.getContext().getAssets());
		CachingTileFetcher cachingRequester = 
				new  CachingTileFetcher("0", tileMatrixSetInfo, wmtsAssetsFileCache);
		

		CapabilitiesLoader.load(new TileFetcher[]{cachingRequester});
	}
	
	protected void _initTileProvider_OfflineSD_WMSC(){
		
		TileMatrixSet tileMatrixSetInfo = _createTileMatrixSetInfo();
		
		TmsFileCache tmsFileCache = 
                new TmsFileCache("0", tileMatrixSetInfo, false, -1L, Environment.getExternalStorageDirectory().getAbsolutePath()+"/tiles/WMSC", getSelectedTileSet().getFormat());
		
		
		CachingTileFetcher cachingRequester = 
				new  CachingTileFetcher("0", tileMatrixSetInfo, tmsFileCache);
		

		CapabilitiesLoader.load(new TileFetcher[]{cachingRequester});
	}
	
	protected void _initTileProvider_OfflineSD_WMTS(){
		
		TileMatrixSet tileMatrixSetInfo = _createTileMatrixSetInfo();
		
		WmtsFileCache wmtsFileCache = 
				new WmtsFileCache("0", tileMatrixSetInfo, false, -1L, Environment.getExternalStorageDirectory().getAbsolutePath()+"/" +_path, getSelectedTileSet().getFormat());
		CachingTileFetcher cachingRequester = 
				new  CachingTileFetcher("0", tileMatrixSetInfo, wmtsFileCache);
		

		CapabilitiesLoader.load(new TileFetcher[]{cachingRequester});
	}
	
	protected void _initTileProvider_OnlineWMS(){

		TileMatrixSet tileMatrixSetInfo = _createTileMatrixSetInfo();
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("LAYERS", getLayersNames());
		WmsTileFetcher wmsService =
		        new WmsTileFetcher("0", tileMatrixSetInfo, _url, requestParams);

		CapabilitiesLoader.load(new TileFetcher[]{wmsService});
	}
	
	/**
	 * The SD cache fetcher (id "1") goes first and the WMS fetcher (id "0") second. Only the
	 * caching fetcher is registered.
	 */
	protected void _initTileProvider_SDAndWMS(){
		
		TileMatrixSet tileMatrixSetInfo = _createTileMatrixSetInfo();
		
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("LAYERS", getLayersNames());
		WmsTileFetcher wmsRequester = 
				new WmsTileFetcher("0", tileMatrixSetInfo, this._url, requestParams);
		
		WmtsFileCache wmtsFileCache =
				new WmtsFileCache("1", tileMatrixSetInfo, false, -1L, Environment.getExternalStorageDirectory().getAbsolutePath()+"/" +_path, getSelectedTileSet().getFormat());
		CachingTileFetcher cachingRequester = 
				new CachingTileFetcher("1", tileMatrixSetInfo, wmtsFileCache);
		// Tiles missing on the SD card are requested from the WMS service
		cachingRequester.setNextTileFetcher(wmsRequester);
		
		CapabilitiesLoader.load(new TileFetcher[]{cachingRequester});
	}
	
	/**
	 * TileSet adding method that populate the current Layer TileSet list.
	 * @param tileSet	Tile set to be added into the list.
	 */
	public void addTileSet(TileSet tileSet){
		// The first TileSet added is selected and applied right away. Later additions leave the
		// current selection unchanged.
		_tileSetList.add(tileSet);
		
		if(_tileSetList.size() == 1) setSelectedTileSet(0);
	}
	
	/**
	 * TileSet list adding method that populate the current Layer TileSet list.
	 * @param tileSetList	Tile set list to be added.
	 */
	public void addTileSetList(ArrayList<TileSet> tileSetList){
		// The old list is cleared and then replaced by the caller's list. The layer keeps a
		// reference to that list, so later changes to it by the caller affect the layer.
		_tileSetList.clear();
		_tileSetList= tileSetList;
		if(_tileSetList.size() > 0 ){
			setSelectedTileSet(0);
		}else{
			// setSelectedTileSet ignores -1, so the previous index remains. getSelectedTileSet
			// then returns null because the list is empty.
			setSelectedTileSet(-1);
		}
	}
	
	/**
	 * TileSet applying method to the current layer that sets all the
	 * parameter necessary (width/height, resolution list) in order to
	 * display tiles in the correct way. Also refreshes map resolutions and
	 * extent of the specified Tileset.
	 */
	
	public void applySelectedTileSet() {
		
		// Throws if no TileSet is selected. It is called from setMap, so at least one TileSet must
		// be added before the layer is attached to a map.
		Map map = getMap();
		TileSet tileSet = getSelectedTileSet();
		
		// Apply max extent of current TileSet
		this.setMaxExtent(tileSet.getMaxExtent());
		
		// Apply projection of current TileSet
		this.changeProjection(tileSet.getProjection());
		// Tiles of the tile provider are asked in the projection of current TileSet
		setTileMatrixSetInfoCRS(tileSet.getProjection());
		
		// Apply format parameter of current TileSet
		this.setRequestParam("FORMAT", tileSet.getFormat());
		
		// Apply tile width and height of current TileSet
		_tileWidth = tileSet.getTileWidth();
		_tileHeight = tileSet.getTileHeight();
		
		if(map != null){
			// Set Map resolution of current TileSet
			map.setResolutions(tileSet.getResolutionList());
			
			// Apply current extent if initialized.
			if (map.getExtent() != null)
				map.setExtent(map.getExtent());
			
		}
	}
	
	/**
	 * TileSet size method that returns the current number of Tilesets
	 * stored for the current layer.
	 * @return				Integer of number of Tilesets of the current Layer.
	 */
	
	public int getNumTileSets(){
		return _tileSetList.size();
	}
	
	/**
	 * TileSet path getter 
	 */
	public String getPath(){
		return _path;
	}
	
	/**
	 * TileSet requester type getter
	 */
	public int getRequesterType(){
		return _requesterType;
	}
	
	/*
	 * Returns current TileSet
	 */
	
	public TileSet getSelectedTileSet(){
		if(_selectedTileSet >= 0 && _selectedTileSet < _tileSetList.size()){
			return _tileSetList.get(_selectedTileSet);
		}else{
			return null;
		}
	} 
	
	/**
	 * Builds one TileMatrix per map zoom level. The selected TileSet needs at least numZoomLevels
	 * resolutions, otherwise get(z) throws.
	 */
	protected TileMatrixSet _createTileMatrixSetInfo(){
		
		Map map = _map;
		
		TileMatrix tileMatrix[] = null;
		
		int numZoomLevels = map.getNumZoomLevels();
		tileMatrix = new TileMatrix[numZoomLevels];

		int tileCellWidth = _tileWidth;
		int tileCellHeight = _tileHeight;
		Extent maxExtent = _maxExtent;
		
		double extentWidth = maxExtent.getMaxX()- maxExtent.getMinX();
		double extentHeight = maxExtent.getMaxY()- maxExtent.getMinY();
		long matrixWidth = 0;
		long matrixHeight = 0;
		
		for (int z = 0; z < numZoomLevels; z++) {
			
			double resolution = getSelectedTileSet().getResolutionList().get(z);
			
			// Truncation drops a partial last tile. Example: width 1000 with 256-pixel tiles at
			// resolution 1 gives 3 columns.
			matrixWidth = (long) (extentWidth / (tileCellWidth*resolution));
			matrixHeight = (long) (extentHeight / (tileCellHeight*resolution));
			
			tileMatrix[z] = new TileMatrix(""+z, z,
					map.getActualScaleFromResolution(map.getResolutions().get(z)), 
					resolution,
					new double[]{maxExtent.getMinX(),maxExtent.getMaxY()},
					_tileWidth , _tileHeight
					, matrixWidth, matrixHeight
					, null);
		}
		
		String format = getSelectedTileSet().getFormat();
		String mimeType = (format.toLowerCase().contains("jpeg")||format.toLowerCase().contains("jpg") ) ? "image/jpeg" 
				: ( format.toLowerCase().contains("png") ? "image/png" : null );
		
		// The asset cache for TILE_PROVIDER_REQUESTER uses "image_png" style names. If the format
		// is neither jpeg/jpg nor png, mimeType is null and split throws here.
		if(_requesterType == TILE_PROVIDER_REQUESTER){
			String splitedType[] = mimeType.split("/");
			if(splitedType.length == 2){
				mimeType = splitedType[0] + "_" +  splitedType[1];
			}
		}
			
		return new TileMatrixSet(getTileMatrixSetInfoIdentifier(), getTileMatrixSetInfoTitle(), getLayersNames(), 
				getTileMatrixSetInfoStyle(), 
				mimeType, 
				null, getTileMatrixSetInfoCRS(), 
														 new double[]{ maxExtent.getMinX(), maxExtent.getMinY(),
																	   maxExtent.getMaxX(), maxExtent.getMaxY()
														 }, null, tileMatrix);
		
	}
	
	/**
	 * 	TileSet CRS getter
	 */
	public String getTileMatrixSetInfoCRS() {
		return _tileMatrixSetInfoCRS;
	}
	
	/**
	 * 	TileSet tile identifier getter
	 */
	public String getTileMatrixSetInfoIdentifier() {
		return _tileMatrixSetInfoIdentifier;
	}
	
	/**
	 * 	TileSet tile style getter
	 */
	public String getTileMatrixSetInfoStyle() {
		return _tileMatrixSetInfoStyle;
	}
	
	/**
	 * 	TileSet tile title getter
	 */
	
	public String getTileMatrixSetInfoTitle() {
		return _tileMatrixSetInfoTitle;
	}
	
	/*
	 * Returns the TileSet with the specified index
	 */
	
	public TileSet getTileSet(int pos){
		return _tileSetList.get(pos);
	}
	
	@Override
	public void init(){
		
		// WMS-C layers act as base layers.
		this.setType("WMSC");
		this.setIsBaseLayer(true);
		// The identifier is derived from type and name, for example "WMSC_roads_tileSetInfoID". It
		// is replaced by setTileMatrixSetInfoIdentifier.
		_tileMatrixSetInfoIdentifier = getType()+"_"+getName()+"_tileSetInfoID";
		
	}
	
	@Override
	public void initPreloadTileMatrix(Extent extent, int zoomLevel) {
		
		preloadZoomLevel = zoomLevel;
		this.preloadExtent= extent;
		
		// Extra tiles added per axis: the buffer on both sides plus one tile on each side for
		// partial coverage. With _buffer 1 this is 4.
		int bufPixelWidth = (_buffer+1)*2;
		
		// getHeight()/_tileHeight is evaluated before ceil. If both are int, the division
		// truncates and ceil changes nothing.
		int rows = (int) Math.ceil(getMap().getHeight()/_tileHeight)+bufPixelWidth;
		int cols = (int) Math.ceil(getMap().getWidth()/_tileWidth)+bufPixelWidth;
		
		Extent maxExtent = _maxExtent;
		
		double resolution = getMap().getResolutions().get(zoomLevel);
		double vPreTileWidth = _tileWidth * resolution;
		double vPreTileHeight = resolution * _tileHeight;
		
		// ****** GET VIEWER EXTENT TILE MATRIX COORDINATES ****** //
		double colOffset = (extent.getMinX()-maxExtent.getMinX())/vPreTileWidth;
		double firstCol = Math.floor(colOffset) - _buffer;
		double vX = maxExtent.getMinX() + firstCol*vPreTileWidth;
		
		// Rows are measured from the top of the bottom tile row, and ceil plus the buffer moves
		// the start upward. vY is the minY of the first (topmost) tile, and later rows step down
		// from it.
		double rowOffset = (extent.getMaxY()-(maxExtent.getMinY()+vPreTileHeight))/vPreTileHeight;
		double firstRow = Math.ceil(rowOffset) + _buffer;
		double vY = maxExtent.getMinY() + firstRow*vPreTileHeight;
		
		// ****** PIXEL OFFSET OF THE FIRST TILE ****** //
		double posX = -(colOffset-firstCol)*_tileWidth;
		int posY = (int) (-(firstRow-rowOffset)*_tileHeight);

		// ****** COPY CURRENT TILE MATRIX INTO THE PRELOAD MATRIX ****** //
		if(_preloadTileMatrix.size() > 0){
			_preloadTileMatrix.clear();
		}
		
		int numColumns = getNumTileMatrixColumns();
		for(int col=0; col < numColumns; col++){
			_preloadTileMatrix.add(new ArrayList<Tile>());
			int numRows = getNumTileMatrixRows();
			for(int row=0; row < numRows; row++){
				Tile tile = new Tile(null);
				tile.copyWMSTile((WMSTile)getTile(row, col));
				_preloadTileMatrix.get(col).add(tile);
			}
		}
	
		// ****** PLACE PRELOAD TILES COLUMN BY COLUMN UNTIL THE EXTENT PLUS BUFFER IS COVERED ****** //
		int x = 0;
		int y;
		// Fills one column per pass. A column ends only when it has passed the extent bottom plus
		// buffer and holds at least `rows` tiles. The outer loop has the same rule for width and
		// `cols`.
		while(true){
			
			ArrayList<Tile> column;
			
			if(x < _preloadTileMatrix.size()){
				// The column is removed and reinserted at index x so that a null slot is replaced
				// by an empty list.
				column = _preloadTileMatrix.remove(x);
				if(column == null){
					column = new ArrayList<Tile>();				
				}
			}else{
				column = new ArrayList<Tile>();
			}
			
			_preloadTileMatrix.add(x, column);
			double currentRowY = posY;
			double tileY = vY;
			double tileMaxX;
			y = 0;
			while(true){
				tileMaxX = vX+vPreTileWidth;
				Extent tileExtent = new Extent(vX, tileY, tileMaxX, tileY+vPreTileHeight, getProjection());			
				Pixel pixel = new Pixel((int)posX, (int)currentRowY);
				// A tile is created only where the copied matrix has no tile yet, so existing
				// tiles keep their identity and are only moved.
				if(y >= column.size() || column.get(y) == null){
					addPreloadTile(x,y);
				}
				Tile preloadTile = getPreloadTile(x, y);
				preloadTile.clear();
				preloadTile.moveTo(tileExtent, pixel);
				tileY -= vPreTileHeight;
				currentRowY += _tileHeight;
				y++;
				if(!(tileY >= extent.getMinY()-(_buffer*vPreTileHeight)) && y >= rows){
					break;
				}
			}
			posX += _tileWidth;
			x++;
			if(!(tileMaxX <= extent.getMaxX()+(_buffer*vPreTileWidth)) && x >= cols){
				break;
			}
			vX = tileMaxX;
		}

		
		// Discard any superfluous tile if needed
		removePreloadExcessTiles(x, y);
		
		// The preload matrix now has the same shape as the tile matrix. Each visible tile receives
		// its precomputed position.
		numColumns = getNumTileMatrixColumns();
		for(int col = 0; col < numColumns; col++){ 
			int numRows = getNumTileMatrixRows();
			for(int row = 0; row < numRows; row++ ){
				_tileMatrix.get(col).get(row).preloadTile(getPreloadTile(col, row).getExtent(), getPreloadTile(col, row).getWidth(), getPreloadTile(col, row).getHeight(), getPreloadTile(col, row).getPixel());
			}
		}
	}
	
	/**
	 * 	Initialization method that sets the map and applies the current TileSet
	 * 	dimensions, resolution and style to the current layer.
	 */
	
	@Override
	public void setMap(Map map){
		// The map must be set before the TileSet is applied and the provider is built, because
		// both read _map.
		super.setMap(map);
		applySelectedTileSet();
		this._initRequesterType(_requesterType);
		
			
	}
	
	public void setPath(String path){
		this._path = path;
	}
	
	/*
	 * Set current TileSet
	 */
	
	public void setSelectedTileSet(int pos){
		// An out-of-range index is ignored and the current selection stays.
		if(pos >= 0 && pos < _tileSetList.size()){
			_selectedTileSet = pos;
			applySelectedTileSet();
		}
	}
	
	/**
	 * Sets the TileMatrixSetInfo CRS
	 * @param	crs CRS to be set
	 */
	public void setTileMatrixSetInfoCRS(String crs) {
		this._tileMatrixSetInfoCRS = crs;
	}
	
	/**
	 * Sets the TileMatrixSetInfo identifier
	 * @param	identifier Tile identifier to be set
	 */
	public void setTileMatrixSetInfoIdentifier(String identifier) {
		this._tileMatrixSetInfoIdentifier = identifier;
	}
	
	/**
	 * Sets the TileMatrixSetInfo style
	 * @param	style Tile style to be set
	 */
	public void setTileMatrixSetInfoStyle(String style) {
		this._tileMatrixSetInfoStyle = style;
	}
	
	/**
	 * Sets the TileMatrixSetInfo title
	 * @param	title new TileSet title
	 */
	public void setTileMatrixSetInfoTitle(String title) {
		this._tileMatrixSetInfoTitle = title;
	}

		
		
}
