/*
 * Records a video with the device camera and stores it as a row in the tbl_file table of
 * ExternalDatabase, together with the form id, a file name and the note the user typed. onCreate
 * opens the camera and shows its preview in a SurfaceView. The record button then releases that
 * camera, opens it again inside prepareMediaRecorder, and starts MediaRecorder writing to
 * outputFilePath. While recording, the button, the settings menu item, the back key and onPause
 * each run nearly the same save sequence: stop the recorder, read the file's bytes with convert,
 * insert the row, delete the file on success, release resources and finish. An OrientationManager
 * callback keeps displayDegrees in step with the device, and that value sets both the preview
 * rotation and the rotation hint of the next recording.
 */
package np.com.softwel.cosmos_csm.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import np.com.softwel.cosmos_csm.CommonActivity;
import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;

/**
 * The activity is its own MediaRecorder info listener, attached after start, and the
 * OrientationManager listener passed in onCreate.
 */
public class Video_Record_old extends CommonActivity implements MediaRecorder.OnInfoListener, OrientationManager.OrientationListener {

    private static final String EXTERNAL_DATABASE_NAME = "bridge_site_db.db";
    private static final String INTERNAL_DATABASE_NAME = "bridge_site_internal.db";
    public EditText descriptionEdit;
    public Button recordButton;
    /**
     * Path the recorder writes to, taken from the "videoName" extra; convert reads it back and the
     * save paths delete it.
     */
    public String outputFilePath;
    /**
     * True from a successful mediaRecorder.start() until a save path ends; onPause, the back key
     * and the menu item only save when it is set.
     */
    public boolean recording;
    public String videoName;
    public String formId;
    /**
     * Value of the "dbname" extra; its only use is locating the file removed when stop() fails in
     * the record button handler.
     */
    public String databaseName;
    private MediaRecorder mediaRecorder;
    private MyCameraSurfaceView myCameraSurfaceView;
    /**
     * Camera currently held by the activity; prepareMediaRecorder replaces it and releaseCamera
     * sets it to null.
     */
    private Camera myCamera;
    public OrientationManager orientationManager;

