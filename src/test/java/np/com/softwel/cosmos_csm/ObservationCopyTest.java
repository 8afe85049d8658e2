/*
 * Exercises NewConstructionObservationCopy, the Video_Record_old screen its video icon starts, and
 * OrientationManager. openCopy reaches the form the way Add on Observation_List does but swaps the
 * target class; videoIntent takes the recorder intent from the form's icon, and
 * recordAndStopEachWay replays that intent once for each way of stopping. The nested shadows,
 * switched on per test through @Config, make MediaRecorder.stop or Camera.open throw. camera() has
 * to run before the video icon is clicked, so the recorder finds a back camera with a QVGA
 * profile. Results are read from toasts, started intents, tbl_file and the observation rows of
 * ExternalDatabase.
 */
package np.com.softwel.cosmos_csm;

import static np.com.softwel.cosmos_csm.Drive.*;
import static np.com.softwel.cosmos_csm.activities.OrientationManager.ScreenOrientation.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import np.com.softwel.cosmos_csm.activities.NewConstructionObservationCopy;
import np.com.softwel.cosmos_csm.activities.Observation_List;
import np.com.softwel.cosmos_csm.activities.OrientationManager;
import np.com.softwel.cosmos_csm.activities.Video_Record_old;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.models.Construction_Observation_Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The observation form's variant, NewConstructionObservationCopy with Video_Record_old; OrientationManager's rule. */
@RunWith(RobolectricTestRunner.class)
public class ObservationCopyTest {

