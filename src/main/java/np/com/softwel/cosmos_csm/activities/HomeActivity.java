/*
 * Runs the app's home screen, where cards start a new report, edit or delete saved reports, upload
 * a report, download reference data and open a map, each gated by in-memory flags for account,
 * D-year and sync state loaded from default shared preferences. Saved reports are listed by folder
 * name, and a name's first letter "U" sorts it into the uploaded tab. Before editing or uploading,
 * the chosen report's database is copied into the working database. Every network action first
 * runs CheckConnectivity, which reads pendingAction to start one chain: registration check then
 * FTP upload then the sync API call, a user check, road codes then construction types, or the
 * update check then APK download. The tasks hand results to each other through shared activity
 * fields (username, password, reportName, errorMessage, serverAppVersion, pDialog), so each field
 * must be set before the next task in its chain reads it.
 */
package np.com.softwel.cosmos_csm.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import np.com.softwel.cosmos_csm.CommonActivity;
import np.com.softwel.cosmos_csm.JSONParser;
import np.com.softwel.cosmos_csm.R;
import np.com.softwel.cosmos_csm.databases.ExternalDatabase;
import np.com.softwel.cosmos_csm.databases.InternalDatabase;
import np.com.softwel.cosmos_csm.models.ReportListviewModel;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all home-screen state in public fields that the inner AsyncTask and adapter classes read
 * and write directly. The static animation helpers take every view they need as a parameter, so
 * they share no instance state.
 */
public class HomeActivity extends CommonActivity {

