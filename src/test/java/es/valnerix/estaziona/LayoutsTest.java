package es.valnerix.estaziona;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Every layout of the app inflates and holds the views that the code looks up, of the classes that
 * it casts them to.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {

	private static final Object[][] LAYOUTS = {
		{ R.layout.main, ViewGroup.class, R.id.notifbar, View.class, R.id.notifbar_normal, ViewGroup.class,
			R.id.notifbar_outdated, ViewGroup.class, R.id.notifbar_timestamp_normal, TextView.class,
			R.id.notifbar_timestamp_outdated, TextView.class, R.id.notif_bar_updated_head_text, TextView.class,
			R.id.notif_bar_outdated_head_text, TextView.class, R.id.mapviewer_container_layout, RelativeLayout.class,
			R.id.btn_legend, ImageView.class, R.id.sliding_drawer, SlidingDrawer.class, R.id.sliding_drawer_handle, View.class,
			R.id.modes_list, ListView.class, R.id.mode_layout, View.class, R.id.mode_text, TextView.class,
			R.id.mode_icon, ImageView.class, R.id.map_container_bottom_gap, View.class },
		{ R.layout.modes_list_item, View.class, R.id.mode_icon, ImageView.class, R.id.modes_list_item_text, TextView.class },
		{ R.layout.wellcome, RelativeLayout.class, R.id.wellcome_layout, RelativeLayout.class },
		{ R.layout.dialog, View.class, R.id.dialog_title, TextView.class, R.id.dialog_content_parent, ViewGroup.class },
		{ R.layout.about, View.class, R.id.about_zgzLink, TextView.class, R.id.about_zmuteLink, TextView.class,
			R.id.about_gslLink, TextView.class, R.id.about_facebookButton, ImageButton.class,
			R.id.about_twitterButton, ImageButton.class, R.id.about_mailButton, ImageButton.class,
			R.id.about_rateButton, ImageButton.class, R.id.about_legendButton, Button.class,
			R.id.about_licensesButton, Button.class },
		{ R.layout.legend, View.class },
		{ R.layout.licenses, View.class },
		{ R.layout.parking_details, View.class, R.id.parking_detail_free, TextView.class,
			R.id.parking_detail_address, TextView.class, R.id.parking_detail_opening_hours, TextView.class,
			R.id.parking_detail_opening_hours_layout, View.class, R.id.parking_detail_phone, TextView.class,
			R.id.parking_detail_phone_layout, View.class, R.id.parking_detail_call, ImageView.class,
			R.id.parking_detail_return, Button.class, R.id.parking_detail_entries, Button.class },
		{ R.layout.simple_static_mode_maptip, View.class, R.id.maptip_text, TextView.class },
		{ R.layout.street_maptip, View.class, R.id.maptip_text, TextView.class },
		{ R.layout.stretch_maptip, View.class, R.id.stretch_maptip_text, TextView.class },
		{ R.layout.motorbike_maptip, View.class, R.id.motorbike_maptip_address, TextView.class,
			R.id.motorbike_maptip_spaces, TextView.class },
		{ R.layout.parking_meter_maptip, View.class, R.id.parking_meter_maptip_title, TextView.class,
			R.id.parking_meter_maptip_address, TextView.class },
		{ R.layout.parking_maptip, ViewGroup.class, R.id.parking_maptip_title, TextView.class,
			R.id.maptip_detail, ImageView.class },
		{ R.layout.parking_free_info_maptip, ViewGroup.class, R.id.parking_maptip_title, TextView.class,
			R.id.maptip_detail, ImageView.class, R.id.parking_maptip_free_value, TextView.class,
			R.id.parking_maptip_free_label, TextView.class },
		{ R.layout.parking_entry_maptip, ViewGroup.class, R.id.parking_maptip_title, TextView.class,
			R.id.parking_entry_address, TextView.class, R.id.parking_entry_maptip_type, TextView.class },
		{ R.layout.area_maptip, View.class, R.id.area_maptip_title, TextView.class,
			R.id.area_maptip_occupancy, TextView.class, R.id.area_maptip_uncontrolled, TextView.class },
		{ R.layout.bizi_station_maptip, ViewGroup.class, R.id.bizi_maptip_title, TextView.class,
			R.id.bizi_maptip_available_bikes_value, TextView.class, R.id.bizi_maptip_available_bikes_label, TextView.class,
			R.id.bizi_maptip_available_bike_racks_value, TextView.class,
			R.id.bizi_maptip_available_bike_racks_label, TextView.class },
		{ R.layout.affection_maptip, ViewGroup.class, R.id.affection_maptip_title, TextView.class,
			R.id.affection_maptip_address, TextView.class, R.id.affection_maptip_address_field, TextView.class,
			R.id.affection_maptip_beginning, TextView.class, R.id.affection_maptip_beginning_field, TextView.class,
			R.id.affection_maptip_ending, TextView.class, R.id.affection_maptip_ending_field, TextView.class },
		{ R.layout.traffic_affections_maptip, ViewGroup.class, R.id.time_panel_maptip_title, TextView.class,
			R.id.time_panel_maptip_description, TextView.class },
	};

	@Test
	public void everyLayoutHoldsTheViewsTheCodeCasts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LayoutInflater inflater = LayoutInflater.from(activity);
		for (Object[] layout : LAYOUTS) {
			String name = activity.getResources().getResourceEntryName((Integer) layout[0]);
			View root = inflater.inflate((Integer) layout[0], null);
			assertTrue(name, ((Class<?>) layout[1]).isInstance(root));
			for (int i = 2; i < layout.length; i += 2) {
				View view = root.findViewById((Integer) layout[i]);
				String id = activity.getResources().getResourceEntryName((Integer) layout[i]);
				assertTrue(name + "/" + id, ((Class<?>) layout[i + 1]).isInstance(view));
			}
		}
	}
}
