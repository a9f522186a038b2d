/*
 * Robolectric tests of the visit screens. They cover the odometer and barcode path of the reading
 * visit, check-in for the other visit types, the work each type enables, and what the server holds
 * after sync; one test checks the database connection used for tracking events. Visit rows are
 * reached through open, which enters the visit list from Home once and keeps it in the visits
 * field for later calls in the same test. The eachType test replaces that field with the list the
 * back press returns to. Before every test the scanner is installed, so a check-in can ask for a
 * scan.
 */
package dalsazo.mobile.app.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.app.invadj.InvProductList;
import dalsazo.mobile.app.pospayout.Audit;
import dalsazo.mobile.app.posread.Planogram;
import dalsazo.mobile.app.shippingorder.ShippingProductList;
import dalsazo.mobile.app.sr.AttachmentsList;
import dalsazo.mobile.app.sr.PartList;
import dalsazo.mobile.app.sr.SrCommentsList;
import dalsazo.mobile.app.sr.SrResolveProblemList;
import dalsazo.mobile.util.SignatureDrawArea;
import dalsazo.mobile.util.context.AppContext;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

public class VisitJobTest extends AppTestCase {

    private static final String BARCODE = "7800000005012"; // asset VM-0501 of visit 2 (Leitura)

    /**
     * Null at the start of each test, since JUnit makes a new instance per test; set by open or by
     * the eachType loop.
     */
    private VisitsList visits;

