/*
 * Shows one mobile message passed in through intent extras and lets the user mark it as read. Both
 * onCreate and onNewIntent call refreshScreenData, which reads the header, text, send time and
 * message id from the current intent. The id is kept in notificationId so the mark-as-read click
 * can cancel the matching notification.
 */
package dalsazo.mobile.app.home;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MobileMessageActivity extends MasterActivity implements View.OnClickListener {

    /**
     * Set from the MOBILEMSGID extra, or 0 when the extra is absent.
     */
    Integer notificationId = 0;

    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_mobile_message);
            Button button = (Button) findViewById(R.id.mark_as_read_button);
            button.setOnClickListener(this);
            refreshScreenData();
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);

            // Replacing the intent makes getIntent return the new message, so the refresh and
            // updateReadFlag read its extras.
            setIntent(intent);

            refreshScreenData();
        }

        private void refreshScreenData(){
            String header = getIntent().getStringExtra("MSGHEADER");
            String msg = getIntent().getStringExtra("MSGTEXT");
            // A missing SENTTS extra gives 0, the start of the epoch.
            Date sentTs = new Date(getIntent().getLongExtra("SENTTS", 0));
            notificationId = getIntent().getIntExtra("MOBILEMSGID", 0);
            // Uses the device time zone and leaves out the year, e.g. 5 March at 14:07 shows as
            // "05/03 14:07".
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm");
            TextView mobileMsgHeader = (TextView) findViewById(R.id.textView_message_header);
            TextView mobileMsg = (TextView) findViewById(R.id.mobile_msg_text_view);
            mobileMsgHeader.setText(header);
            mobileMsg.setText("Enviado em " + dateFormat.format(sentTs) + "\n\n" + msg);
        }

        @Override
            public void onClick(View view) {
                // The read flag is only written when a stored user exists. Otherwise the user goes
                // to Login and the message stays unread, though its notification is still
                // cancelled.
                if(getDBManagerInstance().checkOnExistingUser()!=null){
                    updateReadFlag();
                    startActivity(new Intent(this, Home.class));
                }else{
                    startActivity(new Intent(this, Login.class));
                }
                //cancelling the notification we just read :)
                NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }

        private void updateReadFlag() {
            Integer mobileMessageId = getIntent().getIntExtra("MOBILEMSGID", 0);
            getDBManagerInstance().updateReadFlag(mobileMessageId, true);
        }

}
