package com.android.gsl_map_lib.tile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.GraphicObject;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.RequesterThread;
import com.android.gsl_map_lib.Tile;
import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;
import com.android.gsl_map_lib.requesterthread.HTTPRequesterThread;
import com.android.gsl_map_lib.requesterthread.TileProviderRequesterThread;

/**
 * Clase que representa un Tile utilizado en la clase WMS o WMSC
 */
public class WMSTile extends Tile {
	private RequesterThread _thread;
	protected GraphicObject _graphicObject = null;
	protected String _lastRequest = null;
	protected boolean _isDefaultTileImageLoaded = false;
	private ActionListener _listener = null;
	
	public WMSTile(int width, int height, Pixel pixel, WMS layer){
		super(width, height, pixel, layer);
		this.init();
	}
	
	public WMSTile(int width, int height, WMS layer){
		super(width, height, layer);
		this.init();		
	}
	
	public WMSTile(Layer layer){
		super((WMS) layer);
		this.init();		
	}	
	
	public WMSTile(Pixel pixel, WMS layer){
		super(pixel, layer);
		this.init();		
	}
	
	/**
	 * @return	String que contiene el pedido a enviar al WMS para el tamano y extent actuales del tile
	 */
	public String getRequest(){
		return ((WMS) this.getLayer()).getRequest(this.getWidth(), this.getHeight(), this.getExtent());
	}
	
	/**
	 * Construye el pedido del tile con el tamano especificado
	 * @param extent	Extent sobre el cual sera dibujado
	 * @param width		Ancho del tile
	 * @param height	Altura del tile
	 * @return	String que contiene lo que debe ser enviado al pedirle al WMS que de una imagen del tile
	 */
	public String getRequest(Extent extent, int width, int height){
		return ((WMS) this.getLayer()).getRequest(width, height, extent);
	}
	
	/**
	 * Construye la grafica del Tile
	 * @param graphic	Bitmap que contiene la imagen obtenida luego de pedir la imagen al WMS
	 *  que sera dibujada en el tile
	 */
	public void setGraphicObject(Bitmap graphic){
		this.setGraphicObject(graphic, true);
	}	
		
	/**
	 * Construye la grafica del Tile
	 * @param graphic	Bitmap que contiene la imagen obtenida luego de pedir la imagen al WMS
	 *  que sera dibujada en el tile
	 * @param fireEvents	Indica si se disparan los eventos de llenado luego de completar la carga
	 *  de la grafica al tile
	 */
	public void setGraphicObject(Bitmap graphic, boolean fireEvents){		
		if(graphic != null){
			if(this._graphicObject != null){
				// Passing false for a default image keeps the shared layer bitmap from being freed
				// when another image replaces it.
				this._graphicObject.setBitmap(graphic, !_isDefaultTileImageLoaded);
				
				if(this._pixel != null){
					this._graphicObject.setPixel(this._pixel);				
				}
			}
			else{
				// With no existing graphic, _pixel must be non-null here or this throws.
				this._graphicObject = new GraphicObject(graphic, this._pixel.getX(), this._pixel.getY());
			}
				
			// Marks the tile loaded, so update() skips the request until something clears
			// _isLoaded.
			this._isLoaded = true;						
		
			if(fireEvents){
				this.getEvents().trigger(new Event("tileloaded", this));
	
				if(this._layer != null && this._layer.getMap() != null){
					this._layer.getMap().getEvents().trigger(new Event("tileloaded", this));
				}
			}
		
			// Visibility is applied after the events, so listeners see the graphic before it is
			// shown or hidden.
			this._graphicObject.setVisibility(this._visibility);
		}
		else{
			// A null bitmap drops the current graphic and releases its bitmap unless it is the
			// layer's shared default image.
			if(this._graphicObject != null){
				this._graphicObject.clear(!_isDefaultTileImageLoaded);
				this._graphicObject = null;
			}
		}
	}	
		
