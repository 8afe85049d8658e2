/*
 * Screen for creating or editing one construction observation of a form, named by the intent's
 * dbname and form_id. Fields, spinners and GPS dialogs fill one observation row. Photos, one video
 * and an audio clip are stored as blobs in tbl_file rows linked by form_id. list_model,
 * list_model2 and the audio fields cache those rows and are rebuilt by getImageData, getVideoData
 * and getAudioData. Camera results come back through onActivityResult, and AudioReRecordListener
 * shares the recorder fields. Save validates, then inserts or updates the row and exports the
 * database.
 */
package np.com.softwel.cosmos_csm.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.iceteck.silicompressorr.SiliCompressor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import np.com.softwel.cosmos_csm.CommonActivity;
import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.Validation;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.databases.InternalDatabase;
import np.com.softwel.cosmos_csm.models.Construction_Observation_Model;
import np.com.softwel.cosmos_csm.models.Construction_type_Model;
import np.com.softwel.cosmos_csm.models.File_Model;

public class NewConstructionObservation extends CommonActivity implements MediaRecorder.OnInfoListener{

    /**
     * Used by locationmanager: GPS updates arrive at most once a second, and only after the device
     * has moved at least one meter.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // in Milliseconds
    public Spinner categorySpinner;
    public Spinner typeSpinner;
    public Spinner ratingSpinner;
    public String dbName, formId, photo_timestamp;
    public ExternalDatabase db;
    public Button recordButton;
    public Button stopButton;
    public Button playButton;
    public Button stopAudioButton;
    public byte[] audioBlob;
    /**
     * Request code for the photo camera. onActivityResult treats every other outcome for this
     * code, a cancel included, like any non-photo result: it clears editingPhoto and the caption.
     */
    public int imageRequestCode = 1;
    public final Context context = this;
    public String roadCode;
    public EditText latitudeEdit, longitudeEdit, elevationEdit;
    public EditText dateEdit;
    public Button latLongButton;
    public Button saveButton;
    public Button cancelButton;
    private static final int VIDEO_CAPTURE = 101;
    public ImageView imageIcon, videoIcon;
    public EditText notesEdit;
    public EditText captionEdit;
    public TextView imageToggleText;
    public GridView imageGrid, videoGrid;
    /**
     * Number of image grid rows, computed in getImageData. More than one row makes the grid keep
     * touches away from the enclosing scroll view.
     */
    public double rows = 0.0;
    public TextView latitudeText, longitudeText, accuracyText, elevationText, dateText, recordingText, audioNameText;
    /**
     * Bearing in degrees of the last GPS fix. It is printed into the bottom caption of each photo.
     */
    public float bearing = 0;
    public LocationManager locationManager;
    private final MyLocationListener locationListener = new MyLocationListener();
    /**
     * Coordinates copied from the photo dialog when Take Photo is accepted. onActivityResult
     * stamps them onto the photo.
     */
    public String latText = "0";
    public String lonText = "0";
    public String eleText = "0";
    /**
     * The running recorder. It is nulled after a stop, after the max-duration event and after a
     * failed start. AudioReRecordListener also assigns it.
     */
    MediaRecorder myAudioRecorder;
    /**
     * Path of the clip being recorded. getAudioData also sets it to the stored clip's name. The
     * stop button and onInfo read the new recording from this path.
     */
    String outputFile = null;
    /**
     * The photo's target URI, set by open() and read back in onActivityResult once the camera
     * returns.
     */
    public static Uri photoURI;
    /**
     * 1 while a retake started by ImageEditListener is pending. onActivityResult clears it on any
     * non-photo outcome and in its rename branch.
     */
    public int editingPhoto = 0;
    public TableLayout audioTable;
    public EditText otherEdit, locationEdit;
    /**
     * Both flags are set while onCreate restores the saved selection. categoryFound equal to 1
     * stops the category listener from reloading the type list over the restored type.
     */
    public int typeFound = 0;
    public int categoryFound = 0;
    /**
     * Flips between 1 and 0 as loadQualityRating reloads the rating list; see that method for the
     * sequence.
     */
    public int ratingMode = 1;
    public int selectedFileId;
    /**
     * audioPrepared is set when a start is attempted and is cleared only if that start fails.
     * recording is 1 only between a successful start and its stop.
     */
    public int audioPrepared = 0;
    public int recording = 0;
    /**
     * Name of the stored clip chosen in the audio dialog. AudioReRecordListener deletes and reuses
     * this name.
     */
    public String oldAudioName = "";
    /**
     * Name of the image being retaken, set by ImageEditListener. onActivityResult's retake branch
     * renames to it.
     */
    public String oldImageName = "";
    public Runnable refreshVideos;
    /**
     * Category of the saved observation. The category listener compares each selection with it to
     * decide whether to keep categoryFound.
     */
    public String originalCategory = "";

    private Uri fileUri;
    /**
     * no_image.jpg marks a row without an image file; ImageAdapter never decodes rows with that
     * name.
     */
    public String consFormId, audioFileName = "no_audio.mp3", imageFileName = "no_image.jpg", videoFileName;
    private MediaPlayer mediaPlayer;

    public String uuid = "";

    public Runnable refreshImages;

    /**
     * list_model holds the image rows, list_model2 the video rows and audioFiles the audio rows of
     * this form. A position in list_model is the grid position that ImageViewListener indexes
     * with.
     */
    public ArrayList<File_Model> list_model = new ArrayList<>();
    public ArrayList<File_Model> list_model2 = new ArrayList<>();
    public ArrayList<File_Model> audioFiles = new ArrayList<>();

