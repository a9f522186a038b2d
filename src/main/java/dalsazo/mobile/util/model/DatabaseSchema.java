/*
 * Holds the SQLite schema of the app's local database as raw SQL. Two methods build tables from
 * scratch by dropping and recreating them, and a series of migrateTo methods reshape an existing
 * database in place. Most migrations copy a table into a _NEW table with the new column list, fill
 * added columns with literals, drop the old table and rename the copy, since SQLite's ALTER TABLE
 * cannot change a column's constraints or add a NOT NULL column without a default. Later
 * migrations read columns that earlier ones create, so they must run in ascending order. The
 * tables the migrations end with have the same columns as the create methods define, so both must
 * change together.
 */
package dalsazo.mobile.util.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * Holder of static schema methods only. It is package-private, so only classes in this package can
 * call it, and the private constructor at the end stops it from being instantiated.
 */
final class DatabaseSchema {

    static final String NAME = "dalsazo_db";

    // database version should be incremented for every change in schema
    // database upgrade will be done according to this version
    static final int VERSION = 36;

    /**
     * Drops and recreates sysuser and sysapp, so their rows are lost on each call. It issues plain
     * execSQL statements without a transaction of its own; if a statement throws SQLException, the
     * statements before it stay applied unless the caller wrapped the call in a transaction.
     */
    public static void createNonUpgradableTables(SQLiteDatabase db) {

        // 'if exists' lets this run on a fresh database as well as on one that already has the
        // table; SQLite accepts the single-quoted name here as the table identifier.
        db.execSQL("drop table if exists 'sysuser'");
        // personid, personnum and isTrackingEnabled are NOT NULL with no default, so every insert
        // must set them; storeroomid may be left out and then stays null. These columns match what
        // migrateTo0029 builds.
        db.execSQL("create table sysuser (" +
                        "id integer primary key autoincrement, username text not null, password text not null, url text not null, personid integer not null, displayname text not null, personnum text not null,isTrackingEnabled integer not null,storeroomid text default null" +
                        ");");
        db.execSQL("drop table if exists 'sysapp'");
        // The UNIQUE constraint on name makes a second insert of the same name fail with a
        // constraint error instead of adding a duplicate row.
        db.execSQL("create table 'sysapp'(" +
                        "id integer primary key autoincrement not null," +
                        "name text unique not null" +
                        ");");
    }

