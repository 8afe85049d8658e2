/*
 * Keeps a local SQLite lookup store of states, LGAs, road codes and observation categories/types,
 * and answers the form pickers and location lookups that read it. Every method opens the shared
 * helper database, runs one query or batch, copies the rows into lists or models and closes the
 * database before returning. tbl_road_lut links a dcode to a state and LGA name, and tbl_road_code
 * holds the roads for each dcode, so the joined queries only return places that have at least one
 * road. Rows reach these tables through insertData, usually after emptyTable has cleared the old
 * copy.
 */
package np.com.softwel.cosmos_csm.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;

import np.com.softwel.cosmos_csm.models.Construction_type_Model;
import np.com.softwel.cosmos_csm.models.RoadCodeModel;

public class InternalDatabase extends SQLiteOpenHelper {

    public static final String TABLE_STATE = "tbl_state";
    public static final String TABLE_LGA = "tbl_lga";
    public static final String TABLE_ROAD_LUT = "tbl_road_lut";
    public static final String TABLE_ROAD_CODE = "tbl_road_code"; 
    public static final String TABLE_CONSTRUCTION_TYPE = "tbl_construction_type";

    private static final String KEY_DATABASE_NAME = "cosmos_csm_in.db";
    /**
     * Raising this number makes the framework call onUpgrade on next open, which drops and
     * recreates every table, so all lookup data must then be loaded again.
     */
    private static final int KEY_DATABASE_VERSION = 1;

    final private Context context;

    public InternalDatabase(Context ctx) {
        super(ctx, KEY_DATABASE_NAME, null, KEY_DATABASE_VERSION);
        this.context = ctx;
    }

