package jalrilin.medinexus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import jalrilin.medinexus.businesslayer.Common;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import portal.PortalServer;

/**
 * Runs the app's screens under Robolectric against the portal stand-in, started afresh for each
 * test, with Common back at its starting values.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {
	/**
	 * The map is static and putIfAbsent never overwrites, so the first values seen are kept and
	 * restored before every test.
	 */
	static final Map<Field, Object> commonStart = new HashMap<>();
	PortalServer portal;

	@Before
	public void startPortal() throws Exception {
		// f.get(null) and f.set(null, ...) need Common's public fields to be static and not final;
		// otherwise this throws.
		for (Field f : Common.class.getFields()) {
			commonStart.putIfAbsent(f, f.get(null));
			f.set(null, commonStart.get(f));
		}
		// Port 0 lets the system pick a free port; url() reports the port actually used.
		portal = PortalServer.start(0, new File("stubs/portal/seed.xml"));
		Common.GLOBAL_URL = portal.url() + "/global/portalwebservice.asmx";
		Common.REGION_URL = portal.url() + "/portalwebservice.asmx";
		Common.REGION_PHONE = "1300000000";
		Common.REGION_EMAIL = "help@support.example";
		Common.CONST_IsAgreementAccepted = true;
	}

	@After
	public void stopPortal() {
		portal.stop();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void waitFor(BooleanSupplier condition) {
		// Gives up after 10 seconds.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Running the main looper delivers onPostExecute for tasks whose background work has
			// ended.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out");
			try {
				// The short sleep lets background threads progress between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until no web call's "Loading..." dialog is showing. */
	static void settle() {
		waitFor(() -> {
			// A showing ProgressDialog means a web call has not reached onPostExecute yet.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing())
					return false;
			return true;
		});
	}

	static <T extends Activity> T start(Class<T> type, Intent intent) {
		// setup() takes the screen through create, start and resume, and makes it visible.
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
	}

	static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Starts the screen that the app opened last, checking that it is of the given type. */
	static <T extends Activity> T follow(Class<T> type) {
		Intent intent = nextStarted();
		assertNotNull("nothing was opened", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// settle() lets any web call started by the click finish before the test goes on.
		view.performClick();
		settle();
	}

	/** Picks a date in the date picker that is showing and presses its OK button. */
	static void pickDate(int year, int month, int day) {
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	static void tapRow(AbsListView list, int position) {
		// The click goes straight to the item listener, bypassing touch handling.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		settle();
	}

	/** Logs in through the login screen and returns the screen it opens. */
	static <T extends Activity> T login(Class<T> opens, String username, String password) {
		LoginActivity login = start(LoginActivity.class);
		type(login, R.id.txtUserName, username);
		type(login, R.id.txtPassword, password);
		click(login, R.id.btnLogin);
		return follow(opens);
	}
}
