/*
 * Detail screen for the service request numbered by "SR_NUM" in the app context, filled from the
 * database. Its buttons route to parts, comments, photos and resolution screens, and it tracks
 * work time. The app-context keys SRWORKINPROGRESSNUM, SRWORKSTARTTIME and SRWORKSTOPTIME carry
 * the work state. Starting work records the start time, marks this request as in progress and
 * turns the resolve button into a warning. Stopping records the stop time, clears the marker and
 * asks whether to suspend or finish. Either choice writes an SRACTIVITY describing the duration
 * and location. For photos, the camera writes to a file whose path waits under CURRENTSRATTACHMENT
 * until onActivityResult saves a row and starts SrAttachmentToStringService.
 */
package dalsazo.mobile.app.sr;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.MediaManager;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.Geolocation;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class SrDetail extends MasterActivity implements View.OnClickListener {

    /**
     * Context key holding the path of the photo file between launching the camera and handling its
     * result.
     */
    private static final String CURRENT_SR_ATTACHMENT = "CURRENTSRATTACHMENT";
    /**
     * Request code matched in onActivityResult to recognise the camera's reply.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1024;
    /**
     * FileProvider.getUriForFile needs an authority configured for a FileProvider, so this value
     * must match that configuration.
     */
    private static final String SHARED_PROVIDER_AUTHORITY = "dalsazo.mobile.fileprovider";
    private static final String STOP_WORK_ALERT_TITLE = "Término de Trabalho";
    private static final String STOP_WORK_ALERT_MSG = "Deseja finalizar/resolver o chamado ou apenas suspender o trabalho ?";
    private static final String STOP_WORK_ALERT_SUSPEND = "Suspender";
    private static final String STOP_WORK_ALERT_FINISH = "Finalizar";
    private static final String WARNING_STILL_WORKING_TITLE = "Atenção";
    private static final String WARNING_STILL_WORKING_MSG = "Você ainda está trabalhando no chamado atual. Por favor, suspenda o trabalho para poder continuar.";
    private static final String WARNING_STILL_WORKING_CLOSE = "OK";
    /**
     * The %s receives the number of the request that is still being worked on.
     */
    private static final String WARNING_STILL_WORKING_ANOTHER = "Você ainda não terminou de trabalhar no chamado %s. Por favor, termine-o antes de iniciar um novo trabalho.";
    private static final String WORK_TIMESTAMP_PATTERN = "dd/MM/yyyy HH:mm:ss";
    /**
     * Takes, in order: the user's display name, the start time, the stop time and the duration
     * text.
     */
    private static final String WORK_TRACKING_DESCRIPTION = "O usuário %s começou a trabalhar no chamado em %s e terminou em %s (duração de %s).";
    /**
     * Filled in the order hours, minutes, seconds by getFormatedTimeDiff.
     */
    private static final String WORK_TRACKING_TIME_DIFF = "%d hora(s) %d minuto(s) %d segundo(s)";

    /**
     * Number of the request shown, read from SR_NUM in onCreate.
     */
    private String srNum;
    /**
     * Number of the request currently being worked on, or null when there is none. It mirrors the
     * SRWORKINPROGRESSNUM context value.
     */
    private String srWorkInProgressNum;
    private Button startWorkButton;
    private Button stopWorkButton;

    /**
     * Camera
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // When no app can take pictures, the method does nothing and shows no message.
        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If creating the file fails, the error is logged and photoFile stays null, so the
                // camera is not launched.
                photoFile = new MediaManager(getAppContext()).createEmptyImageFile("chamado");
            } catch (IOException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The path is stored before launching because saveAttachment reads it back from
                // the context when the result arrives.
                getAppContext().put(CURRENT_SR_ATTACHMENT, photoFile.getAbsolutePath());
                // The camera app receives a content URI for the file rather than the file path
                // itself.
                Uri photoURI = FileProvider.getUriForFile(this,
                                                          SHARED_PROVIDER_AUTHORITY,
                                                          photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, SrDetail.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
            }
        }
    }

    private void dispatchAttachmentListIntent() {
        Intent attachmentsListIntent = new Intent(this, AttachmentsList.class);
        startActivity(attachmentsListIntent);
    }

    /**
     * Inserts the attachment row with NAME set to the local file path. The id returned is handed
     * to the background service, which encodes the file and stores the result on that same row.
     */
    private void saveAttachment() {
        // Save file to DB
        DataObject attachmentData = new DataObject("SRATTACHMENT");
        attachmentData.setValue("SRNUM", getAppContext().get("SR_NUM"));
        attachmentData.setValue("CREATEDATE", new Date());
        attachmentData.setValue("NAME", getAppContext().get(CURRENT_SR_ATTACHMENT));
        long id = getDBManagerInstance().addSrAttachment(attachmentData);

        // Start async intent service to encode image attachment
        final Intent srService = new Intent(this, SrAttachmentToStringService.class);
        srService.putExtra(SrAttachmentToStringService.ATTACHMENT_ID, id);
        // The path is read into the intent before the key is removed on the next line; reversing
        // these steps would send a null filename.
        srService.putExtra(SrAttachmentToStringService.ATTACHMENT_FILENAME, (String) getAppContext().get(CURRENT_SR_ATTACHMENT));
        getAppContext().remove(CURRENT_SR_ATTACHMENT);
        startService(srService);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // A successful capture is saved and then listed. Any other result, such as a cancel,
            // only shows a toast.
            if (resultCode == RESULT_OK) {
                // Persist attachment
                saveAttachment();
                // Go to Attachments List
                dispatchAttachmentListIntent();
            } else {
                Toast.makeText(this, "Foto cancelada.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sr);
        // The buttons are looked up before bindListeners, because it registers listeners on these
        // fields.
        startWorkButton =((Button) findViewById(R.id.sr_start_work_btn));
        stopWorkButton =((Button) findViewById(R.id.sr_finish_work_btn));
        bindListeners();

        // Validate if can work on it
        this.srWorkInProgressNum = (String) getAppContext().get("SRWORKINPROGRESSNUM");
        this.srNum = (String) getAppContext().get("SR_NUM");
        // SR_NUM must be present, since equals is called on it. Returning to the request already
        // in progress flips the buttons to show stop work and blocks resolving again.
        if (this.srNum.equals(this.srWorkInProgressNum)) {
            toggleWorkButtonsVisibility();
            disableResolveButton();
        }

        // Loading from the database runs after the button state is set, whichever branch was
        // taken.
        loadSr(this.srNum);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sr_add_parts:
                // With parts already collected, the user goes to the review list; otherwise
                // straight to PartList to pick the first part.
                if (hasParts()) {
                    startActivity(new Intent(this, PartReview.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else {
                    startActivity(new Intent(this, PartList.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                }
                break;
            case R.id.sr_add_comments:
                if (hasComments()) {
                    startActivity(new Intent(this, SrCommentsList.class));
                } else {
                    startActivity(new Intent(this, SrAddComment.class));
                }
                break;
            case R.id.sr_add_photos:
                // Photos open the list when any exist; otherwise the camera starts at once.
                if (hasPhotos()) {
                    dispatchAttachmentListIntent();
                } else {
                    dispatchTakePictureIntent();
                }
                break;
            case R.id.sr_resolve_button:
                startActivity(new Intent(this, SrResolveProblemList.class));
                break;
            case R.id.sr_start_work_btn:
                // Work may start only when no request is in progress or the one in progress is
                // this one; otherwise the user is told which request to finish first.
                if (this.srWorkInProgressNum != null && !this.srNum.equals(this.srWorkInProgressNum)) {
                    showAlertMessage(
                            WARNING_STILL_WORKING_TITLE,
                            String.format(WARNING_STILL_WORKING_ANOTHER, this.srWorkInProgressNum),
                            WARNING_STILL_WORKING_CLOSE
                    );
                    return;
                }

                this.srWorkInProgressNum = this.srNum;
                getAppContext().put("SRWORKINPROGRESSNUM", this.srWorkInProgressNum);
                // While work runs, the resolve button shows a warning instead of opening the
                // resolution screens.
                disableResolveButton();

                // Track work
                getAppContext().put("SRWORKSTARTTIME", new Date());

                // Update UI
                toggleWorkButtonsVisibility();
                break;
            case R.id.sr_finish_work_btn:

                // The stop time is saved and the in-progress marker cleared before the dialog
                // opens, so work counts as stopped whichever button is chosen.
                getAppContext().put("SRWORKSTOPTIME", new Date());
                this.srWorkInProgressNum = null;
                getAppContext().put("SRWORKINPROGRESSNUM", this.srWorkInProgressNum);
                toggleWorkButtonsVisibility();

                showAlertMessage(
                    STOP_WORK_ALERT_TITLE,
                    STOP_WORK_ALERT_MSG,
                    STOP_WORK_ALERT_SUSPEND,
                    STOP_WORK_ALERT_FINISH,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Suspend records the work, reloads the fields and gives the resolve
                            // button back its normal listener.
                            trackSrWork(srNum);
                            loadSr(srNum);
                            findViewById(R.id.sr_resolve_button).setOnClickListener(SrDetail.this);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Finish records the work and opens the resolution screen.
                            trackSrWork(srNum);

                            Intent resolveProblemActivity = new Intent(getApplicationContext(), SrResolveProblemList.class);
                            startActivity(resolveProblemActivity);
                        }
                    }
                );
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {

        // Leaving clears per-request state, including collected parts, a pending photo path and
        // any running work session, so the next request opened starts fresh.
        getAppContext().remove("PARTLIST");
        getAppContext().remove(CURRENT_SR_ATTACHMENT);

        this.getAppContext().remove("SRWORKINPROGRESSNUM");
        this.getAppContext().remove("SRWORKSTARTTIME");
        this.getAppContext().remove("SRWORKSTOPTIME");

        final Intent srintent = new Intent(this, SrList.class);
        // CLEAR_TOP brings an existing SrList forward and removes the activities above it.
        srintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(srintent);
    }

    private void fillForm(DataObject srdata) {
        final String srNum = (String) srdata.getValue("SRNUM");
        final String tradName = (String) srdata.getValue("CUST_TRADINGNAME");
        final String assetNum = (String) srdata.getValue("ASSET_ASSETNUM");
        final String modelNum = (String) srdata.getValue("MODELNUM");
        final String status = (String) srdata.getValue("STATUS");
        final String description = (String) srdata.getValue("DESCRIPTION");
        final String address = (String) srdata.getValue("FULLADDRESS");

        // Joins asset and model numbers with a dash when both exist. For example, asset "A1" with
        // model "M2" gives "A1 – M2", model alone gives "M2", and neither gives "".
        String title2 = (assetNum != null && !TextUtils.isEmpty(assetNum)) ? assetNum : "";
        title2 += (modelNum != null && !TextUtils.isEmpty(modelNum)) ?
                ((!TextUtils.isEmpty(title2) ? " – " : "") + modelNum) : "";

        ((TextView) findViewById(R.id.sr_title1)).setText(tradName);
        ((TextView) findViewById(R.id.sr_title2)).setText(title2);

        ((TextView) findViewById(R.id.sr_srnum)).setText(srNum);
        ((TextView) findViewById(R.id.sr_tradingname)).setText(tradName);
        ((TextView) findViewById(R.id.sr_assetnum)).setText(assetNum);
        ((TextView) findViewById(R.id.sr_modelnum)).setText(modelNum);
        ((TextView) findViewById(R.id.sr_status)).setText(status);
        ((TextView) findViewById(R.id.sr_description)).setText(description);
        ((TextView) findViewById(R.id.sr_address)).setText(address);
    }

    private void loadSr(final String srNum) {
        fillForm(getDBManagerInstance().loadSr(srNum));
    }

    /**
     * Every clickable view sends its clicks to onClick, which chooses the action by view id.
     */
    private void bindListeners() {
        findViewById(R.id.sr_resolve_button).setOnClickListener(this);
        findViewById(R.id.sr_add_parts).setOnClickListener(this);
        findViewById(R.id.sr_add_comments).setOnClickListener(this);
        findViewById(R.id.sr_start_work_btn).setOnClickListener(this);
        findViewById(R.id.sr_add_photos).setOnClickListener(this);
        startWorkButton.setOnClickListener(this);
        stopWorkButton.setOnClickListener(this);
    }

    /**
     * Swaps the visibility of the start and stop work buttons.
     */
    private void toggleWorkButtonsVisibility() {
        // Each button flips between GONE and VISIBLE. Start and stop each call this once, so the
        // calls must stay paired or both buttons end up in the same state.
        stopWorkButton.setVisibility(Button.GONE == stopWorkButton.getVisibility() ? Button.VISIBLE : Button.GONE);
        startWorkButton.setVisibility(Button.GONE != startWorkButton.getVisibility() ? Button.GONE : Button.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private boolean hasParts() {
        Map<String, DataObject> partList = (Map<String, DataObject>) getAppContext().get("PARTLIST");
        // A missing or empty map both count as having no parts.
        return partList !=null && !partList.isEmpty();
    }

    private boolean hasPhotos() {
        return getDBManagerInstance().countSrPhotos((String) getAppContext().get("SR_NUM")) > 0;
    }

    private boolean hasComments() {
        return getDBManagerInstance().countSrComments((String) getAppContext().get("SR_NUM")) > 0;
    }

    private void trackSrWork(final String srNum) {

        // Both times are read now, before the asynchronous lookup. The callback therefore uses
        // these values even if the context changes before it runs. Both must be non-null, since
        // the duration is computed from them.
        final Date startTime = (Date) getAppContext().get("SRWORKSTARTTIME");
        final Date stopTime  = (Date) getAppContext().get("SRWORKSTOPTIME");

        // Get geolocation
        getGeolocationInstance().locate(new Geolocation.GeolocationListener() {
            @Override
            public void onResult(Geolocation.Result result) {

                // When no location is available, latitude and longitude are stored as null.
                final Location location = result.getLocation();

                final String latitude  = location != null ? String.valueOf(location.getLatitude()) : null;
                final String longitude = location != null ? String.valueOf(location.getLongitude()) : null;

                // The activity record is written only when the geolocation callback fires.
                createWorkTrackingComment(srNum, startTime, stopTime, latitude, longitude);
            }
        });
    }

    private void createWorkTrackingComment(final String srNum, final Date startTime, final Date stopTime, final String latitude, final String longitude) {

        DataObject sractivity = new DataObject("SRACTIVITY");

        sractivity.setValue("SRNUM", srNum);
        sractivity.setValue("CREATEDATE", new Date());
        sractivity.setValue("ENTEREDBY_DISPLAYNAME", getUserSessionUtilsInstance().getFromSession("DISPLAYNAME"));
        sractivity.setValue("PERSONID", getUserSessionUtilsInstance().getFromSession("PERSONID"));
        sractivity.setValue("DESCRIPTION", generateWorkTrackingDescription(startTime, stopTime));

        // Raw start and stop times are stored next to the readable description.
        sractivity.setValue("STARTTIME", startTime);
        sractivity.setValue("STOPTIME", stopTime);
        sractivity.setValue("LATITUDE", latitude);
        sractivity.setValue("LONGITUDE", longitude);

        this.getDBManagerInstance().addSrActivity(sractivity, true);
    }

    private String generateWorkTrackingDescription(final Date startTime, final Date stopTime) {

        SimpleDateFormat sdf = new SimpleDateFormat(WORK_TIMESTAMP_PATTERN);

        return String.format(
            WORK_TRACKING_DESCRIPTION,
            getUserSessionUtilsInstance().getFromSession("DISPLAYNAME"),
            sdf.format(startTime),
            sdf.format(stopTime),
            getFormatedTimeDiff(startTime, stopTime)
        );
    }

    private String getFormatedTimeDiff(Date startTime, Date stopTime) {
        // The difference is in milliseconds. For example, 3,725,000 ms gives 3725 % 60 = 5
        // seconds, 62 % 60 = 2 minutes and 1 hour. Hours are not wrapped, so 25 hours prints as
        // 25.
        long diff    = stopTime.getTime() - startTime.getTime();

        long second = (diff / 1000) % 60;
        long minute = (diff / (1000 * 60)) % 60;
        long hour   = (diff / (1000 * 60 * 60));

        return String.format(WORK_TRACKING_TIME_DIFF, hour, minute, second);
    }

    private void disableResolveButton() {
        // This replaces the resolve button's listener. Only the suspend branch of the stop dialog
        // sets the activity back as its listener.
        this.findViewById(R.id.sr_resolve_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAlertMessage(WARNING_STILL_WORKING_TITLE, WARNING_STILL_WORKING_MSG, WARNING_STILL_WORKING_CLOSE);
            }
        });
    }
}
