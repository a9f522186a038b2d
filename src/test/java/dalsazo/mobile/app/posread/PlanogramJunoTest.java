package dalsazo.mobile.app.posread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.app.pospayout.Audit;
import stubs.juno.JunoBox;

public class PlanogramJunoTest extends AppTestCase {

    @Test
    public void printerReportFillsTheMetersAndTheCashAuditTakesItFromTheCache() throws Exception {
        JunoBox juno = JunoBox.install();
        Planogram planogram = openPlanogram("11");

        // printer@nw is the protocol the server keeps for this asset.
        readPrinter(planogram, juno);
        assertEquals("12", meter(planogram, "01"));
        assertEquals("7", meter(planogram, "02"));

        tap(planogram, R.id.posread_commit);
        Home home = next(Home.class);
        tap(home, R.id.home_pospayout);
        Audit audit = tapRowWhere(next(dalsazo.mobile.app.pospayout.PosList.class), "POSID", "11", Audit.class);
        tap(audit, R.id.pospayout_juno_triggerbutton);

        String feedback = text(audit, R.id.pospayout_juno_feedbackmessage);
        assertTrue(feedback, feedback.startsWith("Leitura recuperada da memória"));
        assertEquals("500", text(audit, R.id.pospayout_auditmoneyinthetubes01));
    }

    @Test
    public void dexReadEndsInTheTimeoutMessage() throws Exception {
        JunoBox.install();
        Planogram planogram = openPlanogram("11");

        ((Spinner) planogram.findViewById(R.id.posread_juno_triggerprotocol)).setSelection(2); // dex@nw
        shadowOf(Looper.getMainLooper()).idle();
        tap(planogram, R.id.posread_juno_triggerbutton);
        awaitFeedback(planogram, R.id.posread_juno_feedbackmessage, planogram.getString(R.string.juno_error_evatimeouterror));
    }

    /** An entry the app does not know takes no place in the protocol list: the label chosen reads its own protocol. */
    @Test
    public void unknownProtocolEntryIsLeftOutOfTheChoice() throws Exception {
        sysProp("MOBILE_JUNO_PROTOCOLS").put("VALUE", "pulse@nw,printer@nw,dex@nw");
        JunoBox.install();
        Planogram planogram = openPlanogram("11");

        Spinner protocols = planogram.findViewById(R.id.posread_juno_triggerprotocol);
        assertEquals(3, protocols.getAdapter().getCount());
        assertEquals(planogram.getString(R.string.juno_protocol_dex_nw), protocols.getAdapter().getItem(2));
        protocols.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        tap(planogram, R.id.posread_juno_triggerbutton);
        awaitFeedback(planogram, R.id.posread_juno_feedbackmessage, planogram.getString(R.string.juno_error_evatimeouterror));
    }

    /** A machine whose counter lines carry no selection number: the read completes and no meter is filled. */
    @Test
    public void counterWithoutANameFillsNoMeter() throws Exception {
        JSONObject machines = sysProp("MOBILE_JUNO_MACHINES");
        machines.put("VALUE", machines.getString("VALUE").replace("SEL (\\\\d+)", "SEL ()\\\\d+"));
        JunoBox juno = JunoBox.install();
        Planogram planogram = openPlanogram("11");

        readPrinter(planogram, juno);
        assertEquals("", meter(planogram, "01"));
    }

    /** Taps read with the printer protocol chosen, the machine's print key is pressed and the read completes. */
    private void readPrinter(Planogram planogram, JunoBox juno) throws InterruptedException {
        tap(planogram, R.id.posread_juno_triggerbutton);
        awaitFeedback(planogram, R.id.posread_juno_feedbackmessage, planogram.getString(R.string.juno_feedback_readytoread_printer));
        juno.print();
        awaitFeedback(planogram, R.id.posread_juno_feedbackmessage, planogram.getString(R.string.juno_feedback_readcomplete));
    }

    /** The server's system property of the name, to change before login brings it. */
    private JSONObject sysProp(String name) throws Exception {
        JSONArray props = server.data().getJSONArray("mobileSysProp");
        for (int i = 0; i < props.length(); i++) {
            if (name.equals(props.getJSONObject(i).getString("NAME"))) return props.getJSONObject(i);
        }
        throw new AssertionError("no property " + name);
    }

    private Planogram openPlanogram(String posId) {
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_posread);
        return tapRowWhere(next(PosList.class), "POSID", posId, Planogram.class);
    }

    /** The meter field of the planogram row whose product order is given. */
    private String meter(Planogram planogram, String productOrder) {
        ViewGroup rows = planogram.findViewById(R.id.posread_planogram);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.posreaditem_text)).getText().toString().startsWith(productOrder + " ")) {
                return ((TextView) rows.getChildAt(i).findViewById(R.id.posreaditem_amount)).getText().toString();
            }
        }
        throw new AssertionError("no meter " + productOrder);
    }

    /** Lets the main looper's clock run (the code's Handler delays) while the link's threads work, until the message shows. */
    private void awaitFeedback(Activity screen, int id, String expected) throws InterruptedException {
        TextView feedback = screen.findViewById(id);
        for (int i = 0; i < 600 && !expected.equals(feedback.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertEquals(expected, feedback.getText().toString());
    }
}
