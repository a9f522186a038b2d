/*
 * Robolectric tests of the meter-reading flow. pick filters the POS list down to one row and opens
 * it, and read types the planogram's meter fields in row order. After commit and sync, the tests
 * check the "newreadings" payload and the server's assetmeters rows. They also check the readings
 * the sync answer writes back to the local database. Validation of empty and non-numeric meters is
 * covered. So is the rule that a POS with an unsynced reading cannot be read again.
 */
package dalsazo.mobile.app.posread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DataObject;

public class PosReadTest extends AppTestCase {

    /**
     * Set by each test's login; pick starts from it.
     */
    private Home home;

    /** Home -> Leitura -> filters the POS list and taps the only row left. */
    private PosList pick(String filter) {
        tap(home, R.id.home_posread);
        PosList list = next(PosList.class);
        type(list, R.id.search_field, filter);
        // Exactly one row must be left so that tapping row 0 opens the intended POS.
        assertEquals(1, ((ListView) list.findViewById(R.id.data_list)).getCount());
        tapRow(list, 0);
        return list;
    }

    /** Types the meter fields in planogram order (product order); null leaves one empty. */
    private EditText[] read(Planogram planogram, String... amounts) {
        ViewGroup rows = planogram.findViewById(R.id.posread_planogram);
        // The planogram must have one row per amount given, so a changed fixture fails here rather
        // than typing the wrong meters.
        assertEquals(amounts.length, rows.getChildCount());
        EditText[] fields = new EditText[amounts.length];
        for (int i = 0; i < amounts.length; i++) {
            fields[i] = rows.getChildAt(i).findViewById(R.id.posreaditem_amount);
            // A null entry leaves the field as the screen built it, which tests the required-field
            // check.
            if (amounts[i] != null) fields[i].setText(amounts[i]);
        }
        return fields;
    }

    /**
     * Linear search of the server's assetmeters by ASSETMETERID string; returns null when no row
     * matches.
     */
    private JSONObject meter(String id) throws Exception {
        JSONArray meters = server.data().getJSONArray("assetmeters");
        for (int i = 0; i < meters.length(); i++)
            if (meters.getJSONObject(i).getString("ASSETMETERID").equals(id)) return meters.getJSONObject(i);
        return null;
    }

    @Test
    public void readingIsPostedAndTheServerKeepsItAsTheLastOne() throws Exception {
        home = login("tecnico", "1234");
        pick("Escola");
        Planogram planogram = next(Planogram.class);
        // Cumulative POS: the reset box shows; a counter reset makes 1003 lower than its last reading (340).
        assertEquals(View.VISIBLE, planogram.findViewById(R.id.posread_isreset).getVisibility());
        // First row gets 3 and second gets 230, in product order.
        read(planogram, "3", "230");
        tap(planogram, R.id.posread_isreset);
        type(planogram, R.id.posread_nonbillableamount, "2");
        type(planogram, R.id.posread_totalcount, "233");
        tap(planogram, R.id.posread_commit);
        assertEquals("Leitura finalizada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertReturnsHome();

        assertEquals(SYNCED, sync(home));
        JSONObject reading = received("newreadings").getJSONObject(0);
        assertEquals("12", reading.getString("posid"));
        assertEquals(true, reading.getBoolean("counterreset"));
        assertEquals(2, reading.getInt("nonbillableamount"));
        assertEquals(233, reading.getInt("totalcount"));
        assertEquals(false, reading.getBoolean("isjuno"));
        assertEquals("7", reading.getString("personid"));
        // The server keeps the posted values as each meter's LASTREADING, matched in the same row
        // order as typed.
        assertEquals(3, meter("1003").getInt("LASTREADING"));
        assertEquals(230, meter("1004").getInt("LASTREADING"));
        // The sync's answer brought them back as the meters' last readings.
        List<DataObject> meters = home.getDBManagerInstance().getAssetMeterList("12");
        // The (Object) cast compares boxed values, so the local store must give back Integer
        // rather than Long.
        assertEquals((Object) 3, meters.get(0).getValue("LASTREADING"));
        assertEquals((Object) 230, meters.get(1).getValue("LASTREADING"));
    }

    @Test
    public void emptyOrNonNumericReadingsAreNotSaved() {
        home = login("tecnico", "1234");
        pick("Padaria");
        Planogram planogram = next(Planogram.class);
        // Second meter left empty to trigger the required error.
        EditText[] fields = read(planogram, "12", null);
        tap(planogram, R.id.posread_commit);
        assertNull(fields[0].getError());
        assertEquals("obrigatório", fields[1].getError().toString());
        assertEquals("Preencha todas as leituras.", ShadowToast.getTextOfLatestToast());

        // Non-numeric text passes the required check, so no field error shows, but the save itself
        // fails.
        fields[1].setText("7x");
        tap(planogram, R.id.posread_commit);
        assertNull(fields[1].getError());
        assertEquals("Erro ao salvar a leitura.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        // No reading was stored for POS 11, the one the Padaria filter opens.
        assertNull(home.getDBManagerInstance().getPosRead("11"));
    }

    @Test
    public void posWithAPendingReadingIsRefusedUntilTheSyncPostsIt() throws Exception {
        home = login("tecnico", "1234");
        pick("Padaria");
        Planogram planogram = next(Planogram.class);
        // Not cumulative: no reset box; empty non-billable and total counts are stored as 0.
        assertEquals(View.GONE, planogram.findViewById(R.id.posread_isresetcontainer).getVisibility());
        // Non-billable and total counts are left empty here.
        read(planogram, "11", "6");
        tap(planogram, R.id.posread_commit);
        assertReturnsHome();

        pick("Padaria");
        // A second pick of the same POS before sync shows this alert instead of opening the
        // planogram.
        assertEquals("Já foi feita uma leitura para este ponto de venda. Envie as informações para o servidor antes de criar uma nova leitura.",
                message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Syncing posts the pending reading, which frees the POS for a new one.
        assertEquals(SYNCED, sync(home));
        JSONObject reading = received("newreadings").getJSONObject(0);
        assertEquals(false, reading.getBoolean("counterreset"));
        assertEquals(0, reading.getInt("nonbillableamount"));
        assertEquals(0, reading.getInt("totalcount"));
        assertEquals(11, meter("1001").getInt("LASTREADING"));
        pick("Padaria");
        // The planogram now opens, so the block has been lifted.
        next(Planogram.class);
    }
}
