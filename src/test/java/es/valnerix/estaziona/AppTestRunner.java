/*
 * This is the runner named by the app test classes; its only change from RobolectricTestRunner is
 * the sandbox's class-loading configuration, built per test method.
 */
package es.valnerix.estaziona;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with org.apache.http taken from httpclient 4.5 (before android-all on the class
 * path) instead of the old copy inside android-all, whose SSLSocketFactory httpclient cannot use:
 * the app asks for the traffic files over https.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	/**
	 * Starts from the default configuration, so all of its settings are kept; the builder only
	 * adds the package and the class that the sandbox leaves to the parent class loader.
	 */
	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// The class is named too: Robolectric tells sandboxes apart by their classes, not packages,
		// and would otherwise reuse the default one.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http")
				.doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
	}
}
