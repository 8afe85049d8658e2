/*
 * Drives NewConstructionObservation, the form that Add on Observation_List opens, through saving,
 * photos, audio, video, refusal of incomplete forms, and cancel and back. open() sets up a synced
 * new report, a resolvable camera app and the location permission, and first clears FileProvider's
 * cached roots. capture then plays the camera app: it writes to the EXTRA_OUTPUT Uri and returns
 * RESULT_OK. The class-wide CameraShot and Mic shadows make MediaStore decode the written picture
 * and let a test make the microphone busy through a static flag, which freeMic resets after each
 * test. Results are checked in ExternalDatabase, in the report's own database file and in the
 * form's views.
 */
package np.com.softwel.cosmos_csm;

import static android.content.DialogInterface.*;
import static np.com.softwel.cosmos_csm.Drive.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import np.com.softwel.cosmos_csm.activities.NewConstructionObservation;
import np.com.softwel.cosmos_csm.activities.Observation_List;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.models.Construction_Observation_Model;
import np.com.softwel.cosmos_csm.models.File_Model;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Recording an observation on the form that Add opens from Observation_List. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ObservationTest.CameraShot.class, ObservationTest.Mic.class})
public class ObservationTest {
    // Shown when a photo or video limit is hit: the photo test reaches it after four images, the
    // video test after one clip.
    private static final String LIMIT = "The maximum limit has reached.";

    /** Decodes the picture at the Uri (Robolectric's MediaStore gives a blank 100x100). */
    @Implements(MediaStore.Images.Media.class)
    public static class CameraShot {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws Exception {
            // Decoding the file the capture wrote lets the tests see the picture's true 2000x1500
            // size.
            try (InputStream in = new FileInputStream(file(uri))) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** A recorder whose start fails while another app holds the microphone. */
    @Implements(MediaRecorder.class)
    public static class Mic extends ShadowMediaRecorder {
        public static boolean busy;

        @Implementation
        protected void start() {
            if (busy) throw new IllegalStateException("start failed");
            super.start();
        }
    }

    /** The file that a Uri of the app's FileProvider names (provider_paths.xml: external_files). */
    private static File file(Uri uri) {
        // The provider's external_files prefix is stripped and the rest is resolved under the
        // external files dir, e.g. /external_files/a.jpg becomes that dir's a.jpg.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                uri.getPath().replaceFirst("^/external_files/", ""));
    }

    /** A new report, GPS allowed, a camera app; Add on the list opens the form. */
    private static NewConstructionObservation open() throws Exception {
        Activity list = newReport(ready());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();   // an earlier test's roots
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // An activity registered for ACTION_IMAGE_CAPTURE lets the form find a camera app to
        // start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        list.findViewById(R.id.add_observation).performClick();
        NewConstructionObservation obs = (NewConstructionObservation) next(list);
        shadowOf(obs).getNextStartedActivityForResult();   // the form itself
        return obs;
    }

    private static ExternalDatabase db() {
        return new ExternalDatabase(RuntimeEnvironment.getApplication());
    }

    private static void fix() {
        // Used wherever any valid, non-zero fix is needed.
        gpsFix(27.7172453, 85.3239614, 1337.456, 0);
    }

    /** A fix on a device whose locale writes decimals with a comma. */
    static void germanFix(double latitude, double longitude, double altitude) {
        // The old locale is restored in finally, so later tests format numbers as before, even
        // when gpsFix throws.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            gpsFix(latitude, longitude, altitude, 0);
        } finally {
            Locale.setDefault(locale);
        }
    }

    static int gpsListeners() {
        // Counts listeners on the shadow LocationManager; the tests use it to show that a form
        // holds exactly one.
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).getLocationUpdateListeners().size();
    }

    /** The capture app: writes the file where the intent asked and returns RESULT_OK. */
    private static void capture(Activity activity, byte[] content) throws Exception {
        // The pending capture request's EXTRA_OUTPUT names where the app expects the file, and
        // that Uri is handed back as the result's data.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(file(output).toPath(), content);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(output));
        // idle lets the form finish handling the result, such as storing the file, before
        // assertions run.
        idle();
    }

    /** The camera takes a white 2000x1500 JPEG. */
    private static void camera(Activity obs) throws Exception {
        // 2000x1500 is larger than the 1024x768 the form stores, so the photo test can see the
        // resize.
        Bitmap shot = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.WHITE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        capture(obs, jpeg.toByteArray());
    }

