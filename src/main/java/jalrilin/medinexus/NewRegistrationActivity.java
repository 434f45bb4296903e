/*
 * Collects a patient's first name, surname, birth date, patient identifier and accession number,
 * checks them in a fixed order, and sends them to the "PatientNewRegistration" web method through
 * a WebServicesTask subclass. Tapping the birth date field opens a DatePickerFragment, which
 * writes back into txtBirthdate. A reply whose Result is "true" fills static Common fields and
 * opens PatientAgreementActivity; any other reply shows its element text in a toast. The heading,
 * notes, colours and logo depend on Common.IS_CUSTOM_APP and the facility fields in Common.
 */
package jalrilin.medinexus;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import jalrilin.medinexus.businesslayer.Common;
import jalrilin.medinexus.businesslayer.DatePickerFragment;
import jalrilin.medinexus.businesslayer.ImageLoader;
import jalrilin.medinexus.businesslayer.WebServicesTask;
import jalrilin.medinexus.businesslayer.XMLParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class NewRegistrationActivity extends FragmentActivity {

	EditText txtFirstName;
	EditText txtSurname;
	/**
	 * Public so DatePickerFragment can write the chosen date back into this field of the activity
	 * that shows it.
	 */
	public EditText txtBirthdate;
	EditText txtPatientIdentifire;
	EditText txtAccessionNumber;
	TextView btnCancel;
	TextView btnContinue;
	
	TextView lblHeading;
	TextView lblViewNote;
	TextView lblBottomNote;
	
	/**
	 * Set to today in onCreate. The month is zero-based, as Calendar.MONTH returns it, so January
	 * is 0.
	 */
	private int selectedDOBYear;
	private int selectedDOBMonth;
	private int selectedDOBDay;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_registration);
		
		txtFirstName = (EditText)findViewById(R.id.txtFirstName);
		txtSurname = (EditText)findViewById(R.id.txtSurname);
		txtBirthdate = (EditText)findViewById(R.id.txtBirthdate);			
		txtPatientIdentifire = (EditText)findViewById(R.id.txtPatientIdentifire);
		txtAccessionNumber = (EditText)findViewById(R.id.txtAccessionNumber);
		lblHeading = (TextView) findViewById(R.id.textViewNewPatient);
		
		Calendar c = Calendar.getInstance();
		selectedDOBYear = c.get(Calendar.YEAR);
		selectedDOBMonth = c.get(Calendar.MONTH);
		selectedDOBDay = c.get(Calendar.DAY_OF_MONTH);
		
		txtBirthdate.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				showDatePickerDialog(v);				
			}
		});
		
		 // close this screen
        btnCancel =(TextView)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				NewRegistrationActivity.this.finish();
			}	
        });
        
        //send web service task
        btnContinue =(TextView)findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				
				// The checks stop at the first empty field. Each tap shows only one toast and
				// moves focus to that field.
				if(txtFirstName.getText().length() == 0)
				{
					 Toast.makeText(getApplicationContext(), "Enter First Name", Toast.LENGTH_LONG).show();
					 txtFirstName.requestFocus();
				}	
				else if(txtSurname.getText().length() == 0)
				{
					 Toast.makeText(getApplicationContext(), "Enter Surname", Toast.LENGTH_LONG).show();
					 txtSurname.requestFocus();
				}				 
				else if (txtBirthdate.getText().length() == 0)
				{
					 Toast.makeText(getApplicationContext(), "Enter Birthdate", Toast.LENGTH_LONG).show();
					 txtBirthdate.requestFocus();
				}
				else
				{
					// The format has no locale, so it uses the device default. It is non-lenient,
					// so "31/02/2000" is rejected. parse(String) may stop before the end of the
					// text, so "12/05/2000xyz" still yields a date.
					SimpleDateFormat smd = new SimpleDateFormat("dd/MM/yyyy");
					smd.setLenient(false);
			        Date dt1 = null;
					try {			           
			            // The parser is strict, so out-of-range input such as "32/13/2000" reaches
			            // the catch as well as text that does not match the pattern shape.
			            dt1 = smd.parse(txtBirthdate.getText().toString());
			            if(dt1 == null)
			            {
			            	Toast.makeText(getApplicationContext(), "Please enter proper Birth Date (dd/mm/yyyy).", Toast.LENGTH_LONG).show();
			            	return;
			            }
			        }
			        catch(Exception ex){
			        	Toast.makeText(getApplicationContext(), "Please enter proper Birth Date  (dd/mm/yyyy).", Toast.LENGTH_LONG).show();
			        	return;
			        }
										
					// The identifier and accession checks run only after the birth date has
					// parsed.
					if(txtPatientIdentifire.getText().length() == 0)
					{
						 Toast.makeText(getApplicationContext(), "Enter Patient Identifire", Toast.LENGTH_LONG).show();
						 txtPatientIdentifire.requestFocus();
					}
					else if(txtAccessionNumber.getText().length() == 0)
					{
						 Toast.makeText(getApplicationContext(), "Enter Accession Number", Toast.LENGTH_LONG).show();
						 txtAccessionNumber.requestFocus();
					}							
					else
					{						
						try{
							// The text passed the strict parse above, so this lenient parse gives
							// the same date. For example, "05/03/1990" becomes "1990-03-05", and
							// the suffix makes it "1990-03-05T00:00:00". Locale.US keeps the
							// output digits in ASCII.
							SimpleDateFormat smfin = new SimpleDateFormat("dd/MM/yyyy");
					        Date dtfin = null;
					        dtfin = smfin.parse(txtBirthdate.getText().toString());
					        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
					        String strBirthDate = outputFormat.format(dtfin);
					        strBirthDate=strBirthDate+"T00:00:00";
							
							WebServicesTaskAdv task = new WebServicesTaskAdv(NewRegistrationActivity.this,"PatientNewRegistration");
							task.SetSession = false;
							// Custom builds send their fixed facility ID. Other builds send the
							// facility chosen during registration.
							if(Common.IS_CUSTOM_APP){
								task.parameterList.put("FacilityID", Common.CUSTOM_FACILITY_ID);
							}else{
								task.parameterList.put("FacilityID", Common.REG_FacilityID);
							}							
							task.parameterList.put("FirstName", txtFirstName.getText().toString());
							task.parameterList.put("Surname",  txtSurname.getText().toString());
							task.parameterList.put("DateOfBirth", strBirthDate);
							task.parameterList.put("PatientID", txtPatientIdentifire.getText().toString());
							task.parameterList.put("AccessionNumber", txtAccessionNumber.getText().toString());
							// The reply is handled in WebServicesTaskAdv.onPostExecute, which
							// either leaves this screen or shows the server's message.
							task.execute();
						}catch (Exception e) {
							e.printStackTrace();
						}						
					}
				}					
			}   		
		}); 
       
        // Color.parseColor throws IllegalArgumentException if CUSTOM_TXT_COL is not a colour
        // string it recognises, and that would stop onCreate.
        if(Common.IS_CUSTOM_APP){
        	lblHeading.setTextColor(Color.parseColor(Common.CUSTOM_TXT_COL));
            
            lblViewNote=(TextView)findViewById(R.id.lblViewNote);
            lblViewNote.setText("Please enter the following details provided to you by: "+ Common.CUSTOM_FACILITY_NAME);
            
            lblBottomNote=(TextView)findViewById(R.id.lblBottomNote);
            lblBottomNote.setText("For support please contact Northwind Health on 1300 55 01 23.");
            lblBottomNote.setTextColor(Color.parseColor(Common.CUSTOM_TXT_COL));
            
            
        }else{
        	 // changing the  lable text 
            lblViewNote=(TextView)findViewById(R.id.lblViewNote);
            // Non-custom builds fill the note, support line and logo from the Common.REG_ facility
            // fields.
            lblViewNote.setText("Please enter the following details provided to you by:\n"+ Common.REG_FacilityName+".");
            
            lblBottomNote=(TextView)findViewById(R.id.lblBottomNote);
            lblBottomNote.setText("For support please contact "+ Common.REG_FacilityName+" on "+ Common.REG_Phone);
            
            ImageView imageViewlogo = (ImageView)findViewById(R.id.imageViewlogo);
        	ImageLoader loader = new ImageLoader(getApplicationContext());
        	loader.DisplayImage(Common.REG_FacilityLogo, imageViewlogo);
        }
        
	}
	
	/**
	 * Calls getFragmentManager rather than the support manager because DatePickerFragment is used
	 * as an android.app.DialogFragment. The "datePicker" tag names the fragment within that
	 * manager.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment dp; 
        	dp = new DatePickerFragment();
         // Show the date picker dialog fragment
         dp.show(getFragmentManager(), "datePicker");
    }
	
	/**
	 * An inner, non-static class, so it can start the next activity and finish this one when the
	 * reply arrives.
	 */
	@SuppressWarnings("unused")
	private class WebServicesTaskAdv extends WebServicesTask
	{
		public WebServicesTaskAdv(Activity activity, String MethodName) {
			super(activity, MethodName);
		}
		
		@Override
		protected void onPostExecute(Void result)
		{
			// Calls the superclass first, then reads strReturnString, the reply text held by
			// WebServicesTask.
			super.onPostExecute(result);			
			
			Log.d("RegDebug", strReturnString);
			
			XMLParser objparser = new XMLParser();
			// Only the first PatientNewRegistration element is read. If there is none, nothing
			// happens and the form stays open without a message.
			NodeList nl = objparser.getDomElement(strReturnString).getElementsByTagName("PatientNewRegistration");
			
			if(nl.getLength()>0)
			{
				Element obje=(Element)nl.item(0);
				// Result is compared ignoring case, so "True" also counts as success.
				// Boolean.parseBoolean gives false for any value other than "true", ignoring case.
				if(objparser.getValue(obje, "Result").equalsIgnoreCase("true"))
				{
					// These static fields carry the new account's details to the screens that
					// follow.
					Common.REG_V2_EntityID=objparser.getValue(obje, "EntityID");
					Common.REG_V2_ChangePasswordRequired=Boolean.parseBoolean(objparser.getValue(obje, "ChangePasswordRequired"));
					Common.REG_V2_FullName=objparser.getValue(obje, "FullName");
					Common.REG_V2_LoginUsername=objparser.getValue(obje, "LoginUsername");
					Common.REG_V2_Email=objparser.getValue(obje, "Email");
					
					Intent intent = new Intent(getApplicationContext(),PatientAgreementActivity.class);
					NewRegistrationActivity.this.startActivity(intent);
					// Finishing here removes the form from the back stack, so Back from the
					// agreement screen does not return to it.
					NewRegistrationActivity.this.finish();
				}else{
				
					 // A failed registration shows the element's value as the message and leaves
					 // the fields as entered so they can be resubmitted.
					 Toast.makeText(getApplicationContext(), objparser.getElementValue(obje), Toast.LENGTH_LONG).show();
				}				
			}		
		}
	}
	
	
		
}
