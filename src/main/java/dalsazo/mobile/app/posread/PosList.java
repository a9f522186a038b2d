/*
 * Lists the points of sale that match the search filter, with each row showing the customer
 * trading name, point of sale name and asset number, and opens the Planogram reading screen for
 * the chosen one. If the chosen point of sale already has a stored reading, an alert is shown and
 * nothing starts. Otherwise the point of sale and asset fields are copied into the app context
 * under the keys that Planogram reads in onCreate.
 */
package dalsazo.mobile.app.posread;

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
    private static final String ALERT_TITLE = "Atenção";
    private static final String ALERT_PENDING_READING_MSG = "Já foi feita uma leitura para este ponto de venda. Envie as informações para o servidor antes de criar uma nova leitura.";
    private static final String ALERT_CLOSE_BUTTON = "Fechar";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected List<DataObject> getDataList(String filter) {
        return this.getDBManagerInstance().getPosList(filter);
    }

    @Override
    protected ListRowAdapter getAdapter(List<DataObject> dataList) {
        return new ListRowAdapter(this, R.layout.row_list_default, dataList) {

            @Override
            public View setValues(View row, DataObject data) {
                TextView text1 = (TextView) row.findViewById(R.id.text1);
                text1.setText((String) data.getValue("CUSTOMERTRADINGNAME"));

                TextView text2 = (TextView) row.findViewById(R.id.text2);
                text2.setText((String) data.getValue("POSNAME"));

                TextView text3 = (TextView) row.findViewById(R.id.text3);
                text3.setText((String) data.getValue("ASSETNUM"));

                return row;
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The adapter holds DataObject rows, so the clicked item can be cast directly.
        final DataObject selectedPos = (DataObject) parent.getItemAtPosition(pos);
        final String selPosId = (String) selectedPos.getValue("POSID");

        // Verifica se já existe leitura cadastrada para esse POS.
        if (this.getDBManagerInstance().getPosRead(selPosId) != null) {
            this.showAlertMessage(ALERT_TITLE, ALERT_PENDING_READING_MSG, ALERT_CLOSE_BUTTON);
            return;
        }

        // Values are copied unchanged. Planogram casts the id, name and number values to String
        // and CUMULATIVE to Boolean, so the list query must return those types.
        this.getAppContext().put("CURRENTPOSID", selectedPos.getValue("POSID"));
        this.getAppContext().put("CURRENTPOSNAME", selectedPos.getValue("POSNAME"));
        this.getAppContext().put("CURRENTPOSCUMULATIVE", selectedPos.getValue("CUMULATIVE"));
        this.getAppContext().put("CURRENTASSETID", selectedPos.getValue("ASSETID"));
        this.getAppContext().put("CURRENTASSETNUM", selectedPos.getValue("ASSETNUM"));
        this.getAppContext().put("CURRENTMODELNUM", selectedPos.getValue("MODELNUM"));

        Intent planogram = new Intent(this, Planogram.class);
        this.startActivity(planogram);
    }

    @Override
    public void onBackPressed() {
        this.cancelTransaction();
    }

    @Override
    protected AdapterView.OnItemClickListener getOnListItemClickListener() {
        // The activity handles its own list item clicks through onItemClick.
        return this;
    }
}
