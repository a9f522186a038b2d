/*
 * Reads a starting kilometre reading using the km layout shared with VisitStopKM, whose prompt is
 * set in code. A click parses the field. On success the state, a start timestamp, the reading and
 * the status go into the shared app context, a background thread persists them through
 * processData, and VisitDetail opens with CLEAR_TOP. processData reads its values back from the
 * context, so the puts must come before the thread starts.
 */
package dalsazo.mobile.app.visit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;

public class VisitStartKM extends MasterActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_visit_km);

        findViewById(R.id.visit_km_next_step).setOnClickListener(this);

        ((TextView) findViewById(R.id.visit_km_label)).setText("Informe a quilometragem inicial:");
    }


    @Override
    public void onClick(View v) {
        EditText _km = (EditText) findViewById(R.id.visit_km);

        String startKmStr = _km.getText().toString();
        Integer startKm = null;

        // "15230" parses to 15230; empty text, non-digits or values beyond Integer range such as
        // "3000000000" throw, show the required error and return before any context change.
        try {
            startKm = Integer.parseInt(startKmStr);
            _km.setError(null);
        } catch (Exception e) {
            _km.setError(getString(R.string.error_field_required));
            return;
        }

        getAppContext().put("VISIT_STATE", "VISIT_STATE_START_DESLOC");
        getAppContext().put("START_DESLOC_TS", new Date());
        getAppContext().put("START_KM", startKm);
        // Removes any final reading left in the context, so only the new start reading is present
        // until VisitStopKM stores a new one.
        getAppContext().remove("FINISH_KM");
        getAppContext().put("VISIT_STATUS", "Em deslocamento");
        // The write runs off the UI thread; failures are only printed, and the navigation below
        // does not wait for it.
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
        Date startDeslocTS = (Date) getAppContext().get("START_DESLOC_TS");
        Integer kmstart = (Integer) getAppContext().get("START_KM");
        String visitStatus = (String) getAppContext().get("VISIT_STATUS");

        getDBManagerInstance().updateVisit(currentId, "VISIT_STATE_START_DESLOC", startDeslocTS, visitStatus, kmstart, "0", "0");
    }

}
