/*
 * Places a layer's imagery on the map either as one tile the size of the map view or as a matrix
 * of fixed-size tiles aligned to the layer's maximum extent. refresh picks the path:
 * initSingleTile for one tile, initTileMatrix to rebuild the matrix, or moveGriddedTiles to follow
 * a pan by shifting pixels and recycling edge columns and rows through shiftColumn and shiftRow.
 * The matrix rebuild and the pan path both end in spiralTileLoad, which calls update on the tiles,
 * while draw paints whatever the matrix holds. _tileMatrix is shared by all of these and indexed
 * by column, then row; row counts come from column 0, so columns are kept equal in length.
 */
package com.android.gsl_map_lib.layer;

import android.graphics.Canvas;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.Tile;

import java.util.ArrayList;

public class Grid extends Layer{
    
    /**
     * Outer list holds columns from left to right; each inner list holds that column's tiles from
     * top to bottom, so tile (col,row) is _tileMatrix.get(col).get(row).
     */
    protected ArrayList<ArrayList<Tile>> _tileMatrix = new ArrayList<>();

    /**
     * Read through isSingleTile, which also reports true whenever _maxExtent is null.
     */
    protected boolean _isSingleTile = true;

    /**
     * Tile size in pixels; initSingleTile overwrites both sizes with the map's width and height.
     */
    protected int _tileWidth = 256;

    protected int _tileHeight = 256;

    /**
     * Number of extra tiles kept beyond the view on each side; moveGriddedTiles treats values of
     * zero or less as 1.
     */
    protected int _buffer = 1;

    protected Pixel intitialResizePosition = null;

    /**
     * Same column-then-row layout as _tileMatrix, filled by addPreloadTile.
     */
    protected ArrayList<ArrayList<Tile>> _preloadTileMatrix = new ArrayList<>();

    protected Extent preloadExtent = null;

    /**
     * When true, initTileMatrix, shiftColumn and shiftRow call clear() on each tile before moving
     * it.
     */
    protected boolean clearOnRefresh = true;

    public Grid(String name){
        super(name);
    }

    public Grid(boolean singleTile){
        this._isSingleTile = singleTile;
    }

    public Grid(String name,boolean singleTile){
        super(name);
        this._isSingleTile = singleTile;
    }

    /**
     * Makes the single tile cover exactly the current map view: extent and tile size are taken
     * from the map, so the tile's pixel origin is (0,0).
     */
    public void initSingleTile(){
        setExtent(getMap().getExtent());
        setTileWidth(getMap().getWidth());
        setTileHeight(getMap().getHeight());

        // Each column list is emptied before the outer list, so no column keeps references to the
        // old tiles.
        if (_tileMatrix != null){
            for (int i =0;i< _tileMatrix.size();i++){
                if (_tileMatrix.get(i) != null){
                    _tileMatrix.get(i).clear();
                }
            }
            _tileMatrix.clear();
        }

        // The matrix is empty at this point, so addTile(0,0) always creates a fresh tile.
        addTile(0,0);
        Tile tile = getTile(0,0);
        tile.moveTo(getExtent(),new Pixel(0,0));
        // Listeners receive "beforeupdatingtiles" before the tile's update call starts.
        _events.trigger(new Event("beforeupdatingtiles"));
        tile.update();
    }

    /**
     * Blocks every tile in the matrix; moveGriddedTiles keeps them blocked from before the first
     * shift until spiralTileLoad has run.
     */
    protected void _blockTiles(){
        for (int i = 0 ,n = _tileMatrix.size();i<n;i++){
            ArrayList<Tile> col = _tileMatrix.get(i);
            for (int k = 0, n2 = col.size();k < n2;k++){
                col.get(k).block();
            }
        }
    }

    protected void _unblockTiles(){
        for (int i = 0;i<_tileMatrix.size();i++){
            ArrayList<Tile> col = _tileMatrix.get(i);
            for (int k = 0;k<col.size();k++){
                col.get(k).unblock();
            }
        }
    }

