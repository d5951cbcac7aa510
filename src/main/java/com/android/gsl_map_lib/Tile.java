package com.android.gsl_map_lib;

import android.graphics.Canvas;
import android.graphics.Matrix;

import com.android.gsl_map_lib.tile.WMSTile;

/**
 * This class represents a tile which is a piece of a raster layer. The visible area
 * is divided into smaller and fixed sized rectangular images.
 */
public class Tile implements ActionListener {
	
	//width of the tile
	protected int _tileWidth=256;
	
	//height of the tile
	protected int _tileHeight=256;
	
	//pixel based tile placement in the current zoom level
	protected Pixel _pixel=new Pixel(0,0);
	
	//aditional extent based placement
	protected Extent _extent;
	
	//flags if tile is loaded
	protected boolean _isLoaded=false;
	
	//pixel based tile placement in the current zoom level using screen coordinates
	//to be used to move tile without correcting _pixel
	protected int _dispX=0;
	protected int _dispY=0;
	
	//flag to control draw, once we start draw with new coordinates, we execute method block to block
	//any other changes. Afterwards we can remove block and wait for new changes.
	protected boolean _drawingBlocked=false;
	
	//flag to control visibility 
	protected boolean _visibility=true;
	
	//resolution of the tile
	protected double _resolution=0;
	
	protected Layer _layer;
	
	protected EventsManager _events=new EventsManager();
	
	protected int rowIndex = -1;
	
	protected int colIndex = -1;

	public Tile(Layer layer) {
		_layer=layer;
	}
	
	public Tile(Pixel pixel, Layer layer) {
		_pixel=pixel;
		_layer=layer;
	}
	
	/**
	 * Gets the X position of the tile
	 * @return position
	 */
	public int getX(){
		// The X position is the stored pixel plus the current screen displacement, so a tile can
		// be shown shifted without touching _pixel. This throws if _pixel is null, for example
		// after destroyTile().
		return this.getPixel().getX()+this._dispX;
	}

	/**
	 * Gets the Y position of the tile
	 * @return position
	 */
	public int getY(){
		return this.getPixel().getY()+this._dispY;
	}

	/**
	 * Tile constructor
	 * @param height Tile height
	 * @param width  Tile width
	 */
	public Tile(int width, int height, Layer layer) {
		this._tileWidth=width;
		this._tileHeight=height;
		this._layer=layer;
	}
	
	/**
	 * Tile constructor
	 * @param height Tile height
	 * @param width  Tile width
	 * @param pos    Tile position 
	 */
	public Tile(int width, int height, Pixel pos, Layer layer) {
		this._tileWidth=width;
		this._tileHeight=height;
		this._pixel=pos;
		this._layer=layer;
	}
	
	/**
	 * Handles an event; does nothing by default
	 * @param action Event fired
	 * @return false by default to comply with ActionListener interface
	 */
	@Override
	public boolean actionPerformed(Event action) {
		return false;
	}
	
	/**
	 * Block the tile
	 */
	public void block() {
		this._drawingBlocked=true;
	}
	
	/**
	 * Clear tile state
	 */
	public void clear() {
		this._isLoaded=false;
	}

	/**
	 * Copy wms tile
	 * @param wmsTile Tile to be copy
	 */
	public void copyWMSTile(WMSTile wmsTile) {

		rowIndex = wmsTile.rowIndex;
		colIndex = wmsTile.colIndex;
		this._resolution=wmsTile._resolution;
		this._dispX=wmsTile._dispX;
		this._dispY=wmsTile._dispY;
		// _pixel and _extent are shared by reference with the source tile, not duplicated, so
		// moving one Pixel object moves both tiles.
		this._pixel=wmsTile._pixel;
		this._tileWidth=wmsTile._tileWidth;
		this._tileHeight=wmsTile._tileHeight;
		this._layer=wmsTile._layer;
		this._extent=wmsTile._extent;
		
		// The copy starts unloaded, blocked and hidden, so it shows nothing and keeps its offsets
		// until setPixel() or unblock() is called.
		_isLoaded=false;
		_drawingBlocked=true;
		_visibility=false;
		
	}
	
	/**
	 * Clear tile data
	 */
	public void destroyTile(){
		// After this call the tile holds no pixel, layer or events manager, so getX(), getY() and
		// getEvents() are no longer usable on it.
		if(_events!=null) _events.destroy();
		_events=null;
		_pixel=null;
		_extent=null;
		_layer=null;
	}
	
	/**
	 * Draws the tile
	 * @param canvas Area where to draw
	 * @param dispX offset x value
	 * @param dispY offset y value
	 */
	public void draw(Canvas canvas, int dispX, int dispY){
		// While blocked, the offsets stay frozen at their last values, and a later draw with new
		// offsets has no effect until unblock() or setPixel().
		if(!_drawingBlocked){
			this._dispX=dispX;
			this._dispY=dispY;
		}
	}
	
