/*
 * Lists the parts gathered so far in the shared app context under "PARTLIST", one quantity/name
 * row per part. Tapping a row copies that part's fields into CURRENTPART* context keys and opens
 * PartQty. The add button opens PartList to pick another part. onClick, registered as the
 * finish-button listener, returns to the visit or SR detail screen that the "STARTING_POINT"
 * context value names.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.app.visit.VisitDetail;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PartReview extends ListFinishButtonActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String NEXT_STEP_BUTTON = "OK";

    private void startPartListActivity() {
        startActivity(new Intent(this, PartList.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The finish button is hidden, so the add button is the only button this screen shows.
        this.finishButton.setVisibility(View.GONE);
        this.addButton.setText("Adicionar Peça");
        this.addButton.setVisibility(View.VISIBLE);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPartListActivity();
            }
        });
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<DataObject> getDataList(final String search) {

        // The context holds no map until a part has been added; an empty map stands in then, so
        // the method returns an empty list instead of failing on null.
        Map<String, DataObject> parts = (Map<String, DataObject>) getAppContext().get("PARTLIST");
        if(parts == null) {
            parts = new LinkedHashMap<String, DataObject>(0);
        }

        List<DataObject> partArr = new ArrayList<DataObject>();
        // Copying the values into a new list gives the adapter its own list rather than a view
        // backed by the shared map.
        partArr.addAll(parts.values());

        return partArr;
    }

    @Override
    protected ListRowAdapter getAdapter(List<DataObject> partArr) {
        // Column text1 shows QUANTITY through toString, so every part needs a non-null QUANTITY.
        // Column text2 shows NAME.
        return new ListRowAdapter(this, R.layout.row_supplyorder_review, partArr) {
            @Override
            public View setValues(View view, DataObject part) {
                ((TextView) view.findViewById(R.id.text1)).setText(part.getValue("QUANTITY").toString());
                ((TextView) view.findViewById(R.id.text2)).setText((String) part.getValue("NAME"));
                return view;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        DataObject part = (DataObject) parent.getItemAtPosition(position);

        // The cast to Object selects String.valueOf(Object), so a missing SUPPLYID is stored as
        // the text "null" rather than causing a failure.
        getAppContext().put("CURRENTPARTID", String.valueOf((Object) part.getValue("SUPPLYID")))
                       .put("CURRENTPARTNUM", part.getValue("SUPPLYNUM"))
                       .put("CURRENTPARTNAME", part.getValue("NAME"))
                       .put("CURRENTPARTQTY", part.getValue("QUANTITY"));

        // NO_HISTORY keeps PartQty out of the back stack once the user leaves it.
        startActivity(new Intent(this, PartQty.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
    }

    @Override
    protected AdapterView.OnItemClickListener getOnListItemClickListener() {
        return this;
    }

    @Override
    public void onClick(View view) {
        String startingPoint = (String) getAppContext().get("STARTING_POINT");
        // The equals call is made on the literal, so a missing STARTING_POINT value is not an
        // error. Any value other than "VISIT", including null, leads to SrDetail.
        if ("VISIT".equals(startingPoint)) {
            startActivity(new Intent(this, VisitDetail.class).setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        } else {
            startActivity(new Intent(this, SrDetail.class).setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS));
        }
    }

    @Override
    protected View.OnClickListener getFinishButtonClickListener() {
        return this;
    }

    @Override
    protected String getFinishButtonTitle() {
        return NEXT_STEP_BUTTON;
    }

}
