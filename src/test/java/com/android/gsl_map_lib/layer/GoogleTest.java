package com.android.gsl_map_lib.layer;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.android.gsl_map_lib.GooglePanel;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.google_lib.GSLMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleTest {

	/** As the app's map viewer does: the Google view first, then the Google layer on the map. */
	@Test
	public void googleLayerJoinsTheGooglePanel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);
		Map map = new Map(activity, 400, 300, 5);
		container.addView(map.getMainView(), new RelativeLayout.LayoutParams(400, 300));
		map.addGoogleView();
		Google google = new Google("Google Maps", "", 0, 19, false);
		GSLMapView mapView = new GSLMapView(activity);
		google.setGoogleMapObject(mapView);

		map.addLayer(google);

		GooglePanel panel = map.getGoogleView();
		assertSame(google, panel.getGoogleLayer());
		assertSame(panel, mapView.getParent());
	}
}
