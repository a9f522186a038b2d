/*
 * Shows routes from DBManager.getRouteList filtered by the search text the base list activity
 * supplies, one row per route. Tapping a row stores its ROUTEID under "CURRENT_ROUTEID" in the
 * shared app context and opens CustomerList.
 */
package dalsazo.mobile.app.assetaudit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListSearchFieldTitledActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.List;

public class RouteList extends ListSearchFieldTitledActivity implements AdapterView.OnItemClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// The base class's title view is hidden because this screen supplies no title text.
		this.title.setVisibility(View.GONE);
	}
	
	@Override
	protected List<DataObject> getDataList(String filter){
		return getDBManagerInstance().getRouteList(filter);
	}

	@Override
	protected ListRowAdapter getAdapter(List<DataObject> dataList){
		// Each row shows ROUTENUM in text3 and DESCRIPTION in text1. text2 is set to an empty
		// string so the layout's second line stays blank.
		return new ListRowAdapter(this, R.layout.row_list_default, dataList){
				@Override
				public View setValues(View view, DataObject row){
					TextView textView1 = (TextView)view.findViewById(R.id.text1);
					TextView textView2 = (TextView)view.findViewById(R.id.text2);
					TextView textView3 = (TextView)view.findViewById(R.id.text3);
					
					textView3.setText((String)row.getValue("ROUTENUM"));
					textView1.setText((String)row.getValue("DESCRIPTION"));
					textView2.setText("");
					
					return view;
				}
			};
	}

	@Override
	protected AdapterView.OnItemClickListener getOnListItemClickListener(){
		// The activity itself handles taps, through onItemClick below.
		return this;
	}

	@Override
	protected String getTitleText(){
		return null;
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id){
		DataObject dataRow = (DataObject)adapter.getItemAtPosition(position);
		
		// The route id is stored before CustomerList is started, so it is already in the app
		// context when that activity opens.
		getAppContext().put("CURRENT_ROUTEID", dataRow.getValue("ROUTEID"));
		
		Intent intent = new Intent(this, CustomerList.class);
		startActivity(intent);
	}
}
