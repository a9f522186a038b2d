/*
 * Search list screen with a heading whose text each subclass supplies; onCreate sets the heading
 * after the base layout and list are loaded, then binds listeners.
 */
package dalsazo.mobile.app.common;

import dalsazo.mobile.R;

import android.os.Bundle;
import android.widget.TextView;

public abstract class ListSearchFieldTitledActivity extends ListSearchFieldActivity {

    protected TextView title = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        title = (TextView) findViewById(getTitleId());
        title.setText(getTitleText());

        bindListeners();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_filter_title;
    }

    protected int getTitleId() {
        return R.id.title;
    }

    protected abstract String getTitleText();
}
