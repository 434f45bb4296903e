/*
 * Fetches the country list through a GetAllCountriesInfo call started in onCreate, turns each
 * Country element of the XML reply into a row map, and shows the rows with a SimpleAdapter. The
 * row whose index is saved under the RegionPosition preference gets a selection image. Tapping a
 * row copies its data URL, support phone and support email into Common's static fields and into
 * preferences, then opens the login screen and finishes.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RegionSelectionActivity extends Activity {

	ListView listview1;
	ArrayList<HashMap<String, String>> summaryList;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_region_selection);

		WebServicesTaskAdv managetask = new WebServicesTaskAdv(RegionSelectionActivity.this, "GetAllCountriesInfo");
		managetask.execute();
	}

	private class WebServicesTaskAdv extends WebServicesTask {

		public WebServicesTaskAdv(Activity activity1, String MethodName) {
			super(activity1, MethodName, true);
		}

		protected void onPostExecute(Void result) {

			super.onPostExecute(result);

			XMLParser objparser = new XMLParser();
			Document doc = objparser.getDomElement(strReturnString);
			// The default "-1" matches no zero-based row, so on first run no row is marked.
			int intSelectedItem=Integer.parseInt(Common.getPreference(RegionSelectionActivity.this, "RegionPosition", "-1"));
			summaryList = new ArrayList<HashMap<String, String>>();

			NodeList nl = doc.getElementsByTagName("Country");
			for (int i = 0; i < nl.getLength(); i++) {
				Element obje = (Element) nl.item(i);

				HashMap<String, String> mapsummary = new HashMap<String, String>();
				// The one-based Index is stored but is not in the from list, so it is never shown.
				mapsummary.put("Index", "" + (i + 1));
				mapsummary.put("CountryName", objparser.getValue(obje, "CountryName"));
				mapsummary.put("SupportPhone", objparser.getValue(obje, "SupportPhone"));
				mapsummary.put("SupportEmail", objparser.getValue(obje, "SupportEmail"));
				mapsummary.put("DataUrl", objparser.getValue(obje, "DataUrl"));
				// i is zero-based like the click position saved below, so a stored "2" marks the
				// third Country.
				if(intSelectedItem==i)
				{
					// drawable resource id shown as the selection mark
					mapsummary.put("Selected", String.valueOf(R.drawable.selected));
				}
				summaryList.add(mapsummary);

			}
			listview1=(ListView) findViewById(R.id.listView1);
			// Keys pair with view ids by position; rows without a Selected entry have no value for
			// imgarrow.
			String[] from = { "CountryName", "SupportPhone", "SupportEmail","Selected" };
			
			final SimpleAdapter summaryadapter = new SimpleAdapter(
					RegionSelectionActivity.this, summaryList,
					R.layout.list_row_region, from, new int[] { R.id.lblCountryName, R.id.lblSupportPhone, R.id.lblSupportEmail,R.id.imgarrow });
			listview1.setAdapter(summaryadapter);
			
			// An empty reply still gets an adapter and a click listener; the toast only informs.
			if(summaryList.size()==0)
			{
				Toast.makeText(getApplicationContext(), "No data found.", Toast.LENGTH_SHORT).show();
			}
			listview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {

					
					HashMap<String, String> mapsummary = (HashMap<String, String>) summaryadapter.getItem( arg2);

					// The support phone serves as the region's identity: picking a region whose
					// phone differs from the current one, ignoring case, clears the agreement
					// flag.
					if(!Common.REGION_PHONE.equalsIgnoreCase(mapsummary.get("SupportPhone")))
						Common.CONST_IsAgreementAccepted=false;
					
					Common.REGION_URL=mapsummary.get("DataUrl");
					Common.REGION_PHONE=mapsummary.get("SupportPhone");
					Common.REGION_EMAIL=mapsummary.get("SupportEmail");
					
					// The position is saved as a string and read back by parseInt on the next load
					// to mark this row.
					Common.setPreference(RegionSelectionActivity.this, "RegionPosition", String.valueOf(arg2));
					Log.d("intRegionPosition", ""+Common.getPreference(RegionSelectionActivity.this,"RegionPosition","-1"));
					Common.setPreference(RegionSelectionActivity.this, "DataUrl", Common.REGION_URL);
					Common.setPreference(RegionSelectionActivity.this, "SupportPhone", Common.REGION_PHONE);
					Common.setPreference(RegionSelectionActivity.this, "SupportEmail", Common.REGION_EMAIL);
					
					Intent intent=new Intent(getApplicationContext(),LoginActivity.class);
					startActivity(intent);
					finish();
				}
			});


		}

	}


}
