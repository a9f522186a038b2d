/*
 * Second step of a stock count: searches the products of the chosen storeroom. Picking a product
 * puts its name, number, id and a starting quantity of 1.0 into the shared app context, then opens
 * InvProductQty, which reads those keys to fill its screen.
 */
package dalsazo.mobile.app.invadj;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class InvProductList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {
	
	@Override
	protected List<DataObject> getDataList(String search) {
		// Set by InvStoreRoomList when the user picked the storeroom.
		String storeRoomId = (String)getAppContext().get("CURRENTSTOREROOMID");
		return getDBManagerInstance().getProductList(search, storeRoomId);
	}
	
	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataList){
		return new ListRowAdapter( InvProductList.this, 
				R.layout.row_list_default, 
				dataList ){
			@Override
			public View setValues(View view, DataObject item) {

				TextView text1 = (TextView) view.findViewById(R.id.text1);
				TextView text2 = (TextView) view.findViewById(R.id.text2);
				TextView text3 = (TextView) view.findViewById(R.id.text3);

				// Each row shows the name, barcode and product number.
				text1.setText((String)item.getValue("NAME"));
				text2.setText((String)item.getValue("BARCODE"));
				text3.setText((String)item.getValue("PRODUCTNUM"));

				return view;
			}
		};
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject item = (DataObject)parent.getItemAtPosition(position);

		getAppContext().put("CURRENTPRODUCTNAME", item.getValue("NAME"));
		getAppContext().put("CURRENTPRODUCTNUM", item.getValue("PRODUCTNUM"));
		// Each newly picked product starts at a quantity of 1.0.
		getAppContext().put("CURRENTQTY", new Double(1));
		getAppContext().put("CURRENTPRODUCTID", item.getValue("PRODUCTID"));
		
		Intent intent = new Intent(InvProductList.this, InvProductQty.class);
		// CLEAR_TOP removes any screens above an existing InvProductQty, so the count flow does
		// not stack repeated copies.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
	
	@Override
	public void onBackPressed(){
		// Back goes through cancelTransaction instead of returning to the storeroom list.
		cancelTransaction();
	}
	
	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}
	
}