	/**
	 * Draws the tile
	 * @param canvas Area where to draw
	 * @param dispX offset x value
	 * @param dispY offset y value
	 * @param matrix Matrix transformation to be applied before draw the tile
	 */
	public void draw(Canvas canvas, int dispX, int dispY, Matrix matrix){
		if(!_drawingBlocked){
			this._dispX=dispX;
			this._dispY=dispY;
		}
	}
	
	/**
	 * Gets the column index of the tile
	 * @return int
	 */
	public int getColIndex() {
		return colIndex;
	}
	
	/**
	 * Gets tile's events
	 * @return EventsManager
	 */
	public EventsManager getEvents(){
		return _events;
	}
	
	/**
	 * Gets the tile extent
	 * @return Extent
	 */
	public Extent getExtent() {
		return _extent;
	}
	
	/**
	 * Gets the tile height
	 * @return int
	 */
	public int getHeight() {
		return _tileHeight;
	}
	
	/**
	 * Gets the layer instance to which the tile belongs
	 * @return Layer instance
	 */
	public Layer getLayer() {
		return _layer;
	}
	
	/**
	 * Gets the pixel
	 * @return Pixel
	 */
	public Pixel getPixel() {
		return _pixel;
	}

	/**
	 * Gets the resolution
	 * @return double
	 */
	public double getResolution() {
		return _resolution;
	}

	/**
	 * Gets the row index of the tile
	 * @return int
	 */
	public int getRowIndex() {
		return rowIndex;
	}

	/**
	 * Gets the tile width
	 * @return int
	 */
	public int getWidth() {
		return _tileWidth;
	}



	/**
	 * Hide the tile
	 */
	public void hide() {
		this._visibility=false;
	}

	/**
	 * Get state of the tile
	 * @return boolean
	 */
	public boolean isLoaded() {
		return _isLoaded;
	}

	/**
	 * Move the tile to specified point
	 * @param extent Extent of the new position
	 * @param pixel Pixel of the new position
	 */
	public void moveTo(Extent extent, Pixel pixel){
		_extent=extent;
		// setPixel() also clears the displacement and the draw block, so a moved tile is free to
		// take new offsets on its next draw.
		this.setPixel(pixel);
		// Changing the position means the image content no longer matches the tile, so it is
		// marked for reloading.
		_isLoaded=false;
	}
	
	/**
	 * Used for tile preload
	 * @param extent Geographical area of the tile
	 * @param col Column index
	 * @param row Row index
	 * @param pixel Pixel position in display
	 */
	public void preloadTile(Extent extent, int col, int row, Pixel pixel) {
		// To be overridden
	}
	
	/**
	 * Sets the column index of the tile
	 * @param colIndex Column index
	 */
	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}
	
	/**
	 * Sets the geographical extent of the tile
	 * @param extent An object Extent instance
	 */
	public void setExtent(Extent extent){
		_extent=extent;
		// A new extent means a different geographic area, so the loaded image is invalidated.
		_isLoaded=false;
	}
	
	/**
	 * Sets the tile height
	 * @param height An int value with the tile height
	 */
	public void setHeight(int height){
		this._tileHeight=height;
	}
	
	/**
	 * Sets the pixel position of the tile and resets its displacement
	 * @param point An object Pixel instance
	 */
	public void setPixel(Pixel point){
		// Resetting the displacement here keeps getX() and getY() equal to the new pixel until the
		// next unblocked draw.
		_pixel=point;
		this._dispX=0;
		this._dispY=0;
		this._drawingBlocked=false;
	}
	
	/**
	 * Sets the tile position according to row and cols number
	 * @param col An integer value with the column number
	 * @param row An integer value with the row number
	 */
	public void setPosition(int col,int row){
		// The column comes first in the parameters, but the row is stored first; both are set
		// before anything reads them.
		this.rowIndex=row;
		this.colIndex=col; 
	}
	/**
	 * Sets the resolution for the tile
	 * @param resolution the resolution
	 */
	public void setResolution(double resolution){
		_resolution=resolution;
	}
	
	/**
	 * Sets the row index of the tile
	 * @param rowIndex Row index
	 */
	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}
	
	/**
	 * Sets the tile size
	 * @param width An integer value with the tile width
	 * @param height An integer value with the tile height 
	 */
	public void setSize(int width, int height){
		this._tileWidth=width;
		this._tileHeight=height;
	}
	
	/**
	 * Sets the tile width
	 * @param width An int value with the tile width
	 */
	public void setWidth(int width){
		this._tileWidth=width;
	}
	
	/**
	 * Show the tile 
	 */
	public void show(){
		this._visibility=true;
	}

	/**
	 * Unblock tile for redrawing
	 */
	public void unblock() {
		this._drawingBlocked=false;
	}
	
	/**
	 * Takes the current resolution from the layer's map
	 */
	public void update(){
		// If the tile has no layer, or the layer has no map, the previous resolution is kept.
		if(_layer!=null){
			if(_layer.getMap()!=null) _resolution=_layer.getMap().getResolution();			
		}
	}
}
