/*
 * Robolectric tests of inventory adjustment check that a count made per storeroom product is
 * reviewed, justified, saved, posted on sync and written back as the new balances. They also check
 * that the product list shows only the chosen storeroom's inventory, one line per product. A count
 * needs a quantity and a justification before anything is saved. The first test also leaves a
 * supply order after its first line, to show that the unfinished line never reaches the count.
 * openProducts reaches the storeroom's product list from Home by searching for the storeroom and
 * tapping the first row.
 */
package dalsazo.mobile.app.invadj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.app.supplyorder.SupplyOrderProductList;
import dalsazo.mobile.app.supplyorder.SupplyOrderProductQty;
import dalsazo.mobile.util.model.DBManager;

public class InvAdjTest extends AppTestCase {

    @Test
    public void countIsPostedAndTheNewBalanceComesBack() throws Exception {
        Home home = login("tecnico", "1234");
        // A supply order left with Back after its first line: that line must not reach the count.
        SupplyOrderProductList soProducts = openSupplyOrderProducts(home);
        type(soProducts, R.id.search_field, "Refri");
        tapRow(soProducts, 0);
        SupplyOrderProductQty soQty = next(SupplyOrderProductQty.class);
        tap(soQty, R.id.continue_to_products);
        // Back is pressed on the newest screen first, then the quantity screen, then the first
        // product list, to leave the supply order unfinished.
        for (Activity screen : new Activity[] {next(SupplyOrderProductList.class), soQty, soProducts}) screen.onBackPressed();

        InvProductList products = openProducts(home, "Central");
        // In the Central storeroom this search matches exactly one product.
        type(products, R.id.search_field, "Salg");
        assertEquals(1, ((ListView) products.findViewById(R.id.data_list)).getCount());
        tapRow(products, 0);
        InvProductQty qty = next(InvProductQty.class);
        type(qty, R.id.pos_search_field, "75");
        tap(qty, R.id.continue_to_products);
        // Scanning a barcode opens the quantity screen for a second product.
        scan(next(InvProductList.class), "7891000100035");
        qty = next(InvProductQty.class);
        type(qty, R.id.pos_search_field, "58");
        tap(qty, R.id.continue_to_review_button);
        tap(next(InvReview.class), R.id.button);
        InvJustification justification = next(InvJustification.class);
        type(justification, R.id.single_comment_text_area, "Contagem mensal");
        tap(justification, R.id.single_comment_save_button);
        next(Home.class);
        assertEquals(SYNCED, sync(home));

        JSONObject adj = received("invadjlist").getJSONObject(0);
        assertEquals("1", adj.getString("storeroomid"));
        assertEquals("7", adj.getString("personid"));
        assertEquals("Contagem mensal", adj.getString("description"));
        assertTrue(adj.getLong("countdate") > 0);
        // Lines keep the order they were counted in, with the searched product (104) first and the
        // scanned one (103) second. Each count "75" or "58" is sent as the text of a double, such
        // as "75.0".
        assertEquals("[{\"newcount\":\"75.0\",\"supplyid\":\"104\"},{\"newcount\":\"58.0\",\"supplyid\":\"103\"}]",
                adj.getJSONArray("invadjlinelist").toString());
        DBManager db = new DBManager(app);
        // A posted adjustment leaves no local adjustment behind.
        assertEquals(0, db.getInvAdjList().size());
        Cursor balances = db.getReadableDatabase().rawQuery(
                "select supplyid, balance from inventory where storeroomid = '1' and supplyid in ('103', '104') order by supplyid", null);
        balances.moveToFirst();
        assertEquals(58.0, balances.getDouble(1), 0);
        balances.moveToNext();
        assertEquals(75.0, balances.getDouble(1), 0);
        balances.close();
    }

    @Test
    public void productsAreTheStoreroomsInventoryOneLineEachAndACountNeedsAJustification() {
        InvProductList products = openProducts(login("tecnico", "1234"), "Zona Sul");
        // The Zona Sul storeroom holds a single inventory line.
        assertEquals(1, ((ListView) products.findViewById(R.id.data_list)).getCount());
        assertEquals("Chocolate ao Leite 90g", rowText(products, 0, R.id.text1));
        tapRow(products, 0);
        InvProductQty qty = next(InvProductQty.class);
        // An empty count is refused on the field and no screen opens.
        type(qty, R.id.pos_search_field, "");
        tap(qty, R.id.continue_to_review_button);
        assertEquals(qty.getString(R.string.error_field_required),
                ((EditText) qty.findViewById(R.id.pos_search_field)).getError().toString());
        assertNull(shadowOf(app).getNextStartedActivity());
        type(qty, R.id.pos_search_field, "5");
        tap(qty, R.id.continue_to_products);
        tapRow(next(InvProductList.class), 0);
        qty = next(InvProductQty.class);
        // Counting the same product again replaces the earlier 5, so the review still shows one
        // line, with 7.0.
        type(qty, R.id.pos_search_field, "7");
        tap(qty, R.id.continue_to_review_button);
        InvReview review = next(InvReview.class);
        assertEquals(1, ((ListView) review.findViewById(R.id.data_list)).getCount());
        assertEquals("7.0", rowText(review, 0, R.id.text1));
        tap(review, R.id.button);
        InvJustification justification = next(InvJustification.class);
        // Saving with an empty justification shows this dialog instead of saving.
        assertEquals("Escreva uma justificativa para a contagem de estoque.",
                message(dialogOnTap(justification, R.id.single_comment_save_button)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Without a justification no adjustment is stored.
        assertEquals(0, new DBManager(app).getInvAdjList().size());
    }

    /** Opens the adjustment from Home and picks the storeroom found by the text. */
    private InvProductList openProducts(Home home, String storeroom) {
        tap(home, R.id.home_invadj);
        InvStoreRoomList storerooms = next(InvStoreRoomList.class);
        type(storerooms, R.id.search_field, storeroom);
        tapRow(storerooms, 0);
        return next(InvProductList.class);
    }
}
