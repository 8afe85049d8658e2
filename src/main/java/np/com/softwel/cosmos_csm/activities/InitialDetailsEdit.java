/*
 * Shows the initial details of a saved record read-only and forwards them to the observation list.
 * onCreate fills the state and LGA spinners from the internal database. It then walks every row of
 * the external database's initial details, resolving state and LGA through tbl_road_lut, and falls
 * back to the stored text when no road matches. The Continue button saves the record's uuid in
 * default shared preferences and opens Observation_List with the database name, road code and
 * date. The loaders need internalDatabase created first, and lga_code and state_name must be set
 * before the loaders that filter on them.
 */
package np.com.softwel.cosmos_csm.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import np.com.softwel.cosmos_csm.CommonActivity;
import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.databases.InternalDatabase;
import np.com.softwel.cosmos_csm.models.Initial_details_Model;
import np.com.softwel.cosmos_csm.models.RoadCodeModel;

public class InitialDetailsEdit extends CommonActivity {


    private static int hour;
    private static int minute;
    private static String _month, _day;

    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public Spinner stateSpinner;
    public Spinner lgaSpinner;
    public Spinner roadNameSpinner;
    public ArrayList<String> states = new ArrayList<>();
    public ArrayList<String> lgas = new ArrayList<>();

    public static EditText dateEditText;


    /**
     * Set from the last row read in onCreate and passed to Observation_List.
     */
    public String roadCode = "";
    public String visitDate = "";


    private String observer_name = "";
    private String state_name = "";
    /**
     * Default "0" until onCreate replaces it with the lookup result; loadRoadNameFromStateLga
     * filters on lga_code.
     */
    private String state_code = "0";
    private String lga_code = "0";
    private String uuid = "";
    public Spinner roadCodeSpinner;
    public TextView roadCodeLabel;
    public TextView roadNameLabel;

    public Button saveButton;
    public ExternalDatabase externalDatabase;
    public InternalDatabase internalDatabase;
    public String dbName = "";

    /**
     * Fills the road code spinner with each code in the order the database returns them. An empty
     * list gives an empty spinner.
     */
    private void loadAllRoadCodes() {
        ArrayList<RoadCodeModel> roadlist = internalDatabase.getAllRoadCodes();
        ArrayList<String> roadcodes = new ArrayList<>();
        if (roadlist.size() > 0) {
            for (int i = 0; i < roadlist.size(); i++) {
                roadcodes.add(roadlist.get(i).getRoad_code());
            }
        }
        ArrayAdapter<String> dataAdapterRoadCode = new ArrayAdapter<String>
                (this, R.layout.spinner_bg, roadcodes);
        dataAdapterRoadCode.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        roadCodeSpinner.setAdapter(dataAdapterRoadCode);

    }

    /**
     * An argument of 0 loads only the LGAs of state_name, and any other value loads all LGAs. The
     * shared lgas list is cleared first so repeated calls do not append duplicates.
     */
    private void loadLga(int i) {
        ArrayList<String> lgas_list = new ArrayList<>();
        lgas.clear();
        if (i == 0) {
            lgas_list = internalDatabase.getLgaFromState(state_name);
        } else {
            lgas_list = internalDatabase.getAllLgas();
        }
        if (lgas_list.size() > 0) {

            lgas.addAll(lgas_list);
        }
        ArrayAdapter<String> dataAdapterLga = new ArrayAdapter<String>
                (this, R.layout.spinner_bg, lgas);
        dataAdapterLga.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        lgaSpinner.setAdapter(dataAdapterLga);
    }


    /**
     * Lists road names for the current lga_code, which must already be set.
     */
    private void loadRoadNameFromStateLga() {
        ArrayList<RoadCodeModel> roadlist = internalDatabase.getRoadNames(lga_code);
        ArrayList<String> roadnames = new ArrayList<>();
        if (roadlist.size() > 0) {
            for (int i = 0; i < roadlist.size(); i++) {
                roadnames.add(roadlist.get(i).getRoad_name());
            }
        }
        ArrayAdapter<String> dataAdapterLga = new ArrayAdapter<String>
                (this, R.layout.spinner_bg, roadnames);
        dataAdapterLga.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        roadNameSpinner.setAdapter(dataAdapterLga);
    }

    /**
     * Clears the shared states list before refilling it, so calling again replaces the entries
     * instead of adding to them.
     */
    private void loadStates() {

        ArrayList<String> state_list = internalDatabase.getAllStates();
        states.clear();
        if (state_list.size() > 0) {

            states.addAll(state_list);
        }

        ArrayAdapter<String> dataAdapterState = new ArrayAdapter<String>
                (this, R.layout.spinner_bg, states);
        dataAdapterState.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        stateSpinner.setAdapter(dataAdapterState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_initial_details_edit);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

        }
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent newIntent = getIntent();
        dbName = newIntent.getStringExtra("dbname");
        externalDatabase = new ExternalDatabase(getApplicationContext());
        internalDatabase = new InternalDatabase(getApplicationContext());

