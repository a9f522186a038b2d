/*
 * Robolectric tests of the shipping (storeroom transfer) order flow. The flow picks the source
 * storeroom, scans the destination, then picks products with quantities and reviews the lines. The
 * order is saved with a comment and the test returns to Home. After sync the test checks the
 * "shippingorderlist" payload and the server's inventory balances. It also checks that the local
 * shipping list is emptied. Other tests cover the system property that fixes the source to the
 * user's storeroom, and how review edits change the lines.
 */
package dalsazo.mobile.app.shippingorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.context.AppContext;
import dalsazo.mobile.util.model.DBManager;

public class ShippingOrderTest extends AppTestCase {

    @Test
    public void orderIsPostedAndTheServerMovesTheBalance() throws Exception {
        ShippingProductList products = openProducts(login("tecnico", "1234"));
        // Filter must leave one product, the can of soda, before tapping row 0.
        type(products, R.id.search_field, "Refri");
        assertEquals(1, ((ListView) products.findViewById(R.id.data_list)).getCount());
        tapRow(products, 0);
        ShippingProductQty qty = next(ShippingProductQty.class);
        // The quantity is typed into this field, despite its id.
        type(qty, R.id.pos_search_field, "6");
        // Returns to the product list for another pick instead of going to review.
        tap(qty, R.id.continue_to_products);
        scan(next(ShippingProductList.class), "7891000100011");
        qty = next(ShippingProductQty.class);
        // Quantity 1 becomes 2, posted as "2.0".
        tap(qty, R.id.up_image_button);
        tap(qty, R.id.continue_to_review_button);
        tap(next(ShippingReview.class), R.id.button);
        ShippingDetails details = next(ShippingDetails.class);
        type(details, R.id.single_comment_text_area, "Reposição do veículo");
        tap(details, R.id.single_comment_save_button);
        Home home = next(Home.class);
        assertEquals(SYNCED, sync(home));

        JSONObject order = received("shippingorderlist").getJSONObject(0);
        assertEquals("1", order.getString("fromstoreroom"));
        assertEquals("2", order.getString("tostoreroom"));
        assertEquals("Reposição do veículo", order.getString("details"));
        // Lines are posted in pick order, amounts as decimal strings.
        assertEquals("[{\"productid\":\"102\",\"productname\":\"Refrigerante Lata 350ml\",\"amount\":\"6.0\"},"
                + "{\"productid\":\"101\",\"productname\":\"Água Mineral 500ml\",\"amount\":\"2.0\"}]",
                order.getJSONArray("shippingsupplylist").toString());
        JSONArray inventory = server.data().getJSONArray("inventory");
        // Inventory rows are checked by position, so these indexes depend on the order of the
        // server's seeded inventory.
        assertEquals(90, inventory.getJSONObject(1).getDouble("BALANCE"), 0);
        assertEquals(118, inventory.getJSONObject(0).getDouble("BALANCE"), 0);
        assertEquals(18, inventory.getJSONObject(5).getDouble("BALANCE"), 0);
        assertEquals(26, inventory.getJSONObject(4).getDouble("BALANCE"), 0);
        // Once posted, the order is removed from the local shipping list.
        assertEquals(0, new DBManager(app).getShippingList().size());
    }

    @Test
    public void leituraGeraAbastecimentoSkipsTheFromStepWithTheUsersStoreroom() throws Exception {
        // The property is changed before login so login brings the value "1".
        JSONArray props = server.data().getJSONArray("mobileSysProp");
        for (int i = 0; i < props.length(); i++)
            if ("LEITURA_GERA_ABASTECIMENTO".equals(props.getJSONObject(i).getString("NAME")))
                props.getJSONObject(i).put("VALUE", "1");
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_shippingorder);
        ShippingToStoreRoomList to = next(ShippingToStoreRoomList.class);
        // The source is already the user's storeroom, so the from-list screen is skipped.
        assertEquals("2", ((AppContext) app).get("CURRENTFROMSTOREROOMID"));
        type(to, R.id.search_field, "VEIC");
        // The dialog shown before the tap is kept so dialogAfter finds a new one, not a stale
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tapRow(to, 0);
        assertEquals("Os estoques de origem e destino não podem ser os mesmos.", message(dialogAfter(before)));
        // The refusal keeps the user on the destination list.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void eachPickAddsALineThatTheReviewEditsInPlaceAndZeroDrops() {
        ShippingProductList products = openProducts(login("tecnico", "1234"));
        type(products, R.id.search_field, "Choc");
        tapRow(products, 0);
        ShippingProductQty qty = next(ShippingProductQty.class);
        // An empty quantity is refused with a field error and no screen change.
        type(qty, R.id.pos_search_field, "");
        tap(qty, R.id.continue_to_products);
        assertEquals(qty.getString(R.string.error_field_required),
                ((EditText) qty.findViewById(R.id.pos_search_field)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(qty, R.id.pos_search_field, "2");
        tap(qty, R.id.continue_to_products);
        products = next(ShippingProductList.class);
        type(products, R.id.search_field, "Choc");
        // Picking the same product a second time adds a second line rather than merging, so review
        // shows two rows.
        tapRow(products, 0);
        qty = next(ShippingProductQty.class);
        type(qty, R.id.pos_search_field, "3");
        tap(qty, R.id.continue_to_review_button);
        ShippingReview review = next(ShippingReview.class);
        assertEquals(2, ((ListView) review.findViewById(R.id.data_list)).getCount());
        tapRow(review, 0);
        qty = next(ShippingProductQty.class);
        // The first line's quantity comes back into the field for editing.
        assertEquals("2.0", text(qty, R.id.pos_search_field));
        type(qty, R.id.pos_search_field, "4");
        tap(qty, R.id.continue_to_review_button);
        review = next(ShippingReview.class);
        // The edit replaces the quantity in place; the line count stays at two.
        assertEquals(2, ((ListView) review.findViewById(R.id.data_list)).getCount());
        assertEquals("4.0", rowText(review, 0, R.id.text1));
        tapRow(review, 1);
        qty = next(ShippingProductQty.class);
        type(qty, R.id.pos_search_field, "0");
        // A quantity of zero removes the line.
        tap(qty, R.id.continue_to_review_button);
        review = next(ShippingReview.class);
        assertEquals(1, ((ListView) review.findViewById(R.id.data_list)).getCount());
        assertEquals("4.0", rowText(review, 0, R.id.text1));
    }

    /** Opens the shipping order from Home: from "Almoxarifado Central" to the storeroom scanned, "Veículo do João". */
    private ShippingProductList openProducts(Home home) {
        tap(home, R.id.home_shippingorder);
        ShippingFromStoreRoomList from = next(ShippingFromStoreRoomList.class);
        type(from, R.id.search_field, "Central");
        tapRow(from, 0);
        // The destination is chosen by scanning the storeroom's code rather than tapping a row.
        scan(next(ShippingToStoreRoomList.class), "LOC0002");
        return next(ShippingProductList.class);
    }
}
