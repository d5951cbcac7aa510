/*
 * Shows the details of one parking passed in the serializable "parking" extra: free spaces,
 * address, opening hours and phone. Rows for missing data are hidden. The call button asks for
 * CALL_PHONE through PermissionHelper with request code 99. The number is stored in phoneNumber so
 * the system permission result can dial it too. The entries button closes the screen with the
 * parking id as the result code.
 */
package es.valnerix.estaziona;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ParkingDetails extends Dialog {

    /**
     * Kept in a field because onRequestPermissionsResult gets no number; it is set before each
     * permission request.
     */
    String phoneNumber = null;

    private void showCallPermissionDenied() {
        PermissionHelper.showToast(ParkingDetails.this, 
                getString(R.string.call_permission_denied),
                Toast.LENGTH_LONG);
    }

    private void dialNumber(String number) {
        try {
            startActivity(new Intent(Intent.ACTION_CALL, 
                    Uri.parse("tel:" + number)));
        } catch(SecurityException e) {
            PermissionHelper.showToast(this,
                    getString(R.string.call_permission_error),
                    Toast.LENGTH_LONG);
        }
    }

    private void requestCallPermission(final String phone) {
        phoneNumber = phone;

        // Request code 99 must match the case in onRequestPermissionsResult. The first callback
        // dials the number passed in, and the second shows the denial toast.
        PermissionHelper.requestPermissions(
            this, 
            new String[]{Manifest.permission.CALL_PHONE},
            99,
            getString(R.string.call_permission_request),
            getString(R.string.call_permission_message),
            true,
            new PermissionHelper.ResultCallback() {
                @Override
                public void onHandle(Object data) {
                    dialNumber(phone);
                }
            },
            new PermissionHelper.ResultCallback() {
                @Override
                public void onHandle(Object data) {
                    showCallPermissionDenied();
                }
            }
        );
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Lock portrait orientation, except on Android 8.0
		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) 
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		Bundle extras = getIntent().getExtras();		
		final ParkingLayer.Parking parking = (ParkingLayer.Parking) extras.getSerializable("parking");
		
		// A missing parking is logged and the screen closes before any layout is set.
		if (parking == null) {
			Log.e(ParkingDetails.class.getName(), "Null Parking");
			finish();
			return;
		}
		
		// Set screen layout
		setContentView(R.layout.parking_details);
		
		// Set title
		setTitle(parking.name);
		
		// Set free spaces
		TextView tv = (TextView) findViewById(R.id.parking_detail_free);
		// Exactly 1 uses the singular label and any other count the plural, so 5 gives "5 " plus
		// the plural text.
		int spacesResId = (parking.freeSpaces == 1) ? R.string.parkings_spaces_singlular : R.string.parkings_spaces_plural;
		String freeString =  ((parking.freeSpaces > -1) ? "" + parking.freeSpaces : "-") + " " + getString(spacesResId);
		// A negative count, such as -1, hides the free-spaces view; its "-" text is built but
		// never shown.
		if (parking.freeSpaces > -1 ) {
			tv.setText(freeString);
			tv.setVisibility(View.VISIBLE);
		}
		else tv.setVisibility(View.GONE);
		
		// Set address
		tv = (TextView) findViewById(R.id.parking_detail_address);
		tv.setText(parking.address);
		
		// Set opening hours
		if (parking.openingHours != null) {
			tv = (TextView) findViewById(R.id.parking_detail_opening_hours);
			tv.setText(parking.openingHours);
		}
		else findViewById(R.id.parking_detail_opening_hours_layout).setVisibility(View.GONE);

		// Set phone
		ImageView ib = (ImageView) findViewById(R.id.parking_detail_call);
		// Without a phone, both the call icon and the phone row are hidden, so no call can be
		// started.
		if (parking.phone != null) {
			tv = (TextView) findViewById(R.id.parking_detail_phone);
			tv.setText(parking.phone);
			ib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					requestCallPermission(parking.phone);
				}
			});			
		}
		else {
			ib.setVisibility(View.GONE);
			findViewById(R.id.parking_detail_phone_layout).setVisibility(View.GONE);
		}

		// Set return button
		Button b = (Button) findViewById(R.id.parking_detail_return);
		b.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				finish();				
			}
		});
				
		// Set entries button
		b = (Button) findViewById(R.id.parking_detail_entries);
		// The result code is the parking id cast to int, read by whatever screen started this one.
		if (parking.hasEntries) {
			b.setOnClickListener(new View.OnClickListener() {			
				public void onClick(View v) {
					setResult((int) parking.id);
					finish();				
				}
			});
		}
		else b.setVisibility(View.GONE);

	}

	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Only request code 99 is handled; an empty grantResults array is treated as a denial.
        switch (requestCode) {
            case 99: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialNumber(phoneNumber);
                } else showCallPermissionDenied();
            }
        }
    }
}
