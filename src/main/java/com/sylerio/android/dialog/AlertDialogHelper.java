package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Alert dialog operations used by LocatorMap, which creates the implementing class by reflection.
 */
public interface AlertDialogHelper {
	public void setActivity(Activity activity);

	public void setTitle(String title);

	public void setMessage(String message);

	public void setPositiveButton(String text, DialogInterface.OnClickListener listener);

	public void setNegativeButton(String text, DialogInterface.OnClickListener listener);

	public void setOnCancelListener(DialogInterface.OnCancelListener listener);

	public void show();
}
