/*
 * Serves tiles through a cache placed in a chain of fetchers: loadTile maps the request onto the
 * tile grid and reads it from the TileCache. Only on a miss does it ask the next fetcher, storing
 * any non-null result so later requests hit the cache.
 */
package caching;

import ogc.TileFetcher;
import ogc.TileMatrixSet;
import ogc.TileRequest;

import memorycache.MemoryTileCache;
import filecache.TmsFileCache;

public class CachingTileFetcher extends TileFetcher {

	private TileCache cache;
	private TileFetcher nextTileFetcher;
		
	public CachingTileFetcher(String identifier, TileMatrixSet tileMatrixSet, TileCache cache) {	
		
		super(identifier, tileMatrixSet);
		this.cache= cache;
	}

	@Override
	protected byte[] loadTile(TileRequest tile) {
		
		byte[] tileData;

		// O canto de referencia do tile depende do tipo de almac\ufffdn
		TileRequest t;
		// Memory and TMS file caches index tiles from the bottom-left corner and every other cache
		// from the top-left, so the request is resolved against the matching corner before lookup.
		if(cache instanceof MemoryTileCache || cache instanceof TmsFileCache)
			t= tileMatrixSet.findTile(tile, TileRequest.BOTTOM_LEFT_CORNER);
		else
			t= tileMatrixSet.findTile(tile, TileRequest.TOP_LEFT_CORNER);
        
		tileData= cache.getTile(t);
		// With no next fetcher set, a miss simply returns null.
		if(tileData == null && nextTileFetcher != null) {
			
			tileData= nextTileFetcher.fetchTile(t);
			
			if(tileData != null)
				cache.addTile(t, tileData);
		}

		return tileData;
	}

	public void setNextTileFetcher(TileFetcher nextTileFetcher) {
		this.nextTileFetcher= nextTileFetcher;
	}

	public TileFetcher getNextTileFetcher() {
		return nextTileFetcher;
	}

	@Override
	public String toString() {
		
		String sb= this.getClass().getSimpleName() + ":\n";
		
		sb= sb + " - identificador: " + identifier + "\n";
		sb= sb + cache.toString();
		
		return sb;
	}
}
