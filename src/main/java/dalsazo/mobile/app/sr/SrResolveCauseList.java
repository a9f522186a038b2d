/*
 * Final step of resolving a service request: lists the cause/solution pairs for the problem stored
 * under PROBLEM_ID and, when one is tapped, marks the request solved and saves its parts. It reads
 * SR_NUM, PROBLEM_ID, STARTING_POINT, CURRENTMOBILEVISITID and PARTLIST from the shared app
 * context. On success it runs the Runnable stored under ONSUCCESS, so the screen that started the
 * flow decides where to go next.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldTitledActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Map;

public class SrResolveCauseList extends ListSearchFieldTitledActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	private void save(DataObject rowSelected) {
		/**
		 * The insert into DB:
		 * 1. Update SR to SOLVED
		 * 2. Insert the parts of the SR
		 */
		String srNum					= (String) getAppContext().get("SR_NUM");
		String problemId			= (String) getAppContext().get("PROBLEM_ID");
		// The visit id is taken only when the flow started from a visit; any other STARTING_POINT,
		// including none, passes 0.
		Integer mobileVisitId	= "VISIT".equals((String)getAppContext().get("STARTING_POINT")) ?
						(Integer) getAppContext().get("CURRENTMOBILEVISITID") : 0;
		
		getDBManagerInstance().updateSrToSolved(srNum, problemId, 
				(String) rowSelected.getValue("CAUSESOLUTIONID"), mobileVisitId);
		
		// PARTLIST is optional; when it is absent the request is still marked solved and only the
		// parts insert is skipped.
		Map<String, DataObject> parts = (Map<String, DataObject>) getAppContext().get("PARTLIST");
		
		if (parts != null)
			getDBManagerInstance().createSrParts(parts.values());
		
		// Both the product and part maps are dropped after saving, so stale selections are not
		// carried into the next flow.
		getAppContext().remove("PRODUCTLIST");
		getAppContext().remove("PARTLIST");

	}

	private void commitWorkflow(DataObject rowSelected) {
		try {
			save(rowSelected);
			Toast.makeText(this, "Chamado resolvido com sucesso.", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Crashlytics.logException(e);
			Toast.makeText(this, "Erro ao resolver o chamado.", Toast.LENGTH_LONG).show();
			return;
		}
		((Runnable)getAppContext().get("ONSUCCESS")).run();
	}

	@Override
	protected List<DataObject> getDataList(String filter) {
		String problemId = (String) getAppContext().get("PROBLEM_ID");
		return getDBManagerInstance().getCauseSolutionList(filter, problemId);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> itemList) {
		return new ListRowAdapter(this, R.layout.row_sr_cause_solution, itemList) {
			@Override
			public View setValues(View rowView, DataObject data) {
				// Use data to set views.
			    TextView causeTextView		= (TextView) rowView.findViewById(R.id.causeTextView);
			    TextView solutionTextView	= (TextView) rowView.findViewById(R.id.solutionTextView);
			    causeTextView.setText((String) data.getValue("CAUSE"));
			    solutionTextView.setText((String) data.getValue("SOLUTION"));
				return rowView;
			}
		};
	}

	@Override
	protected String getTitleText() {
		return "Qual a causa/solução do problema ?";
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DataObject rowSelected = (DataObject) parent.getItemAtPosition(position);
		commitWorkflow(rowSelected);
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener() {
		return this;
	}

}