    @Test
    public void copyRecordsAVideoAndSavesTheObservation() throws Exception {
        ActivityController<NewConstructionObservationCopy> form = openCopy(null);
        NewConstructionObservationCopy copy = form.get();
        camera();
        copy.findViewById(R.id.iv_video).performClick();
        // The form is paused and stopped as Android does while the recorder covers it; it is
        // restarted below, where it must show the new video.
        form.pause().stop();
        // The recorder is built from the very intent the form started, so it carries the form's
        // extras.
        ActivityController<Video_Record_old> recorder = Robolectric.buildActivity(Video_Record_old.class,
                shadowOf(copy).getNextStartedActivity()).setup();
        Video_Record_old video = recorder.get();
        ((EditText) video.findViewById(R.id.video_desc)).setText("Culvert inlet");
        video.findViewById(R.id.mybutton).performClick();
        // The first click starts recording and relabels the button STOP.
        assertEquals("STOP", video.recordButton.getText().toString());
        byte[] clip = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        Files.write(Paths.get(video.outputFilePath), clip); // what the recorder would have written
        // The second click stops, stores the file's bytes with the typed caption, toasts and
        // finishes the screen.
        video.findViewById(R.id.mybutton).performClick();
        assertEquals("Record Saved Successfully!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(video.isFinishing());
        // The recorder is torn down before the form resumes; idle then runs the work the form
        // posted on resume.
        recorder.pause().stop().destroy();
        form.restart().resume();
        idle();

        assertEquals(View.VISIBLE, copy.videoGrid.getVisibility());
        // The first grid cell carries the caption typed on the recorder screen.
        View cell = copy.videoGrid.getAdapter().getView(0, null, copy.videoGrid);
        assertEquals("Culvert inlet", ((TextView) cell.findViewById(R.id.tv_caption)).getText().toString());
        // The stored blob must equal the written bytes and be tied to this form's id.
        try (Cursor c = new ExternalDatabase(copy).getReadableDatabase().rawQuery(
                "SELECT file_b FROM tbl_file WHERE file_type='Video' AND form_id=?", new String[]{copy.formId})) {
            assertTrue(c.moveToFirst());
            assertArrayEquals(clip, c.getBlob(0));
        }

        pick(copy, R.id.obs_category, "Pavement");
        pick(copy, R.id.construction_type, "Pothole");
        pick(copy, R.id.quality_rating, "Fair");
        ((EditText) copy.findViewById(R.id.location)).setText("Km 12");
        ((EditText) copy.findViewById(R.id.observation_notes)).setText("Deep pothole");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        copy.findViewById(R.id.latlong).performClick();
        // Values come back rounded: latitude 27.7000001 reads as 27.7, elevation 1345.678 as
        // 1345.68.
        gpsFix(27.7000001, 85.3, 1345.678, 0);
        // OK on the coordinates dialog copies the fix into the form.
        press(AlertDialog.BUTTON_POSITIVE);
        copy.findViewById(R.id.save).performClick();

        assertEquals("saved successfully", ShadowToast.getTextOfLatestToast());
        // A successful save moves on to Observation_List.
        assertEquals(Observation_List.class.getName(), shadowOf(copy).getNextStartedActivity().getComponent().getClassName());
        Construction_Observation_Model saved = new ExternalDatabase(copy).getConstructionObs(copy.formId).get(0);
        assertEquals("Pavement/Pothole/Fair/Km 12/Deep pothole", saved.observation_category + "/" + saved.const_type
                + "/" + saved.quality_rating + "/" + saved.location + "/" + saved.observation_notes);
        assertEquals("27.7 85.3 1345.68", saved.latitude + " " + saved.longitude + " " + saved.elevation);
        assertNotNull(saved.date);
    }

    /** The bytes cannot be read (the recorder wrote no file): no row claims a video, whichever way it stops. */
    @Test
    public void videoWhoseBytesCannotBeReadSavesNoRow() throws Exception {
        // With no bytes written, all four ways of stopping give the same failure toast.
        assertEquals(Collections.nCopies(4, "Could not record!!!"), recordAndStopEachWay(videoIntent(), null));
    }

    /** Stopped right after REC, stop() throws (no valid data): no crash, the file goes, no row. */
    @Test
    @Config(shadows = EmptyRecorder.class)
    public void videoStoppedRightAfterRecSavesNothing() throws Exception {
        // With EmptyRecorder, STOP (way 0) ends with no toast at all, while pause, back and the
        // menu each toast the failure.
        assertEquals(Arrays.asList(null, "Could not record!!!", "Could not record!!!", "Could not record!!!"),
                recordAndStopEachWay(videoIntent(), new byte[]{0, 0, 0, 24}));
    }

    /** The camera is held by another app: the preview's surface comes without a crash. */
    @Test
    @Config(shadows = BusyCamera.class)
    public void videoScreenOpensWhileTheCameraIsBusy() throws Exception {
        Video_Record_old video = Robolectric.buildActivity(Video_Record_old.class, videoIntent()).setup().get();
        // The preview is the first child of the videoview container.
        SurfaceView preview = (SurfaceView) ((ViewGroup) video.findViewById(R.id.videoview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Robolectric's setup does not create the surface, so each registered callback is called
        // by hand.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder); // as Android does once the screen shows
        }
        // The open failure is caught and reported by toast instead of crashing the screen.
        assertEquals("Fail to get Camera", ShadowToast.getTextOfLatestToast());
    }

    /** MediaRecorder as Android has it when no valid data was recorded yet. */
    @Implements(MediaRecorder.class)
    public static class EmptyRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop() {
            // Every stop throws while this shadow is configured, so only the caller's catch path
            // runs.
            throw new RuntimeException("stop failed.");
        }
    }

    /** Camera.open() as Android has it while another app holds the camera. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open throws while this shadow is configured.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** A back camera that records QVGA, as the device has. */
    private static void camera() {
        // Camera id 0 is registered as back-facing, and the profile below is registered for the
        // same id.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A 320x240 MPEG-4 H.264 profile at 384000 bit/s and 30 frames per second, with one AAC
        // channel at 44100 Hz and 64000 bit/s.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_QVGA, ShadowCamcorderProfile.createProfile(30,
                CamcorderProfile.QUALITY_QVGA, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                384000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 64000, 44100, 1));
    }

    /** The intent the Copy form's video icon starts, for a new report. */
    private static Intent videoIntent() throws Exception {
        // Each call opens a new report and form, so each intent belongs to its own form.
        NewConstructionObservationCopy copy = openCopy(null).get();
        camera();
        copy.findViewById(R.id.iv_video).performClick();
        return shadowOf(copy).getNextStartedActivity();
    }

    /** Records (the file holding the given bytes) and stops by STOP, pause, back and the menu; the last toast of each. */
    private static List<String> recordAndStopEachWay(Intent intent, byte[] written) throws Exception {
        List<String> toasts = new ArrayList<>();
        // way 0 presses STOP, 1 pauses the activity, 2 presses back, 3 picks the menu item; each
        // round builds a new recorder from the same intent.
        for (int way = 0; way < 4; way++) {
            ActivityController<Video_Record_old> recorder = Robolectric.buildActivity(Video_Record_old.class, intent).setup();
            Video_Record_old video = recorder.get();
            video.findViewById(R.id.mybutton).performClick();
            // Null leaves the output file unwritten, the case where the recorder produced nothing.
            if (written != null) {
                Files.write(Paths.get(video.outputFilePath), written);
            }
            // Toasts are cleared here, so a null entry means the stop itself showed none.
            ShadowToast.reset();
            if (way == 0) {
                video.findViewById(R.id.mybutton).performClick();
            } else if (way == 1) {
                recorder.pause();
            } else if (way == 2) {
                video.onBackPressed();
            } else {
                shadowOf(video).clickMenuItem(R.id.action_settings);
            }
            // Whichever way it stops, the output file must be deleted.
            assertFalse(new File(video.outputFilePath).exists());
            toasts.add(ShadowToast.getTextOfLatestToast());
            // The whole of tbl_file is counted each round, so no earlier round may have left a row
            // either.
            try (Cursor c = new ExternalDatabase(video).getReadableDatabase().rawQuery("SELECT * FROM tbl_file", null)) {
                assertEquals(0, c.getCount());
            }
        }
        return toasts;
    }

    /** The Copy form as Add starts the form, on Add's form id or on the one given. */
    private static ActivityController<NewConstructionObservationCopy> openCopy(String formId) throws Exception {
        Activity list = newReport(ready());
        list.findViewById(R.id.add_observation).performClick();
        // Add's intent is reused but aimed at the Copy class, so the Copy form gets Add's extras.
        Intent intent = shadowOf(list).getNextStartedActivity().setClass(list, NewConstructionObservationCopy.class);
        // A given id replaces the form_id extra Add set.
        if (formId != null) intent.putExtra("form_id", formId);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<NewConstructionObservationCopy> form = Robolectric.buildActivity(NewConstructionObservationCopy.class, intent).setup();
        // idle lets the work the form posted during setup finish before anything touches it.
        idle();
        return form;
    }

    @Test
    public void copySavesAFormWithoutARowOnItsIdWithOneGpsListener() throws Exception {
        // F-new has no observation row yet, unlike the id Add would give.
        ActivityController<NewConstructionObservationCopy> form = openCopy("F-new");
        NewConstructionObservationCopy copy = form.get();
        pick(copy, R.id.obs_category, "Pavement");
        ((EditText) copy.findViewById(R.id.observation_notes)).setText("Deep pothole");
        copy.findViewById(R.id.latlong).performClick();
        // The fix is taken under a comma-decimal locale, and the form must still accept it.
        ObservationTest.germanFix(27.7000001, 85.3, 1345.678);
        press(AlertDialog.BUTTON_POSITIVE);
        // Reopening the coordinates dialog and cancelling must not register a second listener.
        copy.findViewById(R.id.latlong).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, ObservationTest.gpsListeners());
        // Two saves in a row must leave one row on F-new.
        copy.findViewById(R.id.save).performClick();
        copy.findViewById(R.id.save).performClick();
        assertEquals("saved successfully", ShadowToast.getTextOfLatestToast());
        ExternalDatabase db = new ExternalDatabase(copy);
        assertEquals(1, db.getConstructionObs("F-new").size());
        assertEquals(2, db.getRowCount(ExternalDatabase.TABLE_CONSTRUCTION_OBSERVATION));   // Add's row and this one
        // Destroying the form must remove its GPS listener.
        form.pause().stop().destroy();
        assertEquals(0, ObservationTest.gpsListeners());
    }

    @Test
    @Config(shadows = ObservationTest.Mic.class)
    public void copyKeepsTheAudioWhenTheMicIsBusyAndAtTheTimeLimit() throws Exception {
        NewConstructionObservationCopy copy = openCopy(null).get();
        // Mic.busy makes start throw, so the attempt fails and the buttons go back to Record
        // enabled and Stop disabled.
        ObservationTest.Mic.busy = true;
        copy.recordButton.performClick();
        assertEquals("Could not start recording", ShadowToast.getTextOfLatestToast());
        assertTrue(copy.recordButton.isEnabled() && !copy.stopRecordButton.isEnabled());
        // Stop after a failed start must not crash.
        copy.stopRecordButton.performClick();
        ObservationTest.Mic.busy = false;
        copy.recordButton.performClick();               // the recorder reaches its five-minute limit
        MediaRecorder recorder = ReflectionHelpers.getField(copy, "myAudioRecorder");
        // The recorder's output is written by hand, then the max-duration event is fired, which
        // must store the clip as a Stop would.
        Files.write(Paths.get(shadowOf(recorder).getOutputPath()), "five minutes".getBytes());
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        ExternalDatabase db = new ExternalDatabase(copy);
        assertEquals("five minutes", new String(db.getFileFromFormId("Audio", copy.formId).get(0).file_b));
        ObservationTest.Mic.busy = true;
        // With the mic busy, re-recording from the audio label's neutral button fails, and the
        // earlier clip stays the single audio row.
        copy.audioNameLabel.performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        // Reset here because this class has no @After clearing the static flag, which would
        // otherwise leak into later tests.
        ObservationTest.Mic.busy = false;
        assertEquals("Could not start recording", ShadowToast.getTextOfLatestToast());
        assertEquals(1, db.getFileFromFormId("Audio", copy.formId).size());
    }

    @Test
    public void orientationManagerTellsEachTurnOnlyOnChange() throws Exception {
        host(true);
        List<OrientationManager.ScreenOrientation> told = new ArrayList<>();
        // told::add collects each orientation the manager reports.
        OrientationManager manager = new OrientationManager(RuntimeEnvironment.getApplication(),
                SensorManager.SENSOR_DELAY_NORMAL, told::add);
        // Eleven readings at both ends of each 90-degree band give only five reports, because a
        // reading in the same band as the last is not reported again.
        for (int degrees : new int[]{OrientationEventListener.ORIENTATION_UNKNOWN, 0, 44, 45, 134, 135, 224, 225, 314, 315, 359}) {
            manager.onOrientationChanged(degrees);
        }
        assertEquals(Arrays.asList(PORTRAIT, REVERSED_LANDSCAPE, REVERSED_PORTRAIT, LANDSCAPE, PORTRAIT), told);
    }
}
