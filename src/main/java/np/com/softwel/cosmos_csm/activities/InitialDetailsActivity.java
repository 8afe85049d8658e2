/*
 * Fills four cascading spinners from the internal lookup database. Picking a state reloads the LGA
 * list, and picking an LGA reloads the road code and road name lists for that LGA's dcode. The
 * code and name spinners then keep each other matched through roadNameList. Save requires every
 * spinner to be off its "Select" placeholder and a non-empty date. It then replaces the external
 * database's header, observation and file rows with one new header row and exports it. The new
 * uuid goes to shared preferences, where Observation_List reads it, while the folder name, road
 * code, date and direction travel as intent extras.
 */
package np.com.softwel.cosmos_csm.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import np.com.softwel.cosmos_csm.CommonActivity;
import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.Validation;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.databases.InternalDatabase;
import np.com.softwel.cosmos_csm.models.RoadCodeModel;

/**
 * Form for a new inspection's header fields; Save starts a fresh report in the working database,
 * copies it to the folder <road code>_<date>_<time> and opens the observation list.
 */
public class InitialDetailsActivity extends CommonActivity implements AdapterView.OnItemSelectedListener {

    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public Spinner stateSpinner;
    public Spinner lgaSpinner;
    public Spinner roadCodeSpinner;
    public Spinner roadNameSpinner;
    public EditText dateEditText;
    public Button saveButton;
    public ExternalDatabase externalDatabase;
    public InternalDatabase internalDatabase;
    /**
     * Road names of the current LGA in the name spinner's order, shifted by one for the
     * placeholder. onItemSelected maps name positions through this list, so it must be reloaded
     * together with that spinner.
     */
    public ArrayList<RoadCodeModel> roadNameList = new ArrayList<>();
    /**
     * Comes from the starting intent and is only forwarded to the observation list. It is null if
     * the intent has no "direction" extra.
     */
    public String direction = "";
    /**
     * Read once in onCreate. It stays empty when no D-year is stored.
     */
    private String dyear = "";

    // "Select" is the placeholder item that getSpinnerValue reads back as empty.
    private void loadSpinner(Spinner spinner, ArrayList<String> items) {
        // This inserts into the caller's list, so every list passed in gets the placeholder at
        // index 0 and real items start at position 1.
        items.add(0, "Select");
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
                (this, R.layout.spinner_bg, items);
        dataAdapter.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        spinner.setAdapter(dataAdapter);
    }

    /**
     * Road codes and road names come from two separate queries, so a position in one spinner need
     * not match the same position in the other. onItemSelected links the two spinners by road code
     * instead.
     */
    private void loadRoads(String dcode) {
        ArrayList<RoadCodeModel> roadlist = internalDatabase.getRoadCodes(dcode);
        ArrayList<String> roadcodes = new ArrayList<>();
        for (int i = 0; i < roadlist.size(); i++) {
            roadcodes.add(roadlist.get(i).getRoad_code());
        }
        // Kept in the field because onItemSelected looks up a road code by the name spinner's
        // position.
        roadNameList = internalDatabase.getRoadNames(dcode);
        ArrayList<String> roadnames = new ArrayList<>();
        for (int i = 0; i < roadNameList.size(); i++) {
            roadnames.add(roadNameList.get(i).getRoad_name());
        }
        loadSpinner(roadCodeSpinner, roadcodes);
        loadSpinner(roadNameSpinner, roadnames);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_details);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        direction = getIntent().getStringExtra("direction");
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        dyear = preferences.getString("dyear", "");
        externalDatabase = new ExternalDatabase(getApplicationContext());
        internalDatabase = new InternalDatabase(getApplicationContext());

        stateSpinner = findViewById(R.id.state);
        lgaSpinner = findViewById(R.id.lga);
        roadCodeSpinner = findViewById(R.id.road_code);
        roadNameSpinner = findViewById(R.id.road_name);
        dateEditText = findViewById(R.id.date);
        TextView tv_road = findViewById(R.id.tv_road);
        // Without a D-year the label keeps the text given in the layout.
        if (!dyear.equals("")) {
            tv_road.setText("Road Code (" + dyear + ")");
        }