    /**
     * Drops and recreates each of the other tables in its current shape, discarding all their
     * rows. Because each table is dropped before it is created, the method can run on a database
     * that already holds them. No foreign keys are declared anywhere, so links between tables,
     * such as supplyorderline.supplyorderid to supplyorder.id, are kept only by the code that
     * writes the rows.
     */
    public static void createUpgradatableTables(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'pos'");
        // assetid is NOT NULL text; migrateTo0035 fills it with 0 for rows that existed before,
        // which text affinity stores as the string '0'.
        db.execSQL("create table 'pos' (id integer primary key autoincrement, posid text not null, posnum text not null, posname text not null, cumulative integer not null, customernum text not null, customertradingname text not null, assetid text not null, assetnum text not null, assetbarcode text not null,modelnum text not null);");

        db.execSQL("drop table if exists 'product'");
        // decimal(18,6) gives the column numeric affinity in SQLite, which does not enforce the
        // precision. salesprice becomes 0.000000 when an insert leaves it out.
        db.execSQL("create table product (id integer primary key autoincrement, productid text not null, productnum text not null, name text not null, salesprice decimal(18,6) default 0.000000, barcode text not null, packbarcode text not null);");

        db.execSQL("drop table if exists 'customerprice'");
        // salesprice is text here, unlike product.salesprice, so any arithmetic on it depends on
        // SQLite's conversion or on parsing by the reader.
        db.execSQL("create table customerprice (id integer primary key autoincrement, customerpriceid text not null, customerid text not null, supplyid text not null, salesprice text not null);");

        db.execSQL("drop table if exists 'supplyorder'");
        // startdatetime and finishdatetime are required integer times, while the location and
        // signature columns may be null.
        db.execSQL("create table supplyorder (" +
                        "id integer primary key autoincrement, personnum text not null, posid text not null, startdatetime integer not null,finishdatetime integer not null, latitude text,longitude text,signatureimage text,signaturename text);"
        );

        db.execSQL("drop table if exists 'supplyorderline'");
        // supplyorderid holds the id of a supplyorder row by value only; deleting an order leaves
        // its lines in place unless the caller deletes them too.
        db.execSQL("create table supplyorderline (" +
                "id integer primary key autoincrement, supplyorderid integer not null, productnum text not null, quantity text not null);"
                );

        db.execSQL("drop table if exists 'errorlist'");
        // entity plus entitypk point at the row an error belongs to; the pair is not unique, so
        // one row can collect several error rows.
        db.execSQL("create table errorlist (" +
                "id integer primary key autoincrement, entity text not null,entitypk integer not null,error text not null);"
                );

        db.execSQL("drop table if exists 'sr'");
        // Only description and status are required. mobilevisitid matches the column migrateTo0022
        // adds, which sets it to 0 for rows copied then.
        db.execSQL("create table sr (id integer primary key autoincrement, srnum text, cust_tradingname text, asset_assetnum text,modelnum text,fulladdress text,description text not null,status text not null, problemid text, causesolutionid text, enddate integer,createdate integer,customerid text,assetid text,ownerid text,mobilevisitid integer);");

        db.execSQL("drop table if exists 'sractivity'");
        // isnew and createdate are required; starttime and stoptime are nullable integer times, as
        // are the location columns.
        db.execSQL("create table sractivity (id integer primary key autoincrement, srnum text not null, enteredby_displayname text not null, description text not null,createdate integer not null,personid text,isnew integer not null,starttime integer,stoptime integer,latitude text,longitude text);"
                );

        db.execSQL("drop table if exists 'srattachment'");
        // nonce, name and createdate are required, but data may be null, so a row can exist with
        // no content.
        db.execSQL("create table 'srattachment' (id integer primary key autoincrement not null,srnum text not null,nonce text not null,name text not null,createdate integer not null,data text);");

        db.execSQL("drop table if exists 'problem'");
        // problemid is the problem's text id, separate from the local autoincrement id.
        db.execSQL("create table problem(id integer primary key autoincrement, problemid text not null,problemnum text not null);");

        db.execSQL("drop table if exists 'causesolution'");
        // problemid links each cause and solution pair to a problem by text value; nothing in the
        // schema checks that the problem exists.
        db.execSQL("create table causesolution(id integer primary key autoincrement, causesolutionid text not null, cause text not null,solution text not null,problemid text not null);");

        db.execSQL("drop table if exists 'assetmeter'");
        // lastreading and lastreadingdate are required while newreading and newreadingdate are
        // nullable, so a meter row can be stored with no new reading.
        db.execSQL("create table assetmeter(id integer primary key autoincrement,assetmeterid text not null,productid text not null,productname text not null,productorder text not null,posid text not null,lastreading integer not null,lastreadingdate integer not null,newreading integer,newreadingdate integer);");

        db.execSQL("drop table if exists 'location'");
        // barcode is required but not unique, so two locations may share a barcode as far as the
        // schema is concerned.
        db.execSQL("create table location(id integer primary key autoincrement,locationid text not null,locationnum text not null,barcode text not null,description text not null);");

        db.execSQL("drop table if exists 'invadj'");
        // id is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the largest id
        // after that row is deleted, and inserts may set the id themselves.
        db.execSQL("create table invadj(id integer primary key not null,storeroomid text not null,description text not null,personid text not null,countdate integer not null,mobilevisitid integer);");

        db.execSQL("drop table if exists 'invadjline'");
        // invadjid refers to invadj.id by value only, and newcount is kept as text.
        db.execSQL("create table invadjline(id integer primary key not null,invadjid integer not null,supplyid text not null,newcount text not null);");

        db.execSQL("drop table if exists 'customer'");
        // paymentoptionid is declared int, which SQLite treats with integer affinity; fulladdress
        // and email default to null when left out.
        db.execSQL("create table 'customer'(id integer primary key autoincrement not null,customerid text not null,customernum text not null,name text not null,tradingname text not null,paymentoptionid int,fulladdress text default null,email text default null);");

        db.execSQL("drop table if exists 'asset'");
        // customerid is text here, while visit.customerid is an integer column, so values that
        // look like numbers may be stored in different forms in the two tables.
        db.execSQL("create table 'asset'(id integer primary key autoincrement not null,assetid text not null,assetnum text not null,customerid text not null,modelnum text not null,pos text,barcode text);");

        db.execSQL("drop table if exists 'shipping'");
        // mobilevisitid is nullable; migrateTo0022 sets it to 0 for rows that existed before it.
        db.execSQL("create table 'shipping'(id integer primary key autoincrement not null,fromstoreroom text not null,tostoreroom text not null,details text not null,date integer not null,signature text,email text,physicalid text,name text,mobilevisitid integer);");

        db.execSQL("drop table if exists 'shippingsupply'");
        // shippingid refers to shipping.id by value only, and amount is text.
        db.execSQL("create table 'shippingsupply'(id integer primary key autoincrement not null,shippingid integer not null,productid text not null,productname text not null,amount text not null);");

        db.execSQL("drop table if exists 'posread'");
        // counterreset, nonbillableamount, totalcount and isjuno are required integers with no
        // default; the migrations set isjuno and totalcount to 0 for older rows.
        db.execSQL("create table posread(id integer primary key autoincrement not null,signature text,email text,physicalid text,name text,comments text,posid text not null,posname text not null,assetnum text not null,personid text not null,counterreset integer not null,nonbillableamount integer not null,totalcount integer not null,isjuno integer not null,mobilevisitid integer);");

        db.execSQL("drop table if exists 'sysprop'");
        // name is UNIQUE, so each property name has at most one row; inserting an existing name
        // fails with a constraint error unless the statement carries a conflict clause.
        db.execSQL("create table 'sysprop'(" +
                "id integer primary key autoincrement not null," +
                "name text unique not null," +
                "value text not null" +
                ");");

        db.execSQL("drop table if exists 'trackingevent'");
        // issynchronized is NOT NULL without a default, so every insert must give it;
        // migrateTo0036 sets it to 0 for older rows. locationdate is declared long, a type name
        // that SQLite gives numeric affinity.
        db.execSQL("create table trackingevent (" +
                "id integer primary key autoincrement, personid text not null, timestamp integer not null,mobilevisitid text,latitude text,longitude text,accuracy integer,isnearby integer,provider text,locationdate long,gps text,battery text,data text,wifi text,issynchronized integer not null"+
                ");"
        );

        db.execSQL("drop table if exists 'inventory'");
        // inventory, route and routestop declare no primary key, so SQLite keys their rows only by
        // the hidden rowid and accepts several rows with the same business ids.
        db.execSQL("create table 'inventory'(inventoryid text not null,storeroomid text not null,supplyid text not null,balance real not null);");

        db.execSQL("drop table if exists 'route'");
        db.execSQL("create table 'route'(routeid text not null,routenum text not null,description text not null,personid text not null);");

        db.execSQL("drop table if exists 'routestop'");
        // sequence is text, so ordering by it sorts as strings: '10' comes before '9'.
        db.execSQL("create table 'routestop'(routestopid text not null,routeid text not null,sequence text not null,customerid text not null,posid text not null);");

        db.execSQL("drop table if exists 'assetaudit'");
        // Only personid and timestamp are required; csvdata may be null.
        db.execSQL("create table assetaudit (" +
                "id integer primary key autoincrement, personid text not null, timestamp integer not null,csvdata text"+
                ");"
        );

        db.execSQL("drop table if exists 'mobilemsg'");
        // mobilemsgid is required, while sentts, readts and wasread are nullable, so a message row
        // can have no read state.
        db.execSQL("create table mobilemsg (" +
                "id integer primary key autoincrement, mobilemsgid integer not null, sentts integer,readts integer,wasread integer, msgheader text,msgtext text"+
                ");"
        );

        db.execSQL("drop table if exists 'visit'");
        // mobilevisitid, customerid and referencedentityid are NOT NULL without defaults, so every
        // insert must set them; every other column may be null. pos_posname is declared integer,
        // so a name made only of digits, such as '123', is stored as the number 123.
        db.execSQL("create table visit (" +
                "id integer primary key autoincrement,has_changes integer,mobilevisitid integer not null,visitnum text,visit_type text,status text,customerid integer not null,cust_customernum text," +
                "cust_tradingname text,posid integer,pos_posname integer,assetid integer,asset_assetnum text,asset_barcode text,modelnum text," +
                "description text,address text,address_lat text,address_long text,create_date_ts integer,start_desloc_ts integer,start_desloc_lat text,start_desloc_long text," +
                "start_visit_ts integer,start_visit_lat text,start_visit_long text,finish_visit_ts integer,finish_visit_lat text,finish_visit_long text," +
                "km_required integer,start_km integer,finish_km integer,delta_km integer,responsibleid integer,resp_displayname text," +
                "signature_required integer,signature text,signature_user_id text,signature_user_name text," +
                "geo_checkin_required integer,barcode_checkin_required integer," +
                "sequence integer,fromstoreroomid integer,tostoreroomid integer,invstoreroomid integer,survey_required integer,survey text," +
                "referencedentityid integer not null);"
        );

        db.execSQL("drop table if exists 'pospayout'");
        // All twelve audit columns are REAL NOT NULL with no default, so an insert must give each
        // of them; the three seal columns and mobilevisitid are nullable. This is the shape
        // migrateTo0034 leaves.
        db.execSQL("create table pospayout(" +
                "id integer primary key autoincrement not null," +
                "posid text not null," +
                "date integer not null," +
                "assetnum text not null," +
                "personid text not null," +
                "isreset integer not null," +
                "bagseal text, " +
                "removedseal text," +
                "placedseal text, " +
                "comments text not null," +
                "auditmoneyinthetubes01 real not null," +
                "auditmoneytothetubes02 real not null," +
                "auditmoneytothebox03 real not null," +
                "auditchangereturn04 real not null," +
                "auditexcess05 real not null," +
                "auditreleaseoftubes06 real not null," +
                "auditfillingtubes07 real not null," +
                "auditcashsales08 real not null," +
                "auditcashedbills09 real not null," +
                "auditchargekey10 real not null," +
                "auditsaleswithkey11 real not null," +
                "auditmoneydispensedmanually12 real not null," +
                "isjuno integer not null,mobilevisitid integer);"
        );

        db.execSQL("drop table if exists 'junocache'");
        // guid, timestamp, data and issynchronized are required; machineid, devicename,
        // reportsource, reportconsistency and posid may be null.
        db.execSQL("create table 'junocache' (" +
                "id integer primary key autoincrement not null," +
                "guid text not null," +
                "timestamp integer not null," +
                "machineid text," +
                "devicename text," +
                "reportsource text," +
                "reportconsistency integer," +
                "data text not null," +
                "posid text," +
                "issynchronized integer not null" +
                ");"
        );

        db.execSQL("drop table if exists 'salesorder'");
        // natureofoperation and details are required; doctype, paymentoptionid and the three
        // signature columns are nullable.
        db.execSQL("create table 'salesorder' (" +
                "id integer primary key autoincrement not null," +
                "customerid integer not null," +
                "createdate integer not null," +
                "natureofoperation text not null," +
                "doctype text," +
                "paymentoptionid integer," +
                "details text not null," +
                "signature text," +
                "signaturename text," +
                "signaturedocumentnumber text" +
                ");"
        );

        db.execSQL("drop table if exists 'salesordersupply'");
        // unitsalesprice is NOT NULL with numeric affinity; migrateTo0026 writes 0.000000 for
        // older rows. salesorderid refers to salesorder.id by value only.
        db.execSQL("create table 'salesordersupply' (" +
                "id integer primary key autoincrement not null," +
                "salesorderid integer not null," +
                "supplyid integer not null," +
                "amount real not null," +
                "unitsalesprice decimal(18,6) not null" +
                ");"
        );

        db.execSQL("drop table if exists 'paymentoption'");
        // paymentoptionid is a required value of its own, separate from the local autoincrement
        // id, and it is not declared unique.
        db.execSQL("create table 'paymentoption' (" +
                "id integer primary key autoincrement not null," +
                "paymentoptionid integer not null," +
                "paymentoptionnum text not null," +
                "details text" +
                ");"
        );

        db.execSQL("drop table if exists 'part'");
        // part has product's columns under supply names, without salesprice; barcode and
        // packbarcode are both required.
        db.execSQL("create table part (id integer primary key autoincrement, supplyid text not null, supplynum text not null, name text not null, barcode text not null, packbarcode text not null);");

        db.execSQL("drop table if exists 'srpart'");
        // quantity is REAL, so fractional quantities are kept; srnum links the part to a service
        // request by text value.
        db.execSQL("create table srpart (id integer primary key autoincrement, srnum text not null, supplyid text not null, quantity real not null);");

        db.execSQL("drop table if exists 'junoprotocol'");
        // assetid is UNIQUE, so there is at most one protocol row per asset; isdirty becomes 0
        // when an insert leaves it out.
        db.execSQL("create table 'junoprotocol' (" +
                "id integer primary key autoincrement not null," +
                "assetid text unique not null," +
                "protocol text default null," +
                "isdirty integer not null default 0" +
                ");"
        );
    }

