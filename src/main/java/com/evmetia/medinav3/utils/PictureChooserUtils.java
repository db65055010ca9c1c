/*
 * Lets the user choose between taking a photo with the camera and picking one from the gallery. It
 * launches the matching activity with the caller's request id, so the result comes back to the
 * caller's onActivityResult. An image file is created before the choice for the camera to write
 * into, and its path is returned as soon as the dialog is shown.
 */
package com.evmetia.medinav3.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.R;
import com.evmetia.medinav3.settings.ReportIssueDescriptionFragment;

import java.io.File;

public class PictureChooserUtils {
    /**
     * The log tag is ReportIssueDescriptionFragment's simple class name.
     */
    private final static String TAG = ReportIssueDescriptionFragment.class.getSimpleName();

    private PictureChooserUtils () {}

    /**
     * The returned path is null when no file could be created. If the user picks the gallery, the
     * file at that path is deleted, so the caller must not assume it exists.
     */
    public static String showPictureSourceDialog(final Activity activityContext, final int requestId) {

        // Create the image holder to be set in future
        final CharSequence[] options = {activityContext.getString(R.string.take_photo), activityContext.getString(R.string.photo_library)};
        final File photoFile = ImageUtils.createImageFile(activityContext);
        final String photoPath;

        photoPath = photoFile != null ? photoFile.getAbsolutePath() : null;

        final AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setTitle(activityContext.getString(R.string.choose_image_source));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is made by comparing the tapped label with the localized take-photo
                // string; any other item goes to the gallery.
                if (options[item].equals(activityContext.getString(R.string.take_photo))) {
                    getPhotoFromCamera(activityContext, requestId, photoFile);
                } else {
                    // Remove the photo in case user changes his mind
                    if (photoFile != null && !photoFile.delete()) {
                        Log.e(TAG, "showPictureSourceDialog onClick: Couldn't delete the photo file");
                    }
                    getPhotoFromGallery(activityContext, requestId);
                }

                dialog.dismiss();
            }
        });

        builder.show();

        return photoPath;
    }

    private static void getPhotoFromCamera (Activity activity, int requestId, File imageFile) {
        if (imageFile != null) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is shared through a FileProvider whose authority is the package name,
            // letting the camera app write to it; that authority must match a provider the app
            // declares.
            Uri imageUri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName(),
                    imageFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            activity.startActivityForResult(takePictureIntent, requestId);
        } else {
            Log.e(TAG, "Image file not created.");
            Toast.makeText(App.get(), activity.getString(R.string.there_was_an_error), Toast.LENGTH_SHORT).show();
        }
    }

    private static void getPhotoFromGallery (Activity activity, int requestId) {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        activity.startActivityForResult(galleryIntent, requestId);
    }

}
