package com.solviren.android.maps;

import android.graphics.Point;
import android.util.Log;

import geo.GeoPoint;

/**
 * Represents a projection using the mercator coordinates.
 */
class MercatorProjection implements Projection2 {

    /**
     * Zoom distance for each zoom level.
     */
    private static final int[] zoomTable = new int[] {0, 0, 110936008, 55468004, 27734002, 13867001,
            6933500, 3466750, 1733375, 866687, 433343, 216671, 108335, 54167, 27083, 13541,
            6770, 3385, 1692};

    /**
     * The MapView. This is used for width and height of the map and zoom level.
     */
    private MapView mapView;

    private final int tileSize;

    /* Cached values for projection performance. */
    private int cachedLatE6;
    private int cachedLonE6;
    // -1 so that the first refresh also runs for zoom 0 at latitude and longitude 0.
    private int cachedZoom = -1;
    private int cachedPixelX;
    private int cachedPixelY;
    
    /**
     * Constructor class for MercatorProjection object.
     *
     * @param mapView the map view
     */
    public MercatorProjection(MapView mapView) {
        tileSize = 256;
        this.mapView = mapView;
    }

    /**
     * Refreshes the cached values if the zoom level or the center changed.
     */
    private void refreshCache() {
        boolean changed = false;
        int zoom = mapView.getZoomLevel();
        // Zoom is compared before the null check on the center, but the cache is only refreshed
        // once a center exists.
        changed |= zoom != cachedZoom;
        
        GeoPoint gp = mapView.mapCenter;
        
        if(gp == null) {
            return;
        }
        
        changed |= gp.getLatitudeE6() != cachedLatE6;
        changed |= gp.getLongitudeE6() != cachedLonE6;
        
        if(!changed) {
            return;
        }
        if(changed) {
            // Only the writes are locked; readers take cachedPixelX and cachedPixelY without the
            // lock and may see a pair from different refreshes.
            synchronized(this) {
                cachedZoom = mapView.getZoomLevel();
                cachedLatE6 = gp.getLatitudeE6();
                cachedLonE6 = gp.getLongitudeE6();
                Point p = geoToWorldPixels(gp, new Point());
                cachedPixelX = p.x;
                cachedPixelY = p.y;
            }
        
        }
    }

    /**
     * Converts from world pixel coordinates to a GeoPoint. The x coordinate is
     * wrapped around the world and the latitude is clamped to the mercator range.
     *
     * @param x The x (horizontal) coordinate for conversion
     * @param y The y (vertical) coordinate for conversion (increases towards the bottom)
     * @return The GeoPoint representing the given pixel
     */
    private GeoPoint pixelToGeoPoint(int x, int y) {
        int mapZoomLevel = mapView.getZoomLevel();


        // World width in pixels: at zoom 3, 256 << 3 = 2048.
        int worldLength = tileSize << mapZoomLevel;
        int width = worldLength;
        // Adding one world width brings x in (-width, 0) back into range before the modulo; x
        // below -width stays negative.
        int wrappedX = width == 0 ? 0 : ((x + width) % width);

        //calculate Latitude Longitude values for the the wrappedX and clamped Y pixel values
        double latitude = pixelYToLatitude(y, mapZoomLevel);
        // Clamp to the Mercator limit, the latitude whose projected y reaches the world edge.
        if (latitude > 85.05112877980659) {
        	latitude = 85.05112877980659;
        } else if (latitude < -85.05112877980659) {
        	latitude = -85.05112877980659;
        }
        double longitude = pixelXToLongitude(wrappedX, mapZoomLevel);
       
        //assemble GeoPoint from lat/long corresponding to the wrappedX and clamped Y pixel values
        int lonE6 = GeoMath.degreesToE6(longitude);
        int latE6 = GeoMath.degreesToE6(latitude);
        return new GeoPoint(latE6, lonE6);
    }

    /**
     * Converts a horizontal (X) pixel coordinate to a longitude based on the
     * mercator projection and a mapZoomLevel
     *
     * @param pixelX     pixel along the x axis
     * @param mapZoomLevel the zoom level of the map
     * @return Longitude corresponding to the given pixel X value.
     */
    private double pixelXToLongitude(double pixelX, int mapZoomLevel)
    {
        // pixelX 0 gives -180, half the world width gives 0, the full width gives +180.
        return 360.0 * ((pixelX / (tileSize << mapZoomLevel)) - 0.5);
    }

