/*
 * Captures a handwritten signature for the current visit and stores it as text on the visit
 * record. onCreate finds the buttons and container, prepareView adds a white drawing view that
 * fills the container, and bindListeners wires the buttons; they run in that order because both
 * helpers use the found views. The sign button stays disabled until the drawing view reports a
 * stroke through its sign listener, and clear disables it again. Signing reads the visit id and a
 * success callback from the shared app context, writes the encoded image, then runs the callback.
 */
package dalsazo.mobile.app.visit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.SignatureDrawArea;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public class VisitCaptureSignature extends MasterActivity {

    private SignatureDrawArea signatureDrawArea;
    private Button clearButton, signButton;
    private LinearLayout layoutContent;

    private void prepareView() {
        signatureDrawArea = new SignatureDrawArea(this);
        signatureDrawArea.setBackgroundColor(Color.WHITE);
        layoutContent.addView(signatureDrawArea, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Disabled at the start so an empty area can't be submitted; the sign listener turns it
        // on.
        signButton.setEnabled(false);
    }

    private void bindListeners() {
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                signatureDrawArea.clear();
                signButton.setEnabled(false);
            }
        });

        signButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Turns on the container's drawing cache before the container, not just the
                // drawing view, is passed to encodeSignature.
                layoutContent.setDrawingCacheEnabled(true);
                String imageAsText = signatureDrawArea.encodeSignature(layoutContent);

                Integer visitId = (Integer) getAppContext().get("CURRENTMOBILEVISITID");
                Runnable onSuccess = (Runnable) getAppContext().get("ONSUCCESS");

                getDBManagerInstance().updateVisit(visitId, "VISIT_STATE_ADD_SIGNATURE_STEP2", null, null, null, null, null, imageAsText, null, null);

                // Runs only after updateVisit returns, so the callback comes after the write in
                // call order.
                onSuccess.run();
            }
        });


        signatureDrawArea.setOnSignListener(new SignatureDrawArea.OnSignListener() {
            public void onSign(SignatureDrawArea signatureView) {
                signButton.setEnabled(true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is set, so this comes
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        clearButton = (Button) findViewById(R.id.clear);
        signButton = (Button) findViewById(R.id.getsign);
        layoutContent = (LinearLayout) findViewById(R.id.signatureArea);
        prepareView();
        bindListeners();
    }

    @Override
    public void onBackPressed() {
        cancelTransaction();
    }
}
