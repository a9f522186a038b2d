/*
 * Shows the assets of the customer picked earlier, whose id comes from the shared app context,
 * filtered by the search text. The overrides give the base list activity its data, its row binding
 * and its click handler. A tap stores the asset's id, number and model in the same context and
 * opens the service-request description screen.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class AssetList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		// CustomerList puts this key before it starts this screen, so the customer tapped there
		// decides which assets appear.
		String currentCustomerId = (String) getAppContext().get("CURRENTCUSTOMERID");
		return getDBManagerInstance().getAssetByCustomer(currentCustomerId, filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataObjectList) {
		return new ListRowAdapter(this, R.layout.row_list_default, dataObjectList) {
			@Override
			public View setValues(View v, DataObject item) {
				TextView modelNumView = (TextView) v.findViewById(R.id.text1);
				TextView posView = (TextView) v.findViewById(R.id.text2);
				TextView assetNumView = (TextView) v.findViewById(R.id.text3);

				// Row slots: model number first, position second, asset number third.
				modelNumView.setText((String) item.getValue("MODELNUM"));
				posView.setText((String) item.getValue("POS"));
				assetNumView.setText((String) item.getValue("ASSETNUM"));
				
				return v;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		DataObject selected = (DataObject) l.getItemAtPosition(position);
		// put returns the context, so the calls chain; the next screens can read these three keys.
		getAppContext()
			.put("CURRENTASSETID", selected.getValue("ASSETID"))
			.put("CURRENTASSETNUM", selected.getValue("ASSETNUM"))
			.put("CURRENTMODELNUM", selected.getValue("MODELNUM"));

		Intent i = new Intent(this, SrDescription.class);
		startActivity(i);
		
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
