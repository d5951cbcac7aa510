/*
 * Abstract dialog contract used by DialogManager. The manager first configures an instance through
 * the setters, then calls create with an activity, then attaches a cancel listener. After that it
 * shows the dialog, updates its message or hides it.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Dialog operations used by DialogManager.
 */
public abstract class BaseDialog {
	/**
	 * In DefaultProgressDialog this is a requested-visibility flag, while isShowing reports
	 * whether the window is actually on screen.
	 */
	public abstract boolean isVisible();

	public abstract boolean isShowing();
	
	public abstract void setVisible(boolean visible);

	public abstract void setCancellable(boolean cancellable);

	public abstract void setMessageViewId(int messageViewId);

	public abstract void setContentLayoutId(Integer contentLayoutId);

	public abstract void setFullWidth(boolean fullWidth);

	public abstract void setThemeResourceId(Integer themeResourceId);

	public abstract void setMessage(String message);

	public abstract void setOnCancelListener(DialogInterface.OnCancelListener listener);
	
	public abstract void setOnShowListener(DialogInterface.OnShowListener showListener);

	public abstract void show();
	
	public abstract void dismiss();
	
	public abstract void hide();
	
	public abstract void create(Activity activity);

}
