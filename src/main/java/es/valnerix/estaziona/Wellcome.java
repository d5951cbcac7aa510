/*
 * Welcome screen that initializes and prepares the application object, then opens MainLoading
 * whenever its layout is tapped.
 */
package es.valnerix.estaziona;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

public class Wellcome extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The application setup runs before the layout is set, on every creation of this screen.
    	super.onCreate(savedInstanceState);

        ((Application)getApplication()).initialize();
        ((Application)getApplication()).prepare();
        
        setContentView(R.layout.wellcome);

        RelativeLayout wellcome = (RelativeLayout)findViewById(R.id.wellcome_layout);
        wellcome.setClickable(true);
        // Each tap starts a new MainLoading, and this screen is not finished here.
        wellcome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(Wellcome.this, MainLoading.class);
                startActivity(i);
            }  
        });

    }
}