    /**
     * Returns at once and ignores both arguments in this class.
     */
    public void initPreloadTileMatrix(Extent extent, int zoomLevel){
        return;
    }

    /**
     * Resets the preload state: -1 marks no preload zoom level, and the preload tiles are dropped
     * without destroyTile.
     */
    public void clearPreloadTileMatrix(){
        preloadZoomLevel = -1;
        preloadExtent = null;
        _preloadTileMatrix.clear();
    }

    /**
     * Starts as null and becomes -1 after clearPreloadTileMatrix.
     */
    protected Integer preloadZoomLevel = null;

    /**
     * Same slot rules as addTile, but the new tile gets only a position, not column or row
     * indices.
     */
    public void addPreloadTile(int col,int row){
        if (col >= _preloadTileMatrix.size() || _preloadTileMatrix.get(col) == null){
            _preloadTileMatrix.add(col,new ArrayList<Tile>());
        }

        if (row >= _preloadTileMatrix.get(col).size() || _preloadTileMatrix.get(col).get(row) == null){
            Tile tile = createPreloadTile(getTileWidth(),getTileHeight(),new Pixel(0,0));
            tile.setPosition(col,row);

            _preloadTileMatrix.get(col).add(row,tile);
        }
    }

    /**
     * Creates a tile only where the slot is missing or null. ArrayList.add(index, …) throws when
     * index exceeds the size, so col may be at most the current column count and row at most that
     * column's length. Example: on an empty matrix, addTile(0,0) then addTile(0,1) builds one
     * column of two rows, while addTile(2,0) would throw.
     */
    public void addTile(int col,int row){
        if (col >= _tileMatrix.size() || _tileMatrix.get(col) == null){
            _tileMatrix.add(col,new ArrayList<Tile>());
        }

        if (row >= _tileMatrix.get(col).size() || _tileMatrix.get(col).get(row) == null){
            Tile tile = createTile(getTileWidth(),getTileHeight(),new Pixel(0,0));
            tile.setPosition(col,row);
            tile.setColIndex(col);
            tile.setRowIndex(row);

            _tileMatrix.get(col).add(row,tile);
        }
    }

    @Override
    public void changeProjection(String projection){
        // refresh runs after the projection changes, so the tiles are rebuilt or moved under the
        // new projection.
        super.changeProjection(projection);
        refresh();
    }

    /**
     * Overridable factory for preload tiles; addPreloadTile always passes pixel (0,0).
     */
    public Tile createPreloadTile(int tileWidth,int tileHeight,Pixel pixel){
        return new Tile(tileWidth,tileHeight,pixel,this);
    }

    /**
     * Overridable factory used by addTile; the tile is positioned later by moveTo.
     */
    public Tile createTile(int tileWidth,int tileHeight,Pixel pixel){
        return new Tile(tileWidth,tileHeight,pixel,this);
    }

    /**
     * Moves each tile's pixel by (x,y) and leaves its map extent alone. getTile bounds rows by
     * column 0's length, so longer columns are not fully covered.
     */
    public void displaceTiles(int x,int y){
        for (int col = 0 ,n = _tileMatrix.size();col < n;col++){
            for (int row = 0,n2 = _tileMatrix.get(col).size();row <n2;row++){
                Pixel pixel = getTile(col,row).getPixel();
                getTile(col,row).setPixel(new Pixel(pixel.getX()+x,pixel.getY()+y));
            }
        }
    }

    /**
     * Layer.draw runs first; the tiles are then painted column by column, top to bottom, skipping
     * null columns and tiles, and only while the layer is visible and in range.
     */
    @Override
    public void draw(Canvas context, int frameState, int resolution) {
        super.draw(context,frameState,resolution);

        if (_visibility && inRange){
            if (_tileMatrix != null){
                for (int col = 0;col<_tileMatrix.size();col++){
                    ArrayList<Tile> tileCol = _tileMatrix.get(col);
                    if (tileCol != null){
                        for (int row = 0;row<tileCol.size();row++){
                            Tile tile = tileCol.get(row);
                            if (tile != null){
                                tile.draw(context,frameState,resolution);
                            }
                        }
                    }
                }
            }
        }
    }

