/*
 * Collects field records kept in the local database (supply orders, service request activity,
 * resolved requests, meter readings, payouts, sales orders, inventory adjustments, shipments,
 * tracking events, audits, visits and Juno cache and protocol rows) into a single JSON request and
 * posts it to the server as SYNC_DATA. It then applies the reply in two phases. First, one
 * database transaction records the per-entity errors and clears uploaded and reference rows; then
 * each reference section of the reply is parsed and handed to DBManager.batchSave. It also zips
 * and uploads a database dump, normalises the login URL, and wipes all local state on logout.
 * Every collaborator comes from the MasterActivity passed to the constructor.
 * refreshSupportingData and postDump read the server address from the "URL" session entry, so that
 * entry must be set before either is called.
 */
package dalsazo.mobile.syncservice;

import dalsazo.mobile.app.common.MasterActivity;
import dalsazo.mobile.util.MediaManager;
import dalsazo.mobile.util.exception.AuthenticationException;
import dalsazo.mobile.util.exception.NIOException;
import dalsazo.mobile.util.exception.RemoteProtocolException;
import dalsazo.mobile.util.exception.UnsupportedVersionException;
import dalsazo.mobile.util.model.DBManager;
import dalsazo.mobile.util.model.DataObject;
import dalsazo.mobile.util.model.JSONUtils;
import dalsazo.mobile.util.services.AuthenticationManager;
import dalsazo.mobile.util.services.AuthorizationManager;
import dalsazo.mobile.util.services.Network;
import dalsazo.mobile.util.services.ResponseValidator;
import dalsazo.mobile.util.services.UserSessionUtils;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.teltevex.juno.serialprinter.MachineDefinitionTasks;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no state of its own beyond the collaborators injected at construction; each public call runs
 * its whole request/response cycle on the calling thread.
 */
public class SyncManager {

    /**
     * Message of the RuntimeException thrown by createRequestData when building the request JSON
     * fails with a JSONException.
     */
    private static final String MSG_BUILD_JSON_ERROR = "Houve um erro ao montar a requisição de sincronização";
    /**
     * Message of the RuntimeException thrown when the reply cannot be read as expected, used by
     * both processResponse and processDumpResponse.
     */
    private static final String MSG_PROCESS_JSON_ERROR = "Houve um erro ao processar a resposta do servidor. A resposta tem formato inválido.";
    /**
     * buildURL treats input that starts with neither prefix as a bare name and wraps it in an
     * https address.
     */
    private static final String HTTPS_URL_PREFIX = "https://";
    private static final String HTTP_URL_PREFIX = "http://";

    /**
     * These collaborators are assigned once and never replaced; dbManager does every local read
     * and write, including the transactional cleanup and the batched saves.
     */
    private final AuthorizationManager authorizationManager;
    private final AuthenticationManager authenticationManager;
    private final ResponseValidator responseValidator;
    private final UserSessionUtils userSessionUtils;
    private final DBManager dbManager;
    private final Network network;
    private final MediaManager mediaManager;
    /**
     * Kept as a plain Context because MachineDefinitionTasks.saveJSON only needs that type,
     * although construction requires a MasterActivity.
     */
    private final Context context;


    /**
     * Takes MasterActivity rather than Context because only it exposes the getters for the shared
     * manager instances; calling this with a partly initialised activity would store whatever
     * those getters return at that moment.
     */
    public SyncManager(MasterActivity context) {
        this.context = context;
        this.dbManager = context.getDBManagerInstance();
        this.authorizationManager = context.getAuthorizationManagerInstance();
        this.authenticationManager = context.getAuthenticationManagerInstance();
        this.responseValidator = context.getResponseValidatorInstance();
        this.userSessionUtils = context.getUserSessionUtilsInstance();
        this.network = context.getNetworkInstance();
        this.mediaManager = context.getMediaManagerInstance();
    }

    private String buildURL(String inputURL){

        if(inputURL == null){
            throw new IllegalArgumentException();
        }

        String url;

        if(!(inputURL.startsWith(HTTP_URL_PREFIX)) && !(inputURL.startsWith(HTTPS_URL_PREFIX))){
            url = String.format(HTTPS_URL_PREFIX + "%s.mobilehost.example/mobile", inputURL);
        } else {
            url = inputURL;
        }

        return url;
    }

    /**
     * Pushes the MOBILE_JUNO_MACHINES system property to MachineDefinitionTasks. It runs after
     * doProcessResponse has saved the fresh system properties, so it sees the value from the
     * current reply; a null or empty value leaves the stored definitions as they are.
     */
    private void applyJunoMachineDefinition() {
        String junoMachineDefinitions = dbManager.getSysPropValue("MOBILE_JUNO_MACHINES");
        if(TextUtils.isEmpty(junoMachineDefinitions))
            return;
        try {
            MachineDefinitionTasks.saveJSON(context, junoMachineDefinitions);
        } catch (IOException e) {
            // The IOException becomes unchecked, which skips every step after this call in
            // doProcessResponse, such as the tracking cleanup and the authorized-app update.
            throw new RuntimeException(e);
        }
    }

    /**
     * Zips the SQLite database file into the dumps folder and returns the path that
     * MediaManager.zipFile reports. The name is "dump_" plus date and time to the second,
     * formatted in the device's default time zone, so two dumps made within one second get the
     * same name.
     */
    private String createDump() throws IOException {
        Date date = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateFormated = df.format(date);
        String prefix="dump_"+dateFormated;
        String suffix = "zip";

        // The file is found by the name DBManager reports, so the zip always holds the database
        // that dbManager is currently using.
        File dbFile =  mediaManager.getDatabaseFile(dbManager.getDatabaseName());
        String zipName = String.format("%s.%s", prefix, suffix);
        return mediaManager.zipFile(dbFile, MediaManager.DIRECTORY_DUMPS, zipName);
    }

    /**
     * Builds the DUMP request body: the zip's base name, its contents encoded to text by
     * MediaManager.encodeFileToString, and the send time in whole seconds.
     */
    private JSONObject createDumpRequestData(String dumpPath) throws JSONException {
        JSONObject mobileErrorDump = new JSONObject();
        File dumpFile = new File(dumpPath);
        mobileErrorDump.put("filename", dumpFile.getName());
        mobileErrorDump.put("data",     MediaManager.encodeFileToString(dumpFile));
        // Milliseconds are divided by 1000 with integer division, so the remainder is dropped:
        // 5,999 ms becomes 5 seconds.
        mobileErrorDump.put("timestamp", (new Date().getTime())/1000);
        return mobileErrorDump;
    }

    /**
     * Builds the SYNC_DATA body by reading each kind of pending local record from dbManager and
     * mapping its columns to lower-case JSON keys. Every section key is always written, with an
     * empty array when there is nothing to send. Date columns are sent as epoch milliseconds via
     * getTime. A required date column holding null throws NullPointerException, and a column of an
     * unexpected type throws ClassCastException; createRequestData does not catch either one.
     */
    private JSONObject doCreateRequestData() throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray supplyOrderList = new JSONArray();
        // The empty array is attached first and filled afterwards; this works because the
        // JSONObject keeps a reference to the array, not a copy of it.
        json.put("supplyOrderList", supplyOrderList);

        for(DataObject soDO : dbManager.getSupplyOrders()) {
            JSONObject jsonSO = new JSONObject();

            // The casts only assert the stored type; an ID held as Long or a text field held as a
            // number throws ClassCastException here instead of being sent.
            jsonSO.put("id", (Integer) soDO.getValue("ID"));
            jsonSO.put("entity", (String) soDO.getValue("ENTITY"));
            jsonSO.put("personnum", (String) soDO.getValue("PERSONNUM"));
            jsonSO.put("posid", (String) soDO.getValue("POSID"));
            // Both start and finish times are required for every supply order; either being null
            // stops the whole request build.
            jsonSO.put("startdatetime", ((Date) soDO.getValue("STARTDATETIME")).getTime());
            jsonSO.put("finishdatetime", ((Date) soDO.getValue("FINISHDATETIME")).getTime());
            jsonSO.put("latitude", (String) soDO.getValue("LATITUDE"));
            jsonSO.put("longitude", (String) soDO.getValue("LONGITUDE"));
            jsonSO.put("signatureimage", (String) soDO.getValue("SIGNATUREIMAGE"));
            jsonSO.put("signaturename", (String) soDO.getValue("SIGNATURENAME"));

            JSONArray supplyOrderLine = new JSONArray();
            jsonSO.put("supplyOrderLines", supplyOrderLine);

            // The product lines live inside the supply order object under PRODUCTLIST as a nested
            // list, so no extra query is made per order; the unchecked cast expects a List of
            // DataObject.
            for(DataObject productDO : (List<DataObject>) soDO.getValue("PRODUCTLIST")) {
                JSONObject jsonProduct = new JSONObject();

                jsonProduct.put("productnum", (String) productDO.getValue("PRODUCTNUM"));
                // QUANTITY is cast to String, so line quantities are sent as text, not numbers.
                jsonProduct.put("quantity", (String) productDO.getValue("QUANTITY"));

                supplyOrderLine.put(jsonProduct);
            }

            supplyOrderList.put(jsonSO);
        }


        JSONArray newSrActivityList = new JSONArray();
        json.put("newSrActivityList", newSrActivityList);