	/**
	 * Inicializa el tile
	 */
	private void init(){
		if(this.getLayer() != null && this.getLayer().getMap() != null && this.getLayer().getShowDefaultTileOnLoadingFail()){
			// The listener exists only when the layer wants a default tile on failure;
			// destroyTile() unregisters it under the same condition.
			this._listener = new ActionListener(){
	            @Override
	            public boolean actionPerformed(Event event){
	            	// Acts only on a map timeout while this tile's own request is still running
	            	// and not done.
	            	if(event.getType().compareTo("timeout") == 0 && WMSTile.this._thread != null &&
	            			WMSTile.this._thread.isAlive() && !WMSTile.this._thread.isDone()){
	            		if(((WMS) WMSTile.this._layer).getDefaultTileImage() != null){
	            			// Set before setGraphicObject so the default image is treated as
	            			// shared and never freed by this tile.
	            			WMSTile.this._isDefaultTileImageLoaded = true;
	            			try{
	            				WMSTile.this.setGraphicObject(((WMS) WMSTile.this._layer).getDefaultTileImage(), false);
	            			}
	            			catch(OutOfMemoryError e){
	            				e.printStackTrace();
	            			}	            			
	            		}
	            		
	            		// Stops the request so a late answer cannot overwrite the default image.
	            		WMSTile.this.stopRequest();
	            		
	            		if(WMSTile.this._layer != null && WMSTile.this._layer.getMap() != null){
	            			WMSTile.this._layer.getMap().getEvents().trigger(new Event("tilerequestederror"));
	            			WMSTile.this._layer.getMap().getEvents().trigger(new Event("tileloadingerror"));
	            		}	            		
	            	}
					// Returning false lets other tiles' listeners get the same timeout.
					return false;
	            }
			};
			
			this.getLayer().getMap().getEvents().register(this._listener, "timeout");
		}
	}
	
	/**
	 * Se encarga de manejar los errores ocurridos al pedir una imagen al WMS. Dispara el evento
	 *  informando sobre el error
	 * @param event		Evento que indica que hubo un error
	 */
	protected void _onLoadingError(Event event){
		// Reports the error only when it belongs to the latest request, so stale failures from
		// replaced requests stay silent.
		if(this._lastRequest != null && this._lastRequest.compareTo((String) event.getObject()) == 0){
			this._layer.getEvents().trigger(new Event("loadingerror", this));

			if(this._layer != null && this._layer.getMap() != null){
				this._layer.getMap().getEvents().trigger(new Event("tileloadingerror"));
			}			
		}
		
		// The default image is shown on every error, stale or not, without firing the tile's own
		// loaded event.
		if(((WMS) this._layer).getDefaultTileImage() != null){
			this._isDefaultTileImageLoaded = true;
			this.setGraphicObject(((WMS) this._layer).getDefaultTileImage(), false);

			if(this._layer != null && this._layer.getMap() != null){				
				this._layer.getMap().getEvents().trigger(new Event("tileloaded"));
			}
		}
	}
	
	/**
	 * Maneja  la correcta carga de la imagen pedida al WMS
	 * @param event		Evento que indica que la imagen fue correctamente cargada
	 */
	protected void _onLoadingSuccess(Event event){
		if(((RequesterThread) event.getObject()).getImg() != null){
			// A fetched image belongs to this tile and may be freed by it later.
			this._isDefaultTileImageLoaded = false;
			Bitmap img = ((RequesterThread) event.getObject()).getImg();
			this.setGraphicObject(img);
		}
		else{
			if(((WMS) this._layer).getDefaultTileImage() != null){
				// A successful request with no image still falls back to the default image when
				// the layer has one.
				this._isDefaultTileImageLoaded = true;
				Bitmap img = ((WMS) this._layer).getDefaultTileImage();
				this.setGraphicObject(img);				
			}
		}
		
		// The map is told a tile finished even when neither image was available.
		if(this._layer != null && this._layer.getMap() != null){				
			this._layer.getMap().getEvents().trigger(new Event("tileloaded"));
		}
	}

