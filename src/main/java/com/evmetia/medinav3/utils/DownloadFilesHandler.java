/*
 * Downloads a list of URLs into a per-API-key folder under the app's private files directory, and
 * skips the network when every file is already there. downloadFiles checks which files exist, then
 * either reports finished at once or starts a FileDownloaderAsyncTask. That task fetches the files
 * one after another with OkHttp on a background thread. Start, progress, finish and failure reach
 * the caller through DownloadFilesListener, whose task callbacks run on the main thread. Each file
 * is stored under the last path segment of its URL, and the existence check uses the same naming,
 * so the two stay in step.
 */
package com.evmetia.medinav3.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.evmetia.sdk.EvmetiaSdk;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DownloadFilesHandler {
    /**
     * Holds only the most recently started task. A second downloadFiles call replaces the
     * reference, so cancelTask then reaches only the newer task.
     */
    private FileDownloaderAsyncTask downloaderTask;

    public void downloadFile(Context context, String downloadUrl, DownloadFilesListener downloadFilesListener) {
        List<String> filesList = new ArrayList<>();
        filesList.add(downloadUrl);
        downloadFiles(context, filesList, downloadFilesListener);
    }

    public void downloadFiles(Context context, List<String> downloadUrls, DownloadFilesListener downloadFilesListener) {
        String rootFolderName = getRootFileDownloadFolder(context);
        boolean allFilesExist = checkFilesAlreadyDownloaded(rootFolderName, downloadUrls);

        // When all files exist, onDownloadFinished runs synchronously on the caller's thread with
        // no onDownloadStart before it. An empty list, or a list of only empty URLs, also takes
        // this path.
        if (!allFilesExist) {
            downloaderTask = new FileDownloaderAsyncTask(rootFolderName, downloadFilesListener, downloadUrls);
            downloaderTask.execute();
        } else {
            downloadFilesListener.onDownloadFinished();
        }
    }

    public void cancelTask() {
        if (downloaderTask != null) {
            // cancel(true) also interrupts the worker thread. A cancelled AsyncTask skips
            // onPostExecute, so the listener hears neither finished nor failed.
            downloaderTask.cancel(true);
        }
    }

    public String getRootFileDownloadFolder(Context context) {
        return context.getFilesDir().getPath() + "/" + EvmetiaSdk.getInstance().getSdkApiKey();
    }

    /**
     * Empty URLs are ignored. The method returns false at the first missing file and true
     * otherwise.
     */
    private boolean checkFilesAlreadyDownloaded(String rootFolder, List<String> downloadUrls) {
        for (String url : downloadUrls) {
            if (!TextUtils.isEmpty(url)) {
                File fileToCheck = new File(getFileNameFromUrl(rootFolder, url));
                boolean exists = fileToCheck.exists();
                if (!exists) {
                    return false;
                }
            }
        }
        return true;
    }

    private String getFileNameFromUrl(String rootDownloadFolder, String downloadUrl) {
        return rootDownloadFolder + "/" + downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
    }

    public interface DownloadFilesListener {
        void onDownloadStart();

        void onDownloadProgress(long downloadEstimation);

        void onDownloadFinished();

        void onDownloadFail();
    }

    /**
     * An AsyncTask runs only once per instance, which is why downloadFiles builds a new one each
     * time.
     */
    private class FileDownloaderAsyncTask extends AsyncTask<Void, Long, Boolean> {
        private final String TAG = FileDownloaderAsyncTask.class.getSimpleName();
        private final DownloadFilesListener downloadFilesListener;
        private final List<String> filesUrlList;
        private final int DEFAULT_CONNECT_TIMEOUT = 10;
        private final int DEFAULT_READ_TIMEOUT = 10;
        private final String rootDownloadFoldername;
        /**
         * Percentage covered by the files finished before the current one;
         * getEstimatedProgressPercentage builds on it.
         */
        private double mCurrentDownloadProgress = 0;
        private int mNumberOfFilesToDownload;
        private double mDownloadProgressPerFile;

        FileDownloaderAsyncTask(String rootDownloadFoldername, DownloadFilesListener downloadFilesListener, List<String> filesUrlList) {
            this.filesUrlList = filesUrlList;
            this.downloadFilesListener = downloadFilesListener;
            this.rootDownloadFoldername = rootDownloadFoldername;
            // Uses one share more than the URL count, so per-file progress stays below 100 and the
            // final publishProgress(100) supplies the rest. With 3 URLs each file is worth 25, and
            // the last file ends at 75.
            mNumberOfFilesToDownload = this.filesUrlList.size() + 1;
            mDownloadProgressPerFile = (1d / (double) mNumberOfFilesToDownload * 100);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.downloadFilesListener.onDownloadStart();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
            this.downloadFilesListener.onDownloadProgress(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Both timeouts are 10 seconds. A stalled read throws an IOException and is handled
            // like any other failed file.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
            builder.connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
            OkHttpClient httpClient = builder.build();
            // Counts only non-empty URLs, so skipped entries don't advance the progress
            int downloadIndex = 0;
            boolean allDownloaded = true;
            for (String downloadUrl : filesUrlList) {
                // Set before the empty check, from the count of non-empty URLs already started.
                // For the second real URL of 3, this is 1/4*100 = 25.
                mCurrentDownloadProgress = (double) downloadIndex / (double) mNumberOfFilesToDownload * 100d;
                if (TextUtils.isEmpty(downloadUrl)) {
                    continue;
                }
                downloadIndex++;
                Request request = new Request.Builder().url(downloadUrl).build();
                String filePath = getFileNameFromUrl(rootDownloadFoldername, downloadUrl);

                try {
                    Response response = httpClient.newCall(request).execute();
                    // A response with an error status is closed and its body is not written to
                    // the file.
                    if (response == null) {
                        continue;
                    }
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "Couldn't download File: " + filePath + " (HTTP " + response.code() + ")");
                        response.close();
                        allDownloaded = false;
                        continue;
                    }
                    ResponseBody body = response.body();
                    if (body == null) {
                        return false;
                    }
                    long contentLength = body.contentLength();
                    // Creates the folder and any missing parents. If that fails, the
                    // FileOutputStream below throws an IOException and the file counts as failed.
                    new File(rootDownloadFoldername).mkdirs();
                    File file = new File(filePath);
                    int count = 0;
                    // The buffer holds 32,000 bytes, and cancellation is checked once per chunk.
                    byte[] data = new byte[32 * 1000];
                    double total = 0;

                    try (InputStream inputStream = body.byteStream();
                         OutputStream outputStream = new FileOutputStream(file)) {
                        Log.d(TAG, "Download started: " + downloadUrl);
                        while (true) {
                            if (isCancelled()) {
                                // Checked between 32 KB chunks. A partly written file is removed
                                // so it does not count as present on the next existence check.
                                file.delete();
                                return false;
                            }
                            if ((count = inputStream.read(data)) == -1) {
                                break;
                            }

                            outputStream.write(data, 0, count);
                            total += count;
                            Long progress = getEstimatedProgressPercentage(contentLength, total);

                            this.publishProgress(progress);
                        }
                        Log.d(TAG, "Downloaded " + total + " bytes (" + filePath + ")");
                        // The flush runs before try-with-resources closes both streams.
                        outputStream.flush();
                    }
                } catch (IOException e) {
                    // A failed file is logged, removed and skipped; the remaining files are still
                    // downloaded, and the task then reports failure
                    Log.e(TAG, "Couldn't download File: " + filePath, e);
                    new File(filePath).delete();
                    allDownloaded = false;
                }
            }
            // Published even when some files failed, so the progress reaches 100 before
            // onPostExecute reports the outcome.
            publishProgress(100l);
            return allDownloaded;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // Boolean.TRUE.equals also treats a null result as failure.
            if (Boolean.TRUE.equals(success)) {
                this.downloadFilesListener.onDownloadFinished();
            } else {
                this.downloadFilesListener.onDownloadFail();
            }
        }

        /**
         * Adds the current file's share, scaled by the bytes read so far. With a base of 25, a
         * per-file share of 25 and 500 of 1000 bytes read, round(25 + 25*0.5) = 38. When the
         * length is unknown (-1) or 0, only the base is reported, so progress jumps once per file.
         */
        private long getEstimatedProgressPercentage(long contentLength, double totalBytesDownloaded) {
            if (contentLength <= 0) {
                return Math.round(mCurrentDownloadProgress);
            }
            return Math.round((mCurrentDownloadProgress) + (mDownloadProgressPerFile * (totalBytesDownloaded / contentLength)));
        }
    }
}
