/*
 * Static readers of a geometry object's latitude and longitude, both forwarding to the matching
 * GeoFeature static methods, so coordinate order is decided there.
 */
package geojson;

import es.valnerix.estaziona.GeoFeature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates of GeoJSON Point geometries, which list longitude first.
 */
public class GeometryUtils {

    public static double getLatitude(JSONObject geometry) throws JSONException {
        return GeoFeature.latitudeOf(geometry);
    }

    public static double getLongitude(JSONObject geometry) throws JSONException {
        return GeoFeature.longitudeOf(geometry);
    }
}
