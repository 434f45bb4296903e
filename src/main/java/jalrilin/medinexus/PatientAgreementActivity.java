/*
 * Completes a registration by showing the welcome text built from Common's REG_V2_ fields. When
 * REG_V2_ChangePasswordRequired is false, Accept goes straight to login. When it is true, Accept
 * checks the two password boxes with PwdAgreementActivity.CheckPasswords and sends ChangePassword
 * for REG_V2_EntityID. WebServicesTaskAdv handles the reply: it shows the server's Message and
 * returns to login only when Result is true, so a refused password keeps the user here to try
 * again.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Terms shown after a registration, with the new username and, when the account needs one, a
 * password to set. Accept and Decline both end on the login screen.
 */
public class PatientAgreementActivity extends Activity {

	EditText txtNewPassword;
	EditText txtRetypePassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_patient_agreement);

		TextView textViewUsername = (TextView) findViewById(R.id.textViewUsername);
		textViewUsername.setText("Welcome " + Common.REG_V2_FullName + "\nYour username is: " + Common.REG_V2_LoginUsername);

		txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
		txtRetypePassword = (EditText) findViewById(R.id.txtRetypePassword);
		// GONE rather than INVISIBLE, so the boxes take no space when no password is needed;
		// Accept then ignores them.
		int passwordVisibility = Common.REG_V2_ChangePasswordRequired ? View.VISIBLE : View.GONE;
		txtNewPassword.setVisibility(passwordVisibility);
		txtRetypePassword.setVisibility(passwordVisibility);

		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!Common.REG_V2_ChangePasswordRequired) {
					ShowLogin();
				} else if (PwdAgreementActivity.CheckPasswords(PatientAgreementActivity.this, txtNewPassword, txtRetypePassword)) {
					WebServicesTaskAdv task = new WebServicesTaskAdv(PatientAgreementActivity.this, "ChangePassword");
					// Not logged in yet, so no session goes with the request.
					task.SetSession = false;
					task.parameterList.put("EntityID", Common.REG_V2_EntityID);
					task.parameterList.put("NewPassword", txtNewPassword.getText().toString());
					task.execute();
				}
			}
		});

		Button btnDecline = (Button) findViewById(R.id.btnDecline);
		btnDecline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShowLogin();
			}
		});
	}

	/**
	 * Login is started anew and this screen finished, so Back does not return to the terms.
	 */
	void ShowLogin() {
		startActivity(new Intent(getApplicationContext(), LoginActivity.class));
		finish();
	}

	private class WebServicesTaskAdv extends WebServicesTask {
		public WebServicesTaskAdv(Activity activity, String MethodName) {
			super(activity, MethodName);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// WebServicesTask leaves strReturnString "" on any network or HTTP error, so this is
			// the failure case; super has already dismissed the progress dialog.
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Request fail. Please try again later.", Toast.LENGTH_LONG).show();
				return;
			}
			XMLParser objparser = new XMLParser();
			NodeList nl = objparser.getDomElement(strReturnString).getElementsByTagName("ChangePassword");
			// A reply that parses but has no ChangePassword element shows nothing and leaves the
			// screen as it is.
			if (nl.getLength() > 0) {
				Element obje = (Element) nl.item(0);
				Toast.makeText(getApplicationContext(), objparser.getValue(obje, "Message"), Toast.LENGTH_LONG).show();
				if (objparser.getValue(obje, "Result").equalsIgnoreCase("true")) {
					ShowLogin();
				}
			}
		}
	}
}
