/*
 * Builds an about screen whose three text views show HTML string resources as tappable links. It
 * also wires buttons that share or rate the app. The share text and the rate fallback both rely on
 * a store link built once from a string prefix plus the package name. The Facebook and Twitter
 * buttons first aim an ACTION_SEND intent at the specific app. When that app is absent, they fall
 * back to a web share URL opened with ACTION_VIEW. The legend and licenses buttons request managed
 * dialogs by enum ordinal, and onCreateDialog builds them.
 */
package es.valnerix.estaziona;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class About extends Activity {

	/**
	 * The ordinals double as the int dialog ids, so showDialog and onCreateDialog must both go
	 * through ordinal() to stay in step.
	 */
	private enum DialogId {
		DIALOG_LEGEND, DIALOG_LICENSES;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.about);

		final TextView zgzLinkView = (TextView) findViewById(R.id.about_zgzLink);
		zgzLinkView.setText(Html.fromHtml(getString(R.string.about_zgzLink)));
		// Without LinkMovementMethod, the link spans produced by Html.fromHtml would render but
		// ignore taps.
		zgzLinkView.setMovementMethod(LinkMovementMethod.getInstance());

		final TextView zmuteLinkView = (TextView) findViewById(R.id.about_zmuteLink);
		zmuteLinkView.setText(Html.fromHtml(getString(R.string.about_zmuteLink)));
		zmuteLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		
		final TextView gslLinkView = (TextView) findViewById(R.id.about_gslLink);
		gslLinkView.setText(Html.fromHtml(getString(R.string.about_gslLink)));
		gslLinkView.setMovementMethod(LinkMovementMethod.getInstance());
		
		final String playStoreLink = getString(R.string.constant_play_store_app_link_prefix) + getPackageName();
		
		final ImageButton facebookButton = (ImageButton) findViewById(R.id.about_facebookButton);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					// Restricting the intent to one package makes startActivity throw
					// ActivityNotFoundException when that app is not installed, which sends
					// control to the web fallback below.
					intent.setPackage(getString(R.string.constant_facebook_app_package));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.putExtra(Intent.EXTRA_TEXT, playStoreLink);
					intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name));
					intent.setType("text/plain");
					
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					// The store link is URL-encoded so that its own separators do not split the
					// share URL's query.
					final String uri = getString(R.string.constant_facebook_share_link_prefix) + Uri.encode(playStoreLink);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));

					startActivity(intent);
				}
			}
		});

		final ImageButton twitterButton = (ImageButton) findViewById(R.id.about_twitterButton);
		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The store link fills the format specifier in the message template, and the same
				// text feeds both the app intent and the web fallback.
				final String twitterMessage = String.format(getString(R.string.about_twitter_message), playStoreLink);
				
				try {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					// An explicit component is targeted here, so a missing app or a missing
					// activity both end in the ActivityNotFoundException branch.
					intent.setClassName(getString(R.string.constant_twitter_app_package), getString(R.string.constant_twitter_app_post_action_class_name));
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.putExtra(Intent.EXTRA_TEXT, twitterMessage);
					startActivity(intent);
				} catch (final ActivityNotFoundException e) {
					final String uri = getString(R.string.constant_twitter_share_link_prefix) + Uri.encode(twitterMessage);
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));

					startActivity(intent);
				}
			}
		});

		final ImageButton mailButton = (ImageButton) findViewById(R.id.about_mailButton);
		mailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String emailBody = String.format(getString(R.string.about_email_body), playStoreLink);
				final String emailSubject = String.format(getString(R.string.about_email_subject), getString(R.string.app_name));
				
				final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				// The rfc822 MIME type narrows the chooser to mail-capable apps, and createChooser
				// shows the picker on every tap.
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailSubject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
				final Context context = About.this;
				context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.about_email_appchooser)));
			}
		});

		final ImageButton rateButton = (ImageButton) findViewById(R.id.about_rateButton);
		rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {					
				try {
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(getString(R.string.constant_play_store_app_rate_prefix) + getPackageName()));
					startActivity(intent);
				} catch (final Exception e) {
					final String uri = getString(R.string.constant_play_store_app_link_prefix) + getPackageName();
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(uri));

					startActivity(intent);
				}
			}
		});

		final Button legendButton = (Button) findViewById(R.id.about_legendButton);
		legendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With managed dialogs, the Activity calls onCreateDialog only the first time an
				// id is shown and reuses that dialog afterwards.
				showDialog(DialogId.DIALOG_LEGEND.ordinal());
			}
		});

		final Button licensesButton = (Button) findViewById(R.id.about_licensesButton);
		licensesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DialogId.DIALOG_LICENSES.ordinal());
			}
		});
	}

	@Override
	protected android.app.Dialog onCreateDialog(int dialogId) {		
		android.app.Dialog dialog;
		int titleId;

		if (dialogId == DialogId.DIALOG_LEGEND.ordinal()) {
			dialog = new android.app.Dialog(this);
			dialog.setContentView(R.layout.legend);
			titleId = R.string.about_legend;
		} else if (dialogId == DialogId.DIALOG_LICENSES.ordinal()) {
			dialog = new android.app.Dialog(this);
			dialog.setContentView(R.layout.licenses);
			titleId = R.string.about_licenses;
		} else {
			return super.onCreateDialog(dialogId);
		}

		// The title and outside-touch cancelling are applied once here for both dialog kinds.
		dialog.setTitle(getString(titleId));
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}
}
