/*
 * Robolectric tests of the sales-order flow. The flow goes from customer list to Hub, through
 * product list and product details back to the Hub, then to Details, the signer form and signature
 * capture. Results between those three screens are passed back by hand with receiveResult,
 * innermost screen first. Other tests build ProductDetails, PreSignatureForm or CaptureSignature
 * directly, or call TotalsCalculator without any screen. AppContext keys carry the picked product
 * and the order lines between screens.
 */
package dalsazo.mobile.app.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.util.context.AppContext;
import dalsazo.mobile.util.model.DataObject;

public class SalesOrderTest extends AppTestCase {

	/**
	 * Dispatches a single-pointer event straight to the view, with down time and event time both
	 * set to now, standing in for a finger on the signature area.
	 */
	private void touch(View view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Home -> Vendas -> the customer found by the text -> Hub -> its product list. */
	private ProductList productsFor(Home home, String customer) {
		tap(home, R.id.home_salesorder);
		CustomerList customers = next(CustomerList.class);
		type(customers, R.id.search_field, customer);
		tapRow(customers, 0);
		// Hub opens first for the chosen customer; its add button leads to that customer's product
		// list.
		tap(next(Hub.class), R.id.add_products);
		return next(ProductList.class);
	}

	/** A new line of Água Mineral (product price 3.00) as ProductList hands it over. */
	private ProductDetails newWaterLine() {
		((AppContext) app).put("CURRENTPRODUCTUUID", null).put("CURRENTPRODUCTID", "101").put("CURRENTPRODUCTNUM", "AGUA500")
				.put("CURRENTPRODUCTNAME", "Água Mineral 500ml").put("CURRENTPRODUCTBARCODE", "7891000100011").put("CURRENTQTY", 1d).put("CURRENTPRODUCTSUGGESTEDPRICE", 3d);
		// The keys are put before the activity is built, so its setup finds them; the shown price
		// comes from CURRENTPRODUCTSUGGESTEDPRICE.
		return Robolectric.buildActivity(ProductDetails.class).setup().get();
	}

	@Test
	public void salesOrderIsPostedAtTheNextSync() throws Exception {
		ProductList products = productsFor(login("tecnico", "1234"), "Padaria");
		// The scanned barcode opens that product's details directly.
		scan(products, "7891000100011");
		ProductDetails product = next(ProductDetails.class);
		// Quantity goes from 1 to 2, the amount expected in the posted line.
		tap(product, R.id.up_image_button);
		tap(product, R.id.continue_to_review_button);

		Hub hub = next(Hub.class);
		// 2 units at Padaria's price of 2.50 give 5.00.
		assertEquals("R$ 5.00", text(hub, R.id.salesorder_total));
		tap(hub, R.id.salesorder_commit);
		Details details = next(Details.class);
		Spinner payment = (Spinner) details.findViewById(R.id.paymentoption_spinner);
		assertEquals("Dinheiro", ((TextView) payment.getSelectedView()).getText().toString()); // the customer's option
		((Spinner) details.findViewById(R.id.doctype_spinner)).setSelection(1);
		// Starts the signer form for a result; its intent is caught below.
		tap(details, R.id.signature_button);

		// Robolectric does not deliver results between these activities on its own, so each intent
		// is caught and its result fed back below.
		ShadowActivity.IntentForResult toForm = shadowOf(details).getNextStartedActivityForResult();
		PreSignatureForm form = Robolectric.buildActivity(PreSignatureForm.class, toForm.intent).setup().get();
		type(form, R.id.name, "Carlos Pereira");
		type(form, R.id.physicalid, "123.456.789-00");
		tap(form, R.id.continue_button);
		ShadowActivity.IntentForResult toCapture = shadowOf(form).getNextStartedActivityForResult();
		CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class, toCapture.intent).setup().get();
		View area = ((LinearLayout) capture.findViewById(R.id.signatureArea)).getChildAt(0);
		// One drawn stroke is needed, since the sign button stays disabled until something is
		// drawn.
		touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		touch(area, MotionEvent.ACTION_MOVE, 60, 40);
		touch(area, MotionEvent.ACTION_UP, 90, 20);
		tap(capture, R.id.getsign);
		// Capture's result goes to the form first, then the form's result to Details, in that
		// order.
		shadowOf(form).receiveResult(toCapture.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(details).receiveResult(toForm.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		assertEquals("Nome: Carlos Pereira", text(details, R.id.signature_name));
		tap(details, R.id.salesorder_commit);

		assertEquals(SYNCED, sync(next(Home.class)));
		JSONObject order = received("salesorderlist").getJSONObject(0);
		assertEquals(1, order.getInt("customerid"));
		// Doc type index 1 is Boleto; payment option 1 is the customer's preselected Dinheiro.
		assertEquals("Venda/Boleto/1", order.getString("natureofoperation") + "/" + order.getString("doctype") + "/" + order.getInt("paymentoptionid"));
		assertEquals("Carlos Pereira/123.456.789-00", order.getString("signaturename") + "/" + order.getString("signaturedocumentnumber"));
		assertTrue(order.getString("signature").startsWith("iVBOR")); // a PNG
		JSONObject line = order.getJSONArray("salesordersupplylist").getJSONObject(0);
		// One line: product 101, amount 2, at the customer's 2.50 rather than the product's 3.00.
		assertEquals("101 2.0 2.5", line.getInt("supplyid") + " " + line.getDouble("amount") + " " + line.getDouble("unitsalesprice"));
	}

	@Test
	public void theCustomersPriceIsShownOverTheProductsPrice() {
		ProductList products = productsFor(login("tecnico", "1234"), "Padaria");
		ListView list = (ListView) products.findViewById(R.id.data_list);
		Map<String, String> prices = new LinkedHashMap<>();
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is rendered through the adapter, so rows not yet laid out on screen are
			// read as well.
			View row = list.getAdapter().getView(i, null, list);
			prices.put(((TextView) row.findViewById(R.id.product_num)).getText().toString(),
					((TextView) row.findViewById(R.id.product_price)).getText().toString());
		}
		assertEquals("R$ 2.50", prices.get("AGUA500")); // Padaria's own price; the product's is 3.00
		assertEquals("R$ 6.50", prices.get("CHOC90")); // only another customer has a price for it
	}

	@Test
	public void totalsRoundEachLineToCentsBeforeAdding() {
		Map<String, DataObject> lines = new LinkedHashMap<>();
		lines.put("a", new DataObject("salesordersupply").setValue("AMOUNT", 3d).setValue("UNITSALESPRICE", 0.125));
		lines.put("b", new DataObject("salesordersupply").setValue("AMOUNT", 3d).setValue("UNITSALESPRICE", 0.125));
		// Line keys only identify lines; each line is rounded on its own before summing.
		Map<String, BigDecimal> totals = TotalsCalculator.call(lines);
		assertEquals(new BigDecimal("0.76"), totals.get(TotalsCalculator.SUPPLIES_PRICE)); // 0.38 + 0.38, not 0.75
		// compareTo ignores scale, so 6, 6.0 and 6.00 all match here.
		assertEquals(0, new BigDecimal(6).compareTo(totals.get(TotalsCalculator.SUPPLIES_AMOUNT)));
	}

	@Test
	public void aLineTakesThePriceAsCentsRefusesAnEmptyAmountAndIsChangedOrRemovedFromTheHub() {
		ProductDetails product = newWaterLine();
		assertEquals("3.00", text(product, R.id.price));
		// Digits typed into price are read as cents: 1234 shows as 12.34.
		type(product, R.id.price, "1234");
		assertEquals("12.34", text(product, R.id.price));
		type(product, R.id.amount, "");
		tap(product, R.id.continue_to_review_button);
		assertEquals(product.getString(R.string.error_field_required), ((EditText) product.findViewById(R.id.amount)).getError().toString());
		// The refused amount must not create the PRODUCTLIST entry.
		assertNull(((AppContext) app).get("PRODUCTLIST"));
		type(product, R.id.amount, "3");
		// 3 × 12.34 = 37.02.
		assertEquals("Subtotal valor: R$ 37.02", text(product, R.id.price_subtotal));
		tap(product, R.id.continue_to_review_button);

		Hub hub = next(Hub.class);
		assertEquals("3", text(hub, R.id.salesorder_qty));
		tap(hub, R.id.add_products);
		next(ProductList.class); // clears the picked product's keys
		// Tapping the Hub line reopens details in edit mode with its barcode.
		tapRow(hub, R.id.salesordersupply_list, 0);
		product = next(ProductDetails.class);
		assertEquals("Alterar", text(product, R.id.continue_to_review_button));
		assertEquals("(7891000100011)", text(product, R.id.product_barcode));
		for (int i = 0; i < 4; i++) tap(product, R.id.down_image_button); // stops at 0
		assertEquals("0", text(product, R.id.amount));
		// At quantity 0 the button turns into removal.
		assertEquals("Remover Produto", text(product, R.id.continue_to_review_button));
		tap(product, R.id.continue_to_review_button);
		hub = next(Hub.class);
		assertEquals("0", text(hub, R.id.salesorder_qty));
		// With no lines left the order cannot be committed.
		assertFalse(hub.findViewById(R.id.salesorder_commit).isEnabled());
	}

	@Test
	public void detailsRequireDocTypeAndPaymentOptionForASaleButNotForARemessa() {
		// Hospital is a customer with no payment option, so the spinner starts on the blank entry.
		ProductList products = productsFor(login("tecnico", "1234"), "Hospital");
		tapRow(products, 0);
		tap(next(ProductDetails.class), R.id.continue_to_review_button);
		tap(next(Hub.class), R.id.salesorder_commit);
		Details details = next(Details.class);
		Spinner docType = (Spinner) details.findViewById(R.id.doctype_spinner);
		Spinner payment = (Spinner) details.findViewById(R.id.paymentoption_spinner);
		assertEquals(0, payment.getSelectedItemPosition()); // Hospital has no payment option: the blank one

		tap(details, R.id.salesorder_commit);
		// The doc type is checked first; its error sits on the spinner's selected view.
		assertEquals("Selecione o pagamento via.", ((TextView) docType.getSelectedView()).getError().toString());
		docType.setSelection(1);
		tap(details, R.id.salesorder_commit);
		assertEquals("Selecione o parcelamento.", ((TextView) payment.getSelectedView()).getError().toString());
		// No toast means the order was not saved.
		assertNull(ShadowToast.getLatestToast());

		((Spinner) details.findViewById(R.id.natureofoperation_spinner)).setSelection(1);
		// Runs the selection listener, which hides the payment section for a remessa.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, details.findViewById(R.id.payment_option_wrapper).getVisibility());
		tap(details, R.id.salesorder_commit);
		// With the payment section hidden, the missing payment option no longer blocks the commit.
		assertEquals("Venda finalizada com sucesso.", ShadowToast.getTextOfLatestToast());
		next(Home.class);
	}

	@Test
	public void theSignerNeedsNameAndDocumentAndSignIsEnabledOnlyByDrawing() {
		PreSignatureForm form = Robolectric.buildActivity(PreSignatureForm.class).setup().get();
		tap(form, R.id.continue_button);
		assertEquals(form.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.name)).getError().toString());
		assertEquals(form.getString(R.string.error_field_required), ((EditText) form.findViewById(R.id.physicalid)).getError().toString());
		// Both fields empty: the capture screen is not started.
		assertNull(shadowOf(form).getNextStartedActivityForResult());

		CaptureSignature capture = Robolectric.buildActivity(CaptureSignature.class).setup().get();
		View area = ((LinearLayout) capture.findViewById(R.id.signatureArea)).getChildAt(0);
		assertFalse(capture.findViewById(R.id.getsign).isEnabled());
		touch(area, MotionEvent.ACTION_DOWN, 10, 10);
		touch(area, MotionEvent.ACTION_UP, 50, 30);
		// A single down and up already enables signing.
		assertTrue(capture.findViewById(R.id.getsign).isEnabled());
		tap(capture, R.id.clear);
		// Clearing the drawing disables signing again.
		assertFalse(capture.findViewById(R.id.getsign).isEnabled());
	}
}
