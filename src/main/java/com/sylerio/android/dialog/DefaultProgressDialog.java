/*
 * Wraps an indeterminate Android ProgressDialog behind BaseDialog. The setters store layout,
 * theme, message view, width and listener settings in fields. create builds the ProgressDialog
 * from those fields, optionally with a custom content layout, and installs a show listener that
 * fills in the custom message view, stretches the window and forwards to the caller's listener.
 * isShowing, dismiss, show, setMessage and setOnCancelListener use the dialog field, so create
 * must run before them.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

public class DefaultProgressDialog extends BaseDialog {
	
	protected Integer contentLayoutId = null;
	protected Integer themeResourceId = null;
	
	protected Dialog dialog;
	protected DialogInterface.OnShowListener showListener; 

	protected boolean visible = true;
	protected boolean cancellable = true;

	/**
	 * -1 means there is no custom message view; the message then goes only to the ProgressDialog's
	 * own text.
	 */
	protected int messageViewId = -1;
	protected String message = null;
	protected boolean fullWidth = false;
	

	@Override
	public boolean isShowing() {
		return dialog.isShowing();
	}
	
	@Override
	public void dismiss() {
		if(isShowing()) {
			try {
				dialog.dismiss();
			}catch(Exception e) {}
		}
	}
	
	@Override
	public void create(Activity activity) {
		if (themeResourceId != null) {
			// A negative theme id becomes 0; for example, -1 is passed to ProgressDialog as 0.
			dialog = new ProgressDialog(activity, themeResourceId >= 0 ? themeResourceId : 0) {

				public void show() {
					super.show();
				}

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    // Setting the layout after super.onCreate replaces the progress layout that
                    // ProgressDialog installs there.
                    if (contentLayoutId != null && contentLayoutId > 0) {
                        setContentView(contentLayoutId);
                    }
                }
			};
		} else {
			dialog = new ProgressDialog(activity) {

				public void show() {
					super.show();
				}

                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    if (contentLayoutId != null && contentLayoutId > 0) {
                        setContentView(contentLayoutId);
                    }
                }
			};
		}
        
		// The caller's listener is read from the field on each show, so setOnShowListener also
		// takes effect when it is called after create.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			public void onShow(DialogInterface dialog) {
				// The message is applied to the custom view on each show; setMessage reaches it
				// only while the dialog is showing.
				if (messageViewId != -1 && message != null) {
					((TextView) DefaultProgressDialog.this.dialog.findViewById(messageViewId)).setText(message);
				}
				
				if(fullWidth) {
					// Despite the name, this stretches both width and height to MATCH_PARENT.
					DefaultProgressDialog.this.dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				}
				if (showListener != null) {
					showListener.onShow(dialog);
				}
			}
		});
        
		dialog.setTitle("");
		// cancellable is read only here, so setCancellable has no effect on a dialog that has
		// already been created.
		dialog.setCancelable(getCancellable());
		((ProgressDialog)dialog).setIndeterminate(true);
		dialog.setCanceledOnTouchOutside(false);
	}


	@Override
	public boolean isVisible() {
		return visible;
	}

	
	
	@Override
	public void hide() {
		this.visible = false;
		
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = true;
		
		// Passing false leaves the window as it is; hide is the call that dismisses it.
		if (dialog != null && visible) {
			dialog.show();
		}
	}

	@Override
	public void setCancellable(boolean cancellable) {
		this.cancellable = cancellable;
	}

	@Override
	public void setMessageViewId(int messageViewId) {
		this.messageViewId = messageViewId;
	}

	@Override
	public void setFullWidth(boolean fullWidth) {
		this.fullWidth = fullWidth;
	}
	
	@Override
	public void setContentLayoutId(Integer contentLayoutId) {
		this.contentLayoutId = contentLayoutId;
	}
	
	@Override
	public void setThemeResourceId(Integer customResourceId) {
		this.themeResourceId = customResourceId;
	}
	


	@Override
	public void setMessage(String message) {
		// Both the ProgressDialog text and, while the dialog is showing, the custom message view
		// are updated. If the dialog is not showing, onShow applies the stored message on the next
		// show.
		this.message = message;
		((ProgressDialog)dialog).setMessage(message);
		if (messageViewId != -1 && message != null && dialog.isShowing()) {
			TextView messageView = (TextView) dialog.findViewById(messageViewId);
			if (messageView != null) messageView.setText(message);
		}
	}
	
	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		dialog.setOnCancelListener(listener);
	}

	
	@Override
	public void setOnShowListener(DialogInterface.OnShowListener showListener) {
		this.showListener = showListener;
		
	}
	@Override
	public void show() {
		dialog.show();
	}

	

	public boolean getCancellable() {
		return cancellable;
	}

}
