/*
 * Forces a password change after login. Accept checks the two boxes with CheckPasswords, which
 * PatientAgreementActivity also uses, then sends ChangePassword for the logged-in CONST_EntityID.
 * A true Result clears Common.CONST_ChangePasswordRequired and opens MainActivity. Decline runs
 * WebServicesLogout instead.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Terms and a new password, shown after a login whose account must change its password. Accept
 * sends ChangePassword and opens the inbox; Decline logs out.
 */
public class PwdAgreementActivity extends Activity {

	EditText editTextNewPassword;
	EditText editTextConfirmPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pwdagreement);

		editTextNewPassword = (EditText) findViewById(R.id.editTextNewPassword);
		editTextConfirmPassword = (EditText) findViewById(R.id.editTextConfirmPassword);

		Button btnAccept = (Button) findViewById(R.id.btnAccept);
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CheckPasswords(PwdAgreementActivity.this, editTextNewPassword, editTextConfirmPassword)) {
					WebServicesTaskAdv task = new WebServicesTaskAdv(PwdAgreementActivity.this, "ChangePassword");
					// SetSession keeps its default true here, so WebServicesTask adds LogID; the
					// user is already logged in, unlike on PatientAgreementActivity.
					task.parameterList.put("EntityID", Common.CONST_EntityID);
					task.parameterList.put("NewPassword", editTextNewPassword.getText().toString());
					task.execute();
				}
			}
		});

		Button btnDecline = (Button) findViewById(R.id.btnDecline);
		btnDecline.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebServicesLogout tasklogout = new WebServicesLogout(PwdAgreementActivity.this);
				tasklogout.execute();
			}
		});
	}

	/**
	 * The new password must be filled and typed the same twice; otherwise a toast says which.
	 */
	static boolean CheckPasswords(Activity activity, EditText txtNew, EditText txtConfirm) {
		String strNewPassword = txtNew.getText().toString();
		// Only the empty string is refused; the text is not trimmed, so a single space counts as
		// filled.
		if (strNewPassword.equals("")) {
			Toast.makeText(activity, "Enter New Password", Toast.LENGTH_LONG).show();
			return false;
		}
		// The comparison is exact, case and spaces included; for example, "abc" against "abc "
		// fails with the mismatch toast.
		if (!strNewPassword.equals(txtConfirm.getText().toString())) {
			Toast.makeText(activity, "Passwords do not match", Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	private class WebServicesTaskAdv extends WebServicesTask {
		public WebServicesTaskAdv(Activity activity, String MethodName) {
			super(activity, MethodName);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Request fail. Please try again later.", Toast.LENGTH_LONG).show();
				return;
			}
			XMLParser objparser = new XMLParser();
			NodeList nl = objparser.getDomElement(strReturnString).getElementsByTagName("ChangePassword");
			if (nl.getLength() > 0) {
				Element obje = (Element) nl.item(0);
				if (objparser.getValue(obje, "Result").equalsIgnoreCase("true")) {
					// Stored as the text "false", since CONST_ChangePasswordRequired is a String
					// rather than a boolean.
					Common.CONST_ChangePasswordRequired = "false";
					startActivity(new Intent(getApplicationContext(), MainActivity.class));
					// Finishing removes this screen from the back stack, so Back from the inbox
					// does not reopen the password form.
					finish();
				} else {
					// On a false Result the user stays here and sees the server's Message; the
					// fields keep their text for another try.
					Toast.makeText(getApplicationContext(), objparser.getValue(obje, "Message"), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
}
