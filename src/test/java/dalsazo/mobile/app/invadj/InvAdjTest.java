package dalsazo.mobile.app.invadj;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.Test;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.model.DBManager;

public class InvAdjTest extends AppTestCase {

    @Test
    public void countIsPostedAndTheNewBalanceComesBack() throws Exception {
        Home home = login("tecnico", "1234");
        tap(home, R.id.home_invadj);
        InvStoreRoomList storerooms = next(InvStoreRoomList.class);
        type(storerooms, R.id.search_field, "Zona Sul");
        tapRow(storerooms, 0);
        InvProductList products = next(InvProductList.class);
        scan(products, "7891000100035");
        InvProductQty qty = next(InvProductQty.class);
        type(qty, R.id.pos_search_field, "27");
        tap(qty, R.id.continue_to_review_button);
        InvReview review = next(InvReview.class);
        tap(review, R.id.button);
        InvJustification justification = next(InvJustification.class);
        type(justification, R.id.single_comment_text_area, "Contagem mensal");
        tap(justification, R.id.single_comment_save_button);
        home = next(Home.class);
        assertEquals(SYNCED, sync(home));

        JSONObject adj = server.data().getJSONObject("received").getJSONArray("invadjlist").getJSONObject(0);
        System.out.println(adj);
        Cursor c = new DBManager(app).getReadableDatabase().rawQuery("select balance from inventory where storeroomid='3' and supplyid='103'", null);
        c.moveToFirst();
        assertEquals(27.0, c.getDouble(0), 0);
    }
}
