/*
 * Checks the typed email on Submit and, if it passes, sends an EmailTempPassword call with the
 * email and a facilityID of "0". The nested task's onPostExecute parses the XML reply, shows the
 * text of the first EmailTempPassword element and opens the login screen. Cancel goes to login
 * directly, and onBackPressed does nothing.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Asks the server to email a temporary password for the typed address, then returns to the login
 * screen when a reply arrives.
 */
public class RecoverPasswordActivity extends Activity {
	EditText editTextEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recover_password);

		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		Button btnSubmit = (Button) findViewById(R.id.btnSubmit);

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), LoginActivity.class);
				// Finishing straight after starting login removes this screen from the back stack,
				// so going back from login does not land here.
				startActivityForResult(intent,1000);
				finish();
			}
		});
		
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// The field is looked up on each click and kept. A length of zero catches only an
				// empty box, so whitespace-only input falls through to the pattern check.
				editTextEmail = (EditText) findViewById(R.id.editTextEmail);

				if (editTextEmail.length() == 0) {
					Toast toast = Toast.makeText(getApplicationContext(), "Email address cannot be blank.", Toast.LENGTH_LONG);
					toast.show();
				}
				else if (!isValidEmail(editTextEmail.getText())) {
					Toast toast = Toast.makeText(getApplicationContext(), "Please enter a valid email address.", Toast.LENGTH_LONG);
					toast.show();
				}
				else {

					WebServicesTaskAdv obj = new WebServicesTaskAdv(
							RecoverPasswordActivity.this, "EmailTempPassword");
	
					obj.parameterList.put("email", editTextEmail.getText().toString());
					obj.parameterList.put("facilityID", "0");
	
					obj.execute();
				}

			}
		});

	}

	public final static boolean isValidEmail(CharSequence target) {
		if (target == null) {
			return false;
		} else {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target)
					.matches();
		}
	}

	
	private class WebServicesTaskAdv extends WebServicesTask {

		public WebServicesTaskAdv(Activity activity1, String MethodName) {
			super(activity1, MethodName);
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			Log.d("RecoverPassword", strReturnString);

			XMLParser objparser = new XMLParser();

			// strReturnString holds the reply text left by the base task. Only the first
			// EmailTempPassword element is read; if there is none, the user stays on this screen
			// with no message.
			Document doc = objparser.getDomElement(strReturnString);

			NodeList nl = doc.getElementsByTagName("EmailTempPassword");

			if (nl.getLength() > 0) {

				Element obje = (Element) nl.item(0);

				Toast toast = Toast.makeText(getApplicationContext(), objparser.getElementValue(obje), Toast.LENGTH_LONG);
				toast.show();
				
				Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
				startActivity(intent);
				finish();
			}

		}

	}

	// Back navigation is disabled on this screen.
	@Override
	public void onBackPressed() {
		
	}
}
