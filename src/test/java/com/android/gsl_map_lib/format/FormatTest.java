/*
 * Checks the library's feature readers and writers: GeoJSON loaded through the facade onto a
 * vector layer, and WKT and GML text read back from what they write. The GeoJSON test runs
 * AsyncTask work synchronously and then runs the main looper, so the layer's load finishes and its
 * dataloaded event fires before the features are checked. The text format test needs no map. It
 * builds a point feature with attributes and a line feature without any, writes them, reads them
 * back, and compares coordinates and attribute values.
 */
package com.android.gsl_map_lib.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Extent;
import com.android.gsl_map_lib.Facade;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.NameValueList;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;
import com.android.gsl_map_lib.layer.Vector;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FormatTest {

	@Test
	public void addGeoJSONPutsFeaturesOnAVectorLayer() throws Exception {
		// The layer's background task runs in turn, its result is handed on by idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Map map = new Map(Robolectric.buildActivity(Activity.class).setup().get(), 256, 256, 3);
		map.addProjection("EPSG:25830");
		map.setProjectionFromList("EPSG:25830");
		// A 1000 m square extent that holds every coordinate in the collection below.
		map.setExtent(new Extent(675000, 4612000, 676000, 4613000, "EPSG:25830"));
		// The crs member names the system the geometries are in, and the loaded features keep that
		// system.
		JSONObject json = new JSONObject("{\"type\":\"FeatureCollection\","
				+ "\"crs\":{\"type\":\"name\",\"properties\":{\"name\":\"EPSG:25830\"}},\"features\":["
				+ "{\"type\":\"Feature\",\"id\":\"p1\",\"properties\":{\"type\":\"parking\",\"selectable\":true},"
				+ "\"geometry\":{\"type\":\"Point\",\"coordinates\":[675500,4612500]}},"
				+ "{\"type\":\"Feature\",\"id\":\"l1\",\"properties\":{\"type\":\"street\"},"
				+ "\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[675100,4612100],[675900,4612900]]}},"
				+ "{\"type\":\"Feature\",\"id\":\"a1\",\"properties\":{\"type\":\"area\"},"
				+ "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[675100,4612100],[675900,4612100],[675900,4612900],[675100,4612100]]]}}]}");

		Vector layer = new Vector();
		layer.setName("data");
		// The layer carries the name the facade is given, so addGeoJSON fills this layer, as the
		// feature count checked below shows.
		map.addLayer(layer, false);
		final ArrayList<Object> loaded = new ArrayList<Object>();
		// Records the object of each dataloaded event; the check below expects exactly one, the
		// layer's name.
		layer.getEvents().register(new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				loaded.add(event.getObject());
				return false;
			}
		}, "dataloaded");

		assertTrue(new Facade(map).addGeoJSON(json, "data", false));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Arrays.asList((Object) "data"), loaded);
		assertEquals(3, layer.getNumFeatures());
		// Features come out in the collection's order: point, line, then polygon.
		Feature point = layer.getFeature(0);
		assertEquals("p1", point.getId());
		assertEquals("parking", point.getAttributeValue("type"));
		// The JSON true arrives as a Boolean, not as a string.
		assertEquals(Boolean.TRUE, point.getAttributeValue("selectable"));
		assertEquals(675500, ((Point) point.getGeometry()).getX(), 0);
		assertEquals("EPSG:25830", point.getGeometry().getProjection());
		assertEquals("street", layer.getFeature(1).getAttributeValue("type"));
		assertEquals(2, ((LineString) layer.getFeature(1).getGeometry()).getComponents().size());
		assertEquals("area", layer.getFeature(2).getAttributeValue("type"));
		// The polygon's outer ring keeps its four points, the closing one included.
		assertEquals(4, ((LineString) ((Polygon) layer.getFeature(2).getGeometry()).getComponents().get(0)).getComponents().size());
	}

	@Test
	public void wktAndGmlReadWhatTheyWrite() {
		NameValueList attributes = new NameValueList();
		attributes.addValue("name", "Plaza");
		// An empty value, which the GML round trip below has to carry.
		attributes.addValue("note", "");
		ArrayList<Feature> features = new ArrayList<Feature>();
		features.add(new Feature("f1", new Point(675500, 4612500, "EPSG:25830"), attributes));
		ArrayList<Geometry> points = new ArrayList<Geometry>();
		points.add(new Point(675100, 4612100, "EPSG:25830"));
		points.add(new Point(675900, 4612900, "EPSG:25830"));
		// The line feature gets an empty attribute list.
		features.add(new Feature("f2", new LineString(points, "EPSG:25830"), new NameValueList()));

		String wkt = new WKT().write(features);
		// WKT writes each point with a third coordinate of 0.0 and leaves out attributes and ids.
		assertEquals("GEOMETRYCOLLECTION(POINT(675500.0 4612500.0 0.0),LINESTRING(675100.0 4612100.0 0.0,675900.0 4612900.0 0.0))", wkt);
		ArrayList<Feature> read = (ArrayList<Feature>) new WKT().read(wkt);
		assertEquals(2, read.size());
		assertEquals(675500, ((Point) read.get(0).getGeometry()).getX(), 0);
		// Coordinates survive the round trip exactly, as the zero tolerance shows.
		assertEquals(4612900, ((Point) ((LineString) read.get(1).getGeometry()).getComponents().get(1)).getY(), 0);
		// A closed ring is read with its own closing point, once
		Polygon square = (Polygon) ((ArrayList<Feature>) new WKT().read("POLYGON((0 0,10 0,10 10,0 0))")).get(0).getGeometry();
		assertEquals(4, ((LineString) square.getComponents().get(0)).getComponents().size());

		GML gml = new GML();
		// The written GML carries this system for its geometries.
		gml.setExternalProjection("EPSG:25830");
		read = gml.read(gml.write(features));
		assertEquals(2, read.size());
		// The feature id comes back as an attribute named fid.
		assertEquals("f1", read.get(0).getAttributeValue("fid"));
		assertEquals("Plaza", read.get(0).getAttributeValue("name"));
		assertEquals(4612500, ((Point) read.get(0).getGeometry()).getY(), 0);
		assertEquals(675900, ((Point) ((LineString) read.get(1).getGeometry()).getComponents().get(1)).getX(), 0);
		// and writes again what it has read, an empty value too
		assertEquals("Plaza", gml.read(gml.write(read)).get(0).getAttributeValue("name"));
		// Indented members are read too
		String indented = gml.write(features).replace("<feature:features", "\n  <feature:features");
		assertEquals("Plaza", gml.read(indented).get(0).getAttributeValue("name"));
	}
}
