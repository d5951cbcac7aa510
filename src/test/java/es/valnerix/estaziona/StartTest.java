/*
 * Runs the whole start until Main is reached, then waits up to 20 s for the areas mode to be
 * current with its "areas" layer on the map. It allows a further settling time and saves a
 * screenshot. It then checks the mode label text, the visible notification bar with its timestamp
 * format, and the colour of one base-map pixel near the lower-left corner of the map view.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;


import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;


/**
 * The app's start, as its README runs it: launcher activity, tap, loading screen, Main with the base
 * map from the stand-in server on the port the app's settings name. The picture of the screen goes to
 * the path of the system property "screenshot" (default target/start.png).
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class StartTest extends AppTestBase {

	@Test
	public void startReachesTheMapWithTheBaseMapAndTheAreasMode() throws Exception {
		final ActivityController<Main> main = AppRun.startToMain(true);
		AppRun.waitFor("the areas mode", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return main.get().currentMode == Main.MapMode.AREAS && main.get().getMap().getLayerByName("areas") != null;
			}
		});
		// Gives the map more time after the layer appears, before anything is drawn or read.
		AppRun.settle(3000);

		// The file comes back from the call, and a zero-length file fails the next check.
		File picture = AppRun.screenshot(main.get(), System.getProperty("screenshot", "target/start.png"));
		assertTrue(picture.length() > 0);
		assertEquals(getString(R.string.mode_areas), main.get().modeText.getText().toString());
		// The notification bar gives the time of the polled data.
		assertEquals(View.VISIBLE, main.get().notifBar.getVisibility());
		// The timestamp must be two digits, slash, two digits, slash, four digits, a space, then
		// three colon-separated pairs of digits, with nothing before or after.
		assertTrue(main.get().timestampNormalText.getText().toString().matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
		// The base map: the stand-in's WMS tiles, away from the areas
		View map = main.get().getMap().getMainView();
		// getLocationInWindow fills origin with the map view's left and top in the window, so the
		// pixel read is 30 px right of the map's left edge and 30 px above its bottom, in the
		// drawn activity. It must equal that exact ARGB value.
		int[] origin = new int[2];
		map.getLocationInWindow(origin);
		assertEquals(0xFFEEEAE0, AppRun.draw(main.get()).getPixel(origin[0] + 30, origin[1] + map.getHeight() - 30));
	}

	/**
	 * Resolves a string resource through the Robolectric application, so labels are compared with
	 * the same resource the app uses.
	 */
	private static String getString(int id) {
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}
}
