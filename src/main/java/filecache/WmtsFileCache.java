/*
 * File cache that lays tiles out as nested directories of WMTS layer, style, dimension values,
 * format and tile matrix set, then one folder per tile matrix and row.
 */
package filecache;

import ogc.TileMatrixSet;
import ogc.TileRequest;

public class WmtsFileCache extends FileCache {

	public WmtsFileCache(String name, TileMatrixSet tileMatrixSet, boolean persistent, long maxSize, String path, String extension) {

		super(name, tileMatrixSet, persistent, maxSize, path, extension);
		this.path= path + "/" + tileMatrixSet.getLayer() + "/" +
				   	tileMatrixSet.getStyle();
		
		// Colocan como directorios o valor dos diferentes valores que poden toma-las distintas dimensi\ufffdns.
		for(int i= 0; i < tileMatrixSet.getDimensions().length; i++)
			this.path= this.path + "/" + tileMatrixSet.getDimensions()[i][1];
		// The format's slash is replaced, so image/png becomes the single directory image_png.
		this.path= this.path + "/" + tileMatrixSet.getFormat().replace("/", "_") + "/" +
		tileMatrixSet.getIdentifier();
	}

	
	@Override
	protected String buildPath(TileRequest tile) {

 	    int z= tile.getZoomLevel();
	    long x= tile.getX();
	    long y= tile.getY();
	    
	    // For example, zoom 3 whose tile matrix identifier is "3", with row 5, column 7 and
	    // extension png, gives path/3/5/7.png.
	    return path + "/" + tileMatrixSet.getTileMatrixInfos()[z].getIdentifier() + "/" + y + "/" + x + "." + extension;
	}

}