	@Override
	public boolean actionPerformed(Event event){
		if(event.getType().compareTo("loadingerror") == 0){
			this._onLoadingError(event);
		}
		else if(event.getType().compareTo("loadingsuccess") == 0){
			this._onLoadingSuccess(event);
		}
		
		// Returning false keeps the requester thread's other listeners notified.
		return false;
	}
	
	@Override
	public void clear(){
		super.clear();
		// Stopping first keeps a pending response from reloading the graphic after it is cleared.
		this.stopRequest();
		
		if(this._graphicObject != null && this._graphicObject.getGraphic() != null){
			// The graphic object is kept; only its bitmap is released, and a default image is
			// never freed.
			this._graphicObject.clear(!_isDefaultTileImageLoaded);
		}
	}

	@Override
	public void destroyTile(){
		super.destroyTile();
		this.stopRequest();

		if(this.getGraphicObject() != null){
			this.getGraphicObject().clear();			
		}

		if(this.getLayer() != null && this.getLayer().getMap() != null && this.getLayer().getShowDefaultTileOnLoadingFail()){
			// Must match the condition in init(), otherwise unregister gets a listener that was
			// never registered.
			this.getLayer().getMap().getEvents().unregister(this._listener, "timeout");
		}
	}

	@Override
	public void draw(Canvas canvas, int xOffset, int yOffset){
		super.draw(canvas, xOffset, yOffset);
		
		GraphicObject tileGraphic = this.getGraphicObject();

		if(tileGraphic != null){
			tileGraphic.draw(canvas, this._dispX, this._dispY);
		}
	}
	
	/**
	 * @return		Objeto GraphicObject que contiene la imagen obtenida del WMS
	 */
	public GraphicObject getGraphicObject(){
		return this._graphicObject;
	}
	
	@Override
	public void hide(){
		super.hide();
		
		if(this._graphicObject != null){
			this._graphicObject.setVisibility(false);
		}
	}
	
	/**
	 * Establece un pixel para mostrar el tile
	 * @param pixel	Pixel el cual se asigna al tile. Indica donde debe ser dibujado el tile
	 */
	@Override
	public void setPixel(Pixel pixel){
		super.setPixel(pixel);
		
		if(this._graphicObject != null){
			this._graphicObject.setPixel(pixel);
		}
	}	

	@Override
	public void setSize(int width, int height){
		this.setWidth(width);
		this.setHeight(height);
		
		if(this._graphicObject != null && this._graphicObject.getGraphic() != null){
			try{
				// Filtering is off, so scaling is nearest-neighbour; the old graphic is released
				// only after the new bitmap exists.
				Bitmap img = Bitmap.createScaledBitmap(this._graphicObject.getGraphic(), width,
						height, false);

				if(img != this._graphicObject.getGraphic()){
					this._graphicObject.clear(!_isDefaultTileImageLoaded);
					this._graphicObject = new GraphicObject(img);
				}

				if(this._pixel != null){
					this._graphicObject.setPixel(this._pixel);
				}	
			}
			catch(OutOfMemoryError e){
				// When scaling fails, width and height are already updated but the old graphic
				// stays at its old size.
				Log.e("[WMSTile]", "Error setting new tile size");
			}
			catch(Exception e1){
				Log.e("[WMSTile]", "Error setting new tile size");
			}
		}
	}
	
	@Override
	public void show(){
		super.show();
		
		if(this._graphicObject != null){
			this._graphicObject.setVisibility(true);
		}
	}	
	
	/**
	 * Establece que se debe parar el pedido de imagenes de tiles al WMS
	 */
	public void stopRequest(){
		if(this._thread != null){
			this._thread.cancelExecution();
			// Both calls are needed: one ends the work, the other drops any answer already on its
			// way.
			this._thread.ignoreResponse();
		}
	}
	
