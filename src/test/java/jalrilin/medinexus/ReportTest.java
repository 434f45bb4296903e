/*
 * Logs in, opens a report from the inbox and checks what the report screen shows and what its
 * tabs, document grid and image viewer do, all against the local portal server. openReport chains
 * login, a tap on an inbox row and a start of the screen that tap opened; page, tab and cell read
 * the web view, switch tabs and read grid cells on that screen. Downloaded documents are checked
 * in a MediNexus folder under the app's files directory and read back through the content URI
 * handed to a viewer.
 */
package jalrilin.medinexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StrictMode;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class ReportTest extends PortalTest {

	/**
	 * Row indexes follow the inbox order for the user; for jsmith the tests rely on row 0 having
	 * two images, row 1 none and not yet emailable, and row 2 one.
	 */
	static MessageActivity openReport(String username, String password, int row) {
		MainActivity main = login(MainActivity.class, username, password);
		tapRow((ListView) main.findViewById(R.id.listView1), row);
		return follow(MessageActivity.class);
	}

	static String page(MessageActivity report) {
		// The report body is shown with loadDataWithBaseURL, so the last HTML passed to it is the
		// page as displayed.
		return shadowOf((WebView) report.findViewById(R.id.mywebview)).getLastLoadDataWithBaseURL().data;
	}

	static void tab(MessageActivity report, int index) {
		((TabHost) report.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(index).performClick();
		settle();
	}

	static String cell(MessageActivity report, int index) {
		GridView grid = report.findViewById(R.id.gridView1);
		// Builds a fresh cell view from the adapter, so the text can be read without the grid
		// having laid out its children.
		return ((TextView) grid.getAdapter().getView(index, null, grid).findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void reportShowsItsDetailsDocumentsAndLogo() {
		// Logs network use on the main thread; the policy is compared after the logo loads to show
		// it was left as set.
		StrictMode.ThreadPolicy networkGuard = new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(networkGuard);
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		assertEquals("Lee, Anna", text(report, R.id.textViewFrom));
		assertEquals("Smith, John", text(report, R.id.textViewTo));
		assertEquals("Chest X-Ray", text(report, R.id.textViewReportTitle));
		assertEquals("12/04/1975", text(report, R.id.textViewBirthDate));
		assertEquals("This report contains 2 images", text(report, R.id.textAttachment));
		assertTrue(page(report).startsWith("<h3>Chest X-Ray</h3>"));
		// One grid cell per document; cell 1 carries its own numbered label.
		assertEquals(2, ((GridView) report.findViewById(R.id.gridView1)).getCount());
		assertEquals("VIEW PNG 2", cell(report, 1));
		ImageView logo = report.findViewById(R.id.imgFacilityLogo);
		// The logo loads in the background; waiting for width 160 tells the facility logo apart
		// from any placeholder.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && logo.getDrawable().getIntrinsicWidth() == 160);
		// The logo comes without switching off the UI thread's network check.
		assertEquals(networkGuard.toString(), StrictMode.getThreadPolicy().toString());

		click(report, R.id.imgBackToInbox);
		assertTrue(report.isFinishing());
	}

	@Test
	public void imageCountWordingFollowsTheCount() {
		// Row 2 has one image, so the wording is singular.
		MessageActivity one = openReport("jsmith", "Secret1", 2);
		assertEquals("This report contains 1 image", text(one, R.id.textAttachment));
		MessageActivity none = openReport("jsmith", "Secret1", 1);
		// Row 1 has no images, so both the pin and the show-images button are hidden.
		assertEquals(View.GONE, none.findViewById(R.id.imgpin).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.imgShowAttachment).getVisibility());
	}

	@Test
	public void endedSessionLogsOutOfTheReport() {
		MainActivity main = login(MainActivity.class, "jsmith", "Secret1");
		tapRow((ListView) main.findViewById(R.id.listView1), 0);
		// The intent of the tapped row is kept before logging out, then the report is started from
		// it after the session ended, so its first server call gets the timeout reply.
		Intent open = nextStarted();
		click(main, R.id.imglogout);
		follow(LoginActivity.class);
		MessageActivity report = start(MessageActivity.class, open);
		assertTrue(ShadowToast.showedToast("Session timed out. Please login again."));
		follow(LoginActivity.class);
		assertTrue(report.isFinishing());
	}

	@Test
	public void emailTabSharesTheLinkAndStaysOnMessage() {
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		tab(report, 1);
		Intent share = nextStarted();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The subject joins a fixed prefix, the report title and the patient's full name.
		assertEquals("Diagnostic Result - Chest X-Ray - John Smith", share.getStringExtra(Intent.EXTRA_SUBJECT));
		String message = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(message.startsWith("John Smith would like to share a diagnostic study with you."));
		// The shared text holds a link to the report page on the portal, keyed by the report
		// reference.
		assertTrue(message.contains("\n " + portal.url() + "/ReportView.aspx?ref=R1001&key="));
		// Choosing the email tab sends the mail and leaves the message tab selected.
		assertEquals(0, ((TabHost) report.findViewById(android.R.id.tabhost)).getCurrentTab());
		// The tab change leaves a later registration on this build's own facility.
		assertEquals("Please enter the following details provided to you by: Northwind Health", text(start(NewRegistrationActivity.class), R.id.lblViewNote));
	}

	@Test
	public void delayedReportIsNotEmailed() {
		MessageActivity report = openReport("jsmith", "Secret1", 1);
		// Counting dialogs before and after shows the email tab made no web call for this report.
		int calls = ShadowDialog.getShownDialogs().size();
		tab(report, 1);
		assertEquals("This report is not yet available to be emailed", ShadowToast.getTextOfLatestToast());
		assertEquals(calls, ShadowDialog.getShownDialogs().size());
		assertNull(nextStarted());
	}

	@Test
	public void documentIsDownloadedOnceAndOpenedAsPdf() throws Exception {
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		GridView grid = report.findViewById(R.id.gridView1);
		// The first tap downloads the document; with no viewer installed it then shows the
		// no-application toast.
		tapRow(grid, 0);
		assertEquals("No supported application found.", ShadowToast.getTextOfLatestToast());
		// The saved name is URL-encoded, so "chest front.png" is stored as "chest%20front.png",
		// with the same size as the server's copy.
		File saved = new File(report.getFilesDir(), "MediNexus/chest%20front.png");
		long size = new File("stubs/portal/files/chest front.png").length();
		assertEquals(size, saved.length());
		assertFalse(new File(report.getFilesDir(), "MediNexus/Temp/chest%20front.png").exists());
		// Nothing is written to external storage.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "MediNexus").exists());

		// The content URI encodes the saved name once more, so "%20" becomes "%2520"; the app asks
		// for application/pdf even for this file.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://jalrilin.medinexus.documents/chest%2520front.png"), "application/pdf");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new android.content.pm.ActivityInfo();
		viewer.activityInfo.packageName = "pdf.viewer";
		viewer.activityInfo.name = "pdf.viewer.View";
		// Registers a viewer for exactly that intent, so the second tap finds one.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, viewer);
		int downloads = ShadowDialog.getShownDialogs().size();
		tapRow(grid, 0);
		// An unchanged dialog count shows the second tap reused the saved file instead of
		// downloading again.
		assertEquals(downloads, ShadowDialog.getShownDialogs().size());
		Intent opened = nextStarted();
		// filterEquals compares action, data, type and the other filter fields, so the URI and
		// type must match exactly.
		assertTrue(view.filterEquals(opened));
		assertTrue((opened.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver returns the whole file, proving the granted URI
		// reaches the saved copy.
		try (InputStream in = report.getContentResolver().openInputStream(opened.getData())) {
			assertEquals(size, in.readAllBytes().length);
		}
	}

	@Test
	public void failedDownloadSaysSoAndOpensNothing() {
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		// The server is stopped after the report has loaded, so only the download fails.
		portal.stop();
		tapRow((GridView) report.findViewById(R.id.gridView1), 0);
		// The failure toast comes after the background download ends, so the test waits for it.
		waitFor(() -> ShadowToast.showedToast("Download failed. Please try again later."));
		assertFalse(ShadowToast.showedToast("No supported application found."));
		assertFalse(new File(report.getFilesDir(), "MediNexus/chest%20front.png").exists());
	}

	@Test
	public void cancelledDownloadLeavesNoFile() {
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		GridView grid = report.findViewById(R.id.gridView1);
		// The download waits until the dialog has been cancelled.
		PausedExecutorService downloads = new PausedExecutorService();
		// AsyncTasks now queue on the paused executor, so the download only runs at runAll, after
		// the cancel.
		ShadowPausedAsyncTask.overrideExecutor(downloads);
		// Clicks cell 1 without settle, since the held download's dialog could not go away before
		// the cancel.
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
		ShadowDialog.getLatestDialog().cancel();
		settle();
		downloads.runAll();
		settle();
		File root = new File(report.getFilesDir(), "MediNexus");
		// Once the cancelled task has run, no file is left in the folder or in Temp, and nothing
		// was opened.
		assertFalse(new File(root, "chest%20side.png").exists());
		assertFalse(new File(root, "Temp/chest%20side.png").exists());
		assertFalse(ShadowToast.showedToast("No supported application found."));
	}

	@Test
	public void imagesAreShownOneAtATime() {
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		click(report, R.id.imgShowAttachment);
		ShowAttachmentActivity images = follow(ShowAttachmentActivity.class);
		ImageView image = images.findViewById(R.id.image1);
		assertEquals("Image 1 of 2", text(images, R.id.textViewImageIndex));
		// The first image is 120 pixels wide and the second 100, which tells which one is shown.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && image.getDrawable().getIntrinsicWidth() == 120);
		click(images, R.id.img_next);
		// Two clicks on next from image 1 of 2 stay on image 2, so next does not go past the last
		// image.
		click(images, R.id.img_next);
		assertEquals("Image 2 of 2", text(images, R.id.textViewImageIndex));
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable && image.getDrawable().getIntrinsicWidth() == 100);
		click(images, R.id.img_prev);
		assertEquals("Image 1 of 2", text(images, R.id.textViewImageIndex));
	}

	@Test
	public void forwardedReportReachesTheDoctorWithTheComment() {
		MessageActivity report = openReport("jsmith", "Secret1", 0);
		tab(report, 2);
		type(report, R.id.editTextsurname, "lee");
		// A surname search on the forward tab opens the doctor search, which repeats the report's
		// sender and title.
		click(report, R.id.btnSearch);
		SearchDoctorActivity search = follow(SearchDoctorActivity.class);
		assertEquals("Smith, John", text(search, R.id.textViewFrom));
		assertEquals("Chest X-Ray", text(search, R.id.textViewReportTitle));
		ListView doctors = search.findViewById(R.id.listView1);
		assertEquals(2, doctors.getCount());
		// Provider numbers come from the doctor records; "lee" matches two of them.
		assertEquals("2045671A", ((TextView) doctors.getAdapter().getView(0, null, doctors).findViewById(R.id.textViewProviderNo)).getText());

		// The comment holds markup and an ampersand, which the forwarded page below shows escaped.
		type(search, R.id.editTextCommnet, "See <b>this</b> & call");
		tapRow(doctors, 0);
		assertEquals("The report has been forwarded to Lee, Anna.", ShadowToast.getTextOfLatestToast());
		assertTrue(search.isFinishing());

		// The first doctor found receives the forwarded report as row 0 of their own inbox, shown
		// as from the patient.
		MessageActivity forwarded = openReport("alee", "Doctor1", 0);
		assertEquals("Smith, John", text(forwarded, R.id.textViewFrom));
		assertTrue(page(forwarded).startsWith("<p>Message from forwarder: See &lt;b&gt;this&lt;/b&gt; &amp; call<br/>"));
	}

	@Test
	public void doctorSearchWithoutMatchesSaysSo() {
		// Opens the search directly with a surname that matches no doctor; logging in first gives
		// the search call a session.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchDoctorActivity.class)
				.putExtra("DoctorSurname", "Zed").putExtra("DoctorFirstname", "");
		login(MainActivity.class, "jsmith", "Secret1");
		start(SearchDoctorActivity.class, intent);
		assertEquals("No data found.", ShadowToast.getTextOfLatestToast());
	}
}
