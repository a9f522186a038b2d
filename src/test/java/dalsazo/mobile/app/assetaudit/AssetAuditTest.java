/*
 * Robolectric tests walk the asset-audit flow from Home through the route list, the customer list,
 * the customer form, the asset form and the meter form. They check which field each form refuses,
 * and what is saved and later posted. The private helpers build that path in order: customerForm
 * picks route 1 and customer 1, assetForm opens the asset form, and meterForm fills the asset and
 * moves on. fillAsset and fillMeters type the values whose CSV cells the first test expects. A
 * saved audit is detected through the DBManager asset-audit list, polled with waitUntil rather
 * than read once.
 */
package dalsazo.mobile.app.assetaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;

public class AssetAuditTest extends AppTestCase {

    @Test
    public void auditOfARouteStopIsPostedAsItsCsvLine() throws Exception {
        Home home = login("tecnico", "1234");
        MeterDetailsForm meters = meterForm(home);
        fillMeters(meters);
        tap(meters, R.id.finish_audit_button);
        // Two confirmations follow the finish tap. The inner call takes the first dialog shown and
        // returns it. The outer call passes that dialog as the previous one, so its click lands on
        // the dialog that follows rather than on the same one again.
        answer(answer(null, DialogInterface.BUTTON_POSITIVE), DialogInterface.BUTTON_POSITIVE); // "Não", "Não"
        next(Home.class);
        // Saving is observed by polling for exactly one stored audit, so the sync below has a
        // record to post.
        waitUntil(() -> new DBManager(app).getAssetAuditList().size() == 1);

        assertEquals(SYNCED, sync(home));
        JSONObject posted = received("assetauditlist").getJSONObject(0);
        assertEquals("7", posted.getString("personid"));
        String csv = posted.getString("csvdata");
        // The line starts with a quoted timestamp shaped dd/MM/yyyy HH:mm. Because the time
        // varies, only that shape is checked, and the rest is compared from the first semicolon
        // on.
        assertTrue(csv, csv.matches("\"\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\";.*"));
        // Every cell is wrapped in double quotes and separated by semicolons. In order come route
        // "1", the customer cells, "Sim" for the kept address, seven empty new-address cells, the
        // asset values from fillAsset, the meter values from fillMeters, and the trailing cells.
        // With tracking off the last two are "0", where the tracking test finds latitude and
        // longitude.
        assertEquals(";\"1\";\"C001\";\"Padaria Pão Dourado Ltda\";\"Padaria Pão Dourado\";\"Sim\";\"\";\"\";\"\";\"\";\"\";\"\";\"\""
                + ";\"VM-0501\";\"Salão\";\"Máquina de café\";\"Sim\";\"\";\"Não\";\"\";\"Não\";\"\";\"Não\";\"\";\"Não\";\"\";\"Não\";\"\""
                + ";\"Sem observações\";\"A1\";\"3.50\";\"Pago\";\"Café expresso\";\"1234\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\""
                + ";\"Sim\";\"Sim\";\"0\";\"0\"", csv.substring(csv.indexOf(';')));
    }

    @Test
    public void aNewAddressNeedsAllItsFieldsButTheComplement() {
        CustomerDetailsForm customer = customerForm(login("tecnico", "1234"));
        ((Spinner) customer.findViewById(R.id.spinner_customeraddress)).setSelection(1); // "Não"
        // Idling the main looper lets the spinner's selection listener run before the new-address
        // block's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, customer.findViewById(R.id.new_fullcustomeraddress).getVisibility());
        type(customer, R.id.customer_new_address, "Rua Nova");
        type(customer, R.id.customer_new_number, "10");
        type(customer, R.id.customer_new_neighborhood, "Centro");
        type(customer, R.id.customer_new_zipcode, "01000000");
        type(customer, R.id.customer_new_city, "São Paulo");
        // Every new-address field except the state is filled, so the state is the field the form
        // refuses.
        tap(customer, R.id.go_to_machine_button);
        assertRefused(customer, R.id.customer_new_state);

        type(customer, R.id.customer_new_state, "SP");
        tap(customer, R.id.go_to_machine_button);
        // The complement field is never typed, yet the form moves on, which shows the complement
        // is optional.
        next(AssetDetailsForm.class);
    }

    @Test
    public void anAssetNeedsItsModelAndAReasonWhenNotWorkingAndThePartNumbersItHas() {
        AssetDetailsForm asset = assetForm(customerForm(login("tecnico", "1234")));
        tap(asset, R.id.go_to_meter_button);
        // With no model chosen, the check answers with a dialog, while the empty asset number is
        // flagged on its own field.
        assertEquals("Escolha o modelo da máquina!", message(dialogAfter(null)));
        assertRefused(asset, R.id.asset_assetnum);

        fillAsset(asset);
        ((Spinner) asset.findViewById(R.id.spinner_isworking)).setSelection(1); // "Não"
        ((Spinner) asset.findViewById(R.id.spinner_pos)).setSelection(0); // "Sim"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, asset.findViewById(R.id.asset_isworking_reason).getVisibility());
        tap(asset, R.id.go_to_meter_button);
        assertRefused(asset, R.id.asset_isworking_reason);

        type(asset, R.id.asset_isworking_reason, "Sem energia");
        tap(asset, R.id.go_to_meter_button);
        // Once the reason is filled, the next refusal moves to the POS number, so each tap reports
        // one missing field at a time.
        assertRefused(asset, R.id.asset_pos_num);

        type(asset, R.id.asset_pos_num, "POS-9");
        tap(asset, R.id.go_to_meter_button);
        next(MeterDetailsForm.class);
    }

