/*
 * Runs SearchDoctor when the screen opens, using the surname and first name from the intent, and
 * lists each returned Table row by FullName and ProviderNo. A tap sends ForwardReport with
 * Common.FWD_ReportRefID, that row's Doctor_ID and the comment box text. Both calls go through the
 * same WebServicesTaskAdv, whose reply handler looks for a ForwardReport element first and
 * otherwise treats the reply as a search result. A successful forward closes the screen; a failed
 * one shows the server's message and leaves the list for another pick.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Lists the doctors matching the names typed on the Forward tab; a tap forwards the report in
 * Common.FWD_ReportRefID to that doctor with the typed comment.
 */
public class SearchDoctorActivity extends Activity {

	ListView listView1;
	EditText editTextCommnet;
	ArrayList<HashMap<String, String>> summaryList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_doctor);

		((TextView) findViewById(R.id.textViewFrom)).setText(Common.FWD_FromDoc);
		((TextView) findViewById(R.id.textViewReportTitle)).setText(Common.FWD_Subject);
		editTextCommnet = (EditText) findViewById(R.id.editTextCommnet);
		listView1 = (ListView) findViewById(R.id.listView1);

		WebServicesTaskAdv task = new WebServicesTaskAdv(this, "SearchDoctor");
		// WebServicesTask form-encodes each value, so a name with spaces reaches the server as one
		// value.
		task.parameterList.put("DoctorSurname", getIntent().getStringExtra("DoctorSurname"));
		task.parameterList.put("DoctorFirstname", getIntent().getStringExtra("DoctorFirstname"));
		task.execute();
	}

	/**
	 * Handles both the SearchDoctor and the ForwardReport replies, telling them apart by the
	 * reply's content.
	 */
	private class WebServicesTaskAdv extends WebServicesTask {
		public WebServicesTaskAdv(Activity activity, String MethodName) {
			super(activity, MethodName);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Request fail. Please try again later.", Toast.LENGTH_LONG).show();
				return;
			}
			XMLParser objparser = new XMLParser();
			Document doc = objparser.getDomElement(strReturnString);

			// The ForwardReport check comes first so that a forward reply is never read as a
			// search; returning here keeps the doctor list on screen.
			NodeList nl = doc.getElementsByTagName("ForwardReport");
			if (nl.getLength() > 0) {
				Element obje = (Element) nl.item(0);
				Toast.makeText(getApplicationContext(), objparser.getValue(obje, "Message"), Toast.LENGTH_LONG).show();
				if (objparser.getValue(obje, "Result").equalsIgnoreCase("true")) {
					finish();
				}
				return;
			}

			// A new list replaces any earlier one; with no Table rows the adapter is empty and the
			// toast below reports it.
			summaryList = new ArrayList<HashMap<String, String>>();
			nl = doc.getElementsByTagName("Table");
			for (int i = 0; i < nl.getLength(); i++) {
				Element obje = (Element) nl.item(i);
				HashMap<String, String> mapsummary = new HashMap<String, String>();
				mapsummary.put("Doctor_ID", objparser.getValue(obje, "Doctor_ID"));
				mapsummary.put("FullName", objparser.getValue(obje, "FullName"));
				mapsummary.put("ProviderNo", objparser.getValue(obje, "ProviderNo"));
				summaryList.add(mapsummary);
			}
			final SimpleAdapter summaryadapter = new SimpleAdapter(SearchDoctorActivity.this, summaryList,
					R.layout.list_row_docter, new String[] { "FullName", "ProviderNo" },
					new int[] { R.id.textViewName, R.id.textViewProviderNo });
			listView1.setAdapter(summaryadapter);
			if (summaryList.size() == 0) {
				Toast.makeText(getApplicationContext(), "No data found.", Toast.LENGTH_SHORT).show();
			}
			// The comment is read when the row is tapped, so text typed after the list appears is
			// sent.
			listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// getItem returns the same HashMap placed in summaryList, so Doctor_ID is at
					// hand even though only FullName and ProviderNo are displayed.
					HashMap<String, String> mapsummary = (HashMap<String, String>) summaryadapter.getItem(arg2);
					WebServicesTaskAdv task = new WebServicesTaskAdv(SearchDoctorActivity.this, "ForwardReport");
					task.parameterList.put("ReportRefID", Common.FWD_ReportRefID);
					task.parameterList.put("Doctor_ID", mapsummary.get("Doctor_ID"));
					task.parameterList.put("Comments", editTextCommnet.getText().toString());
					task.execute();
				}
			});
		}
	}
}
