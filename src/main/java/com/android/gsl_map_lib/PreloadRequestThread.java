package com.android.gsl_map_lib;

import android.util.Log;

import com.android.gsl_map_lib.layer.WMS;
import com.android.gsl_map_lib.layer.WMSC;

import java.util.ArrayList;

/**
 * thread used to preload requests based on a defined resolution
 *
 */
public class PreloadRequestThread extends Thread {

    /**
     * event listener
     */
    private ActionListener listener = null;
    /**
     * map linked to this thread
     */
    private Map _map;

    /**
     * create a new instance
     *
     * @param m the map to use on this thread
     */
    public PreloadRequestThread(Map m) {
        _map = m;

        // All of the work happens on the caller's thread when the event is triggered, not on this
        // thread.
        listener = new ActionListener() {
            @SuppressWarnings({"null", "unchecked"})
            @Override
            public boolean actionPerformed(Event event) {
                if (event.getType().compareTo("preloadtiles") == 0) {
                    // The payload must be [x, y, zoom level] as Integers, or the casts throw.
                    ArrayList<Object> payload = (ArrayList<Object>) event.getObject();
                    int x=(Integer)payload.get(0);
                    int y=(Integer)payload.get(1);
                    Integer zoomLevel=((Integer)payload.get(2));
                    // c1 is the coordinate under the pixel at the current view; c2 is the
                    // coordinate under the same pixel at the target zoom.
                    Coordinates c1 = _map.getCoordFromPixel(new Pixel(x,y), false);
                    Coordinates c2 =  _map.getCoordFromPixel(new Pixel(x,y), _map.calculateBounds(((Double) _map.getResolutions().get(zoomLevel.intValue())).doubleValue()));

                    Coordinates c3 = _map.getCenter();
                    // Shifts the centre so the pixel stays over the same ground point, e.g. with
                    // c1.x=100, c2.x=110 and centre 500, the new centre is 490.
                    c3.setX(c3.getX() - (c2.getX() - c1.getX()));
                    c3.setY(c3.getY() - (c2.getY() - c1.getY()));
                    Extent preloadExtent = _map.calculateExtent(c3, zoomLevel);


                    preloadMapLayers(preloadExtent, zoomLevel);

                }

                return false;
            }
        };
        m.getEvents().register(listener, "preloadtiles");
    }

    /**
     * update the layers on the map with the new data
     *
     * @param preloadExtent the area on the map to preload data from
     * @param zoomLevel     the target zoom level for this data
     */
    private void preloadMapLayers(Extent preloadExtent, Integer zoomLevel) {
        int i, layerCount;
        // With any of these null, nothing is preloaded.
        if (_map != null && preloadExtent != null && zoomLevel != null) {
            layerCount = _map.getNumLayers();
            for (i = 0; i < layerCount; i++) {
                // A failure on one layer is logged and the loop goes on to the next layer.
                try {
                    if (_map.getLayers().get(i).getVisibility()) {
                        // Only visible WMS and WMSC layers are preloaded; other layer types are
                        // skipped.
                        if (_map.getLayers().get(i).getType().compareTo("WMS") == 0) {
                            ((WMS) _map.getLayers().get(i)).initPreloadTileMatrix(preloadExtent, zoomLevel);
                        } else if (_map.getLayers().get(i).getType().compareTo("WMSC") == 0) {
                            ((WMSC) _map.getLayers().get(i)).initPreloadTileMatrix(preloadExtent, zoomLevel);
                        }
                    }
                } catch (Exception e) {
                    Log.e("[PreloadRequestThread]", "Exception (preloadMapLayers): " + e.getMessage());
                }

            }
        }
    }

    /**
     * start the thread. Since the logic is in the event processing, this method has no instructions
     */
    @Override
    public void run() {

    }
}
