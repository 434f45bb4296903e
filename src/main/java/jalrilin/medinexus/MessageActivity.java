/*
 * Shows one report fetched from the GetReport web service, lets the user email a share link for
 * it, and downloads and opens its attached documents. onCreate builds three tabs, wires the
 * buttons and calls LoadData. The reply reaches WebServicesTaskAdv.onPostExecute, which fills the
 * text views, the WebView and the document grid, and stores ReportDelayed in patientDelay.
 * Selecting the Email tab calls SendEmail only when patientDelay is "0"; the GetReportLink reply
 * returns to the same onPostExecute, which hands the link to EmailLink. Clicking a grid item opens
 * a cached file, or runs DownloadFileFromURL, which saves into a Temp folder, renames the file
 * into the cache and then calls ShowDocument.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.ImageLoader;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MessageActivity extends TabActivity {

	ImageView  btnSearch;
	ImageView imgBackToInbox;
	TextView imgShowAttachment;
	
	/**
	 * Holds the ReportDelayed value from the latest GetReport reply; the Email tab handler
	 * compares it with "0".
	 */
	String patientDelay;
	
	TabHost tabHost;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		
		// Get TabHost Reference
	    tabHost = getTabHost();
		// Must run before any addTab call.
		tabHost.setup(this.getLocalActivityManager());
		
		// The order fixes the tab indexes: 0 is Message, 1 is Email and 2 is Forward. The
		// colouring calls and both switches in onTabChanged rely on these numbers.
		addTab("Message", 0, findViewById(R.id.tab1));
		addTab("Email",0, findViewById(R.id.tab3));
		// Only the Forward content view is hidden below; its tab indicator stays in the tab bar.
		addTab("Forward",0, findViewById(R.id.tab2));
		(findViewById(R.id.tab2)).setVisibility(View.GONE);
		
		Common.Loadfooter(this,findViewById(R.id.linearLayoutScrollView));
		
		// Attach listener to this
		tabHost.setOnTabChangedListener(MyOnTabChangeListener);
		
		// Set to true just before the test, so the tab colouring in onCreate and onTabChanged
		// always runs.
		Common.IS_CUSTOM_APP=true;
		if(Common.IS_CUSTOM_APP)
		{
			// Tab 0 starts selected, so it gets the custom colour and the other two get white.
			makeWhiteTab(0);
			makeColourTab(1);
			makeColourTab(2);
		}
		
		
		
		imgBackToInbox=(ImageView) findViewById(R.id.imgBackToInbox);
		imgBackToInbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		imgShowAttachment=(TextView) findViewById(R.id.imgShowAttachment);
		imgShowAttachment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageActivity.this,ShowAttachmentActivity.class);
				startActivity(intent);
				
			}
		});
		
		
		
		
		// Opens the doctor search with the typed surname and first name.
		btnSearch=(ImageView) findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MessageActivity.this,SearchDoctorActivity.class);
				intent.putExtra("DoctorSurname", ((EditText)findViewById(R.id.editTextsurname)).getText().toString());
				intent.putExtra("DoctorFirstname", ((EditText)findViewById(R.id.editTextfirstname)).getText().toString());
				
				// These static Common fields carry the report ID, title and forwarding name to the
				// next screen, so they are set before startActivity. FWD_FromDoc is read from the
				// forward section's To field, which stays empty until the GetReport reply has
				// filled it.
				Common.FWD_ReportRefID=Common.MESSAGE_ReportRefID;
				Common.FWD_FromDoc=((TextView)findViewById(R.id.textViewTo_fwd)).getText().toString();
				Common.FWD_Subject=Common.MESSAGE_ReportTitle;
				startActivity(intent);
				
			}
		});
		
		
		// The request is asynchronous: the views and patientDelay are filled only later, in
		// WebServicesTaskAdv.onPostExecute.
		LoadData();

	}
	
	
	private TabHost.OnTabChangeListener MyOnTabChangeListener=new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			Log.d("TAG", "I am Inside the Tab Changed Function!!");
			
			Common.IS_CUSTOM_APP = true;			
			
			if(Common.IS_CUSTOM_APP)
			{
				
				// This switch has no case 1, so selecting the Email tab leaves the colours
				// unchanged here.
				switch(tabHost.getCurrentTab()) {
					case 0:
						makeWhiteTab(0);
						makeColourTab(1);
						makeColourTab(2);
						Log.d("TAG", "Selected 1");
						break;
					case 2:
						makeColourTab(0);
						makeColourTab(1);
						makeWhiteTab(2);
						Log.d("TAG", "Selected 3");
						break;
				}
					
			}
			
			// This second switch runs after the first has recoloured the tabs; tab 1 is handled
			// only here, so the delay check below comes before any email is sent.
			if(Common.IS_CUSTOM_APP)
			{
				switch(tabHost.getCurrentTab()) {
				case 0:
					makeWhiteTab(0);
					makeColourTab(1);
					Log.d("TAG", "Selected 1");
					break;
				case 1:
					// Switching back to tab 0 means the Email tab never stays selected. It works
					// as a button that starts the email step.
					tabHost.setCurrentTab(0);
					Log.d("TAG", "Selected 2");
					// patientDelay is only set once the GetReport reply has been parsed; before
					// then, or when the reply has no ReportAttributes, it is null and the report
					// is not emailed. "0" means the report may be emailed now.
					if("0".equals(patientDelay))
					{
					SendEmail();
					}
					else
					{
						// Show that the report can't be emailed yet
						Toast toast = Toast.makeText(getApplicationContext(), "This report is not yet available to be emailed", Toast.LENGTH_LONG);
				  		toast.show();
					}
					break;
				}	
			}
						
			
			// Hides the soft keyboard using the window token of the newly shown tab view.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				Log.d("TAG", "I am Inside the imm null!!");
				imm.hideSoftInputFromWindow(getTabHost().getCurrentView()
						.getWindowToken(), 0);
			}		
		}
		
	};
	
	
	 /**
	  * Builds a tab whose tag is "tab" plus the label, for example "tabEmail". The indicator is
	  * inflated from tab_indicator with the label as its title. The content factory returns the
	  * view that was passed in, which already exists in the layout.
	  */
	 private void addTab(String labelId, int drawableId, View tab) {
	        TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

	        TabWidget tabWidget = tabHost.getTabWidget();
	        View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, tabWidget, false);
	        TextView title = (TextView) tabIndicator.findViewById(R.id.title);
	        title.setText(labelId);
	         
	        spec.setIndicator(tabIndicator);
	        spec.setContent(new TabHost.TabContentFactory() {
                    @Override
                    public View createTabContent(String tag) {
                        return tab;
                    }
                });

	        tabHost.addTab(spec);
	    }
	
	/**
	 * Requests the report named by Common.MESSAGE_ReportRefID. The reply is handled by
	 * WebServicesTaskAdv.onPostExecute.
	 */
	public void LoadData()
	{
		WebServicesTaskAdv task = new WebServicesTaskAdv(this,"GetReport");
		task.parameterList.put("ReportRefID", Common.MESSAGE_ReportRefID);
		task.execute();
	}
	
	
	/**
	 * The GetReportLink reply goes to the same onPostExecute, which detects the "<GetReportLink>"
	 * tag and calls EmailLink with the link.
	 */
	public void SendEmail()
	{
		//Send Email
		WebServicesTaskAdv task = new WebServicesTaskAdv(this,"GetReportLink");
		task.parameterList.put("ReportRefID", Common.MESSAGE_ReportRefID);
		task.execute();
	}
	
	/**
	 * Builds the share email from the link. A "Surname, First" name with exactly one comma is
	 * reversed: "Smith, John" becomes "John Smith". A name with no comma, or with more than one,
	 * is used as it is.
	 */
	public void EmailLink(String strLink)
	{
		String strPatient=Common.MESSAGE_PatientName;
		//Patient Surname, First Name
		String[]strArray=strPatient.split(",");
		if(strArray.length==2)
		{
			strPatient=strArray[1].trim()+" "+strArray[0];
		}
		
		// The sender name is read from the To view, which the GetReport reply fills; before that
		// reply it is empty.
		String strFrom=((TextView)findViewById(R.id.textViewTo)).getText().toString();
		//Sender Surname, First Name
		strArray=strFrom.split(",");
		if(strArray.length==2)
		{
			strFrom=strArray[1].trim()+" "+strArray[0];
		}
		
		String subject="Diagnostic Result - "+Common.MESSAGE_ReportTitle+" - "+strPatient;
		String message=strFrom+" would like to share a diagnostic study with you." +
				"\nPlease copy and paste the following link into a web browser:" +
				"\n "+strLink+
				"\n\nThis email contains confidential information. If it has been sent to you in error, please delete immediately." +
				"\nFor support please contact Examplecare (Mon-Fri 9am-5pm) on 1300 00 00 00 or email help@examplecare.example";
		// ACTION_SEND with a text/plain type passes the subject and body to a mail or share app,
		// and the user chooses the recipient there.
		Intent Email = new Intent(Intent.ACTION_SEND);
		Email.setType("text/plain");
		Email.putExtra(Intent.EXTRA_SUBJECT, subject);
		Email.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Email);
		
		
	}
	
	/**
	 * Marks a tab as selected. Despite the name, it applies Common.CUSTOM_TAB_TXTCOLOR and bold
	 * text, while makeColourTab applies white.
	 */
	private void makeWhiteTab(int index) {
	        
	    TextView textv = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.title);
	    textv.setTextColor(Color.parseColor(Common.CUSTOM_TAB_TXTCOLOR));
	    textv.setTypeface(null, Typeface.BOLD);
	}
	
	private void makeColourTab(int index) {
       
	    TextView textv = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(R.id.title);  
	    textv.setTextColor(Color.WHITE);
	    textv.setTypeface(null, Typeface.BOLD);
	}
	
	
	
	/**
	 * Handles the replies of both web service calls made here, telling them apart by the contents
	 * of strReturnString.
	 */
	private class WebServicesTaskAdv extends WebServicesTask
	{
		public WebServicesTaskAdv(Activity activity1,String MethodName) {
			super(activity1,MethodName);
		}
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Handle Exceptions or Errors if occured during webservice call
			if(strReturnString.equalsIgnoreCase("")==true)
			{
				Toast.makeText(getApplicationContext(), "Request fail. Please try again later.", Toast.LENGTH_LONG).show();
				 return;
			}
			

			XMLParser objparser= new XMLParser();
			// The reply is parsed once here. The session check and the report branches below use
			// this document; the link branch parses its own escaped copy.
			Document doc= objparser.getDomElement(strReturnString);

			// Report link response: email the link
			if(strReturnString.contains("<GetReportLink>"))
			{
				// Both tests are plain substring checks on the raw reply, so the tags must appear
				// exactly as written.
				if (strReturnString.contains("<Result>true</Result>"))
				{
				// Bare ampersands in the link would make the XML parse fail, so they are escaped
				// before this second parse. An existing "&amp;" also becomes "&amp;amp;".
				String response = strReturnString.replace("&" , "&amp;");
					
					// Only the first GetReportLink element is read. For example, "a=1&b=2" is sent
					// to the parser as "a=1&amp;b=2" and comes back as "a=1&b=2".
					NodeList nlReportLink=objparser.getDomElement(response).getElementsByTagName("GetReportLink");
					Element rlObj = (Element)nlReportLink.item(0);
					String shareLink=objparser.getValue(rlObj, "ReportLink");
					Log.d("LINK", shareLink);
					EmailLink(shareLink);
					return;
				}
				else
				{
					Toast toast = Toast.makeText(getApplicationContext(), "Send email failed. Please try again later.", Toast.LENGTH_LONG);
			  		toast.show();
			  		return;
				}
			
			}

			// Session timed out: log out
			{
				NodeList nlMessage=doc.getElementsByTagName("Message");
				// Lowercasing with Locale.US makes the match case-insensitive, so "Session Timed
				// Out" also leads to the logout.
				if(nlMessage.getLength()>0 && objparser.getElementValue(nlMessage.item(0)).toLowerCase(Locale.US).contains("session timed out"))
				{
					Toast.makeText(getApplicationContext(), objparser.getElementValue(nlMessage.item(0)), Toast.LENGTH_SHORT).show();

					// Logs out and returns, so none of the report views are filled.
					WebServicesLogout tasklogout=new WebServicesLogout(MessageActivity.this);
					tasklogout.execute();
					return;
				}
			}

			// else Parse Response and Import To list
			String strComment="";
			// Only the first ReportAttributes element is used. Without one, the views keep their
			// layout text and patientDelay stays null.
			NodeList nl = doc.getElementsByTagName("ReportAttributes");
			if(nl.getLength()>0)
			{
				
				Element obje = (Element)nl.item(0);
				
				// The logo is fetched off the UI thread, so a slow logo server does not block the
				// screen.
				new ImageLoader(MessageActivity.this).DisplayImage(objparser.getValue(obje, "FacilityLogo"), (ImageView)findViewById(R.id.imgFacilityLogo));
				
								
				Log.d("DATA","IN00");
				((TextView)findViewById(R.id.textViewFrom)).setText(objparser.getValue(obje, "From"));//Set From Value
  
				((TextView)findViewById(R.id.textViewTo)).setText(objparser.getValue(obje, "To"));//Set To Value
				
				((TextView)findViewById(R.id.textViewReportTitle)).setText(objparser.getValue(obje, "ReportTitle"));//Set Title
				
				((TextView)findViewById(R.id.textViewSentDate)).setText(objparser.getValue(obje, "SentDate"));
				
				((TextView)findViewById(R.id.textAttachment)).setText("This report contains "+objparser.getValue(obje, "ImageCount") +" images");
				
				/*Image count text change while the image count 1*/
				ImageView imgpin=(ImageView) findViewById(R.id.imgpin);
				// "0" hides the pin icon and "1" switches the text to the singular "image". Any
				// other count keeps the plural text and the pin.
				if(objparser.getValue(obje, "ImageCount").equalsIgnoreCase("0"))
				{
					imgpin.setVisibility(View.GONE);
				}
				else if (objparser.getValue(obje, "ImageCount").equalsIgnoreCase("1")) 
				{	((TextView)findViewById(R.id.textAttachment)).setText("This report contains "+objparser.getValue(obje, "ImageCount") +" image");	
				}
				
				
				
				((TextView)findViewById(R.id.textViewPatientName)).setText(objparser.getValue(obje, "PatientName"));
				
				
				((TextView)findViewById(R.id.textViewBirthDate)).setText(objparser.getValue(obje, "PatientBirthDate"));
				
				
				((TextView)findViewById(R.id.textViewReportDate)).setText(objparser.getValue(obje, "ReportDate"));
				
				((TextView)findViewById(R.id.textViewServicesDate)).setText(objparser.getValue(obje, "ServiceDate"));
				
				// Kept for the HTML section below, which shows it above the report body.
				strComment=objparser.getValue(obje, "Comments");
				
				// Forward
				
				((TextView)findViewById(R.id.textViewFrom_fwd)).setText(objparser.getValue(obje, "From"));//Set From Value

				((TextView)findViewById(R.id.textViewTo_fwd)).setText(objparser.getValue(obje, "To"));//Set To Value
				
				((TextView)findViewById(R.id.textViewReportTitle_fwd)).setText(objparser.getValue(obje, "ReportTitle"));//Set Title
				
				((TextView)findViewById(R.id.textViewSentDate_fwd)).setText(objparser.getValue(obje, "SentDate"));
				
				((TextView)findViewById(R.id.textAttachment_fwd)).setText("This report contains "+objparser.getValue(obje, "ImageCount") +" images");

				// ImageCount must be a decimal integer here; otherwise Integer.parseInt throws a
				// NumberFormatException. A value of 0 or below hides the attachments link.
				if(Integer.parseInt(objparser.getValue(obje, "ImageCount"))<=0)
			  	{
				imgShowAttachment.setVisibility(View.GONE);
			  	}

				if (objparser.getValue(obje, "ImageCount").equalsIgnoreCase("1")) 
				{	((TextView)findViewById(R.id.textAttachment_fwd)).setText("This report contains "+objparser.getValue(obje, "ImageCount") +" image");	
				}
				
				
			 // Stored for the Email tab handler; a value other than "0" blocks the email.
			 patientDelay=objparser.getValue(obje, "ReportDelayed");
										
				Log.d("DATA","IN11");
			}
			
			
			// This default prefix is used only when the reply has no GetReport element; otherwise
			// AttachmentsURL replaces it.
			String strImageURLPre ="https://reports.examplecare.example/test/HT/rptimages/";
			nl = doc.getElementsByTagName("GetReport");
			if(nl.getLength()>0)
			{
				Log.d("DATA","XX11");
				Element obje = (Element)nl.item(0);
				WebView webview=((WebView) findViewById(R.id.mywebview));

				webview.setVerticalScrollBarEnabled(false);
				webview.setHorizontalScrollBarEnabled(false);
				webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				
				
				String strCommentHTML="";
				// The comment is HTML-encoded, so markup in a forwarder's message shows as text
				// and is not rendered.
				if(strComment!=null && strComment.equalsIgnoreCase("")==false)
				{
					strCommentHTML="<p>Message from forwarder: "+TextUtils.htmlEncode(strComment)+"<br/>------------------------------</p>";
				}
				String htmlText=objparser.getValue(obje, "reportHTML");
				htmlText=strCommentHTML+htmlText;
				
				// With a null base URL, relative links in the report HTML have no base to resolve
				// against.
				webview.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
				
				strImageURLPre=objparser.getValue(obje, "AttachmentsURL");
			}
			
			
			Element obje =null;
			ArrayList<DocumentItem> imageList=new ArrayList<DocumentItem>();
			// Each IMAGE element becomes one grid item, numbered from 1 in its title.
			nl = doc.getElementsByTagName("IMAGE");
			for(int i=0;i<nl.getLength();i++)
			{
				obje = (Element)nl.item(i);
				
				String strDocURL=obje.getAttribute("MagnifyImage");//name of image
				String strIndex =""+(i+1);
				// For example, "scan 1.pdf" becomes "scan%201.pdf". The title is then "VIEW PDF 1"
				// and the URL is the prefix plus "scan%201.pdf". A name with no dot has its whole
				// upper-cased name used as the extension part.
				strDocURL=strDocURL.replace(" ","%20");
				DocumentItem item=new DocumentItem();
				item.index=i;
				item.DocumentTitle="VIEW "+strDocURL.substring(strDocURL.lastIndexOf('.')+1).toUpperCase() +" "+strIndex;
				item.DocumentName=strDocURL;
				item.DocumentUrl=strImageURLPre+strDocURL;
				
				imageList.add(item);
				Log.d("IMGS", item.DocumentUrl);
			}
			
			
			// The adapter is replaced on every reply that reaches this point, including replies
			// that contain no IMAGE elements.
			ExpandableHeightGridView gridView = (ExpandableHeightGridView) findViewById(R.id.gridView1);
			CustomGridViewAdapter customGridAdapter = new CustomGridViewAdapter(MessageActivity.this, R.layout.grid_row_document, imageList);
			gridView.setAdapter(customGridAdapter);
			gridView.setExpanded(true);
		   
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					DocumentItem item=(DocumentItem)parent.getItemAtPosition(position);					
					// The MediNexus folder acts as a cache. Only completed downloads are renamed
					// into it, so a file found there is shown without fetching it again.
					String strLocalDocURL =getFilesDir().toString() + "/MediNexus/" + item.getLocalDocName();
					File myFile = new File( strLocalDocURL );
					if(myFile.exists()==true)
					{
						ShowDocument(item.getLocalDocName());//Document Already Exist
						return;
						
					}
					
					//Download File
						new DownloadFileFromURL(item).execute(item.DocumentUrl);// Document we need to Download
						return;
					
				}
		    	
		    	
		    });
		    
			
			
		}
	}
	
	/**
	 * Describes one attachment. DocumentName keeps the %20 encoding, and DocumentUrl is the
	 * attachment URL prefix plus that name.
	 */
	public class DocumentItem
	{
		public int index;
		public String DocumentName;
		public String DocumentUrl;
		public String DocumentTitle;
		
		public String getLocalDocName()
		{
			// Flattens path separators so every file lands directly in the cache folder: "a/b.pdf"
			// becomes "a_b.pdf".
			return DocumentName.replace('/', '_');
		}
		
	}
	
	
	/**
	 * Takes the flattened local file name. The File built here is used only for logging; the
	 * viewer gets a URI from DocumentProvider.getUri.
	 */
	public void ShowDocument(String localURL)
	{
		File myFile = new File(getFilesDir().toString() + "/MediNexus/" + localURL);
		Log.d("URL1", myFile.toString());
		
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setDataAndType(DocumentProvider.getUri(localURL), "application/pdf");
	    // The read grant lets the external viewer open the provider URI. NO_HISTORY keeps the
	    // viewer off the back stack once the user leaves it.
	    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

	    PackageManager manager = getPackageManager();
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        // Checking for a handler first means a missing PDF viewer shows a toast instead of
        // startActivity failing.
        if (infos.size() > 0) {
            //Then there is an application which can open this file
            startActivity(intent);
        }
        else {
             Toast.makeText(getApplicationContext(), "No supported application found.", Toast.LENGTH_LONG).show();
            //No Application found to open (pdf) file.
       }
	}
	
	/**
	 * Downloads one attachment while a cancelable progress dialog is shown, then renames the file
	 * into the cache and opens it. It takes the URL as its only argument.
	 */
	public class DownloadFileFromURL extends AsyncTask<String, String, String> {
		 /**
		  * A reference to this task, so the dialog's cancel listener can cancel it.
		  */
		 DownloadFileFromURL currTaks;
		 DocumentItem _item;
	    /**
	     * Progress Bar Dialog shown while downloading
	     * */
	    ProgressDialog pDialog;
	    
	    public DownloadFileFromURL(DocumentItem item)
	    {
	    	pDialog = new ProgressDialog(MessageActivity.this);
	    	_item=item;
	    }

	    /**
	     * Before starting background thread Show Progress Bar Dialog
	     * */
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        pDialog.setMessage("Downloading file. Please wait...");
	        pDialog.setIndeterminate(false);
	        pDialog.setMax(100);
	        pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        pDialog.setCancelable(true);
	        pDialog.show();
	    	currTaks=this;
	    	pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling sets isCancelled, which stops the read loop. AsyncTask then calls
					// onCancelled instead of onPostExecute.
					currTaks.cancel(true);
					
				}
			});
	    	
	    }

	    /**
	     * Downloading file in background thread
	     * */
	    @Override
	    protected String doInBackground(String... f_url) {
	        int count;
	        try {
	            URL url = new URL(f_url[0]);
	            URLConnection conection = url.openConnection();
	            conection.connect();
	            // getting file length
	            int lenghtOfFile = conection.getContentLength();

	            // input stream to read file - with 8k buffer
	            InputStream input = new BufferedInputStream(url.openStream(), 8192);
	            
	            
	            // mkdir creates only one level, so MediNexus must exist before Temp is created
	            // inside it.
	            File docDir = new File(getFilesDir() + "/MediNexus");
	            if(!docDir.exists()){
	            	docDir.mkdir(); // create if doesn't exists
	            	
	            }
	            
	            
	          //Create Temp directory
	             File docDirTemp = new File(getFilesDir() + "/MediNexus/Temp");
	             if(!docDirTemp.exists()){
	             	docDirTemp.mkdir(); // create if doesn't exists
	             }
	             
	            
	            

	            
	            // Writing to Temp keeps a partial file out of the cache folder, where the click
	            // handler would treat it as complete.
	            String strLocalDocURL =getFilesDir().toString() + "/MediNexus/Temp/" + _item.getLocalDocName();
	            // Output stream to write file in the app's own storage
	            OutputStream output = new FileOutputStream(strLocalDocURL);

	            byte data[] = new byte[1024];

	            long total = 0;

	            // The loop ends at end of stream or on cancellation; after a cancellation the
	            // partial file is still written and closed.
	            while ((count = input.read(data)) != -1 && !isCancelled()) 
	            {
	                // The long arithmetic avoids overflow: 524288 of 2097152 bytes gives 25. When
	                // the content length is unknown (-1 or 0), no progress is published.
	                total += count;
	                // publishing the progress....
	                // After this onProgressUpdate will be called
	                if (lenghtOfFile > 0)
	                	publishProgress("" + (int) ((total * 100) / lenghtOfFile));

	                // writing data to file
	                output.write(data, 0, count);
	            }

	            // flushing output
	            output.flush();

	            // closing streams
	            output.close();
	            input.close();
	            // A non-null return means success; onPostExecute treats null as failure.
	            return f_url[0];
	        } catch (Exception e) {
	            Log.e("Error: ", String.valueOf(e.getMessage()));
	        }

	        // A failed download returns null, so onPostExecute reports it instead of opening it.
	        return null;
	    }

	    /**
	     * Updating progress bar
	     * */
	    protected void onProgressUpdate(String... progress) {
	        // setting progress percentage
	        pDialog.setProgress(Integer.parseInt(progress[0]));
	    }
	    
	    /**
	     * Dismisses the dialog and deletes the partial Temp file for a cancelled download.
	     */
	    protected void onCancelled() {
	        super.onCancelled();
	        Log.d("Cancel", "Cancel");
	        if(pDialog.isShowing())
	        {
	        pDialog.dismiss();
	        }
	        
	        File myFile = new File(getFilesDir().toString() + "/MediNexus/Temp/" + _item.getLocalDocName() );
            if(myFile.exists())
            {
            	myFile.delete();
            }
	        cancel(true);
	    }
	    
	    @Override
	    protected void onCancelled(String result) {
	        // AsyncTask's onCancelled(result) calls onCancelled(), so the cleanup runs twice. The
	        // isShowing and exists checks make the second run do nothing.
	        super.onCancelled(result);
	        if(pDialog.isShowing())
	        {
	        pDialog.dismiss();
	        }
	        
	        File myFile = new File(getFilesDir().toString() + "/MediNexus/Temp/" + _item.getLocalDocName() );
            if(myFile.exists())
            {
            	myFile.delete();
            }
	        cancel(true);
	    }

	    /**
	     * After completing background task Dismiss the progress dialog
	     * **/
	    @Override
	    protected void onPostExecute(String file_url) {
	        // dismiss the dialog after the file was downloaded
	    	if(pDialog.isShowing())
	        {
	    		pDialog.dismiss();
	        }
	        
	    	
	    	// Null means doInBackground caught an exception, so the partial Temp file is removed
	    	// and a failure toast is shown.
	    	if(file_url == null)
	    	{
	    		new File(getFilesDir().toString() + "/MediNexus/Temp/" + _item.getLocalDocName() ).delete();
	    		Toast.makeText(getApplicationContext(), "Download failed. Please try again later.", Toast.LENGTH_LONG).show();
	    	}
	    	else if(isCancelled()==false)
	    	{
	    	//Rename File
    	   	File from = new File(getFilesDir().toString() + "/MediNexus/Temp/" + _item.getLocalDocName() );
    	   	// The rename moves the finished file into the cache folder that the click handler
    	   	// checks.
    	   	File to = new File(getFilesDir().toString() + "/MediNexus/" + _item.getLocalDocName() );
    		from.renameTo(to);
    		Log.d("URL1", from.toString());
    		
	        // Opens the file through the same path as a cached document.
	        ShowDocument(_item.getLocalDocName());	        
	    	}
	        
	    }
	}
}
