/*
 * Edits the quantity of the part picked in PartList and records it in a shared part list. The
 * screen is filled from app context keys that PartList sets. The up and down buttons change the
 * number in the text field. Continue writes the part into the PARTLIST map in the app context and
 * opens PartReview.
 */
package dalsazo.mobile.app.sr;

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

/*
 * Sets the quantity of a selected part.
 * 
 */
public class PartQty extends MasterActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_part_qty);
		refreshScreen();
			
		findViewById(R.id.up_image_button).setOnClickListener(this);
		findViewById(R.id.down_image_button).setOnClickListener(this);
		findViewById(R.id.continue_to_review_button).setOnClickListener(this);
	}
	
	@Override
	protected void onNewIntent(Intent i) {
		super.onNewIntent(i);
		// Fills the screen again when a running instance gets a new intent, because onCreate does
		// not run then.
		refreshScreen();
	}
		
	@Override
	public void onClick(View v) {
		
		EditText innerSearchFieldView = (EditText) findViewById(R.id.pos_search_field);
		
		// Get current qty.
		Double qty;			
		try {
			// Every button parses the field first. An empty or non-numeric value shows the
			// required-field error and stops, so continue cannot save it.
			qty = Double.parseDouble(innerSearchFieldView.getText().toString());
			innerSearchFieldView.setError(null);
			
		} catch (Exception ignore){
			innerSearchFieldView.setError(getString(R.string.error_field_required));
			return;
		}
		
		// Functionality switcher.
		switch (v.getId()) {
			
			case R.id.up_image_button:
				innerSearchFieldView.setText(Double.valueOf((qty+1)).toString());
				break;
				
			case R.id.down_image_button:
				// Subtracts only when the value is above zero: 1.0 becomes 0.0, and 0.0 stays.
				if (qty>0)
					innerSearchFieldView.setText(Double.valueOf((qty-1)).toString());
				break;
				
			case R.id.continue_to_review_button:
				// Set current part quantity
				setQty();
				
				Intent intent = new Intent(this, PartReview.class);
				// If a PartReview is already in the task, CLEAR_TOP returns to it and finishes the
				// screens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
		}
	
	}
	
	public void setQty() {
		
		String supplyId = (String) getAppContext().get("CURRENTPARTID");
		String qty = ((EditText) findViewById(R.id.pos_search_field)).getText().toString();
		String srNum = (String) getAppContext().get("SR_NUM");
		String name = (String) getAppContext().get("CURRENTPARTNAME");
		String supplyNum = (String) getAppContext().get("CURRENTPARTNUM");
		
		// Sr Part object
		DataObject srPart = new DataObject("srpart");		
		srPart.setValue("SUPPLYID", supplyId);
		// On the continue path this text was already parsed in onClick.
		srPart.setValue("QUANTITY", Double.valueOf(qty));
		srPart.setValue("SRNUM", srNum);
		srPart.setValue("NAME", name);
		srPart.setValue("SUPPLYNUM", supplyNum);
		
		// PARTLIST maps supply number to part row. It is created and stored on first use, so later
		// calls update the same map. Quantity 0.0 removes the part; 2.0 adds or replaces it.
		// LinkedHashMap keeps the order in which parts were first added.
		@SuppressWarnings("unchecked")
		Map<String, DataObject> newPartList = (Map<String, DataObject>) getAppContext().get("PARTLIST");
		
		// Create a new part list, if none yet
		if (newPartList == null) {
			// Create a new part list map
			newPartList = new LinkedHashMap<String, DataObject>(10);
			// Add part list into app context
			getAppContext().put("PARTLIST", newPartList);
		}
		
		// if quantity are zero, remove the part from list, else add into part list.
		if (!shouldRemovePart(srPart))
			newPartList.put(supplyNum, srPart);
		else
			newPartList.remove(supplyNum);
		
	}
	
	/* =========================================================
	/* ================== Private methods ======================
	 * ========================================================= 
	 */
    private void refreshScreen() {
		String name = (String) getAppContext().get("CURRENTPARTNAME");
		// PartList sets this to 1.0; if it is missing, the field stays empty.
		Double qty = (Double) getAppContext().get("CURRENTPARTQTY");
		
		TextView title = (TextView) findViewById(R.id.product_name);
		title.setText(name);
		
		EditText current = ((EditText) findViewById(R.id.pos_search_field));
		current.setText((qty==null ? "" : qty.toString()));
    }
    
    private boolean shouldRemovePart(DataObject part) {
    	// A null quantity or exactly 0.0 counts as removal.
    	return (part.getValue("QUANTITY") == null || Double.valueOf(0).equals(part.getValue("QUANTITY")));
    }

}
