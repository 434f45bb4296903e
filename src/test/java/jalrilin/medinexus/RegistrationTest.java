/*
 * Drives the new-patient registration form against the local portal server: each test fills the
 * form, presses Continue, then checks the toast, the screen opened next and the Common fields the
 * reply sets. One test walks the whole path from a logout through registration, setting a password
 * and a first login with it. The others each take one branch: the order of field checks, an
 * unmatched record, the date picker, declining the agreement, and the facility logo. PortalTest
 * resets Common before every test, so the Common values a test assigns reach only that test.
 */
package jalrilin.medinexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import jalrilin.medinexus.businesslayer.Common;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends PortalTest {

	/**
	 * Types all five fields in one call, so each press of Continue sees the whole form; passing ""
	 * leaves a field empty, which is how the checks below are reached one at a time.
	 */
	static void fill(NewRegistrationActivity form, String first, String surname, String birth, String patientId, String accession) {
		type(form, R.id.txtFirstName, first);
		type(form, R.id.txtSurname, surname);
		type(form, R.id.txtBirthdate, birth);
		type(form, R.id.txtPatientIdentifire, patientId);
		type(form, R.id.txtAccessionNumber, accession);
	}

	@Test
	// A phone in Arabic (Egypt), whose own digits are not the server's.
	@Config(qualifiers = "ar-rEG")
	public void registeredPatientSetsPasswordAndLogsIn() {
		// Registering a family member after checking one's own reports: neither the inbox nor the
		// session left from that login may change the registration.
		click(login(MainActivity.class, "jsmith", "Secret1"), R.id.imglogout);
		// The logout opens the login screen; follow starts it from that intent, and its
		// new-registration button opens the form.
		click(follow(LoginActivity.class), R.id.btnNewRegistration);
		NewRegistrationActivity form = follow(NewRegistrationActivity.class);
		// The facility in the label has to be this build's own, unchanged by the login that just
		// ended.
		assertEquals("Please enter the following details provided to you by: Northwind Health", text(form, R.id.lblViewNote));
		// The names are typed in mixed case and the welcome text below expects "Mary Jones", so
		// the name shown comes out capitalised; the date is dd/mm/yyyy, here 3 May 1980.
		fill(form, "mary", "JONES", "03/05/1980", "P-1002", "ACC-5002");
		click(form, R.id.btnContinue);
		PatientAgreementActivity terms = follow(PatientAgreementActivity.class);
		// Continue finishes the form once the agreement screen opens, so Back does not return to
		// it.
		assertTrue(form.isFinishing());
		// The matched record's entity id is kept in Common for the agreement screen's password
		// call.
		assertEquals("101", Common.REG_V2_EntityID);
		assertEquals("Welcome Mary Jones\nYour username is: mjones", text(terms, R.id.textViewUsername));

		type(terms, R.id.txtNewPassword, "Mary2026");
		type(terms, R.id.txtRetypePassword, "Mary2026");
		click(terms, R.id.btnAccept);
		// After the password toast the app goes back to login, and logging in with the new
		// password shows the server kept it.
		assertEquals("Your password has been changed.", ShadowToast.getTextOfLatestToast());
		follow(LoginActivity.class);
		login(MainActivity.class, "mjones", "Mary2026");
	}

	@Test
	public void formStopsAtTheFirstMissingField() {
		NewRegistrationActivity form = start(NewRegistrationActivity.class);
		// Each row holds first name, surname, birth date and the expected toast, with patient id
		// and accession left empty, so each press stops at the first empty or bad field;
		// "1980-05-03" fails on its layout, and "03/15/1980" fails because 15 is not a month.
		String[][] steps = { { "", "", "", "Enter First Name" }, { "Mary", "", "", "Enter Surname" },
				{ "Mary", "Jones", "", "Enter Birthdate" }, { "Mary", "Jones", "1980-05-03", "Please enter proper Birth Date  (dd/mm/yyyy)." },
				{ "Mary", "Jones", "03/15/1980", "Please enter proper Birth Date  (dd/mm/yyyy)." },
				{ "Mary", "Jones", "03/05/1980", "Enter Patient Identifire" } };
		for (String[] step : steps) {
			fill(form, step[0], step[1], step[2], "", "");
			click(form, R.id.btnContinue);
			assertEquals(step[3], ShadowToast.getTextOfLatestToast());
		}
		fill(form, "Mary", "Jones", "03/05/1980", "P-1002", "");
		click(form, R.id.btnContinue);
		assertEquals("Enter Accession Number", ShadowToast.getTextOfLatestToast());
		// No dialog of any kind was shown, so none of these attempts reached the server.
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		click(form, R.id.btnCancel);
		assertTrue(form.isFinishing());
	}

	@Test
	public void unknownPatientRecordIsRefused() {
		NewRegistrationActivity form = start(NewRegistrationActivity.class);
		// The birth date is one day off the record's 03/05/1980, so the server finds no match and,
		// as the null check below shows, no screen opens.
		fill(form, "Mary", "Jones", "04/05/1980", "P-1002", "ACC-5002");
		click(form, R.id.btnContinue);
		assertEquals("No patient record matches the details entered.", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted());
	}

	@Test
	public void datePickerFillsTheBirthDate() {
		NewRegistrationActivity form = start(NewRegistrationActivity.class);
		click(form, R.id.txtBirthdate);
		// The month is zero-based as in DatePickerDialog, so 4 is May and the field reads
		// "03/05/1980".
		pickDate(1980, 4, 3);
		assertEquals("03/05/1980", text(form, R.id.txtBirthdate));
	}

	@Test
	public void declineAfterRegistrationReturnsToLogin() {
		// With a password change required, the agreement screen behaves as it does after a
		// registration, and Decline leads back to login.
		Common.REG_V2_ChangePasswordRequired = true;
		click(start(PatientAgreementActivity.class), R.id.btnDecline);
		follow(LoginActivity.class);
	}

	@Test
	public void otherBuildsShowTheFacilityLogo() {
		// With IS_CUSTOM_APP false the form loads REG_FacilityLogo; this file is 160 pixels wide.
		Common.IS_CUSTOM_APP = false;
		Common.REG_FacilityLogo = portal.url() + "/files/logo.png";
		ImageView logo = start(NewRegistrationActivity.class).findViewById(R.id.imageViewlogo);
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
		assertEquals(160, logo.getDrawable().getIntrinsicWidth());

		Common.REG_FacilityLogo = portal.url() + "/files/missing.png";
		ImageView none = start(NewRegistrationActivity.class).findViewById(R.id.imageViewlogo);
		// A missing file gives no drawable to wait on, so the test lets half a second pass for the
		// fetch to end and then checks the no_image resource is shown.
		long fetched = System.currentTimeMillis() + 500;
		waitFor(() -> System.currentTimeMillis() > fetched);
		assertEquals(R.drawable.no_image, shadowOf(none.getDrawable()).getCreatedFromResId());
	}
}
