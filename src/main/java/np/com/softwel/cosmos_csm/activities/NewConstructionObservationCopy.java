/*
 * A form for creating or editing one construction observation, keyed by the form_id intent extra.
 * Categories and types come from InternalDatabase into spinners, and any saved observation row in
 * externalDatabase refills the fields. Saving goes through updateDetails as an insert or an
 * update, followed by exportDB. Photos, one audio clip and one video are stored as tbl_file rows
 * under formId. list_model and list_model2 mirror the image and video rows for the two grid
 * adapters, and refreshImagesTask and refreshVideosTask rebuild them after deletes, captures and
 * resume. GPS fixes from MyLocationListener are written into the views of whichever dialog
 * forPhoto or forGPS last inflated.
 */
package np.com.softwel.cosmos_csm.activities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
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

/**
 * Implementing MediraRecorder.OnInfoListener lets the recorder's maximum-duration event reach
 * onInfo, which stores the clip the same way the stop button does.
 */
public class NewConstructionObservationCopy extends CommonActivity implements MediaRecorder.OnInfoListener {

    public Button latLongButton, saveButton, recordButton, stopRecordButton;
    /**
     * Returns true only when the API level is at least 21 and camera 0 reports LIMITED or FULL
     * hardware level. With zero cameras, or when the id lookup fails and getNumberOfCameras
     * returns 0, the result is false.
     */
    private boolean checkCamera2Support() {
        // Camera2 needs API 21
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        int numCameras = getNumberOfCameras();
        if(numCameras ==0) {
            Log.d("TAG", "0 cameras");
        }
        else if(numCameras>0) {
            // Only camera 0 is checked
            if(!allowCamera2Support(0)) {
                Log.d("TAG", "camera 0 doesn't have limited or full support for Camera2 API");
                return false;
            }
            return true;
        }
        return false;
    }
    public EditText latitudeField;
    public EditText longitudeField;
    public EditText elevationField;
    public EditText locationField;
    public EditText observationNotesField;

    public TextView dialogLatitudeView;
    public TextView dialogLongitudeView;
    public TextView dialogAccuracyView;
    public TextView dialogAltitudeView;


    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 1; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 1000; // in Milliseconds

    /**
     * Last bearing from a GPS fix. onActivityResult stamps it on each new photo.
     */
    public float bearing;

    public String audioFileName = "no_audio.mp3";
    public String imageFileName = "no_image.jpg";
    /**
     * Path of the current audio file. The record button sets it to the new recording, and
     * getAudioData sets it to the stored clip's name.
     */
    String outputFile = null;
    /**
     * Static, so the camera output Uri is one value shared by every instance of this activity.
     * open sets it and onActivityResult reads it back.
     */
    public static Uri photoUri = null;
    public String videoPath;
    /**
     * Read from default shared preferences in onCreate; empty when no "uuid" key is stored. It is
     * written only on insert.
     */
    public String uuid = "";
    public String formId;


    public ArrayList<String> categoryList = new ArrayList<>();
    public ArrayList<String> typeList = new ArrayList<>();
    /**
     * Image rows for formId. ImageAdapter and ImageClickListener read it by position, and it must
     * be cleared before getImageData refills it, because that method appends.
     */
    public ArrayList<File_Model> list_model = new ArrayList<>();
    /**
     * Video rows for formId, in the same shape as list_model. VideoAdapter reads it, and
     * refreshVideosTask clears it before reloading.
     */
    public ArrayList<File_Model> list_model2 = new ArrayList<>();
    /**
     * Rows of type "Audio" for formId, replaced wholesale by each getAudioData call.
     */
    public ArrayList<File_Model> audioFiles = new ArrayList<>();



    public String direction;
    public String status;
    public String roadCode;
    public String date;
    public String dbName;
    public String videoFileName;

    public final Context context = this;
    public ExternalDatabase externalDatabase;

    MediaRecorder myAudioRecorder;
    public Button playButton, stopPlayButton;


    public String timestamp;
    public TextView recordingLabel;
    public TableLayout audioTable;
    public Spinner categorySpinner;
    public Spinner typeSpinner;
    public Spinner ratingSpinner;
    private MediaPlayer mediaPlayer;
    public byte[] audioBytes;
    public EditText imageCaptionField, otherField;

    public ImageView imageIcon, videoIcon;

    public ImageAdapter imageAdapter;
    public VideoAdapter videoAdapter;
    public GridView imageGrid, videoGrid;
    public int imageRequestCode = 1;
    public Runnable refreshVideosTask, refreshImagesTask;
    /**
     * Grid rows needed for the loaded images, computed in getImageData. The grid's touch listener
     * compares it with 1 to decide who scrolls.
     */
    public double imageRowCount = 0;
    /**
     * Coordinates read from the photo dialog when Take Photo is accepted. onActivityResult prints
     * them on the stored image.
     */
    public String latitudeText = "0";
    public String longitudeText = "0";
    public String elevationText = "0";

    /**
     * 1 while a capture should replace oldImageFileName. onActivityResult resets it to 0 after a
     * capture and on cancel.
     */
    public int imageEditPending = 0;
    /**
     * categoryMatched is 1 while the restored saved category is selected; it stops the first
     * selection callback from reloading types and losing the restored type. typeMatched records
     * whether the saved type was found among the spinner items.
     */
    public int typeMatched = 0, categoryMatched = 0;
    public int ratingMode = 1;//1 for construction, 0 for events

    /**
     * audioStarted becomes 1 once a recording is attempted, and audioInProgress is 1 between a
     * successful start and a stop. checkValidation refuses to save while both are 1, and the video
     * icon refuses while audioInProgress is 1.
     */
    public int audioStarted = 0;
    public int audioInProgress = 0;

    public String tempAudioName = "";
    public String oldImageFileName = "";

    public String savedCategory = "";
    /**
     * Key used by updateDetails. It starts as formId and is replaced by the form_id of a saved row
     * when onCreate finds one.
     */
    public String observationFormId;
    public TextView imageSectionLabel, audioNameLabel;


