/*
 * Starts the app through to Main before each test, then checks one map mode at a time. For each
 * mode the test picks it from the mode list, waits for that mode's vector layer and finds a
 * feature either by a map point or by its id. It then taps the feature and reads the text fields
 * of the map tip view the tap returns. Points are EPSG:25830 metres unless a case names EPSG:4326,
 * where x is longitude in degrees. Traffic status also waits for a polled status before its
 * stretch can be tapped.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.layer.Vector;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;


/**
 * Each mode, chosen from the mode list, loads its features from the stand-in server and fills the
 * map tip of a tapped feature with that feature's data.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class ModesTest extends AppTestBase {

	/**
	 * Controller of the Main activity for the running test, replaced in start before every test.
	 */
	private ActivityController<Main> main;

	@Before
	public void start() throws Exception {
		main = AppRun.startToMain(true);
	}

	private View tapIn(Main.MapMode mode, String layerName, double x, double y) throws Exception {
		return tapIn(mode, layerName, x, y, "EPSG:25830");
	}

	/**
	 * The mode is chosen only when it differs from the current one, so asking for the mode already
	 * shown does not pick it again. Every mode test goes through here, so each one also asserts
	 * that the tapped feature ends up selected.
	 */
	private View tapIn(Main.MapMode mode, String layerName, double x, double y, String projection) throws Exception {
		if (main.get().currentMode != mode) {
			AppRun.chooseMode(main.get(), mode);
		}
		Vector layer = AppRun.waitForLayer(main.get(), layerName);
		Feature feature = AppRun.featureAt(layer, x, y, projection);
		View tip = AppRun.tap(main.get(), feature);
		assertTrue(feature.isSelected());
		return tip;
	}

	/**
	 * Casts the view with that id to TextView, so a tip without the id fails with a
	 * NullPointerException and a view of another kind fails with a ClassCastException.
	 */
	private static String text(View tip, int id) {
		return ((TextView) tip.findViewById(id)).getText().toString();
	}

	@Test
	public void areasAndStreets() throws Exception {
		// No mode is chosen here, so this test relies on the areas layer belonging to the mode
		// Main starts in.
		Vector areas = AppRun.waitForLayer(main.get(), "areas");
		// Off the streets that cross the area
		View tip = AppRun.tap(main.get(), AppRun.featureAt(areas, 675700, 4612900, "EPSG:25830"), 675500, 4613100);
		// The occupancy field is checked only for being non-empty, not for a value.
		assertEquals("Zona Centro", text(tip, R.id.area_maptip_title));
		assertTrue(text(tip, R.id.area_maptip_occupancy).length() > 0);
		// The second part of a two-part area
		tip = AppRun.tap(main.get(), AppRun.featureById(areas, "5"), 676700, 4613300);
		assertEquals("Zona Estación", text(tip, R.id.area_maptip_title));

		// The first street of the feed, along its middle
		Vector streets = AppRun.waitForLayer(main.get(), "streets");
		// Streets have their own layer, which is waited for separately from areas.
		tip = AppRun.tap(main.get(), AppRun.featureById(streets, "1"), 675600, 4612900);
		assertEquals("Calle Mayor", text(tip, R.id.maptip_text));
	}

	@Test
	public void parkingMeters() throws Exception {
		View tip = tapIn(Main.MapMode.PARKING_METERS, "PARKING_METERS", 675550, 4612910);
		assertEquals("Calle Mayor 8", text(tip, R.id.parking_meter_maptip_address));
	}

	@Test
	public void parkings() throws Exception {
		View tip = tapIn(Main.MapMode.PARKINGS, "parkings", 675600, 4613650);
		assertEquals("Parking Ribera", text(tip, R.id.parking_maptip_title));
	}

	@Test
	public void handicapped() throws Exception {
		View tip = tapIn(Main.MapMode.HANDICAPPED, "HANDICAPPED", 675720, 4612700);
		assertEquals("Calle del Olmo 2", text(tip, R.id.maptip_text));
	}

	@Test
	public void motorbikes() throws Exception {
		View tip = tapIn(Main.MapMode.MOTORBIKES, "MOTORBIKES", 675600, 4612920);
		assertEquals("Calle Mayor 12", text(tip, R.id.motorbike_maptip_address));
	}

	@Test
	public void bikes() throws Exception {
		View tip = tapIn(Main.MapMode.BIKES, "BIKES", 675500, 4612850);
		assertEquals("Calle Mayor 5", text(tip, R.id.maptip_text));
	}

	@Test
	public void biziStations() throws Exception {
		View tip = tapIn(Main.MapMode.BIZISTATIONS, "bizi_stations", 675750, 4612800);
		assertEquals("101. Plaza Mayor", text(tip, R.id.bizi_maptip_title));
	}

	@Test
	public void affections() throws Exception {
		// This mode's features are located in EPSG:4326, so the x and y passed are longitude then
		// latitude in degrees.
		View tip = tapIn(Main.MapMode.AFFECTIONS, "AFFECTIONS", -0.8901, 41.648489, "EPSG:4326");
		assertEquals("Obras en Calle Mayor", text(tip, R.id.affection_maptip_title));
	}

	@Test
	public void trafficStatus() throws Exception {
		// The mode is chosen directly instead of through tapIn, because the stretch has to become
		// visible before it can be tapped.
		AppRun.chooseMode(main.get(), Main.MapMode.TRAFFIC_STATUS);
		Vector stretchs = AppRun.waitForLayer(main.get(), "stretchs");
		// Stretch 0 of the feed shows once the polled status gives it a level.
		final Feature stretch = AppRun.featureById(stretchs, "0");
		// Polls the stretch's visibility for up to 20000 ms; the tap is made only after it turns
		// true.
		AppRun.waitFor("the stretch's status", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stretch.getVisibility();
			}
		});
		View tip = AppRun.tap(main.get(), stretch, 675600, 4614100);
		assertEquals("Avenida Norte", text(tip, R.id.stretch_maptip_text));

		// The cuts are a second layer of the same mode, with the mode's name as a prefix of the
		// layer name; they are found in degrees.
		Vector cuts = AppRun.waitForLayer(main.get(), "TRAFFIC_STATUS_TrafficCutsLayer");
		tip = AppRun.tap(main.get(), AppRun.featureAt(cuts, -0.888172, 41.659712, "EPSG:4326"));
		assertEquals("Corte por obras", text(tip, R.id.affection_maptip_title));
	}
}
