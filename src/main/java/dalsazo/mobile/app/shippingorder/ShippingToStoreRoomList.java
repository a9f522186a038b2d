/*
 * Second step of the flow: lists the same storerooms as the source screen and takes the
 * destination. A tap is accepted only when the row's LOCATIONID differs from the source stored
 * under CURRENTFROMSTOREROOMID. A match shows a dismissable alert and stays on this list. An
 * accepted destination is stored under CURRENTTOSTOREROOMID, and the product list opens.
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

public class ShippingToStoreRoomList extends ListSearchFieldScannerActivity
		implements OnItemClickListener {

	private static final String ALERT_MESSAGE = "Os estoques de origem e destino n\u00e3o podem ser os mesmos.";
	private static final String ALERT_TITLE = "Aten\u00e7\u00e3o";
	private static final String ALERT_CLOSE_BUTTON = "Fechar";

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		String fromLocationId = (String) getAppContext().get(
				"CURRENTFROMSTOREROOMID");

		DataObject obj = (DataObject) parent.getItemAtPosition(position);
		String toLocationId = (String) obj
				.getValue("LOCATIONID");

		// String equals compares by content, so choosing location 12 as both source and
		// destination shows the alert and leaves CURRENTTOSTOREROOMID unset.
		if (toLocationId.equals(fromLocationId)) {
			showAlertMessage(ALERT_TITLE, ALERT_MESSAGE, ALERT_CLOSE_BUTTON);
			return;
		}

		// Written only after the check passes, so from this screen ShippingDetails never receives
		// equal source and destination ids.
		getAppContext().put("CURRENTTOSTOREROOMID",
				obj.getValue("LOCATIONID"));

		Intent intent = new Intent(this, ShippingProductList.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The product list opens with CLEAR_TOP, closing any screens stacked above an existing
		// copy of it.
		startActivity(intent);

	}

	@Override
	protected List<DataObject> getDataList(String filter) {

		// Same query as the source list: the source storeroom stays listed and is caught by the
		// check in onItemClick.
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
		// Back cancels the whole transaction through cancelTransaction instead of returning to the
		// source list.
		cancelTransaction();

	}

	@Override
	protected OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
