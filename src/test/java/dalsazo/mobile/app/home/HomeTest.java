/*
 * Robolectric tests of the home screen check the header text, which app entries are visible for
 * the user's authorisations and granted permissions, and what a full sync does. A full sync posts
 * pending work, loads the reference tables, and counts and lists rejected records. Further tests
 * cover sign-out with and without a final send, and the diagnostic dump sent on a long press of
 * sign-out. Pending records are created straight through DBManager by the supplyOrder and payOut
 * helpers before sync is called. What reached the server is read back through received and
 * server.data.
 */
package dalsazo.mobile.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;

public class HomeTest extends AppTestCase {

    /**
     * visibleEntries scans these entries in this order, so comparisons against a list of ids
     * depend on it.
     */
    private static final int[] APP_ENTRIES = {R.id.home_visit, R.id.home_supplyorder, R.id.home_sr, R.id.home_createsr,
            R.id.home_posread, R.id.home_pospayout, R.id.home_invadj, R.id.home_salesorder, R.id.home_shippingorder,
            R.id.home_assetaudit};

    @Test
    public void homeShowsTheUserTheVersionAndOnlyTheAuthorisedApps() {
        // The "auxiliar" user in the test data is authorised for exactly two entries.
        Home home = login("auxiliar", "1234");
        assertEquals("Maria Souza", text(home, R.id.home_user));
        assertEquals("DalsaZo Mobile 2.7.1", text(home, R.id.home_version));
        assertEquals(Arrays.asList(R.id.home_sr, R.id.home_posread), visibleEntries(home));
        assertEquals(View.GONE, home.findViewById(R.id.home_error).getVisibility());
    }

