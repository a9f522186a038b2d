/*
 * First step of a stock count: searches storerooms and records the chosen one. Its LOCATIONID goes
 * into the app context as CURRENTSTOREROOMID. InvProductList then uses it to limit the products
 * shown, and InvJustification uses it as the location of the saved adjustment.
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

public class InvStoreRoomList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

    @Override
	protected List<DataObject> getDataList(String search) {
            // The search text filters the storerooms.
            return getDBManagerInstance().getStoreRoomList(search);
	}

    @Override
	protected ListRowAdapter getAdapter(List<DataObject> dataList){
        return new ListRowAdapter( InvStoreRoomList.this,
                            R.layout.row_list_default,
                            dataList ){
                        @Override
                        public View setValues(View view, DataObject item) {

                            TextView text1 = (TextView) view.findViewById(R.id.text1);
                            TextView text2 = (TextView) view.findViewById(R.id.text2);
                            TextView text3 = (TextView) view.findViewById(R.id.text3);

                            // Each row shows the description, barcode and location number.
                            text1.setText((String) item.getValue("DESCRIPTION"));
                            text2.setText((String) item.getValue("BARCODE"));
                            text3.setText((String) item.getValue("LOCATIONNUM"));

                            return view;
                        }
                    };
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject item = (DataObject)parent.getItemAtPosition(position);
                // Each pick overwrites the storeroom chosen before, so the products that follow
                // belong to the last storeroom picked.
                getAppContext().put("CURRENTSTOREROOMID", item.getValue("LOCATIONID"));
        Intent intent = new Intent(InvStoreRoomList.this, InvProductList.class);
        // CLEAR_TOP removes screens above an existing InvProductList instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

	}

	@Override
	public void onBackPressed(){
		// Back goes through cancelTransaction, as on every screen of this flow.
		cancelTransaction();
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}
}
