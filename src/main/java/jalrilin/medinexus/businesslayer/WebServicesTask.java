/*
 * Runs one form POST per instance in AsyncTask's order. onPreExecute shows a modal progress dialog
 * on the UI thread, and doInBackground builds the URL and body and reads the whole reply.
 * onPostExecute, which subclasses call through super first, dismisses the dialog before they read
 * strReturnString. Callers fill parameterList and may clear SetSession before calling execute.
 */
package jalrilin.medinexus.businesslayer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls one method of the portal web service: POSTs parameterList as a form to
 * REGION_URL/MethodName (GLOBAL_URL for the region list) and keeps the reply text in
 * strReturnString for the subclass's onPostExecute. A failed call leaves strReturnString "".
 */
public class WebServicesTask extends AsyncTask<Void, Void, Void> {

	/**
	 * LinkedHashMap keeps insertion order, so fields are sent in the order callers put them, with
	 * LogID last when it is added.
	 */
	public Map<String, Object> parameterList = new LinkedHashMap<String, Object>();
	public String strReturnString = "";
	// When true the call carries the logged-in user's LogID.
	public boolean SetSession = true;

	Activity activity;
	String MethodName;
	boolean IsGlobal;
	ProgressDialog dialog;

	public WebServicesTask(Activity activity, String MethodName) {
		this(activity, MethodName, false);
	}

	public WebServicesTask(Activity activity, String MethodName, boolean IsGlobal) {
		this.activity = activity;
		this.MethodName = MethodName;
		this.IsGlobal = IsGlobal;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage("Loading...");
		dialog.setCancelable(false);
		dialog.show();
	}

	@Override
	protected Void doInBackground(Void... params) {
		String strUrl = (IsGlobal ? Common.GLOBAL_URL : Common.REGION_URL) + "/" + MethodName;
		// The global region-list call carries no LogID even when SetSession is true.
		if (SetSession && !IsGlobal) {
			parameterList.put("LogID", Common.CONST_LogID);
		}
		try {
			StringBuilder body = new StringBuilder();
			for (Map.Entry<String, Object> entry : parameterList.entrySet()) {
				if (body.length() > 0)
					body.append('&');
				// Each key and value is form-encoded in UTF-8; values pass through String.valueOf,
				// so an int such as 42 becomes "42".
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			// getInputStream throws for an HTTP error status, which lands in the catch and leaves
			// strReturnString "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				reply.write(buffer, 0, count);
			}
			in.close();
			strReturnString = reply.toString("UTF-8");
		} catch (Exception e) {
			Log.e("WebServicesTask", MethodName + " failed: " + e);
			strReturnString = "";
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
