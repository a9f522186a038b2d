/*
 * Lists service requests from the database, filtered by the search text, and shows each one as a
 * row with customer, asset and model, status and SR number. Tapping a row stores its SRNUM under
 * SR_NUM in the shared app context and opens SrDetail. The number is not passed as an intent
 * extra; SrPartsList and SrResolveCauseList read it back from that context key.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class SrList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getSrList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> itemList) {
		return new ListRowAdapter(this, R.layout.row_list_sr, itemList) {
			@Override
			public View setValues(View rowView, DataObject data) {
				// Use data to set views.
				String srNum = (String) data.getValue("SRNUM");
				String customerTradingName = (String) data.getValue("CUST_TRADINGNAME");
				String assetNum = (String) data.getValue("ASSET_ASSETNUM");
				String modelNum = (String) data.getValue("MODELNUM");
				String status = (String) data.getValue("STATUS");
				// Line two joins asset and model with a dash only when both are present: asset
				// "A1" with model "M2" gives "A1 – M2", no asset with model "M2" gives "M2", and
				// neither gives an empty line.
				if (TextUtils.isEmpty(assetNum)) { assetNum = ""; }
				String line2 = assetNum;
				if (!TextUtils.isEmpty(modelNum)) { line2 += (TextUtils.isEmpty(assetNum) ? "" : " – ") + modelNum; }
				((TextView)rowView.findViewById(R.id.srs_line1)).setText(customerTradingName);
				((TextView)rowView.findViewById(R.id.srs_line2)).setText(line2);
				((TextView)rowView.findViewById(R.id.srs_status)).setText(status);
				((TextView)rowView.findViewById(R.id.srs_srnum)).setText(srNum);
				return rowView;
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject rowSelected = (DataObject) parent.getItemAtPosition(position);
		// SR_NUM must be written before the next screen starts, since screens in this package look
		// it up in the context rather than in the intent.
		getAppContext().put("SR_NUM", rowSelected.getValue("SRNUM"));
		startActivity(new Intent(this, SrDetail.class));
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
