/*
 * Robolectric tests that take a technician through the service request screens, from Home through
 * the SR list, detail, parts, comments and photos. Each test then syncs and checks two things:
 * what the test server received and holds, and what the local database keeps afterwards. Each test
 * logs in first and reaches every screen in turn by tapping a control and taking the activity
 * started with next. The private helpers do four jobs: count list rows once the main looper is
 * idle, build multi-finger touch events for the photo viewer, run the photo encoding service by
 * hand, and open a single SR through the search field.
 */
package dalsazo.mobile.app.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

/** Jobs 8 (service request worked and resolved) and 9 (new service request), and the rules they rest on. */
public class SrTest extends AppTestCase {

    /**
     * Idles the main looper before reading the adapter, so the count includes any updates still
     * queued there, such as those that follow text typed into a search field.
     */
    private int count(Activity screen, int id) {
        AdapterView<?> list = screen.findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getCount();
    }

    /** Sends the screen a touch event of the pointers at the x positions, all at y 300, that went down at downTime. */
    private void touch(Activity screen, long eventTime, int action, float... xs) {
        // One PointerProperties and one PointerCoords per x value, so the pointer count of the
        // event is the number of x positions passed.
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array position, so across calls the same index stands for the
            // same finger, and a POINTER_DOWN or POINTER_UP with index 1 refers to the second x.
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 300;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Both the down time and the event time are set to eventTime; the trailing arguments are
        // metaState 0, buttonState 0, x and y precision 1, deviceId 0, edgeFlags 0, source 0 and
        // flags 0. The event goes straight to the activity's onTouchEvent rather than through the
        // view tree.
        screen.onTouchEvent(MotionEvent.obtain(eventTime, eventTime, action, xs.length, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Runs the encoding service the app started, as Android would, and waits for it to store the encoded photo. */
    private void runEncoder(DBManager db, File file) throws Exception {
        // Takes the next queued service start from the shadow application; it must be the encoder,
        // so an earlier start nobody consumed would fail the assertion.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SrAttachmentToStringService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself, so the test builds it with the
        // same intent and calls onStartCommand with flags 0 and startId 1.
        Robolectric.buildService(SrAttachmentToStringService.class, started).create().get().onStartCommand(started, 0, 1);
        // The expected value is the whole file as Base64 without line breaks; the wait ends only
        // when the DATA of the attachment stored under the file's absolute path equals it.
        String encoded = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        waitUntil(() -> encoded.equals(db.getSrAttachmentByName(file.getAbsolutePath()).getValue("DATA")));
    }

    /**
     * Opens the SR list from Home and filters it by the given text; the filter must leave exactly
     * one row, which is tapped to open its detail.
     */
    private SrDetail openSr(Home home, String filter) {
        tap(home, R.id.home_sr);
        SrList list = next(SrList.class);
        type(list, R.id.search_field, filter);
        assertEquals(1, count(list, R.id.data_list));
        tapRow(list, 0);
        return next(SrDetail.class);
    }

    @Test
    public void srWorkedAndResolvedIsPostedAndTheServerClosesIt() throws Exception {
        Home home = login("tecnico", "1234");
        DBManager db = new DBManager(app);
        tap(home, R.id.home_sr);
        SrList list = next(SrList.class);
        assertEquals(2, count(list, R.id.data_list));
        type(list, R.id.search_field, "1002");
        // The scanner is installed before the scan button is tapped, so the tap issues a scan
        // request that the following lines can answer.
        installScanner();
        tap(list, R.id.scanner_button);
        // Answers the request the button issued, found through its intent, with RESULT_CANCELED
        // and an empty intent.
        shadowOf(list).receiveResult(scanRequest(list).intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("1002", text(list, R.id.search_field)); // a cancelled scan leaves the search as typed
        assertNull(shadowOf(app).getNextStartedActivity());
        // A real scan of 1002 opens that SR's detail directly, with no row tap on the list.
        scan(list, "1002");
        SrDetail sr = next(SrDetail.class);
        assertEquals("Moedeiro devolve todas as moedas", text(sr, R.id.sr_description));

        tap(sr, R.id.sr_add_parts);
        // Part row 1 is taken with quantity 2; at sync the posted part carries supply 202 and
        // quantity 2.0.
        tapRow(next(PartList.class), 1);
        PartQty qty = next(PartQty.class);
        type(qty, R.id.pos_search_field, "2");
        tap(qty, R.id.continue_to_review_button);
        assertEquals(1, count(next(PartReview.class), R.id.data_list));

        tap(sr, R.id.sr_add_comments);
        SrCommentsList comments = next(SrCommentsList.class);
        assertEquals(2, count(comments, R.id.data_list));
        tap(comments, R.id.add_button);
        SrAddComment comment = next(SrAddComment.class);
        type(comment, R.id.single_comment_text_area, "Moedeiro limpo");
        tap(comment, R.id.single_comment_save_button);

        // Passing true confirms the capture and returns the image file; the encoder runs at once
        // so DATA is stored before the photo list is read.
        File file = takePhoto(sr, R.id.sr_add_photos, true);
        runEncoder(db, file);
        // Kept to compare with the attachment data the server receives at sync.
        String encoded = (String) db.getSrAttachmentByName(file.getAbsolutePath()).getValue("DATA");
        AttachmentsList photos = next(AttachmentsList.class);
        tapRow(photos, R.id.gridview, 0);
        AttachmentDetail detail = next(AttachmentDetail.class);
        assertNotNull(((ImageView) detail.findViewById(R.id.image)).getDrawable());
        assertEquals(file.getName(), detail.getActionBar().getTitle());
        ImageView image = detail.findViewById(R.id.image);
        long t = SystemClock.uptimeMillis();
        // Pinch: finger 0 goes down at x 200 and finger 1 joins at 400, then they spread to
        // 100/500 and 0/600. The gap grows from 200 to 600, so the scale must end above 1.
        touch(detail, t, MotionEvent.ACTION_DOWN, 200);
        // The pointer index shifted into the high bits of the action marks pointer 1 as the finger
        // going down; the same shift on POINTER_UP lifts it.
        touch(detail, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 200, 400);
        touch(detail, t + 20, MotionEvent.ACTION_MOVE, 100, 500);
        touch(detail, t + 30, MotionEvent.ACTION_MOVE, 0, 600);
        assertTrue(image.getScaleX() > 1); // pinched open
        touch(detail, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 600);
        touch(detail, t + 50, MotionEvent.ACTION_UP, 0);
        // A second later, two taps at x 100 within 100 ms form the double tap. The looper then
        // runs for a second so the callbacks queued on the main thread during that time can run.
        t += 1000;
        touch(detail, t, MotionEvent.ACTION_DOWN, 100);
        touch(detail, t + 50, MotionEvent.ACTION_UP, 100);
        touch(detail, t + 100, MotionEvent.ACTION_DOWN, 100);
        touch(detail, t + 150, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // double tap: back to its own size
        // Two seconds after the taps, one finger moves 30 px. Scale and translation are read after
        // the looper idles and before the finger lifts.
        t += 2000;
        touch(detail, t, MotionEvent.ACTION_DOWN, 100);
        touch(detail, t + 50, MotionEvent.ACTION_MOVE, 130);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, image.getScaleX(), 0f);
        assertEquals(0f, image.getTranslationX(), 0f); // at its own size the photo does not drag
        touch(detail, t + 100, MotionEvent.ACTION_UP, 130);

        // Work must be started before it can be finished. The positive answer to the finish dialog
        // leads, after a GPS fix, to the problem and cause lists; the first row of each is picked.
        tap(sr, R.id.sr_start_work_btn);
        dialogOnTap(sr, R.id.sr_finish_work_btn).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Its latitude is what the first posted activity carries after sync.
        reportGpsFix(-23.5712, -46.6601);
        tapRow(next(SrResolveProblemList.class), 0);
        tapRow(next(SrResolveCauseList.class), 0);
        next(Home.class);
        // Waits for two entries in the comment list of 1002 fetched with true. The posted activity
        // list then holds the work record with the fix first and the typed comment second.
        waitUntil(() -> db.getSrCommentsList("1002", true).size() == 2);

        assertEquals(SYNCED, sync(home));
        // The resolved SR is posted with problem 2 and cause 3, the ids of the first rows picked
        // in the two lists.
        JSONObject posted = received("resolvedSRList").getJSONObject(0);
        assertEquals("1002", posted.getString("srnum"));
        assertEquals("2", posted.getString("problemid"));
        assertEquals("3", posted.getString("causesolutionid"));
        JSONObject part = posted.getJSONArray("srpartlist").getJSONObject(0);
        assertEquals("202", part.getString("supplyid"));
        assertEquals(2.0, part.getDouble("quantity"), 0);
        assertEquals(encoded, posted.getJSONArray("srattachmentlist").getJSONObject(0).getString("data"));
        JSONArray activities = received("newSrActivityList");
        assertEquals("-23.5712", activities.getJSONObject(0).getString("latitude"));
        assertEquals("Moedeiro limpo", activities.getJSONObject(1).getString("description"));
        // The server has closed 1002, so it is gone from its SR list; locally one of the two SRs
        // is left, and the photo file is deleted.
        assertNull(find(server.data().getJSONArray("srList"), "1002"));
        assertEquals(1, db.getSrList(null).size());
        assertFalse(file.exists());
    }

    /**
     * Linear search on the upper-case SRNUM key; returns null when no entry matches, which is what
     * the closed-SR assertions test for.
     */
    private static JSONObject find(JSONArray srs, String srnum) throws Exception {
        for (int i = 0; i < srs.length(); i++) if (srs.getJSONObject(i).getString("SRNUM").equals(srnum)) return srs.getJSONObject(i);
        return null;
    }

    /** Home -> Abrir chamado -> the first customer -> the asset by its barcode -> the description. */
    private void createSr(Home home, String text) {
        // Takes customer row 0 and chooses the asset by scanning its barcode rather than by
        // tapping a row. Callers rely on the save returning straight to Home.
        tap(home, R.id.home_createsr);
        tapRow(next(CustomerList.class), 0);
        scan(next(AssetList.class), "7800000005029");
        SrDescription description = next(SrDescription.class);
        type(description, R.id.single_comment_text_area, text);
        tap(description, R.id.single_comment_save_button);
        next(Home.class);
    }

    @Test
    public void newSrIsPostedAndComesBackWithTheNumberTheServerGave() throws Exception {
        Home home = login("tecnico", "1234");
        createSr(home, "Máquina faz barulho");
        assertEquals("Novo: Mobile", new DBManager(app).getNewSRList().get(0).getValue("STATUS"));

        // The post carries customer 2, asset 502 and owner 7. After sync the SR loads as 1003, the
        // number the server gave, with status Aberto, and the new-SR list is empty.
        assertEquals(SYNCED, sync(home));
        JSONObject posted = received("newSRList").getJSONObject(0);
        assertEquals("2", posted.getString("customerid"));
        assertEquals("502", posted.getString("assetid"));
        assertEquals("7", posted.getString("ownerid"));
        assertEquals("Máquina faz barulho", posted.getString("description"));
        DataObject back = new DBManager(app).loadSr("1003");
        assertEquals("Aberto", back.getValue("STATUS"));
        assertEquals("Máquina faz barulho", back.getValue("DESCRIPTION"));
        assertTrue(new DBManager(app).getNewSRList().isEmpty());

        // Another one, commented and resolved before its first sync: the server opens it as 1004 and closes it.
        createSr(home, "Porta emperrada");
        // The filter is a word of the description, since the SR gets its server number only at its
        // first sync.
        SrDetail sr = openSr(home, "Porta");
        tap(sr, R.id.sr_add_comments);
        SrAddComment comment = next(SrAddComment.class);
        type(comment, R.id.single_comment_text_area, "Dobradiça trocada");
        tap(comment, R.id.single_comment_save_button);
        tap(sr, R.id.sr_start_work_btn);
        dialogOnTap(sr, R.id.sr_finish_work_btn).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        reportGpsFix(-23.5, -46.6);
        tapRow(next(SrResolveProblemList.class), 0);
        tapRow(next(SrResolveCauseList.class), 0);
        next(Home.class);
        DBManager db = new DBManager(app);
        waitUntil(() -> db.getResolvedSrs().size() == 1);
        // phoneNumber holds the SRNUM of the single resolved SR, the number the app gave it
        // locally.
        String phoneNumber = (String) db.getResolvedSrs().get(0).getValue("SRNUM");
        waitUntil(() -> db.getSrCommentsList(phoneNumber, true).size() == 2);

        assertEquals(SYNCED, sync(home));
        // The resolved entry goes out under its local srnum, and the test expects the server's
        // 1004 under the upper-case SRNUM key of that same entry.
        assertEquals(phoneNumber, received("resolvedSRList").getJSONObject(0).getString("srnum"));
        assertEquals("1004", received("resolvedSRList").getJSONObject(0).getString("SRNUM"));
        assertEquals(2, received("newSrActivityList").length());
        // The server handed out 1003 and 1004, so its next number is 1005; 1003 stays in its SR
        // list and the resolved 1004 is gone.
        assertEquals(1005, server.data().getInt("nextSrnum"));
        assertNotNull(find(server.data().getJSONArray("srList"), "1003"));
        assertNull(find(server.data().getJSONArray("srList"), "1004"));
        assertTrue(db.getResolvedSrs().isEmpty());
    }

    @Test
    public void emptyDescriptionIsRefusedAndNothingIsSaved() {
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_createsr);
        tapRow(next(CustomerList.class), 0);
        tapRow(next(AssetList.class), 0);
        SrDescription description = next(SrDescription.class);
        // The save tap opens this dialog instead of saving. No new SR is stored and the
        // description screen stays open for another try.
        assertEquals("Por favor, escreva uma descrição para o chamado.", message(dialogOnTap(description, R.id.single_comment_save_button)));
        assertTrue(new DBManager(app).getNewSRList().isEmpty());
        assertFalse(description.isFinishing());
    }

    @Test
    public void emptyQuantityIsRefusedAndZeroRemovesThePart() {
        Home home = login("tecnico", "1234");
        SrDetail sr = openSr(home, "1001");
        tap(sr, R.id.sr_add_parts);
        tapRow(next(PartList.class), 0);
        PartQty qty = next(PartQty.class);
        EditText field = qty.findViewById(R.id.pos_search_field);
        // A part not yet added opens with quantity 1.0.
        assertEquals("1.0", field.getText().toString());
        type(qty, R.id.pos_search_field, "");
        // Drains every activity start queued so far, so the assertNull after the refused tap
        // checks only what that tap started.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        tap(qty, R.id.continue_to_review_button);
        assertEquals(qty.getString(R.string.error_field_required), field.getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // 1 plus one up step gives 2, the quantity shown when the part is reopened from the
        // review.
        type(qty, R.id.pos_search_field, "1");
        tap(qty, R.id.up_image_button);
        tap(qty, R.id.continue_to_review_button);
        PartReview review = next(PartReview.class);
        assertEquals(1, count(review, R.id.data_list));

        // With a part already added, the add-parts button opens the review instead of the part
        // list.
        tap(sr, R.id.sr_add_parts);
        tapRow(next(PartReview.class), 0);
        qty = next(PartQty.class);
        field = qty.findViewById(R.id.pos_search_field);
        assertEquals("2.0", field.getText().toString());
        // Three steps down from 2.0 stop at 0.0 rather than -1.0.
        for (int i = 0; i < 3; i++) tap(qty, R.id.down_image_button);
        assertEquals("0.0", field.getText().toString());
        // A zero quantity removes the part, leaving the review with no rows.
        tap(qty, R.id.continue_to_review_button);
        assertEquals(0, count(next(PartReview.class), R.id.data_list));
    }

    @Test
    public void workInProgressBlocksResolveSyncAndOtherSrsUntilSuspended() throws Exception {
        Home home = login("tecnico", "1234");
        SrDetail sr = openSr(home, "1001");
        tap(sr, R.id.sr_start_work_btn);
        // Once work starts, its button hides; resolve is refused with the suspend message and sync
        // with one naming 1001.
        assertEquals(View.GONE, sr.findViewById(R.id.sr_start_work_btn).getVisibility());
        assertEquals("Você ainda está trabalhando no chamado atual. Por favor, suspenda o trabalho para poder continuar.",
                message(dialogOnTap(sr, R.id.sr_resolve_button)));
        assertTrue(message(dialogOnTap(home, R.id.home_sync)).contains("1001"));

        // Another SR can be opened but not started while 1001 is in progress. Its start button
        // stays visible, and the detail of 1001 still offers finish.
        SrDetail other = openSr(home, "1002");
        assertEquals("Você ainda não terminou de trabalhar no chamado 1001. Por favor, termine-o antes de iniciar um novo trabalho.",
                message(dialogOnTap(other, R.id.sr_start_work_btn)));
        assertEquals(View.VISIBLE, other.findViewById(R.id.sr_start_work_btn).getVisibility());
        assertEquals(View.VISIBLE, openSr(home, "1001").findViewById(R.id.sr_finish_work_btn).getVisibility());

        // The negative answer suspends work. After the GPS fix, one activity with a STARTTIME is
        // stored, start shows again, and resolve now opens the problem list.
        dialogOnTap(sr, R.id.sr_finish_work_btn).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        reportGpsFix(-23.5712, -46.6601);
        DBManager db = new DBManager(app);
        waitUntil(() -> db.getSrCommentsList("1001", true).size() == 1);
        assertNotNull(db.getSrCommentsList("1001", true).get(0).getValue("STARTTIME"));
        assertEquals(View.VISIBLE, sr.findViewById(R.id.sr_start_work_btn).getVisibility());
        tap(sr, R.id.sr_resolve_button);
        next(SrResolveProblemList.class);
        // Sync, refused while work was running, now goes through and posts the suspended work with
        // the longitude of the fix.
        assertEquals(SYNCED, sync(home));
        assertEquals("-46.6601", received("newSrActivityList").getJSONObject(0).getString("longitude"));
    }

    @Test
    public void photosAreSavedOnlyWhenTakenEncodedAndDeletedOnConfirmation() throws Exception {
        Home home = login("tecnico", "1234");
        DBManager db = new DBManager(app);
        SrDetail sr = openSr(home, "1001");
        // A cancelled capture shows a toast, stores no photo and starts no encoder.
        takePhoto(sr, R.id.sr_add_photos, false);
        assertEquals("Foto cancelada.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.countSrPhotos("1001"));
        assertNull(shadowOf(app).getNextStartedService());

        File first = takePhoto(sr, R.id.sr_add_photos, true);
        // A confirmed photo is stored at once under its absolute path, but its DATA stays null
        // until the encoder runs.
        assertNull(db.getSrAttachmentByName(first.getAbsolutePath()).getValue("DATA"));
        runEncoder(db, first);
        AttachmentsList photos = next(AttachmentsList.class);
        // The second photo comes from the photo list's own add button.
        File second = takePhoto(photos, R.id.add_button, true);
        runEncoder(db, second);
        assertEquals(2, count(photos, R.id.gridview));

        // The grid lists the newer photo first, so row 0 is the second photo, the one deleted
        // below.
        tapRow(photos, R.id.gridview, 0);
        AttachmentDetail detail = next(AttachmentDetail.class);
        // Declining keeps the file. Confirming removes the file and its attachment row, and the
        // list reopens with only the first photo.
        dialogOnTap(detail, R.id.delete_button).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(second.exists());
        dialogOnTap(detail, R.id.delete_button).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(second.exists());
        List<DataObject> left = db.getSrAttachmentsList("1001");
        assertEquals(1, left.size());
        assertEquals(first.getAbsolutePath(), left.get(0).getValue("NAME"));
        assertEquals(1, count(next(AttachmentsList.class), R.id.gridview));
    }
}
