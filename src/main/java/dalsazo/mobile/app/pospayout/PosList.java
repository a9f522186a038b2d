/*
 * Searchable list of points of sale loaded through getPosList with the current filter. Each row
 * shows the customer trading name, POS name and asset number. Tapping a row copies its POS and
 * asset fields into the shared app context and starts Audit, which reads those same keys in its
 * onCreate.
 */
package dalsazo.mobile.app.pospayout;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldScannerActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class PosList extends ListSearchFieldScannerActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<DataObject> getDataList(String filter) {
        return getDBManagerInstance().getPosList(filter);
    }

    @Override
    protected ListRowAdapter getAdapter(List<DataObject> dataRows) {
        return new ListRowAdapter(this, R.layout.row_list_default, dataRows) {

            @Override
            public View setValues(View row, DataObject dataRow) {
                ((TextView) row.findViewById(R.id.text1)).setText((String)dataRow.getValue("CUSTOMERTRADINGNAME"));
                ((TextView) row.findViewById(R.id.text2)).setText((String)dataRow.getValue("POSNAME"));
                ((TextView) row.findViewById(R.id.text3)).setText((String)dataRow.getValue("ASSETNUM"));
                return row;
            }

        };
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The values stored here are the ones Audit casts: POSID, POSNAME, ASSETID, ASSETNUM and
        // MODELNUM as Strings, and CUMULATIVE as a Boolean.
        DataObject selectedPos = (DataObject) adapterView.getItemAtPosition(position);

        getAppContext().put("CURRENTPOSID", selectedPos.getValue("POSID"));
        getAppContext().put("CURRENTPOSNAME", selectedPos.getValue("POSNAME"));
        getAppContext().put("CURRENTPOSCUMULATIVE", selectedPos.getValue("CUMULATIVE"));
        getAppContext().put("CURRENTASSETID", selectedPos.getValue("ASSETID"));
        getAppContext().put("CURRENTASSETNUM", selectedPos.getValue("ASSETNUM"));
        getAppContext().put("CURRENTMODELNUM", selectedPos.getValue("MODELNUM"));

        // Audit reads the context in its onCreate, so every put must happen before this start.
        startActivity(new Intent(PosList.this, Audit.class));
    }

    /**
     * Back cancels the whole transaction, matching Audit.
     */
    @Override
    public void onBackPressed() { cancelTransaction(); }

    @Override
    protected AdapterView.OnItemClickListener getOnListItemClickListener() {
        return this;
    }

}
