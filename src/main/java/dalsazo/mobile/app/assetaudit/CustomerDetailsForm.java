/*
 * First data-entry step of an asset audit: shows the customer chosen in CustomerList and asks
 * whether the stored address is right. Choosing "Não" on the address spinner shows a block of
 * new-address fields, and validateForm then requires all of them except the complement. A valid
 * click stores a new AUDIT_RECORD map with the customer keys A1 to A5 and address keys A6_1 to
 * A6_7 in the app context, where AssetDetailsForm later adds its own keys, and opens that form.
 */
package dalsazo.mobile.app.assetaudit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

public class CustomerDetailsForm extends MasterActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{

	private Spinner customerSpinner;
	private EditText new_address,new_number,new_complement,new_neighborhood,new_zipcode,new_city,new_state;
	private View newCustomerAddress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_details_audit);

		((TextView) findViewById(R.id.customer_num)).setText((String) getAppContext().get("CURRENTCUSTOMERNUM"));
		((TextView) findViewById(R.id.signature_name)).setText((String) getAppContext().get("CURRENTCUSTOMERNAME"));
		((TextView) findViewById(R.id.customer_tradingname)).setText((String) getAppContext().get("CURRENTCUSTOMERTRADINGNAME"));
		((TextView) findViewById(R.id.customer_fulladdress)).setText((String) getAppContext().get("CURRENTCUSTOMERFULLADDRESS"));
		
		new_address = (EditText) findViewById(R.id.customer_new_address);
		new_number = (EditText) findViewById(R.id.customer_new_number);
		new_complement = (EditText) findViewById(R.id.customer_new_complement);
		new_neighborhood = (EditText) findViewById(R.id.customer_new_neighborhood);
		new_zipcode = (EditText) findViewById(R.id.customer_new_zipcode);
		new_city = (EditText) findViewById(R.id.customer_new_city);
		new_state = (EditText) findViewById(R.id.customer_new_state);
		
		customerSpinner = (Spinner) findViewById(R.id.spinner_customeraddress);	
		customerSpinner.setOnItemSelectedListener(this);
		
		((Button) findViewById(R.id.go_to_machine_button)).setOnClickListener(this);
		
		
		newCustomerAddress = findViewById(R.id.new_fullcustomeraddress);
		// The new-address block starts hidden; onItemSelected reveals it when the spinner reads
		// "Não".
		newCustomerAddress.setVisibility(View.GONE);
		
	}
	

	@Override
	public void onClick(View v) {
		if(validateForm()) {
			// AssetDetailsForm reads AUDIT_RECORD only when its own button is clicked, so storing
			// the record after starting it still leaves the map in place in time.
			startActivity(new Intent(this,AssetDetailsForm.class));
			processData();
		}		
	}

	/**
	 * Every check is tied to the spinner reading "Não", so with "Sim" the form passes even when
	 * all address boxes are empty.
	 */
	private boolean validateForm() {
		
		// The complement box is never cleared or checked, so it is the one optional part of the
		// new address.
		new_address.setError(null);
		new_number.setError(null);
		new_neighborhood.setError(null);
		new_zipcode.setError(null);
		new_city.setError(null);
		new_state.setError(null);
		


		View focusView = null;
		
		//First validate mandatory information
		if((focusView = validateEmptyField(new_address,customerSpinner,"Não")) == null)
			focusView = validateEmptyField(new_number,customerSpinner,"Não");
		if(focusView == null)
			focusView = validateEmptyField(new_neighborhood,customerSpinner,"Não");
		if(focusView == null)
			focusView = validateEmptyField(new_zipcode,customerSpinner,"Não");
		if(focusView == null)
			focusView = validateEmptyField(new_city,customerSpinner,"Não");
		if(focusView == null)
			focusView = validateEmptyField(new_state,customerSpinner,"Não");
		
		if(focusView == null) 
			return true;
		
		focusView.requestFocus();
		return false;
	}
	
	
	/**
	 * The parameter ignore holds the spinner value that makes the field required; with any other
	 * selection the field passes, and with a null spinner it is always required.
	 */
	private View validateEmptyField(EditText field , Spinner spinner, String ignore) {
		
		if(spinner != null) {
			if(spinner.getSelectedItem().equals(ignore) && TextUtils.isEmpty(field.getText().toString())){
				field.setError(getString(R.string.error_field_required));
				return field;
			}
			return null;
		}
		else if (TextUtils.isEmpty(field.getText().toString())){
			field.setError(getString(R.string.error_field_required));
			return field;
		}
		else {
			return null;
		}
	}


	private void processData() {
		// A fresh map is built on each valid click, so coming back to this screen and submitting
		// again replaces any record begun earlier.
		HashMap<String,String> record = new HashMap<String,String>();
		
		/* CUSTOMER INFORMATION (POPULATED PREVIOUSLY)*/
		record.put("A1", (String) getAppContext().get("CURRENTCUSTOMERID"));
		record.put("A2", (String) getAppContext().get("CURRENTCUSTOMERNUM"));
		record.put("A3", (String) getAppContext().get("CURRENTCUSTOMERNAME"));
		record.put("A4", (String) getAppContext().get("CURRENTCUSTOMERTRADINGNAME"));
		record.put("A5", (String) customerSpinner.getSelectedItem());
		
		// The new-address texts are stored even when the spinner is "Sim", in which case they are
		// whatever the hidden boxes hold, often empty.
		record.put("A6_1", new_address.getText().toString());	
		record.put("A6_2", new_number.getText().toString());
		record.put("A6_3", new_complement.getText().toString());	
		record.put("A6_4", new_neighborhood.getText().toString());
		record.put("A6_5", new_zipcode.getText().toString());
		record.put("A6_6", new_city.getText().toString());
		record.put("A6_7", new_state.getText().toString());
		
		getAppContext().put("AUDIT_RECORD",record);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent.equals(customerSpinner)) {
			if(customerSpinner.getSelectedItem().equals("Sim"))
				newCustomerAddress.setVisibility(View.GONE);
			else if (customerSpinner.getSelectedItem().equals("Não"))
				newCustomerAddress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
