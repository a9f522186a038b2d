/*
 * Wraps one on-device SQLite database in an SQLiteOpenHelper. It turns table rows into DataObject
 * maps keyed by upper-case column names, and turns DataObject values back into ContentValues for
 * inserts and updates. DatabaseSchema handles table creation and the stepwise migrations, while
 * most other methods fetch the helper's database and run a single query, insert, update or delete.
 * Several tables follow a sync cycle: rows are written locally with a flag, a ForSync method marks
 * and reads them, and a clean-up method later resets or removes what was sent. Timestamps are
 * stored as whole seconds since the epoch and rebuilt into Date objects by multiplying by 1000.
 */
package dalsazo.mobile.util.model;

import dalsazo.mobile.util.MediaManager;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class declares no instance fields of its own. All state lives in the database file named by
 * DatabaseSchema.NAME, so several helpers opened on the same context read and write the same
 * tables.
 */
public final class DBManager extends SQLiteOpenHelper {

	/**
	 * Freshness window for junocache rows, used by getJunoCache and cleanUpJunoCache. The cutoff
	 * is the current time minus 15 * 1000 * 60 = 900000 milliseconds, and any row stamped before
	 * that cutoff counts as expired. The product is computed in int arithmetic, which is well
	 * within range for a value of this size.
	 */
	private static final int JUNO_CACHE_EXPIRATION_MINUTES = 15;

    /**
     * Table names used as the table argument of queries and as the ENTITY value copied into
     * DataObjects returned by the sync getters, so a returned object can be traced back to its
     * table. Some tables in this class are still addressed by string literals instead of these
     * constants.
     */
    public interface EntityName {
        String SR = "sr";
        String ASSET = "asset";
        String POS = "pos";
        String TRACKINGEVENT = "trackingevent";
        String SR_ACTIVITY = "sractivity";
        String SR_ATTACHMENT = "srattachment";
        String SR_PART = "srpart";
        String MOBILEMSG = "mobilemsg";
        String ASSETAUDIT = "assetaudit";
        String ASSET_METER = "assetmeter";
        String POSREAD = "posread";
        String POSPAYOUT = "pospayout";
        String JUNOPROTOCOL = "junoprotocol";
        String JUNOCACHE = "junocache";
        String SALESORDER = "salesorder";
        String SALESORDERSUPPLY = "salesordersupply";
        String INVADJ = "invadj";
        String INVADJ_LINE = "invadjline";
        String PAYMENTOPTION = "paymentoption";
        String PART = "part";
        String SHIPPING_ORDER = "shipping";
		String SHIPPING_SUPPLY = "shippingsupply";
		String SUPPLY_ORDER = "supplyorder";
		String SUPPLY_ORDER_LINE = "supplyorderline";
	}

	/**
	 * Uses the application context, so the helper holds no reference to a shorter-lived context.
	 * The name and version from DatabaseSchema decide which file is opened and whether onCreate or
	 * onUpgrade runs on first access.
	 */
	public DBManager(Application application) {
		super(application.getApplicationContext(), DatabaseSchema.NAME, null, DatabaseSchema.VERSION);
	}

	/**
	 * Same as the Application constructor, but passes the given context through unchanged.
	 */
	public DBManager(Context context) {
		super(context, DatabaseSchema.NAME, null, DatabaseSchema.VERSION);
	}


