/*
 * Test classes that extend this share one StandInServer for the whole class, bound through AppRun,
 * so a run waits while another process holds the port. Each test ends by closing DataFramework's
 * shared database.
 */
package es.valnerix.estaziona;

import com.android.dataframework.DataFramework;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.StandInServer;

/**
 * Runs the stand-in server on the port the app's settings name while a test class runs, and closes
 * the app's database after each test.
 */
abstract class AppTestBase {

	private static StandInServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppRun.startServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void closeDatabase() {
		DataFramework.getInstance().close();
	}
}