    /**
     * Converts a vertical (Y) pixel coordinate to a latitude based on the
     * mercator projection and a mapZoomLevel
     *
     * @param pixelY     pixel along the Y axis
     * @param mapZoomLevel the zoom level of the map
     * @return Latitude corresponding to pixel Y value.
     */
    private double pixelYToLatitude(double pixelY, int mapZoomLevel)
    {
        double y = 0.5 - (pixelY / (tileSize << mapZoomLevel));
        // Inverse of the y formula in geoToWorldPixels: pixelY at half the world height gives
        // latitude 0.
        return (90 - 360.0 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GeoPoint fromPixels(int px, int py) {
        refreshCache();
        
        // Screen offsets from the view center are added to the cached world pixel of the map
        // center.
        int xDistanceFromCenter = px-(mapView.getMapWidth()>>1);
        int yDistanceFromCenter = py-(mapView.getMapHeight()>>1);
        
        return pixelToGeoPoint(cachedPixelX + xDistanceFromCenter, cachedPixelY + yDistanceFromCenter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getZoomLevel(BoundingBox bb, int width, int height) {
    	int zoomLevelToFit = mapView.getZoomLevel(); //default to current zoom level in case of exception when requesting the zoom level
        try {
            Point wUL = toPixels(bb.upperLeft, null);
            Point wLR = toPixels(bb.lowerRight, null);

            double w = Math.abs(wUL.x - wLR.x);
            double h = Math.abs(wUL.y - wLR.y);
            // Available space is the map size minus the requested margins; if a margin equals the
            // map size the ratio is infinite and the log result is cast to an int.
            double tw = mapView.getMapWidth() - width;
            double th = mapView.getMapHeight() - height;
            
            double mu = Math.max(w / tw, h / th);
            // mu is how many times too large the box is; each zoom step halves it. For mu = 3,
            // ceil(log2 3) = 2 levels out. A mu below 1 gives a negative step, which zooms in.
            if (mu > 0) {
                zoomLevelToFit = mapView.getZoomLevel()-(int)Math.ceil(Math.log(mu)/Math.log(2d));
            }
        } catch (Exception e) {
        }
        return  zoomLevelToFit;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getZoomDistance(int lvl) {
        // Throws for a level outside 0..18; levels 0 and 1 give 0.
        return zoomTable[lvl];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int clampZoom(int zoom) {
        // Keeps the zoom within the levels of zoomTable, 0..18.
        return Math.max(0, Math.min(zoom, zoomTable.length - 1));
    }

    /**
     * {@inheritDoc}
     */ 
    @Override
    public Point toPixels(GeoPoint gp, Point dest) {
        if(dest==null) {
            dest=new Point();
        }
        
        refreshCache();        
        int mapZoomLevel = mapView.getZoomLevel();
        geoToWorldPixels(gp, dest);

        //absolute pixels
        int worldSize = tileSize << mapZoomLevel;

        //distance from center in pixels
        int dx = dest.x - cachedPixelX;
        int dy = dest.y-cachedPixelY;
        //see if the wrapping puts us closer to center, ie. distance > worldSize/2
        if(Math.abs(dx) > (worldSize>>1)) {
            //wrap is towards center
            dx = dx + worldSize*(dx<0?1:-1);
        }
        //add/sub center to get screen coordinates
        dest.x = (mapView.getMapWidth()>>1) + dx;
        dest.y = (mapView.getMapHeight()>>1) + dy;

        return dest;
    }

    /**
     * Conversion for screen relative pixels to absolute pixels.
     *
     * @param x screen x coordinate
     * @param y screen y coordinate
     * @param dest point to fill, or null to allocate a new one
     * @return Point with the absolute pixel coordinates, or null if y is outside the world
     */
    protected Point screenToWorldPixels(int x, int y, Point dest) {
        refreshCache();
        int mapZoomLevel = mapView.getZoomLevel();


        int worldLength = tileSize << mapZoomLevel;
        int width = worldLength;
        int alternateX=0;
        try {
             // The same wrap as in pixelToGeoPoint, for the world pixel under screen x.
             alternateX= ((cachedPixelX + (x-(mapView.getMapWidth()>>1)) + width) % width);//calculate corresponding world pixel x,accounting for zero crossing
        }catch(java.lang.Exception e) {
            Log.w("com.solviren.android.maps.mercatorprojection","Error calculating projection for zoom level:"+mapView.getZoomLevel()+": "+e.getMessage());
            e.printStackTrace();
        }
        int worldY = cachedPixelY+y-(mapView.getMapHeight()>>1);
        // A y beyond either world edge has no latitude; the caller receives null rather than a
        // point.
        if(worldY < 0 || worldY > worldLength) {
            return null; //earlydetection of conversion errors
        }

        if (dest == null) {
            dest = new Point();
        }
        dest.set(alternateX, worldY);
        return dest;
    }

    Point geoToWorldPixels(GeoPoint g, Point out) {
        if(out==null) {
            out=new Point();
        }
        
        int mapZoomLevel = mapView.getZoomLevel();

        // convert from geographic coordinates to world pixels at the current zoom level
        double x = (GeoMath.e6ToDegrees(g.getLongitudeE6()) + 180.0) / 360.0;
        double worldSize = tileSize << mapZoomLevel;
        out.x = (int) (x * worldSize);
        double latitude = GeoMath.e6ToDegrees(g.getLatitudeE6());
        double s = Math.sin(Math.toRadians(latitude));
        // Mercator y in 0..1 with 0 at the top; it grows without bound as latitude nears ±90.
        double y = 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
        out.y = (int) (y * worldSize);
        return out;
    }
    
}
