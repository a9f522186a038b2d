/*
 * Shows a meter-reading form for one point of sale's asset and stores the reading when the commit
 * button is pressed. It takes the selected point of sale and asset from the app context and builds
 * one amount field per asset meter from the database. Each field is indexed twice: by meter id for
 * validation and saving, and by a normalized product order so a Juno report can fill fields by
 * counter name. A Juno report clears and disables the fields, then fills the matching ones and
 * marks the reading as Juno-made with its cache record, which save then promotes. Both maps must
 * exist before loadPlanogram runs, and the driver is attached last, after the fields exist.
 */
package dalsazo.mobile.app.posread;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.JunoDriver;
import dalsazo.mobile.util.model.DataObject;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.teltevex.juno.Report;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class Planogram extends MasterActivity implements View.OnClickListener {
    private String personId;
    private String posId;
    private String posName;
    private String assetId;
    private String assetNum;
    /**
     * Maps each meter id to its amount field; filled by ItemAdapter.index and read by validation,
     * save and the Juno driver when it clears the form.
     */
    private Map<String, EditText> amountViewByAssetMeterId;
    /**
     * Maps the same fields by product order: digit-only orders lose leading zeros, and empty
     * orders get a random bracketed key; used to match Juno counter names.
     */
    private Map<String, EditText> amountViewByCanonicalProductOrder;
    /**
     * Set to false by the driver constructor and to true only in onReport; save passes it to
     * createPosRead and uses it to decide whether to promote junoCache.
     */
    private boolean isJuno;
    private JunoDriver.CacheRecord junoCache;
    /**
     * Taken from the app context and run only after a successful save.
     */
    private Runnable onSuccess;

    /**
     * Inflates every meter row at once into the container instead of a recycling list, so each
     * getView call gets a null convertView, which the adapter requires. Each call also registers
     * the row's field in both maps. When the list is null or empty, nothing is added and the
     * footer stays hidden.
     */
    private void loadPlanogram() {
        List<DataObject> items = getDBManagerInstance().getAssetMeterList(posId);
        if (items != null && !items.isEmpty()) {
            ViewGroup container = (ViewGroup) this.findViewById(R.id.posread_planogram);
            ArrayAdapter<DataObject> adapter = new ItemAdapter(this, container, items);
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = adapter.getView(i, null, container);
                container.addView(item);
            }
            RelativeLayout footer = (RelativeLayout) this.findViewById(R.id.posread_planogram_footer);
            footer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the current mobile visit id only when the flow started from a visit; otherwise it
     * returns 0, and save passes that value to createPosRead.
     */
    private int evaluateMobileVisitId() {
        if (!"VISIT".equals(this.getAppContext().get("STARTING_POINT"))) {
            return 0;
        }

        return (Integer) this.getAppContext().get("CURRENTMOBILEVISITID");
    }

    /**
     * Bounds are set to the intrinsic size because setError with a drawable draws the icon only
     * once its bounds are set.
     */
    private Drawable getIconForRequiredError() {
        Drawable drawable = this.getResources().getDrawable(R.drawable.ic_required);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    /**
     * Checks every field in one pass instead of stopping at the first empty one. Empty fields get
     * a required error, filled fields have theirs cleared, and a single toast is shown if any
     * field is empty. Only emptiness is checked; a parse failure later in save is caught by
     * commitWorkflow.
     */
    private boolean validateAssetMeters() {
        boolean hasError = false;
        for (Map.Entry<String, EditText> e : this.amountViewByAssetMeterId.entrySet()) {
            if (TextUtils.isEmpty(e.getValue().getText().toString())) {
                e.getValue().setError("obrigatório", this.getIconForRequiredError());
                hasError = true;
            } else {
                e.getValue().setError(null);
            }
        }
        if (!hasError) {
            return true;
        }
        Toast.makeText(this, "Preencha todas as leituras.", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void save() {
        // Assetmeters.
        Map<String, DataObject> assetlist = new LinkedHashMap<>(10);
        // Builds one assetmeter record per field, keyed by meter id. The amount is parsed as an
        // int, so validateAssetMeters must have passed first, or an empty field would make
        // parseInt throw.
        for (Map.Entry<String, EditText> e : this.amountViewByAssetMeterId.entrySet()) {
            String assetmeterid = e.getKey();
            String amountstr = e.getValue().getText().toString();
            DataObject assetmeter = new DataObject("assetmeter");
            assetmeter.setValue("ASSETMETERID", assetmeterid);
            assetmeter.setValue("AMOUNT", Integer.parseInt(amountstr));
            assetlist.put(assetmeterid, assetmeter);
        }

        // Garbage.
        EditText nonbillableamountview = (EditText) this.findViewById(R.id.posread_nonbillableamount);
        // An empty field counts as 0; for example, a blank nonbillable field and a total of "35"
        // are saved as 0 and 35.
        Integer nonbillableamount = TextUtils.isEmpty(nonbillableamountview.getText()) ?
                0 : Integer.parseInt(String.valueOf(nonbillableamountview.getText()));

        // Total.
        EditText totalcountview = (EditText) this.findViewById(R.id.posread_totalcount);
        Integer totalcount = TextUtils.isEmpty(totalcountview.getText()) ?
                0 : Integer.parseInt(String.valueOf(totalcountview.getText()));

        // Consumo Zerado.
        CheckBox isresetview = (CheckBox) this.findViewById(R.id.posread_isreset);
        // Read even when the checkbox is hidden for non-cumulative readings.
        boolean isreset = isresetview.isChecked();

        // Visit ID (only if the reading is trigged inside an append reading visit operation)
        int mobilevisitid = this.evaluateMobileVisitId();

        // Persist
        this.getDBManagerInstance().createPosRead(
                nonbillableamount, totalcount, isreset, this.posId, this.posName, this.assetNum,
                this.personId, this.isJuno, mobilevisitid, assetlist.values());

        // Only promote cache when the current reading is made by JUNO.
        if (this.isJuno && this.junoCache != null) {
            // Runs only after createPosRead returns without throwing; the cache record is promoted
            // by its guid against this point of sale.
            this.getDBManagerInstance().promoteJunoCache(this.junoCache.getGuid(), this.posId);
        }
    }

    /**
     * A failed validation returns after showing its own toast. Any exception from save is logged
     * to Crashlytics and shown as an error toast. In both cases onSuccess does not run, so the
     * workflow only moves on after a completed save.
     */
    private void commitWorkflow() {
        try {
            if (!this.validateAssetMeters()) return;
            this.save();
            Toast.makeText(this, "Leitura finalizada com sucesso.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this, "Erro ao salvar a leitura.", Toast.LENGTH_LONG).show();
            return;
        }
        this.onSuccess.run();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These context values are put there by PosList just before it starts this activity.
        this.personId = this.getUserSessionUtilsInstance().getFromSession("PERSONID");
        this.posId = (String) this.getAppContext().get("CURRENTPOSID");
        this.posName = (String) this.getAppContext().get("CURRENTPOSNAME");
        this.assetId = (String) this.getAppContext().get("CURRENTASSETID");
        this.assetNum = (String) this.getAppContext().get("CURRENTASSETNUM");
        final String equipamento = (String) this.getAppContext().get("CURRENTMODELNUM");

        // O campo 'zerado' só é exibido quando o tipo de leitura é leitura acumulada.
        final Boolean isPosReadCumulative = (Boolean) this.getAppContext().get("CURRENTPOSCUMULATIVE");

        // Executado ao final do fluxo de trabalho.
        this.onSuccess = (Runnable) this.getAppContext().get("ONSUCCESS");

        // The layout must be set before any of the findViewById calls below, which would otherwise
        // return null.
        this.setContentView(R.layout.activity_posread_planogram);

        // Commit workflow.
        View commitButton = this.findViewById(R.id.posread_commit);
        commitButton.setOnClickListener(this);

        String text1 = posName;
        String text2 = assetNum + " – " + equipamento;

        ((TextView) this.findViewById(R.id.posread_title1)).setText(text1);
        ((TextView) this.findViewById(R.id.posread_title2)).setText(text2);

        // The reset option applies only to cumulative readings, so the checkbox and its container
        // are hidden otherwise; the flag comes from the CUMULATIVE value PosList copied into the
        // context.
        if (!isPosReadCumulative) {
            this.findViewById(R.id.posread_isresetcontainer).setVisibility(View.GONE);
            this.findViewById(R.id.posread_isreset).setVisibility(View.GONE);
        }

        // Render planogram.
        this.amountViewByAssetMeterId = new HashMap(20);
        this.amountViewByCanonicalProductOrder = new HashMap(20);
        this.loadPlanogram();

        // Juno
        PosReadJunoDriver driver = new PosReadJunoDriver(savedInstanceState, this);
        // The driver is built after the rows exist, because its report handling looks up fields in
        // the maps.
        driver.attach();
    }

    @Override
    public void onBackPressed() {
        // Back goes through cancelTransaction instead of the default back handling.
        this.cancelTransaction();
    }

    @Override
    public void onClick(View v) {
        // The commit button is the only view given this listener, so every click commits.
        this.commitWorkflow();
    }

    /**
     * Connects the Juno views in the layout to the JunoDriver base for this asset and turns each
     * report into form values.
     */
    private static final class PosReadJunoDriver extends JunoDriver {
        private final Planogram activity;

        public PosReadJunoDriver(Bundle savedInstanceState, final Planogram activity) {
            // Passes the asset id, a cache that reads from the database by point of sale, the
            // saved state, this activity and the Juno trigger, feedback and battery views.
            super(activity.assetId, new PosReadCache(activity), savedInstanceState, activity,
                    activity.findViewById(R.id.posread_juno),
                    (TextView) activity.findViewById(R.id.posread_juno_triggerbutton),
                    (Spinner) activity.findViewById(R.id.posread_juno_triggerprotocol),
                    activity.findViewById(R.id.posread_juno_triggerprotocollabel),
                    activity.findViewById(R.id.posread_juno_feedback),
                    (ImageView) activity.findViewById(R.id.posread_juno_feedbackicon),
                    (TextView) activity.findViewById(R.id.posread_juno_feedbackmessage),
                    activity.findViewById(R.id.posread_juno_battery));
            this.activity = activity;
            // Every reading starts as manual; only onReport switches it to Juno.
            this.activity.isJuno = false;
            this.activity.junoCache = null;
        }

        /**
         * Empties and disables every meter field so only report values remain. A meter with no
         * matching counter stays empty and disabled, so validateAssetMeters rejects the save.
         */
        private void clearAndDisableAssetMeters() {
            for (final Map.Entry<String, EditText> e : this.activity.amountViewByAssetMeterId.entrySet()) {
                final EditText view = e.getValue();
                view.setEnabled(false);
                view.setText("");
            }
        }

        /**
         * Normalizes the counter name the same way index does, so a counter named "03" finds the
         * field stored under "3". Names with no matching key are skipped; an empty name never
         * matches, because index replaces empty orders with bracketed keys.
         */
        private void fillAssetMeter(Report.MachineInfo counter) {
            String canonicalProductOrder = counter.getName();
            if (!canonicalProductOrder.isEmpty() && TextUtils.isDigitsOnly(canonicalProductOrder)) {
                canonicalProductOrder = String.valueOf(Integer.parseInt(canonicalProductOrder));
            }
            if (!this.activity.amountViewByCanonicalProductOrder.containsKey(canonicalProductOrder)) return;
            EditText view = this.activity.amountViewByCanonicalProductOrder.get(canonicalProductOrder);
            view.setText(counter.getValue());
        }

        /**
         * The nonbillable and total fields are not cleared; they keep earlier values, and only
         * empty ones are set to "0". The report's cache record is kept for save to promote.
         */
        @Override
        protected void onReport(final Report report, final CacheRecord cache) {
            // Disable and clear planogram.
            this.clearAndDisableAssetMeters();

            // Gather Juno globals.
            EditText nonbillable = (EditText) this.activity.findViewById(R.id.posread_nonbillableamount);
            EditText total = (EditText) this.activity.findViewById(R.id.posread_totalcount);

            // Fill values into form.
            for (Report.MachineInfo counter : report.getCounters()) {
                this.fillAssetMeter(counter);
            }

            // Autofill empty global fields.
            String nonbillableStr = nonbillable.getText().toString();
            String totalStr = total.getText().toString();
            if (nonbillableStr.isEmpty()) nonbillable.setText("0");
            if (totalStr.isEmpty()) total.setText("0");

            // Record current context.
            this.activity.isJuno = true;
            this.activity.junoCache = cache;
        }

        /**
         * Looks up the stored Juno cache for the activity's current point of sale and returns null
         * when no record exists.
         */
        private static class PosReadCache implements JunoDriver.Cache {
            private final Planogram activity;

            PosReadCache(Planogram activity) {
                this.activity = activity;
            }

            @Override
            public JunoDriver.CacheRecord get() {
                DataObject record = this.activity.getDBManagerInstance().getJunoCache(activity.posId);
                if (record == null) return null;
                return JunoDriver.CacheRecord.create(record);
            }
        }
    }

    /**
     * Used only to create each row view once; getView both renders the row and registers its field
     * in the parent's maps.
     */
    private static final class ItemAdapter extends ArrayAdapter<DataObject> {
        private static final String ITEM_TEXT = "%s - %s";
        private static final String ITEM_TEXT_NO_ORDER = "%s";
        private final Planogram parent;
        private final LayoutInflater inflater;
        private ViewGroup container;

        ItemAdapter(Planogram parent, ViewGroup container, List<DataObject> items) {
            super(parent, R.layout.row_posread_planogramitem, items);
            this.parent = parent;
            this.container = container;
            this.inflater = this.parent.getLayoutInflater();
        }

        /**
         * Labels the row "order - name", or only the name when there is no order; for example, "12
         * - Water" or "Water". The amount always starts empty.
         */
        private void render(ViewHolder viewHolder, DataObject item) {
            // Item virtual.
            TextView text = viewHolder.getText();
            String productOrder = (String) item.getValue("PRODUCTORDER");
            String productName = (String) item.getValue("PRODUCTNAME");
            text.setText(!TextUtils.isEmpty(productOrder) ? String.format(ITEM_TEXT, productOrder, productName) : String.format(ITEM_TEXT_NO_ORDER, productName));
            viewHolder.getAmount().setText("");
        }

        /**
         * An empty order becomes a bracketed random number, which is not digit-only and is kept as
         * is. A digit-only order such as "007" is stored as "7". Two rows with the same key
         * overwrite each other, and the later row wins.
         */
        private void index(ViewHolder viewHolder, DataObject item) {
            // Indexar a quantidade do item pelo seu identificador único.
            String assetMeterId = (String) item.getValue("ASSETMETERID");
            String productOrder = (String) item.getValue("PRODUCTORDER");
            if(productOrder == null || TextUtils.isEmpty(productOrder)) {
              // Generate random canonical product order.
              productOrder = String.format("[%s]", new Random().nextInt(Integer.MAX_VALUE));
            }

            productOrder = !productOrder.isEmpty() && TextUtils.isDigitsOnly(productOrder) ? String.valueOf(Integer.parseInt(productOrder)) : productOrder;
            this.parent.amountViewByAssetMeterId.put(assetMeterId, viewHolder.getAmount());
            this.parent.amountViewByCanonicalProductOrder.put(productOrder, viewHolder.getAmount());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parentGroup) {
            // Rows are never recycled; a non-null convertView is rejected, so a new view and
            // holder are inflated on every call.
            if (convertView != null) throw new UnsupportedOperationException();

            View view = convertView;
            ViewHolder holder = view != null ? (ViewHolder) view.getTag() : null;

            if (holder == null) {
                view = this.inflater.inflate(R.layout.row_posread_planogramitem, this.container, false);
                holder = new ViewHolder((TextView) view.findViewById(R.id.posreaditem_text),
                                        (EditText) view.findViewById(R.id.posreaditem_amount));
                view.setTag(holder);
            }

            // Item virtual.
            DataObject record = this.getItem(position);
            this.render(holder, record);
            this.index(holder, record);
            return view;
        }


        /**
         * Holds a row's label and amount field and is stored as the row view's tag.
         */
        private static final class ViewHolder {
            private final TextView text;
            private final EditText amount;


            public ViewHolder(TextView text, EditText amount) {
                this.text = text;
                this.amount = amount;
            }


            public TextView getText() {
                return this.text;
            }

            public EditText getAmount() {
                return this.amount;
            }
        }
    }
}
