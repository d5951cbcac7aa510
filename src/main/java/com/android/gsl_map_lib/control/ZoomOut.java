/*
 * Zooms the map out by one level when the control is activated. onBeforeActivate fires
 * beginzooming, carrying the current extent, and then tapzooming. activate locks the canvas,
 * zooms, unlocks it, then fires endzooming and aftercontrolzoomout.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

public class ZoomOut extends Control
{
    protected boolean _isToggle = false;
    protected boolean _isExcluder = false;
    
    public ZoomOut()
    {
        super();
    }
    
    public ZoomOut( boolean isToggle )
    {
        super(isToggle);
    }
    
    public ZoomOut( boolean isToggle, boolean isExcluder )
    {
        super(isToggle, isExcluder);
    }
    
    private void _doZoom()
    {
        // Asks for one level below the current one, e.g. 5 gives 4, and does nothing while no map
        // is set.
        Map map = _map;
        if( map != null )
        {
            map.zoomTo( map.getZoomLvl() - 1 );
        }
    }
    
    @Override
    public void activate()
    {
        super.activate();
        _map.getEvents().trigger( new Event("lockcanvas") );
        try
        {
            _doZoom();
        }
        finally
        {
            // Fired in finally so the canvas is unlocked even when the zoom throws.
            _map.getEvents().trigger( new Event("unlockcanvas") );
        }
        
        _map.getEvents().trigger( new Event("endzooming") );
        _map.getEvents().trigger( new Event("aftercontrolzoomout") );
    }
    
    @Override
    public void onBeforeActivate()
    {
        _map.getEvents().trigger( new Event("beginzooming", _map.getExtent()) );
        _map.getEvents().trigger(new Event("tapzooming"));
    }
}
