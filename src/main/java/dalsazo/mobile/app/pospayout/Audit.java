/*
 * Records a point-of-sale payout (sangria) for the POS and asset chosen earlier, which it reads
 * from the shared app context in onCreate. When the commit button is clicked, commitWorkflow calls
 * save, which parses the twelve audit fields with the seal and comment text and writes one payout
 * record through the DB manager, then runs the ONSUCCESS runnable. A nested Juno driver, attached
 * at the end of onCreate, can deliver a device report. It then clears, disables and refills the
 * audit fields and sets isJuno and junoCache, which save reads to tag the record and promote the
 * cache.
 */
package dalsazo.mobile.app.pospayout;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.JunoDriver;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.teltevex.juno.Report;

import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;

public class Audit extends MasterActivity implements View.OnClickListener {

    /**
     * Both formatters use the device's default locale, so the decimal separator tested in
     * parseDecimalNumber matches the one numberFormat parses.
     */
    private final DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
    private final NumberFormat numberFormat = NumberFormat.getInstance();

    private String personId;
    private String posId;
    private String assetId;
    private String assetNum;

    private Runnable onSuccess;

    private boolean isJuno;
    private JunoDriver.CacheRecord junoCache;

    /**
     * If the text contains the locale separator, numberFormat parses it; for example "12,5" in a
     * comma locale gives 12.5. Otherwise Double.parseDouble is used, whose NumberFormatException
     * is an IllegalArgumentException, so callers catch a single exception type either way.
     */
    private double parseDecimalNumber(String decimalNumber) throws IllegalArgumentException {
        if (decimalNumber.contains(String.valueOf(decimalFormatSymbols.getDecimalSeparator()))) {
            try {
                return numberFormat.parse(decimalNumber).doubleValue();
            } catch (ParseException ex) {
                throw new IllegalArgumentException(ex);
            }
        }
        else {
            return Double.parseDouble(decimalNumber);
        }
    }

    /**
     * The visit id comes from the context only when the flow started from a visit; any other
     * starting point gives 0. The cast needs CURRENTMOBILEVISITID to hold an Integer.
     */
    private int evaluateMobileVisitId(){
        return ("VISIT".equals(getAppContext().get("STARTING_POINT")) ? (int) getAppContext().get("CURRENTMOBILEVISITID") : 0);
    }

    /**
     * An empty field counts as 0.0. On bad input the field shows an error and the exception is
     * rethrown, so save stops before anything is written.
     */
    private Double evaluateAudit(int id) {
        final EditText editText = findViewById(id);
        final String value = editText.getText().toString();
        if (TextUtils.isEmpty(value)) {
            return 0.0;
        }
        else {
            try {
                final Double number = parseDecimalNumber(value);
                editText.setError(null);
                return number;
            } catch (IllegalArgumentException ex) {
                editText.setError("Número inválido.");
                throw ex;
            }
        }
    }

    /**
     * All twelve audits are evaluated before createPosPayOut, so one invalid field throws and no
     * payout row is created.
     */
    private void save() {
        final boolean isReset = ((CheckBox) findViewById(R.id.pospayout_isreset)).isChecked();
        final String bagSeal = ((EditText) findViewById(R.id.pospayout_bagseal)).getText().toString();
        final String removedSeal = ((EditText) findViewById(R.id.pospayout_removedseal)).getText().toString();
        final String placedSeal = ((EditText) findViewById(R.id.pospayout_placedseal)).getText().toString();
        final String comments = ((EditText) findViewById(R.id.pospayout_comments)).getText().toString();

        final Double audit01 = evaluateAudit(R.id.pospayout_auditmoneyinthetubes01);
        final Double audit02 = evaluateAudit(R.id.pospayout_auditmoneytothetubes02);
        final Double audit03 = evaluateAudit(R.id.pospayout_auditmoneytothebox03);
        final Double audit04 = evaluateAudit(R.id.pospayout_auditchangereturn04);
        final Double audit05 = evaluateAudit(R.id.pospayout_auditexcess05);
        final Double audit06 = evaluateAudit(R.id.pospayout_auditreleaseoftubes06);
        final Double audit07 = evaluateAudit(R.id.pospayout_auditfillingtubes07);
        final Double audit08 = evaluateAudit(R.id.pospayout_auditcashsales08);
        final Double audit09 = evaluateAudit(R.id.pospayout_auditcashedbills09);
        final Double audit10 = evaluateAudit(R.id.pospayout_auditchargekey10);
        final Double audit11 = evaluateAudit(R.id.pospayout_auditsaleswithkey11);
        final Double audit12 = evaluateAudit(R.id.pospayout_auditmoneydispensedmanually12);

        final int mobileVisitId = evaluateMobileVisitId();

        getDBManagerInstance().createPosPayOut(posId, assetNum, personId, isReset, bagSeal, removedSeal, placedSeal, comments,
                                               isJuno, mobileVisitId, audit01, audit02, audit03, audit04, audit05, audit06,
                                               audit07, audit08, audit09, audit10, audit11, audit12);
        // The cached report is promoted only after the payout is created, and only when the values
        // came from a Juno report that had a cache record.
        if (isJuno && junoCache != null) {
            getDBManagerInstance().promoteJunoCache(junoCache.getGuid(), posId);
        }
    }

