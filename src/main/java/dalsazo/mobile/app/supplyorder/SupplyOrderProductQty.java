/*
 * Edits the quantity of one product in the supply order. It shows the name and quantity that the
 * product list or the review screen stored in the app context, and the up and down buttons step
 * the value by one. Either continue button writes a SUPPLYORDERLINE into the PRODUCTLIST map, then
 * opens the product list again or the review.
 */
package dalsazo.mobile.app.supplyorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

public class SupplyOrderProductQty extends MasterActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_qty);
		String productName = (String) getAppContext().get("CURRENTPRODUCTNAME");
		Double qty = (Double) getAppContext().get("CURRENTQTY");
		((TextView)findViewById(R.id.product_name)).setText(productName);
		((EditText)findViewById(R.id.pos_search_field)).setText(qty == null ? "" : qty.toString());
		findViewById(R.id.up_image_button).setOnClickListener(this);
		findViewById(R.id.down_image_button).setOnClickListener(this);
		findViewById(R.id.continue_to_review_button).setOnClickListener(this);
		findViewById(R.id.continue_to_products).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		EditText qtyEditText = ((EditText)findViewById(R.id.pos_search_field));
		// Every button, up and down included, first requires the field to parse as a double. Text
		// such as "" or "abc" sets the required-field error and stops, so the cases below can
		// parse without failing.
		try {
			Double.valueOf(Double.parseDouble(qtyEditText.getText().toString()));
			qtyEditText.setError(null);
		} catch (Exception e) {
			qtyEditText.setError(getString(R.string.error_field_required));
			return;
		}
		switch (view.getId()) {
			case R.id.continue_to_products:
				setQty();
				startActivity(new Intent(this, SupplyOrderProductList.class));
				break;
			case R.id.continue_to_review_button:
				setQty();
				startActivity(new Intent(this, SupplyOrderReview.class));
				break;
			case R.id.up_image_button:
				Double qty = Double.valueOf(
						Double.parseDouble(
								((EditText)findViewById(R.id.pos_search_field)).getText().toString()));
				// The value is unboxed, incremented and boxed again, so "2.5" becomes "3.5".
				qty++;
				((EditText)findViewById(R.id.pos_search_field)).setText(qty.toString());
				break;
			case R.id.down_image_button:
				qty = Double.parseDouble(((EditText)findViewById(R.id.pos_search_field)).getText().toString());
				// Decrements only while the value is above zero and stops at zero, so "0.5" becomes
				// "0.0" and "0.0" stays unchanged.
				if (qty > 0) {
					qty = Math.max(qty - 1, 0);
					((EditText)findViewById(R.id.pos_search_field)).setText(qty.toString());
				}
				break;
			default:
				break;
		}
	}

	public void setQty() {
		String qty = ((EditText)findViewById(R.id.pos_search_field)).getText().toString();
		String productNum = (String) getAppContext().get("CURRENTPRODUCTNUM");
		String productName = (String) getAppContext().get("CURRENTPRODUCTNAME");
		String productId = (String) getAppContext().get("CURRENTPRODUCTID");
		DataObject object = new DataObject("SUPPLYORDERLINE");
		object.setValue("PRODUCTNUM", productNum);
		object.setValue("NAME", productName);
		object.setValue("QUANTITY", Double.valueOf(qty));
		object.setValue("PRODUCTID", productId);
		Map<String, DataObject> productList = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");
		if (productList == null) {
			productList = new LinkedHashMap<>();
			getAppContext().put("PRODUCTLIST", productList);
		}
		// Lines are keyed by product number, so choosing a product again replaces its line instead
		// of adding a second one, and in a LinkedHashMap the replaced entry keeps its original
		// position.
		productList.put(productNum, object);
	}
}
