/*
 * Reviews the supply order before it is saved: lists each line in PRODUCTLIST with quantity and
 * name, and a tap sends a line back to SupplyOrderProductQty for editing. The Finalizar button
 * saves the order. Saving asks the geolocation service for a position, and its callback writes one
 * SUPPLYORDER record holding the POS id, current user, start and finish times, coordinates and the
 * line map.
 */
package dalsazo.mobile.app.supplyorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.Geolocation;

import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SupplyOrderReview extends ListFinishButtonActivity
	implements View.OnClickListener, AdapterView.OnItemClickListener  {

	private void save() {
		final String personNum = getUserSessionUtilsInstance().getFromSession("CURRENTUSER");
		final String posId = (String) getAppContext().get("CURRENTPOSID");
		final Date startDateTime = (Date) getAppContext().get("SUPPLYORDERSTARTDATETIME");
		// The finish time is taken when save is called, not when the location callback runs.
		final Date finishDateTime = new Date();
		// The map is held in a final local because the finally block below removes PRODUCTLIST
		// from the context; the callback writes the lines through this reference.
		final LinkedHashMap<String,DataObject> productList = (LinkedHashMap<String, DataObject>) getAppContext().get("PRODUCTLIST");
		Geolocation.GeolocationListener geolocationListener;
		try {
			geolocationListener = new Geolocation.GeolocationListener() {
				@Override
				public void onResult(Geolocation.Result result) {
					DBManager dbManager = null;
					Location location = result.getLocation();
					DataObject dataObject = new DataObject("SUPPLYORDER")
							.setValue("POSID", posId)
							.setValue("PERSONNUM", personNum)
							.setValue("STARTDATETIME", startDateTime)
							.setValue("FINISHDATETIME", finishDateTime)
							.setValue("LATITUDE", location != null ? String.valueOf(location.getLatitude()) : "0")
							.setValue("LONGITUDE", location != null ? String.valueOf(location.getLongitude()) : "0")
							.setValue("SUPPLYORDERLINES", productList);
					dbManager = SupplyOrderReview.this.getDBManagerInstance();
					try {
						dbManager.createSupplyOrder(dataObject);
					} finally {
						dbManager.close();
					}
				}
			};
			getGeolocationInstance().locate(geolocationListener);
		} finally {
			getAppContext().remove("PRODUCTLIST");
		}
	}
	
	private void commitWorkflow() {
		try {
			save();
			Toast.makeText(this, "Abastecimento finalizado com sucesso.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Toast.makeText(this, "Erro ao salvar o abastecimento.", Toast.LENGTH_LONG).show();
			return;
		}
		goToHome();
	}
	
	@Override
	protected List<DataObject> getDataList(String filter) {
		// PRODUCTLIST must be present here; its values are copied into a new list in the map's
		// iteration order.
		Map<String, DataObject> productList = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");
		List<DataObject> listItems = new ArrayList<>();
		listItems.addAll(productList.values());
		return listItems;
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> itemList) {
		return new ListRowAdapter(this, R.layout.row_supplyorder_review, itemList) {
			@Override
			public View setValues(View rowView, DataObject data) {
				// Use data to set views.
				TextView text1View = (TextView) rowView.findViewById(R.id.text1);
				TextView text2View = (TextView) rowView.findViewById(R.id.text2);
				// QUANTITY is the Double set by setQty, so a quantity of 2 shows as "2.0".
				text1View.setText(data.getValue("QUANTITY").toString());
				text2View.setText((String) data.getValue("NAME"));
				return rowView;
			}
		};
	}

	@Override
	public void onClick(View view) {
		commitWorkflow();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject rowSelected = (DataObject) parent.getItemAtPosition(position);
		String productName = (String) rowSelected.getValue("NAME");
		String productNum = (String) rowSelected.getValue("PRODUCTNUM");
		Map<String, DataObject> products = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");
		DataObject product = products.get(productNum);
		getAppContext().put("CURRENTPRODUCTNAME", productName);
		getAppContext().put("CURRENTPRODUCTNUM", productNum);
		// The stored quantity, not 1.0, is passed on, so the quantity screen opens with the
		// current value and setQty overwrites this same line under its product number.
		getAppContext().put("CURRENTQTY", product.getValue("QUANTITY"));
		getAppContext().put("CURRENTPRODUCTID", product.getValue("PRODUCTID"));
		startActivity(new Intent(this, SupplyOrderProductQty.class));
	}

	@Override
	protected View.OnClickListener getFinishButtonClickListener() {
		return this;
	}

	@Override
	protected String getFinishButtonTitle() {
		return "Finalizar";
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
