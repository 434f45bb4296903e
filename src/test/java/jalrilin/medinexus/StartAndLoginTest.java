/*
 * Covers the app's start and login: the landing screen's delayed hand-off to region choice or
 * login, the region list from the global service, login and its checks, the terms and
 * password-change screens, logout, password recovery and the support footer. Session and region
 * state lives in static Common fields and in stored preferences; PortalTest resets Common before
 * each test, and tests set those fields directly to reach a branch such as terms not yet accepted.
 */
package jalrilin.medinexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;

import jalrilin.medinexus.businesslayer.Common;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StartAndLoginTest extends PortalTest {

	@Test
	public void landingOpensRegionChoiceFirstThenLoginOnTheStoredRegion() {
		// Built without start, so the looper is not run and the empty check below shows nothing
		// opens at once.
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
		assertNull(nextStarted());
		// Running the main looper one second ahead lets the landing screen's delayed hand-off run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RegionSelectionActivity regions = follow(RegionSelectionActivity.class);
		assertTrue(landing.isFinishing());
		tapRow((ListView) regions.findViewById(R.id.listView1), 1);
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Blanking the region fields shows that the second start refills them from the region
		// stored by the tap at row 1, not from values already in memory.
		Common.REGION_URL = Common.REGION_PHONE = Common.REGION_EMAIL = "";
		Robolectric.buildActivity(LandingActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(Common.CONST_IsAgreementAccepted);
		assertEquals(portal.url() + "/portalwebservice.asmx", Common.REGION_URL);
		assertEquals("0800000000", Common.REGION_PHONE);
		assertEquals("help.nz@support.example", Common.REGION_EMAIL);
	}

	@Test
	public void landingOfflineOpensNothing() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing both the wifi and mobile network info leaves no connection.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Robolectric.buildActivity(LandingActivity.class).setup();
		// Two seconds is past the hand-off delay, yet only the toast shows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(ShadowToast.showedToast("No Internet Connection"));
		assertNull(nextStarted());
	}

	@Test
	public void loginFillsSessionAndRemembersUsername() {
		// The username is typed in mixed case; the session keeps it lower case, while the login
		// field remembers it as typed.
		login(MainActivity.class, "JSmith", "Secret1");
		assertEquals(100, Common.CONST_EntityID);
		assertEquals(1, Common.CONST_FacilityID);
		assertEquals("jsmith", Common.CONST_LoginUsername);
		assertEquals("John Smith", Common.CONST_FullName);
		assertTrue(Common.CONST_LogID > 0);
		assertEquals("JSmith", text(start(LoginActivity.class), R.id.txtUserName));
	}

	@Test
	public void loginRefusesMissingAndWrongDetails() {
		LoginActivity login = start(LoginActivity.class);
		// With both fields empty both toasts show and no dialog opens, so the checks run before
		// any server call.
		click(login, R.id.btnLogin);
		assertTrue(ShadowToast.showedToast("Enter Username"));
		assertTrue(ShadowToast.showedToast("Enter Password"));
		assertNull(ShadowDialog.getLatestDialog());

		type(login, R.id.txtUserName, "jsmith");
		type(login, R.id.txtPassword, "Secret2");
		click(login, R.id.btnLogin);
		assertEquals("Invalid username or password.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void failedCallLeavesAnEmptyReply() throws Exception {
		// With the server stopped the call fails to connect, the reply is empty, and the app shows
		// the request-fail toast.
		portal.stop();
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.txtUserName, "jsmith");
		type(login, R.id.txtPassword, "Secret1");
		click(login, R.id.btnLogin);
		assertEquals("Request fail. Please try again later.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void termsAreShownUntilAccepted() {
		// While the terms are not accepted, starting the login screen opens them; accepting stores
		// the flag, so the next start opens nothing.
		Common.CONST_IsAgreementAccepted = false;
		start(LoginActivity.class);
		AgreementActivity terms = follow(AgreementActivity.class);
		click(terms, R.id.btnAccept);
		assertTrue(Common.CONST_IsAgreementAccepted);
		assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
		assertTrue(terms.isFinishing());
		start(LoginActivity.class);
		assertNull(nextStarted());
	}

	@Test
	public void requiredPasswordChangeThenNewPasswordLogsIn() {
		// This account has a temporary password, so login opens the password-change screen instead
		// of the inbox.
		PwdAgreementActivity change = login(PwdAgreementActivity.class, "knguyen", "Temp1234");
		int calls = ShadowDialog.getShownDialogs().size();
		click(change, R.id.btnAccept);
		assertEquals("Enter New Password", ShadowToast.getTextOfLatestToast());
		type(change, R.id.editTextNewPassword, "Fresh123");
		type(change, R.id.editTextConfirmPassword, "Fresh124");
		click(change, R.id.btnAccept);
		assertEquals("Passwords do not match", ShadowToast.getTextOfLatestToast());
		// The empty and mismatched attempts opened no dialog, so neither reached the server.
		assertEquals(calls, ShadowDialog.getShownDialogs().size());

		type(change, R.id.editTextConfirmPassword, "Fresh123");
		click(change, R.id.btnAccept);
		follow(MainActivity.class);
		// The flag is held as a string and reads "false" once the change succeeds.
		assertEquals("false", Common.CONST_ChangePasswordRequired);
		login(MainActivity.class, "knguyen", "Fresh123");
	}

	@Test
	public void declinePasswordChangeLogsOut() {
		PwdAgreementActivity change = login(PwdAgreementActivity.class, "knguyen", "Temp1234");
		click(change, R.id.btnDecline);
		follow(LoginActivity.class);
		assertTrue(change.isFinishing());
		assertSessionEnded();
	}

	/** A screen that calls with the old session is told it timed out and logs out. */
	static void assertSessionEnded() {
		// The inbox call uses the session left in Common, which the server has already ended.
		MainActivity main = start(MainActivity.class);
		assertTrue(ShadowToast.showedToast("Session timed out. Please login again."));
		follow(LoginActivity.class);
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoutEndsTheSession() {
		MainActivity main = login(MainActivity.class, "jsmith", "Secret1");
		click(main, R.id.imglogout);
		follow(LoginActivity.class);
		assertTrue(main.isFinishing());
		assertSessionEnded();
	}

	@Test
	public void recoverPasswordMailsATemporaryOne() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.btnForgot);
		RecoverPasswordActivity recover = follow(RecoverPasswordActivity.class);
		click(recover, R.id.btnSubmit);
		// A blank address and one without a domain are each refused, and nothing opens.
		assertEquals("Email address cannot be blank.", ShadowToast.getTextOfLatestToast());
		type(recover, R.id.editTextEmail, "john.smith@");
		click(recover, R.id.btnSubmit);
		assertEquals("Please enter a valid email address.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());

		type(recover, R.id.editTextEmail, "john.smith@mail.example");
		click(recover, R.id.btnSubmit);
		assertEquals("A temporary password has been emailed to john.smith@mail.example.", ShadowToast.getTextOfLatestToast());
		follow(LoginActivity.class);
		assertTrue(recover.isFinishing());
		// The server's outbox maps each address to its last mail; the text after the first ": " is
		// taken as the temporary password, which opens the password-change screen on login.
		String mail = portal.outbox.get("john.smith@mail.example");
		login(PwdAgreementActivity.class, "jsmith", mail.substring(mail.indexOf(": ") + 2));
	}

	@Test
	public void recoverPasswordCancelReturnsToLogin() {
		RecoverPasswordActivity recover = start(RecoverPasswordActivity.class);
		click(recover, R.id.btnCancel);
		follow(LoginActivity.class);
		assertTrue(recover.isFinishing());
	}

	@Test
	public void regionChoiceComesFromTheGlobalService() {
		// REGION_URL points at a port where nothing answers, so the list can only come from
		// GLOBAL_URL; the stored position "1" marks row 1.
		Common.REGION_URL = "http://127.0.0.1:9/portalwebservice.asmx";
		Common.setPreference(RuntimeEnvironment.getApplication(), "RegionPosition", "1");
		RegionSelectionActivity regions = start(RegionSelectionActivity.class);
		ListView list = regions.findViewById(R.id.listView1);
		assertEquals(2, list.getCount());
		ImageView mark = list.getAdapter().getView(1, null, list).findViewById(R.id.imgarrow);
		// The selected mark is shown only on the stored row; row 0 has no drawable.
		assertEquals(R.drawable.selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
		assertNull(((ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.imgarrow)).getDrawable());

		tapRow(list, 1);
		// Choosing a region clears the accepted-terms flag and sets the region's phone, email and
		// service address, storing the position and phone as preferences.
		assertFalse(Common.CONST_IsAgreementAccepted);
		assertEquals("0800000000", Common.REGION_PHONE);
		assertEquals("help.nz@support.example", Common.REGION_EMAIL);
		assertEquals(portal.url() + "/portalwebservice.asmx", Common.REGION_URL);
		assertEquals("1", Common.getPreference(regions, "RegionPosition", "-1"));
		assertEquals("0800000000", Common.getPreference(regions, "SupportPhone", ""));
		follow(LoginActivity.class);
	}

	@Test
	public void helpFooterCallsAndWritesToTheRegion() {
		LoginActivity login = start(LoginActivity.class);
		// The footer text is built from the region phone and email in Common.
		assertEquals("Phone: 1300000000\nEmail: help@support.example", text(login, R.id.textViewSupport));
		click(login, R.id.btnCallNow);
		Intent dial = nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The call button dials the region phone without placing the call.
		assertEquals("tel:1300000000", dial.getDataString());
		click(login, R.id.btnContactUs);
		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The contact button writes to the region email through a mailto address.
		assertEquals("mailto:help@support.example", mail.getDataString());
	}
}
