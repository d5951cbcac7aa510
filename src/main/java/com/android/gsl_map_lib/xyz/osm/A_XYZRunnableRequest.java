/*
 * Gives tile requests a cancellation flag and a handle on their pool task; subclasses implement
 * run and check the flag there.
 */
package com.android.gsl_map_lib.xyz.osm;

import java.util.concurrent.Future;

/**
 * A tile request run by a controller's thread pool. A cancelled request stops at its next check
 * of cancelledRequest, and its queued task is cancelled so that the pool can purge it.
 */
public abstract class A_XYZRunnableRequest implements Runnable {

	/**
	 * monitors if the request was cancelled.
	 */
	protected volatile boolean cancelledRequest = false;
	/**
	 * the task of this request in the thread pool.
	 */
	protected Future future = null;

	/**
	 * Cancels the request and its task in the thread pool.
	 */
	public void cancelRequest() {
		// The volatile flag is set first, so a pool thread already running the request sees it.
		cancelledRequest = true;
		if (future != null) {
			// cancel(false) does not interrupt a running task; it only stops a queued one from
			// starting, so a running request depends on the flag.
			future.cancel(false);
		}
	}

	public void destroy() {
		// Only drops the task handle; the cancellation flag is left as it is.
		future = null;
	}

	public void setFuture(Future future) {
		this.future = future;
	}
}
