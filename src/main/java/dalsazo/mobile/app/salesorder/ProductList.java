/*
 * Lists the products priced for the current customer, searchable through the scanner list base
 * class, and hands the tapped product to ProductDetails. onCreate first removes every
 * CURRENTPRODUCT* entry and CURRENTQTY, so a line edited earlier cannot carry over into the next
 * selection. A tap then refills those keys with a null UUID, which ProductDetails treats as a new
 * line, and a starting quantity of 1.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.List;

public class ProductList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

	private void resetCurrentProductContextData(){
		getAppContext().remove("CURRENTPRODUCTUUID");
		getAppContext().remove("CURRENTPRODUCTID");
		getAppContext().remove("CURRENTPRODUCTNUM");
		getAppContext().remove("CURRENTPRODUCTNAME");
		getAppContext().remove("CURRENTPRODUCTBARCODE");
		getAppContext().remove("CURRENTQTY");
		getAppContext().remove("CURRENTPRODUCTUNITSALESPRICE");
		getAppContext().remove("CURRENTPRODUCTSUGGESTEDPRICE");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resetCurrentProductContextData();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject data = (DataObject) parent.getItemAtPosition(position);
		// The UUID is stored as null rather than removed, and ProductDetails treats both the same.
		// The quantity is boxed as a double because ProductDetails casts CURRENTQTY to Double. No
		// unit sales price is set, so the line starts from the suggested price.
		getAppContext()
				.put("CURRENTPRODUCTUUID", null)
		    	.put("CURRENTPRODUCTID", data.getValue("PRODUCTID"))
		    	.put("CURRENTPRODUCTNUM", data.getValue("PRODUCTNUM"))
		    	.put("CURRENTPRODUCTNAME", data.getValue("NAME"))
		    	.put("CURRENTPRODUCTBARCODE", data.getValue("BARCODE"))
                .put("CURRENTQTY", (double) 1)
				.put("CURRENTPRODUCTSUGGESTEDPRICE", data.getValue("SUGGESTEDPRICE"));
		// CLEAR_TOP clears any activities above an existing ProductDetails on the back stack
		// before it is shown.
		Intent intent = new Intent(this, ProductDetails.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		cancelTransaction(new Runnable(){
			@Override
			public void run() {
				getAppContext().remove("CURRENTSALESORDERDETAILSDATA");
				getAppContext().remove("CURRENT_SALESORDER_SIGNATURE");
				getAppContext().remove("CURRENTNAME");
				getAppContext().remove("CURRENTPHYSICALID");
			}
		});
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

	@Override
	protected List<DataObject> getDataList(String searchValue) {
		// Results are limited to the customer held in CURRENTCUSTOMERID and reloaded for each
		// search value.
		String customerId = (String) getAppContext().get("CURRENTCUSTOMERID");
		return getDBManagerInstance().getProductPriceList(searchValue, customerId);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataList) {
		return new ListRowAdapter(this, R.layout.salesorder_product_row_list_default, dataList) {
			@Override
			public View setValues(View view, DataObject dataObject) {
				((TextView) view.findViewById(R.id.product_name)).setText((String) dataObject.getValue("NAME"));
				((TextView) view.findViewById(R.id.product_num)).setText((String) dataObject.getValue("PRODUCTNUM"));
				TextView productBarcode = (TextView) view.findViewById(R.id.product_barcode);
				String barcode = (String) dataObject.getValue("BARCODE");
				// Only a non-empty barcode is wrapped in parentheses.
				if (!TextUtils.isEmpty(barcode)) barcode = String.format("(%s)", barcode);
				productBarcode.setText(barcode);
				TextView textPrice = (TextView) view.findViewById(R.id.product_price);
				// The suggested price is rounded to two places HALF_EVEN and shown with the
				// locale's separators, e.g. 19.9 as "R$ 19.90".
				BigDecimal price = new BigDecimal((Double) dataObject.getValue("SUGGESTEDPRICE"));
				DecimalFormat df = new DecimalFormat("#,###,##0.00");
				String formattedPrice = String.format("R$ %s", df.format(price.setScale(2, RoundingMode.HALF_EVEN)));
				textPrice.setText(formattedPrice);
				return view;
			}
		};
	}
}
