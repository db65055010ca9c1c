/*
 * Captures the screen in three steps that must run in order. init launches the system capture
 * consent screen, the caller passes the returned result Intent to setData, and startScreenShot
 * turns it into a MediaProjection that mirrors the display into an ImageReader. The first frame
 * read is cropped to the screen size and delivered to the listener on the main thread. After that,
 * the image, virtual display, reader and projection are released.
 */
package com.evmetia.medinav3.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.nio.ByteBuffer;

/**
 * Takes a screenshot of the whole screen through a media projection. init asks the user for the
 * capture permission (request code 1, answered to the activity); the result is handed back with
 * setData, and startScreenShot then captures one frame. Each permission serves one screenshot.
 */
public class ScreenshotUtils {

    public static final int REQUEST_CODE_SCREENSHOT = 1;

    public interface ScreenshotListener {
        void OnSuccess(Bitmap bitmap);
    }

    private final Context context;
    /**
     * The result Intent of the consent screen; it is non-null only between setData and the next
     * startScreenShot.
     */
    private Intent data;

    public ScreenshotUtils(Context context) {
        this.context = context;
    }

    public boolean isInitialized() {
        return data != null;
    }

    public void init(Activity activity) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE_SCREENSHOT);
    }

    public void setData(Intent data) {
        this.data = data;
    }

    public void startScreenShot(final ScreenshotListener listener) {
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Requires that setData was given the consent result; the result code is taken to be
        // RESULT_OK.
        final MediaProjection projection = manager.getMediaProjection(Activity.RESULT_OK, data);
        // Cleared at once, so isInitialized turns false and another capture needs init and setData
        // again.
        data = null;

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int width = metrics.widthPixels;
        final int height = metrics.heightPixels;
        // Room for a single image, matching the one frame read below.
        final ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
        final VirtualDisplay display = projection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);

        reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // Removing the listener after the first non-null image leaves later frames unread.
                imageReader.setOnImageAvailableListener(null, null);
                Image.Plane plane = image.getPlanes()[0];
                ByteBuffer buffer = plane.getBuffer();
                // Rows can be wider than width pixels. For example, rowStride 4352, pixelStride 4
                // and width 1080 leave 32 bytes, so the bitmap gets 8 extra columns to match the
                // buffer; the final createBitmap crops them away.
                int rowPadding = plane.getRowStride() - plane.getPixelStride() * width;
                Bitmap padded = Bitmap.createBitmap(width + rowPadding / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
                padded.copyPixelsFromBuffer(buffer);
                image.close();
                display.release();
                reader.close();
                projection.stop();
                listener.OnSuccess(Bitmap.createBitmap(padded, 0, 0, width, height));
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
