package dalsazo.mobile.syncservice;

import dalsazo.mobile.app.home.MobileMessageActivity;
import dalsazo.mobile.util.AndroidSettingsHelper;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.Network;
import dalsazo.mobile.util.services.ResponseValidator;
import dalsazo.mobile.util.services.UserSessionUtils;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The light sync: a periodic background job that reports the ids of the mobile messages read on the
 * phone, stores the user's new messages and notifies each one; the notification opens
 * MobileMessageActivity. A failed light sync is logged and runs again at the next period.
 */
public class LightSyncScheduler extends JobService {

    private static final int JOB_ID = 1;
    private static final long PERIOD_MS = 15 * 60 * 1000L;

    /**
     * Scheduling the same job id again replaces the pending job, so a call on every Home creation
     * keeps a single schedule.
     */
    public static void start(Context context) {
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, LightSyncScheduler.class))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    lightSync();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    /**
     * Does nothing when no user is logged in (logout clears the session) or the network is down.
     */
    private void lightSync() throws Exception {
        String url = new UserSessionUtils(this).getFromSession("URL");
        if (url == null || !AndroidSettingsHelper.hasNetworkConnection(this))
            return;

        DBManager dbManager = new DBManager(this);
        // Only this job adds messages, so when none is unread every stored message is among the
        // read ids reported below.
        boolean allRead = dbManager.getMobileMsgList(false).isEmpty();
        JSONArray readMessages = new JSONArray();
        for (DataObject message : dbManager.getMobileMsgList(true))
            readMessages.put(message.getValue("MOBILEMSGID"));

        JSONObject response = new Network(this).postData(url, "LIGHT_SYNC", new JSONObject().put("readmessages", readMessages));
        new ResponseValidator().validateResponse(response);
        JSONArray messages = response.getJSONArray("mobileMessages");
        if (allRead)
            dbManager.deleteMobileMessages();

        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            int id = message.getInt("MOBILEMSGID");
            long sentTs = message.getLong("SENTTS");
            String header = message.getString("MSGHEADER");
            String text = message.getString("MSGTEXT");

            dbManager.addMobileMessage(new DataObject("MOBILEMSG").setValue("MOBILEMSGID", id)
                    .setValue("SENTTS", new Date(sentTs)).setValue("MSGHEADER", header)
                    .setValue("MSGTEXT", text).setValue("WASREAD", 0));

            Intent intent = new Intent(this, MobileMessageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("MOBILEMSGID", id).putExtra("MSGHEADER", header)
                    .putExtra("MSGTEXT", text).putExtra("SENTTS", sentTs);
            AndroidSettingsHelper.createNotification(id, this, header, text, intent);
        }
    }
}