    /**
     * Binds every view and creates externalDatabase and both adapters. It must run after
     * setContentView and before anything that reads these fields, which is why onCreate calls it
     * before loading any data.
     */
    public void init() {
        latLongButton = findViewById(R.id.latlong);
        latitudeField = findViewById(R.id.latitude);
        // The coordinate fields start at "0", which the save button treats as no coordinates taken
        // yet.
        latitudeField.setText("0");
        longitudeField = findViewById(R.id.longitude);
        longitudeField.setText("0");
        elevationField = findViewById(R.id.elevation);
        elevationField.setText("0");
        locationField = findViewById(R.id.location);
        observationNotesField = findViewById(R.id.observation_notes);
        recordButton = findViewById(R.id.record);
        stopRecordButton = findViewById(R.id.stop);


        recordButton = findViewById(R.id.record);
        stopRecordButton = findViewById(R.id.stop);
        imageIcon = findViewById(R.id.iv_image);
        videoIcon = findViewById(R.id.iv_video);
        imageCaptionField = findViewById(R.id.et_img_caption);
        imageGrid = findViewById(R.id.gv_image);
        videoGrid = findViewById(R.id.gv_video);


        playButton = findViewById(R.id.btn_play);
        stopPlayButton = findViewById(R.id.btn_stop);
        audioTable = findViewById(R.id.tl_audio_list);
        audioNameLabel = findViewById(R.id.tv_audio_name);
        imageSectionLabel = findViewById(R.id.tv_image);
        otherField = findViewById(R.id.other);


        categorySpinner = findViewById(R.id.obs_category);
        typeSpinner = findViewById(R.id.construction_type);
        ratingSpinner = findViewById(R.id.quality_rating);
        saveButton = findViewById(R.id.save);

        cancelButton =  findViewById(R.id.btn_cancel);


        recordingLabel =findViewById(R.id.tv_recording_text);
        audioNameLabel =findViewById(R.id.tv_audio_name);
        imageSectionLabel =findViewById(R.id.tv_image);
        otherField = findViewById(R.id.other);
        externalDatabase = new ExternalDatabase(context);
        imageAdapter = new ImageAdapter(context);
        videoAdapter = new VideoAdapter(context);
    }

    public LocationManager locationManager;
    /**
     * One listener instance is kept, so the removeUpdates call in onDestroy unregisters the same
     * object that locationmanager registered.
     */
    private final MyLocationListener locationListener = new MyLocationListener();

    /**
     * Registers the one GPS listener; a repeated call replaces its request, and onDestroy removes
     * it. Nothing is requested when neither location permission is granted.
     */
    public void locationmanager() {
        locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Updates come from the GPS provider no more often than every 1000 ms and only after at
        // least 1 m of movement.
        if(ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED ||ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES, MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
        }
    }

    /**
     * Handles fixes for the location dialogs. It writes into dialogLatitudeView and its siblings,
     * so those fields must already point at an inflated dialog when a fix arrives.
     */
    public class MyLocationListener implements LocationListener {

        private MyLocationListener() {
        }

        public void onLocationChanged(final Location loc) {
            // Rounds to 6 decimals, about 0.1 m, and reparsing drops trailing zeros, for example
            // 27.7000001 becomes "27.7". English symbols keep the point whatever the locale.
            String dlat = Double.toString(Double.parseDouble(new DecimalFormat("##.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(loc.getLatitude())));
            String dlong = Double.toString(Double.parseDouble(new DecimalFormat("##.######", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(loc.getLongitude())));
            // Accuracy is shown raw with a unit, for example 4.0 becomes "4.0 m".
            String horAccu = Double.toString(loc.getAccuracy()) + " m";
            // Altitude is rounded to two decimals the same way, so 1345.678 becomes "1345.68".
            String altitude = Double.toString(Double.parseDouble(new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(loc.getAltitude())));
            bearing = loc.getBearing();
            // The displayed values are disabled so they act as read-only output.
            dialogLatitudeView.setEnabled(false);
            dialogAccuracyView.setEnabled(false);
            dialogLongitudeView.setEnabled(false);

            dialogLatitudeView.setText(dlat);
            dialogLongitudeView.setText(dlong);
            dialogAccuracyView.setText(horAccu);
            dialogAltitudeView.setText(altitude);

            // Replaces the date received from the intent with the fix time, formatted as
            // year-month-day, a tab, then hours and minutes. updateDetails saves this value and
            // photos are stamped with it.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\tHH:mm");
            date = sdf.format(new Date());

        }

        public void onProviderDisabled(String provider) {
            Toast.makeText(context, "Location access and GPS turned off. Please enable them--\n> Go to Settings\n> Location Services\n> Enable (Access to my location) and (Use GPS satellites).", Toast.LENGTH_SHORT).show();
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Starts location updates and shows the location dialog before the camera opens. The photo's
     * coordinates are taken from this dialog, not from the form fields.
     */
    public void forPhoto() {
        locationmanager();
        LayoutInflater li2 = LayoutInflater.from(context);
        final View promptsView = li2.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        final TextView tv_warning = promptsView.findViewById(R.id.tv_warning);
        dialogLatitudeView =  promptsView.findViewById(R.id.editText);
        dialogLongitudeView =  promptsView.findViewById(R.id.editText1);
        dialogAccuracyView = promptsView.findViewById(R.id.editText2);
        dialogAltitudeView = promptsView.findViewById(R.id.editText3);

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton("Take Photo",
                        new DialogInterface.OnClickListener() {
                            // Left empty so the builder still creates the button. The real handler
                            // is attached after show, which stops the dialog from closing by
                            // itself.
                            public void onClick(DialogInterface dialog, int which) {
                                // this will be overridden below...
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
        // getButton returns the button only after the dialog is shown, so this must follow show().
        Button open = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latitudeText = dialogLatitudeView.getText().toString();
                longitudeText = dialogLongitudeView.getText().toString();
                elevationText = dialogAltitudeView.getText().toString();
                // A latitude or longitude that is empty or exactly "0" shows the warning and keeps
                // the dialog open. Only a real fix lets the camera start.
                if ((latitudeText.equals("0") || longitudeText.equals("0") || latitudeText.equals("") || longitudeText.equals(""))) {
                    tv_warning.setVisibility(View.VISIBLE);
                } else {
                    alertDialog.dismiss();
                    open();
                }
            }
        });
    }

    /**
     * Starts location updates and shows the same location dialog. Set copies its latitude,
     * longitude and altitude text into the form fields as they stand, with no check that a fix has
     * arrived.
     */
    public void forGPS() {
        locationmanager();
        LayoutInflater li2 = LayoutInflater.from(context);
        final View promptsView = li2.inflate(R.layout.activity_location_service, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptsView);
        dialogLatitudeView = promptsView.findViewById(R.id.editText);
        dialogLongitudeView = promptsView.findViewById(R.id.editText1);
        dialogAccuracyView = promptsView.findViewById(R.id.editText2);
        dialogAltitudeView = promptsView.findViewById(R.id.editText3);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Set",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                String latString = dialogLatitudeView.getText().toString();
                                latitudeField.setText(latString);

                                String longString = dialogLongitudeView.getText().toString();
                                longitudeField.setText(longString);

                                String altitudeString = dialogAltitudeView.getText().toString();

                                elevationField.setText(altitudeString);
                            }

                        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int id) {
                        dialog.cancel();

                    }
                });
        // create alert dialog
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    /**
     * Counts the camera ids reported by CameraManager. Any Exception or AssertionError during the
     * lookup is logged, and 0 is returned.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public int getNumberOfCameras() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = manager.getCameraIdList();
            return cameraIdList.length;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (AssertionError e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Looks up the hardware level of the camera at the given index in the id list. Only LIMITED or
     * FULL returns true. LEGACY and any other level return false, and so does an index outside the
     * list, because the exception is caught.
     */
    public boolean allowCamera2Support(int camera) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                String cameraId = manager.getCameraIdList()[camera];
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);

                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                switch(deviceLevel) {
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
                        Log.d("TAG", "Camera " + camera + " has LEGACY Camera2 support");
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
                        Log.d("TAG", "Camera " + camera + " has LIMITED Camera2 support");
                        break;
                    case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
                        Log.d("TAG", "Camera " + camera + " has FULL Camera2 support");
                        break;
                    default:
                        Log.d("TAG", "Camera " + camera + " has unknown Camera2 support?!");
                }

                return deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED ||
                        deviceLevel == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;

            }
            catch (Exception e) {
                e.printStackTrace();
                return false;
            }

        }

