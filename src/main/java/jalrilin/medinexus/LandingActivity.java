/*
 * Chooses the first screen after launch. It resets the facility and doctor IDs in Common and then
 * checks for a Wi-Fi or mobile data connection. When connected, it waits one second and reads the
 * stored region position: a missing region leads to region selection, and a stored one loads that
 * region's endpoint and support contacts into Common before opening login. With no connection it
 * only shows a toast and stays on this screen.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;

public class LandingActivity extends Activity {
	ProgressDialog dialog;
	Boolean isPatientLogin = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		dialog = new ProgressDialog(LandingActivity.this);
		dialog.setMessage("Loading...");
		dialog.setCancelable(false);

		// Initial values
		Common.CONST_FacilityID = 0;
		Common.CONST_DoctorID = 0;

		// Only Wi-Fi and mobile networks are checked, and a null NetworkInfo for either type
		// counts as not connected.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo datac = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if ((wifi != null && wifi.isConnected())
				|| (datac != null && datac.isConnected())) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// An unset preference falls back to "-1", which is below zero, so a first run
					// goes to RegionSelectionActivity.
					int intRegionPosition = Integer.parseInt(Common
							.getPreference(LandingActivity.this,
									"RegionPosition", "-1"));
					Log.d("intRegionPosition", intRegionPosition + "");

					if (intRegionPosition < 0) {
						Intent mainIntent = new Intent(LandingActivity.this,
								RegionSelectionActivity.class);
						LandingActivity.this.startActivity(mainIntent);
						// Finishing removes this screen from the back stack, so Back from the next
						// screen does not return here.
						LandingActivity.this.finish();
					 } else {
						   // The stored region's endpoint and contact details must be set before
						   // LoginActivity starts, because later screens read them from Common.
						   Common.CONST_IsAgreementAccepted = true;
						   Common.REGION_URL=Common.getPreference(LandingActivity.this, "DataUrl", "https://portal.example/test/ht/portalwebservice.asmx");
						   Common.REGION_PHONE=Common.getPreference(LandingActivity.this, "SupportPhone", "1300000000");
						   Common.REGION_EMAIL=Common.getPreference(LandingActivity.this, "SupportEmail", "help@support.example");
						Intent mainIntent = new Intent(LandingActivity.this,
								LoginActivity.class);
						LandingActivity.this.startActivity(mainIntent);
						LandingActivity.this.finish();
					}
				}
			}, 1000);
		} else {
			Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG)
					.show();
		}

	}
}
