package com.android.dataframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataFrameworkTest {

	private DataFramework db;

	@Before
	public void open() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		db = DataFramework.getInstance();
		db.open(context, context.getPackageName());
	}

	@After
	public void close() {
		db.close();
	}

	@Test
	public void crcRowIsFoundByItsWhereClauseUpdatedAndDeleted() {
		Entity crc = new Entity("crc");
		crc.setValue("item", "areas");
		crc.setValue("etag", "\"abc\"");
		crc.setValue("timestamp", 1700000000000L);
		assertTrue(crc.save());
		Entity other = new Entity("crc");
		other.setValue("item", "streets");
		assertTrue(other.save());

		List<Entity> found = db.getEntityList("crc", "item = \"areas\"", null);
		assertEquals(1, found.size());
		Entity stored = found.get(0);
		assertEquals("\"abc\"", stored.getString("etag"));
		assertEquals(1700000000000L, stored.getLong("timestamp"));
		assertEquals(0, stored.getInt("appVersionCode"));
		assertTrue(stored.isAttribute("appVersionCode"));
		assertFalse(stored.isAttribute("crs"));

		stored.setValue("appVersionCode", 3);
		assertTrue(stored.save());
		assertEquals(3, db.getEntityList("crc", "item = \"areas\"", null).get(0).getInt("appVersionCode"));
		assertEquals(2, db.getEntityList("crc", null, null).size());

		db.getTopEntity("crc", "item = \"areas\"", null).delete();
		assertTrue(db.getEntityList("crc", "item = \"areas\"", null).isEmpty());
		assertNull(db.getTopEntity("crc", "item = \"areas\"", null));
	}

	@Test
	public void forcedIdsSurviveAndEmptyTableClearsThem() {
		db.getDB().beginTransaction();
		for (long id = 0; id < 2; id++) {
			Entity stretch = new Entity("stretchs");
			stretch.setForceId(id);
			stretch.setValue("name", "stretch " + id);
			stretch.setValue("geometry", "{}");
			assertTrue(stretch.save());
			assertEquals(id, stretch.getId());
		}
		db.getDB().setTransactionSuccessful();
		db.getDB().endTransaction();

		List<Entity> stored = db.getEntityList("stretchs", null, "_id");
		assertEquals(0, stored.get(0).getId());
		assertEquals("stretch 1", stored.get(1).getString("name"));

		Entity parking = new Entity("parkings");
		parking.setValue("lat", 4613000.5);
		assertTrue(parking.save());
		assertEquals(4613000.5, db.getEntityList("parkings", null, null).get(0).getDouble("lat"), 0);
		assertNull(db.getEntityList("parkings", null, null).get(0).getString("phone"));

		db.emptyTable("stretchs");
		assertTrue(db.getEntityList("stretchs", null, null).isEmpty());
	}
}
