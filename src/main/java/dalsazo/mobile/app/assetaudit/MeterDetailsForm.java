/*
 * Records one selection of a machine audit: the selection, price, billing choice, description and
 * meter reading, plus ingredient and consumable fields. On submit, validateForm checks the four
 * required fields, then prepareProcessData picks a path by the user's tracking flag and calls
 * processData. processData adds this screen's values and coordinates to the "AUDIT_RECORD" map
 * shared through the app context, turns the whole map into one quoted, semicolon-separated line,
 * and saves it through DBManager.addAssetAudit. Dialogs then offer another selection, another
 * machine or the home screen.
 */
package dalsazo.mobile.app.assetaudit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.Geolocation;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.crashlytics.android.Crashlytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class MeterDetailsForm extends MasterActivity implements View.OnClickListener{
	
	private EditText productSelection;
	private EditText price;
	private Spinner billingS;
	private EditText productDescription;
	private EditText meterReading;
	private Spinner mexedores;
	private Spinner copos;
	private EditText cafeleiteprep;
	private EditText cafe;
	private EditText leite;
	private EditText agua;
	private EditText acucar;
	private EditText chocolate;
	private EditText cha;
	private EditText cappuccinoprep;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meter_details_audit);
        productSelection = (EditText)findViewById(R.id.meter_position);
        price = (EditText)findViewById(R.id.meter_pricing);
        productDescription=(EditText)findViewById(R.id.meter_product_description);
        meterReading = (EditText)findViewById(R.id.meter_current_reading);
        agua=(EditText)findViewById(R.id.meter_agua);
        cafe=(EditText)findViewById(R.id.meter_cafe);
        leite=(EditText)findViewById(R.id.meter_leite);
        chocolate=(EditText)findViewById(R.id.meter_chocolate);
        cha=(EditText)findViewById(R.id.meter_cha);
        cappuccinoprep=(EditText)findViewById(R.id.meter_cappuccino);
        cafeleiteprep=(EditText)findViewById(R.id.meter_cafeleite);
        acucar=(EditText)findViewById(R.id.meter_acucar);
        billingS=(Spinner)findViewById(R.id.spinner_pricing);
        copos=(Spinner)findViewById(R.id.spinner_copos);
        mexedores=(Spinner)findViewById(R.id.spinner_mexedor);
        Button formSubmitButton = (Button)findViewById(R.id.finish_audit_button);
        formSubmitButton.setOnClickListener(this);
    }
	
	@Override
	public void onClick(View view){
		
		if(validateForm()){
			prepareProcessData();
			
			// Inside the anonymous listeners `this` is the listener, so the activity is captured
			// here to show the nested second dialog.
			final MeterDetailsForm meterDetailsFormRef = this;
			showAlertMessage(
					"Inventário de Máquinas",
					"Há outras seleções/molas nesta máquina?",
					"Sim",
					"Não",
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							// "Sim" opens a fresh copy of this form for the next selection; the
							// values just entered were already added to AUDIT_RECORD, so the next
							// save carries them forward until overwritten.
							startActivity(new Intent(getApplicationContext(), MeterDetailsForm.class));
						}
					}, 
					new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							meterDetailsFormRef.showAlertMessage(
									"Inventário de Máquinas",
									"Há outras máquinas neste cliente?",
									"Sim",
									"Não",
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which){
											// Another machine for the same customer restarts at
											// AssetDetailsForm, which works with the same shared
											// AUDIT_RECORD map.
											startActivity(new Intent(getApplicationContext(), AssetDetailsForm.class));
										}
									},
									new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialog, int which){
											startActivity(new Intent(getApplicationContext(), Home.class));
										}
									}
							);
						}
					}
			);
		
		}
	}
	
	private boolean validateForm(){
		// Errors left from an earlier failed submit are cleared first, so only the current empty
		// field is flagged.
		productSelection.setError(null);
		price.setError(null);
		productDescription.setError(null);
		meterReading.setError(null);
		
		// The checks are chained and stop at the first empty field, so only that one gets an error
		// and focus. For example, with price and meter reading both empty, only price is marked.
		// Ingredient fields are not checked and may be saved as empty strings.
		View focusView = validateEmptyField(productSelection);
		
		if(focusView == null)
			focusView = validateEmptyField(price);
		
		if(focusView == null)
			focusView = validateEmptyField(productDescription);
		
		if(focusView == null)
			focusView = validateEmptyField(meterReading);
		
		if(focusView != null){
			focusView.requestFocus();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the field itself when empty so the caller can both detect failure and focus it;
	 * returns null when text is present.
	 */
	private View validateEmptyField(EditText field){
		if(TextUtils.isEmpty(field.getText().toString())){
			field.setError(getString(R.string.error_field_required));
			return field;
		}
		
		return null;
	}
	
	private void processData(DBManager dbManager, Location location){
		// The map is the one filled by earlier screens. It must already hold A1 through A22,
		// because createCSVFormattedData passes each of those values to formatData, which calls
		// replace on it.
		HashMap<String, String> auditRecord = (HashMap<String, String>)getAppContext().get("AUDIT_RECORD");
		
		auditRecord.put("A23", productSelection.getText().toString());
		auditRecord.put("A24", price.getText().toString());
		auditRecord.put("A25", (String)billingS.getSelectedItem());
		auditRecord.put("A26", productDescription.getText().toString());
		auditRecord.put("A26_1", meterReading.getText().toString());
		auditRecord.put("A27", agua.getText().toString());
		auditRecord.put("A28", cafe.getText().toString());
		auditRecord.put("A29", leite.getText().toString());
		auditRecord.put("A30", chocolate.getText().toString());
		auditRecord.put("A31", cha.getText().toString());
		auditRecord.put("A32", cappuccinoprep.getText().toString());
		auditRecord.put("A33", cafeleiteprep.getText().toString());
		auditRecord.put("A34", acucar.getText().toString());
		auditRecord.put("A35", copos.getSelectedItem().toString());
		auditRecord.put("A36", mexedores.getSelectedItem().toString());
		
		// Without a fix, both coordinates are stored as "0". Otherwise the doubles are turned to
		// text by concatenation, e.g. -23.5 becomes "-23.5".
		if(location != null){
			auditRecord.put("A37", "" + location.getLatitude());
			auditRecord.put("A38", "" + location.getLongitude());
		}else{
			auditRecord.put("A37", "0");
			auditRecord.put("A38", "0");
		}
		
		// The same map object is put back under the same key, keeping it available to the next
		// form in the flow.
		getAppContext().put("AUDIT_RECORD", auditRecord);
		
		DataObject person = dbManager.checkOnExistingUser();
		// One Date feeds both the CSV's first column and the TIMESTAMP column, so the two always
		// match.
		Date timestamp = new Date();
		String csvData = createCSVFormattedData(auditRecord, timestamp);
		
		DataObject assetAuditRecord = new DataObject("ASSETAUDIT");
		assetAuditRecord.setValue("PERSONID", person.getValue("PERSONID"));
		assetAuditRecord.setValue("TIMESTAMP", timestamp);
		assetAuditRecord.setValue("CSVDATA", csvData);
		
		dbManager.addAssetAudit(assetAuditRecord);
	}

	/**
	 * processData runs either in the geolocation callback or on a background thread, never inline
	 * in the click handler, and the manager is closed after it. Exceptions from the user lookup are
	 * only logged to Crashlytics; the user sees nothing.
	 */
	private void prepareProcessData(){
		final DBManager dbManager = getDBManagerInstance();
		
		try{
			DataObject person = dbManager.checkOnExistingUser();
			// Only the exact string "1" turns tracking on; null, "0" or a non-String value take
			// the background path without a location.
			Object tracking = person.getValue("ISTRACKINGENABLED");
			// with tracking enabled the record is stored once a location is available
			if("1".equals(tracking)){
				getGeolocationInstance().locate(
						new Geolocation.GeolocationListener(){
							@Override
							public void onResult(Geolocation.Result loc){
								// The manager is closed only after processData has used it, so the
								// close must stay after the call in each branch.
								processData(dbManager, loc.getLocation());
								dbManager.close();
							}
						}
				);
			}else{
				AsyncTask.execute(
						new Runnable(){
							@Override
							public void run(){
								processData(dbManager, null);
								dbManager.close();
							}
						}
				);
			}
		}catch(Exception excp){
			Crashlytics.logException(excp);
		}
	}
	
	private String createCSVFormattedData(HashMap<String, String> auditRecord, Date timestamp){
		// Formats as day/month/year hour:minute in the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		String result = new String();
		
		// Column order is fixed: timestamp, then A1 to A5, A6_1 to A6_7, A7 to A26, A26_1 and A27
		// to A38. Each value is wrapped in double quotes and followed by ';', except the last,
		// which has no trailing separator. Adding a key means inserting it here at a matching
		// position.
		result += "\"" + df.format(timestamp) + "\";";
		result += "\"" + formatData(auditRecord.get("A1")) + "\";";
		result += "\"" + formatData(auditRecord.get("A2")) + "\";";
		result += "\"" + formatData(auditRecord.get("A3")) + "\";";
		result += "\"" + formatData(auditRecord.get("A4")) + "\";";
		result += "\"" + formatData(auditRecord.get("A5")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_1")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_2")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_3")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_4")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_5")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_6")) + "\";";
		result += "\"" + formatData(auditRecord.get("A6_7")) + "\";";
		result += "\"" + formatData(auditRecord.get("A7")) + "\";";
		result += "\"" + formatData(auditRecord.get("A8")) + "\";";
		result += "\"" + formatData(auditRecord.get("A9")) + "\";";
		result += "\"" + formatData(auditRecord.get("A10")) + "\";";
		result += "\"" + formatData(auditRecord.get("A11")) + "\";";
		result += "\"" + formatData(auditRecord.get("A12")) + "\";";
		result += "\"" + formatData(auditRecord.get("A13")) + "\";";
		result += "\"" + formatData(auditRecord.get("A14")) + "\";";
		result += "\"" + formatData(auditRecord.get("A15")) + "\";";
		result += "\"" + formatData(auditRecord.get("A16")) + "\";";
		result += "\"" + formatData(auditRecord.get("A17")) + "\";";
		result += "\"" + formatData(auditRecord.get("A18")) + "\";";
		result += "\"" + formatData(auditRecord.get("A19")) + "\";";
		result += "\"" + formatData(auditRecord.get("A20")) + "\";";
		result += "\"" + formatData(auditRecord.get("A21")) + "\";";
		result += "\"" + formatData(auditRecord.get("A22")) + "\";";
		result += "\"" + formatData(auditRecord.get("A23")) + "\";";
		result += "\"" + formatData(auditRecord.get("A24")) + "\";";
		result += "\"" + formatData(auditRecord.get("A25")) + "\";";
		result += "\"" + formatData(auditRecord.get("A26")) + "\";";
		result += "\"" + formatData(auditRecord.get("A26_1")) + "\";";
		result += "\"" + formatData(auditRecord.get("A27")) + "\";";
		result += "\"" + formatData(auditRecord.get("A28")) + "\";";
		result += "\"" + formatData(auditRecord.get("A29")) + "\";";
		result += "\"" + formatData(auditRecord.get("A30")) + "\";";
		result += "\"" + formatData(auditRecord.get("A31")) + "\";";
		result += "\"" + formatData(auditRecord.get("A32")) + "\";";
		result += "\"" + formatData(auditRecord.get("A33")) + "\";";
		result += "\"" + formatData(auditRecord.get("A34")) + "\";";
		result += "\"" + formatData(auditRecord.get("A35")) + "\";";
		result += "\"" + formatData(auditRecord.get("A36")) + "\";";
		result += "\"" + formatData(auditRecord.get("A37")) + "\";";
		result += "\"" + formatData(auditRecord.get("A38")) + "\"";
		
		return result;
	}

	private String formatData(String fieldValue){
		// Each value is escaped so it cannot break the line's structure: quotes are doubled, ';'
		// becomes "::" so it cannot be read as a separator, and newlines become spaces to keep the
		// record on one line. For example, ab"c;d becomes ab""c::d.
		return fieldValue.replace("\"", "\"\"").replace(";", "::").replace("\n", " ");
	}
}
