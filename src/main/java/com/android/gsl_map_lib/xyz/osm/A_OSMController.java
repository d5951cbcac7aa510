package com.android.gsl_map_lib.xyz.osm;

import android.graphics.Bitmap;

import com.android.gsl_map_lib.tile.ImageTile;
import com.android.gsl_map_lib.tile.XYZTile;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs on its own thread: loops until stopController, handing every tile flagged true in
 * tileUpdateRequests to the thread pool, and waits on this monitor while paused or while no
 * request is pending.
 */
public abstract class A_OSMController implements Runnable {


	/**
	 * monitors if the controller is paused.
	 */
	protected boolean paused = false;
	/**
	 * monitors if the controller is finished.
	 */
	protected volatile boolean finished = false;
	/**
	 * controls the thread pool, which downloads the tiles data.
	 */
	protected ThreadPoolExecutor threadPool;
	/**
	 * maximum tiles downloads assigned to the thread pool.
	 */
	protected int threadPoolSize;
	/**
	 * contains tiles requested to download.<br>
	 * <ul>
	 * <li>The key is the tile on witch the data will be set.</li>
	 * <li>The boolean monitors if the tile is waiting for an update.</li>
	 * </ul>
	*/
	protected ConcurrentHashMap<XYZTile, Boolean> tileUpdateRequests = new ConcurrentHashMap<>();
	/**
	 * Monitors the number of requests under the thread pool control plus the number of requests wished to download.
	 *
	 */
	static class RequestCounter
	{
		int pendingRequestsNumber = 0;
	};
	/**
	 * Static, so all controllers share one lock and one counter; tileUpdateRequests and
	 * pendingRequestsNumber are changed together while holding it.
	 */
	static final RequestCounter mRequestCounter = new RequestCounter();
	/**
	 * Monitors when the last operation happen. If the time stamp changes then it means that one operation has stopped.
	 */
	long mThreadTimeStamp = -1;

	/**
	 * thread keep alive in seconds for the controller thread pool.
	 */
	int threadKeepAlive = 10;
	/**
	 * The maximum number of requests queued in the controller.
	 */
	int threadMaxQueue = 200;

	/**
	 * cancel the request given by parameterizing it.
	 */
	protected void cancelAssignedRequest(A_XYZRunnableRequest request)
	{
		request.cancelRequest();
	}