	@Override
	public void update(){
		// Cancels any previous request before a new one starts, so only the newest answer is
		// taken.
		this.stopRequest();
		super.update();
		
		if(this.getLayer().getVisibility() && !this._isLoaded){
			// Saved so _onLoadingError can tell this request's errors from older ones.
			this._lastRequest = this.getRequest();

			/* Se limpia el tile salvo que la capa WMS o WMSC indique que no debe ser
			 limpiado durante la actualizacion (refresh) */
			if(this._layer.getType().compareTo("WMS") == 0 ?
					((WMS) this._layer).getClearOnRefresh() :
					(this._layer.getType().compareTo("WMSC") != 0 ||
					((WMSC) this._layer).getClearOnRefresh())){
				// For WMS the layer setting decides; a layer of any type other than WMS or WMSC is
				// always cleared.
				this.clear();
			}

			this.getLayer().getEvents().trigger(new Event("layerloading",
					this.getLayer()));

			// A single-tile layer always counts as pending; a tiled layer counts once, when it
			// first starts loading tiles.
			if(this.getLayer().getType().contains("WMS") && (
					((WMS) this.getLayer()).isSingleTile() ||
					!((WMS) this.getLayer()).isLoadingTiles())){
				((WMS) this.getLayer()).setLoadingTiles(true);
				this.getLayer().getMap().addPendingLayerRequests();
			}
			
			this.setGraphicObject(null);

			// The old fetched bitmap is recycled only if it was not the shared default image.
			if(this._thread != null && this._thread.getImg() != null && !_isDefaultTileImageLoaded){
				this._thread.getImg().recycle();
			}
			
			// 0 is plain HTTP; 1, 2 and 4 go to the tile provider requester with that value; any
			// other value starts no request.
			int requesterThreadType;
			
			if(this._layer instanceof WMSC){
				requesterThreadType = ((WMSC) this._layer).getRequesterType();
			}
			else{
				requesterThreadType = 0;
			}
			
			boolean debugModeEnabled = false;
			
			if(this.getLayer() != null && this.getLayer().getMap() != null){
				debugModeEnabled = this.getLayer().getMap().isDebugModeOn();
			}
			
			try{
				switch(requesterThreadType){
					case 1:
						this._thread = new TileProviderRequesterThread(this._lastRequest,
								1, debugModeEnabled);
						this._thread.registerEvent(this, "loadingerror");
						this._thread.registerEvent(this, "loadingsuccess");
						// Daemon threads do not keep the process alive while a download is still
						// running.
						this._thread.setDaemon(true);
						this._thread.start();
						break;
						
					case 2:
						this._thread = new TileProviderRequesterThread(this._lastRequest,
								2, debugModeEnabled);
						this._thread.registerEvent(this, "loadingerror");
						this._thread.registerEvent(this, "loadingsuccess");
						this._thread.setDaemon(true);
						this._thread.start();
						break;
						
					case 4:
						this._thread = new TileProviderRequesterThread(this._lastRequest,
								4, debugModeEnabled);
						this._thread.registerEvent(this, "loadingerror");
						this._thread.registerEvent(this, "loadingsuccess");
						this._thread.setDaemon(true);
						this._thread.start();						
						break;
						
					case 0:
						this._thread = new HTTPRequesterThread(this._lastRequest, debugModeEnabled);
						this._thread.registerEvent(this, "loadingerror");
						this._thread.registerEvent(this, "loadingsuccess");
						this._thread.setDaemon(true);
						this._thread.start();						
						break;
						
					default:
						break;
				}
			}
			catch(OutOfMemoryError e){
				e.printStackTrace();
				// Memory trouble starting the thread is reported as a loadingerror on this tile's
				// own events.
				System.gc();
				this._events.trigger(new Event("loadingerror"));
			}
		}
	}
}
