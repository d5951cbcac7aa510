/*
 * Checks that DialogManager keeps one dialog for overlapping requests. Two addDialog calls get
 * consecutive ids, and the dialog stays up until the last of them is removed. A manager built
 * without a host answers -1. The main looper is idled after each change so that anything the
 * manager posted to it has run before the check.
 */
package com.sylerio.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import es.valnerix.estaziona.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogManagerTest {

	@Test
	public void sharedDialogClosesWithItsLastRequest() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		DialogManager manager = new DialogManager(activity);

		int first = manager.addDialog(R.string.app_name, null);
		int second = manager.addDialog(R.string.app_name, null);
		shadowOf(Looper.getMainLooper()).idle();
		// This passes only when second equals first + 1, for example ids 4 and 5.
		assertEquals(2, second - first + 1);
		assertTrue(manager.dialog.isShowing());

		manager.removeDialog(first);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(manager.dialog.isShowing());
		manager.removeDialog(second);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager.dialog.isShowing());
		assertEquals(-1, new DialogManager((DialogManager.DialogHost) null).addDialog(R.string.app_name, null));
	}
}
