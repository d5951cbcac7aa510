/*
 * Typed accessors over a JSONObject that subclasses share. Each keyed read goes through
 * getProperty, which treats an absent member and a JSON null both as null. Required reads such as
 * getString and getInt throw GeoJsonException; optional ones return null or a default. The static
 * helpers read a Point geometry's coordinates array, which is in longitude, latitude order.
 */
package es.valnerix.estaziona;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reader over one parsed GeoJSON object. Keyed values are read from the object's "properties"
 * member; the geometry is its "geometry" member.
 */
public class GeoFeature {

    protected JSONObject json;

    public GeoFeature(JSONObject json) {
        this.json = json;
    }

    protected JSONObject getProperties() {
        // Null when the member is absent or not an object; the throwing getInt handles that by
        // catching the resulting NullPointerException.
        return json.optJSONObject("properties");
    }

    public boolean isFeatureCollection() {
        return false;
    }

    public JSONObject getGeometry() {
        return json.optJSONObject("geometry");
    }

    /**
     * Returns the property, or null when it is absent or JSON null.
     */
    public Object getProperty(String name) {
        JSONObject properties = getProperties();
        // isNull is true both for a missing key and for an explicit JSON null.
        if (properties == null || properties.isNull(name)) {
            return null;
        }
        return properties.opt(name);
    }

    protected Object requireProperty(String name) throws GeoJsonException {
        Object value = getProperty(name);
        if (value == null) {
            throw new GeoJsonException("Missing property " + name);
        }
        return value;
    }

    public String getString(String name) throws GeoJsonException {
        // Non-text values become text, so the number 12 gives "12".
        return requireProperty(name).toString();
    }

    /**
     * Returns the property as text, or null when it is absent.
     */
    public String optString(String name) {
        Object value = getProperty(name);
        return value != null ? value.toString() : null;
    }

    public String getStringProperty(String name) throws GeoJsonException {
        return getString(name);
    }

    public int getInt(String name) throws GeoJsonException {
        try {
            // Any failure, including absent properties or non-numeric text, becomes a
            // GeoJsonException; org.json turns 3.7 into 3.
            return getProperties().getInt(name);
        } catch (Exception e) {
            throw new GeoJsonException("Property " + name + " is not an integer");
        }
    }

    /**
     * Returns the property as an integer, or defaultValue when it is absent or not a number.
     */
    public int getInt(String name, int defaultValue) {
        JSONObject properties = getProperties();
        // optInt gives defaultValue for a missing or non-numeric value.
        return properties != null ? properties.optInt(name, defaultValue) : defaultValue;
    }

    public int getIntProperty(String name) throws GeoJsonException {
        return getInt(name);
    }

    /**
     * Point latitude: the second coordinate.
     */
    public static double latitudeOf(JSONObject geometry) throws JSONException {
        // For [-3.70, 40.42] this gives 40.42; a missing array or index throws JSONException.
        return geometry.getJSONArray("coordinates").getDouble(1);
    }

    /**
     * Point longitude: the first coordinate.
     */
    public static double longitudeOf(JSONObject geometry) throws JSONException {
        return geometry.getJSONArray("coordinates").getDouble(0);
    }
}