    public int getBuffer()
    {
        return _buffer;
    }

    public boolean getClearOnRefresh()
    {
        return clearOnRefresh;
    }

    /**
     * Converts one tile width into map units by asking the map for the coordinates of pixels (0,0)
     * and (_tileWidth,0), then divides the max extent's width by it and adds a buffer on both
     * sides. Example: width 10000 units, tile spanning 1000 units, buffer 1 gives 10 + 2 = 12.
     * Returns 0 without a max extent.
     */
    public int getMaxExtentTileColumns(){
        if (_maxExtent != null){
            Coordinates tl = getMap().getCoordFromPixel(new Pixel(0,0),false);
            Coordinates tr = getMap().getCoordFromPixel(new Pixel(_tileWidth,0),false);
            return (int)((_maxExtent.getMaxX() - _maxExtent.getMinX()) / (tr.getX() - tl.getX())) + (_buffer * 2);
        }

        return 0;
    }

    /**
     * Same as the column count, but vertical: tl.getY() - bl.getY() is positive because map Y
     * falls as pixel Y grows. Example: height 5000, tile spanning 1000 units, buffer 1 gives 5 + 2
     * = 7.
     */
    public int getMaxExtentTileRows(){
        if (_maxExtent != null){
            Coordinates tl = getMap().getCoordFromPixel(new Pixel(0,0),false);
            Coordinates bl = getMap().getCoordFromPixel(new Pixel(0,_tileHeight),false);
            return (int)(_maxExtent.getHeight() / (tl.getY() - bl.getY())) + (_buffer * 2);
        }

        return 0;
    }

    public int getNumTileMatrixColumns(){
        return _tileMatrix.size();
    }

    /**
     * Reads the length of column 0 as the row count of the whole matrix.
     */
    public int getNumTileMatrixRows(){
        if (_tileMatrix.size() == 0){
            return 0;
        }

        return _tileMatrix.get(0).size();
    }

    /**
     * The range test uses the main matrix's size; an index the preload matrix lacks throws inside
     * the try and yields null.
     */
    public Tile getPreloadTile(int col,int row){
        try {
            if (col >= 0 && col < getNumTileMatrixColumns() && row >=0 && row < getNumTileMatrixRows()){
                return _preloadTileMatrix.get(col).get(row);
            }
        }catch (Exception e){
            return null;
        }

        return null;
    }

    /**
     * Returns null for indices outside the matrix, and for any exception while reading, for
     * example a column shorter than column 0.
     */
    public Tile getTile(int col,int row){
        try {
            if (col >= 0 && col < getNumTileMatrixColumns() && row >=0 && row < getNumTileMatrixRows()){
                return _tileMatrix.get(col).get(row);
            }
        }catch (Exception e){
            return null;
        }

        return null;
    }

    public int getTileHeight(){
        return _tileHeight;
    }

    public int getTileWidth(){
        return _tileWidth;
    }

    /**
     * Spans from the top-left tile (0,0) to the bottom-right tile: minX and maxY come from the
     * first, minY and maxX from the last. On an empty matrix getTile returns null, the call
     * throws, and null is returned; refresh tests this against the map extent.
     */
    public Extent getTilesExtent(){
        try {

            Extent left = getTile(0,0).getExtent();

            Extent right = getTile(getNumTileMatrixColumns() - 1,getNumTileMatrixRows() - 1).getExtent();

            return new Extent(left.getMinX(),right.getMinY(),right.getMaxX(),left.getMaxY(),left.getProjection());
        }catch (Exception e){
            return null;
        }
    }

    /**
     * Like the overload above but without a try: a null tile at (0,0) or (col,row) throws
     * NullPointerException.
     */
    public Extent getTilesExtent(int col,int row){
        Extent left = getTile(0,0).getExtent();
        Extent right = getTile(col,row).getExtent();

        return new Extent(left.getMinX(),right.getMinY(),right.getMaxX(),left.getMaxY(),left.getProjection());
    }

