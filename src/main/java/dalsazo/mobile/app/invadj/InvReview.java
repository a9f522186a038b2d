/*
 * Review step of a stock count. It lists every line in the shared PRODUCTLIST map with its
 * quantity and name. Tapping a line loads it back into the current-product keys and reopens
 * InvProductQty for editing. The finish button goes on to InvJustification, where the list is
 * saved.
 */
package dalsazo.mobile.app.invadj;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InvReview extends ListFinishButtonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private static final String FINISH_BUTTON_TITLE = "Finalizar";
	public static final int SIGNATURE_ACTIVITY = 1;

	@SuppressWarnings("unchecked")
	@Override
	protected List<DataObject> getDataList(String search) {

		Map<String, DataObject> pl = (Map<String, DataObject>)getAppContext().get("PRODUCTLIST");
		List<DataObject> li = new ArrayList<DataObject>();
		li.addAll(pl.values());

		return li;
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataList){
		return new ListRowAdapter( InvReview.this, 
				R.layout.row_supplyorder_review, 
				dataList ){
			@Override
			public View setValues(View view, DataObject item) {

				TextView text1 = (TextView) view.findViewById(R.id.text1);
				TextView text2 = (TextView) view.findViewById(R.id.text2);

				// The quantity is a Double, so it shows as, e.g., "3.0".
				text1.setText(item.getValue("QUANTITY").toString());
				text2.setText((String)item.getValue("NAME"));

				return view;
			}
		};
	}

	/**
	 * Handler for the finish button, which is wired up by getFinishButtonClickListener.
	 */
	public void onClick(View view) {
		Intent intent = new Intent(InvReview.this, InvJustification.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject item = (DataObject)parent.getItemAtPosition(position);
		String productName = (String)item.getValue("NAME");
		String productNum = (String)item.getValue("PRODUCTNUM");

		Map<String, DataObject> pl = (Map<String, DataObject>)getAppContext().get("PRODUCTLIST");

		// The stored line is read again by product number, so the edit screen starts from the
		// quantity saved in the map. Saving it again replaces that same entry.
		item = pl.get(productNum);

		getAppContext().put("CURRENTPRODUCTNAME", productName);
		getAppContext().put("CURRENTPRODUCTNUM", productNum);
		getAppContext().put("CURRENTQTY", item.getValue("QUANTITY"));
		getAppContext().put("CURRENTPRODUCTID", item.getValue("PRODUCTID"));

		Intent intent = new Intent(InvReview.this, InvProductQty.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


	@Override
	public void onBackPressed(){
		// Back goes through cancelTransaction rather than returning to the quantity screen.
		cancelTransaction();
	}

	@Override
	protected String getFinishButtonTitle() {
		return FINISH_BUTTON_TITLE;
	}

	@Override
	protected View.OnClickListener getFinishButtonClickListener() {
		return this;
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}
}