    /**
     * Rebuilds asset, pos, sr and visit. asset takes modelnum from its old model column, while
     * pos, sr and visit get an empty string for modelnum. visit keeps refrecordid, which
     * migrateTo0022 reads later. Each table goes through the same five steps: drop a leftover _NEW
     * table, create it, copy the rows with their ids, drop the original and rename the copy.
     */
    public static void migrateTo0020(SQLiteDatabase db) {

        // Dropping a leftover _NEW table first lets the migration run again after an earlier
        // attempt stopped between creating the copy and renaming it.
        db.execSQL("drop table if exists 'asset_NEW'");
        db.execSQL("create table 'asset_NEW'(id integer primary key autoincrement not null,assetid text not null,assetnum text not null,customerid text not null,modelnum text not null,pos text,barcode text);");
        // The old column named model feeds the new modelnum; ids are copied unchanged, so each row
        // keeps its local key.
        db.execSQL("insert into 'asset_NEW' (id, assetid, assetnum, customerid, modelnum, pos, barcode) select id, assetid, assetnum, customerid, model, pos, barcode from asset;");
        // The original must be dropped before the rename, since SQLite refuses to rename a table
        // to a name that is still in use.
        db.execSQL("drop table 'asset';");
        db.execSQL("alter table 'asset_NEW' rename to 'asset';");

        db.execSQL("drop table if exists 'pos_NEW'");
        db.execSQL("create table pos_NEW (id integer primary key autoincrement, posid text not null, posnum text not null, posname text not null, cumulative integer not null, customernum text not null, customertradingname text not null, assetnum text not null, assetbarcode text not null,modelnum text not null);");
        // An empty string fills modelnum because the new column is NOT NULL and the old pos table
        // gives no value for it.
        db.execSQL("insert into 'pos_NEW' (id, posid, posnum, posname, cumulative, customernum, customertradingname, assetnum, assetbarcode, modelnum) select id, posid, posnum, posname, cumulative, customernum, customertradingname, assetnum, assetbarcode, '' from pos;");
        db.execSQL("drop table 'pos';");
        db.execSQL("alter table 'pos_NEW' rename to 'pos';");

        db.execSQL("drop table if exists 'sr_NEW'");
        db.execSQL("create table sr_NEW (id integer primary key autoincrement, srnum text, cust_tradingname text, asset_assetnum text,modelnum text,fulladdress text,description text not null,status text not null, problemid text, causesolutionid text, enddate integer,createdate integer,customerid text,assetid text,ownerid text);");
        // sr's modelnum is nullable, yet each copied row gets '' for it, not null.
        db.execSQL("insert into 'sr_NEW' (id, srnum, cust_tradingname, asset_assetnum, modelnum, fulladdress, description, status, problemid, causesolutionid, enddate, createdate, customerid, assetid, ownerid) select id, srnum, cust_tradingname, asset_assetnum, '', fulladdress, description, status, problemid, causesolutionid, enddate, createdate, customerid, assetid, ownerid from sr;");
        db.execSQL("drop table 'sr';");
        db.execSQL("alter table 'sr_NEW' rename to 'sr';");

        db.execSQL("drop table if exists 'visit_NEW'");
        db.execSQL("create table visit_NEW (id integer primary key autoincrement, has_changes integer, customerid integer not null, cust_customernum text, cust_tradingname text, posid integer, pos_posname integer, assetid integer, asset_assetnum text, modelnum text, visitnum text, visit_type text, status text, description text, address text, address_lat text, address_long text, create_date_ts integer, start_desloc_ts integer, start_desloc_lat text, start_desloc_long text, start_visit_ts integer, start_visit_lat text, start_visit_long text, finish_visit_ts integer, finish_visit_lat text, finish_visit_long text, km_required integer, start_km integer, finish_km integer, delta_km integer, responsibleid integer, resp_displayname text, signature_required integer, signature text,signature_user_id text,signature_user_name text,geo_checkin_required integer, barcode_checkin_required integer, sequence integer, refrecordid integer, fromstoreroomid integer, tostoreroomid integer, invstoreroomid integer, survey_required integer, survey text );");
        // modelnum is the only column filled with a literal; every other column, refrecordid
        // included, is read from the old visit table, which must therefore already have all of
        // them.
        db.execSQL("insert into 'visit_NEW' (id, has_changes, customerid, cust_customernum, cust_tradingname, posid, pos_posname, assetid, asset_assetnum, modelnum, visitnum, visit_type, status, description, address, address_lat, address_long, create_date_ts, start_desloc_ts, start_desloc_lat, start_desloc_long, start_visit_ts, start_visit_lat, start_visit_long, finish_visit_ts, finish_visit_lat, finish_visit_long, km_required, start_km, finish_km, delta_km, responsibleid, resp_displayname, signature_required, signature, signature_user_id, signature_user_name, geo_checkin_required, barcode_checkin_required, sequence, refrecordid, fromstoreroomid, tostoreroomid, invstoreroomid, survey_required, survey) select id, has_changes, customerid, cust_customernum, cust_tradingname, posid, pos_posname, assetid, asset_assetnum, '', visitnum, visit_type, status, description, address, address_lat, address_long, create_date_ts, start_desloc_ts, start_desloc_lat, start_desloc_long, start_visit_ts, start_visit_lat, start_visit_long, finish_visit_ts, finish_visit_lat, finish_visit_long, km_required, start_km, finish_km, delta_km, responsibleid, resp_displayname, signature_required, signature, signature_user_id, signature_user_name, geo_checkin_required, barcode_checkin_required, sequence, refrecordid, fromstoreroomid, tostoreroomid, invstoreroomid, survey_required, survey from visit;");
        db.execSQL("drop table 'visit';");
        db.execSQL("alter table 'visit_NEW' rename to 'visit';");
    }