    /**
     * Rebuilds the grid for the current map view, reusing existing Tile objects where slots
     * already hold them and trimming any surplus at the end.
     */
    public void initTileMatrix(){
        setExtent(getMap().getExtent());

        _events.trigger(new Event("beforetilematrixload"));

        // The minimum count is the view size in tiles plus (_buffer+1) on each side. Example: map
        // height 768, tile 256, buffer 1 gives 3 + 4 = 7 rows.
        int oppositeBuffer = (_buffer + 1) * 2;

        int numRowsNeeded = (int) Math.ceil(getMap().getHeight() / _tileHeight) + oppositeBuffer;
        int numColumnsNeeded = (int)Math.ceil(getMap().getWidth() / _tileWidth) + oppositeBuffer;

        Extent maxExtentExtent = _maxExtent;

        Extent mapExtent = getExtent();

        double resolution = getMap().getResolution();

        double tileDeltaX = _tileWidth * resolution;
        double tileDeltaY = _tileHeight * resolution;

        // Columns snap to multiples of the tile width measured from the max extent's left edge.
        // Example: resolution 10, tile 256 gives tileDeltaX 2560; with max minX 0 and map minX
        // 6000, startIdX is 2.34375, minId is 1, startX is 2560 and startIndexX is -344, which
        // equals (2560 - 6000) / 10.
        double startIdX = (mapExtent.getMinX() - maxExtentExtent.getMinX()) / tileDeltaX;
        double minId = Math.floor(startIdX) - _buffer;
        double startX = maxExtentExtent.getMinX() + (minId * tileDeltaX);

        // startY is the bottom of the top row, endId tiles above the max extent's bottom edge.
        // Example: tileDeltaY 2560, max minY 0 and map maxY 9000 give startIdY 2.515625, endId 4,
        // startY 10240 (top 12800) and startIndexY -380, which equals (9000 - 12800) / 10.
        double startIdY = (mapExtent.getMaxY() - (maxExtentExtent.getMinY() + tileDeltaY)) / tileDeltaY;
        double endId = Math.ceil(startIdY) + _buffer;
        double startY = maxExtentExtent.getMinY() + (endId * tileDeltaY);

        int startIndexY = (int)(-(endId - startIdY) * _tileHeight);

        double startIndexX = -(startIdX - minId) * _tileWidth;

        int curColumn = 0;

        // Columns are laid out left to right, each filled top to bottom, until the buffered map extent is covered
        while (true){
            int nextColumn = curColumn + 1;
            ArrayList<Tile> tileCol;

            if (curColumn < _tileMatrix.size()){
                // The column is taken out and put back at the same index, so a null slot becomes
                // an empty list while the order stays the same.
                tileCol = _tileMatrix.remove(curColumn);
                if (tileCol == null){
                    tileCol = new ArrayList<Tile>();
                }
            }else {
                tileCol = new ArrayList<>();
            }

            _tileMatrix.add(curColumn,tileCol);

            double pixelY = startIndexY;
            double bottomBoundY = startY;
            // Each column restarts from the same top row and checks the same stop rule, so every
            // column ends up with the same number of rows.
            int curRow = 0;

            while (true){
                double rightBoundX = startX + tileDeltaX;

                Extent tileBounds = new Extent(startX, bottomBoundY, rightBoundX, bottomBoundY + tileDeltaY, getProjection());
                Pixel tilePx = new Pixel((int) startIndexX ,(int) pixelY);
                int nextRow = curRow + 1;

                // Only missing tiles are created; tiles from the last build are reused and moved
                // below.
                if (curRow >= tileCol.size() ||  tileCol.get(curRow) == null){
                    addTile(curColumn,curRow);
                }

                Tile tile = getTile(curColumn,curRow);
                tile.setColIndex(curColumn);
                tile.setRowIndex(curRow);

                if (getClearOnRefresh()){
                    tile.clear();
                }

                tile.moveTo(tileBounds,tilePx);

                bottomBoundY -= tileDeltaY;
                pixelY += _tileHeight;

                // The column ends once the bottom bound has dropped below the map's bottom edge
                // extended by _buffer tiles and at least numRowsNeeded rows exist.
                if (!(bottomBoundY >= (mapExtent.getMinY() - (_buffer*tileDeltaY))) && nextRow >= numRowsNeeded){
                    startIndexX += _tileWidth;

                    // The whole build ends once the right bound passes the map's right edge
                    // extended by _buffer tiles and at least numColumnsNeeded columns exist;
                    // otherwise the next column starts at this column's right edge.
                    if (!(rightBoundX <= (mapExtent.getMaxX() + ( _buffer *tileDeltaX))) && nextColumn >= numColumnsNeeded){
                        // nextColumn caps the number of columns and nextRow caps the length of
                        // each column. Extra entries are dropped from the end.
                        removeExcessTiles(nextColumn,nextRow);

                        spiralTileLoad();
                        return;
                    }

                    curColumn = nextColumn;
                    startX = rightBoundX;
                    // Leaves the row loop only; the outer loop then fills the next column.
                    break;
                }

                curRow = nextRow;
            }
        }
    }

