package np.com.softwel.cosmos_csm.activities;

import android.content.DialogInterface;

/**
 * Starts retaking a photo: sets edit mode and the name to replace, then opens the camera.
 */
public class ImageEditListener implements DialogInterface.OnClickListener {
    public final ImageViewListener listener;

    public ImageEditListener(ImageViewListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NewConstructionObservation activity = listener.activity;
        activity.editingPhoto = 1;
        activity.list_model.get(listener.position).getId();
        // onActivityResult renames the new capture to this name when editingPhoto is 1.
        activity.oldImageName = activity.list_model.get(listener.position).getFile_name();
        activity.open();
    }
}
