/*
 * Final step of the shipping-order flow: takes the comment typed in the pane and, on the save
 * button, writes a shipping order built from the values earlier screens left in the shared app
 * context. Those values are the source and destination storerooms and the list of product lines.
 * After a successful save the product list is cleared and the Runnable stored under ONSUCCESS
 * runs. A failure is logged and shown as a toast instead.
 */
package dalsazo.mobile.app.shippingorder;

import dalsazo.mobile.app.common.SingleCommentActivity;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;

/**
 * An activity representing a comment pane.
 */
public class ShippingDetails extends SingleCommentActivity {

	/**
	 * Reads the whole order from the app context and takes no arguments, so the storeroom and
	 * product screens must have stored their keys first.
	 */
	private void save() {

		String comment = getComment().getText().toString();
		String fromLocationId = (String) getAppContext().get(
				"CURRENTFROMSTOREROOMID");
		String toLocationId = (String) getAppContext().get(
				"CURRENTTOSTOREROOMID");
		@SuppressWarnings("unchecked")
		List<DataObject> linesList = (List<DataObject>) getAppContext().get(
				"PRODUCTLIST");
		// The visit id is used only when the flow started from a visit; any other starting point
		// stores 0.
		Integer visitId = "VISIT".equals(getAppContext().get(
				"STARTING_POINT")) ? (Integer) getAppContext().get(
				"CURRENTMOBILEVISITID") : 0;
		getDBManagerInstance().createShippingOrder(fromLocationId,
				toLocationId, comment, linesList, visitId);

		// Removed only after createShippingOrder returns, so a save that throws keeps the lines
		// for another attempt.
		getAppContext().remove("PRODUCTLIST");

	}

	private void commitWorkflow() {

		try {
			save();
			Toast.makeText(this, "Remessa finalizada com sucesso.",
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Toast.makeText(this, "Erro ao salvar a remessa.",
					Toast.LENGTH_LONG).show();
			// Returning here skips the ONSUCCESS callback, so the flow moves on only after the
			// order is saved.
			return;
		}

		Runnable onSucess = (Runnable) getAppContext().get("ONSUCCESS");
		onSucess.run();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		commitWorkflow();

	}

	@Override
	protected String getSaveButtonTitle() {
		return "Salvar";
	}

	@Override
	protected String getCommentHint() {
		return "Detalhes";
	}

	@Override
	public void onBackPressed() {
		cancelTransaction();

	}

}