        // Comment rows become the newSrActivityList section; the two arguments are passed to
        // dbManager exactly as given here.
        List<DataObject> srCommentsList = dbManager.getSrCommentsList(null, true);
        for (DataObject srCommentDO : srCommentsList) {
            JSONObject jsonSrComment = new JSONObject();
            jsonSrComment.put("id", (Integer) srCommentDO.getValue("ID"));
            jsonSrComment.put("entity", (String) srCommentDO.getValue("ENTITY"));
            jsonSrComment.put("srnum", (String) srCommentDO.getValue("SRNUM"));
            jsonSrComment.put("description", (String) srCommentDO.getValue("DESCRIPTION"));
            // CREATEDATE must be set on every comment row, unlike the optional start and stop
            // times below.
            jsonSrComment.put("createdate", ((Date)srCommentDO.getValue("CREATEDATE")).getTime());
            jsonSrComment.put("personid", (String) srCommentDO.getValue("PERSONID"));
            jsonSrComment.put("id", srCommentDO.getValue("ID"));

            // Timing and location are only sent when both start and stop times are set
            Date startTime = (Date) srCommentDO.getValue("STARTTIME");
            Date stoptTime = (Date) srCommentDO.getValue("STOPTIME");
            if(startTime != null && stoptTime != null) {
                jsonSrComment.put("starttime", startTime.getTime());
                jsonSrComment.put("stoptime", stoptTime.getTime());
                // A null coordinate is sent as an empty string so that the key stays present;
                // org.json's put drops the key when the value is null.
                jsonSrComment.put("latitude", srCommentDO.getValue("LATITUDE") != null ? srCommentDO.getValue("LATITUDE") : "");
                jsonSrComment.put("longitude", srCommentDO.getValue("LONGITUDE") != null ? srCommentDO.getValue("LONGITUDE"): "");
            }
            newSrActivityList.put(jsonSrComment);
        }

        // Each resolved SR carries its own parts and attachments, fetched by SRNUM, which costs
        // two extra queries per resolved SR.
        JSONArray resolvedSrList = new JSONArray();

        List<DataObject> resolvedSrsList = dbManager.getResolvedSrs();
        for (DataObject resolvedSr : resolvedSrsList) {
            List<DataObject> partsList = dbManager.getSrParts((String) resolvedSr.getValue("SRNUM"));
            JSONArray srParts = new JSONArray();

            for (DataObject part : partsList) {
                JSONObject jsonPart = new JSONObject();
                jsonPart.put("id", part.getValue("ID"));
                jsonPart.put("supplyid", part.getValue("SUPPLYID"));
                jsonPart.put("srnum", part.getValue("SRNUM"));
                jsonPart.put("quantity", part.getValue("QUANTITY"));
                srParts.put(jsonPart);
            }


            List<DataObject> attList = dbManager.getSrAttachmentsList((String) resolvedSr.getValue("SRNUM"));
            JSONArray srAttas = new JSONArray();

            for (DataObject att : attList) {
                JSONObject jsonAtt = new JSONObject();
                jsonAtt.put("id", att.getValue("ID"));
                jsonAtt.put("srnum", att.getValue("SRNUM"));
                jsonAtt.put("name", att.getValue("NAME"));
                // Attachment DATA and NONCE are copied exactly as stored; only the creation date
                // is converted to milliseconds.
                jsonAtt.put("createdate", ((Date) att.getValue("CREATEDATE")).getTime());
                jsonAtt.put("data", att.getValue("DATA"));
                jsonAtt.put("nonce", att.getValue("NONCE"));
                srAttas.put(jsonAtt);
            }

            JSONObject jsonResolvedSr = new JSONObject();
            jsonResolvedSr.put("id", resolvedSr.getValue("ID"));
            jsonResolvedSr.put("entity", resolvedSr.getValue("ENTITY"));
            jsonResolvedSr.put("srnum", resolvedSr.getValue("SRNUM"));
            jsonResolvedSr.put("problemid", resolvedSr.getValue("PROBLEMID"));
            jsonResolvedSr.put("causesolutionid", resolvedSr.getValue("CAUSESOLUTIONID"));
            jsonResolvedSr.put("status", resolvedSr.getValue("STATUS"));
            // ENDDATE is required and unboxed directly, while CREATEDATE below may be missing.
            jsonResolvedSr.put("enddate", ((Date) resolvedSr.getValue("ENDDATE")).getTime());
            jsonResolvedSr.put("customerid", resolvedSr.getValue("CUSTOMERID"));
            jsonResolvedSr.put("assetid", resolvedSr.getValue("ASSETID"));
            jsonResolvedSr.put("ownerid", resolvedSr.getValue("OWNERID"));
            jsonResolvedSr.put("description", resolvedSr.getValue("DESCRIPTION"));
            Date createdate = (Date)resolvedSr.getValue("CREATEDATE");
            // When CREATEDATE is null the value passed is null and org.json removes the key, so
            // that SR is sent without a createdate field instead of with a null one.
            jsonResolvedSr.put("createdate", (createdate == null ? null : createdate.getTime()));
            jsonResolvedSr.put("mobilevisitid", resolvedSr.getValue("MOBILEVISITID"));
            jsonResolvedSr.put("srpartlist", srParts);
            jsonResolvedSr.put("srattachmentlist", srAttas);

            resolvedSrList.put(jsonResolvedSr);
        }
        json.put("resolvedSRList", resolvedSrList);

        // Readings are grouped per point of sale so each POS becomes one entry with its list of
        // meter readings. Example: meters A and B on POS "7" and meter C on POS "9" produce two
        // entries, with two and one readings.
        List<DataObject> assetMeterList = dbManager.getAssetMetersWithNewReading();
        // HashMap iteration order is unspecified, so the order of entries in newreadings is not
        // stable between syncs.
        Map<String, List<DataObject>> posIdAssetMeterDOs = new HashMap<String, List<DataObject>>();
        for (DataObject assetMeterDO : assetMeterList) {
            String posId = (String) assetMeterDO.getValue("POSID");
            List<DataObject> assetMeters = posIdAssetMeterDOs.get(posId);
            // A group list is created on the first meter for a POS, so every key ends up with at
            // least one reading.
            if (assetMeters == null) {
                assetMeters = new ArrayList<DataObject>();
                posIdAssetMeterDOs.put(posId, assetMeters);
            }
            assetMeters.add(assetMeterDO);
        }

        JSONArray newReadings = new JSONArray();
        for (String posId : posIdAssetMeterDOs.keySet()) {
            JSONObject posReading = new JSONObject();
            posReading.put("posid", posId);

            // The header fields of each POS entry come from one getPosRead lookup, whose result is
            // used directly, with no null check.
            DataObject newPosRead = dbManager.getPosRead(posId);

            posReading.put("id", newPosRead.getValue("ID"));
            posReading.put("entity", newPosRead.getValue("ENTITY"));
            posReading.put("posname", newPosRead.getValue("POSNAME"));
            posReading.put("assetnum", newPosRead.getValue("ASSETNUM"));
            posReading.put("nonbillableamount", newPosRead.getValue("NONBILLABLEAMOUNT"));
            posReading.put("totalcount", newPosRead.getValue("TOTALCOUNT"));
            posReading.put("counterreset", newPosRead.getValue("COUNTERRESET"));
            posReading.put("signature", newPosRead.getValue("SIGNATURE"));
            posReading.put("name", newPosRead.getValue("NAME"));
            posReading.put("email", newPosRead.getValue("EMAIL"));
            posReading.put("physicalid", newPosRead.getValue("PHYSICALID"));
            posReading.put("comments", newPosRead.getValue("COMMENTS"));
            posReading.put("personid", newPosRead.getValue("PERSONID"));
            posReading.put("isjuno", newPosRead.getValue("ISJUNO"));
            posReading.put("mobilevisitid", newPosRead.getValue("MOBILEVISITID"));

            JSONArray readingList = new JSONArray();
            // Tracks the newest NEWREADINGDATE in the group so the POS entry has a single
            // readingdate. Readings at 1000 ms and 3000 ms give 3000; starting at 0 only matters
            // for dates before the epoch.
            long latestReadingDate = 0;
            for (DataObject assetMeter : posIdAssetMeterDOs.get(posId)) {
                JSONObject reading = new JSONObject();

                reading.put("assetmeterid", assetMeter.getValue("ASSETMETERID"));
                reading.put("newreading", assetMeter.getValue("NEWREADING"));
                reading.put("posid", assetMeter.getValue("POSID"));
                reading.put("productid", assetMeter.getValue("PRODUCTID"));
                readingList.put(reading);

                long timestamp = ((Date) assetMeter.getValue("NEWREADINGDATE")).getTime();
                if (timestamp > latestReadingDate) {
                    latestReadingDate = timestamp;
                }
                // Added after the reading was appended to readingList; it still appears in the
                // output because the array holds the same object.
                reading.put("readingdate", timestamp);
            }
            posReading.put("readingdate", latestReadingDate);
            posReading.put("readinglist", readingList);

            newReadings.put(posReading);
        }
        json.put("newreadings", newReadings);

