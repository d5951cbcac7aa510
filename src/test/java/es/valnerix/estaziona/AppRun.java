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
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app as a user starts it: the launcher activity of the manifest, a tap on it, the loading
 * screen and Main, with the UI thread idled while the app's background work runs.
 */
class AppRun {

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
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
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}

	static Intent nextStarted(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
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
				return main.get().map != null;
			}
		});
		return main;
	}

	/** Draws the activity's window into a PNG file. */
	static File screenshot(Activity activity, String path) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
