package dalsazo.mobile.app.sr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

/** Jobs 8 (service request worked and resolved) and 9 (new service request), and the rules they rest on. */
public class SrTest extends AppTestCase {

    private void resolves(String action, String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT), info);
    }

    private int count(Activity screen, int id) {
        AdapterView<?> list = screen.findViewById(id);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getCount();
    }

    private void pick(Activity screen, int id, int position) {
        AdapterView<?> list = screen.findViewById(id);
        if (list instanceof ListView) shadowOf((ListView) list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AlertDialog dialogOnTap(Activity screen, int id) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(screen, id);
        return dialogAfter(before);
    }

    /** Answers the camera intent as the camera app would: a JPEG in the file behind EXTRA_OUTPUT, or a cancel. */
    private File photo(Activity screen, int id, boolean taken) throws Exception {
        resolves(MediaStore.ACTION_IMAGE_CAPTURE, "com.example.camera");
        tap(screen, id);
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("dalsazo.mobile.fileprovider", output.getAuthority());
        File file = new File(new File(app.getFilesDir(), "pictures"), output.getLastPathSegment());
        if (taken) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(screen).receiveResult(asked.intent, taken ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /** Runs the encoding service the app started, as Android would, and waits for it to store the encoded photo. */
    private void runEncoder(DBManager db, File file) throws Exception {
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SrAttachmentToStringService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(SrAttachmentToStringService.class, started).create().get().onStartCommand(started, 0, 1);
        String encoded = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        waitUntil(() -> encoded.equals(db.getSrAttachmentByName(file.getAbsolutePath()).getValue("DATA")));
    }

    /** The phone's position, as the location provider reports it. */
    private void locate() {
        shadowOf(Looper.getMainLooper()).idle();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-23.5712);
        fix.setLongitude(-46.6601);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    private SrDetail openSr(Home home, String filter) {
        tap(home, R.id.home_sr);
        SrList list = next(SrList.class);
        type(list, R.id.search_field, filter);
        assertEquals(1, count(list, R.id.data_list));
        pick(list, R.id.data_list, 0);
        return next(SrDetail.class);
    }

    @Test
    public void srWorkedAndResolvedIsPostedAndTheServerClosesIt() throws Exception {
        Home home = login("tecnico", "1234");
        DBManager db = new DBManager(app);
        tap(home, R.id.home_sr);
        SrList list = next(SrList.class);
        assertEquals(2, count(list, R.id.data_list));
        scan(list, "1002");
        SrDetail sr = next(SrDetail.class);
        assertEquals("Moedeiro devolve todas as moedas", text(sr, R.id.sr_description));

        tap(sr, R.id.sr_add_parts);
        pick(next(PartList.class), R.id.data_list, 1);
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

        File file = photo(sr, R.id.sr_add_photos, true);
        runEncoder(db, file);
        String encoded = (String) db.getSrAttachmentByName(file.getAbsolutePath()).getValue("DATA");
        AttachmentsList photos = next(AttachmentsList.class);
        pick(photos, R.id.gridview, 0);
        AttachmentDetail detail = next(AttachmentDetail.class);
        assertNotNull(((ImageView) detail.findViewById(R.id.image)).getDrawable());
        assertEquals(file.getName(), detail.getActionBar().getTitle());

        tap(sr, R.id.sr_start_work_btn);
        dialogOnTap(sr, R.id.sr_finish_work_btn).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        locate();
        pick(next(SrResolveProblemList.class), R.id.data_list, 0);
        pick(next(SrResolveCauseList.class), R.id.data_list, 0);
        next(Home.class);
        waitUntil(() -> db.getSrCommentsList("1002", true).size() == 2);

        assertEquals(SYNCED, sync(home));
        JSONObject received = server.data().getJSONObject("received");
        JSONObject posted = received.getJSONArray("resolvedSRList").getJSONObject(0);
        assertEquals("1002", posted.getString("srnum"));
        assertEquals("2", posted.getString("problemid"));
        assertEquals("3", posted.getString("causesolutionid"));
        JSONObject part = posted.getJSONArray("srpartlist").getJSONObject(0);
        assertEquals("202", part.getString("supplyid"));
        assertEquals(2.0, part.getDouble("quantity"), 0);
        assertEquals(encoded, posted.getJSONArray("srattachmentlist").getJSONObject(0).getString("data"));
        JSONArray activities = received.getJSONArray("newSrActivityList");
        assertEquals("-23.5712", activities.getJSONObject(0).getString("latitude"));
        assertEquals("Moedeiro limpo", activities.getJSONObject(1).getString("description"));
        assertNull(find(server.data().getJSONArray("srList"), "1002"));
        assertEquals(1, db.getSrList(null).size());
        assertFalse(file.exists());
    }

    private static JSONObject find(JSONArray srs, String srnum) throws Exception {
        for (int i = 0; i < srs.length(); i++) if (srs.getJSONObject(i).getString("SRNUM").equals(srnum)) return srs.getJSONObject(i);
        return null;
    }

    @Test
    public void newSrIsPostedAndComesBackWithTheNumberTheServerGave() throws Exception {
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_createsr);
        pick(next(CustomerList.class), R.id.data_list, 0);
        scan(next(AssetList.class), "7800000005029");
        SrDescription description = next(SrDescription.class);
        type(description, R.id.single_comment_text_area, "Máquina faz barulho");
        tap(description, R.id.single_comment_save_button);
        next(Home.class);
        assertEquals("Novo: Mobile", new DBManager(app).getNewSRList().get(0).getValue("STATUS"));

        assertEquals(SYNCED, sync(home));
        JSONObject posted = server.data().getJSONObject("received").getJSONArray("newSRList").getJSONObject(0);
        assertEquals("2", posted.getString("customerid"));
        assertEquals("502", posted.getString("assetid"));
        assertEquals("7", posted.getString("ownerid"));
        assertEquals("Máquina faz barulho", posted.getString("description"));
        DataObject back = new DBManager(app).loadSr("1003");
        assertEquals("Aberto", back.getValue("STATUS"));
        assertEquals("Máquina faz barulho", back.getValue("DESCRIPTION"));
        assertTrue(new DBManager(app).getNewSRList().isEmpty());
    }

    @Test
    public void emptyDescriptionIsRefusedAndNothingIsSaved() {
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_createsr);
        pick(next(CustomerList.class), R.id.data_list, 0);
        pick(next(AssetList.class), R.id.data_list, 0);
        SrDescription description = next(SrDescription.class);
        assertEquals("Por favor, escreva uma descrição para o chamado.", message(dialogOnTap(description, R.id.single_comment_save_button)));
        assertTrue(new DBManager(app).getNewSRList().isEmpty());
        assertFalse(description.isFinishing());
    }

    @Test
    public void emptyQuantityIsRefusedAndZeroRemovesThePart() {
        Home home = login("tecnico", "1234");
        SrDetail sr = openSr(home, "1001");
        tap(sr, R.id.sr_add_parts);
        pick(next(PartList.class), R.id.data_list, 0);
        PartQty qty = next(PartQty.class);
        EditText field = qty.findViewById(R.id.pos_search_field);
        assertEquals("1.0", field.getText().toString());
        type(qty, R.id.pos_search_field, "");
        while (shadowOf(app).getNextStartedActivity() != null) { }
        tap(qty, R.id.continue_to_review_button);
        assertEquals(qty.getString(R.string.error_field_required), field.getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        type(qty, R.id.pos_search_field, "1");
        tap(qty, R.id.up_image_button);
        tap(qty, R.id.continue_to_review_button);
        PartReview review = next(PartReview.class);
        assertEquals(1, count(review, R.id.data_list));

        tap(sr, R.id.sr_add_parts);
        pick(next(PartReview.class), R.id.data_list, 0);
        qty = next(PartQty.class);
        field = qty.findViewById(R.id.pos_search_field);
        assertEquals("2.0", field.getText().toString());
        for (int i = 0; i < 3; i++) tap(qty, R.id.down_image_button);
        assertEquals("0.0", field.getText().toString());
        tap(qty, R.id.continue_to_review_button);
        assertEquals(0, count(next(PartReview.class), R.id.data_list));
    }

    @Test
    public void workInProgressBlocksResolveSyncAndOtherSrsUntilSuspended() throws Exception {
        Home home = login("tecnico", "1234");
        SrDetail sr = openSr(home, "1001");
        tap(sr, R.id.sr_start_work_btn);
        assertEquals(View.GONE, sr.findViewById(R.id.sr_start_work_btn).getVisibility());
        assertEquals("Você ainda está trabalhando no chamado atual. Por favor, suspenda o trabalho para poder continuar.",
                message(dialogOnTap(sr, R.id.sr_resolve_button)));
        assertTrue(message(dialogOnTap(home, R.id.home_sync)).contains("1001"));

        SrDetail other = openSr(home, "1002");
        assertEquals("Você ainda não terminou de trabalhar no chamado 1001. Por favor, termine-o antes de iniciar um novo trabalho.",
                message(dialogOnTap(other, R.id.sr_start_work_btn)));
        assertEquals(View.VISIBLE, other.findViewById(R.id.sr_start_work_btn).getVisibility());
        assertEquals(View.VISIBLE, openSr(home, "1001").findViewById(R.id.sr_finish_work_btn).getVisibility());

        dialogOnTap(sr, R.id.sr_finish_work_btn).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        locate();
        DBManager db = new DBManager(app);
        waitUntil(() -> db.getSrCommentsList("1001", true).size() == 1);
        assertNotNull(db.getSrCommentsList("1001", true).get(0).getValue("STARTTIME"));
        assertEquals(View.VISIBLE, sr.findViewById(R.id.sr_start_work_btn).getVisibility());
        tap(sr, R.id.sr_resolve_button);
        next(SrResolveProblemList.class);
        assertEquals(SYNCED, sync(home));
        assertEquals("-46.6601", server.data().getJSONObject("received").getJSONArray("newSrActivityList").getJSONObject(0).getString("longitude"));
    }

    @Test
    public void photosAreSavedOnlyWhenTakenEncodedAndDeletedOnConfirmation() throws Exception {
        Home home = login("tecnico", "1234");
        DBManager db = new DBManager(app);
        SrDetail sr = openSr(home, "1001");
        photo(sr, R.id.sr_add_photos, false);
        assertEquals("Foto cancelada.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, db.countSrPhotos("1001"));
        assertNull(shadowOf(app).getNextStartedService());

        File first = photo(sr, R.id.sr_add_photos, true);
        assertNull(db.getSrAttachmentByName(first.getAbsolutePath()).getValue("DATA"));
        runEncoder(db, first);
        AttachmentsList photos = next(AttachmentsList.class);
        File second = photo(photos, R.id.add_button, true);
        runEncoder(db, second);
        assertEquals(2, count(photos, R.id.gridview));

        pick(photos, R.id.gridview, 0);
        AttachmentDetail detail = next(AttachmentDetail.class);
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