    // Method to completely empty the table
    public void emptyTable(String table) {
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            // The delete removes every row; the following update resets the AUTOINCREMENT counter
            // so rc_id and cons_id start again from 1 on the next insert. For tables without
            // AUTOINCREMENT no sqlite_sequence row exists and the update changes nothing. Any
            // failure is only printed, so callers cannot tell whether the table was cleared.
            sqLiteDatabase.execSQL("delete from " + table);
            sqLiteDatabase.execSQL("UPDATE SQLITE_SEQUENCE SET SEQ=0 WHERE NAME='" +table + "'");
            sqLiteDatabase.close();
        } catch (Exception e) { e.printStackTrace(); } 
    }

    // Method to select all LGA names from tbl_road_lut
    public ArrayList<String> getAllLgas() {
        ArrayList<String > all_lga = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // One entry is added per lookup row with no DISTINCT, so an LGA listed under two dcodes
        // appears twice; an empty table yields an empty list.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM tbl_road_lut ORDER BY lga_name ASC",null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                all_lga.add(cursor.getString(cursor.getColumnIndex("lga_name")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return all_lga;
    }

    public ArrayList<RoadCodeModel> getAllRoadCodes() {
        ArrayList<RoadCodeModel> roadCodeArrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Only road_code and road_name are filled; latitude, longitude and the other model fields
        // stay at their defaults.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_ROAD_CODE + " ORDER BY road_code ASC", null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                RoadCodeModel roadCodeModel = new RoadCodeModel();
                roadCodeModel.road_code = cursor.getString(cursor.getColumnIndex("road_code"));
                roadCodeModel.road_name = cursor.getString(cursor.getColumnIndex("road_name"));

                roadCodeArrayList.add(roadCodeModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return roadCodeArrayList;
    }

    // Method to select distinct state names from tbl_road_lut
    public ArrayList<String> getAllStates() {
         ArrayList<String > all_state = new ArrayList<>();
         SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // DISTINCT collapses the many lookup rows per state into one name each, sorted
        // alphabetically, including states whose dcodes have no roads in tbl_road_code.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT st_name FROM tbl_road_lut ORDER BY st_name ASC",null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                all_state.add(cursor.getString(cursor.getColumnIndex("st_name")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return all_state;
    }

    public ArrayList<Construction_type_Model> getCategory() {
        ArrayList<Construction_type_Model> List  = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // Only the observation_category field of each model is set; getType later takes one of
        // these values to list its types.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT observation_category FROM " + TABLE_CONSTRUCTION_TYPE + " ORDER BY observation_category ASC", null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                Construction_type_Model model = new Construction_type_Model();
                model.observation_category = cursor.getString(cursor.getColumnIndex("observation_category"));

                List.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return List;
    }

    public ArrayList<String> getLgaFromState(String state) {
        ArrayList<String> lgaFromStateArrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // The inner join drops LGAs whose dcode has no road in tbl_road_code, and DISTINCT keeps
        // each LGA name once even when it has many roads.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT distinct lga_name FROM tbl_road_lut rl INNER JOIN tbl_road_code rc ON rl.dcode = rc.dcode WHERE st_name=? ORDER BY lga_name ASC",new String[]{String.valueOf(state)});
        if (cursor.getCount() != 0 && cursor.moveToFirst()){
            do {
                lgaFromStateArrayList.add(cursor.getString(cursor.getColumnIndex("lga_name")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return lgaFromStateArrayList;
    }

    // Method to select LGA names that have road codes
    public ArrayList<String> getLgas(){
         ArrayList<String> all_lgas = new ArrayList<>();
         SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // Without DISTINCT the join returns one row per road, so an LGA whose dcode has three road
        // codes is added three times.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM tbl_road_lut rl INNER JOIN tbl_road_code rc ON rl.dcode=rc.dcode ORDER BY lga_name ASC",null);
        if (cursor.getCount()!=0 && cursor.moveToFirst()){
            do {
                all_lgas.add(cursor.getString(cursor.getColumnIndex("lga_name")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return all_lgas;
    }

    public ArrayList<RoadCodeModel> getRoadCodeSync() {
         ArrayList<RoadCodeModel> roadCodeArrayList = new ArrayList<>();
         SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // No ORDER BY, so rows come back in whatever order SQLite returns them; unlike the other
        // road-code readers this one also fills latitude and longitude.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+TABLE_ROAD_CODE, null);
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                RoadCodeModel roadCodeModel = new RoadCodeModel();

                roadCodeModel.road_code = cursor.getString(cursor.getColumnIndex("road_code"));
                roadCodeModel.road_name = cursor.getString(cursor.getColumnIndex("road_name"));
                roadCodeModel.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                roadCodeModel.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                roadCodeArrayList.add(roadCodeModel);

            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return roadCodeArrayList;
    }

    public ArrayList<RoadCodeModel> getRoadCodes(String dcode) {
        ArrayList<RoadCodeModel> roadCodeArrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The dcode is bound as a parameter, and the result is sorted by code; getRoadNames reads
        // the same rows but sorts by name.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+TABLE_ROAD_CODE+" WHERE dcode=? ORDER BY road_code ASC", new String[]{String.valueOf(dcode)});
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                RoadCodeModel roadCodeModel = new RoadCodeModel();
                roadCodeModel.road_code = cursor.getString(cursor.getColumnIndex("road_code"));
                roadCodeModel.road_name = cursor.getString(cursor.getColumnIndex("road_name"));

                roadCodeArrayList.add(roadCodeModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return roadCodeArrayList;
    }

    public ArrayList<RoadCodeModel> getRoadNames(String dcode) {
        ArrayList<RoadCodeModel> roadNameArrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+TABLE_ROAD_CODE+" WHERE dcode=? ORDER BY road_name ASC", new String[]{String.valueOf(dcode)});
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                RoadCodeModel roadNameModel = new RoadCodeModel();
                roadNameModel.road_code = cursor.getString(cursor.getColumnIndex("road_code"));
                roadNameModel.road_name = cursor.getString(cursor.getColumnIndex("road_name"));

                roadNameArrayList.add(roadNameModel);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return roadNameArrayList;
    }

    public ArrayList<RoadCodeModel> getSelectedRoadCode(double latitude, double longitude, double latitudeRange, double longitudeRange) {

        ArrayList<RoadCodeModel> roadCodeArrayList = new ArrayList<>();

        // The box is inclusive on both ends and centred on the given point: for latitude 9.05 with
        // a range of 0.01 the query asks for latitude BETWEEN 9.04 and 9.06, with the bounds
        // written from double arithmetic so they may carry long decimal tails.
        String lowerLatitude = String.valueOf(latitude - latitudeRange);
        String higherLatitude = String.valueOf(latitude + latitudeRange);

        String lowerLongitude = String.valueOf(longitude - longitudeRange);
        String higherLongitude = String.valueOf(longitude + longitudeRange);

        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // The bounds are inserted as numeric text rather than bound parameters, so SQLite compares
        // them as numbers against the REAL columns; roads with a NULL latitude or longitude never
        // satisfy BETWEEN and are left out.
        String query = "SELECT * FROM "+TABLE_ROAD_CODE+" WHERE latitude BETWEEN "+lowerLatitude+" AND "+higherLatitude+" AND longitude BETWEEN "+lowerLongitude+" AND "+higherLongitude;

        Cursor cursor = sqLiteDatabase.rawQuery(query, null);

        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                RoadCodeModel roadCodeModel = new RoadCodeModel();
                // state_code and lga_code are read by those column names, which the tbl_road_code
                // table created in onCreate does not define, so these reads depend on the table's
                // actual columns at run time.
                roadCodeModel.state_code = cursor.getString(cursor.getColumnIndex("state_code"));
                roadCodeModel.lga_code = cursor.getString(cursor.getColumnIndex("lga_code"));
                roadCodeModel.road_code = cursor.getString(cursor.getColumnIndex("road_code"));
                roadCodeModel.road_name = cursor.getString(cursor.getColumnIndex("road_name"));
                roadCodeModel.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                roadCodeModel.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));

                roadCodeArrayList.add(roadCodeModel);

            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return roadCodeArrayList;
    }

    // Method to select the state, LGA and road details from dcode and road_code
    public RoadCodeModel getStateLgaRoadFromCode(String road_code, String dcode) {

        RoadCodeModel roadCodeModel = new RoadCodeModel();
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // b.dcode is aliased by SQLite to the plain column name dcode, which is why the read below
        // can look it up as "dcode".
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT st_name, lga_name, road_code, road_name, b.dcode, dyear FROM " +
                "tbl_road_lut a INNER JOIN tbl_road_code b ON a.dcode=b.dcode WHERE b.road_code=? AND b.dcode=?;" , new String[]{String.valueOf(road_code), String.valueOf(dcode)});

        if (cursor.getCount()!=0 && cursor.moveToFirst()){
            do {

                // st_name and lga_name are stored in the model's state_code and lga_code fields.
                // The loop writes into one model, so when several rows match the last row wins,
                // and when none match the freshly built model is returned unchanged.
                roadCodeModel.state_code = cursor.getString(cursor.getColumnIndex("st_name"));
                roadCodeModel.lga_code = cursor.getString(cursor.getColumnIndex("lga_name"));
                roadCodeModel.dcode = cursor.getString(cursor.getColumnIndex("dcode"));
                roadCodeModel.road_code = cursor.getString(cursor.getColumnIndex("road_code"));
                roadCodeModel.road_name = cursor.getString(cursor.getColumnIndex("road_name"));
                roadCodeModel.dyear = cursor.getString(cursor.getColumnIndex("dyear"));

            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return roadCodeModel;
    }

    public ArrayList<String> getStates(){
         ArrayList<String> allStates = new ArrayList<>();
         SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // Gives the states that own at least one road, one name each, in contrast to getAllStates
        // which lists every state in the lookup table.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT DISTINCT st_name FROM tbl_road_lut rl INNER JOIN tbl_road_code rc ON rl.dcode=rc.dcode ORDER BY st_name ASC",null);
        if (cursor.getCount()!=0 && cursor.moveToFirst()){
            do {
                allStates.add(cursor.getString(cursor.getColumnIndex("st_name")));
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return allStates;
    }

    public ArrayList<Construction_type_Model> getType(String category) {
        ArrayList<Construction_type_Model> List  = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        // The CASE key puts the literal type 'Other' after all other types, which are then sorted
        // by name: types Other, Culvert and Bridge come back as Bridge, Culvert, Other.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "+TABLE_CONSTRUCTION_TYPE+" WHERE observation_category=? ORDER BY CASE WHEN type='Other' THEN 1 ELSE 0 END ASC, type ASC", new String[]{String.valueOf(category)});
        if (cursor.getCount() != 0 && cursor.moveToFirst()) {
            do {
                Construction_type_Model model = new Construction_type_Model();
                model.id = cursor.getInt(cursor.getColumnIndex("cons_id"));
                model.type = cursor.getString(cursor.getColumnIndex("type"));

                List.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return List;
    }

    public String getUsingWherecondn(String TableName, String ColumnName, String whereclause){
         String CV = "";
         SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        // The column name and where clause are concatenated before String.format inserts the table
        // name, so a '%' in either is read as a format specifier; the empty argument array means
        // the clause must carry its own literal values. Across several distinct matches only the
        // last one is kept, and no match returns an empty string.
        Cursor cursor = sqLiteDatabase.rawQuery(String.format("SELECT DISTINCT "+ColumnName+" FROM %s WHERE "+whereclause,TableName), new String[]{});
        if (cursor.getCount()!=0 && cursor.moveToFirst()){
            do {
                CV = String.valueOf(cursor.getString(cursor.getColumnIndex(ColumnName)));
            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return CV;
    }

    // Method to get the single required value
    public String getWhereValue(String table, String columnToFind, String whereClause, String value, int type){

         String singleValue = "";
         SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();

        // The value is bound as a parameter for the single equality test on the whereClause
        // column. type 1 reads the column as an integer and any other type reads it as text; as
        // above, the last distinct row wins and no row leaves the empty string.
        Cursor cursor = sqLiteDatabase.rawQuery(String.format("SELECT DISTINCT " + columnToFind + " FROM %s WHERE "+whereClause + "=?",table),new String[]{value});

        if (cursor.getCount() != 0 && cursor.moveToFirst()){
            do {

                if (type == 1){
                    singleValue = String.valueOf(cursor.getInt(cursor.getColumnIndex(columnToFind)));
                }
                else {
                    singleValue = String.valueOf(cursor.getString(cursor.getColumnIndex(columnToFind)));
                }

            }while (cursor.moveToNext());
        }
        cursor.close();
        sqLiteDatabase.close();
        return singleValue;
    }

    // Method to insert data into respective tables; false when the batch was rolled back
    public boolean insertData(ContentValues[] contentValues, String table, String[] columns) {
         SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
         // InsertHelper compiles one insert statement for the table, and getColumnIndex maps each
         // requested column name to its bind position in that statement.
         DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(sqLiteDatabase, table);

        try {
            // All rows go in one transaction, which makes a large batch faster and means either
            // every row is stored or none is.
            sqLiteDatabase.beginTransaction();
            for (ContentValues values : contentValues) {
                ih.prepareForInsert();

                for (String column : columns)
                    ih.bind(ih.getColumnIndex(column), values.get(column).toString());

                ih.execute();
            }
            // Marking success before returning true means the endTransaction in the finally block
            // commits; if an exception skips this line, the same endTransaction rolls back and the
            // method returns false.
            sqLiteDatabase.setTransactionSuccessful();
            return true;
        } catch (Exception ex) { ex.printStackTrace(); return false; }
        finally {
            sqLiteDatabase.endTransaction();
            ih.close();
            sqLiteDatabase.close();
        }

    }

    /**
     * Runs only when the database file is first created. IF NOT EXISTS lets onUpgrade reuse it
     * after dropping the tables, and any SQL error is printed rather than thrown, so a failed
     * statement can leave some tables missing.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        try {
            //Table for list of states
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tbl_state" + "(st_id     INTEGER, st_code   VARCHAR, st_code_n VARCHAR, st_name   VARCHAR);");
            //Table for list of LGA's
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS tbl_lga" + "(lga_id     INTEGER, lga_code   VARCHAR, lga_code_n VARCHAR, lga_name   VARCHAR, state_code VARCHAR, zone VARCHAR);");
            //Table for look up of dcode, state name and LGA name
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ROAD_LUT + "(id    INTEGER, dcode VARCHAR, st_name VARCHAR, lga_name VARCHAR);");
            //Table for list of road_codes and road_names for dcode, with the road's position when known
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_ROAD_CODE + "(rc_id      INTEGER PRIMARY KEY AUTOINCREMENT, road_code  VARCHAR, road_name  VARCHAR, road_class VARCHAR, dcode      VARCHAR, dyear      VARCHAR, latitude   REAL, longitude  REAL);");
           //Table for list of types and Categories of Observation
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CONSTRUCTION_TYPE + "(cons_id              INTEGER PRIMARY KEY AUTOINCREMENT, observation_category VARCHAR, type                 VARCHAR);");

        } catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Called on every open; from Android P onward it switches the connection out of write-ahead
     * logging, so changes are written to the main database file instead of a separate -wal file.
     */
    @Override
    public void onOpen(SQLiteDatabase sqLiteDatabase) {
        super.onOpen(sqLiteDatabase);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            sqLiteDatabase.disableWriteAheadLogging();
    }

    /**
     * Ignores the old and new version numbers and always drops all five tables before recreating
     * them through onCreate, so every stored row is lost on any version change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbl_state");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbl_lga");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbl_road_lut");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbl_road_code");
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS tbl_construction_type");

        onCreate(sqLiteDatabase);
    }
}
