/*
 * Static, stateless image helpers. They resolve a picked image Uri to a path or file name, create
 * a file for a camera capture, and decode bytes to a Bitmap. They also read a Base64 image blob
 * from the SDK image database and load a URL into an ImageView with Picasso, trying the cache
 * first. The private constructor keeps the class from being instantiated.
 */
package com.evmetia.medinav3.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.evmetia.medinav3.shuttle.BaseSlidingFragment;
import com.evmetia.sdk.data.utils.DbHelper;
import com.evmetia.sdk.data.utils.DbQueryHandler;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {
    public static final String IMAGE_DB_FILENAME = "images.db";
    private static final String TAG = ImageUtils.class.getSimpleName();

    private static final String SCHEME_FILE = "file";
    private static final String SCHEME_CONTENT = "content";

    private ImageUtils() {

    }

    /**
     * Returns the Uri path for file Uris, a looked-up value for content Uris, and null for any
     * other scheme or a null Uri.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        if (contentUri == null) {
            return null;
        }
        String result = null;
        if (SCHEME_FILE.equals(contentUri.getScheme())) {
            result = contentUri.getPath();
        } else if (SCHEME_CONTENT.equals(contentUri.getScheme())) {
            String[] proj = {MediaStore.Images.Media.DATA, "_display_name"};
            Cursor cursor = null;

            try {
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // For this gallery provider only the display name is taken, so the result is a
                    // bare file name, not a path.
                    if (contentUri.toString().startsWith("content://com.google.android.gallery3d")) {
                        int column_index = cursor.getColumnIndex("_display_name");
                        if (column_index != -1) {
                            String fileName = cursor.getString(column_index);
                            // Provide fileName if not empty else continue with generic flow
                            if (!TextUtils.isEmpty(fileName)) {
                                result = fileName;
                            }
                        }
                    } else {
                        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (column_index != -1) {
                            String unEncodedResult = cursor.getString(column_index);
                            // Provide unEncodedResult if not empty else continue with generic flow
                            if (!TextUtils.isEmpty(unEncodedResult)) {
                                result = unEncodedResult;
                            }
                        }
                    }
                }
            } catch (IllegalArgumentException e) {
                // continue with the generic flow
            } catch (SecurityException e) {
                // continue with the generic flow
            } finally {
                // Closing in finally releases the cursor on every path, including the caught
                // exceptions, which leave result null instead of throwing.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    public static File createImageFile(Context context) {
        File image = null;
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            // createTempFile inserts a generated number between prefix and suffix, so two files
            // created in the same second get different names. A null storageDir makes it fall back
            // to the system temp directory.
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
        } catch (IOException e) {
            Log.e(TAG, "Error creating file for picture intent.", e);
        }
        if (image != null) {
            Log.d(TAG, "createImageFile - created file in path:" + image.getAbsolutePath());
        }
        // Null when creation failed, so callers must check.
        return image;
    }

    public static Bitmap getBitmapFromBytes(byte[] imageByteArray) {
        // A null array throws NullPointerException, and bytes that cannot be decoded make
        // BitmapFactory return null.
        return BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length);
    }

    public static byte[] getImage(DbHelper dbHelper, String assetKey) {
        if (dbHelper == null) {
            return null;
        }
        // Quotes are doubled so the key can't break out of the SQL string literal
        String escapedAssetKey = assetKey == null ? null : assetKey.replace("'", "''");
        String sqlQuery = "SELECT asset_key, file FROM w_images WHERE w_images.asset_key = '"
                + escapedAssetKey + "' AND w_images.is_active = 1 ";
        // The one-element array lets the anonymous handler hand a value back, since captured
        // locals must be effectively final. It is read right after query returns.
        final byte[][] result = {null};

        dbHelper.query(sqlQuery, null, new DbQueryHandler() {
            @Override
            public void onNewCursor(Cursor cursor) {
                // Only the first active row is used. An empty result leaves the value null.
                cursor.moveToFirst();
                byte[] blobBase64 = null;
                byte[] imageByteArray = null;
                if (!cursor.isAfterLast()) {
                    blobBase64 = cursor.getBlob(cursor.getColumnIndex("file"));
                    // The stored blob is Base64 text decoded into raw image bytes, which
                    // getBitmapFromBytes can turn into a Bitmap. Malformed Base64 makes
                    // Base64.decode throw IllegalArgumentException.
                    imageByteArray = Base64.decode(blobBase64, Base64.DEFAULT);
                    result[0] = imageByteArray;
                }
            }
        });
        return result[0];
    }

    public static void loadImageToView(String imageUrl, Drawable placeHolderDrawable, ImageView imageView) {
        if (!TextUtils.isEmpty(imageUrl)) {
            // The first attempt uses only Picasso's cache (OFFLINE), so a cached image appears
            // without any network request.
            Picasso.get().load(imageUrl)
                    .placeholder(placeHolderDrawable)
                    .error(placeHolderDrawable)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                            // On a cache miss or failure, this falls back to a normal load that
                            // may use the network. The placeholder also serves as the error image
                            // on both attempts.
                            Picasso.get().load(imageUrl)
                                    .placeholder(placeHolderDrawable)
                                    .error(placeHolderDrawable)
                                    .into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Log.e(BaseSlidingFragment.class.getSimpleName(), "Error downloading icon with URL: " + imageUrl, e);
                                        }
                                    });
                        }
                    });
        } else {
            // An empty or null URL shows the placeholder directly, without Picasso.
            imageView.setImageDrawable(placeHolderDrawable);
        }
    }

    public static void loadImageToView(String imageUrl, Drawable placeHolderDrawable, ImageView imageView, int tintColor) {
        loadImageToView(imageUrl, placeHolderDrawable, imageView);
        // The tint is applied only when the placeholder was set directly. An image loaded by
        // Picasso leaves the view's tint list as it was.
        if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageTintList(ColorStateList.valueOf(tintColor));
        }
    }
}
