/*
 * Draws the map's layers and graphic objects, and redraws on request from the map's events. setMap
 * registers one listener for three event types. "processaction" causes a redraw and a follow-up
 * "actionprocessed", while "lockcanvas" and "unlockcanvas" toggle a flag that onDraw checks before
 * painting anything. Drawing walks the map's layers in index order, skipping hidden or
 * out-of-range ones, so later layers paint over earlier ones.
 */
package com.android.gsl_map_lib.overlaypanel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Layer;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.OverlayPanel;

/**
 * Subclass of OverlayPanel.
 * <p>Main panel of the map: draws every visible layer in range, base layers included, and then the
 * graphic objects of the map. It takes the touches of the map and raises its map clicks.</p>
 */
public class MapOverlayPanel extends OverlayPanel
{
	/**
	 * While true (between "lockcanvas" and "unlockcanvas") the panel draws nothing.
	 */
	protected boolean _canvasLocked = false;

	/**
	 * "processaction": the panel redraws and answers "actionprocessed". "lockcanvas" and
	 * "unlockcanvas" stop and restart the drawing.
	 */
	protected ActionListener _panelListener = new ActionListener() {
		@Override
		public boolean actionPerformed(Event event) {
			if (event.getType().compareTo("processaction") == 0) {
				refreshPanel();
				if (_map != null) {
					// Sent only after the redraw has been requested, and only when the panel has a
					// map.
					_map.getEvents().trigger(new Event("actionprocessed"));
				}
			} else if (event.getType().compareTo("lockcanvas") == 0) {
				_canvasLocked = true;
			} else if (event.getType().compareTo("unlockcanvas") == 0) {
				_canvasLocked = false;
				// Redraws at once so that whatever changed while the canvas was locked shows up.
				refreshPanel();
			}
			return false;
		}
	};

	public MapOverlayPanel(Context context) {
		super(context);
		// As the main panel it takes the touch events and turns them into map clicks; the other
		// constructor does the same.
		setConsumeTouchEvent(true);
		setTriggerMapClick(true);
	}

	public MapOverlayPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setConsumeTouchEvent(true);
		setTriggerMapClick(true);
	}

	@Override
	public void setMap(final Map map) {
		super.setMap(map);
		map.getEvents().register(_panelListener, "processaction");
		map.getEvents().register(_panelListener, "lockcanvas");
		map.getEvents().register(_panelListener, "unlockcanvas");
	}

	/**
	 * Draws the layers (in their order on the map) with the panel displacement and matrix, then the
	 * graphic objects.
	 * @param canvas Canvas on which images are drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		// Nothing is painted without a map, while drawing is disabled or while the canvas is
		// locked.
		if (_map == null || isDrawingDisabled() || _canvasLocked) return;

		final int numLayers = _map.getNumLayers();
		for (int t=0; t<numLayers; t++)
		{
			// Each layer draws inside its own try, so a failing layer is logged and the others
			// still draw.
			try
			{
				Layer layer = _map.getLayer(t);
				if (layer.getVisibility() && layer.getInRange())
					layer.draw(canvas, _displacementX, _displacementY, updateMatrix);
			} catch(Exception e) { Log.e("[MapOverlayPanel]", "Exception (onDraw): " + e.getMessage()); }
		}
		// Graphic objects come after all layers, so they appear on top.
		final int numGraphicObjects = _map.getNumGraphicObjects();
		for (int i=0; i<numGraphicObjects; i++)
			_map.getGraphicObject(i).draw(canvas);
	}
}
