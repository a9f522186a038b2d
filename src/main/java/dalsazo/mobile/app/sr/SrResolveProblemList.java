/*
 * First step of resolving a service request: lists the problems matching the search text by their
 * PROBLEMNUM. On a tap it stores the row's PROBLEMID under PROBLEM_ID in the app context and then
 * opens SrResolveCauseList. That screen uses the id both to load its cause/solution rows and to
 * mark the request solved.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldTitledActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class SrResolveProblemList extends ListSearchFieldTitledActivity implements AdapterView.OnItemClickListener {

	private static final String VIEW_TITLE			= "Qual foi o problema identificado ?";

	@Override
	protected List<DataObject> getDataList(String filter) {
		return getDBManagerInstance().getProblemList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> itemList) {
		return new ListRowAdapter(this, R.layout.row_simple, itemList) {
			@Override
			public View setValues(View rowView, DataObject data) {
				// Use data to set views.
			    TextView rowTextView = (TextView) rowView.findViewById(R.id.rowTextView);
			    rowTextView.setText((String) data.getValue("PROBLEMNUM"));
				return rowView;
			}
		};
	}

	@Override
	protected String getTitleText() {
		return VIEW_TITLE;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject rowSelected = (DataObject) parent.getItemAtPosition(position);
		// The id is stored, not the displayed number, because getCauseSolutionList and
		// updateSrToSolved both take the problem id.
		getAppContext().put("PROBLEM_ID", rowSelected.getValue("PROBLEMID"));
		startActivity(new Intent(this, SrResolveCauseList.class));
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
