/*
 * Runs one HTTP request inside an AsyncTask and hands the body to a ReportsDao.WebTaskInterface. A
 * subclass gives the endpoint through getUri. It then has two request builders: getResponseHttpGet
 * appends queryData as URL parameters, and getResponseHttpPost sends formData and formFiles as
 * multipart/form-data. The maps are read only when a request method runs, so they must be set
 * before that. Any IOException is logged and becomes a null body.
 */
package com.evmetia.medinav3.data.reports.model;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.evmetia.medinav3.data.reports.dao.ReportsDao;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP request run in the background: a GET of getUri() with the query data, or a
 * multipart POST of the form data and files. The response body, or null when the request failed,
 * goes to the WebTaskInterface on the main thread.
 */
public abstract class WebTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private static final String TAG = WebTask.class.getSimpleName();
    private static final String LINE_END = "\r\n";

    /**
     * Each map is optional; a null map leaves that part out of the request.
     */
    private HashMap<String, String> queryData;
    private HashMap<String, String> formData;
    /**
     * Maps a form field name to a file path on the device.
     */
    private HashMap<String, String> formFiles;
    private ReportsDao.WebTaskInterface onWebTaskInterface;

    protected abstract String getUri();

    public void setQueryData(HashMap<String, String> queryData) {
        this.queryData = queryData;
    }

    public void setFormData(HashMap<String, String> formData) {
        this.formData = formData;
    }

    public void setFormFiles(HashMap<String, String> formFiles) {
        this.formFiles = formFiles;
    }

    public void setOnWebTaskInterface(ReportsDao.WebTaskInterface onWebTaskInterface) {
        this.onWebTaskInterface = onWebTaskInterface;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before the background work; with no listener set, nothing is
        // notified.
        if (onWebTaskInterface != null) onWebTaskInterface.onPreExecute();
    }

    @Override
    protected void onPostExecute(Result result) {
        if (onWebTaskInterface != null) onWebTaskInterface.onPostExecute(result);
    }

    /**
     * Blocks on the network, so it belongs in doInBackground. Uri.Builder percent-encodes each key
     * and value. HashMap order is unspecified, so the order of the parameters may vary. No request
     * method is set, so the connection issues a GET.
     */
    protected String getResponseHttpGet() {
        Uri.Builder builder = Uri.parse(getUri()).buildUpon();
        if (queryData != null) {
            for (Map.Entry<String, String> entry : queryData.entrySet()) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            return readResponse(connection);
        } catch (IOException e) {
            Log.e(TAG, "getResponseHttpGet: request failed", e);
            return null;
        }
    }

    protected String getResponseHttpPost() {
        // The boundary is made unique per request from the current millisecond count; it must not
        // appear inside any part's content.
        String boundary = "WebTask" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        DataOutputStream out = null;
        try {
            connection = (HttpURLConnection) new URL(getUri()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            out = new DataOutputStream(connection.getOutputStream());
            if (formData != null) {
                for (Map.Entry<String, String> entry : formData.entrySet()) {
                    // A null value would throw at getBytes, so such fields are left out of the
                    // body.
                    if (entry.getValue() == null) continue;
                    out.writeBytes("--" + boundary + LINE_END);
                    out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END + LINE_END);
                    // Values go out as UTF-8 bytes, because writeBytes would keep only the low
                    // byte of each char.
                    out.write(entry.getValue().getBytes("UTF-8"));
                    out.writeBytes(LINE_END);
                }
            }
            if (formFiles != null) {
                for (Map.Entry<String, String> entry : formFiles.entrySet()) {
                    File file = new File(entry.getValue());
                    // The type is guessed from the file extension; an unknown extension falls back
                    // to application/octet-stream below.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    out.writeBytes("--" + boundary + LINE_END);
                    out.writeBytes("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"" + LINE_END);
                    out.writeBytes("Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + LINE_END + LINE_END);
                    // A missing or unreadable file throws here, and the whole request then ends as
                    // null.
                    try (InputStream in = new FileInputStream(file)) {
                        copy(in, out);
                    }
                    out.writeBytes(LINE_END);
                }
            }
            // The closing delimiter carries two trailing dashes, which mark the end of the body.
            out.writeBytes("--" + boundary + "--" + LINE_END);
            // Closed before reading, so the whole body is flushed to the connection first.
            out.close();
            return readResponse(connection);
        } catch (IOException e) {
            Log.e(TAG, "getResponseHttpPost: request failed", e);
            // Releases the stream and the connection here, because the disconnect inside
            // readResponse runs only if that method was reached.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) connection.disconnect();
            return null;
        }
    }

    /**
     * getInputStream throws an IOException for an error status such as 404 or 500, so those
     * requests also end as null in the callers. The finally block disconnects whether or not the
     * read succeeds.
     */
    private static String readResponse(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(in, body);
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Uses an 8 KB buffer. read returns -1 only at end of stream, and a short read writes only
        // the bytes it actually filled.
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