    /**
     * Adds isjuno to posread and pospayout by rebuilding both with isjuno 0 for existing rows, and
     * recreates junocache with posid and machineid required.
     */
    public static void migrateTo0021(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'posread_NEW'");
        db.execSQL("create table 'posread_NEW'(" +
                        "id integer primary key autoincrement not null," +
                        "signature text," +
                        "email text," +
                        "physicalid text," +
                        "name text," +
                        "comments text," +
                        "posid text not null," +
                        "posname text not null," +
                        "assetnum text not null," +
                        "personid text not null," +
                        "counterreset integer not null," +
                        "nonbillableamount integer not null," +
                        "isjuno integer not null" +
                        ");"
        );
        // The literal 0 fills isjuno, which is NOT NULL; a posread row with id 5, for example,
        // keeps id 5 and gets isjuno 0.
        db.execSQL("insert into 'posread_NEW' " +
                        "(id, signature, email, physicalid, name, comments, posid, posname, assetnum, personid, counterreset, nonbillableamount, isjuno) " +
                        "select " +
                        "id, signature, email, physicalid, name, comments, posid, posname, assetnum, personid, counterreset, nonbillableamount, 0 from 'posread';"
        );
        db.execSQL("drop table 'posread';");
        db.execSQL("alter table 'posread_NEW' rename to 'posread';");

        db.execSQL("drop table if exists 'pospayout_NEW'");
        // pospayout still has a single required seal column here; migrateTo0033 later splits it
        // into separate seal columns.
        db.execSQL("create table 'pospayout_NEW'(" +
                        "id integer primary key autoincrement not null," +
                        "posid text not null," +
                        "date integer not null," +
                        "assetnum text not null," +
                        "personid text not null," +
                        "isreset integer not null," +
                        "seal text not null," +
                        "comments text not null," +
                        "auditmoneyinthetubes01 real not null," +
                        "auditmoneytothetubes02 real not null," +
                        "auditmoneytothebox03 real not null," +
                        "auditchangereturn04 real not null," +
                        "auditexcess05 real not null," +
                        "auditreleaseoftubes06 real not null," +
                        "auditfillingtubes07 real not null," +
                        "auditcashsales08 real not null," +
                        "auditcashedbills09 real not null," +
                        "auditchargekey10 real not null," +
                        "auditsaleswithkey11 real not null," +
                        "auditmoneydispensedmanually12 real not null," +
                        "isjuno integer not null" +
                        ");"
        );
        db.execSQL("insert into 'pospayout_NEW'" +
                        " (id, posid, date, assetnum, personid, isreset, seal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno)" +
                        " select " +
                        "id, posid, date, assetnum, personid, isreset, seal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, 0 from 'pospayout';"
        );
        db.execSQL("drop table 'pospayout';");
        db.execSQL("alter table 'pospayout_NEW' rename to 'pospayout';");

        // junocache is dropped and recreated without a copy, so any cached rows are lost at this
        // step.
        db.execSQL("drop table if exists 'junocache'");
        db.execSQL("create table 'junocache' (" +
                "id integer primary key autoincrement not null," +
                "posid text not null," +
                "machineid text not null," +
                "timestamp integer not null," +
                "data text not null" +
                ");"
        );
    }

