/*
 * read walks the features array. It turns each geometry through parseGeometry, its properties into
 * a NameValueList and its id into a string. parseGeometry dispatches on the type name and recurses
 * for GeometryCollection, sharing parsePoint, parsePoints and parsePolygon for the coordinates.
 * Any JSON error or failed cast aborts the whole read with null, so one bad feature loses all of
 * them.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads a GeoJSON FeatureCollection into features. The geometries take the collection's "crs",
 * or the external projection when it has none, and are reprojected to the internal projection
 * when one is set.
 */
public class GeoJSON extends Format {

	/**
	 * @param request JSONObject of a GeoJSON FeatureCollection
	 * @return ArrayList of Feature, or null if the data can not be read
	 */
	@Override
	public Object read(Object request) {
		try {
			JSONObject collection = (JSONObject) request;
			// A collection crs wins over the external projection; with neither, the projection is
			// null and no reprojection happens.
			String projection = collection.has("crs") ? parseCrs(collection.getJSONObject("crs")) : this._externalProjection;
			JSONArray jsonFeatures = collection.getJSONArray("features");
			ArrayList<Feature> features = new ArrayList<Feature>();

			for (int i = 0; i < jsonFeatures.length(); i++) {
				JSONObject jsonFeature = jsonFeatures.getJSONObject(i);
				// A null geometry gives a feature without geometry rather than a failure.
				Geometry geometry = jsonFeature.isNull("geometry") ? null : parseGeometry(jsonFeature.getJSONObject("geometry"), projection);
				// Reprojection needs both projections and a textual difference between them; the
				// same code spelt differently still counts as different.
				if (geometry != null && this._internalProjection != null && projection != null
						&& projection.compareTo(this._internalProjection) != 0) {
					geometry.changeProjection(this._internalProjection);
				}

				NameValueList attributes = new NameValueList();
				JSONObject properties = jsonFeature.optJSONObject("properties");
				if (properties != null) {
					Iterator<String> keys = properties.keys();
					while (keys.hasNext()) {
						String key = keys.next();
						// JSON null is stored as Java null, so getValue cannot tell a null
						// property from a missing one.
						attributes.addValue(key, properties.isNull(key) ? null : properties.get(key));
					}
				}

				// Without an id the feature is named by its index in the array, for example "0"
				// for the first; a numeric id becomes its text.
				features.add(new Feature(jsonFeature.has("id") ? jsonFeature.get("id").toString() : String.valueOf(i), geometry, attributes));
			}
			return features;
		}
		catch (Exception e) {
			Log.e("[GeoJSON]", "Exception (read): " + e.getMessage());
			return null;
		}
	}

	/**
	 * Reads a "crs" member of type "name" ({"name":"EPSG:25830"}) or "EPSG" ({"code":25830})
	 */
	protected String parseCrs(JSONObject crs) throws JSONException {
		JSONObject properties = crs.getJSONObject("properties");
		// The type test ignores case; any type other than EPSG reads properties.name.
		if (crs.getString("type").equalsIgnoreCase("EPSG")) {
			// Example: a code of 1234 gives "EPSG:1234".
			return "EPSG:" + properties.getString("code");
		}
		return properties.getString("name");
	}

	public Geometry parseGeometry(JSONObject geometry, String projection) throws JSONException {
		String type = geometry.getString("type");
		// Handled first because a collection has geometries instead of coordinates.
		if (type.compareTo("GeometryCollection") == 0) {
			JSONArray jsonGeometries = geometry.getJSONArray("geometries");
			ArrayList<Geometry> components = new ArrayList<Geometry>();
			for (int i = 0; i < jsonGeometries.length(); i++) {
				// Every member gets the projection passed in, the same for all.
				components.add(parseGeometry(jsonGeometries.getJSONObject(i), projection));
			}
			return new Collection(components, projection);
		}

		// Every other type must have coordinates, or a JSONException ends the read.
		JSONArray coordinates = geometry.getJSONArray("coordinates");
		if (type.compareTo("Point") == 0) {
			return parsePoint(coordinates, projection);
		}
		else if (type.compareTo("MultiPoint") == 0) {
			return new MultiPoint(parsePoints(coordinates, projection), projection);
		}
		else if (type.compareTo("LineString") == 0) {
			return new LineString(parsePoints(coordinates, projection), projection);
		}
		else if (type.compareTo("MultiLineString") == 0) {
			ArrayList<Geometry> lines = new ArrayList<Geometry>();
			for (int i = 0; i < coordinates.length(); i++) {
				// Each line is an array of positions, and a MultiLineString is an array of those.
				lines.add(new LineString(parsePoints(coordinates.getJSONArray(i), projection), projection));
			}
			return new MultiLineString(lines, projection);
		}
		else if (type.compareTo("Polygon") == 0) {
			return parsePolygon(coordinates, projection);
		}
		else if (type.compareTo("MultiPolygon") == 0) {
			ArrayList<Geometry> polygons = new ArrayList<Geometry>();
			for (int i = 0; i < coordinates.length(); i++) {
				polygons.add(parsePolygon(coordinates.getJSONArray(i), projection));
			}
			return new MultiPolygon(polygons, projection);
		}
		// An unknown type does not fail the read; the feature keeps a null geometry.
		Log.e("[GeoJSON]", "parseGeometry: geometry type not supported: " + type);
		return null;
	}

	protected Point parsePoint(JSONArray position, String projection) throws JSONException {
		// Only the first two values are read, so a third (height) is ignored; both pass through
		// formatDecimal from Format.
		return new Point(formatDecimal(position.getDouble(0)), formatDecimal(position.getDouble(1)), projection);
	}

	protected ArrayList<Geometry> parsePoints(JSONArray positions, String projection) throws JSONException {
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		for (int i = 0; i < positions.length(); i++) {
			points.add(parsePoint(positions.getJSONArray(i), projection));
		}
		return points;
	}

	protected Polygon parsePolygon(JSONArray rings, String projection) throws JSONException {
		ArrayList<Geometry> linearRings = new ArrayList<Geometry>();
		for (int i = 0; i < rings.length(); i++) {
			// Each ring becomes a LinearRing in the order given; in GeoJSON the first ring is the
			// outer one and the rest are holes.
			linearRings.add(new LinearRing(parsePoints(rings.getJSONArray(i), projection), projection));
		}
		return new Polygon(linearRings, projection);
	}
}
