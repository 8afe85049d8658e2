/*
 * Shows one grid photo of a NewConstructionObservationCopy in a dialog and lets the user delete or
 * retake it. The image is decoded from the bytes in the activity's list_model at the given index,
 * and the caption passed in is shown under it. Delete removes the database row by its id, removes
 * the matching file under the dbName folder when one exists, and runs the activity's
 * refreshImagesTask so the grid is rebuilt from the database. Retake hands this listener to
 * ImageEditListener.ForCopy.
 */
package np.com.softwel.cosmos_csm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import np.com.softwel.cosmos_csm.R;

public class ImageClickListener implements View.OnClickListener {

    final NewConstructionObservationCopy activity;
    final String fileName;
    final int index;
    final String note;

    /**
     * ImageAdapter.getView builds one of these for each cell it binds, so index is a position in
     * list_model as it stood at that bind.
     */
    ImageClickListener(NewConstructionObservationCopy activity, String fileName, int index, String note) {
        this.activity = activity;
        this.fileName = fileName;
        this.index = index;
        this.note = note;
    }

    @Override
    public void onClick(View v) {

        LayoutInflater li1 = LayoutInflater.from(activity.getApplicationContext());

        final View promptsView = li1.inflate(R.layout.view_full_image, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        // set the full image layout to the alertdialog builder
        alertDialogBuilder.setView(promptsView);
        final ImageView viewImage = promptsView.findViewById(R.id.iv_view_image);
        final TextView viewImageNote = promptsView.findViewById(R.id.tv_image_desc);


        String imageDir = activity.getFile(activity.dbName+"/", fileName).toString();
        byte[] bmp = activity.list_model.get(index).getFile_b();
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // A sample size of 2 halves width and height. A 4000x3000 photo decodes to 2000x1500, a
        // quarter of the pixels.
        opt.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length, opt);
        // decodeByteArray yields null for bytes it cannot decode. The dialog then still opens with
        // the note, but the image stays empty.
        if (bitmap != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 40, stream);
            BitmapDrawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
            Log.i("TakeImage", "SizeInImageVideo: " + bitmap.getByteCount());
            viewImage.setImageDrawable(drawable);
        }
        viewImageNote.setText(note);
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setTitle("Delete Record");
        alertDialogBuilder.setMessage("Are you sure you want to Delete Record?");
        alertDialogBuilder.setNegativeButton("Delete",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {

                    // The row is read again at click time. Its id is kept on the activity in
                    // lastRecordId and passed to removeFile as a string.
                    activity.lastRecordId = activity.list_model.get(index).getId();
                    String file_name = String.valueOf(activity.list_model.get(index).getFile_name());
                    activity.externalDatabase.removeFile(String.valueOf(activity.lastRecordId));
                    File file = activity.getFile(activity.dbName+"/", file_name);
                    if (file.exists()) {
                        file.delete();
                    }
                    // Dialog button callbacks run on the main thread, so runOnUiThread runs the
                    // task at once, and that task clears and reloads list_model.
                    activity.runOnUiThread(activity.refreshImagesTask);
                    Toast.makeText(activity.getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
                }
            }
        );

        alertDialogBuilder.setPositiveButton("Cancel",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int id) {
                    dialog.dismiss();
                }
            }
        );

        ImageEditListener.ForCopy retake = new ImageEditListener.ForCopy();
        // The retake handler receives this listener through its imageClickListener field and is
        // attached as the neutral button.
        retake.imageClickListener = this;
        alertDialogBuilder.setNeutralButton("Retake", retake);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // show it
        alertDialog.show();
    }
}
