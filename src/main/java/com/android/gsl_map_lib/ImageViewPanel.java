/*
 * Shows a captured picture of the map in an ImageView and moves or scales it with a matrix while
 * the user pans or zooms, drawing vector and non-base image layers on top. The gesture methods
 * share a move timestamp that throttles them. Each accepted gesture cancels pending work and
 * starts a PanelAsyncTask, which rebuilds updateMatrix and the displacement fields in the
 * background under the panel's lock and then posts a repaint. onDraw concatenates updateMatrix and
 * picks a branch from the flags: the stored bitmap plus overlays, or a capture pass that
 * updateView and getBackgroundImage read back through the drawing cache. destroy cancels tasks and
 * then nulls the shared fields inside the same lock the tasks hold.
 */
package com.android.gsl_map_lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImageViewPanel extends ImageView {
	
	/**
	 * Minimum gap in milliseconds between two accepted gesture updates; for example, if the last
	 * move was stored at 1000, a call at 1030 is dropped (30 < 41) and a call at 1041 is accepted.
	 */
	static int MOVEMENT_DELAY = 41;
	
	Map _map = null;

	boolean updatePanel = false; // If this is true, a screenshot is taking place
	
	boolean clearAndDraw = false; // If true, draw currentScreen content
	
	/**
	 * Screenshot that onDraw paints at 0,0 under updateMatrix; the panel recycles it when
	 * setScreenBitmap replaces it or clearCurrentScreen drops it.
	 */
	protected Bitmap currentScreen = null;
	
	protected int leftViewMargin = 0; // Keeps track of horizontal displacement
	protected int topViewMargin = 0; // Keeps track of vertical displacement
	
	float _scaleFactor = 0;
	
	protected Matrix updateMatrix = new Matrix(); // Keeps track of updates from scaling and displacement actions
	protected int displacementX = 0; // Keep track of horizontal image displacement
	protected int displacementY = 0;// Keep track of vertical image displacement
	
	/**
	 * When true, "mapviewresized" events no longer move the panel's layout margins.
	 */
	protected boolean ignoreMapSizeChange = false;
	
	protected boolean processingZoomAction = false;
	
	protected boolean updateOnTileLoad = false; // If this is true currentScreen will be updated as tiles are loaded
	
	/**
	 * Set by clear(); while true, onDraw only saves and restores the canvas and paints nothing.
	 */
	protected boolean _onClear = false;
	
	/**
	 * Raised by updateView for a capture; it keeps onDraw out of the clear-and-draw branch, and
	 * the capture branch lowers it again.
	 */
	protected boolean captureRequested = false;
	
	/**
	 * Raised and lowered around each matrix rebuild inside the background handlers, so it is
	 * nonzero only while such a rebuild runs; exposed through getAsyncTaskCount.
	 */
	protected int asyncTasksCounter = 0;
	
	/**
	 * Gates only the Vector layers in onDraw; non-base Image layers are drawn whatever its value.
	 */
	protected boolean drawOverlays = true;
	
	/**
	 * When set, Vector layers are drawn against this extent with zero offset instead of through
	 * their plain draw call.
	 */
	protected Extent _extent = null;
	
	/**
	 * When false, the handlers still rebuild updateMatrix but leave clearAndDraw and the
	 * displacement fields untouched.
	 */
	protected boolean _movementEnabled = true;
	
	/**
	 * Wall-clock milliseconds of the last accepted gesture, compared against MOVEMENT_DELAY and
	 * handed to each task.
	 */
	protected long moveTimeStamp = 0;
	
	public ImageViewPanel(Context context) {
		super(context);
		init();
	}

	public ImageViewPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setExtent( double minx, double miny,
            			   double maxx, double maxy,
            			   String srs ) {
		
		// Reuses the existing Extent through setValues, so any holder of the same reference sees
		// the new bounds; otherwise a new one is created.
		if( _extent == null )
			_extent = new Extent( minx, miny, maxx, maxy, srs );
		else
			_extent.setValues( minx, miny, maxx, maxy, srs );
		
	}
	
	public void setExtent( Extent extent ) {
		// Replaces the reference as given; later setExtent calls with numbers will then mutate
		// this object.
		_extent = extent;
	}
	
	protected long updateMoveTimeStamp(){
		return updateMoveTimeStamp(null);
	}
	
	/**
	 * A null argument stores the current time; the stored value is returned so callers can pass it
	 * straight into a task.
	 */
	protected long updateMoveTimeStamp( Long timeStamp ){
		moveTimeStamp = timeStamp != null ? timeStamp : (new Date().getTime());
		return moveTimeStamp;
	}
	
	protected long getMoveTimeStamp(){
		return moveTimeStamp;
	}
	
	/**
	 * Empty hook run at the end of every constructor.
	 */
	protected void init() {

	}
	
	/**
	 * Must run before updateView or onDraw, which use _map. The one listener handles four map
	 * events and returns false in each case.
	 */
	public void setMap( Map map ) {
		
		_map = map;
		
		ActionListener act = new ActionListener() {
			
			@Override
			public boolean actionPerformed(Event evt) {
				// The resize event carries the map view's RelativeLayout params; copying its
				// margins keeps the panel aligned with the map view.
				if ( evt.getType().compareTo("mapviewresized")== 0 && !ignoreMapSizeChanges() ) {
					// Update view of the panel
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) evt.getObject();
					setViewDisplacement( params.leftMargin, params.topMargin );
				} else if ( evt.getType().compareTo("doubletapzooming") == 0 ) {
					// Zoom events drop the reference to the stored screenshot, without recycling
					// it, so a stale image is not drawn at the new zoom.
					currentScreen = null;
				} else if ( evt.getType().compareTo("tapzooming") == 0 ) {
					currentScreen = null;
					invalidate();
				} else if ( evt.getType().compareTo("updatescreenshotview") == 0 ) {
					// Tile-load updates are taken only while the Google Maps view is hidden and
					// updateOnTileLoad is on.
					if(_map != null && !_map.googleMapsViewVisible()){
						if(getUpdateOnTileLoad()){
							Bitmap panelImage = (Bitmap) evt.getObject();
							setScreenBitmapCopy( panelImage );
							invalidate();
						}
					}
				} else {
					return false;
				}
				return false;
			}
		};
		
		_map.getEvents().register(act, "mapviewresized");
		_map.getEvents().register(act, "doubletapzooming");
		_map.getEvents().register(act, "tapzooming");
		_map.getEvents().register(act, "updatescreenshotview");
		
		// Falls back to a software layer when the map asks for hardware acceleration to be
		// disabled.
		if ( _map.getDisableHardwareAcceleration() )
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	
	private int getNonBaseNonVectorialLayersNumber() {
		
		int count = 0;
		
		if( _map != null ) {
			for( int i = 0, len = _map.getNumLayers(); i < len; ++i ){
				if( _map.getLayer(i).getVisibility() == true &&
                    _map.getLayer(i).getType().compareTo("Vector") != 0 &&
					_map.getLayer(i).getType().compareTo("Image") != 0 &&
                    _map.getLayer(i).getIsBaseLayer() == false )
                {
                    ++count;
                }
			}
		}
		
		return count;
	}
	
	protected interface GenericHandler {
		void onHandle(long timeStamp);
	}
	
	/**
	 * Tasks between onPreExecute and completion or cancellation, created lazily; AsyncTask runs
	 * those callbacks on the main thread, where the list is edited.
	 */
	List<PanelAsyncTask> mTasks;
	/**
	 * Runs a handler in the background and another one once it finishes,
	 * registering itself in the panel's task list while it is pending
	 */
	static class PanelAsyncTask extends AsyncTask<Void, Void, Void>{

		/**
		 * A weak reference, so a pending task does not keep the view alive; every callback checks
		 * it for null.
		 */
		WeakReference<ImageViewPanel> panelReference;
		GenericHandler handlerProcess;
		GenericHandler handlerDone;
		long timeStamp = -1;

		PanelAsyncTask( ImageViewPanel panel,
						GenericHandler onProcess,
						GenericHandler onDone,
						long timeStamp ) {
			panelReference = new WeakReference<ImageViewPanel>(panel);
			handlerProcess = onProcess;
			handlerDone = onDone;
			this.timeStamp = timeStamp;
		}

		@Override
		protected Void doInBackground( Void... params ) {
			ImageViewPanel panel = panelReference.get();
			if( panel == null ) return null;
			// Locking on the panel serialises the handler with the synchronized block in destroy,
			// so fields are not nulled halfway through a rebuild.
			synchronized( panel ) {
				if( handlerProcess != null )
					handlerProcess.onHandle( timeStamp );
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute for a cancelled task, so handlerDone
			// never runs after a cancel.
			super.onCancelled();

			if( panelReference == null ) return;
			ImageViewPanel panel = panelReference.get();
			if( panel != null )
				panel.removeTask( this );
		}

		@Override
		protected void onPostExecute( Void result ) {
			// The task leaves the list before handlerDone runs.
			if( panelReference != null) {
				ImageViewPanel panel = panelReference.get();
				if( panel != null )
					panel.removeTask( this );
			}

			if( handlerDone != null)
				handlerDone.onHandle( timeStamp );
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Registering on the main thread before doInBackground starts lets cancelPendingTasks
			// reach the task.
			if( panelReference == null ) return;
			ImageViewPanel panel = panelReference.get();
			if( panel != null )
				panel.registerTask( this );
		}
		
	}
	
	void registerTask( PanelAsyncTask task ) {
		
		if( mTasks == null )
			mTasks = new ArrayList<>();
		
		mTasks.add( task );
	}
	
	void removeTask( PanelAsyncTask task ) {
		
		if( mTasks == null ||
			mTasks.isEmpty() )
			return;

		mTasks.remove( task );
	}
	
	/**
	 * The list is copied and then set to null before cancelling, so later onCancelled callbacks
	 * find mTasks null and return early; the next registerTask creates a fresh list.
	 */
	void clearPendingTasks() {
		
		if( mTasks == null ||
			  mTasks.isEmpty() )
              return;

	   List<PanelAsyncTask> tasksCopy = new ArrayList<>( mTasks );
	   mTasks.clear();
	   mTasks = null;
	   
	   for( PanelAsyncTask task : tasksCopy )
	       task.cancel(true);
	}
	
	/**
	 * Unlike clearPendingTasks, this keeps the entries; each one leaves the list when its
	 * onCancelled runs on the main thread.
	 */
	void cancelPendingTasks() {
		if( mTasks == null ||
			  mTasks.isEmpty() )
			  return;
		
	    for( PanelAsyncTask task : mTasks )
	       task.cancel(true);
	}
	
	/**
	 * Scales about the point p = (dx + leftViewMargin, dy + topViewMargin): the matrix maps a
	 * bitmap point q to (q + margin) * s - (s - 1) * p. For example, with s = 2, margin 0 and dx =
	 * 100, x = 100 goes to 200 - 100 = 100, so p stays fixed.
	 */
	public void updateScale(int displacementX, int displacementY, float scaleFactor ) {
		
		final long moveTimeStamp = getMoveTimeStamp();
		final long timeStamp = new Date().getTime();
		final float scale = scaleFactor;
		final int dx = displacementX;
		final int dy = displacementY;
		
		// Calls closer together than MOVEMENT_DELAY are dropped and leave the timestamp unchanged.
		if ( (timeStamp - moveTimeStamp) >= MOVEMENT_DELAY ) {
			
			// Pending tasks are cancelled so that the newest transform wins.
			cancelPendingTasks();
			
			final PanelAsyncTask task = new PanelAsyncTask( this,  new GenericHandler(){
				@Override
				public void onHandle(long timeStamp) {
					
					if( _map == null || _map.isDestroyingMap() ) return;
					
					if( updateMatrix != null ) {
						asyncTasksCounter++;
						
						updateMatrix.reset();
						updateMatrix.postTranslate(leftViewMargin, topViewMargin);
						
						// Both branches build the same matrix; with the Google Maps view visible,
						// only the setImageDisplacement call below is skipped.
						if ( _map.googleMapsViewVisible() ){							
							updateMatrix.postScale(scale, scale);
							updateMatrix.postTranslate( -(scale - 1) * (dx + leftViewMargin),
									                    -(scale - 1) * (dy + topViewMargin) );
						} else {
							updateMatrix.postScale(scale, scale);
							updateMatrix.postTranslate( -(scale - 1) * (dx + leftViewMargin),
            									    	 -(scale - 1) * (dy + topViewMargin) );
						}
						
						if( _movementEnabled ) {
							setClearAndDrawImage( true );
							
							if ( !_map.googleMapsViewVisible() ) {
								setImageDisplacement( -(scale - 1) * (dx + leftViewMargin) ,
    		            							       -(scale - 1) * (dy + topViewMargin) );			
							}
						}
						
						asyncTasksCounter--;
					}
				}
			},
			
			new GenericHandler() {
				public void onHandle(long timeStamp){
					
					if( _map == null || _map.isDestroyingMap() ) return;
					refreshPanel();
				}
			},
			updateMoveTimeStamp( timeStamp ) );
			
			task.execute();
			
		}
	}
	
	/**
	 * Scales about the midpoint of two pixels, with no view margin added to it. For example,
	 * (100,40) and (300,60) give the center (200,50); at scale 1.5 the post-translation is
	 * (-100,-25).
	 */
	public void updateScale(Pixel initPx, Pixel finalPx, float scaleFactor ) {
		
		final long moveTimeStamp = getMoveTimeStamp();
		final long timeStamp = new Date().getTime();
		final float scale = scaleFactor;
		final Pixel beginPx = initPx;
		final Pixel endPx = finalPx;
		
		if ( (timeStamp - moveTimeStamp) >= MOVEMENT_DELAY ) {
			cancelPendingTasks();
			
			PanelAsyncTask task = new PanelAsyncTask( this,
			  new GenericHandler(){
				@Override
				public void onHandle(long timeStamp) {
					
					if( _map == null || _map.isDestroyingMap() ) return;
					
					if( updateMatrix != null ) {
						asyncTasksCounter++;
						
						updateMatrix.reset();
						updateMatrix.postTranslate(leftViewMargin, topViewMargin);
						
						updateMatrix.postScale(scale, scale);
						
						Pixel center = getAreaCenter(beginPx, endPx);
						
						updateMatrix.postTranslate(-(scale - 1) * center.getX(), -(scale - 1) * center.getY());
						
						if( _movementEnabled ) {
							setClearAndDrawImage( true );
							setImageDisplacement(-(scale - 1) * center.getX() , -(scale - 1) * center.getY());
						}
					
						asyncTasksCounter--;
					}
				}
			},
			
			new GenericHandler() {
				public void onHandle(long timeStamp){
					
					if( _map == null || _map.isDestroyingMap() ) return;
					else refreshPanel();
				}
			},
			updateMoveTimeStamp(timeStamp) );
			
			task.execute();
		}
	}
	
	/**
	 * Translates by -s * p rather than -(s - 1) * p, so the point p = d + margin lands on the
	 * origin instead of staying fixed; for example, s = 2 and p = 100 give 200 - 200 = 0.
	 */
	public void updateScale2( int displacementX, int displacementY, float scaleFactor ) {
		
		final long moveTimeStamp = getMoveTimeStamp();
		final long timeStamp = new Date().getTime();
		final float scale = scaleFactor;
		final int dx = displacementX;
		final int dy = displacementY;
		
		if( (timeStamp - moveTimeStamp) >= MOVEMENT_DELAY ) {
			cancelPendingTasks();
			
			final PanelAsyncTask task = new PanelAsyncTask( this, new GenericHandler() {
				public void onHandle(long timeStamp) {
					
					if( _map == null || _map.isDestroyingMap() ) return;
					
					if( updateMatrix != null) {
						asyncTasksCounter++;
						
						updateMatrix.reset();
						updateMatrix.postTranslate(leftViewMargin, topViewMargin);
						updateMatrix.postScale(scale, scale);
						
						updateMatrix.postTranslate( -(scale * (dx + leftViewMargin)),
								                    -(scale * (dy + topViewMargin)) );
						
						if( _movementEnabled ) {
							setClearAndDrawImage( true );
							setImageDisplacement( -(scale * (dx + leftViewMargin)),
										          -(scale * (dy + topViewMargin)) );
						}
						
						asyncTasksCounter--;
					}
				}
			},
		
			new GenericHandler() {
				public void onHandle(long timeStamp) {
					
					if( _map == null || _map.isDestroyingMap() ) return;
					refreshPanel();
				}
			},
			updateMoveTimeStamp( timeStamp ) );
			
			task.execute();
		}
	}
	
	/**
	 * Captures what the panel currently draws into currentScreen. Enabling the drawing cache and
	 * raising updatePanel and captureRequested make the draw pass run inside getDrawingCache take
	 * onDraw's capture branch.
	 */
	public void updateView() {
		
		if(_map != null && !_map.googleMapsViewVisible()) {
			_map.activateBitmapPanel();
		}
		
		if( getVisibility() == INVISIBLE )
    		setVisibility( VISIBLE );
		
		try {
			
			// With the Google Maps view shown, no capture is made: the matrix is reset and the
			// stored screenshot is recycled through setScreenBitmap.
			if( _map.googleMapsViewVisible() ) {
				
				updateMatrix.reset();
				setScreenBitmap( null );
				
			} else {
				
				setDrawingCacheEnabled(true);
				setUpdatePanel(true);
				captureRequested = true;
				
				Bitmap drawingCache = null;
				
				// OutOfMemoryError is an Error, not an Exception, so it is caught here; the
				// capture is skipped and currentScreen stays as it was.
				try {
					drawingCache = getDrawingCache();
				} catch ( OutOfMemoryError e ) {
					e.printStackTrace();
					drawingCache = null;
					System.gc();
				}
				
				if ( drawingCache != null ) {
					// The old screenshot is recycled only once a new cache is in hand.
					clearCurrentScreen();
					
					try {
						currentScreen = Bitmap.createBitmap(drawingCache);
					} catch ( OutOfMemoryError e ) {
						e.printStackTrace();
						currentScreen = null;
					}
				}
				
				setUpdatePanel(false);
				
				setDrawingCacheEnabled(false);
			}
		} catch (Exception e) {
			// Lowering both flags on failure stops onDraw from staying in capture mode.
			captureRequested = false;
			setUpdatePanel(false);
			
			Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
		}
		
	}
	
	/**
	 * Pure translation: margin plus displacement. For example, a margin of 10 and a displacement
	 * of 25.6 translate by 35.6, while setImageDisplacement rounds the same move to 10 + 26 = 36.
	 */
	public void displaceImage(final double displacementX, final double displacementY) {
		
		final long moveTimeStamp = getMoveTimeStamp();
		final long timeStamp = new Date().getTime();
		
		if ( ( timeStamp - moveTimeStamp ) >= MOVEMENT_DELAY ) {
			
			cancelPendingTasks();
			
			final PanelAsyncTask task = new PanelAsyncTask( this, new GenericHandler() {
				public void onHandle(long timeStamp) {
					
					if( _map == null ||
						_map.isDestroyingMap() ) return;
					
					if( updateMatrix != null ) {
						asyncTasksCounter++;
						
						updateMatrix.reset();
						updateMatrix.postTranslate((float)((double)leftViewMargin + displacementX),
								                   (float)((double)topViewMargin + displacementY));
						
						if( _movementEnabled ) {
							setClearAndDrawImage( true );
							setImageDisplacement( displacementX , displacementY );
						}
						
						asyncTasksCounter--;
					}
				}
			},
		
			new GenericHandler() {
				public void onHandle(long timeStamp) {
					
					if( _map == null ||
						_map.isDestroyingMap() ) return;
					refreshPanel();
				}
			},
			updateMoveTimeStamp( timeStamp ) );
			
			task.execute();
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		// The flag is cleared at the start of every pass, whichever branch follows.
		setClearComputedPixels( false );
		
		canvas.save();    // Restored at the end of onDraw()
		canvas.concat(updateMatrix);
		
		getMoveTimeStamp();
		
		if( !getOnClear() ) {
    		// First branch: the screenshot under the matrix, then the overlay layers, which are
    		// drawn only when the main panel's drawing is disabled or the Google Maps view is
    		// visible.
    		if( getClearAndDrawImage() && !captureRequested ) { // If setClearAndDrawImage is true, draw currentScreen content
    			if (updateMatrix != null && currentScreen != null ) {
    				canvas.drawBitmap( currentScreen, 0, 0, null );
    			}
    			
            	if ( updateMatrix != null &&
            		 ( ( _map.googleMapsViewVisible() == false && _map.getPanel().isDrawingDisabled() ) ||
            		   _map.googleMapsViewVisible() == true ) ) {
            		
					for (int k = 0, len = _map.getNumLayers(); k < len; ++k) {
						
						try {
							
							boolean layerVisibility =
									_map.getLayers().get(k).getVisibility();
							
							if (layerVisibility) {
								
								// Draw vectorial layers and non-base image layers
								if ( ( (_map.getLayers().get(k).getType().compareTo("Vector") == 0 ) && drawOverlays ) ||
                                     ( ( (_map.getLayers().get(k).getType().compareTo("Image") == 0 ) && (_map.getLayers().get(k).getIsBaseLayer() == false) ) ))
                                {
									_map.getLayers().get(k).setIgnoreMaxExtentConstraints(true);
									
									if (_extent != null &&
										_map.getLayers().get(k).getType().compareTo("Vector") == 0 ) {
										
										((Vector)_map.getLayers().get(k)).draw(canvas, _extent, 0, 0, false); // Draw without applying offset
										
									} else {
										_map.getLayers().get(k).draw(canvas);
									}
									
									_map.getLayers().get(k).setIgnoreMaxExtentConstraints(false);
								}
							}
						} catch (Exception e) {
							Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
						}
					}
					
					setClearComputedPixels( false );
				}
    		} else if (getUpdatePanel() == true) {
			
				// Resetting and re-translating here changes updateMatrix only for later frames,
				// because this canvas already holds the matrix concatenated above.
				updateMatrix.reset();
				
				if( !_map.googleMapsViewVisible() )  {
					
					// The base and other non-overlay layers go into the capture only when the main
					// panel's drawing is disabled.
					if( _map.getMainPanel().isDrawingDisabled() ) {
						
						for( int i = 0, len = _map.getNumLayers(); i < len; ++i) {
							
							try {
							
								// The condition selects the complement of the overlay set:
								// visible, not Vector, and either not Image or a base Image.
								if( _map.getLayers().get(i).getVisibility() == true &&
		                            ( _map.getLayers().get(i).getType().compareTo("Vector") != 0 ) &&
		                            ( ( _map.getLayers().get(i).getType().compareTo("Image") != 0 ) ||
		                              _map.getLayers().get(i).getIsBaseLayer() ) )
		                        {	
		                            _map.getLayers().get(i).setIgnoreMaxExtentConstraints(true);
									_map.getLayers().get(i).draw(canvas);
									_map.getLayers().get(i).setIgnoreMaxExtentConstraints(false);
		                        }
							} catch (Exception e) {
								Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
							}
						}
						
						setClearComputedPixels( false );
					}
					
					updateMatrix.postTranslate( leftViewMargin, topViewMargin );
					
				} else {
					
					// With the Google Maps view visible, the capture draws the stored screenshot
					// first and then the same non-overlay layers.
					updateMatrix.postTranslate(leftViewMargin, topViewMargin);
					
					if (currentScreen != null && updateMatrix != null) {
						canvas.drawBitmap(currentScreen, 0, 0, null);
					}
						
					for( int j = 0, len = _map.getNumLayers(); j < len; ++j) {
						
						try {
						
							if( _map.getLayers().get(j).getVisibility() == true &&
	                            ( _map.getLayers().get(j).getType().compareTo("Vector") != 0 ) &&
	                            ( ( _map.getLayers().get(j).getType().compareTo("Image") != 0 ) ||
	                              _map.getLayers().get(j).getIsBaseLayer() ) )
	                        {	
	                            _map.getLayers().get(j).setIgnoreMaxExtentConstraints(true);
								
								if (_extent != null &&
									_map.getLayers().get(j).getType().compareTo("Vector") == 0 ) {
									
									((Vector)_map.getLayers().get(j)).draw(canvas, _extent, 0, 0, false); // Draw without applying offset
									
								} else {
									_map.getLayers().get(j).draw(canvas);
								}
	                            
								_map.getLayers().get(j).setIgnoreMaxExtentConstraints(false);
	                        }
						} catch (Exception e) {
							Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
						}
						
					}
					
					setClearComputedPixels( false );
					
				}
				
				// Lowering the flag lets the next pass return to the clear-and-draw branch.
				captureRequested = false;
				
			} 
 			else {
 				// Default branch, taken when clearAndDraw is off or a capture was requested
 				// without updatePanel: the screenshot plus the overlays, under the same conditions
 				// as the first branch.
 				if( updateMatrix != null && 
 					currentScreen != null ) {
 					canvas.drawBitmap( currentScreen, 0 , 0 , null);
 				}
 				
    			if ( updateMatrix != null && _map != null &&
    				 ( ( _map.googleMapsViewVisible() == false && _map.getPanel().isDrawingDisabled() ) ||
    				   _map.googleMapsViewVisible() == true ) ) {
					for (int j = 0, len = _map.getNumLayers(); j < len; ++j) {
						
						try {
							if (_map.getLayers().get(j).getVisibility() == true ) {
								
								if ( ( _map.getLayers().get(j).getType().compareTo("Vector") == 0 && drawOverlays ) ||
										     ( ( (_map.getLayers().get(j).getType().compareTo("Image") == 0 ) && !_map.getLayers().get(j).getIsBaseLayer() ) ) )
								{
									_map.getLayers().get(j).setIgnoreMaxExtentConstraints(true);
									
									if (_extent != null &&
										_map.getLayers().get(j).getType().compareTo("Vector") == 0 ) {
										
										((Vector)_map.getLayers().get(j)).draw( canvas, _extent, 0, 0, false ); // Draw without applying offset
										
									} else {
										_map.getLayers().get(j).draw(canvas);
									}
									
									_map.getLayers().get(j).setIgnoreMaxExtentConstraints(false);
								}
								
							}
						} catch (Exception e) {
							Log.e("[ImageViewPanel]", "Exception (onDraw): " + e.getMessage());
						}
						
					}
					
					setClearComputedPixels( false );
    			}
    		}
    	}
		
		canvas.restore();

	}
	
	/**
	 * Posting the call lets the repaint be requested from any thread; invalidate then runs on the
	 * view's thread.
	 */
	public void refreshPanel() {
		post( new Runnable() {
		public void run(){
			invalidate();
		}});
	}
	
	/**
	 * Reads back the drawing cache like updateView but without raising updatePanel, so onDraw
	 * takes its normal branch. It returns null on OutOfMemoryError or any exception, and the
	 * caller owns the returned bitmap.
	 */
	public Bitmap getBackgroundImage() {
		
		Bitmap backgroundImage = null;
		
		try{
		    
		    setDrawingCacheEnabled(true);
		    Bitmap drawingCache = null;
		    
			try {
				drawingCache = getDrawingCache();
			} catch ( OutOfMemoryError e ) {
				e.printStackTrace();
				System.gc();
				drawingCache = null;
			}
			
			 if ( drawingCache != null ) {
			     try {
			    	 backgroundImage = Bitmap.createBitmap( drawingCache );
			     } catch ( OutOfMemoryError e ) {
			    	 e.printStackTrace();
			    	 backgroundImage = null;
			     }
			 }
		    
		    setDrawingCacheEnabled(false);
		    
		} catch ( Exception e ) {
			Log.e( "[ImageViewPanel]", "Exception (getBackgroundImage): " + e.getMessage() );
		}
		
		return backgroundImage;
    }

	public void setImageDisplacement(double displacementX, double displacementY) {
		
		// Stores margin-relative offsets rounded half up; for example, a margin of 10 and -3.5
		// give 10 + (-3) = 7.
		this.displacementX = leftViewMargin + (int)Math.round(displacementX);
		this.displacementY = topViewMargin + (int)Math.round(displacementY);
		
	}
	
	public void setViewDisplacement(int leftMargin, int topMargin) {
		
		// Layout params are rewritten only when a margin actually changes, but the fields are
		// updated either way; the cast requires the panel to sit in a RelativeLayout.
		if (leftMargin != leftViewMargin || topMargin != topViewMargin) {
			
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
			
			params.leftMargin = leftMargin;
			params.topMargin = topMargin;
			
			setLayoutParams(params);
			
		}
		
		leftViewMargin = leftMargin;
		topViewMargin = topMargin;
	}
	
	public void resetUpdateMatrix() {
		updateMatrix.reset();
	}
	
	public void setUpdatePanel(boolean update) {
		updatePanel = update;
	}
	
	public boolean getUpdatePanel() {
		return updatePanel;
	}
	
	public boolean ignoreMapSizeChanges() {
		return ignoreMapSizeChange;
	}
	
	public void setIgnoreMapSizeChanges( boolean ignore ) {
		ignoreMapSizeChange = ignore;
	}
	
	public void setBackgroundRepeat() {
		
		Drawable backgroundDrawable = getBackground();
		
		if( backgroundDrawable != null && backgroundDrawable instanceof BitmapDrawable ) {
			
			BitmapDrawable bgBitmap = (BitmapDrawable) backgroundDrawable;
			// mutate() gives this drawable its own state, so the repeat tile mode does not spread
			// to other drawables built from the same resource.
			bgBitmap.mutate();
			bgBitmap.setTileModeXY( Shader.TileMode.REPEAT, Shader.TileMode.REPEAT );
		}
	}
	
	public void setClearAndDrawImage( boolean clear ) {
		clearAndDraw = clear;
	}
	
	public boolean getClearAndDrawImage() {
		return clearAndDraw;
	}
	
	public void setScreenBitmapCopy( Bitmap image ) {
		try {
			// On OutOfMemoryError currentScreen becomes null; unlike setScreenBitmap, the previous
			// bitmap is not recycled here.
			currentScreen = Bitmap.createBitmap( image );
		} catch ( OutOfMemoryError e ) {
			e.printStackTrace();
			currentScreen = null;
		}
	}
	
	public void setScreenBitmap( Bitmap image ) {
		
		// The panel takes ownership of image and recycles the previous bitmap, so callers must not
		// use the old one afterwards; passing the current bitmap back in recycles it.
		Bitmap prevBitmap = currentScreen;
		currentScreen = image;
		
		if ( prevBitmap != null ) {
			prevBitmap.recycle();
			System.gc();
		}
	}
	
	public void clearPanel() {
		// Returns the panel to its default drawing state and repaints; visibility and _onClear are
		// left untouched.
		setScreenBitmap( null );
		updateMatrix.reset();
		setUpdatePanel( false );
		setClearAndDrawImage( false ); 
		drawOverlays = true;
		_extent = null;
		invalidate();
	}
	
	public void clear() {
		// Once set, onDraw paints nothing until setOnClear(false) is called.
		setOnClear( true );
		setVisibility( View.INVISIBLE );
		clearCurrentScreen();
	}
	
	public void clearCurrentScreen() {
		
		boolean cleared = false;
		
		if ( currentScreen != null ) {
			currentScreen.recycle();
			cleared = true;
		}
		
		currentScreen = null;
		
		if( cleared == true )
			System.gc();
	}
	
	/**
	 * Clear the view and its attributes.
	 * This function should be called at the destruction of
	 * the whole View.
	 */
	public void destroy() {
		
		// Pending tasks are cancelled first, and a running one is waited for before the fields
		// below are set to null.
		clearPendingTasks();
		
		// Hides the view and recycles the screenshot before the references are dropped.
		clear();
		
		// Handlers that start after this block see _map as null and return without touching the
		// other fields.
		synchronized( this ) {
			_map = null;
			currentScreen = null;
			updateMatrix = null;
			_extent = null;
		}
	}
	
	public boolean getOnClear() {
		return _onClear;
	}
	
	public void setOnClear( boolean onClear ) {
		_onClear = onClear;
	}
	
	public int getAsyncTaskCount() {
		return asyncTasksCounter;
	}
	
	public void setNewImage() {
		// The next pass takes the clear-and-draw branch, unless a capture is pending.
		setClearAndDrawImage( true );
		invalidate();
	}
	
	public void setVisible( boolean visible ) {
		
		if ( visible )
			setVisibility( View.VISIBLE );
		else {
			// Hiding also resets the matrix, flags, extent and screenshot through clearPanel.
			setVisibility( View.INVISIBLE );
			clearPanel();
		}
		
		invalidate();
	}
	
	public void enableDrawOverlays( boolean flag ) {
		this.drawOverlays = flag;
	}
	
	public void enableMovement(boolean flag) {
		this._movementEnabled = flag;
	}
	
	public void setUpdateOnTileLoad( boolean flag ) {
		updateOnTileLoad = flag;
	}
	
	public boolean getUpdateOnTileLoad() {
		return updateOnTileLoad;
	}
	
	public Pixel getAreaCenter( Pixel p1, Pixel p2 ) {
		int x = p1.getX() + p2.getX();
		int y = p1.getY() + p2.getY();
		
		// The integer division runs before Math.round, so odd sums truncate toward zero; for
		// example, x values 1 and 2 sum to 3 and give 1.
		x = Math.round(x/2);
		y = Math.round(y/2);
		
		Pixel centerPixel = new Pixel( x , y );
		return centerPixel;
	}
	
	public boolean getClearComputedPixels() {
		return _clearComputedPixels;
	}
	
	public void setClearComputedPixels( boolean flag ) {
		_clearComputedPixels = flag;
	}
	
	/**
	 * Reset to false at the start of every onDraw pass and after each layer loop.
	 */
	boolean _clearComputedPixels = false;
}
