/*
 * Base for caches that keep each tile in its own file under path, with subclasses choosing the
 * file layout through buildPath. It creates a file-backed handler per tile and lets the shared map
 * drop a handler once no caller holds a reference.
 */
package filecache;

import caching.TileCache;
import caching.TileHandler;
import ogc.TileMatrixSet;
import ogc.TileRequest;

public abstract class FileCache extends TileCache {

	protected String path;
	protected String extension;
	
	public FileCache(String name, TileMatrixSet tileMatrixSet, boolean persistent, long maxSize, String path, String extension) {

		super(name, tileMatrixSet, persistent, maxSize);
		this.path= path;
		this.extension= extension;
	}

	@Override
	protected boolean isRemovable(TileHandler handler) {
		
     	return handler.getNumReferences() == 0;
	}

	public String getPath() {
		
		return path;
	}
	
	@Override
	protected TileHandler createHandler(TileRequest tile) {
		
		String filePath= buildPath(tile);
		return new FileTileHandler(name, tile, path, filePath);
	}

	/**
	 * Constuci\ufffdn do camiňo ao ficheiro.
	 * @param tile: estructura de indexaci\ufffdn do tile.
	 * @return a ruta ao ficheiro.
	 */
	protected abstract String buildPath(TileRequest tile);
	
	@Override
	public String toString() {
		
		String sb= this.getClass().getSimpleName() + ":\n";
		
		sb= sb + " - path: " + path + "\n";
		// maxSize is printed as a double, so -1 for a cache without a limit appears as -1.0.
		sb= sb + " - tama\ufffdo: " + (double)maxSize + " bytes";
		
		return sb;
	}
}
