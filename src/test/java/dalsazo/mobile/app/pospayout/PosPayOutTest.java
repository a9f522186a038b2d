package dalsazo.mobile.app.pospayout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;

public class PosPayOutTest extends AppTestCase {

    private static final int[] AUDITS = {R.id.pospayout_auditmoneyinthetubes01, R.id.pospayout_auditmoneytothetubes02,
            R.id.pospayout_auditmoneytothebox03, R.id.pospayout_auditchangereturn04, R.id.pospayout_auditexcess05,
            R.id.pospayout_auditreleaseoftubes06, R.id.pospayout_auditfillingtubes07, R.id.pospayout_auditcashsales08,
            R.id.pospayout_auditcashedbills09, R.id.pospayout_auditchargekey10, R.id.pospayout_auditsaleswithkey11,
            R.id.pospayout_auditmoneydispensedmanually12};

    private Audit open(Home home, String filter) {
        tap(home, R.id.home_pospayout);
        PosList list = next(PosList.class);
        type(list, R.id.search_field, filter);
        ListView lv = list.findViewById(R.id.data_list);
        shadowOf(lv).populateItems();
        shadowOf(lv).performItemClick(0);
        return next(Audit.class);
    }

    @Test
    public void auditIsPostedAndKeptByTheServer() throws Exception {
        Home home = login("tecnico", "1234");
        Audit audit = open(home, "Escola");
        for (int i = 0; i < AUDITS.length; i++) type(audit, AUDITS[i], (i + 1) + ".5");
        type(audit, R.id.pospayout_bagseal, "M-1");
        type(audit, R.id.pospayout_removedseal, "L-1");
        type(audit, R.id.pospayout_placedseal, "L-2");
        type(audit, R.id.pospayout_comments, "ok");
        tap(audit, R.id.pospayout_isreset);
        tap(audit, R.id.pospayout_commit);
        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        assertEquals(SYNCED, sync(home));
        System.out.println(server.data().getJSONObject("received"));
    }
}
