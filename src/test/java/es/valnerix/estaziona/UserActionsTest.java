/*
 * Checks what user taps start, without running the started activities. About is built on its own
 * and its buttons are clicked one by one. A parking's details are reached by tapping a parking in
 * the parkings mode, and the time panel tip comes from the traffic mode. The exit item is clicked
 * in the options menu. Started intents are read back through AppRun.nextStarted or the shadow
 * activity's started-for-result list, and dialogs through ShadowDialog.
 */
package es.valnerix.estaziona;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.android.gsl_map_lib.layer.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;


/**
 * What the user's taps start: About's links, share, rate and licenses buttons, the call button of
 * a parking's details, the time panels' map tip in the traffic mode, and the menu's exit.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "w360dp-h640dp")
public class UserActionsTest extends AppTestBase {

	/**
	 * Clicks the view with the given id and returns the intent AppRun.nextStarted gives back for
	 * that activity.
	 */
	private static Intent clickAndGetStarted(Activity activity, int buttonId) {
		activity.findViewById(buttonId).performClick();
		return AppRun.nextStarted(activity);
	}

	@Test
	public void aboutLinksShareRateAndLicenses() throws Exception {
		Activity about = Robolectric.buildActivity(About.class).setup().get();
		// The share texts are checked against this link, built from the package name, so they stay
		// right under another package id.
		String storeLink = "https://play.google.com/store/apps/details?id=" + about.getPackageName();

		Spanned link = (Spanned) ((TextView) about.findViewById(R.id.about_zgzLink)).getText();
		// The link's text must carry exactly one URLSpan.
		assertEquals(1, link.getSpans(0, link.length(), URLSpan.class).length);

		Intent facebook = clickAndGetStarted(about, R.id.about_facebookButton);
		assertEquals(Intent.ACTION_SEND, facebook.getAction());
		assertEquals("com.facebook.katana", facebook.getPackage());
		assertEquals(storeLink, facebook.getStringExtra(Intent.EXTRA_TEXT));

		Intent twitter = clickAndGetStarted(about, R.id.about_twitterButton);
		// This share intent is matched by the class name of its target component rather than by a
		// package.
		assertEquals("com.twitter.composer.ComposerActivity", twitter.getComponent().getClassName());
		assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).endsWith(storeLink));

		// The mail button wraps its intent in a chooser; the mail intent itself is the chooser's
		// EXTRA_INTENT and has type message/rfc822.
		Intent chooser = clickAndGetStarted(about, R.id.about_mailButton);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(storeLink));

		Intent rate = clickAndGetStarted(about, R.id.about_rateButton);
		// The rate intent's data is the market: details URI with the package id.
		assertEquals("market://details?id=" + about.getPackageName(), rate.getDataString());

		// Licenses opens a dialog rather than an activity, and the dialog's title must be the
		// about_licenses string.
		about.findViewById(R.id.about_licensesButton).performClick();
		Dialog licenses = ShadowDialog.getLatestDialog();
		assertTrue(licenses.isShowing());
		assertEquals(about.getString(R.string.about_licenses), shadowOf(licenses).getTitle().toString());
	}

	@Test
	public void theCallButtonAsksForThePermissionAndDialsTheParking() throws Exception {
		Main main = AppRun.startToMain(true).get();
		AppRun.chooseMode(main, Main.MapMode.PARKINGS);
		Vector parkings = AppRun.waitForLayer(main, "parkings");
		// Close enough that the parking's entries lie apart from it
		main.getMap().zoomTo(8);
		// The detail button of the tip starts ParkingDetails for a result; the test builds that
		// activity itself from the recorded intent, because Robolectric does not launch it.
		View tip = AppRun.tap(main, AppRun.featureAt(parkings, 676250, 4613600, "EPSG:25830"));
		tip.findViewById(R.id.maptip_detail).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		ParkingDetails details = Robolectric.buildActivity(ParkingDetails.class, request.intent).setup().get();

		// Call first shows an explanation dialog; only its positive button leads to the CALL_PHONE
		// permission request.
		details.findViewById(R.id.parking_detail_call).performClick();
		AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(details.getString(R.string.call_permission_request), shadowOf(explanation).getTitle().toString());
		explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.settle(300);
		assertEquals(Manifest.permission.CALL_PHONE, shadowOf(details).getLastRequestedPermission().requestedPermissions[0]);
		// The grant is given to the shadow application and then delivered by calling
		// onRequestPermissionsResult directly with code 99 and a granted result. After that, the
		// next started intent must be ACTION_CALL with data tel:976300400.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
		details.onRequestPermissionsResult(99, new String[] { Manifest.permission.CALL_PHONE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		Intent call = AppRun.nextStarted(details);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:976300400", call.getData().toString());
	}

	@Test
	public void aTimePanelTipShowsItsHtmlListInTheTrafficMode() throws Exception {
		Main main = AppRun.startToMain(true).get();
		AppRun.chooseMode(main, Main.MapMode.TRAFFIC_STATUS);
		// The time panels are a layer of the traffic mode whose name starts with the mode's name;
		// the panel is found in degrees.
		Vector panels = AppRun.waitForLayer(main, "TRAFFIC_STATUS_TrafficAffectionsLayer");
		View tip = AppRun.tap(main, AppRun.featureAt(panels, -0.898125, 41.660165, "EPSG:4326"));
		assertEquals("Panel Avenida Norte", ((TextView) tip.findViewById(R.id.time_panel_maptip_title)).getText().toString());
		// The list items are shown as bullets, one a line
		Spanned description = (Spanned) ((TextView) tip.findViewById(R.id.time_panel_maptip_description)).getText();
		// The tip's description is a Spanned built from the panel's list. The trimmed text has one
		// line for each item, and each item carries one BulletSpan, so two items give two spans.
		assertEquals("Centro: 6 min\nEstación: 9 min", description.toString().trim());
		assertEquals(2, description.getSpans(0, description.length(), BulletSpan.class).length);
	}

	@Test
	public void menuExitClosesTheMap() throws Exception {
		Main main = AppRun.startToMain(true).get();
		// clickMenuItem must report the exit item as handled, and the activity must then be
		// finishing.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_exit));
		assertTrue(main.isFinishing());
	}
}
