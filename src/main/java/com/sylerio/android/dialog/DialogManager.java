/*
 * Shares one progress dialog among overlapping requests. Each addDialog call creates the dialog on
 * first use from dialogClass, assigns an increasing id and appends the id, cancel listener and
 * message resource to three parallel lists. The dialog shows the newest request's message.
 * removeDialog removes an entry by id; it dismisses the dialog when the last entry goes, and
 * restores the previous message when the newest entry is removed. Cancelling the dialog notifies
 * every stored listener and clears all lists. When an activity is set, dialog calls are posted to
 * its UI thread.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.util.ArrayList;

public class DialogManager {
	
	public static interface DialogHost {
	}
	/**
	 * The dialog is built with getConstructors()[0] and no arguments, so the class's first public
	 * constructor must take no parameters.
	 */
	Class dialogClass = DefaultProgressDialog.class;
	
	Activity activity;

	int openCount = 0;
	/**
	 * ids, listeners and messages are parallel lists: index i in each belongs to the same request.
	 * openCount is kept equal to their size.
	 */
	ArrayList ids;
	int idCounter = 0;
	ArrayList listeners;
	ArrayList messages;
	BaseDialog dialog;
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			if (listeners != null) {
				for(int i = 0; i < listeners.size(); i++) {
					DialogInterface.OnCancelListener listener = (DialogInterface.OnCancelListener) listeners.get(i);
					if (listener != null) {
						listener.onCancel(dialog);
					}
				}
			}
			// The counters and lists are reset only after every listener has run, so listeners
			// still see the entries.
			openCount = 0;
			ids.clear();
			listeners.clear();
			messages.clear();
		}
	};
	DialogInterface.OnShowListener showListener;
	Integer dialogResourceId = null;
	Integer customResourceId = null;
	Integer messageViewId = null;
	Boolean cancellable = null;
	Boolean fullWidth = null;

	
	public DialogManager(DialogHost host, int dialogResourceId, int customResourceId) {
		this(host, dialogResourceId);
		
		this.customResourceId = customResourceId;
	}
	
	public DialogManager(DialogHost host, int dialogResourceId) {
		this(host);
		
		this.dialogResourceId = dialogResourceId;
	}
	
	/**
	 * These host constructors never set activity, so getActivity returns null and addDialog always
	 * returns -1.
	 */
	public DialogManager(DialogHost host) {
		initLists();
	}

	public DialogManager(Activity activity, int dialogResourceId, int customResourceId) {
		this(activity, dialogResourceId);
		
		this.customResourceId = customResourceId;
	}
	
	public DialogManager(Activity activity, int dialogResourceId) {
		this(activity);
		
		this.dialogResourceId = dialogResourceId;
	}
	
	public DialogManager(Activity activity) {
		this.activity = activity;
		
		initLists();
	}

	private BaseDialog createDialog() {
		BaseDialog result = null;
		try {
			// On failure the error is logged and null is returned.
			result = (BaseDialog) dialogClass.getConstructors()[0].newInstance();
		} catch (Exception e) {
			String logTag = getClass().getSimpleName();
			Log.e(logTag, e.getMessage(), e);
		}
		
		return result;
	}
	
	private void initLists() {
		ids = new ArrayList();
		listeners = new ArrayList();
		messages = new ArrayList();
	}
	
	public void removeDialog(Integer dialogId) {
		int index = 0;
		
		if (openCount <= 0) {
			return;
		}
		
		// A null id leaves index at 0, which removes the oldest request. An id that is not in the
		// list gives -1, and nothing is removed.
		if (dialogId != null) { 
			index = ids.indexOf(dialogId); 
		}
		
		if (index >= 0) {
			openCount--;
			
			// The newest entry is the one whose message is displayed, so removing it means the
			// message shown must change.
			boolean newLastSelected = index == ids.size() - 1;
			
			ids.remove(index);
			listeners.remove(index);
			messages.remove(index);
			
			if (dialog != null && dialog.isShowing()) {
				if (openCount == 0) { 
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {

							public void run() {
								dialog.dismiss();
							}
							
						});
						
					} else {
						dialog.dismiss();
					}
				} else if (newLastSelected) {
					// After the removal, index - 1 is the new last entry. For example, with ids
					// [1, 2, 3], removing 3 at index 2 shows the message for id 2. index is at
					// least 1 here because at least one entry remains.
					final String text = getActivity().getString((Integer) messages.get(index - 1));
					activity.runOnUiThread(new Runnable() {

						public void run() {
							dialog.setMessage(text);
						}
						
					});
				}
			}
		}
	}
	
	public void hideDialog() {
		if (dialog != null) { 
			dialog.hide();
		}
	}
	
	/**
	 * With DefaultProgressDialog, false changes nothing; only true shows the window.
	 */
	public void updateVisibility() {
		if (dialog != null) { 
			dialog.setVisible(openCount > 0);
		}
	}
	
	public void setDialogClass(Class dialogClass) {
		this.dialogClass = dialogClass;
	}

	public int addDialog(int message, DialogInterface.OnCancelListener listener) {
		// Requests with a negative message resource, or with no activity, are rejected with -1.
		if (message >= 0 && getActivity() != null) {
			if (dialog == null) {
				dialog = createDialog();
				
				if (dialogResourceId != null) {
					dialog.setContentLayoutId(dialogResourceId);
				}
				if (customResourceId != null) {
					dialog.setThemeResourceId(customResourceId);
				}
				if (fullWidth != null) {
					dialog.setFullWidth(fullWidth);
				}
				if (messageViewId != null) {
					dialog.setMessageViewId(messageViewId);
				}
				if (cancellable != null) {
					dialog.setCancellable(cancellable);
				}
				if (showListener != null) {
					dialog.setOnShowListener(showListener);
				}
		        
				dialog.create(getActivity());
				
				dialog.setOnCancelListener(cancelListener );
				
			}
			
			String defMessage = null;
			
			// The string is loaded only when the message differs from the newest entry's message.
			// Adding the same resource twice in a row leaves defMessage null and the text
			// unchanged.
			if (messages.size() == 0 || (Integer) messages.get(messages.size() - 1) != message) {
				defMessage = getActivity().getString(message);
			}
			
			// Only the first open request shows the dialog, and only while its visible flag is
			// set; later requests just change the text.
			if (dialog.isVisible() && openCount == 0) {
				if (activity != null) {
					final String text = defMessage;
					// shownId is the id assigned further down. runOnUiThread runs the task
					// immediately when called on the UI thread, before that id exists, and
					// idCounter < shownId covers that case.
					final int shownId = idCounter + 1;
					activity.runOnUiThread(new Runnable() {

						
						public void run() {
							if (text != null) {
								dialog.setMessage(text);
							}
							// Skip showing if this request was already removed before this ran.
							if (idCounter < shownId || ids.contains(shownId)) {
								dialog.show();
							}
						}
						
					});
					
				} else {
					try {
						if (defMessage != null) {
							dialog.setMessage(defMessage);
						}
						dialog.show();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} else if (defMessage != null) {
				if (activity != null) {
					final String text = defMessage;
					activity.runOnUiThread(new Runnable() {

						
						public void run() {
							if (text != null) {
								dialog.setMessage(text);
							}
						}
						
					});
					
				} else {
					try {
						dialog.setMessage(defMessage);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			// The request is registered only after the show or update has been posted or run.
			openCount++;
			int id = ++idCounter;
			ids.add(id);
			listeners.add(listener);
			messages.add(message);
			
			return id;
		}
		
		return -1;
	}
	
	public Activity getActivity() {
		return activity != null ? activity : null;
	}
	
	
	public int getDialogResourceId() {
		return this.dialogResourceId;
	}


}