    /**
     * Keeps a reference to this activity so the anonymous listeners and inner tasks can pass it
     * where a Context is needed, because inside those classes "this" means the listener or task.
     */
    public final Context context = this;
    /**
     * Waits for the next global layout pass, when the view's height is known, and then slides the
     * view down from one height above its place into its place. Example: height 300 sets
     * translationY to -300, and translationYBy(300) brings it back to 0 over 500 ms after a 200 ms
     * delay. The view stays GONE until the animation actually starts.
     */
    public static void animateViewFromBottomToTop(final View view) {
        ViewTreeObserver observer = view.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // removeOnGlobalLayoutListener exists only from API 16, which is why the callback
            // carries this annotation.
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            @Override
            public void onGlobalLayout() {
                // Removing the listener first makes the slide run once; otherwise every later
                // layout pass would reset the offset and start the animation again.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int viewHeight = view.getHeight();
                // Uses the measured height to place the view exactly one height above its resting
                // position before the animation moves it by the same amount.
                view.setTranslationY(-viewHeight);
                view.setVisibility(View.GONE);
                view.animate()
                        .translationYBy(viewHeight)
                        .setDuration(500)
                        .setStartDelay(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                view.setVisibility(View.VISIBLE);
                            }
                        })
                        .start();
            }
        });
    }
    /**
     * Puts the view one width to its left and animates it back to 0 while fading to full opacity
     * over 500 ms. slideRight sets alpha to 0 and makes the view visible before calling this, so
     * the view appears to slide and fade in together.
     */
    private static void slideRightNow(final View view) {
        view.setTranslationX(-view.getWidth());
        view.animate()
                .translationX(0)
                .setDuration(500)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    /**
     * Puts the view one height below its place and animates it up to 0 and full opacity at the
     * default duration, then makes sure it ends visible and fully opaque.
     */
    private static void slideUpNow(final View view) {
        view.setTranslationY(view.getHeight());
        view.animate()
                .translationY(0)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.VISIBLE);
                        view.setAlpha(1.0f);
                    }
                });
    }

    /**
     * Builds and shows the report picker for editing: two tabs list not-uploaded and uploaded
     * reports, a tap on a row records that report's full name, and Edit copies its database into
     * the working database and opens InitialDetailsEdit with the name as "dbname". A long press on
     * a row offers to delete that report's folder.
     */
    public void tabForEdit() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // TabHost.setup must run before any addTab call; this overload takes an activity manager,
        // and a fresh one is made for each dialog.
        LocalActivityManager localActivityManager = new LocalActivityManager(HomeActivity.this, true);
        View promptView = layoutInflater.inflate(R.layout.tab_layout_for_sync, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setView(promptView);
        tabReportListView = promptView.findViewById(R.id.tab_report_listview);
        uTabReportListView = promptView.findViewById(R.id.u_tab_report_listview);
        // Resets the selection each time the picker opens, so a reportName left over from an
        // earlier dialog does not count as a choice; only a tap in this dialog sets it back to 1.
        selectedState = 0;
        // Replaces notUploadedList and uploadedList with new lists, so it has to run before the
        // adapters below are built around those fields.
        tabLoadListViewData();
        ListviewAdapter1 tabadaper = new ListviewAdapter1(this, notUploadedList);
        tabReportListView.setAdapter(tabadaper);
        ListviewAdapter2 utabadaper = new ListviewAdapter2(this, uploadedList);
        uTabReportListView.setAdapter(utabadaper);

        tabHost = promptView.findViewById(R.id.report_tabhost);
        tabHost.setup(localActivityManager);
        tabReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The hidden backup_report_name view carries the full folder name, while
                // report_name shows only its first segment, so the full name is the one that later
                // locates the report's files.
                TextView tvBackupName = view.findViewById(R.id.backup_report_name);
                reportName = tvBackupName.getText().toString();
                selectedState = 1;
            }
        });
        uTabReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvBackupName = view.findViewById(R.id.backup_report_name);
                reportName = tvBackupName.getText().toString();
                selectedState = 1;
            }
        });


        // Each tab's content is one of the two list views from the same inflated layout, found by
        // id inside the tab host.
        TabHost.TabSpec spec = tabHost.newTabSpec("Not Uploaded");
        spec.setContent(R.id.tab_report_listview);
        spec.setIndicator("Not Uploaded");
        tabHost.addTab(spec);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("Uploaded");
        spec3.setContent(R.id.u_tab_report_listview);
        spec3.setIndicator("Uploaded");
        tabHost.addTab(spec3);

        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Edit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A value of 0 means no row was tapped since this dialog opened, so the
                        // user is asked to pick one instead of opening an empty edit.
                        if (selectedState == 0) {
                            AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                            dialogue.setTitle("Warning!!!!");
                            dialogue.setIcon(android.R.drawable.ic_dialog_alert);
                            dialogue.setMessage("No report selected. Please select a report.");
                            dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogue.show();
                        } else if (selectedState == 1) {


                            // The report database is copied into the working database before the
                            // edit screen starts; when the copy fails, only a toast is shown and
                            // no activity starts.
                            if (importDBFromSdCard()) {
                                Intent i = new Intent(HomeActivity.this, InitialDetailsEdit.class);
                                i.putExtra("dbname",reportName);
                                startActivity(i);
                            } else {
                                Toast.makeText(context, "File not imported please try again.", Toast.LENGTH_SHORT).show();
                            }

                        }

                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        // The picker is created here, before the long-press listeners are attached, so their
        // delete handlers can close it once the row they list is gone.
        final AlertDialog alertDialogforEdit = alertDialogBuilder.create();
        // Long-press on a not-uploaded row: stores that row's full name in reportName and asks for
        // confirmation before deleting its folder. Returning false leaves the long press marked as
        // not consumed.
        tabReportListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {
                TextView tvBackupName = v.findViewById(R.id.backup_report_name);
                TextView tvReportName = v.findViewById(R.id.report_name);
                final String tempReportName = tvReportName.getText().toString();
                TextView tvUpdateStatus = v.findViewById(R.id.update_status);
                TextView tvUpdateTime = v.findViewById(R.id.update_time);
                reportName = tvBackupName.getText().toString();
                AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                dialogue.setTitle("Alert!!!!");
                dialogue.setIcon(android.R.drawable.ic_dialog_alert);
                dialogue.setMessage("Are you sure you want to delete the report " + tvReportName.getText().toString() + " created on " + tvUpdateStatus.getText().toString() + "  " + tvUpdateTime.getText().toString() + "?\n\nNOTE: Deleting the report erases all files related to it.");

                // Delete sits on the dialog's negative button and Cancel on its positive one, so
                // the labels, not the button roles, say what each does.
                dialogue.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes two levels deep: plain files in the report folder, and for each
                        // direct subfolder its entries and then the subfolder itself. File.delete
                        // removes a directory only when it is empty, which is why the children go
                        // first and why anything nested deeper would keep a subfolder in place.
                        File dir = getFileFolder(reportName);

                        if (dir.isDirectory()) {
                            String[] children = dir.list();
                            for (int i = 0; i < children.length; i++) {
                                File a = new File(dir, children[i]);
                                if (a.isDirectory()) {
                                    String[] children2 = a.list();
                                    for (int j = 0; j < children2.length; j++) {
                                        new File(a, children2[j]).delete();
                                    }
                                    a.delete();
                                } else {
                                    new File(dir, children[i]).delete();
                                }
                            }
                        }
                        // Removes the report folder itself last, once its contents are gone.
                        dir.delete();
                        // Closes the whole picker, since its lists were built before the deletion
                        // and would still show the removed report.
                        alertDialogforEdit.dismiss();
                        Toast.makeText(HomeActivity.this, "Deleted " + tempReportName + " report successfully.", Toast.LENGTH_SHORT).show();
                    }
                });
                dialogue.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogue
                        .show();


                return false;

            }
        });
        // Same delete flow for the uploaded tab. Here each child is emptied first if it is a
        // directory and then deleted whichever kind it is.
        uTabReportListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View v, final int position, long id) {
                TextView tvBackupName = v.findViewById(R.id.backup_report_name);
                TextView tvReportName = v.findViewById(R.id.report_name);
                final String tempReportName = tvReportName.getText().toString();
                TextView tvUpdateStatus = v.findViewById(R.id.update_status);
                TextView tvUpdateTime = v.findViewById(R.id.update_time);
                reportName = tvBackupName.getText().toString();
                AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                dialogue.setTitle("Alert!!!!");
                dialogue.setIcon(android.R.drawable.ic_dialog_alert);
                dialogue.setMessage("Are you sure you want to delete the report " + tvReportName.getText().toString() + " created on " + tvUpdateStatus.getText().toString() + "  " + tvUpdateTime.getText().toString() + ".\n\nNOTE: Deleting the report erases all files related to it?");

                dialogue.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File dir = getFileFolder(reportName);

                        if (dir.isDirectory()) {
                            String[] children = dir.list();
                            for (int i = 0; i < children.length; i++) {
                                    File a = new File(dir, children[i]);
                                    if (a.isDirectory()) {
                                        for (String child : a.list()) {
                                            new File(a, child).delete();
                                        }
                                    }
                                    a.delete();
                            }
                        }
                        dir.delete();
                        alertDialogforEdit.dismiss();
                        Toast.makeText(HomeActivity.this, "Deleted " + tempReportName + " report successfully.", Toast.LENGTH_SHORT).show();
                    }
                });
                dialogue.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogue
                        .show();

                return false;

            }
        });
        alertDialogforEdit.show();

    }

    /**
     * Builds the same two-tab picker for upload, this time listing every report folder including
     * names ending in "E". Sync copies the chosen report into the working database, checks its
     * observations and, after a confirmation, starts the upload chain through CheckConnectivity
     * with pendingAction 1.
     */
    public void tabForSync() {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        LocalActivityManager localActivityManager = new LocalActivityManager(HomeActivity.this, true);
        View promptView = layoutInflater.inflate(R.layout.tab_layout_for_sync, null);
        AlertDialog.Builder alertDialogBuilderIS = new AlertDialog.Builder(context);
        alertDialogBuilderIS.setView(promptView);

        tabReportListView = promptView.findViewById(R.id.tab_report_listview);
        uTabReportListView = promptView.findViewById(R.id.u_tab_report_listview);
        selectedState = 0;
        // Unlike the edit picker, this loader does not drop names whose last character is "E", so
        // those reports can still be uploaded.
        tabLoadListViewDataForUpload();
        ListviewAdapter1 tabadaperIS = new ListviewAdapter1(this, notUploadedList);
        tabReportListView.setAdapter(tabadaperIS);
        ListviewAdapter2 utabadaperIS = new ListviewAdapter2(this, uploadedList);
        uTabReportListView.setAdapter(utabadaperIS);

        tabHost = promptView.findViewById(R.id.report_tabhost);
        tabHost.setup(localActivityManager);
        tabReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvBackupName = view.findViewById(R.id.backup_report_name);
                reportName = tvBackupName.getText().toString();
                selectedState = 1;
            }
        });
        uTabReportListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView tvBackupName = view.findViewById(R.id.backup_report_name);
                reportName = tvBackupName.getText().toString();
                selectedState = 1;
            }
        });

        TabHost.TabSpec spec = tabHost.newTabSpec("Not Uploaded");
        spec.setContent(R.id.tab_report_listview);
        spec.setIndicator("Not Uploaded");
        tabHost.addTab(spec);
        TabHost.TabSpec spec3 = tabHost.newTabSpec("Uploaded");
        spec3.setContent(R.id.u_tab_report_listview);
        spec3.setIndicator("Uploaded");
        tabHost.addTab(spec3);

        alertDialogBuilderIS
                .setCancelable(false)
                .setPositiveButton("Sync", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (selectedState == 0) {
                            AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                            dialogue.setTitle("Warning!!!!");
                            dialogue.setIcon(android.R.drawable.ic_dialog_alert);
                            dialogue.setMessage("No report selected. Please select a report.");

                            dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogue
                                    .show();
                        } else {
                            // Both counts stay 0 when the import fails, which sends the user to
                            // the "No observation is taken" message.
                            int nullObs = 0;
                            int rowCount = 0;

                            // The observation counts are read from the working database, so the
                            // chosen report must be copied into it first for the counts to
                            // describe that report.
                            if(importDBFromSdCard()) {
                                nullObs = externalDatabase.getEmptyObservationCount();
                                rowCount = externalDatabase.getRowCount("tbl_construction_observation_details");
                            }
                            // Upload goes ahead only with at least one observation row and no
                            // incomplete ones. Example: 3 rows with 1 incomplete shows the
                            // incomplete warning; 0 rows shows the no-observation message whatever
                            // nullObs is.
                            if (!(nullObs == 0 && rowCount > 0)) {
                                AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                                dialogue.setTitle("Alert!!!");
                                if(rowCount == 0) {
                                    dialogue.setMessage("No observation is taken.\nPlease fill at least one observation to upload.");
                                } else {
                                dialogue.setMessage("Some Observations of this file has not been completed.\nPlease complete if necessary else delete the observation.");
                                }
                                dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogue.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogue.show();
                            } else {
                                AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                                dialogue.setTitle("Alert!!!");
                                dialogue.setMessage("Are you sure you want to Upload project to server?\nIt may take some time to Upload.");
                                dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // pendingAction 1 makes CheckConnectivity reload the
                                        // stored credentials and start GetRegistrationDetail,
                                        // which in turn leads to UploadFile and then CallApi.
                                        pendingAction = 1;
                                        new CheckConnectivity().execute();
                                    }
                                });
                                dialogue.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogue
                                        .show();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilderIS.create();
        alertDialog.show();
    }

    /**
     * Rebuilds both lists from listOfFolders for the edit picker. A name whose last character is
     * "E" is skipped; otherwise a first character "U" puts it in the uploaded list and any other
     * character puts it in the not-uploaded list. Example: "U_SiteA_x_y" is uploaded, "SiteA_x_y"
     * is not uploaded, "SiteA_x_yE" is left out. Each name must be non-empty, because substring on
     * an empty name throws.
     */
    public void tabLoadListViewData() {

        notUploadedList = new ArrayList<ReportListviewModel>();
        uploadedList = new ArrayList<ReportListviewModel>();
        notUploadedList.clear();
        uploadedList.clear();
        folderNames = listOfFolders();
        // A null result from listOfFolders leaves both lists empty, so the picker shows two empty
        // tabs.
        if (folderNames != null) {
            ReportListviewModel rlvModel;
            for (int i = 0; i < folderNames.size(); i++) {
                String label = folderNames.get(i);
                String lastCharacter = label.substring(label.length() - 1);
                if (!lastCharacter.equals("E")) {
                    rlvModel = new ReportListviewModel();
                    rlvModel.setReport_name(label);
                    if (label.substring(0, 1).equals("U")) {
                        uploadedList.add(rlvModel);
                    } else if (!label.substring(0, 1).equals("U")) {
                        notUploadedList.add(rlvModel);
                    }
                }
            }
        }
    }

    /**
     * Same split as tabLoadListViewData but without the "E" filter, so every folder name appears
     * in one of the two lists.
     */
    public void tabLoadListViewDataForUpload() {

        notUploadedList = new ArrayList<ReportListviewModel>();
        uploadedList = new ArrayList<ReportListviewModel>();
        notUploadedList.clear();
        uploadedList.clear();
        folderNames = listOfFolders();
        if (folderNames != null) {
            ReportListviewModel rlvModel;
            for (int i = 0; i < folderNames.size(); i++) {
                String label = folderNames.get(i);
                rlvModel = new ReportListviewModel();
                rlvModel.setReport_name(label);
                if (label.substring(0, 1).equals("U")) {
                    uploadedList.add(rlvModel);
                } else if (!label.substring(0, 1).equals("U")) {
                    notUploadedList.add(rlvModel);
                }
            }
        }
    }


    public void installFile() {
        //SAVED FILE PATH
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "cosmos_csm.apk");
        // A package whose signature or package name does not match stops here with only a log
        // line; the user sees no message.
        if (!hasSameSignatureAsApp(file)) {
            Log.e("UpdateAPP", "Downloaded package does not match the installed app signature.");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri apkURI = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority is the package name plus ".provider", and it has to match a
            // FileProvider declared for this app for the URI to resolve.
            apkURI = FileProvider.getUriForFile(
                    getApplicationContext(),
                    getPackageName() + ".provider", file);
            // Marks the install request as not coming from an unknown source.
            intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        } else {
            apkURI = Uri.fromFile(file);
        }
        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The read grant lets the installer open the content URI, which it could not read
        // otherwise.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Compares the signing certificates of an APK file with those of the installed app. It returns
     * false when the archive cannot be parsed, has no signatures, declares a different package
     * name, or the installed package cannot be found. Arrays.equals compares position by position,
     * so it returns true only when both arrays hold equal signatures in the same order.
     */
    private boolean hasSameSignatureAsApp(File apk) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs a single ping to the host named by the csm.ping system property (with a built-in
     * default) and reports success only on exit code 0. waitFor blocks until the ping finishes,
     * which is why CheckConnectivity calls this from its background thread. Failing to start the
     * process or being interrupted both give false.
     */
    public boolean isOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 " + System.getProperty("csm.ping", "8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When the utility panel is open, Back closes it with the same steps as tapping the utility
     * card, instead of leaving. Otherwise it asks for confirmation and calls moveTaskToBack, which
     * sends the task to the background without finishing this activity.
     */
    @Override
    public void onBackPressed() {
        if (utilityExpanded) { // expanded
            tvUtility.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float, 0, 0, 0);
            slideDown(llUtility, 1, cvUtility);
            animateViewFromBottomToTop(llForms);
            utilityExpanded = false;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Alert!!");
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setMessage("Are you sure you want Exit?");
            builder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            moveTaskToBack(true);
                        }
                    });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Binds the card and layout views and creates both database helpers, so it must run after
     * setContentView. appVersion is later compared with the server's version string using
     * Objects.equals, so any difference, not only a lower local version, triggers the update
     * prompts.
     */
    public void init() {
        appVersion = "2.0.3";
        cvNewMonitoring = findViewById(R.id.cv_new_monitoring);
        cvEditMonitoring = findViewById(R.id.cv_edit_monitoring);
        cvUtility = findViewById(R.id.cv_utility);
        tvUtility = findViewById(R.id.tv_utility);
        llForms = findViewById(R.id.ll_forms);
        llUtility = findViewById(R.id.ll_utility);
        cvUpload = findViewById(R.id.cv_upload);
        cvSync = findViewById(R.id.cv_sync);
        cvViewMap = findViewById(R.id.cv_view_map);
        // Both helpers get the application context, so they do not hold on to this activity.
        externalDatabase = new ExternalDatabase(getApplicationContext());
        internalDatabase = new InternalDatabase(getApplicationContext());
    }

    public SharedPreferences preferences;
    public SharedPreferences.Editor preferencesEditor;
    public ExternalDatabase externalDatabase;
    public InternalDatabase internalDatabase;
    public EditText usernameEdit;
    public EditText passwordEdit;
    public TabHost tabHost;
    public ListView tabReportListView;
    public ListView uTabReportListView;
    /**
     * Set to 0 when an upload starts and to 1 only by the FTP completed callback;
     * UploadFile.onPostExecute reads it in place of the task's result.
     */
    public int uploadStatus = 0;
    /**
     * 1 only after a successful user check. While it is 0, the new, edit, upload and sync cards
     * show "Account Not Set".
     */
    public int userFlag = 0;
    /**
     * Becomes 1 only after the construction types are stored. New site, edit and map all require
     * it.
     */
    public int syncedFromServer = 0;
    /**
     * Tells CheckConnectivity which chain to start: 1 upload, 2 user check, 3 reference-data sync,
     * 4 app update check.
     */
    public int pendingAction = 0;
    /**
     * Starts as "0" and is overwritten only when a server response contains app_version, so
     * without that field every version comparison counts as a mismatch.
     */
    public String serverAppVersion = String.valueOf(0);
    public boolean utilityExpanded = false;
    /**
     * Written on background threads and shown in onPostExecute; each task clears it before its
     * request so an earlier message does not carry over.
     */
    public String errorMessage = "";
    /**
     * Full folder name of the selected report, including any "U_" prefix. The import, upload, API
     * call and rename all build their file names from it.
     */
    public String reportName;
    public String dYear = "";
    public String appVersion;
    public CardView cvNewMonitoring;
    public CardView cvEditMonitoring;
    public CardView cvUtility;
    public CardView cvUpload;
    public CardView cvSync;
    public CardView cvViewMap;
    public TextView tvUtility;
    public LinearLayout llForms;
    public LinearLayout llUtility;
    public ArrayList<ReportListviewModel> notUploadedList;
    public ArrayList<ReportListviewModel> uploadedList;
    /**
     * 0 until a row in the current picker is tapped, then 1.
     */
    public int selectedState;
    public String username;
    public String password;
    // For Update
    public UpdateApp updateApp;
    /**
     * Filled by the list loaders from listOfFolders; it can become null if that call returns null.
     */
    public List<String> folderNames = new ArrayList<String>();
    /**
     * Sets up the screen, loads the gating values from preferences into fields and wires each
     * card. The listeners read the fields, not the preferences, so code that changes a preference
     * also updates the matching field for the change to take effect without a restart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // permitAll turns off StrictMode's thread checks, including the one for network access on
        // the main thread, for this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        }

        init();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        username = preferences.getString("username", "");
        password = preferences.getString("password", "");
        userFlag = preferences.getInt("user_flag", 0);
        syncedFromServer = preferences.getInt("synced_from_server", 0);
        dYear = preferences.getString("dyear","");
        // New site checks in order: account set, D-year set, then synced from server, and shows
        // the first failing check's message.
        cvNewMonitoring.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userFlag == 0) {
                            alertMessage(context, "Account Not Set");
                        } else if (dYear.equals("")) {
                            alertMessage(context, "Please set D-year and then download from server");
                        } else {
                            if (syncedFromServer == 0) {
                                AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                                dialogue.setTitle("Warning!!!");
                                dialogue.setMessage("You have not synced from server. Please sync(download from server) before adding new site.");
                                dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogue.show();
                            } else {
                                Intent i = new Intent(HomeActivity.this, InitialDetailsActivity.class);
                                i.putExtra("direction", "cons");
                                startActivity(i);
                            }
                        }
                    }
                }
        );
        // Edit has the same three checks as new site, then opens the edit picker.
        cvEditMonitoring.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userFlag == 0) {
                            alertMessage(context, "Account Not Set");
                        } else if (dYear.equals("")) {
                            alertMessage(context, "Please set D-year and then download from server");
                        } else {
                            if (syncedFromServer == 0) {
                                AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                                dialogue.setTitle("Warning!!!");
                                dialogue.setMessage("You have not synced from server. Please download from server.");
                                dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialogue.show();
                            } else {
                                tabForEdit();
                            }
                        }
                    }
                }
        );
        // Toggles the utility panel. Expanding slides the forms up out of view and then slides
        // each utility view in from the left; collapsing slides the utility panel down and brings
        // the forms back down from above.
        cvUtility.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!utilityExpanded) { // expand
                            utilityExpanded = true;
                            tvUtility.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_down_float
                                    , 0, 0, 0);
                            // State 1 makes slidedup animate the utility card back to its resting
                            // place, then slide in llUtility because the expanded flag passed in
                            // is true.
                            slidedup(llForms, 1, cvUtility, new View[] {llUtility}, utilityExpanded);
                        } else {
                            tvUtility.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.arrow_up_float
                                    , 0, 0, 0);
                            slideDown(llUtility, 1, cvUtility);
                            animateViewFromBottomToTop(llForms);
                            utilityExpanded = false;
                        }
                    }
                }
        );
        // Upload needs only a configured account; the D-year and sync checks do not apply to it.
        cvUpload.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (userFlag == 0) {
                            alertMessage(context, "Account Not Set");
                        } else {
                            tabForSync();
                        }
                    }
                }
        );
        // After confirmation, pendingAction 3 makes CheckConnectivity start GetRoadCode, which
        // chains to GetConstructionType.
        cvSync.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (userFlag == 0) {
                            alertMessage(context, "Account Not Set");
                        } else if (dYear.equals("")) {
                            alertMessage(context, "Please set D-year and then download from server");
                        } else {
                            AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                            dialogue.setTitle("Alert!!!");
                            dialogue.setMessage("Are you sure you want to  Sync data from server?\nIt may take some time to sync.");
                            dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    pendingAction = 3;
                                    new CheckConnectivity().execute();
                                }
                            });
                            dialogue.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogue
                                    .show();
                        }
                    }
                }
        );

        // The map opens only when syncedFromServer is 1; any value other than 0 or 1 does nothing.
        cvViewMap.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (syncedFromServer == 1) {
                            Intent intent = new Intent(HomeActivity.this, Google_Map.class);
                            startActivity(intent);
                        } else if (syncedFromServer == 0) {
                            AlertDialog.Builder dialogue = new AlertDialog.Builder(HomeActivity.this);
                            dialogue.setTitle("Warning!!!");
                            dialogue.setMessage("You have not synced from server. Please sync from server.");
                            dialogue.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            dialogue.show();
                        }
                    }
                }
        );
    }

    private Menu menu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    /**
     * Dismisses dialogue_check if it exists, so that dialog is not left attached to a destroyed
     * window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialogue_check != null) {
            dialogue_check.dismiss();
            dialogue_check = null;
        }
    }

    /**
     * Handles the three menu items: set account (verified by the server), check for updates, and
     * set the D-year.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_set) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View promptView = layoutInflater.inflate(R.layout.user_detail, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptView);
            usernameEdit = promptView.findViewById(R.id.username);
            passwordEdit = promptView.findViewById(R.id.password);

            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String usernameTemp = preferences.getString("username", "");
            String passwordTemp = preferences.getString("password", "");
            usernameEdit.setText(usernameTemp);
            passwordEdit.setText(passwordTemp);

            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            preferencesEditor = preferences.edit();
                            // The stored credentials and flag are removed before verification, and
                            // userFlag drops to 0 at once. They are saved again only by a
                            // successful GetUserDetail, so a failed check leaves the account
                            // unset.
                            preferencesEditor.remove("username");
                            preferencesEditor.remove("password");
                            preferencesEditor.remove("user_flag");
                            preferencesEditor.commit();
                            userFlag = 0;

                            String enteredUsername = usernameEdit.getText().toString();
                            String enteredPassword = passwordEdit.getText().toString();
                            // An empty username or password skips the server check and leaves the
                            // account unset.
                            if (enteredUsername.equals("") || enteredPassword.equals("")) {
                                userFlag = 0;
                                Toast.makeText(HomeActivity.this, "Username or Password is Empty", Toast.LENGTH_SHORT).show();
                            } else {
                                // The typed values go into the fields so GetUserDetail can send
                                // them; they are not stored until the server accepts them.
                                username = enteredUsername;
                                password = enteredPassword;
                                // pendingAction 2 makes CheckConnectivity start GetUserDetail.
                                pendingAction = 2;
                                new CheckConnectivity().execute();
                            }
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            return true;
        }


        if (id == R.id.action_update) {
            // pendingAction 4 makes CheckConnectivity dismiss its dialog and start CheckAppUpdate.
            pendingAction = 4;
            new CheckConnectivity().execute();
            return true;
        }

        if (id == R.id.action_set_dyear) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View promptView = layoutInflater.inflate(R.layout.set_dyear, null);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.setView(promptView);
            final Spinner spDyear = promptView.findViewById(R.id.sp_dyear);
            // The spinner offers one value, and both branches below select index 0.
            String dyears[] = {"2021/22"};
            ArrayAdapter<String> dyearAdapter = new ArrayAdapter<String>(context, R.layout.spinner_bg, dyears);
            dyearAdapter.setDropDownViewResource(R.layout.dropdown_spinner_bg);
            spDyear.setAdapter(dyearAdapter);
            SharedPreferences dyearPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String dyear = dyearPreferences.getString("dyear", "");
            if (!dyear.isEmpty() && dyear.equals("2021/22")) {
                spDyear.setSelection(0);
            } else {
                spDyear.setSelection(0);
            }



            alertDialogBuilder
                    .setCancelable(false)
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            preferencesEditor = preferences.edit();
                            // Removes and commits first, then writes the new value with the same
                            // editor and applies it. The field is set as well, so the D-year
                            // checks pass right away.
                            preferencesEditor.remove("dyear");
                            preferencesEditor.commit();
                            dYear = spDyear.getSelectedItem().toString().trim();
                            preferencesEditor.putString("dyear", dYear);
                            preferencesEditor.apply();
                            alertMessage(context, "The dyear sets up correctly");
                        }
                    })
                    .setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Created by CheckConnectivity.onPreExecute and reused by the tasks it starts, which only
     * change its message and dismiss it at the end of their chain. Those tasks therefore rely on
     * CheckConnectivity having run first.
     */
    private ProgressDialog pDialog;

    private ProgressDialog pDialog_update;
    private ProgressDialog pDialog_Ftp;
    private ProgressDialog dialog_call_api;
    private ProgressDialog dialogue_check;
    // service and connectivity-check addresses; a run points them at another host with these properties
    static final String SERVER = System.getProperty("csm.server", "http://csm-server.example");
    static final String CHECK_URL = System.getProperty("csm.check", "http://www.google.com.np");
    private static final String url_bridge_code_update = "http://bridge-server.example/service/check_sync";
    /**
     * The service endpoints are paths appended to SERVER, so setting csm.server moves all of them
     * together, along with the APK download URL.
     */
    private static final String url_call_api = SERVER + "/csm/service/sync_api";
    private static final String url_getRegistrationInfo = SERVER + "/csm/service/check_user";
    private static final String url_get_roadcode = SERVER + "/csm/service/get_roadcode";
    private static final String url_check_type_sync = SERVER + "/csm/service/check_type_sync";
    public JSONParser jsonParser = new JSONParser();
    private static final String url_getAppVersion = SERVER + "/csm/service/check_version";
    private static final String url_check_user = SERVER + "/csm/service/check_user";

    /**
     * Opens a fresh output stream for cosmos_csm.apk in the public Downloads folder. From Android
     * Q on, it deletes every MediaStore download entry with that display name and inserts a new
     * one, so the new file can take the plain name that installFile later opens by path. Earlier
     * versions delete and recreate the file directly. Returns null when the stream cannot be
     * opened.
     */
    public FileOutputStream saveFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.DISPLAY_NAME, "cosmos_csm.apk");
            values.put(MediaStore.Downloads.MIME_TYPE, "application/vnd.android.package-archive");
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            // Matches by display name only, so every earlier copy of the APK among the app's
            // Downloads entries is removed, wherever it sits.
            Cursor existing = resolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Downloads._ID},
                    MediaStore.Downloads.DISPLAY_NAME + "= ?", new String[]{"cosmos_csm.apk"}, null);
            if (existing != null) {
                while (existing.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, existing.getLong(0)), null, null);
                }
                existing.close();
            }
            Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            try {
                // The resolver's stream for a MediaStore file is backed by a file descriptor,
                // which is what the cast to FileOutputStream relies on.
                return (FileOutputStream)resolver.openOutputStream(uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }

        } else {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
            File file = new File(path, "cosmos_csm.apk");
            if (file.exists()){
                file.delete();
            }
            try {
                return new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        }
    }







    private String user_type = "";
    private String observer_name = "";







    /**
     * Checks the stored credentials with the server before an upload and turns the JSON reply into
     * a flag for onPostExecute. Flag 110 starts UploadFile, 2 means an inactive account, 3 wrong
     * credentials, 4 a shown errorMessage, and 0 or 5 other outcomes. In cases 0, 2 and 3, a
     * version mismatch takes priority and sends the user through the user check again.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetRegistrationDetail extends AsyncTask<String, String, Integer> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Integer doInBackground(String... params) {
            // Stays 0 when the server returns a success code other than 1, 2 or 3. A JSONException
            // sets 5, which falls to the default toast.
            Integer flag = 0;
            int success = 0;
            errorMessage = "";
            try {
                ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                paramsList.add(new BasicNameValuePair("email", username.trim()));
                paramsList.add(new BasicNameValuePair("password", password));
                JSONObject json = jsonParser.makeHttpRequest(url_getRegistrationInfo, "POST", paramsList);
                if (json != null) {
                    Log.d("Single Record Details", json.toString());
                    success = json.getInt("success");
                    if (json.has("app_version")) {
                        // Recorded even on failure codes so onPostExecute can prompt for an update
                        // whatever the account status.
                        serverAppVersion = json.getString("app_version");
                    }
                    if (success == 1) {
                        // Success is not enough: the report folder must still contain its database
                        // file under the report's own name, or the upload is refused with "No
                        // files found".
                        if (getFile(reportName,reportName+ ".db").exists())
                        {
                            flag = 110;
                        } else {
                            flag = 4;
                            errorMessage = "No files found";
                        }


                    } else if (success == 2) {
                        flag = 2;
                    } else if (success == 3) {
                        flag = 3;
                    }
                } else {
                    flag = 4;

                    errorMessage = "No response from server";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Exception caught: " + e.toString();
                flag = 5;
            }
            return flag;
        }

        @Override
        public void onPostExecute(Integer flag) {
            // The connectivity dialog is dismissed before branching; UploadFile opens its own
            // progress dialog.
            pDialog.dismiss();
            switch (flag) {
                case 0:
                    // serverAppVersion keeps "0" when the reply lacked app_version, so that case
                    // also shows the update prompt here instead of "Unregistered Device".
                    if (!Objects.equals(serverAppVersion, appVersion)) {
                        AlertDialog.Builder myalert = new AlertDialog.Builder(HomeActivity.this);
                        myalert.setTitle("Alert!!!");
                        myalert.setCancelable(false);
                        myalert.setMessage("Your app version is less than the latest version of the app. Please update the app.");

                        myalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingAction = 2;
                                new CheckConnectivity().execute();
                            }
                        });
                        myalert.show();
                    } else {
                        alertMessage(context, "Unregistered Device");
                    }
                    break;
                case 110:
                    // Starts the FTP upload of the report database named by reportName.
                    new UploadFile().execute();
                    break;
                case 2:
                    if (!Objects.equals(serverAppVersion, appVersion)) {
                        AlertDialog.Builder myalert = new AlertDialog.Builder(HomeActivity.this);
                        myalert.setTitle("Alert!!!");
                        myalert.setCancelable(false);
                        myalert.setMessage("Your app version is less than the latest version of the app. Please update the app.");

                        myalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingAction = 2;
                                new CheckConnectivity().execute();
                            }
                        });
                        myalert.show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Inactive Account", Toast.LENGTH_LONG).show();
                    }
                    break;
                case 3:
                    if (!Objects.equals(serverAppVersion, appVersion)) {
                        AlertDialog.Builder myalert = new AlertDialog.Builder(HomeActivity.this);
                        myalert.setTitle("Alert!!!");
                        myalert.setCancelable(false);
                        myalert.setMessage("Your app version is less than the latest version of the app. Please update the app.");

                        myalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                pendingAction = 2;
                                new CheckConnectivity().execute();
                            }
                        });
                        myalert.show();
                    } else {
                        alertMessage(context, "Incorrect username or password");
                    }
                    break;
                case 4:
                    // Shows the message set in doInBackground, either the missing-file text or the
                    // no-response text.
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                    break;

                case 111:
                    AlertDialog.Builder myalert = new AlertDialog.Builder(HomeActivity.this);
                    myalert.setTitle("Error!!!");
                    myalert.setMessage("Zip file is corrupted, Please try to sync again");                    myalert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    myalert.show();
                    break;
                default:
                    Toast.makeText(context, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    //=====SYNC ROAD CODE=========================//
    @SuppressLint("StaticFieldLeak")
    public class GetRoadCode extends AsyncTask<String, String, Boolean> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // The dialog is already showing from CheckConnectivity; only its text changes.
            pDialog.setMessage("Fetching Road codes.......");
        }
        /**
         * Downloads road codes and the district lookup for this username and D-year and replaces
         * tbl_road_code and tbl_road_lut. It returns true only when both inserts report success;
         * every failure leaves a message in errorMessage for the toast.
         */
        @Override
        public Boolean doInBackground(String... params) {
            try {
                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                paramsList.add(new BasicNameValuePair("username", username.trim()));
                paramsList.add(new BasicNameValuePair("dyear", dYear));
                errorMessage = "";
                JSONObject json = jsonParser.makeHttpRequest(url_get_roadcode, "GET", paramsList);
                if (json != null) {
                    Log.d("Single Record Details", json.toString());
                    if (json.getInt("success") == 1) {
                        try {
                            JSONArray parent = json.getJSONArray("road_code");
                            // All road-code rows are parsed before the table is emptied, so a
                            // malformed entry in this array leaves the old road codes in place.
                            ContentValues[] records = new ContentValues[parent.length()];
                            for (int i = 0; i < parent.length(); i++) {
                                JSONObject c = parent.getJSONObject(i);
                                // Storing each json item in variable
                                String road_code = c.getString("road_code").trim();
                                String road_name = c.getString("road_name").trim();
                                String road_class = c.getString("road_class").trim();
                                String dcode = c.getString("dcode").trim();
                                String dyear = c.getString("dyear").trim();
                                ContentValues recordValue = new ContentValues();
                                recordValue.put("road_code", road_code);
                                recordValue.put("road_name", road_name);
                                recordValue.put("road_class", road_class);
                                recordValue.put("dcode",dcode);
                                recordValue.put("dyear",dyear);
                                records[i] = recordValue;
                            }
                            // The road-code table is replaced before the lookup array is parsed,
                            // so an error in road_lut leaves new road codes alongside the old
                            // lookup rows.
                            internalDatabase.emptyTable("tbl_road_code");
                            boolean stored = internalDatabase.insertData(records, "tbl_road_code", new String[]{"road_code", "road_name", "road_class","dcode","dyear"});
                            JSONArray districtLut = json.getJSONArray("road_lut");
                            ContentValues[] districtRecords = new ContentValues[districtLut.length()];
                            for (int i=0; i<districtLut.length();i++) {
                                JSONObject c = districtLut.getJSONObject(i);
                                int id = c.getInt("id");
                                String districtcode = c.getString("districtcode");
                                String districtname = c.getString("districtname");
                                String regionname = c.getString("regionname");
                                ContentValues recordValue = new ContentValues();
                                recordValue.put("id", id);
                                // The lookup maps districtcode to dcode, regionname to st_name and
                                // districtname to lga_name.
                                recordValue.put("dcode", districtcode);
                                recordValue.put("st_name", regionname);
                                recordValue.put("lga_name", districtname);
                                districtRecords[i] = recordValue;
                            }
                            internalDatabase.emptyTable("tbl_road_lut");
                            // insertData is evaluated before the earlier result, so the lookup is
                            // stored even when the road-code insert failed, and the result is true
                            // only when both succeeded.
                            stored = internalDatabase.insertData(districtRecords,"tbl_road_lut",new String[]{"id","dcode","st_name","lga_name"}) && stored;

                            if (stored) {
                                errorMessage = "Road Sync Complete";
                                return true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorMessage = e.getMessage();
                            return false;
                        }
                    } else {
                        // A non-success reply with a "message" shows that message; one without it
                        // falls through to the generic text below.
                        if (json.has("message")) {
                            errorMessage = json.getString("message");
                        }
                    }
                } else {
                    errorMessage = "No response from server";
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Exception caught: " + e.toString();
                return false;
            }
            // Reached when the server reports failure without a message or an insert returns
            // false, so there is always something to show.
            if (errorMessage.equals("")) {
                errorMessage = "Something went wrong.";
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean yes) {
            super.onPostExecute(yes);
            // On success the progress dialog stays open, because GetConstructionType reuses it and
            // dismisses it at the end of the chain.
            if (yes) {
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                new GetConstructionType().execute();
            } else {
                pDialog.dismiss();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //=====SYNC CONSTRUCTION TYPE=========================//
    @SuppressLint("StaticFieldLeak")
    public class GetConstructionType extends AsyncTask<String, String, Boolean> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Fetching Construction Types.......");
        }
        /**
         * Downloads the observation types and replaces tbl_construction_type. Only a successful
         * insert returns true; other outcomes set errorMessage the same way GetRoadCode does.
         */
        @Override
        public Boolean doInBackground(String... params) {
            try {
                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                paramsList.add(new BasicNameValuePair("sql", "Request"));
                errorMessage = "";
                JSONObject json = jsonParser.makeHttpRequest(url_check_type_sync, "GET", paramsList);
                if (json != null) {
                    Log.d("Single Record Details", json.toString());
                    if (json.getInt("success") == 1) {
                        try {
                            JSONArray parent = json.getJSONArray("observation_type");
                            ContentValues[] records = new ContentValues[parent.length()];
                            for (int i = 0; i < parent.length(); i++) {
                                JSONObject c = parent.getJSONObject(i);
                                // Storing each json item in variable
                                String type = c.getString("type");
                                String obsCateg = c.getString("category");
                                ContentValues recordValue = new ContentValues();
                                recordValue.put("type", type);
                                recordValue.put("observation_category", obsCateg);
                                records[i] = recordValue;
                            }
                            // Rows are parsed before emptying the table, so a JSON error leaves
                            // the old types in place.
                            internalDatabase.emptyTable("tbl_construction_type");
                            if (internalDatabase.insertData(records, "tbl_construction_type", new String[]{"type", "observation_category"})) {
                                errorMessage = "Sync Complete";
                                return true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorMessage = e.getMessage();
                            return false;
                        }
                    } else {
                        if (json.has("message")) {
                            errorMessage = json.getString("message");
                        }
                    }
                } else {
                    errorMessage = "No response from server";
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Exception caught: " + e.toString();
                return false;
            }
            if (errorMessage.equals("")) {
                errorMessage = "Something went wrong.";
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean yes) {
            super.onPostExecute(yes);
            // This is where the app becomes synced: the field and the synced_from_server
            // preference are both set to 1, unlocking new site, edit and map.
            if (yes) {
                pDialog.dismiss();
                syncedFromServer = 1;
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                preferencesEditor = preferences.edit();
                preferencesEditor.putInt("synced_from_server",syncedFromServer);
                preferencesEditor.apply();
                alertMessage(context, errorMessage);
            } else {
                pDialog.dismiss();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    //===============
    @SuppressLint("StaticFieldLeak")
    public class CheckConnectivity extends AsyncTask<String, Integer, Boolean> {
        /**
         * Shows the shared progress dialog that the follow-on tasks keep using; it is not
         * cancelable, so it stays until a task dismisses it.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(HomeActivity.this);
            pDialog.setMessage("Checking Internet Connection.....");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Looks for a connected Wi-Fi or mobile network and checks real reachability. It sends an
         * HTTP request to CHECK_URL with a 10-second connect timeout and falls back to isOnline's
         * ping. It returns true at the first network that passes either test, and false when none
         * does.
         */
        @Override
        public Boolean doInBackground(String... params) {
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo[] netInfo = connManager.getAllNetworkInfo();
            // Network types are compared ignoring case; any other type is skipped.
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                    if (ni.isConnected()) {
                        try {
                            URL url = new URL(CHECK_URL);
                            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            urlc.setConnectTimeout(10000);
                            urlc.connect();
                            int code_ = urlc.getResponseCode();
                            urlc.disconnect();
                            // Only a 200 response counts; any other code, or an exception, moves
                            // on to the ping fallback.
                            if (code_ == HttpURLConnection.HTTP_OK) {
                                return true;
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return true;
                        }
                    }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected()) {
                        try {
                            URL url = new URL(CHECK_URL);
                            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                            urlc.setConnectTimeout(10000);
                            urlc.connect();
                            int code_ = urlc.getResponseCode();
                            urlc.disconnect();
                            if (code_ == HttpURLConnection.HTTP_OK) {
                                return true;
                            }
                        } catch (MalformedURLException e1) {
                            e1.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (isOnline()) {
                            return true;
                        }
                    }
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean yes) {
            super.onPostExecute(yes);
            if (yes) {
                // Each pendingAction value starts one task. For 1 to 3 the progress dialog stays
                // up for that chain to dismiss; for 4 it is dismissed here because CheckAppUpdate
                // shows its own.
                if (pendingAction == 1) {
                    preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The upload reloads the stored credentials, so values typed into the account
                    // dialog are used only once a user check has saved them.
                    username = preferences.getString("username", "");
                    password = preferences.getString("password", "");

                    new GetRegistrationDetail().execute();
                }
                if (pendingAction == 2) {
                    new GetUserDetail().execute();
                }
                if (pendingAction == 3) {
                    new GetRoadCode().execute();
                }
                if (pendingAction == 4) {
                    pDialog.dismiss();
                    new CheckAppUpdate().execute();
                }
            } else {
                pDialog.dismiss();
                alertMessage(context, "No Internet Connection!!");
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetUserDetail  extends AsyncTask<String, String, String> {
        /**
         * Reuses the dialog from CheckConnectivity and only changes its message.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog.setMessage("Checking User and Fetching States......");
        }

        /**
         * Posts the typed credentials to check_user. On success it sets userFlag to 1, saves the
         * credentials and flag, replaces tbl_lga from "regions" and stores any "flag" value as
         * "imie". onPostExecute only closes the dialog and, on a version mismatch, offers the
         * update check; it shows no message for a rejected login.
         */
        @Override
        public String doInBackground(String... params) {

            // The Runnable is invoked with run() rather than on a new Thread, so all of its work
            // executes synchronously on this task's background thread before doInBackground
            // returns.
            new Runnable() {
                @Override
                public void run() {
                    JSONParser jsonParser = new JSONParser();
                    JSONObject jsonObject = null;
                    try {
                        List<NameValuePair> paramList = new ArrayList<>();
                        paramList.add(new BasicNameValuePair("email",username.trim()));
                        paramList.add(new BasicNameValuePair("password",password));
                        jsonObject = jsonParser.makeHttpRequest(url_check_user,"POST",paramList);
                        if (jsonObject == null) {
                            return;
                        }
                        int yes = jsonObject.getInt("success");
                        if (jsonObject.has("app_version")) {
                            serverAppVersion = jsonObject.getString("app_version");
                        }
                        if (yes == 1) {
                            // Written on the background thread and read by the card listeners on
                            // the UI thread after this task ends.
                            userFlag = 1;
                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("username", username)
                                    .putString("password", password).putInt("user_flag", userFlag).apply();
                            JSONArray parent = jsonObject.getJSONArray("regions");
                            ContentValues[] records = new ContentValues[parent.length()];
                            for (int i = 0; i < parent.length(); i++) {
                                JSONObject c = parent.getJSONObject(i);
                                String nameSt = c.getString("st_name");
                                int codeSt = c.getInt("st_code");
                                String dCode = c.getString("dcode");
                                // districtName reads "st_name", the same key as nameSt. state_code
                                // and lga_name both get st_name, lga_code gets st_code, and zone
                                // gets dcode in upper case.
                                String districtName = c.getString("st_name");
                                ContentValues recordValue = new ContentValues();
                                recordValue.put("lga_code", codeSt);
                                recordValue.put("state_code", nameSt);
                                recordValue.put("lga_name", districtName);
                                recordValue.put("zone", dCode. toUpperCase());
                                records[i] = recordValue;
                            }

                            String[] cols = new String[]{"lga_code", "state_code", "lga_name","zone"};
                            internalDatabase.emptyTable("tbl_lga");
                            internalDatabase.insertData(records, "tbl_lga", cols);
                            if (jsonObject.has("flag")) {
                                SharedPreferences savePref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                SharedPreferences.Editor savePrefEditor = savePref.edit();
                                savePrefEditor.putString("imie", jsonObject.getString("flag").toString());
                                savePrefEditor.apply();
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.run();

            return null;
        }

        @Override
        public void onPostExecute(String yes) {
            super.onPostExecute(yes);
            pDialog.dismiss();
            // The prompt also appears after a failed check or no response at all, because
            // serverAppVersion then keeps its previous value, which starts as "0".
            if (!Objects.equals(serverAppVersion, appVersion)) {
                AlertDialog.Builder myalert = new AlertDialog.Builder(HomeActivity.this);
                myalert.setTitle("Alert!!!");
                myalert.setMessage("Your app version is less than the latest version of the app. Please update the app.");
                myalert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingAction = 4;
                        new CheckConnectivity().execute();
                    }
                });
                myalert.show();
            }
        }
    }


    //===============


    public static class FTPUtility {

        /**
         * The private constructor keeps this a holder for static helpers only.
         */
        private FTPUtility() {
        }

        /**
         * Opens an FTP session in binary mode on the port from the csm.ftp.port system property
         * (21 when unset) and logs in. Any failure during connect or login is logged and turns the
         * result into null, so callers have to check for null before use.
         */
        public static FTPClient connect(String server, String username, String password) {
            FTPClient client = new FTPClient();
            Log.d("FTP", "Connecting to " + server);

            try {
                client.setType(FTPClient.TYPE_BINARY);
                client.connect(server, Integer.getInteger("csm.ftp.port", 21));
                client.login(username, password);
            } catch (Exception e) {
                e.printStackTrace();
                client = null;
            }
            return client;
        }
    }

    //===============
    @SuppressLint("StaticFieldLeak")
    public class UploadFile extends AsyncTask<String, Integer, Boolean> {
        /**
         * The private constructor still lets this activity create the task, since an outer class
         * can reach its inner class's private members.
         */
        private UploadFile() {
        }

        @Override
        public void onPreExecute() {
            pDialog_Ftp = new ProgressDialog(context);
            pDialog_Ftp.setMessage("Uploading..");
            pDialog_Ftp.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog_Ftp.setCancelable(false);
            pDialog_Ftp.show();
        }

        /**
         * Connects to the FTP host named by system properties, moves to /csm/file_zip (creating it
         * when the change fails) and uploads the selected report's database. The result comes back
         * through uploadStatus, which only the completed callback sets to 1; the returned Boolean
         * is always null. When connect yields null, the directory calls throw and the outer catch
         * records the message, leaving uploadStatus at 0.
         */
        @Override
        public Boolean doInBackground(String... params) {

            String server = System.getProperty("csm.ftp.host", "csm-server.example");
            String username = System.getProperty("csm.ftp.user", "FTP_USERNAME");
            String password = System.getProperty("csm.ftp.password", "FTP_PASSWORD");
            String remoteDirectory = "/csm/file_zip";
            uploadStatus = 0;

            FTPClient client = null;
            try {
                client = FTPUtility.connect(server, username, password);
                try {
                    client.changeDirectory(remoteDirectory);
                } catch (Exception e) {
                    client.createDirectory(remoteDirectory);
                    client.changeDirectory(remoteDirectory);
                }

                if (client != null) {
                    try {
                        // The path is built from the report folder (with a trailing slash) and the
                        // database named after the report, the same file GetRegistrationDetail
                        // checked for.
                        File f = getFile(reportName + "/", reportName + ".db");
                        final long fileSize = f.length();
                        Log.d("FTPSync", "File Size: " + fileSize);
                        // Reports the upload progress and marks the upload as done when it completes
                        client.upload(f, new FTPDataTransferListener() {
                            long uploadedBytes = 0;

                            @Override
                            public void started() {
                            }

                            @Override
                            public void transferred(int length) {
                                uploadedBytes += length;
                                if (fileSize > 0) {
                                    // Progress is computed in long arithmetic and only when the
                                    // size is positive, avoiding division by zero. Example: 512
                                    // bytes sent of 2048 gives 512*100/2048 = 25.
                                    publishProgress((int) (uploadedBytes * 100 / fileSize));
                                }
                            }

                            @Override
                            public void completed() {
                                // upload blocks until the transfer ends, so this flag is set
                                // before doInBackground returns and onPostExecute reads it.
                                uploadStatus = 1;
                            }

                            @Override
                            public void aborted() {
                            }

                            @Override
                            public void failed() {
                            }
                        });
                    } catch (Exception e) {
                        errorMessage = "Error 1: " + e.getMessage();
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                errorMessage = "Error 1: " + e.getMessage();
                uploadStatus = 0;
                e.printStackTrace();
            } finally {
                try {
                    if (client != null)
                        client.disconnect(true);
                } catch (Exception e1) {
                    errorMessage = "Error 2: " + e1.getMessage();
                    uploadStatus = 0;
                    e1.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            int p = values[0];
            // Only values under 100 reach the bar; once the transfer finishes, the dialog is
            // dismissed in onPostExecute.
            if (p < 100) {
                pDialog_Ftp.setProgress(p);
            }
            super.onProgressUpdate(values);
        }

        @Override
        public void onPostExecute(Boolean b) {
            pDialog_Ftp.dismiss();
            // After a completed transfer, CallApi asks the server to process the uploaded file;
            // otherwise the alert carries whatever errorMessage the upload left.
            if (uploadStatus == 1) {
                pDialog_Ftp.dismiss();
                new CallApi().execute();
            } else {
                pDialog_Ftp.dismiss();
                alertMessage(context, "Uploaded but failed to sync.\n" + errorMessage);
            }
        }

    }

    /**
     * FTP transfer listener that hides the upload card while a transfer runs and shows it again on
     * completion, abort or failure. On completion it also dismisses the shared progress dialog.
     */
    public class MyTransferListener implements FTPDataTransferListener {
        @Override
        public void started() {
            cvUpload.setVisibility(View.GONE);
            // Transfer started
        }
        @Override
        public void transferred(int length) {
            // Yet other length bytes has been transferred since the last time this
            // method was called
        }
        @Override
        public void completed() {
            cvUpload.setVisibility(View.VISIBLE);
            pDialog.dismiss();
            // Transfer completed
        }

        @Override
        public void aborted() {
            cvUpload.setVisibility(View.VISIBLE);
            Toast.makeText(getBaseContext()," transfer aborted please try again...",Toast.LENGTH_SHORT).show();
            // Transfer aborted
        }

        @Override
        public void failed() {
            cvUpload.setVisibility(View.VISIBLE);
            // Transfer failed
            System.out.println(" failed ...");
        }

    }

    //===============
    @SuppressLint("StaticFieldLeak")
    public class UpdateApp extends AsyncTask<String, Integer, Object> {

        /**
         * Set only through setContext; doInBackground does not read it and works through the
         * activity's methods instead.
         */
        private Context context;

        public void setContext(Context contextf) {
            context = contextf;
        }

        /**
         * Downloads the URL in arg0[0] with a GET and streams it in 1 KB chunks into the stream
         * from saveFile. Both streams close through try-with-resources and the connection is
         * closed in finally. On success it dismisses the update dialog and calls installFile from
         * this background thread. Any exception, including a null stream from saveFile, is logged
         * and only the dialog is dismissed.
         */
        @Override
        public Object doInBackground(String... arg0) {
            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                try (FileOutputStream f = saveFile(); InputStream in = c.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int len1 = 0;

                    while ((len1 = in.read(buffer)) != -1) {
                        f.write(buffer, 0, len1);
                    }
                } finally {
                    c.disconnect();
                }
                pDialog_update.dismiss();
                installFile();

            } catch (Exception e) {
                Log.e("UpdateAPP", "Update error! " + e.getMessage());
                pDialog_update.dismiss();
            }
            return null;
        }
    }
    //===============
    @SuppressLint("StaticFieldLeak")
    public class CheckAppUpdate extends AsyncTask<String, String, Boolean> {
        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            pDialog_update = new ProgressDialog(HomeActivity.this);
            pDialog_update.setMessage("Checking for updates.....");
            pDialog_update.setIndeterminate(false);
            pDialog_update.setCancelable(false);
            pDialog_update.show();
        }

        /**
         * Fetches the server's app version. It returns true whenever a JSON reply arrives, even
         * without app_version, in which case serverAppVersion keeps its previous value; only a
         * missing reply or a JSON error gives false.
         */
        @Override
        public Boolean doInBackground(String... params) {
            errorMessage = "";
            try {
                ArrayList<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                JSONObject json = jsonParser.makeHttpRequest(url_getAppVersion, "GET", paramsList);
                if (json != null) {
                    Log.d("Single Record Details", json.toString());
                    if (json.has("app_version")) {
                        serverAppVersion = json.getString("app_version");
                    }
                    return true;
                } else {
                    errorMessage = "No Response from server.";
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = e.getMessage();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            if (success) {
                // Stores the server version under "app_version". This uses the preferences field
                // loaded in onCreate.
                preferencesEditor = preferences.edit();
                preferencesEditor.putString("app_version", serverAppVersion);
                preferencesEditor.apply();
                // On a mismatch the update dialog stays shown while the user decides; Yes starts
                // the download, and UpdateApp dismisses the dialog when it finishes or fails.
                if (!Objects.equals(serverAppVersion, appVersion)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HomeActivity.this);
                    builder.setTitle("Update for the app is available");
                    builder.setMessage("Do you want to update your COSMOS app?? It may take some time.");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            new UpdateApp().execute(SERVER + "/csm/update/cosmos_csm.apk");
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pDialog_update.dismiss();
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    pDialog_update.dismiss();
                    Toast.makeText(HomeActivity.this,"No Update Available", Toast.LENGTH_LONG).show();
                }
            } else {
                pDialog_update.dismiss();
                alertMessage(HomeActivity.this, "No Internet connection");
            }
        }
    }
    //===============
    @SuppressLint("StaticFieldLeak")
    public class CallApi extends AsyncTask<String, String, Boolean> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            dialog_call_api = new ProgressDialog(context);
            dialog_call_api.setMessage("Syncronizing.......");
            dialog_call_api.setIndeterminate(true);
            dialog_call_api.setCancelable(false);
            dialog_call_api.show();
        }

        /**
         * Asks the server to process the uploaded file. It sends the username, the database file
         * name and a fixed version value "2", and returns true only on success 1; any other reply
         * leaves the server's message or a default text in errorMessage.
         */
        @Override
        public Boolean doInBackground(String... params) {
            // The file name is reportName plus ".db", the same name UploadFile sent, including any
            // "U_" prefix.
            String databaseFilePath = reportName + ".db";
            try {
                List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
                paramsList.add(new BasicNameValuePair("username", username.trim()));
                paramsList.add(new BasicNameValuePair("file_name", databaseFilePath));
                paramsList.add(new BasicNameValuePair("version", "2"));
                errorMessage = "";
                JSONObject json = jsonParser.makeHttpRequest(url_call_api, "GET", paramsList);
                if (json != null) {
                    Log.d("Single Record Details", json.toString());
                    int success = json.getInt("success");
                    if (success == 1) {
                        return true;
                    } else {
                        if (json.has("message")) {
                            errorMessage = json.getString("message");
                        }
                    }
                } else {
                    errorMessage = "No response from server";
                    return false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                errorMessage = "Exception caught: " + e.toString();
                return false;
            }
            if (errorMessage.equals("")) {
                errorMessage = "Uplaoded but failed to sync to the server.";
            }
            return false;
        }

        @Override
        public void onPostExecute(Boolean yes) {
            super.onPostExecute(yes);
            if (yes) {
                // The report folder is marked uploaded before the dialog closes, so it moves to
                // the uploaded tab the next time a picker loads the lists.
                renameFolder();
                dialog_call_api.dismiss();
                alertMessage(context, "File Upload Complete");
            } else {
                dialog_call_api.dismiss();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Marks a report as uploaded by renaming its folder from X to U_X and then the database inside
     * from X.db to U_X.db. Example: "SiteA_x_y" becomes folder "U_SiteA_x_y" holding
     * "U_SiteA_x_y.db". Names already starting with "U" are left alone, and when the folder rename
     * fails the database file is not touched.
     */
    public void renameFolder () {
        if (!reportName.substring(0, 1).equals("U")) {
            File folderToRename = getFileFolder(reportName);
            File renamedFolder = getFileFolder("U_" + reportName);
            boolean success = false;
            if (folderToRename.exists()) {
                success = folderToRename.renameTo(renamedFolder);
            }
            if (success) {
                File renameFileFrom = getFile("U_" + reportName + "/",reportName + ".db");
                File renameFileTo = getFile("U_" + reportName + "/","U_" + reportName + ".db");
                if (renamedFolder.exists()) {
                    renameFileFrom.renameTo(renameFileTo);
                }
            }
        }
    }

    /**
     * Copies the selected report's database over the working database at ex_db_name and returns
     * true when the copy finishes. For a "U_" name it copies the file without the prefix unless
     * the folder already holds one named with the prefix. Example: "U_SiteA" copies "U_SiteA.db"
     * if that exists, otherwise "SiteA.db". Any failure, including a name shorter than two
     * characters or a missing file, returns false.
     */
    public boolean importDBFromSdCard() {
        try {
            File sd = getFileFolder("");

            // The copy is attempted only when the base folder is writable; otherwise the method
            // returns false without touching the working database.
            if (sd.canWrite()) {
                String dbName;
                if (!reportName.substring(0,2).equals("U_")) {
                    dbName = reportName + ".db";
                } else {
                    dbName = reportName.substring(2) + ".db";
                }
                File defaultName = getFile(reportName,reportName + ".db");
                if (defaultName.exists()) {
                    dbName = reportName + ".db";
                }
                File currentDB = getDatabasePath(ex_db_name);
                File backupDB = getFile(reportName,dbName);

                // Opening the destination stream truncates the working database first, and both
                // channels are closed by try-with-resources.
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Slides the view up by its own height while fading it out, then hides it and resets alpha and
     * offset. With state 1 it then animates expandView back to translation 0 over 100 ms and, if
     * animListExpanded is true, slides each view in animList in from the left. Other state values
     * only hide the view.
     */
    public static void slidedup(final View view, int state, final View expandView, final View[] animList, boolean animListExpanded) {
        view.animate()
                .translationY(-view.getHeight())
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Hiding first and then resetting alpha and offset means the view shows in
                        // its normal place the next time it becomes visible.
                        view.setVisibility(View.GONE);
                        view.setAlpha(1.0f);
                        view.setTranslationY(0);
                        switch (state){
                            case 1:
                                expandView.animate()
                                        .translationY(0)
                                        .setDuration(100)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                for (View vil : animList) {
                                                    if(animListExpanded) {
                                                        slideRight(vil);
                                                    }
                                                }
                                            }
                                        });
                                break;
                        }
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                    }
                });
    }
    /**
     * Makes the view visible but transparent and starts the slide. When the view has no height
     * yet, it has not been laid out, so the slide is posted to run after layout, when the width
     * used as the start offset is known.
     */
    public static void slideRight(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0.0f);
        if(view.getHeight()>0) {
            slideRightNow(view);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    slideRightNow(view);
                }
            });
        }
    }
    /**
     * Slides the view down by its own height while fading it out. With state 1 it also animates
     * expandView back to translation 0 over 100 ms. In every case it then hides the view and
     * resets its alpha and offset.
     */
    public static void slideDown(final View view, int state, final View expandView) {
        view.animate()
                .translationY(view.getHeight())
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        switch (state){
                            case 1:
                                expandView.animate()
                                        .translationY(0)
                                        .setDuration(100)
                                        .setListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                            }
                                        });
                                break;
                        }
                        view.setVisibility(View.GONE);
                        view.setAlpha(1.0f);
                        view.setTranslationY(0);
                    }
                });
    }
    /**
     * Shows not-uploaded report names in rows. Each name is split on "_" into a shown name, status
     * and time, and the full name goes into a hidden view that the pickers read. Example:
     * "SiteA_x_y" shows SiteA, x and y. A name with fewer than three parts throws an index error
     * while the row is drawn.
     */
    public class ListviewAdapter1 extends BaseAdapter {

        public String reportName;
        private ArrayList<ReportListviewModel> tabListdata = new ArrayList<ReportListviewModel>();
        private LayoutInflater mInflater;

        public ListviewAdapter1(Context context, ArrayList<ReportListviewModel> results) {
            tabListdata = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return tabListdata.size();
        }

        @Override
        public Object getItem(int arg0) {
            // Returns the position rather than the model, so the pickers read names from the row
            // views instead of from getItem.
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_report_listview_row, null);

                holder = new ViewHolder();
                holder.reportName = convertView.findViewById(R.id.report_name);
                holder.updateStatus = convertView.findViewById(R.id.update_status);
                holder.updateTime = convertView.findViewById(R.id.update_time);
                holder.backupReportName = convertView.findViewById(R.id.backup_report_name);

                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }



            reportName = tabListdata.get(arg0).getReport_name();
            String str = reportName;
            String[] mystrproject = str.split("_");
            int char_index = str.indexOf("_");

            holder.backupReportName.setText(reportName);
            holder.reportName.setText(mystrproject[0]);
            // Overwrites the text just set with the part before the first underscore, which is the
            // same text split gave for the first element.
            holder.reportName.setText(str.substring(0, char_index));
            holder.updateStatus.setText(mystrproject[1]);
            holder.updateTime.setText(mystrproject[2]);

            // Each drawn row writes "uploaded" as 0, while the uploaded-tab adapter writes 1, so
            // the stored value reflects whichever adapter drew a row last.
            preferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferencesEditor = preferences.edit();
            preferencesEditor.remove("uploaded");
            preferencesEditor.commit();

            preferencesEditor.putInt("uploaded", 0);
            preferencesEditor.apply();
            return convertView;
        }

        public class ViewHolder {
            public TextView reportName;
            public TextView updateStatus;
            public TextView backupReportName;
            public TextView updateTime;
        }

    }

    /**
     * Shows uploaded report names. It drops the first two characters, the "U_" prefix, before
     * splitting on "_", and colours the row sea green when there are exactly four parts. Example:
     * "U_SiteA_x_y_E" gives SiteA, x, y and E and is highlighted, while "U_SiteA_x_y" is not.
     */
    public class ListviewAdapter2 extends BaseAdapter {

        public String reportName;
        private ArrayList<ReportListviewModel> UtabListdata = new ArrayList<ReportListviewModel>();
        private LayoutInflater mInflater;

        public ListviewAdapter2(Context context, ArrayList<ReportListviewModel> results) {
            UtabListdata = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return UtabListdata.size();
        }

        @Override
        public Object getItem(int arg0) {
            return arg0;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int arg0, View convertView, ViewGroup arg2) {
            final ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.layout_report_listview_row, null);

                holder = new ViewHolder();
                holder.row = convertView.findViewById(R.id.ll_list_row);
                holder.reportName = convertView.findViewById(R.id.report_name);
                holder.updateStatus = convertView.findViewById(R.id.update_status);
                holder.updateTime = convertView.findViewById(R.id.update_time);
                holder.backupReportName = convertView.findViewById(R.id.backup_report_name);

                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (ViewHolder) convertView.getTag();
            }

            reportName = UtabListdata.get(arg0).getReport_name();

            String str = reportName;
            // This assumes the name begins with a two-character prefix; the uploaded list holds
            // only names whose first letter is "U".
            String strSplit = str.substring(2);

            String[] mystrproject = strSplit.split("_");

            holder.backupReportName.setText(reportName);
            holder.reportName.setText(mystrproject[0]);
            holder.updateStatus.setText(mystrproject[1]);
            holder.updateTime.setText(mystrproject[2]);
            // A fourth segment after the name, status and time is what selects the highlight
            // colour; every other count gives a transparent background.
            if (mystrproject.length == 4)
            {
                holder.row.setBackgroundColor(getResources().getColor(R.color.sea_green));
            } else {
                holder.row.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            }

            preferences =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            preferencesEditor = preferences.edit();
            preferencesEditor.remove("uploaded");
            preferencesEditor.commit();

            preferencesEditor.putInt("uploaded", 1);
            preferencesEditor.apply();
            return convertView;
        }

        public class ViewHolder {
            public TextView reportName;
            public TextView updateStatus;
            public TextView backupReportName;
            public TextView updateTime;
            public LinearLayout row;
        }

    }

    /**
     * Parses the string as milliseconds since the epoch and formats it as day/month/year in the
     * device's default time zone. A non-numeric string throws NumberFormatException.
     */
    public String getDateFromTimestamp(String timeStamp)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        return dateFormat.format(new Date(Long.parseLong(timeStamp)));
    }
    /**
     * Same parsing as the date helper, formatted as a 24-hour time. Example: "3600000" gives
     * "01:00:00" when the default zone is UTC.
     */
    public String getTimeFromTimestamp(String timeStamp)
    {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return timeFormat.format(new Date(Long.parseLong(timeStamp)));
    }

}
