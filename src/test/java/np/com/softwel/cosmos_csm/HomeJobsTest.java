/*
 * Drives HomeActivity's account, D-year, server-sync and app-update jobs under Robolectric, and
 * reads the outcome from default SharedPreferences, toasts, dialogs and InternalDatabase. Network
 * reachability is set through host(...) before HomeActivity is built. syncFromServer reads the
 * sync result straight after ready(), so that helper must already have run the sync.
 * checkForUpdate and the JSONParser test put files into CsmServer's FTP root and delete them in
 * finally blocks, so the next test sees the server's folders as before.
 */
package np.com.softwel.cosmos_csm;

import static np.com.softwel.cosmos_csm.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AlertDialog;

import np.com.softwel.cosmos_csm.activities.HomeActivity;
import np.com.softwel.cosmos_csm.databases.InternalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.CsmServer;

/** Set account, set D-year, sync from server, check for app update. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Reads the same default SharedPreferences the app writes, so each assertion sees the flags
     * and strings the app stored.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void setAccountUnlocksTheCards() throws Exception {
        host(true);
        HomeActivity home = home();
        setAccount(home, EMAIL, "");
        assertEquals("Username or Password is Empty", ShadowToast.getTextOfLatestToast());
        // A wrong password stores nothing; 0 is also getInt's default here, so the check shows no
        // 1 was written.
        setAccount(home, EMAIL, "wrong");
        assertEquals(0, prefs().getInt("user_flag", 0));
        home.findViewById(R.id.cv_new_monitoring).performClick();
        assertEquals("Account Not Set", message(dialog()));

        setAccount(home, EMAIL, PASSWORD);
        // The login's progress dialog must be dismissed once the server answers; it sits in a
        // private field, so it is read by reflection.
        assertFalse(ReflectionHelpers.<ProgressDialog>getField(home, "pDialog").isShowing());
        assertEquals(1, prefs().getInt("user_flag", 0));
        assertEquals(EMAIL, prefs().getString("username", ""));
        // A fresh HomeActivity is built so the card is judged on the stored account rather than on
        // state the old instance kept.
        home = home();
        home.findViewById(R.id.cv_new_monitoring).performClick();
        // With an account set but no D-year or sync yet, the card names the next missing step
        // instead of the account.
        assertEquals("Please set D-year and then download from server", message(dialog()));

        setAccount(home, EMAIL, "wrong"); // a refused account leaves none set, not one with no credentials
        assertEquals(0, prefs().getInt("user_flag", 0));
        // The Upload card is gated by the same account check as New Monitoring.
        home.findViewById(R.id.cv_upload).performClick();
        assertEquals("Account Not Set", message(dialog()));
    }

    @Test
    public void setDyear() throws Exception {
        HomeActivity home = home();
        menu(home, R.id.action_set_dyear);
        // OK is pressed without choosing anything, so the stored value is whatever the D-year
        // dialog had selected when it opened.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2021/22", prefs().getString("dyear", ""));
        assertEquals("The dyear sets up correctly", message(dialog()));
    }

    @Test
    public void syncFromServer() throws Exception {
        ready();
        assertEquals("Sync Complete", message(dialog()));
        // getInt defaults to 0, so reading 1 shows that the sync wrote the flag.
        assertEquals(1, prefs().getInt("synced_from_server", 0));
        InternalDatabase db = new InternalDatabase(RuntimeEnvironment.getApplication());
        // Both road-code queries return the three roads the server sent.
        assertEquals(3, db.getAllRoadCodes().size());
        assertEquals(3, db.getRoadCodeSync().size());
        // The query is given a position, yet it returns no road.
        assertTrue(db.getSelectedRoadCode(9.0, 7.0, 1, 1).isEmpty()); // no road has a known position
        // The list's toString is compared, so both the LGA names and their order matter.
        assertEquals("[Hillside, Riverbend]", db.getLgaFromState("North State").toString());
        // Other is the last entry of the Pavement types.
        assertEquals("Other", db.getType("Pavement").get(db.getType("Pavement").size() - 1).type);
    }

    @Test
    public void checkForUpdate() throws Exception {
        host(true);
        HomeActivity home = home();
        // Before version.txt is changed, the server reports no newer version and the menu only
        // shows a toast.
        menu(home, R.id.action_update);
        assertEquals("No Update Available", ShadowToast.getTextOfLatestToast());

        // Publishing 2.0.4 in the server's update folder makes the next check offer an update;
        // finally deletes it so later tests see no update.
        File published = new File(CsmServer.get().ftpRoot(), "csm/update/version.txt");
        Files.write(published.toPath(), "2.0.4".getBytes());
        try {
            // The APK's parent folder in public Downloads is created first because the
            // FileOutputStream below fails on a missing directory.
            File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cosmos_csm.apk");
            apk.getParentFile().mkdirs();
            menu(home, R.id.action_update);
            // Declining the offer must leave the update progress dialog hidden.
            press(AlertDialog.BUTTON_NEGATIVE);
            assertFalse(ReflectionHelpers.<ProgressDialog>getField(home, "pDialog_update").isShowing());

            ContentValues earlier = new ContentValues(); // an earlier download, which the new one replaces
            earlier.put(MediaStore.Downloads.DISPLAY_NAME, "cosmos_csm.apk");
            // The earlier row's id is read so the next insert, expected at id + 1, can be given a
            // stream before the app writes to it.
            long id = ContentUris.parseId(home.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, earlier));
            // Robolectric's resolver keeps no file contents, so the app's write to the new
            // download's Uri is routed into the apk file on disk.
            shadowOf(home.getContentResolver()).registerOutputStream(
                    ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, id + 1), new FileOutputStream(apk));
            menu(home, R.id.action_update);
            press(AlertDialog.BUTTON_POSITIVE);
            try (Cursor downloads = home.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                // Only one row carries the name, so the earlier entry does not survive beside the
                // new one.
                assertEquals(1, downloads.getCount());
                downloads.moveToFirst();
                assertEquals("cosmos_csm.apk", downloads.getString(0));
            }
            // The saved file must equal, byte for byte, the APK in the server's data folder.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/cosmos_csm.apk").toPath()), Files.readAllBytes(apk.toPath()));
            assertNull(shadowOf(home).getNextStartedActivity()); // the signature check stops the install
        } finally {
            published.delete();
        }
    }

    @Test
    public void noInternetConnection() throws Exception {
        // host(false) makes the device offline before HomeActivity exists.
        host(false);
        HomeActivity home = home();
        menu(home, R.id.action_update);
        assertEquals("No Internet Connection!!", message(dialog()));
    }

    @Test
    public void jsonParserGivesNullForAFailedRequestOrAnAnswerThatIsNotJson() throws Exception {
        host(true);
        String base = "http://127.0.0.1:" + CsmServer.get().httpPort();
        // The version service answers with JSON, so the parser returns an object.
        assertNotNull(new JSONParser().makeHttpRequest(base + "/csm/service/check_version", "GET", new ArrayList<>()));
        // Nothing listens on port 1, so the connection fails and the parser returns null instead
        // of throwing.
        assertNull(new JSONParser().makeHttpRequest("http://127.0.0.1:1/csm/service/check_version", "GET", new ArrayList<>()));
        // The server root answers with something that is not JSON, which also yields null.
        assertNull(new JSONParser().makeHttpRequest(base + "/", "GET", new ArrayList<>()));
        // An empty file served over POST gives an empty body, which parses to null as well.
        File empty = new File(CsmServer.get().ftpRoot(), "csm/update/cosmos_csm.apk");
        empty.createNewFile();
        try {
            assertNull(new JSONParser().makeHttpRequest(base + "/csm/update/cosmos_csm.apk", "POST", new ArrayList<>()));
        } finally {
            empty.delete();
        }
    }
}
