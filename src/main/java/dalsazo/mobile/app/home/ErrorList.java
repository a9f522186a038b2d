/*
 * Shows the error records held by the local database as a plain list, one text row per record,
 * using the shared list-with-finish-button screen. Each row displays the record's ERROR value. The
 * finish button is hidden as soon as the screen is created, and the list has no item click
 * listener.
 */
package dalsazo.mobile.app.home;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

public class ErrorList extends ListFinishButtonActivity implements View.OnClickListener {

	/**
	 * Title handed to the base class through getFinishButtonTitle, even though onCreate hides the
	 * button it would label.
	 */
	private static final String FINISH_BUTTON_TITLE = "Apagar registros pendentes";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs only after super.onCreate, because findViewById returns null until a layout has
		// been set.
		Button button = (Button) findViewById(R.id.button);
		button.setVisibility(View.GONE);
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return null;
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> data) {
		return new ListRowAdapter(this, R.layout.row_simple, data) {
			@Override
			public View setValues(View v, DataObject obj) {
				TextView textView = (TextView) v.findViewById(R.id.rowTextView);
				// The value is cast to String, so a row whose ERROR value holds another type
				// throws ClassCastException. A null value leaves the row blank.
				textView.setText((String) obj.getValue("ERROR"));
				return v;
			}
		};
	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		// The filter argument is ignored, so every call returns the full error list.
		return getDBManagerInstance().getErrorList();
	}

	@Override
	protected String getFinishButtonTitle() {
		return FINISH_BUTTON_TITLE;
	}

	@Override
	protected View.OnClickListener getFinishButtonClickListener() {
		return this;
	}

	@Override
	public void onClick(View v) {
		// The finish button is hidden, so there is nothing to do here.
	}
}
