/*
 * Base for tile sources. Subclasses supply loadTile, and callers go through fetchTile, which times
 * that call. It then writes one info log line per tile with the thread name, identifier, zoom, x,
 * y and elapsed milliseconds.
 */
package ogc;

import android.util.Log;

public abstract class TileFetcher {
	protected String identifier;
	protected TileMatrixSet tileMatrixSet;
	
	public TileFetcher(String identifier, TileMatrixSet tileMatrixSet) {
		this.identifier = identifier;
		this.tileMatrixSet = tileMatrixSet;
	}
	
	public byte[] fetchTile(TileRequest tileRequest) {
		// Este metodo solo requiere medir el tiempo y reportar al archivo de logs.
		long t1, t2;
		t1 = System.nanoTime();
		byte[] ret = loadTile(tileRequest);
		t2 = System.nanoTime();
		String text = Thread.currentThread().getName();
		text += " / ";
		text += identifier;
		text += " / ";
		text += "GET_TILE";
		text += "(";
		text += tileRequest.getZoomLevel();
		text += ", ";
		text += tileRequest.getX();
		text += ", ";
		text += tileRequest.getY();
		text += ")";
		text += " / ";
		// Dividing nanoseconds by one million gives milliseconds, so 2500000 ns is logged as 2.5
		// ms.
		text += ((float) (t2 - t1)) / 1000000;
		text += " ms";
		text += " / ";
		Log.i(this.getClass().getName(), text);
		return ret;
	}
	
	public TileMatrixSet getTileMatrixSet() {
		return tileMatrixSet;
	}
	
	/* Busca y devuelve el Tile.
	 * */
	protected abstract byte[] loadTile(TileRequest requested);
}
