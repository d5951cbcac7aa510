/*
 * Builds and shows a loading dialog whose style, layout and text view are looked up by name in the
 * calling app's resources at run time. The shorter show overloads fill in defaults, not cancelable
 * and no cancel listener, and end in the six-argument form, which does all the work.
 */
package com.android.gsl_map_lib.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

public class LoadingDialog extends Dialog {
	
	public LoadingDialog(Context context) {
        // The style is looked up by name in the app's own package, and getIdentifier returns 0
        // when no such style exists.
        super(
        		context,
        		context.getResources().getIdentifier(
        				"loadingDialogStyle",
        				"style",
        				context.getPackageName()
        		)
        );
    }
    
    public static LoadingDialog show(
    		Context context,
    		CharSequence title,
    		CharSequence message
    ) {
        return show(context, title, message, false);
    }
    
    public static LoadingDialog show(
    		Context context,
    		CharSequence title,
    		CharSequence message,
    		boolean indeterminate
    ) {
        return show(context, title, message, indeterminate, false, null);
    }
    
    public static LoadingDialog show(
    		Context context,
    		CharSequence title,
    		CharSequence message,
    		boolean indeterminate,
    		boolean cancelable
    ) {
        return show(context, title, message, indeterminate, cancelable, null);
    }
    
    public static LoadingDialog show(
    		Context context,
    		CharSequence title,
    		CharSequence message,
    		boolean indeterminate,
    		boolean cancelable,
    		DialogInterface.OnCancelListener cancelListener
    ) {
        LoadingDialog dialog = new LoadingDialog(context);
        if(title != "") { dialog.setTitle(title); }
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        
        int dialog_layout_id = context.getResources().getIdentifier(
        		"custom_loading_dialog",
        		"layout",
        		context.getPackageName()
        );
        
        // The layout must be set before findViewById, since the text view is searched for in this
        // content; the layout is expected to hold a TextView with id text.
        dialog.setContentView(dialog_layout_id);
        TextView tv = (TextView) dialog.findViewById(
        		context.getResources().getIdentifier(
        				"text",
        				"id",
        				context.getPackageName()
        		)
        );
        tv.setText(message);
        // Shown before returning, so the caller gets a visible dialog it can later dismiss.
        dialog.show();
        return dialog;
    }
}
