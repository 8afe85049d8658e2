/*
 * Stores survey records in a local SQLite database with three tables: initial visit details,
 * construction observations and attached files, where observations and files are linked by a
 * shared form_id string. Most public methods open the helper's database, run one query or change,
 * copy any rows into model objects and close the connection before returning, so callers keep no
 * cursor or database handle. Reads map rows to Initial_details_Model,
 * Construction_Observation_Model, Observation_Model or File_Model, and writes take ready-made
 * ContentValues. onCreate builds the schema, onUpgrade moves version 1 databases forward in place,
 * and onOpen sets the journal mode on each open.
 */
package np.com.softwel.cosmos_csm.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;

import np.com.softwel.cosmos_csm.models.Construction_Observation_Model;
import np.com.softwel.cosmos_csm.models.File_Model;
import np.com.softwel.cosmos_csm.models.Initial_details_Model;
import np.com.softwel.cosmos_csm.models.Observation_Model;

public class ExternalDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "cosmos_csm_ex.db";
    public static final String TABLE_INITIAL_DETAILS = "tbl_initial_details";
    public static final String TABLE_CONSTRUCTION_OBSERVATION = "tbl_construction_observation_details";
    public static final String TABLE_FILE = "tbl_file";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * old_version on the next open.
     */
    private static final int KEY_DATABASE_VERSION = 2;

    public ExternalDatabase(Context context) {
        super(context, DATABASE_NAME, null, KEY_DATABASE_VERSION);
    }

    /**
     * Returns true only if a file exists at "/data/" plus dbName and SQLite can open it read-only;
     * a missing path, a directory or an SQLiteException all give false. The handle is closed
     * straight away, and the check still works afterwards because the variable keeps its non-null
     * reference.
     */
    public boolean checkDataBase(String dbName) {//check if the database file exists and can be opened
        SQLiteDatabase checkDB = null;
        try {
            String myPath = "/data/" + dbName;
            File f = new File(myPath);
            if (f.exists() && !f.isDirectory())
                checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException ignored) {
        }

        if (checkDB != null) checkDB.close();
        return checkDB != null;
    }

    public boolean deleteFromWhereVal(String tblName, String keyName, String keyValue) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // keyName is put into the SQL text as the column name while keyValue is bound as a
            // parameter, so only the value is escaped. delete returns the number of rows removed,
            // so a key that matches nothing returns false, the same as an exception does.
            int noRows = sqLiteDatabase.delete(tblName, keyName + "=?", new String[]{keyValue});
            sqLiteDatabase.close();
            return noRows > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void emptyTable(String tblName) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // Removes every row first; the sequence reset on the next line only affects ids handed
            // out after this.
            sqLiteDatabase.execSQL("delete from " + tblName);
            // AUTOINCREMENT tables take their next id from SQLITE_SEQUENCE as seq + 1, so setting
            // seq to 0 makes the next insert get id 1 again. For example, after rows with ids up
            // to 40 are deleted, the next row would get 41 without this line but gets 1 with it.
            sqLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME=?", new Object[]{tblName});
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<Construction_Observation_Model> getConstructionObs(String formId) {
        ArrayList<Construction_Observation_Model> listData = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();//connection to database
        // Descending cons_id puts the most recently inserted observation for the form first in the
        // returned list.
        Cursor cursorObsDetails = sqLiteDatabase.rawQuery(
                "SELECT * FROM " + TABLE_CONSTRUCTION_OBSERVATION +
                        " WHERE form_id=?" +
                        " ORDER BY cons_id DESC", new String[]{formId});
        // The count check together with moveToFirst leaves the list empty when no row matches
        // formId.
        if ((cursorObsDetails.getCount() != 0) && (cursorObsDetails.moveToFirst())) {
            do {
                Construction_Observation_Model data = new Construction_Observation_Model();

                data.uuid = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("uuid"));
                data.form_id = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("form_id"));
                data.observation_category = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("observation_category"));
                // The column is named observation_item in the table but is stored in the model
                // field const_type.
                data.const_type = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("observation_item"));
                data.location = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("location"));
                data.observation_notes = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("observation_notes"));
                data.quality_rating = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("quality_rating"));
                data.latitude = cursorObsDetails.getDouble(cursorObsDetails.getColumnIndex("latitude"));
                data.longitude = cursorObsDetails.getDouble(cursorObsDetails.getColumnIndex("longitude"));
                // The altitude column feeds the model's elevation field. All three coordinates are
                // declared NOT NULL DEFAULT 0 in onCreate, so a row inserted without them reads
                // back as 0.0.
                data.elevation = cursorObsDetails.getDouble(cursorObsDetails.getColumnIndex("altitude"));
                data.date = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("date"));

                listData.add(data);
            } while (cursorObsDetails.moveToNext());
        }
        cursorObsDetails.close();
        sqLiteDatabase.close();
        return listData;
    }

    /**
     * Counts across every form in the table, not one form; both NULL and the empty string count as
     * missing. The long result from SQLite is cast to int.
     */
    public int getEmptyObservationCount() {//count observations without a category
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        String count_string = "SELECT COUNT (*) FROM " + TABLE_CONSTRUCTION_OBSERVATION +
                " WHERE observation_category is NULL OR " +
                "observation_category = ''";
        long emptyCount = DatabaseUtils.longForQuery(sqLiteDatabase, count_string, new String[]{});
        sqLiteDatabase.close();
        return (int) emptyCount;
    }

    public ArrayList<File_Model> getFileFromFormId(String fileType, String formId) {
        ArrayList<File_Model> fileModelArrayList = new ArrayList<>();
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();//connection to database
            Cursor cursorGeneraObsDetails;
            // The Video query leaves out the file_b column, so video rows never load their blob
            // into memory; every other file type also selects the blob.
            if (fileType.equals("Video")) {
                cursorGeneraObsDetails = sqLiteDatabase.rawQuery(
                        "SELECT " +
                                "file_id, " +
                                "form_id, " +
                                "file_name, " +
                                "file_note, " +
                                "file_type " +
                                " FROM " + TABLE_FILE +
                                " where file_type=?" +
                                " and form_id=?" +
                                " ORDER BY file_id DESC", new String[]{fileType, formId});
            } else {
                cursorGeneraObsDetails = sqLiteDatabase.rawQuery(
                        "SELECT " +
                                "file_id, " +
                                "form_id, " +
                                "file_name, " +
                                "file_note, " +
                                "file_type, " +
                                "file_b, " +
                                "LENGTH(file_b) as blob_len" +
                                " FROM " + TABLE_FILE +
                                " where file_type=?" +
                                " and form_id=?" +
                                " ORDER BY file_id DESC", new String[]{fileType, formId});
            }
            // Rows arrive newest file_id first. A fileType that matches no row returns an empty
            // list.
            if ((cursorGeneraObsDetails.getCount() != 0) && (cursorGeneraObsDetails.moveToFirst())) {
                do {
                    File_Model fileModel = new File_Model();
                    fileModel.id = cursorGeneraObsDetails.getInt(cursorGeneraObsDetails.getColumnIndex("file_id"));
                    fileModel.form_id = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("form_id"));
                    fileModel.file_name = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("file_name"));
                    fileModel.file_note = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("file_note"));
                    fileModel.file_type = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("file_type"));
                    // This test mirrors the query choice above: file_b exists in the cursor only
                    // when the stored type is not Video, so getColumnIndex finds it. Any exception
                    // in the method is printed and whatever rows were added before it are
                    // returned.
                    if (!fileModel.file_type.equals("Video"))
                        fileModel.file_b = cursorGeneraObsDetails.getBlob(cursorGeneraObsDetails.getColumnIndex("file_b"));
                    fileModelArrayList.add(fileModel);
                } while (cursorGeneraObsDetails.moveToNext());
            }
            cursorGeneraObsDetails.close();
            // Reached only without an exception; after an exception the list built so far is still
            // returned.
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileModelArrayList;
    }

    public ArrayList<File_Model> getImagesOfObservation(String formId) {//gets list of files/image of an observation
        ArrayList<File_Model> data_list = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();//connection to data
        // Selects every file of the form in any type, but the loop copies only the metadata
        // columns and leaves file_b unset, which keeps the list light.
        Cursor cursorGeneraObsDetails = sqLiteDatabase.rawQuery(
                "SELECT * FROM " + TABLE_FILE + " where form_id=?", new String[]{formId});
        if ((cursorGeneraObsDetails.getCount() != 0) && (cursorGeneraObsDetails.moveToFirst())) {
            do {
                File_Model data = new File_Model();

                data.id = cursorGeneraObsDetails.getInt(cursorGeneraObsDetails.getColumnIndex("file_id"));
                data.form_id = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("form_id"));
                data.file_name = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("file_name"));
                data.file_note = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("file_note"));
                data.file_type = cursorGeneraObsDetails.getString(cursorGeneraObsDetails.getColumnIndex("file_type"));
                data_list.add(data);
            } while (cursorGeneraObsDetails.moveToNext());
        }
        cursorGeneraObsDetails.close();
        sqLiteDatabase.close();
        return data_list;
    }

    public ArrayList<Initial_details_Model> getInitialDetail() {//returns the initial details, newest first
        ArrayList<Initial_details_Model> initialDetailList = new ArrayList<>();
        Initial_details_Model initialDetailModel;
        SQLiteDatabase readableDB = this.getReadableDatabase();
        // Passing null as selection args is allowed because the query has no placeholders. ini_id
        // DESC lists the highest ids first.
        Cursor cursorInitialDetails = readableDB.rawQuery("" +
                "SELECT * FROM " + TABLE_INITIAL_DETAILS + " " +
                "ORDER BY ini_id DESC", null);
        if ((cursorInitialDetails.getCount() != 0) && (cursorInitialDetails.moveToFirst())) {
            do {
                initialDetailModel = new Initial_details_Model();
                initialDetailModel.ini_id = cursorInitialDetails.getInt(cursorInitialDetails.getColumnIndex("ini_id"));
                initialDetailModel.road_code = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("road_code"));
                initialDetailModel.road_name = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("road_name"));
                initialDetailModel.lga = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("lga"));
                initialDetailModel.state = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("state"));
                initialDetailModel.uuid = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("uuid"));
                initialDetailModel.db_name = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("db_name"));
                initialDetailModel.username = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("username"));
                initialDetailModel.observer_name = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("observer_name"));
                initialDetailModel.visit_date = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("visit_date"));
                // dyear is the column added by the version 1 upgrade in onUpgrade, with default ''
                // for rows that existed before.
                initialDetailModel.dyear = cursorInitialDetails.getString(cursorInitialDetails.getColumnIndex("dyear"));
                initialDetailList.add(initialDetailModel);
            } while (cursorInitialDetails.moveToNext());
        }
        cursorInitialDetails.close();
        readableDB.close();
        return initialDetailList;
    }

    public String getObservationCategory(String formId) {//gets the observation category of a particular observation
        // Starts as "" so a form with no observation row returns an empty string.
        String data = "";

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();//connection to database
        Cursor cursorObsDetails = sqLiteDatabase.rawQuery(
                "SELECT * FROM " + TABLE_CONSTRUCTION_OBSERVATION +
                        " WHERE form_id=?" +
                        " ORDER BY form_id DESC", new String[]{formId});
        if ((cursorObsDetails.getCount() != 0) && (cursorObsDetails.moveToFirst())) {
            do {
                // Each pass overwrites data, so when several rows share the form_id the value from
                // the last row visited is what gets returned.
                data = cursorObsDetails.getString(cursorObsDetails.getColumnIndex("observation_category"));

            } while (cursorObsDetails.moveToNext());
        }
        cursorObsDetails.close();
        sqLiteDatabase.close();
        // A NULL category in the database reads back as null and is turned into "" here, so
        // callers can compare with equals without a null check.
        if (data == null) data = "";
        return data;
    }

    /**
     * tableName is put straight into the SQL. The table must have cons_id, form_id,
     * observation_category and observation_item columns, which in this schema only the
     * construction observation table has; other tables make getColumnIndex fail.
     */
    public ArrayList<Observation_Model> getObservationList(String tableName) {
        ArrayList<Observation_Model> ObservationList = new ArrayList<>();

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();//connection to database
        Cursor cursorObservationList = sqLiteDatabase.rawQuery(
                "SELECT * FROM " +
                        tableName +
                        " ORDER BY form_id DESC", null);

        if ((cursorObservationList.getCount() != 0) && (cursorObservationList.moveToFirst())) {
            do {
                Observation_Model observationData = new Observation_Model();
                observationData.id = cursorObservationList.getInt(cursorObservationList.getColumnIndex("cons_id"));
                observationData.form_id = cursorObservationList.getString(cursorObservationList.getColumnIndex("form_id"));
                observationData.observation_category = cursorObservationList.getString(cursorObservationList.getColumnIndex("observation_category"));
                observationData.type = cursorObservationList.getString(cursorObservationList.getColumnIndex("observation_item"));
                ObservationList.add(observationData);
            } while (cursorObservationList.moveToNext());
        }
        cursorObservationList.close();
        sqLiteDatabase.close();
        return ObservationList;
    }

    public int getRowCount(String tableName) {//count rows in a database table
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // queryNumEntries runs a COUNT(*) on the table and returns a long, cast to int here.
        long count = DatabaseUtils.queryNumEntries(sqLiteDatabase, tableName);
        sqLiteDatabase.close();
        return (int) count;
    }

    public boolean insertDataInTable(ContentValues values, String table_name) {
        boolean inserted;
        SQLiteDatabase writableBD = this.getWritableDatabase();
        // insert returns the new rowid, or -1 when the row could not be inserted, so any positive
        // id means success.
        long id_long = writableBD.insert(table_name, null, values);
        inserted = id_long > 0;
        writableBD.close();

        return inserted;
    }

    @Override

    public void onCreate(SQLiteDatabase db) {
        try {
            // Each call creates the table only if absent, so running onCreate again after
            // onUpgrade or on a database that already has this table does not fail here.
            String create_initial_details = "CREATE TABLE IF NOT EXISTS " + TABLE_INITIAL_DETAILS + " ( " +
                    "   ini_id        INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "   uuid          VARCHAR, " +
                    "   db_name       VARCHAR, " +
                    "   username      VARCHAR, " +
                    "   observer_name VARCHAR, " +
                    "   state         VARCHAR, " +
                    "   lga           VARCHAR, " +
                    "   road_code     VARCHAR, " +
                    "   road_name     VARCHAR, " +
                    "   visit_date    VARCHAR, " +
                    "   dyear         VARCHAR DEFAULT ''" +
                    ");";
            db.execSQL(create_initial_details);

            // Observations reference their form by the form_id text; nothing in the schema links
            // rows across tables, so deleting an observation does not delete its files.
            String create_obj_construction_obs = "CREATE TABLE IF NOT EXISTS " + TABLE_CONSTRUCTION_OBSERVATION + " ( " +
                    "   cons_id                INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "   uuid                   VARCHAR, " +
                    "   road_code              VARCHAR, " +
                    "   form_id                VARCHAR, " +
                    "   observation_category   VARCHAR, " +
                    "   observation_item       VARCHAR, " +
                    "   location               VARCHAR, " +
                    "   observation_notes      VARCHAR, " +
                    "   quality_rating         VARCHAR, " +
                    "   latitude               REAL NOT NULL DEFAULT 0, " +
                    "   longitude              REAL NOT NULL DEFAULT 0, " +
                    "   altitude               REAL NOT NULL DEFAULT 0, " +
                    "   date                   VARCHAR" +
                    ");";
            db.execSQL(create_obj_construction_obs);


            // Unlike the two tables above, this statement has no IF NOT EXISTS; any exception from
            // these three statements is printed and caught, so tables created before it remain.
            String create_obj_file = "CREATE TABLE " + TABLE_FILE + " ( " +
                    "   file_id     INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "   form_id     VARCHAR, " +
                    "   file_name   VARCHAR, " +
                    "   file_note   VARCHAR, " +
                    "   file_type   VARCHAR, " +
                    "   file_b      BLOB" +
                    ");";
            db.execSQL(create_obj_file);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, after the helper has run onCreate or onUpgrade when they are needed.
        super.onOpen(db);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // On API 28 and later this puts the connection in rollback-journal mode instead of
            // write-ahead logging, so committed writes go into the main cosmos_csm_ex.db file
            // rather than a separate -wal file.
            db.disableWriteAheadLogging();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int old_version, int current_version) {
        // Inside onUpgrade SQLiteOpenHelper has not yet stored the new version, so getVersion
        // still returns the old one. A version 1 database keeps its data and only gains the dyear
        // column; any other old version has all three tables dropped and rebuilt empty.
        if (sqLiteDatabase.getVersion() != 1) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_INITIAL_DETAILS);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CONSTRUCTION_OBSERVATION);
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE);

            // Rebuilds the full current schema, including dyear, on the dropped tables.
            onCreate(sqLiteDatabase);
        } else
            sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_INITIAL_DETAILS + " ADD COLUMN dyear VARCHAR DEFAULT '';");

    }

    /**
     * id is bound as text against the integer file_id column; SQLite's type affinity converts a
     * numeric string such as "12", so it matches file 12.
     */
    public boolean removeFile(String id) {
        int value = 0;
        try {
            String whereClause = "file_id=?";
            String[] whereArgs = new String[]{id};
            // This handle is not closed here, unlike the methods that call close.
            value = getWritableDatabase().delete(TABLE_FILE, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns false both when no row matches and when the delete throws, since value stays 0.
        return value > 0;
    }

    /**
     * Deletes every file of the form in one statement and reports whether at least one row went.
     */
    public boolean removeFileWithFormId(String formId) {
        int value = 0;
        try {
            String whereClause = "form_id=?";
            String[] whereArgs = new String[]{formId};
            value = getWritableDatabase().delete(TABLE_FILE, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value > 0;
    }

    /**
     * Removes the same rows as removeFileWithFormId but closes the handle and gives no result
     * back.
     */
    public void removeImagesOfObservation(String formId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            String whereClause = "form_id=?";
            String[] whereArgs = new String[]{formId};
            sqLiteDatabase.delete(TABLE_FILE, whereClause, whereArgs);
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the observation rows go; files stored under the same form_id stay unless one of the
     * file removal methods is also called.
     */
    public void removeObservation(String formId) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            String whereClause = "form_id=?";
            String[] whereArgs = new String[]{formId};
            sqLiteDatabase.delete(TABLE_CONSTRUCTION_OBSERVATION, whereClause, whereArgs);
            sqLiteDatabase.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * id is the whole WHERE clause, not just a value, and is passed with no bound arguments, so
     * callers must build text such as "file_id=3"; a null clause updates every row in the table.
     */
    public boolean updateDataTable(ContentValues values, String id, String table_name) {
        boolean updated;
        SQLiteDatabase writableDB = this.getWritableDatabase();
        // update returns the number of rows changed, so updated is true when at least one row
        // matched the clause.
        long id_long = writableDB.update(table_name, values, id, null);
        updated = id_long > 0;
        writableDB.close();

        return updated;
    }
}
