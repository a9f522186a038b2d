/*
 * Lists products matching the search text for the current supply order. Tapping one stores its
 * name, number and id in the app context, with a default quantity of 1.0 under CURRENTQTY. It then
 * hands off to onAfterItemClick, which by default opens SupplyOrderProductQty to confirm the
 * amount.
 */
package dalsazo.mobile.app.supplyorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class SupplyOrderProductList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getProductList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> itemList) {
		return new ListRowAdapter(this, R.layout.row_list_default, itemList) {
			@Override
			public View setValues(View rowView, DataObject data) {
				// Use data to set views.
			    TextView text1View = (TextView) rowView.findViewById(R.id.text1);
			    TextView text2View = (TextView) rowView.findViewById(R.id.text2);
			    TextView text3View = (TextView) rowView.findViewById(R.id.text3);
			    text1View.setText((String) data.getValue("NAME"));
			    text2View.setText((String) data.getValue("BARCODE"));
			    text3View.setText((String) data.getValue("PRODUCTNUM"));
				return rowView;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject rowSelected = (DataObject) parent.getItemAtPosition(position);
		getAppContext().put("CURRENTPRODUCTNAME", rowSelected.getValue("NAME"));
		getAppContext().put("CURRENTPRODUCTNUM", rowSelected.getValue("PRODUCTNUM"));
		// The default is stored as a Double because SupplyOrderProductQty casts CURRENTQTY to
		// Double; it appears as "1.0" in the quantity field.
		getAppContext().put("CURRENTQTY", new Double(1D));
		getAppContext().put("CURRENTPRODUCTID", rowSelected.getValue("PRODUCTID"));
		onAfterItemClick(parent, view, position, id, rowSelected);
	}

	/**
	 * Runs after the context keys are set, so an override can pick another destination and still
	 * rely on them; rowSelected is the tapped DataObject.
	 */
	protected void onAfterItemClick(AdapterView<?> parent, View view, int position, long id, DataObject rowSelected) {
		startActivity(new Intent(this, SupplyOrderProductQty.class));
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