    /**
     * Rebuilds visit with mobilevisitid, asset_barcode and referencedentityid, and adds a nullable
     * mobilevisitid to sr, invadj, shipping, posread and pospayout, writing 0 into it for copied
     * rows. It reads visit.refrecordid and pospayout.isjuno as left by migrateTo0020 and
     * migrateTo0021. junocache is rebuilt with guid and issynchronized, but its rows are not
     * copied.
     */
    public static void migrateTo0022(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'visit_NEW'");
        db.execSQL("create table visit_NEW (" +
                        "id integer primary key autoincrement,has_changes integer,mobilevisitid integer not null,visitnum text,visit_type text,status text,customerid integer not null,cust_customernum text," +
                        "cust_tradingname text,posid integer,pos_posname integer,assetid integer,asset_assetnum text,asset_barcode text,modelnum text," +
                        "description text,address text,address_lat text,address_long text,create_date_ts integer,start_desloc_ts integer,start_desloc_lat text,start_desloc_long text," +
                        "start_visit_ts integer,start_visit_lat text,start_visit_long text,finish_visit_ts integer,finish_visit_lat text,finish_visit_long text," +
                        "km_required integer,start_km integer,finish_km integer,delta_km integer,responsibleid integer,resp_displayname text," +
                        "signature_required integer,signature text,signature_user_id text,signature_user_name text," +
                        "geo_checkin_required integer,barcode_checkin_required integer," +
                        "sequence integer,fromstoreroomid integer,tostoreroomid integer,invstoreroomid integer,survey_required integer,survey text," +
                        "referencedentityid integer not null);"
        );
        // Existing visits get mobilevisitid = -id, which meets NOT NULL and stays distinct per row
        // because id is the primary key: a visit with id 12 gets -12. asset_barcode is copied from
        // asset_assetnum, and ifnull turns a null refrecordid into referencedentityid 0, since the
        // new column is NOT NULL.
        db.execSQL("insert into 'visit_NEW' " +
                "(" +
                "id, has_changes, mobilevisitid, visitnum, visit_type, status, customerid, cust_customernum, cust_tradingname, posid, pos_posname, assetid, asset_assetnum, asset_barcode, " +
                "modelnum, description, address, address_lat, address_long, create_date_ts, start_desloc_ts, start_desloc_lat, start_desloc_long, start_visit_ts, start_visit_lat, start_visit_long, " +
                "finish_visit_ts, finish_visit_lat, finish_visit_long, km_required, start_km, finish_km, delta_km, responsibleid, resp_displayname, signature_required, signature, " +
                "signature_user_id, signature_user_name, geo_checkin_required, barcode_checkin_required, sequence, fromstoreroomid, tostoreroomid, invstoreroomid, survey_required, " +
                "survey, referencedentityid" +
                ")" +
                " select " +
                "id, has_changes, -id, visitnum, visit_type, status, customerid, cust_customernum, cust_tradingname, posid, pos_posname, assetid, asset_assetnum, asset_assetnum, " +
                "modelnum, description, address, address_lat, address_long, create_date_ts, start_desloc_ts, start_desloc_lat, start_desloc_long, start_visit_ts, start_visit_lat, start_visit_long, " +
                "finish_visit_ts, finish_visit_lat, finish_visit_long, km_required, start_km, finish_km, delta_km, responsibleid, resp_displayname, signature_required, signature, " +
                "signature_user_id, signature_user_name, geo_checkin_required, barcode_checkin_required, sequence, fromstoreroomid, tostoreroomid, invstoreroomid, survey_required, " +
                "survey, ifnull(refrecordid, 0)" +
                " from visit;"
                );
        db.execSQL("drop table 'visit';");
        db.execSQL("alter table 'visit_NEW' rename to 'visit';");

        db.execSQL("drop table if exists 'sr_NEW'");
        db.execSQL("create table sr_NEW (" +
                "id integer primary key autoincrement, srnum text, cust_tradingname text, asset_assetnum text,modelnum text,fulladdress text," +
                "description text not null,status text not null, problemid text, causesolutionid text, enddate integer,createdate integer," +
                "customerid text,assetid text,ownerid text,mobilevisitid integer" +
                ");"
        );
        // Copied service requests get mobilevisitid 0 rather than null, even though the column
        // allows null.
        db.execSQL("insert into 'sr_NEW' " +
                "(" +
                "id, srnum, cust_tradingname, asset_assetnum, modelnum, fulladdress, description, status, problemid, causesolutionid, enddate, createdate, customerid, assetid, ownerid, mobilevisitid" +
                ")" +
                " select " +
                "id, srnum, cust_tradingname, asset_assetnum, modelnum, fulladdress, description, status, problemid, causesolutionid, enddate, createdate, customerid, assetid, ownerid, 0" +
                " from 'sr';"
                );
        db.execSQL("drop table 'sr';");
        db.execSQL("alter table 'sr_NEW' rename to 'sr';");

        db.execSQL("drop table if exists 'invadj_NEW'");
        db.execSQL("create table invadj_NEW(" +
                "id integer primary key not null," +
                "storeroomid text not null," +
                "description text not null," +
                "personid text not null," +
                "countdate integer not null," +
                "mobilevisitid integer" +
                ");"
        );
        // invadj's ids are copied as given; its key has no AUTOINCREMENT, so the copy keeps the
        // same rowid rules as before.
        db.execSQL("insert into 'invadj_NEW' (id, storeroomid, description, personid, countdate, mobilevisitid)" +
                " select id, storeroomid, description, personid, countdate, 0"+
                " from 'invadj';"
                );
        db.execSQL("drop table 'invadj';");
        db.execSQL("alter table 'invadj_NEW' rename to 'invadj';");

        db.execSQL("drop table if exists 'shipping_NEW'");
        db.execSQL("create table 'shipping_NEW'(" +
                "id integer primary key autoincrement not null," +
                "fromstoreroom text not null," +
                "tostoreroom text not null," +
                "details text not null," +
                "date integer not null," +
                "signature text," +
                "email text," +
                "physicalid text," +
                "name text," +
                "mobilevisitid integer" +
                ");"
        );
        // Every column of the old shipping table is carried over; only mobilevisitid is new and
        // set to 0.
        db.execSQL("insert into 'shipping_NEW' " +
                "(id, fromstoreroom, tostoreroom, details, date, signature, email, physicalid, name, mobilevisitid)" +
                " select " +
                "id, fromstoreroom, tostoreroom, details, date, signature, email, physicalid, name, 0" +
                " from 'shipping';"
        );
        db.execSQL("drop table 'shipping';");
        db.execSQL("alter table 'shipping_NEW' rename to 'shipping';");

        db.execSQL("drop table if exists 'posread_NEW'");
        db.execSQL("create table posread_NEW(" +
                "id integer primary key autoincrement not null," +
                "signature text," +
                "email text," +
                "physicalid text," +
                "name text," +
                "comments text," +
                "posid text not null," +
                "posname text not null," +
                "assetnum text not null," +
                "personid text not null," +
                "counterreset integer not null," +
                "nonbillableamount integer not null," +
                "isjuno integer not null," +
                "mobilevisitid integer" +
                ");"
        );
        // isjuno, added by migrateTo0021, is copied from the old table here rather than reset.
        db.execSQL("insert into 'posread_NEW' " +
                "(id, signature, email, physicalid, name, comments, posid, posname, assetnum, personid, counterreset, nonbillableamount, isjuno, mobilevisitid)" +
                " select " +
                "id, signature, email, physicalid, name, comments, posid, posname, assetnum, personid, counterreset, nonbillableamount, isjuno, 0" +
                " from 'posread';"
        );
        db.execSQL("drop table 'posread';");
        db.execSQL("alter table 'posread_NEW' rename to 'posread';");

        db.execSQL("drop table if exists 'pospayout_NEW'");
        db.execSQL("create table pospayout_NEW(" +
                "id integer primary key autoincrement not null," +
                "posid text not null," +
                "date integer not null," +
                "assetnum text not null," +
                "personid text not null," +
                "isreset integer not null," +
                "seal text not null," +
                "comments text not null," +
                "auditmoneyinthetubes01 real not null," +
                "auditmoneytothetubes02 real not null," +
                "auditmoneytothebox03 real not null," +
                "auditchangereturn04 real not null," +
                "auditexcess05 real not null," +
                "auditreleaseoftubes06 real not null," +
                "auditfillingtubes07 real not null," +
                "auditcashsales08 real not null," +
                "auditcashedbills09 real not null," +
                "auditchargekey10 real not null," +
                "auditsaleswithkey11 real not null," +
                "auditmoneydispensedmanually12 real not null," +
                "isjuno integer not null," +
                "mobilevisitid integer" +
                ");"
        );
        // pospayout keeps its single seal column and isjuno; mobilevisitid is the only column
        // added, set to 0.
        db.execSQL("insert into 'pospayout_NEW' "+
                "(id, posid, date, assetnum, personid, isreset, seal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno, mobilevisitid)" +
                " select " +
                "id, posid, date, assetnum, personid, isreset, seal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno, 0" +
                " from 'pospayout';"
        );
        db.execSQL("drop table 'pospayout';");
        db.execSQL("alter table 'pospayout_NEW' rename to 'pospayout';");

        // The new junocache requires guid and issynchronized, which the table from migrateTo0021
        // lacks, and no insert follows, so the old rows are discarded when the table is dropped.
        db.execSQL("drop table if exists 'junocache_NEW'");
        db.execSQL("create table 'junocache_NEW' (" +
                "id integer primary key autoincrement not null," +
                "guid text not null," +
                "timestamp integer not null," +
                "machineid text not null," +
                "data text not null," +
                "posid text,"+
                "issynchronized integer not null"+
                ");"
        );
        db.execSQL("drop table 'junocache';");
        db.execSQL("alter table 'junocache_NEW' rename to 'junocache';");
    }

