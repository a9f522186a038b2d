/*
 * Robolectric tests of the supply order screens: picking products by search or barcode, setting
 * and stepping quantities, the review with one line per product, and sending the order with a GPS
 * fix. After the next sync the test checks exactly what the server received. All but the last test
 * log in and reach the product list through openSupplyOrderProducts. The last test instead stores
 * a reading for point of sale 12 and checks that the point-of-sale list refuses it.
 */
package dalsazo.mobile.app.supplyorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;

public class SupplyOrderTest extends AppTestCase {

    @Test
    public void orderIsPostedAtTheNextSync() throws Exception {
        Home home = login("tecnico", "1234");
        SupplyOrderProductList products = openSupplyOrderProducts(home);
        // The search choc leaves one product. Up from 1.0 gives 2.0, and the second product comes
        // from a barcode scan with 3 typed, matching the two posted lines in that order.
        type(products, R.id.search_field, "choc");
        assertEquals(1, ((ListView) products.findViewById(R.id.data_list)).getCount());
        tapRow(products, 0);
        SupplyOrderProductQty qty = next(SupplyOrderProductQty.class);
        tap(qty, R.id.up_image_button);
        tap(qty, R.id.continue_to_products);
        scan(next(SupplyOrderProductList.class), "7891000100011");
        qty = next(SupplyOrderProductQty.class);
        type(qty, R.id.pos_search_field, "3");
        tap(qty, R.id.continue_to_review_button);
        // Sending from the review waits for a GPS fix whose coordinates go into the order. The
        // order is then stored locally until the sync posts it.
        tap(next(SupplyOrderReview.class), R.id.button);
        reportGpsFix(-23.5, -46.6);
        home = next(Home.class);
        DBManager db = new DBManager(app);
        waitUntil(() -> db.getSupplyOrders().size() == 1);
        assertEquals(SYNCED, sync(home));

        JSONObject order = received("supplyOrderList").getJSONObject(0);
        // Point of sale 12 is the Escola Monteiro Lobato point the helper picks.
        assertEquals("12", order.getString("posid"));
        assertEquals("T007", order.getString("personnum"));
        assertEquals("-23.5", order.getString("latitude"));
        assertEquals("-46.6", order.getString("longitude"));
        assertTrue(order.getLong("startdatetime") <= order.getLong("finishdatetime"));
        JSONArray lines = order.getJSONArray("supplyOrderLines");
        // Quantities are sent as strings with one decimal. The array is compared as text, so both
        // key order and line order must match.
        assertEquals("[{\"productnum\":\"CHOC90\",\"quantity\":\"2.0\"},{\"productnum\":\"AGUA500\",\"quantity\":\"3.0\"}]", lines.toString());
        // The sync empties the local order table.
        assertEquals(0, db.getSupplyOrders().size());
    }

    @Test
    public void quantityMustBeANumberAndTheButtonsStepByOne() {
        SupplyOrderProductList products = openSupplyOrderProducts(login("tecnico", "1234"));
        tapRow(products, 0);
        SupplyOrderProductQty qty = next(SupplyOrderProductQty.class);
        EditText field = qty.findViewById(R.id.pos_search_field);
        assertEquals("1.0", field.getText().toString());
        // With the field empty, neither continue nor up does more than set the required-field
        // error; the text stays empty and no screen starts.
        type(qty, R.id.pos_search_field, "");
        tap(qty, R.id.continue_to_review_button);
        tap(qty, R.id.up_image_button);
        assertEquals(qty.getString(R.string.error_field_required), field.getError().toString());
        assertEquals("", field.getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Steps are exactly 1 even for fractions: 2.5 up gives 3.5 and clears the error. From 1,
        // two steps down stop at 0.0.
        type(qty, R.id.pos_search_field, "2.5");
        tap(qty, R.id.up_image_button);
        assertEquals("3.5", field.getText().toString());
        assertNull(field.getError());
        type(qty, R.id.pos_search_field, "1");
        tap(qty, R.id.down_image_button);
        tap(qty, R.id.down_image_button);
        assertEquals("0.0", field.getText().toString());
    }

    @Test
    public void reviewKeepsOneLinePerProductAndReopensItsQuantity() {
        SupplyOrderProductList products = openSupplyOrderProducts(login("tecnico", "1234"));
        // The same product picked twice keeps one review line with the latest quantity, 5
        // replacing 2.
        type(products, R.id.search_field, "Refri");
        tapRow(products, 0);
        SupplyOrderProductQty qty = next(SupplyOrderProductQty.class);
        type(qty, R.id.pos_search_field, "2");
        tap(qty, R.id.continue_to_products);
        products = next(SupplyOrderProductList.class);
        type(products, R.id.search_field, "Refri");
        tapRow(products, 0);
        qty = next(SupplyOrderProductQty.class);
        type(qty, R.id.pos_search_field, "5");
        tap(qty, R.id.continue_to_review_button);
        SupplyOrderReview review = next(SupplyOrderReview.class);
        assertEquals(1, ((ListView) review.findViewById(R.id.data_list)).getCount());
        assertEquals("5.0", rowText(review, 0, R.id.text1));
        assertEquals("Refrigerante Lata 350ml", rowText(review, 0, R.id.text2));
        // Tapping a review line reopens its quantity prefilled; saving 4 updates that line, and
        // the review still has one row.
        tapRow(review, 0);
        qty = next(SupplyOrderProductQty.class);
        assertEquals("5.0", text(qty, R.id.pos_search_field));
        type(qty, R.id.pos_search_field, "4");
        tap(qty, R.id.continue_to_review_button);
        review = next(SupplyOrderReview.class);
        assertEquals(1, ((ListView) review.findViewById(R.id.data_list)).getCount());
        assertEquals("4.0", rowText(review, 0, R.id.text1));
    }

    @Test
    public void aPointOfSaleWithAReadingNotYetSentIsRefused() {
        Home home = login("tecnico", "1234");
        // Stores, straight into the database, a reading for point of sale 12 that has not been
        // sent, so the list must refuse that point.
        new DBManager(app).createPosRead(0, 10, false, "12", "Escola Monteiro Lobato - Pátio", "VM-0502", "7", false, 0,
                Collections.emptyList());
        tap(home, R.id.home_supplyorder);
        SupplyOrderPosList posList = next(SupplyOrderPosList.class);
        type(posList, R.id.search_field, "Escola");
        // The dialog shown before the tap is kept, so dialogAfter can tell the refusal apart from
        // it.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(posList, 0);
        assertEquals("Já foi feita uma leitura para este ponto de venda. Envie as informações para o servidor antes de criar uma nova leitura.",
                message(dialogAfter(before)));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Opens the supply order from Home and picks the point of sale "Escola Monteiro Lobato". */}
