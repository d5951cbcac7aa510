/*
 * Helpers that carry the app through the same steps a user takes, for the app tests in this
 * package. Activities are never really launched: each helper reads the intent the previous
 * activity started from its shadow and builds the next activity from it. Main is handed back once
 * its map field is set. Waiting idles the main looper in 50 ms steps while sleeping the same time,
 * so background threads get real time to post their results. Taps reach the map as real touch
 * events through the decor view, after the window has been drawn.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.android.gsl_map_lib.Coordinates;
import com.android.gsl_map_lib.Feature;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.Pixel;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.layer.Vector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Runs the app as a user starts it: the launcher activity of the manifest, a tap on it, the loading
 * screen and Main, with the UI thread idled while the app's background work runs.
 */
class AppRun {

	/**
	 * Starts the stand-in server on the port the app's settings name; while another run on the
	 * machine holds that port, it waits for it.
	 */
	static StandInServer startServer() throws Exception {
		// Gives up after five minutes (300000 ms) of failed binds, rethrowing the last
		// BindException.
		long end = System.currentTimeMillis() + 300000;
		while (true) {
			// A new server is built for each attempt, since a failed one is stopped below.
			StandInServer server = new StandInServer(StandInServer.DEFAULT_PORT);
			try {
				server.start();
				return server;
			} catch (BindException e) {
				try {
					// Frees the port it may have bound before the second one failed
					server.stop();
				} catch (RuntimeException stopped) {
				}
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
	}

	/**
	 * Runs the main looper, its clock moving with real time, until the condition holds, or fails
	 * after the timeout.
	 */
	static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Moves the looper's clock 50 ms ahead and runs whatever falls due, then the sleep
			// below lets the same real time pass, so timed posts and background threads stay in
			// step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call()) {
				return;
			}
			// The condition is still checked after the idle that crosses the deadline; fail
			// throws, so the loop ends there.
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Runs the main looper for a while, letting background work post its results. */
	static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	static Intent nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Consumes the next intent from the shadow's queue; a second call returns the one after
		// it.
		assertNotNull(from.getClass().getSimpleName() + " started no activity", next);
		return next;
	}

	/**
	 * Starts the launcher activity, taps its screen and goes through the loading screen to Main,
	 * with the location permission granted or not.
	 */
	static ActivityController<Main> startToMain(boolean grantLocation) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		if (grantLocation) {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_COARSE_LOCATION);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertNotNull("no launcher activity", launch);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity wellcome = Robolectric.buildActivity(launcher, launch).setup().get();

		// A tap on this layout is what starts MainLoading.
		wellcome.findViewById(R.id.wellcome_layout).performClick();
		Intent loading = nextStarted(wellcome);
		assertEquals(MainLoading.class.getName(), loading.getComponent().getClassName());
		Activity mainLoading = Robolectric.buildActivity(MainLoading.class, loading).setup().get();