        dateEditText = findViewById(R.id.date);
        roadCodeSpinner = findViewById(R.id.road_code);
        roadCodeLabel = findViewById(R.id.tv_road_code);
        roadNameLabel = findViewById(R.id.tv_road_name);
        // The spinners are disabled; they only show values chosen from the stored record below.
        roadCodeSpinner.setEnabled(false);
        stateSpinner = findViewById(R.id.state);

        stateSpinner.setEnabled(false);
        lgaSpinner = findViewById(R.id.lga);
        lgaSpinner.setEnabled(false);
        roadNameSpinner = findViewById(R.id.road_name);
        roadNameSpinner.setEnabled(false);
        TextView tv_road = findViewById(R.id.tv_road);

        // The state and LGA lists are filled before the loop below selects stored values in them.
        // All LGAs are loaded because no state filter is known yet.
        loadStates();
        loadLga(1);


        // Each row overwrites uuid, roadCode and the labels, so with several rows the last one is
        // what the screen shows and Continue passes on.
        ArrayList<Initial_details_Model> initial_details_modelArrayList = externalDatabase.getInitialDetail();
        for (int i = 0; i < initial_details_modelArrayList.size(); i++) {
            uuid = initial_details_modelArrayList.get(i).getUuid();
            roadCode = initial_details_modelArrayList.get(i).getRoad_code();
            String roadName = initial_details_modelArrayList.get(i).getRoad_name();
            String visit_date = initial_details_modelArrayList.get(i).getVisit_date();
            String stateValue = initial_details_modelArrayList.get(i).getState();
            String lgaValue = initial_details_modelArrayList.get(i).getLga();
            String yearDValue = initial_details_modelArrayList.get(i).getDyear();
            // sqlEscapeString wraps the name in single quotes and doubles any quote inside, so
            // O'Dea becomes 'O''Dea'.
            String strWhere = "lga_name=" + DatabaseUtils.sqlEscapeString(String.valueOf(lgaValue));
            String lga = internalDatabase.getUsingWherecondn("tbl_road_lut", "dcode", strWhere);
            RoadCodeModel roadCodeModel = internalDatabase.getStateLgaRoadFromCode(roadCode, lga);
            // When the lookup finds the road, its state_code and lga_code fields are matched
            // against the st_name and lga_name columns, so here they carry names. Otherwise the
            // state, LGA and road name stored in the row are used.
            if (roadCodeModel != null && !roadCodeModel.road_code.equals("")) {
                setSpinnerValue(roadCodeModel.state_code, stateSpinner);
                setSpinnerValue(roadCodeModel.lga_code, lgaSpinner);
                // A non-empty value is shown in parentheses, so "Y1" gives "Road Code (Y1)".
                if (!yearDValue.equals("")) {
                    tv_road.setText("Road Code (" + yearDValue + ")");
                } else {
                    tv_road.setText("Road Code");
                }
                state_code = internalDatabase.getWhereValue("tbl_road_lut", "dcode", "st_name", roadCodeModel.state_code,0);
                lga_code = internalDatabase.getWhereValue("tbl_road_lut", "dcode", "lga_name", roadCodeModel.lga_code,0);
                roadCodeLabel.setText(roadCode);
                roadNameLabel.setText(roadCodeModel.road_name);
            } else {
                setSpinnerValue(stateValue, stateSpinner);
                setSpinnerValue(lgaValue, lgaSpinner);
                state_code = internalDatabase.getWhereValue("tbl_road_lut", "dcode", "st_name", stateValue,0);
                lga_code = internalDatabase.getWhereValue("tbl_road_lut", "dcode", "lga_name", lgaValue,0);
                roadCodeLabel.setText(roadCode);
                roadNameLabel.setText(roadName);
                if (!yearDValue.equals("")) {
                    tv_road.setText("Road Code (" + yearDValue + ")");
                } else {
                    tv_road.setText("Road Code");
                }
            }

            // Shows the stored visit date in the date field.
            setEditextValue(visit_date, dateEditText);


        }
        saveButton = findViewById(R.id.save);
        saveButton.setText("Continue");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The uuid is written under "uuid" with apply, which stores it in memory at once
                // and writes it to disk in the background, before the next screen starts.
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferencesEditor = preferences.edit();
                preferencesEditor.putString("uuid", uuid).apply();
                Intent intent = new Intent(InitialDetailsEdit.this, Observation_List.class);
                intent.putExtra("dbname", dbName);
                intent.putExtra("road_code", roadCode);
                intent.putExtra("date", visitDate);
                startActivity(intent);
            }
        });


    }


}
