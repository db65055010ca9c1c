/*
 * Runs one file upload as an AsyncTask. doInBackground builds a multipart POST with OkHttp and
 * parses the reply, while onProgressUpdate and onPostExecute forward progress and the result
 * object to the optional EventListener. Exceptions thrown in the background work do not leave
 * doInBackground; they become an error object.
 */
package com.evmetia.medinav3.utils;

import android.os.AsyncTask;

import com.evmetia.medinav3.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts one file (multipart field "file") to the address in config CONFIG_FILE_UPLOAD_URL and
 * hands the server's JSON answer ({"error": false, "file_url": ...}) to the listener on the main
 * thread. Any failure is answered as {"error": true, "message": ...}.
 */
public class UploadFileAsyncTask extends AsyncTask<String, Integer, JSONObject> {

    public interface EventListener {
        void uploadFinished(JSONObject response);

        void publishProgress(int progress);
    }

    private EventListener eventListener;

    /**
     * Returns this so the call can be chained before execute.
     */
    public UploadFileAsyncTask setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
        return this;
    }

    @Override
    protected JSONObject doInBackground(String... filePaths) {
        try {
            String url = App.config().getString("CONFIG_FILE_UPLOAD_URL", null);
            if (url == null) {
                return error("No upload address configured");
            }
            // Only the first path is uploaded, and any further arguments are ignored.
            File file = new File(filePaths[0]);
            RequestBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                    .build();
            // Progress only ever reports 0 before the call and 100 after the answer arrives.
            publishProgress(0);
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                publishProgress(100);
                // A reply that is not JSON throws JSONException, which the catch below turns into
                // an error object. try-with-resources closes the response either way.
                return new JSONObject(response.body().string());
            }
        } catch (Exception e) {
            // getMessage can be null, and JSONObject.put with a null value leaves the key out, so
            // "message" may be missing.
            return error(e.getMessage());
        }
    }

    private JSONObject error(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("error", true);
            result.put("message", message);
        } catch (JSONException ignored) {
            // put only throws for a null key
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Without a listener the values are dropped.
        if (eventListener != null) {
            eventListener.publishProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        if (eventListener != null) {
            eventListener.uploadFinished(response);
        }
    }
}
