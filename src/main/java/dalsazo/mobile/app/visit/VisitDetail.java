/*
 * Shows one visit, loaded from the database by the id stored under CURRENTMOBILEVISITID in the
 * shared app context, and moves it through its stages: travel start, arrival, check-in,
 * type-specific work, and check-out. loadVisit combines the stored STATUS with the in-session
 * VISIT_STATE flag to decide which buttons are enabled, and uses VISIT_TYPE to decide which tool
 * buttons are visible. Each work workflow stores STARTING_POINT and an ONSUCCESS Runnable in the
 * app context and then opens another screen; that Runnable later calls triggerCheckOutWorkflow,
 * which may go through a signature screen before checkOut saves the visit and returns to
 * VisitsList. Check-in can require a scanned barcode that matches ASSET_BARCODE; onActivityResult
 * handles that scan and also camera results for service-request photos.
 */
package dalsazo.mobile.app.visit;

import dalsazo.mobile.R;
import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.app.invadj.InvProductList;
import dalsazo.mobile.app.pospayout.Audit;
import dalsazo.mobile.app.posread.Planogram;
import dalsazo.mobile.app.shippingorder.ShippingProductList;
import dalsazo.mobile.app.sr.AttachmentsList;
import dalsazo.mobile.app.sr.PartList;
import dalsazo.mobile.app.sr.PartReview;
import dalsazo.mobile.app.sr.SrAddComment;
import dalsazo.mobile.app.sr.SrAttachmentToStringService;
import dalsazo.mobile.app.sr.SrCommentsList;
import dalsazo.mobile.app.sr.SrResolveProblemList;
import dalsazo.mobile.util.AndroidSettingsHelper;
import dalsazo.mobile.util.MediaManager;
import dalsazo.mobile.util.ViewUtils;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.services.Geolocation;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Registers itself as the click listener for every button (see bindListeners), so onClick
 * dispatches on the view id instead of each button having its own listener.
 */
public class VisitDetail extends MasterActivity implements View.OnClickListener {
    /**
     * Separates camera results from barcode-scan results in onActivityResult; a result with any
     * other request code is handed to IntentIntegrator for parsing.
     */
    private final static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1024;
    /**
     * App context key that holds the path of the photo file while the camera writes it.
     */
    private final static String CURRENT_SR_ATTACHMENT = "CURRENTSRATTACHMENT";
    /**
     * Passed to FileProvider.getUriForFile; it must match a provider authority declared in the
     * manifest, or getUriForFile throws IllegalArgumentException and the camera never starts.
     */
    private final static String SHARED_PROVIDER_AUTHORITY = "dalsazo.mobile.fileprovider";

    /**
     * Loaded once in loadVisit during onCreate, so every click handler can read VISITNUM, POSID
     * and storeroom ids from it.
     */
    private DataObject visit;
    /**
     * Compared with equals against the scanned text in onActivityResult, so a scan must match
     * exactly, including case and whitespace.
     */
    private String visitBarcode;
    /**
     * Copied from the visit's SIGNATURE_REQUIRED flag in loadVisit; it stays false until then.
     */
    private boolean isSignatureRequired = false;
    private boolean isBarcodeCheckinRequired = false;

    /**
     * Found in onCreate before loadVisit runs, because toggleWorkButtons and the visibility switch
     * in loadVisit call methods on every one of these fields.
     */
    private Button startDeslocButton;
    private Button customerArrivalButton;
    private Button startVisitButton;
    private Button invAdjButton;
    private Button posPayOutButton;
    private Button posReadButton;
    private Button shippingOrderButton;
    private Button srResolveButton;
    private Button srAddPartsButton;
    private Button srAddPhotosButton;
    private Button srAddCommentsButton;
    private Button finishVisitButton;