    /**
     * Any exception from save is logged to Crashlytics and shown as a toast. The return skips
     * onSuccess, so the user stays on the form to correct it.
     */
    private void commitWorkflow() {
        try {
            save();
            Toast.makeText(this, "Sangria finalizada com sucesso.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "Erro ao salvar a sangria.", Toast.LENGTH_LONG).show();
            return;
        }
        // Runs outside the try, so it is reached only after a successful save.
        onSuccess.run();
    }

    /**
     * Connects a Juno device to this form: the base class drives the trigger, protocol and
     * feedback views, and onReport copies the device's audit values into the fields.
     */
    private static final class PosPayOutJunoDriver extends JunoDriver {

        private final Audit activity;

        public PosPayOutJunoDriver(Bundle savedInstanceState, Audit activity) {
            // The asset id must already be read and the layout set, because the constructor looks
            // up the activity's views.
            super(activity.assetId, new PosPayOutCache(activity), savedInstanceState, activity,
                  activity.findViewById(R.id.pospayout_juno), (TextView) activity.findViewById(R.id.pospayout_juno_triggerbutton),
                  (Spinner)activity.findViewById(R.id.pospayout_juno_triggerprotocol), activity.findViewById(R.id.pospayout_juno_triggerprotocollabel),
                  activity.findViewById(R.id.pospayout_juno_feedback), (ImageView)activity.findViewById(R.id.pospayout_juno_feedbackicon),
                  (TextView) activity.findViewById(R.id.pospayout_juno_feedbackmessage), activity.findViewById(R.id.pospayout_juno_battery));
            this.activity = activity;
            // Starts in manual-entry mode; only onReport switches the activity to device values.
            this.activity.isJuno = false;
            this.activity.junoCache = null;
        }

        /**
         * Every audit field is blanked and locked before a report is applied, so entries missing
         * from the report stay empty and are saved as 0.0, and device values cannot be edited.
         */
        private void clearAndDisableAudits() {
            EditText et = activity.findViewById(R.id.pospayout_auditmoneyinthetubes01);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditmoneytothetubes02);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditmoneytothebox03);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditchangereturn04);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditexcess05);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditreleaseoftubes06);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditfillingtubes07);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditcashsales08);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditcashedbills09);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditchargekey10);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditsaleswithkey11);
            et.setEnabled(false);
            et.setText("");

            et = activity.findViewById(R.id.pospayout_auditmoneydispensedmanually12);
            et.setEnabled(false);
            et.setText("");
        }

        /**
         * The machine entry name selects the field. A digits-only name drops its leading zeros, so
         * "07" maps to field 7. Names outside 1 to 12 match no case and are ignored.
         */
        private void fillAudit(Report.MachineInfo machineInfo) {
            String id = machineInfo.getName();
            if (!id.isEmpty() && TextUtils.isDigitsOnly(id)) {
                id = String.valueOf(Integer.parseInt(id));
            }
            View v = null;
            switch (id) {
                case "1":
                    v = activity.findViewById(R.id.pospayout_auditmoneyinthetubes01);
                    break;
                case "2":
                    v = activity.findViewById(R.id.pospayout_auditmoneytothetubes02);
                    break;
                case "3":
                    v = activity.findViewById(R.id.pospayout_auditmoneytothebox03);
                    break;
                case "4":
                    v = activity.findViewById(R.id.pospayout_auditchangereturn04);
                    break;
                case "5":
                    v = activity.findViewById(R.id.pospayout_auditexcess05);
                    break;
                case "6":
                    v = activity.findViewById(R.id.pospayout_auditreleaseoftubes06);
                    break;
                case "7":
                    v = activity.findViewById(R.id.pospayout_auditfillingtubes07);
                    break;
                case "8":
                    v = activity.findViewById(R.id.pospayout_auditcashsales08);
                    break;
                case "9":
                    v = activity.findViewById(R.id.pospayout_auditcashedbills09);
                    break;
                case "10":
                    v = activity.findViewById(R.id.pospayout_auditchargekey10);
                    break;
                case "11":
                    v = activity.findViewById(R.id.pospayout_auditsaleswithkey11);
                    break;
                case "12":
                    v = activity.findViewById(R.id.pospayout_auditmoneydispensedmanually12);
                    break;
            }
            if (v == null) {
                return;
            }
            ((EditText)v).setText(machineInfo.getValue());
        }

        @Override
        protected void onReport(Report report, CacheRecord cache) {
            clearAndDisableAudits();
            // Each machine entry in the report's audit list is routed to its field.
            for (Report.MachineInfo mi : report.getAudits()) {
                fillAudit(mi);
            }
            // Set after filling, so save tags the record as coming from Juno and can promote this
            // cache.
            this.activity.isJuno = true;
            this.activity.junoCache = cache;
        }

        /**
         * Supplies the driver with the stored Juno cache for the current POS.
         */
        private static class PosPayOutCache implements JunoDriver.Cache {

            private final Audit activity;

            PosPayOutCache(Audit activity) {
                this.activity = activity;
            }

            @Override
            public JunoDriver.CacheRecord get() {
                // Reads posId from the activity when get is called, so it sees the value set in
                // onCreate.
                final DataObject record = this.activity.getDBManagerInstance().getJunoCache(this.activity.posId);
                // No stored record means no cache, and null is returned.
                if (record == null) {
                   return null;
                }
                return JunoDriver.CacheRecord.create(record);
            }

        }

    }

    /**
     * Reads all POS and asset values from the context before building the view. The casts need
     * CURRENTPOSCUMULATIVE to hold a Boolean and ONSUCCESS to hold a Runnable.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        personId = getUserSessionUtilsInstance().getFromSession("PERSONID");

        posId = (String) getAppContext().get("CURRENTPOSID");
        final String posName = (String) getAppContext().get("CURRENTPOSNAME");

        assetId = (String) getAppContext().get("CURRENTASSETID");
        assetNum = (String) getAppContext().get("CURRENTASSETNUM");

        final String modelNum = (String) getAppContext().get("CURRENTMODELNUM");
        final String title2 = assetNum + " – " + modelNum;

        final boolean isCumulative = (boolean) getAppContext().get("CURRENTPOSCUMULATIVE");

        onSuccess = (Runnable) getAppContext().get("ONSUCCESS");

        setContentView(R.layout.activity_pospayout_audit);

        findViewById(R.id.pospayout_commit).setOnClickListener(this);

        ((TextView) findViewById(R.id.pospayout_title1)).setText(posName);
        ((TextView) findViewById(R.id.pospayout_title2)).setText(title2);

        // For a non-cumulative POS the reset checkbox and its container are hidden. save still
        // reads the checkbox state.
        if (!isCumulative) {
            findViewById(R.id.pospayout_isresetcontainer).setVisibility(View.GONE);
            findViewById(R.id.pospayout_isreset).setVisibility(View.GONE);
        }

        // Created after setContentView because the driver's constructor finds its views in this
        // layout.
        new PosPayOutJunoDriver(savedInstanceState, this).attach();
    }

    /**
     * Back cancels the transaction instead of only closing this screen.
     */
    @Override
    public void onBackPressed() {
        cancelTransaction();
    }

    /**
     * Only the commit button is registered with this listener, so any click commits.
     */
    @Override
    public void onClick(View view) {
        commitWorkflow();
    }

}
