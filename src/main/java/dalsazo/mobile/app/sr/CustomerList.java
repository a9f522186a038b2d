/*
 * Searchable list of customers. Rows come from the database, filtered by the search text. A tap
 * stores the customer's id and trading name in the shared app context and opens the asset list,
 * which reads that id to show only this customer's assets.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldTitledActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

/*
 * Lists customers.
 * 
 */
public class CustomerList extends ListSearchFieldTitledActivity implements
		AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The base class's title view is hidden, and getTitleText supplies no text.
		title.setVisibility(View.GONE);
	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getCustomerList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataObjectList) {
		return new ListRowAdapter(this, R.layout.row_list_default,
				dataObjectList) {
			@Override
			public View setValues(View v, DataObject item) {
				TextView tradingNameView = (TextView) v.findViewById(R.id.text1);
				TextView fullNameView = (TextView) v.findViewById(R.id.text2);
				TextView customerNumView = (TextView) v.findViewById(R.id.text3);

				// Trading name first, full name second, customer number third.
				tradingNameView.setText((String) item.getValue("TRADINGNAME"));
				fullNameView.setText((String) item.getValue("NAME"));
				customerNumView.setText((String) item.getValue("CUSTOMERNUM"));
				
				// Keeps 50 pixels clear to the right of the full name.
				fullNameView.setPadding(0, 0, 50, 0); 
				
				return v;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		DataObject selected = (DataObject) l.getItemAtPosition(position);
		// AssetList reads CURRENTCUSTOMERID from here to pick its assets; the second put stores
		// the trading name.
		getAppContext().put("CURRENTCUSTOMERID",
				selected.getValue("CUSTOMERID")).put(
				"CURRENTCUSTOMERTRADINGNAME", selected.getValue("TRADINGNAME"));

		Intent i = new Intent(this, AssetList.class);
		startActivity(i);
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

	@Override
	protected String getTitleText() {
		return null;
	}

}
