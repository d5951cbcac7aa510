/*
 * Answers a map request with tile bytes. It first narrows the configured fetchers by layer, then
 * style, format and SRS, and throws a ServiceException with a distinct code as soon as a filter
 * leaves none. It then scans each remaining fetcher's matrices for one whose tile size equals the
 * requested width and height. It asks that matrix for the tile covering the request's bounding box
 * from a bottom-left origin and returns the first tile found. Flags set during the scan choose
 * which error is raised when nothing fits.
 */
package wms;

import java.util.Vector;

import ogc.ServiceException;
import ogc.TileFetcher;
import ogc.TileMatrix;
import ogc.TileMatrixSet;
import ogc.TileRequest;

public class CapabilitiesGenerator {
	/**
	 * getTile copies this array into a new Vector, so the filters never alter it.
	 */
	protected TileFetcher[] tileFetchers;

	public CapabilitiesGenerator(TileFetcher[] tileFetchers) {
		this.tileFetchers = tileFetchers;
	}
	
	/**
	 * Each filter walks from the end, so removing index i does not shift the elements still to
	 * visit; it changes the given Vector and returns that same Vector.
	 */
	private Vector filterByFormat(MapRequest request, Vector fetchers) {
		TileFetcher tileFetcher;
		TileMatrixSet tileMatrixSet;
		
		for (int i = fetchers.size() - 1; i >= 0; i--) {
			tileFetcher = (TileFetcher) fetchers.get(i);
			tileMatrixSet = tileFetcher.getTileMatrixSet();
			if (request.getFormat().compareTo(tileMatrixSet.getFormat()) != 0) {
				fetchers.remove(i);
			}
		}
		
		return fetchers;
	}
	
	private Vector filterByLayer(MapRequest request, Vector fetchers) {
		TileFetcher tileFetcher;
		TileMatrixSet tileMatrixSet;
		
		for (int i = fetchers.size() - 1; i >= 0; i--) {
			tileFetcher = (TileFetcher) fetchers.get(i);
			tileMatrixSet = tileFetcher.getTileMatrixSet();
			// Only the first requested layer is compared.
			if (request.getLayers()[0].compareTo(tileMatrixSet.getLayer()) != 0) {
				fetchers.remove(i);
			}
		}
		
		return fetchers;
	}
	
	private Vector filterBySrs(MapRequest request, Vector fetchers) {
		TileFetcher tileFetcher;
		TileMatrixSet tileMatrixSet;
		
		for (int i = fetchers.size() - 1; i >= 0; i--) {
			tileFetcher = (TileFetcher) fetchers.get(i);
			tileMatrixSet = tileFetcher.getTileMatrixSet();
			if (request.getSRS().compareTo(tileMatrixSet.getCRS()) != 0) {
				fetchers.remove(i);
			}
		}
		
		return fetchers;
	}
	
	private Vector filterByStyle(MapRequest request, Vector fetchers) {
		TileFetcher tileFetcher;
		TileMatrixSet tileMatrixSet;
		
		for (int i = fetchers.size() - 1; i >= 0; i--) {
			tileFetcher = (TileFetcher) fetchers.get(i);
			tileMatrixSet = tileFetcher.getTileMatrixSet();
			if (request.getStyles()[0].compareTo(tileMatrixSet.getStyle()) != 0) {
				fetchers.remove(i);
			}
		}
		
		return fetchers;
	}
	
	private Vector toVector(TileFetcher[] fetchers) {
		Vector v;

		v = new Vector(fetchers.length);
		
		for (int i = 0; i < fetchers.length; i++) {
			v.add(fetchers[i]);
		}
		
		return v;
	}
	
	public byte[] getTile(MapRequest request) {
		TileFetcher fetcher;
		TileMatrixSet tileMatrixSet;
		TileMatrix tileMatrix;
		TileRequest tileRequest;
		Vector posibles;
		// bandaScale is set when some matrix matched the width; bandaHeight when one matched both
		// width and height; bandaMapa when a lookup failed with the exact message compared below.
		boolean bandaScale = false;
		boolean bandaHeight = false;
		boolean bandaMapa  = false;
		
		tileRequest = null;
		
		posibles = toVector(tileFetchers);
		
		// The filter order sets which error is reported: a request wrong in both layer and style
		// reports LayerNotDefined.
		posibles = filterByLayer(request, posibles);
		if (posibles.size() == 0) {
			throw sneakyThrow(new ServiceException("LayerNotDefined", "El valor del par\ufffdmetro LAYERS es incorrecto"));
		}
		posibles = filterByStyle(request, posibles);
		if (posibles.size() == 0) {
			throw sneakyThrow(new ServiceException("StyleNotDefined", "El valor del par\ufffdmetro STYLES es incorrecto"));
		}
		posibles = filterByFormat(request, posibles);
		if (posibles.size() == 0) {
			throw sneakyThrow(new ServiceException("InvalidFormat", "El valor del par\ufffdmetro FORMAT es incorrecto"));
		}
		posibles = filterBySrs(request, posibles);
		if (posibles.size() == 0) {
			throw sneakyThrow(new ServiceException("InvalidSRS", "El valor del par\ufffdmetro SRS es incorrecto"));
		}
		
		
		for (int i = 0; i < posibles.size(); i++) {
			fetcher = (TileFetcher) posibles.get(i);
			tileMatrixSet = fetcher.getTileMatrixSet();
			for (int j = 0; j < tileMatrixSet.getTileMatrixInfos().length; j++) {
				tileMatrix = tileMatrixSet.getTileMatrixInfos()[j];
				if (request.getWidth() == tileMatrix.getTileWidthInPixels()) {
					if (request.getHeight() == tileMatrix.getTileHeightInPixels()) {
						try {
							tileRequest = tileMatrix.findTile(request.getBoundingBox(),
									TileMatrix.ORIGIN_BOTTOM_LEFT);
						} catch (Exception e) {
							// Solo se atiende la ServiceException; el resto se relanza
							if (!(e instanceof ServiceException)) {
								// Exceptions other than ServiceException propagate unchanged.
								throw sneakyThrow(e);
							}
							if (e.getMessage().compareTo("Tile fuera de los l\ufffdmites del mapa") == 0) {
								bandaMapa = true;
							}
						}
						// The first matrix that yields a tile wins, in fetcher order and then
						// matrix order.
						if (tileRequest != null) {
							return fetcher.fetchTile(tileRequest);
						}
						bandaScale = true;
						bandaHeight = true;
					} else {
						bandaScale = true;
					}
				}
			}
		}
		
		// Error priority is width, then height, then bandaMapa, then the generic no-fit error. For
		// example, a width match with no height match leaves bandaScale true and bandaHeight
		// false, so HEIGHT is reported.
		if (!bandaScale) {
			throw sneakyThrow(new ServiceException("InvalidParameterValue", "El valor del par\ufffdmetro WIDTH es incorrecto"));
		}
		if (!bandaHeight) {
			throw sneakyThrow(new ServiceException("InvalidParameterValue", "El valor del par\ufffdmetro HEIGHT es incorrecto"));
		}
		if (bandaMapa) {
			throw sneakyThrow(new ServiceException("", "Tile fuera de los l\ufffdmites del mapa"));
		}
		throw sneakyThrow(new ServiceException("", "El tile solicitado no se ajusta a ninguna de las matrices de tiles de la capa"));
	}

	public TileFetcher[] getTileFetchers() {
		return tileFetchers;
	}
	
	// Lanza la excepcion sin declararla en la firma del metodo
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to the inferred type lets a checked exception escape without a throws clause.
		// The RuntimeException return type only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