        JSONArray posPayOutList = new JSONArray();
        // Pending payouts are sent flat, with no child lines; the twelve audit counters are copied
        // as stored, and any null among them drops that key.
        for (DataObject posPayOout : dbManager.getPosPayOuts()) {
            JSONObject jsonPosPayOut = new JSONObject();
            jsonPosPayOut.put("id",         posPayOout.getValue("ID"));
            jsonPosPayOut.put("entity",     posPayOout.getValue("ENTITY"));
            jsonPosPayOut.put("posid",      posPayOout.getValue("POSID"));
            jsonPosPayOut.put("date",       ((Date)posPayOout.getValue("DATE")).getTime());
            jsonPosPayOut.put("assetnum",   posPayOout.getValue("ASSETNUM"));
            jsonPosPayOut.put("personid",   posPayOout.getValue("PERSONID"));
            jsonPosPayOut.put("isreset",    posPayOout.getValue("ISRESET"));
            jsonPosPayOut.put("bagseal",    posPayOout.getValue("BAGSEAL"));
            jsonPosPayOut.put("removedseal",    posPayOout.getValue("REMOVEDSEAL"));
            jsonPosPayOut.put("placedseal",    posPayOout.getValue("PLACEDSEAL"));
            jsonPosPayOut.put("comments",   posPayOout.getValue("COMMENTS"));
            jsonPosPayOut.put("isjuno",    posPayOout.getValue("ISJUNO"));
            jsonPosPayOut.put("mobilevisitid",    posPayOout.getValue("MOBILEVISITID"));
            jsonPosPayOut.put("auditmoneyinthetubes01",    posPayOout.getValue("AUDITMONEYINTHETUBES01"));
            jsonPosPayOut.put("auditmoneytothetubes02",    posPayOout.getValue("AUDITMONEYTOTHETUBES02"));
            jsonPosPayOut.put("auditmoneytothebox03",    posPayOout.getValue("AUDITMONEYTOTHEBOX03"));
            jsonPosPayOut.put("auditchangereturn04",    posPayOout.getValue("AUDITCHANGERETURN04"));
            jsonPosPayOut.put("auditexcess05",    posPayOout.getValue("AUDITEXCESS05"));
            jsonPosPayOut.put("auditreleaseoftubes06",    posPayOout.getValue("AUDITRELEASEOFTUBES06"));
            jsonPosPayOut.put("auditfillingtubes07",    posPayOout.getValue("AUDITFILLINGTUBES07"));
            jsonPosPayOut.put("auditcashsales08",    posPayOout.getValue("AUDITCASHSALES08"));
            jsonPosPayOut.put("auditcashedbills09",    posPayOout.getValue("AUDITCASHEDBILLS09"));
            jsonPosPayOut.put("auditchargekey10",    posPayOout.getValue("AUDITCHARGEKEY10"));
            jsonPosPayOut.put("auditsaleswithkey11",    posPayOout.getValue("AUDITSALESWITHKEY11"));
            jsonPosPayOut.put("auditmoneydispensedmanually12",    posPayOout.getValue("AUDITMONEYDISPENSEDMANUALLY12"));
            posPayOutList.put(jsonPosPayOut);
        }
        json.put("pospayoutlist", posPayOutList);

        JSONArray salesOrderList = new JSONArray();
        for (DataObject salesOrderDO : dbManager.getSalesOrders()) {
            // Sale lines are loaded with a second query keyed by the order's ID, which must be
            // held as an Integer for the cast to pass.
            List<DataObject> soSupplyList = dbManager.getSalesOrderSupplies((Integer) salesOrderDO.getValue("ID"));
            JSONArray soSupplies = new JSONArray();
            for(DataObject soSupply : soSupplyList) {
                JSONObject jsonSoSupply = new JSONObject();
                jsonSoSupply.put("supplyid", soSupply.getValue("SUPPLYID"));
                jsonSoSupply.put("amount", soSupply.getValue("AMOUNT"));
                jsonSoSupply.put("unitsalesprice", soSupply.getValue("UNITSALESPRICE"));
                soSupplies.put(jsonSoSupply);
            }

            JSONObject jsonSalesOrder = new JSONObject();
            jsonSalesOrder.put("id", salesOrderDO.getValue("ID"));
            jsonSalesOrder.put("entity", salesOrderDO.getValue("ENTITY"));
            jsonSalesOrder.put("customerid", salesOrderDO.getValue("CUSTOMERID"));
            jsonSalesOrder.put("createdate", ((Date) salesOrderDO.getValue("CREATEDATE")).getTime());
            jsonSalesOrder.put("natureofoperation", salesOrderDO.getValue("NATUREOFOPERATION"));
            jsonSalesOrder.put("doctype", salesOrderDO.getValue("DOCTYPE"));
            jsonSalesOrder.put("paymentoptionid", salesOrderDO.getValue("PAYMENTOPTIONID"));
            jsonSalesOrder.put("details", salesOrderDO.getValue("DETAILS"));
            jsonSalesOrder.put("signature", salesOrderDO.getValue("SIGNATURE"));
            jsonSalesOrder.put("signaturename", salesOrderDO.getValue("SIGNATURENAME"));
            jsonSalesOrder.put("signaturedocumentnumber", salesOrderDO.getValue("SIGNATUREDOCUMENTNUMBER"));
            jsonSalesOrder.put("salesordersupplylist", soSupplies);
            salesOrderList.put(jsonSalesOrder);
        }
        json.put("salesorderlist", salesOrderList);

        JSONArray invAdjJsonArray = new JSONArray();

        // Each inventory adjustment is sent with its counted lines, loaded by the adjustment's
        // Integer ID.
        List<DataObject> invAdjList = dbManager.getInvAdjList();
        for (DataObject invAdjDo : invAdjList) {
            JSONObject invAdjJson = new JSONObject();
            invAdjJson.put("id", invAdjDo.getValue("ID"));
            invAdjJson.put("entity", invAdjDo.getValue("ENTITY"));
            invAdjJson.put("storeroomid", invAdjDo.getValue("STOREROOMID"));
            invAdjJson.put("personid", invAdjDo.getValue("PERSONID"));
            invAdjJson.put("description", invAdjDo.getValue("DESCRIPTION"));
            invAdjJson.put("countdate", ((Date) invAdjDo.getValue("COUNTDATE")).getTime());
            invAdjJson.put("mobilevisitid", invAdjDo.getValue("MOBILEVISITID"));

            List<DataObject> invAdjLineList = dbManager.getInvAdjLineList((Integer) invAdjDo.getValue("ID"));
            JSONArray invAdjLineJsonArray = new JSONArray();
            for (DataObject invAdjLineDo : invAdjLineList) {
                JSONObject invAdjLineJson = new JSONObject();
                invAdjLineJson.put("newcount", invAdjLineDo.getValue("NEWCOUNT"));
                invAdjLineJson.put("supplyid", invAdjLineDo.getValue("SUPPLYID"));
                invAdjLineJsonArray.put(invAdjLineJson);
            }
            invAdjJson.put("invadjlinelist", invAdjLineJsonArray);

            invAdjJsonArray.put(invAdjJson);
        }
        json.put("invadjlist", invAdjJsonArray);

        // Service requests created on the device are sent without parts or attachments; only
        // resolved SRs above carry those lists.
        JSONArray newSrJsonArray = new JSONArray();

        List<DataObject> newSRList = dbManager.getNewSRList();
        for (DataObject newSrDo : newSRList) {
            JSONObject newSrJson = new JSONObject();
            newSrJson.put("id", newSrDo.getValue("ID"));
            newSrJson.put("entity", newSrDo.getValue("ENTITY"));
            newSrJson.put("srnum", newSrDo.getValue("SRNUM"));
            newSrJson.put("customerid", newSrDo.getValue("CUSTOMERID"));
            newSrJson.put("assetid", newSrDo.getValue("ASSETID"));
            newSrJson.put("ownerid", newSrDo.getValue("OWNERID"));
            newSrJson.put("description", newSrDo.getValue("DESCRIPTION"));
            newSrJson.put("createdate", ((Date) newSrDo.getValue("CREATEDATE")).getTime());
            newSrJson.put("mobilevisitid", newSrDo.getValue("MOBILEVISITID"));

            newSrJsonArray.put(newSrJson);
        }
        json.put("newSRList", newSrJsonArray);

        JSONArray shippingJsonArray = new JSONArray();

        List<DataObject> shippingList = dbManager.getShippingList();
        for (DataObject shippingDo : shippingList) {
            JSONObject shippingJson = new JSONObject();
            shippingJson.put("id", shippingDo.getValue("ID"));
            shippingJson.put("entity", shippingDo.getValue("ENTITY"));
            shippingJson.put("date", ((Date) shippingDo.getValue("DATE")).getTime());
            shippingJson.put("fromstoreroom", shippingDo.getValue("FROMSTOREROOM"));
            shippingJson.put("tostoreroom", shippingDo.getValue("TOSTOREROOM"));
            shippingJson.put("details", shippingDo.getValue("DETAILS"));
            shippingJson.put("signature", shippingDo.getValue("SIGNATURE"));
            shippingJson.put("name", shippingDo.getValue("NAME"));
            shippingJson.put("email", shippingDo.getValue("EMAIL"));
            shippingJson.put("physicalid", shippingDo.getValue("PHYSICALID"));
            shippingJson.put("mobilevisitid", shippingDo.getValue("MOBILEVISITID"));

            // Supply lines are looked up by the row's SHIPPINGID value, which must be an Integer.
            List<DataObject> shippingSupplyList = dbManager.getShippingSupplyList((Integer) shippingDo.getValue("SHIPPINGID"));
            JSONArray shippingSupplyJsonArray = new JSONArray();
            for (DataObject shippingSupplyDo : shippingSupplyList) {
                JSONObject shippingSupplyJson = new JSONObject();
                shippingSupplyJson.put("productid", shippingSupplyDo.getValue("PRODUCTID"));
                shippingSupplyJson.put("productname", shippingSupplyDo.getValue("PRODUCTNAME"));
                shippingSupplyJson.put("amount", shippingSupplyDo.getValue("AMOUNT"));
                shippingSupplyJsonArray.put(shippingSupplyJson);
            }
            shippingJson.put("shippingsupplylist", shippingSupplyJsonArray);

            shippingJsonArray.put(shippingJson);
        }
        json.put("shippingorderlist", shippingJsonArray);

