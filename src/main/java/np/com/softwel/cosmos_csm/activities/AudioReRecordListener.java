/*
 * Lets the user record a new clip in place of a saved one, from the audio dialog's "Record Again"
 * choice. It deletes the old file in the database folder and points a new MediaRecorder at the
 * same file name. Only after the recorder has started does it drop the old tbl_file row. All state
 * lives in the activity's fields (recorder, output path, flags, buttons), which the activity's
 * stop button and onInfo later read to store the new clip. ForCopy repeats the flow for the copy
 * activity, using its externalDatabase, tempAudioName and audioStarted/audioInProgress fields.
 */
package np.com.softwel.cosmos_csm.activities;

import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Holds the activity that created it. It reads oldAudioName, which the activity's audio-name click
 * handler sets before this dialog appears.
 */
public class AudioReRecordListener implements DialogInterface.OnClickListener {
    public final NewConstructionObservation activity;

    public AudioReRecordListener(NewConstructionObservation activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // the previous recording with the same name is removed before recording again
        File file = activity.getFile(activity.dbName + "/", activity.oldAudioName);
        if (file.exists()) {
            file.delete();
        }
        // Reusing the old name gives the row that the stop button later inserts the same file_name
        // the deleted row had.
        activity.audioFileName = activity.oldAudioName;
        activity.outputFile = activity.getFile(activity.dbName + "/", activity.audioFileName).toString();
        activity.myAudioRecorder = new MediaRecorder();
        activity.myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        activity.myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        activity.myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        activity.myAudioRecorder.setOutputFile(activity.outputFile);
        try {
            // The flag is set before prepare(); a failure clears it and keeps the old recording's
            // row, which is deleted only once the new recording has started.
            activity.audioPrepared = 1;
            // 300000 ms is five minutes. At that limit the recorder reports
            // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to the activity's onInfo, which stops and
            // stores the clip.
            activity.myAudioRecorder.setMaxDuration(300000);
            activity.myAudioRecorder.prepare();
            activity.myAudioRecorder.start();
            activity.myAudioRecorder.setOnInfoListener(activity);
            activity.db.deleteFromWhereVal("tbl_file", "file_name", activity.oldAudioName);
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            activity.myAudioRecorder.release();
            activity.myAudioRecorder = null;
            activity.audioPrepared = 0;
            Toast.makeText(activity.getApplicationContext(), "Could not start recording", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after a successful start. Record is disabled so that no second recorder is
        // started over this one. The audio table is hidden because its row was just deleted.
        activity.recordButton.setEnabled(false);
        activity.stopButton.setEnabled(true);
        activity.recording = 1;
        activity.audioTable.setVisibility(View.GONE);
        Toast.makeText(activity.getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
    }

    /**
     * Same re-record flow for the copy activity. There is no constructor, so whoever creates it
     * must assign the activity field before the dialog button can be pressed.
     */
    static class ForCopy implements DialogInterface.OnClickListener {

        NewConstructionObservationCopy activity;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            File f1 = activity.getFile(activity.dbName + "/", activity.tempAudioName);
            if (f1.exists()) {
                f1.delete();
            }
            activity.audioFileName = activity.tempAudioName;
            activity.outputFile = activity.getFile(activity.dbName + "/", activity.audioFileName).toString();


            activity.myAudioRecorder = new MediaRecorder();
            activity.myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            activity.myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            activity.myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            activity.myAudioRecorder.setOutputFile(activity.outputFile);
            try {
                // audioStarted plays the role of audioPrepared here: it is set before prepare()
                // and cleared again if prepare or start throws.
                activity.audioStarted  = 1;

                activity.myAudioRecorder.setMaxDuration(300000);
                activity.myAudioRecorder.prepare();
                activity.myAudioRecorder.start();
                activity.myAudioRecorder.setOnInfoListener(activity);
                // the old row goes only once the new recording has started
                activity.externalDatabase.deleteFromWhereVal("tbl_file", "file_name", activity.tempAudioName);

            } catch (IllegalStateException | IOException e) {
                e.printStackTrace();
                activity.myAudioRecorder.release();
                activity.myAudioRecorder = null;
                activity.audioStarted = 0;
                Toast.makeText(activity.getApplicationContext(), "Could not start recording", Toast.LENGTH_LONG).show();
                return;
            }

            activity.recordButton.setEnabled(false);
            activity.stopRecordButton.setEnabled(true);
            activity.audioInProgress = 1;
            activity.audioTable.setVisibility(View.GONE);

            Toast.makeText(activity.getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();


        }

    }
}