	/*
	 * Tables creation/upgrade
	 */

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file does not exist yet. Both table groups are created
		// directly at the current schema version, so none of the migration steps in onUpgrade run
		// on a fresh install.
		DatabaseSchema.createNonUpgradableTables(db);
		DatabaseSchema.createUpgradatableTables(db);
	}

	/**
	 * Applies every migration whose target version is above oldVersion, checked in ascending
	 * order, so a database several versions behind moves forward one step at a time. For example,
	 * oldVersion 28 runs migrateTo0029, migrateTo0030, migrateTo0032 and then each step up to
	 * migrateTo0036. Keeping the checks in ascending order keeps that sequence when a new step is
	 * added.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls onUpgrade only when the versions differ, so this early return
		// matters only for direct calls.
		if (newVersion == oldVersion)
			return;

		if (oldVersion < 20) {
			DatabaseSchema.migrateTo0020(db);
		}

		if (oldVersion < 21) {
			DatabaseSchema.migrateTo0021(db);
		}

		if (oldVersion < 22) {
			DatabaseSchema.migrateTo0022(db);
		}

		if (oldVersion < 23) {
			DatabaseSchema.migrateTo0023(db);
		}

		if (oldVersion < 24) {
			DatabaseSchema.migrateTo0024(db);
		}

		if (oldVersion < 25) {
			DatabaseSchema.migrateTo0025(db);
		}

		if (oldVersion < 26) {
			DatabaseSchema.migrateTo0026(db);
		}

		if (oldVersion < 27) {
			DatabaseSchema.migrateTo0027(db);
		}

		if (oldVersion < 28) {
			DatabaseSchema.migrateTo0028(db);
		}

		if (oldVersion < 29) {
			DatabaseSchema.migrateTo0029(db);
		}

		if (oldVersion < 30) {
			DatabaseSchema.migrateTo0030(db);
		}

		if (oldVersion < 32) {
			DatabaseSchema.migrateTo0032(db);
		}

		if (oldVersion < 33) {
			DatabaseSchema.migrateTo0033(db);
		}

		if (oldVersion < 34) {
			DatabaseSchema.migrateTo0034(db);
		}

		if (oldVersion < 35) {
			DatabaseSchema.migrateTo0035(db);
		}

		if (oldVersion < 36) {
			DatabaseSchema.migrateTo0036(db);
		}
	}


	/*
	 * Clean up
	 */

	public void cleanUpSupportingData() {
		// Empties the reference tables that are reloaded from the server as a whole: pos, product,
		// part, inventory, route and routestop. Rows are deleted rather than tables dropped, so
		// the schema is ready for the next download.
		SQLiteDatabase db = getWritableDatabase();
		db.delete("pos", null, null);
		db.delete("product", null, null);
		db.delete("part", null, null);
		db.delete("inventory", null, null);
		db.delete("route", null, null);
		db.delete("routestop", null, null);
	}

	public void cleanUpVisits() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("visit", null, null);
	}

	/**
	 * Reconciles local service requests and their children with the lists just received. srs holds
	 * the server's current SR rows and activities its current activity rows, each element carrying
	 * an id field. SRs missing from srs are deleted first. Then parts and attachments (with their
	 * media files) whose srnum no longer belongs to a surviving SR are deleted. Finally activities
	 * are pruned by parent and by id. The deletes run one after another, without a transaction.
	 */
	public void cleanUpServiceRequestData(JSONArray srs, JSONArray activities) {
		SQLiteDatabase db = getWritableDatabase();

		// if SRs is null or empty, all data should be deleted.
		if (srs == null || srs.length() == 0) {
			// With no SRs on the server, every SR row and every SR part and attachment goes.
			// deleteSrChilds gets a null where clause, which makes each of its deletes
			// unconditional.
			db.delete(EntityName.SR, null, null);
			deleteSrChilds(null, null);

			// Activities then survive only when the server still lists them. For example,
			// activities with ids 4 and 9 give "id not in(?,?)" bound to ["4","9"], deleting every
			// other activity.
			if (activities == null || activities.length() == 0)
				db.delete(EntityName.SR_ACTIVITY, null, null);
			else {
				String[] newAcivitiesIds = buildArgsArray(activities, "id");
				// The string passed to String.format contains no format specifiers, so it comes
				// back unchanged as the plain concatenation.
				String placeholderQuery = String.format("id not in" + buildArrayPlaceholder(newAcivitiesIds.length));

				db.delete(EntityName.SR_ACTIVITY, placeholderQuery, newAcivitiesIds);
			}
			return;
		}

		// need to know which SRs should be deleted
		String[] newSrsIds = buildArgsArray(srs, "id");
		// For srs with ids 3 and 7 the clause is "id not in(?,?)" bound to ["3","7"], so rows with
		// any other id are deleted.
		String placeholderQuery = String.format("id not in" + buildArrayPlaceholder(newSrsIds.length));

		db.delete(EntityName.SR, placeholderQuery, newSrsIds);

		// need to know which children SRs should be deleted
		List<DataObject> srList = getAllSrList();
		// When the delete leaves no SR rows, the srnum filter below would have nothing to keep.
		// All children are removed outright, and activities follow the same rule as in the
		// empty-srs branch.
		if (srList == null || srList.isEmpty()) {
			deleteSrChilds(null, null);

			if (activities == null || activities.length() == 0)
				db.delete(EntityName.SR_ACTIVITY, null, null);
			else {
				String[] newAcivitiesIds = buildArgsArray(activities, "id");
				placeholderQuery = String.format("id not in" + buildArrayPlaceholder(newAcivitiesIds.length));

				db.delete(EntityName.SR_ACTIVITY, placeholderQuery, newAcivitiesIds);
			}
			return;
		}

		// Collects the srnum of each surviving SR. Children point to their SR by srnum, not by id,
		// so this second lookup is needed after the id-based delete.
		String[] srNumArgs = new String[srList.size()];
		for (int i = 0; i < srList.size(); i++) {
			DataObject obj = srList.get(i);
			srNumArgs[i] = (String) obj.getValue("SRNUM");
		}

		// Removes parts, attachments and attachment files whose srnum is not among the survivors.
		// For example, survivors "A1" and "B2" give "srnum not in (?,?)" bound to ["A1","B2"].
		placeholderQuery = String.format("srnum not in " + buildArrayPlaceholder(srNumArgs.length));
		deleteSrChilds(placeholderQuery, srNumArgs);

		// need to know which children should be deleted
		if (activities == null || activities.length() == 0) {
			// Without a server activity list, activities are pruned only by parent. The same
			// clause and arguments delete the activities whose SR is gone.
			db.delete(EntityName.SR_ACTIVITY, placeholderQuery, srNumArgs);
			return;
		}

		String[] newAcivitiesIds = buildArgsArray(activities, "id");
		String placeholderQuery2 = String.format("id not in " + buildArrayPlaceholder(newAcivitiesIds.length));

		// The arguments must follow the order of the placeholders in the combined clause: srnum
		// values first, then activity ids. With srnums ["A1"] and activity ids ["4","9"], the args
		// become ["A1","4","9"] for "srnum not in (?) and id not in (?,?)". An activity is
		// therefore deleted only when its SR is gone and the server no longer lists it.
		String[] args = concat(srNumArgs, newAcivitiesIds);

		db.delete(EntityName.SR_ACTIVITY, placeholderQuery + " and " + placeholderQuery2, args);
	}

	/**
	 * Removes parts and attachments that match where and whereArgs, or all of them when where is
	 * null. The media files are deleted before the attachment rows because the file names are read
	 * from those rows. Deleting the rows first would leave the files on storage with nothing
	 * naming them.
	 */
	private void deleteSrChilds(String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(EntityName.SR_PART, where, whereArgs);
		deleteSrAtachmentsFromMediaStorage(where, whereArgs);
		db.delete(EntityName.SR_ATTACHMENT, where, whereArgs);
	}

	/**
	 * Walks each attachment row selected by the same clause and hands its name column to
	 * MediaManager.deleteFile. The rows themselves are left for the caller to delete afterwards.
	 */
	private void deleteSrAtachmentsFromMediaStorage(String where, String[] whereArgs) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor attachments = db.query(EntityName.SR_ATTACHMENT, null, where, whereArgs, null, null, null);

		attachments.moveToFirst();
		while (!attachments.isAfterLast()) {
			String name = attachments.getString(attachments.getColumnIndex("name"));
			MediaManager.deleteFile(name);
			attachments.moveToNext();
		}
		attachments.close();
	}

	public void deleteErrors() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("errorlist", null, null);
	}

	/**
	 * Replaces the whole errorlist table with the given errors: the table is emptied first, and a
	 * null array leaves it empty. Each element supplies entity, message and id. optString and
	 * optInt return "" and 0 for missing keys, so an error without an id is stored with entitypk
	 * 0.
	 */
	public void updateErrors(JSONArray errors) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("errorlist", null, null);

		if (errors == null)
			return;

		for (int i = 0; i < errors.length(); i++) {
			JSONObject obj = errors.optJSONObject(i);
			String entity = obj.optString("entity");
			String error = obj.optString("message");
			Integer entityPk = obj.optInt("id");

			ContentValues newRow = new ContentValues();
			newRow.put("error", error);
			newRow.put("entity", entity);
			newRow.put("entitypk", entityPk);

			db.insert("errorlist", null, newRow);
		}
	}


	/*
	 * SR
	 */

	public DataObject loadSr(String srNum) {
		// Returns an SR DataObject even when no row matches; in that case it carries no values,
		// which srExists relies on. The break stops after the first matching row.
		DataObject sr = new DataObject("SR");

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.SR, null, "srnum = ?", new String[]{srNum}, null, null, null);

		query.moveToFirst();
		while (!query.isAfterLast()) {
			sr.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			sr.setValue("CUST_TRADINGNAME", query.getString(query.getColumnIndex("cust_tradingname")));
			sr.setValue("ASSET_ASSETNUM", query.getString(query.getColumnIndex("asset_assetnum")));
			sr.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));
			sr.setValue("STATUS", query.getString(query.getColumnIndex("status")));
			sr.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			sr.setValue("FULLADDRESS", query.getString(query.getColumnIndex("fulladdress")));
			break;
		}
		query.close();

		return sr;
	}

	/**
	 * Existence is inferred from the SRNUM that loadSr copies. An unmatched srnum leaves SRNUM
	 * unset, TextUtils.isEmpty sees null, and the result is false.
	 */
	public boolean srExists(String srNum) {
		DataObject sr = loadSr(srNum);
		return !TextUtils.isEmpty((String) sr.getValue("SRNUM"));
	}

	/**
	 * count(*) yields exactly one row, so moving to the first row and reading column 0 is enough.
	 * The count is 0 when the SR has no attachments.
	 */
	public long countSrPhotos(String srNum) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor query = db.rawQuery("select count(*) from srattachment where srnum = ?", new String[]{srNum});
		query.moveToFirst();
		long count = query.getLong(0);
		query.close();
		return count;
	}

	/**
	 * Same single-row count over sractivity, i.e. the activities recorded for this srnum.
	 */
	public long countSrComments(String srNum) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor query = db.rawQuery("select count(*) from sractivity where srnum = ?", new String[]{srNum});
		query.moveToFirst();
		long count = query.getLong(0);
		query.close();
		return count;
	}


	/*
	 * VISIT
	 */

	public DataObject loadVisit(Integer mobileVisitId) {
		// Reads the first visit row with the given mobilevisitid into a VISIT DataObject; an
		// unknown id gives a DataObject with no values. Flags stored as integers become true only
		// for 1. The three timestamps stored as seconds are multiplied by 1000 to build Dates, so
		// 90 seconds becomes Date(90000).
		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query("visit", null, "mobilevisitid = ?", new String[]{mobileVisitId.toString()}, null, null, null);
		query.moveToFirst();
		DataObject visit = new DataObject("VISIT");
		while (!query.isAfterLast()) {
			visit.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")));
			visit.setValue("VISITNUM", query.getString(query.getColumnIndex("visitnum")));
			visit.setValue("VISIT_TYPE", query.getString(query.getColumnIndex("visit_type")));
			visit.setValue("STATUS", query.getString(query.getColumnIndex("status")));
			visit.setValue("CUST_CUSTOMERNUM", query.getString(query.getColumnIndex("cust_customernum")));
			visit.setValue("CUST_TRADINGNAME", query.getString(query.getColumnIndex("cust_tradingname")));
			visit.setValue("POS_POSNAME", query.getString(query.getColumnIndex("pos_posname")));
			visit.setValue("ASSET_ASSETNUM", query.getString(query.getColumnIndex("asset_assetnum")));
			visit.setValue("ASSET_BARCODE", query.getString(query.getColumnIndex("asset_barcode")));
			visit.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));
			visit.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			visit.setValue("ADDRESS", query.getString(query.getColumnIndex("address")));
			visit.setValue("START_KM", query.getInt(query.getColumnIndex("start_km")));
			visit.setValue("FINISH_KM", query.getInt(query.getColumnIndex("finish_km")));
			visit.setValue("KM_REQUIRED", query.getInt(query.getColumnIndex("km_required")) == 1);
			visit.setValue("SIGNATURE_REQUIRED", query.getInt(query.getColumnIndex("signature_required")) == 1);
			visit.setValue("BARCODE_CHECKIN_REQUIRED", query.getInt(query.getColumnIndex("barcode_checkin_required")) == 1);
			visit.setValue("FROMSTOREROOMID", query.getInt(query.getColumnIndex("fromstoreroomid")));
			visit.setValue("TOSTOREROOMID", query.getInt(query.getColumnIndex("tostoreroomid")));
			visit.setValue("INVSTOREROOMID", query.getInt(query.getColumnIndex("invstoreroomid")));
			visit.setValue("POSID", query.getInt(query.getColumnIndex("posid")));
			visit.setValue("REFERENCEDENTITYID", query.getInt(query.getColumnIndex("referencedentityid")));

			Long seconds = query.getLong(query.getColumnIndex("start_desloc_ts"));
			Date date = seconds != null ? new Date(seconds * 1000) : null;
			visit.setValue("START_DESLOC_TS", date);
			seconds = query.getLong(query.getColumnIndex("start_visit_ts"));
			date = seconds != null ? new Date(seconds * 1000) : null;
			visit.setValue("START_VISIT_TS", date);
			seconds = query.getLong(query.getColumnIndex("finish_visit_ts"));
			date = seconds != null ? new Date(seconds * 1000) : null;
			visit.setValue("FINISH_VISIT_TS", date);
			break;
		}
		query.close();

		return visit;
	}

	/**
	 * Ends the sync cycle for visits. getVisitsListForSync moves rows from has_changes 1 to 2
	 * before they are sent, and this resets only the rows at 2 to 0. A visit edited again while
	 * its sync was in flight has been set back to 1 by updateVisit, so it stays flagged for the
	 * next round.
	 */
	public void clearVisitsChangedFlag() {
		ContentValues values = new ContentValues();
		values.put("has_changes", 0);
		String[] vals = new String[]{String.valueOf(2)};

		SQLiteDatabase db = getWritableDatabase();
		db.update("visit", values, "has_changes = ?", vals);
	}

	/**
	 * Writes the columns for one step of a visit, chosen by state, and always sets has_changes to
	 * 1 so the next getVisitsListForSync picks the row up. START_DESLOC stores start km, position,
	 * time and status. ARRIVAL stores only finish km. CHECKIN stores check-in position, time and
	 * status. SIGNATURE_STEP1 stores finish position, time, status and signer. SIGNATURE_STEP2
	 * stores the signature. An unknown state updates has_changes alone. state must not be null,
	 * and timeStamp must be set for the steps that read it.
	 */
	public void updateVisit(Integer mobileVisitId, String state, Date timeStamp, String status,
							Integer km, String latitude, String longitude, String signature,
							String userName, String userId) {
		ContentValues values = new ContentValues();

		if (state.equals("VISIT_STATE_START_DESLOC")) {
			values.put("start_km", km);
			values.put("start_desloc_lat", latitude);
			values.put("start_desloc_long", longitude);
			// getTime() returns milliseconds and the integer division drops the remainder, so
			// 90500 ms is stored as 90 seconds.
			values.put("start_desloc_ts", timeStamp.getTime()/1000);
			values.put("status", status);

		} else if (state.equals("VISIT_STATE_ARRIVAL")) {
			values.put("finish_km", km);

		} else if (state.equals("VISIT_STATE_CHECKIN")) {
			values.put("start_visit_lat", latitude);
			values.put("start_visit_long", longitude);
			values.put("start_visit_ts", timeStamp.getTime()/1000);
			values.put("status", status);

		} else if (state.equals("VISIT_STATE_ADD_SIGNATURE_STEP1")) {
			values.put("finish_visit_lat", latitude);
			values.put("finish_visit_long", longitude);
			values.put("finish_visit_ts", timeStamp.getTime()/1000);
			values.put("status", status);
			values.put("signature_user_id", userId);
			values.put("signature_user_name", userName);

		} else if (state.equals("VISIT_STATE_ADD_SIGNATURE_STEP2")) {
			values.put("signature", signature);

		}

		values.put("has_changes", 1);

		SQLiteDatabase db = getWritableDatabase();
		db.update("visit", values, "mobilevisitid = ?", new String[]{mobileVisitId.toString()});
	}

	/**
	 * Overload for the steps that carry no signature or signer. It passes nulls for those three
	 * values, which only the signature steps write.
	 */
	public void updateVisit(Integer mobileVisitId, String state, Date timeStamp, String status, Integer km, String latitude, String longitude) {
		updateVisit(mobileVisitId, state, timeStamp, status, km, latitude, longitude, null, null, null);
	}

	/**
	 * Stores -1 in referencedentityid and flags the row for sync, so the visit is sent again
	 * carrying that value.
	 */
	public void updateVisitToDummyReferencedEntityId(Integer mobileVisitId) {
		ContentValues values = new ContentValues();
		values.put("referencedentityid", -1);
		values.put("has_changes", 1);

		SQLiteDatabase db = getWritableDatabase();
		db.update("visit", values, "mobilevisitid = ?", new String[]{mobileVisitId.toString()});
	}

	/**
	 * Builds one SUPPLYORDER DataObject per supplyorder row. Its lines are read with a second
	 * query on supplyorderid and attached under PRODUCTLIST as SUPPLYORDERLINE objects. The inner
	 * cursor is closed before the outer one advances, so at most two cursors are open at a time.
	 */
	public List<DataObject> getSupplyOrders() {
		List<DataObject> supplyorders = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.SUPPLY_ORDER, null, null, null, null, null, null);
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject supplyorder = new DataObject("SUPPLYORDER");

			supplyorder.setValue("ID", query.getInt(query.getColumnIndex("id")));
			supplyorder.setValue("ENTITY", EntityName.SUPPLY_ORDER);
			supplyorder.setValue("PERSONNUM", query.getString(query.getColumnIndex("personnum")));
			supplyorder.setValue("POSID", query.getString(query.getColumnIndex("posid")));

			// The columns hold seconds read as int. Multiplying by 1000L does the product in long
			// arithmetic; an int multiplication would overflow for any value above about 2.1
			// million seconds.
			int seconds = query.getInt(query.getColumnIndex("startdatetime"));
			supplyorder.setValue("STARTDATETIME", new Date(seconds * 1000L));

			seconds = query.getInt(query.getColumnIndex("finishdatetime"));
			supplyorder.setValue("FINISHDATETIME", new Date(seconds * 1000L));

			supplyorder.setValue("LATITUDE", query.getString(query.getColumnIndex("latitude")));
			supplyorder.setValue("LONGITUDE", query.getString(query.getColumnIndex("longitude")));
			supplyorder.setValue("SIGNATUREIMAGE", query.getString(query.getColumnIndex("signatureimage")));
			supplyorder.setValue("SIGNATURENAME", query.getString(query.getColumnIndex("signaturename")));

			//Get supplied products
			supplyorders.add(supplyorder);

			Integer id = query.getInt(query.getColumnIndex("id"));
			Cursor query2 = db.query(EntityName.SUPPLY_ORDER_LINE, null, "supplyorderid = ?", new String[] {id.toString()}, null, null, null);
			query2.moveToFirst();
			List<DataObject> products = new ArrayList<DataObject>();

			while (!query2.isAfterLast()){
				String productnum = query2.getString(query2.getColumnIndex("productnum"));
				String quantity = query2.getString(query2.getColumnIndex("quantity"));

				DataObject product = new DataObject("SUPPLYORDERLINE");
				product.setValue("PRODUCTNUM", productnum);
				product.setValue("QUANTITY", quantity);
				products.add(product);

				query2.moveToNext();
			}
			query2.close();

			// The order was added to the result list before this point. The list holds the same
			// object, so callers still see PRODUCTLIST.
			supplyorder.setValue("PRODUCTLIST", products);
			query.moveToNext();
		}
		query.close();

		return supplyorders;
	}

	/**
	 * Inserts one pos row from a DataObject. CUMULATIVE must be a non-null Boolean because it is
	 * unboxed for the 1 or 0 conversion. Returns the new row id, or -1 when the insert fails.
	 */
	public long addPos(DataObject pos) {
		ContentValues newRow = new ContentValues();
		newRow.put("posid", (String) pos.getValue("POSID"));
		newRow.put("posnum", (String) pos.getValue("POSNUM"));
		newRow.put("posname", (String) pos.getValue("POSNAME"));
		newRow.put("cumulative", ((Boolean) pos.getValue("CUMULATIVE")) ? 1 : 0 );

		newRow.put("customernum", (String) pos.getValue("CUSTOMERNUM"));
		newRow.put("customertradingname", (String) pos.getValue("CUSTOMERTRADINGNAME"));
		newRow.put("assetid", (String) pos.getValue("ASSETID"));
		newRow.put("assetnum", (String) pos.getValue("ASSETNUM"));
		newRow.put("assetbarcode", (String) pos.getValue("ASSETBARCODE"));
		newRow.put("modelnum", (String) pos.getValue("MODELNUM"));

		return getWritableDatabase().insert(EntityName.POS, null, newRow);
	}

	/**
	 * Stores a visit received from the server with has_changes 0, so it is not sent back until a
	 * local step changes it. The date fields are optional and stored as null when absent. The
	 * flags KM_REQUIRED, SIGNATURE_REQUIRED, GEO_CHECKIN_REQUIRED, BARCODE_CHECKIN_REQUIRED and
	 * SURVEY_REQUIRED are unboxed and must be present.
	 */
	public long addVisit(DataObject visit) {
		ContentValues newRow = new ContentValues();

		final Date createDateTimeStamp = (Date) visit.getValue("CREATE_DATE_TS");
		final Date startDeslocTimeStamp = (Date) visit.getValue("START_DESLOC_TS");
		final Date startVisitTimeStamp = (Date) visit.getValue("START_VISIT_TS");
		final Date finishVisitTimeStamp = (Date) visit.getValue("FINISH_VISIT_TS");

		newRow.put("has_changes", 0);
		newRow.put("mobilevisitid", (Integer) visit.getValue("MOBILEVISITID"));
		newRow.put("visitnum", (String) visit.getValue("VISITNUM"));
		newRow.put("visit_type", (String) visit.getValue("VISIT_TYPE"));
		newRow.put("status", (String) visit.getValue("STATUS"));

		newRow.put("customerid", (Integer) visit.getValue("CUSTOMERID"));
		newRow.put("cust_customernum", (String) visit.getValue("CUST_CUSTOMERNUM"));
		newRow.put("cust_tradingname", (String) visit.getValue("CUST_TRADINGNAME"));

		newRow.put("posid", (Integer) visit.getValue("POSID"));
		newRow.put("pos_posname", (String) visit.getValue("POS_POSNAME"));
		newRow.put("assetid", (Integer) visit.getValue("ASSETID"));
		newRow.put("asset_assetnum", (String) visit.getValue("ASSET_ASSETNUM"));
		newRow.put("asset_barcode", (String) visit.getValue("ASSET_BARCODE"));
		newRow.put("modelnum", (String) visit.getValue("MODELNUM"));

		newRow.put("description", (String) visit.getValue("DESCRIPTION"));
		newRow.put("address", (String) visit.getValue("ADDRESS"));
		newRow.put("address_lat", (String) visit.getValue("ADDRESS_LAT"));
		newRow.put("address_long", (String) visit.getValue("ADDRESS_LONG"));

		// For example, a CREATE_DATE_TS of 90500 ms is stored as 90, the same seconds form that
		// loadVisit and mapVisitFromCursor multiply back by 1000.
		newRow.put("create_date_ts", createDateTimeStamp == null ? null : createDateTimeStamp.getTime()/1000);
		newRow.put("start_desloc_ts", startDeslocTimeStamp == null ? null : startDeslocTimeStamp.getTime()/1000);
		newRow.put("start_desloc_lat", (String) visit.getValue("START_DESLOC_LAT"));
		newRow.put("start_desloc_long", (String) visit.getValue("START_DESLOC_LONG"));
		newRow.put("start_visit_ts", startVisitTimeStamp == null ? null : startVisitTimeStamp.getTime()/1000);
		newRow.put("start_visit_lat", (String) visit.getValue("START_VISIT_LAT"));
		newRow.put("start_visit_long", (String) visit.getValue("START_VISIT_LONG"));
		newRow.put("finish_visit_ts", finishVisitTimeStamp == null ? null : finishVisitTimeStamp.getTime()/1000);
		newRow.put("finish_visit_lat", (String) visit.getValue("FINISH_VISIT_LAT"));
		newRow.put("finish_visit_long", (String) visit.getValue("FINISH_VISIT_LONG"));

		newRow.put("km_required", (Boolean) visit.getValue("KM_REQUIRED") ? 1 : 0 );
		newRow.put("start_km", (Integer) visit.getValue("START_KM"));
		newRow.put("finish_km", (Integer) visit.getValue("FINISH_KM"));
		newRow.put("delta_km", (Integer) visit.getValue("DELTA_KM"));

		newRow.put("responsibleid", (Integer) visit.getValue("RESPONSIBLEID"));
		newRow.put("resp_displayname", (String) visit.getValue("RESP_DISPLAYNAME"));
		newRow.put("signature_required", (Boolean) visit.getValue("SIGNATURE_REQUIRED") ? 1 : 0 );
		newRow.put("geo_checkin_required", (Boolean) visit.getValue("GEO_CHECKIN_REQUIRED") ? 1 : 0 );
		newRow.put("barcode_checkin_required", (Boolean) visit.getValue("BARCODE_CHECKIN_REQUIRED") ? 1 : 0 );

		newRow.put("sequence", (Integer) visit.getValue("SEQUENCE"));
		newRow.put("survey_required", (Boolean) visit.getValue("SURVEY_REQUIRED") ? 1 : 0 );
		newRow.put("survey", (String) visit.getValue("SURVEY"));

		newRow.put("fromstoreroomid", (Integer) visit.getValue("FROMSTOREROOMID"));
		newRow.put("tostoreroomid", (Integer) visit.getValue("TOSTOREROOMID"));
		newRow.put("invstoreroomid", (Integer) visit.getValue("INVSTOREROOMID"));
		newRow.put("referencedentityid", (Integer) visit.getValue("REFERENCEDENTITYID"));

		return getWritableDatabase().insert("visit", null, newRow);
	}


	/*
	 * SR
	 */

	public long addSR(DataObject sr) {
		// Inserts only the descriptive columns and status. problemid, causesolutionid, enddate and
		// mobilevisitid stay unset until updateSrToSolved writes them.
		ContentValues newRow = new ContentValues();
		newRow.put("srnum", (String) sr.getValue("SRNUM"));
		newRow.put("cust_tradingname", (String) sr.getValue("CUST_TRADINGNAME"));
		newRow.put("asset_assetnum", (String) sr.getValue("ASSET_ASSETNUM"));
		newRow.put("modelnum", (String) sr.getValue("MODELNUM"));
		newRow.put("description", (String) sr.getValue("DESCRIPTION"));
		newRow.put("fulladdress", (String) sr.getValue("FULLADDRESS"));
		newRow.put("status", (String) sr.getValue("STATUS"));

		return getWritableDatabase().insert(EntityName.SR, null, newRow);
	}

	/**
	 * Inserts one activity row. isNew is stored as 1 or 0 and is what getSrCommentsList(srnum,
	 * true) filters on. CREATEDATE is required. STARTTIME and STOPTIME may be null and are then
	 * stored as null.
	 */
	public long addSrActivity(DataObject activity, boolean isNew) {
		ContentValues newRow = new ContentValues();

		Date createDate = (Date) activity.getValue("CREATEDATE");
		newRow.put("srnum", (String) activity.getValue("SRNUM"));
		newRow.put("createdate", createDate.getTime()/1000);
		newRow.put("description", (String) activity.getValue("DESCRIPTION"));
		newRow.put("enteredby_displayname", (String) activity.getValue("ENTEREDBY_DISPLAYNAME"));
		newRow.put("personid", (String) activity.getValue("PERSONID"));
		newRow.put("isnew", isNew ? 1 : 0);

		Date startTime = (Date) activity.getValue("STARTTIME");
		Date stopTime = (Date) activity.getValue("STOPTIME");
		newRow.put("starttime", startTime == null ? null : startTime.getTime()/1000);
		newRow.put("stoptime", stopTime == null ? null : stopTime.getTime()/1000);

		newRow.put("latitude", (String) activity.getValue("LATITUDE"));
		newRow.put("longitude", (String) activity.getValue("LONGITUDE"));

		return getWritableDatabase().insert(EntityName.SR_ACTIVITY, null, newRow);
	}

	/**
	 * Each inserted attachment gets a new random UUID in nonce, even when the same file name is
	 * attached twice. CREATEDATE must be set because it is converted to seconds.
	 */
	public long addSrAttachment(DataObject attachment) {
		ContentValues newRow = new ContentValues();
		final UUID uuid = UUID.randomUUID();

		final Date createDate = (Date) attachment.getValue("CREATEDATE");
		newRow.put("nonce", uuid.toString());
		newRow.put("srnum", (String) attachment.getValue("SRNUM"));
		newRow.put("createdate", createDate.getTime()/1000);
		newRow.put("name", (String) attachment.getValue("NAME"));
		newRow.put("data", (String) attachment.getValue("DATA"));

		return getWritableDatabase().insert(EntityName.SR_ATTACHMENT, null, newRow);
	}

	/**
	 * Overwrites the data column of one attachment, found by id. Returns the number of rows
	 * changed, which is 0 for an id that does not exist.
	 */
	public int updateSrAttachment(long attachmentId, String signature) {
		SQLiteDatabase db = getWritableDatabase();

	    ContentValues args = new ContentValues();
	    args.put("data", signature);
		return db.update(EntityName.SR_ATTACHMENT, args, "id = ?", new String[]{String.valueOf(attachmentId)});
	}

	/**
	 * Adds an activity with isnew 0, so getSrCommentsList(srnum, true) does not return it.
	 */
	public long addSrActivity(DataObject activity) {
		return addSrActivity(activity, false);
	}

	/**
	 * Stores one asset audit with TIMESTAMP in seconds (the field is required) and the CSV payload
	 * as text. getAssetAuditList reads it back and deleteAssetAuditList clears the table.
	 */
	public long addAssetAudit(DataObject assetAudit) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues newRow = new ContentValues();

		Date date = (Date) assetAudit.getValue("TIMESTAMP");
		newRow.put("personid", (String) assetAudit.getValue("PERSONID"));
		newRow.put("timestamp", date.getTime()/1000);
		newRow.put("csvdata", (String) assetAudit.getValue("CSVDATA"));

		return db.insert(EntityName.ASSETAUDIT, null, newRow);
	}

	/**
	 * SALESPRICE is cast to Double and becomes the base price that getProductPriceList falls back
	 * to. The other product fields are stored as strings.
	 */
	public long addProduct(DataObject product) {
		ContentValues newRow = new ContentValues();
		newRow.put("productid", (String) product.getValue("PRODUCTID"));
		newRow.put("productnum", (String) product.getValue("PRODUCTNUM"));
		newRow.put("name", (String) product.getValue("NAME"));
		newRow.put("salesprice", (Double) product.getValue("SALESPRICE"));
		newRow.put("barcode", (String) product.getValue("BARCODE"));
		newRow.put("packbarcode", (String) product.getValue("PACKBARCODE"));

		return getWritableDatabase().insert("product", null, newRow);
	}

	public long addCustomerPrice(DataObject customerPrice) {
		ContentValues newRow = new ContentValues();
		newRow.put("customerpriceid", (String) customerPrice.getValue("CUSTOMERPRICEID"));
		newRow.put("customerid", (String) customerPrice.getValue("CUSTOMERID"));
		newRow.put("supplyid", (String) customerPrice.getValue("SUPPLYID"));
		newRow.put("salesprice", (Double) customerPrice.getValue("SALESPRICE"));

		return getWritableDatabase().insert("customerprice", null, newRow);
	}

	public long addPart(DataObject part) {
		ContentValues newRow = new ContentValues();
		newRow.put("supplyid", (String) part.getValue("SUPPLYID"));
		newRow.put("supplynum", (String) part.getValue("SUPPLYNUM"));
		newRow.put("name", (String) part.getValue("NAME"));
		newRow.put("barcode", (String) part.getValue("BARCODE"));
		newRow.put("packbarcode", (String) part.getValue("PACKBARCODE"));

		return getWritableDatabase().insert(EntityName.PART, null, newRow);
	}

	/**
	 * Lists parts ordered by name. A non-empty search matches names containing the text anywhere,
	 * so "bolt" becomes the pattern "%bolt%". An empty or null search returns every part.
	 */
	public List<DataObject> getPartList(String searchExpression) {
		SQLiteDatabase db = getWritableDatabase();
		String table = EntityName.PART;
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		String orderBy = "name";

		//Montando o SQL Query
		if(!TextUtils.isEmpty(searchExpression)) {
			sqlWhereArgs = formatArgsToLikeClause(new String[] {searchExpression});
			sqlWhere = "name like ?";
		}

		List<DataObject> partList = new ArrayList<DataObject>();
		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, orderBy);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject part = new DataObject("PART");
			part.setValue("SUPPLYID", query.getString(query.getColumnIndex("supplyid")));
			part.setValue("SUPPLYNUM", query.getString(query.getColumnIndex("supplynum")));
			part.setValue("NAME", query.getString(query.getColumnIndex("name")));
			part.setValue("BARCODE", query.getString(query.getColumnIndex("barcode")));
			part.setValue("PACKBARCODE", query.getString(query.getColumnIndex("packbarcode")));

			partList.add(part);
			query.moveToNext();
		}
		query.close();

		return partList;
	}

	/**
	 * Same pattern over pos with three LIKE arguments, one per column in the OR clause.
	 * formatArgsToLikeClause wraps each array slot separately.
	 */
	public List<DataObject> getPosList(String searchExpression) {
		SQLiteDatabase db = getWritableDatabase();
		String table = "pos";
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		String orderBy = "posname";

		// montando o SQL Query
		if(!TextUtils.isEmpty(searchExpression)) {
			sqlWhereArgs = formatArgsToLikeClause(new String[] { searchExpression, searchExpression, searchExpression});
			sqlWhere = "posname like ? or customertradingname like ? or assetnum like ? ";
		}

		List<DataObject> posList = new ArrayList<DataObject>();
		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, orderBy);
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject pos = new DataObject("pos");
			pos.setValue("POSID", query.getString(query.getColumnIndex("posid")));
			pos.setValue("POSNUM", query.getString(query.getColumnIndex("posnum")));
			pos.setValue("POSNAME", query.getString(query.getColumnIndex("posname")));
			pos.setValue("CUMULATIVE", query.getInt(query.getColumnIndex("cumulative")) == 1);
			pos.setValue("CUSTOMERNUM", query.getString(query.getColumnIndex("customernum")));
			pos.setValue("CUSTOMERTRADINGNAME", query.getString(query.getColumnIndex("customertradingname")));
			pos.setValue("ASSETID", query.getString(query.getColumnIndex("assetid")));
			pos.setValue("ASSETNUM", query.getString(query.getColumnIndex("assetnum")));
			pos.setValue("ASSETBARCODE", query.getString(query.getColumnIndex("assetbarcode")));
			pos.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));

			posList.add(pos);
			query.moveToNext();
		}
		query.close();

		return posList;
	}

	/**
	 * Reads the first pos row with the given posid. No match yields an empty pos DataObject rather
	 * than null, unlike getPosRead.
	 */
	public DataObject loadPos(String posId) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query("pos", null, "posid = ?", new String[] { posId }, null, null, null);
		query.moveToFirst();

		DataObject pos = new DataObject("pos");

		while (!query.isAfterLast()) {
			pos.setValue("POSID", query.getString(query.getColumnIndex("posid"))).setValue("POSNUM",
					query.getString(query.getColumnIndex("posnum"))).setValue("POSNAME",
					query.getString(query.getColumnIndex("posname"))).setValue("CUMULATIVE",
					query.getInt(query.getColumnIndex("cumulative")) == 1).setValue("CUSTOMERNUM",
					query.getString(query.getColumnIndex("customernum"))).setValue("CUSTOMERTRADINGNAME",
					query.getString(query.getColumnIndex("customertradingname"))).setValue("ASSETID",
					query.getString(query.getColumnIndex("assetid"))).setValue("ASSETNUM",
					query.getString(query.getColumnIndex("assetnum"))).setValue("ASSETBARCODE",
					query.getString(query.getColumnIndex("assetbarcode"))).setValue("MODELNUM",
					query.getString(query.getColumnIndex("modelnum")));

			break;
		}
		query.close();

		return pos;
	}

	/**
	 * Lists SRs whose status is not "Resolvido", the value updateSrToSolved writes, ordered by
	 * srnum. With a search, one "%text%" pattern is tried against srnum, customer name, asset
	 * number and description. The parentheses keep that OR group inside the status condition. The
	 * status argument stays first to match its placeholder.
	 */
	public List<DataObject> getSrList(String searchExpression) {
		String finalizedStatus = "Resolvido";

		String whereClause = "status != ? ";
		String[] whereClauseArgs = new String[]{finalizedStatus};

		if (!TextUtils.isEmpty(searchExpression)) {
			String likedExpression = formatArgToLikeClause(searchExpression);

			whereClause += "and (srnum like ? or cust_tradingname like ? or asset_assetnum like ? or description like ?)";
			whereClauseArgs = new String[]{finalizedStatus, likedExpression, likedExpression, likedExpression, likedExpression};
		}

		List<DataObject> srList = new ArrayList<DataObject>();
		Cursor query = getWritableDatabase().query(EntityName.SR, null, whereClause, whereClauseArgs, null, null, "srnum");
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject sr = new DataObject("SR");

			sr.setValue("ID", query.getString(query.getColumnIndex("id")));
			sr.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			sr.setValue("CUST_TRADINGNAME", query.getString(query.getColumnIndex("cust_tradingname")));
			sr.setValue("ASSET_ASSETNUM", query.getString(query.getColumnIndex("asset_assetnum")));
			sr.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));
			sr.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			sr.setValue("STATUS", query.getString(query.getColumnIndex("status")));

			srList.add(sr);
			query.moveToNext();
		}
		query.close();

		return srList;
	}

	/**
	 * Like getSrList without any filter. cleanUpServiceRequestData uses it to learn which srnums
	 * survive after SR rows are pruned.
	 */
	public List<DataObject> getAllSrList() {
		List<DataObject> srList = new ArrayList<DataObject>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor query = db.query(EntityName.SR, null, null, null, null, null, "srnum");
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject sr = new DataObject("SR");

			sr.setValue("ID", query.getString(query.getColumnIndex("id")));
			sr.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			sr.setValue("CUST_TRADINGNAME", query.getString(query.getColumnIndex("cust_tradingname")));
			sr.setValue("ASSET_ASSETNUM", query.getString(query.getColumnIndex("asset_assetnum")));
			sr.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));
			sr.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			sr.setValue("STATUS", query.getString(query.getColumnIndex("status")));

			srList.add(sr);
			query.moveToNext();
		}
		query.close();

		return srList;
	}

	/**
	 * Returns the attachments of one SR, newest first by id. createdate is read as int seconds and
	 * scaled with 1000L into a Date.
	 */
	public List<DataObject> getSrAttachmentsList(String srnum) {
		List<DataObject> attachments = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.SR_ATTACHMENT, null, "srnum = ?", new String[]{srnum}, null, null, "id desc");
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject attachment = new DataObject("SRATTACHMENT");

			attachment.setValue("ID", query.getString(query.getColumnIndex("id")));
			attachment.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			attachment.setValue("NONCE", query.getString(query.getColumnIndex("nonce")));
			attachment.setValue("NAME", query.getString(query.getColumnIndex("name")));
			attachment.setValue("CREATEDATE", new Date(query.getInt(query.getColumnIndex("createdate")) * 1000L));
			attachment.setValue("DATA", query.getString(query.getColumnIndex("data")));

			attachments.add(attachment);
			query.moveToNext();
		}
		query.close();
		return attachments;
	}


	/*
	 * Dados Tabelas
	 */

	public DataObject getSrAttachmentByName(String name) {
		// Reads every attachment with that name into the same DataObject, so with duplicate names
		// the last row returned wins. With no match the object stays empty.
		SQLiteDatabase db = getWritableDatabase();
		Cursor query = db.query(EntityName.SR_ATTACHMENT, null, "name = ?", new String[]{name}, null, null, null);
		query.moveToFirst();

		DataObject attachment = new DataObject("SRATTACHMENT");

		while (!query.isAfterLast()) {
			attachment.setValue("ID", query.getString(query.getColumnIndex("id")));
			attachment.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			attachment.setValue("NONCE", query.getString(query.getColumnIndex("nonce")));
			attachment.setValue("NAME", query.getString(query.getColumnIndex("name")));
			attachment.setValue("CREATEDATE", new Date(query.getInt(query.getColumnIndex("createdate")) * 1000L));
			attachment.setValue("DATA", query.getString(query.getColumnIndex("data")));
			query.moveToNext();
		}
		query.close();
		return attachment;
	}

	/**
	 * Gets Visit list filtered by 'status != Finalizada'
	 * @return visits
	 */
	public List<DataObject> getOpenVisitsList() {
		final int initialCapacity = 100;
		List<DataObject> visitList = new ArrayList<DataObject>(initialCapacity);
		SQLiteDatabase db = getWritableDatabase();

		// Rows are ordered first by the local calendar day of create_date_ts. strftime with
		// 'unixepoch' and 'localtime' turns the day into a YYYYMMDD integer, and sequence orders
		// the visits within the day. Two visits created at different hours of the same day
		// therefore keep their sequence order. The finally block closes the cursor even if mapping
		// a row throws.
		Cursor query = db.query("visit", null, "status != 'Finalizada'", null, null, null, "cast(strftime( '%Y%m%d', create_date_ts, 'unixepoch', 'localtime') as INTEGER) asc, sequence asc");
		try {
			query.moveToFirst();
			while (!query.isAfterLast()) {
				DataObject visit = mapVisitFromCursor(query);
				visitList.add(visit);
				query.moveToNext();
			}
		} finally {
			query.close();
		}
		return visitList;
	}

	/**
	 * Gets and marks for synchronization now the visit list filtered by
	 * 'has_changes' field.
	 * 
	 * @return visits
	 */
	public List<DataObject> getVisitsListForSync() {
		final int initialCapacity = 100;
		List<DataObject> visitList = new ArrayList<DataObject>(initialCapacity);
		SQLiteDatabase db = getWritableDatabase();
		try {
			// The update and the read are separate statements: rows at 1 are moved to 2, then
			// every row at 2 is read. Rows left at 2 by an earlier run that never reached
			// clearVisitsChangedFlag are read again, so an unfinished sync is retried.
			String[] args = new String[]{String.valueOf(1)};
			ContentValues values = new ContentValues();
			values.put("has_changes", 2);
			db.update("visit", values, "has_changes = ?", args);
			String query = "has_changes = ?";
			String[] inTrackingSearchExpression = new String[]{String.valueOf(2)};
			Cursor c = db.query("visit", null, query, inTrackingSearchExpression, null, null, "sequence asc");
			try {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					DataObject visit = mapVisitFromCursor(c);
					visitList.add(visit);
					c.moveToNext();
				}
			} finally {
				c.close();
			}
		} finally {
			// Closes the helper's shared database; the next getWritableDatabase call opens it
			// again.
			db.close();
		}
		return visitList;
	}

	/**
	 * Builds a DataObject from DB Cursor and maps to appropriate DataObject
	 * type (VISIT)
	 * 
	 * @param query
	 * @return DataObject
	 */
	private static DataObject mapVisitFromCursor(Cursor query) {
		Date date;
		Long seconds;
		// Maps a different column set from loadVisit. It adds the latitude and longitude pairs,
		// the signature and its signer, and leaves out address, storeroom ids, posid and the
		// required flags. The caller owns the cursor and its position.
		DataObject visit = new DataObject("VISIT")
				.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")))
				.setValue("VISITNUM", query.getString(query.getColumnIndex("visitnum"))).setValue(
						"STATUS", query.getString(query.getColumnIndex("status"))).setValue(
						"VISIT_TYPE", query.getString(query.getColumnIndex("visit_type")))
				.setValue("CUST_CUSTOMERNUM", query.getString(query.getColumnIndex("cust_customernum"))).setValue(
						"CUST_TRADINGNAME", query.getString(query.getColumnIndex("cust_tradingname"))).setValue(
						"ASSET_ASSETNUM", query.getString(query.getColumnIndex("asset_assetnum")))
				.setValue("ASSET_BARCODE", query.getString(query.getColumnIndex("asset_barcode"))).setValue("MODELNUM",
						query.getString(query.getColumnIndex("modelnum"))).setValue(
						"POS_POSNAME", query.getString(query.getColumnIndex("pos_posname"))).setValue(
						"DESCRIPTION", query.getString(query.getColumnIndex("description")))
				.setValue("START_KM", query.getInt(query.getColumnIndex("start_km"))).setValue("FINISH_KM",
						query.getInt(query.getColumnIndex("finish_km"))).setValue("START_DESLOC_LAT",
						query.getString(query.getColumnIndex("start_desloc_lat"))).setValue("START_DESLOC_LONG",
						query.getString(query.getColumnIndex("start_desloc_long"))).setValue("START_VISIT_LAT",
						query.getString(query.getColumnIndex("start_visit_lat"))).setValue("START_VISIT_LONG",
						query.getString(query.getColumnIndex("start_visit_long"))).setValue("FINISH_VISIT_LAT",
						query.getString(query.getColumnIndex("finish_visit_lat"))).setValue("FINISH_VISIT_LONG",
						query.getString(query.getColumnIndex("finish_visit_long"))).setValue("SIGNATURE",
						query.getString(query.getColumnIndex("signature"))).setValue("SIGNATURE_USER_NAME",
						query.getString(query.getColumnIndex("signature_user_name"))).setValue("SIGNATURE_USER_ID",
						query.getString(query.getColumnIndex("signature_user_id"))).setValue("REFERENCEDENTITYID",
						query.getInt(query.getColumnIndex("referencedentityid")));

		// Long times an int literal is computed in long arithmetic, so the seconds scale to
		// milliseconds without overflow.
		seconds = query.getLong(query.getColumnIndex("start_desloc_ts"));
		date = seconds != null ? new Date(seconds * 1000) : null;
		visit.setValue("START_DESLOC_TS", date);
		seconds = query.getLong(query.getColumnIndex("start_visit_ts"));
		date = seconds != null ? new Date(seconds * 1000) : null;
		visit.setValue("START_VISIT_TS", date);
		seconds = query.getLong(query.getColumnIndex("finish_visit_ts"));
		date = seconds != null ? new Date(seconds * 1000) : null;
		visit.setValue("FINISH_VISIT_TS", date);
		return visit;
	}

	/**
	 * Lists products ordered by name. A non-empty search adds a four-column LIKE group. A non-null
	 * storeroomid limits the list to products stocked in that storeroom, but only when the
	 * inventory table has rows; an empty inventory leaves the list unfiltered. sqlWhere starts as
	 * "", which query() treats as no filter.
	 */
	public List<DataObject> getProductList(String searchExpression, String storeroomid) {
		SQLiteDatabase db = getWritableDatabase();
		String table = "product";
		String sqlWhere = "";
		String[] sqlWhereArgs = null;

		//Montando o SQL Query
		if(!TextUtils.isEmpty(searchExpression)){
			sqlWhereArgs = formatArgsToLikeClause(new String[] {searchExpression, searchExpression, searchExpression, searchExpression});
			sqlWhere = "(productnum like ? or name like ? or barcode like ? or packbarcode like ?) ";
		}
		if(storeroomid != null) {
			// Counts the whole inventory table, not just this storeroom. A storeroom without stock
			// therefore filters the list to nothing as long as some other storeroom has stock.
			Cursor query = db.rawQuery("select count(*) from inventory", null);
			query.moveToFirst();
			int inventoryCount = query.getInt(0);
			query.close();
			
			// For example, search "cola" with storeroom "5" builds "(productnum like ? or ...) and
			// productid in (select supplyid from inventory where storeroomid=?)" with args
			// ["%cola%" four times, then "5"]. The storeroom argument is appended last to match
			// its placeholder.
			if(inventoryCount > 0) {
				if(!TextUtils.isEmpty(searchExpression)) {
					sqlWhere += " and ";
				}
				sqlWhere += " productid in (select supplyid from inventory where storeroomid=?)";
				String[] storeroomArgs = new String[] {storeroomid};
				sqlWhereArgs = sqlWhereArgs == null ? storeroomArgs : concat(sqlWhereArgs, storeroomArgs);
			}
		}

		List<DataObject> productList = new ArrayList<DataObject>();
		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, "name");
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject product = new DataObject("PRODUCT");
			product.setValue("PRODUCTNUM", query.getString(query.getColumnIndex("productnum")));
			product.setValue("NAME", query.getString(query.getColumnIndex("name")));
			product.setValue("BARCODE", query.getString(query.getColumnIndex("barcode")));
			product.setValue("PACKBARCODE", query.getString(query.getColumnIndex("packbarcode")));
			product.setValue("PRODUCTID", query.getString(query.getColumnIndex("productid")));

			productList.add(product);
			query.moveToNext();
		}
		query.close();

		return productList;
	}

	/**
	 * Sets wasread and stamps readts with the current time in seconds, whichever value wasRead
	 * has. Returns the number of rows updated.
	 */
	public long updateReadFlag(Integer mobileMsgId, boolean wasRead){
		SQLiteDatabase db = getWritableDatabase();
		ContentValues newValues = new ContentValues();
		newValues.put("wasread", wasRead ? 1 : 0);

		Date readDate = new Date();
		newValues.put("readts", readDate.getTime()/1000);

		return db.update("mobilemsg", newValues, "mobilemsgid = '" + mobileMsgId + "'", null);
	}

	/**
	 * Product list without storeroom filtering.
	 */
	public List<DataObject> getProductList(String searchExpression) {
		return getProductList(searchExpression, null);
	}

	/**
	 * Adds SUGGESTEDPRICE to each product. The LEFT JOIN keeps every product and attaches the
	 * customer's own price where one exists, and IFNULL falls back to the product's salesprice
	 * otherwise. The customer placeholder sits in the JOIN before the WHERE, so its argument goes
	 * first in the array, followed by the four search patterns.
	 */
	public List<DataObject> getProductPriceList(String searchExpression, String customerid) {
		String sqlWhere = "";
		String[] sqlWhereArgs = null;

		//Montando o SQL Query
		if(!TextUtils.isEmpty(searchExpression)){
			sqlWhereArgs = formatArgsToLikeClause(new String[] {searchExpression, searchExpression, searchExpression, searchExpression});
			sqlWhere = " WHERE (productnum like ? or name like ? or barcode like ? or packbarcode like ?) ";
		}

		String query = String.format("SELECT productid, productnum, name, barcode, packbarcode, IFNULL(customerprice.salesprice, product.salesprice) suggestedprice FROM product LEFT JOIN customerprice ON customerprice.supplyid = product.productid AND customerprice.customerid = ? %s ORDER BY name", sqlWhere);
		// String.valueOf turns a null customerid into the text "null" rather than binding a null
		// value.
		String[] customerArgs = new String[] {String.valueOf(customerid)};
		sqlWhereArgs = sqlWhereArgs == null ? customerArgs : concat(customerArgs, sqlWhereArgs);

		List<DataObject> productList = new ArrayList<DataObject>();
		SQLiteDatabase db = getWritableDatabase();
		Cursor result = db.rawQuery(query, sqlWhereArgs);
		result.moveToFirst();
		while (!result.isAfterLast()) {
			DataObject product = new DataObject("PRODUCT");
			product.setValue("PRODUCTNUM", result.getString(result.getColumnIndex("productnum")));
			product.setValue("NAME", result.getString(result.getColumnIndex("name")));
			product.setValue("BARCODE", result.getString(result.getColumnIndex("barcode")));
			product.setValue("PACKBARCODE", result.getString(result.getColumnIndex("packbarcode")));
			product.setValue("PRODUCTID", result.getString(result.getColumnIndex("productid")));
			product.setValue("SUGGESTEDPRICE", result.getDouble(result.getColumnIndex("suggestedprice")));

			productList.add(product);
			result.moveToNext();
		}
		result.close();

		return productList;
	}

	/**
	 * Joins each SR part to the part catalog by supplyid, adding supplynum and the part name as
	 * supplyname. The LEFT JOIN keeps SR parts whose supplyid is missing from the catalog, with
	 * those two values left null.
	 */
	public List<DataObject> getSrPartsList(String srnum) {
		List<DataObject> parts = new ArrayList<DataObject>();
		String query = String.format("SELECT itempart.*, tblpart.supplynum, tblpart.name as supplyname FROM %s as itempart LEFT JOIN %s as tblpart ON tblpart.supplyid = itempart.supplyid WHERE itempart.srnum = ?", EntityName.SR_PART, "part");
		SQLiteDatabase db = getWritableDatabase();
		Cursor query2 = db.rawQuery(query, new String[] {srnum});

		query2.moveToFirst();
		while (!query2.isAfterLast()) {
			DataObject part = new DataObject("SRPART");

			part.setValue("ID", query2.getInt(query2.getColumnIndex("id")));
			part.setValue("SRNUM", query2.getString(query2.getColumnIndex("srnum")));
			part.setValue("SUPPLYID", query2.getString(query2.getColumnIndex("supplyid")));
			part.setValue("SUPPLYNUM", query2.getString(query2.getColumnIndex("supplynum")));
			part.setValue("SUPPLYNAME", query2.getString(query2.getColumnIndex("supplyname")));
			part.setValue("QUANTITY", query2.getDouble(query2.getColumnIndex("quantity")));

			parts.add(part);
			query2.moveToNext();
		}
		query2.close();

		return parts;
	}

	/**
	 * Returns the comments of one SR, new or not.
	 */
	public List<DataObject> getSrCommentsList(String srnum) {
		return getSrCommentsList(srnum, false);
	}

	/**
	 * Builds the where clause from up to two optional pieces. srnum, when non-null, is matched
	 * with LIKE against the raw value; isnew=1 is added when isNew is true; " and " goes between
	 * them only when both are present. With srnum null and isNew false, the selection is an empty
	 * string and every activity is returned. Results are newest first by createdate.
	 */
	public List<DataObject> getSrCommentsList(String srnum, boolean isNew) {
		List<DataObject> comments = new ArrayList<DataObject>();
		SQLiteDatabase db = getWritableDatabase();

		String newItemsSqlClause = isNew ? " isNew=1 " : "";

		String srnumSqlClause = srnum != null ? " srnum like ? " : "";
		String[] srnumArgs = srnum != null ? new String[] {srnum} : null;

		String middleOperatorSqlClause = srnum != null && isNew ? " and " : "";

		Cursor query = db.query(EntityName.SR_ACTIVITY, null, srnumSqlClause + middleOperatorSqlClause + newItemsSqlClause, srnumArgs, null, null, "createdate desc");
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject comment = new DataObject("SRACTIVITY");

			comment.setValue("ID", query.getInt(query.getColumnIndex("id")));
			comment.setValue("ENTITY", EntityName.SR_ACTIVITY);
			comment.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			comment.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			comment.setValue("CREATEDATE", new Date(query.getInt(query.getColumnIndex("createdate")) * 1000L));
			comment.setValue("ENTEREDBY_DISPLAYNAME", query.getString(query.getColumnIndex("enteredby_displayname")));
			comment.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));

			int startSeconds = query.getInt(query.getColumnIndex("starttime"));
			int stopSeconds = query.getInt(query.getColumnIndex("stoptime"));
			// A starttime or stoptime of 0 is treated as not set and returned as null.
			Date startTime = startSeconds != 0 ? new Date(startSeconds * 1000L) : null;
			Date stopTime = stopSeconds != 0 ? new Date(stopSeconds * 1000L) : null;
			comment.setValue("STARTTIME", startTime);
			comment.setValue("STOPTIME", stopTime);
			comment.setValue("LATITUDE", query.getString(query.getColumnIndex("latitude")));
			comment.setValue("LONGITUDE", query.getString(query.getColumnIndex("longitude")));

			comments.add(comment);
			query.moveToNext();
		}
		query.close();

		return comments;
	}


	/*
	 * ACESSOS
	 */

	public DataObject checkOnExistingUser() {


		// Returns the first sysuser row, or null when the table is empty, so callers can tell
		// whether any account is stored locally.
		SQLiteDatabase db = getWritableDatabase();

		String table = "sysuser";

		String[] columns = new String[] {"username", "password", "personnum", "url", "personid", "displayname", "storeroomid", "isTrackingEnabled"};

		Cursor query = db.query(table, columns, null, null, null, null, null);
		query.moveToFirst();
		DataObject userData = null;

		while (!query.isAfterLast()) {
			userData = new DataObject("SYSUSER");
			userData.setValue("USERNAME", query.getString(query.getColumnIndex("username")));
			userData.setValue("PASSWORD", query.getString(query.getColumnIndex("password")));
			userData.setValue("PERSONNUM", query.getString(query.getColumnIndex("personnum")));
			userData.setValue("URL", query.getString(query.getColumnIndex("url")));
			userData.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));
			userData.setValue("DISPLAYNAME", query.getString(query.getColumnIndex("displayname")));
			userData.setValue("STOREROOMID", query.getString(query.getColumnIndex("storeroomid")));
			userData.setValue("ISTRACKINGENABLED", query.getString(query.getColumnIndex("isTrackingEnabled")));

			break;
		}
		query.close();

		return userData;
	}
	
	/**
	 * Returns the number of sysuser rows deleted.
	 */
	public int clearSysUser(){
		SQLiteDatabase db = getWritableDatabase();
		return db.delete("sysuser", null, null);
	}

	/**
	 * Looks up the local account by username and compares the password with String.equals.
	 * AUTH_RESULT is "success" (with all user fields copied), "failed" when the first matching row
	 * has another password, or "not_found" when no row matches. The username goes through
	 * formatArgToLikeClause, so it is matched as a LIKE substring, and a null or empty username
	 * throws IllegalArgumentException.
	 */
	public DataObject authenticateUser(String username, String password) {

		SQLiteDatabase db = getWritableDatabase();

		String table = "sysuser";

		String[] columns = new String[] {"username", "password", "personnum", "url", "personid", "displayname", "storeroomid", "isTrackingEnabled"};

		String selection = "username like ?";
		String[] selectionArgs = new String[] {formatArgToLikeClause(username)};

		Cursor query = db.query(table, columns, selection, selectionArgs, null, null, null);
		DataObject userData = new DataObject("SYSUSER");

		query.moveToFirst();

		while (!query.isAfterLast()) {
			if(password.equals(query.getString(query.getColumnIndex("password")))){

				userData.setValue("AUTH_RESULT", "success");
				userData.setValue("USERNAME", query.getString(query.getColumnIndex("username")));
				userData.setValue("PASSWORD", query.getString(query.getColumnIndex("password")));
				userData.setValue("PERSONNUM", query.getString(query.getColumnIndex("personnum")));
				userData.setValue("URL", query.getString(query.getColumnIndex("url")));
				userData.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));
				userData.setValue("DISPLAYNAME", query.getString(query.getColumnIndex("displayname")));
				userData.setValue("STOREROOMID", query.getString(query.getColumnIndex("storeroomid")));
				userData.setValue("ISTRACKINGENABLED", query.getString(query.getColumnIndex("isTrackingEnabled")));

			}else{
				userData.setValue("AUTH_RESULT", "failed");
			}

			// The break leaves the cursor on the first row, so the isAfterLast check below is
			// false and the result set in the loop is kept.
			break;
		}

		//Did not find the user in the local DB
		if(query.isAfterLast())
			userData.setValue("AUTH_RESULT", "not_found");

		query.close();

		return userData;
	}

	/**
	 * Inserts a sysuser row with every field supplied. Returns the new row id, or -1 when the
	 * insert fails.
	 */
	public long createUser(String username, String newPassword, String personnum, String url, String personid, String displayName, String storeroomid, String isTrackingEnabled) {

		ContentValues newRow = new ContentValues();
		newRow.put("username", username);
		newRow.put("password", newPassword);
		newRow.put("personnum", personnum);
		newRow.put("url", url);
		newRow.put("personid", personid);
		newRow.put("displayname", displayName);
		newRow.put("storeroomid", storeroomid);
		newRow.put("isTrackingEnabled", isTrackingEnabled);
		
		return getWritableDatabase().insert("sysuser", null, newRow);
	}

	/**
	 * Updates the account whose username equals the given value exactly; unlike the lookups, it
	 * does not use LIKE. Returns the number of rows changed.
	 */
	public long updateUser(String username, String newPassword, String personnum, String url, String personid, String displayName, String storeroomid, String isTrackingEnabled) {

		ContentValues newValues = new ContentValues();
		newValues.put("password", newPassword);
		newValues.put("personnum", personnum);
		newValues.put("url", url);
		newValues.put("personid", personid);
		newValues.put("displayname", displayName);
		newValues.put("storeroomid", storeroomid);
		newValues.put("isTrackingEnabled", isTrackingEnabled);

		return getWritableDatabase().update("sysuser", newValues, "username = ?", new String[] {username});
	}

	/**
	 * Matches by personid. String.valueOf(Object) accepts whatever type PERSONID holds and turns
	 * null into "null".
	 */
	public long updatePerson(DataObject person) {

		ContentValues newValues = new ContentValues();
		newValues.put("personnum", (String) person.getValue("PERSONNUM"));
		newValues.put("displayname", (String) person.getValue("DISPLAYNAME"));
		newValues.put("storeroomid", (String) person.getValue("STOREROOMID"));

		return getWritableDatabase().update("sysuser", newValues, "personid = ?", new String[] {String.valueOf((Object) person.getValue("PERSONID"))});
	}

	/**
	 * Applies to every sysuser row. The flag is stored as the text "1" or "0", the form the user
	 * lookups read back with getString.
	 */
	public long updateUserTrackingFlag(boolean isTrackingEnabled) {
		ContentValues newValues = new ContentValues();
		newValues.put("isTrackingEnabled", isTrackingEnabled ? "1" : "0");

		return getWritableDatabase().update("sysuser", newValues, null, null);
	}

	/**
	 * Same lookup as authenticateUser without the password check. An unknown user gives an empty
	 * SYSUSER DataObject rather than null.
	 */
	public DataObject getUserByUserName(String username) {
		String table = "sysuser";
		String[] columns = null;
		String selection = "username like ?";
		String[] selectionArgs = new String[] {formatArgToLikeClause(username)};
		String groupby = null;
		String having = null;
		String orderby = null;

		DataObject result = new DataObject("SYSUSER");
		Cursor query = getWritableDatabase().query(table, columns, selection, selectionArgs, groupby, having, orderby);

		query.moveToFirst();

		while(!query.isAfterLast()){
			result.setValue("USERNAME", query.getString(query.getColumnIndex("username")));
			result.setValue("PASSWORD", query.getString(query.getColumnIndex("password")));
			result.setValue("PERSONNUM", query.getString(query.getColumnIndex("personnum")));
			result.setValue("URL", query.getString(query.getColumnIndex("url")));
			result.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));
			result.setValue("DISPLAYNAME", query.getString(query.getColumnIndex("displayname")));
			result.setValue("STOREROOMID", query.getString(query.getColumnIndex("storeroomid")));
			result.setValue("ISTRACKINGENABLED", query.getString(query.getColumnIndex("isTrackingEnabled")));
			break;
		}

		query.close();

		return result;
	}

	/**
	 * Inserts the supplyorder header, then one supplyorderline per value of the SUPPLYORDERLINES
	 * map, each pointing to the header's new row id. The inserts are not wrapped in a transaction.
	 * STARTDATETIME and FINISHDATETIME are required. The signature columns are written only when
	 * SIGNATUREIMAGE is present.
	 */
	public long createSupplyOrder(DataObject supplyOrder) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();

		Date startDate = (Date) supplyOrder.getValue("STARTDATETIME");
		Date finishDate = (Date) supplyOrder.getValue("FINISHDATETIME");

		newRow.put("personnum", (String) supplyOrder.getValue("PERSONNUM"));
		newRow.put("posid", (String) supplyOrder.getValue("POSID"));
		newRow.put("startdatetime", startDate.getTime()/1000); // Conversion to seconds
		newRow.put("finishdatetime", finishDate.getTime()/1000); // Conversion to seconds
		newRow.put("latitude", (String) supplyOrder.getValue("LATITUDE"));
		newRow.put("longitude", (String) supplyOrder.getValue("LONGITUDE"));

		if(supplyOrder.getValue("SIGNATUREIMAGE") != null){
			newRow.put("signatureimage", (String) supplyOrder.getValue("SIGNATUREIMAGE"));
			newRow.put("signaturename", (String) supplyOrder.getValue("SIGNATURENAME"));
		}

		long orderId = db.insert(EntityName.SUPPLY_ORDER, null, newRow);

		// Only the map's values are used; its keys are ignored. Each QUANTITY must be a Double.
		@SuppressWarnings("unchecked")
		Map<Object, DataObject> lines = (Map<Object, DataObject>) supplyOrder.getValue("SUPPLYORDERLINES");
		Iterator<DataObject> lineIterator = lines.values().iterator();
		while(lineIterator.hasNext()) {
			DataObject orderLine = lineIterator.next();

			newRow = new ContentValues();
			newRow.put("supplyorderid", orderId);
			newRow.put("productnum", (String) orderLine.getValue("PRODUCTNUM"));
			newRow.put("quantity", (Double) orderLine.getValue("QUANTITY"));

			db.insert(EntityName.SUPPLY_ORDER_LINE, null, newRow);
		}

		return orderId;
	}

	/**
	 * SENTTS is required and stored in seconds. MOBILEMSGID and WASREAD must be Integers, since
	 * they are cast before being put.
	 */
	public long addMobileMessage(DataObject message) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		Date sentts = (Date) message.getValue("SENTTS");

		newRow.put("mobilemsgid", (Integer) message.getValue("MOBILEMSGID"));
		newRow.put("sentts", sentts.getTime()/1000);
		newRow.put("msgheader", (String) message.getValue("MSGHEADER"));
		newRow.put("msgtext", (String) message.getValue("MSGTEXT"));
		newRow.put("wasread", (Integer) message.getValue("WASREAD"));

		return db.insert("mobilemsg", null, newRow);
	}

	public void addTrackingEvent(DataObject trackingevent) {
		SQLiteDatabase db = getWritableDatabase();
		// The close below releases only this reference, so the helper's shared connection stays
		// open for other threads.
		db.acquireReference();
		try {
			ContentValues newRow = new ContentValues();
			Date timestamp = (Date) trackingevent.getValue("TIMESTAMP");
			Date locationDate = (Date) trackingevent.getValue("LOCATIONDATE");

			newRow.put("personid", (String) trackingevent.getValue("PERSONID"));
			newRow.put("timestamp", timestamp.getTime() / 1000);
			newRow.put("mobilevisitid", (String) trackingevent.getValue("MOBILEVISITID"));
			newRow.put("latitude", (String) trackingevent.getValue("LATITUDE"));
			newRow.put("longitude", (String) trackingevent.getValue("LONGITUDE"));
			// Missing accuracy is stored as -1 and missing isnearby as 0. Values that are present
			// must be Integers.
			newRow.put("accuracy", trackingevent.getValue("ACCURACY") != null ? (Integer) trackingevent.getValue("ACCURACY") : -1);
			newRow.put("isnearby", trackingevent.getValue("ISNEARBY") != null ? (Integer) trackingevent.getValue("ISNEARBY") : 0);
			newRow.put("provider", (String) trackingevent.getValue("PROVIDER"));
			newRow.put("locationdate", locationDate != null ? locationDate.getTime() / 1000 : null);
			newRow.put("gps", (String) trackingevent.getValue("GPS"));
			newRow.put("battery", (String) trackingevent.getValue("BATTERY"));
			newRow.put("data", (String) trackingevent.getValue("DATA"));
			newRow.put("wifi", (String) trackingevent.getValue("WIFI"));
			// New events start unsent. getTrackingEventsForSync flips them to 1, and
			// cleanUpTrackingEvents deletes the rows at 1.
			newRow.put("issynchronized", 0);
			db.insert(EntityName.TRACKINGEVENT, null, newRow);
		} finally {
			db.close();
		}
	}

	/**
	 * Marks every tracking event as synchronized, then reads all rows at 1. Events inserted after
	 * the update stay at 0 for the next round. Events already at 1 from an earlier round that was
	 * never cleaned up are read again. cleanUpTrackingEvents removes the rows at 1 once they are
	 * sent. The database is closed in finally.
	 */
	public List<DataObject> getTrackingEventsForSync() {
		List<DataObject> trackingEvents = new ArrayList<DataObject>();
		Long locationSeconds;
		SQLiteDatabase db = getWritableDatabase();
		try {
			ContentValues values = new ContentValues();
			values.put("issynchronized", 1);
			db.update(EntityName.TRACKINGEVENT, values, null, null);
			Cursor query = db.query(EntityName.TRACKINGEVENT, null,
					"issynchronized = ?",
					new String[] { String.valueOf(1) }, null, null, null);
			try {
				query.moveToFirst();
				while (!query.isAfterLast()) {
					DataObject trackingevent = new DataObject("TRACKINGEVENT");

					// locationdate may be null, so isNull is checked before getLong and a null
					// column yields a null LOCATIONDATE.
					if (!query.isNull(query.getColumnIndex("locationdate"))) {
						locationSeconds = query.getLong(query.getColumnIndex("locationdate"));
					} else {
						locationSeconds = null;
					}

					trackingevent.setValue("ID", query.getInt(query.getColumnIndex("id"))).setValue("ENTITY", EntityName.TRACKINGEVENT).setValue(
							"PERSONID", query.getString(query.getColumnIndex("personid"))).setValue("TIMESTAMP",
							new Date(query.getInt(query.getColumnIndex("timestamp")) * 1000L)).setValue("MOBILEVISITID",
							query.getString(query.getColumnIndex("mobilevisitid"))).setValue("LATITUDE",
							query.getString(query.getColumnIndex("latitude"))).setValue("LONGITUDE",
							query.getString(query.getColumnIndex("longitude"))).setValue("ACCURACY",
							query.getInt(query.getColumnIndex("accuracy"))).setValue("ISNEARBY",
							query.getInt(query.getColumnIndex("isnearby"))).setValue("PROVIDER",
							query.getString(query.getColumnIndex("provider"))).setValue("LOCATIONDATE",
							locationSeconds != null ? new Date(locationSeconds * 1000) : null).setValue("GPS", query.getString(query.getColumnIndex("gps"))).setValue("BATTERY",
							query.getString(query.getColumnIndex("battery"))).setValue("DATA", query.getString(query.getColumnIndex("data"))).setValue(
							"WIFI", query.getString(query.getColumnIndex("wifi")));

					trackingEvents.add(trackingevent);
					query.moveToNext();
				}
			} finally {
				query.close();
			}
		} finally {
			db.close();
		}

		return trackingEvents;
	}

	/**
	 * Deletes only the rows marked 1 by getTrackingEventsForSync; String.format produces
	 * "issynchronized = 1".
	 */
	public void cleanUpTrackingEvents() {
		SQLiteDatabase db = getWritableDatabase();
		try {
			String sqlWhere = String.format("issynchronized = %s", 1);
			db.delete(EntityName.TRACKINGEVENT, sqlWhere, null);
		} finally {
			db.close();
		}
	}

	public void deleteMobileMessages() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("mobilemsg", null, null);
	}

	public void deleteAssetAuditList() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(EntityName.ASSETAUDIT, null, null);
	}

	/**
	 * Lists messages by read state. wasRead becomes the bound text "1" or "0", and sentts and
	 * readts are rebuilt from seconds.
	 */
	public List<DataObject> getMobileMsgList(boolean wasRead) {
		SQLiteDatabase db = getWritableDatabase();

		String table = "mobilemsg";
		String sqlWhere = "wasread = ?";
		String[] sqlWhereArgs = new String[] {wasRead ? "1" : "0"};

		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, null);

		List<DataObject> mobileMsgList = new ArrayList<DataObject>();

		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject mobileMsg = new DataObject("MOBILEMSG");

			mobileMsg.setValue("MOBILEMSGID", query.getInt(query.getColumnIndex("mobilemsgid")));
			mobileMsg.setValue("ENTITY", "mobilemsg");
			mobileMsg.setValue("MSGHEADER", query.getString(query.getColumnIndex("msgheader")));
			mobileMsg.setValue("MSGTEXT", query.getString(query.getColumnIndex("msgtext")));

			int seconds = query.getInt(query.getColumnIndex("sentts"));
			mobileMsg.setValue("SENTTS", new Date(seconds * 1000L));
			seconds = query.getInt(query.getColumnIndex("readts"));
			mobileMsg.setValue("READTS", new Date(seconds * 1000L));

			mobileMsg.setValue("WASREAD", query.getInt(query.getColumnIndex("wasread")));

			mobileMsgList.add(mobileMsg);
			query.moveToNext();
		}
		query.close();

		return mobileMsgList;
	}

	/**
	 * Reads every asset audit with its table name as ENTITY, so results can be matched against
	 * deleteSuccessEntries after sending.
	 */
	public List<DataObject> getAssetAuditList() {
		SQLiteDatabase db = getWritableDatabase();

		String table = EntityName.ASSETAUDIT;
		String groupby = null;
		String having = null;
		String orderby = null;


		Cursor query = db.query(table, null, null, null, groupby, having, orderby);

		List<DataObject> assetAuditList = new ArrayList<DataObject>();

		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject assetAudit = new DataObject("ASSETAUDIT");

			assetAudit.setValue("ID", query.getInt(query.getColumnIndex("id")));
			assetAudit.setValue("ENTITY", EntityName.ASSETAUDIT);
			assetAudit.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));

			int seconds = query.getInt(query.getColumnIndex("timestamp"));
			assetAudit.setValue("TIMESTAMP", new Date(seconds * 1000L));

			assetAudit.setValue("CSVDATA", query.getString(query.getColumnIndex("csvdata")));

			assetAuditList.add(assetAudit);
			query.moveToNext();
		}
		query.close();

		return assetAuditList;
	}

	/**
	 * Counts all error rows. The private overload can restrict the count to one entity.
	 */
	public int countErrors() {
		return countErrors(null);
	}

	/**
	 * A non-empty source gives "select count(*) from errorlist where entity = ?" with source
	 * bound; otherwise the whole table is counted.
	 */
	private int countErrors(String source) {
		int result = 0;

		SQLiteDatabase db = getWritableDatabase();

		String query = "select count(*) from errorlist";
		String[] args = null;

		if (!TextUtils.isEmpty(source)) {
			query += " where entity = ?";
			args = new String[]{source};
		}

		Cursor query1 = db.rawQuery(query, args);
		query1.moveToFirst();
		result = query1.getInt(0);
		query1.close();

		return result;
	}

	public List<DataObject> getErrorList() {
		return getErrorList(null);
	}

	/**
	 * A non-empty source filters by entity; null or empty returns every stored error.
	 */
	private List<DataObject> getErrorList(String source) {
		SQLiteDatabase db = getWritableDatabase();

		String table = "errorlist";
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		if (!TextUtils.isEmpty(source)) {
			sqlWhereArgs = new String[]{source};
			sqlWhere = "entity = ?";
		}

		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, null);

		List<DataObject> errorList = new ArrayList<DataObject>();

		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject error = new DataObject("ERRORLIST");
			error.setValue("ERROR", query.getString(query.getColumnIndex("error")));
			error.setValue("ENTITY", query.getString(query.getColumnIndex("entity")));
			error.setValue("ENTITYPK", query.getInt(query.getColumnIndex("entitypk")));
			errorList.add(error);
			query.moveToNext();
		}
		query.close();

		return errorList;
	}

	public long addProblem(DataObject problem) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		newRow.put("problemid", (String) problem.getValue("PROBLEMID"));
		newRow.put("problemnum", (String) problem.getValue("PROBLEMNUM"));

		return db.insert("problem", null, newRow);
	}

	/**
	 * Lists problems ordered by problemnum, optionally filtered by a "%text%" match on problemnum.
	 */
	public List<DataObject> getProblemList(String searchExpression) {
		SQLiteDatabase db = getWritableDatabase();

		String table = "problem";
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		if (!TextUtils.isEmpty(searchExpression)) {
			sqlWhereArgs = new String[]{formatArgToLikeClause(searchExpression)};
			sqlWhere = "problemnum like ?";
		}
		List<DataObject> problemList = new ArrayList<DataObject>();

		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, "problemnum");
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject problem = new DataObject("PROBLEM");
			problem.setValue("PROBLEMID", query.getString(query.getColumnIndex("problemid")));
			problem.setValue("PROBLEMNUM", query.getString(query.getColumnIndex("problemnum")));
			problemList.add(problem);

			query.moveToNext();
		}
		query.close();

		return problemList;
	}

	public int cleanUpProblems() {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete("problem", null, null);
	}

	public long addCauseSolution(DataObject causeSolution) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		newRow.put("causesolutionid", (String) causeSolution.getValue("CAUSESOLUTIONID"));
		newRow.put("cause", (String) causeSolution.getValue("CAUSE"));
		newRow.put("solution", (String) causeSolution.getValue("SOLUTION"));
		newRow.put("problemid", (String) causeSolution.getValue("PROBLEMID"));
		return db.insert("causesolution", null, newRow);
	}

	/**
	 * problemId is required and checked before any query. With a search, the LIKE group is
	 * parenthesized so the OR cannot escape the problemid condition. Results are ordered by cause.
	 */
	public List<DataObject> getCauseSolutionList(String searchExpression, String problemId) {
		SQLiteDatabase db = getWritableDatabase();
		String table = "causesolution";
		String sqlWhere;
		String[] sqlWhereArgs;

		if (TextUtils.isEmpty(problemId)) {
			throw new IllegalArgumentException("problemId cannot be null or empty");
		}
		if (searchExpression == null || "".equals(searchExpression)) {
			sqlWhere = "problemid = ?";
			sqlWhereArgs = new String[]{problemId};
		} else {
			sqlWhere = "problemid = ? and (cause like ? or solution like ?)";
			sqlWhereArgs = new String[]{
					problemId, formatArgToLikeClause(searchExpression), formatArgToLikeClause(searchExpression)};
		}

		List<DataObject> causeSolutionList = new ArrayList<DataObject>();

		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, "cause");
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject causeSolution = new DataObject("CAUSESOLUTION");
			causeSolution.setValue("CAUSESOLUTIONID", query.getString(query.getColumnIndex("causesolutionid")));
			causeSolution.setValue("CAUSE", query.getString(query.getColumnIndex("cause")));
			causeSolution.setValue("SOLUTION", query.getString(query.getColumnIndex("solution")));
			causeSolution.setValue("PROBLEMID", query.getString(query.getColumnIndex("problemid")));
			causeSolutionList.add(causeSolution);

			query.moveToNext();
		}
		query.close();

		return causeSolutionList;
	}

	public int cleanUpCauseSolutions() {
		SQLiteDatabase db = getWritableDatabase();
		return db.delete("causesolution", null, null);
	}

	/**
	 * Marks an SR as resolved. It stores the chosen problem and cause or solution, status
	 * "Resolvido", enddate as the current time in seconds, and the visit it was resolved in. That
	 * status hides the SR from getSrList and makes getResolvedSrs return it. Returns the rows
	 * updated.
	 */
	public int updateSrToSolved(String srnum, String problemId, String causeSolutionId, Integer mobileVisitId) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		newRow.put("problemid", problemId);
		newRow.put("causesolutionid", causeSolutionId);
		newRow.put("status", "Resolvido");
		newRow.put("enddate", new Date().getTime()/1000);
		newRow.put("mobilevisitid", mobileVisitId);

		String where = "srnum = ?";
		String[] whereArgs = new String[] {srnum};

		return db.update(EntityName.SR, newRow, where, whereArgs);
	}

	/**
	 * Reads each resolved SR with the fields written by updateSrToSolved plus its descriptive
	 * fields. A createdate of 0 is returned as null, while enddate is always turned into a Date.
	 */
	public List<DataObject> getResolvedSrs() {
		List<DataObject> resolvedSrs = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.SR, null, "status = 'Resolvido'", null, null, null, null);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject sr = new DataObject("SR");
			sr.setValue("ID", query.getInt(query.getColumnIndex("id")));
			sr.setValue("ENTITY", EntityName.SR);
			sr.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			sr.setValue("STATUS", query.getString(query.getColumnIndex("status")));
			sr.setValue("PROBLEMID", query.getString(query.getColumnIndex("problemid")));
			sr.setValue("CAUSESOLUTIONID", query.getString(query.getColumnIndex("causesolutionid")));
			sr.setValue("ENDDATE", new Date(query.getInt(query.getColumnIndex("enddate")) * 1000L));
			sr.setValue("CUST_TRADINGNAME", query.getString(query.getColumnIndex("cust_tradingname")));
			sr.setValue("ASSET_ASSETNUM", query.getString(query.getColumnIndex("asset_assetnum")));
			sr.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));
			sr.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			sr.setValue("CUSTOMERID", query.getString(query.getColumnIndex("customerid")));
			sr.setValue("ASSETID", query.getString(query.getColumnIndex("assetid")));
			sr.setValue("OWNERID", query.getString(query.getColumnIndex("ownerid")));
			sr.setValue("STATUS", query.getString(query.getColumnIndex("status")));
			sr.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			sr.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")));
			Integer createDate = query.getInt(query.getColumnIndex("createdate"));
			sr.setValue("CREATEDATE", createDate != null && !createDate.equals(0) ? new Date(createDate * 1000L) : null);

			resolvedSrs.add(sr);
			query.moveToNext();
		}
		query.close();

		return resolvedSrs;
	}

	/**
	 * Returns the raw srpart rows of one SR without the catalog join that getSrPartsList adds.
	 */
	public List<DataObject> getSrParts(String srnum) {
		List<DataObject> srParts = new ArrayList<DataObject>();
		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query("srpart", null, "srnum = ?", new String[] {String.valueOf(srnum)}, null, null, null, null);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject srPart = new DataObject("srpart");

			srPart.setValue("ID", query.getInt(query.getColumnIndex("id")));
			srPart.setValue("SUPPLYID", query.getString(query.getColumnIndex("supplyid")));
			srPart.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			srPart.setValue("QUANTITY", query.getDouble(query.getColumnIndex("quantity")));

			srParts.add(srPart);

			query.moveToNext();
		}

		query.close();
		return srParts;
	}

	/**
	 * Stores a meter with its last reading. LASTREADINGDATE is required. newreading stays unset,
	 * which keeps the meter out of getAssetMetersWithNewReading.
	 */
	public void addAssetMeter(DataObject meter) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();

		newRow.put("assetmeterid", (String) meter.getValue("ASSETMETERID"));
		newRow.put("productid", (String) meter.getValue("PRODUCTID"));
		newRow.put("productname", (String) meter.getValue("PRODUCTNAME"));
		newRow.put("productorder", (String) meter.getValue("PRODUCTORDER"));
		newRow.put("posid", (String) meter.getValue("POSID"));
		newRow.put("lastreading", (Integer) meter.getValue("LASTREADING"));

		Date lastReadingDate = (Date) meter.getValue("LASTREADINGDATE");
		newRow.put("lastreadingdate", lastReadingDate.getTime()/1000);

		db.insert(EntityName.ASSET_METER, null, newRow);
	}

	/**
	 * Sorting by productorder*1 first puts numeric values in numeric order, so "2" comes before
	 * "10", which plain text order would reverse. The second key orders ties by text.
	 */
	public List<DataObject> getAssetMeterList(String posid) {
		SQLiteDatabase db = getWritableDatabase();
		String table = EntityName.ASSET_METER;
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		if(!TextUtils.isEmpty(posid)) {
			sqlWhere = "posid = ?";
			sqlWhereArgs = new String[]{ posid };
		}
		String orderBy = "productorder*1 asc, productorder asc";

		List<DataObject> meterList = new ArrayList<DataObject>();
		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, orderBy);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject meter = new DataObject("ASSETMETER");
			meter.setValue("ASSETMETERID", query.getString(query.getColumnIndex("assetmeterid")));
			meter.setValue("PRODUCTID", query.getString(query.getColumnIndex("productid")));
			meter.setValue("PRODUCTNAME", query.getString(query.getColumnIndex("productname")));
			meter.setValue("PRODUCTORDER", query.getString(query.getColumnIndex("productorder")));
			meter.setValue("POSID", query.getString(query.getColumnIndex("posid")));
			meter.setValue("LASTREADING", query.getInt(query.getColumnIndex("lastreading")));
			meter.setValue("LASTREADINGDATE", new Date(query.getInt(query.getColumnIndex("lastreadingdate")) * 1000L));

			meterList.add(meter);

			query.moveToNext();
		}
		query.close();

		return meterList;
	}

	/**
	 * Only meters that received a reading through createPosRead have newreading set, so this lists
	 * the readings waiting to be sent.
	 */
	public List<DataObject> getAssetMetersWithNewReading() {
		List<DataObject> meterList = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.ASSET_METER, null, "newreading is not null", null, null, null, null);

		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject meter = new DataObject("ASSETMETER");

			meter.setValue("ID", query.getInt(query.getColumnIndex("id")));
			meter.setValue("ENTITY", EntityName.ASSET_METER);
			meter.setValue("ASSETMETERID", query.getString(query.getColumnIndex("assetmeterid")));
			meter.setValue("PRODUCTID", query.getString(query.getColumnIndex("productid")));
			meter.setValue("PRODUCTNAME", query.getString(query.getColumnIndex("productname")));
			meter.setValue("PRODUCTORDER", query.getString(query.getColumnIndex("productorder")));
			meter.setValue("POSID", query.getString(query.getColumnIndex("posid")));
			meter.setValue("LASTREADING", query.getInt(query.getColumnIndex("lastreading")));
			meter.setValue("LASTREADINGDATE", new Date(query.getInt(query.getColumnIndex("lastreadingdate")) * 1000L));
			meter.setValue("NEWREADING", query.getInt(query.getColumnIndex("newreading")));
			meter.setValue("NEWREADINGDATE", new Date(query.getInt(query.getColumnIndex("newreadingdate")) * 1000L));

			meterList.add(meter);

			query.moveToNext();
		}

		query.close();
		return meterList;
	}

	/**
	 * Validates both arguments before touching the database. A bad meter inside createPosRead
	 * therefore throws, and the surrounding transaction rolls back the posread insert as well.
	 * newreadingdate is stamped with the current seconds.
	 */
	private void updateAssetMeterReading(String assetMeterId, Integer reading) {
		if (TextUtils.isEmpty(assetMeterId)) {
			throw new IllegalArgumentException("assetMeterId can't be empty");
		}
		if (reading == null) {
			throw new IllegalArgumentException("newReading can't be null");
		}
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newRow = new ContentValues();
		newRow.put("newreading", reading);
		newRow.put("newreadingdate", new Date().getTime()/1000);

		String[] args = new String[] {assetMeterId};
		db.update(EntityName.ASSET_METER, newRow, "assetmeterid = ?", args);
	}

	/**
	 * Inserts a posread row and records each meter's AMOUNT as its new reading, all in one
	 * transaction. A null nonBillableAmount is stored as 0, and counterReset counts as true only
	 * when it is Boolean.TRUE. The insert's row id is narrowed to int before being returned as
	 * long.
	 */
	public long createPosRead(final Integer nonBillableAmount, final Integer totalCount,
			final Boolean counterReset, final String posId, final String posName, final String assetNum,
			final String personId, final boolean isJuno, final Integer mobileVisitId,
			final Collection<DataObject> assetmeters) {

		return doInTransactionWithResult(new TransactionalResultCommand<Integer>() {
			@Override
			public Integer execute() {
				ContentValues newRow = new ContentValues();
				newRow.put("nonbillableamount", nonBillableAmount == null ? 0 : nonBillableAmount);
				newRow.put("totalcount", totalCount);
				newRow.put("counterreset", Boolean.TRUE.equals(counterReset) ? 1 : 0);
				newRow.put("posid", posId);
				newRow.put("posname", posName);
				newRow.put("assetnum", assetNum);
				newRow.put("personid", personId);
				newRow.put("isjuno", isJuno ? 1 : 0);
				newRow.put("mobilevisitid", mobileVisitId);

				final int id = (int) getWritableDatabase().insert(EntityName.POSREAD, null, newRow);

				// update asset meter
				for (DataObject meter : assetmeters) {
					updateAssetMeterReading((String) meter.getValue("ASSETMETERID"), (Integer) meter.getValue("AMOUNT"));
				}
				return id;
			}
		});
	}

	/**
	 * Fills the contact and comment columns of an existing posread found by id. id must not be
	 * null.
	 */
	public void addCommentsToPosRead(Long id, String name, String physicalid, String email, String comments) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newValues = new ContentValues();
		newValues.put("name", name);
		newValues.put("physicalid", physicalid);
		newValues.put("email", email);
		newValues.put("comments", comments);

		db.update(EntityName.POSREAD, newValues, "id = ?", new String[] {id.toString()});
	}

	/**
	 * A null signature leaves the row unchanged.
	 */
	public void addSignatureToPosRead(Long id, String signature) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newValues = new ContentValues();
		if(signature != null){
			newValues.put("signature", signature);

			db.update(EntityName.POSREAD, newValues, "id = ?", new String[] {id.toString()});
		}
	}

	/**
	 * Maps the current cursor row. The caller positions and closes the cursor. Both boolean
	 * columns are read as 1 for true.
	 */
	private DataObject getPosRead(Cursor query) {
		DataObject posRead = new DataObject("POSREAD");

		posRead.setValue("ID", query.getInt(query.getColumnIndex("id")));
		posRead.setValue("ENTITY", EntityName.POSREAD);
		posRead.setValue("POSID", query.getString(query.getColumnIndex("posid")));
		posRead.setValue("POSNAME", query.getString(query.getColumnIndex("posname")));
		posRead.setValue("ASSETNUM", query.getString(query.getColumnIndex("assetnum")));
		posRead.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));
		posRead.setValue("NONBILLABLEAMOUNT", query.getInt(query.getColumnIndex("nonbillableamount")));
		posRead.setValue("TOTALCOUNT", query.getInt(query.getColumnIndex("totalcount")));
		posRead.setValue("COUNTERRESET", query.getInt(query.getColumnIndex("counterreset")) == 1);
		posRead.setValue("SIGNATURE", query.getString(query.getColumnIndex("signature")));
		posRead.setValue("NAME", query.getString(query.getColumnIndex("name")));
		posRead.setValue("EMAIL", query.getString(query.getColumnIndex("email")));
		posRead.setValue("COMMENTS", query.getString(query.getColumnIndex("comments")));
		posRead.setValue("PHYSICALID", query.getString(query.getColumnIndex("physicalid")));
		posRead.setValue("ISJUNO", query.getInt(query.getColumnIndex("isjuno")) == 1);
		posRead.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")));

		return posRead;
	}

	/**
	 * Returns the first posread for the posid, or null when there is none, unlike loadPos, which
	 * returns an empty object.
	 */
	public DataObject getPosRead(String posid) {
		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.POSREAD, null, "posid = ?", new String[] {posid}, null, null, null);
		query.moveToFirst();
		DataObject posRead = null;

		if (!query.isAfterLast())
			posRead = getPosRead(query);

		query.close();

		return posRead;
	}

	public List<DataObject> getPosReadList() {
		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.POSREAD, null, null, null, null, null, null);

		List<DataObject> posreadList = new ArrayList<DataObject>();
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject posRead = getPosRead(query);
			posreadList.add(posRead);
			query.moveToNext();
		}
		query.close();

		return posreadList;
	}

	/**
	 * Keeps only the posread rows whose ids appear in newentries, then only the asset meters whose
	 * posid belongs to a remaining posread. With no entries, both tables are emptied. For example,
	 * entries with ids 2 and 5 delete every other posread; if the rows left both have posid "P1",
	 * only meters for "P1" remain, and the repeated posid simply repeats a placeholder.
	 */
	public void cleanUpReadingsData(JSONArray newentries) {
		if(newentries == null || newentries.length() == 0 ) {
			delete(EntityName.POSREAD, null, null);
			delete(EntityName.ASSET_METER, null, null);
			return;
		}

		String[] whereArgs = buildArgsArray(newentries, "id");
		String where = "id not in " + buildArrayPlaceholder(whereArgs.length);


		delete(EntityName.POSREAD, where, whereArgs);

		List<DataObject> posReadList = getPosReadList();
		if(posReadList == null || posReadList.size() == 0) {
			delete(EntityName.ASSET_METER, null, null);
			return;
		}

		whereArgs = new String[posReadList.size()];
		for(int i = 0; i < posReadList.size(); i++) {
			whereArgs[i] = (String) posReadList.get(i).getValue("POSID");
		}

		where = "posid not in " + buildArrayPlaceholder(whereArgs.length);
		delete(EntityName.ASSET_METER, where, whereArgs);
	}

	/**
	 * Stores one payout stamped with the current time in seconds; the twelve audit amounts may be
	 * null. insertOrThrow raises SQLException on failure instead of returning -1.
	 */
	public void createPosPayOut(final String posId,
			final String assetNum,
			final String personId,
			final boolean isReset,
			final String bagSeal,
			final String removedSeal,
			final String placedSeal,
			final String comments,
			final boolean isJuno,
			final int mobileVisitId,
			final Double auditMoneyInTheTubes01,
			final Double auditMoneyToTheTubes02,
			final Double auditMoneyToTheBox03,
			final Double auditChangeReturn04,
			final Double auditExcess05,
			final Double auditReleaseOfTubes06,
			final Double auditFillingTubes07,
			final Double auditCashSales08,
			final Double auditCashedBills09,
			final Double auditChargeKey10,
			final Double auditSalesWithKey11,
			final Double auditMoneyDispensedManually12) {

		long date = new Date().getTime()/1000;
		ContentValues newRow = new ContentValues();
		newRow.put("date",date);
		newRow.put("posid", posId);
		newRow.put("assetnum", assetNum);
		newRow.put("personid", personId);
		newRow.put("isreset", isReset ? 1 : 0);
		newRow.put("bagseal", bagSeal);
		newRow.put("removedseal", removedSeal);
		newRow.put("placedseal", placedSeal);
		newRow.put("comments", comments);
		newRow.put("isjuno", isJuno ? 1 : 0);
		newRow.put("mobilevisitid", mobileVisitId);
		newRow.put("auditmoneyinthetubes01", auditMoneyInTheTubes01);
		newRow.put("auditmoneytothetubes02", auditMoneyToTheTubes02);
		newRow.put("auditmoneytothebox03", auditMoneyToTheBox03);
		newRow.put("auditchangereturn04", auditChangeReturn04);
		newRow.put("auditexcess05", auditExcess05);
		newRow.put("auditreleaseoftubes06", auditReleaseOfTubes06);
		newRow.put("auditfillingtubes07", auditFillingTubes07);
		newRow.put("auditcashsales08", auditCashSales08);
		newRow.put("auditcashedbills09", auditCashedBills09);
		newRow.put("auditchargekey10", auditChargeKey10);
		newRow.put("auditsaleswithkey11", auditSalesWithKey11);
		newRow.put("auditmoneydispensedmanually12", auditMoneyDispensedManually12);

		getWritableDatabase().insertOrThrow(EntityName.POSPAYOUT, null, newRow);
	}

	/**
	 * Reads every payout. date uses getLong, and the audit amounts are read back as doubles.
	 */
	public List<DataObject> getPosPayOuts() {
		List<DataObject> posPayOuts = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.POSPAYOUT, null, null, null, null, null, null);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject posPayOut = new DataObject(EntityName.POSPAYOUT)
				.setValue("ID", query.getInt(query.getColumnIndex("id")))
				.setValue("ENTITY", EntityName.POSPAYOUT)
				.setValue("POSID", query.getString(query.getColumnIndex("posid")))
				.setValue("DATE", new Date(query.getLong(query.getColumnIndex("date")) * 1000L))
				.setValue("ASSETNUM", query.getString(query.getColumnIndex("assetnum")))
				.setValue("PERSONID", query.getString(query.getColumnIndex("personid")))
				.setValue("ISRESET", query.getInt(query.getColumnIndex("isreset")) == 1)
				.setValue("BAGSEAL", query.getString(query.getColumnIndex("bagseal")))
				.setValue("REMOVEDSEAL", query.getString(query.getColumnIndex("removedseal")))
				.setValue("PLACEDSEAL", query.getString(query.getColumnIndex("placedseal")))
				.setValue("COMMENTS", query.getString(query.getColumnIndex("comments")))
				.setValue("ISJUNO", query.getInt(query.getColumnIndex("isjuno")) == 1)
				.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")))
				.setValue("AUDITMONEYINTHETUBES01", query.getDouble(query.getColumnIndex("auditmoneyinthetubes01")))
				.setValue("AUDITMONEYTOTHETUBES02", query.getDouble(query.getColumnIndex("auditmoneytothetubes02")))
				.setValue("AUDITMONEYTOTHEBOX03", query.getDouble(query.getColumnIndex("auditmoneytothebox03")))
				.setValue("AUDITCHANGERETURN04", query.getDouble(query.getColumnIndex("auditchangereturn04")))
				.setValue("AUDITEXCESS05", query.getDouble(query.getColumnIndex("auditexcess05")))
				.setValue("AUDITRELEASEOFTUBES06", query.getDouble(query.getColumnIndex("auditreleaseoftubes06")))
				.setValue("AUDITFILLINGTUBES07", query.getDouble(query.getColumnIndex("auditfillingtubes07")))
				.setValue("AUDITCASHSALES08", query.getDouble(query.getColumnIndex("auditcashsales08")))
				.setValue("AUDITCASHEDBILLS09", query.getDouble(query.getColumnIndex("auditcashedbills09")))
				.setValue("AUDITCHARGEKEY10", query.getDouble(query.getColumnIndex("auditchargekey10")))
				.setValue("AUDITSALESWITHKEY11", query.getDouble(query.getColumnIndex("auditsaleswithkey11")))
				.setValue("AUDITMONEYDISPENSEDMANUALLY12", query.getDouble(query.getColumnIndex("auditmoneydispensedmanually12")));

			posPayOuts.add(posPayOut);
			query.moveToNext();
		}

		query.close();
		return posPayOuts;
	}


	/*
	 * Juno Cache
	 */

	public void createJunoCache(UUID guid, String machineId, String deviceName,
		final String reportSource, int reportConsistency, final String data) {
		// Stores a report with issynchronized 0 and no posid; promoteJunoCache later attaches it
		// to a pos. cleanUpJunoCache deletes rows still without a posid, so a report must be
		// promoted before the next clean-up to survive.
		final long timestamp = new Date().getTime() / 1000;

		ContentValues newRow = new ContentValues();
		newRow.put("guid", guid.toString());
		newRow.put("timestamp", timestamp);
		newRow.put("machineid", machineId);
		newRow.put("devicename", deviceName);
		newRow.put("reportsource", reportSource);
		newRow.put("reportconsistency", reportConsistency);
		newRow.put("data", data);
		newRow.put("issynchronized", 0);

		getWritableDatabase().insertOrThrow(EntityName.JUNOCACHE, null, newRow);
	}

	/**
	 * Links the cached report with this guid to a pos. getJunoCache finds reports only through
	 * posid.
	 */
	public void promoteJunoCache(UUID guid, String posId) {
		ContentValues newValues = new ContentValues();
		newValues.put("posid", posId);

		getWritableDatabase().update(EntityName.JUNOCACHE, newValues, "guid = ?", new String[] {guid.toString()});
	}

	/**
	 * Returns the newest report for the pos (timestamp desc, limit 1), or null when there is none
	 * or it is older than the window. For example, with now at 1000000 ms the cutoff is 1000000 -
	 * 900000 = 100000 ms. A row stamped 99 seconds (99000 ms) is then expired, while one at 101
	 * seconds is returned.
	 */
	public DataObject getJunoCache(final String posId) {
		final long outdatedMilliseconds = new Date().getTime() - JUNO_CACHE_EXPIRATION_MINUTES * 1000 * 60;
		final String sqlWhere = "posid = ?";
		Cursor query = getWritableDatabase().query(EntityName.JUNOCACHE, null, sqlWhere,
				new String[] {String.valueOf(posId)}, null, null, "timestamp desc", "1");
		try {
			query.moveToFirst();
			if (query.isAfterLast()) {
				return null;
			}
			// timestamp is stored in seconds, so it is scaled to milliseconds before being
			// compared with the millisecond cutoff.
			Date timeStamp = new Date(query.getLong(query.getColumnIndex("timestamp")) * 1000L);
			if (timeStamp.getTime() < outdatedMilliseconds) {
				return null;
			}
			return new DataObject(EntityName.JUNOCACHE)
				.setValue("ID", query.getInt(query.getColumnIndex("id")))
				.setValue("GUID", query.getString(query.getColumnIndex("guid")))
				.setValue("TIMESTAMP", timeStamp)
				.setValue("MACHINEID", query.getString(query.getColumnIndex("machineid")))
				.setValue("DEVICENAME", query.getString(query.getColumnIndex("devicename")))
				.setValue("REPORTSOURCE", query.getString(query.getColumnIndex("reportsource")))
				.setValue("REPORTCONSISTENCY", query.getInt(query.getColumnIndex("reportconsistency")))
				.setValue("DATA", query.getString(query.getColumnIndex("data")))
				.setValue("POSID", query.getString(query.getColumnIndex("posid")))
				.setValue("ISSYNCHRONIZED", query.getInt(query.getColumnIndex("issynchronized")) != 0);
		} finally {
			query.close();
		}
	}

	/**
	 * Lists reports not yet marked synchronized. Unlike getJunoCache, TIMESTAMP here is the raw
	 * seconds value as an Integer, not a Date.
	 */
	public List<DataObject> getJunoCacheList() {
		List<DataObject> junoCache = new ArrayList<DataObject>();
		Cursor query = getWritableDatabase().query(EntityName.JUNOCACHE, null, "issynchronized = 0",
				null, null, null, null);
		try {
			query.moveToFirst();
			while (!query.isAfterLast()) {
				DataObject item = new DataObject(EntityName.JUNOCACHE)
					.setValue("ID", query.getInt(query.getColumnIndex("id")))
					.setValue("GUID", query.getString(query.getColumnIndex("guid")))
					.setValue("TIMESTAMP", query.getInt(query.getColumnIndex("timestamp")))
					.setValue("MACHINEID", query.getString(query.getColumnIndex("machineid")))
					.setValue("DEVICENAME", query.getString(query.getColumnIndex("devicename")))
					.setValue("REPORTSOURCE", query.getString(query.getColumnIndex("reportsource")))
					.setValue("REPORTCONSISTENCY", query.getInt(query.getColumnIndex("reportconsistency")))
					.setValue("DATA", query.getString(query.getColumnIndex("data")))
					.setValue("POSID", query.getString(query.getColumnIndex("posid")))
					.setValue("ISSYNCHRONIZED", query.getInt(query.getColumnIndex("issynchronized")) != 0);
				junoCache.add(item);
				query.moveToNext();
			}
		} finally {
			query.close();
		}
		return junoCache;
	}

	/**
	 * Runs three steps in order: delete promoted reports older than the window, mark the remaining
	 * promoted ones as synchronized, then delete every unpromoted report. Afterwards every row has
	 * a posid and issynchronized 1, so getJunoCacheList sees only reports created later. The
	 * cutoff is converted to seconds to match the column: 1000000 ms now gives 100000 ms, i.e. 100
	 * seconds.
	 */
	public void cleanUpJunoCache() {
		final long outdatedMilliseconds = new Date().getTime() - JUNO_CACHE_EXPIRATION_MINUTES * 1000 * 60;
		final long outdatedSeconds = outdatedMilliseconds / 1000;
		final String sqlWhereUsed = String.format("posid is not null and timestamp < %s", outdatedSeconds);
		getWritableDatabase().delete(EntityName.JUNOCACHE, sqlWhereUsed, null);
		final String sqlUpdateReports = String.format("update %s set issynchronized = 1 where posid is not null",
			EntityName.JUNOCACHE);
		getWritableDatabase().execSQL(sqlUpdateReports);
		final String sqlWhereUnused = "posid is null";
		getWritableDatabase().delete(EntityName.JUNOCACHE, sqlWhereUnused, null);
	}


	/*
	 * Juno Protocol
	 */

	public List<DataObject> getJunoProtocolList() {
		// Returns only the protocols with isdirty 1, i.e. those written through upsertJunoProtocol
		// or loaded with that flag.
		Cursor query = getWritableDatabase().query(EntityName.JUNOPROTOCOL, null, "isdirty = 1", null, null, null, null);

		List<DataObject> junoProtocolList = new ArrayList<DataObject>();
		try {
			query.moveToFirst();
			while (!query.isAfterLast()) {
				DataObject junoProtocol = new DataObject(EntityName.JUNOPROTOCOL)
				.setValue("ID", query.getInt(query.getColumnIndex("id")))
				.setValue("ASSETID", query.getString(query.getColumnIndex("assetid")))
				.setValue("PROTOCOL", query.getString(query.getColumnIndex("protocol")))
				.setValue("ISDIRTY", 1 == query.getInt(query.getColumnIndex("isdirty")));

				junoProtocolList.add(junoProtocol);
				query.moveToNext();
			}
		} finally {
			query.close();
		}

		return junoProtocolList;
	}

	/**
	 * Returns the protocol of the first row for the asset, or null when there is none.
	 */
	public String getJunoProtocol(final String assetId) {
		Cursor query = getWritableDatabase().query(EntityName.JUNOPROTOCOL, null, "assetid = ?",
				new String[] {assetId}, null, null, null);
		try {
			query.moveToFirst();
			if (query.isAfterLast()) {
				return null;
			}
			return query.getString(query.getColumnIndex("protocol"));
		} finally {
			query.close();
		}
	}

	/**
	 * replace() issues INSERT OR REPLACE, so a row that conflicts on a unique constraint is
	 * removed before the new one goes in. isdirty 1 puts the protocol in getJunoProtocolList.
	 */
	public void upsertJunoProtocol(String assetId, String protocol) {
		ContentValues newRow = new ContentValues();
		newRow.put("assetid", assetId);
		newRow.put("protocol", protocol);
		newRow.put("isdirty", 1);

		getWritableDatabase().replace(EntityName.JUNOPROTOCOL, null, newRow);
	}

	/**
	 * Stores the protocol with the ISDIRTY value as given, which must be an Integer.
	 */
	public void addJunoProtocol(DataObject junoProtocol) {
		ContentValues newRow = new ContentValues();
		newRow.put("assetid", (String) junoProtocol.getValue("ASSETID"));
		newRow.put("protocol", (String) junoProtocol.getValue("PROTOCOL"));
		newRow.put("isdirty", (Integer) junoProtocol.getValue("ISDIRTY"));

		getWritableDatabase().insert(EntityName.JUNOPROTOCOL, null, newRow);
	}

	public int cleanUpJunoProtocol() {
		return getWritableDatabase().delete(EntityName.JUNOPROTOCOL, null, null);
	}


	/*
	 * Sales Order & Supplies
	 */

	public List<DataObject> getSalesOrders() {
		// The initial capacity only presizes the list; orders are read in table order.
		List<DataObject> queue = new ArrayList<DataObject>(20);
		Cursor query = getWritableDatabase().query(EntityName.SALESORDER, null, null, null, null, null, null);

		query.moveToFirst();
		while (!query.isAfterLast()) {
			final DataObject salesOrder = new DataObject("SALESORDER")
				.setValue("ID", query.getInt(query.getColumnIndex("id")))
				.setValue("ENTITY", EntityName.SALESORDER)
				.setValue("CUSTOMERID", query.getInt(query.getColumnIndex("customerid")))
				.setValue("CREATEDATE", new Date(query.getInt(query.getColumnIndex("createdate")) * 1000L))
				.setValue("SIGNATURE", query.getString(query.getColumnIndex("signature")))
				.setValue("SIGNATURENAME", query.getString(query.getColumnIndex("signaturename")))
				.setValue("SIGNATUREDOCUMENTNUMBER", query.getString(query.getColumnIndex("signaturedocumentnumber")))
				.setValue("NATUREOFOPERATION", query.getString(query.getColumnIndex("natureofoperation")))
				.setValue("DOCTYPE", query.getString(query.getColumnIndex("doctype")))
				.setValue("PAYMENTOPTIONID", query.getInt(query.getColumnIndex("paymentoptionid")))
				.setValue("DETAILS", query.getString(query.getColumnIndex("details")));

			queue.add(salesOrder);
			query.moveToNext();
		}
		query.close();

		return queue;
	}

	/**
	 * Reads the lines of one sales order. SUPPLYID is an int here, while other tables keep supply
	 * ids as text.
	 */
	public List<DataObject> getSalesOrderSupplies(final int salesOrderId) {
		List<DataObject> supplies = new ArrayList<DataObject>(10);
		Cursor query = getWritableDatabase().query(EntityName.SALESORDERSUPPLY, null, "salesorderid = ?",
				new String[] { String.valueOf(salesOrderId) }, null, null, null);

		query.moveToFirst();
		while (!query.isAfterLast()) {
			final DataObject supply = new DataObject(EntityName.SALESORDERSUPPLY)
				.setValue("SALESORDERID", query.getInt(query.getColumnIndex("salesorderid")))
				.setValue("SUPPLYID", query.getInt(query.getColumnIndex("supplyid")))
				.setValue("AMOUNT", query.getDouble(query.getColumnIndex("amount")))
				.setValue("UNITSALESPRICE", query.getDouble(query.getColumnIndex("unitsalesprice")));

			supplies.add(supply);
			query.moveToNext();
		}
		query.close();

		return supplies;
	}

	/**
	 * The insert's row id is narrowed to int.
	 */
	private int createSalesOrderSupply(int salesorderid, int supplyid, double amount, double unitsalesprice) {
		ContentValues newRow = new ContentValues();
		newRow.put("salesorderid", salesorderid);
		newRow.put("supplyid", supplyid);
		newRow.put("amount", amount);
		newRow.put("unitsalesprice", unitsalesprice);
		return (int) getWritableDatabase().insert(EntityName.SALESORDERSUPPLY, null, newRow);
	}

	/**
	 * Inserts one part used on an SR. createSrParts calls this per item without a transaction.
	 */
	private int createSrPart(String srnum, String supplyid, double quantity) {
		final ContentValues newRow = new ContentValues();
		newRow.put("srnum", srnum);
		newRow.put("supplyid", supplyid);
		newRow.put("quantity", quantity);
		return (int) getWritableDatabase().insert(EntityName.SR_PART, null, newRow);
	}

	/**
	 * The three signature columns are written only when signature is non-empty. createdate is the
	 * current time in seconds.
	 */
	private int createSalesOrder(int customerId, String details, String natureOfOperation,
			String docType, Integer paymentOptionId, String signature, String signatureName,
			String signatureDocumentNumber) {
		final ContentValues newRow = new ContentValues();
		newRow.put("customerid", customerId);
		newRow.put("details", details);
		newRow.put("createdate", new Date().getTime() / 1000);
		newRow.put("natureofoperation", natureOfOperation);
		newRow.put("doctype", docType);
		newRow.put("paymentoptionid", paymentOptionId);

		if (!TextUtils.isEmpty(signature)) {
			newRow.put("signature", signature);
			newRow.put("signaturename", signatureName);
			newRow.put("signaturedocumentnumber", signatureDocumentNumber);
		}

		return (int) getWritableDatabase().insert(EntityName.SALESORDER, null, newRow);
	}

	/**
	 * Inserts the order and its supply lines in one transaction, with the header's new id linking
	 * each line. SUPPLYID must be an Integer, and AMOUNT and UNITSALESPRICE Doubles, because they
	 * are unboxed; a null throws and rolls back everything.
	 */
	public int createSalesOrder(final int customerId, final String details, final String natureOfOperation,
			final String docType, final Integer paymentOptionId, final String signature, final String signatureName,
			final String signatureDocumentNumber, final Collection<DataObject> salesOrderSupplies) {

		return doInTransactionWithResult(new TransactionalResultCommand<Integer>() {
			@Override
			public Integer execute() {
				final int salesorderid = createSalesOrder(customerId, details, natureOfOperation,
					docType, paymentOptionId, signature, signatureName, signatureDocumentNumber);

				for (DataObject supply : salesOrderSupplies) {
					createSalesOrderSupply(salesorderid,
							(Integer) supply.getValue("SUPPLYID"),
							(Double) supply.getValue("AMOUNT"),
							(Double) supply.getValue("UNITSALESPRICE"));
				}

				return salesorderid;
			}
		});
	}

	/**
	 * Inserts each part separately; a failure midway leaves the earlier parts in place. QUANTITY
	 * must be a non-null Double.
	 */
	public void createSrParts(final Collection<DataObject> srParts) {
		for (DataObject srPart : srParts) {
			createSrPart((String) srPart.getValue("SRNUM"),
					(String) srPart.getValue("SUPPLYID"),
					(Double) srPart.getValue("QUANTITY"));
		}
	}


	/*
	 * Store room
	 */

	public List<DataObject> getStoreRoomList(String searchExpression) {
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		//Montando o SQL Query
		if (!TextUtils.isEmpty(searchExpression)) {
			// Builds the same "%text%" pattern that formatArgToLikeClause produces, here without
			// its empty check.
			final String formatedSearchExpression = "%" + searchExpression + "%";
			sqlWhereArgs = new String[] {formatedSearchExpression, formatedSearchExpression, formatedSearchExpression};
			sqlWhere = "description like ? or locationnum like ? or barcode like ?";
		}

		List<DataObject> storerooms = new ArrayList<DataObject>();
		Cursor query = getWritableDatabase().query("location", null, sqlWhere, sqlWhereArgs,
				null, null, "description");
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject location = new DataObject("LOCATION");
			location.setValue("LOCATIONID", query.getString(query.getColumnIndex("locationid")));
			location.setValue("LOCATIONNUM", query.getString(query.getColumnIndex("locationnum")));
			location.setValue("BARCODE", query.getString(query.getColumnIndex("barcode")));
			location.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));

			storerooms.add(location);
			query.moveToNext();
		}
		query.close();

		return storerooms;
	}

	/**
	 * An empty id or "0" counts as no storeroom and returns null without a query. Otherwise the
	 * first row, ordered by description, is returned, or null when none matches.
	 */
	public DataObject getStoreRoomById(String storeRoomId) {
		if (TextUtils.isEmpty(storeRoomId) || "0".equals(storeRoomId)) {
			return null;
		}

		String sqlWhere = "locationid = ?";
		String[] sqlWhereArgs = new String[] { storeRoomId };

		SQLiteDatabase db = getReadableDatabase();
		Cursor query = db.query("location", null, sqlWhere, sqlWhereArgs,
				null, null, "description");
		query.moveToFirst();

		DataObject location = null;
		if (!query.isAfterLast()) {
			location = new DataObject("LOCATION");
			location.setValue("LOCATIONID", query.getString(query.getColumnIndex("locationid")));
			location.setValue("LOCATIONNUM", query.getString(query.getColumnIndex("locationnum")));
			location.setValue("BARCODE", query.getString(query.getColumnIndex("barcode")));
			location.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
		}
		query.close();

		return location;
	}

	public void addStoreRoom(DataObject storeroom) {
		final ContentValues newRow = new ContentValues();
		newRow.put("locationid", (String) storeroom.getValue("LOCATIONID"));
		newRow.put("locationnum", (String) storeroom.getValue("LOCATIONNUM"));
		newRow.put("barcode", (String) storeroom.getValue("BARCODE"));
		newRow.put("description", (String) storeroom.getValue("DESCRIPTION"));

		getWritableDatabase().insert("location", null, newRow);
	}

	public int cleanUpStoreRooms() {
		return getWritableDatabase().delete("location", null, null);
	}


	/*
	 * Inventory
	 */

	public void addInventory(DataObject inventory) {
		final ContentValues newRow = new ContentValues();
		newRow.put("inventoryid", (String) inventory.getValue("INVENTORYID"));
		newRow.put("storeroomid", (String) inventory.getValue("STOREROOMID"));
		newRow.put("supplyid", (String) inventory.getValue("SUPPLYID"));
		newRow.put("balance", (String) inventory.getValue("BALANCE"));

		getWritableDatabase().insert("inventory", null, newRow);
	}

	public void addRoute(DataObject route) {
		final ContentValues newRow = new ContentValues();
		newRow.put("routeid", (String) route.getValue("ROUTEID"));
		newRow.put("routenum", (String) route.getValue("ROUTENUM"));
		newRow.put("description", (String) route.getValue("DESCRIPTION"));
		newRow.put("personid", (String) route.getValue("PERSONID"));

		getWritableDatabase().insert("route", null, newRow);
	}

	public void addRouteStop(DataObject routestop) {
		final ContentValues newRow = new ContentValues();
		newRow.put("routestopid", (String) routestop.getValue("ROUTESTOPID"));
		newRow.put("routeid", (String) routestop.getValue("ROUTEID"));
		newRow.put("sequence", (String) routestop.getValue("SEQUENCE"));
		newRow.put("customerid", (String) routestop.getValue("CUSTOMERID"));
		newRow.put("posid", (String) routestop.getValue("POSID"));

		getWritableDatabase().insert("routestop", null, newRow);
	}


	/*
	 * Store Room Adjustment
	 */

	public void createStoreRoomAdjustment(String storeRoomId, String personId,
			String description, Collection<DataObject> invAdjLines, Integer mobileVisitId) {

		// The header is inserted with insertOrThrow, so a failure stops before any line is
		// written. The lines then point to the new id. QUANTITY is stored as its toString text, so
		// Double 3.0 becomes "3.0". The inserts are not in a transaction.
		long invAdjId = createInvAdj(storeRoomId, personId, description, mobileVisitId);

		for (DataObject line : invAdjLines) {
			createInvAdjLine(invAdjId, (String) line.getValue("PRODUCTID"),
					line.getValue("QUANTITY").toString());
		}
	}

	private long createInvAdj(String storeRoomId, String personId, String description, Integer mobileVisitId) {
		final ContentValues newValues = new ContentValues();
		newValues.put("storeroomid", storeRoomId);
		newValues.put("personid", personId);
		newValues.put("description", description);
		newValues.put("countdate", new Date().getTime()/1000);
		newValues.put("mobilevisitid", mobileVisitId);

		return getWritableDatabase().insertOrThrow(EntityName.INVADJ, null, newValues);
	}

	private void createInvAdjLine(long invAdjId, String productId, String newCount) {
		final ContentValues newValues = new ContentValues();
		newValues.put("invadjid", invAdjId);
		newValues.put("supplyid", productId);
		newValues.put("newcount", newCount);

		getWritableDatabase().insert(EntityName.INVADJ_LINE, null, newValues);
	}

	/**
	 * Reads every adjustment header. countdate is in seconds and scaled with 1000L.
	 */
	public List<DataObject> getInvAdjList() {
		List<DataObject> invAdjList = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.INVADJ, null, null, null, null, null, null);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			final DataObject invAdj = new DataObject("INVADJ");

			invAdj.setValue("ID", query.getInt(query.getColumnIndex("id")));
			invAdj.setValue("ENTITY", EntityName.INVADJ);
			invAdj.setValue("STOREROOMID", query.getString(query.getColumnIndex("storeroomid")));
			invAdj.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));
			invAdj.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			invAdj.setValue("COUNTDATE", new Date(query.getInt(query.getColumnIndex("countdate")) * 1000L));
			invAdj.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")));

			invAdjList.add(invAdj);
			query.moveToNext();
		}
		query.close();

		return invAdjList;
	}

	public List<DataObject> getInvAdjLineList(Integer invadjid) {
		List<DataObject> invAdjLineList = new ArrayList<DataObject>();

		SQLiteDatabase db = getWritableDatabase();

		Cursor query = db.query(EntityName.INVADJ_LINE, null, "invadjid = ?",
				new String[] {invadjid.toString()}, null, null, null);
		query.moveToFirst();

		while (!query.isAfterLast()) {
			final DataObject line = new DataObject("INVADJLINE");

			line.setValue("SUPPLYID", query.getString(query.getColumnIndex("supplyid")));
			line.setValue("NEWCOUNT", query.getString(query.getColumnIndex("newcount")));
			line.setValue("INVADJID", query.getInt(query.getColumnIndex("invadjid")));

			invAdjLineList.add(line);
			query.moveToNext();
		}
		query.close();

		return invAdjLineList;
	}


	/*
	 * Customer
	 */

	public void addCustomer(DataObject customer) {
		final ContentValues newRow = new ContentValues();
		newRow.put("customerid", (String) customer.getValue("CUSTOMERID"));
		newRow.put("customernum", (String) customer.getValue("CUSTOMERNUM"));
		newRow.put("name", (String) customer.getValue("NAME"));
		newRow.put("tradingname", (String) customer.getValue("TRADINGNAME"));
		// PAYMENTOPTIONID must be a non-null Integer. loadDefaultPaymentOption reads it back to
		// pick a customer's option.
		newRow.put("paymentoptionid", ((Integer) customer.getValue("PAYMENTOPTIONID")).intValue());
		newRow.put("fulladdress", (String) customer.getValue("FULLADDRESS"));
		newRow.put("email", (String) customer.getValue("EMAIL"));

		getWritableDatabase().insert("customer", null, newRow);
	}

	public void addPaymentOption(DataObject paymentOption){
		final ContentValues newRow = new ContentValues();
		newRow.put("paymentoptionid", (Integer) paymentOption.getValue("PAYMENTOPTIONID"));
		newRow.put("paymentoptionnum", (String) paymentOption.getValue("PAYMENTOPTIONNUM"));
		newRow.put("details", (String) paymentOption.getValue("DETAILS"));

		// SQLite table names are case-insensitive, so "paymentOption" is the same table that
		// getPaymentOptionList reads as "paymentoption".
		getWritableDatabase().insert("paymentOption", null, newRow);
	}

	/**
	 * Keeps the email of the last matching row; returns null when the customer number is unknown.
	 */
	public String getCustomerEmail(String customerNum) {
		String email = null;
		Cursor query = getWritableDatabase().query("customer", null, "customernum = ?",
				new String[] {String.valueOf(customerNum)}, null, null, null);
		query.moveToFirst();
		while (!query.isAfterLast()) {
			email = query.getString(query.getColumnIndex("email"));

			query.moveToNext();
		}
		query.close();

		return email;
	}

	public List<DataObject> getCustomerList(String searchExpression) {
		return getCustomerList(searchExpression, null);
	}

	/**
	 * A non-null routeid limits the list to customers with a routestop on that route. The search
	 * group is wrapped in parentheses before " and " so its ORs stay together. For example, search
	 * "ana" with route "7" gives args ["%ana%" three times, "7"], in placeholder order.
	 */
	public List<DataObject> getCustomerList(String searchExpression, String routeid) {
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		//Montando o SQL Query
		if (!TextUtils.isEmpty(searchExpression)) {
			sqlWhereArgs = formatArgsToLikeClause(new String[] {searchExpression, searchExpression, searchExpression});
			sqlWhere = "tradingname like ? or name like ? or customernum like ?";
		}

		// Customer list by route
		if (routeid != null) {
			if (!TextUtils.isEmpty(searchExpression))
				sqlWhere = "(" + sqlWhere + ") and ";
			else
				sqlWhere = "";

			sqlWhere += " customerid in (select customerid from routestop where routeid=?)";
			String[] routeArgs = new String[] {routeid};
			sqlWhereArgs = sqlWhereArgs == null ? routeArgs : concat(sqlWhereArgs, routeArgs);
		}

		List<DataObject> customers = new ArrayList<DataObject>();
		Cursor query = getWritableDatabase().query("customer", null, sqlWhere, sqlWhereArgs,
				null, null, "tradingname");
		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject customer = new DataObject("CUSTOMER");
			customer.setValue("CUSTOMERID", query.getString(query.getColumnIndex("customerid")));
			customer.setValue("CUSTOMERNUM", query.getString(query.getColumnIndex("customernum")));
			customer.setValue("NAME", query.getString(query.getColumnIndex("name")));
			customer.setValue("TRADINGNAME", query.getString(query.getColumnIndex("tradingname")));
			customer.setValue("FULLADDRESS", query.getString(query.getColumnIndex("fulladdress")));
			customer.setValue("EMAIL", query.getString(query.getColumnIndex("email")));

			customers.add(customer);
			query.moveToNext();
		}
		query.close();

		return customers;
	}

	public int cleanUpCustomers() {
		return getWritableDatabase().delete("customer", null, null);
	}
	
	
	/*
	 * Customer Price
	 */
	
	public int cleanUpCustomerPrice() {
		return getWritableDatabase().delete("customerprice", null, null);
	}
	
	
	/*
	 * Payment Option
	 */

	public List<DataObject> getPaymentOptionList() {
		List<DataObject> paymentOptions = new ArrayList<DataObject>();
		Cursor query = getWritableDatabase().query("paymentoption", null, null, null, null, null, null);

		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject paymentOption = new DataObject("PAYMENTOPTION");

			paymentOption.setValue("ID", query.getInt(query.getColumnIndex("id")));
			paymentOption.setValue("ENTITY", "paymentoption");
			paymentOption.setValue("PAYMENTOPTIONID", query.getInt(query.getColumnIndex("paymentoptionid")));
			paymentOption.setValue("PAYMENTOPTIONNUM", query.getString(query.getColumnIndex("paymentoptionnum")));
			paymentOption.setValue("DETAILS", query.getString(query.getColumnIndex("details")));

			paymentOptions.add(paymentOption);
			query.moveToNext();
		}
		query.close();

		return paymentOptions;
	}

	/**
	 * Returns the last row with that paymentoptionid, or null when none exists.
	 */
	public DataObject getPaymentOption(int paymentoptionid) {
		Cursor query = getWritableDatabase().query("paymentoption", null, "paymentoptionid = " + paymentoptionid,
				null, null, null, null);

		query.moveToFirst();

		DataObject paymentOption = null;
		while (!query.isAfterLast()) {
			paymentOption = new DataObject("PAYMENTOPTION");
			paymentOption.setValue("ID", query.getInt(query.getColumnIndex("id")));
			paymentOption.setValue("ENTITY", "paymentoption");
			paymentOption.setValue("PAYMENTOPTIONID", query.getInt(query.getColumnIndex("paymentoptionid")));
			paymentOption.setValue("PAYMENTOPTIONNUM", query.getString(query.getColumnIndex("paymentoptionnum")));
			paymentOption.setValue("DETAILS", query.getString(query.getColumnIndex("details")));

			query.moveToNext();
		}
		query.close();

		return paymentOption;
	}

	/**
	 * Takes the paymentoptionid of the last matching customer row, or 0 when the customer is not
	 * found, then looks that option up with getPaymentOption.
	 */
	public DataObject loadDefaultPaymentOption(int customerid) {
		Cursor query = getWritableDatabase().query("customer", null, "customerid = " + customerid,
				null, null, null, null);
		query.moveToFirst();
		
		int paymentOptionId = 0;
		while (!query.isAfterLast()) {
			paymentOptionId = query.getInt(query.getColumnIndex("paymentoptionid"));
			query.moveToNext();
		}
		query.close();

		return getPaymentOption(paymentOptionId);
	}

	public int cleanUpPaymentOptions() {
		return getWritableDatabase().delete("paymentoption", null, null);
	}


	/*
	 * Route
	 */

	public List<DataObject> getRouteList(String searchExpression) {
		SQLiteDatabase db = getWritableDatabase();
		String table = "route";
		String sqlWhere = null;
		String[] sqlWhereArgs = null;

		//Montando o SQL Query
		if (!TextUtils.isEmpty(searchExpression)) {
			sqlWhereArgs = formatArgsToLikeClause(new String[] {searchExpression, searchExpression});
			sqlWhere = "routenum like ? or description like ?";
		}

		// Same numeric-then-text ordering as getAssetMeterList, so route "2" comes before route
		// "10".
		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, "routenum*1 asc, routenum asc");

		List<DataObject> routeList = new ArrayList<DataObject>();
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject route = new DataObject("ROUTE");
			route.setValue("ROUTEID", query.getString(query.getColumnIndex("routeid")));
			route.setValue("ROUTENUM", query.getString(query.getColumnIndex("routenum")));
			route.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			route.setValue("PERSONID", query.getString(query.getColumnIndex("personid")));

			routeList.add(route);
			query.moveToNext();
		}
		query.close();

		return routeList;
	}

	/**
	 * Lists the SRs created on the device by createOpenSr, identified by status "Novo: Mobile",
	 * oldest first by createdate.
	 */
	public List<DataObject> getNewSRList() {
		SQLiteDatabase db = getWritableDatabase();
		String table = EntityName.SR;
		String sqlWhere = "status = ?";
		String[] sqlWhereArgs = new String[] {"Novo: Mobile"};
		
		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, "createdate");

		List<DataObject> srList = new ArrayList<DataObject>();
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject sr = new DataObject("SR");

			sr.setValue("ID", query.getInt(query.getColumnIndex("id")));
			sr.setValue("ENTITY", EntityName.SR);
			sr.setValue("SRNUM", query.getString(query.getColumnIndex("srnum")));
			sr.setValue("CUSTOMERID", query.getString(query.getColumnIndex("customerid")));
			sr.setValue("ASSETID", query.getString(query.getColumnIndex("assetid")));
			sr.setValue("OWNERID", query.getString(query.getColumnIndex("ownerid")));
			sr.setValue("STATUS", query.getString(query.getColumnIndex("status")));
			sr.setValue("DESCRIPTION", query.getString(query.getColumnIndex("description")));
			sr.setValue("CREATEDATE", new Date(query.getInt(query.getColumnIndex("createdate")) * 1000L));
			sr.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")));

			srList.add(sr);
			query.moveToNext();
		}
		query.close();

		return srList;
	}

	public void createOpenSr(String customerId, String customerTradingName, String assetId,
			 					String assetNum, String modelNum, String ownerId, String description,
								Integer mobileVisitId) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues newSr = new ContentValues();

		// createdate is in seconds, while the srnum below uses milliseconds from a separate Date
		// call.
		Long createDate = new Date().getTime()/1000;

		// temporary srnum taken from the current time
		newSr.put("srnum", String.valueOf(new Date().getTime()));

		newSr.put("description", description);

		newSr.put("customerid", customerId);
		newSr.put("cust_tradingname", customerTradingName);
		newSr.put("assetid", assetId);
		newSr.put("asset_assetnum", assetNum);
		newSr.put("modelnum", modelNum);
		newSr.put("ownerid", ownerId);
		newSr.put("status", "Novo: Mobile");
		newSr.put("createdate", createDate);
		newSr.put("mobilevisitid", mobileVisitId);

		db.insert(EntityName.SR, null, newSr);
	}


	/*
	 * Asset
	 */

	public void addAsset(DataObject asset) {
		final ContentValues newValues = new ContentValues();
		newValues.put("assetid", (String) asset.getValue("ASSETID"));
		newValues.put("assetnum", (String) asset.getValue("ASSETNUM"));
		newValues.put("customerid", (String) asset.getValue("CUSTOMERID"));
		newValues.put("pos", (String) asset.getValue("POS"));
		newValues.put("modelnum", (String) asset.getValue("MODELNUM"));
		newValues.put("barcode", (String) asset.getValue("BARCODE"));

		getWritableDatabase().insert("asset", null, newValues);
	}

	/**
	 * customerId is required. With a search, the four-column LIKE group is parenthesized inside
	 * the customer condition. Results are ordered by the pos column.
	 */
	public List<DataObject> getAssetByCustomer(final String customerId, final String search) {
		if (customerId == null || "".equals(customerId)) {
			throw new IllegalArgumentException("customerId cannot be null or empty");
		}
		String sqlWhere;
		String[] sqlWhereArgs;
		if (search == null || "".equals(search)) {
			sqlWhere = "customerid = ?";
			sqlWhereArgs = new String[]{customerId};
		} else {
			sqlWhere = "customerid = ?" + " and (assetnum like ? or pos like ? or modelnum like ? or barcode like ?)";
			sqlWhereArgs = new String[]{customerId, formatArgToLikeClause(search), formatArgToLikeClause(search)
				, formatArgToLikeClause(search), formatArgToLikeClause(search)};
		}
		Cursor query = getWritableDatabase().query("asset", null, sqlWhere, sqlWhereArgs, null, null, "pos");

		List<DataObject> assets = new ArrayList<DataObject>();

		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject asset = new DataObject("ASSET");
			asset.setValue("ASSETID", query.getString(query.getColumnIndex("assetid")));
			asset.setValue("ASSETNUM", query.getString(query.getColumnIndex("assetnum")));
			asset.setValue("BARCODE", query.getString(query.getColumnIndex("barcode")));
			asset.setValue("CUSTOMERID", query.getString(query.getColumnIndex("customerid")));
			asset.setValue("POS", query.getString(query.getColumnIndex("pos")));
			asset.setValue("MODELNUM", query.getString(query.getColumnIndex("modelnum")));

			assets.add(asset);
			query.moveToNext();
		}
		query.close();

		return assets;
	}

	public int cleanUpAsset() {
		return getWritableDatabase().delete("asset", null, null);
	}


	/*
	 * App
	 */

	public long addApp(DataObject app) {
		ContentValues newRow = new ContentValues();
		newRow.put("name", (String) app.getValue("NAME"));

		return getWritableDatabase().insert("sysapp", null, newRow);
	}

	public DataObject getApp(String name) {
		// The name is matched as a "%name%" substring and must be non-empty. Returns the first
		// match, or null after closing the cursor when nothing matches.
		Cursor query = getWritableDatabase().query("sysapp", null, "name like ?",
				new String[]{formatArgToLikeClause(name)}, null, null, null);

		query.moveToFirst();

		if (query.isAfterLast()) {
			query.close();
			return null;
		}

		DataObject app = new DataObject("SYSAPP");
		app.setValue("NAME", query.getString(query.getColumnIndex("name")));
		query.close();

		return app;
	}

	public List<DataObject> listApps() {
		Cursor query = getWritableDatabase().query("sysapp", null, null, null, null, null, null);

		List<DataObject> apps = new ArrayList<DataObject>();
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject app = new DataObject("SYSAPP");
			app.setValue("NAME", query.getString(query.getColumnIndex("name")));

			apps.add(app);
			query.moveToNext();
		}

		query.close();

		return apps;
	}

	public int cleanUpSysApps() {
		return getWritableDatabase().delete("sysapp", null, null);
	}


	/*
	 * General Methods
	 */

	public void logout() {
		// Same effect as clearSysUser, without returning the count.
		getWritableDatabase().delete("sysuser", null, null);
	}

	/**
	 * Lists user tables and views, skipping SQLite's and Android's internal ones. The array is
	 * sized from getCount, so each name fills one slot.
	 */
	public String[] getAllTableNames() {
		String query = "SELECT name FROM sqlite_master " + "WHERE type in ('table','view') AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%'";

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(query, null);

		String[] names = new String[cursor.getCount()];
		cursor.moveToFirst();
		int i = 0;
		while (!cursor.isAfterLast()) {
			names[i] = cursor.getString(cursor.getColumnIndex("name"));

			cursor.moveToNext();
			i++;
		}
		cursor.close();

		return names;
	}


	/*
	 * Shipping Order
	 */

	public long createShippingOrder(final String fromStoreRoom, final String toStoreRoom,
			final String details, final Collection<DataObject> products, final Integer mobileVisitId) {

		// Inserts the shipping header and one shipping supply per product in one transaction. The
		// header's new id links the supplies. QUANTITY must be a Double and PRODUCTID and NAME
		// Strings.
		return doInTransactionWithResult(new TransactionalResultCommand<Long>() {
			@Override
			public Long execute() {
				long orderId = createShippingOrder(fromStoreRoom, toStoreRoom, details, mobileVisitId);
				for (DataObject product : products) {
					createShippingSupply(orderId, (String) product.getValue("PRODUCTID"),
							(String) product.getValue("NAME"), (Double) product.getValue("QUANTITY"));
				}
				return orderId;
			}
		});
	}

	/**
	 * Stamps the order date with the current seconds.
	 */
	private long createShippingOrder(String fromStoreRoom, String tostoreRoom, String details, Integer mobileVisitId) {
		ContentValues newRow = new ContentValues();
		newRow.put("fromstoreroom", fromStoreRoom);
		newRow.put("tostoreroom", tostoreRoom);
		newRow.put("details", details);
		newRow.put("date", new Date().getTime()/1000);
		newRow.put("mobilevisitid", mobileVisitId);

		return getWritableDatabase().insert(EntityName.SHIPPING_ORDER, null, newRow);
	}

	/**
	 * Links the supply to its order through shippingid.
	 */
	private long createShippingSupply(long orderId, String productId, String productName, Double amount) {
		ContentValues newValues = new ContentValues();
		newValues.put("productid", productId);
		newValues.put("productname", productName);
		newValues.put("amount", amount);
		newValues.put("shippingid", orderId);

		return getWritableDatabase().insert(EntityName.SHIPPING_SUPPLY, null, newValues);
	}

	/**
	 * Reads every shipping order with its table name as ENTITY; dates are scaled from seconds.
	 */
	public List<DataObject> getShippingList() {
		Cursor query = getWritableDatabase().query(EntityName.SHIPPING_ORDER, null, null, null, null, null, null);

		List<DataObject> shippingList = new ArrayList<DataObject>();
		query.moveToFirst();

		while (!query.isAfterLast()) {
			DataObject shipping = new DataObject("SHIPPING");

			shipping.setValue("ID", query.getInt(query.getColumnIndex("id")));
			shipping.setValue("ENTITY", "shipping");
			shipping.setValue("DATE", new Date(query.getInt(query.getColumnIndex("date")) * 1000L));
			shipping.setValue("FROMSTOREROOM", query.getString(query.getColumnIndex("fromstoreroom")));
			shipping.setValue("TOSTOREROOM", query.getString(query.getColumnIndex("tostoreroom")));
			shipping.setValue("DETAILS", query.getString(query.getColumnIndex("details")));
			// SHIPPINGID repeats the id column, which is the value getShippingSupplyList takes to
			// find the order's supplies.
			shipping.setValue("SHIPPINGID", query.getInt(query.getColumnIndex("id")));
			shipping.setValue("SIGNATURE", query.getString(query.getColumnIndex("signature")));
			shipping.setValue("NAME", query.getString(query.getColumnIndex("name")));
			shipping.setValue("EMAIL", query.getString(query.getColumnIndex("email")));
			shipping.setValue("PHYSICALID", query.getString(query.getColumnIndex("physicalid")));
			shipping.setValue("MOBILEVISITID", query.getInt(query.getColumnIndex("mobilevisitid")));

			shippingList.add(shipping);
			query.moveToNext();
		}
		query.close();

		return shippingList;
	}

	public List<DataObject> getShippingSupplyList(Integer id) {
		SQLiteDatabase db = getWritableDatabase();

		String table = EntityName.SHIPPING_SUPPLY;
		String sqlWhere = "shippingid=?";
		String[] sqlWhereArgs = new String[] {id.toString()};

		Cursor query = db.query(table, null, sqlWhere, sqlWhereArgs, null, null, null);

		List<DataObject> supplyList = new ArrayList<DataObject>();

		query.moveToFirst();
		while (!query.isAfterLast()) {
			DataObject supplyItem = new DataObject("SHIPPING");

			supplyItem.setValue("PRODUCTID", query.getString(query.getColumnIndex("productid")));
			supplyItem.setValue("PRODUCTNAME", query.getString(query.getColumnIndex("productname")));
			supplyItem.setValue("AMOUNT", query.getString(query.getColumnIndex("amount")));

			supplyList.add(supplyItem);

			query.moveToNext();
		}
		query.close();

		return supplyList;
	}


	///////////////////////////////////////////
	/// System Properties ////////////////////
	/////////////////////////////////////////
	
	public long addSysProp(String propName, String propValue) {
		// Plain insert of one name and value pair; returns the row id or -1.
		ContentValues newProp = new ContentValues();
		newProp.put("name", propName);
		newProp.put("value", propValue);

		return getWritableDatabase().insert("sysprop", null, newProp);
	}
	
	public long addSysProp(DataObject sysprop) {
		return addSysProp((String) sysprop.getValue("NAME"), (String) sysprop.getValue("VALUE"));
	}

	/**
	 * The name must be non-empty. Returns the value of the first row with that exact name, or null
	 * when none exists.
	 */
	public String getSysPropValue(String propertyName) {
		if (TextUtils.isEmpty(propertyName)) {
			throw new IllegalArgumentException("name cannot be empty");
		}
		Cursor query = getWritableDatabase().query("sysprop", null, "name = ?",
				new String[]{propertyName}, null, null, null);
		try {
			query.moveToFirst();
			if (query.isAfterLast()) {
				return null;
			}
			return query.getString(query.getColumnIndex("value"));
		} finally {
			query.close();
		}
	}

	public int cleanUpSysProps() {
		return getWritableDatabase().delete("sysprop", null, null);
	}


	///////////////////////////////////////////
	/// Baseline ////////////////////
	/////////////////////////////////////////

	public int delete(String table, String whereClause, String[] whereArgs) {
		// Generic delete used by the clean-up helpers; a null whereClause deletes every row.
		SQLiteDatabase db = getWritableDatabase();
		return db.delete(table, whereClause, whereArgs);
	}


	///////////////////////////////////////////
	/// GENERAL PURPOSE UTILITY METHODS ////////
	/////////////////////////////////////////

	public void deleteSuccessEntries(String entityName, JSONObject errors, String childTable, String idChildColumn) {
		// errors maps entity names to arrays of entries that failed to sync. Those ids are kept
		// and every other row of entityName is deleted as sent. Child rows survive only where
		// idChildColumn holds a kept parent id. An empty idChildColumn empties the child table,
		// and a null or empty childTable leaves it alone. For example, {"posread":[{"id":4}]}
		// deletes every posread except id 4.
		if (errors == null) {
			delete(entityName, null, null);

			if (childTable != null)
				delete(childTable, null, null);
			return;
		}

		JSONArray newentries = errors.optJSONArray(entityName);
		if (newentries == null || newentries.length() == 0) {
			delete(entityName, null, null);

			if (childTable != null)
				delete(childTable, null, null);
			return;
		}

		String[] whereArgs = buildArgsArray(newentries, "id");
		String where = "id not in" + buildArrayPlaceholder(whereArgs.length);
		delete(entityName, where, whereArgs);

		if (TextUtils.isEmpty(childTable))
			return;

		if (TextUtils.isEmpty(idChildColumn)) {
			delete(childTable, null, null);
			return;
		}

		where = idChildColumn + " not in" + buildArrayPlaceholder(whereArgs.length);
		// The child clause reuses the parent ids as its arguments, so both deletes bind the same
		// values.
		delete(childTable, where, whereArgs);
	}

	/**
	 * Builds a parenthesized list of size placeholders, e.g. 3 gives "(?,?,?)". A size below 1
	 * returns null, which the callers concatenate as the text "null". The StringBuilder capacity
	 * size*2-1 is exactly the length of the inner text: 5 characters for size 3.
	 */
	public String buildArrayPlaceholder(int size) {
		if (size < 1)
			return null;

		int i = 1;
		StringBuilder sb = new StringBuilder(size * 2 - 1);
		sb.append("?");
		while (i < size) {
			sb.append(",?");
			i++;
		}
		return "(" + sb.toString() + ")";
	}

	/**
	 * Returns null for a null or empty array; otherwise one string per element. For example,
	 * [{"id":3},{"id":7}] with "id" gives ["3","7"]. Each element must be a JSONObject that
	 * contains argName.
	 */
	public String[] buildArgsArray(JSONArray array, String argName) {
		if (array == null || array.length() == 0)
			return null;

		String[] result = new String[array.length()];

		for (int i = 0; i < array.length(); i++) {
			JSONObject j = array.optJSONObject(i);
			result[i] = j.opt(argName).toString();
		}

		return result;
	}

	/**
	 * Wraps the value for a contains-match, so "abc" becomes "%abc%". A null or empty value throws
	 * IllegalArgumentException.
	 */
	private static String formatArgToLikeClause(String arg) {
		if (TextUtils.isEmpty(arg)) {
			throw new IllegalArgumentException("arg can´t be null or empty");
		}
		return "%" + arg + "%";
	}

	/**
	 * Rewrites the given array in place and returns the same array.
	 */
	private static String[] formatArgsToLikeClause(String[] args) {
		for (int i = 0; i < args.length; i++) {
			args[i] = formatArgToLikeClause(args[i]);
		}
		return args;
	}

	/**
	 * Runs command.save for each item inside one transaction and returns how many items were
	 * saved. A null list returns 0 without opening a transaction. If any save throws,
	 * endTransaction runs without setTransactionSuccessful, so every insert from this batch is
	 * rolled back and the exception propagates.
	 */
	public int batchSave(final Collection<DataObject> list, SaveCommand command) {
		if (list == null) {
			return 0;
		}

		int count = 0;
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (DataObject data : list) {
				command.save(data);
				count++;
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return count;
	}

	/**
	 * The callback batchSave invokes once per item, inside the open transaction.
	 */
	public static abstract class SaveCommand {
		public abstract void save(DataObject data);
	}

	/**
	 * Same transaction pattern as batchSave for a single command. The work is committed only when
	 * execute returns normally.
	 */
	public void doInTransactionWithoutResult(TransactionalCommand command) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			command.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the command's result only after the transaction is marked successful. If execute
	 * throws, the transaction rolls back and no result is returned.
	 */
	public <Result> Result doInTransactionWithResult(TransactionalResultCommand<Result> command) {
		SQLiteDatabase db = getWritableDatabase();
		Result result;
		db.beginTransaction();
		try {
			result = command.execute();
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Work run by doInTransactionWithoutResult.
	 */
	public interface TransactionalCommand {
		void execute();
	}

	/**
	 * Work run by doInTransactionWithResult; its return value becomes that method's result.
	 */
	public interface TransactionalResultCommand<Result> {
		Result execute();
	}

	/**
	 * Joins two arrays of same type
	 *
	 * @param A
	 * @param B
	 * @return joined array
	 */
	private <T> T[] concat(T[] A, T[] B) {
		int aLen = A.length;
		int bLen = B.length;
		// Array.newInstance with A's runtime component type yields a real String[] when A is one,
		// which a generic new T[] cannot do. For example, ["a","b"] joined with ["c"] gives
		// ["a","b","c"], with A's elements first.
		@SuppressWarnings("unchecked")
		T[] C = (T[]) Array.newInstance(A.getClass().getComponentType(), aLen + bLen);
		System.arraycopy(A, 0, C, 0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}
	
}
