/*
 * Shows the chosen product and an editable quantity, taken from CURRENTPRODUCTNAME and CURRENTQTY
 * in the app context, with up and down buttons that step the value by one. Both continue buttons
 * turn the typed quantity into an order line through setQty, then go either to the review list or
 * back to the product list to add more. setQty appends a new SHIPPINGORDERLINE to the shared
 * PRODUCTLIST. When the review screen set COMINGFROMREVIEWSTATE, it instead updates the line
 * stored under CURRENTOBJECTINSTANCE.
 */
package dalsazo.mobile.app.shippingorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ShippingProductQty extends MasterActivity
		implements
			OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_qty);
		refreshScreen();
		findViewById(R.id.up_image_button).setOnClickListener(this);
		findViewById(R.id.down_image_button).setOnClickListener(this);
		findViewById(R.id.continue_to_review_button).setOnClickListener(this);
		findViewById(R.id.continue_to_products).setOnClickListener(this);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// The screen can be brought forward with new product values in the context, so the fields
		// are reloaded here as well as in onCreate.
		refreshScreen();

	}

	private void refreshScreen() {

		String productName = (String) getAppContext().get("CURRENTPRODUCTNAME");

		Double qty = (Double) getAppContext().get("CURRENTQTY");

		((TextView) findViewById(R.id.product_name)).setText(productName);
		// A missing quantity shows an empty field, so every button fails the number check in
		// onClick until a value is typed.
		String qtyText = qty == null ? "" : qty.toString();
		((EditText) findViewById(R.id.pos_search_field)).setText(qtyText);

	}

	@Override
	public void onClick(View v) {

		EditText et = (EditText) findViewById(R.id.pos_search_field);
		Double qty;
		// Each button first checks that the field holds a number; an empty field or text like abc
		// sets the required-field error and returns, so nothing is stepped, saved or opened.
		try {
			qty = Double.valueOf(Double.parseDouble(et.getText().toString()));
			et.setError(null);
		} catch (Exception e) {
			et.setError(getString(R.string.error_field_required));
			return;
		}

		switch (v.getId()) {
			case R.id.up_image_button :

				qty = Double.parseDouble(((EditText) findViewById(R.id.pos_search_field)).getText().toString());
				// Up has no upper limit and keeps fractions, so 2.5 becomes 3.5.
				qty++;
				((EditText) findViewById(R.id.pos_search_field)).setText(qty.toString());

				break;

			case R.id.down_image_button :

				qty = Double.parseDouble(((EditText) findViewById(R.id.pos_search_field)).getText().toString());
				// Down decrements only while the value is above zero, and stops at zero. 3.0 gives
				// 2.0, 0.5 gives 0.0, and 0.0 stays unchanged.
				if (qty > 0) {
					qty = Math.max(qty - 1, 0);
					((EditText) findViewById(R.id.pos_search_field)).setText(qty.toString());
				}

				break;

			case R.id.continue_to_review_button :

				// The line is stored before leaving, so the review list already shows this
				// quantity.
				setQty();
				Intent intent = new Intent(this, ShippingReview.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

				break;

			case R.id.continue_to_products :

				// The current line is stored first, and the product list then starts the next pick
				// at 1.0.
				setQty();
				Intent products = new Intent(this, ShippingProductList.class);
				products.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(products);

				break;

			default :
				break;
		}

	}

	/**
	 * Reads the field text again instead of taking a value from onClick, and relies on onClick
	 * having already checked that it parses.
	 */
	public void setQty() {

		String qty = ((EditText) findViewById(R.id.pos_search_field)).getText().toString();
		String productNum = (String) getAppContext().get("CURRENTPRODUCTNUM");
		String productName = (String) getAppContext().get("CURRENTPRODUCTNAME");
		String productId = (String) getAppContext().get("CURRENTPRODUCTID");
		// Only the presence of the key counts, not its value; it is removed below so the next pick
		// from the product list becomes a new line.
		Boolean comingFromReview = getAppContext().get("COMINGFROMREVIEWSTATE") != null;
		@SuppressWarnings("unchecked")
		List<DataObject> linesList = (List<DataObject>) getAppContext().get("PRODUCTLIST");
		DataObject obj = null;

		if (comingFromReview) {
			getAppContext().remove("COMINGFROMREVIEWSTATE");
			obj = (DataObject) getAppContext().get("CURRENTOBJECTINSTANCE");
			// Only the quantity of the line the review screen handed over changes, and no new line
			// is added.
			obj.setValue("QUANTITY", Double.valueOf(qty));
		} else {

			obj = new DataObject("SHIPPINGORDERLINE");
			obj.setValue("PRODUCTNUM", productNum);
			obj.setValue("NAME", productName);
			obj.setValue("QUANTITY", Double.valueOf(qty));
			obj.setValue("PRODUCTID", productId);

			// The first line of an order creates the list and stores it, so later calls and the
			// review and details screens all use this one list.
			if (linesList == null) {
				linesList = new ArrayList<>();
				getAppContext().put("PRODUCTLIST", linesList);
			}

			linesList.add(obj);

		}

		// a zero quantity drops the line from the list
		if (Double.valueOf(qty).compareTo(new Double(0)) == 0) {
			// This covers both paths: a new line with 0 is taken out right after being added, and
			// a reviewed line set to 0 leaves the order. remove(Object) drops the first entry
			// equal to obj.
			linesList.remove(obj);
		}

	}

	@Override
	public void onBackPressed() {

		cancelTransaction();

	}

}
