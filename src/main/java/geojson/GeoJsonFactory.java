/*
 * Picks the GeoFeature subclass for a parsed GeoJSON object from its type member: a
 * FeatureCollection or a single Feature. Any other type is rejected with a GeoJsonException.
 */
package geojson;

import es.valnerix.estaziona.GeoFeature;
import es.valnerix.estaziona.GeoJsonCollection;
import es.valnerix.estaziona.GeoJsonException;
import es.valnerix.estaziona.GeoJsonFeature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the reader for a parsed GeoJSON object from its "type".
 */
public class GeoJsonFactory {

    public static GeoFeature parse(JSONObject json) throws GeoJsonException, JSONException {
        // getString throws JSONException when type is absent.
        String type = json.getString("type");
        if (type.equals("FeatureCollection")) {
            return new GeoJsonCollection(json);
        } else if (type.equals("Feature")) {
            return new GeoJsonFeature(json);
        }
        // Reached for every other type, including bare geometries such as Point.
        throw new GeoJsonException("Unsupported GeoJSON type " + type);
    }
}
