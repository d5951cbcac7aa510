/*
 * Wraps a GeoJSON Feature as a GeoFeature, adding an integer-property accessor with a fallback
 * value. Its static coordinate readers forward to GeometryUtils, which in turn reads through
 * GeoFeature.
 */
package geojson;

import es.valnerix.estaziona.GeoFeature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON "Feature" object read from a response.
 */
public class GeoJsonParsedFeature extends GeoFeature {

    public GeoJsonParsedFeature(JSONObject json) {
        super(json);
    }

    public int getIntProperty(String name, int defaultValue) {
        return getInt(name, defaultValue);
    }

    public static double getLatitude(JSONObject geometry) throws JSONException {
        return GeometryUtils.getLatitude(geometry);
    }

    public static double getLongitude(JSONObject geometry) throws JSONException {
        return GeometryUtils.getLongitude(geometry);
    }
}
