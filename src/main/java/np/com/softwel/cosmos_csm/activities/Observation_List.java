/*
 * Reads the report folder name, road code and direction from the intent, and the report uuid from
 * preferences. It shows the rows of the construction observation table as category and item pairs.
 * Add inserts a row under a new form id and opens NewConstructionObservation for it. Delete
 * removes the observation's files from the report folder and its rows from both tables. Each
 * change is followed by exportDB so the folder copy matches the working database, and onResume
 * rebuilds the list so edits made in an opened observation appear.
 */
package np.com.softwel.cosmos_csm.activities;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import np.com.softwel.cosmos_csm.CommonActivity;
import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.models.File_Model;
import np.com.softwel.cosmos_csm.models.Observation_Model;

/**
 * Lists the observations of the open report (category and item); Add starts an empty one, a tap
 * opens one and a long press deletes one.
 */
public class Observation_List extends CommonActivity {

    public ListView observationListView;
    public Button addButton;
    public ExternalDatabase externalDatabase;
    /**
     * Kept in the same order as the adapter rows, so a list position indexes it directly. It is
     * replaced on each reload.
     */
    public ArrayList<Observation_Model> observations = new ArrayList<>();
    /**
     * dbName is the report folder used for exports and file paths. uuid is the one
     * InitialDetailsActivity stored when it saved the header.
     */
    public String dbName, roadCode, direction, uuid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_observation_list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }
        Intent intent = getIntent();
        dbName = intent.getStringExtra("dbname");
        roadCode = intent.getStringExtra("road_code");
        direction = intent.getStringExtra("direction");
        // Empty string when no uuid is stored.
        uuid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("uuid", "");
        externalDatabase = new ExternalDatabase(getApplicationContext());
        observationListView = findViewById(R.id.observation_list);
        addButton = findViewById(R.id.add_observation);

        // The new row has no category until NewConstructionObservation saves it.
        addButton.setOnClickListener(v -> {
            // The form id keys the new observation row and, later, its files in tbl_file.
            String formId = createFormId(uuid);
            ContentValues cv = new ContentValues();
            cv.put("uuid", uuid);
            cv.put("road_code", roadCode);
            cv.put("form_id", formId);
            // Only a successful insert is exported and opened; otherwise the click has no effect.
            if (externalDatabase.insertDataInTable(cv, ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION)) {
                exportDB(dbName);
                openObservation(formId);
            }
        });
        observationListView.setOnItemClickListener((parent, view, position, id) ->
                openObservation(observations.get(position).form_id));
        observationListView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Read before the dialog is shown, so the delete targets the row that was pressed.
            final String formId = observations.get(position).form_id;
            AlertDialog.Builder dialogue = new AlertDialog.Builder(Observation_List.this);
            dialogue.setTitle("Alert!!!!");
            dialogue.setIcon(android.R.drawable.ic_dialog_alert);
            dialogue.setMessage("Are you sure you want to delete this observation?");
            dialogue.setPositiveButton("Delete", (dialog, which) -> {
                // Files are deleted from the folder first because their names come from the file
                // rows that the next lines remove.
                for (File_Model file : externalDatabase.getImagesOfObservation(formId)) {
                    getFile(dbName + "/", file.file_name).delete();
                }
                externalDatabase.removeObservation(formId);
                externalDatabase.removeImagesOfObservation(formId);
                // Exporting after the removals keeps the deleted rows out of the folder copy, and
                // the reload drops the entry from the list.
                exportDB(dbName);
                loadObservations();
            });
            dialogue.setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss());
            dialogue.show();
            // Returning true consumes the long press, so no item click follows it.
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also covers the first display and every return from an opened observation.
        loadObservations();
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(Observation_List.this, HomeActivity.class);
        // With CLEAR_TOP, an existing HomeActivity in the task is brought back and the activities
        // above it are finished, instead of a second HomeActivity being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Forwards the same folder, road code and direction so the opened observation works on this
     * report.
     */
    private void openObservation(String formId) {
        Intent intent = new Intent(Observation_List.this, NewConstructionObservation.class);
        intent.putExtra("dbname", dbName);
        intent.putExtra("road_code", roadCode);
        intent.putExtra("form_id", formId);
        intent.putExtra("direction", direction);
        startActivity(intent);
    }

    private void loadObservations() {
        // The whole table is read because InitialDetailsActivity empties it when a report is
        // created, leaving only the open report's rows.
        observations = externalDatabase.getObservationList(ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION);
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        for (int i = 0; i < observations.size(); i++) {
            Map<String, String> row = new HashMap<>();
            row.put("category", observations.get(i).observation_category);
            row.put("item", observations.get(i).type);
            rows.add(row);
        }
        // simple_list_item_2 shows the category in text1 and the item in text2.
        observationListView.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"category", "item"}, new int[]{android.R.id.text1, android.R.id.text2}));
    }
}
