/*
 * Reads the final kilometre reading, mirroring VisitStartKM on the same km layout. A valid integer
 * is stored as FINISH_KM, together with the arrival state and the status, in the shared app
 * context. processData then writes them to the visit on a background thread, and VisitDetail opens
 * with CLEAR_TOP. The context writes come first because processData reads them back.
 */
package dalsazo.mobile.app.visit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class VisitStopKM extends MasterActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_km);

        findViewById(R.id.visit_km_next_step).setOnClickListener(this);

        ((TextView) findViewById(R.id.visit_km_label)).setText("Informe a quilometragem final:");
    }


    @Override
    public void onClick(View v) {
        EditText _km = (EditText) findViewById(R.id.visit_km);

        String finishKmStr = _km.getText().toString();
        Integer finishKm = null;


        // Same parsing rule as the start screen: empty, non-numeric or out-of-range text shows the
        // required error and leaves the context untouched.
        try {
            finishKm = Integer.parseInt(finishKmStr);
            _km.setError(null);
        } catch (Exception e) {
            _km.setError(getString(R.string.error_field_required));
            return;
        }


        getAppContext().put("VISIT_STATE", "VISIT_STATE_ARRIVAL");
        getAppContext().put("FINISH_KM", finishKm);
        getAppContext().put("VISIT_STATUS", "Em deslocamento");
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    processData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        Intent intent = new Intent(this, VisitDetail.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void onBackPressed() {
        cancelTransaction();
    }


    private void processData() {
        Integer currentId = (Integer) getAppContext().get("CURRENTMOBILEVISITID");
        Integer finishKm = (Integer) getAppContext().get("FINISH_KM");
        String visitStatus = (String) getAppContext().get("VISIT_STATUS");

        // No timestamp is passed here, and the final reading goes in the same argument slot that
        // VisitStartKM uses for the start reading.
        getDBManagerInstance().updateVisit(currentId, "VISIT_STATE_ARRIVAL", null, visitStatus, finishKm, "0", "0");
    }

}