    /** Record (on the given button), the recorder writes the sound where it was told, Stop. */
    private static void record(NewConstructionObservation obs, Runnable start, String sound) throws Exception {
        start.run();
        MediaRecorder recorder = ReflectionHelpers.getField(obs, "myAudioRecorder");
        // The recorder must be recording before its output is written.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), sound.getBytes());
        obs.stopButton.performClick();
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        // Every adapter item is read in order, so both the content and the order of the spinner
        // are checked.
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i));
        return items;
    }

    private static String text(TextView view) {
        // Concatenating with an empty string turns a null text into "null" instead of throwing.
        return "" + view.getText();
    }

    @After
    public void freeMic() {
        // Mic.busy is static, so it is cleared after each test to keep a busy mic from leaking
        // into the next one.
        Mic.busy = false;
    }

    @Test
    public void saveObservation() throws Exception {
        NewConstructionObservation obs = open();
        assertEquals("[Drainage, Events, Pavement]", items(obs.categorySpinner).toString());
        assertEquals("[Good, Fair, Poor]", items(obs.ratingSpinner).toString());
        pick(obs, R.id.obs_category, "Pavement");
        assertEquals("[Cracking, Pothole, Other]", items(obs.typeSpinner).toString());
        // Only the Other type reveals the free-text item field.
        assertEquals(View.GONE, obs.otherEdit.getVisibility());
        pick(obs, R.id.construction_type, "Other");
        assertEquals(View.VISIBLE, obs.otherEdit.getVisibility());
        obs.otherEdit.setText("Guardrail");
        pick(obs, R.id.quality_rating, "Poor");
        obs.locationEdit.setText("km 3");
        obs.notesEdit.setText("Bent near the bridge");
        obs.latLongButton.performClick();
        // Under a comma-decimal locale the fields still show points: 27.7172453 is rounded to six
        // places as 27.717245, and 1337.456 to two as 1337.46.
        germanFix(27.7172453, 85.3239614, 1337.456);
        press(BUTTON_POSITIVE);
        assertEquals("27.717245 85.323961 1337.46", text(obs.latitudeEdit) + " " + text(obs.longitudeEdit) + " " + text(obs.elevationEdit));
        String date = text(obs.dateEdit);
        // The date is set together with the coordinates: year-month-day, a tab, then
        // hours:minutes.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d\t\\d\\d:\\d\\d"));

        // getFile gives the path of the report's own database file inside the report's folder.
        File reportFile = obs.getFile(obs.dbName + "/", obs.dbName + ".db");
        assertTrue(reportFile.delete() && reportFile.mkdir());  // the report's file cannot be written
        obs.saveButton.performClick();
        // A directory in place of that file makes the save fail with Not Saved.
        assertEquals("Not Saved", ShadowToast.getTextOfLatestToast());
        assertTrue(reportFile.delete());
        // Once the path is free again, the same form saves.
        obs.saveButton.performClick();
        Construction_Observation_Model row = db().getConstructionObs(obs.formId).get(0);
        assertEquals("Pavement Guardrail Poor km 3 Bent near the bridge 27.717245 85.323961 1337.46 " + date,
                row.observation_category + " " + row.const_type + " " + row.quality_rating + " " + row.location + " "
                        + row.observation_notes + " " + row.latitude + " " + row.longitude + " " + row.elevation + " " + row.date);
        // The typed item also lands in the observation_item column of the report's own database
        // file.
        SQLiteDatabase report = SQLiteDatabase.openDatabase(obs.getFile(obs.dbName + "/", obs.dbName + ".db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        assertEquals("Guardrail", DatabaseUtils.stringForQuery(report, "SELECT observation_item FROM "
                + ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION + " WHERE form_id=?", new String[]{obs.formId}));
        report.close();

        // Back on the list, the saved observation opens with its unknown item under "Other".
        Observation_List list = (Observation_List) next(obs);
        ListView rows = list.findViewById(R.id.observation_list);
        // Clicking the first row reopens that observation in the form.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        NewConstructionObservation reopened = (NewConstructionObservation) next(list);
        assertEquals("Other", reopened.typeSpinner.getSelectedItem());
        assertEquals("Guardrail", text(reopened.otherEdit));
    }

    @Test
    public void photo() throws Exception {
        NewConstructionObservation obs = open();
        obs.imageIcon.performClick();
        // Confirming the photo dialog before any fix keeps it open with its warning shown.
        press(BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.tv_warning).getVisibility());
        fix();
        obs.captionEdit.setText("Culvert");
        // With a fix and a caption, OK goes on to the camera.
        press(BUTTON_POSITIVE);
        camera(obs);

        File_Model image = db().getFileFromFormId("Image", obs.formId).get(0);
        assertEquals("Culvert", image.file_note);
        Bitmap stored = BitmapFactory.decodeByteArray(image.file_b, 0, image.file_b.length);
        // The 2000x1500 shot is stored scaled to 1024x768, which keeps its 4:3 shape.
        assertEquals("1024x768", stored.getWidth() + "x" + stored.getHeight());
        // A pixel near the top-left corner is no longer white, while the centre stays white.
        assertTrue(Color.blue(stored.getPixel(12, 15)) < 200 && Color.blue(stored.getPixel(512, 384)) > 240);   // stamped
        View tile = obs.imageGrid.getChildAt(0);
        assertEquals("Culvert", text(tile.findViewById(R.id.tv_caption)));

        // Tapping a tile opens its viewer with the caption and the picture.
        tile.findViewById(R.id.photo).performClick();
        assertEquals("Culvert", text(dialog().findViewById(R.id.tv_image_desc)));
        assertNotNull(((ImageView) dialog().findViewById(R.id.iv_view_image)).getDrawable());
        // Neutral retakes the photo: the new picture replaces the old row, so one image remains,
        // under a new id.
        press(BUTTON_NEUTRAL);
        camera(obs);
        List<File_Model> images = db().getFileFromFormId("Image", obs.formId);
        assertEquals(1, images.size());
        assertNotEquals(image.id, images.get(0).id);

        // Three more photos bring the count to four, the limit, so the next click only toasts.
        for (int i = 2; i <= 4; i++) {
            obs.imageIcon.performClick();
            fix();
            press(BUTTON_POSITIVE);
            camera(obs);
        }
        obs.imageIcon.performClick();
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());
        obs.imageGrid.getChildAt(0).findViewById(R.id.photo).performClick();
        // Negative on a tile's viewer deletes that image, leaving three.
        press(BUTTON_NEGATIVE);
        assertEquals(3, db().getFileFromFormId("Image", obs.formId).size());
    }

    @Test
    public void audio() throws Exception {
        NewConstructionObservation obs = open();
        // The Record button's click is passed as the way to start recording.
        record(obs, obs.recordButton::performClick, "first take");
        List<File_Model> audio = db().getFileFromFormId("Audio", obs.formId);
        assertEquals("first take", new String(audio.get(0).file_b));
        // The label shows the stored file's name.
        assertEquals(audio.get(0).file_name, text(obs.audioNameText));

        // The media info provider makes ShadowMediaPlayer accept any data source, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        obs.playButton.performClick();
        MediaPlayer player = ReflectionHelpers.getField(obs, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // Stopping playback releases the player, which ShadowMediaPlayer reports as END.
        obs.stopAudioButton.performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // Neutral on the audio label's dialog records again, and the new take replaces the old
        // row.
        obs.audioNameText.performClick();
        record(obs, () -> press(BUTTON_NEUTRAL), "second take");
        audio = db().getFileFromFormId("Audio", obs.formId);
        assertEquals(1, audio.size());
        assertEquals("second take", new String(audio.get(0).file_b));

        obs.audioNameText.performClick();
        // Positive deletes the recording, hides the audio table and re-enables Record.
        press(BUTTON_POSITIVE);
        assertTrue(db().getFileFromFormId("Audio", obs.formId).isEmpty());
        assertEquals(View.GONE, obs.audioTable.getVisibility());
        assertTrue(obs.recordButton.isEnabled());

        // A busy mic makes start fail; the form toasts and leaves Record enabled and Stop
        // disabled.
        Mic.busy = true;
        obs.recordButton.performClick();
        assertEquals("Could not start recording", ShadowToast.getTextOfLatestToast());
        assertTrue(obs.recordButton.isEnabled() && !obs.stopButton.isEnabled());
        // Stop after a failed start must not crash.
        obs.stopButton.performClick();
        Mic.busy = false;
        obs.recordButton.performClick();                // the recorder reaches its five-minute limit
        MediaRecorder recorder = ReflectionHelpers.getField(obs, "myAudioRecorder");
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), "five minutes".getBytes());
        // The max-duration event stores the clip as a Stop would.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals("five minutes", new String(db().getFileFromFormId("Audio", obs.formId).get(0).file_b));
        // A failed re-record keeps the existing clip and leaves its table showing.
        Mic.busy = true;
        obs.audioNameText.performClick();
        press(BUTTON_NEUTRAL);
        Mic.busy = false;
        assertEquals("Could not start recording", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db().getFileFromFormId("Audio", obs.formId).size());
        assertEquals(View.VISIBLE, obs.audioTable.getVisibility());
    }

    @Test
    public void video() throws Exception {
        NewConstructionObservation obs = open();
        obs.videoIcon.performClick();
        // The capture app writes four bytes as the clip.
        capture(obs, "clip".getBytes());
        assertTrue(ShadowLog.getLogsForTag("VideoSizeError").isEmpty());   // the compressor took the clip
        List<File_Model> videos = db().getFileFromFormId("Video", obs.formId);
        assertEquals(1, videos.size());
        SQLiteDatabase sql = db().getReadableDatabase();
        // Casting the blob to text shows the bytes were stored exactly as written.
        assertEquals("clip", DatabaseUtils.stringForQuery(sql, "SELECT CAST(file_b AS TEXT) FROM tbl_file WHERE file_id=?",
                new String[]{"" + videos.get(0).id}));
        sql.close();
        // A second video is refused, as one is the limit.
        obs.videoIcon.performClick();
        assertEquals(LIMIT, ShadowToast.getTextOfLatestToast());

        obs.videoGrid.getChildAt(0).findViewById(R.id.photo).performClick();
        ((EditText) shadowOf((android.app.AlertDialog) dialog()).getView()).setText("Washout");
        press(BUTTON_NEUTRAL);
        assertEquals("Washout", db().getFileFromFormId("Video", obs.formId).get(0).file_note);
        assertEquals("Washout", text(obs.videoGrid.getChildAt(0).findViewById(R.id.tv_caption)));
        obs.videoGrid.getChildAt(0).findViewById(R.id.photo).performClick();
        // Negative deletes the video.
        press(BUTTON_NEGATIVE);
        assertTrue(db().getFileFromFormId("Video", obs.formId).isEmpty());
    }

    @Test
    public void saveIsRefusedUntilTheFormIsComplete() throws Exception {
        NewConstructionObservation obs = open();
        // An empty form lists each missing part in a single toast, one line each.
        obs.saveButton.performClick();
        assertEquals("Please fill observation notes.\nCoordinates cannot be empty.\n"
                + "Date was not set please take the coordinates again\n", ShadowToast.getTextOfLatestToast());
        obs.latLongButton.performClick();
        press(BUTTON_POSITIVE);                 // Set before any fix: zeros
        obs.saveButton.performClick();
        // Zero coordinates are refused with a dialog rather than a toast.
        assertEquals("Co-ordinates are required --coordinates cannot be zero.", message(dialog()));
        press(BUTTON_POSITIVE);
        // Choosing Other adds the item check, and a recording not stopped adds its own line.
        pick(obs, R.id.construction_type, "Other");
        obs.latLongButton.performClick();
        fix();
        press(BUTTON_POSITIVE);
        obs.recordButton.performClick();
        obs.saveButton.performClick();
        assertEquals("Please fill observation notes.\nPlease type observation item.\nRecording has not been stopped.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, gpsListeners());        // two coordinate dialogs and OK share one listener
    }

    @Test
    public void cancelAndBackDropAnUnsavedObservation() throws Exception {
        NewConstructionObservation obs = open();
        String kept = obs.formId;
        record(obs, obs.recordButton::performClick, "sound");
        obs.onBackPressed();
        press(BUTTON_POSITIVE);                 // back: the report file as it was when Add saved it
        // Back keeps the row Add saved but drops the unsaved audio.
        assertEquals(1, db().getConstructionObs(kept).size());
        assertTrue(db().getFileFromFormId("Audio", kept).isEmpty());

        // Back returns to the list, from which Add opens a second form.
        Activity list = next(obs);
        list.findViewById(R.id.add_observation).performClick();
        obs = (NewConstructionObservation) next(list);
        record(obs, obs.recordButton::performClick, "sound");
        // Cancel, once confirmed, also drops the audio, and the table still holds a single row, so
        // the second form leaves no row behind.
        obs.cancelButton.performClick();
        press(BUTTON_POSITIVE);
        assertTrue(db().getFileFromFormId("Audio", obs.formId).isEmpty());
        assertEquals(1, db().getRowCount(ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION));
        assertTrue(next(obs) instanceof Observation_List);
    }
}