    /**
     * Leaves an ONSUCCESS Runnable in the app context for the inventory screens to run. When it
     * runs, it removes the two keys it set, updates the visit through
     * updateVisitToDummyReferencedEntityId, and then starts check-out. FLAG_ACTIVITY_CLEAR_TOP
     * reuses an InvProductList already in the back stack and finishes the activities above it.
     */
    private void triggerInvAdjWorkflow() {
        Runnable onSuccess = new Runnable() {
            @Override public void run() {
                getAppContext().remove("STARTING_POINT");
                getAppContext().remove("ONSUCCESS");
                // Takes the visit id from the same context key onCreate used to load this visit,
                // not from the visit field.
                getDBManagerInstance().updateVisitToDummyReferencedEntityId((Integer) getAppContext().get("CURRENTMOBILEVISITID"));
                triggerCheckOutWorkflow();
            }
        };

        // The toString call needs the visit to have an INVSTOREROOMID; if getValue returns null, a
        // NullPointerException is thrown before any screen opens.
        getAppContext()
                .put("STARTING_POINT", "VISIT")
                .put("ONSUCCESS", onSuccess)
                .put("CURRENTSTOREROOMID", visit.getValue("INVSTOREROOMID").toString());

        Intent intent = new Intent(VisitDetail.this, InvProductList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Loads the POS record named by the visit's POSID and copies its POS and asset fields into
     * CURRENT* keys before Audit opens. Unlike the inventory and shipping workflows, no back-stack
     * flag is set.
     */
    private void triggerPosPayOutWorkflow() {
        Runnable onSuccess = new Runnable() {
            @Override public void run() {
                getAppContext().remove("STARTING_POINT");
                getAppContext().remove("ONSUCCESS");
                getDBManagerInstance().updateVisitToDummyReferencedEntityId((Integer) getAppContext().get("CURRENTMOBILEVISITID"));
                triggerCheckOutWorkflow();
            }
        };

        DataObject obj = getDBManagerInstance().loadPos(visit.getValue("POSID").toString());
        getAppContext()
                .put("STARTING_POINT", "VISIT")
                .put("ONSUCCESS", onSuccess)
                .put("CURRENTPOSID", obj.getValue("POSID"))
                .put("CURRENTPOSNAME", obj.getValue("POSNAME"))
                .put("CURRENTPOSCUMULATIVE", obj.getValue("CUMULATIVE"))
                .put("CURRENTASSETID", obj.getValue("ASSETID"))
                .put("CURRENTASSETNUM", obj.getValue("ASSETNUM"))
                .put("CURRENTMODELNUM", obj.getValue("MODELNUM"));
        startActivity(new Intent(VisitDetail.this, Audit.class));
    }

    /**
     * Sets up the app context exactly as triggerPosPayOutWorkflow does; the only difference is
     * that the Planogram screen opens.
     */
    private void triggerPosReadWorkflow() {
        Runnable onSuccess = new Runnable() {
            @Override public void run() {
                getAppContext().remove("STARTING_POINT");
                getAppContext().remove("ONSUCCESS");
                getDBManagerInstance().updateVisitToDummyReferencedEntityId((Integer) getAppContext().get("CURRENTMOBILEVISITID"));
                triggerCheckOutWorkflow();
            }
        };

        DataObject obj = getDBManagerInstance().loadPos(visit.getValue("POSID").toString());
        getAppContext()
                .put("STARTING_POINT", "VISIT")
                .put("ONSUCCESS", onSuccess)
                .put("CURRENTPOSID", obj.getValue("POSID"))
                .put("CURRENTPOSNAME", obj.getValue("POSNAME"))
                .put("CURRENTPOSCUMULATIVE", obj.getValue("CUMULATIVE"))
                .put("CURRENTASSETID", obj.getValue("ASSETID"))
                .put("CURRENTASSETNUM", obj.getValue("ASSETNUM"))
                .put("CURRENTMODELNUM", obj.getValue("MODELNUM"));
        startActivity(new Intent(VisitDetail.this, Planogram.class));
    }

    /**
     * Passes both source and destination storerooms as strings, and reuses ShippingProductList
     * from the back stack through FLAG_ACTIVITY_CLEAR_TOP.
     */
    private void triggerShippingOrderWorkflow() {
        Runnable onSuccess = new Runnable() {
            @Override public void run() {
                getAppContext().remove("STARTING_POINT");
                getAppContext().remove("ONSUCCESS");
                getDBManagerInstance().updateVisitToDummyReferencedEntityId((Integer) getAppContext().get("CURRENTMOBILEVISITID"));
                triggerCheckOutWorkflow();
            }
        };

        getAppContext()
                .put("STARTING_POINT", "VISIT")
                .put("ONSUCCESS", onSuccess)
                .put("CURRENTFROMSTOREROOMID", visit.getValue("FROMSTOREROOMID").toString())
                .put("CURRENTTOSTOREROOMID", visit.getValue("TOSTOREROOMID").toString());

        Intent intent = new Intent(VisitDetail.this, ShippingProductList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Unlike the other four workflows, its ONSUCCESS does not call
     * updateVisitToDummyReferencedEntityId; it only clears its keys and goes to check-out. SR_NUM
     * is the visit's VISITNUM.
     */
    private void triggerSrWorkflow() {
        Runnable onSuccess = new Runnable() {
            @Override public void run() {
                getAppContext().remove("STARTING_POINT");
                getAppContext().remove("ONSUCCESS");
                triggerCheckOutWorkflow();
            }
        };

        getAppContext()
                .put("STARTING_POINT", "VISIT")
                .put("ONSUCCESS", onSuccess)
                .put("SR_NUM", visit.getValue("VISITNUM"));

        startActivity(new Intent(VisitDetail.this, SrResolveProblemList.class));
    }

    /**
     * Checks out at once when no signature is needed. Otherwise it stores a new ONSUCCESS for
     * VisitPreSignatureForm. The workflow runnables remove their own ONSUCCESS before calling
     * here, so that removal cannot erase the one stored below.
     */
    private void triggerCheckOutWorkflow() {
        if (! isSignatureRequired) {
            checkOut();
            return;
        }

        Runnable onSuccess = new Runnable() {
            @Override public void run() {
                getAppContext().remove("ONSUCCESS");
                checkOut();
            }
        };

        getAppContext()
                .put("ONSUCCESS", onSuccess);

        startActivity(new Intent(VisitDetail.this, VisitPreSignatureForm.class));
    }

    /**
     * Captures the start time when the call is made, not when the location fix arrives. The
     * listener saves the visit as started whatever the result code is; a tracking event is added
     * only when the location resolved. dbManager is closed on every path of the listener.
     */
    private void saveVisitAsStartedAndTrackLocation() {
        final DBManager dbManager;
        final Integer mobileVisitId = (Integer)visit.getValue("MOBILEVISITID");
        final Date startVisitTs = new Date();
        dbManager = getDBManagerInstance();

        Geolocation.GeolocationListener listener = new Geolocation.GeolocationListener() {
            @Override
            public void onResult(Geolocation.Result result) {
                // When no location is available, result.getLocation() may be null, and
                // saveVisitAsStarted then writes 0 for both coordinates.
                saveVisitAsStarted(mobileVisitId, startVisitTs, result.getLocation());

                // Closes dbManager here because this early return skips the try/finally below.
                if (result.getResultCode() != Geolocation.ResultCode.Resolved) {
                    dbManager.close();
                    return;
                }

                // A failure while building or saving the tracking event is only logged. The visit
                // was already saved as started, so check-in still stands.
                try {
                    DataObject user = dbManager.checkOnExistingUser();
                    // BATTERY is the level converted to a string; GPS, DATA and WIFI are stored as
                    // "1" or "0"; ISNEARBY is always 0 here.
                    DataObject newTrackingEvent = new DataObject("TRACKINGEVENT")
                            .setValue("PERSONID", user.getValue("PERSONID"))
                            .setValue("TIMESTAMP", new Date())
                            .setValue("MOBILEVISITID", String.valueOf(mobileVisitId))
                            .setValue("BATTERY", ((Integer) AndroidSettingsHelper.checkBatteryLevel(getAppContext())).toString())
                            .setValue("GPS", (AndroidSettingsHelper.isGPSEnabled(getAppContext()) ? "1" : "0"))
                            .setValue("DATA", (AndroidSettingsHelper.isMobileDataConnected(getAppContext()) ? "1" : "0"))
                            .setValue("WIFI", (AndroidSettingsHelper.isWifiConnected(getAppContext()) ? "1" : "0"))
                            .setValue("LATITUDE", String.valueOf(result.getLatitude()))
                            .setValue("LONGITUDE", String.valueOf(result.getLongitude()))
                            .setValue("ACCURACY", result.getAccuracy())
                            .setValue("ISNEARBY", 0)
                            .setValue("PROVIDER", result.getProvider())
                            .setValue("LOCATIONDATE", result.getLocationDate());
                    dbManager.addTrackingEvent(newTrackingEvent);
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                } finally {
                    dbManager.close();
                }
            }
        };

        // Triggers location
        getGeolocationInstance().locate(listener);
    }

    /**
     * Sets VISIT_STATE before saving, because the database update happens only inside the
     * geolocation callback. Until then, loadVisit reads this flag to keep only the work tools
     * enabled.
     */
    private void checkIn() {
        getAppContext().put("VISIT_STATE", "VISIT_STATE_CHECKIN");
        toggleWorkButtons(false, false, false, true);
        saveVisitAsStartedAndTrackLocation();
    }

    /**
     * saveVisitAsFinished runs synchronously, so once it returns, the stored "Finalizada" status
     * replaces the temporary VISIT_STATE flag, which is then removed. CLEAR_TOP returns to an
     * existing VisitsList and finishes this screen.
     */
    private void checkOut() {
        getAppContext().put("VISIT_STATE", "VISIT_STATE_CHECKOUT");
        toggleWorkButtons(false, false, false, false);
        saveVisitAsFinished();
        getAppContext().remove("VISIT_STATE");

        Intent intent = new Intent(VisitDetail.this, VisitsList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Coordinates are stored as decimal strings; with no location, String.valueOf(0.0) gives "0.0"
     * for both values.
     */
    private void saveVisitAsStarted(Integer mobileVisitId, Date startTs, Location location) {
        double lat = (location != null) ? location.getLatitude() : 0;
        double lng = (location != null) ? location.getLongitude() : 0;

        getDBManagerInstance().updateVisit(
                mobileVisitId,
                "VISIT_STATE_CHECKIN",
                startTs,
                "Em andamento",
                null,
                String.valueOf(lat),
                String.valueOf(lng)
        );
    }

    /**
     * Takes the visit id from the app context, like the workflow callbacks. Coordinates are fixed
     * as "0" strings for the finish record.
     */
    private void saveVisitAsFinished() {
        String signerName = (String)getAppContext().get("CURRENTNAME");
        String signerPhysicalId = (String)getAppContext().get("CURRENTPHYSICALID");
        Integer mobileVisitId = (Integer)getAppContext().get("CURRENTMOBILEVISITID");
        Date finishTs = new Date();

        // Status "Finalizada" is what loadVisit later reads to disable every button. The signer's
        // name comes from the CURRENTNAME key and the physical id from the CURRENTPHYSICALID key, as
        // left in the app context by VisitPreSignatureForm before check-out.
        getDBManagerInstance().updateVisit(
                mobileVisitId,
                "VISIT_STATE_ADD_SIGNATURE_STEP1",
                finishTs,
                "Finalizada",
                null,
                "0",
                "0",
                null,
                signerName,
                signerPhysicalId
        );
    }

    /**
     * PARTLIST is a map kept in the app context; when it is missing or empty, there are no parts
     * and PartList opens instead of PartReview.
     */
    private boolean srHasParts() {
        final Map<String, DataObject> parts = (Map<String, DataObject>) getAppContext().get("PARTLIST");
        return (parts != null) && (! parts.isEmpty());
    }

    /**
     * Counts photos for the SR_NUM in the app context, which onClick sets just before calling
     * this.
     */
    private boolean srHasPhotos() {
        return (getDBManagerInstance().countSrPhotos((String) getAppContext().get("SR_NUM")) > 0);
    }

    private boolean srHasComments() {
        return (getDBManagerInstance().countSrComments((String) getAppContext().get("SR_NUM")) > 0);
    }

    /**
     * Does nothing when no activity can handle ACTION_IMAGE_CAPTURE. If the empty file cannot be
     * created, the IOException is logged, photoFile stays null, and the camera is not started.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;

            // Creates a fresh new empty image file that will have the camera photo
            try {
                photoFile = new MediaManager(getAppContext()).createEmptyImageFile("chamado");
            } catch (IOException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }

            // If the empty file was created, fires the camera intent
            if (photoFile != null) {
                // Saves file path to app context so we can move on to attachment list,
                // while we wait for the camera photo (see onActivityResult).
                getAppContext().put(CURRENT_SR_ATTACHMENT, photoFile.getAbsolutePath());

                // The camera writes into the file through a content URI from FileProvider, so the
                // photo itself arrives as that file, not in the result intent.
                takePictureIntent.putExtra(
                        MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, SHARED_PROVIDER_AUTHORITY, photoFile)
                );

                startActivityForResult(
                        takePictureIntent,
                        CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE
                );
            }
        }
    }

    private void dispatchAttachmentListIntent() {
        startActivity(new Intent(this, AttachmentsList.class));
    }

    /**
     * Builds the second title from asset and POS names. Example: asset "A1" and POS "P9" give "A1
     * – P9"; an empty asset with POS "P9" gives "P9"; an empty POS gives just the asset number.
     * Because assetNum is turned into "" when empty, title2 never contains "null".
     */
    private void fillForm(DataObject details) {
        String tradingName = (String)details.getValue("CUST_TRADINGNAME");
        String posName = (String)details.getValue("POS_POSNAME");
        String assetNum = (String)details.getValue("ASSET_ASSETNUM");
        String modelNum = (String) details.getValue("MODELNUM");

        if (TextUtils.isEmpty(assetNum)) assetNum = "";

        String title2 = assetNum;
        if (! TextUtils.isEmpty(posName)) {
            title2 = assetNum + ((! TextUtils.isEmpty(assetNum)) ? (" \u2013 " + posName) : posName);
        }

        String title3 = "";
        if (! TextUtils.isEmpty(modelNum)) {
            title3 = modelNum;
        }

        ((TextView)findViewById(R.id.visit_title1)).setText(tradingName);
        ((TextView)findViewById(R.id.visit_title2)).setText(title2);
        ((TextView)findViewById(R.id.visit_title3)).setText(title3);
        ((TextView)findViewById(R.id.visit_tradingname)).setText(tradingName);
        ((TextView)findViewById(R.id.visit_posname)).setText(posName);
        ((TextView)findViewById(R.id.visit_assetnum)).setText(assetNum);
        ((TextView)findViewById(R.id.visit_modelnum)).setText(modelNum);
        ((TextView)findViewById(R.id.visit_description)).setText((String)details.getValue("DESCRIPTION"));
        ((TextView)findViewById(R.id.visit_address)).setText((String)details.getValue("ADDRESS"));
    }

    private void loadVisit(Integer mobileVisitId) {
        // Loads and shows the visit, then picks which buttons are enabled. The checks go from most
        // to least advanced: finished, in progress, arrived, travelling, pending. Either the
        // stored status or the in-session flag is enough at each level. The three flags are
        // unboxed from Boolean, so a null value throws NullPointerException.
        visit = getDBManagerInstance().loadVisit(mobileVisitId);

        // Prefills form with visit data
        fillForm(visit);

        // Checks if check-in process should be done via barcode
        isBarcodeCheckinRequired = (Boolean)visit.getValue("BARCODE_CHECKIN_REQUIRED");

        // Checks if the visit requires signature on check-out
        isSignatureRequired = (Boolean)visit.getValue("SIGNATURE_REQUIRED");

        // Checks if visit requires odometer metrics
        boolean isKmRequired = (Boolean)visit.getValue("KM_REQUIRED");

        // Gets current visit status and type
        String visitStatus = (String)visit.getValue("STATUS");
        String visitType = (String)visit.getValue("VISIT_TYPE");

        // Gets current visit state
        Integer finishKm = (Integer)getAppContext().get("FINISH_KM");
        String workingFlag = (String)getAppContext().get("VISIT_STATE");
        if (workingFlag == null) workingFlag = "";

        if (visitStatus.equals("Finalizada") || workingFlag.equals("VISIT_STATE_CHECKOUT")) {
            // Visit is done! Disables all buttons!
            toggleWorkButtons(false, false, false, false);
        } else {
            if (visitStatus.equals("Em andamento") || workingFlag.equals("VISIT_STATE_CHECKIN")) {
                // Activates only buttons related to working
                toggleWorkButtons(false, false, false, true);
            } else {
                // Visit not checked in
                if ((visitStatus.equals("Em deslocamento") && (finishKm != null)) || workingFlag.equals("VISIT_STATE_ARRIVAL")) {
                    toggleWorkButtons(false, false, true, false);
                } else if ((visitStatus.equals("Em deslocamento") && (finishKm == null)) || workingFlag.equals("VISIT_STATE_START_DESLOC")) {
                    // Have started tracking but have not arrived at destination yet
                    toggleWorkButtons(false, true, !isKmRequired, false);
                } else if (visitStatus.equals("Pendente") && workingFlag.equals("")) {
                    toggleWorkButtons(true, false, !isKmRequired, false);
                }
            }
        }

        // Without kilometre tracking, the travel and arrival buttons are hidden whatever their
        // enabled state is.
        if (!isKmRequired) {
            startDeslocButton.setVisibility(View.GONE);
            customerArrivalButton.setVisibility(View.GONE);
        }

        // Show/hide buttons related to the current visit type
        shippingOrderButton.setVisibility(View.GONE);
        posReadButton.setVisibility(View.GONE);
        posPayOutButton.setVisibility(View.GONE);
        invAdjButton.setVisibility(View.GONE);
        srResolveButton.setVisibility(View.GONE);
        srAddPartsButton.setVisibility(View.GONE);
        srAddPhotosButton.setVisibility(View.GONE);
        srAddCommentsButton.setVisibility(View.GONE);
        finishVisitButton.setVisibility(View.GONE);
        switch(visitType) {
            case "Chamado":
                srResolveButton.setVisibility(View.VISIBLE);
                srAddPartsButton.setVisibility(View.VISIBLE);
                srAddPhotosButton.setVisibility(View.VISIBLE);
                srAddCommentsButton.setVisibility(View.VISIBLE);
                break;
            case "Invent\u00e1rio":
                invAdjButton.setVisibility(View.VISIBLE);
                break;
            case "Abastecimento":
                shippingOrderButton.setVisibility(View.VISIBLE);
                break;
            case "Leitura":
                posReadButton.setVisibility(View.VISIBLE);
                break;
            case "Sangria":
                posPayOutButton.setVisibility(View.VISIBLE);
                break;
            case "Visita":
                finishVisitButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Reads CURRENT_SR_ATTACHMENT twice, as the NAME and as the service extra, before removing it;
     * moving the remove earlier would pass a null filename. The new row id returned by
     * addSrAttachment tells the service which record to update.
     */
    private void saveAttachment() {
        DataObject attachment = new DataObject("SRATTACHMENT");
        attachment.setValue("SRNUM", getAppContext().get("SR_NUM"));
        attachment.setValue("CREATEDATE", new Date());
        attachment.setValue("NAME", getAppContext().get(CURRENT_SR_ATTACHMENT));

        long newAttachmentId = getDBManagerInstance().addSrAttachment(attachment);

        final Intent intent = new Intent(VisitDetail.this, SrAttachmentToStringService.class);
        intent.putExtra(SrAttachmentToStringService.ATTACHMENT_ID, newAttachmentId);
        intent.putExtra(SrAttachmentToStringService.ATTACHMENT_FILENAME, (String) getAppContext().get(CURRENT_SR_ATTACHMENT));
        getAppContext().remove(CURRENT_SR_ATTACHMENT);
        startService(intent);
    }

    /**
     * Sends every button on the screen to this activity's onClick.
     */
    private void bindListeners() {
        findViewById(R.id.visit_start_desloc_btn).setOnClickListener(this);
        findViewById(R.id.visit_arrival_btn).setOnClickListener(this);
        findViewById(R.id.visit_start_btn).setOnClickListener(this);
        findViewById(R.id.visit_invadj_btn).setOnClickListener(this);
        findViewById(R.id.visit_pospayout_btn).setOnClickListener(this);
        findViewById(R.id.visit_posread_btn).setOnClickListener(this);
        findViewById(R.id.visit_shippingorder_btn).setOnClickListener(this);
        findViewById(R.id.visit_sr_resolve_button).setOnClickListener(this);
        findViewById(R.id.visit_sr_add_parts).setOnClickListener(this);
        findViewById(R.id.visit_sr_add_photos).setOnClickListener(this);
        findViewById(R.id.visit_sr_add_comments).setOnClickListener(this);
        findViewById(R.id.visit_finish_button).setOnClickListener(this);
    }

    /**
     * Sets the enabled state only, not visibility. The three service-request extras go through
     * ViewUtils.setButtonWithTopIconEnabled instead of setEnabled, and the finish-visit button
     * follows the work-tools flag.
     */
    private void toggleWorkButtons(boolean deslocEnabled, boolean arrivalEnabled, boolean checkInEnabled, boolean workToolsEnabled) {
        startDeslocButton.setEnabled(deslocEnabled);
        customerArrivalButton.setEnabled(arrivalEnabled);
        startVisitButton.setEnabled(checkInEnabled);

        invAdjButton.setEnabled(workToolsEnabled);
        posPayOutButton.setEnabled(workToolsEnabled);
        posReadButton.setEnabled(workToolsEnabled);
        shippingOrderButton.setEnabled(workToolsEnabled);
        srResolveButton.setEnabled(workToolsEnabled);
        finishVisitButton.setEnabled(workToolsEnabled);

        ViewUtils.setButtonWithTopIconEnabled(srAddPartsButton, workToolsEnabled);
        ViewUtils.setButtonWithTopIconEnabled(srAddPhotosButton, workToolsEnabled);
        ViewUtils.setButtonWithTopIconEnabled(srAddCommentsButton, workToolsEnabled);
    }

    /**
     * The order matters: the buttons are looked up before loadVisit, which enables and hides them.
     * visitBarcode is read before any scan result can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit);

        startDeslocButton = (Button)findViewById(R.id.visit_start_desloc_btn);
        customerArrivalButton = (Button)findViewById(R.id.visit_arrival_btn);
        startVisitButton = (Button)findViewById(R.id.visit_start_btn);
        invAdjButton = (Button)findViewById(R.id.visit_invadj_btn);
        posPayOutButton = (Button)findViewById(R.id.visit_pospayout_btn);
        posReadButton = (Button)findViewById(R.id.visit_posread_btn);
        shippingOrderButton = (Button)findViewById(R.id.visit_shippingorder_btn);
        srResolveButton = (Button)findViewById(R.id.visit_sr_resolve_button);
        srAddPartsButton = (Button)findViewById(R.id.visit_sr_add_parts);
        srAddPhotosButton = (Button)findViewById(R.id.visit_sr_add_photos);
        srAddCommentsButton = (Button)findViewById(R.id.visit_sr_add_comments);
        finishVisitButton = (Button)findViewById(R.id.visit_finish_button);

        bindListeners();

        Integer mobileVisitId = (Integer)getAppContext().get("CURRENTMOBILEVISITID");
        visitBarcode = (String)getAppContext().get("ASSET_BARCODE");
        loadVisit(mobileVisitId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visit_invadj_btn:
                triggerInvAdjWorkflow();
                break;
            case R.id.visit_pospayout_btn:
                triggerPosPayOutWorkflow();
                break;
            case R.id.visit_posread_btn:
                triggerPosReadWorkflow();
                break;
            case R.id.visit_shippingorder_btn:
                triggerShippingOrderWorkflow();
                break;
            case R.id.visit_sr_resolve_button:
                triggerSrWorkflow();
                break;
            // SR_NUM is set before the check because the photo and comment checks below read it
            // from the app context. PartList opens with NO_HISTORY, so it is not kept on the back
            // stack; PartReview opens with SINGLE_TOP, so an instance already on top is reused.
            case R.id.visit_sr_add_parts:
                getAppContext().put("STARTING_POINT", "VISIT");
                getAppContext().put("SR_NUM", visit.getValue("VISITNUM"));
                if (srHasParts()) {
                    startActivity(new Intent(VisitDetail.this, PartReview.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                } else {
                    startActivity(new Intent(VisitDetail.this, PartList.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                }
                break;
            // With photos already saved, the attachment list opens; otherwise the camera opens
            // directly for the first photo.
            case R.id.visit_sr_add_photos:
                getAppContext().put("STARTING_POINT", "VISIT");
                getAppContext().put("SR_NUM", visit.getValue("VISITNUM"));
                if (srHasPhotos()) {
                    dispatchAttachmentListIntent();
                } else {
                    dispatchTakePictureIntent();
                }
                break;
            case R.id.visit_sr_add_comments:
                getAppContext().put("STARTING_POINT", "VISIT");
                getAppContext().put("SR_NUM", visit.getValue("VISITNUM"));
                if (srHasComments()) {
                    startActivity(new Intent(VisitDetail.this, SrCommentsList.class));
                } else {
                    startActivity(new Intent(VisitDetail.this, SrAddComment.class));
                }
                break;
            // Goes to check-out, through the signature screen when one is required, without
            // opening any work screen.
            case R.id.visit_finish_button:
                triggerCheckOutWorkflow();
                break;
            case R.id.visit_start_desloc_btn:
                startActivity(new Intent(getApplicationContext(), VisitStartKM.class));
                break;
            case R.id.visit_arrival_btn:
                startActivity(new Intent(getApplicationContext(), VisitStopKM.class));
                break;
            // Check-in needs a confirmation. With barcode check-in, the scan is started here and
            // checkIn runs later in onActivityResult, only after the scanned code matches.
            case R.id.visit_start_btn:
                // Keeps a reference to the activity because, inside the anonymous dialog listener,
                // this is the listener and not the activity.
                final VisitDetail visitDetailInstance = this;
                String question = "Confirma check-in?";
                showAlertMessage("Confirma\u00e7\u00e3o...", question, "Sim", "N\u00e3o", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Have we been set to provision via barcode?
                        if (isBarcodeCheckinRequired) {
                            // Initiates barcode provisioning
                            IntentIntegrator integrator = new IntentIntegrator(visitDetailInstance);
                            integrator.initiateScan();
                            return;
                        }

                        // If no barcode provisioning, then just goes ahead and checks-in
                        checkIn();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Nothing to do...
                    }
                });
                break;
        }
    }

    /**
     * Camera results are handled first and return early. Any other result goes to
     * IntentIntegrator, which returns null for request codes that are not its own, and such a
     * result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Is camera photo? We need to process file addition
            if (resultCode == RESULT_OK) {
                saveAttachment();
                dispatchAttachmentListIntent();
            } else {
                // When the photo is cancelled, CURRENT_SR_ATTACHMENT is not removed here; the next
                // capture overwrites it, and onBackPressed removes it.
                Toast.makeText(this, "Foto cancelada.", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult == null) return;

        String contents = scanResult.getContents();
        // A cancelled scan gives null contents and ends in the same wrong-barcode alert as a
        // mismatch.
        if ((contents != null) && (contents.equals(visitBarcode))) {
            // Barcode checks, does check-in
            checkIn();
        } else {
            // Barcode not provisioned properly, just tells user
            showAlertMessage("Ops...", "C\u00f3digo de barras incorreto!", "OK");
        }
    }

    /**
     * Removes the in-session keys so the next visit opened does not inherit this visit's state,
     * parts or pending photo path. Instead of calling super, it returns to VisitsList with
     * CLEAR_TOP.
     */
    @Override
    public void onBackPressed() {
        getAppContext().remove("VISIT_STATE");
        getAppContext().remove("PARTLIST");
        getAppContext().remove(CURRENT_SR_ATTACHMENT);

        Intent intent = new Intent(VisitDetail.this, VisitsList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

}
