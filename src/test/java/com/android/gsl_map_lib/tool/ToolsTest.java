/*
 * Checks how tools attach to the map's main view: a toolbar laid out above or below the map panel,
 * and a DesplegableButton that shows and hides a panel of buttons bound to map controls. setUp
 * puts a 400 x 300 map with three resolutions into an activity's layout at level 0, so a zoom in
 * reaches level 1. tap sends a down and an up event straight to a view to stand for a finger
 * press.
 */
package com.android.gsl_map_lib.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.gsl_map_lib.ActionListener;
import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.Map;
import com.android.gsl_map_lib.control.DragPan;
import com.android.gsl_map_lib.control.ZoomIn;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Tools on a map: a toolbar beside the map and a button that opens a panel of buttons.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "w480dp-h800dp-mdpi")
public class ToolsTest {

	/**
	 * Framework drawables used as a button's normal and selected images; the menu's resource
	 * switches between them as it opens and closes.
	 */
	private static final int PLUS = android.R.drawable.btn_plus;
	private static final int MINUS = android.R.drawable.btn_minus;
	private Activity activity;
	private Map map;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		RelativeLayout container = new RelativeLayout(activity);
		activity.setContentView(container);
		map = new Map(activity, 400, 300, 3);
		container.addView(map.getMainView(), new RelativeLayout.LayoutParams(400, 300));
		map.setResolutions(new ArrayList<Double>(Arrays.asList(4.0, 2.0, 1.0)));
		map.moveTo(676000, 4613000, 0);
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// A one-pointer event at (1, 1). Down and up share one time, and each event is
			// recycled once dispatched.
			MotionEvent event = MotionEvent.obtain(now, now, action, 1, 1, 0);
			view.dispatchTouchEvent(event);
			event.recycle();
		}
	}

	@Test
	public void relativeToolBarHoldsItsToolsAboveOrBelowTheMap() {
		final ArrayList<Event> resized = new ArrayList<Event>();
		// Counts the "mapviewresized" events fired while toolbars are added.
		map.getEvents().register(new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) {
				resized.add(event);
				return false;
			}
		}, "mapviewresized");
		RelativeLayout tools = new RelativeLayout(activity);
		Button zoomIn = new Button(PLUS, MINUS, new ZoomIn());
		zoomIn.setParentView(tools);

		// OutOfMapBar's default puts the bar in the main view above the panel. The bar is 70 high
		// with a white background, the panel's top margin becomes 70, and one resize event fires.
		map.addRelativeToolBar(new OutOfMapBar(), tools);
		assertSame(map.getMainView(), tools.getParent());
		assertSame(tools, zoomIn.getImageView().getParent());
		assertEquals(Color.WHITE, ((ColorDrawable) tools.getBackground()).getColor());
		assertEquals(70, tools.getLayoutParams().height);
		assertEquals(70, ((RelativeLayout.LayoutParams) map.getPanel().getLayoutParams()).topMargin);
		assertEquals(1, resized.size());

		RelativeLayout bottomTools = new RelativeLayout(activity);
		// OutOfMapBar(false) puts the bar at the bottom, with top margin 300 - 70 = 230. The
		// panel's top margin goes back to 0.
		map.addRelativeToolBar(new OutOfMapBar(false), bottomTools);
		assertEquals(300 - 70, ((RelativeLayout.LayoutParams) bottomTools.getLayoutParams()).topMargin);
		assertEquals(0, ((RelativeLayout.LayoutParams) map.getPanel().getLayoutParams()).topMargin);
	}

	@Test
	public void desplegableButtonOpensAPanelOfStackedButtonsThatRunTheirControls() {
		DesplegableButton menu = new DesplegableButton(map, PLUS, MINUS, 50, 10, 120, 100, Color.LTGRAY);
		map.addTool(menu);
		DragPan dragPan = new DragPan(false, null);
		map.addControl(dragPan);
		ZoomIn zoomIn = new ZoomIn();
		map.addControl(zoomIn);
		menu.addButton(PLUS, MINUS, dragPan, 40, 40);
		menu.addTextButton(null, zoomIn, 40, 80, Color.WHITE, Color.GRAY);
		ViewGroup mainView = map.getMainView();
		assertSame(mainView, menu.getImageView().getParent());
		// The panel is the child of the main view just before the menu's image view.
		ViewGroup panel = (ViewGroup) mainView.getChildAt(mainView.indexOfChild(menu.getImageView()) - 1);
		assertEquals(View.INVISIBLE, panel.getVisibility());

		tap(menu.getImageView());
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals(MINUS, menu.getResource());
		// The panel holds both buttons in the order they were added.
		assertEquals(2, panel.getChildCount());
		TextView text = (TextView) panel.getChildAt(1);
		// A null text gives the button the label "TextButton".
		assertEquals("TextButton", text.getText().toString());
		// Buttons stack with a 5 pixel gap: 5 above the first button, its height of 40, then 5
		// more.
		assertEquals(5 + 40 + 5, ((RelativeLayout.LayoutParams) text.getLayoutParams()).topMargin);

		// The image button shows its selected image while its toggle control is active
		tap(panel.getChildAt(0));
		assertTrue(dragPan.isActivated());
		ImageView button = (ImageView) panel.getChildAt(0);
		// The shadow tells which drawable resource the image came from.
		assertEquals(MINUS, shadowOf(button.getDrawable()).getCreatedFromResId());
		dragPan.deactivate();
		assertEquals(PLUS, shadowOf(button.getDrawable()).getCreatedFromResId());
		tap(text);
		// The text button runs ZoomIn, moving the map from level 0 to level 1.
		assertEquals(1, map.getZoomLvl());
		assertEquals(Color.WHITE, ((ColorDrawable) text.getBackground()).getColor());

		// An overlay added later (a map tip) stays under the open panel
		mainView.addView(new View(activity));
		map.getEvents().trigger(new Event("addoverlayedelement"));
		assertSame(panel, mainView.getChildAt(mainView.getChildCount() - 1));

		// A second tap on the menu hides the panel and restores the first image.
		tap(menu.getImageView());
		assertEquals(View.INVISIBLE, panel.getVisibility());
		assertEquals(PLUS, menu.getResource());
	}
}
