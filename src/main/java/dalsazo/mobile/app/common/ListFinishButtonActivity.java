/*
 * Base for screens showing a list plus a finish button, where subclasses supply the data, the row
 * adapter, the listeners and the button title. onCreate sets the layout, fills the list with an
 * unfiltered load, then finds the buttons and binds listeners. getDataList and getAdapter
 * therefore run before finishButton and addButton are assigned. Layout and view ids have defaults
 * that subclasses may override.
 */
package dalsazo.mobile.app.common;

import dalsazo.mobile.R;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

/**
 * Base List Finish button activity
 */
public abstract class ListFinishButtonActivity extends MasterActivity {

    protected Button finishButton = null;
    protected Button addButton = null;
    protected ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(getLayoutId());

        listView = (ListView) findViewById(getListViewId());

        // Passes null as the filter, so getDataList receives null on the first load.
        loadList(null);

        finishButton = (Button) findViewById(getButtonId());
        finishButton.setText(getFinishButtonTitle());

        // addButton is looked up but gets no listener here.
        addButton = (Button) findViewById(R.id.add_button);

        bindListeners();

    }

    protected void bindListeners() {
        AdapterView.OnItemClickListener onListItemClickListener = getOnListItemClickListener();
        // A subclass returns null to leave the view without a listener.
        if ( onListItemClickListener != null ) {
            listView.setOnItemClickListener(onListItemClickListener);
        }

        View.OnClickListener finishButtonClickListener = getFinishButtonClickListener();
        if ( finishButtonClickListener != null ) {
            finishButton.setOnClickListener(finishButtonClickListener);
        }
    }

    protected void loadList(String filterString){
        populateList(getDataList(filterString));
    }

    /**
     * Each load installs a new adapter instead of updating the current one.
     */
    protected void populateList(List<DataObject> dataList){
        listView.setAdapter(getAdapter(dataList));
    }


    protected abstract List<DataObject> getDataList(String filterString);
    protected abstract ListRowAdapter getAdapter(List<DataObject> dataList);
    protected abstract AdapterView.OnItemClickListener getOnListItemClickListener();
    protected abstract View.OnClickListener getFinishButtonClickListener();

    protected abstract String getFinishButtonTitle();
    protected int getButtonId() {
        return R.id.button;
    }
    protected int getListViewId() {
        return R.id.data_list;
    }
    protected int getLayoutId() { return R.layout.activity_list_and_button; }

    /**
     * Emulates a tap on row index: it builds a row view through the adapter with no parent, then
     * fires the click listener with the index passed as both position and row id.
     */
    protected void selectItem(int index) {
        listView.requestFocusFromTouch();
        listView.setSelection(index);
        View v = listView.getAdapter().getView(index, null, null);

        // emulate click
        listView.performItemClick(v, index, index);
    }
}