    /**
     * Creates salesorder and salesordersupply fresh, dropping them first if present, so any rows
     * they held are lost. migrateTo0024 and migrateTo0026 later extend both by copying.
     */
    public static void migrateTo0023(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'salesorder'");
        db.execSQL("create table 'salesorder' (" +
                "id integer primary key autoincrement not null," +
                "customerid integer not null," +
                "createdate integer not null," +
                "details text not null" +
                ");"
        );

        db.execSQL("drop table if exists 'salesordersupply'");
        db.execSQL("create table 'salesordersupply' (" +
                "id integer primary key autoincrement not null," +
                "salesorderid integer not null," +
                "supplyid integer not null," +
                "amount real not null" +
                ");"
        );
    }

    /**
     * Creates paymentoption empty, adds natureofoperation, doctype and paymentoptionid to
     * salesorder, and adds paymentoptionid to customer, keeping existing rows in both.
     */
    public static void migrateTo0024(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'paymentoption'");
        db.execSQL("create table 'paymentoption' (" +
                "id integer primary key autoincrement not null," +
                "paymentoptionid integer not null," +
                "paymentoptionnum text not null," +
                "details text" +
                ");"
        );

        db.execSQL("drop table if exists 'salesorder_NEW'");
        db.execSQL("create table 'salesorder_NEW' (" +
                "id integer primary key autoincrement not null," +
                "customerid integer not null," +
                "createdate integer not null," +
                "natureofoperation text not null," +
                "doctype text," +
                "paymentoptionid integer," +
                "details text not null" +
                ");"
        );
        // Existing sales orders get the fixed text 'Venda' in the NOT NULL natureofoperation
        // column and null in the two new nullable columns.
        db.execSQL("insert into 'salesorder_NEW' " +
                "(" +
                "id, customerid, createdate, natureofoperation, doctype, paymentoptionid, details" +
                ")" +
                " select " +
                "id, customerid, createdate, 'Venda', null, null, details" +
                " from 'salesorder';"
        );
        db.execSQL("drop table 'salesorder';");
        db.execSQL("alter table 'salesorder_NEW' rename to 'salesorder';");

        db.execSQL("drop table if exists 'customer_NEW'");
        db.execSQL("create table 'customer_NEW'" +
                "(id integer primary key autoincrement not null,customerid text not null,customernum text not null,name text not null," +
                "tradingname text not null,paymentoptionid int,fulladdress text default null,email text default null);"
        );
        // paymentoptionid starts as null for each existing customer; fulladdress and email are
        // copied as they were.
        db.execSQL("insert into 'customer_NEW' " +
                "(id, customerid, customernum, name, tradingname, paymentoptionid, fulladdress, email)" +
                " select " +
                "id, customerid, customernum, name, tradingname, null, fulladdress, email" +
                " from 'customer';"
        );
        db.execSQL("drop table 'customer';");
        db.execSQL("alter table 'customer_NEW' rename to 'customer';");
    }

    /**
     * Creates part and srpart empty; because each is dropped first, running the method again
     * clears them.
     */
    public static void migrateTo0025(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'part'");
        db.execSQL("create table part (id integer primary key autoincrement, supplyid text not null, supplynum text not null, name text not null, barcode text not null, packbarcode text not null);");

        db.execSQL("drop table if exists 'srpart'");
        db.execSQL("create table srpart (id integer primary key autoincrement, srnum text not null, supplyid text not null, quantity real not null);");
    }

    /**
     * Adds three nullable signature columns to salesorder, recreates customerprice empty, and adds
     * price columns to product and salesordersupply, filling existing rows with 0.000000. The
     * signature_user_id and signature_user_name columns added here are the ones migrateTo0027
     * reads.
     */
    public static void migrateTo0026(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'salesorder_NEW'");
        db.execSQL("create table 'salesorder_NEW' (" +
                "id integer primary key autoincrement not null," +
                "customerid integer not null," +
                "createdate integer not null," +
                "natureofoperation text not null," +
                "doctype text," +
                "paymentoptionid integer," +
                "details text not null," +
                "signature text,"+
                "signature_user_id text,"+
                "signature_user_name text"+
                ");"
        );
        // New signature columns start as null for each existing order.
        db.execSQL("insert into 'salesorder_NEW' " +
                "(id, customerid, createdate, natureofoperation, doctype, paymentoptionid, details, signature, signature_user_id, signature_user_name) " +
                "select id, customerid, createdate, natureofoperation, doctype, paymentoptionid, details, null, null, null " +
                "from 'salesorder';"
        );
        db.execSQL("drop table 'salesorder';");
        db.execSQL("alter table 'salesorder_NEW' rename to 'salesorder';");

        // customerprice is dropped and recreated without a copy, so its rows are lost.
        db.execSQL("drop table if exists 'customerprice'");
        db.execSQL("create table customerprice (id integer primary key autoincrement, customerpriceid text not null, customerid text not null, supplyid text not null, salesprice text not null);");

        db.execSQL("drop table if exists 'product_NEW'");
        db.execSQL("create table product_NEW (id integer primary key autoincrement, productid text not null, productnum text not null, name text not null, salesprice decimal(18,6) default 0.000000, barcode text not null, packbarcode text not null);");
        // Each existing product gets salesprice 0.000000 explicitly rather than through the column
        // default.
        db.execSQL("insert into 'product_NEW'" +
                " (id, productid, productnum, name, salesprice, barcode, packbarcode)" +
                " select " +
                "id, productid, productnum, name, 0.000000, barcode, packbarcode " +
                "from 'product';"
        );
        db.execSQL("drop table 'product';");
        db.execSQL("alter table 'product_NEW' rename to 'product';");

        db.execSQL("drop table if exists 'salesordersupply_NEW'");
        db.execSQL("create table 'salesordersupply_NEW' (" +
                "id integer primary key autoincrement not null," +
                "salesorderid integer not null," +
                "supplyid integer not null," +
                "amount real not null," +
                "unitsalesprice decimal(18,6) not null" +
                ");"
        );
        // Old lines have no price of their own, so 0.000000 is written to meet the NOT NULL
        // constraint on unitsalesprice.
        db.execSQL("insert into 'salesordersupply_NEW' " +
                "(id, salesorderid, supplyid, amount, unitsalesprice) " +
                "select id, salesorderid, supplyid, amount, 0.000000 " +
                "from 'salesordersupply';"
        );
        db.execSQL("drop table 'salesordersupply';");
        db.execSQL("alter table 'salesordersupply_NEW' rename to 'salesordersupply';");
    }

