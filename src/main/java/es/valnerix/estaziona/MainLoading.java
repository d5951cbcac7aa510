/*
 * Within onCreate, shows a progress spinner, calls prepare on the Application, starts Main and
 * closes itself.
 */
package es.valnerix.estaziona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

/**
 * Loading screen between Wellcome and Main: it starts the shared loads, then opens the map.
 */
public class MainLoading extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A plain ProgressBar is the whole content; no layout resource is used.
		setContentView(new ProgressBar(this));

		((Application) getApplication()).prepare();

		Intent i = new Intent();
		i.setClass(MainLoading.this, Main.class);
		startActivity(i);
		// Back from Main returns to Wellcome, not to this screen.
		finish();
	}
}
