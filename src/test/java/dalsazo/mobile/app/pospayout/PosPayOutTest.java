/*
 * Robolectric tests of the cash-audit flow, run in the pt-BR locale. Each test logs in, opens the
 * POS list from Home, picks a POS by scan or search and fills the Audit screen. It then commits,
 * checks the toast and the return to Home, and syncs. The test then reads the first object the
 * server received under "pospayoutlist". AUDITS and KEYS are parallel: the screen field at index i
 * must map to the JSON key at index i.
 */
package dalsazo.mobile.app.pospayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;

/** Runs in the app's locale, where the decimal separator is a comma. */
@Config(qualifiers = "pt-rBR")
public class PosPayOutTest extends AppTestCase {

    /**
     * Same length and order as KEYS: the typing loop walks AUDITS and the checking loop walks KEYS
     * with the same index, so adding or reordering an entry here needs the same change there.
     */
    private static final int[] AUDITS = {R.id.pospayout_auditmoneyinthetubes01, R.id.pospayout_auditmoneytothetubes02,
            R.id.pospayout_auditmoneytothebox03, R.id.pospayout_auditchangereturn04, R.id.pospayout_auditexcess05,
            R.id.pospayout_auditreleaseoftubes06, R.id.pospayout_auditfillingtubes07, R.id.pospayout_auditcashsales08,
            R.id.pospayout_auditcashedbills09, R.id.pospayout_auditchargekey10, R.id.pospayout_auditsaleswithkey11,
            R.id.pospayout_auditmoneydispensedmanually12};
    private static final String[] KEYS = {"auditmoneyinthetubes01", "auditmoneytothetubes02", "auditmoneytothebox03",
            "auditchangereturn04", "auditexcess05", "auditreleaseoftubes06", "auditfillingtubes07", "auditcashsales08",
            "auditcashedbills09", "auditchargekey10", "auditsaleswithkey11", "auditmoneydispensedmanually12"};

    /**
     * Set by each test's login and used afterwards to start the sync from Home.
     */
    private Home home;

    @Test
    public void auditScannedTypedAndPostedIsKeptByTheServer() throws Exception {
        home = login("tecnico", "1234");
        tap(home, R.id.home_pospayout);
        PosList list = next(PosList.class);
        // The scanner app reads the machine's label (its asset number) and the only match opens.
        scan(list, "VM-0502");
        Audit audit = next(Audit.class);

        // Even indexes get a comma decimal and odd ones a dot, for example i=0 gives "1,5" and i=1
        // gives "2.25", so both separators must parse to the values checked below.
        for (int i = 0; i < AUDITS.length; i++) key(audit, AUDITS[i], i % 2 == 0 ? (i + 1) + ",5" : (i + 1) + ".25");
        type(audit, R.id.pospayout_bagseal, "M-1");
        type(audit, R.id.pospayout_removedseal, "L-1");
        type(audit, R.id.pospayout_placedseal, "L-2");
        type(audit, R.id.pospayout_comments, "ok");
        // Checking the reset box is what makes the posted payout carry isreset true.
        tap(audit, R.id.pospayout_isreset);
        tap(audit, R.id.pospayout_commit);
        assertEquals("Sangria finalizada com sucesso.", ShadowToast.getTextOfLatestToast());
        assertReturnsHome();

        // Sync must succeed before received() holds the posted payout list.
        assertEquals(SYNCED, sync(home));
        JSONObject payout = received("pospayoutlist").getJSONObject(0);
        assertEquals("12", payout.getString("posid"));
        assertEquals("VM-0502", payout.getString("assetnum"));
        assertEquals("7", payout.getString("personid"));
        assertEquals(true, payout.getBoolean("isreset"));
        // No Juno read was triggered on the Audit screen, so the payout is marked as typed by
        // hand.
        assertEquals(false, payout.getBoolean("isjuno"));
        assertEquals("M-1|L-1|L-2|ok", payout.getString("bagseal") + "|" + payout.getString("removedseal") + "|"
                + payout.getString("placedseal") + "|" + payout.getString("comments"));
        // Expected value is i+1 plus 0.5 on even indexes or 0.25 on odd ones; halves and quarters
        // are exact in binary, so a zero delta is safe.
        for (int i = 0; i < KEYS.length; i++) assertEquals(i + 1 + (i % 2 == 0 ? 0.5 : 0.25), payout.getDouble(KEYS[i]), 0);
    }

    @Test
    public void badNumberIsRefusedAndBlankAuditsAreStoredAsZero() throws Exception {
        home = login("tecnico", "1234");
        tap(home, R.id.home_pospayout);
        PosList list = next(PosList.class);
        type(list, R.id.search_field, "Hospital");
        tapRow(list, 0);
        Audit audit = next(Audit.class);
        // Not cumulative: no reset box.
        assertEquals(View.GONE, audit.findViewById(R.id.pospayout_isresetcontainer).getVisibility());

        // Two dots make the text unparseable, so the commit must fail.
        key(audit, R.id.pospayout_auditcashsales08, "1.2.3");
        tap(audit, R.id.pospayout_commit);
        assertEquals("Número inválido.", ((EditText) audit.findViewById(R.id.pospayout_auditcashsales08)).getError().toString());
        assertEquals("Erro ao salvar a sangria.", ShadowToast.getTextOfLatestToast());
        // Nothing started: the failed commit keeps the user on the Audit screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Replaces the bad text; the other eleven audits stay blank.
        type(audit, R.id.pospayout_auditcashsales08, "40");
        tap(audit, R.id.pospayout_commit);
        assertReturnsHome();
        assertEquals(SYNCED, sync(home));
        JSONObject payout = received("pospayoutlist").getJSONObject(0);
        // Exactly one payout reached the server, so the refused commit stored nothing.
        assertEquals(1, received("pospayoutlist").length());
        assertEquals(false, payout.getBoolean("isreset"));
        // Index 7 is auditcashsales08, the only field typed; the eleven blank ones must arrive as
        // 0.
        for (int i = 0; i < KEYS.length; i++) assertEquals(i == 7 ? 40 : 0, payout.getDouble(KEYS[i]), 0);
    }
}
