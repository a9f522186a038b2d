/*
 * Edits one order line: the quantity and unit price of the product described by the
 * CURRENTPRODUCT* entries in the shared app context. onCreate chooses the button labels, fills the
 * screen from the context and computes the subtotal, and only then binds listeners, so those first
 * setText calls reach no watcher. Every edit of price or quantity recomputes the subtotal through
 * TotalsCalculator and switches the button between its commit and cancel labels. Committing writes
 * a salesordersupply record into the PRODUCTLIST map, keyed by UUID, or removes it when the
 * quantity is zero, and then opens Hub.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ProductDetails extends MasterActivity implements View.OnClickListener {

	private String commitLabel;
	private String cancelLabel;
	private EditText inputPrice;

	/**
	 * Also called from onNewIntent, so it rereads every value from the context instead of relying
	 * on earlier screen state.
	 */
	private void refreshScreen(){
		((Button) findViewById(R.id.continue_to_review_button)).setText(commitLabel);
		String productName = (String) getAppContext().get("CURRENTPRODUCTNAME");
		String productNum = (String) getAppContext().get("CURRENTPRODUCTNUM");
		String productBarcode = (String) getAppContext().get("CURRENTPRODUCTBARCODE");
		if (!TextUtils.isEmpty(productBarcode)) {
			productBarcode = String.format("(%s)", productBarcode);
		}
		((TextView) findViewById(R.id.product_name)).setText(productName);
		((TextView) findViewById(R.id.product_num)).setText(productNum);
		((TextView) findViewById(R.id.product_barcode)).setText(productBarcode);
		DecimalFormat df = new DecimalFormat("#,###,##0.00");
		Double suggestedPrice = (Double) getAppContext().get("CURRENTPRODUCTSUGGESTEDPRICE");
		// The format uses the default locale's symbols, e.g. 1234.5 becomes "R$ 1,234.50" in an
		// English locale; without a suggested price the label is blank.
		String suggestedPriceStr = (suggestedPrice == null) ? "" : "R$ " + df.format(new BigDecimal(suggestedPrice));
		((TextView) findViewById(R.id.suggested_price)).setText(suggestedPriceStr);
		DecimalFormat df2 = new DecimalFormat("0");
		Double amount = (Double) getAppContext().get("CURRENTQTY");
		Double unitSalesPrice = (Double) getAppContext().get("CURRENTPRODUCTUNITSALESPRICE");
		// A line with no sales price of its own starts at the suggested price; with neither, the
		// field shows zero.
		if (unitSalesPrice == null) unitSalesPrice = (suggestedPrice == null) ? null : new Double(suggestedPrice);
		// Round trip through cents: 12.5 gives "12.50", stripping R, $, comma and period gives
		// "1250", and 1250 / 100 formats back to "12.50", the same shape the price watcher
		// produces.
		String price = (unitSalesPrice != null) ? new BigDecimal(unitSalesPrice).setScale(2, RoundingMode.HALF_EVEN).toString() : "0";
		price = price.replaceAll("[R$,.]", "");
		price = df.format(new BigDecimal(Double.parseDouble(price)).divide(new BigDecimal(100)));
		((EditText) findViewById(R.id.amount)).setText((amount != null) ? df2.format(amount) : "");
		((EditText) findViewById(R.id.price)).setText(price);
	}

	private Double getAmountInputValue(){
		EditText amountInput = (EditText) findViewById(R.id.amount);
		Double amount;
		try {
			// Any parse failure, including an empty field, yields 0 and marks the field as
			// required; that zero switches the button to the cancel label.
			amount = Double.parseDouble(amountInput.getText().toString());
		} catch(Exception e){
			amount = 0d;
			amountInput.setError(getString(R.string.error_field_required));
		}
		return amount;
	}

	private Double getUnitSalesPriceInputValue(){
		EditText priceInput = (EditText) findViewById(R.id.price);
		// Both separators are stripped before the digits are read as cents, so "1.234,56" and
		// "1,234.56" both give 123456 / 100 = 1234.56. Unparsable text becomes 0 and gets no error
		// marker.
		String price = priceInput.getText().toString().replaceAll("[R$,.]", "");
		Double unitSalesPrice;
		try {
			unitSalesPrice = Double.parseDouble(price) / 100;
		} catch(Exception e){
			unitSalesPrice = 0d;
		}
		return unitSalesPrice;
	}

	private boolean isCancelOrRemoveAction(Double amount){
		// Double.equals matches only an exact 0.0; a null amount does not count as cancel.
		return new Double(0).equals(amount);
	}

	private void updateButtonLabel(Double amount){
		if (isCancelOrRemoveAction(amount)) ((Button) findViewById(R.id.continue_to_review_button)).setText(cancelLabel);
		else ((Button) findViewById(R.id.continue_to_review_button)).setText(commitLabel);
	}

	private void refreshSubTotalPrice(){
		Double amount = getAmountInputValue();
		BigDecimal totalSubPrice = TotalsCalculator.call(amount, getUnitSalesPriceInputValue());
		DecimalFormat df = new DecimalFormat("#,###,##0.00");
		((TextView) findViewById(R.id.price_subtotal)).setText(String.format("Subtotal valor: R$ %s", df.format(totalSubPrice)));
		updateButtonLabel(amount);
	}

	private void updateSalesOrderSupplyList(){
		String supplyId = (String) getAppContext().get("CURRENTPRODUCTID");
		String supplyNum = (String) getAppContext().get("CURRENTPRODUCTNUM");
		String productName = (String) getAppContext().get("CURRENTPRODUCTNAME");
		String barcode = (String) getAppContext().get("CURRENTPRODUCTBARCODE");
		Double suggestedPrice = (Double) getAppContext().get("CURRENTPRODUCTSUGGESTEDPRICE");
		String supplyuuid = (String) getAppContext().get("CURRENTPRODUCTUUID");
		// A missing UUID means a new line, which gets a random key. An existing UUID makes put
		// replace the entry, and the LinkedHashMap keeps its original position.
		if (supplyuuid == null) supplyuuid = UUID.randomUUID().toString();
		Double amount = getAmountInputValue();
		Double unitSalesPrice = getUnitSalesPriceInputValue();
		DataObject sod = new DataObject("salesordersupply")
				.setValue("SUPPLYUUID", supplyuuid)
				.setValue("SUPPLYID", Integer.valueOf(supplyId))
				.setValue("SUPPLYNUM", supplyNum)
				.setValue("NAME", productName)
				.setValue("BARCODE", barcode)
				.setValue("AMOUNT", amount)
				.setValue("UNITSALESPRICE", unitSalesPrice)
				.setValue("SUGGESTEDPRICE", suggestedPrice);
		// Created on first use and stored back in the context, so later screens see the same
		// instance this method changes.
		@SuppressWarnings("unchecked") Map<String, DataObject> productList = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");
		if (productList == null) {
			productList = new LinkedHashMap<String, DataObject>(10);
			getAppContext().put("PRODUCTLIST", productList);
		}
		// A zero quantity removes the line. In create mode the UUID is new, so remove finds
		// nothing and the line is simply never added.
		if (isCancelOrRemoveAction(amount)) productList.remove(supplyuuid);
		else productList.put(supplyuuid, sod);
	}

	private boolean isCreateContext(){
		String uuid = (String) getAppContext().get("CURRENTPRODUCTUUID");
		return (uuid == null);
	}

	private void defineButtonLabels(){
		if (isCreateContext()) {
			commitLabel = "Adicionar Produto";
			cancelLabel = "Cancelar";
		} else {
			commitLabel = "Alterar";
			cancelLabel = "Remover Produto";
		}
	}

	private void bindListeners() {
		findViewById(R.id.up_image_button).setOnClickListener(this);
		findViewById(R.id.down_image_button).setOnClickListener(this);
		findViewById(R.id.continue_to_review_button).setOnClickListener(this);
		inputPrice.addTextChangedListener(new TextWatcher() {
			private String current = "";
			// Reformata o valor digitado como moeda, tratando os dígitos como centavos
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(!s.toString().equals(current)){
					// The watcher is detached during setText so the rewrite does not re-enter this
					// callback. Digits are read as cents: with "0.00" shown, typing 5 gives
					// "0.005", which becomes 5 and shows as "0.05"; typing 1 next gives "0.051",
					// which becomes 51 and shows as "0.51". An integer divided by 100 always
					// terminates, so divide cannot throw here.
					inputPrice.removeTextChangedListener(this);
					String replaceable = s.toString().replaceAll("[R$,.]", "");
					if (replaceable.isEmpty()) replaceable = "0";
					Double amount = Double.parseDouble(replaceable);
					BigDecimal cleanBigDouble = new BigDecimal(amount);
					DecimalFormat df = new DecimalFormat("#,###,##0.00");
					String formatted = df.format(cleanBigDouble.divide(new BigDecimal(100)));
					current = formatted;
					inputPrice.setText(formatted);
					// Puts the cursor at the end, where the next digit has to go for the cents
					// shift to work.
					inputPrice.setSelection(formatted.length());
					inputPrice.addTextChangedListener(this);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				refreshSubTotalPrice();
			}
		});
		((EditText)findViewById(R.id.amount)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				refreshSubTotalPrice();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);
		inputPrice = (EditText) findViewById(R.id.price);
		defineButtonLabels();
		refreshScreen();
		refreshSubTotalPrice();
		bindListeners();
	}

	@Override
	public void onClick(View v) {
		// The quantity has to parse before any button acts, so an empty field blocks the commit;
		// getAmountInputValue would otherwise turn it into 0 and remove the line.
		EditText amountInput = (EditText) findViewById(R.id.amount);
		Double amount;
		DecimalFormat df2 = new DecimalFormat("0");
		try {
			amount = Double.parseDouble(amountInput.getText().toString());
			amountInput.setError(null);
		} catch(Exception e){
			amountInput.setError(getString(R.string.error_field_required));
			return;
		}
		switch (v.getId()) {
			case R.id.continue_to_review_button:
				updateSalesOrderSupplyList();
				Intent intent = new Intent(this, Hub.class);
				startActivity(intent);
				break;
			case R.id.down_image_button:
				// The down button stops at zero; the up button has no upper limit.
				if (amount > 0) {
					amount--;
					amountInput.setText(df2.format(amount));
					refreshSubTotalPrice();
				}
				break;
			case R.id.up_image_button:
				amount++;
				amountInput.setText(df2.format(amount));
				refreshSubTotalPrice();
				break;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		refreshScreen();
	}

	@Override
	public void onBackPressed() {
		// Hands cancelTransaction a Runnable that clears the signature and customer entries; the
		// product entries stay in the context.
		cancelTransaction(new Runnable(){
			@Override
			public void run() {
				getAppContext().remove("CURRENTSALESORDERDETAILSDATA");
				getAppContext().remove("CURRENT_SALESORDER_SIGNATURE");
				getAppContext().remove("CURRENTNAME");
				getAppContext().remove("CURRENTPHYSICALID");
			}
		});
	}
}
