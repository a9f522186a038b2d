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
        tap(planogram, R.id.posread_juno_triggerbutton);
        awaitFeedback(planogram, R.id.posread_juno_feedbackmessage, planogram.getString(R.string.juno_feedback_readytoread_printer));
        juno.print();
        awaitFeedback(planogram, R.id.posread_juno_feedbackmessage, planogram.getString(R.string.juno_feedback_readcomplete));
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