    /**
     * Renames salesorder's signature columns by rebuilding the table. signature is copied as is,
     * while the two named columns map crosswise to their position in the list.
     */
    public static void migrateTo0027(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'salesorder_NEW'");
        db.execSQL("create table 'salesorder_NEW' (" +
                "id integer primary key autoincrement not null," +
                "customerid integer not null," +
                "createdate integer not null," +
                "natureofoperation text not null," +
                "doctype text," +
                "paymentoptionid integer," +
                "details text not null," +
                "signature text,"+
                "signaturename text,"+
                "signaturedocumentnumber text"+
                ");"
        );
        // signature_user_name goes to signaturename and signature_user_id goes to
        // signaturedocumentnumber; an old row with signature_user_id 'X' ends up with
        // signaturedocumentnumber 'X'.
        db.execSQL("insert into 'salesorder_NEW' " +
                "(id, customerid, createdate, natureofoperation, doctype, paymentoptionid, details, signature, signaturename, signaturedocumentnumber) " +
                "select id, customerid, createdate, natureofoperation, doctype, paymentoptionid, details, signature, signature_user_name, signature_user_id " +
                "from 'salesorder';"
        );
        db.execSQL("drop table 'salesorder';");
        db.execSQL("alter table 'salesorder_NEW' rename to 'salesorder';");
    }

    /**
     * Recreates srattachment empty; any stored attachments are dropped with the old table.
     */
    public static void migrateTo0028(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'srattachment'");
        db.execSQL("create table 'srattachment' (id integer primary key autoincrement not null,srnum text not null,nonce text not null,name text not null,createdate integer not null,data text);");
    }

    /**
     * Adds a nullable storeroomid to sysuser while keeping every existing column and row.
     */
    public static void migrateTo0029(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'sysuser_NEW'");
        db.execSQL("create table sysuser_NEW (" +
                "id integer primary key autoincrement, username text not null, password text not null, url text not null, personid integer not null, displayname text not null, personnum text not null,isTrackingEnabled integer not null,storeroomid text default null" +
                ");"
        );
        // Each existing user gets a null storeroomid; id and the other columns are copied
        // unchanged.
        db.execSQL("insert into 'sysuser_NEW' " +
                "(id, username, password, url, personid, displayname, personnum, isTrackingEnabled, storeroomid) " +
                "select id, username, password, url, personid, displayname, personnum, isTrackingEnabled, null " +
                "from 'sysuser';"
        );
        db.execSQL("drop table 'sysuser';");
        db.execSQL("alter table 'sysuser_NEW' rename to 'sysuser';");
    }

    /**
     * Rebuilds gpstracking with accuracy, issimilardistance, locationdate, three resolve columns
     * and isresolvesuccess.
     */
    public static void migrateTo0030(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'gpstracking_NEW'");
        db.execSQL("create table gpstracking_NEW (" +
                "id integer primary key autoincrement, personid text not null, " +
                "timestamp integer not null,latitude text,longitude text,accuracy int," +
                "issimilardistance int,locationdate long," +
                "resolvestartdate long,resolveenddate long," +
                "isresolvesuccess int," +
                "gps text,battery text,data text," +
                "wifi text" +
                ");"
        );
        // Existing rows get accuracy 0, issimilardistance 0, isresolvesuccess 1 and null for
        // locationdate and both resolve dates; the remaining columns are copied.
        db.execSQL("insert into 'gpstracking_NEW' (" +
                "id, personid, timestamp, latitude, longitude, accuracy, issimilardistance, locationdate, resolvestartdate, resolveenddate, isresolvesuccess, gps, battery, data, wifi"+
                ") " +
                "select " +
                "id, personid, timestamp, latitude, longitude, 0, 0, null, null, null, 1, gps, battery, data, wifi " +
                "from 'gpstracking';"
        );
        db.execSQL("drop table 'gpstracking';");
        db.execSQL("alter table 'gpstracking_NEW' rename to 'gpstracking';");

    }

    /**
     * Replaces gpstracking with trackingevent and drops locationlog. The copy maps
     * issimilardistance to isnearby, sets provider to null and leaves out the resolve columns, so
     * their values are lost. It reads gpstracking in the shape migrateTo0030 gives it.
     */
    public static void migrateTo0032(SQLiteDatabase db) {

        // locationlog is dropped with no copy, so its rows are discarded.
        db.execSQL("drop table if exists 'locationlog';");

        db.execSQL("drop table if exists 'trackingevent_NEW'");
        db.execSQL("create table trackingevent_NEW (" +
                "id integer primary key autoincrement, personid text not null, timestamp integer not null,latitude text,longitude text,accuracy int,isnearby int,provider text,locationdate long,gps text,battery text,data text,wifi text" +
                ");"
        );
        // issimilardistance values feed isnearby one to one, so a row with issimilardistance 1
        // gets isnearby 1.
        db.execSQL("insert into 'trackingevent_NEW' (" +
                "id, personid, timestamp, latitude, longitude, accuracy, isnearby, provider, locationdate, gps, battery, data, wifi" +
                ") " +
                "select " +
                "id, personid, timestamp, latitude, longitude, accuracy, issimilardistance, null, locationdate, gps, battery, data, wifi" +
                " from 'gpstracking';"
        );
        // Unlike the other rebuilds, source and target names differ: gpstracking is dropped and
        // the copy is renamed to trackingevent, so no table named gpstracking remains.
        db.execSQL("drop table 'gpstracking';");
        db.execSQL("alter table 'trackingevent_NEW' rename to 'trackingevent';");
    }

    /**
     * Adds totalcount to posread, with 0 for existing rows, and splits pospayout's single required
     * seal into the nullable bagseal, stashedbagseal, removedseal and placedseal.
     */
    public static void migrateTo0033(SQLiteDatabase db) {

        db.execSQL("drop table if exists 'posread_NEW'");
        db.execSQL("create table posread_NEW(" +
                "id integer primary key autoincrement not null," +
                "signature text," +
                "email text," +
                "physicalid text," +
                "name text," +
                "comments text," +
                "posid text not null," +
                "posname text not null," +
                "assetnum text not null," +
                "personid text not null," +
                "counterreset integer not null," +
                "nonbillableamount integer not null," +
                "totalcount integer not null," +
                "isjuno integer not null," +
                "mobilevisitid integer" +
                ");"
        );
        // totalcount is NOT NULL, so the literal 0 fills it; mobilevisitid from migrateTo0022 is
        // copied as is.
        db.execSQL("insert into 'posread_NEW' " +
                "(id, signature, email, physicalid, name, comments, posid, posname, assetnum, personid, counterreset, nonbillableamount, totalcount, isjuno, mobilevisitid)" +
                " select " +
                "id, signature, email, physicalid, name, comments, posid, posname, assetnum, personid, counterreset, nonbillableamount, 0, isjuno, mobilevisitid" +
                " from 'posread';"
        );
        db.execSQL("drop table 'posread';");
        db.execSQL("alter table 'posread_NEW' rename to 'posread';");


        db.execSQL("drop table if exists 'pospayout_NEW'");
        db.execSQL("create table pospayout_NEW(" +
                "id integer primary key autoincrement not null," +
                "posid text not null," +
                "date integer not null," +
                "assetnum text not null," +
                "personid text not null," +
                "isreset integer not null," +
                "bagseal text, " +
                "stashedbagseal text, " +
                "removedseal text," +
                "placedseal text, " +
                "comments text not null," +
                "auditmoneyinthetubes01 real not null," +
                "auditmoneytothetubes02 real not null," +
                "auditmoneytothebox03 real not null," +
                "auditchangereturn04 real not null," +
                "auditexcess05 real not null," +
                "auditreleaseoftubes06 real not null," +
                "auditfillingtubes07 real not null," +
                "auditcashsales08 real not null," +
                "auditcashedbills09 real not null," +
                "auditchargekey10 real not null," +
                "auditsaleswithkey11 real not null," +
                "auditmoneydispensedmanually12 real not null," +
                "isjuno integer not null," +
                "mobilevisitid integer" +
                ");"
        );
        // A row whose seal was 'S1' leaves with bagseal 'S1' and the other three seal columns
        // null; since bagseal is nullable, later rows may leave every seal column empty.
        db.execSQL("insert into 'pospayout_NEW' "+
                "(id, posid, date, assetnum, personid, isreset, bagseal, stashedbagseal, removedseal, placedseal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno, mobilevisitid)" +
                " select " +
                "id, posid, date, assetnum, personid, isreset, seal, null, null, null, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno, mobilevisitid" +
                " from 'pospayout';"
        );
        db.execSQL("drop table 'pospayout';");
        db.execSQL("alter table 'pospayout_NEW' rename to 'pospayout';");
    }

