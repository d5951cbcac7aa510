package filecache;

import ogc.TileMatrixSet;
import ogc.TileRequest;

/**
 * TMS layout under path/layer. Each coordinate is split into groups of three digits so that no
 * directory grows too large.
 */
public class TmsFileCache extends FileCache {

	public TmsFileCache(String name, TileMatrixSet tileMatrixSet, boolean persistent, long maxSize, String path, String extension) {

		super(name, tileMatrixSet, persistent, maxSize, path, extension);
		// The layer is appended after the superclass has stored the raw path.
		this.path= path + "/" + tileMatrixSet.getLayer();
	}
	
	/**
	 * Acolch\ufffdase o n\ufffdmero cos ceros pertinentes para que teña de
	 * lonxitude len. Ex. padNumber(33, 4) = "0033".
	 * @param n n\ufffdmero para acolchar.
	 * @param len n\ufffdmero de d\ufffdxitos.
	 */
	private static String padNumber(int n, int len) {
		String str= String.valueOf(n);
		if (str.length() < len) {
			for (int i=0; i<len-String.valueOf(n).length(); i++) str= 0 + str;
			return str;
		}
		return str;
	}
	
	@Override
	protected String buildPath(TileRequest tile) {

 	    int z= tile.getZoomLevel();
	    long x= tile.getX();
	    long y= tile.getY();
	    
	    // For example z=5, x=1234567, y=42 gives 05/001/234/567/000/000/042. The casts to int
	    // assume each coordinate fits in an int.
	    return path + "/" + padNumber(z, 2) + "/" + padNumber((int)(x / 1000000), 3) + "/" +
	    				padNumber((int)(x / 1000) % 1000, 3) + "/" + padNumber((int)x % 1000, 3) + "/" + 
	    				padNumber((int)(y / 1000000), 3) + "/" +
	    				padNumber((int)(y / 1000) % 1000, 3) + "/" + padNumber((int)y % 1000, 3) + "." + extension;
	}
}
