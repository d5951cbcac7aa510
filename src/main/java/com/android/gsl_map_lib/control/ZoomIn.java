/*
 * Zooms the map in by one level each time the control is activated, wrapped in map events.
 * onBeforeActivate fires the begin and tap zooming events. The zoom itself runs between lockcanvas
 * and unlockcanvas, followed by endzooming and aftercontrolzoomin.
 */
package com.android.gsl_map_lib.control;

import com.android.gsl_map_lib.Control;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;

/*
 dependency Map
 */
public class ZoomIn extends Control {

    protected boolean _isToggle = false;
    protected boolean _isExcluder = false;

    public ZoomIn() {
        super();
    }

    public ZoomIn(boolean isToggle) {
        super(isToggle);
    }

    public ZoomIn(boolean isToggle, boolean isExcluder) {
        super(isToggle, isExcluder);
    }

    /**
     * Does nothing when no map is set.
     */
    private void _doZoom() {
        if (_map != null) {
            _map.zoomTo(_map.getZoomLvl() + 1);
        }
    }

    public void onBeforeActivate() {
        _map.getEvents().trigger(new Event("beginzooming", _map.getExtent()));
        _map.getEvents().trigger(new Event("tapzooming"));
    }

    public void activate() {
        super.activate();
        _map.getEvents().trigger(new Event("lockcanvas"));
        // The finally block fires unlockcanvas even if zoomTo throws; the two trailing events are
        // then skipped as the exception propagates.
        try {
            _doZoom();
        } finally {
            _map.getEvents().trigger(new Event("unlockcanvas"));
        }
        _map.getEvents().trigger(new Event("endzooming"));
        _map.getEvents().trigger(new Event("aftercontrolzoomin"));
    }
}
