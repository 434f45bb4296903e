/*
 * Drives MainActivity's inbox after a login and checks what the list, tab caption, doctor spinner,
 * sort dialog and date labels show for known accounts. The helpers read the screen: titles
 * collects each data row's ReportTitle, tabTitle reads the first tab's caption and pin reads a
 * row's attachment icon. search picks a range and presses Search, returning the titles, while
 * sortBy confirms one sort choice and settles.
 */
package jalrilin.medinexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import jalrilin.medinexus.businesslayer.Common;

import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class InboxTest extends PortalTest {

	/** Report titles in the order the inbox lists them. */
	static List<String> titles(MainActivity main) {
		ListView list = main.findViewById(R.id.listView1);
		List<String> titles = new ArrayList<>();
		// The loop stops footer-count short of getCount, leaving out footer rows, which hold no
		// report map to cast.
		for (int i = 0; i < list.getCount() - list.getFooterViewsCount(); i++)
			titles.add(((Map<?, ?>) list.getItemAtPosition(i)).get("ReportTitle").toString());
		return titles;
	}

	static String tabTitle(MainActivity main) {
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		// The caption is read from the first tab's title view, which switches between Inbox and
		// Search Result.
		return ((TextView) tabs.getTabWidget().getChildAt(0).findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void inboxListsReportsAndOpensOne() {
		MainActivity main = login(MainActivity.class, "jsmith", "Secret1");
		assertEquals(Arrays.asList("Chest X-Ray", "Knee MRI", "Blood Test"), titles(main));
		ListView list = main.findViewById(R.id.listView1);
		// getView with a null convertView builds a fresh row, so the check does not depend on
		// which rows are on screen.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Smith, John", ((TextView) first.findViewById(R.id.lblPatientName)).getText().toString());
		assertEquals("Lee, Anna", ((TextView) first.findViewById(R.id.textViewFrom)).getText().toString());
		assertEquals(R.drawable.attach_pin, pin(list, 0));
		assertEquals(R.drawable.attach_nopin, pin(list, 1));

		// Row 1 is the second report; its id, title and patient must be in Common's MESSAGE_
		// fields once MessageActivity is started.
		tapRow(list, 1);
		follow(MessageActivity.class);
		assertEquals("R1002", Common.MESSAGE_ReportRefID);
		assertEquals("Knee MRI", Common.MESSAGE_ReportTitle);
		assertEquals("Smith, John", Common.MESSAGE_PatientName);
	}

	static int pin(ListView list, int row) {
		ImageView pin = list.getAdapter().getView(row, null, list).findViewById(R.id.imgpin);
		// getCreatedFromResId tells which drawable resource the icon came from, so pins are
		// compared without comparing bitmaps.
		return shadowOf(pin.getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(qualifiers = "h2000dp")
	public void tapOnTheListFooterOpensNothing() {
		MainActivity main = login(MainActivity.class, "jsmith", "Secret1");
		ListView list = main.findViewById(R.id.listView1);
		View footer = list.getChildAt(list.getChildCount() - 1);
		long now = SystemClock.uptimeMillis();
		float y = footer.getTop() + 10;
		// A real down and up pair 10 px below the footer's top is sent instead of
		// performItemClick, so the tap goes through the list's own hit testing.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
		// Idling one second lets any delayed click or activity start run before asserting that
		// nothing started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(nextStarted());
	}

	@Test
	public void emptyInboxShowsTheServersMessage() {
		MainActivity main = login(MainActivity.class, "staylor", "Secret3");
		assertTrue(titles(main).isEmpty());
		assertEquals("No reports found.", ShadowToast.getTextOfLatestToast());
	}

	static List<String> search(MainActivity main, int range) {
		click(main, range);
		click(main, R.id.btnSearch);
		return titles(main);
	}

	@Test
	public void searchFiltersByRangeDoctorAndSubject() {
		MainActivity main = login(MainActivity.class, "jsmith", "Secret1");
		Spinner doctors = main.findViewById(R.id.spinnerType);
		// Entries show FullName through DoctorsItem.toString.
		assertEquals(2, doctors.getCount());
		assertEquals("Lee, Anna", doctors.getItemAtPosition(0).toString());
		assertEquals("Brown, Peter", doctors.getItemAtPosition(1).toString());

		doctors.setSelection(0);
		assertEquals(Arrays.asList("Chest X-Ray", "Blood Test"), search(main, R.id.radioButtonAll));
		// A search relabels the tab and swaps the logout icon for the back-to-inbox one; going
		// back later restores the full three-report list.
		assertEquals("Search Result", tabTitle(main));
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgBackToInbox).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.imglogout).getVisibility());
		assertEquals(Arrays.asList("Chest X-Ray"), search(main, R.id.radioButton7Days));
		assertEquals(Arrays.asList("Chest X-Ray"), search(main, R.id.radioButtonSelection));

		doctors.setSelection(1);
		assertEquals(Arrays.asList("Knee MRI"), search(main, R.id.radioButton30Days));
		// Subject and first-name filters narrow only within the chosen doctor's reports; adding a
		// surname then leaves no match and the no-reports toast.
		type(main, R.id.editTextsubject, "MRI");
		type(main, R.id.editTextfirstname, "jo");
		assertEquals(Arrays.asList("Knee MRI"), search(main, R.id.radioButtonAll));
		type(main, R.id.editTextsurname, "Jones");
		assertTrue(search(main, R.id.radioButtonAll).isEmpty());
		assertEquals("No reports found.", ShadowToast.getTextOfLatestToast());

		click(main, R.id.imgBackToInbox);
		assertEquals("Inbox", tabTitle(main));
		assertEquals(3, titles(main).size());
	}

	static void sortBy(MainActivity main, int choice) {
		click(main, R.id.imgSortBy);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checking an item before pressing the positive button stands for picking a sort option;
		// choice 0 gives the inbox's starting order.
		dialog.getListView().setItemChecked(choice, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void sortByEachChoiceAndReloadStartsAgain() {
		MainActivity main = login(MainActivity.class, "alee", "Doctor1");
		assertEquals(Arrays.asList("Chest X-Ray", "Spine CT", "Abdominal Ultrasound"), titles(main));
		sortBy(main, 1);
		assertEquals(Arrays.asList("Abdominal Ultrasound", "Chest X-Ray", "Spine CT"), titles(main));
		sortBy(main, 2);
		assertEquals(Arrays.asList("Chest X-Ray", "Abdominal Ultrasound", "Spine CT"), titles(main));
		sortBy(main, 3);
		assertEquals(Arrays.asList("Abdominal Ultrasound", "Chest X-Ray", "Spine CT"), titles(main));
		sortBy(main, 0);
		assertEquals(Arrays.asList("Chest X-Ray", "Spine CT", "Abdominal Ultrasound"), titles(main));

		// After a sort, a new search must reset the dialog's checked choice to 0, so a reload
		// starts from the default order.
		sortBy(main, 1);
		click(main, R.id.btnSearch);
		click(main, R.id.imgSortBy);
		assertEquals(0, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
	}

	@Test
	// A phone in Arabic (Egypt), whose own digits are not the server's.
	@Config(qualifiers = "ar-rEG")
	public void eachDateLabelKeepsItsOwnPickedDate() {
		MainActivity main = login(MainActivity.class, "jsmith", "Secret1");
		DateTimeFormatter label = DateTimeFormatter.ofPattern("dd/MM/yyyy");
		LocalDate today = LocalDate.now();
		// The label is compared with a Latin-digit dd/MM/yyyy string, so it must not be written in
		// the locale's own digits.
		assertEquals(today.format(label), text(main, R.id.textViewDate2));
		LocalDate from = today.minusDays(25), to = today.minusDays(10), from2 = today.minusDays(26);

		click(main, R.id.textViewDate1);
		pickDate(from.getYear(), from.getMonthValue() - 1, from.getDayOfMonth());
		click(main, R.id.textViewDate2);
		pickDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
		// Reopening the first label after the second is set checks that each picker writes only
		// its own label, not the last one opened.
		click(main, R.id.textViewDate1);
		pickDate(from2.getYear(), from2.getMonthValue() - 1, from2.getDayOfMonth());
		assertEquals(from2.format(label), text(main, R.id.textViewDate1));
		assertEquals(to.format(label), text(main, R.id.textViewDate2));
		((Spinner) main.findViewById(R.id.spinnerType)).setSelection(1);
		// The selection range then uses the picked dates, 26 to 10 days back, with the second
		// doctor, and finds one report.
		assertEquals(Arrays.asList("Knee MRI"), search(main, R.id.radioButtonSelection));
	}
}
