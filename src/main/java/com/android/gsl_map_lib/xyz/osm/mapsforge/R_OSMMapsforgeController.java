/*
 * Renders map tiles from a local Mapsforge map file for the OSM tile controller. The constructor
 * builds one MapDatabase, attaches it to one DatabaseRenderer, fixes the render theme and text
 * scale, and sets the thread pool to one thread. initialSetup opens the map file and controllerEnd
 * closes it. createNewRequest checks the tile, cancels any renderer already attached to it,
 * attaches a new renderer that shares the database renderer, and hands it to a requester thread.
 */
package com.android.gsl_map_lib.xyz.osm.mapsforge;

import com.android.gsl_map_lib.tile.XYZTile;
import com.android.gsl_map_lib.xyz.osm.A_OSMController;
import com.android.gsl_map_lib.xyz.osm.mapsforge.lib.OSMARenderTheme;

import java.io.File;

import org.mapsforge.android.maps.DebugSettings;
import org.mapsforge.android.maps.mapgenerator.JobParameters;
import org.mapsforge.android.maps.mapgenerator.databaserenderer.DatabaseRenderer;
import org.mapsforge.map.reader.MapDatabase;

public class R_OSMMapsforgeController extends A_OSMController {

	protected File mapFile;
	
	protected MapDatabase mapDatabase;
	
	protected JobParameters jobParameters;
	protected DebugSettings debugSettings;
	protected DatabaseRenderer databaseRenderer;
	
	protected final float DEFAULT_TEXT_SCALE = 1;
	
	public R_OSMMapsforgeController(String mapFileName){
		super();
		mapFile = new File(mapFileName);
	
		mapDatabase = new MapDatabase();
		databaseRenderer = new DatabaseRenderer();
		databaseRenderer.setMapDatabase(mapDatabase);
		jobParameters = new JobParameters(OSMARenderTheme.OSMARENDER , DEFAULT_TEXT_SCALE);
		
		debugSettings = new DebugSettings(false, false, false);
		// Every renderer request created below shares the single DatabaseRenderer and MapDatabase
		// built above, and the pool runs them on one thread.
		setThreadPoolSize(1);
		
	}
	
	@Override
	protected void controllerEnd(){
		super.controllerEnd();
		mapDatabase.closeFile();
	}
	
	
	@Override
	protected boolean createNewRequest(XYZTile tileObj){
		boolean result = false;
		
		if(tileObj != null && tileObj.getLayer() != null && tileObj.getLayer().getVisibility()){
			int[] xyz = tileObj.getXYZForTile();
			
			if(xyz != null){
				// The grid size comes from the map's current zoom, not from xyz[2]; at zoom 3 it
				// is 2^3 = 8, so x and y must each be in 0..7.
				int maxTileNum = (int) Math.pow(2, tileObj.getLayer().getMap().getZoomLvl());
				if(xyz[0] >= 0 && xyz[1] >= 0 && xyz[0] < maxTileNum  && xyz[1] < maxTileNum){
					//new request
			    	R_OSMMapsforgeTileRenderer runnableRequest;
		    	
			    	// The tile's source data object holds the renderer from an earlier request; it
			    	// is cancelled so that only the new request is attached to the tile.
			    	runnableRequest = (R_OSMMapsforgeTileRenderer) tileObj.getTileSourceDataObject();
					
					if(runnableRequest != null){
						runnableRequest.cancelRequest();
						runnableRequest = null;
					}
					
					
					runnableRequest = new R_OSMMapsforgeTileRenderer(tileObj, xyz, databaseRenderer, mapFile, jobParameters, debugSettings);
					tileObj.setTileSourceDataObject(runnableRequest);
					
					// The result is whatever createRequesterThread returns; it stays false when
					// any check above fails.
					result = createRequesterThread(runnableRequest);
				}
			}
		}
		return result;
	}
	
	@Override
	protected void initialSetup(){
		super.initialSetup();
		mapDatabase.openFile(mapFile);
	}
	
}
