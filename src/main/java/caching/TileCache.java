package caching;

import java.util.HashMap;

import ogc.TileMatrixSet;
import ogc.TileRequest;

/**
 * Base for tile stores. It keeps one reference-counted handler per tile key and tracks the space
 * used against maxSize, where -1 means unlimited.
 */
public abstract class TileCache {

	protected String name;
	protected TileMatrixSet tileMatrixSet;
	protected boolean persistent;
	protected long maxSize;
	protected long size;
	protected boolean writePermission;
	protected HashMap handlers;

	// Constructor
	public TileCache(String name, TileMatrixSet tileMatrixSet, boolean persistent, long maxSize) {

		this.name= name;
		this.tileMatrixSet= tileMatrixSet;
		this.persistent= persistent;
		this.maxSize= maxSize;
		
		size= 0;
		writePermission = true;
		handlers= new HashMap();
	}
   
	   // --------------------------------------------------------------------------------------------------------
	   // Funciones relacionadas co almac\ufffdn
	   
	/**
	 * Obt\ufffdn o manexador dun tile a partir da peticion.
	 * @param tile: tile
	 * @return : o manexador do tile.
	 */
	protected TileHandler obtainHandler(TileRequest tile) {

		TileHandler handler;
		// Lookup, creation and addReference all happen under one lock on the map. Otherwise two
		// threads could create separate handlers for the same tile, or the handler could be
		// removed between the lookup and the reference.
		synchronized(handlers) {
		
			String nom= TileHandler.handlerKey(tile);
			handler= (TileHandler)handlers.get(nom);

			// Se o manexador non existe:
			if(handler == null) {

				// crear o manexador.
				handler= this.createHandler(tile);

				// Establecer o permiso de escritura.
				synchronized(this) {
					// The write permission is read under the cache's own lock because the
					// synchronized getter uses that same lock.
					handler.setWritePermission(writePermission);
				}
					
				// inserir no mapa de manexadores
				handlers.put(nom, handler);
			}
			handler.addReference();
		}

		return handler;
	}
	
	/**
	 * Almacena os datos dun tile nun almac\ufffdn.
	 * @param tile: tile.
	 * @param tileData: data a almacenar.
	 * @return : true en caso de \ufffdxito en caso contario false.
	 */
	protected boolean storeTile(TileRequest tile, byte[] tileData) {
		
		boolean stored= false;
		
		// Se o almacen non ten limiar.
		if(maxSize == -1) {	
			
			int o= acquireHandler(tile).store(tileData);
			
			releaseHandler(tile);

			if(o != -1) stored= true;
		}
		else {	// Se o almac\ufffdn si ten limiar
		
			// se se p\ufffd reservar espazo.
			if(reserveSpace(tileData.length)) {
				
				// gardar na dependencia correspondente
				int o= acquireHandler(tile).store(tileData);
				
				if(o == -1)	// se non se puido gardar.
					reduceSize(tileData.length);	// reducir o tama\ufffdo xa reservado.
				else if(o == 0)	// se a lonxitude gardada \ufffd 0.
					stored= true;
				else {
					
					if(o > 0) {	// Se a lonxitude \ufffd positiva o tama\ufffdo gardado \ufffd maior que o esperado
						
						reduceSize(o);	// Reducir o tama\ufffdo \ufffda cantidade 
					}
					stored= true;
				}

				// The handler is released only when space was reserved. When the reservation
				// fails, the handler is never acquired.
				releaseHandler(tile);
			}
		}
		
		return stored;
	}

	/**
	 * 
	 * Le un tile do almacen
	 * 
	 * @param tile: a peticion do tile.
	 * @return : o tile. nulo en caso de ter ocorrido algunha incidencia.
	 */
	public byte[] readTile(TileRequest tile) {

		// Every acquire must be paired with a release, or the reference count never reaches zero
		// and the handler stays in the map.
		TileHandler handler= acquireHandler(tile);
		byte[] bytes= handler.getTileData();
		releaseHandler(tile);

		return bytes;
	}

	/**
	 * Descarta o manexador dun tile
	 * @param tile
	 */
	protected void discardHandler(TileRequest tile) {
		
		// obtencion da chave
		String key= TileHandler.handlerKey(tile);

		// This is the counterpart of obtainHandler and must use the same lock. The handler leaves
		// the map only when the subclass considers it removable.
		synchronized(handlers) {
			
			// obtenci\ufffdn do manexador.
			TileHandler handler= (TileHandler)handlers.get(key);
			if(handler != null) {
				
				// libera unha referencia ao manexador.
				handler.releaseReference();

				// se se pode extraer do mapa
				if(this.isRemovable(handler)) {
					
					handlers.remove(key);
				}
			}	
		}
	}

	protected abstract TileHandler createHandler(TileRequest tile);

