/*
 * Final step of a sales order. It shows the customer and order total, collects nature of
 * operation, document type, payment option, free text and an optional signature, then writes the
 * order. State passes through the app context: PRODUCTLIST holds the supplies, the CURRENT* keys
 * hold customer and signature data, and CURRENTSALESORDERDETAILSDATA snapshots the form when the
 * user returns to Hub. Reopening the screen restores that snapshot. A successful commit clears the
 * transaction keys and runs the ONSUCCESS runnable taken from the context.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.SpinnerRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Details extends MasterActivity implements View.OnClickListener {
	private LinearLayout commitButton;
	private Button productListButton;
	private LinearLayout includeSignatureButton;
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	static final int COLLECT_SIGNATURE_ACTIVITY = 1;
	private ArrayAdapter paymentOptAdapter;
	/**
	 * Payment options with a null placeholder at index 0; spinner positions index directly into
	 * this list.
	 */
	private List<DataObject> paymentOptions;

	/**
	 * The snapshot stores spinner positions, not values. Restoring them is correct only while each
	 * spinner's entries keep the same order when the screen is rebuilt.
	 */
	private void backToHub() {
		Map<String, Object> data = new HashMap<String, Object>();

		EditText detailsEditText = (EditText) findViewById(R.id.details_multiline_text);
		data.put("details", detailsEditText.getText().toString());

		Spinner natureOfOperationSpinner = (Spinner) findViewById(R.id.natureofoperation_spinner);
		data.put("natureOfOperationSpinnerPosition", natureOfOperationSpinner.getSelectedItemPosition());

		Spinner docTypeSpinner = (Spinner) findViewById(R.id.doctype_spinner);
		data.put("docTypeSpinnerPosition", docTypeSpinner.getSelectedItemPosition());

		Spinner paymentOptionSpinner = (Spinner) findViewById(R.id.paymentoption_spinner);
		data.put("paymentOptionSpinnerPosition", paymentOptionSpinner.getSelectedItemPosition());

		getAppContext().put("CURRENTSALESORDERDETAILSDATA", data);

		startActivity(new Intent(this, Hub.class));
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for a null or non-numeric id. With no default
	 * stored, getPosition(null) finds the placeholder at index 0.
	 */
	private void suggestPaymentOptionFromCustomerIfApplicable(Spinner paymentOptionSpinner) {
		String customerId = (String) getAppContext().get("CURRENTCUSTOMERID");
		Integer customerIdInt = Integer.valueOf(customerId);
		DataObject customer = getDBManagerInstance().loadDefaultPaymentOption(customerIdInt);
		
		if (customer != null) {
			paymentOptionSpinner.setSelection(getPositionForPaymentOptionSpinner(customer));
		} else {
			paymentOptionSpinner.setSelection(paymentOptAdapter.getPosition(null));
		}
	}

	/**
	 * Compares PAYMENTOPTIONID values and skips the null placeholder. For options [null, A(id 3),
	 * B(id 7)] and a customer default of 7, the result is 2; with no match the result is -1.
	 */
	private int getPositionForPaymentOptionSpinner(DataObject customer) {
		if (customer == null)
			return paymentOptAdapter.getPosition(null);
		
		for(DataObject opt : paymentOptions) {
			if (opt != null && customer.getValue("PAYMENTOPTIONID").equals(opt.getValue("PAYMENTOPTIONID")))
				return paymentOptAdapter.getPosition(opt);
		}
		
		return -1; // itemPosition not found
	}

	/**
	 * Only "Venda" requires a document type and a payment option; any other nature passes
	 * unchecked. An error is shown by turning the spinner's selected row text red, rewriting it
	 * with the message, and focusing the field's wrapper.
	 */
	private boolean validate(String natureOfOperation, String docType, Integer paymentOption) {
		if ("Venda".equals(natureOfOperation)) {
			if (TextUtils.isEmpty(docType) ) {
				Spinner docTypeSpinner = (Spinner) findViewById(R.id.doctype_spinner);
				TextView errorText = (TextView)docTypeSpinner.getSelectedView();
				errorText.setError("Selecione o pagamento via.");
				errorText.setTextColor(Color.RED);
				errorText.setText("Selecione o pagamento via.");
				findViewById(R.id.doc_type_wrapper).requestFocus();
				return false;
			}
			
			if (paymentOption == null) {
				Spinner paymentOptionSpinner = (Spinner) findViewById(R.id.paymentoption_spinner);
				TextView errorText = (TextView)paymentOptionSpinner.getSelectedView();
				errorText.setError("Selecione o parcelamento.");
				errorText.setTextColor(Color.RED);
				errorText.setText("Selecione o parcelamento.");
				findViewById(R.id.payment_option_wrapper).requestFocus();
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A signature counts as captured only when a non-empty string is stored under the signature
	 * key.
	 */
	private boolean signatureWasCaptured() {
		String signature = (String) getAppContext().get("CURRENT_SALESORDER_SIGNATURE");

		return !TextUtils.isEmpty(signature);
	}

	/**
	 * Expects PRODUCTLIST to be in the context. The keys are removed only after createSalesOrder
	 * returns, so if it throws, the in-progress data stays for another attempt.
	 */
	private void save(String natureOfOperation, String docType, Integer paymentOption, String details) {
		String currentCustomerIdStr = (String) getAppContext().get("CURRENTCUSTOMERID");
		Integer currentCustomerId = Integer.valueOf(currentCustomerIdStr);
		Map<String, DataObject> supplies = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");

		String signature = (String) getAppContext().get("CURRENT_SALESORDER_SIGNATURE");
		String currentName = (String) getAppContext().get("CURRENTNAME");
		String currentPid = (String) getAppContext().get("CURRENTPHYSICALID");
		
		getDBManagerInstance().createSalesOrder(currentCustomerId, details, natureOfOperation, docType, paymentOption, signature, currentName, currentPid, supplies.values());
		
		getAppContext().remove("CURRENT_SALESORDER_SIGNATURE");
		getAppContext().remove("CURRENTNAME");
		getAppContext().remove("CURRENTPHYSICALID");

		getAppContext().remove("PRODUCTLIST");
		getAppContext().remove("CURRENTSALESORDERDETAILSDATA");
	}

	/**
	 * A null paymentOption means the placeholder row is selected. A validation failure returns
	 * quietly. An exception from validation or saving is logged, shown as a long toast, and
	 * returns before ONSUCCESS runs.
	 */
	private void commitWorkflow() {
		EditText detailsEditText = (EditText) findViewById(R.id.details_multiline_text);
		final String details = detailsEditText.getText().toString();

		Spinner natureOfOperationSpinner = (Spinner) findViewById(R.id.natureofoperation_spinner);
		String natureOfOperation = natureOfOperationSpinner.getSelectedItem().toString();

		Spinner docTypeSpinner = (Spinner) findViewById(R.id.doctype_spinner);
		String docType = docTypeSpinner.getSelectedItem().toString();

		Spinner paymentOptionSpinner = (Spinner) findViewById(R.id.paymentoption_spinner);
		DataObject paymentOptionObject = (DataObject)paymentOptionSpinner.getSelectedItem();
		Integer paymentOption = null;
		if (paymentOptionObject != null) {
			paymentOption = (Integer)paymentOptionObject.getValue("PAYMENTOPTIONID");
		}
		
		try {
			if (!validate(natureOfOperation, docType, paymentOption))
				return;
			
			save(natureOfOperation, docType, paymentOption, details);
			Toast.makeText(Details.this, "Venda finalizada com sucesso.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Toast.makeText(Details.this, "Erro ao salvar a venda.", Toast.LENGTH_LONG).show();
			return;
		}

		// ONSUCCESS must already be in the context; it runs only after a successful save.
		Runnable onSuccess = (Runnable) getAppContext().get("ONSUCCESS");
		onSuccess.run();
	}

	private void bindListeners() {
		Spinner natureofoperation_spinner = (Spinner) findViewById(R.id.natureofoperation_spinner);
		natureofoperation_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// "Remessa" hides the document type and payment option fields. Their spinners
				// still supply values on commit, but validate ignores those values for any nature
				// other than "Venda".
				if ("Remessa".equals(parent.getItemAtPosition(position).toString())) {
					findViewById(R.id.doc_type_wrapper).setVisibility(View.GONE);
					findViewById(R.id.payment_option_wrapper).setVisibility(View.GONE);
				} else {
					findViewById(R.id.doc_type_wrapper).setVisibility(View.VISIBLE);
					findViewById(R.id.payment_option_wrapper).setVisibility(View.VISIBLE);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});

		commitButton.setOnClickListener(this);

		productListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				backToHub();
			}
		});

		includeSignatureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), PreSignatureForm.class), COLLECT_SIGNATURE_ACTIVITY);
			}
		});
	}

	/**
	 * Inserting the placeholder at index 0 needs getPaymentOptionList to return a modifiable list.
	 * The adapter must be set before any setSelection below. A saved snapshot takes priority over
	 * the customer's default payment option.
	 */
	private void handleFormInitialization() {
		paymentOptions = getDBManagerInstance().getPaymentOptionList();
		paymentOptions.add(0, null);
		paymentOptAdapter = new SpinnerRowAdapter(this, paymentOptions, "PAYMENTOPTIONNUM");
		Spinner paymentOptionSpinner = (Spinner) findViewById(R.id.paymentoption_spinner);
		paymentOptionSpinner.setAdapter(paymentOptAdapter);

		Map<String, Object> data = (Map<String, Object>) getAppContext().get("CURRENTSALESORDERDETAILSDATA");
		if (data == null) {
			suggestPaymentOptionFromCustomerIfApplicable(paymentOptionSpinner);
		} else {
			EditText detailsEditText = (EditText) findViewById(R.id.details_multiline_text);
			detailsEditText.setText((String) data.get("details"));

			Spinner natureOfOperationSpinner = (Spinner) findViewById(R.id.natureofoperation_spinner);
			// The boxed Integer saved by backToHub is unboxed here for setSelection.
			natureOfOperationSpinner.setSelection((Integer) data.get("natureOfOperationSpinnerPosition"));

			Spinner docTypeSpinner = (Spinner) findViewById(R.id.doctype_spinner);
			docTypeSpinner.setSelection((Integer) data.get("docTypeSpinnerPosition"));

			Spinner paymentSpinner = (Spinner) findViewById(R.id.paymentoption_spinner);
			paymentSpinner.setSelection((Integer) data.get("paymentOptionSpinnerPosition"));
		}

		if (signatureWasCaptured()) {
			showSignatureDetails();
		} else {
			showAddSignatureButton();
		}
	}

	/**
	 * A missing PRODUCTLIST is treated as an empty map, so the total still renders. With the
	 * pattern "#,###,##0.00", a total of 1234.5 shows two fixed decimals and three-digit grouping,
	 * using the default locale's separators.
	 */
	private void refreshTotalsWidget() {
		((TextView) findViewById(R.id.customer_tradingname)).setText((String) getAppContext().get("CURRENTCUSTOMERTRADINGNAME"));

		Map<String, DataObject> supplies = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");
		if (supplies == null)
			supplies = new LinkedHashMap<String, DataObject>(10);

		Map<String, BigDecimal> totals = TotalsCalculator.call(supplies);

		((TextView) findViewById(R.id.salesorder_total)).setText(String.format("R$ %s", new DecimalFormat("#,###,##0.00").format(totals.get(TotalsCalculator.SUPPLIES_PRICE))));
	}

	private void showAddSignatureButton() {
		includeSignatureButton.setVisibility(View.VISIBLE);
		((RelativeLayout) findViewById(R.id.signature_fields)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.signature_name)).setText("");
		((TextView) findViewById(R.id.signature_physical_id)).setText("");
	}

	private void showSignatureDetails() {
		includeSignatureButton.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.signature_fields)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.signature_name)).setText(String.format("Nome: %s", (Object) getAppContext().get("CURRENTNAME")));
		((TextView) findViewById(R.id.signature_physical_id)).setText(String.format("Documento: %s", (Object) getAppContext().get("CURRENTPHYSICALID")));
	}

	/**
	 * RESULT_OK shows the name and document read from the context and focuses them.
	 * RESULT_CANCELED brings back the add-signature button. Any other code leaves the view
	 * unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == COLLECT_SIGNATURE_ACTIVITY) {
			if (resultCode == RESULT_OK) {
				showSignatureDetails();
				((RelativeLayout) findViewById(R.id.signature_fields)).requestFocus();
			}

			if (resultCode == RESULT_CANCELED) {
				showAddSignatureButton();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salesorder_details);

		// These views must be looked up before bindListeners and handleFormInitialization, which
		// both use them.
		commitButton = (LinearLayout) findViewById(R.id.salesorder_commit);
		productListButton = (Button) findViewById(R.id.product_list_button);
		includeSignatureButton = (LinearLayout) findViewById(R.id.signature_button);

		refreshTotalsWidget();
		handleFormInitialization();
		bindListeners();
	}

	public void onClick(View view) {
		commitWorkflow();
	}
	
	/**
	 * The cleanup drops the details snapshot and signature data but leaves PRODUCTLIST and the
	 * customer keys in place.
	 */
	public void onBackPressed() {
		cancelTransaction(new Runnable() {
			public void run() {
				getAppContext().remove("CURRENTSALESORDERDETAILSDATA");
				getAppContext().remove("CURRENT_SALESORDER_SIGNATURE");
				getAppContext().remove("CURRENTNAME");
				getAppContext().remove("CURRENTPHYSICALID");
			}
		});
	}
}