        JSONArray trackingJsonArray = new JSONArray();
        // Tracking events pass their sensor and state columns through unchanged; only TIMESTAMP
        // and LOCATIONDATE are converted to milliseconds.
        List<DataObject> trackingList = dbManager.getTrackingEventsForSync();

        for (DataObject trackingObj : trackingList) {
            JSONObject trackingJson = new JSONObject();
            trackingJson.put("id", trackingObj.getValue("ID"));
            trackingJson.put("personid", trackingObj.getValue("PERSONID"));
            trackingJson.put("timestamp", ((Date) trackingObj.getValue("TIMESTAMP")).getTime());
            trackingJson.put("mobilevisitid", trackingObj.getValue("MOBILEVISITID"));

            trackingJson.put("latitude", trackingObj.getValue("LATITUDE"));
            trackingJson.put("longitude", trackingObj.getValue("LONGITUDE"));
            trackingJson.put("accuracy", trackingObj.getValue("ACCURACY"));
            trackingJson.put("isnearby", trackingObj.getValue("ISNEARBY"));
            trackingJson.put("provider", trackingObj.getValue("PROVIDER"));
            // LOCATIONDATE is optional: null yields a null value, and org.json then leaves the key
            // out.
            trackingJson.put("locationdate", trackingObj.getValue("LOCATIONDATE") != null ? ((Date) trackingObj.getValue("LOCATIONDATE")).getTime() : null);
            trackingJson.put("gps", trackingObj.getValue("GPS"));
            trackingJson.put("data", trackingObj.getValue("DATA"));
            trackingJson.put("wifi", trackingObj.getValue("WIFI"));
            trackingJson.put("battery", trackingObj.getValue("BATTERY"));

            trackingJsonArray.put(trackingJson);
        }
        json.put("trackinglist", trackingJsonArray);

        JSONArray assetAuditJsonArray = new JSONArray();
        List<DataObject> assetAuditList = dbManager.getAssetAuditList();
        for (DataObject assetAuditObj : assetAuditList) {
            JSONObject assetAuditJson = new JSONObject();
            assetAuditJson.put("id",         assetAuditObj.getValue("ID"));
            assetAuditJson.put("personid",  assetAuditObj.getValue("PERSONID"));
            assetAuditJson.put("timestamp",  ((Date) assetAuditObj.getValue("TIMESTAMP")).getTime());
            assetAuditJson.put("csvdata",    assetAuditObj.getValue("CSVDATA"));
            assetAuditJsonArray.put(assetAuditJson);
        }
        json.put("assetauditlist", assetAuditJsonArray);

        JSONArray visitList = new JSONArray();
        // Visits changed on the device are uploaded with all three phase timestamps; any of them
        // being null stops the request build with NullPointerException.
        List<DataObject> visits = dbManager.getVisitsListForSync();
        for (DataObject visit : visits) {
            JSONObject visitJo = new JSONObject();
            visitJo.put("mobilevisitid", visit.getValue("MOBILEVISITID"));
            visitJo.put("visitnum", visit.getValue("VISITNUM"));
            visitJo.put("status", visit.getValue("STATUS"));
            visitJo.put("start_km", visit.getValue("START_KM"));
            visitJo.put("finish_km", visit.getValue("FINISH_KM"));
            visitJo.put("start_desloc_ts", ((Date) visit.getValue("START_DESLOC_TS")).getTime());
            visitJo.put("start_desloc_lat", visit.getValue("START_DESLOC_LAT"));
            visitJo.put("start_desloc_long", visit.getValue("START_DESLOC_LONG"));
            visitJo.put("start_visit_ts", ((Date) visit.getValue("START_VISIT_TS")).getTime());
            visitJo.put("start_visit_lat", visit.getValue("START_VISIT_LAT"));
            visitJo.put("start_visit_long", visit.getValue("START_VISIT_LONG"));
            visitJo.put("finish_visit_ts", ((Date) visit.getValue("FINISH_VISIT_TS")).getTime());
            visitJo.put("finish_visit_lat", visit.getValue("FINISH_VISIT_LAT"));
            visitJo.put("finish_visit_long", visit.getValue("FINISH_VISIT_LONG"));
            visitJo.put("signature", visit.getValue("SIGNATURE"));
            visitJo.put("signature_user_name", visit.getValue("SIGNATURE_USER_NAME"));
            visitJo.put("signature_user_id", visit.getValue("SIGNATURE_USER_ID"));
            visitJo.put("referencedentityid", visit.getValue("REFERENCEDENTITYID"));
            visitList.put(visitJo);
        }
        json.put("changedvisitslist", visitList);

        JSONArray junoCacheList = new JSONArray();
        List<DataObject> cacheList = dbManager.getJunoCacheList();
        for (DataObject junoCache : cacheList) {
            JSONObject junoCacheObject = new JSONObject();
            // Unlike the other sections, the cache TIMESTAMP is sent as stored and not passed
            // through Date.getTime.
            junoCacheObject.put("timestamp",  junoCache.getValue("TIMESTAMP"));
            junoCacheObject.put("machineid",  junoCache.getValue("MACHINEID"));
            junoCacheObject.put("devicename",  junoCache.getValue("DEVICENAME"));
            junoCacheObject.put("reportsource",  junoCache.getValue("REPORTSOURCE"));
            junoCacheObject.put("reportconsistency",  junoCache.getValue("REPORTCONSISTENCY"));
            junoCacheObject.put("data",  junoCache.getValue("DATA"));
            junoCacheObject.put("posid",  junoCache.getValue("POSID"));
            junoCacheList.put(junoCacheObject);
        }
        json.put("junocachelist", junoCacheList);

        JSONArray junoProtocolList = new JSONArray();
        List<DataObject> protocolList = dbManager.getJunoProtocolList();
        for (DataObject junoProtocol : protocolList) {
            JSONObject junoProtocolObject = new JSONObject();
            junoProtocolObject.put("assetid",  junoProtocol.getValue("ASSETID"));
            junoProtocolObject.put("protocol",  junoProtocol.getValue("PROTOCOL"));
            junoProtocolList.put(junoProtocolObject);
        }
        json.put("junoprotocollist", junoProtocolList);

