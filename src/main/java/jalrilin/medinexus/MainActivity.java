/*
 * Shows a report inbox in a two-tab screen: the first tab lists reports fetched from a web
 * service, and the second holds search fields for patient name, subject, doctor and date range.
 * LoadData picks the GetInbox or GetInboxsearch call according to IsSearchMode and starts a
 * WebServicesTaskAdv. Its onPostExecute parses the XML reply into summaryList, binds that list to
 * the list view, and passes a tapped report to MessageActivity through static fields on Common.
 * SortData reorders summaryList in place using intCurrentSortIndex, which the Sort By dialog sets.
 * A reply whose Message mentions a session timeout starts a logout instead of showing rows.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.DoctorsItem;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainActivity extends TabActivity {

	ListView listview1;
	ArrayList<DoctorsItem> doctorList;
	Spinner spinnerType;

	/**
	 * Decides which web method LoadData calls and which title and buttons SwitchSearchMode shows.
	 * It is changed only through SwitchSearchMode, so the title and the flag stay in step.
	 */
	boolean IsSearchMode = false;
	/**
	 * 0 means Sent Date, 1 Patient Name, 2 Report Date and 3 From, matching the order of the
	 * dialog choices. Any other value makes SortData sort by ReportID ascending.
	 */
	int intCurrentSortIndex = 0;

	EditText editTextfirstname;

	EditText editTextsurname;

	ImageView imgSortBy;
	EditText editTextsubject;

	RadioButton radioButtonAll;
	RadioButton radioButton7Days;
	RadioButton radioButton30Days;
	RadioButton radioButtonSelection;

	RadioGroup radioGroup1;
	RadioGroup radioGroup2;

	ImageView imgBackToInbox;
	ImageView imglogout;
	TabHost tabHost;

	private long mBackPressed;
	private static final int TIME_INTERVAL = 3000;
	 
	/**
	 * The press is consumed without calling super, so the back key never finishes this activity.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tabHost = getTabHost();
		tabHost.setup(this.getLocalActivityManager());

		this.addTab("Inbox", 0, findViewById(R.id.tab1));
		this.addTab("Search", 0, findViewById(R.id.tab2));
		findViewById(R.id.tab2).setVisibility(View.GONE);
		// The change listener is only registered on the next line, so this switch fires nothing.
		// It only makes the TabHost create and attach the Search tab's content once before
		// returning to Inbox.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
		tabHost.setOnTabChangedListener(MyOnTabChangeListener);
		// Colours are set by hand here because the listener was not yet registered during the tab
		// switch above.
		if (Common.IS_CUSTOM_APP) {
			TextView tvTabInbox = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
			tvTabInbox.setTextColor(Color.parseColor(Common.CUSTOM_TAB_TXTCOLOR));
			tvTabInbox.setTypeface(null, Typeface.BOLD);
			TextView tvTabSearch = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);
			tvTabSearch.setTextColor(Color.WHITE);
			tvTabSearch.setTypeface(null, Typeface.BOLD);
		}

		imglogout = (ImageView) findViewById(R.id.imglogout);
		imglogout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The logout runs as a web task; what happens after it returns is handled by
				// WebServicesLogout.
				WebServicesLogout tasklogout = new WebServicesLogout(MainActivity.this);
				tasklogout.execute();
			}
		});

		imgBackToInbox = (ImageView) findViewById(R.id.imgBackToInbox);
		imgBackToInbox.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Leaving search mode reloads the plain inbox, which replaces the search results
				// in summaryList.
				SwitchSearchMode(false);
				LoadData();
			}
		});

		imgSortBy = (ImageView) findViewById(R.id.imgSortBy);
		imgSortBy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The position of each label must match the index tested in SortData, because the
				// checked position is stored directly as intCurrentSortIndex.
				CharSequence sortChoices[] = new CharSequence[] { "Sent Date", "Patient Name", "Report Date", "From" };

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				builder.setTitle("Sort By");
				// No item listener is given, so tapping a choice only moves the check mark. The
				// sort changes only when Select is pressed, and dismissing the dialog leaves it as
				// it was.
				builder.setSingleChoiceItems(sortChoices, intCurrentSortIndex, null);
				builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						intCurrentSortIndex = selectedPosition;
						Log.d("Sort Index", ">" + selectedPosition);
						SortData();
					}
				});
				builder.show();
			}
		});

		textViewDate1 = (TextView) findViewById(R.id.textViewDate1);
		textViewDate2 = (TextView) findViewById(R.id.textViewDate2);
		month_date = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		c = Calendar.getInstance();
		// The Date(int,int,int) constructor adds 1900 to its year argument. For 15 March 2024,
		// passing 2024 gives getYear() 2024 but a moment in the year 3924. The setYear below
		// subtracts 1900 so the labels format as 15/03/2024.
		currentFromDate = new Date(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		currentFromDate.setYear(currentFromDate.getYear() - 1900);
		// currentToDate is a copy of its own, so a setYear on one date leaves the other as it is.
		currentToDate = new Date(currentFromDate.getTime());
		textViewDate1.setText(month_date.format(currentFromDate));
		textViewDate2.setText(month_date.format(currentToDate));
		// This restores both to the stored form, where getYear() returns the real calendar year.
		// DatePicker.init and DatePickerDialog below take that value as is.
		currentFromDate.setYear(currentFromDate.getYear() + 1900);
		currentToDate.setYear(currentToDate.getYear() + 1900);

		dpResultFrom = (DatePicker) findViewById(R.id.dpResultFrom);
		dpResultFrom.init(currentFromDate.getYear(), currentFromDate.getMonth(), currentFromDate.getDate(), null);
		dpResultTo = (DatePicker) findViewById(R.id.dpResultTo);
		dpResultTo.init(currentToDate.getYear(), currentToDate.getMonth(), currentToDate.getDate(), null);
		// currID is set on every click because onCreateDialog runs only the first time each id is
		// shown. The date listener relies on currID to know which date it is editing.
		textViewDate1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currID = DATE_PICKER_FROM_ID;
				showDialog(DATE_PICKER_FROM_ID);
			}
		});
		textViewDate2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				currID = DATE_PICKER_TO_ID;
				showDialog(DATE_PICKER_TO_ID);
			}
		});

		spinnerType = ((Spinner) findViewById(R.id.spinnerType));
		// The doctor list loads asynchronously, so the spinner stays empty until this task
		// returns. Until then LoadData sends FacilityDoctor_ID 0.
		WebServicesDoctor taskDoc = new WebServicesDoctor(this, "GetListOfDoctors");
		taskDoc.parameterList.put("FacilityID", Common.CONST_FacilityID);
		taskDoc.parameterList.put("EntityID", Common.CONST_EntityID);
		taskDoc.execute();

		ImageView btnSearch = (ImageView) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The search fields are read in LoadData at click time. Switching mode first makes
				// LoadData call GetInboxsearch.
				SwitchSearchMode(true);
				LoadData();
			}
		});
		editTextfirstname = (EditText) findViewById(R.id.editTextfirstname);
		editTextsurname = (EditText) findViewById(R.id.editTextsurname);
		editTextsubject = (EditText) findViewById(R.id.editTextsubject);
		radioButtonAll = (RadioButton) findViewById(R.id.radioButtonAll);
		radioButton7Days = (RadioButton) findViewById(R.id.radioButton7Days);
		radioButton30Days = (RadioButton) findViewById(R.id.radioButton30Days);
		radioButtonSelection = (RadioButton) findViewById(R.id.radioButtonSelection);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);

		// All four date-range buttons share one listener.
		radioButtonAll.setOnCheckedChangeListener(changeListener);
		radioButton7Days.setOnCheckedChangeListener(changeListener);
		radioButton30Days.setOnCheckedChangeListener(changeListener);
		radioButtonSelection.setOnCheckedChangeListener(changeListener);

		listview1 = (ListView) findViewById(R.id.listView1);

		View vfooter = this.getLayoutInflater().inflate(R.layout.footer_item, null);
		listview1.addFooterView(vfooter, null, false);

		Common.Loadfooter(MainActivity.this, vfooter);
		Common.Loadfooter(MainActivity.this, findViewById(R.id.scrollView1));
		// The screen always starts in inbox mode, with a GetInbox request.
		SwitchSearchMode(false);
		LoadData();
	}

	/**
	 * Renames the first tab and swaps the back and logout buttons. The first tab therefore shows
	 * either the inbox or the search results.
	 */
	private void SwitchSearchMode(boolean SearchMode) {
		IsSearchMode = SearchMode;
		TextView title = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
		if (SearchMode) {
			title.setText("Search Result");
			imgBackToInbox.setVisibility(View.VISIBLE);
			imglogout.setVisibility(View.GONE);
		}
		else {
			title.setText("Inbox");
			imgBackToInbox.setVisibility(View.GONE);
			imglogout.setVisibility(View.VISIBLE);
		}
		// setCurrentTab(0) alone does nothing when tab 0 is already current. Going through tab 1
		// makes the TabHost fire MyOnTabChangeListener, which recolours the titles and hides the
		// keyboard, and it leaves the result tab showing.
		tabHost.setCurrentTab(1);
		tabHost.setCurrentTab(0);
	}

	private void addTab(String labelId, int drawableId, View tabView) {
		// The tag is "tab" plus the label, for example "tabInbox".
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);
		TabWidget tabWidget = tabHost.getTabWidget();
		// The indicator is inflated against tabWidget for its layout params but not attached;
		// tabHost.addTab attaches it.
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(labelId);
		spec.setIndicator(tabIndicator);
		// The factory hands back a view that already exists in activity_main rather than building
		// one, so the same view serves every time the tab is shown.
		spec.setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String arg0) {
				return tabView;
			}
		});
		tabHost.addTab(spec);
	}

	/**
	 * The four date-range buttons sit in two separate RadioGroups. Any checked-state change on one
	 * of them clears the checks in both groups.
	 */
	public CompoundButton.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {
														public void onCheckedChanged(CompoundButton buttonView,
																boolean isChecked) {
															radioGroup1.clearCheck();
															radioGroup2.clearCheck();
														}
													};

	/**
	 * Turns the XML reply of GetInbox or GetInboxsearch into rows for the inbox list. It handles
	 * an empty reply and a session timeout first.
	 */
	private class WebServicesTaskAdv extends WebServicesTask {
		@SuppressWarnings("unchecked")
		public WebServicesTaskAdv(Activity activity1, String MethodName) {
			super(activity1, MethodName);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// An empty strReturnString is treated as a failed request; the list and summaryList
			// are left as they were.
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(getApplicationContext(), "Request fail. Please try again later.", Toast.LENGTH_LONG).show();
			}
			else {

				XMLParser objparser = new XMLParser();
				Document doc = objparser.getDomElement(strReturnString);

				NodeList nlMessage = doc.getElementsByTagName("Message");
				// The Message text is lower-cased with Locale.US, so "Session Timed Out" matches
				// as well.
				if (nlMessage.getLength() > 0 && objparser.getElementValue(nlMessage.item(0)).toLowerCase(Locale.US).contains("session timed out")) {
					Toast.makeText(getApplicationContext(), objparser.getElementValue(nlMessage.item(0)), Toast.LENGTH_SHORT).show();
					WebServicesLogout tasklogout = new WebServicesLogout(MainActivity.this);
					tasklogout.execute();
				}
				else {
					// Each reply builds a new list, so any earlier sort order is dropped and rows
					// appear in the order the service sent them.
					summaryList = new ArrayList<HashMap<String, String>>();
					NodeList nl = doc.getElementsByTagName("Table");
					for (int i = 0; i < nl.getLength(); i++) {
						Element obje = (Element) nl.item(i);
						HashMap<String, String> mapsummary = new HashMap<String, String>();
						// This is the one-based position in the reply: the third Table element
						// gets "3".
						mapsummary.put("Index", "" + (i + 1));
						mapsummary.put("ReportID", objparser.getValue(obje, "ReportID"));
						mapsummary.put("ReportTitle", objparser.getValue(obje, "ReportTitle"));
						mapsummary.put("ReportDate", objparser.getValue(obje, "ReportDate"));
						mapsummary.put("FacilityCode", objparser.getValue(obje, "FacilityCode"));
						mapsummary.put("DoctorID", objparser.getValue(obje, "DoctorID"));
						mapsummary.put("ImageNum", objparser.getValue(obje, "ImageNum"));
						// drawable resource ids for the pin icon (with / without images)
						if (Integer.parseInt(objparser.getValue(obje, "ImageNum")) > 0) {
							mapsummary.put("ShowImage", String.valueOf(R.drawable.attach_pin));
						}
						else {
							mapsummary.put("ShowImage", String.valueOf(R.drawable.attach_nopin));
						}
						mapsummary.put("ReportRef_ID", objparser.getValue(obje, "ReportRef_ID"));
						mapsummary.put("PatientName", objparser.getValue(obje, "PatientName"));
						mapsummary.put("SentDT", objparser.getValue(obje, "SentDT"));
						mapsummary.put("ViewCount", objparser.getValue(obje, "ViewCount"));
						mapsummary.put("From", objparser.getValue(obje, "From"));
						mapsummary.put("To", objparser.getValue(obje, "To"));
						mapsummary.put("Urgent", objparser.getValue(obje, "Urgent"));
						mapsummary.put("SignificantFinding", objparser.getValue(obje, "SignificantFinding"));

						mapsummary.put("DICOMLinkFormat", objparser.getValue(obje, "DICOMLinkFormat"));
						mapsummary.put("ReceiveDICOM", objparser.getValue(obje, "ReceiveDICOM"));
						mapsummary.put("AccessionNoList", objparser.getValue(obje, "AccessionNoList"));
						mapsummary.put("ForwardCount", objparser.getValue(obje, "ForwardCount"));

						summaryList.add(mapsummary);
					}
					listview1 = (ListView) findViewById(R.id.listView1);

					// Each key in from binds to the view id at the same position in the int array,
					// so the two arrays must stay the same length and order. SimpleAdapter treats
					// the numeric ShowImage string as a drawable resource id for the imgpin
					// ImageView.
					String[] from = { "PatientName", "ReportDate", "ReportTitle", "From", "SentDT", "ShowImage" };
					summaryadapter = new SimpleAdapter(MainActivity.this, summaryList,
							R.layout.list_row_inbox, from, new int[] { R.id.lblPatientName, R.id.textViewReportDate,
									R.id.textViewReportTitle, R.id.textViewFrom, R.id.textViewSent, R.id.imgpin });

					listview1.setAdapter(summaryadapter);

					// An empty result still binds an empty adapter, so old rows disappear. The
					// server's Message text is preferred over the generic toast.
					if (summaryList.size() == 0) {
						if (nlMessage.getLength() > 0) {
							Toast.makeText(getApplicationContext(), objparser.getElementValue(nlMessage.item(0)), Toast.LENGTH_SHORT).show();
						}
						else {
							Toast.makeText(getApplicationContext(), "No data found.", Toast.LENGTH_SHORT).show();
						}
					}

					listview1.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
							// The footer added in onCreate is not selectable, so a click on it is
							// not passed here and arg2 maps to a summaryList row.
							HashMap<String, String> mapsummary = (HashMap<String, String>) summaryadapter.getItem(arg2);

							// The selected report is handed over through Common's static fields
							// before the start; the intent itself carries no extras.
							Intent intent = new Intent(MainActivity.this, MessageActivity.class);
							Common.MESSAGE_ReportRefID = mapsummary.get("ReportRef_ID");
							Common.MESSAGE_ReportTitle = mapsummary.get("ReportTitle");
							Common.MESSAGE_PatientName = mapsummary.get("PatientName");
							MainActivity.this.startActivity(intent);
						}
					});

					// Going through tab 1 forces the tab change listener to run, which hides the
					// keyboard left open by the search form and shows the result tab.
					tabHost.setCurrentTab(1);
					tabHost.setCurrentTab(0);
				}

			}
		}
	}

	/**
	 * Sorts summaryList in place and then refreshes the list. This works because summaryadapter
	 * was built on this same list object.
	 */
	public void SortData() {
		// summaryList stays null until the first inbox reply arrives, so a sort chosen before then
		// does nothing.
		if (summaryList == null) return;
		if (intCurrentSortIndex == 0) {
			Collections.sort(summaryList, new Comparator<Map<String, String>>() {
				@SuppressWarnings("deprecation")
				public int compare(Map<String, String> obj1, Map<String, String> obj2) {
					int i = 0;
					// This expects SentDT values such as "05/03/2024 02:30 PM". Comparing obj2
					// with obj1 puts the newest first. A value that fails to parse makes the pair
					// compare as equal, so that row keeps no defined place.
					SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm aa", Locale.US);
					try {
						i = sd.parse(obj2.get("SentDT")).compareTo((sd.parse(obj1.get("SentDT"))));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					return i;
				}
			});
		}
		else if (intCurrentSortIndex == 1) {
			Collections.sort(summaryList, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> obj1, Map<String, String> obj2) {

					// The comparison ignores case, so "smith" and "Smith" sort together.
					return obj1.get("PatientName").compareToIgnoreCase(obj2.get("PatientName"));// To compare
																								// string
																								// values

				}
			});
		}
		else if (intCurrentSortIndex == 2) {
			Collections.sort(summaryList, new Comparator<Map<String, String>>() {
				@SuppressWarnings("deprecation")
				public int compare(Map<String, String> obj1, Map<String, String> obj2) {
					int i = 0;
					// A single "a" parses the same AM/PM marker as "aa" above, so ReportDate uses
					// the same text form as SentDT and is also sorted newest first.
					SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.US);
					try {
						i = sd.parse(obj2.get("ReportDate")).compareTo((sd.parse(obj1.get("ReportDate"))));
					} catch (ParseException e) {
						e.printStackTrace();
					}
					return i;
				}
			});
		}
		else if (intCurrentSortIndex == 3) {
			Collections.sort(summaryList, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> obj1, Map<String, String> obj2) {

					return obj1.get("From").compareToIgnoreCase(obj2.get("From"));// To compare
																					// string
																					// values

				}
			});
		}
		else {
			Collections.sort(summaryList, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> obj1, Map<String, String> obj2) {

					// ReportID is compared as an integer, so "10" sorts after "9", unlike a string
					// comparison.
					return Integer.parseInt(obj1.get("ReportID")) > Integer.parseInt(obj2.get("ReportID")) ? 1 :
							(Integer.parseInt(obj1.get("ReportID")) == Integer.parseInt(obj2.get("ReportID"))
							? 0 : -1);// To
														// compare
														// integer
														// values

				}
			});
		}

		// summaryadapter is null only before the first reply has been bound.
		if (summaryadapter != null) summaryadapter.notifyDataSetChanged();

	}

	/**
	 * Starts one web request; the list is filled later in WebServicesTaskAdv.onPostExecute. The
	 * mode must be set through SwitchSearchMode before calling this.
	 */
	public void LoadData() {
		// Resetting the index makes the Sort By dialog open on Sent Date. The list itself is not
		// re-sorted and keeps the order the service returns.
		intCurrentSortIndex = 0;
		if (IsSearchMode == true) {
			WebServicesTaskAdv task = new WebServicesTaskAdv(MainActivity.this, "GetInboxsearch");
			// The selection is null while the doctor list has not loaded, or if it came back
			// empty; the id then stays 0.
			DoctorsItem type = ((DoctorsItem) spinnerType.getSelectedItem());
			int intid = 0;
			if (type != null) {
				intid = Integer.parseInt(type.FacilityDoctor_ID);
			}

			String strDate1 = null, strDate2 = null;
			Date dtToday = new Date();
			SimpleDateFormat dateStringPattern = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			// The stored dates hold the calendar year in getYear(). Subtracting 1900 for the
			// moment of formatting turns the date back into the real one, and adding it afterwards
			// restores the stored form that the pickers read.
			if (radioButtonSelection.isChecked()) {
				currentFromDate.setYear(currentFromDate.getYear() - 1900);
				currentToDate.setYear(currentToDate.getYear() - 1900);
				strDate1 = dateStringPattern.format(currentFromDate);
				strDate2 = dateStringPattern.format(currentToDate);
				Log.d("strDate1", strDate1);
				Log.d("strDate2", strDate2);
				currentFromDate.setYear(currentFromDate.getYear() + 1900);
				currentToDate.setYear(currentToDate.getYear() + 1900);
			}
			else if (radioButton7Days.isChecked()) {
				strDate2 = dateStringPattern.format(dtToday);
				// Date normalises a day number below 1 into the previous month. With today as 3
				// March 2024, setDate(-4) gives 25 February, which is seven days earlier.
				dtToday.setDate(dtToday.getDate() - 7);
				strDate1 = dateStringPattern.format(dtToday);
			}
			else if (radioButton30Days.isChecked()) {
				strDate2 = dateStringPattern.format(dtToday);
				dtToday.setDate(dtToday.getDate() - 30);
				strDate1 = dateStringPattern.format(dtToday);
			}
			else {
				// "All", or no button checked, searches from the fixed start date up to today.
				strDate1 = "1990-01-01";
				strDate2 = dateStringPattern.format(dtToday);
			}
			task.parameterList.put("DateFrom", strDate1);
			task.parameterList.put("DateTo", strDate2);
			// This is sent as an int, while the other fields are sent as strings; 0 is used when
			// no doctor is selected.
			task.parameterList.put("FacilityDoctor_ID", intid);
			task.parameterList.put("PatientFirstName", editTextfirstname.getText().toString());
			task.parameterList.put("FacilityID", Common.CONST_FacilityID);
			task.parameterList.put("ReportTitle", editTextsubject.getText().toString());
			task.parameterList.put("PatientLastName", editTextsurname.getText().toString());
			task.execute();
		}
		else {
			// The plain inbox needs only the facility id.
			WebServicesTaskAdv task = new WebServicesTaskAdv(MainActivity.this, "GetInbox");
			task.parameterList.put("FacilityID", Common.CONST_FacilityID);
			task.execute();
		}
	}

	/**
	 * Fills the doctor spinner once from GetListOfDoctors. The selected DoctorsItem later supplies
	 * FacilityDoctor_ID to the search.
	 */
	private class WebServicesDoctor extends WebServicesTask {
		@SuppressWarnings("unchecked")
		public WebServicesDoctor(Activity activity1, String MethodName) {
			super(activity1, MethodName);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (strReturnString.equalsIgnoreCase("")) {
				Toast.makeText(
						getApplicationContext(),
						"Request fail. Please try again later.", Toast.LENGTH_LONG)
						.show();
			}
			else {

				XMLParser objparser = new XMLParser();
				Document doc = objparser.getDomElement(strReturnString); // getting DOM element
				doctorList = new ArrayList<DoctorsItem>();

				NodeList nl = doc.getElementsByTagName("Table");

				for (int i = 0; i < nl.getLength(); i++) {

					Element obje = (Element) nl.item(i);
					DoctorsItem item = new DoctorsItem();
					// The id is a one-based position in the reply and not a server id; the search
					// sends FacilityDoctor_ID instead.
					item.id = i + 1;
					item.FacilityDoctor_ID = objparser.getValue(obje, "FacilityDoctor_ID");
					item.Doctor_ID = objparser.getValue(obje, "Doctor_ID");
					item.FullName = objparser.getValue(obje, "FullName");
					item.ProviderNo = objparser.getValue(obje, "ProviderNo");
					item.EDI = objparser.getValue(obje, "EDI");

					doctorList.add(item);

				}
				// ArrayAdapter shows each DoctorsItem using its toString text.
				ArrayAdapter<DoctorsItem> adapter1 = new ArrayAdapter<DoctorsItem>(
						MainActivity.this, android.R.layout.simple_spinner_item,
						doctorList);
				adapter1.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
				spinnerType.setAdapter(adapter1);
			}
		}
	}

	/**
	 * These are the dialog ids passed to showDialog, and also the values held in currID.
	 */
	static final int DATE_PICKER_FROM_ID = 1111;
	static final int DATE_PICKER_TO_ID = 1112;
	TextView textViewDate1;
	TextView textViewDate2;

	Calendar c;
	/**
	 * Between calls, both dates are kept so that getYear() returns the calendar year, for example
	 * 2024. This is the form DatePicker.init and DatePickerDialog take, and every writer restores
	 * it after formatting.
	 */
	Date currentFromDate;
	Date currentToDate;
	SimpleDateFormat month_date;
	DatePicker dpResultFrom;
	DatePicker dpResultTo;

	/**
	 * This records which date label was tapped last. The shared pickerListener uses it to decide
	 * whether to update the from date or the to date.
	 */
	public int currID = DATE_PICKER_FROM_ID;
	public DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() {

		// when dialog box is closed, below method will be called.
		@SuppressWarnings("deprecation")
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth,
				int selectedDay) {

			// currID is set where each date label is clicked, and it tells this single shared
			// listener which of the two dates the user is editing.
			if (currID == DATE_PICKER_FROM_ID) {
				// The picker reports a real year, for example 2024. Subtracting 1900 here gives a
				// true date for the label, and the setYear below moves it back to the stored form.
				currentFromDate = new Date(selectedYear - 1900, selectedMonth, selectedDay);
				textViewDate1.setText(month_date.format(currentFromDate));
				currentFromDate.setYear(currentFromDate.getYear() + 1900);
				try {
					// Any exception from init is only printed, so the label and the stored date
					// keep the picked value.
					dpResultFrom.init(currentFromDate.getYear(), currentFromDate.getMonth(), currentFromDate.getDate(), null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				currentToDate = new Date(selectedYear - 1900, selectedMonth, selectedDay);
				textViewDate2.setText(month_date.format(currentToDate));
				currentToDate.setYear(currentToDate.getYear() + 1900);
				try {
					dpResultTo.init(currentToDate.getYear(), currentToDate.getMonth(),
							currentToDate.getDate(), null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

		}

	};

	/**
	 * With managed dialogs, Activity calls this only once per id and reuses the dialog afterwards.
	 * Later shows therefore open on the date last picked in that dialog, not on a fresh read of
	 * the field.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DATE_PICKER_FROM_ID:
			currID = DATE_PICKER_FROM_ID;
			// open datepicker dialog.
			// set date picker for current date
			// add pickerListener listner to date picker
			return new DatePickerDialog(this, pickerListener, currentFromDate.getYear(),
					currentFromDate.getMonth(), currentFromDate.getDate());
		case DATE_PICKER_TO_ID:
			currID = DATE_PICKER_TO_ID;
			// open datepicker dialog.
			// set date picker for current date
			// add pickerListener listner to date picker
			return new DatePickerDialog(this, pickerListener, currentToDate.getYear(),
					currentToDate.getMonth(), currentToDate.getDate());
		}
		return null;
	}

	/**
	 * Runs on every tab switch, including the forced tab 1 to tab 0 switches used to refresh the
	 * screen.
	 */
	private OnTabChangeListener MyOnTabChangeListener = new OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			// IS_CUSTOM_APP is forced to true for the colour block, so the tab colours are always
			// applied here whatever the flag was before.
			Common.IS_CUSTOM_APP = true;
			if (Common.IS_CUSTOM_APP) {
				// The active tab's title gets CUSTOM_TAB_TXTCOLOR and the other tab's title turns
				// white.
				if (tabHost.getCurrentTab() == 0) {

					TextView tvTabInbox = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
					tvTabInbox.setTextColor(Color.parseColor(Common.CUSTOM_TAB_TXTCOLOR));
					tvTabInbox.setTypeface(null, Typeface.BOLD);

					TextView tvTabSearch = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);
					tvTabSearch.setTextColor(Color.WHITE);
					tvTabSearch.setTypeface(null, Typeface.BOLD);
				}
				else {
					TextView tvTabInbox = (TextView) tabHost.getTabWidget().getChildAt(0).findViewById(R.id.title);
					tvTabInbox.setTextColor(Color.WHITE);
					tvTabInbox.setTypeface(null, Typeface.BOLD);

					TextView tvTabSearch = (TextView) tabHost.getTabWidget().getChildAt(1).findViewById(R.id.title);
					tvTabSearch.setTextColor(Color.parseColor(Common.CUSTOM_TAB_TXTCOLOR));
					tvTabSearch.setTypeface(null, Typeface.BOLD);
				}
			}

			Log.d("TAG", "I am Inside the Tab Changed Function!!");
			// The keyboard is hidden using the window token of the newly shown tab's view.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (imm != null) {
				Log.d("TAG", "I am Inside the imm null!!");
				imm.hideSoftInputFromWindow(getTabHost().getCurrentView().getWindowToken(), 0);
			}
		}
	};

	/**
	 * Orders rows by PatientName, with case deciding the order, unlike SortData's Patient Name
	 * option, which ignores case.
	 */
	class MyMinComparable implements Comparator<Map<String, String>> {
		public int compare(Map<String, String> object1, Map<String, String> object2) {
			return object1.get("PatientName").compareTo((object2.get("PatientName")));
		}
	}

	/**
	 * This list is shared by the reply handler that fills it, SortData, which reorders it, and the
	 * item click listener, which reads rows through summaryadapter.
	 */
	ArrayList<HashMap<String, String>> summaryList;
	SimpleAdapter summaryadapter;
}
