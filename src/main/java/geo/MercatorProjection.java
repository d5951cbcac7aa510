/*
 * Converts between degrees, world pixel coordinates and tile numbers for a square Mercator map. At
 * each zoom level the map is 256 times 2^zoom pixels wide. Pixel y grows southward from the top
 * edge, and the tile conversions clamp their results to valid indices.
 */
package geo;

public final class MercatorProjection {
    private MercatorProjection() {
        throw new IllegalStateException();
    }

    public static double groundResolution(double latitude, byte zoomLevel) {
        // Metres per pixel are the equator length scaled by cos(latitude) over the world width;
        // for example, zoom 0 at the equator gives about 156543 m per pixel.
        return Math.cos(latitude * (Math.PI / 180)) * 40075016.686 / (256L << zoomLevel);
    }

    public static double latitudeToPixelY(double latitude, byte zoomLevel) {
        double sinLatitude = Math.sin(latitude * (Math.PI / 180));
        // Latitude 0 maps to half the world height; for example, zoom 1 gives 0.5 * 512 = 256.
        double pixelY = (0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI)) * (256L << zoomLevel);
        return pixelY;
    }

    public static long latitudeToTileY(double latitude, byte zoomLevel) {
        return pixelYToTileY(latitudeToPixelY(latitude, zoomLevel), zoomLevel);
    }

    public static double clipLatitude(double latitude) {
        // At this latitude the projected y reaches the top or bottom edge, which keeps the world
        // square.
        return Math.max(Math.min(latitude, 85.05112877980659), -85.05112877980659);
    }

    public static double clipLongitude(double longitude) {
        return Math.max(Math.min(longitude, 180), -180);
    }

    public static double longitudeToPixelX(double longitude, byte zoomLevel) {
        double pixelX = (longitude + 180) / 360 * (256L << zoomLevel);
        return pixelX;
    }

    public static long longitudeToTileX(double longitude, byte zoomLevel) {
        return pixelXToTileX(longitudeToPixelX(longitude, zoomLevel), zoomLevel);
    }

    public static double pixelXToLongitude(double pixelX, byte zoomLevel) {
        return 360 * ((pixelX / (256L << zoomLevel)) - 0.5);
    }

    public static long pixelXToTileX(double pixelX, byte zoomLevel) {
        // The tile index is clamped to 0..2^zoom-1; for example, pixelX 600 at zoom 1 gives 2.34,
        // which is clipped to 1.
        return (long) Math.min(Math.max(pixelX / 256, 0), Math.pow(2, zoomLevel) - 1);
    }

    public static double pixelYToLatitude(double pixelY, byte zoomLevel) {
        return 90 - 360 * Math.atan(Math.exp(-(0.5 - pixelY / (256L << zoomLevel)) * (2 * Math.PI))) / Math.PI;
    }

    public static long pixelYToTileY(double pixelY, byte zoomLevel) {
        return (long) Math.min(Math.max(pixelY / 256, 0), Math.pow(2, zoomLevel) - 1);
    }

    public static double tileXToLongitude(long tileX, byte zoomLevel) {
        // The result is the longitude of the tile's west edge, computed from its first pixel.
        return pixelXToLongitude(tileX * 256, zoomLevel);
    }

    public static double tileYToLatitude(long tileY, byte zoomLevel) {
        return pixelYToLatitude(tileY * 256, zoomLevel);
    }
}
