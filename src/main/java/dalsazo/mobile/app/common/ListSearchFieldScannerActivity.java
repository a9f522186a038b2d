/*
 * Adds a scanner button to the search list screen. Tapping it starts a barcode scan through
 * ZXing's IntentIntegrator, and the scanned text is written into the search field, which refilters
 * the list. When exactly one row remains, that row is clicked automatically.
 */
package dalsazo.mobile.app.common;

import dalsazo.mobile.R;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Base Activity with search field that scans barcode to fill filter search
 */
public abstract class ListSearchFieldScannerActivity extends ListSearchFieldActivity {

    protected Button scannerButton = null;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        scannerButton = (Button) findViewById(R.id.scanner_button);

        // Runs after scannerButton is found, because the overridden bindListeners uses it and
        // would fail on a null button.
        bindListeners();
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();

        scannerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initiateScan();
            }
        });
    }

    protected void initiateScan() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (intentResult == null || intentResult.getContents() == null) {
            return; // not a scan result, or the scan was cancelled
        }

        searchField.setText(intentResult.getContents());

        // automatic action if only one item
        if ( listView.getCount() == 1 ) {
            selectItem(0);
        }
    }

    @Override
    protected int getLayoutId() { return R.layout.activity_list_filter_scanner; }

}