    /**
     * Removes stashedbagseal from pospayout by rebuilding the table without it; every other column
     * is copied, so only stashedbagseal values are lost.
     */
    public static void migrateTo0034(SQLiteDatabase db){

        db.execSQL("drop table if exists 'pospayout_NEW'");
        db.execSQL("create table pospayout_NEW(" +
                "id integer primary key autoincrement not null," +
                "posid text not null," +
                "date integer not null," +
                "assetnum text not null," +
                "personid text not null," +
                "isreset integer not null," +
                "bagseal text, " +
                "removedseal text," +
                "placedseal text, " +
                "comments text not null," +
                "auditmoneyinthetubes01 real not null," +
                "auditmoneytothetubes02 real not null," +
                "auditmoneytothebox03 real not null," +
                "auditchangereturn04 real not null," +
                "auditexcess05 real not null," +
                "auditreleaseoftubes06 real not null," +
                "auditfillingtubes07 real not null," +
                "auditcashsales08 real not null," +
                "auditcashedbills09 real not null," +
                "auditchargekey10 real not null," +
                "auditsaleswithkey11 real not null," +
                "auditmoneydispensedmanually12 real not null," +
                "isjuno integer not null," +
                "mobilevisitid integer" +
                ");"
        );
        db.execSQL("insert into 'pospayout_NEW' "+
                "(id, posid, date, assetnum, personid, isreset, bagseal, removedseal, placedseal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno, mobilevisitid)" +
                " select " +
                "id, posid, date, assetnum, personid, isreset, bagseal, removedseal, placedseal, comments, auditmoneyinthetubes01, auditmoneytothetubes02, auditmoneytothebox03, auditchangereturn04, auditexcess05, auditreleaseoftubes06, auditfillingtubes07, auditcashsales08, auditcashedbills09, auditchargekey10, auditsaleswithkey11, auditmoneydispensedmanually12, isjuno, mobilevisitid" +
                " from 'pospayout';"
        );
        db.execSQL("drop table 'pospayout';");
        db.execSQL("alter table 'pospayout_NEW' rename to 'pospayout';");
    }

    public static void migrateTo0035(SQLiteDatabase db){

        // junoprotocol is created empty; it has no earlier shape to copy from.
        db.execSQL("drop table if exists 'junoprotocol'");
        db.execSQL("create table 'junoprotocol' (" +
                "id integer primary key autoincrement not null," +
                "assetid text unique not null," +
                "protocol text default null," +
                "isdirty integer not null default 0" +
                ");"
        );

        db.execSQL("drop table if exists 'junocache_NEW'");
        // machineid loses its NOT NULL constraint here, and devicename, reportsource and
        // reportconsistency are added as nullable columns.
        db.execSQL("create table 'junocache_NEW' (" +
                        "id integer primary key autoincrement not null," +
                        "guid text not null," +
                        "timestamp integer not null," +
                        "machineid text," +
                        "devicename text," +
                        "reportsource text," +
                        "reportconsistency integer," +
                        "data text not null," +
                        "posid text,"+
                        "issynchronized integer not null"+
                        ");"
        );
        // Existing cache rows get empty strings for devicename and reportsource and 1 for
        // reportconsistency. The column list spells reportConsistency with a capital C; SQLite
        // matches identifiers without regard to case, so it names the same column.
        db.execSQL("insert into 'junocache_NEW' "+
                "(id, guid, timestamp, machineid, devicename, reportsource, reportConsistency, data, posid, issynchronized)"+
                " select "+
                "id, guid, timestamp, machineid, '', '', 1, data, posid, issynchronized"+
                " from 'junocache';"
        );
        db.execSQL("drop table 'junocache';");
        db.execSQL("alter table 'junocache_NEW' rename to 'junocache';");

        db.execSQL("drop table if exists 'pos_NEW'");
        db.execSQL("create table 'pos_NEW' (id integer primary key autoincrement, posid text not null, posnum text not null, posname text not null, cumulative integer not null, customernum text not null, customertradingname text not null, assetid text not null, assetnum text not null, assetbarcode text not null,modelnum text not null);");
        // 0 fills the NOT NULL assetid of each existing point of sale; with text affinity it is
        // stored as the string '0'.
        db.execSQL("insert into 'pos_NEW' (id, posid, posnum, posname, cumulative, customernum, customertradingname, assetid, assetnum, assetbarcode, modelnum) " +
                "select id, posid, posnum, posname, cumulative, customernum, customertradingname, 0, assetnum, assetbarcode, modelnum " +
                "from 'pos';");
        db.execSQL("drop table 'pos';");
        db.execSQL("alter table 'pos_NEW' rename to 'pos';");
    }

    /**
     * Adds mobilevisitid and issynchronized to trackingevent by rebuilding it, copying the other
     * columns, including isnearby and provider from migrateTo0032.
     */
    public static void migrateTo0036(SQLiteDatabase db){
        db.execSQL("drop table if exists 'trackingevent_NEW'");
        db.execSQL("create table trackingevent_NEW (id integer primary key autoincrement, personid text not null, timestamp integer not null,mobilevisitid text,latitude text,longitude text,accuracy integer,isnearby integer,provider text,locationdate long,gps text,battery text,data text,wifi text,issynchronized integer not null);");
        // Existing events get a null mobilevisitid and issynchronized 0, the value the NOT NULL
        // column needs.
        db.execSQL("insert into 'trackingevent_NEW' (id, personid, timestamp, mobilevisitid, latitude, longitude, accuracy, isnearby, provider, locationdate, gps, battery, data, wifi, issynchronized) select id, personid, timestamp, null, latitude, longitude, accuracy, isnearby, provider, locationdate, gps, battery, data, wifi, 0 from 'trackingevent';");
        db.execSQL("drop table 'trackingevent';");
        db.execSQL("alter table 'trackingevent_NEW' rename to 'trackingevent';");
    }

    /**
     * The constructor throws, so even creating an instance through reflection fails; the class is
     * used only through its static members.
     */
    @Deprecated
    private DatabaseSchema() {
        throw new UnsupportedOperationException();
    }
}
