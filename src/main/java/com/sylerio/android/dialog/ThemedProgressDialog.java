/*
 * A DefaultProgressDialog whose create takes its theme from PermissionHelper and is always
 * cancellable. It ignores the stored layout, theme and cancellable settings and installs no show
 * listener, so onShow message, width and listener handling never run.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import es.valnerix.estaziona.PermissionHelper;

public class ThemedProgressDialog extends DefaultProgressDialog {
    
    @Override
    public void create(Activity activity) {
        dialog = new ProgressDialog(activity, PermissionHelper.getDialogThemeResource());
        dialog.setTitle("");
        dialog.setCancelable(true);
        ((ProgressDialog)dialog).setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
    }
}