    @Test
    public void readingVisitTakenFromStartToFinishIsPostedAtTheNextSync() throws Exception {
        Home home = login("tecnico", "1234");
        // Travels from 1200 to 1235 km on visit row 1, leaving it arrived and ready for check-in.
        VisitDetail detail = enterArrived(home, "1200", "1235");

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is on here, so the in-progress status is awaited only after the fix below is
        // reported.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A Wi-Fi-only phone (no mobile network at all), at 80% battery as the system tells.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Passing null for TYPE_MOBILE removes the mobile network from the shadow connectivity
        // manager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        checkIn(detail);
        // The barcode of this visit's own asset; another asset's code is refused in the odometer
        // test.
        answerScan(detail, BARCODE);
        reportGpsFix(-23.5489, -46.6388);
        DBManager db = new DBManager(app);
        waitUntil(() -> "Em andamento".equals(db.loadVisit(2).getValue("STATUS")));
        db.close();
        // The work tools, gray until check-in, show their icons in colour again.
        assertNull(((Button) detail.findViewById(R.id.visit_sr_add_parts)).getCompoundDrawables()[1].getColorFilter());

        tap(detail, R.id.visit_posread_btn);
        Planogram planogram = next(Planogram.class);
        ViewGroup meters = planogram.findViewById(R.id.posread_planogram);
        // Each planogram meter gets 20 plus its position, so 20, 21 and so on, before commit.
        for (int i = 0; i < meters.getChildCount(); i++)
            ((EditText) meters.getChildAt(i).findViewById(R.id.posreaditem_amount)).setText(String.valueOf(20 + i));
        tap(planogram, R.id.posread_commit);

        VisitPreSignatureForm signer = next(VisitPreSignatureForm.class);
        type(signer, R.id.name, "Carlos Souza");
        type(signer, R.id.physicalid, "123.456.789-00");
        tap(signer, R.id.continue_button);
        VisitCaptureSignature signature = next(VisitCaptureSignature.class);
        // The drawing view is the first child of the signature area. The confirm button is
        // disabled before any stroke; the three events below draw one stroke from (10,10) through
        // (60,40) to (90,20).
        SignatureDrawArea pad = (SignatureDrawArea) ((ViewGroup) signature.findViewById(R.id.signatureArea)).getChildAt(0);
        assertFalse(signature.findViewById(R.id.getsign).isEnabled());
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 20, 0));
        tap(signature, R.id.getsign);
        VisitsList left = next(VisitsList.class);
        assertEquals(5, ((ListView) left.findViewById(R.id.data_list)).getAdapter().getCount());

        assertEquals(SYNCED, sync(home));
        // Entry 1 of the server's visit list is this visit. It holds the readings and their
        // difference, 1235 − 1200 = 35 km, the check-in latitude, the signer, and a signature
        // longer than 100 characters.
        JSONObject visit = server.data().getJSONArray("visitList").getJSONObject(1);
        assertEquals("Finalizada", visit.getString("STATUS"));
        assertEquals(1200, visit.getInt("START_KM"));
        assertEquals(1235, visit.getInt("FINISH_KM"));
        assertEquals(35, visit.getInt("DELTA_KM"));
        assertEquals("-23.5489", visit.getString("START_VISIT_LAT"));
        assertEquals(-1, visit.getInt("REFERENCEDENTITYID"));
        assertEquals("Carlos Souza", visit.getString("SIGNATURE_USER_NAME"));
        assertEquals("123.456.789-00", visit.getString("SIGNATURE_USER_ID"));
        assertTrue(visit.getString("SIGNATURE").length() > 100);
        JSONArray tracking = received("trackinglist");
        assertEquals(1, tracking.length()); // the check-in's location
        assertEquals("0", tracking.getJSONObject(0).getString("data"));
    }

    /** The check-in's tracking event is saved off the main thread: saving it leaves the connection open for whoever holds it. */
    @Test
    public void savingATrackingEventLeavesTheSharedConnectionOpen() {
        DBManager db = new DBManager(app);
        // Opening the writable database first stands for a holder of the shared connection; the
        // count afterwards must still run on that handle.
        SQLiteDatabase held = db.getWritableDatabase();
        db.addTrackingEvent(new DataObject("TRACKINGEVENT").setValue("PERSONID", "1").setValue("TIMESTAMP", new Date()));
        assertEquals(1, DatabaseUtils.queryNumEntries(held, "trackingevent"));
        // Closed only at the end, so the count above runs while the handle is open.
        db.close();
    }

    /** Odometer and barcode rules of the visit that asks for both, and the buttons each of its states enables. */
    @Test
    public void emptyKmAndWrongOrCancelledScanAreRefused() {
        Home home = login("tecnico", "1234");
        VisitDetail detail = open(home, 1);
        // At first only start of travel is enabled, and the reading step stays disabled until
        // check-in.
        assertButtons(detail, true, false, false);
        assertFalse(detail.findViewById(R.id.visit_posread_btn).isEnabled());

        tap(detail, R.id.visit_start_desloc_btn);
        VisitStartKM startKm = next(VisitStartKM.class);
        // With the field empty, the next step sets the required-field error and starts nothing.
        tap(startKm, R.id.visit_km_next_step);
        assertEquals(startKm.getString(R.string.error_field_required), ((EditText) startKm.findViewById(R.id.visit_km)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(startKm, R.id.visit_km, "1200");
        tap(startKm, R.id.visit_km_next_step);
        detail = next(VisitDetail.class);
        assertButtons(detail, false, true, false);

        tap(detail, R.id.visit_arrival_btn);
        VisitStopKM stopKm = next(VisitStopKM.class);
        type(stopKm, R.id.visit_km, "1235");
        tap(stopKm, R.id.visit_km_next_step);
        detail = next(VisitDetail.class);
        assertButtons(detail, false, false, true);

        AlertDialog confirm = checkIn(detail);
        // The confirmed check-in is answered with another asset's code, which brings up the
        // wrong-barcode dialog.
        answerScan(detail, "7800000005029");
        AlertDialog wrong = dialogAfter(confirm);
        assertEquals("Código de barras incorreto!", message(wrong));
        checkIn(detail);
        // A cancelled scan after a second check-in gives the same message. The visit stays Em
        // deslocamento with only check-in enabled.
        shadowOf(detail).receiveResult(scanRequest(detail).intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("Código de barras incorreto!", message(dialogAfter(wrong)));
        assertButtons(detail, false, false, true);
        assertFalse(detail.findViewById(R.id.visit_posread_btn).isEnabled());
        DBManager db = new DBManager(app);
        assertEquals("Em deslocamento", db.loadVisit(2).getValue("STATUS"));
        db.close();
    }

    /**
     * Visits without odometer and barcode check in at once, even with no location (stored as 0.0), and each
     * type enables only its own step, which opens its screen with the visit's data; a plain visit just finishes.
     */
    @Test
    public void eachTypeChecksInWithoutLocationAndOpensItsStep() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both providers off the check-in still completes, and the plain visit's latitude
        // reaches the server as 0.0.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Home home = login("tecnico", "1234");
        // steps and screens are indexed by visit row. Row 1, the reading visit, is skipped through
        // its 0 entry, and row 5 is the plain visit, whose finish button returns to the list.
        int[] steps = {R.id.visit_sr_resolve_button, 0, R.id.visit_pospayout_btn, R.id.visit_invadj_btn,
                R.id.visit_shippingorder_btn, R.id.visit_finish_button};
        Class<?>[] screens = {SrResolveProblemList.class, null, Audit.class, InvProductList.class,
                ShippingProductList.class, VisitsList.class};
        AppContext context = (AppContext) app;
        for (int row = 0; row < steps.length; row++) {
            if (steps[row] == 0) continue;
            VisitDetail detail = open(home, row);
            assertEquals(View.GONE, detail.findViewById(R.id.visit_start_desloc_btn).getVisibility());
            assertEquals(View.GONE, detail.findViewById(R.id.visit_arrival_btn).getVisibility());
            assertTrue(detail.findViewById(R.id.visit_start_btn).isEnabled());
            // Among the six work buttons only the row's own step is visible, and it stays disabled
            // until check-in.
            for (int step : new int[] {R.id.visit_posread_btn, R.id.visit_pospayout_btn, R.id.visit_invadj_btn,
                    R.id.visit_shippingorder_btn, R.id.visit_sr_resolve_button, R.id.visit_finish_button})
                assertEquals(step == steps[row], detail.findViewById(step).getVisibility() == View.VISIBLE);
            assertFalse(detail.findViewById(steps[row]).isEnabled());

            checkIn(detail);
            assertFalse(detail.findViewById(R.id.visit_start_btn).isEnabled());
            assertTrue(detail.findViewById(steps[row]).isEnabled());
            DBManager db = new DBManager(app);
            // Visit ids here are the row plus one.
            assertEquals("Em andamento", db.loadVisit(row + 1).getValue("STATUS"));
            // Row 0 is the SR visit: its part, comment and photo tools open their screens, and the
            // photo is counted under SR 1001.
            if (row == 0) {
                tap(detail, R.id.visit_sr_add_parts);
                next(PartList.class);
                tap(detail, R.id.visit_sr_add_comments);
                next(SrCommentsList.class);
                takePhoto(detail, R.id.visit_sr_add_photos, true);
                next(AttachmentsList.class);
                assertEquals(1, db.countSrPhotos("1001"));
            }
            db.close();

            tap(detail, steps[row]);
            next((Class<? extends Activity>) screens[row]);
            // Every step but finish sets VISIT as the starting point. Back from the detail returns
            // to the visit list, which replaces visits for the next row.
            if (screens[row] != VisitsList.class) {
                assertEquals("VISIT", context.get("STARTING_POINT"));
                detail.onBackPressed();
                visits = next(VisitsList.class);
            }
        }
        // The context keeps the ids the steps set: SR 1001, point of sale 12 and the store rooms.
        assertEquals("1001", context.get("SR_NUM"));
        assertEquals("12", context.get("CURRENTPOSID"));
        assertEquals("1", context.get("CURRENTSTOREROOMID"));
        assertEquals("1", context.get("CURRENTFROMSTOREROOMID"));
        assertEquals("2", context.get("CURRENTTOSTOREROOMID"));

        assertEquals(SYNCED, sync(home));
        JSONObject plain = server.data().getJSONArray("visitList").getJSONObject(5);
        assertEquals("Finalizada", plain.getString("STATUS"));
        assertEquals("0.0", plain.getString("START_VISIT_LAT"));
        // Entry 2 was checked in but never finished, so it stays Em andamento, while the plain
        // visit at entry 5 is Finalizada.
        assertEquals("Em andamento", server.data().getJSONArray("visitList").getJSONObject(2).getString("STATUS"));
    }

    /**
     * Taps the row on the stored list and returns the detail; the list is entered from Home only
     * while visits is null.
     */
    private VisitDetail open(Home home, int row) {
        if (visits == null) {
            tap(home, R.id.home_visit);
            visits = next(VisitsList.class);
        }
        tapRow(visits, row);
        return next(VisitDetail.class);
    }

    /**
     * Runs start of travel and arrival with the given readings on visit row 1, each km screen
     * returning to the detail. Returns the last detail, ready for check-in.
     */
    private VisitDetail enterArrived(Home home, String startKm, String finishKm) {
        VisitDetail detail = open(home, 1);
        tap(detail, R.id.visit_start_desloc_btn);
        VisitStartKM start = next(VisitStartKM.class);
        type(start, R.id.visit_km, startKm);
        tap(start, R.id.visit_km_next_step);
        tap(next(VisitDetail.class), R.id.visit_arrival_btn);
        VisitStopKM stop = next(VisitStopKM.class);
        type(stop, R.id.visit_km, finishKm);
        tap(stop, R.id.visit_km_next_step);
        return next(VisitDetail.class);
    }

    /**
     * Checks the enabled state of three buttons in this order: start of travel, arrival, check-in.
     */
    private void assertButtons(VisitDetail detail, boolean desloc, boolean arrival, boolean start) {
        assertEquals(desloc, detail.findViewById(R.id.visit_start_desloc_btn).isEnabled());
        assertEquals(arrival, detail.findViewById(R.id.visit_arrival_btn).isEnabled());
        assertEquals(start, detail.findViewById(R.id.visit_start_btn).isEnabled());
    }

    /** Taps check-in, answers "Sim" (the app puts it on the negative button) and returns the question. */
    private AlertDialog checkIn(VisitDetail detail) {
        AlertDialog confirm = dialogOnTap(detail, R.id.visit_start_btn);
        assertEquals("Confirma check-in?", message(confirm));
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the answer posted to the main thread before callers look at the
        // screen or its dialogs.
        shadowOf(Looper.getMainLooper()).idle();
        // Returned so callers can pass it to dialogAfter and find the dialog that follows.
        return confirm;
    }

    /** The scanner app installed, as the check-in looks for it. */
    @org.junit.Before
    public void installScannerApp() {
        installScanner();
    }
}
