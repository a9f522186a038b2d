/*
 * First step of the flow: lists storerooms from the database, filtered by the search or scanner
 * text passed to getDataList, and shows each as description, barcode and location number. Tapping
 * a row stores its LOCATIONID in the app context as the source storeroom and opens the destination
 * list, which checks its own pick against this value.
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

public class ShippingFromStoreRoomList extends ListSearchFieldScannerActivity
		implements OnItemClickListener {

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		DataObject obj = (DataObject) parent.getItemAtPosition(position);
		// ShippingToStoreRoomList reads this key to reject the same storeroom as destination, and
		// ShippingDetails reads it when saving the order.
		getAppContext().put("CURRENTFROMSTOREROOMID",
				obj.getValue("LOCATIONID"));
		Intent intent = new Intent(this, ShippingToStoreRoomList.class);
		// CLEAR_TOP closes any screens stacked above an existing destination list instead of
		// piling up another copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getStoreRoomList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataObjectsList) {
		return new ListRowAdapter(this,
				R.layout.row_list_default, dataObjectsList) {
			@Override
			public View setValues(View view, DataObject obj) {

				TextView textView = (TextView) view.findViewById(R.id.text1);
				textView.setText((String) obj
						.getValue("DESCRIPTION"));

				textView = (TextView) view.findViewById(R.id.text2);
				textView.setText((String) obj
						.getValue("BARCODE"));

				textView = (TextView) view.findViewById(R.id.text3);
				textView.setText((String) obj
						.getValue("LOCATIONNUM"));

				return view;

			}
		};
	}

	@Override
	public void onBackPressed() {
		// Back abandons the whole transaction through cancelTransaction rather than just closing
		// this screen.
		cancelTransaction();
	}

	@Override
	protected OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
