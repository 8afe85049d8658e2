/*
 * Shows a dialog for one cell of the observation's image grid: the stored JPEG blob decoded at
 * half size, the image note, and Delete, Cancel and Retake buttons. Delete removes the tbl_file
 * row by id and any file of that name in the database folder. It then runs the activity's
 * refreshImages task, which clears and rebuilds the grid. Retake hands this listener to
 * ImageEditListener, which reads its activity and position. The position indexes the activity's
 * list_model as it was when the cell was bound.
 */
package np.com.softwel.cosmos_csm.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import np.com.softwel.cosmos_csm.R;

public class ImageViewListener implements View.OnClickListener {
    public final int position;
    public final String fileName, note;
    public final NewConstructionObservation activity;

    /**
     * Created by ImageAdapter.getView for each bound cell, with the trimmed file name and note of
     * the list_model row at that position.
     */
    public ImageViewListener(NewConstructionObservation activity, String fileName, int position, String note) {
        this.activity = activity;
        this.fileName = fileName;
        this.position = position;
        this.note = note;
    }

    @Override
    public void onClick(final View v) {
        LayoutInflater li = LayoutInflater.from(activity.getApplicationContext());
        View promptsView = li.inflate(R.layout.view_full_image, null);
        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(activity);
        deleteBuilder.setView(promptsView);
        final ImageView img = promptsView.findViewById(R.id.iv_view_image);
        final TextView txt = promptsView.findViewById(R.id.tv_image_desc);
        File file = activity.getFile(activity.dbName + "/", fileName);
        final String path = file.toString();
        txt.setText(note);
        byte[] image_blob = activity.list_model.get(position).getFile_b();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize 2 keeps every second pixel in each dimension. For example, a 1600x1200 JPEG
        // decodes to 800x600, which is a quarter of the memory.
        options.inSampleSize = 2;
        Bitmap bitmap = BitmapFactory.decodeByteArray(image_blob, 0, image_blob.length, options);
        // decodeByteArray returns null for bytes it cannot decode. In that case the dialog shows
        // no picture but still offers all three buttons.
        if (bitmap != null) {
            ByteArrayOutputStream resultsbo = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 40, resultsbo);
            Drawable d = new BitmapDrawable(activity.getResources(), bitmap);
            Log.i("TakeImage", "SizeInImageVideo: " + bitmap.getByteCount());
            img.setImageDrawable(d);
        }
        deleteBuilder.setCancelable(true);
        deleteBuilder.setTitle("Delete Record");
        deleteBuilder.setMessage("Are you sure you want to Delete Record?");
        // Delete is on the negative button and Cancel on the positive one, so the action follows
        // the label, not the button's role.
        deleteBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // selectedFileId is shared activity state; the video dialog also writes it.
                activity.selectedFileId = activity.list_model.get(position).getId();
                String file_name = String.valueOf(activity.list_model.get(position).getFile_name());
                activity.db.removeFile(String.valueOf(activity.selectedFileId));
                File file = activity.getFile(activity.dbName + "/", file_name);
                if (file.exists()) {
                    file.delete();
                }
                activity.runOnUiThread(activity.refreshImages);

                Toast.makeText(activity.getApplicationContext(), "Record Deleted...", Toast.LENGTH_SHORT).show();
            }
        });
        deleteBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Passing this listener gives ImageEditListener the same position and activity, so the
        // retake replaces the image shown here.
        deleteBuilder.setNeutralButton("Retake", new ImageEditListener(this));
        deleteBuilder.show();
    }
}
