package np.com.softwel.cosmos_csm.activities;

import android.content.DialogInterface;

/**
 * Marks the chosen image for replacement and opens the camera; onActivityResult finishes the swap.
 */
class ImageEditListener implements DialogInterface.OnClickListener {

    /**
     * Must be assigned before onClick runs; nothing here sets it.
     */
    ImageClickListener imageClickListener;

    @Override
    public void onClick(DialogInterface dialog, int which) {

        imageClickListener.activity.imageEditPending = 1;
        int verificationCode1 = imageClickListener.activity.list_model.get(imageClickListener.index).getId();
        imageClickListener.activity.oldImageFileName = imageClickListener.activity.list_model.get(imageClickListener.index).getFile_name();
        imageClickListener.activity.open();
    }
}
