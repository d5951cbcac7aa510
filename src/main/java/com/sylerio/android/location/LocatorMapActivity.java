package com.sylerio.android.location;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * An {@link Activity} subclass that manages a {@link LocatorMap} as an optional
 * component.
 * 
 * An abstract {@link #getLocatorMap()} method is used to fetch a
 * {@link LocatorMap} instance.<br>
 * This class takes care of the {@link LocatorMap} lifecycle by calling the
 * respective {@code activity callbacks} at each <em>Activity</em> state change
 * respectively.
 */
abstract public class LocatorMapActivity extends FragmentActivity {

    /**
     * Obtained once in onCreate from getLocatorMap(); may stay null, and every lifecycle callback
     * then skips the map.
     */
    LocatorMap locatorMap;

    /**
     * Flag for readiness of the {@link LocatorMap}.
     * 
     * If the {@link LocatorMap}'s location tracking must be resumed
     * automatically this flag should be {@code true}, otherwise should be {@code false}
     * and call to the {@link #startLocating()} must follows within an {@link Activity#onStart}
     * overridden method.
     * 
     */
    boolean resumeOnStart = true;

    /**
     * To be called from an {@link Activity#onStart} overridden method to start
     * locating.
     * 
     */
    protected void startLocating() {
        if (locatorMap != null) {
            locatorMap.beginLocating();
        }
    }

    /**
     * To be called to set and retrieve the {@link LocatorMap} instance.
     * 
     * @return the instance
     */
    abstract public LocatorMap getLocatorMap();

    /**
     * Callback reserved to deliver the callee activity's result to the
     * {@link LocatorMap} instance.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass runs first, then the result is forwarded to the map so it can react to
        // the settings screen and to resolution request codes.
        super.onActivityResult(requestCode, resultCode, data);
        if (locatorMap != null) {
            locatorMap.onResolutionResult(requestCode, resultCode, data);
        }
    }

    /**
     * Callback to produce setup.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched after super.onCreate so the subclass can build the map against an initialised
        // activity; setup must run before onStart calls start().
        locatorMap = getLocatorMap();
        if (locatorMap != null) {
            locatorMap.setup(savedInstanceState);
        }
    }

    /**
     * Callback to activate location tracking.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // When resumeOnStart is false, updates are not started here and the subclass is expected
        // to call startLocating() itself.
        if (locatorMap != null && resumeOnStart) {
            locatorMap.start();
        }
    }

    /**
     * Callback to deactivate the location tracking.
     */
    @Override
    protected void onStop() {
        // Updates are removed before super.onStop so the provider callback is gone by the time the
        // activity is stopped.
        if (locatorMap != null) {
            locatorMap.stop();
        }
        super.onStop();
    }

}
