/*
 * Downloads a list of URLs one after another in a background AsyncTask, writing each into a folder
 * under the app's files directory named by the SDK API key. downloadFiles first checks whether
 * each non-empty URL already has a file there; if all do, it reports success at once without
 * starting a task. The task reports start, progress as a whole percentage, and then success or
 * failure through DownloadFilesListener on the UI thread. Only the most recently started task is
 * kept, so cancelTask reaches that one alone.
 */
package com.evmetia.medinav3.shuttle;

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

//downloads files into the app's private storage, skipping those already present
public class DownloadFilesHandler {
    private FileDownloaderAsyncTask downloaderTask;

    /**
     * The single-URL form goes through the same existence check and task as the list form.
     */
    public void downloadFile(Context context, String url, DownloadFilesListener downloadFilesListener){
        List<String> urlList = new ArrayList<String>();
        urlList.add(url);
        downloadFiles(context, urlList, downloadFilesListener);
    }

    public void downloadFiles(Context context, List<String> filesUrlList, DownloadFilesListener downloadFilesListener) {
        String rootFolder = getRootFileDownloadFolder(context);

        // An empty list, or one holding only empty URLs, counts as already downloaded, so
        // onDownloadFinished fires without onDownloadStart.
        if (!checkFilesAlreadyDownloaded(rootFolder, filesUrlList)) {
            downloaderTask = new FileDownloaderAsyncTask(rootFolder, downloadFilesListener, filesUrlList);
            downloaderTask.execute();
        } else {
            downloadFilesListener.onDownloadFinished();
        }
    }

    public void cancelTask() {
        if (downloaderTask != null) {
            // cancel(true) also interrupts the worker thread, and the download loop checks
            // isCancelled between reads.
            downloaderTask.cancel(true);
        }
    }

    private String getRootFileDownloadFolder(Context context) {

        return context.getFilesDir().getPath() + "/" + EvmetiaSdk.getInstance().getSdkApiKey();
    }

    private class FileDownloaderAsyncTask extends AsyncTask<Void, Long, Boolean> {

        private final String TAG = FileDownloaderAsyncTask.class.getSimpleName();
        private final DownloadFilesListener downloadFilesListener;
        private final String rootDownloadFoldername;
        private final List<String> filesUrlList;
        private final int DEFAULT_CONNECT_TIMEOUT = 10;
        private final int DEFAULT_READ_TIMEOUT = 10;
        private int mNumberOfFilesToDownload;
        private double mCurrentDownloadProgress = 0;
        private double mDownloadProgressPerFile;


        FileDownloaderAsyncTask(String rootDownloadFoldername, DownloadFilesListener downloadFilesListener,
                                List<String> filesUrlList) {
            this.filesUrlList = filesUrlList;
            this.downloadFilesListener = downloadFilesListener;
            this.rootDownloadFoldername = rootDownloadFoldername;
            // The divisor is one more than the URL count: 3 URLs give 4 shares of 25% each, so
            // per-file progress tops out at 75% and the final publish of 100 closes the gap.
            mNumberOfFilesToDownload = filesUrlList.size()+1;
            mDownloadProgressPerFile = (1. / mNumberOfFilesToDownload) * 100;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            downloadFilesListener.onDownloadStart();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);

            downloadFilesListener.onDownloadProgress(values[0]);
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            clientBuilder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
            clientBuilder.connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
            OkHttpClient client = clientBuilder.build();
            int count = 0;

            for (String placeFileUrl : filesUrlList) {
                // Base progress for this file is computed before count increments, so it reflects
                // only the non-empty URLs already fetched; empty URLs are skipped without using a
                // share.
                mCurrentDownloadProgress = (count / (double) mNumberOfFilesToDownload) * 100;
                if (!TextUtils.isEmpty(placeFileUrl)) {
                    count++;
                    Request request = new Request.Builder().url(placeFileUrl).build();
                    // Files are named by the URL's last path segment, so two URLs that end in the
                    // same name write to the same file.
                    String filename = getFileNameFromUrl(rootDownloadFoldername, placeFileUrl);
                    try {
                        Response response = client.newCall(request).execute();
                        if (response != null) {
                            if (!response.isSuccessful()) {
                                response.close();
                                // A non-2xx status becomes an IOException, so the outer catch logs
                                // it and fails the task.
                                throw new IOException("Unexpected response code " + response.code());
                            }
                            ResponseBody responseBody = response.body();
                            // A missing body fails the task without logging.
                            if (responseBody == null) return false;

                            // This is -1 when the server sends no length, and progress then stays
                            // at this file's base value until the file completes.
                            long contentLength = responseBody.contentLength();

                            new File(rootDownloadFoldername).mkdirs();
                            File outputFile = new File(filename);
                            byte[] buffer = new byte[32000];
                            try (InputStream input = responseBody.byteStream();
                                 OutputStream output = new FileOutputStream(outputFile)) {
                                double totalBytesRead = 0;
                                Log.d(TAG, "Download started: " + placeFileUrl);

                                while (true) {
                                    //a cancelled download fails the whole task
                                    if (isCancelled()) {
                                        // The partial file is deleted so a later
                                        // checkFilesAlreadyDownloaded does not take it for a
                                        // finished download.
                                        outputFile.delete();
                                        return false;
                                    }
                                    int read = input.read(buffer);
                                    if (read == -1) {
                                        break;
                                    }
                                    output.write(buffer, 0, read);
                                    totalBytesRead += read;
                                    // Published after every read. With 4 shares, a base of 25 and
                                    // 5,000 of 10,000 bytes read, the value is round(25 + 25 *
                                    // 0.5) = 38.
                                    publishProgress(getEstimatedProgressPercentage(contentLength, totalBytesRead));
                                }
                                Log.d(TAG, "Downloaded " + totalBytesRead + " bytes (" + filename + ")");

                                output.flush();
                            } catch (IOException e) {
                                // Removes the partial file for the same reason as on cancel, then
                                // rethrows to the outer handler.
                                outputFile.delete();
                                throw e;
                            }
                        }

                    } catch (IOException e) {
                        // A failed file is logged and ends the whole task as a failure.
                        Log.e(TAG, "Couldn't download File: " + filename, e);
                        return false;
                    }
                }
            }

            //we are done
            this.publishProgress(100L);

            // Any failing file ends the loop early, so true means every non-empty URL was written.
            return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Boolean.TRUE.equals also sends a null result to the failure callback.
            if (Boolean.TRUE.equals(result)) {
                downloadFilesListener.onDownloadFinished();
            } else {
                downloadFilesListener.onDownloadFail();
            }
        }

        private long getEstimatedProgressPercentage(long contentLength, double loadedBytes) {
            // Without a known length, the estimate is just the file's base progress.
            if (contentLength <= 0) return Math.round(mCurrentDownloadProgress);
            return Math.round(mCurrentDownloadProgress + mDownloadProgressPerFile * (loadedBytes / contentLength));
        }
    }
    //Helpers
    private boolean checkFilesAlreadyDownloaded(String rootDownloadFoldername, List<String> filesUrlList) {

        // Only existence is checked, not size or content, and empty URLs are ignored.
        for (String fileUrl : filesUrlList) {
            if (!TextUtils.isEmpty(fileUrl)) {
                File file = new File(getFileNameFromUrl(rootDownloadFoldername, fileUrl));
                if (!file.exists())
                    return false;
            }
        }
        return true;
    }

    private String getFileNameFromUrl(String rootDownloadFoldername, String fileUrl) {
        return rootDownloadFoldername + "/" + fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
    }

}
