/*
 * Collects a customer name and document number before the signature step. Each field is mirrored
 * into a member by a text watcher as the user types. The continue button validates both values,
 * and only when neither is empty are they written to the app context as CURRENTNAME and
 * CURRENTPHYSICALID and the signature capture screen started for a result. Whatever that screen
 * returns, this form reports RESULT_OK to its caller and finishes.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class PreSignatureForm extends MasterActivity {
	private EditText nameInput;
	private EditText documentNumberInput;
	private Button continueButton;
	static final int CAPTURE_SIGNATURE_ACTIVITY = 1;
	
	/**
	 * Start as null, so a field the user never touched fails validation; TextUtils.isEmpty treats
	 * null and "" alike.
	 */
	private String name = null;
	private String documentNumber = null;
	
	/**
	 * Visualiza a tela de captura da assinatura, se validado com sucesso
	 */
	private void onAfterInputsSubmitted(){
		// The values travel only through the shared app context; the intent carries no extras.
		getAppContext().put("CURRENTNAME", name);
		getAppContext().put("CURRENTPHYSICALID", documentNumber);
		Intent i = new Intent(getApplicationContext(), CaptureSignature.class);
		startActivityForResult(i, CAPTURE_SIGNATURE_ACTIVITY);
	}
	
	/**
	 * Valida os campos de entrada e atualiza as mensagens de erro
	 */
	private boolean validateInputs(){
		// Both checks always run, so two empty fields get their error markers from a single tap.
		boolean valid = true;
		if (TextUtils.isEmpty(documentNumber)) {
			documentNumberInput.setError(getString(R.string.error_field_required));
			valid = false;
		}
		if (TextUtils.isEmpty(name)){
			nameInput.setError(getString(R.string.error_field_required));
			valid = false;
		}
		return valid;
	}
	
	/**
	 * Atualiza as variáveis de slot
	 */
	private void bindListeners(){
		// Each watcher copies the whole current text on every change, so the click handler reads
		// the members rather than the views.
		nameInput.addTextChangedListener(new CustomTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				name = s.toString();
			}
		});
		
		documentNumberInput.addTextChangedListener(new CustomTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				documentNumber = s.toString();
			}
		});
		
		continueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!validateInputs()) {
					return;
				}else{
					onAfterInputsSubmitted();
				}
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_presignature);
		
		nameInput = (EditText)findViewById(R.id.name);
		documentNumberInput = (EditText)findViewById(R.id.physicalid);
		continueButton = (Button)findViewById(R.id.continue_button);
		
		nameInput.setHint("Nome do cliente");
		documentNumberInput.setHint("Nº de documento cliente");
		
		bindListeners();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Neither requestCode nor resultCode is examined: any return from the capture screen
		// finishes this form with RESULT_OK and an empty intent.
		Intent intent = new Intent();
		setResult(RESULT_OK,intent);
		finish();
	}

	/**
	 * Supplies no-op bodies for the two unused callbacks, so each anonymous watcher only
	 * implements onTextChanged.
	 */
	private static abstract class CustomTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
		@Override
		public abstract void onTextChanged(CharSequence s, int start, int before, int count); 
	}
}
