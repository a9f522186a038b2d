/*
 * Lists the open visits and lets the user pick one to work on. The overridden hooks supply the
 * rows, their row layout and the click listener. Rows come from getOpenVisitsList whatever the
 * search value, and the title and search field are hidden. The list reloads in onResume, so
 * changes made on later screens show when the user returns. A row tap copies the visit's ids and
 * asset fields into the shared app context and opens VisitDetail.
 */
package dalsazo.mobile.app.visit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldTitledActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class VisitsList extends ListSearchFieldTitledActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hidden because this screen shows no title text and takes no search input; getTitleText
        // returns null to match.
        title.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);
    }


    @Override
    protected AdapterView.OnItemClickListener getOnListItemClickListener() {
        return this;
    }

    @Override
    protected String getTitleText() {
        return null;
    }


    @Override
    protected List<DataObject> getDataList(String currentSearchValue) {
        return getDBManagerInstance().getOpenVisitsList();
    }


    @Override
    protected ListRowAdapter getAdapter(List<DataObject> datalist) {
        return new ListRowAdapter(this, R.layout.row_list_visit, datalist) {

            @Override
            public View setValues(View convertView, DataObject data) {
                String visitnum = (String) data.getValue("VISITNUM");
                String visittype = (String) data.getValue("VISIT_TYPE");
                String custTradingname = (String) data.getValue("CUST_TRADINGNAME");
                String posName = (String) data.getValue("POS_POSNAME");
                String assetnum = (String) data.getValue("ASSET_ASSETNUM");
                String modelNum = (String) data.getValue("MODELNUM");

                // Turns a null asset number into "", so the concatenation below doesn't print
                // "null" for it.
                if (TextUtils.isEmpty(assetnum))
                    assetnum = "";

                String line2Text = TextUtils.isEmpty(posName) ? assetnum : assetnum + ((TextUtils.isEmpty(assetnum)) ? posName : " – " + posName);
                String line3Text = TextUtils.isEmpty(modelNum) ? "" : modelNum;


                ((TextView) convertView.findViewById(R.id.visits_line1)).setText(custTradingname);
                ((TextView) convertView.findViewById(R.id.visits_line2)).setText(line2Text);
                ((TextView) convertView.findViewById(R.id.visits_line3)).setText(line3Text);
                ((TextView) convertView.findViewById(R.id.visits_visittype)).setText(visittype.toUpperCase());
                ((TextView) convertView.findViewById(R.id.visits_visitnum)).setText(visitnum);

                return convertView;
            }
        };
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilt on every resume with no search value, which getDataList ignores anyway.
        loadList(null);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DataObject dataObject = (DataObject) parent.getItemAtPosition(position);

        // The visit screens cast this value to Integer when they read it back, so MOBILEVISITID
        // must hold an Integer.
        getAppContext().put("CURRENTMOBILEVISITID", dataObject.getValue("MOBILEVISITID"));
        getAppContext().put("VISIT_STATUS", dataObject.getValue("STATUS"));

        getAppContext().put("ASSET_ASSETNUM", dataObject.getValue("ASSET_ASSETNUM"));
        getAppContext().put("ASSET_BARCODE", dataObject.getValue("ASSET_BARCODE"));
        getAppContext().put("MODELNUM", dataObject.getValue("MODELNUM"));

        getAppContext().put("CURRENTCUSTOMERNUM", dataObject.getValue("CUST_CUSTOMERNUM"));

        startActivity(new Intent(this, VisitDetail.class));
    }
}