    public ExternalDatabase database;
    /**
     * Rotation in degrees for the preview and the recording hint. It starts at 90 to match the
     * portrait orientation requested in onCreate, and onOrientationChange updates it.
     */
    public int displayDegrees = 90;
    /**
     * Toggles recording: while recording a click stops and saves, otherwise it prepares and starts
     * the recorder.
     */
    public View.OnClickListener recordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Exceptions not caught inside end here and only show a toast, leaving recording
            // unchanged. An example is the NullPointerException prepareMediaRecorder throws when
            // no camera could be opened.
            try {
                if (recording) {
                    try {
                        mediaRecorder.stop();
                    } catch (Exception e) {

                        // stop() failed, so the clip is discarded: the flag and button are reset
                        // and the recorder is freed. The method then returns without writing a row
                        // or finishing the activity.
                        recording = false;
                        releaseMediaRecorder();
                        recordButton.setText("REC");
                        // The file removed here is the one getFile returns for the databaseName
                        // folder and videoName.
                        File f = getFile(databaseName + "/", videoName);
                        if (f.exists()) {
                            f.delete();
                        }

                        e.printStackTrace();
                        Log.e("Exception", "Exception catched at mediaRecorder.stop(): " + e.toString());
                        return;
                    }
                    String media_name = videoName;
                    String media_note = descriptionEdit.getText().toString();
                    // A new ExternalDatabase is built from the application context on every save.
                    database = new ExternalDatabase(getApplicationContext());
                    ContentValues values = new ContentValues();
                    values.put("file_name", media_name);
                    values.put("file_type", "Video");
                    values.put("form_id", formId);
                    values.put("file_note", media_note);
                    try {
                        // The video bytes are stored as a blob in the row itself. If the
                        // conversion fails, no row is inserted.
                        values.put("file_b", convert(outputFilePath));
                    } catch (IOException e) {
                        e.printStackTrace();

                    }
                    boolean b = values.containsKey("file_b") && database.insertDataInTable(values, "tbl_file");
                    // The recorded file on disk is deleted only after the insert succeeds. When
                    // the bytes could not be read or the insert fails, the file stays at
                    // outputFilePath.
                    if (b) {
                        File f = new File(outputFilePath);
                        if (f.exists()) {
                            f.delete();
                        }

                        Toast.makeText(Video_Record_old.this, "Record Saved Successfully!!!", Toast.LENGTH_LONG).show();
                    } else {

                        Toast.makeText(Video_Record_old.this, "Could not record!!!", Toast.LENGTH_LONG).show();

                    }

                    // Resources are released and the activity finishes whether or not the row was
                    // saved; the toast is the only sign of the outcome.
                    releaseMediaRecorder();
                    recording = false;

                    orientationManager.disable();
                    finish();
                } else {
                    // The preview camera is released first so prepareMediaRecorder can open the
                    // camera again for the recorder; the preview surface keeps the camera
                    // reference it was built with.
                    releaseCamera();
                    if (!prepareMediaRecorder()) {
                        Toast.makeText(Video_Record_old.this, "Fail in prepareMediaRecorder()!\n - Ended -", Toast.LENGTH_LONG).show();
                        finish();
                        return;
                    }
                    // start() runs only after prepare() succeeded inside prepareMediaRecorder.
                    mediaRecorder.start();
                    recording = true;
                    // Attached here so the limit events from setMaxDuration and setMaxFileSize
                    // reach onInfo.
                    mediaRecorder.setOnInfoListener(Video_Record_old.this);
                    recordButton.setText("STOP");
                }
            } catch (Exception e) {
                Toast.makeText(Video_Record_old.this, "Video 184:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_record);
        try {
            Intent i = getIntent();
            // The output path comes from the "videoName" extra, while "v_name" supplies the stored
            // file name.
            outputFilePath = i.getStringExtra("videoName");
            videoName = i.getStringExtra("v_name");
            formId = i.getStringExtra("form_id");
            databaseName = i.getStringExtra("dbname");
            recording = false;
            setContentView(R.layout.activity_video_record);
            // Portrait is requested to match the initial displayDegrees of 90; onOrientationChange
            // may request another orientation later.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            orientationManager = new OrientationManager(getApplicationContext(), SensorManager.SENSOR_DELAY_NORMAL, this);

            // The sensor listener is turned on only when the device can report orientation;
            // otherwise displayDegrees stays at 90.
            if (orientationManager.canDetectOrientation()) {
                orientationManager.enable();
            } else {
                orientationManager.disable();
            }
            myCamera = getCameraInstance();
            // A null camera is reported but setup continues; the surface callbacks then fail
            // inside their own try blocks.
            if (myCamera == null) {
                Toast.makeText(Video_Record_old.this, "Fail to get Camera", Toast.LENGTH_LONG).show();
            }
            // Adding the view to the layout creates its surface, and surfaceCreated then starts
            // the preview.
            myCameraSurfaceView = new MyCameraSurfaceView(this, myCamera);
            FrameLayout myCameraPreview = findViewById(R.id.videoview);
            myCameraPreview.addView(myCameraSurfaceView);
            recordButton = findViewById(R.id.mybutton);
            recordButton.setOnClickListener(recordClickListener);
            descriptionEdit = findViewById(R.id.video_desc);
        } catch (Exception e) {
            Log.e("Video 104:", e.toString());
            Toast.makeText(Video_Record_old.this, "Video 104:" + e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        return true;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Only the two limit events are handled, with a toast; the clip is saved later, when the
        // user stops.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            Toast.makeText(getApplicationContext(), "Maximum Duration Reached.\nPress Stop to save the video",
                    Toast.LENGTH_LONG).show();
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            Toast.makeText(getApplicationContext(),"Maximum File Size Reached.\nPress Stop to save the video",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // stop recording, save the video and leave
            if (recording) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException e) {
                    // stop() throws if too little data was recorded. The file then holds nothing to
                    // keep: it is removed, so its bytes cannot be read below and no row is saved.
                    new File(outputFilePath).delete();
                }
                // Same save sequence as the record button's stop branch, except that a failed stop
                // continues here instead of returning early.
                orientationManager.disable();
                String media_name = videoName;
                String media_note = descriptionEdit.getText().toString();
                database = new ExternalDatabase(getApplicationContext());
                ContentValues values = new ContentValues();
                values.put("file_name", media_name);
                values.put("file_type", "Video");
                values.put("form_id", formId);
                values.put("file_note", media_note);
                try {
                    values.put("file_b", convert(outputFilePath));
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(Video_Record_old.this, "Video 477:" + e, Toast.LENGTH_SHORT).show();
                }
                boolean b = values.containsKey("file_b") && database.insertDataInTable(values, "tbl_file");
                if (b) {
                    File f = new File(outputFilePath);
                    if (f.exists()) {
                        f.delete();
                    }

                    Toast.makeText(Video_Record_old.this, "Record Saved Successfully!!!", Toast.LENGTH_LONG).show();
                } else {

                    Toast.makeText(Video_Record_old.this, "Could not record!!!", Toast.LENGTH_LONG).show();

                }

                releaseMediaRecorder();
                recording = false;
            }
            // finish runs even when nothing was recording, so this menu item always leaves the
            // activity.
            finish();
            return true;
        }

        // Any other menu item gets the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOrientationChange(OrientationManager.ScreenOrientation screenOrientation) {
        Log.i("OrientationChange", screenOrientation.toString());
        // Each orientation sets the rotation used by the preview and the next recording and locks
        // the activity to that orientation. For example, LANDSCAPE gives 0 and REVERSED_PORTRAIT
        // gives 270. A recording already running keeps its hint, because setOrientationHint is
        // only called before prepare.
        switch (screenOrientation) {
            case PORTRAIT:
                displayDegrees = 90;

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                // myCamera is null after releaseCamera or a failed open, so the preview rotation
                // is set only while a camera is held.
                if (myCamera != null) {
                    myCamera.setDisplayOrientation(displayDegrees);
                }
                break;
            case LANDSCAPE:
                displayDegrees = 0;

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (myCamera != null) {
                    myCamera.setDisplayOrientation(displayDegrees);
                }
                break;
            case REVERSED_LANDSCAPE:
                displayDegrees = 180;

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                if (myCamera != null) {
                    myCamera.setDisplayOrientation(displayDegrees);
                }
                break;
            case REVERSED_PORTRAIT:
                displayDegrees = 270;

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                if (myCamera != null) {
                    myCamera.setDisplayOrientation(displayDegrees);
                }
                break;
            // Any other value leaves displayDegrees and the requested orientation unchanged.
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The orientation sensor is turned off on every pause, recording or not.
        orientationManager.disable();
        if (recording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws if too little data was recorded. The file then holds nothing to
                // keep: it is removed, so its bytes cannot be read below and no row is saved.
                new File(outputFilePath).delete();
            }

            // Pausing while recording saves the clip with the same sequence as the back key and
            // then finishes the activity.
            String media_name = videoName;
            String media_note = descriptionEdit.getText().toString();
            database = new ExternalDatabase(getApplicationContext());
            ContentValues values = new ContentValues();
            values.put("file_name", media_name);
            values.put("file_type", "Video");
            values.put("form_id", formId);
            values.put("file_note", media_note);
            try {
                values.put("file_b", convert(outputFilePath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            boolean b = values.containsKey("file_b") && database.insertDataInTable(values, "tbl_file");
            if (b) {
                File f = new File(outputFilePath);
                if (f.exists()) {
                    f.delete();
                }

                Toast.makeText(Video_Record_old.this, "Record Saved Successfully!!!", Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(Video_Record_old.this, "Could not record!!!", Toast.LENGTH_LONG).show();

            }


            // The recorder is released before the camera it was given through setCamera.
            releaseMediaRecorder();
            releaseCamera();

            finish();

        } else {
            // Both release methods do nothing when their object is already null.
            releaseMediaRecorder();
            releaseCamera();

        }

    }

    /**
     * Returns null when the camera cannot be opened. Camera.open() opens the first back-facing
     * camera and returns null if there is none; setDisplayOrientation then throws, and the error
     * is caught here.
     */
    private Camera getCameraInstance() {
        Camera cam = null;
        try {
            cam = Camera.open();
            Log.i("OrientationgetInstance", "or2 : " + getWindowManager().getDefaultDisplay().getRotation());
            // The current displayDegrees is applied at open time so the preview starts in the
            // right rotation.
            cam.setDisplayOrientation(displayDegrees);
        } catch (Exception e) {
            // cannot get camera or does not exist

            e.printStackTrace();
            Toast.makeText(Video_Record_old.this, "Video 227:" + e, Toast.LENGTH_SHORT).show();
        }
        return cam;
    }

    /**
     * Builds a recorder on a freshly opened camera. On IllegalStateException or IOException it
     * frees the recorder and returns false; other exceptions, such as one from a null camera,
     * reach the caller.
     */
    private boolean prepareMediaRecorder() {
        try {
            myCamera = getCameraInstance();
            mediaRecorder = new MediaRecorder();

            // The camera must be unlocked before setCamera so MediaRecorder can take control of
            // it.
            myCamera.unlock();

            mediaRecorder.setCamera(myCamera);

            // Sources must be set before setProfile, which fixes the output format and encoders.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            Log.i("Orientation", "or2 : " + getWindowManager().getDefaultDisplay().getRotation());
            Log.i("Orientation", "degrees : " + displayDegrees);
            // The hint rotates the saved video by the orientation current at prepare time.
            mediaRecorder.setOrientationHint(displayDegrees);

            mediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_QVGA));
            // Overrides the profile's video bit rate. 690000 bits/s is about 86250 bytes/s, so the
            // 2000000-byte limit is reached after roughly 23 seconds of video data, well before
            // the 100000 ms (100 s) duration limit.
            mediaRecorder.setVideoEncodingBitRate(690000);
            mediaRecorder.setOutputFile(outputFilePath);
            mediaRecorder.setMaxDuration(100000);
            mediaRecorder.setMaxFileSize(2000000);//Approximately 2 megabytes


            // The recorder draws its preview on the surface the camera preview used.
            mediaRecorder.setPreviewDisplay(myCameraSurfaceView.getHolder().getSurface());

            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            releaseMediaRecorder();
            Toast.makeText(Video_Record_old.this, "Video 266:" + e, Toast.LENGTH_SHORT).show();
            return false;
        } catch (IOException e) {
            releaseMediaRecorder();
            Toast.makeText(Video_Record_old.this, "Video 270:" + e, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * The field is cleared after release so repeated calls from the save paths and onPause do
     * nothing.
     */
    private void releaseMediaRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    /**
     * The field is cleared so later checks of myCamera see that no camera is held.
     */
    private void releaseCamera() {
        if (myCamera != null) {
            myCamera.release();
            myCamera = null;
        }
    }

    @Override
    public void onBackPressed() {
        // stop recording and save the video before leaving
        if (recording) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop() throws if too little data was recorded. The file then holds nothing to
                // keep: it is removed, so its bytes cannot be read below and no row is saved.
                new File(outputFilePath).delete();
            }
            orientationManager.disable();
            String media_name = videoName;
            String media_note = descriptionEdit.getText().toString();
            database = new ExternalDatabase(getApplicationContext());
            ContentValues values = new ContentValues();
            values.put("file_name", media_name);
            values.put("file_type", "Video");
            values.put("form_id", formId);
            values.put("file_note", media_note);
            try {
                values.put("file_b", convert(outputFilePath));
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(Video_Record_old.this, "Video 520:" + e, Toast.LENGTH_SHORT).show();
            }
            boolean b = values.containsKey("file_b") && database.insertDataInTable(values, "tbl_file");
            if (b) {
                File f = new File(outputFilePath);
                if (f.exists()) {
                    f.delete();
                }

                Toast.makeText(Video_Record_old.this, "Record Saved Successfully!!!", Toast.LENGTH_LONG).show();
            } else {

                Toast.makeText(Video_Record_old.this, "Could not record!!!", Toast.LENGTH_LONG).show();

            }

            releaseMediaRecorder();
            recording = false;
        }
        finish();
    }

    /**
     * Preview surface that starts the camera preview from its holder callbacks. As an inner class
     * it reads the activity's displayDegrees and shows toasts on the activity.
     */
    public class MyCameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

        private SurfaceHolder mHolder;
        /**
         * The camera passed at construction; later changes to the activity's myCamera do not
         * update it.
         */
        private Camera mCamera;

        public MyCameraSurfaceView(Context context, Camera camera) {
            super(context);
            mCamera = camera;

            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // deprecated setting, but required on Android versions prior to 3.0
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Restarts the preview on the same holder after a size or format change.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int weight,
                                   int height) {
            if (mHolder.getSurface() == null) {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try {
                mCamera.stopPreview();
            } catch (Exception e) {
                // ignore: tried to stop a non-existent preview
            }

            // start preview with new settings
            try {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();

            } catch (Exception e) {
                e.printStackTrace();
                Log.i("VideoRecordException", e.toString());
                Toast.makeText(Video_Record_old.this, "Video 416:" + e, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The Surface has been created, now tell the camera where to draw
            // the preview.
            try {
                mCamera.setPreviewDisplay(holder);
                // displayDegrees is read again here, so a preview started after an orientation
                // change uses the current rotation.
                mCamera.setDisplayOrientation(displayDegrees);

                mCamera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }

}
