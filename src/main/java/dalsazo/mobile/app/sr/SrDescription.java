/*
 * Registers a new open service request from the customer and asset chosen earlier and stored in
 * the app context, plus the typed description. The save button calls commitWorkflow, which
 * validates, saves, shows a toast and goes home. On any exception during the save, the error is
 * logged, a longer toast is shown, and the user stays on the form to retry. The person id is read
 * once from the session in onCreate.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.app.common.SingleCommentActivity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class SrDescription extends SingleCommentActivity {

    private String personId;

    private boolean validate() {

        final String desc = getComment().getText().toString();

        // An empty description stops the flow with an alert, and nothing is written.
        if(TextUtils.isEmpty(desc)) {
            showAlertMessage("Atenção", "Por favor, escreva uma descrição para o chamado.", "Fechar");
            return false;
        }

        return true;
    }

    private void save() {

        // These context values are cast to String, so any missing value is passed on as null.
        final String customerId = (String) getAppContext().get("CURRENTCUSTOMERID");
        final String tradingName = (String) getAppContext().get("CURRENTCUSTOMERTRADINGNAME");
        final String assetID = (String) getAppContext().get("CURRENTASSETID");
        final String assetNum = (String) getAppContext().get("CURRENTASSETNUM");
        final String assetModelNum = (String) getAppContext().get("CURRENTMODELNUM");
        final String desc    = getComment().getText().toString();

        getDBManagerInstance().createOpenSr(customerId, tradingName, assetID, assetNum, assetModelNum, this.personId, desc, 0);
    }

    private void commitWorkflow() {

        if(!validate()) {
            return;
        }

        // Any exception thrown while creating the request is caught here, so a failed insert never
        // reaches goToHome.
        try {
            save();
            Toast.makeText(this, "Chamado registrado com sucesso.", Toast.LENGTH_SHORT).show();
        } catch(Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(this, "Erro ao registrar o chamado.", Toast.LENGTH_LONG).show();
            return;
        }

        // This line is reached only after a successful save.
        goToHome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.personId = getUserSessionUtilsInstance().getFromSession("PERSONID");
    }

    @Override
    public void onClick(View view) {
        commitWorkflow();
    }

    @Override
    protected String getCommentHint() {
        return "Escreva a descrição aqui...";
    }

    @Override
    protected String getSaveButtonTitle() {
        return "Salvar";
    }
}
