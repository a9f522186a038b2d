/*
 * Lists customers from the database, filtered by the search text, with trading name, name and
 * customer number on each row. Tapping a row stores that customer's id, name and trading name in
 * the shared app context and opens Hub. The base class drives the screen through the data,
 * adapter, click-listener and title hooks. This subclass answers them with a database query, a
 * three-line row binder, itself as the listener, and a null title whose view is hidden.
 */
package dalsazo.mobile.app.salesorder;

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

public class CustomerList extends ListSearchFieldTitledActivity implements AdapterView.OnItemClickListener {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		title.setVisibility(View.GONE);
	}
	
	protected List<DataObject> getDataList(String filterText) {
		return getDBManagerInstance().getCustomerList(filterText);
	}
	
	protected ListRowAdapter getAdapter(List<DataObject> dataList) {
		return new ListRowAdapter(this, R.layout.row_list_default, dataList) {
			public View setValues(View itemView, DataObject dataObj) {
				TextView text1 = (TextView) itemView.findViewById(R.id.text1);
				TextView text2 = (TextView) itemView.findViewById(R.id.text2);
				TextView text3 = (TextView) itemView.findViewById(R.id.text3);

				text1.setText((String) dataObj.getValue("TRADINGNAME"));
				text2.setText((String) dataObj.getValue("NAME"));
				text3.setText((String) dataObj.getValue("CUSTOMERNUM"));
				
				// Right padding of 50 pixels on the name line keeps its text from running into the
				// customer number.
				text2.setPadding(0, 0, 50, 0);

				return itemView;
			}
		};
	}
	
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}
	
	protected String getTitleText() {
		return null;
	}
	
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		DataObject customer = (DataObject) adapterView.getItemAtPosition(position);
		
		// These keys feed later screens. Hub shows the name and trading name, and Details parses
		// CURRENTCUSTOMERID with Integer.valueOf, so the stored id must be a numeric string.
		getAppContext()
			.put("CURRENTCUSTOMERID", customer.getValue("CUSTOMERID"))
			.put("CURRENTCUSTOMERNAME", customer.getValue("NAME"))
			.put("CURRENTCUSTOMERTRADINGNAME", customer.getValue("TRADINGNAME"));

		startActivity(new Intent(this, Hub.class));
	}
}
