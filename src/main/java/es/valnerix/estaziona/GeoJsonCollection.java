/*
 * Keeps the features as GeoJsonFeature objects in its own list, while the crs member lives in the
 * inherited JSONObject. The parsing constructor wraps each object in the "features" array.
 * addFeature only extends the list, and getJSONObject assembles a fresh FeatureCollection from the
 * list and the crs. The inherited readers see only the properties member of that JSONObject.
 */
package es.valnerix.estaziona;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GeoJSON "FeatureCollection": its features and its "crs" member.
 */
public class GeoJsonCollection extends GeoFeature {

    /**
     * The inherited json's "features" array is read once at construction and is not updated; this
     * list is the source for counts and output.
     */
    private final ArrayList<GeoJsonFeature> features = new ArrayList<GeoJsonFeature>();

    public GeoJsonCollection() {
        // Starts with no features and no crs.
        super(new JSONObject());
    }

    /**
     * Reads a parsed collection; a member of "features" that is not an object is skipped.
     */
    public GeoJsonCollection(JSONObject json) throws JSONException {
        super(json);
        // A missing or non-array "features" member throws JSONException, so no collection is made.
        JSONArray list = json.getJSONArray("features");
        for (int i = 0; i < list.length(); i++) {
            JSONObject feature = list.optJSONObject(i);
            if (feature != null) {
                features.add(new GeoJsonFeature(feature));
            }
        }
    }

    @Override
    public boolean isFeatureCollection() {
        return true;
    }

    /**
     * Same value as size.
     */
    public int getFeatureCount() {
        return features.size();
    }

    public int size() {
        return features.size();
    }

    public GeoJsonFeature getFeature(int index) {
        // An index outside 0..size-1 throws IndexOutOfBoundsException.
        return features.get(index);
    }

    public void addFeature(GeoJsonFeature feature) {
        features.add(feature);
    }

    /**
     * Returns the "crs" member, or null when the collection has none.
     */
    public JSONObject getCRS() {
        return json.optJSONObject("crs");
    }

    /**
     * Names the collection's CRS, e.g. "EPSG:25830", as a named "crs" member; null or "" (how a
     * missing CRS is stored) removes it.
     */
    public void setCrs(String name) {
        try {
            if (name == null || name.length() == 0) {
                json.remove("crs");
                return;
            }
            // For "EPSG:25830" this stores {"type":"name","properties":{"name":"EPSG:25830"}}.
            JSONObject properties = new JSONObject();
            properties.put("name", name);
            JSONObject crs = new JSONObject();
            crs.put("type", "name");
            crs.put("properties", properties);
            json.put("crs", crs);
        } catch (JSONException e) {
            // Turns the checked JSONException into an unchecked one, so callers need no handler.
            throw new IllegalStateException(e);
        }
    }

    public void setCRS(String name) {
        setCrs(name);
    }

    public JSONObject getJSONObject() {
        try {
            // A new object: members of json other than crs, such as properties, are not carried
            // over.
            JSONObject collection = new JSONObject();
            collection.put("type", "FeatureCollection");
            JSONArray list = new JSONArray();
            for (GeoJsonFeature feature : features) {
                // Each feature adds its own live JSONObject, so later changes to a feature reach
                // this output too.
                list.put(feature.getJSONObject());
            }
            collection.put("features", list);
            JSONObject crs = getCRS();
            if (crs != null) {
                collection.put("crs", crs);
            }
            return collection;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
