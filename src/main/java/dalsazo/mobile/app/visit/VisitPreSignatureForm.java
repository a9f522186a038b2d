/*
 * Collects a name and an ID before opening the signature screen. Text watchers copy each field
 * into name and physicalId on every edit, and the continue button checks both for content. If both
 * pass, the values go into the shared app context under CURRENTNAME and CURRENTPHYSICALID and
 * VisitCaptureSignature starts. Otherwise each empty field shows a required-field error and the
 * screen stays open.
 */
package dalsazo.mobile.app.visit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class VisitPreSignatureForm extends MasterActivity {

    private Button continueButton;
    private EditText nameInput, physicalIdInput;

    /**
     * Null until the field is first edited; TextUtils.isEmpty treats null and "" alike, so an
     * untouched field fails validation just as a cleared one does.
     */
    protected String name = null;
    protected String physicalId = null;
    protected String email = null;
    protected String comments = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_presignature);

        nameInput = (EditText) findViewById(R.id.name);
        physicalIdInput = (EditText) findViewById(R.id.physicalid);
        continueButton = (Button) findViewById(R.id.continue_button);

        bindListeners();

    }


    @Override
    public void onBackPressed() {
        cancelTransaction();
    }


    private void bindListeners() {
        nameInput.addTextChangedListener(new CustomTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the field's full current text, which validateInputs reads later.
                name = s.toString();
            }
        });

        physicalIdInput.addTextChangedListener(new CustomTextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                physicalId = s.toString();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!validateInputs())
                    return;

                onAfterInputsSubmitted();
            }
        });
    }


    private void onAfterInputsSubmitted() {
        getAppContext().put("CURRENTNAME", name);
        getAppContext().put("CURRENTPHYSICALID", physicalId);

        startActivity(new Intent(getApplicationContext(), VisitCaptureSignature.class));
    }


    private boolean validateInputs() {

        // Both checks run without returning early, so with both fields empty both errors appear at
        // once and the method returns false.
        boolean success = true;
        if (TextUtils.isEmpty(physicalId)) {
            physicalIdInput.setError(getString(R.string.error_field_required));
            success = false;
        }

        if (TextUtils.isEmpty(name)) {
            nameInput.setError(getString(R.string.error_field_required));
            success = false;
        }

        return success;
    }

    /**
     * Supplies empty beforeTextChanged and afterTextChanged, so each watcher above only implements
     * onTextChanged; being static, it holds no reference to the activity.
     */
    private static abstract class CustomTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public abstract void onTextChanged(CharSequence s, int start, int before, int count);

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