    @Test
    public void missingPermissionsHideTheAppsBehindTheNoticeUntilGranted() {
        Home home = login("tecnico", "1234");
        // The "tecnico" user sees every entry while permissions are granted.
        assertEquals(APP_ENTRIES.length, visibleEntries(home).size());

        // With the camera permission denied, a sync asks for permissions with request code 2, and
        // every entry hides behind the notice.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertEquals(SYNCED, sync(home));
        assertEquals(2, shadowOf(home).getLastRequestedPermission().requestCode);
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_no_permissions).getVisibility());
        assertTrue(visibleEntries(home).isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant result is delivered by hand with the same request code 2, and the entries come
        // back.
        home.onRequestPermissionsResult(2, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(View.GONE, home.findViewById(R.id.home_no_permissions).getVisibility());
        assertEquals(APP_ENTRIES.length, visibleEntries(home).size());
    }

    @Test
    public void appsWithdrawnByTheServerLeaveTheNoAuthorisationNoticeAfterSync() throws Exception {
        Home home = login("auxiliar", "1234");
        // The second user in the server data loses every app, so the next sync leaves the
        // no-authorisation notice and no entry visible.
        server.data().getJSONArray("users").getJSONObject(1).put("apps", new JSONArray());
        assertEquals(SYNCED, sync(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.home_no_auth).getVisibility());
        assertTrue(visibleEntries(home).isEmpty());
    }

    @Test
    public void fullSyncPostsPendingWorkAndFillsTheReferenceTables() throws Exception {
        Home home = login("tecnico", "1234");
        DBManager db = home.getDBManagerInstance();
        // A pending supply order for POS 11 exists before the sync.
        supplyOrder(db, "11");

        assertEquals(SYNCED, sync(home));

        JSONObject posted = received("supplyOrderList").getJSONObject(0);
        assertEquals("11", posted.getString("posid"));
        assertEquals("AGUA500", posted.getJSONArray("supplyOrderLines").getJSONObject(0).getString("productnum"));
        // An accepted post removes the order from local storage.
        assertTrue(db.getSupplyOrders().isEmpty());
        JSONObject data = server.data();
        // Each reference table ends up with as many rows as the matching server array.
        assertEquals(data.getJSONArray("posList").length(), db.getPosList(null).size());
        assertEquals(data.getJSONArray("productList").length(), db.getProductList(null).size());
        assertEquals(data.getJSONArray("partList").length(), db.getPartList(null).size());
        assertEquals(data.getJSONArray("storerooms").length(), db.getStoreRoomList(null).size());
        assertEquals(data.getJSONArray("customers").length(), db.getCustomerList(null).size());
        assertEquals(data.getJSONArray("problems").length(), db.getProblemList(null).size());
        assertEquals(data.getJSONArray("srList").length(), db.getSrList(null).size());
        assertEquals(data.getJSONArray("routes").length(), db.getRouteList(null).size());
        assertEquals(data.getJSONArray("paymentoptions").length(), db.getPaymentOptionList().size());
        assertEquals(data.getJSONArray("visitList").length(), db.getOpenVisitsList().size());
        // These values check rows derived from nested or keyed server data, not just table sizes.
        assertEquals(2, db.getAssetMeterList("11").size());
        assertEquals(1, db.getAssetByCustomer("1", null).size());
        assertEquals("printer@nw", db.getJunoProtocol("501"));
        assertEquals("0", db.getSysPropValue("LEITURA_GERA_ABASTECIMENTO"));
    }

    @Test
    public void rejectedOperationIsCountedOnHomeAndListedInErrorList() throws Exception {
        Home home = login("tecnico", "1234");
        // POS 99 is unknown to the server, so this payout is rejected and its message shown.
        payOut(home.getDBManagerInstance(), "99");

        assertEquals(SYNCED, sync(home));

        assertEquals("Há 1 operação rejeitada pelo sistema", text(home, R.id.home_error_subtitle));
        tap(home, R.id.home_error);
        ErrorList errors = next(ErrorList.class);
        ListView list = (ListView) errors.findViewById(R.id.data_list);
        // The error list holds one row per rejected operation, showing the server's message.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("PDV desconhecido: 99", ((TextView) row.findViewById(R.id.rowTextView)).getText().toString());
    }

    @Test
    public void onlyRejectedRecordsStayAndEachSyncReplacesTheErrors() throws Exception {
        Home home = login("tecnico", "1234");
        DBManager db = home.getDBManagerInstance();
        supplyOrder(db, "11");
        // POS 11 is accepted and POS 99 rejected in the same sync.
        supplyOrder(db, "99");

        sync(home);
        List<DataObject> left = db.getSupplyOrders();
        assertEquals(1, left.size());
        assertEquals("99", left.get(0).getValue("POSID"));
        // The rejected order is kept with its single product line so it can be posted again.
        assertEquals(1, ((List<?>) left.get(0).getValue("PRODUCTLIST")).size());
        assertEquals(1, db.countErrors());

        sync(home); // posted and rejected again: still one error, not two
        // Each sync replaces the stored errors, so a repeated rejection leaves the count at one.
        assertEquals(1, db.countErrors());

        // Once the server knows POS 99, the next post is accepted, the order and its error are
        // cleared, and the error entry on Home hides.
        server.data().getJSONArray("posList").put(new JSONObject().put("POSID", "99").put("POSNAME", "Novo").put("CUMULATIVE", false));
        sync(home);
        assertEquals(0, db.countErrors());
        assertTrue(db.getSupplyOrders().isEmpty());
        assertEquals(View.GONE, home.findViewById(R.id.home_error).getVisibility());
        assertEquals(2, received("supplyOrderList").length());
    }

    @Test
    public void signOutWithSyncPostsThePendingWorkThenClearsEverything() throws Exception {
        Home home = login("tecnico", "1234");
        payOut(home.getDBManagerInstance(), "11");

        // "Enviar" posts the pending payout before everything local is cleared.
        signOutDialog(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Enviar"

        assertSignedOut(next(Login.class));
        assertEquals("11", received("pospayoutlist").getJSONObject(0).getString("posid"));
    }

    @Test
    public void signOutWithoutSyncClearsEverythingAndPostsNothing() throws Exception {
        Home home = login("tecnico", "1234");
        payOut(home.getDBManagerInstance(), "11");

        signOutDialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // "Sair"

        assertSignedOut(next(Login.class));
        // Nothing was received at all, or at least no payout list.
        assertTrue(!server.data().has("received") || !server.data().getJSONObject("received").has("pospayoutlist"));
    }

    @Test
    public void longPressOnSignOutPostsTheZippedDatabaseAsDump() throws Exception {
        File serverDumps = new File("target/server-dumps/tecnico");
        // Dumps left by earlier runs are deleted so that exactly one stored file can be counted.
        if (serverDumps.exists()) for (File f : serverDumps.listFiles()) f.delete();
        Home home = login("tecnico", "1234");

        home.findViewById(R.id.home_signout).performLongClick();
        assertEquals("Enviando diagnóstico do aplicativo.", ShadowToast.getTextOfLatestToast());
        // Upload completion is detected by polling for the success toast.
        waitUntil(() -> "Diagnóstico enviado com sucesso.".equals(ShadowToast.getTextOfLatestToast()));

        File[] stored = serverDumps.listFiles();
        assertEquals(1, stored.length);
        // The stored name is "dump_" plus eight digits, an underscore, six digits and ".zip".
        assertTrue(stored[0].getName().matches("dump_\\d{8}_\\d{6}\\.zip"));
        try (ZipFile zip = new ZipFile(stored[0])) {
            // The first zip entry is the database file.
            assertEquals("dalsazo_db", zip.entries().nextElement().getName());
        }
        // The local copy in the dumps folder is gone after the upload.
        assertEquals(0, new File(app.getFilesDir(), "dumps").listFiles().length);
    }

    private AlertDialog signOutDialog(Home home) {
        AlertDialog dialog = dialogOnTap(home, R.id.home_signout);
        assertEquals("Deseja enviar informações antes de sair?", message(dialog));
        return dialog;
    }

    private void assertSignedOut(Login login) {
        // Sign-out removes the stored user, the session user name, the reference tables and the
        // pending payouts, and leaves the user-name field blank.
        assertNull(login.getDBManagerInstance().checkOnExistingUser());
        assertNull(login.getUserSessionUtilsInstance().getFromSession("USERNAME"));
        assertTrue(login.getDBManagerInstance().getPosList(null).isEmpty());
        assertTrue(login.getDBManagerInstance().getPosPayOuts().isEmpty());
        assertEquals("", text(login, R.id.username));
    }

    private static void supplyOrder(DBManager db, String posId) {
        // The order lines are keyed by product number in a map.
        DataObject line = new DataObject("SUPPLYORDERLINE").setValue("PRODUCTNUM", "AGUA500").setValue("QUANTITY", 6.0);
        db.createSupplyOrder(new DataObject("SUPPLYORDER").setValue("PERSONNUM", "T007").setValue("POSID", posId)
                .setValue("STARTDATETIME", new Date()).setValue("FINISHDATETIME", new Date())
                .setValue("SUPPLYORDERLINES", Collections.singletonMap("AGUA500", line)));
    }

    private static void payOut(DBManager db, String posId) {
        db.createPosPayOut(posId, "VM-0501", "7", false, "B1", "R1", "P1", "", false, 0,
                1.0, 2.0, 3.0, 4.0, 5.0, 6.0, 7.0, 8.0, 9.0, 10.0, 11.0, 12.0);
    }

    private static List<Integer> visibleEntries(Home home) {
        List<Integer> visible = new ArrayList<>();
        // Only entries whose visibility is exactly VISIBLE count, so both GONE and INVISIBLE are
        // excluded.
        for (int id : APP_ENTRIES) if (home.findViewById(id).getVisibility() == View.VISIBLE) visible.add(id);
        return visible;
    }
}
