/*
 * Searchable list of parts for a service request. A tap copies the part's id, number and name into
 * the shared app context with a starting quantity of 1.0, then opens PartQty. PartQty reads those
 * keys to show the part and edit its quantity.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

/*
 * Lists parts.
 * 
 */
public class PartList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getPartList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataObjectList) {
		return new ListRowAdapter(this, R.layout.row_list_default, dataObjectList) {
			@Override 
			public View setValues(View v, DataObject item) {
				TextView nameView = (TextView) v.findViewById(R.id.text1);
				TextView supplyNumView = (TextView) v.findViewById(R.id.text2);
				TextView supplyIdView = (TextView) v.findViewById(R.id.text3);

				nameView.setText((String) item.getValue("NAME"));
				// On screen, text2 shows the supply number and text3 the supply id.
				supplyIdView.setText((String) item.getValue("SUPPLYID"));
				supplyNumView.setText((String) item.getValue("SUPPLYNUM"));
				
				return v;
			}
		};
	}

	/**
	 * SUPPLYID is stored as CURRENTPARTID; PartQty shows CURRENTPARTQTY, set to 1.0 here, as the
	 * field's first text.
	 */
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		
		// Get selected DataObject
		DataObject selected = (DataObject) l.getItemAtPosition(position);
		
		// Attach current part data on app context data map.
		getAppContext().put("CURRENTPARTID", selected.getValue("SUPPLYID"))
					   .put("CURRENTPARTNUM", selected.getValue("SUPPLYNUM"))
					   .put("CURRENTPARTNAME", selected.getValue("NAME"))
					   .put("CURRENTPARTQTY", new Double(1));
		Intent intent = new Intent(this, PartQty.class);
		// NO_HISTORY keeps PartQty out of the back stack once the user leaves it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