        return json;
    }

    /**
     * Only JSONException is turned into a RuntimeException with MSG_PROCESS_JSON_ERROR. The
     * validator's checked exceptions reach the caller unchanged, and other runtime failures, such
     * as a NumberFormatException while parsing a date string, escape without that message.
     */
    private void processResponse(JSONObject response) throws AuthenticationException, UnsupportedVersionException, RemoteProtocolException {
        try {
            doProcessResponse(response);
        } catch (JSONException e) {
            throw new RuntimeException(MSG_PROCESS_JSON_ERROR, e);
        }
    }

    /**
     * Handles the DUMP reply. Validation runs outside the try, so its checked exceptions reach
     * postDump as they are. The local dumps are deleted only when SUCCESS is true, and a missing
     * SUCCESS counts as false, so the zip files stay in the folder. Any failure while reading or
     * clearing is wrapped in a RuntimeException.
     */
    private void processDumpResponse(JSONObject response) throws AuthenticationException, UnsupportedVersionException, RemoteProtocolException {

        responseValidator.validateResponse(response);
        try {

            Boolean success = response.optBoolean("SUCCESS", false);

            if (success){
                mediaManager.clearFilesFromFolder(MediaManager.DIRECTORY_DUMPS);
            }

        } catch (Exception e) {
            throw new RuntimeException(MSG_PROCESS_JSON_ERROR, e);
        }
    }
    /**
     * Applies a SYNC_DATA reply. It validates first, then runs the error-driven cleanup
     * transaction, then rebuilds each table from its section in a fixed order. Most sections are
     * read with getJSONArray or getJSONObject, so a missing key throws JSONException and stops
     * every later section, while earlier sections have already been passed to batchSave. The
     * visit, inventory, route and route-stop blocks catch everything and continue; payment options
     * are optional.
     */
    private void doProcessResponse(JSONObject response) throws JSONException, AuthenticationException, UnsupportedVersionException, RemoteProtocolException {
        responseValidator.validateResponse(response);
        // Must run before the sections are parsed: it clears the reference tables they refill and
        // the uploaded rows, and the SR loop below relies on srExists seeing the state after that
        // cleanup.
        cleanDataBaseBasedOnErrors(response);

        List<DataObject> personsList;
        JSONArray persons = response.getJSONArray("persons");
        // Empty sections give null instead of an empty list, and null is what batchSave receives.
        // Because the list is created whenever there is an element, the add in the loop never
        // meets null.
        if(persons.length() > 0) {
            personsList = new ArrayList<DataObject>();
        } else {
            personsList = null;
        }

        for (int i = 0; i < persons.length(); i++) {
            JSONObject jsonPerson = persons.getJSONObject(i);

            DataObject person = new DataObject("PERSON");
            person.setValue("PERSONNUM", jsonPerson.get("personnum").toString());
            person.setValue("DISPLAYNAME", jsonPerson.get("displayname").toString());
            person.setValue("STOREROOMID", jsonPerson.get("storeroomid").toString());
            person.setValue("PERSONID", jsonPerson.get("personid").toString());

            personsList.add(person);
        }

        // Each person row is both stored and pushed into the user session, so session values such
        // as the display name follow the server after a sync.
        dbManager.batchSave(personsList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.updatePerson(item);
                userSessionUtils.updatePersonSession(item);
            }
        });

        List<DataObject> posList;
        // POS, product and part lists are nested under supportingData, which must be present or
        // the JSONException ends processing here.
        JSONArray posArray = response.getJSONObject("supportingData").getJSONArray("posList");
        if(posArray.length() > 0) {
            posList = new ArrayList<DataObject>();
        } else {
            posList = null;
        }

        for (int i = 0; i < posArray.length(); i++) {
            JSONObject posJson = (JSONObject) posArray.get(i);
            DataObject posDO = new DataObject("pos");
            posDO.setValue("POSID", posJson.optString("POSID"));
            posDO.setValue("POSNUM", posJson.optString("POSNUM"));
            posDO.setValue("POSNAME", posJson.optString("POSNAME"));
            // CUMULATIVE is required (getBoolean throws when it is missing or not boolean); the
            // text fields fall back to "" through optString.
            posDO.setValue("CUMULATIVE", posJson.getBoolean("CUMULATIVE"));
            posDO.setValue("CUSTOMERNUM", posJson.optString("CUSTOMERNUM"));
            posDO.setValue("CUSTOMERTRADINGNAME", posJson.optString("CUSTOMERTRADINGNAME"));
            posDO.setValue("ASSETID", posJson.optString("ASSETID"));
            posDO.setValue("ASSETNUM", posJson.optString("ASSETNUM"));
            posDO.setValue("ASSETBARCODE", posJson.optString("ASSETBARCODE"));
            posDO.setValue("MODELNUM", posJson.optString("MODELNUM"));

            posList.add(posDO);
        }

        dbManager.batchSave(posList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addPos(item);
            }
        });

        List<DataObject> productList;
        JSONArray productArray = response.getJSONObject("supportingData").getJSONArray("productList");
        if(productArray.length() > 0) {
            productList = new ArrayList<DataObject>();
        } else {
            productList = null;
        }

        for (int i = 0; i < productArray.length(); i++) {
            JSONObject productJson = (JSONObject) productArray.get(i);
            DataObject productDO = new DataObject("PRODUCT");
            // IDs are stored as text through toString, so a numeric 42 from the server is saved as
            // "42". A missing SALESPRICE becomes NaN, the default of optDouble.
            productDO.setValue("PRODUCTID", productJson.get("PRODUCTID").toString());
            productDO.setValue("PRODUCTNUM", productJson.optString("PRODUCTNUM"));
            productDO.setValue("NAME", productJson.optString("NAME"));
            productDO.setValue("SALESPRICE", productJson.optDouble("SALESPRICE"));
            productDO.setValue("BARCODE", productJson.optString("BARCODE"));
            productDO.setValue("PACKBARCODE", productJson.optString("PACKBARCODE"));

            productList.add(productDO);
        }

        dbManager.batchSave(productList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addProduct(item);
            }
        });

        List<DataObject> partList;
        JSONArray partArray = response.getJSONObject("supportingData").getJSONArray("partList");
        if(partArray.length() > 0) {
            partList = new ArrayList<DataObject>();
        } else {
            partList = null;
        }

        for (int i = 0; i < partArray.length(); i++) {
            JSONObject partJson = (JSONObject) partArray.get(i);
            DataObject partDO = new DataObject("PART");
            // SUPPLYID is the only required part field; the rest default to empty strings.
            partDO.setValue("SUPPLYID", partJson.get("SUPPLYID").toString());
            partDO.setValue("SUPPLYNUM", partJson.optString("SUPPLYNUM"));
            partDO.setValue("NAME", partJson.optString("NAME"));
            partDO.setValue("BARCODE", partJson.optString("BARCODE"));
            partDO.setValue("PACKBARCODE", partJson.optString("PACKBARCODE"));

            partList.add(partDO);
        }

        dbManager.batchSave(partList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addPart(item);
            }
        });

        // The visit section is wrapped so that any failure only prints a stack trace. Because the
        // whole batch is built before batchSave, one bad visit, such as a missing
        // REFERENCEDENTITYID, means that no visit from this reply is saved, while the rest of the
        // sync goes on.
        try {
            List<DataObject> visitList;
            final JSONArray visitArray = response.getJSONArray("visitList");
            if(visitArray.length() > 0) {
                visitList = new ArrayList<DataObject>();
            } else {
                visitList = null;
            }

            for (int i = 0; i < visitArray.length(); i++) {
                JSONObject visitJson = (JSONObject) visitArray.get(i);
                DataObject visitDO = new DataObject("VISIT");

                // MOBILEVISITID and REFERENCEDENTITYID are required through getInt; the other
                // numeric fields default to 0 through optInt.
                visitDO.setValue("MOBILEVISITID", visitJson.getInt("MOBILEVISITID"));
                visitDO.setValue("VISITNUM", visitJson.optString("VISITNUM"));
                visitDO.setValue("VISIT_TYPE", visitJson.optString("VISIT_TYPE"));
                visitDO.setValue("STATUS", visitJson.optString("STATUS"));
                visitDO.setValue("CUSTOMERID", visitJson.optInt("CUSTOMERID"));
                visitDO.setValue("CUST_CUSTOMERNUM", visitJson.optString("CUST_CUSTOMERNUM"));
                visitDO.setValue("CUST_TRADINGNAME", visitJson.optString("CUST_TRADINGNAME"));
                visitDO.setValue("POSID", visitJson.optInt("POSID"));
                visitDO.setValue("POS_POSNAME", visitJson.optString("POS_POSNAME"));
                visitDO.setValue("ASSETID", visitJson.optInt("ASSETID"));
                visitDO.setValue("ASSET_ASSETNUM", visitJson.optString("ASSET_ASSETNUM"));
                visitDO.setValue("ASSET_BARCODE", visitJson.optString("ASSET_BARCODE"));
                visitDO.setValue("MODELNUM", visitJson.optString("MODELNUM"));
                visitDO.setValue("DESCRIPTION", visitJson.optString("DESCRIPTION"));
                visitDO.setValue("ADDRESS", visitJson.optString("ADDRESS"));
                visitDO.setValue("ADDRESS_LAT", visitJson.optString("ADDRESS_LAT"));
                visitDO.setValue("ADDRESS_LONG", visitJson.optString("ADDRESS_LONG"));

                // Timestamps arrive as strings of epoch milliseconds. An empty or missing string
                // leaves the column unset, while "1500" becomes new Date(1500). Non-numeric text
                // throws NumberFormatException, which the surrounding catch absorbs.
                if (!visitJson.optString("CREATE_DATE_TS").equals("")) {
                    visitDO.setValue("CREATE_DATE_TS",
                            new Date(Long.valueOf(visitJson.optString("CREATE_DATE_TS"))));
                }
                if (!visitJson.optString("START_DESLOC_TS").equals("")) {
                    visitDO.setValue("START_DESLOC_TS",
                            new Date(Long.valueOf(visitJson.optString("START_DESLOC_TS"))));
                }
                visitDO.setValue("START_DESLOC_LAT", visitJson.optString("START_DESLOC_LAT"));
                visitDO.setValue("START_DESLOC_LONG", visitJson.optString("START_DESLOC_LONG"));
                if (!visitJson.optString("START_VISIT_TS").equals("")) {
                    visitDO.setValue("START_VISIT_TS",
                            new Date(Long.valueOf(visitJson.optString("START_VISIT_TS"))));
                }
                visitDO.setValue("START_VISIT_LAT", visitJson.optString("START_VISIT_LAT"));
                visitDO.setValue("START_VISIT_LONG", visitJson.optString("START_VISIT_LONG"));
                if (!visitJson.optString("FINISH_VISIT_TS").equals("")) {
                    visitDO.setValue("FINISH_VISIT_TS",
                            new Date(Long.valueOf(visitJson.optString("FINISH_VISIT_TS"))));
                }
                visitDO.setValue("FINISH_VISIT_LAT", visitJson.optString("FINISH_VISIT_LAT"));
                visitDO.setValue("FINISH_VISIT_LONG", visitJson.optString("FINISH_VISIT_LONG"));
                visitDO.setValue("KM_REQUIRED", visitJson.optBoolean("KM_REQUIRED"));
                visitDO.setValue("START_KM", visitJson.optInt("START_KM"));
                visitDO.setValue("FINISH_KM", visitJson.optInt("FINISH_KM"));
                visitDO.setValue("DELTA_KM", visitJson.optInt("DELTA_KM"));
                visitDO.setValue("RESPONSIBLEID", visitJson.optInt("RESPONSIBLEID"));
                visitDO.setValue("RESP_DISPLAYNAME", visitJson.optString("RESP_DISPLAYNAME"));
                visitDO.setValue("SIGNATURE_REQUIRED", visitJson.optBoolean("SIGNATURE_REQUIRED"));
                visitDO.setValue("GEO_CHECKIN_REQUIRED", visitJson.optBoolean("GEO_CHECKIN_REQUIRED"));
                visitDO.setValue("BARCODE_CHECKIN_REQUIRED", visitJson.optBoolean("BARCODE_CHECKIN_REQUIRED"));
                visitDO.setValue("SEQUENCE", visitJson.optInt("SEQUENCE"));
                visitDO.setValue("SURVEY_REQUIRED", visitJson.optBoolean("SURVEY_REQUIRED"));
                visitDO.setValue("SURVEY", visitJson.optString("SURVEY"));
                visitDO.setValue("FROMSTOREROOMID", visitJson.optInt("FROMSTOREROOMID"));
                visitDO.setValue("TOSTOREROOMID", visitJson.optInt("TOSTOREROOMID"));
                visitDO.setValue("INVSTOREROOMID", visitJson.optInt("INVSTOREROOMID"));
                visitDO.setValue("REFERENCEDENTITYID", visitJson.getInt("REFERENCEDENTITYID"));
                visitList.add(visitDO);
            }

            dbManager.batchSave(visitList, new DBManager.SaveCommand() {
                @Override
                public void save(DataObject item) {
                    dbManager.addVisit(item);
                }
            });
        } catch(Exception e){
            e.printStackTrace();
        }

        List<DataObject> srList;
        List<DataObject> srActivityList;

        JSONArray srArray = response.getJSONObject("serviceRequests").getJSONArray("srList");

        if(srArray.length() > 0) {
            srList = new ArrayList<DataObject>();
        } else {
            srList = null;
        }

        if(srArray.length() > 0) {
            srActivityList = new ArrayList<DataObject>();
        } else {
            srActivityList = null;
        }

        // The sr error list decides whether incoming SRs may overwrite local ones.
        JSONObject errosObject = response.optJSONObject("errors");
        JSONArray srErrors = errosObject == null ? null : errosObject.optJSONArray("sr");

        for (int i = 0; i < srArray.length(); i++) {
            JSONObject srJson =  (JSONObject) srArray.get(i);
            final String srNum = srJson.optString("SRNUM");

            DataObject srDO = new DataObject("SR");

            // With no sr errors every SR in the reply is stored. When errors exist, an SR already
            // present locally is skipped together with all of its activities, so the local copy
            // stays as it is.
            if(srErrors == null || !dbManager.srExists(srNum)) {
                srDO.setValue("SRNUM", srNum);
                srDO.setValue("CUST_TRADINGNAME", srJson.optString("CUST_TRADINGNAME"));
                srDO.setValue("ASSET_ASSETNUM", srJson.optString("ASSET_ASSETNUM"));
                srDO.setValue("MODELNUM", srJson.optString("MODELNUM"));
                srDO.setValue("DESCRIPTION", srJson.optString("DESCRIPTION"));
                srDO.setValue("STATUS", srJson.optString("STATUS"));
                try {
                    // An empty or missing address is stored as "---" instead of an empty string.
                    if ("".equals(srJson.optString("FULLADDRESS")))
                        srDO.setValue("FULLADDRESS", "---");
                    else
                        srDO.setValue("FULLADDRESS", srJson.optString("FULLADDRESS"));
                }catch(Exception e){
                    srDO.setValue("FULLADDRESS", "---");
                }
                srList.add(srDO);

                // Every stored SR must carry srActivityList; a missing list throws JSONException
                // and aborts the rest of the reply.
                JSONArray srActivityArray = srJson.getJSONArray("srActivityList");

                for (int j = 0; j < srActivityArray.length(); j++) {
                    JSONObject srActivityJson =  (JSONObject) srActivityArray.get(j);
                    DataObject srActivityDO = new DataObject("SRACTIVITY");
                    srActivityDO.setValue("SRNUM", srActivityJson.optString("SRNUM"));
                    srActivityDO.setValue("DESCRIPTION", srActivityJson.optString("DESCRIPTION"));
                    // A missing CREATEDATE reaches Long.valueOf("") and throws
                    // NumberFormatException. That is not a JSONException, so it escapes
                    // processResponse without the MSG_PROCESS_JSON_ERROR wrapper.
                    srActivityDO.setValue("CREATEDATE",
                            new Date(Long.valueOf(srActivityJson.optString("CREATEDATE"))));
                    srActivityDO.setValue("ENTEREDBY_DISPLAYNAME", srActivityJson.optString("ENTEREDBY_DISPLAYNAME"));
                    srActivityDO.setValue("STATUS", srActivityJson.optString("STATUS"));
                    srActivityDO.setValue("PERSONID", srActivityJson.optString("PERSONID"));
                    srActivityList.add(srActivityDO);
                }
            }
        }

        // Activities are saved after their SRs, so the SR rows exist by the time addSrActivity
        // runs for them.
        dbManager.batchSave(srList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addSR(item);
            }
        });

        dbManager.batchSave(srActivityList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addSrActivity(item);
            }
        });


        List<DataObject> problemsList;
        JSONArray problemArray = response.getJSONArray("problems");

        if(problemArray.length() > 0) {
            problemsList = new ArrayList<DataObject>();
        } else {
            problemsList = null;
        }

        for (int i = 0; i < problemArray.length(); i++) {
            JSONObject problemJson =  (JSONObject) problemArray.get(i);
            DataObject problemDO = new DataObject("PROBLEM");
            // PROBLEMID is stored as text while PROBLEMNUM keeps whatever JSON type it arrived as.
            problemDO.setValue("PROBLEMID", problemJson.get("PROBLEMID").toString());
            problemDO.setValue("PROBLEMNUM", problemJson.get("PROBLEMNUM"));
            problemsList.add(problemDO);
        }

        dbManager.batchSave(problemsList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addProblem(item);
            }
        });

        List<DataObject> causeSolutionsList;
        JSONArray causeSolutionArray = response.getJSONArray("causesolutions");

        if(causeSolutionArray.length() > 0) {
            causeSolutionsList = new ArrayList<DataObject>();
        } else {
            causeSolutionsList = null;
        }

        for (int i = 0; i < causeSolutionArray.length(); i++) {
            JSONObject causeSolutionJson =  (JSONObject) causeSolutionArray.get(i);
            DataObject causeSolutionDO = new DataObject("CAUSESOLUTION");
            // PROBLEMID is stored as text here as in the problem rows, so the two match when
            // compared as strings.
            causeSolutionDO.setValue("CAUSESOLUTIONID", causeSolutionJson.get("CAUSESOLUTIONID").toString());
            causeSolutionDO.setValue("CAUSE", causeSolutionJson.get("CAUSE"));
            causeSolutionDO.setValue("SOLUTION", causeSolutionJson.get("SOLUTION"));
            causeSolutionDO.setValue("PROBLEMID", causeSolutionJson.get("PROBLEMID").toString());
            causeSolutionsList.add(causeSolutionDO);
        }

        dbManager.batchSave(causeSolutionsList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addCauseSolution(item);
            }
        });


        List<DataObject> assetMeterList;
        JSONArray assetMeterArray = response.getJSONArray("assetmeters");

        if(assetMeterArray.length() > 0) {
            assetMeterList = new ArrayList<DataObject>();
        } else {
            assetMeterList = null;
        }

        for (int i = 0; i < assetMeterArray.length(); i++) {
            JSONObject assetMeterJson =  (JSONObject) assetMeterArray.get(i);
            DataObject assetMeterDO = new DataObject("ASSETMETER");
            assetMeterDO.setValue("ASSETMETERID", assetMeterJson.get("ASSETMETERID").toString());
            assetMeterDO.setValue("PRODUCTID", assetMeterJson.get("PRODUCTID").toString());
            assetMeterDO.setValue("PRODUCTNAME", assetMeterJson.optString("PRODUCTNAME"));
            // PRODUCTORDER keeps its JSON type; the IDs are converted to text.
            assetMeterDO.setValue("PRODUCTORDER", assetMeterJson.get("PRODUCTORDER"));
            assetMeterDO.setValue("PERSONID", assetMeterJson.get("PERSONID").toString());
            assetMeterDO.setValue("POSID", assetMeterJson.get("POSID").toString());
            Object lastReading = assetMeterJson.get("LASTREADING");

            // readings that arrive as Double are stored as int
            if(lastReading instanceof Double) {
                // intValue truncates toward zero, so a reading of 1234.9 is stored as 1234.
                assetMeterDO.setValue("LASTREADING", ((Double) lastReading).intValue());
            } else {
                assetMeterDO.setValue("LASTREADING", lastReading);
            }

            // LASTREADINGDATE is required and read as epoch milliseconds, unlike the visit
            // timestamps, which arrive as strings.
            long timeStamp = assetMeterJson.getLong("LASTREADINGDATE");
            assetMeterDO.setValue("LASTREADINGDATE", new Date(timeStamp));
            assetMeterList.add(assetMeterDO);
        }

        dbManager.batchSave(assetMeterList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addAssetMeter(item);
            }
        });

        List<DataObject> storeRoomList;
        JSONArray storeRoomArray = response.getJSONArray("storerooms");

        if(storeRoomArray.length() > 0) {
            storeRoomList = new ArrayList<DataObject>();
        } else {
            storeRoomList = null;
        }

        for (int i = 0; i < storeRoomArray.length(); i++) {
            JSONObject storeRoomJson =  storeRoomArray.getJSONObject(i);
            DataObject storeRoomDO = new DataObject("STOREROOM");
            // All four storeroom fields are required; a missing one throws JSONException and stops
            // all later sections.
            storeRoomDO.setValue("LOCATIONID", storeRoomJson.get("LOCATIONID").toString());
            storeRoomDO.setValue("LOCATIONNUM", storeRoomJson.get("LOCATIONNUM").toString());
            storeRoomDO.setValue("BARCODE", storeRoomJson.get("BARCODE").toString());
            storeRoomDO.setValue("DESCRIPTION", storeRoomJson.get("DESCRIPTION").toString());
            storeRoomList.add(storeRoomDO);
        }

        dbManager.batchSave(storeRoomList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addStoreRoom(item);
            }
        });


        List<DataObject> customerList;
        JSONArray customerArray = response.getJSONArray("customers");

        if(customerArray.length()>0) {
            customerList = new ArrayList<DataObject>();
        } else {
            customerList = null;
        }

        for (int i = 0; i < customerArray.length(); i++) {
            JSONObject customerJson = customerArray.getJSONObject(i);

            DataObject customerDO = new DataObject("CUSTOMER");

            // The customer columns other than FULLADDRESS and EMAIL are read with get, so each of
            // them is required.
            customerDO.setValue("CUSTOMERID", customerJson.get("CUSTOMERID").toString());
            customerDO.setValue("CUSTOMERNUM", customerJson.get("CUSTOMERNUM"));
            customerDO.setValue("NAME", customerJson.get("NAME"));
            customerDO.setValue("TRADINGNAME", customerJson.get("TRADINGNAME"));
            customerDO.setValue("PAYMENTOPTIONID", customerJson.get("PAYMENTOPTIONID"));
            // A missing FULLADDRESS or EMAIL is stored as null; the other one is still kept.
            try {
                customerDO.setValue("FULLADDRESS", customerJson.opt("FULLADDRESS"));
                customerDO.setValue("EMAIL", customerJson.opt("EMAIL"));
            }catch(Exception e){

            }
            customerList.add(customerDO);
        }

        dbManager.batchSave(customerList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addCustomer(item);
            }
        });

        List<DataObject> customerPriceList;
        final JSONArray customerPriceArray = response.getJSONArray("customerPriceList");

        if(customerPriceArray.length() > 0) {
            customerPriceList = new ArrayList<DataObject>();
        } else {
            customerPriceList = null;
        }

        for (int i = 0; i < customerPriceArray.length(); i++) {
            JSONObject customerPriceJson = (JSONObject) customerPriceArray.get(i);
            DataObject customerPriceDO = new DataObject("CUSTOMERPRICE");
            // Customer prices link customers to supplies by text IDs; a missing SALESPRICE is
            // stored as NaN.
            customerPriceDO.setValue("CUSTOMERPRICEID", customerPriceJson.get("CUSTOMERPRICEID").toString());
            customerPriceDO.setValue("CUSTOMERID", customerPriceJson.get("CUSTOMERID").toString());
            customerPriceDO.setValue("SUPPLYID", customerPriceJson.optString("SUPPLYID"));
            customerPriceDO.setValue("SALESPRICE", customerPriceJson.optDouble("SALESPRICE"));
            customerPriceList.add(customerPriceDO);
        }

        dbManager.batchSave(customerPriceList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addCustomerPrice(item);
            }
        });


        // Inventory is optional and fails silently: a missing key or a bad row drops the whole
        // inventory batch without any log, and processing continues.
        try {
            List<DataObject> inventoryList;
            JSONArray inventoryArray = response.getJSONArray("inventory");

            if(inventoryArray.length() > 0) {
                inventoryList = new ArrayList<DataObject>();
            } else {
                inventoryList = null;
            }

            for (int i = 0; i < inventoryArray.length(); i++) {
                JSONObject inventory = inventoryArray.getJSONObject(i);

                DataObject inventoryDO = new DataObject("INVENTORY");
                inventoryDO.setValue("INVENTORYID", inventory.get("INVENTORYID").toString());
                inventoryDO.setValue("STOREROOMID", inventory.get("STOREROOMID").toString());
                inventoryDO.setValue("SUPPLYID", inventory.get("SUPPLYID").toString());
                inventoryDO.setValue("BALANCE", inventory.get("BALANCE").toString());

                inventoryList.add(inventoryDO);
            }

            dbManager.batchSave(inventoryList, new DBManager.SaveCommand() {
                @Override
                public void save(DataObject item) {
                    dbManager.addInventory(item);
                }
            });
        }catch(Exception e){

        }

        // Routes follow the same silent, all-or-nothing rule as inventory.
        try {
            List<DataObject> routeList;
            JSONArray routeArray = response.getJSONArray("routes");

            if (routeArray.length() > 0) {
                routeList = new ArrayList<DataObject>();
            } else {
                routeList = null;
            }

            for (int i = 0; i < routeArray.length(); i++) {
                JSONObject routeJson = routeArray.getJSONObject(i);

                DataObject routeDO = new DataObject("ROUTE");
                routeDO.setValue("ROUTEID", routeJson.get("ROUTEID").toString());
                routeDO.setValue("ROUTENUM", routeJson.get("ROUTENUM").toString());
                routeDO.setValue("DESCRIPTION", routeJson.get("DESCRIPTION").toString());
                routeDO.setValue("PERSONID", routeJson.get("PERSONID").toString());

                routeList.add(routeDO);
            }

            dbManager.batchSave(routeList, new DBManager.SaveCommand() {
                @Override
                public void save(DataObject item) {
                    dbManager.addRoute(item);
                }
            });
        }catch(Exception e){

        }

        // Route stops also fail silently, independently of whether the routes above were saved.
        try {
            List<DataObject> routeStopList;
            JSONArray routeStopArray = response.getJSONArray("routestops");

            if (routeStopArray.length() > 0) {
                routeStopList = new ArrayList<DataObject>();
            } else {
                routeStopList = null;
            }

            for (int i = 0; i < routeStopArray.length(); i++) {
                JSONObject routeStopJson = routeStopArray.getJSONObject(i);

                DataObject routeStopDO = new DataObject("ROUTESTOP");
                routeStopDO.setValue("ROUTESTOPID", routeStopJson.get("ROUTESTOPID").toString());
                routeStopDO.setValue("ROUTEID", routeStopJson.get("ROUTEID").toString());
                routeStopDO.setValue("SEQUENCE", routeStopJson.get("SEQUENCE").toString());
                routeStopDO.setValue("CUSTOMERID", routeStopJson.get("CUSTOMERID").toString());
                routeStopDO.setValue("POSID", routeStopJson.get("POSID").toString());

                routeStopList.add(routeStopDO);
            }

            dbManager.batchSave(routeStopList, new DBManager.SaveCommand() {
                @Override
                public void save(DataObject item) {
                    dbManager.addRouteStop(item);
                }
            });
        }catch(Exception e){

        }

        List<DataObject> assetList;
        // Assets are required; only BARCODE, POS and MODELNUM may be missing.
        JSONArray assetsJSONArray = response.getJSONArray("assets");

        if(assetsJSONArray.length()>0) {
            assetList = new ArrayList<DataObject>();
        } else {
            assetList = null;
        }

        for (int i = 0; i < assetsJSONArray.length(); i++) {
            JSONObject assetJson = assetsJSONArray.getJSONObject(i);

            DataObject assetsDO = new DataObject("ASSET");

            assetsDO.setValue("ASSETID", assetJson.get("ASSETID").toString());
            assetsDO.setValue("ASSETNUM", assetJson.get("ASSETNUM"));
            assetsDO.setValue("BARCODE", assetJson.optString("BARCODE"));
            assetsDO.setValue("CUSTOMERID", assetJson.get("CUSTOMERID").toString());
            assetsDO.setValue("POS", assetJson.optString("POS"));
            assetsDO.setValue("MODELNUM", assetJson.optString("MODELNUM"));

            assetList.add(assetsDO);
        }

        dbManager.batchSave(assetList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addAsset(item);
            }
        });

        List<DataObject> junoProtocolList;
        // Protocol rows arrive under "junoprotocol"; the upload uses the "junoprotocollist" key.
        final JSONArray junoProtocolJSONArray = response.getJSONArray("junoprotocol");

        if (junoProtocolJSONArray.length() > 0) {
            junoProtocolList = new ArrayList<DataObject>();

        } else {
            junoProtocolList = null;
        }

        for (int i = 0; i < junoProtocolJSONArray.length(); i++) {
            JSONObject junoProtocolJson = junoProtocolJSONArray.getJSONObject(i);

            DataObject junoProtocolDO = new DataObject("junoprotocol");

            // setValue returns the DataObject, which is what allows the chain; ASSETID and
            // PROTOCOL must be strings because getString is used, and ISDIRTY is set to 0 on every
            // row received from the server.
            junoProtocolList.add(junoProtocolDO
                    .setValue("ASSETID", junoProtocolJson.getString("ASSETID"))
                    .setValue("PROTOCOL", junoProtocolJson.getString("PROTOCOL"))
                    .setValue("ISDIRTY", 0)
            );
        }

        dbManager.batchSave(junoProtocolList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addJunoProtocol(item);
            }
        });

        JSONArray sysPropJsonArray = response.getJSONArray("mobileSysProp");
        int numProps = sysPropJsonArray.length();
        // The list is presized to the number of properties; with none it is null, as in the other
        // sections.
        List<DataObject> sysPropsList = numProps > 0 ? new ArrayList<DataObject>(numProps) : null;
        for (int i = 0; i < numProps; i++) {
            JSONObject jsonSysProp = sysPropJsonArray.getJSONObject(i);
            DataObject sysPropDO = new DataObject("SYSPROP");

            sysPropDO.setValue("NAME", jsonSysProp.getString("NAME"));
            sysPropDO.setValue("VALUE", jsonSysProp.optString("VALUE"));

            sysPropsList.add(sysPropDO);
        }

        // The properties must be saved before the tracking flag and the machine definitions below
        // read them back.
        dbManager.batchSave(sysPropsList, new DBManager.SaveCommand() {
            @Override
            public void save(DataObject item) {
                dbManager.addSysProp(item);
            }
        });

        // Update tracking flag from the server setting
        boolean gpsTrackingEnabled = "1".equals(dbManager.getSysPropValue("IS_TRACKING_ENABLED"));
        // Only the exact text "1" turns tracking on; a missing property, "true" or "0" all turn it
        // off.
        dbManager.updateUserTrackingFlag( gpsTrackingEnabled );

        // Payment options are optional. When the key is absent or the array is empty, batchSave is
        // not called at all, so the options left after cleanup remain.
        JSONArray paymentOptionsJsonArray = response.optJSONArray("paymentoptions");

        if(paymentOptionsJsonArray != null && paymentOptionsJsonArray.length()>0) {
            List<DataObject> paymentOptionsList = new ArrayList<DataObject>();
            for (int i = 0; i < paymentOptionsJsonArray.length(); i++) {
                JSONObject paymentOptionsJson = paymentOptionsJsonArray.getJSONObject(i);

                DataObject paymentOptionssDO = new DataObject("PAYMENTOPTION");

                paymentOptionssDO.setValue("PAYMENTOPTIONID", paymentOptionsJson.get("PAYMENTOPTIONID"));
                paymentOptionssDO.setValue("PAYMENTOPTIONNUM", paymentOptionsJson.get("PAYMENTOPTIONNUM").toString());
                paymentOptionssDO.setValue("DETAILS", paymentOptionsJson.optString("DETAILS"));

                paymentOptionsList.add(paymentOptionssDO);
            }

            dbManager.batchSave(paymentOptionsList, new DBManager.SaveCommand() {
                @Override
                public void save(DataObject item) {
                    dbManager.addPaymentOption(item);
                }
            });
        }


        // These last steps only run when every required section above parsed without error.
        applyJunoMachineDefinition();

        dbManager.cleanUpTrackingEvents();

        dbManager.deleteAssetAuditList();

        // Receives the whole reply, so the authorized-app data is read by AuthorizationManager and
        // not here.
        authorizationManager.updateAuthorizedApps(response);
    }

    /**
     * Reads the per-entity error arrays from "errors". Each one is null when errors or its key is
     * missing, and all are merged with JSONUtils.concat. Then, in one transaction, it replaces the
     * stored errors, removes uploaded rows and empties the reference tables that doProcessResponse
     * refills. Running it all in one transaction means that a failure part way through leaves none
     * of these changes applied by this call.
     */
    private void cleanDataBaseBasedOnErrors(final JSONObject response) throws JSONException {
        final JSONObject errors = response.optJSONObject("errors");
        JSONArray supplyOrders = errors == null ? null : errors.optJSONArray("supplyorder");
        final JSONArray srs = errors == null ? null : errors.optJSONArray("sr");
        final JSONArray srActivities = errors == null ? null : errors.optJSONArray("sractivity");
        final JSONArray readings = errors == null ? null : errors.optJSONArray("posread");
        JSONArray posPayOuts = errors == null ? null : errors.optJSONArray("pospayout");
        JSONArray invAdjs = errors == null ? null : errors.optJSONArray("invadj");
        JSONArray shipping = errors == null ? null : errors.optJSONArray("shipping");
        JSONArray salesOrders = errors == null ? null : errors.optJSONArray("salesorder");
        final JSONArray errorArray = JSONUtils.concat(supplyOrders, srs, srActivities, readings,
                posPayOuts, invAdjs, shipping, salesOrders);

        dbManager.doInTransactionWithoutResult(new DBManager.TransactionalCommand() {
            @Override
            public void execute() {
                // Old errors are deleted before the merged new ones are written, so only this
                // reply's errors remain afterwards.
                dbManager.deleteErrors();
                dbManager.updateErrors(errorArray);
                // Each outgoing entity is given the table name, the whole errors object and, where
                // it has lines, the line table and its link column.
                dbManager.deleteSuccessEntries("supplyorder", errors, "supplyorderline", "supplyorderid");
                dbManager.cleanUpVisits();
                dbManager.cleanUpServiceRequestData(srs, srActivities);
                dbManager.cleanUpReadingsData(readings);
                // Payouts have no line table, so both line arguments are null.
                dbManager.deleteSuccessEntries("pospayout", errors, null, null);
                dbManager.deleteSuccessEntries("invadj", errors, "invadjline", "invadjid");
                dbManager.deleteSuccessEntries("shipping", errors, "shippingsupply", "shippingid");
                dbManager.deleteSuccessEntries("salesorder", errors, "salesordersupply", "salesorderid");
                // Reference tables are emptied here and rebuilt from the reply afterwards; a
                // section that is skipped later, such as a missing optional one, stays empty.
                dbManager.cleanUpSupportingData();
                dbManager.cleanUpProblems();
                dbManager.cleanUpCauseSolutions();
                dbManager.cleanUpStoreRooms();
                dbManager.cleanUpCustomers();
                dbManager.cleanUpCustomerPrice();
                dbManager.cleanUpPaymentOptions();
                dbManager.cleanUpAsset();
                dbManager.cleanUpJunoProtocol();
                dbManager.cleanUpJunoCache();
                dbManager.cleanUpSysApps();
                dbManager.cleanUpSysProps();
            }
        });
    }

    /**
     * Normalises the address with buildURL first, so a bare name typed at login becomes a full
     * https URL; a null url throws IllegalArgumentException before any network call.
     */
    public void authenticateUser(String user, String pass, String url) throws NIOException, AuthenticationException, RemoteProtocolException, UnsupportedVersionException {
        String finalURL = buildURL(url);
        authenticationManager.authenticateUser(user, pass, finalURL);
    }

    /**
     * The session is cleared before the database, and the table wipe runs inside one transaction.
     * Deleting the pictures folder is file-system work, so a database rollback would not restore
     * those files.
     */
    public void logout() {
        userSessionUtils.clear();
        dbManager.doInTransactionWithoutResult(new DBManager.TransactionalCommand() {
            @Override
            public void execute() {
                dbManager.logout();

                // ensure everything is cleaned
                for (final String table : dbManager.getAllTableNames()) {
                    // A null where clause deletes every row, and every table name DBManager
                    // reports is emptied, not just the ones dbManager.logout touches.
                    dbManager.getWritableDatabase().delete(table, null, null);
                }

                mediaManager.clearFilesFromFolder(MediaManager.DIRECTORY_PICTURES);
            }
        });
    }
    /**
     * Runs a full sync: build the request, post it as SYNC_DATA to the session URL, and apply the
     * reply. Each phase's elapsed time is printed to standard output; for example, timestamps 1000
     * and 1250 print "[REQUEST BUILDING]: 250ms". The local data is only changed after the post
     * returns, so a network failure leaves the local data untouched.
     */
    public void refreshSupportingData() throws UnsupportedVersionException, AuthenticationException, NIOException, RemoteProtocolException {

        long timestampA = Calendar.getInstance().getTimeInMillis();
            JSONObject jo = createRequestData();
        long timestampB = Calendar.getInstance().getTimeInMillis();
        System.out.println("[REQUEST BUILDING]: "+(timestampB-timestampA)+"ms");

        // The URL comes from the session, not from buildURL, so it must have been stored there, as
        // a full address, before this runs.
        String url      = userSessionUtils.getFromSession("URL");
        long timestampC = Calendar.getInstance().getTimeInMillis();
            JSONObject response = network.postData(url, "SYNC_DATA", jo);
        long timestampD = Calendar.getInstance().getTimeInMillis();
        System.out.println("[REQUEST]: "+(timestampD-timestampC)+"ms");

        long timestampE = Calendar.getInstance().getTimeInMillis();
            processResponse(response);
        long timestampF = Calendar.getInstance().getTimeInMillis();
        System.out.println("[RESPONSE PROCESSING]: "+(timestampF-timestampE)+"ms");

    }

    /**
     * Zips the database, sends it as DUMP to the session URL, and clears the local dumps once the
     * server reports success. IOException and JSONException are reported to Crashlytics and
     * rethrown unchecked; network and validation errors propagate as their declared checked types.
     */
    public void postDump() throws NIOException, AuthenticationException, RemoteProtocolException, UnsupportedVersionException {

        try {
            String dumpPath = createDump();

            JSONObject jo = createDumpRequestData(dumpPath);
            String url = userSessionUtils.getFromSession("URL");
            JSONObject jsonObject = network.postData(url, "DUMP", jo);

            processDumpResponse(jsonObject);

        } catch (IOException e) {
            Crashlytics.logException(e);
            throw new RuntimeException( "ERROR TO PROCESS DUMP", e);
        } catch (JSONException je) {
            Crashlytics.logException(je);
            throw new RuntimeException( "ERROR TO PROCESS DUMP", je);
        }
    }

    /**
     * Public entry point for the request body; JSONException becomes a RuntimeException carrying
     * MSG_BUILD_JSON_ERROR, while other runtime failures from the builder pass through unchanged.
     */
    public JSONObject createRequestData() {
        try {
            return doCreateRequestData();
        } catch (JSONException e) {
            throw new RuntimeException(MSG_BUILD_JSON_ERROR, e);
        }
    }
}
