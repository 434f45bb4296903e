/*
 * Drives the app's screens in turn under Robolectric and writes what each one shows to standard
 * output as indented text. start moves from screen to screen with helpers inherited from
 * PortalTest. show hands each window's root view to print, which walks the view tree recursively.
 */
package jalrilin.medinexus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric from LandingActivity against the portal stand-in, chooses the
 * first region and prints each screen it reaches; with -Dusername and -Dpassword it also logs in:
 * mvn -q test -Dtest=StartApp -Dusername=jsmith -Dpassword=Secret1
 */
public class StartApp extends PortalTest {

	@Test
	public void start() throws Exception {
		show(Robolectric.buildActivity(LandingActivity.class).setup().get());
		// Moves the main looper forward one second of simulated time, so that messages posted to
		// it, delayed ones included, run before follow looks for the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		RegionSelectionActivity regions = follow(RegionSelectionActivity.class);
		show(regions);
		tapRow((ListView) regions.findViewById(R.id.listView1), 0);
		LoginActivity login = follow(LoginActivity.class);
		show(login);
		if (System.getProperty("username") != null) {
			type(login, R.id.txtUserName, System.getProperty("username"));
			// If only -Dusername is given, the password is empty.
			type(login, R.id.txtPassword, System.getProperty("password", ""));
			click(login, R.id.btnLogin);
			Intent next = nextStarted();
			// If nextStarted gives null, the login screen is printed again as it now stands.
			show(next == null ? login : start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
		}
	}

	static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		// A view that is not VISIBLE is skipped together with everything inside it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text wins over the hint, and a hint is bracketed, so an empty field with hint
			// Password prints [Password].
			CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
			if (shown.length() > 0)
				System.out.println(indent + shown.toString().replace("\n", " / "));
		} else if (view instanceof ListView) {
			// ListView must be tested before ViewGroup because it is one. Its rows come from the
			// adapter, so every row prints, not only those laid out, each under a further "| ".
			ListView list = (ListView) view;
			for (int i = 0; i < list.getCount(); i++)
				print(list.getAdapter().getView(i, null, list), indent + "| ");
		} else if (view instanceof ViewGroup) {
			// The indent stays the same here, so nesting shows only at lists.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