    /**
     * Reports true only if every tile reports loaded, so an empty matrix counts as loaded.
     */
    @Override
    public boolean isLoaded(){
        for (int i =0 ,n= _tileMatrix.size();i<n;i++){
            ArrayList<Tile> tileCol = _tileMatrix.get(i);
            for (int j = 0,n2 = tileCol.size();j<n2;j++){
                if (!tileCol.get(j).isLoaded()){
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Without a max extent there is no origin to align gridded tiles to, so the layer falls back
     * to one tile.
     */
    public boolean isSingleTile(){
        return this._isSingleTile || _maxExtent == null;
    }

    /**
     * Keeps tiles on their map coordinates after a pan: the old and new top-left corners are
     * converted to pixels, and every tile is displaced by the difference before the layer extent
     * is updated.
     */
    public void moveGriddedTiles(Extent bounds){

        Extent extent = getExtent();
        Coordinates startCoord = new Coordinates(extent.getMinX(),extent.getMaxY(),extent.getProjection());
        Pixel start = getMap().getPixelFromCoord(startCoord);

        Coordinates curCoord = new Coordinates(bounds.getMinX(),bounds.getMaxY(),bounds.getProjection());
        Pixel cur = getMap().getPixelFromCoord(curCoord);

        displaceTiles(start.getX() - cur.getX(),
                start.getY() - cur.getY());


        setExtent(getMap().getExtent());

        int buffer = _buffer;
        if (buffer <= 0){
            buffer = 1;
        }

        // Tile (0,0) must stay within one tile of -_tileWidth*buffer horizontally (and likewise
        // vertically); each shift moves it by one tile until it does. Example: buffer 1, width
        // 256: x = 30 prepends a column, x = -300 appends one, and any x from -256 to 0 stops.
        if (getTile(0,0) != null){
            _blockTiles();

            while (true){
                Tile first = getTile(0,0);

                if (first.getX() > -_tileWidth * (buffer -1) ){
                    shiftColumn(true);
                }else if (first.getX() < -_tileWidth * (buffer)){
                    shiftColumn(false);
                }else   if (first.getY() > -_tileHeight * (buffer -1)){
                    shiftRow(true);
                }else if (first.getY() < -_tileHeight * (buffer)){
                    shiftRow(false);
                }else {
                    break;
                }
            }

            // Tiles stay blocked while columns and rows are recycled and queued for update, and
            // are unblocked only after spiralTileLoad.
            spiralTileLoad();

            _unblockTiles();
        }
    }

    @Override
    public void onBeforeRemove() {
        // Every tile is cleared before Layer's own removal steps run.
        for (int col=0,n=_tileMatrix.size();col<n;col++){
            ArrayList<Tile> tileCol = _tileMatrix.get(col);
            for (int row=0,n2 = tileCol.size();row<n2;row++){
                tileCol.get(row).clear();
            }
        }

        super.onBeforeRemove();
    }

    @Override
    public void refresh(){
        // Nothing happens until the layer has a map with an extent.
        if (getMap() != null && getMap().getExtent() != null){
            if (this.isSingleTile()){
                this.initSingleTile();
            }else {
                int numColumns = getNumTileMatrixColumns();
                int numRows =  getNumTileMatrixRows();

                // A full rebuild happens when forced, when the matrix is empty, when the zoom
                // implied by tile (0,0) differs from the map's zoom, when the tiles no longer
                // overlap the view, or when the map flags a zoom change or reload. The empty tests
                // come first, so getTile(0,0) is never read on an empty matrix. Otherwise the
                // existing tiles are panned.
                if (this.getLoadAlwaysAllTiles() || numColumns == 0 || numRows == 0 || (getMap().getZoomForExtent(getMap().getExtent()) != getMap().getZoomForExtent(getTile(0,0).getExtent(),getTile(0,0).getWidth(),getTile(0,0).getHeight())) ||
                !getMap().getExtent().intersects(this.getTilesExtent()) || getMap().getZoomChanged() || getMap().getReloadLayers() ){
                    this.initTileMatrix();
                }else {
                    this.moveGriddedTiles(this.getMap().getExtent());
                }
            }
        }
    }


    /**
     * Trims the matrix to reqTileCols columns by reqTileRows rows, dropping from the right and
     * bottom ends and calling destroyTile on each dropped tile. Example: 9 columns with
     * reqTileCols 7 removes columns 8 and 7.
     */
    public void removeExcessTiles(int reqTileCols,int reqTileRows){
        int i = 0;
        int l = 0;

        ArrayList<Tile> tileCol = null;
        while (_tileMatrix.size() > reqTileCols){
            tileCol = _tileMatrix.remove(_tileMatrix.size() - 1);
            l = tileCol.size();

            // l is read before the loop, so each tile in the removed column is destroyed once
            // while the head of the list is removed repeatedly.
            for (i = 0;i<l;i++){
                tileCol.get(0).destroyTile();
                tileCol.remove(0);
            }
        }

        l = _tileMatrix.size();
        for (i =0;i<l;i++){
            tileCol = _tileMatrix.get(i);
            while (tileCol.size() > reqTileRows){
                _tileMatrix.get(i).get(tileCol.size() - 1).destroyTile();
                _tileMatrix.get(i).remove(tileCol.size() - 1);
            }
        }
    }

    /**
     * Same trimming as removeExcessTiles, but the dropped preload tiles are only removed from the
     * lists, without destroyTile.
     */
    public void removePreloadExcessTiles(int reqTileCols,int reqTileRows){
        int i = 0;
        int l = 0;

        ArrayList<Tile> tileCol = null;
        while (_preloadTileMatrix.size() > reqTileCols){
            tileCol = _preloadTileMatrix.remove(_preloadTileMatrix.size() - 1);
            l = tileCol.size();

            for (i = 0;i<l;i++){
                tileCol.remove(0);
            }

        }

        l = _preloadTileMatrix.size();
        for (i =0;i<l;i++){
            tileCol = _preloadTileMatrix.get(i);
            while (tileCol.size() > reqTileRows){
                _preloadTileMatrix.get(i).remove(tileCol.size() - 1);
            }
        }
    }

    /**
     * Later rows in the column, and later columns if this one is emptied, shift down by one index.
     */
    public void removeTile(int col,int row){
        ArrayList<Tile> tileCol = _tileMatrix.get(col);
        tileCol.remove(row);

        if (tileCol.size() == 0){
            _tileMatrix.remove(col);
        }
    }

    public void setBuffer(int buffer){
        this._buffer = buffer;
    }

    public void setClearOnRefresh(boolean clearOnRefresh){
        this.clearOnRefresh = clearOnRefresh;
    }

    public void setTileHeight(int height){
        this._tileHeight = height;
    }

    public void setTileWidth(int width){
        this._tileWidth = width;
    }

    /**
     * Recycles the far column: prepend moves the last column to the front, one tile width left of
     * column 0; otherwise the first column moves to the end, one tile right of the last. The model
     * column is read before the removal, while modelIndex still points at it.
     */
    public void shiftColumn(boolean prepend){
        int modelIndex = prepend ? 0 : _tileMatrix.size() -1;

        ArrayList<Tile> modelTileCol = _tileMatrix.get(modelIndex);

        double resolution = getMap().getResolution();

        int tileSpaceDeltaX = prepend ? -_tileWidth : _tileWidth;

        double tileDeltaX = resolution * tileSpaceDeltaX;

        ArrayList<Tile> tileColToMove = prepend ? _tileMatrix.remove(_tileMatrix.size() - 1) : _tileMatrix.remove(0);

        Tile tile = null;
        Extent bounds = null;
        Pixel position = null;

        // Each moved tile copies the model tile in the same row, offset by one tile. Example: tile
        // 256 px, resolution 10, prepend: minX and maxX move by -2560 and x by -256. The moved
        // column must have at least as many rows as the model.
        for (int i =0 ,n=modelTileCol.size();i<n;i++){
            tile = modelTileCol.get(i);
            bounds = tile.getExtent().clone();
            position = tile.getPixel().clone();

            bounds.setMinX(bounds.getMinX() + tileDeltaX);
            bounds.setMaxX(bounds.getMaxX() + tileDeltaX);
            position.setX(position.getX() + tileSpaceDeltaX);

            if (getClearOnRefresh()){
                tileColToMove.get(i).clear();
            }
            tileColToMove.get(i).moveTo(bounds,position);

            if (prepend){
                tileColToMove.get(i).setColIndex(0);
            }else {
                // After the removal the size is one less than before, which is the index the
                // column will take when appended; for example, 5 columns leave 4, and the moved
                // column becomes column 4.
                tileColToMove.get(i).setColIndex(_tileMatrix.size());
            }
        }

        if (prepend){
            _tileMatrix.add(0,tileColToMove);
            // Every column after the new first one moves up by one index, so all column indices
            // are renumbered.
            for (int i = 1,n=_tileMatrix.size();i<n;i++){
                for (int j =0,n2 = modelTileCol.size();j<n2;j++){
                    _tileMatrix.get(i).get(j).setColIndex(i);
                }
            }
        }else {
            _tileMatrix.add(tileColToMove);
            for (int i = 0,n=_tileMatrix.size() - 1;i<n;i++){
                for (int j =0,n2 = modelTileCol.size();j<n2;j++){
                    _tileMatrix.get(i).get(j).setColIndex(i);
                }
            }
        }
    }

    /**
     * Recycles one row in every column: prepend moves the bottom tile above the top tile,
     * otherwise the top tile moves below the bottom one. Map Y grows upward while pixel Y grows
     * downward, hence the sign flip. Example: tile 256, resolution 10, prepend: y moves by -256
     * and minY and maxY by +2560.
     */
    public void shiftRow(boolean prepend){
        int tileSpaceDeltaY = prepend ? -_tileHeight : _tileHeight;

        double resolution = getMap().getResolution();

        double tileDeltaY = resolution * (-1 * tileSpaceDeltaY);

        for (int i =0,n=_tileMatrix.size();i<n;i++){
            ArrayList<Tile> tileCol = _tileMatrix.get(i);
            Tile tile = tileCol.get(prepend ? 0 : tileCol.size() -1);
            Pixel position = tile.getPixel().clone();
            position.setY(position.getY() + tileSpaceDeltaY);

            Extent bounds = tile.getExtent().clone();

            bounds.setMinY(bounds.getMinY() + tileDeltaY);
            bounds.setMaxY(bounds.getMaxY() + tileDeltaY);

            ArrayList<Tile> tileColToMove = _tileMatrix.get(i);
            // The model tile's pixel and extent were cloned before this removal, so its position
            // is kept even when it is the tile being moved.
            Tile tileToMove = (prepend ? tileColToMove.remove(_tileMatrix.get(i).size() -1) : tileColToMove.remove(0));

            if (getClearOnRefresh()){
                tileToMove.clear();
            }

            tileToMove.moveTo(bounds,position);

            ArrayList<Tile> updateTileCol = _tileMatrix.get(i);

            if (prepend){
                updateTileCol.add(0,tileToMove);

                tileToMove.setRowIndex(0);
                // Inserting at the front moves every other tile down by one, so the rows after it
                // are renumbered.
                for (int j = 1,n2 = _tileMatrix.get(i).size();j<n2;j++){
                    _tileMatrix.get(i).get(j).setRowIndex(j);
                }
            }else {
                updateTileCol.add(tileToMove);

                tileToMove.setRowIndex(_tileMatrix.get(i).size() - 1);
                for (int j = 0,n2 = _tileMatrix.get(i).size() -1 ;j<n2;j++){
                    _tileMatrix.get(i).get(j).setRowIndex(j);
                }
            }
        }
    }

    // Updates the tiles in spiral order, walking inwards from the top-left corner
    public void spiralTileLoad(){
        // The walk goes down column 0, right along the bottom row, up the last column, left along
        // the top row, and so on inward. Example on 2x2: visits (0,0),(0,1),(1,1),(1,0).
        ArrayList<Tile> tilesToLoad = new ArrayList<>();
        ArrayList<String> directions = new ArrayList<>();
        directions.add("right");
        directions.add("down");
        directions.add("left");
        directions.add("up");

        int directionsIdx = directions.indexOf("right");
        int directionsTried = 0;

        ArrayList<ArrayList<Boolean>> tileMatrixSpiralTracker = new ArrayList<>();

        for (int i = 0, n =_tileMatrix.size(); i < n; ++i)
        {
            ArrayList<Tile> col = _tileMatrix.get(i);
            
            ArrayList<Boolean> arr2 = new ArrayList<>();
            for (int k = 0,n2 = col.size(); k < n2; ++k)
            {
                arr2.add(false);
            }

            tileMatrixSpiralTracker.add(arr2);
        }

        // lastY starts at -1, so the first "right" step misses and the following "down" step lands
        // on (0,0).
        int lastY = -1;
        int y = -1;
        int lastX = 0;
        int x = 0;
        ArrayList<Boolean> tileMatrixCol = null;

        while (directionsTried < directions.size()){

            if (directions.get(directionsIdx) == "right"){
                x = lastX + 1;
                y = lastY;
            } else if (directions.get(directionsIdx) == "down"){
                x = lastX;
                y = lastY + 1;
            }else if (directions.get(directionsIdx) == "left"){
                x = lastX - 1;
                y = lastY;
            }else if (directions.get(directionsIdx) == "up"){
                x = lastX;
                y = lastY - 1;
            }else {
                x = lastX;
                y = lastY;
            }

            Tile tile = null;

            // The row bound comes from column 0's length.
            if (x < _tileMatrix.size() && x >= 0 && y < _tileMatrix.get(0).size() && y >= 0){
                tile = getTile(x,y);
            }

            boolean alreadyVisited = false;
            if (tile != null){
                alreadyVisited = tileMatrixSpiralTracker.get(x).get(y);
            }

            if (tile != null && !alreadyVisited){
                directionsTried = 0;

                // Inserting at the front reverses the visit order, so updates run from the
                // innermost tile outward and end at (0,0); in the 2x2 example the order is
                // (1,0),(1,1),(0,1),(0,0).
                tilesToLoad.add(0,tile);

                // Replaces the flag at (x,y) with true and puts the column back at x, so all other
                // positions keep their indices.
                tileMatrixCol = tileMatrixSpiralTracker.remove(x);
                tileMatrixCol.remove(y);
                tileMatrixCol.add(y,true);
                tileMatrixSpiralTracker.add(x,tileMatrixCol);

                lastX = x;
                lastY = y;
            }else {
                // A miss turns the walk clockwise through the list; four misses in a row mean the
                // last tile has no unvisited neighbour, and the walk ends.
                directionsIdx++;
                directionsIdx %= 4;//directions.size()

                directionsTried++;
            }
        }

        for (int i = 0, n =tilesToLoad.size(); i < n; ++i)
        {
            Tile tile = tilesToLoad.get(i);
            tile.update();
        }
    }
}
