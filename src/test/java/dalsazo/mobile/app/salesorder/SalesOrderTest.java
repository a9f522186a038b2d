package dalsazo.mobile.app.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import com.google.zxing.integration.android.IntentIntegrator;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;

public class SalesOrderTest extends AppTestCase {

	private String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void pick(Activity screen, int row) {
		ListView list = (ListView) screen.findViewById(R.id.data_list);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(row);
	}

	/** The screen the last tap started for a result (started screens before it are dropped). */
	private ShadowActivity.IntentForResult forResult(Activity screen) {
		return shadowOf(screen).getNextStartedActivityForResult();
	}

	private void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void salesOrderIsPostedAtTheNextSync() throws Exception {
		Home home = login("tecnico", "1234");
		tap(home, R.id.home_salesorder);
		CustomerList customers = next(CustomerList.class);
		type(customers, R.id.search_field, "Padaria");
		pick(customers, 0);
		Hub hub = next(Hub.class);
		tap(hub, R.id.add_products);

		ProductList products = next(ProductList.class);
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		tap(products, R.id.scanner_button);
		ShadowActivity.IntentForResult scanned = forResult(products);
		shadowOf(products).receiveResult(scanned.intent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "7891000100011").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
		System.out.println("SCAN " + scanned.intent + " req " + scanned.requestCode + " count " + ((ListView) products.findViewById(R.id.data_list)).getCount() + " search " + text(products, R.id.search_field));
		ProductDetails product = next(ProductDetails.class);
		System.out.println("SUGG " + text(product, R.id.suggested_price) + " PRICE " + text(product, R.id.price) + " SUB " + text(product, R.id.price_subtotal));
		tap(product, R.id.up_image_button);
		tap(product, R.id.continue_to_review_button);

		hub = next(Hub.class);
		System.out.println("HUB " + text(hub, R.id.salesorder_qty) + " " + text(hub, R.id.salesorder_total));
		tap(hub, R.id.salesorder_commit);
		Details details = next(Details.class);
		Spinner payment = (Spinner) details.findViewById(R.id.paymentoption_spinner);
		System.out.println("PAY " + payment.getSelectedItemPosition());
		((Spinner) details.findViewById(R.id.doctype_spinner)).setSelection(1);
		tap(details, R.id.signature_button);

		ShadowActivity.IntentForResult toForm = forResult(details);
		PreSignatureForm form = Robolectric.buildActivity(PreSignatureForm.class, toForm.intent).setup().get();
		type(form, R.id.name, "Carlos Pereira");
		type(form, R.id.physicalid, "123.456.789-00");
		tap(form, R.id.continue_button);
		ShadowActivity.IntentForResult toCapture = forResult(form);
		CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, toCapture.intent).setup().get();
		View area = ((LinearLayout) capture.findViewById(R.id.signatureArea)).getChildAt(0);
		assertFalse(capture.findViewById(R.id.getsign).isEnabled());
		touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		touch(area, MotionEvent.ACTION_MOVE, 60, 40);
		touch(area, MotionEvent.ACTION_UP, 90, 20);
		assertTrue(capture.findViewById(R.id.getsign).isEnabled());
		tap(capture, R.id.getsign);
		shadowOf(form).receiveResult(toCapture.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(details).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		System.out.println("SIG " + text(details, R.id.signature_name));
		tap(details, R.id.salesorder_commit);

		home = next(Home.class);
		assertEquals(SYNCED, sync(home));
		JSONObject order = server.data().getJSONObject("received").getJSONArray("salesorderlist").getJSONObject(0);
		System.out.println("ORDER " + order.toString().substring(0, Math.min(600, order.toString().length())));
	}
}
