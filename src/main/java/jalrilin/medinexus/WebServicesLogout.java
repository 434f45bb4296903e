/*
 * Runs the Logout web-service call for the given activity; after the base task's post-execute
 * step, it opens the login screen and finishes that activity.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.content.Intent;

import jalrilin.medinexus.businesslayer.WebServicesTask;

public class WebServicesLogout extends WebServicesTask {

	Activity _activity;

	public WebServicesLogout(Activity activity) {
		super(activity, "Logout");
		_activity = activity;
	}

	protected void onPostExecute(Void result) {

		super.onPostExecute(result);
		Intent intent = new Intent(_activity, LoginActivity.class);
		_activity.startActivity(intent);
		_activity.finish();

	}

}