	/**
	 * When the controller ends it tries to destroy all the bitmaps associated with the image tiles if they are defined.
	 */
	protected void controllerEnd()
	{
		threadPool.shutdown();
		//destroy all the bitmaps linked to the tiles selected for download.
		Iterator<XYZTile> it = tileUpdateRequests.keySet().iterator();
		XYZTile tile;
		while(it.hasNext())
		{
			// Every key is cast to ImageTile, so a key that is not an ImageTile throws
			// ClassCastException here.
			tile = (XYZTile) ((ImageTile)it.next());
			Bitmap bitmap = null;
			if(tile.getGraphicObject() != null) {
				bitmap = tile.getGraphicObject().getGraphic();
			}
			tile.setGraphicObject(null);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Adds a new request to the controller.
	 * @param tile the tile witch the tile data will be attach.
	 * @return true if the request was created with success.
	 */
	protected abstract boolean createNewRequest(XYZTile tile);
	/**
	 * starts a new thread in the controller.
	 * @return true if the thread was correctly inserted in the thread pool.
	 */
	protected boolean createRequesterThread(A_XYZRunnableRequest request)
	{
		Future future;
		try {
			future = threadPool.submit(request);
			request.setFuture(future);
			return true;
		} catch (RejectedExecutionException e) {
			e.printStackTrace();
		}
		return false;
	}

	protected void initialSetup()
	{
		// The queue is bounded; once threadMaxQueue tasks wait, submit throws
		// RejectedExecutionException and createRequesterThread returns false.
		ArrayBlockingQueue<Runnable> queueBlock = new ArrayBlockingQueue<Runnable>(threadMaxQueue);

		threadPool = new ThreadPoolExecutor(
				threadPoolSize, 
				threadPoolSize, 
				threadKeepAlive, 
				TimeUnit.SECONDS, 
				queueBlock);

		paused = false;
		finished = false;

		synchronized(mRequestCounter) {
			mRequestCounter.pendingRequestsNumber = 0;
			// reset the tiles update.
			Map.Entry<XYZTile, Boolean> entry;
			Iterator<Map.Entry<XYZTile, Boolean>> it = tileUpdateRequests.entrySet().iterator();
			while(it.hasNext())
			{
				entry = it.next();
				// Tiles that still have no graphic are flagged again and counted, so a restarted
				// controller downloads them again.
				if(entry.getKey().getGraphicObject() == null)
				{
					entry.setValue(true);
					mRequestCounter.pendingRequestsNumber++;
				}
			}
		}
		// A timestamp other than -1 marks the controller as set up; resetController does nothing
		// before this.
		mThreadTimeStamp= (new Date()).getTime();
	}
	public void pauseController()
	{
		paused = true;
	}

	/**
	 * rests all tiles in the controller.
	 */
	protected void resetController()
	{
		synchronized(mRequestCounter)
		{
			if (tileUpdateRequests.isEmpty() || mThreadTimeStamp == -1)
			{
	    		return;
	    	}
	    	// Changing the timestamp makes the dispatch loop in run stop at its next entry, since
	    	// its iterator refers to entries cleared below.
	    	mThreadTimeStamp = (new Date()).getTime();
	        XYZTile tile;
	        A_XYZRunnableRequest request;
	        for(Map.Entry<XYZTile, Boolean> entryE: tileUpdateRequests.entrySet())
	        {
	        	tile = entryE.getKey();
	        	request = (A_XYZRunnableRequest)tile.getTileSourceDataObject();
	        	if(request != null)
	        	{
	        		request.cancelRequest();
	        	}
	        	Bitmap bitmap = null;
	        	if(tile.getGraphicObject() != null)
	        	{
	        		try{
	        			bitmap = tile.getGraphicObject().getGraphic();
	        		}catch(Exception e)
	        		{
	        			bitmap = null;
	        		}
	        	}
	        	tile.setGraphicObject(null);
	        	if (bitmap != null) {
	        		bitmap.recycle();
	        	}
	        }
	        // Removes cancelled tasks that are still queued in the pool.
	        threadPool.purge();
	        mRequestCounter.pendingRequestsNumber = 0;
	        tileUpdateRequests.clear();
		} 
	}
	public void resetTiles()
	{
		resetController();
	}

	public void run()
	{
		initialSetup();

		// main thread, which sends the request threads to the thread pool.
		while(!finished)
		{
			setControllerToWaitIfPaused();
			setControllerToWaitIfWorkDone();

			// Read without the lock; a stale value only delays dispatch until the next pass.
			if(mRequestCounter.pendingRequestsNumber > 0) {

				boolean success;
				Iterator<Map.Entry<XYZTile, Boolean>> iterator = tileUpdateRequests.entrySet().iterator();
				long threadTimeStamp = mThreadTimeStamp;
				XYZTile tile;
				A_XYZRunnableRequest request;
				while(iterator.hasNext())
				{
					setControllerToWaitIfPaused();
					synchronized(mRequestCounter)
					{
						// The map was reset meanwhile, so the rest of this pass is dropped.
						if (threadTimeStamp != mThreadTimeStamp)
						{
							break;
						}
						Map.Entry<XYZTile, Boolean> entry =	 iterator.next();
						tile = entry.getKey();
						request = (A_XYZRunnableRequest)tile.getTileSourceDataObject();

						// Tiles whose last render failed are sent again even when not flagged.
						if(entry.getValue() || tile.getRenderRetries() > 0)
						{
							if(request != null)
							{
								// cancel the request
								cancelAssignedRequest(request);
							}
							if((tile.getLayer() != null) && tile.getLayer().getVisibility()){

								tileUpdateRequests.put(tile, false);
								// The flag is cleared and counted down before the request exists;
								// a failed creation flags it and counts it back up. The unflagged
								// retry case can push the count below zero, which
								// setControllerToWaitIfWorkDone recounts.
								mRequestCounter.pendingRequestsNumber--;
								success = createNewRequest(tile);
								if(!success)
								{
									tileUpdateRequests.put(tile, true);
									mRequestCounter.pendingRequestsNumber++;
								}
							}
							else
							{
								tileUpdateRequests.put(tile, false);
								mRequestCounter.pendingRequestsNumber--;
							}
						}
					}
				}
			}
		}
		controllerEnd();
	}

	/**
	 * If the controller has paused attribute active then wait until not active.
	 */
	protected void setControllerToWaitIfPaused()
	{
		try{
			if(!finished && paused)
			{
				synchronized (this){
					/**
					 * Controller paused.
					 */
					if(!finished) wait();
				}
				// Any notify, including one from update, ends the pause.
				paused = false;
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * verifies if the work has done, and if it is true then waits until another request has did.
	 */
	protected void setControllerToWaitIfWorkDone()
	{
		try{
			synchronized(mRequestCounter)
			{
				// A negative count is rebuilt from the number of entries still flagged true.
				if(mRequestCounter.pendingRequestsNumber < 0)
				{
					// verifies pending requests.
					mRequestCounter.pendingRequestsNumber = 0;
					Map.Entry<XYZTile, Boolean> entry;
					Iterator<Map.Entry<XYZTile, Boolean>> it = tileUpdateRequests.entrySet().iterator();
					while(it.hasNext())
					{
						entry = it.next();
						if(entry.getValue())
						{
							mRequestCounter.pendingRequestsNumber++;
						}
					}
				}
			}
			// With nothing pending, the thread sleeps until update calls notify.
			if(!finished && mRequestCounter.pendingRequestsNumber == 0)
			{
				synchronized (this){
					/**
					 * Controller paused.
					 */
					if(!finished) wait();
				}
				//Controller resumed
			}
		}catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	protected void setThreadKeepAlive(int threadKeepAlive){
		this.threadKeepAlive = threadKeepAlive;
		
	}

	protected void setThreadMaxQueue(int threadMaxQueue){
		this.threadMaxQueue = threadMaxQueue;
	}

	protected void setThreadPoolSize(int size){
		this.threadPoolSize = size;
	}
	public void stopController()
	{
		// Wakes the thread if it waits while paused or idle, so it ends and releases the pool.
		synchronized(this)
		{
			finished = true;
			notify();
		}
	}
	public void update(XYZTile tile)
	{
		synchronized(mRequestCounter){
			// The count rises only when the tile is new or was not already waiting, so repeated
			// updates of a waiting tile count once.
			Boolean b = tileUpdateRequests.put(tile, true);
			if(b == null)
			{
				mRequestCounter.pendingRequestsNumber++;
				synchronized(this)
				{
					notify();
				}
			}
			else if(b.booleanValue() == false)
			{
				mRequestCounter.pendingRequestsNumber++;
				synchronized(this)
				{
					notify();
				}
			}
		}
	}

}
