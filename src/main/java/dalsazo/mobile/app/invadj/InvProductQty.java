/*
 * Lets the user set the counted quantity of the current product and store it as a line of the
 * count. The screen fills itself from the CURRENTPRODUCTNAME and CURRENTQTY keys that
 * InvProductList or InvReview put into the app context. On continue, setQty writes a line into the
 * shared PRODUCTLIST map, keyed by product number, before the user goes back to the product list
 * or on to the review.
 */
package dalsazo.mobile.app.invadj;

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

public class InvProductQty extends MasterActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_product_qty);

		// This runs on first creation. onNewIntent repeats it when the screen is reused, so the
		// fields always match the current product.
		refreshScreen();

		findViewById(R.id.up_image_button).setOnClickListener(this);
		findViewById(R.id.down_image_button).setOnClickListener(this);
		findViewById(R.id.continue_to_review_button).setOnClickListener(this);
		findViewById(R.id.continue_to_products).setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {
		EditText qtyEditText = (EditText) findViewById( R.id.pos_search_field );
		// the quantity field must hold a number before any action
		try {
			Double.valueOf( Double.parseDouble( qtyEditText.getText().toString() ) );
			qtyEditText.setError(null);
		} catch (Exception e) {
			qtyEditText.setError( getString( R.string.error_field_required ) );
			return;
		}
		// Every button, including both continue buttons, only gets here with a number in the
		// field, so setQty's Double.valueOf cannot fail on empty text.
		switch (view.getId())
		{
		case R.id.up_image_button:
			Double qtdEntered = Double.parseDouble(((EditText)findViewById(R.id.pos_search_field)).getText().toString());
			// Steps by one, e.g. "2.5" becomes 3.5 and is shown as "3.5".
			qtdEntered = qtdEntered + 1;
			((EditText)findViewById(R.id.pos_search_field)).setText(qtdEntered.toString());
			break;

		case R.id.down_image_button:
			Double qtdEnteredDown = Double.parseDouble(((EditText)findViewById(R.id.pos_search_field)).getText().toString());
			// Stepping down applies only above zero and stops at zero, e.g. 1.0 and 0.5 become 0.0
			// and 0.0 stays.
			if(qtdEnteredDown>0)
			{
				qtdEnteredDown = Math.max(qtdEnteredDown - 1, 0);
				((EditText)findViewById(R.id.pos_search_field)).setText(qtdEnteredDown.toString());
			}
			break;

		case R.id.continue_to_products:
			// The line is stored before leaving, so the product list screen shows this quantity
			// saved.
			setQty();
			Intent intent = new Intent(this, InvProductList.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.continue_to_review_button:
			setQty();
			// Same as above, but goes on to the review of all counted lines.
			intent = new Intent(this, InvReview.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Builds a SUPPLYORDERLINE from the current product keys and the typed quantity. It creates
	 * the shared map and puts it into the app context the first time it is needed.
	 */
	public void setQty(){
		String productName = (String)getAppContext().get("CURRENTPRODUCTNAME");
		String productNum = (String)getAppContext().get("CURRENTPRODUCTNUM");
		String qty = ((EditText)findViewById(R.id.pos_search_field)).getText().toString();
		String productId = (String)getAppContext().get("CURRENTPRODUCTID");
		
		DataObject item = new DataObject("SUPPLYORDERLINE"); 
		
		item.setValue("PRODUCTNUM", productNum);
		item.setValue("NAME", productName);
		item.setValue("QUANTITY", Double.valueOf(qty));
		item.setValue("PRODUCTID", productId);
		
		@SuppressWarnings("unchecked")
		Map<String, DataObject> pl = (Map<String, DataObject>)getAppContext().get("PRODUCTLIST");
		
		if(pl==null){
			pl =new LinkedHashMap<String, DataObject>();
			getAppContext().put("PRODUCTLIST", pl);
		}
		
		// Keyed by product number, so counting the same product again replaces its earlier line.
		// LinkedHashMap keeps the order in which products were first added, and the review lists
		// them in that order.
		pl.put(
				productNum,
				item );
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		refreshScreen();
	}

	private void refreshScreen(){
		String productName = (String)getAppContext().get("CURRENTPRODUCTNAME");
		Double qty = (Double)getAppContext().get("CURRENTQTY");

		TextView name = (TextView) findViewById(R.id.product_name);
		name.setText(productName);

		EditText qtyText = (EditText) findViewById(R.id.pos_search_field);
		// A missing CURRENTQTY leaves the field empty, which onClick rejects until a number is
		// typed.
		qtyText.setText(qty==null?"":qty.toString());

	}
	
	@Override
	public void onBackPressed(){
		cancelTransaction();
	}
}
