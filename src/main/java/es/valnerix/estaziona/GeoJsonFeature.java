/*
 * Wraps the JSONObject held by GeoJsonParsedFeature and adds writers for geometry, id and
 * properties, plus typed readers. The no-argument constructor starts an empty Feature for callers
 * to fill; the other constructor wraps a parsed object as it is. Writers turn JSONException into
 * IllegalStateException, and getJSONObject returns the live object.
 */
package es.valnerix.estaziona;

import geojson.GeoJsonParsedFeature;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON "Feature", either read from a response or built to be handed to the map.
 */
public class GeoJsonFeature extends GeoJsonParsedFeature {

    public GeoJsonFeature() {
        // Gives {"type":"Feature","properties":{}}; geometry and id stay absent until set.
        super(new JSONObject());
        try {
            json.put("type", "Feature");
            json.put("properties", new JSONObject());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public GeoJsonFeature(JSONObject json) {
        super(json);
    }

    public void setGeometry(JSONObject geometry) {
        try {
            // A null geometry removes the member, as org.json's put does with null values.
            json.put("geometry", geometry);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setId(String id) {
        try {
            json.put("id", id);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setProperty(String name, Object value) {
        try {
            JSONObject properties = getProperties();
            // A parsed feature may lack properties, so they are created on first write.
            if (properties == null) {
                properties = new JSONObject();
                json.put("properties", properties);
            }
            // A null value removes that property instead of storing JSON null.
            properties.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void put(String name, Object value) {
        setProperty(name, value);
    }

    /**
     * Returns the property as an object, or null when it is absent.
     */
    public JSONObject getJSONObjectProperty(String name) throws GeoJsonException {
        Object value = getProperty(name);
        if (value == null) {
            return null;
        }
        // A present value of another type, e.g. a string, is an error rather than null.
        if (!(value instanceof JSONObject)) {
            throw new GeoJsonException("Property " + name + " is not an object");
        }
        return (JSONObject) value;
    }

    /**
     * Returns the property as text, or defaultValue when it is absent.
     */
    public String optString(String name, String defaultValue) {
        String value = optString(name);
        return value != null ? value : defaultValue;
    }

    public String findString(String name) {
        return optString(name);
    }

    public double getNumber(String name) throws GeoJsonException {
        Object value = requireProperty(name);
        // Numbers convert directly and text is parsed, so "12.5" gives 12.5 and "abc" throws
        // GeoJsonException.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            throw new GeoJsonException("Property " + name + " is not a number");
        }
    }

    public JSONObject getJSONObject() {
        // The live object, not a copy, so changes made through it show in this feature.
        return json;
    }
}