	/**
	 * Indica se un manexador pode extraerse do mapa.
	 * @param handler
	 */
	protected abstract boolean isRemovable(TileHandler handler);
	
	/**
	 * Libera o manexador.
	 * @param tile
	 */
	protected void releaseHandler(TileRequest tile) {

		// The elapsed time and the trace text are computed but never written anywhere.
		long init= System.nanoTime();
		discardHandler(tile);
		long end= System.nanoTime();
		
		// Traza
		StringBuilder sb= new StringBuilder(Thread.currentThread().getName()).append(" / ")
				.append(name).append(" / ")
				.append("RELEASE_TILE_HANDLER").append("(").append(tile.getZoomLevel()).append(", ")
				.append(tile.getX()).append(", ")
				.append(tile.getY()).append(")")
				.append(" / ")
				.append((end - init) / 1000000f).append(" ms")
				.append(" / ");
	}
	
	/**
	 * Adquire o manexador.
	 * @param tile
	 */
	protected TileHandler acquireHandler(TileRequest tile) {

		long init= System.nanoTime();
		TileHandler handler= obtainHandler(tile);
		long end= System.nanoTime();
		
		// Traza
		StringBuilder sb= new StringBuilder(Thread.currentThread().getName()).append(" / ")
				.append(name).append(" / ")
				.append("ACQUIRE_TILE_HANDLER").append("(").append(tile.getZoomLevel()).append(", ")
				.append(tile.getX()).append(", ")
				.append(tile.getY()).append(")")
				.append(" / ")
				.append((end - init) / 1000000f).append(" ms")
				.append(" / ");

		return handler;
	}
	
	/**
	 * Engade un tile al almacen
	 * @param tile: a estructura de identificaci\ufffdn do tile.
	 * @param tileData: o tile.
	 * @return : true en caso de \ufffdxito en caso contario false.
	 */
	public boolean addTile(TileRequest tile, byte[] tileData) {

		long init= System.nanoTime();
		boolean added= storeTile(tile, tileData);
		long end= System.nanoTime();
			
		// Traza
		StringBuilder sb= new StringBuilder(Thread.currentThread().getName()).append(" / ")
				.append(name).append(" / ")
				.append("ADD_TILE").append("(").append(tile.getZoomLevel()).append(", ")
				.append(tile.getX()).append(", ")
				.append(tile.getY()).append(")")
				.append(" / ")
				.append((end - init) / 1000000f).append(" ms")
				.append(" / ")
				.append("Tama\ufffdo del almacen: ").append(getSize());
				
		return added;
	}
	
	/**
	 * Devolve o tama\ufffdo m\ufffdximo permitido para o cach\ufffd.
	 */
	public synchronized long getMaxSize() {
		
		return maxSize;
	}

	/**
	 * Devolve o tama\ufffdo que se est\ufffd a empregar neste momento polo cach\ufffd.
	 */
	public synchronized long getSize() {
		
		return size;
	}
	
	@Override
	public abstract String toString();
	
	/**
	 * Devolve o objeto TileMatrixSetInfo.
	 * @return a matriz de tiles.
	 */
	public TileMatrixSet getTileMatrixSetInfo() {
		
		return tileMatrixSet;
	}
	
	/**
	 * Informa do permiso de escritura.
	 */
	public synchronized boolean getWritePermission() {
		
		return writePermission;
	}
	   
	/**
	 * Reduce o tama\ufffdo reservado para o almacen
	 */
	protected synchronized void reduceSize(long amount) {
		
		size= size - amount;
	}

	/**
	 * Devolve os datos dun tile do almacen.
	 * @param tile: a peticion do tile.
	 * @return o tile, en caso de ter ocorrido unha incidencia sera nulo, .
	 */
	public byte[] getTile(TileRequest tile) {

		long init= System.nanoTime();
		byte[] tileData= readTile(tile);
		long end= System.nanoTime();

		// Traza
		StringBuilder sb= new StringBuilder(Thread.currentThread().getName()).append(" / ")
				.append(name).append(" / ")
				.append("GET_TILE").append("(").append(tile.getZoomLevel()).append(", ")
				.append(tile.getX()).append(", ")
				.append(tile.getY()).append(")")
				.append(" / ")
				.append((end - init) / 1000000f).append(" ms")
				.append(" / ")
				.append("Tama\ufffdo del almacen: ").append(getSize());
		
		return tileData;
	}

	/**
	 * Reserva o espazo necesario para o almacenamento dun tile.
	 * @param dataSize
	 */
	protected synchronized boolean reserveSpace(long dataSize) {
		
		// Checks and adds in one synchronized step, so concurrent reservations cannot exceed
		// maxSize together.
		if((maxSize - size) >= dataSize) {
			
			size= size + dataSize;
			return true;
		}
		
		return false;
	}
}