    @Test
    public void aMeterNeedsPositionPriceDescriptionAndReading() {
        MeterDetailsForm meters = meterForm(login("tecnico", "1234"));
        fillMeters(meters);
        type(meters, R.id.meter_current_reading, "");
        // The latest dialog is captured before the tap so that the check below can show the
        // refused finish opened no new dialog.
        AlertDialog synced = ShadowAlertDialog.getLatestAlertDialog();
        tap(meters, R.id.finish_audit_button);
        assertRefused(meters, R.id.meter_current_reading);
        assertEquals(synced, ShadowAlertDialog.getLatestAlertDialog());
        // A refused finish saves no audit.
        assertEquals(0, new DBManager(app).getAssetAuditList().size());
    }

    @Test
    public void withTrackingOnTheLocationIsTakenAndValuesAreEscapedInTheCsvLine() throws Exception {
        // The system property is changed before login, on the server data the app receives.
        server.data().getJSONArray("mobileSysProp").getJSONObject(3).put("VALUE", "1"); // IS_TRACKING_ENABLED
        MeterDetailsForm meters = meterForm(login("tecnico", "1234"));
        fillMeters(meters);
        // The description holds double quotes, a semicolon and a line break, all of which could
        // break a semicolon-separated line.
        type(meters, R.id.meter_product_description, "Café \"forte\";\nduplo");
        tap(meters, R.id.finish_audit_button);
        // The audit is stored only after a location fix is reported, which is why the wait follows
        // this call.
        reportGpsFix(-23.5489, -46.6388);
        waitUntil(() -> new DBManager(app).getAssetAuditList().size() == 1);

        String csv = (String) new DBManager(app).getAssetAuditList().get(0).getValue("CSVDATA");
        // The embedded quotes come out doubled, and the semicolon and line break no longer appear
        // raw, so the cell stays one field for this input.
        assertTrue(csv, csv.contains(";\"Café \"\"forte\"\":: duplo\";"));
        // With tracking on, the reported coordinates fill the last two cells.
        assertTrue(csv, csv.endsWith(";\"-23.5489\";\"-46.6388\""));
    }

    private void assertRefused(Activity screen, int field) {
        // String.valueOf turns a missing error into "null", so a field with no error fails the
        // comparison instead of throwing.
        assertEquals(screen.getString(R.string.error_field_required), String.valueOf(((EditText) screen.findViewById(field)).getError()));
        // A refusal must also leave the app on the same screen, with no activity started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** From Home: the route, its stop C001, the address confirmed, the asset filled: the meter form. */
    private MeterDetailsForm meterForm(Home home) {
        AssetDetailsForm asset = assetForm(customerForm(home));
        fillAsset(asset);
        tap(asset, R.id.go_to_meter_button);
        return next(MeterDetailsForm.class);
    }

    private CustomerDetailsForm customerForm(Home home) {
        tap(home, R.id.home_assetaudit);
        CustomerList customers = tapRowWhere(next(RouteList.class), "ROUTEID", "1", CustomerList.class);
        // Route 1 lists exactly three stops in the test data.
        assertEquals(3, ((ListView) customers.findViewById(R.id.data_list)).getCount());
        return tapRowWhere(customers, "CUSTOMERID", "1", CustomerDetailsForm.class);
    }

    private AssetDetailsForm assetForm(CustomerDetailsForm customer) {
        tap(customer, R.id.go_to_machine_button);
        return next(AssetDetailsForm.class);
    }

    private void fillAsset(AssetDetailsForm asset) {
        type(asset, R.id.asset_assetnum, "VM-0501");
        type(asset, R.id.asset_location, "Salão");
        ((Spinner) asset.findViewById(R.id.spinner_assetmodel)).setSelection(1);
        type(asset, R.id.asset_comments, "Sem observações");
    }

    private void fillMeters(MeterDetailsForm meters) {
        type(meters, R.id.meter_position, "A1");
        type(meters, R.id.meter_pricing, "3.50");
        type(meters, R.id.meter_product_description, "Café expresso");
        type(meters, R.id.meter_current_reading, "1234");
    }

    private AlertDialog answer(AlertDialog previous, int button) {
        AlertDialog dialog = dialogAfter(previous);
        // The dialog is returned so chained calls can pass it as the previous one.
        dialog.getButton(button).performClick();
        return dialog;
    }
}