        // Until a state and an LGA are picked, the LGA spinner holds only the placeholder and the
        // road spinners hold whatever the queries give for an empty dcode.
        loadSpinner(stateSpinner, internalDatabase.getStates());
        loadSpinner(lgaSpinner, new ArrayList<String>());
        loadRoads("");
        stateSpinner.setOnItemSelectedListener(this);
        lgaSpinner.setOnItemSelectedListener(this);
        roadCodeSpinner.setOnItemSelectedListener(this);
        roadNameSpinner.setOnItemSelectedListener(this);
        // The date defaults to today in yyyy-MM-dd, which is the text saved as visit_date, and the
        // user may edit it.
        dateEditText.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any spinner still shows "Select" or the date is empty, saveDetails is not
                // called.
                if (Validation.checkValidSelectedItem(stateSpinner, "Select")
                        && Validation.checkValidSelectedItem(lgaSpinner, "Select")
                        && Validation.checkValidSelectedItem(roadCodeSpinner, "Select")
                        && Validation.checkValidSelectedItem(roadNameSpinner, "Select")
                        && Validation.hasText(dateEditText)) {
                    saveDetails();
                }
            }
        });
    }

    private void saveDetails() {
        String roadCode = getSpinnerValue(roadCodeSpinner);
        String visitDate = getEditTextValue(dateEditText, 0);
        // The report lists split the folder name on "_" into road code, date and time.
        String dbName = roadCode + "_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        // A fresh uuid per report links the header row to the observation rows that
        // Observation_List inserts with the same uuid.
        String uuid = UUID.randomUUID().toString();
        // These three tables are emptied before the insert, so the working database holds only
        // this report from now on.
        externalDatabase.emptyTable(ExternalDatabase.TABLE_INITIAL_DETAILS);
        externalDatabase.emptyTable(ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION);
        externalDatabase.emptyTable(ExternalDatabase.TABLE_FILE);
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        cv.put("db_name", dbName);
        cv.put("username", preferences.getString("username", ""));
        cv.put("state", getSpinnerValue(stateSpinner));
        cv.put("lga", getSpinnerValue(lgaSpinner));
        cv.put("road_code", roadCode);
        cv.put("road_name", getSpinnerValue(roadNameSpinner));
        cv.put("visit_date", visitDate);
        // Saved as read from preferences, and empty when no D-year is set.
        cv.put("dyear", dyear);
        if (externalDatabase.insertDataInTable(cv, ExternalDatabase.TABLE_INITIAL_DETAILS)) {
            // Runs only after a successful insert, so the report folder starts with its header
            // row.
            exportDB(dbName);
            preferencesEditor = preferences.edit();
            // Observation_List reads the uuid from preferences, not from the intent, so it must be
            // stored before that activity starts. apply() updates the in-memory preferences at
            // once, so the next read sees it.
            preferencesEditor.putString("uuid", uuid).apply();
            Intent intent = new Intent(InitialDetailsActivity.this, Observation_List.class);
            intent.putExtra("dbname", dbName);
            intent.putExtra("road_code", roadCode);
            intent.putExtra("date", visitDate);
            intent.putExtra("direction", direction);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(this, "Not Saved", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One listener serves all four spinners, which are told apart by identity. The state and LGA
     * branches cascade, and the last two keep code and name in step.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == stateSpinner) {
            // The road spinners keep the previous LGA's roads until a new LGA is picked.
            loadSpinner(lgaSpinner, internalDatabase.getLgaFromState(getSpinnerValue(stateSpinner)));
        } else if (parent == lgaSpinner) {
            // Maps the picked LGA name to its dcode through tbl_road_lut, then reloads both road
            // spinners for that dcode.
            loadRoads(internalDatabase.getWhereValue("tbl_road_lut", "dcode", "lga_name", getSpinnerValue(lgaSpinner), 0));
        } else if (parent == roadCodeSpinner) {
            // Keeps the road name on the picked code; the name list is ordered by name.
            for (int i = 0; i < roadNameList.size(); i++) {
                // The index i + 1 skips the placeholder. For example, if the picked code belongs
                // to roadNameList entry 2, the name spinner moves to position 3. The position
                // check skips setSelection when the name already matches, so the name branch does
                // not set the code back again.
                if (getSpinnerValue(roadCodeSpinner).equals(roadNameList.get(i).getRoad_code())
                        && roadNameSpinner.getSelectedItemPosition() != i + 1) {
                    roadNameSpinner.setSelection(i + 1);
                }
            }
        } else if (position > 0 && !roadNameList.get(position - 1).getRoad_code().equals(getSpinnerValue(roadCodeSpinner))) {
            // This is the name spinner's branch. Position 0 is the placeholder, so only a real
            // name sets the code spinner, and only when its code differs, which ends the
            // back-and-forth between the two spinners.
            setSpinnerValue(roadNameList.get(position - 1).getRoad_code(), roadCodeSpinner);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
