/*
 * Shows the order lines collected so far, read straight from PRODUCTLIST in the app context, as
 * quantity and product name. Tapping a line copies its values into the current-product keys and
 * marks the edit with COMINGFROMREVIEWSTATE. It also hands the line itself over as
 * CURRENTOBJECTINSTANCE, so the quantity screen updates that line instead of adding a new one. The
 * finish button opens the comment screen that saves the order.
 */
package dalsazo.mobile.app.shippingorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import java.util.List;

public class ShippingReview extends ListFinishButtonActivity
		implements
			OnClickListener,
			OnItemClickListener {

	@SuppressWarnings("unchecked")
	@Override
	protected List<DataObject> getDataList(String filter) {
		// The filter is ignored; this is the shared list the quantity screen builds, and it is
		// absent from the context until a first line is stored.
		return (List<DataObject>) getAppContext().get("PRODUCTLIST");
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataObjectsList) {
		return new ListRowAdapter(this,
				R.layout.row_supplyorder_review, dataObjectsList) {
			@SuppressWarnings("ucd")
			@Override
			public View setValues(View view, DataObject obj) {

				TextView textView = (TextView) view.findViewById(R.id.text1);
				// QUANTITY holds a Double, so a line shows text such as 2.0.
				textView.setText(obj
						.getValue("QUANTITY")
						.toString());

				textView = (TextView) view.findViewById(R.id.text2);
				textView.setText(
						(String) obj.getValue("NAME"));

				return view;
			}
		};

	}

	@Override
	public void onClick(View v) {

		// Leaving for the details screen keeps PRODUCTLIST in the context, since ShippingDetails
		// reads it when it saves.
		Intent intent = new Intent(this, ShippingDetails.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		DataObject obj = (DataObject) parent.getItemAtPosition(position);
		String productName = (String) obj
				.getValue("NAME");
		String productNum = (String) obj
				.getValue("PRODUCTNUM");

		getAppContext().put("CURRENTPRODUCTNAME", productName);
		getAppContext().put("CURRENTPRODUCTNUM", productNum);
		// The line's own quantity becomes the starting value on the quantity screen, replacing the
		// 1.0 that a fresh pick would use.
		getAppContext().put("CURRENTQTY",
				obj.getValue("QUANTITY"));
		getAppContext().put("CURRENTPRODUCTID",
				obj.getValue("PRODUCTID"));

		Intent intent = new Intent(this, ShippingProductQty.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Both keys are set before startActivity, so setQty finds them when the user continues
		// from the quantity screen.
		getAppContext().put("COMINGFROMREVIEWSTATE", "true");
		getAppContext().put("CURRENTOBJECTINSTANCE", obj);
		startActivity(intent);

	}

	@Override
	public void onBackPressed() {
		// Back cancels the whole transaction through cancelTransaction instead of returning to the
		// quantity screen.
		cancelTransaction();
	}

	@Override
	protected OnClickListener getFinishButtonClickListener() {
		return this;
	}

	@Override
	protected String getFinishButtonTitle() {
		return "Finalizar";
	}

	@Override
	protected OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
