/*
 * Binds DataObject items to spinner rows. Both the closed view and the dropdown go through one row
 * method, which reuses or inflates a platform TextView layout and sets the item's displayField
 * value.
 */
package dalsazo.mobile.util;

import dalsazo.mobile.util.model.DataObject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter showing one field of each DataObject as a TextView row; a null item shows a
 * blank row.
 */
public class SpinnerRowAdapter extends ArrayAdapter<DataObject> {
    /**
     * Key read from each item to fill its row.
     */
    private final String displayField;

    public SpinnerRowAdapter(Context context, List<DataObject> objects, String displayField) {
        super(context, android.R.layout.simple_spinner_item, objects);
        this.displayField = displayField;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_item, position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return row(android.R.layout.simple_spinner_dropdown_item, position, convertView, parent);
    }

    private View row(int resource, int position, View convertView, ViewGroup parent) {
        // Both platform layouts have a TextView as their root, so the cast holds for inflated and
        // reused rows.
        TextView rowView = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(resource, parent, false));
        DataObject item = getItem(position);
        // A null item gives an empty row instead of a lookup on null.
        String text = item == null ? "" : item.<String>getValue(displayField);
        rowView.setText(text);
        return rowView;
    }
}
