/*
 * Shows the parts recorded for the service request whose number is held under SR_NUM in the app
 * context, one row per part with supply number, name and quantity. The search filter is ignored,
 * and the finish button, titled Voltar, simply goes back.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class SrPartsList extends ListFinishButtonActivity implements View.OnClickListener {

	private static final String FINISH_TITLE_BUTTON			= "Voltar";

	@Override
	public void onClick(View view) {
		onBackPressed();
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> itemList) {
		return new ListRowAdapter(this, R.layout.row_sr_comments, itemList) {
			@Override
			public View setValues(View rowView, DataObject data) {
				// Use data to set views.
				TextView text1View = (TextView) rowView.findViewById(R.id.text1);
				TextView text2View = (TextView) rowView.findViewById(R.id.text2);
				TextView text3View = (TextView) rowView.findViewById(R.id.text3);
				text1View.setText((String) data.getValue("SUPPLYNUM"));
				text2View.setText((String) data.getValue("SUPPLYNAME"));
				// The quantity arrives as text and is shown as a parsed double, so "3" appears as
				// "3.0"; a value that is not numeric makes parseDouble throw.
				text3View.setText(Double.valueOf(Double.parseDouble((String) data.getValue("QUANTITY"))).toString());
				return rowView;
			}
		};
	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		String srNum = (String) getAppContext().get("SR_NUM");
		return getDBManagerInstance().getSrPartsList(srNum);
	}

	@Override
	protected View.OnClickListener getFinishButtonClickListener() {
		return this;
	}

	@Override
	protected String getFinishButtonTitle() {
		return FINISH_TITLE_BUTTON;
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		// Returning null supplies no listener for part rows.
		return null;
	}

}
