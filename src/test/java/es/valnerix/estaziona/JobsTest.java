/*
 * Runs the app end to end against the server that AppTestBase starts, each test going through
 * AppRun.startToMain with location granted. Parking details open from a parking's map tip, and
 * their entries button brings Main back zoomed onto the parking. About opens from the legend
 * button and shows the legend dialog. Areas edited in the database after a first run are what the
 * second run shows.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.android.dataframework.DataFramework;
import com.android.dataframework.Entity;
import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.layer.Vector;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/**
 * The jobs around the modes: parking details from a parking's map tip, About from the legend button,
 * and the offline copy that a 304 from the feed brings back.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class JobsTest extends AppTestBase {

	@Test
	public void parkingDetailsOpenFromTheTipAndEntriesZoomToTheParking() throws Exception {
		Main main = AppRun.startToMain(true).get();
		AppRun.chooseMode(main, Main.MapMode.PARKINGS);
		Vector parkings = AppRun.waitForLayer(main, "parkings");
		// Close enough that the parking's entries lie apart from it
		main.getMap().zoomTo(8);
		// The parking is found by its centroid, given in EPSG:25830 and matched within 1 unit
		// after conversion.
		Feature parking = AppRun.featureAt(parkings, 676250, 4613600, "EPSG:25830");
		View tip = AppRun.tap(main, parking);

		tip.findViewById(R.id.maptip_detail).performClick();
		// Details are started for a result, so the intent is taken from the for-result queue and
		// the activity is built from it.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ParkingDetails.class.getName(), request.intent.getComponent().getClassName());
		Activity details = Robolectric.buildActivity(ParkingDetails.class, request.intent).setup().get();
		assertEquals("Calle del Mercado 8", ((TextView) details.findViewById(R.id.parking_detail_address)).getText().toString());
		assertEquals("07:00 - 23:00", ((TextView) details.findViewById(R.id.parking_detail_opening_hours)).getText().toString());

		details.findViewById(R.id.parking_detail_entries).performClick();
		assertTrue(details.isFinishing());
		// Passes the result code that details set back to Main, with no data, as the system would
		// once details has finished.
		shadowOf(main).receiveResult(request.intent, shadowOf(details).getResultCode(), null);
		AppRun.settle(500);
		// The zoom level is kept as a string resource, so it is parsed before being compared with
		// the map's level.
		assertEquals(Integer.parseInt(main.getString(R.string.config_parking_entries_zoom_level)), main.getMap().getZoomLvl());
		Coordinates center = main.getMap().getCenter();
		double[] at = Coordinates.changeProjection(676250, 4613600, "EPSG:25830", center.getProjection());
		// The centre must lie within 1 unit of the parking's point in the map's projection.
		assertEquals(at[0], center.getX(), 1);
		assertEquals(at[1], center.getY(), 1);
	}

	@Test
	public void aboutOpensFromTheLegendButtonAndShowsTheLegend() throws Exception {
		Main main = AppRun.startToMain(true).get();
		main.findViewById(R.id.btn_legend).performClick();
		Intent about = AppRun.nextStarted(main);
		assertEquals(About.class.getName(), about.getComponent().getClassName());

		Activity aboutScreen = Robolectric.buildActivity(About.class, about).setup().get();
		aboutScreen.findViewById(R.id.about_legendButton).performClick();
		// The legend opens as a dialog inside About, not as a new activity, so it is taken from
		// the latest dialog.
		Dialog legend = ShadowDialog.getLatestDialog();
		assertNotNull(legend);
		assertTrue(legend.isShowing());
	}

	@Test
	public void aStoredFeedUnchangedOnTheServerIsShownFromTheDatabase() throws Exception {
		ActivityController<Main> first = AppRun.startToMain(true);
		AppRun.waitForLayer(first.get(), "areas");
		// Polling stops while the map is hidden and goes on when it comes back.
		AreaStreetLayer areas = ((Application) first.get().getApplication()).getAreas();
		first.pause().stop();
		// The AreaStreetLayer comes from the application, so the same object is observed across
		// stop and restart.
		assertTrue(areas.paused);
		first.restart().start().resume();
		assertFalse(areas.paused);
		// After destroy, the test opens the database itself through the shared DataFramework,
		// using the destroyed activity as context, to edit the stored rows.
		first.pause().stop().destroy();

		// The stored copy is marked, so only a 304 (the feed unchanged) can bring the mark back.
		DataFramework.getInstance().open(first.get(), first.get().getPackageName());
		List<Entity> stored = DataFramework.getInstance().getEntityList("areas", null, null);
		for (Entity area : stored) {
			area.setValue("name", "Stored " + area.getString("name"));
			assertTrue(area.save());
		}
		assertNotNull(DataFramework.getInstance().getTopEntity("crc", "item = \"areas\"", null).getString("etag"));

		Main second = AppRun.startToMain(true).get();
		Vector layer = AppRun.waitForLayer(second, "areas");
		// The area is found by its centroid but tapped at (675500, 4613100), its own point inside
		// it.
		View tip = AppRun.tap(second, AppRun.featureAt(layer, 675700, 4612900, "EPSG:25830"), 675500, 4613100);
		// Only the edited rows carry the Stored prefix, so this title shows that the layer was
		// built from the database.
		assertEquals("Stored Zona Centro", ((TextView) tip.findViewById(R.id.area_maptip_title)).getText().toString());
	}
}
