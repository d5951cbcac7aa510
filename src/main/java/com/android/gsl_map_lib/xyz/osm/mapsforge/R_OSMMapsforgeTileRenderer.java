/*
 * Renders one map tile from the map file into a new bitmap and installs that bitmap on the tile.
 * The controller passes in the shared renderer, file and parameters, and the x/y/zoom triple is
 * turned into TileCoordinates. run() allocates an RGB_565 bitmap of the tile's size, lets
 * DatabaseRenderer draw into it, puts it on the tile and recycles the bitmap it replaced.
 * cancelledRequest is checked between steps, so a cancelled request stops before it touches the
 * tile's graphic. run ends with destroy, which drops every reference, so an instance cannot run
 * twice.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.A_XYZRunnableRequest;

import geo.TileCoordinates;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.android.maps.mapgenerator.JobParameters;
import org.mapsforge.android.maps.mapgenerator.MapGeneratorJob;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;

public class R_OSMMapsforgeTileRenderer extends A_XYZRunnableRequest{

	protected TileCoordinates tileCoordinates;
	 
	protected DatabaseRenderer databaseRenderer;
	protected File mapFile;
	
	protected JobParameters jobParameters;
	protected DebugSettings debugSettings;
	
	protected XYZTile tile;
	protected int[] xyz;
	
	
	public R_OSMMapsforgeTileRenderer(XYZTile tileObj, int[] xyz, 
			 DatabaseRenderer databaseRenderer,
		     File mapFile,
		    	
		     JobParameters jobParameters,
		     DebugSettings debugSettings ){
		
		this.databaseRenderer = databaseRenderer;
		this.mapFile = mapFile;
		
		this.jobParameters = jobParameters;
		this.debugSettings = debugSettings;
		
		tile = tileObj;
		this.xyz = xyz;
		
		// xyz holds x, y and zoom in that order; the zoom is narrowed to a byte for
		// TileCoordinates.
		tileCoordinates = new TileCoordinates(xyz[0], xyz[1], (byte) xyz[2]);
		
	}
	@Override
	public void destroy(){
		tile = null;
		xyz = null;
		databaseRenderer = null; 
		tileCoordinates = null;
		mapFile = null;
		
		jobParameters = null;
		debugSettings = null;
		super.destroy();
	}
	
	
	
	@Override
	public void run() {
		Bitmap lastGraphic = null;
		Bitmap renderedGraphic = null;
		
		
		if(!cancelledRequest){
			MapGeneratorJob mapGeneratorJob = new MapGeneratorJob(tileCoordinates, mapFile, jobParameters, debugSettings);
			
		    if(!cancelledRequest){
					try {
						// If allocation runs out of memory, the tile fails only when
						// getRenderRetries() is 0 and is otherwise reported as successful.
						// renderedGraphic stays null, so the branch further down clears the tile's
						// graphic.
						renderedGraphic = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.RGB_565);
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
						
						
						if(tile.getRenderRetries() == 0)
							tile.onRenderFail();
						else
							tile.onRenderSuccess();
						
					}
					
					if(!cancelledRequest){
						if(renderedGraphic != null){
							try {
								databaseRenderer.executeJob(mapGeneratorJob, renderedGraphic);
								tile.onRenderSuccess();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								System.gc();
								
								if(tile.getRenderRetries() == 0)
									tile.onRenderFail();
								else
									tile.onRenderSuccess();
								
								// Dropping the bitmap here means the tile is given no graphic
								// rather than a partly drawn one.
								renderedGraphic = null;
							}
						
							if(!cancelledRequest){
								// The old bitmap is read before it is replaced and recycled only
								// after the tile points at the new one, so the tile never holds a
								// recycled bitmap.
								if(tile.getGraphicObject() != null)
									lastGraphic = tile.getGraphicObject().getGraphic();
								
								
								
								if(renderedGraphic != null){
									tile.setGraphicObject(renderedGraphic,xyz);
								}else{
									tile.setGraphicObject(null);
								}
								
								
								if(lastGraphic != null){
									lastGraphic.recycle();
									lastGraphic = null;
								}
								
							}
						}else{
							// Allocation failed: the tile's graphic is cleared and the bitmap it
							// held is recycled.
							if(tile.getGraphicObject() != null)
								lastGraphic = tile.getGraphicObject().getGraphic();
							
							tile.setGraphicObject(null);
							
							if(lastGraphic != null){
								lastGraphic.recycle();
								lastGraphic = null;
							}
							
						}
					}
		    }
				
		    
		   
		}
		
		// A cancelled request still reports success, so the tile is notified even though nothing
		// was drawn.
		if(cancelledRequest){
			tile.onRenderSuccess();
		}
		
		destroy();
	}

}
