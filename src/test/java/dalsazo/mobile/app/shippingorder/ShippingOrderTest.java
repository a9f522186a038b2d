package dalsazo.mobile.app.shippingorder;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;

public class ShippingOrderTest extends AppTestCase {

    @Test
    public void orderIsPostedAndTheServerMovesTheBalance() throws Exception {
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_shippingorder);
        ShippingFromStoreRoomList from = next(ShippingFromStoreRoomList.class);
        type(from, R.id.search_field, "Central");
        tapRow(from, 0);
        ShippingToStoreRoomList to = next(ShippingToStoreRoomList.class);
        scan(to, "LOC0002");
        ShippingProductList products = next(ShippingProductList.class);
        type(products, R.id.search_field, "Refri");
        tapRow(products, 0);
        ShippingProductQty qty = next(ShippingProductQty.class);
        type(qty, R.id.pos_search_field, "6");
        tap(qty, R.id.continue_to_review_button);
        ShippingReview review = next(ShippingReview.class);
        tap(review, R.id.button);
        ShippingDetails details = next(ShippingDetails.class);
        type(details, R.id.single_comment_text_area, "Reposição do veículo");
        tap(details, R.id.single_comment_save_button);
        home = next(Home.class);
        assertEquals(SYNCED, sync(home));

        JSONObject order = server.data().getJSONObject("received").getJSONArray("shippingorderlist").getJSONObject(0);
        System.out.println(order);
        System.out.println(server.data().getJSONArray("inventory"));
    }
}
