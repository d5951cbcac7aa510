/*
 * Callers fill in the title, message, button texts, listeners and activity through the
 * AlertDialogHelper setters, then call show. show adds this fragment to the activity's support
 * fragment manager, which later calls onCreateDialog to build an AlertDialog from those fields.
 * Only the four texts go into the saved state bundle. After the fragment is recreated, the texts
 * are restored, while the listeners and activity fields start out null.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * AlertDialogHelper shown as a DialogFragment of a FragmentActivity. Its only public constructor
 * takes no arguments, as creation by reflection needs.
 */
public class AlertDialogFragment extends DialogFragment implements AlertDialogHelper {

	/**
	 * Fragment tag passed to the manager in show.
	 */
	private static final String TAG = "AlertDialogFragment";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_POSITIVE_TEXT = "positiveText";
	private static final String KEY_NEGATIVE_TEXT = "negativeText";

	/**
	 * Used only by show to reach the fragment manager; the dialog itself is built on getActivity,
	 * the activity the fragment is attached to.
	 */
	protected Activity activity;
	protected String title;
	protected String message;
	protected String positiveText;
	protected String negativeText;
	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener negativeListener;
	protected DialogInterface.OnCancelListener cancelListener;

	public AlertDialogFragment() {
		super();
	}

	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		this.positiveText = text;
		this.positiveListener = listener;
	}

	@Override
	public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		this.negativeText = text;
		this.negativeListener = listener;
	}

	@Override
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		this.cancelListener = listener;
	}

	/**
	 * A button without text is left out.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Non-null only when the fragment is recreated. The restored texts then replace the field
		// values, which are null in a new instance.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString(KEY_TITLE);
			message = savedInstanceState.getString(KEY_MESSAGE);
			positiveText = savedInstanceState.getString(KEY_POSITIVE_TEXT);
			negativeText = savedInstanceState.getString(KEY_NEGATIVE_TEXT);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(message);
		// A button whose listener is null is still added.
		if (positiveText != null) {
			builder.setPositiveButton(positiveText, positiveListener);
		}
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, negativeListener);
		}
		return builder.create();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The superclass state goes in first, then the four texts under their keys; a null text is
		// stored as null and read back as null.
		super.onSaveInstanceState(outState);
		outState.putString(KEY_TITLE, title);
		outState.putString(KEY_MESSAGE, message);
		outState.putString(KEY_POSITIVE_TEXT, positiveText);
		outState.putString(KEY_NEGATIVE_TEXT, negativeText);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The superclass handling runs before the optional callback.
		super.onCancel(dialog);
		if (cancelListener != null) {
			cancelListener.onCancel(dialog);
		}
	}

	/**
	 * The activity set with setActivity must be a FragmentActivity.
	 */
	@Override
	public void show() {
		// A null activity causes a NullPointerException here, before any fragment transaction.
		show(((FragmentActivity) activity).getSupportFragmentManager(), TAG);
	}
}