        return false;

    }



    /**
     * Grid adapter over list_model. Items and ids are positions, so a cell's position is also its
     * index in list_model.
     */
    public class ImageAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ViewHolder holder;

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

        /**
         * Reuses convertView through the ViewHolder stored in its tag, inflating only when no view
         * is offered.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photo = view.findViewById(R.id.photo);
                holder.caption = view.findViewById(R.id.tv_caption);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            // A reused view is cleared, so a row with no image or caption shows none.
            holder.photo.setImageDrawable(null);
            holder.caption.setText("");

            String imageCaption = list_model.get(position).getFile_note().trim();

            String imageName = list_model.get(position).getFile_name().trim();
            byte[] bmp = list_model.get(position).getFile_b();
            // "no_image.jpg" marks a row without a picture. Such a cell shows only its caption.
            if (!imageName.equals("no_image.jpg")) {
                String imageDir = getFile(dbName + "/", imageName).toString();
                BitmapFactory.Options opt = new BitmapFactory.Options();
                // Decoded at half width and height, as in ImageClickListener, to cut memory for
                // thumbnails.
                opt.inSampleSize = 2;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length, opt);
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 0, stream);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                    holder.photo.setImageDrawable(drawable);
                }
            }
            if (!imageCaption.equals("")) {
                holder.caption.setText(imageCaption);
            }
            // A new listener is attached on every bind, so a reused view always opens the row now
            // at this position.
            holder.photo.setOnClickListener(new ImageClickListener(NewConstructionObservationCopy.this, imageName, position, imageCaption));
            return view;
        }

        public class ViewHolder {
            public TextView caption;
            public ImageView photo;

            private ViewHolder() {
            }
        }
    }
    public int lastRecordId;








    /**
     * Grid adapter over list_model2. Every cell shows the same video drawable and the caption, and
     * no frame is decoded from the stored bytes.
     */
    public class VideoAdapter extends BaseAdapter {
        public LayoutInflater inflater;
        public ViewHolder holder;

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

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (convertView == null) {
                view = inflater.inflate(R.layout.gridview_single_layout, null);
                holder = new ViewHolder();
                holder.photo = view.findViewById(R.id.photo);
                holder.caption = view.findViewById(R.id.tv_caption);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            String videoCaption = list_model2.get(position).getFile_note().trim();
            String videoName = list_model2.get(position).getFile_name().trim();

            holder.photo.setImageDrawable(getResources().getDrawable(R.drawable.video2));
            // CENTER keeps the icon at its own size instead of scaling it to the cell.
            holder.photo.setScaleType(ImageView.ScaleType.CENTER);

            holder.caption.setText(videoCaption);

            holder.photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservationCopy.this);
                    alert.setCancelable(true);
                    alert.setMessage("Delete Video");
                    alert.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // Delete is the negative button. It removes the row by id, removes the file
                    // named by the row under the dbName folder when it exists, and rebuilds the
                    // grid through refreshVideosTask.
                    alert.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            lastRecordId = list_model2.get(position).getId();
                            String file_name = String.valueOf(list_model2.get(position).getFile_name());
                            externalDatabase.removeFile(String.valueOf(lastRecordId));
                            File file = getFile(dbName + "/", file_name);
                            if (file.exists()) {
                                file.delete();

                            }
                            runOnUiThread(refreshVideosTask);
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                            Toast.makeText(getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                        }
                    });
                    alert.show();
                }
            });
            return view;
        }

        public class ViewHolder {
            public TextView caption;
            public ImageView photo;

            private ViewHolder() {
            }
        }
    }

    /**
     * Reloads the audio rows for formId. With none, the record button is enabled and the audio
     * table is hidden. With rows, the last row whose form_id matches sets the label, outputFile
     * and audioBytes, so with two rows the second one is what plays.
     */
    public void getAudioData() {
        // --get data from external sqlite db
        audioFiles = externalDatabase.getFileFromFormId("Audio", formId);
        if (audioFiles.size() <=0 ){
            recordButton.setEnabled(true);
            audioTable.setVisibility(View.GONE);
        }
        for (int j = 0; j < audioFiles.size(); j++) {

            int id = audioFiles.get(j).getId();
            String formId1 = audioFiles.get(j).getForm_id();
            String fileName = audioFiles.get(j).getFile_name();
            String fileNote = audioFiles.get(j).getFile_note();
            String fileType = audioFiles.get(j).getFile_type();
            byte[] fileB = audioFiles.get(j).getFile_b();
            if (formId1.equals(formId)) {
                audioTable.setVisibility(View.VISIBLE);
                audioNameLabel.setText(fileName);
                outputFile = getFile(dbName + "/", fileName.trim()).toString();
                audioBytes = fileB;

            }
        }
    }
    public Button cancelButton;
    /**
     * Appends the image rows whose form_id equals formId to list_model, then attaches a fresh
     * ImageAdapter. Callers reloading the grid must clear list_model first, or rows repeat.
     */
    public void getImageData() {
        // get data from external database
        final ArrayList<File_Model> imageFilesList;
        imageFilesList = externalDatabase.getFileFromFormId("Image", formId);
        for (int j = 0; j < imageFilesList.size(); j++) {
            int id = imageFilesList.get(j).getId();
            String formId1 = imageFilesList.get(j).getForm_id();
            String fileName = imageFilesList.get(j).getFile_name();
            String fileNote = imageFilesList.get(j).getFile_note();
            String fileType = imageFilesList.get(j).getFile_type();
            byte[] fileB = imageFilesList.get(j).getFile_b();
            if (formId1.equals(formId)) {
                File_Model file_model = new File_Model();
                file_model.setId(id);
                file_model.setForm_id(formId1);
                file_model.setFile_name(fileName);
                file_model.setFile_note(fileNote);
                file_model.setFile_type(fileType);
                file_model.setFile_b(fileB);
                // adding File_Model to ArrayList
                list_model.add(file_model);


            }
        }
        // The grid is only made visible here. When the list is empty, its visibility is left as it
        // was.
        if(list_model.size() > 0){
            imageGrid.setVisibility(View.VISIBLE);
            imageSectionLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);

        }
        //Set adapter
        imageAdapter = new ImageAdapter(this);

        imageGrid.setAdapter(imageAdapter);
        double imageCount = imageGrid.getCount();
        double columnCount = imageGrid.getNumColumns();
        // Doubles keep the division from truncating. Four images in three columns give ceil(4/3) =
        // 2 rows, where integer division would give 1.
        imageRowCount = Math.ceil(imageCount/columnCount);
    }



    /**
     * Same as getImageData but for "Video" rows into list_model2. It reuses the videoAdapter made
     * in init instead of creating a new one.
     */
    public void getVideoData() {
        // get data from external database
        final ArrayList<File_Model> videoFilesList;
        videoFilesList = externalDatabase.getFileFromFormId("Video", formId);
        for (int j = 0; j < videoFilesList.size(); j++) {
            int id = videoFilesList.get(j).getId();
            String formId1 = videoFilesList.get(j).getForm_id();
            String fileName = videoFilesList.get(j).getFile_name();
            String fileNote = videoFilesList.get(j).getFile_note();
            String fileType = videoFilesList.get(j).getFile_type();
            byte[] fileB = videoFilesList.get(j).getFile_b();
            if (formId1.equals(formId)) {
                File_Model file_model2 = new File_Model();
                file_model2.setId(id);
                file_model2.setForm_id(formId1);
                file_model2.setFile_name(fileName);
                file_model2.setFile_note(fileNote);
                file_model2.setFile_type(fileType);
                file_model2.setFile_b(fileB);
                list_model2.add(file_model2);

            }
        }
        if(list_model2.size() > 0){
            videoGrid.setVisibility(View.VISIBLE);
        }

        //Set adapter
        videoGrid.setAdapter(videoAdapter);
    }

    // Validation: For Fields in the form
    private boolean checkValidation() {
        boolean valid = true;
        String errorMessage = "";


        if (!Validation.hasText(observationNotesField)) {
            observationNotesField.getParent().requestChildFocus(observationNotesField, observationNotesField);         //scroll to specific view
            valid = false;
            errorMessage += "Please fill observation notes.\n";
        }

        // An "Other" type is valid only with text in otherField, which updateDetails then stores
        // as the type.
        if (typeSpinner.getSelectedItem().toString().equals("Other")) {
            if (!Validation.hasText(otherField)) {
                valid = false;
                errorMessage += "Please type observation item.\n";
                otherField.getParent().requestChildFocus(otherField, otherField);         //scroll to specific view
            }
        }


        // "0.0" is what a saved zero latitude turns into through Double.toString in onCreate, so
        // restored zero coordinates fail here. The plain "0" case is handled earlier by the save
        // button.
        if (!Validation.hasText(latitudeField) || latitudeField.getText().toString().equals("0.0")) {
            errorMessage += "Coordinates cannot be empty.\n";
            latitudeField.getParent().requestChildFocus(latitudeField, latitudeField);         //scroll to specific view

            latitudeField.setError("Required");
            latitudeField.setBackgroundResource(R.drawable.error_editext_drawable);
            longitudeField.setError("Required");
            longitudeField.setBackgroundResource(R.drawable.error_editext_drawable);
            elevationField.setError("Required");
            elevationField.setBackgroundResource(R.drawable.error_editext_drawable);
            valid = false;
        }
        // Saving is blocked only while a recording is both started and not yet stopped.
        if(audioStarted == 1){
            if(audioInProgress == 1){
                errorMessage += "Recording has not been stopped.";
                valid = false;
            }
        }
        if (valid == false) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * method for stopping playing audio
     */
    public void stopAudio() {
        // Safe to call repeatedly. Once the player is released and nulled, later calls do nothing.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is stopped whenever the activity leaves the foreground.
        stopAudio();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_construction_observation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);

        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent intent = getIntent();
        roadCode = intent.getStringExtra("road_code");
        dbName = intent.getStringExtra("dbname");
        date = intent.getStringExtra("date");
        status = intent.getStringExtra("status");
        formId = intent.getStringExtra("form_id");
        // observationFormId starts equal to formId, and a saved row found below may replace it.
        observationFormId = formId;
        direction = intent.getStringExtra("direction");

        //Shared Preferences for uuid
        SharedPreferences sharedPref_uuid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Falls back to an empty string when no uuid has been stored.
        uuid = sharedPref_uuid.getString("uuid", "");

        init();
        loadCategory();
        ArrayAdapter adapter_rating = new ArrayAdapter(this, R.layout.spinner_bg, getResources().getStringArray(R.array.array_obs_rating));
        ratingSpinner.setAdapter(adapter_rating);

        getAudioData();
        getImageData();
        getVideoData();

        // Refills the form from saved observation rows for formId. On a new form the list is
        // empty, and the fields keep the defaults set in init.
        ArrayList<Construction_Observation_Model> observationModels = externalDatabase.getConstructionObs(formId);
        // If there are several rows, the last row wins; with none, observationFormId stays formId.
        for (int j = 0; j < observationModels.size(); j++) {

            observationFormId = observationModels.get(j).getForm_id();
            savedCategory =observationModels.get(j).getObservation_category();
            String savedType =observationModels.get(j).getConst_type();

            String savedLocation =observationModels.get(j).getLocation();
            String savedObs_note =observationModels.get(j).getObservation_notes();
            String savedQuality_rating =observationModels.get(j).getQuality_rating();
            String savedLatitude = Double.toString(observationModels.get(j).getLatitude());
            String savedLongitude = Double.toString(observationModels.get(j).getLongitude());
            String savedElevation = Double.toString(observationModels.get(j).getElevation());

            // Selecting the saved category loads its types right away and sets categoryMatched to
            // 1. When the category listener fires for that selection, it sees the same category
            // and skips reloading, so the type chosen below survives. If no item matches,
            // categoryMatched ends at 0.
            for (int i=0; i < categorySpinner.getCount(); i++){
                categoryMatched = 0;
                if (categorySpinner.getItemAtPosition(i).equals(savedCategory)){
                    categorySpinner.setSelection(i);
                    loadSpinnerData(savedCategory);
                    categoryMatched = 1;
                    break;
                }

            }

            for (int i=0; i < typeSpinner.getCount(); i++){
                typeMatched = 0;
                if (typeSpinner.getItemAtPosition(i).equals(savedType)){
                    typeSpinner.setSelection(i);
                    typeMatched = 1;
                    break;
                }

            }
            // A saved type missing from the list is restored as "Other", with the saved text put
            // into otherField. If the list has no "Other" item, the type stays unselected.
            if(typeMatched == 0){
                for (int i=0; i < typeSpinner.getCount(); i++){
                    if (typeSpinner.getItemAtPosition(i).equals("Other")){
                        typeSpinner.setSelection(i);
                        otherField.setText(savedType);
                        break;
                    }

                }
            }

            locationField.setText(savedLocation);
            observationNotesField.setText(savedObs_note);
            // No break, so if several items match, the last one stays selected.
            for (int i=0; i < ratingSpinner.getCount(); i++){
                if (ratingSpinner.getItemAtPosition(i).equals(savedQuality_rating)){
                    ratingSpinner.setSelection(i);
                }

            }

            // Double.toString gives text like "27.7" or "0.0", never a bare "0".
            latitudeField.setText(savedLatitude);
            longitudeField.setText(savedLongitude);
            elevationField.setText(savedElevation);
        }


        // A category other than savedCategory clears categoryMatched and reloads the types.
        // Example: the user restores "A", switches to "B" (reload, flag 0), then back to "A".
        // Because the flag is still 0, "A" is reloaded too.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String selectedSpinner = categorySpinner.getSelectedItem().toString();

                if(!selectedSpinner.equals(savedCategory)){
                    categoryMatched = 0;
                }
                if(categoryMatched == 0){
                    loadSpinnerData(selectedSpinner);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The free-text field is shown only for "Other". Any other choice hides it and clears its
        // text, so a stale custom type is never saved.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                String selectedSpinner = typeSpinner.getSelectedItem().toString();
                if (selectedSpinner.equals("Other")) {
                    otherField.setEnabled(true);
                    otherField.setVisibility(View.VISIBLE);
                } else {
                    otherField.setEnabled(false);
                    otherField.setText("");
                    otherField.setVisibility(View.GONE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        latLongButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forGPS();

            }
        });


        // Records to dbName_yyyyMMdd_HHmmss.mp3 under the dbName folder. On success, the record
        // button is disabled and stop is enabled.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
                audioFileName = dbName + "_" + timestamp + ".mp3";
                outputFile = getFile(dbName + "/", audioFileName).toString();
                // Stop stays disabled until start succeeds, so a failed start leaves no stop to
                // press.
                stopRecordButton.setEnabled(false);

                myAudioRecorder = new MediaRecorder();
                myAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                myAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                myAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                myAudioRecorder.setOutputFile(outputFile);
                try {
                    // A failed prepare or start clears the flag again and leaves the form as it
                    // was.
                    audioStarted  = 1;

                    // 300000 ms is five minutes. The recorder then raises MAX_DURATION_REACHED,
                    // which onInfo handles. The limit has to be set before prepare.
                    myAudioRecorder.setMaxDuration(300000);
                    myAudioRecorder.prepare();
                    myAudioRecorder.start();
                    myAudioRecorder.setOnInfoListener(NewConstructionObservationCopy.this);


                } catch (IllegalStateException | IOException e) {
                    e.printStackTrace();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                    audioStarted = 0;
                    Toast.makeText(getApplicationContext(), "Could not start recording", Toast.LENGTH_LONG).show();
                    return;
                }

                recordButton.setEnabled(false);
                stopRecordButton.setEnabled(true);

                audioInProgress = 1;
                Toast.makeText(getApplicationContext(), "Recording started", Toast.LENGTH_LONG).show();
                if(recordingLabel.getVisibility() == View.GONE){
                    recordingLabel.setVisibility(View.VISIBLE);
                }
            }
        });

        // Stops and releases the recorder, stores the file bytes as an "Audio" row in tbl_file
        // under formId, and reloads the audio section. With no recorder, only the recording label
        // is hidden.
        stopRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (myAudioRecorder != null) {

                    myAudioRecorder.stop();
                    myAudioRecorder.release();
                    myAudioRecorder = null;
                    audioInProgress = 0;
                    stopRecordButton.setEnabled(false);
                    ContentValues cv = new ContentValues();

                    cv.put("file_name", audioFileName);
                    cv.put("file_type", "Audio");
                    cv.put("form_id", formId);
                    try {
                        // If reading the file fails, "file_b" is never added, and the containsKey
                        // check below makes the save count as failed.
                        cv.put("file_b", convert(outputFile));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // store the recording in tbl_file of the external database, only with its audio
                    boolean res = cv.containsKey("file_b") && externalDatabase.insertDataInTable(cv, "tbl_file");


                    // The file is deleted only after its bytes are stored, so a failed insert
                    // leaves the recording on disk.
                    if (res) {
                        File file = new File(outputFile);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    getAudioData();

                    Toast.makeText(getApplicationContext(), res ? "Audio recorded successfully" : "Could not record!!!", Toast.LENGTH_LONG).show();


                }
                if(recordingLabel.getVisibility() == View.VISIBLE){
                    recordingLabel.setVisibility(View.GONE);
                }

            }
        });

        // Tapping the clip name stops playback and offers Delete, Record Again or Cancel for that
        // clip.
        audioNameLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopAudio();
                tempAudioName = audioNameLabel.getText().toString().trim();
                // set title
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                // audioFileName is reset to the shown clip so Delete and re-record both target it,
                // not the last recording's name.
                audioFileName = audioNameLabel.getText().toString().trim();

                alertDialogBuilder.setTitle("Delete Recording!");
                alertDialogBuilder.setMessage("Are you sure you want to delete the audio recording?");
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Deletes the tbl_file rows whose file_name equals the clip name, then
                        // removes the file under the dbName folder if present and reloads the
                        // audio section.
                        boolean deleteObs = externalDatabase.deleteFromWhereVal("tbl_file", "file_name", audioFileName);
                        if (deleteObs) {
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
                            Toast.makeText(NewConstructionObservationCopy.this, "Successfully Deleted", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(NewConstructionObservationCopy.this, "Could not delete the file.", Toast.LENGTH_SHORT).show();

                        }
                    }
                });

                // The re-record handler gets this activity through its activity field and is
                // attached as the neutral button.
                AudioReRecordListener.ForCopy reRecord = new AudioReRecordListener.ForCopy();
                reRecord.activity = NewConstructionObservationCopy.this;
                alertDialogBuilder.setNeutralButton("Record Again", reRecord);
                alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays audioBytes, loaded by getAudioData, by writing them to a temporary file in
                // the cache directory.
                byte[] byteData = audioBytes;
                // A player that is already playing is released before it is replaced.
                stopAudio();
                mediaPlayer = new MediaPlayer();
                try {
                    File tempMp3 = File.createTempFile("kurchina", "mp3", getCacheDir());
                    // deleteOnExit only removes the file when the process's JVM exits normally.
                    // Temporary files can therefore gather in the cache until then.
                    tempMp3.deleteOnExit();
                    FileOutputStream fos = new FileOutputStream(tempMp3);
                    fos.write(byteData);
                    fos.close();
                    mediaPlayer.reset();
                    FileInputStream fis = new FileInputStream(tempMp3);
                    // The input stream can be closed right after setDataSource, because the player
                    // keeps its own reference to the descriptor.
                    mediaPlayer.setDataSource(fis.getFD());
                    fis.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    mediaPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                mediaPlayer.start();
                Toast.makeText(getApplicationContext(), "Playing audio", Toast.LENGTH_SHORT).show();
            }
        });


        stopPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopAudio();
                Toast.makeText(getApplicationContext(), "Audio stopped", Toast.LENGTH_SHORT).show();
            }
        });

        // let the grid scroll inside its parent when it has more than one row
        imageGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With more than one row, the parent is told not to intercept touches, so the grid
                // scrolls itself instead of the page. Returning false lets the grid still handle
                // the event.
                if(imageRowCount > 1){
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
                else{
                    v.getParent().requestDisallowInterceptTouchEvent(false);

                    return false;
                }
            }
        });

        // Toggles the image grid, with the arrow showing its state: down while shown, up while
        // hidden.
        imageSectionLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(imageGrid.getVisibility() == View.VISIBLE){
                    imageGrid.setVisibility(View.GONE);
                    imageSectionLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_up_float, 0);
                }
                else{
                    imageGrid.setVisibility(View.VISIBLE);
                    imageSectionLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
                }
            }
        });

        imageIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At four images the camera flow is not offered.
                if(list_model.size() == 4){
                    Toast.makeText(NewConstructionObservationCopy.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                }
                else{
                    forPhoto();

                }
            }
        });


        videoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                // One video per form. A second one is refused.
                if(list_model2.size() == 1){

                    Toast.makeText(NewConstructionObservationCopy.this, "The maximum limit has reached.", Toast.LENGTH_SHORT).show();
                }
                else{
                    if(audioInProgress == 1){
                        Toast.makeText(NewConstructionObservationCopy.this, "Audio recording has not been stopped.", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // The video name uses the same dbName_timestamp pattern, and the folder is
                        // created first so the recorder can write into it.
                        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        File dir=getFileFolder(dbName);
                        if(!dir.exists()) {
                            dir.mkdirs();
                        }

                        videoPath = getFile(dbName+"/", dbName + "_" + timestamp + ".mp4").toString();
                        videoFileName = dbName + "_" + timestamp + ".mp4";

                        // The recording screen gets the target path, the bare name and the form
                        // context. The new row shows up when refreshVideosTask runs in onResume
                        // after returning.
                        Intent videoService = new Intent(NewConstructionObservationCopy.this, Video_Record_old.class);
                        videoService.putExtra("videoName", videoPath);
                        videoService.putExtra("v_name", videoFileName);
                        videoService.putExtra("form_id", formId);

                        videoService.putExtra("dbname", dbName);
                        videoService.putExtra("date", date);
                        videoService.putExtra("direction", direction);
                        videoService.putExtra("status", status);
                        startActivity(videoService);

                    }
                }

            }
        });



        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both fields still at "0" means no coordinates were taken. The alert's OK
                // restarts location updates.
                if(latitudeField.getText().toString().trim().equals("0") && longitudeField.getText().toString().trim().equals("0")) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(NewConstructionObservationCopy.this);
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
                }else{
                    // Validation runs first. updateDetails is called only when every rule passes,
                    // and the list screen opens only when the save reports success.
                    if (checkValidation()) {
                        if (!updateDetails()) {
                            Toast.makeText(NewConstructionObservationCopy.this, "Not Saved", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(NewConstructionObservationCopy.this, "saved successfully", Toast.LENGTH_LONG).show();
                            Intent intent = new Intent(NewConstructionObservationCopy.this, Observation_List.class);
                            intent.putExtra("dbname", dbName);
                            intent.putExtra("date", date);
                            intent.putExtra("road_code", roadCode);
                            intent.putExtra("direction", direction);
                            startActivity(intent);
                        }
                    }
                }

            }
        });

        // Clears list_model before reloading because getImageData appends. The grid is then
        // redrawn with the new data.
        refreshImagesTask = new Runnable() {
            @Override
            public void run() {
                list_model.clear();
                getImageData();
                imageAdapter.notifyDataSetChanged();
                imageGrid.invalidateViews();
                imageGrid.refreshDrawableState();
            }
        };

        // Same reload for videos. It runs on every onResume and after a video delete.
        refreshVideosTask = new Runnable() {
            @Override
            public void run() {
                list_model2.clear();
                getVideoData();
                videoAdapter.notifyDataSetChanged();
                videoGrid.invalidateViews();
                videoGrid.refreshDrawableState();
            }
        };

        // Cancel asks for confirmation, then returns to the observation list and finishes this
        // screen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NewConstructionObservationCopy.this);
                alertDialogBuilder.setTitle("Alert!!");
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setMessage("Are you sure you want to leave this page?\nNote: Any changes done will be discarded. Press Cancel and Save to continue and save changes.");

                alertDialogBuilder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                String categoryName = externalDatabase.getObservationCategory(formId);
                                // An empty category means no observation was ever saved for
                                // formId. Its files and observation rows are removed, and the
                                // database is exported before leaving.
                                if(categoryName.equals("")){
                                    externalDatabase.removeFileWithFormId(formId);
                                    externalDatabase.removeObservation(formId);
                                    exportDB(dbName);

                                }
                                Intent intent = new Intent(NewConstructionObservationCopy.this, Observation_List.class);
                                intent.putExtra("dbname", dbName);
                                intent.putExtra("date", date);
                                intent.putExtra("road_code", roadCode);
                                intent.putExtra("direction", direction);
                                startActivity(intent);
                                finish();
                            }
                        });
                alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });
                alertDialogBuilder.show();
            }
        });

        // Registered last, after all fields have been filled, so restoring saved values does not
        // go through the watchers.
        textChangeListeners();

    }



    /**
     * Fills categoryList from InternalDatabase, skipping entries whose text is the literal string
     * "null".
     */
    private void loadCategory() {
        categoryList.clear();

        InternalDatabase internalDatabase = new InternalDatabase(getApplicationContext());
        ArrayList<Construction_type_Model> observationCategories = internalDatabase.getCategory();
        if (observationCategories.size()>0){
            for (int j = 0; j < observationCategories.size(); j++) {
                String category = observationCategories.get(j).getObservation_category();
                if(!category.equals("null")){
                    categoryList.add(category);
                }
            }

        }

        // Creating adapter for spinner
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.spinner_bg, categoryList);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.dropdown_spinner_bg);

        // attaching data adapter to spinner

        categorySpinner.setAdapter(dataAdapter);

    }
    /**
     * Fills typeList for the category, leaving out "Choose Any". When the query returns nothing,
     * the single item "No data" is shown instead. The rating spinner is then updated through
     * loadQualityRating.
     */
    private void loadSpinnerData(String category) {
        typeList.clear();

        InternalDatabase internalDatabase = new InternalDatabase(getApplicationContext());
        ArrayList<Construction_type_Model> observationTypes = internalDatabase.getType(category);
        if (observationTypes.size()>0){
            for (int j = 0; j < observationTypes.size(); j++) {


                String type = observationTypes.get(j).getType();

                if (!type.equals("Choose Any")){
                    typeList.add(type);
                }


            }

        }else{
            typeList.add("No data");
        }


        // Creating adapter for spinner
        ArrayAdapter dataAdapter = new ArrayAdapter(this, R.layout.spinner_bg, typeList);

        // Drop down layout style
        dataAdapter.setDropDownViewResource(R.layout.dropdown_spinner_bg);

        // attaching data adapter to spinner

        typeSpinner.setAdapter(dataAdapter);
        loadQualityRating(category, ratingMode);

    }

    /**
     * Rebuilds the rating adapter and flips ratingMode. "Events" with mode 1 sets it to 0, and any
     * category with mode 0 sets it back to 1. Example: Events (1 → 0), then Events again (0 → 1),
     * then Events (1 → 0). Other categories with mode 1 leave the adapter untouched.
     */
    public void loadQualityRating(String category, int mode){

        if (category.equals("Events") && mode == 1 ){
            ArrayAdapter adapterCondition = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_obs_rating));
            ratingSpinner.setAdapter(adapterCondition);
            ratingMode = 0;
        }
        else if (mode == 0){
            ArrayAdapter adapterCondition = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.array_obs_rating));
            ratingSpinner.setAdapter(adapterCondition);
            ratingMode = 1;
        }

    }

    /**
     * Reads the form into one row of tbl_construction_observation_details keyed by
     * observationFormId. The three coordinate fields must hold numeric text, since
     * Double.parseDouble throws NumberFormatException otherwise.
     */
    public boolean updateDetails() {
        String category = categorySpinner.getSelectedItem().toString();
        String type ="";
        if(!typeSpinner.getSelectedItem().toString().equals("Other")) {
            type = typeSpinner.getSelectedItem().toString();
        }else{
            type = otherField.getText().toString();
        }
        String quality_rating = ratingSpinner.getSelectedItem().toString();
        String location = locationField.getText().toString();
        String observation_notes = observationNotesField.getText().toString();
        double latitude = Double.parseDouble(latitudeField.getText().toString());
        double longitudes = Double.parseDouble(longitudeField.getText().toString());
        double elevation = Double.parseDouble(elevationField.getText().toString());


        ArrayList<Construction_Observation_Model> construction_observation_models = externalDatabase.getConstructionObs(observationFormId);
        ContentValues cv = new ContentValues();
        boolean res = true;
        // No saved row means insert. The insert also writes uuid, road_code and form_id, which the
        // update leaves as they are.
        if (construction_observation_models.size() <=0){
            //insert
            cv.put("uuid", uuid);
            cv.put("road_code", roadCode);
            cv.put("form_id", observationFormId);
            cv.put("observation_category", category);
            cv.put("observation_item", type);
            cv.put("location", location);
            cv.put("observation_notes", observation_notes);
            cv.put("quality_rating", quality_rating);
            cv.put("latitude", latitude);
            cv.put("longitude", longitudes);
            cv.put("altitude", elevation);
            cv.put("date", date);
            res = externalDatabase.insertDataInTable(cv, "tbl_construction_observation_details");
            // exportDB is written first so it runs whether or not the insert succeeded. The result
            // is true only when both succeed.
            res = exportDB(dbName) && res;
        }
        else{
            //update
            cv.put("observation_category", category);
            cv.put("observation_item", type);
            cv.put("location", location);
            cv.put("observation_notes", observation_notes);
            cv.put("quality_rating", quality_rating);
            cv.put("latitude", latitude);
            cv.put("longitude", longitudes);
            cv.put("altitude", elevation);
            cv.put("date", date);
            // Updates the row whose form_id equals observationFormId, then exports, combining the
            // results the same way as the insert.
            res = externalDatabase.updateDataTable(cv, "form_id='" + observationFormId + "'", "tbl_construction_observation_details");
            res = exportDB(dbName) && res;
        }
        return res;

    }

    /**
     * When the limit is hit, the recorder is stopped and the recording stored as the stop button
     * does.
     */
    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info codes are ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            mr.stop();
            mr.release();
            myAudioRecorder = null;
            audioInProgress = 0;
            stopRecordButton.setEnabled(false);
            ContentValues cv = new ContentValues();
            cv.put("file_name", audioFileName);
            cv.put("file_type", "Audio");
            cv.put("form_id", formId);
            try {
                cv.put("file_b", convert(outputFile));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Counts as stored only when the bytes were read and the insert succeeded. Only then
            // is the file removed.
            boolean res = cv.containsKey("file_b") && externalDatabase.insertDataInTable(cv, "tbl_file");
            if (res) {
                new File(outputFile).delete();
            }
            getAudioData();

            Toast.makeText(getApplicationContext(), res ? "Maximum Duration Reached.\nAudio recorded successfully" : "Could not record!!!", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        runOnUiThread(refreshVideosTask);
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Alert!!");
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialogBuilder.setMessage("Are you sure you want to leave this page?\nNote: Any changes done will be discarded. Press Cancel and Save to continue and save changes.");

        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        String categoryName = externalDatabase.getObservationCategory(formId);
                        if(categoryName.equals("")){
                            importDBFromSdCard(dbName);
                        }
                        Intent intent = new Intent(NewConstructionObservationCopy.this, Observation_List.class);
                        intent.putExtra("dbname", dbName);
                        intent.putExtra("date", date);
                        intent.putExtra("road_code", roadCode);
                        intent.putExtra("direction", direction);
                        startActivity(intent);
                        finish();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();

    }
    /**
     * Each watcher restores the normal background once its field has text again, undoing the error
     * background that checkValidation sets.
     */
    public void textChangeListeners(){
        observationNotesField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(observationNotesField)) {
                    observationNotesField.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        latitudeField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(latitudeField)) {
                    latitudeField.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        longitudeField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(longitudeField)) {
                    longitudeField.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        elevationField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (Validation.hasText(elevationField)) {
                    elevationField.setBackgroundResource(android.R.drawable.editbox_background);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        otherField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // otherField is only checked while "Other" is selected, matching the rule in
                // checkValidation.
                if(typeSpinner != null ){
                    if(typeSpinner.getSelectedItem().toString().equals("Other")){
                        if (Validation.hasText(otherField)) {
                            otherField.setBackgroundResource(android.R.drawable.editbox_background);
                        }
                    }
                }


            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }
    /**
     * Starts the camera app to write a full-size photo to dbName_timestamp.jpg in the dbName
     * folder.
     */
    public void open(){

        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The timestamp is kept in a field because onActivityResult rebuilds the same file name
        // from it.
        timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        getFileFolder(dbName).mkdirs();
        imageFileName = dbName+"_" + timestamp + ".jpg";
        File f = getFile(dbName, dbName+"_" + timestamp + ".jpg");
        // Up to API 21 a file Uri is passed. Above that, a FileProvider content Uri with the
        // authority packageName + ".provider" is used, together with read and write grants for the
        // camera app.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            photoUri = Uri.fromFile(f);
        } else {
            photoUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // If no app can handle the capture intent, nothing starts and no result will arrive.
        if (i.resolveActivity(this.getPackageManager()) != null) {
            startActivityForResult(i, imageRequestCode);
        }
    }




    /**
     * On a successful capture, the photo is loaded, scaled, oriented and stamped with date, road
     * code, coordinates and bearing. It is stored as JPEG bytes in a tbl_file "Image" row with the
     * caption, and the camera file is then removed. A cancel or failure clears any pending edit
     * and the caption.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == imageRequestCode && resultCode == RESULT_OK) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getApplicationContext().getContentResolver(), photoUri);
                Bitmap bitmap1 = scalePhoto(bitmap);
                ByteArrayOutputStream btArrayStream = new ByteArrayOutputStream();
                // The file is rebuilt from the stored timestamp, so it names the same file open
                // handed to the camera.
                File f = getFile(dbName, dbName + "_" + timestamp + ".jpg");
                bitmap1 = setImageOrientation(f, bitmap1);
                Bitmap newDrawable = writeTextOnDrawable(context, bitmap1, 0, " Date:"+date+"  Road Code:"+roadCode,  " Lat:"+latitudeText+"  Lon:"+longitudeText+"  Ele:"+elevationText+"  Bearing:"+bearing);

                // Quality 78 trades size for detail. Only these compressed bytes are saved.
                newDrawable.compress(Bitmap.CompressFormat.JPEG, 78, btArrayStream);
                Log.i("TakeImage", "SizeAfter: " + newDrawable.getByteCount());
                String caption = imageCaptionField.getText().toString().trim();
                ContentValues cv = new ContentValues();

                cv.put("file_name", imageFileName);
                cv.put("file_type", "Image");
                cv.put("form_id", formId);
                cv.put("file_note", caption);
                cv.put("file_b", btArrayStream.toByteArray());
                externalDatabase.insertDataInTable(cv, "tbl_file");
                Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
                // When the captured file exists, it is removed because its bytes now live in the
                // database.
                if (f.exists()) {
                    f.delete();
                }
                else if(imageEditPending == 1){
                    File f1 = getFile(dbName+"/", oldImageFileName);
                    if (f1.exists()) {
                        if (f1.delete()) {
                            File newFileDir = getFile(dbName+"/", imageFileName);
                            File  oldFileDir= getFile(dbName+"/", oldImageFileName);
                            newFileDir.renameTo(oldFileDir);
                        }
                    }
                    else{
                        File newFileDir = getFile(dbName+"/", imageFileName);
                        File  oldFileDir= getFile(dbName+"/", oldImageFileName);
                        newFileDir.renameTo(oldFileDir);
                    }
                    imageEditPending = 0;
                    Toast.makeText(getApplicationContext(), "Image Edited and saved", Toast.LENGTH_SHORT).show();
                }
                imageCaptionField.setText("");
                // The grid is rebuilt from the database so the new image appears.
                runOnUiThread(refreshImagesTask);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                // On an IOException, the file named imageFileName is removed, and the exception
                // text is shown to the user.
                File f1 = getFile(dbName + "/", imageFileName);
                if (f1.exists()) {
                    f1.delete();
                }
                Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        } else {
            // A cancelled or other result drops a pending edit and clears the caption, so neither
            // carries over to the next capture.
            imageEditPending = 0;
            imageCaptionField.setText("");
        }
    }

}
