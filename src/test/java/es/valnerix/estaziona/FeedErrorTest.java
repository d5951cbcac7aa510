/*
 * Starts its own StandInServer, rather than extending AppTestBase, from a temporary copy of the
 * data folder without handicapped.json. It then picks the handicapped mode, expects the
 * request-error alert, and checks that the bikes layer still loads afterwards.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.android.dataframework.DataFramework;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * A feed that the server cannot give (here it has no handicapped spaces) ends in the app's own
 * alert, and the app goes on with the other modes.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class FeedErrorTest {

	private static StandInServer server;

	@BeforeClass
	public static void startServerWithoutOneFeed() throws Exception {
		File data = Files.createTempDirectory("standin").toFile();
		// The path is relative to the working directory; listFiles returns null when that folder
		// is missing, which ends here in a NullPointerException.
		for (File feed : new File("stubs/standin/data").listFiles()) {
			if (!feed.getName().equals("handicapped.json")) {
				Files.copy(feed.toPath(), new File(data, feed.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		System.setProperty("standin.data", data.getPath());
		try {
			server = AppRun.startServer();
		} finally {
			// The property is cleared in finally, even when the start throws, so later test
			// classes in the same JVM do not see standin.data.
			System.clearProperty("standin.data");
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeDatabase() {
		DataFramework.getInstance().close();
	}

	@Test
	public void aMissingFeedShowsTheRequestErrorAndTheOtherModesStillLoad() throws Exception {
		Main main = AppRun.startToMain(true).get();
		AppRun.chooseMode(main, Main.MapMode.HANDICAPPED);
		// Gives the failed request three seconds to come back and raise its alert.
		AppRun.settle(3000);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.alert_dialog_msg_error_request), shadowOf(alert).getMessage().toString());

		alert.dismiss();
		AppRun.chooseMode(main, Main.MapMode.BIKES);
		// waitForLayer fails after 20 s unless BIKES becomes visible with features.
		AppRun.waitForLayer(main, "BIKES");
	}
}
