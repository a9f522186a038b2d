/*
 * Starts a supply order: lists points of sale matching the search text and, when one is picked,
 * copies its POS, asset, model and customer fields into the shared app context under CURRENT*
 * keys. It then opens SupplyOrderProductList. A point of sale for which getPosRead returns a
 * record is refused with an alert, and nothing is stored until that reading has been sent.
 */
package dalsazo.mobile.app.supplyorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

public class SupplyOrderPosList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

	private static final String ALERT_TITLE					= "Atenção";
	private static final String ALERT_PENDING_READING_MSG	= "Já foi feita uma leitura para este ponto de venda. Envie as informações para o servidor antes de criar uma nova leitura.";
	private static final String ALERT_CLOSE_BUTTON			= "Fechar";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getPosList(filter);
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
				text1View.setText((String) data.getValue("CUSTOMERTRADINGNAME"));
				text2View.setText((String) data.getValue("POSNAME"));
				text3View.setText((String) data.getValue("ASSETBARCODE"));
				return rowView;
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject rowSelected = (DataObject) parent.getItemAtPosition(position);
		String posId = (String) rowSelected.getValue("POSID");
		// The check runs before any context key is written, so a refused tap leaves the previous
		// selection untouched.
		if (getDBManagerInstance().getPosRead(posId) != null) {
			showAlertMessage(ALERT_TITLE, ALERT_PENDING_READING_MSG, ALERT_CLOSE_BUTTON);
			return;
		}
		getAppContext().put("CURRENTPOSNAME", rowSelected.getValue("POSNAME"));
		getAppContext().put("CURRENTPOSID", rowSelected.getValue("POSID"));
		getAppContext().put("CURRENTPOSCUMULATIVE", rowSelected.getValue("CUMULATIVE"));
		getAppContext().put("CURRENTASSETID", rowSelected.getValue("ASSETID"));
		getAppContext().put("CURRENTASSETNUM", rowSelected.getValue("ASSETNUM"));
		getAppContext().put("CURRENTMODELNUM", rowSelected.getValue("MODELNUM"));
		getAppContext().put("CURRENTCUSTOMERNUM", rowSelected.getValue("CUSTOMERNUM"));
		// A fresh empty map replaces any earlier PRODUCTLIST, so products chosen for another point
		// of sale do not carry into this order. LinkedHashMap keeps lines in the order they were
		// first added, which is the order the review screen lists them.
		getAppContext().put("PRODUCTLIST", new LinkedHashMap<String,DataObject>());
		startActivity(new Intent(this, SupplyOrderProductList.class));
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
