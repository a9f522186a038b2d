/*
 * Adapter that shows a list of DataObject rows, each inflated from one layout resource. getView
 * inflates a row and passes it with its item to setValues, which subclasses override to fill in
 * the fields.
 */
package dalsazo.mobile.util;

import dalsazo.mobile.util.model.DataObject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;

import java.util.List;

public class ListRowAdapter extends ArrayAdapter<DataObject> {
    private LayoutInflater inflater;
    private int resource;

    public ListRowAdapter(Context context, int resource, List<DataObject> objects) {
        super(context, resource, objects);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout rowView;
        DataObject dataObject = getItem(position);

        // A new row is inflated on every call instead of reusing convertView. Inflating without a
        // parent means the root's layout parameters from the XML are not applied.
        rowView = (RelativeLayout) inflater.inflate(resource, null);

        return setValues(rowView, dataObject);
    }

    /**
     * Returns the row unchanged; a subclass binds the object's values here.
     */
    public View setValues(View rowView, DataObject dataObject)
    {
        return rowView;
    }
}
