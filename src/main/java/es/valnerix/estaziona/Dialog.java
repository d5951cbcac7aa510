/*
 * Hosts a custom dialog frame inside an Activity. onCreate installs the frame and hides the
 * platform title view along with the second child of its parent. The overridden setContentView and
 * setTitle then write into the frame's own content and title views. Subclasses must therefore call
 * super.onCreate before using either method.
 */
package es.valnerix.estaziona;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Dialog extends Activity {
	@Override
	public void setTitle(final int i) {
		((TextView) findViewById(R.id.dialog_title)).setText(i);
	}

	@Override
	public void setTitle(final CharSequence charSequence) {
		((TextView) findViewById(R.id.dialog_title)).setText(charSequence);
	}

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		super.setContentView(R.layout.dialog);

		// Hide the activity title
		final View titleView = findViewById(android.R.id.title);

		if (titleView != null) {
			titleView.setVisibility(View.GONE);

			final ViewGroup layout = (ViewGroup) titleView.getParent();

			if (layout.getChildCount() > 1) layout.getChildAt(1).setVisibility(View.GONE);
		}
	}

	// Inflates the layout into the dialog's content area
	@Override
	public void setContentView(final int i) {
		// The given layout is inflated and attached to the frame's content parent, leaving the
		// frame itself in place.
		getLayoutInflater().inflate(i, (ViewGroup) findViewById(R.id.dialog_content_parent));
	}
}
