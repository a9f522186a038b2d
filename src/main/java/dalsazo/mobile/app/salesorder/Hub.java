/*
 * Central screen for an order in progress. It shows the chosen customer, lists the supplies held
 * in PRODUCTLIST, and shows total quantity and price from TotalsCalculator. Tapping a supply
 * copies its fields into CURRENTPRODUCT* keys and opens ProductDetails. The add button opens
 * ProductList and the commit button opens Details, each with FLAG_ACTIVITY_CLEAR_TOP. The list's
 * height is set by hand to the sum of its row heights so every row shows at once. Commit is
 * disabled while the total quantity is zero.
 */
package dalsazo.mobile.app.salesorder;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Hub extends MasterActivity {

	//layout references
	private Button addProductButton;
	private Button commitButton;
	private ListView salesOrderSupplyList;

	private boolean salesOrderSuppliesIsEmpty(Map<String, BigDecimal> totals) {
		BigDecimal totalQty = totals.get(TotalsCalculator.SUPPLIES_AMOUNT);
		// compareTo is used rather than equals because BigDecimal.equals also compares scale, so
		// 0.00 would not equal ZERO.
		return (BigDecimal.ZERO.compareTo(totalQty) == 0);
	}

	private void refreshTotalsWidget(Map<String, BigDecimal> totals) {
		((TextView) findViewById(R.id.salesorder_qty)).setText(totals.get(TotalsCalculator.SUPPLIES_AMOUNT).toString());
		((TextView) findViewById(R.id.salesorder_total)).setText(String.format("R$ %s", new DecimalFormat("#,###,##0.00").format(totals.get(TotalsCalculator.SUPPLIES_PRICE))));

		if (salesOrderSuppliesIsEmpty(totals)) {
			commitButton.setEnabled(false);
			((TextView) findViewById(R.id.list_items_title)).setVisibility(View.INVISIBLE); // preserve the pixel size of the lbl
		}
	}

	/**
	 * Runs 10 ms after posting so the list has a laid-out width to measure rows against. For 3
	 * rows of 60 px, zero padding and a 2 px divider, the height is 180 + 2 * 2 = 184. Rows that
	 * are not ViewGroups add nothing to the sum.
	 */
	private void calculateSalesOrderSupplyListViewHeight(final ListRowAdapter adapter) {
		salesOrderSupplyList.postDelayed(new Runnable() {
			public void run() {
				int totalHeight = salesOrderSupplyList.getPaddingTop() + salesOrderSupplyList.getPaddingBottom();
				int desiredWidth = View.MeasureSpec.makeMeasureSpec(salesOrderSupplyList.getWidth(), View.MeasureSpec.EXACTLY);

				for (int i = 0; i < adapter.getCount(); i++) {
					View view = adapter.getView(i, null, salesOrderSupplyList);
					if (view instanceof ViewGroup) {
						// Each row gets match-parent width and wrap-content height params before
						// measuring, so its height follows its content at the list's exact width.
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
						view.setLayoutParams(layoutParams);
						view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
						totalHeight += view.getMeasuredHeight();
					}
				}

				ViewGroup.LayoutParams params = salesOrderSupplyList.getLayoutParams();
				params.height = totalHeight + (salesOrderSupplyList.getDividerHeight() * (adapter.getCount() - 1));

				salesOrderSupplyList.setLayoutParams(params);
				salesOrderSupplyList.requestLayout();
			}
		}, 10);
	}

	private void bindListenerToSalesOrderSuppliesList() {
		salesOrderSupplyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				DataObject product = (DataObject) adapterView.getItemAtPosition(position);

				// The cast to Object selects String.valueOf(Object), so the id values are stored
				// as their string forms.
				getAppContext()
					.put("CURRENTPRODUCTUUID", String.valueOf((Object) product.getValue("SUPPLYUUID")))
					.put("CURRENTPRODUCTID", String.valueOf((Object) product.getValue("SUPPLYID")))
					.put("CURRENTPRODUCTNUM", product.getValue("SUPPLYNUM"))
					.put("CURRENTPRODUCTNAME", product.getValue("NAME"))
					.put("CURRENTPRODUCTBARCODE", product.getValue("BARCODE"))
					.put("CURRENTQTY",product.getValue("AMOUNT"))
					.put("CURRENTPRODUCTUNITSALESPRICE",product.getValue("UNITSALESPRICE"))
					.put("CURRENTPRODUCTSUGGESTEDPRICE",product.getValue("SUGGESTEDPRICE"));

				startActivity(new Intent(getApplicationContext(), ProductDetails.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}

	private ListRowAdapter getSalesOrderSupplyAdapter(Map<String, DataObject> salesOrderSupplies) {
		Context context = getApplicationContext();

		int layout = R.layout.row_salesorder_review;
		// The adapter works on a copy of the map's values, in the map's iteration order.
		List<DataObject> supplies = new ArrayList<DataObject>(salesOrderSupplies.values());
		return new ListRowAdapter(context, layout, supplies) {
			public View setValues(View itemView, DataObject dataObj) {
				((TextView) itemView.findViewById(R.id.text1)).setText((String) dataObj.getValue("NAME"));
				{
					// The entered value is shown unrounded, e.g. 2.0 shows "2", 0.5 shows "0.5" and
					// 0.1 shows "0.1".
					BigDecimal bd = BigDecimal.valueOf((Double) dataObj.getValue("AMOUNT"));
					String qtdeStr = bd.stripTrailingZeros().toPlainString();
					((TextView) itemView.findViewById(R.id.text2)).setText(String.format("Qtde:  %s", qtdeStr));
				}
				{
					// new BigDecimal(double) keeps the exact binary value before rounding to cents
					// with HALF_EVEN. For example, 2.675 is stored as 2.67499999…, so it shows as
					// 2.67.
					BigDecimal bd = new BigDecimal((Double) dataObj.getValue("UNITSALESPRICE"));
					TextView labelView = (TextView) itemView.findViewById(R.id.text3);
					labelView.setText(String.format("R$ %s", new DecimalFormat("#,###,##0.00").format(bd.setScale(2, RoundingMode.HALF_EVEN))));
					//set color
					itemView.setBackgroundColor(Color.WHITE);
				}

				return itemView;
			}
		};
	}

	private void bindListeners() {
		addProductButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),ProductList.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});

		commitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(),Details.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
		});
	}

	private void initializeSalesOrderSupplyList() {
		// A missing PRODUCTLIST yields an empty list and zero totals, which leaves commit
		// disabled.
		Map<String, DataObject> supplies = (Map<String, DataObject>) getAppContext().get("PRODUCTLIST");
		if (supplies == null)
			supplies = new LinkedHashMap<String, DataObject>(10);

		ListRowAdapter adapter = getSalesOrderSupplyAdapter(supplies);
		salesOrderSupplyList.setAdapter(adapter);
		bindListenerToSalesOrderSuppliesList();
		calculateSalesOrderSupplyListViewHeight(adapter);
		refreshTotalsWidget(TotalsCalculator.call(supplies));
	}

	private void refreshCustomerWidget() {
		((TextView) findViewById(R.id.signature_name)).setText((String) getAppContext().get("CURRENTCUSTOMERNAME"));
		((TextView) findViewById(R.id.customer_tradingname)).setText((String) getAppContext().get("CURRENTCUSTOMERTRADINGNAME"));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_salesorder_hub);

		addProductButton = (Button) findViewById(R.id.add_products);
		commitButton = (Button) findViewById(R.id.salesorder_commit);
		salesOrderSupplyList = (ListView) findViewById(R.id.salesordersupply_list);

		refreshCustomerWidget();
		initializeSalesOrderSupplyList();
		bindListeners();
	}

	/**
	 * Same cleanup as in Details: the details snapshot and signature keys go, while PRODUCTLIST
	 * and the customer keys stay.
	 */
	public void onBackPressed() {
		cancelTransaction(new Runnable() {
			public void run() {
				getAppContext().remove("CURRENTSALESORDERDETAILSDATA");
				getAppContext().remove("CURRENT_SALESORDER_SIGNATURE");
				getAppContext().remove("CURRENTNAME");
				getAppContext().remove("CURRENTPHYSICALID");
			}
		});
	}
}
