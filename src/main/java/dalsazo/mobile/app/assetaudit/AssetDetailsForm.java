/*
 * Second step of an asset audit: collects the machine's number, location, model, working state,
 * accessories and comments, and appends them to the audit record started by CustomerDetailsForm.
 * onCreate hides each detail text box, and onItemSelected shows or hides it as its yes/no spinner
 * changes. On the button click, validateForm checks the fields in a fixed order; only if they all
 * pass does processData write keys A7 to A22 into the shared AUDIT_RECORD map before
 * MeterDetailsForm is started.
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

import java.util.HashMap;

public class AssetDetailsForm extends MasterActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	private EditText assetNum;
	private EditText assetLocation;
	private Spinner assetModel;
	private Spinner isWorkingS;
	private EditText isWorkingReason;
	private Spinner hasGabinete;
	private EditText gabineteNum;
	private Spinner hasEstabilizador;
	private EditText estabilizadorNum;
	private Spinner hasNoteiro;
	private EditText noteiroNum;
	private Spinner hasMoedeiro;
	private EditText moedeiroNum;
	private Spinner hasPos;
	private EditText posNum;
	
	private EditText addComments;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_asset_details_audit);
		
		((Button)findViewById(R.id.go_to_meter_button)).setOnClickListener(this);
		
		
		assetNum = (EditText) findViewById(R.id.asset_assetnum); 
		assetLocation = (EditText) findViewById(R.id.asset_location);
		addComments = (EditText) findViewById(R.id.asset_comments);
		isWorkingReason = (EditText) findViewById(R.id.asset_isworking_reason);
		gabineteNum = (EditText) findViewById(R.id.asset_gabinete_num);
		estabilizadorNum = (EditText) findViewById(R.id.asset_estabilizador_num);
		noteiroNum = (EditText) findViewById(R.id.asset_noteiro_num);
		moedeiroNum = (EditText) findViewById(R.id.asset_moedeiro_num);
		posNum = (EditText) findViewById(R.id.asset_pos_num);
				
		// The detail boxes start hidden and only appear through onItemSelected when their spinner
		// reaches the value that makes them relevant.
		isWorkingReason.setVisibility(View.GONE);
		gabineteNum.setVisibility(View.GONE);
		estabilizadorNum.setVisibility(View.GONE);
		noteiroNum.setVisibility(View.GONE);
		moedeiroNum.setVisibility(View.GONE);
		posNum.setVisibility(View.GONE);
		
		//Bind spinners and set their default choices
		assetModel = (Spinner) findViewById(R.id.spinner_assetmodel); 
		isWorkingS = (Spinner) findViewById(R.id.spinner_isworking);
		hasGabinete = (Spinner) findViewById(R.id.spinner_gabinete);
		hasEstabilizador = (Spinner) findViewById(R.id.spinner_estabilizador);
		hasNoteiro = (Spinner) findViewById(R.id.spinner_noteiro);
		hasMoedeiro = (Spinner) findViewById(R.id.spinner_moedeiro);
		hasPos = (Spinner) findViewById(R.id.spinner_pos);
		
		// The working spinner starts at entry 0 and each accessory spinner at entry 1; these
		// defaults are set before the listeners are attached below.
		isWorkingS.setSelection(0);
		hasGabinete.setSelection(1);
		hasEstabilizador.setSelection(1);
		hasNoteiro.setSelection(1);
		hasMoedeiro.setSelection(1);
		hasPos.setSelection(1);
		
		isWorkingS.setOnItemSelectedListener(this);
		hasGabinete.setOnItemSelectedListener(this);
		hasEstabilizador.setOnItemSelectedListener(this);
		hasNoteiro.setOnItemSelectedListener(this);
		hasMoedeiro.setOnItemSelectedListener(this);
		hasPos.setOnItemSelectedListener(this);
	}
	

	@Override
	public void onClick(View v) {
		
		// processData runs before the next screen starts, so MeterDetailsForm finds these answers
		// already in AUDIT_RECORD.
		if(validateForm()) {
			processData();
			startActivity(new Intent(this,MeterDetailsForm.class));
		}
	}


	/**
	 * Returns true only when every required field is filled; otherwise it marks the first failing
	 * field and focuses it.
	 */
	private boolean validateForm() {
		// Reset errors.
		assetNum.setError(null);
		assetLocation.setError(null);
		addComments.setError(null);
		isWorkingReason.setError(null);
		gabineteNum.setError(null);
		estabilizadorNum.setError(null);
		noteiroNum.setError(null);
		moedeiroNum.setError(null);
		posNum.setError(null);
	
		View focusView = null;
		
		//First validate asset number and location
		if(( focusView = validateEmptyField(assetNum))==null)
			focusView = validateEmptyField(assetLocation);
		
		// The model check returns at once with an alert, even if number or location has just been
		// marked empty, and the later fields are not checked on that pass.
		if(assetModel.getSelectedItem().equals("-")) {
			showAlertMessage("IMPORTANTE!", "Escolha o modelo da máquina!", "OK");
			assetModel.requestFocus();
			return false;
		}
		// Each later check runs only while no field has failed yet, so at most one of them gets an
		// error per click; for example an empty location stops the gabinete check.
		if(focusView == null)
			focusView = validateEmptyField(isWorkingReason,isWorkingS,"Não");
		
		if(focusView == null)
			focusView = validateEmptyField(gabineteNum,hasGabinete,"Sim");
		
		if(focusView == null)
			focusView = validateEmptyField(estabilizadorNum,hasEstabilizador,"Sim");
		
		if(focusView == null)
			focusView = validateEmptyField(noteiroNum,hasNoteiro,"Sim");
		
		if(focusView == null)
			focusView = validateEmptyField(moedeiroNum,hasMoedeiro,"Sim");
		
		if(focusView == null)
			focusView = validateEmptyField(posNum,hasPos,"Sim");
		
		if(focusView == null)
			focusView = validateEmptyField(addComments);
		
		if(focusView == null)
			return true;
		
		focusView.requestFocus();
		return false;
		
	}
	
	private View validateEmptyField(EditText field) {
		return validateEmptyField(field, null, null);
	}
	
	
	/**
	 * The parameter ignore holds the spinner value that makes the field required; with any other
	 * selection the field passes even if empty, and with a null spinner the field is always
	 * required. Returns the failing field, or null.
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


	/**
	 * The cast is unchecked because the app context stores values as plain objects.
	 */
	@SuppressWarnings("unchecked")
	private void processData() {
		// This map is the one CustomerDetailsForm.processData stored, so that screen must have
		// been completed first; the asset keys are added to it rather than starting a new record.
		HashMap<String,String> record = (HashMap<String, String>) getAppContext().get("AUDIT_RECORD");
		
		/* ASSET INFORMATION*/
		record.put("A7", assetNum.getText().toString());
		record.put("A8", assetLocation.getText().toString());
		record.put("A9", (String) assetModel.getSelectedItem());
		record.put("A10", (String) isWorkingS.getSelectedItem());
		// The detail texts are saved whether or not their boxes are visible, so a box hidden after
		// typing still has its text recorded.
		record.put("A11", isWorkingReason.getText().toString());
		record.put("A12", (String) hasGabinete.getSelectedItem());
		record.put("A13", gabineteNum.getText().toString());
		record.put("A14", (String) hasEstabilizador.getSelectedItem());
		record.put("A15", estabilizadorNum.getText().toString());
		record.put("A16", (String) hasNoteiro.getSelectedItem());
		record.put("A17", noteiroNum.getText().toString());
		record.put("A18", (String) hasMoedeiro.getSelectedItem());
		record.put("A19", moedeiroNum.getText().toString());
		record.put("A20", (String) hasPos.getSelectedItem());
		record.put("A21", posNum.getText().toString());
		record.put("A22",addComments.getText().toString());
		
		getAppContext().put("AUDIT_RECORD",record);
	}


	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// One listener serves all six spinners, so the parent view picks which box to toggle.
		if(parent.equals(isWorkingS))
			changeComponentVisibility(isWorkingReason,isWorkingS,"Sim","Não");
		else if(parent.equals(hasGabinete)) {
			changeComponentVisibility(gabineteNum,hasGabinete,"Não","Sim");
		}
		else if(parent.equals(hasEstabilizador))
			changeComponentVisibility(estabilizadorNum,hasEstabilizador,"Não","Sim");
		
		else if(parent.equals(hasNoteiro))
			changeComponentVisibility(noteiroNum,hasNoteiro,"Não","Sim");
		
		else if(parent.equals(hasMoedeiro))
			changeComponentVisibility(moedeiroNum,hasMoedeiro,"Não","Sim");
		
		else if(parent.equals(hasPos))
			changeComponentVisibility(posNum,hasPos,"Não","Sim");
		
	}
	
	/**
	 * Any selection other than the two given values leaves the current visibility unchanged.
	 */
	private void changeComponentVisibility(EditText field, Spinner spinner, String gone, String visible) {
		if(spinner.getSelectedItem().equals(gone))
			field.setVisibility(View.GONE);
		else if(spinner.getSelectedItem().equals(visible))
			field.setVisibility(View.VISIBLE);
	}


	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
}
