/*
 * Drives the report screens under Robolectric as a user would, by clicking views and answering
 * dialogs, then checks the outcome in each report's own SQLite file, in the report folders and in
 * the FTP root of CsmServer. Each test starts from ready(), and most then call newReport(), which
 * the assertions show yields an Observation_List whose dbName names a new report folder. The
 * helpers tap, longPress and text build row views from the adapter so that clicks reach the list's
 * listeners. Each press call answers the dialog opened by the click just before it.
 */
package np.com.softwel.cosmos_csm;

import static np.com.softwel.cosmos_csm.Drive.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import np.com.softwel.cosmos_csm.activities.HomeActivity;
import np.com.softwel.cosmos_csm.activities.InitialDetailsEdit;
import np.com.softwel.cosmos_csm.activities.NewConstructionObservation;
import np.com.softwel.cosmos_csm.activities.Observation_List;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import stubs.CsmServer;

/** New report, observation list, edit a report, upload a report. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /** One value from the report's own file, e.g. a count. */
    private static String value(CommonActivity a, String report, String sql, String... args) {
        // Opens <report>/<report>.db read-only so the checks cannot change what the app wrote;
        // stringForQuery returns the first column of the first row and throws if the query yields
        // no row.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getFile(report, report + ".db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.stringForQuery(db, sql, args);
        } finally {
            db.close();
        }
    }

    private static void add(Activity list) {
        list.findViewById(R.id.add_observation).performClick();
    }

    /** Fills the observation form as the user does and saves it; returns the list that Save opens. */
    private static Activity save(Activity form) {
        ((TextView) form.findViewById(R.id.observation_notes)).setText("Cracked edge");
        ((TextView) form.findViewById(R.id.latitude)).setText("9.05");
        ((TextView) form.findViewById(R.id.longitude)).setText("7.49");
        ((TextView) form.findViewById(R.id.et_gps_date)).setText("2024-01-02");
        form.findViewById(R.id.save).performClick();
        // The test takes next(form) to be the Observation_List that Save starts.
        return next(form);
    }

    /** Taps a card and returns its report list ("Not Uploaded" or "Uploaded"). */
    private static ListView reports(HomeActivity home, int card, int list) {
        // Each call clicks the card again and so reads a freshly opened dialog; the caller chooses
        // which tab's ListView by id.
        home.findViewById(card).performClick();
        return dialog().findViewById(list);
    }

    private static TextView text(ListView list, int row, int id) {
        // Asks the adapter for a new row view, so this works whether or not the list has laid out
        // its children; row must be below getCount().
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    private static void tap(ListView list, int row) {
        // Runs the list's item-click listener with that row's view; position and id are both the
        // row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    private static void longPress(ListView list, int row) {
        // Calls the registered long-click listener directly, so the screen must have set one or
        // this throws NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
    }

    private static boolean folder(CommonActivity a, String name) {
        // True when a file or folder with that name exists in the report root, getFileFolder("").
        return new File(a.getFileFolder(""), name).exists();
    }

    @Test
    public void newReportFolderHoldsItsDetails() throws Exception {
        HomeActivity home = ready();
        home.findViewById(R.id.cv_new_monitoring).performClick();
        Activity details = next(home);
        // Saving with no state chosen must put an error on the spinner's selected view and create
        // no report folder.
        details.findViewById(R.id.save).performClick();
        assertNotNull(((TextView) ((Spinner) details.findViewById(R.id.state)).getSelectedView()).getError());
        assertTrue(home.listOfFolders().isEmpty());

        Observation_List list = (Observation_List) newReport(home);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The name is road code, today's date and a time of three two-digit parts, e.g.
        // R-101_2024-01-02_10-00-00.
        assertTrue(list.dbName, list.dbName.matches("R-101_" + day + "_\\d\\d-\\d\\d-\\d\\d"));
        assertEquals("[" + list.dbName + "]", home.listOfFolders().toString());
        // All fields are joined with spaces into one string, so a wrong value in any of them fails
        // this single comparison.
        assertEquals("R-101 North Trunk Road North State Riverbend " + day, value(home, list.dbName,
                "SELECT road_code||' '||road_name||' '||state||' '||lga||' '||visit_date FROM tbl_initial_details WHERE db_name=?", list.dbName));
    }

    @Test
    public void observationListAddsSavesAndDeletes() throws Exception {
        Observation_List list = (Observation_List) newReport(ready());
        add(list);
        Activity form = next(list);
        String formId = form.getIntent().getStringExtra("form_id");
        assertTrue(form instanceof NewConstructionObservation);
        // Before Save the blank row that add inserted already exists with observation_category
        // NULL; a count of 1 shows exactly one was inserted under this form_id.
        assertEquals("1", value(list, list.dbName, "SELECT count(*) FROM tbl_construction_observation_details"
                + " WHERE form_id=? AND observation_category IS NULL", formId));

        Observation_List back = (Observation_List) save(form);
        ListView rows = back.findViewById(R.id.observation_list);
        assertEquals(1, rows.getCount());
        // Rows are maps; save() sets no category, so Drainage must come from the form itself.
        assertEquals("Drainage", ((Map<?, ?>) rows.getItemAtPosition(0)).get("category"));

        File audio = list.getFile(list.dbName + "/", formId + ".mp3");
        // An audio file and its tbl_file row are made by hand so the delete below can be shown to
        // remove both the file on disk and its record.
        assertTrue(audio.createNewFile());
        ContentValues cv = new ContentValues();
        cv.put("form_id", formId);
        cv.put("file_name", audio.getName());
        cv.put("file_type", "Audio");
        new ExternalDatabase(RuntimeEnvironment.getApplication()).insertDataInTable(cv, ExternalDatabase.TABLE_FILE);
        longPress(rows, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // The same rows view reads 0, so the adapter must drop the row in place after Positive.
        assertEquals(0, rows.getCount());
        assertFalse(audio.exists());
        // Both counts go into one string: the observation and its file record must both be gone.
        assertEquals("0 0", value(list, list.dbName, "SELECT (SELECT count(*) FROM tbl_construction_observation_details)"
                + "||' '||(SELECT count(*) FROM tbl_file)"));
    }

    @Test
    public void editAndDeleteAReport() throws Exception {
        HomeActivity home = ready();
        Observation_List list = (Observation_List) newReport(home);
        add(list);
        // The test still expects one observation after the edit step, so that count must not
        // depend on this table.
        new ExternalDatabase(home).emptyTable(ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION);

        ListView notUploaded = reports(home, R.id.cv_edit_monitoring, R.id.tab_report_listview);
        assertEquals(list.dbName, text(notUploaded, 0, R.id.backup_report_name).getText().toString());
        // Positive with no row tapped must refuse with the no-selection message.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No report selected. Please select a report.", message(dialog()));

        tap(reports(home, R.id.cv_edit_monitoring, R.id.tab_report_listview), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // next is taken from home because the edit screen is started from the dialog owned by
        // home.
        InitialDetailsEdit edit = (InitialDetailsEdit) next(home);
        assertEquals("R-101", edit.roadCodeLabel.getText().toString());
        assertEquals("North Trunk Road", edit.roadNameLabel.getText().toString());
        assertEquals("North State", edit.stateSpinner.getSelectedItem());
        assertEquals("Riverbend", edit.lgaSpinner.getSelectedItem());
        // dateEditText is read through the class because it is a static field of
        // InitialDetailsEdit.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), InitialDetailsEdit.dateEditText.getText().toString());
        edit.saveButton.performClick();
        assertEquals(1, ((ListView) next(edit).findViewById(R.id.observation_list)).getCount());

        longPress(reports(home, R.id.cv_edit_monitoring, R.id.tab_report_listview), 0);
        // Here Negative is the delete choice, shown by the report folder disappearing.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(folder(home, list.dbName));
    }

    @Test
    public void uploadAReport() throws Exception {
        HomeActivity home = ready();
        Observation_List list = (Observation_List) newReport(home);
        add(list);
        // Gives one completed observation; uploadAReport needs it, since
        // syncRefusesNoReportNoObservationAndUnfinishedOnes shows an empty or unfinished report is
        // refused.
        save(next(list));

        tap(reports(home, R.id.cv_upload, R.id.tab_report_listview), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        // Upload takes two Positive presses before the completion message appears.
        assertEquals("File Upload Complete", message(dialog()));
        assertTrue(new File(CsmServer.get().ftpRoot(), "csm/file_zip/" + list.dbName + ".db").isFile());
        // After upload the report is only found under the U_ prefix, folder and database file
        // alike, which moves it to the Uploaded tab.
        assertFalse(folder(home, list.dbName));
        assertTrue(home.getFile("U_" + list.dbName, "U_" + list.dbName + ".db").isFile());
        ListView uploaded = reports(home, R.id.cv_upload, R.id.u_tab_report_listview);
        assertEquals("U_" + list.dbName, text(uploaded, 0, R.id.backup_report_name).getText().toString());

        // sending it again, when the FTP server refuses the file, fails and says so
        assertTrue(new File(CsmServer.get().ftpRoot(), "csm/file_zip/U_" + list.dbName + ".db").mkdir());
        tap(uploaded, 0);
        press(AlertDialog.BUTTON_POSITIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        // A directory where the file should be written makes the FTP store fail; only the fixed
        // prefix is compared, the error text after it is not pinned.
        assertTrue(message(dialog()), message(dialog()).startsWith("Uploaded but failed to sync.\nError 1: "));

        // deleting the uploaded report removes its folder, subfolders included
        assertTrue(new File(home.getFileFolder("U_" + list.dbName), "photos").mkdir());
        // File.delete fails on a non-empty folder, so this nested file makes the check catch a
        // delete that is not recursive.
        assertTrue(new File(home.getFileFolder("U_" + list.dbName), "photos/p.jpg").createNewFile());
        // Uploaded reports can also be deleted from the edit card's Uploaded tab.
        longPress(reports(home, R.id.cv_edit_monitoring, R.id.u_tab_report_listview), 0);
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(folder(home, "U_" + list.dbName));
    }

    @Test
    public void syncRefusesNoReportNoObservationAndUnfinishedOnes() throws Exception {
        HomeActivity home = ready();
        reports(home, R.id.cv_upload, R.id.tab_report_listview);
        // With no reports at all, Positive must give the no-selection message.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No report selected. Please select a report.", message(dialog()));

        Observation_List list = (Observation_List) newReport(home);
        tap(reports(home, R.id.cv_upload, R.id.tab_report_listview), 0);
        // A report with no observation rows is refused.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("No observation is taken.\nPlease fill at least one observation to upload.", message(dialog()));

        add(list);
        tap(reports(home, R.id.cv_upload, R.id.tab_report_listview), 0);
        // add alone leaves an observation with no category, which upload counts as not completed.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Some Observations of this file has not been completed.\nPlease complete if necessary else delete the observation.",
                message(dialog()));
    }

    @Test
    public void uploadedReportWhoseFileKeptItsOldNameOpens() throws Exception {
        HomeActivity home = ready();
        Observation_List list = (Observation_List) newReport(home);
        String uploaded = "U_" + list.dbName;
        // Only the folder is renamed, so it holds <dbName>.db rather than U_<dbName>.db.
        assertTrue(new File(home.getFileFolder(""), list.dbName).renameTo(new File(home.getFileFolder(""), uploaded)));
        // Initial details are cleared before and after the import, so the edit screen can only get
        // R-101 by reading the renamed folder's file.
        new ExternalDatabase(home).emptyTable(ExternalDatabase.TABLE_INITIAL_DETAILS);
        assertTrue(list.importDBFromSdCard(uploaded));
        new ExternalDatabase(home).emptyTable(ExternalDatabase.TABLE_INITIAL_DETAILS);

        tap(reports(home, R.id.cv_edit_monitoring, R.id.u_tab_report_listview), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("R-101", ((InitialDetailsEdit) next(home)).roadCodeLabel.getText().toString());
    }

    /** The rows of a report list as the user reads them: road code, date and time, in name order. */
    private static String rows(ListView list) {
        // A TreeSet sorts the row strings and drops duplicates, so the result does not depend on
        // adapter order.
        Set<String> rows = new TreeSet<>();
        for (int i = 0; i < list.getCount(); i++) {
            rows.add(text(list, i, R.id.report_name).getText() + " " + text(list, i, R.id.update_status).getText()
                    + " " + text(list, i, R.id.update_time).getText());
        }
        return rows.toString();
    }

    @Test
    public void reportListsSplitFolderNames() throws Exception {
        HomeActivity home = ready();
        // Plain names are not uploaded, U_ marks uploaded ones, and _E is a suffix; the edit card
        // lists only names without _E, the upload card lists both kinds, and both strip prefix and
        // suffix.
        for (String name : new String[]{"R-101_2024-01-02_10-00-00", "R-102_2024-01-03_11-00-00_E",
                "U_R-201_2024-01-04_12-00-00", "U_R-102_2024-01-05_13-00-00_E"}) {
            // The test relies on getFileFolder creating the named folder.
            assertTrue(home.getFileFolder(name).isDirectory());
        }
        assertEquals("[R-101 2024-01-02 10-00-00]", rows(reports(home, R.id.cv_edit_monitoring, R.id.tab_report_listview)));
        // dialog() is still the one opened on the line above, read for its other tab.
        assertEquals("[R-201 2024-01-04 12-00-00]", rows(dialog().findViewById(R.id.u_tab_report_listview)));
        assertEquals("[R-101 2024-01-02 10-00-00, R-102 2024-01-03 11-00-00]",
                rows(reports(home, R.id.cv_upload, R.id.tab_report_listview)));
        assertEquals("[R-102 2024-01-05 13-00-00, R-201 2024-01-04 12-00-00]", rows(dialog().findViewById(R.id.u_tab_report_listview)));
    }
}
