/*
 * Saves the text typed into the single comment field as an SRACTIVITY record for the service
 * request in "SR_NUM". The record carries the session's PERSONID and DISPLAYNAME and the current
 * time. The screen then goes back.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.app.common.SingleCommentActivity;
import dalsazo.mobile.util.model.DataObject;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import java.util.Date;

public class SrAddComment extends SingleCommentActivity {

    private void saveComment(String comment) {
        DataObject sractivity = new DataObject("SRACTIVITY");
        sractivity.setValue("SRNUM", getAppContext().get("SR_NUM"));
        sractivity.setValue("DESCRIPTION", comment);
        sractivity.setValue("PERSONID", getUserSessionUtilsInstance().getFromSession("PERSONID"));
        sractivity.setValue("ENTEREDBY_DISPLAYNAME", getUserSessionUtilsInstance().getFromSession("DISPLAYNAME"));
        // CREATEDATE is stored as a Date object, which SrCommentsList later casts and formats.
        sractivity.setValue("CREATEDATE", new Date());

        getDBManagerInstance().addSrActivity(sractivity, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        String comment = getComment().getText().toString();
        // TextUtils.isEmpty rejects only null or zero-length text, so a comment made only of
        // spaces is still saved.
        if (TextUtils.isEmpty(comment)) {
            getComment().setError("Para salvar um comentário, o texto é obrigatório.");
            return;
        }

        // The text is also left in the app context under SRNEWCOMMENT before the record is
        // written.
        getAppContext().put("SRNEWCOMMENT", comment);

        saveComment(comment);
        onBackPressed();
    }

    @Override
    protected String getSaveButtonTitle() {
        return "OK";
    }
}
