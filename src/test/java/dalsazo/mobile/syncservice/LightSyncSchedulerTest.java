/*
 * Runs the light sync end to end against the replacement server. After login the job is scheduled,
 * and a run stores and notifies the server's messages. The notification opens the message screen,
 * and marking the message read returns to Home. A second run then reports the read id: the server
 * flags that message read, and one notification and one unread message remain.
 */
package dalsazo.mobile.syncservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

import dalsazo.mobile.AppTestCase;
import dalsazo.mobile.R;
import dalsazo.mobile.app.home.Home;
import dalsazo.mobile.app.home.MobileMessageActivity;
import dalsazo.mobile.util.model.DBManager;

public class LightSyncSchedulerTest extends AppTestCase {

    @Test
    public void newMessageIsNotifiedShownMarkedReadAndNotBroughtAgain() throws Exception {
        login("tecnico", "1234");
        JobScheduler jobScheduler = app.getSystemService(JobScheduler.class);
        // Logging in reaches Home, which schedules the job, so exactly one pending job shows the
        // schedule is in place.
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        assertEquals(LightSyncScheduler.class.getName(), jobScheduler.getAllPendingJobs().get(0).getService().getClassName());
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        DBManager db = new DBManager(app);

        runLightSync();
        // The first run stores two unread messages and shows two notifications; the job passes
        // each message's id to createNotification.
        assertEquals(2, db.getMobileMsgList(false).size());
        assertEquals(2, notifications.size());
        Notification notification = notifications.getNotification(1);
        assertEquals("Reunião de equipe", notification.extras.getString(Notification.EXTRA_TITLE));

        notification.contentIntent.send();
        MobileMessageActivity screen = next(MobileMessageActivity.class);
        assertEquals("Reunião de equipe", ((TextView) screen.findViewById(R.id.textView_message_header)).getText().toString());
        // The expected date uses the same pattern in the test's own time zone, so the check holds
        // wherever it runs.
        assertEquals("Enviado em " + new SimpleDateFormat("dd/MM HH:mm").format(new Date(1717390000000L))
                + "\n\nReunião na sexta-feira às 8h no almoxarifado central.",
                ((TextView) screen.findViewById(R.id.mobile_msg_text_view)).getText().toString());

        tap(screen, R.id.mark_as_read_button);
        next(Home.class);
        // Home, created again, schedules the same job id, which replaces the pending job rather
        // than adding a second.
        assertEquals(1, jobScheduler.getAllPendingJobs().size());
        assertEquals(1, db.getMobileMsgList(true).get(0).<Integer>getValue("MOBILEMSGID").intValue());
        assertNull(notifications.getNotification(1));

        // The second run reports message 1 as read; one message is still unread, so the job keeps
        // the stored messages instead of clearing them.
        runLightSync();
        assertEquals(1, notifications.size());
        assertEquals(1, db.getMobileMsgList(true).size());
        assertEquals(1, db.getMobileMsgList(false).size());
        JSONObject onServer = server.data().getJSONArray("mobileMessages").getJSONObject(0);
        assertTrue(onServer.getBoolean("READ"));
    }

    /** Runs the scheduled job as JobScheduler would and waits for its background thread to finish it. */
    private void runLightSync() {
        LightSyncScheduler job = Robolectric.setupService(LightSyncScheduler.class);
        // The null parameters only reach jobFinished; true means the work goes on in the job's own
        // thread.
        assertTrue(job.onStartJob(null));
        waitUntil(() -> shadowOf(job).getIsJobFinished());
    }
}