    public ImageAdapter imageAdapter;
    public VideoAdapter videoAdapter;
    public String direction;
    /**
     * Returns true only on API 21 or higher, and only when camera 0 reports LIMITED or FULL
     * Camera2 hardware level. Zero cameras, LEGACY level or any lookup error give false.
     */
    private boolean checkCamera2Support() {
        boolean useCamera2 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int numberOfCameras = getNumberOfCameras();
            if (numberOfCameras == 0) {
                Log.d("TAG", "0 cameras");
            } else if (getNumberOfCameras() > 0) {
                // check first camera (the one at index 0)
                if(allowCamera2Support(0) == false) {
                    Log.d("TAG", "camera 0 doesn't have limited or full support for Camera2 API");
                } else {
                    // all is well, camera 0 has either limited or full support of Camera2 API
                    useCamera2 = true;
                }
            }
        }
        return useCamera2;
    }

    /**
     * An index beyond the camera id list, or a null hardware level that fails to unbox, throws
     * inside the try. The catch turns it into false.
     */
    public boolean allowCamera2Support(int cameraNumber) {
        boolean allowCamera2 = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager=(CameraManager)getSystemService(CAMERA_SERVICE);
            try {
                String cameraId = manager.getCameraIdList()[cameraNumber];
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) Log.d("TAG", "Camera "+cameraNumber+" has LEGACY Camera2 support");
                else if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) Log.d("TAG", "Camera "+cameraNumber+" has LIMITED Camera2 support");
                else if (deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) Log.d("TAG", "Camera "+cameraNumber+" has FULL Camera2 support");
                else Log.d("TAG", "Camera "+cameraNumber+" has unknown Camera2 support?!");
                allowCamera2 = deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                        deviceLevel == CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
            } catch(Exception e) {
                e.printStackTrace();
                allowCamera2 = false;
            }
        }
        return allowCamera2 ;
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int getNumberOfCameras() {
        int numberOfCameras = 0;
        CameraManager manager=(CameraManager)getSystemService(CAMERA_SERVICE);
        try {
            numberOfCameras = manager.getCameraIdList().length;
        } catch (Exception e) {
            e.printStackTrace();
        } catch(AssertionError error) {
            error.printStackTrace();
        }
        return numberOfCameras;
    }

    /**
     * Rebuilds the video list on every resume, including the return from the video recorder.
     * onCreate assigns refreshVideos before the first onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        runOnUiThread(refreshVideos);
    }

    /**
     * Stops playback when the screen leaves the foreground. An audio recording in progress is not
     * stopped here.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopAudio();
    }

    /**
     * Removes the GPS listener that locationmanager registered, so fixes stop arriving after the
     * activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Gathers every failed rule into one toast instead of stopping at the first. The latitude rule
     * also rejects "0.0", the text Double.toString gives a stored zero. The save button catches
     * "0" before this method runs.
     */
    private boolean checkValidation() {
        boolean checker = true;
        String message = "";
        if (!Validation.hasText(notesEdit)) {
            notesEdit.getParent().requestChildFocus(notesEdit,notesEdit);
            message += "Please fill observation notes.\n";
            checker = false;
        }
        // When Other is chosen, the free text in otherEdit becomes the observation item, so it
        // must not be empty.
        if (typeSpinner.getSelectedItem().toString().equals("Other") && !Validation.hasText(otherEdit)) {
            message += "Please type observation item.\n";
            checker = false;
            otherEdit.getParent().requestChildFocus(otherEdit,otherEdit);
        }
        if (!Validation.hasText(latitudeEdit) || latitudeEdit.getText().toString().equals("0.0")) {
            message += "Coordinates cannot be empty.\n";
            latitudeEdit.getParent().requestChildFocus(latitudeEdit,latitudeEdit);
            latitudeEdit.setError("Required");
            latitudeEdit.setBackgroundResource(R.drawable.error_editext_drawable);
            longitudeEdit.setError("Required");
            longitudeEdit.setBackgroundResource(R.drawable.error_editext_drawable);
            elevationEdit.setError("Required");
            elevationEdit.setBackgroundResource(R.drawable.error_editext_drawable);
            checker = false;
        }
        // The date is filled only by the GPS dialog's Set button or from the stored row, so the
        // message asks for a new fix.
        if (!Validation.hasText(dateEdit) || dateEdit.getText().toString().equals("")) {
            message += "Date was not set please take the coordinates again\n";
            dateEdit.getParent().requestChildFocus(dateEdit,dateEdit);
            checker = false;
        }
        // Both flags must be 1, so only a recording that has not been stopped blocks the save.
        if(audioPrepared ==1 && recording ==1){
            message +="Recording has not been stopped.";
            checker = false;
        }
        if (!checker) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return checker;
    }

    public ArrayList<String> categories = new ArrayList<>();
    public ArrayList<String> types = new ArrayList<>();

    /**
     * Reads OpenableColumns.SIZE for the URI from its content provider. Its only use is a debug
     * log of the recorded video size in KB.
     */
    private long getFileSize(Uri fileUri) {
        ContentResolver cr = this.getContentResolver();
        Cursor returnCursor =
                cr.query(fileUri, null, null, null, null);
        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
        returnCursor.moveToFirst();
        long fileSize = returnCursor.getLong(sizeIndex);
        returnCursor.close();
        return fileSize;
    }
    /**
     * Runs SiliCompressor off the UI thread behind a progress dialog, then calls saveVideoFile on
     * the UI thread. An exception is only logged, and onPostExecute still stores whatever file is
     * at videoFileName.
     */
    @SuppressLint("StaticFieldLeak")
    public class CompressVideo extends AsyncTask {

        private CompressVideo(){

        }

        public Dialog progressDialog;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(NewConstructionObservation.this, "", "Compressing...");
        }

        @Override
        public Object doInBackground(Object[] params) {
            String filePath = null;
            try {
                Uri videoUri = Uri.parse(((String[]) params)[1]);
                File file = getFile(dbName, videoFileName);
                videoPath = file.toString();
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    fileUri = Uri.fromFile(file);
                    Uri fileFolder = Uri.fromFile(getFileFolder(dbName));
                }else{
                    fileUri = FileProvider.getUriForFile(NewConstructionObservation.this, getApplicationContext().getPackageName() + ".provider", file);
                    Uri fileFolder = FileProvider.getUriForFile(NewConstructionObservation.this, getApplicationContext().getPackageName() + ".provider", getFileFolder(dbName+"/"));
                }
                Log.d("VideoSize", String.valueOf(getFileSize(fileUri)/1024f));
                filePath = SiliCompressor.with(NewConstructionObservation.this).compressVideo(((String[])params)[1], ((String[]) params)[2]);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("VideoSizeError", e.toString());
            }
            return filePath;
        }
        /**
         * Runs on the UI thread, so the dialog dismiss, the toasts and refreshVideos inside
         * saveVideoFile can touch views directly.
         */
        @Override
        public void onPostExecute(Object filePath) {
            super.onPostExecute(filePath);
            progressDialog.dismiss();
            saveVideoFile();
        }
    }

    /**
     * Fills the category spinner from the internal database, skipping entries stored as the
     * literal text "null". Setting the adapter later triggers the category listener, which loads
     * the types.
     */
    private void loadCategory(){
        categories.clear();
        InternalDatabase db1 = new InternalDatabase(getApplicationContext());
        ArrayList<Construction_type_Model> LoadCats = db1.getCategory();
        if (LoadCats.size() > 0) {
            for (int i = 0; i < LoadCats.size(); i++) {
                String category = LoadCats.get(i).getObservation_category();
                if(!category.equals("null")){
                    categories.add(category);
                }
            }
        }
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(NewConstructionObservation.this, R.layout.spinner_bg, categories);
        //Styling a dropdown element
        catAdapter.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        categorySpinner.setAdapter(catAdapter);
    }

    /**
     * Binds one cell per list_model row. getItem returns the position itself, not the model.
     */
    public class ImageAdapter extends BaseAdapter {

        public ViewHolder holder;
        public LayoutInflater inflater;

        public ImageAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_model.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);

                holder = new ViewHolder();
                holder.photo = convertView.findViewById(R.id.photo);
                holder.caption = convertView.findViewById(R.id.tv_caption);
                convertView.setTag(holder);
            } else {
                // Recycled views are cleared below, so a row with no image or an empty note
                // shows none.
                holder = (ViewHolder) convertView.getTag();
            }
            holder.photo.setImageDrawable(null);
            holder.caption.setText("");
            final String filename = list_model.get(position).getFile_name().trim();
            final String note = list_model.get(position).getFile_note().trim();
            final byte[] image_blob = list_model.get(position).getFile_b();
            // A row named no_image.jpg keeps the cleared cell and is never decoded.
            if (!filename.equals("no_image.jpg")) {
                File file = getFile(dbName + "/", filename);
                final String path = file.toString();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at half size, the same way as the full-image dialog, to keep grid memory
                // down.
                options.inSampleSize = 2;
                Bitmap bitmap;
                bitmap = BitmapFactory.decodeByteArray(image_blob, 0, image_blob.length, options);
                if (bitmap != null) {
                    ByteArrayOutputStream resultsbo = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, resultsbo);

                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    holder.photo.setImageDrawable(d);
                }
            }
            if (!note.equals("")) {
                holder.caption.setText(note);
            }
            // A new listener on every bind captures this cell's current position, so a recycled
            // view opens the dialog for its current row.
            holder.photo.setOnClickListener(new ImageViewListener(NewConstructionObservation.this,filename, position,note));
            return convertView;
        }

        public class ViewHolder {
            public TextView caption;
            public ImageView photo;

            private ViewHolder() {
            }
        }
    }

    /**
     * Shows a fixed video icon for each list_model2 row; the clip itself is not decoded. Tapping a
     * cell opens one dialog that can save a caption or delete the row.
     */
    public class VideoAdapter extends BaseAdapter {

        public ViewHolder holder;
        public LayoutInflater inflater;

        public VideoAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return list_model2.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photo = convertView.findViewById(R.id.photo);
                holder.caption = convertView.findViewById(R.id.tv_caption);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final String note = list_model2.get(position).getFile_note().trim();
            final String filename = list_model2.get(position).getFile_name().trim();
            // CENTER draws the icon at its own size without scaling it to the cell.
            holder.photo.setImageDrawable(NewConstructionObservation.this.getResources().getDrawable(R.drawable.video2));
            holder.photo.setScaleType(ImageView.ScaleType.CENTER);
            holder.caption.setText(note);
            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(NewConstructionObservation.this);
                    deleteBuilder.setCancelable(true);
                    final EditText myEditText = new EditText(NewConstructionObservation.this);
                    myEditText.setHint("Enter Caption for Video");
                    myEditText.setText(note);
                    deleteBuilder.setView(myEditText);
                    deleteBuilder.setMessage("Delete Video");
                    deleteBuilder.setNeutralButton("Save Caption", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectedFileId = list_model2.get(position).getId();
                            String temp = myEditText.getText().toString();
                            ContentValues cv = new ContentValues();
                            cv.put("file_note", temp);
                            // The where clause is built from the numeric file_id. refreshVideos
                            // then rereads the rows so the new caption appears.
                            db.updateDataTable(cv, "file_id=" + selectedFileId, "tbl_file");
                            runOnUiThread(refreshVideos);
                            dialog.dismiss();

                        }
                    });


                    deleteBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });


                    deleteBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            selectedFileId = list_model2.get(position).getId();
                            String file_name = String.valueOf(list_model2.get(position).getFile_name());
                            // The row goes first. Then any file of that name still in the database
                            // folder is removed.
                            db.removeFile(String.valueOf(selectedFileId));
                            File file = getFile(dbName + "/", file_name);
                            if (file.exists()) {
                                file.delete();
                            }
                            runOnUiThread(refreshVideos);
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                        }
                    });

                    deleteBuilder.show();
                }
            });
            return convertView;
        }

        public class ViewHolder {
            public TextView caption;
            public ImageView photo;

            private ViewHolder() {
            }
        }
    }

    /**
     * Handles only the max-duration event from the recorder that setMaxDuration armed; any other
     * info code is ignored.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            mr.stop();
            mr.release();
            myAudioRecorder = null;
            recording = 0;
            stopButton.setEnabled(false);
            // Stores the recording as the stop button does.
            ContentValues cv = new ContentValues();
            cv.put("file_name", audioFileName);
            cv.put("file_type", "Audio");
            cv.put("form_id", formId);
            try {
                cv.put("file_b", convert(outputFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            boolean saved = cv.containsKey("file_b") && db.insertDataInTable(cv, "tbl_file");
            if (saved) {
                new File(outputFile).delete();
            }
            // recordButton stays disabled. getAudioData re-enables it only when the form has no
            // audio rows, so any further clip goes through Record Again.
            getAudioData();
            Toast.makeText(getApplicationContext(), saved ? "Maximum Duration Reached.\nAudio recorded successfully" : "Could not record!!!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Writes each fix into the text views bound by whichever of forPhoto or forGPS ran last. It
     * also sets recordDate, which photos and the intents back to Observation_List use.
     */
    public class MyLocationListener implements LocationListener {
        private MyLocationListener() {
        }

        @Override
        public void onLocationChanged(Location location) {
            double tempLatitude = location.getLatitude();
            DecimalFormat latformat = new DecimalFormat("##.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            // The round trip through format and parse trims the value, for example 27.7172453
            // becomes 27.717245. English symbols keep the point that parseDouble reads whatever
            // the device locale.
            double latitude = Double.parseDouble(latformat.format(tempLatitude));
            String latString = Double.toString(latitude);
            double tempLon = location.getLongitude();
            DecimalFormat lonformat = new DecimalFormat("##.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            double longitude = Double.parseDouble(lonformat.format(tempLon));
            String lonString = Double.toString(longitude);
            String accuracy = Double.toString(location.getAccuracy());
            // getAccuracy is in meters, so 4.0 is shown as "4.0 m".
            String acc = accuracy + " m";

            double tempElev = location.getAltitude();
            // Two decimals for elevation. For example, 1337.456 is formatted as "1337.46" and
            // parsed back as 1337.46.
            DecimalFormat eleformat = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            double elevation = Double.parseDouble(eleformat.format(tempElev));

            String eleString = Double.toString(elevation);
            bearing = location.getBearing();
            latitudeText.setEnabled(false);
            accuracyText.setEnabled(false);
            longitudeText.setEnabled(false);
            latitudeText.setText(latString);
            longitudeText.setText(lonString);
            accuracyText.setText(acc);
            elevationText.setText(eleString);
            // A tab separates day and time, and the pattern uses the device's default locale. The
            // Set button copies this text into dateEdit.
            recordDate = new SimpleDateFormat("yyyy-MM-dd\tHH:mm").format(new Date());
            dateText.setText(recordDate);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            Toast.makeText(context, "Location access and GPS turned off. Please enable them--\n" +
                    "> Go to Settings\n> Location Services\n" +
                    "> Enable (Access to my location) and (Use GPS satellites).", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rebuilds the type list for the category, dropping "Choose Any". An empty query gives a
     * single "No data" entry. If every row is "Choose Any", the list stays empty. It then lets
     * loadQualityRating decide whether to reload ratings.
     */
    private void loadSpinnerData(String finalCategorySelected) {
        types.clear();
        InternalDatabase db = new InternalDatabase(getApplicationContext());
        ArrayList<Construction_type_Model> LoadSpinners = db.getType(finalCategorySelected);
        if (LoadSpinners.size() > 0) {
            for (int i = 0; i < LoadSpinners.size(); i++) {
                String type = LoadSpinners.get(i).getType();
                if(!type.equals("Choose Any")){
                    types.add(type);
                }
            }
        } else {
            types.add("No data");
        }
        ArrayAdapter<String> typesAdapter = new ArrayAdapter<>(NewConstructionObservation.this, R.layout.spinner_bg, types);
        //Styling a dropdown element
        typesAdapter.setDropDownViewResource(R.layout.dropdown_spinner_bg);
        typeSpinner.setAdapter(typesAdapter);
        loadQualityRating(finalCategorySelected, ratingMode );
    }

    /**
     * Binds the views and creates the external database and both adapters. onCreate calls it
     * before any method that touches a view or db.
     */
    public void init() {
        latLongButton = findViewById(R.id.latlong);
        latitudeEdit = findViewById(R.id.latitude);
        // "0" is the value the save button tests for to detect an unset position.
        latitudeEdit.setText("0");
        longitudeEdit = findViewById(R.id.longitude);
        longitudeEdit.setText("0");
        elevationEdit = findViewById(R.id.elevation);
        elevationEdit.setText("0");
        dateEdit = findViewById(R.id.et_gps_date);
        locationEdit = findViewById(R.id.location);
        notesEdit = findViewById(R.id.observation_notes);
        recordButton = findViewById(R.id.record);
        stopButton = findViewById(R.id.stop);
        recordButton = findViewById(R.id.record);
        stopButton = findViewById(R.id.stop);
        imageIcon = findViewById(R.id.iv_image);
        videoIcon = findViewById(R.id.iv_video);
        captionEdit = findViewById(R.id.et_img_caption);
        imageGrid = findViewById(R.id.gv_image);
        videoGrid = findViewById(R.id.gv_video);
        playButton = findViewById(R.id.btn_play);
        stopAudioButton = findViewById(R.id.btn_stop);
        audioTable = findViewById(R.id.tl_audio_list);
        audioNameText = findViewById(R.id.tv_audio_name);
        imageToggleText = findViewById(R.id.tv_image);
        otherEdit = findViewById(R.id.other);
        categorySpinner = findViewById(R.id.obs_category);
        typeSpinner = findViewById(R.id.construction_type);
        ratingSpinner = findViewById(R.id.quality_rating);
        saveButton = findViewById(R.id.save);
        cancelButton = findViewById(R.id.btn_cancel);
        recordingText = findViewById(R.id.tv_recording_text);
        audioNameText = findViewById(R.id.tv_audio_name);
        imageToggleText = findViewById(R.id.tv_image);
        otherEdit = findViewById(R.id.other);
        db = new ExternalDatabase(context);
        imageAdapter = new ImageAdapter(context);
        videoAdapter = new VideoAdapter(context);
    }

    /**
     * Both branches load the same rating array. Trace from ratingMode 1: choosing Events reloads
     * and sets 0; choosing any category then reloads and sets 1; a non-Events choice at 1 does
     * nothing. Reloading resets the rating selection.
     */
    public void loadQualityRating(String FinalCategorySelected, int ratingMode) {
        if (FinalCategorySelected.equals("Events") && ratingMode == 1) {
            ArrayAdapter<String> catAdapter = new ArrayAdapter<>(NewConstructionObservation.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_obs_rating));
            ratingSpinner.setAdapter(catAdapter);
            this.ratingMode = 0;

        } else if (ratingMode == 0) {
            ArrayAdapter<String> catAdapter = new ArrayAdapter<>(NewConstructionObservation.this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_obs_rating));
            ratingSpinner.setAdapter(catAdapter);
            this.ratingMode = 1;
        }
    }

    public String recordDate;

    /**
     * Registers the one GPS listener, whose request a repeated call replaces, and only when fine or
     * coarse location permission is already granted; without permission the dialogs keep showing
     * zeros. onDestroy removes it.
     */
    public void locationmanager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        }
    }

    /**
     * Starts GPS and shows the coordinates dialog. The camera opens only once the dialog's
     * latitude and longitude are neither "0" nor empty. Those texts are then stamped onto the
     * photo by onActivityResult.
     */
    public void forPhoto() {
        locationmanager();

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.activity_location_service, null);
        android.app.AlertDialog.Builder photoBuilder = new android.app.AlertDialog.Builder(context);
        photoBuilder.setView(promptsView);
        final TextView warning = promptsView.findViewById(R.id.tv_warning);
        latitudeText = promptsView.findViewById(R.id.editText);
        longitudeText = promptsView.findViewById(R.id.editText1);
        accuracyText = promptsView.findViewById(R.id.editText2);
        elevationText = promptsView.findViewById(R.id.editText3);
        dateText = promptsView.findViewById(R.id.editText4);
        photoBuilder
                .setCancelable(false)
                .setPositiveButton("Take Photo",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {
                            }
                        }
                )
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                );
        final android.app.AlertDialog alertDialog = photoBuilder.create();
        alertDialog.show();

        // the positive button is overridden so the dialog stays open until coordinates are available
        final Button theButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latText = latitudeText.getText().toString();
                lonText = longitudeText.getText().toString();
                eleText = elevationText.getText().toString();

                // The warning stays on screen until a fix replaces the zero or empty values.
                // Elevation is not checked.
                if (latText.equals("0") || lonText.equals("0") || latText.equals("") || lonText.equals("")) {
                    warning.setVisibility(View.VISIBLE);
                } else {
                    alertDialog.dismiss();
                    open();
                }
            }
        });
    }
    /**
     * Uses the same dialog as forPhoto, but Set copies whatever the four fields show into the
     * form, zeros included. The save button and checkValidation then deal with an unset position.
     */
    public void forGPS() {
        locationmanager();

        LayoutInflater li = LayoutInflater.from(context);
        View promptsView = li.inflate(R.layout.activity_location_service, null);
        android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(context);
        mBuilder.setView(promptsView);
        latitudeText = promptsView.findViewById(R.id.editText);
        longitudeText = promptsView.findViewById(R.id.editText1);
        accuracyText = promptsView.findViewById(R.id.editText2);
        elevationText = promptsView.findViewById(R.id.editText3);
        dateText = promptsView.findViewById(R.id.editText4);
        mBuilder
                .setCancelable(false)
                .setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String lat = latitudeText.getText().toString();
                                latitudeEdit.setText(lat);
                                String lon = longitudeText.getText().toString();
                                longitudeEdit.setText(lon);
                                String ele = elevationText.getText().toString();
                                elevationEdit.setText(ele);
                                String date = dateText.getText().toString();
                                dateEdit.setText(date);


                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        android.app.AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    /**
     * Names the photo dbName_<yyyyMMdd_HHmmss>.jpg in the database folder and asks a camera app to
     * write the full image there. imageFileName and photo_timestamp are read back in
     * onActivityResult. If no camera app resolves, nothing starts, and editingPhoto stays as it
     * was.
     */
    public void open() {
        Intent camera_instance = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        photo_timestamp = timeStampFormat.format(new Date());
        File imagepath = getFileFolder(dbName);
        imagepath.mkdirs();
        imageFileName = dbName + "_" + photo_timestamp + ".jpg";
        File photo = getFile(dbName, dbName + "_" + photo_timestamp + ".jpg");
        // API 21 and lower get a file URI. Newer versions get a FileProvider content URI with read
        // and write grants for the camera app.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            photoURI = Uri.fromFile(photo);
        }else{
            photoURI = FileProvider.getUriForFile(NewConstructionObservation.this, getApplicationContext().getPackageName() + ".provider", photo);
            camera_instance.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            camera_instance.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        camera_instance.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);

        if (camera_instance.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(camera_instance, imageRequestCode);
        }
    }

    /**
     * Handles both capture requests. An OK photo is scaled, rotated, stamped with date, road code,
     * coordinates and bearing, compressed and inserted as a blob. The camera's file is then
     * deleted. Every other result, video results included, clears editingPhoto and the caption in
     * the else branch.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == imageRequestCode && resultCode == RESULT_OK) {
            final Bitmap bitmap;
            ByteArrayOutputStream resultsbo;
            try {
                Bitmap bitmap1 = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), photoURI);
                bitmap = CommonActivity.scalePhoto(bitmap1);
                resultsbo = new ByteArrayOutputStream();
                File file = getFile(dbName, dbName + "_" + photo_timestamp + ".jpg");
                // Reads the orientation from the camera's file, so this must run before that file
                // is deleted below.
                Bitmap bm = setImageOrientation(file, bitmap);
                String strTop = " Date:" + recordDate + "  Road Code:" + roadCode;
                String strBottom = " Lat:" + latText + "  Lon:" + lonText + "  Ele:" + eleText + "  Bearing:" + bearing;
                final Bitmap bm2 = writeTextOnDrawable(context, bm, 0, strTop, strBottom);
                // JPEG quality 78 is what gets stored. getByteCount logs the decoded bitmap size,
                // not the compressed size.
                bm2.compress(Bitmap.CompressFormat.JPEG, 78, resultsbo);
                Log.i("TakeImage", "SizeAfter: " + bm2.getByteCount());
                String note = captionEdit.getText().toString().trim();
                ContentValues cv = new ContentValues();
                cv.put("file_name", imageFileName);
                cv.put("file_type", "Image");
                cv.put("form_id", formId);
                cv.put("file_note", note);
                cv.put("file_b", resultsbo.toByteArray());
                db.insertDataInTable(cv, "tbl_file");
                Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
                // The blob now holds the image, so an existing camera file is removed. The retake
                // branch runs only when no file is found at the new name, and only that branch
                // clears editingPhoto.
                if (file.exists()) {
                    file.delete();
                } else if (editingPhoto == 1) {
                    file = getFile(dbName + "/", oldImageName);
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            File rename = getFile(dbName + "/", imageFileName);
                            rename.renameTo(getFile(dbName + "/", oldImageName));
                        }
                    } else {
                        File rename = getFile(dbName + "/", imageFileName);
                        rename.renameTo(getFile(dbName + "/", oldImageName));
                    }
                    editingPhoto = 0;
                    Toast.makeText(getApplicationContext(), "Image Edited and saved", Toast.LENGTH_SHORT).show();
                }
                captionEdit.setText("");
                runOnUiThread(refreshImages);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // FileNotFoundException, a subclass of IOException, is caught first and only
                // logged. Any other IO failure removes the camera file and shows the exception
                // text.
                File file = getFile(dbName + "/", imageFileName);
                if (file.exists()) {
                    file.delete();
                }
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else {
            editingPhoto = 0;
            captionEdit.setText("");
        }

        // The camera app writes to the videoFileName that startRecording chose. data.getData() is
        // only shown in the toast.
        if (requestCode == VIDEO_CAPTURE) {
            if (resultCode == RESULT_OK) {
                Uri videoUri = data.getData();
                videoPath = getFile(dbName, videoFileName).getAbsolutePath();
                final CompressVideo compressVideo = new CompressVideo();
                // The array is {"false", path, folder}; CompressVideo uses only the last two
                // entries.
                compressVideo.execute(new String[]{"false", videoPath, getFileFolder(dbName).getPath()});
                Toast.makeText(this, "Video has been saved to:\n" +
                        data.getData(), Toast.LENGTH_LONG).show();
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, "Video recording cancelled.",
                        Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Failed to record video",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads road code, database name, form id and direction from the intent, builds the views and
     * loads the three file lists. When the form already has a row, it restores its values.
     * Listeners are attached after the restore, and refreshImages and refreshVideos are created
     * near the end. Nothing may run those two tasks before onCreate returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_construction_observation);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent roadcodeIntent = getIntent();
        roadCode = roadcodeIntent.getStringExtra("road_code");
        dbName = roadcodeIntent.getStringExtra("dbname");
        formId = roadcodeIntent.getStringExtra("form_id");
        // Starts as the intent's form id. The loop below overwrites it with the stored row's
        // form_id when a row exists.
        consFormId = formId;
        direction = roadcodeIntent.getStringExtra("direction");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string when no uuid is stored in the preferences. It is written only into newly
        // inserted rows.
        uuid = preferences.getString("uuid","");

        init();
        loadCategory();
        // The rating spinner starts with the full rating array. loadQualityRating later swaps in
        // adapters holding the same array.
        ArrayAdapter<String> catAdapter = new ArrayAdapter<>(NewConstructionObservation.this, R.layout.spinner_bg, getResources().getStringArray(R.array.array_obs_rating));
        ratingSpinner.setAdapter(catAdapter);
        getAudioData();
        getImageData();
        getVideoData();

        // An empty list means a new observation: the loop is skipped and the "0" defaults from
        // init stay.
        ArrayList<Construction_Observation_Model> model = db.getConstructionObs(formId);

        for (int i = 0; i < model.size(); i++) {
            consFormId = model.get(i).getForm_id();
            String category_db = model.get(i).getObservation_category();
            originalCategory = category_db;
            String type_db = model.get(i).getConst_type();
            String location_db = model.get(i).getLocation();
            String notes_db = model.get(i).getObservation_notes();
            String rating_db = model.get(i).getQuality_rating();
            Double latitude_db = model.get(i).getLatitude();
            String lat = Double.toString(latitude_db);
            Double longitude_db = model.get(i).getLongitude();
            String lon = Double.toString(longitude_db);
            Double elevation_db = model.get(i).getElevation();
            String ele = Double.toString(elevation_db);
            String date_db = model.get(i).getDate();

                // categoryFound is reset on each pass, so it ends at 1 only if the loop breaks on
                // a match. A match also loads that category's types, so the type loop below can
                // find type_db.
                for (int j = 0; j < categorySpinner.getCount(); j++) {
                    categoryFound = 0;
                    if (categorySpinner.getItemAtPosition(j).equals(category_db)) {
                        categorySpinner.setSelection(j);
                        loadSpinnerData(category_db);
                        categoryFound = 1;
                        break;
                    }
                }
                for (int k = 0; k < typeSpinner.getCount(); k++) {
                    typeFound = 0;
                    if (typeSpinner.getItemAtPosition(k).equals(type_db)) {
                        typeSpinner.setSelection(k);
                        typeFound = 1;
                        break;
                    }
                }
                // A saved type that is not in the list is taken as free text: Other is selected
                // and the text is restored into otherEdit.
                if (typeFound == 0) {
                    for (int k = 0; k < typeSpinner.getCount(); k++) {
                        if (typeSpinner.getItemAtPosition(k).equals("Other")) {
                            typeSpinner.setSelection(k);
                            otherEdit.setText(type_db);
                            break;
                        }
                    }
                }

            locationEdit.setText(location_db);
            notesEdit.setText(notes_db);
            // There is no break, so the last equal entry is selected.
            for (int m = 0; m < ratingSpinner.getCount(); m++) {
                if (ratingSpinner.getItemAtPosition(m).equals(rating_db)) {
                    ratingSpinner.setSelection(m);
                }
            }
            // Double.toString turns a stored zero into "0.0". The save button's "0" test passes
            // that text, and checkValidation then rejects it.
            latitudeEdit.setText(lat);
            longitudeEdit.setText(lon);
            elevationEdit.setText(ele);
            dateEdit.setText(date_db);
        }

        // Spinner selection callbacks arrive after layout, after this listener is attached. The
        // categoryFound check then decides whether the restored type list is kept.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String FinalCategorySelected = categorySpinner.getSelectedItem().toString();
                // Example: the saved row had category A, so onCreate selected A and left
                // categoryFound at 1. The first callback sees A, keeps 1 and skips the reload that
                // would reset the restored type. Choosing B sets 0 and reloads. Choosing A again
                // finds 0 and reloads as well.
                if(FinalCategorySelected.equals(originalCategory)){

                }else{
                    categoryFound = 0;
                }
                if (categoryFound == 0 ) {
                    loadSpinnerData(FinalCategorySelected);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Leaving Other clears otherEdit, so text typed for Other is never saved under
                // another type.
                if (typeSpinner.getSelectedItem().toString().equals("Other")) {
                    otherEdit.setEnabled(true);
                    otherEdit.setVisibility(View.VISIBLE);
                } else {
                    otherEdit.setEnabled(false);
                    otherEdit.setText("");
                    otherEdit.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forGPS();
            }
        });


        // Each new clip gets a timestamped .mp3 name in the database folder, even though the
        // recorder writes MPEG-4 with AAC. Stop is disabled until the start succeeds.
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                audioFileName = dbName + "_" + timeStamp + ".mp3";
                outputFile = getFile(dbName + "/", audioFileName).toString();
                stopButton.setEnabled(false);
                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                myAudioRecorder.setOutputFile(outputFile);
                try {
                    // Marked as prepared before prepare() runs; a failure clears the flag again and
                    // leaves the buttons as they were.
                    audioPrepared = 1;
                    myAudioRecorder.setMaxDuration(300000);
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                    myAudioRecorder.setOnInfoListener(NewConstructionObservation.this);

                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                    audioPrepared = 0;
                    Toast.makeText(getApplicationContext(), "Could not start recording", Toast.LENGTH_LONG).show();
                    return;
                }
                recordButton.setEnabled(false);
                stopButton.setEnabled(true);
                recording = 1;
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
                if (recordingText.getVisibility() == View.GONE)
                    recordingText.setVisibility(View.VISIBLE);
            }
        });


        // When no recorder is running (after a stop, the max-duration event or a failed start),
        // only the recording label is hidden.
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (myAudioRecorder != null) {
                    myAudioRecorder.stop();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                    recording = 0;
                    stopButton.setEnabled(false);
                    ContentValues cv = new ContentValues();
                    cv.put("file_name", audioFileName);
                    cv.put("file_type", "Audio");
                    cv.put("form_id", formId);

                    try {
                        // If reading fails, file_b is left out and no row is inserted.
                        cv.put("file_b", convert(outputFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The temp file is deleted only after a successful insert, so a failed read or
                    // insert leaves the recording on disk.
                    boolean saved = cv.containsKey("file_b") && db.insertDataInTable(cv, "tbl_file");
                    if (saved) {
                        File file = new File(outputFile);
                        if (file.exists())
                            file.delete();
                    }
                    // Rereads the audio rows so the table shows the new clip, and audioBlob and
                    // outputFile point at it.
                    getAudioData();
                    Toast.makeText(getApplicationContext(), saved ? "Audio recorded successfully" : "Could not record!!!", Toast.LENGTH_LONG).show();
                }
                if (recordingText.getVisibility() == View.VISIBLE)
                    recordingText.setVisibility(View.GONE);
            }
        });


        // The name shown in the audio table identifies the row for both Delete and Record Again.
        // Playback is stopped first, and both oldAudioName and audioFileName take that name.
        audioNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
                oldAudioName = audioNameText.getText().toString().trim();
                AlertDialog.Builder audioBuilder = new AlertDialog.Builder(context);
                audioFileName = audioNameText.getText().toString().trim();
                audioBuilder.setTitle("Delete Recording!");
                audioBuilder.setMessage("Are you sure you want to delete the audio recording?");
                audioBuilder.setCancelable(false);
                audioBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only when the row delete reports success are the file and the list
                        // updated. getAudioData then re-enables record if no audio rows remain.
                        boolean result = db.deleteFromWhereVal("tbl_file", "file_name", audioFileName);
                        if (result) {
                            File file = getFile(dbName + "/", audioFileName);
                            if (file.exists()) {
                                file.delete();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getAudioData();
                                }
                            });
                            Toast.makeText(NewConstructionObservation.this, "Successfully Deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(NewConstructionObservation.this, "Could not delete the file.", Toast.LENGTH_SHORT).show();
                        }
                    }

                });

                audioBuilder.setNeutralButton("Record Again", new AudioReRecordListener(NewConstructionObservation.this));
                audioBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });


                final AlertDialog alert = audioBuilder.create();
                alert.show();
            }
        });


        // Plays the blob that getAudioData loaded. The blob is written to a temp file in the cache
        // directory, and that file's descriptor is handed to MediaPlayer. Any previous player is
        // stopped and released first.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                byte[] mb = audioBlob;
                stopAudio();
                mediaPlayer = new MediaPlayer();
                try {
                    File temp = File.createTempFile("kurchina", "mp3", getCacheDir());
                    // deleteOnExit removes the file only when the process exits, and each press
                    // creates a new temp file.
                    temp.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(temp);
                    fos.write(mb);
                    fos.close();
                    mediaPlayer.reset();
                    // The input stream is closed right after setDataSource returns, once the
                    // player has been given the descriptor.
                    FileInputStream fis = new FileInputStream(temp);
                    mediaPlayer.setDataSource(fis.getFD());
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    mediaPlayer.prepare();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                mediaPlayer.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_SHORT).show();
            }
        });

        stopAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
                Toast.makeText(getApplicationContext(), "Audio stopped", Toast.LENGTH_SHORT).show();
            }
        });


        imageGrid.setOnTouchListener(new View.OnTouchListener() {
            // Setting on Touch Listener for handling the touch inside ScrollView
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Disallow the touch request for parent scroll on touch of child view
                if (rows > 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                v.getParent().requestDisallowInterceptTouchEvent(false);

                return false;
            }
        });
        imageToggleText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (imageGrid.getVisibility() == View.VISIBLE) {
                    imageGrid.setVisibility(View.GONE);
                    imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                } else {
                    imageGrid.setVisibility(View.VISIBLE);
                    imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });

        // Allows at most four photos per observation. The count is list_model's size, which
        // getImageData keeps in step with the stored rows.
        imageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list_model.size() == 4)
                    Toast.makeText(NewConstructionObservation.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                else
                    forPhoto();

            }
        });

        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View view) {
                // Allows one video per observation, and refuses to start one while an audio
                // recording is running (recording is 1).
                if (list_model2.size() == 1)
                    Toast.makeText(NewConstructionObservation.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                else {
                    if(recording==1)
                        Toast.makeText(NewConstructionObservation.this, "Audio recording has not been stopped.", Toast.LENGTH_SHORT).show();
                    else
                        startRecording(view);

                }
            }
        });

        // When both coordinate fields are exactly "0", an alert appears whose OK restarts GPS.
        // Otherwise checkValidation runs, then updateDetails. On success Observation_List is
        // started with the form's context, and this activity is not finished.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (latitudeEdit.getText().toString().trim().equals("0") && longitudeEdit.getText().toString().trim().equals("0")) {
                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(NewConstructionObservation.this);
                    alert.setTitle("Alert!");
                    alert.setMessage("Co-ordinates are required --coordinates cannot be zero.");
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationmanager();
                            dialog.dismiss();
                        }
                    });
                    alert.show();
                } else if (checkValidation()) {
                    if (updateDetails()) {
                        Toast.makeText(NewConstructionObservation.this, "saved successfully", Toast.LENGTH_LONG).show();
                        Intent sendBack = new Intent(NewConstructionObservation.this, Observation_List.class);
                        sendBack.putExtra("dbname", dbName);
                        sendBack.putExtra("date", recordDate);
                        sendBack.putExtra("road_code", roadCode);
                        sendBack.putExtra("direction", direction);
                        startActivity(sendBack);
                    } else
                        Toast.makeText(NewConstructionObservation.this, "Not Saved", Toast.LENGTH_LONG).show();
                }
            }
        });

        // getImageData appends to list_model, so the list must be cleared first or rows would be
        // duplicated. Dialogs, onActivityResult and retakes post this task.
        refreshImages = new Runnable() {
            public void run() {
                list_model.clear();
                getImageData();
                imageAdapter.notifyDataSetChanged();
                imageGrid.invalidateViews();
                imageGrid.refreshDrawableState();
            }
        };

        // Clears list_model2 before getVideoData appends to it; onResume and the video dialogs use
        // this task.
        refreshVideos = new Runnable() {
            public void run() {
                list_model2.clear();
                getVideoData();
                videoAdapter.notifyDataSetChanged();
                videoGrid.invalidateViews();
                videoGrid.refreshDrawableState();
            }
        };

        // When the form has no stored category, OK removes its files and observation row and
        // exports the database before leaving. A saved observation keeps everything.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(NewConstructionObservation.this);
                alert.setTitle("Alert!!");
                alert.setIcon(android.R.drawable.ic_dialog_alert);
                alert.setMessage("Are you sure you want to leave this page?\nNote: Any changes done will be discarded. " +
                        "Press Cancel and Save to continue and save changes.");
                alert.setPositiveButton("OK", (dialog, which) -> {
                    if(db.getObservationCategory(formId).equals("")) {
                        db.removeFileWithFormId(formId);
                        db.removeObservation(formId);
                        exportDB(dbName);
                    }
                    Intent in = new Intent(NewConstructionObservation.this, Observation_List.class);
                    in.putExtra("dbname",dbName);
                    in.putExtra("date", recordDate);
                    in.putExtra("road_code", roadCode);
                    in.putExtra("direction", direction);
                    startActivity(in);
                    finish();
                });
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });

                alert.show();
            }
        });
        textChangeListeners();
    }

    /**
     * Unlike the cancel button, back with no stored category calls importDBFromSdCard(dbName)
     * instead of deleting the form's rows. With a category, nothing is changed before leaving.
     */
    @Override
    public void onBackPressed() {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(NewConstructionObservation.this);
        alert.setTitle("Alert!!");
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage("Are you sure you want to leave this page?\nNote: Any changes done will be discarded. " +
                "Press Cancel and Save to continue and save changes.");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(db.getObservationCategory(formId).equals("")) {
                    importDBFromSdCard(dbName);
                }
                Intent in = new Intent(NewConstructionObservation.this, Observation_List.class);
                in.putExtra("dbname",dbName);
                in.putExtra("date", recordDate);
                in.putExtra("road_code", roadCode);
                in.putExtra("direction", direction);
                startActivity(in);
                finish();

            }
        });
        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        alert.show();
    }

    /**
     * Appends the form's Image rows to list_model and shows the grid when there are any. It then
     * installs a fresh adapter and computes rows. The form_id check repeats the query's filter.
     */
    public void getImageData(){
        ArrayList<File_Model> imageFileList = db.getFileFromFormId("Image", formId);
        for(int i=0 ; i<imageFileList.size(); i++){
            int id = imageFileList.get(i).getId();
            String form_id = imageFileList.get(i).getForm_id();
            String file_name = imageFileList.get(i).getFile_name();
            String file_note = imageFileList.get(i).getFile_note();
            String file_type = imageFileList.get(i).getFile_type();
            byte[] file_b = imageFileList.get(i).getFile_b();
            if (form_id.equals(formId)){
                File_Model mmodel = new File_Model();
                mmodel.setId(id);
                mmodel.setForm_id(form_id);
                mmodel.setFile_name(file_name);
                mmodel.setFile_note(file_note);
                mmodel.setFile_type(file_type);
                mmodel.setFile_b(file_b);
                list_model.add(mmodel);
            }
        }
        if (list_model.size() > 0) {
            imageGrid.setVisibility(View.VISIBLE);
            imageToggleText.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        imageAdapter = new ImageAdapter(this);
        imageGrid.setAdapter(imageAdapter);
        // rows is the ceiling of count over columns. For example, 3 images in 2 columns give
        // ceil(1.5) = 2, which makes the grid claim its touches.
        rows = Math.ceil(imageGrid.getCount() / (double) imageGrid.getNumColumns());
    }

    /**
     * Appends the form's Video rows to list_model2 and shows the grid when there are any. The
     * existing videoAdapter is reused, and the grid is not hidden when the list is empty.
     */
    public void getVideoData(){
        ArrayList<File_Model> videoFileList = db.getFileFromFormId("Video", formId);
        for(int i=0 ; i<videoFileList.size(); i++){
            int id = videoFileList.get(i).getId();
            String form_id = videoFileList.get(i).getForm_id();
            String file_name = videoFileList.get(i).getFile_name();
            String file_note = videoFileList.get(i).getFile_note();
            String file_type = videoFileList.get(i).getFile_type();
            byte[] file_b = videoFileList.get(i).getFile_b();
            if (form_id.equals(formId)){
                File_Model mmodel = new File_Model();
                mmodel.setId(id);
                mmodel.setForm_id(form_id);
                mmodel.setFile_name(file_name);
                mmodel.setFile_note(file_note);
                mmodel.setFile_type(file_type);
                mmodel.setFile_b(file_b);
                list_model2.add(mmodel);
            }
        }
        if (list_model2.size() > 0) {
            videoGrid.setVisibility(View.VISIBLE);
        }
        videoGrid.setAdapter(videoAdapter);
    }

    /**
     * Replaces audioFiles with the form's Audio rows. With none, record is re-enabled and the
     * table hidden. With several, the last matching row sets the name, outputFile and audioBlob
     * used for playback.
     */
    public void getAudioData(){

        audioFiles = db.getFileFromFormId("Audio", formId);
        if (audioFiles.size()<=0) {
            recordButton.setEnabled(true);
            audioTable.setVisibility(View.GONE);
        }
        for(int i=0 ; i<audioFiles.size(); i++){
            int id = audioFiles.get(i).getId();
            String form_id = audioFiles.get(i).getForm_id();
            String file_name = audioFiles.get(i).getFile_name();
            String file_note = audioFiles.get(i).getFile_note();
            String file_type = audioFiles.get(i).getFile_type();
            byte[] file_b = audioFiles.get(i).getFile_b();
            if (form_id.equals(formId)){
                audioTable.setVisibility(View.VISIBLE);
                audioNameText.setText(file_name);
                outputFile = getFile(dbName+"/", file_name.trim()).toString();
                audioBlob = file_b;
            }
        }
    }

    /**
     * Returns the DATA column of the first row for a media URI. It returns null when the resolver
     * gives no cursor.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor == null) return null;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String s = cursor.getString(column_index);
        cursor.close();
        return s;
    }

    /**
     * Names the clip dbName_<yyyyMMdd_HHmmss>.mp4 in the database folder and asks a camera app to
     * record into it. onActivityResult, CompressVideo and saveVideoFile later read videoFileName.
     */
    public void startRecording(View view) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File videoFile;
        File imageFolder = getFileFolder(dbName);
        if(!imageFolder.exists())
            imageFolder.mkdirs();
        videoFileName = dbName+"_"+timeStamp+".mp4";
        videoFile = getFile(dbName, videoFileName);
        videoPath = videoFile.toString();
        Intent recorderIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP){
            fileUri = Uri.fromFile(videoFile);
        }else{
            fileUri = FileProvider.getUriForFile(NewConstructionObservation.this, getApplicationContext().getPackageName() + ".provider", videoFile);
            recorderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            recorderIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        recorderIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        // The extras ask for high quality (1), at most 60 seconds and at most 614400 bytes, which
        // is 600 KB.
        recorderIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        recorderIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
        recorderIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 614400);
        startActivityForResult(recorderIntent, VIDEO_CAPTURE);
    }

    /**
     * Path of the current video file. startRecording, onActivityResult, CompressVideo and
     * saveVideoFile all set it.
     */
    public String videoPath;

    //To stop running audio
    public void stopAudio() {
        // Does nothing when no player exists. Afterwards mediaPlayer is null, so the play button
        // creates a fresh one.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Restores the normal background once a field has text again, undoing the error drawable that
     * checkValidation sets. For otherEdit this happens only while Other is selected.
     */
    public void textChangeListeners() {
        notesEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(notesEdit)) {
                    notesEdit.setBackgroundResource(android.R.drawable.editbox_background);

                }
            }
        });

        latitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(latitudeEdit)) {
                    latitudeEdit.setBackgroundResource(android.R.drawable.editbox_background);

                }
            }
        });

        longitudeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(longitudeEdit)) {
                    longitudeEdit.setBackgroundResource(android.R.drawable.editbox_background);

                }
            }
        });

        elevationEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(elevationEdit)) {
                    elevationEdit.setBackgroundResource(android.R.drawable.editbox_background);

                }
            }
        });
        otherEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if(typeSpinner != null) {
                    if (typeSpinner.getSelectedItem().toString().equals("Other") && Validation.hasText(otherEdit)) {
                       otherEdit.setBackgroundResource(android.R.drawable.editbox_background);
                    }
                }
            }
        });
    }

    /**
     * Reads every field and inserts or updates depending on whether a row exists for consFormId.
     * It returns true only when both the write and exportDB succeed. exportDB is evaluated first
     * in each && so the export runs even after a failed write.
     */
    public boolean updateDetails() {
        String category = categorySpinner.getSelectedItem().toString();
        String type;
        // For Other, the free text is stored as the item. onCreate later recognises such text
        // because it is not in the type list.
        if (typeSpinner.getSelectedItem().toString().equals("Other")) {
            type = otherEdit.getText().toString();
        } else {
            type = typeSpinner.getSelectedItem().toString();
        }
        String rating = ratingSpinner.getSelectedItem().toString();
        String location = locationEdit.getText().toString();
        String notes = notesEdit.getText().toString();
        Double latitude = Double.parseDouble(latitudeEdit.getText().toString());
        Double longitude = Double.parseDouble(longitudeEdit.getText().toString());
        Double elevation = Double.parseDouble(elevationEdit.getText().toString());
        String date = dateEdit.getText().toString();
        boolean result;
        ArrayList<Construction_Observation_Model> construction_observation_model = db.getConstructionObs(consFormId);
        ContentValues cv = new ContentValues();
       // consFormId is the intent's form id, so a row inserted here links to the form's files.
       if (construction_observation_model.size() <= 0) {
           cv.put("uuid", uuid);
            cv.put("road_code", roadCode);
            cv.put("form_id", consFormId);
            cv.put("observation_category", category);
            cv.put("observation_item", type);
            cv.put("location", location);
            cv.put("observation_notes", notes);
            cv.put("quality_rating", rating);
            cv.put("latitude", latitude);
            cv.put("longitude", longitude);
            cv.put("altitude", elevation);
            cv.put("date", date);
            result = db.insertDataInTable(cv, "tbl_construction_observation_details");
            result = exportDB(dbName) && result;
       } else {
            cv.put("observation_category", category);
            cv.put("observation_item", type);
            cv.put("location", location);
            cv.put("observation_notes", notes);
            cv.put("quality_rating", rating);
            cv.put("latitude", latitude);
            cv.put("longitude", longitude);
            cv.put("altitude", elevation);
            cv.put("date", date);
            // The update matches the row by form_id, with consFormId quoted directly into the
            // where clause.
            result = db.updateDataTable(cv, "form_id='" + consFormId + "'", "tbl_construction_observation_details");
            result = exportDB(dbName) && result;
        }
        return result;
    }

    /**
     * Stores the compressed clip as a blob, then deletes the file, but only after it was read and
     * inserted.
     */
    private void saveVideoFile() {
        File file = getFile(dbName, videoFileName);
        videoPath = file.toString();
        // Replaces the db opened in init with one opened on the application context.
        db = new ExternalDatabase(getApplicationContext());
        Log.d("VideoSize2", String.valueOf(file.length()/1024f));
        ContentValues cv = new ContentValues();
        cv.put("file_name", videoFileName);
        cv.put("file_type", "Video");
        cv.put("form_id", formId);
        cv.put("file_note", "");
        try {
            cv.put("file_b", convert(videoPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // && short-circuits, so nothing is inserted when reading the file failed and file_b is
        // missing. The file is kept in that case.
        if (cv.containsKey("file_b") && db.insertDataInTable(cv, "tbl_file")) {
            File videoFile = new File(videoPath);
            if (videoFile.exists())
            {
                // Shows the file's size in bytes just before it is deleted.
                Toast.makeText(context, String.valueOf(videoFile.length()), Toast.LENGTH_SHORT).show();
                videoFile.delete();
            }
            runOnUiThread(refreshVideos);
            Toast.makeText(this, "Record Saved Successfully!!!", Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, "Could not record!!!", Toast.LENGTH_LONG).show();
    }
}
