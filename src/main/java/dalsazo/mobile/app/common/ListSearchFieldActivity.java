/*
 * Base for list screens filtered by a text field: each edit of the field reloads the list through
 * getDataList with the field's text and installs a new adapter. onCreate sets the layout, finds
 * the list and the field, and loads with a null filter, but binds no listeners. bindListeners must
 * run afterward, as ListSearchFieldScannerActivity and ListSearchFieldTitledActivity do at the end
 * of their onCreate.
 */
package dalsazo.mobile.app.common;

import dalsazo.mobile.R;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

public abstract class ListSearchFieldActivity extends MasterActivity {

    protected EditText searchField = null;
    protected ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(getLayoutId());

        listView = (ListView) findViewById(getListViewId());
        searchField = (EditText) findViewById(getSearchFieldId());

        loadList(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // With the default watcher attached, clearing the field reloads the list, so getDataList
        // receives an empty string here but null on the first load.
        searchField.setText("");
    }


    protected void bindListeners() {
        AdapterView.OnItemClickListener onListItemClickListener = getOnListItemClickListener();
        if ( onListItemClickListener != null ) {
            listView.setOnItemClickListener(onListItemClickListener);
        }

        TextWatcher searchFieldWatcher = getSearchFieldWatcher();
        if ( searchFieldWatcher != null ) {
            searchField.addTextChangedListener(searchFieldWatcher);
        }
    }

    /**
     * A subclass may return null, which bindListeners treats as no watcher.
     */
    protected TextWatcher getSearchFieldWatcher() {
        return new DefaultSearchFieldWatcher();
    }

    protected void loadList(String filterString){
        populateList(getDataList(filterString));
    }

    protected void populateList(List<DataObject> dataList){
        listView.setAdapter(getAdapter(dataList));
    }


    protected abstract List<DataObject> getDataList(String filterString);
    protected abstract ListRowAdapter getAdapter(List<DataObject> dataList);
    protected abstract AdapterView.OnItemClickListener getOnListItemClickListener();
    protected abstract int getLayoutId();

    protected int getSearchFieldId() {
        return R.id.search_field;
    }
    protected int getListViewId() {
        return R.id.data_list;
    }


    protected class DefaultSearchFieldWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence cs, int i, int i2, int i3) {

        }

        /**
         * Reloads synchronously on every change, so the list matches the new text as soon as
         * setText returns.
         */
        @Override
        public void onTextChanged(CharSequence filterString, int i, int i2, int i3) {
            loadList(filterString.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    /**
     * Same emulated tap as in ListFinishButtonActivity: the row view is built with no parent, and
     * index is passed as both position and id.
     */
    protected void selectItem(int index) {
        listView.requestFocusFromTouch();
        listView.setSelection(index);
        View v = listView.getAdapter().getView(index, null, null);

        // emulate click
        listView.performItemClick(v, index, index);
    }


}
