/*
 * Lists the customers on the current route with a search filter and starts an audit for the one
 * tapped. The base class asks getDataList for rows, getAdapter for row views and
 * getOnListItemClickListener for tap handling; a tap copies the customer's fields into the app
 * context, where CustomerDetailsForm reads them.
 */
package dalsazo.mobile.app.assetaudit;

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

	private String routeId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title view is hidden, so the null from getTitleText is never shown.
		title.setVisibility(View.GONE);
	}
	
	
	@Override
	protected List<DataObject> getDataList(String filter) {
		// The route id is read from the app context on every call, so each new filter uses the
		// route currently stored there.
		routeId = (String) getAppContext().get("CURRENT_ROUTEID");
		return getDBManagerInstance().getCustomerList(filter,routeId);
	}


	@Override
	protected ListRowAdapter getAdapter(List<DataObject> customerList) {
		return new ListRowAdapter(this,R.layout.row_list_default, customerList) {

			@Override
			public View setValues(View v, DataObject row) {
				TextView t1=(TextView)v.findViewById(R.id.text1);
				TextView t2=(TextView)v.findViewById(R.id.text2);
				TextView t3=(TextView)v.findViewById(R.id.text3);
				// Each row shows trading name, name and customer number in that order, taken from
				// the row's TRADINGNAME, NAME and CUSTOMERNUM values.
				t1.setText((String) row.getValue("TRADINGNAME"));
				t2.setText((String) row.getValue("NAME"));
				t3.setText((String) row.getValue("CUSTOMERNUM"));
				t2.setPadding(0, 0, 50, 0);
				return v;
			}

		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DataObject row = (DataObject) parent.getItemAtPosition(position);

		// All five values must be stored before starting CustomerDetailsForm, which reads them in
		// its onCreate to fill its labels and later to build the audit record.
		getAppContext().put("CURRENTCUSTOMERID",row.getValue("CUSTOMERID"));
		getAppContext().put("CURRENTCUSTOMERNUM", row.getValue("CUSTOMERNUM"));
		getAppContext().put("CURRENTCUSTOMERNAME",row.getValue("NAME"));
		getAppContext().put("CURRENTCUSTOMERTRADINGNAME", row.getValue("TRADINGNAME"));
		getAppContext().put("CURRENTCUSTOMERFULLADDRESS", row.getValue("FULLADDRESS"));
		startActivity(new Intent(this,CustomerDetailsForm.class));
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
