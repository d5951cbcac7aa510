/*
 * Setter-style contract for one alert: callers set the activity, texts, button listeners and
 * cancel listener, then call show to display it on that activity.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * An alert with a title, a message and up to two buttons, shown on the given activity.
 */
public interface AlertDialogHelper {
	void setActivity(Activity activity);

	void setTitle(String title);

	void setMessage(String message);

	void setPositiveButton(String text, DialogInterface.OnClickListener listener);

	void setNegativeButton(String text, DialogInterface.OnClickListener listener);

	void setOnCancelListener(DialogInterface.OnCancelListener listener);

	void show();
}
