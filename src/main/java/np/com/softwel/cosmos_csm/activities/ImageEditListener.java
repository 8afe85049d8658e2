package np.com.softwel.cosmos_csm.activities;

import android.content.DialogInterface;

/**
 * Starts retaking a photo: removes the image, sets edit mode and the name to replace, then opens the camera.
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
        activity.db.removeFile(String.valueOf(activity.list_model.get(listener.position).getId()));
        // onActivityResult renames the new capture to this name when editingPhoto is 1.
        activity.oldImageName = activity.list_model.get(listener.position).getFile_name();
        activity.runOnUiThread(activity.refreshImages);
        activity.open();
    }

    /**
     * Removes the chosen image, marks it for replacement and opens the camera for the new one.
     */
    static class ForCopy implements DialogInterface.OnClickListener {

        /**
         * Must be assigned before onClick runs; nothing here sets it.
         */
        ImageClickListener imageClickListener;

        @Override
        public void onClick(DialogInterface dialog, int which) {

            imageClickListener.activity.imageEditPending = 1;
            int fileId = imageClickListener.activity.list_model.get(imageClickListener.index).getId();
            imageClickListener.activity.externalDatabase.removeFile(String.valueOf(fileId));
            imageClickListener.activity.oldImageFileName = imageClickListener.activity.list_model.get(imageClickListener.index).getFile_name();
            imageClickListener.activity.runOnUiThread(imageClickListener.activity.refreshImagesTask);
            imageClickListener.activity.open();
        }
    }
}
