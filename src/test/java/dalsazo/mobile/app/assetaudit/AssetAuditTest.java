package dalsazo.mobile.app.assetaudit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

public class AssetAuditTest extends AppTestCase {

    @Test
    public void auditOfARouteStopIsPostedAsItsCsvLine() throws Exception {
        Home home = login("tecnico", "1234");
        MeterDetailsForm meters = meterForm(home);
        fillMeters(meters);
        tap(meters, R.id.finish_audit_button);
        answer(answer(null, DialogInterface.BUTTON_POSITIVE), DialogInterface.BUTTON_POSITIVE); // "Não", "Não"
        next(Home.class);
        waitUntil(() -> new DBManager(app).getAssetAuditList().size() == 1);

        assertEquals(SYNCED, sync(home));
        JSONObject posted = server.data().getJSONObject("received").getJSONArray("assetauditlist").getJSONObject(0);
        assertEquals("7", posted.getString("personid"));
        String csv = posted.getString("csvdata");
        assertTrue(csv, csv.matches("\"\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d\";.*"));
        assertEquals(";\"1\";\"C001\";\"Padaria Pão Dourado Ltda\";\"Padaria Pão Dourado\";\"Sim\";\"\";\"\";\"\";\"\";\"\";\"\";\"\""
                + ";\"VM-0501\";\"Salão\";\"Máquina de café\";\"Sim\";\"\";\"Não\";\"\";\"Não\";\"\";\"Não\";\"\";\"Não\";\"\";\"Não\";\"\""
                + ";\"Sem observações\";\"A1\";\"3.50\";\"Pago\";\"Café expresso\";\"1234\";\"\";\"\";\"\";\"\";\"\";\"\";\"\";\"\""
                + ";\"Sim\";\"Sim\";\"0\";\"0\"", csv.substring(csv.indexOf(';')));
    }

    /** From Home: the route, its stop C001, the address confirmed, the asset filled: the meter form. */
    private MeterDetailsForm meterForm(Home home) {
        tap(home, R.id.home_assetaudit);
        CustomerList customers = pick(next(RouteList.class), "ROUTEID", "1", CustomerList.class);
        assertEquals(3, ((ListView) customers.findViewById(R.id.data_list)).getCount());
        CustomerDetailsForm customer = pick(customers, "CUSTOMERID", "1", CustomerDetailsForm.class);
        tap(customer, R.id.go_to_machine_button);
        AssetDetailsForm asset = next(AssetDetailsForm.class);
        type(asset, R.id.asset_assetnum, "VM-0501");
        type(asset, R.id.asset_location, "Salão");
        ((Spinner) asset.findViewById(R.id.spinner_assetmodel)).setSelection(1);
        type(asset, R.id.asset_comments, "Sem observações");
        tap(asset, R.id.go_to_meter_button);
        return next(MeterDetailsForm.class);
    }

    private void fillMeters(MeterDetailsForm meters) {
        type(meters, R.id.meter_position, "A1");
        type(meters, R.id.meter_pricing, "3.50");
        type(meters, R.id.meter_product_description, "Café expresso");
        type(meters, R.id.meter_current_reading, "1234");
    }

    private <T extends Activity> T pick(Activity list, String key, String value, Class<T> screen) {
        ListView rows = list.findViewById(R.id.data_list);
        for (int i = 0; i < rows.getCount(); i++) {
            if (value.equals(((DataObject) rows.getItemAtPosition(i)).getValue(key))) {
                rows.performItemClick(null, i, i);
                return next(screen);
            }
        }
        throw new AssertionError("no row " + key + "=" + value);
    }

    private AlertDialog answer(AlertDialog previous, int button) {
        AlertDialog dialog = dialogAfter(previous);
        dialog.getButton(button).performClick();
        return dialog;
    }
}
