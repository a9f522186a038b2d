/*
 * Lists products from the database for the search text and lets the user pick one for the order. A
 * tap stores the product's name, number and id in the app context with a starting quantity of 1.0
 * and opens the quantity screen, which reads these keys to build an order line. The quantity
 * screen also returns here when the user chooses to add more products, so each visit picks one
 * more line.
 */
package dalsazo.mobile.app.shippingorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import java.util.List;

public class ShippingProductList extends ListSearchFieldScannerActivity
		implements OnItemClickListener {

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getProductList(filter);

	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataObjectsList) {

		return new ListRowAdapter(this,
				R.layout.row_list_default, dataObjectsList) {
			@SuppressWarnings("ucd")
			@Override
			public View setValues(View view, DataObject obj) {

				TextView textView = (TextView) view.findViewById(R.id.text1);
				textView.setText((String) obj
						.getValue("NAME"));

				textView = (TextView) view.findViewById(R.id.text2);
				textView.setText((String) obj
						.getValue("BARCODE"));

				textView = (TextView) view.findViewById(R.id.text3);
				textView.setText((String) obj
						.getValue("PRODUCTNUM"));

				return view;

			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DataObject obj = (DataObject) parent.getItemAtPosition(position);
		getAppContext().put("CURRENTPRODUCTNAME",
				obj.getValue("NAME"));
		getAppContext().put("CURRENTPRODUCTNUM",
				obj.getValue("PRODUCTNUM"));
		// Every fresh pick starts at 1.0; the quantity screen shows this value, and its up and
		// down buttons change it from there.
		Double qty = 1.0;
		getAppContext().put("CURRENTQTY", qty);
		// CURRENTPRODUCTID is written last but before startActivity, so all four keys are in place
		// when the quantity screen reads them.
		getAppContext().put("CURRENTPRODUCTID",
				obj.getValue("PRODUCTID"));
		Intent intent = new Intent(this, ShippingProductQty.class);
		// CLEAR_TOP closes any screens stacked above an existing quantity screen, so repeated
		// picks don't leave copies on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	@Override
	public void onBackPressed() {
		// Back cancels the whole transaction through cancelTransaction instead of returning to the
		// storeroom lists.
		cancelTransaction();
	}

	@Override
	protected OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