		Intent mainIntent = nextStarted(mainLoading);
		assertEquals(Main.class.getName(), mainIntent.getComponent().getClassName());
		final ActivityController<Main> main = Robolectric.buildActivity(Main.class, mainIntent).setup();
		waitFor("the map controller", 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// map is still null when setup returns, so it is polled rather than read at once.
				return main.get().map != null;
			}
		});
		return main;
	}

	/** Opens the mode list with a tap on the mode's name and picks a mode, as a user does. */
	static void chooseMode(Main main, Main.MapMode mode) throws Exception {
		main.modeText.performClick();
		settle(600);
		ListView list = main.modesList;
		// The enum ordinal is used as the list position, so the list must hold the modes in
		// MapMode order.
		int position = mode.ordinal();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle(600);
	}

	/** Waits until the named layer is shown with its features. */
	static Vector waitForLayer(final Main main, final String name) throws Exception {
		waitFor("layer " + name, 20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Vector layer = (Vector) main.getMap().getLayerByName(name);
				return layer != null && layer.getVisibility() && layer.getNumFeatures() > 0;
			}
		});
		return (Vector) main.getMap().getLayerByName(name);
	}

	/** The feature of the layer whose centroid lies at (x, y) of the given projection. */
	static Feature featureAt(Vector layer, double x, double y, String projection) {
		for (int i = 0; i < layer.getNumFeatures(); i++) {
			Point c = layer.getFeature(i).getGeometry().getCentroid();
			// (x, y) is converted into the centroid's own projection, and a match needs both
			// coordinates to lie within 1 unit of it.
			double[] at = Coordinates.changeProjection(x, y, projection, c.getProjection());
			if (Math.abs(c.getX() - at[0]) < 1 && Math.abs(c.getY() - at[1]) < 1) {
				return layer.getFeature(i);
			}
		}
		fail("no feature of " + layer.getName() + " at " + x + ", " + y);
		// fail always throws, so this return is never reached.
		return null;
	}

	/** The feature of the layer with that id. */
	static Feature featureById(Vector layer, String id) {
		for (int i = 0; i < layer.getNumFeatures(); i++) {
			if (id.equals(layer.getFeature(i).getId())) {
				return layer.getFeature(i);
			}
		}
		fail("no feature " + id + " in " + layer.getName());
		return null;
	}

	/**
	 * Centres the map on the feature and taps it on the screen; returns the content of its map tip,
	 * once shown.
	 */
	static View tap(Main main, Feature feature) throws Exception {
		Point c = feature.getGeometry().getCentroid();
		return tap(main, feature, c.getX(), c.getY());
	}

	/** Taps the feature at (x, y) of its projection, as tap(main, feature) does. */
	static View tap(Main main, Feature feature, double x, double y) throws Exception {
		Map map = main.getMap();
		Coordinates at = new Coordinates(x, y, feature.getGeometry().getProjection());
		map.moveTo(at);
		Pixel p = map.getPixelFromCoord(at);
		// Lines have no touch tolerance here (StyleableIds reads none), so the tapped pixel is
		// made to fall exactly on (x, y).
		double[] target = Coordinates.changeProjection(x, y, at.getProjection(), map.getProjection());
		double[] tapped = map.getCoordFromPixelArray(p.getX(), p.getY(), false);
		Coordinates center = map.getCenter();
		// Worked example: if, after the first move, the coordinate under pixel p lies 2 units east
		// and 1 north of (x, y), the centre moves 2 west and 1 south, so the same pixel p then
		// reads exactly (x, y).
		map.moveTo(new Coordinates(center.getX() + target[0] - tapped[0], center.getY() + target[1] - tapped[1], map.getProjection()));
		settle(500);
		// The map answers taps on what it has drawn: the screen is drawn first, as on a device.
		draw(main);
		int[] origin = new int[2];
		// Events are dispatched to the decor view, so the map's pixel is offset by the map view's
		// position in the window.
		map.getMainView().getLocationInWindow(origin);
		View window = main.getWindow().getDecorView();
		touch(window, MotionEvent.ACTION_DOWN, origin[0] + p.getX(), origin[1] + p.getY());
		touch(window, MotionEvent.ACTION_UP, origin[0] + p.getX(), origin[1] + p.getY());
		settle(600);
		assertNotNull("no map tip", feature.getMapTip());
		return feature.getMapTipContent();
	}

	/**
	 * Builds one event with down time and event time both now and no modifier keys, dispatches it
	 * and recycles it; the result tells whether a view consumed it.
	 */
	private static boolean touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		boolean r = view.dispatchTouchEvent(event);
		event.recycle();
		return r;
	}

	/** Draws the activity's window, as a frame of the screen. */
	static Bitmap draw(Activity activity) {
		View root = activity.getWindow().getDecorView();
		// The decor view must already be laid out with a nonzero size, since createBitmap rejects
		// a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Draws the activity's window into a PNG file. */
	static File screenshot(Activity activity, String path) throws IOException {
		Bitmap bitmap = draw(activity);
		File file = new File(path);
		// A bare file name has no parent, so no directory is created for it.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
