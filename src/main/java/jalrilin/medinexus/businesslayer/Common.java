package jalrilin.medinexus.businesslayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import jalrilin.medinexus.R;

/**
 * State shared by the screens: the logged-in user, the chosen region, the report being viewed or
 * forwarded and the registration in progress, plus the settings of this custom build.
 */
public class Common {

	/**
	 * Login fields filled by LoginActivity from the LoginPatient reply. They are 0 or empty until
	 * then.
	 */
	public static int CONST_FacilityID = 0;
	public static int CONST_DoctorID = 0;
	public static int CONST_EntityID = 0;
	public static int CONST_DbUserID = 0;
	public static int CONST_LogID = 0;
	public static boolean CONST_IsAgreementAccepted = false;
	public static boolean IsLoggedIn = false;
	public static String CONST_LoginUsername = "";
	/**
	 * Kept as text. LoginActivity matches it exactly against "true", and PwdAgreementActivity sets
	 * it to "false".
	 */
	public static String CONST_ChangePasswordRequired = "";
	public static String CONST_FullName = "";
	public static String CONST_LastLoggedOn = "";

	// Region endpoint and support contacts, set by region selection or on landing.
	public static String REGION_URL = "";
	public static String REGION_PHONE = "";
	public static String REGION_EMAIL = "";
	// Lists the regions; RegionSelectionActivity's call goes here instead of REGION_URL.
	public static String GLOBAL_URL = "https://portal.example/global/portalwebservice.asmx";

	/**
	 * The report open in the message screen. ShowAttachmentActivity requests its images by this
	 * ID.
	 */
	public static String MESSAGE_ReportRefID = "";
	public static String MESSAGE_ReportTitle = "";
	public static String MESSAGE_PatientName = "";

	/**
	 * The report being forwarded, with the sender and subject that SearchDoctorActivity displays.
	 */
	public static String FWD_ReportRefID = "";
	public static String FWD_FromDoc = "";
	public static String FWD_Subject = "";

	/**
	 * Registration result read by PatientAgreementActivity. The entity ID is text here, unlike
	 * CONST_EntityID.
	 */
	public static String REG_V2_EntityID = "";
	public static boolean REG_V2_ChangePasswordRequired = false;
	public static String REG_V2_FullName = "";
	public static String REG_V2_LoginUsername = "";
	public static String REG_V2_Email = "";

	// This build is the custom one for a single facility.
	public static boolean IS_CUSTOM_APP = true;
	public static String CUSTOM_APP_NAME = "MediNexus";
	public static String CUSTOM_TAB_TXTCOLOR = "#0D47A1";
	public static String CUSTOM_TXT_COL = "#0D47A1";
	public static int CUSTOM_FACILITY_ID = 1;
	public static String CUSTOM_FACILITY_NAME = "Northwind Health";

	// Facility chosen during registration in the non-custom build.
	public static int REG_FacilityID = 0;
	public static String REG_FacilityName = "";
	public static String REG_Phone = "";
	public static String REG_FacilityLogo = "";

	/**
	 * Separate from LoginActivity's prefsMNPatient file, which holds only the remembered username.
	 */
	static final String PREFS_NAME = "prefsMediNexus";

	public static String getPreference(Context context, String key, String defaultValue) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void setPreference(Context context, String key, String value) {
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// commit() writes synchronously and blocks the caller until the value is stored.
		pref.edit().putString(key, value).commit();
	}

	/**
	 * Fills the help box inside view: the region's support phone and email, a button that dials
	 * the phone and one that writes to the email.
	 */
	public static void Loadfooter(final Activity activity, View view) {
		TextView textViewSupport = (TextView) view.findViewById(R.id.textViewSupport);
		// The text is fixed when this runs. The two buttons read the region fields again on every
		// tap.
		textViewSupport.setText("Phone: " + REGION_PHONE + "\nEmail: " + REGION_EMAIL);

		view.findViewById(R.id.btnCallNow).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// ACTION_DIAL only opens the dialer with the number filled in. The user still
				// places the call, so no call permission is needed.
				activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + REGION_PHONE)));
			}
		});
		view.findViewById(R.id.btnContactUs).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// SENDTO with a mailto: URI limits the choice to email apps.
				activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + REGION_EMAIL)));
			}
		});
	}
}
