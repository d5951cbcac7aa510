package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;

import com.android.gsl_map_lib.OverlayPanel;
import com.android.gsl_map_lib.layer.Vector;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclass of OverlayPanel.
 * <p>Overlay panel that draws the visible non-base layers of the map and its graphic objects.</p>
 */
public class VectorOverlayPanel extends OverlayPanel 
{
	protected boolean _moved = false;

	Double _centerX;
	double _centerY;
	String _centerProjection;

	private boolean getMoved() { return _moved; }
	private void setMoved(boolean moved) { this._moved = moved; }

	/**
	 * Constructor to be called by the subclass.
	 * @param context Context to be passed to the superclass.
	 */
	public VectorOverlayPanel(Context context) {
		super(context);
	}
	
	/**
	 * Constructor to be called by the subclass.
	 * @param context Context to be passed to the superclass.
	 * @param attrs Parameter passed to the superclass constructor.
	 * */
	public VectorOverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Constructor to be called by the subclass.
	 * @param context Context to be passed to the superclass.
	 * @param attrs Parameter passed to the superclass constructor.
	 * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond what is included in the theme). This may either be an attribute resource, whose value will be retrieved from the current theme, or an explicit style resource.
	 * */
	public VectorOverlayPanel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void resetPanel() {
		// A null stored center forces a refresh on the next draw.
		_centerX = null;
	}

	private void updateDraw(Canvas canvas)
	{
		// Graphic objects keep being drawn while drawing is disabled, but the inner checks still
		// skip layers and objects, so this branch then only clears the moved flag.
		if(!isDrawingDisabled() || (_map!=null && _map.getNumGraphicObjects()>0))
		{
			boolean refresh;
			// After a displacement or scale the matrix set by that task is kept and Vector layers
			// are always told to refresh; only base-layer Image layers are skipped here, as in the
			// other branch.
			if(getMoved()) //No need to perform moved flag calculation
			{
				refresh = true;
				
				if (!isDrawingDisabled())
				{
					final int numLayers = _map.getNumLayers();
					for (int t=0; t<numLayers; t++)
					{
						try
						{
							if(_map.getLayers().get(t).getVisibility() && (_map.getLayers().get(t).getType().compareTo("Vector")==0 || (_map.getLayers().get(t).getType().compareTo("Image")==0 && !_map.getLayers().get(t).getIsBaseLayer())))
							{
								if (_map.getLayers().get(t).getType().compareTo("Vector")==0)
									((Vector)_map.getLayers().get(t)).draw(canvas, _displacementX, _displacementY, updateMatrix, refresh);
								else
									_map.getLayers().get(t).draw(canvas, _displacementX, _displacementY, updateMatrix);
							}
						} catch(Exception e) { Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + e.getMessage()); }
					}
					final int numGraphicObjects = _map.getNumGraphicObjects();
					for (int i=0; i<numGraphicObjects; i++)
						_map.getGraphicObject(i).draw(canvas);
				}
				
			}
			else
			{
				// Refresh is needed when no center was stored, the map has no center, or the
				// center differs from the stored one. A null map center also clears the stored X,
				// so the next draw refreshes again.
				refresh = _centerX == null || getMap().getCenter() == null || !getMap().getCenter().equal(_centerX, _centerY, _centerProjection);
				if (getMap().getCenter() != null) {
					_centerX = getMap().getCenter().getX();
					_centerY = getMap().getCenter().getY();
					_centerProjection = getMap().getCenter().getProjection();
				} else
					_centerX = null;
				
				// Without a pending move the layers draw with an identity matrix, so any earlier
				// displacement or scale is dropped.
				updateMatrix.reset();
				
				if (!isDrawingDisabled())
				{
					final int numLayers = _map.getNumLayers();
					for (int t=0; t<numLayers; t++)
					{
						try
						{
							if(_map.getLayers().get(t).getVisibility() && !_map.getLayers().get(t).getIsBaseLayer())
								if (_map.getLayers().get(t).getType().compareTo("Vector")==0)
									((Vector)_map.getLayers().get(t)).draw(canvas, _displacementX, _displacementY, updateMatrix, refresh);
								else
									_map.getLayers().get(t).draw(canvas, _displacementX, _displacementY, updateMatrix);
						} catch(Exception e) { Log.e("[VectorOverlayPanel]", "Exception (onDraw): " + e.getMessage()); }
					}
					final int numGraphicObjects = _map.getNumGraphicObjects();
					for (int i=0; i<numGraphicObjects; i++)
						_map.getGraphicObject(i).draw(canvas);
				}
				
			}
			
			// The moved flag lasts for one draw only; the next draw goes back to comparing
			// centers.
			setMoved(false);
		}
	}
	
	//AsyncTask related methods
	protected int asyncTasksCounter = 0;
	
	private final Object mMatrixLock = new Object();
	
	List<PanelAsyncTask> mTasks;
	void registerTask(PanelAsyncTask task) {
		if (mTasks == null) mTasks = new ArrayList<>();
		mTasks.add(task);
	}
	
	void removeTask(PanelAsyncTask task) {
		if (mTasks != null && !mTasks.isEmpty())
			mTasks.remove(task);
	}
	
	/**
	 * Tasks stay in the list; a cancelled task removes itself through onCancelled.
	 */
	void cancelPendingTasks() {
		if (mTasks != null && !mTasks.isEmpty())
			for (PanelAsyncTask task : mTasks) {
				task.cancel(true);	
			}
	}
	
	void clearPendingTasks() {
		if (mTasks != null && !mTasks.isEmpty()) {
			// The list is copied and dropped before cancelling, since each cancel can call
			// removeTask and change the list during the loop.
			List<PanelAsyncTask> temp = new ArrayList<>(mTasks);
			mTasks.clear();
			mTasks = null;
			
			for (PanelAsyncTask task : temp)
				task.cancel(true);
		}
	}
	
	@Override
	public void destroy()
	{
		clearPendingTasks();
		super.destroy();
	}

	protected interface GenericHandler {
		void onHandle(Object obj);
	}
	
	static class PanelAsyncTask extends AsyncTask<Void, Void, Void> {

		GenericHandler handlerProcess;
		GenericHandler handlerDone;
		
		/**
		 * A weak reference lets a running task outlive the panel without keeping it in memory; a
		 * task whose panel is gone skips registering and removal.
		 */
		WeakReference<VectorOverlayPanel> panelReference;
		
		PanelAsyncTask(VectorOverlayPanel panelRef, GenericHandler handlerOnProcess, GenericHandler handlerOnDone) {
			panelReference = new WeakReference<>(panelRef);
			handlerProcess = handlerOnProcess;
			handlerDone = handlerOnDone;
		}
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        
	        if (panelReference != null) {
	        	VectorOverlayPanel overlayPanel = panelReference.get();
	        	if (overlayPanel != null) overlayPanel.registerTask(this);
	        }
	    }

		@Override
		protected Void doInBackground(Void... params) {
			if (handlerProcess != null) {
				handlerProcess.onHandle(null);
			}
			return null;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
			if (panelReference != null) {
	        	VectorOverlayPanel overlayPanel = panelReference.get();
	        	if (overlayPanel != null) overlayPanel.removeTask(this);
	        }
		}


		@Override
		protected void onPostExecute(Void result) { 
			if (panelReference != null) {
	        	VectorOverlayPanel overlayPanel = panelReference.get();
	        	if (overlayPanel != null) overlayPanel.removeTask(this);
	        }
			
			if (handlerDone != null) {
				handlerDone.onHandle(null);
			}
		}

	}
	
	/**
	 * Change image displacement
	 * 
	 * Change final displacement based on image dispX and dispY. The matrix update is executed on a
	 * background thread.
	 * 
	 * @param dispX Horizontal displacement.
	 * @param dispY Vertical displacement.
	 */
	public void displaceImage(final double dispX, final double dispY)
	{
		cancelPendingTasks();

		// Earlier tasks are cancelled first, so only the newest displacement is meant to reach the
		// matrix.
		new PanelAsyncTask(this, new GenericHandler() {
				
			@Override
			public void onHandle(Object obj) {
				// The counter and matrix are changed from the background thread under the matrix lock.
				synchronized (mMatrixLock) {
				asyncTasksCounter++;
				
				updateMatrix.reset();
				updateMatrix.postTranslate(leftViewMargin, topViewMargin);
				updateMatrix.postTranslate((float)dispX, (float)dispY);

				setImageDisplacement(dispX, dispY);
				setMoved(true);
				asyncTasksCounter--;
				}
			}
		}, new GenericHandler() {
			@Override
			public void onHandle(Object obj) {
				return;
			} }).execute();
	}

	/**
	 * Update image scale
	 * 
	 * Change final displacement based on image scale and dispX and dispY. The matrix update is executed
	 * on a background thread.
	 * 
	 * @param dispX Horizontal position of the scale center.
	 * @param dispY Vertical position of the scale center.
	 * @param scale Scale factor.
	 */
	public void updateScale(final int dispX, final int dispY, final float scale)
	{
		cancelPendingTasks();

		new PanelAsyncTask(this, new GenericHandler() {

			@Override
			public void onHandle(Object obj) {
				synchronized (mMatrixLock) {
				asyncTasksCounter++;

				updateMatrix.reset();
				// Example: margins 0, scale 2 and center (100, 50) give a translation of (-100,
				// -50), which keeps the point (100, 50) fixed on screen.
				updateMatrix.postTranslate(leftViewMargin, topViewMargin);
				updateMatrix.postScale(scale, scale);
				updateMatrix.postTranslate(-((float) (dispX + leftViewMargin) * (scale - 1)),
						-((float) (dispY + topViewMargin) * (scale - 1)));

				// The stored displacement is the same offset that was posted to the matrix.
				setImageDisplacement(-((dispX + leftViewMargin) * (scale - 1)), -((dispY + topViewMargin) * (scale - 1)));

				setMoved(true);
				asyncTasksCounter--;
				}
			}
		}, new GenericHandler() {
			@Override
			public void onHandle(Object obj) {
				return;
			}
		}).execute();
	}
	
	/**
	 * Returns the number of asynchronous tasks running in the background<br>
	 * Use this method to be aware of long-running background processes
	 * 
	 * @return Number of tasks executed in the background
	 */
	public int getAsyncTaskCount()
	{
		return asyncTasksCounter;
	}
	
	/**
	 * Overrides the method in the superclass to draw the graphic layers and all the graphic objects.
	 * @param canvas Canvas on which images are drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		synchronized (mMatrixLock) {
			updateDraw(canvas);
		}
	}
}
