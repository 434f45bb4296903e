/*
 * Handles patient sign-in. On creation it may open the agreement screen, clears the login flag,
 * prefills the last saved username and wires the registration, recovery and login buttons. Login
 * sends the entered credentials through a web service task, and the task's completion handler
 * parses the XML reply. On success that handler copies the session values into Common, saves the
 * username and opens either the password-agreement screen or the main screen. Every failure it
 * detects is shown as a toast.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity extends Activity {

	EditText txtUserName;
	EditText txtPassword;
	String UserName;
	String Password;

	/**
	 * Name of the private preference file and the key under which the username from the last
	 * successful login is kept for prefill.
	 */
	public String PREFS_NAME = "prefsMNPatient";
	public String PREFS_USERNAME = "prefsUsername";
	public String PREFS_PASSWORD = "prefsPassword";
	TextView lblRegister;
	Object response;
	Animation anim1;
	Animation anim2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logint_patient);
		// LandingActivity sets this flag to true when a region is already stored, so in that case
		// the agreement is not shown.
		if (Common.CONST_IsAgreementAccepted == false) {
			ShowAgreement();
		}
		// Each creation of this screen resets the session to logged out.
		Common.IsLoggedIn = false;

		txtUserName = (EditText) findViewById(R.id.txtUserName);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		lblRegister = (TextView) findViewById(R.id.textViewRegister);
		lblRegister
				.setText("New to " + Common.CUSTOM_APP_NAME + "?\nPress here to register your account.");

		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		String usernameName = pref.getString(PREFS_USERNAME, "");

		txtUserName.setText(usernameName);

		Button btnLogin = (Button) findViewById(R.id.btnLogin);

		Button btnNewRegistration = (Button) findViewById(R.id.btnNewRegistration);
		Button btnForgot = (Button) findViewById(R.id.btnForgot);

		btnNewRegistration.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						NewRegistrationActivity.class);
				startActivityForResult(intent, 1000);

			}
		});

		Common.Loadfooter(this, findViewById(R.id.layoutHelpBox));
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				UserName = txtUserName.getText().toString();
				Password = txtPassword.getText().toString();

				// When both fields are empty, both toasts are shown and no request is sent.
				if (UserName.equals(""))
					Toast.makeText(getApplicationContext(),
							"Enter Username", Toast.LENGTH_LONG).show();
				if (Password.equals(""))
					Toast.makeText(getApplicationContext(),
							"Enter Password", Toast.LENGTH_LONG).show();

				if (!UserName.equals("") && !Password.equals("")) {

					// The base task calls the "LoginPatient" method with the parameters keyed
					// userId and password.
					WebServicesTaskAdv task = new WebServicesTaskAdv(
							LoginActivity.this, "LoginPatient");

					task.parameterList.put("userId", UserName);
					task.parameterList.put("password", Password);

					task.execute();
				}
			}
		});
		btnForgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						RecoverPasswordActivity.class);
				startActivityForResult(intent, 1000);

			}
		});

	}

	/**
	 * Adds response handling to the base task, which fills strReturnString.
	 */
	private class WebServicesTaskAdv extends WebServicesTask {
		public WebServicesTaskAdv(Activity activity, String MethodName){
			super(activity, MethodName);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty reply string is treated as a failed request.
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(),
						"Request fail. Please try again later.", Toast.LENGTH_LONG).show();
			} else {
				XMLParser objparser = new XMLParser();
				Document xmlDoc;
				xmlDoc = objparser.getDomElement(strReturnString);
				NodeList nl = xmlDoc.getElementsByTagName("Login");
				// A reply with no Login element is dropped without any message.
				if (nl.getLength() > 0) {
					Element obje = (Element) nl.item(0);
					// Result is compared to "true" ignoring case; any other value shows the
					// server's Message text.
					boolean result1 = objparser.getValue(obje, "Result")
							.equalsIgnoreCase("true");
					if (!result1) {
						Toast.makeText(getApplicationContext(),
								objparser.getValue(obje, "Message"),
								Toast.LENGTH_LONG).show();
					} else {
						Common.CONST_LoginUsername = objparser.getValue(obje,
								"LoginUsername");

						Common.CONST_ChangePasswordRequired = objparser.getValue(obje,
								"ChangePasswordRequired");

						// Integer.parseInt throws on empty or non-numeric text, so EntityID,
						// DbUserID, FacilityID, DoctorID and LogID must all be numeric.
						Common.CONST_EntityID = Integer.parseInt(objparser.getValue(obje,
								"EntityID"));

						Common.CONST_FullName = objparser.getValue(obje,
								"FullName");

						Common.CONST_LastLoggedOn = objparser.getValue(obje,
								"LastLoggedOn");

						Common.CONST_DbUserID = Integer.parseInt(objparser.getValue(obje,
								"DbUserID"));

						Common.CONST_FacilityID = Integer.parseInt(objparser.getValue(obje,
								"FacilityID"));

						Common.CONST_DoctorID = Integer.parseInt(objparser.getValue(obje,
								"DoctorID"));
						Common.CONST_LogID = Integer.parseInt(objparser.getValue(obje,
								"LogID"));

						// This comparison is case-sensitive, so a value of "True" sends the user
						// to MainActivity instead.
						if(Common.CONST_ChangePasswordRequired.equals("true")){
							Intent intent = new Intent(getApplicationContext(),
									PwdAgreementActivity.class);
							startActivity(intent);
							// The username is stored only after a successful login. Finishing
							// keeps Back from returning to this screen.
							SaveRememberMe(true);
							finish();
						}
						else{
							Intent intent = new Intent(getApplicationContext(),
									MainActivity.class);
							startActivity(intent);
							SaveRememberMe(true);
							finish();
						}

						}
					}
			}
		}
	}

	/**
	 * Passing true writes the username field's current text, and false removes the key. commit
	 * writes synchronously.
	 */
	public void SaveRememberMe(Boolean RememberMe) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME,
				Activity.MODE_PRIVATE);
		String userNameInString = txtUserName.getText().toString();
		txtPassword.getText().toString();
		if (RememberMe) {
			pref.edit().putString(PREFS_USERNAME, userNameInString).commit();
		} else {
			pref.edit().remove(PREFS_USERNAME).commit();
		}

	}



	/**
	 * Opens the agreement screen with request code 1001.
	 */
	public void ShowAgreement(){
		Intent intent = new Intent(this, AgreementActivity.class);
		startActivityForResult(intent, 1001);
	}
}
