/*
 * Shows every comment stored for the service request in "SR_NUM", each row giving author, text and
 * creation time. The add button opens SrAddComment. onClick, given as the finish-button listener,
 * only goes back.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.ListFinishButtonActivity;
import dalsazo.mobile.util.ListRowAdapter;
import dalsazo.mobile.util.model.DataObject;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SrCommentsList extends ListFinishButtonActivity implements View.OnClickListener {

    private void startAddCommentActivity() {
        startActivity(new Intent(this, SrAddComment.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The finish button is hidden, which leaves the add button as the visible action.
        this.finishButton.setVisibility(View.GONE);
        this.addButton.setText("Adicionar Comentário");
        this.addButton.setVisibility(View.VISIBLE);
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAddCommentActivity();
            }
        });
    }

    @Override
    protected List<DataObject> getDataList(final String search) {
        // The list is reloaded from the database for this request number each time the base class
        // asks for data.
        final String numSr = (String) getAppContext().get("SR_NUM");
        return getDBManagerInstance().getSrCommentsList(numSr);
    }

    @Override
    protected ListRowAdapter getAdapter(List<DataObject> dataList) {
        return new ListRowAdapter(this, R.layout.row_sr_comments, dataList) {
            @Override
            public View setValues(View view, DataObject dataObject) {

                final String userName = (String) dataObject.getValue("ENTEREDBY_DISPLAYNAME");
                final String description = (String) dataObject.getValue("DESCRIPTION");
                // CREATEDATE must be a non-null Date, since it is cast and formatted here. The
                // output is day/month/year followed by hour and minute on a 24-hour clock.
                final String createDate = new SimpleDateFormat("dd/MM/yyyy HH:mm").format((Date)dataObject.getValue("CREATEDATE"));

                ((TextView) view.findViewById(R.id.text1)).setText(userName);
                ((TextView) view.findViewById(R.id.text2)).setText(description);
                ((TextView) view.findViewById(R.id.text3)).setText(createDate);

                return view;
            }
        };
    }

    @Override
    public void onClick(View view) {
        onBackPressed();
    }

    @Override
    protected View.OnClickListener getFinishButtonClickListener() {
        return this;
    }

    @Override
    protected String getFinishButtonTitle() {
        // The title is empty because the finish button is never shown on this screen.
        return "";
    }

    @Override
    protected AdapterView.OnItemClickListener getOnListItemClickListener() {
        // No item listener is supplied, so tapping a comment row starts nothing.
        return null;
    }

}
