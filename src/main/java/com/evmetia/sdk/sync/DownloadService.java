/*
 * Runs as a started, not bound, Android service. Each start command gets its own thread, which
 * downloads the listed files one after another. It streams each file to disk while feeding an MD5
 * digest and reports through the caller's ResultReceiver. Progress is the bytes received so far
 * against the summed declared sizes of all files. The first error of any kind skips the remaining
 * files and sends the failure code. Destroying the service sets a flag that the read loop checks
 * after every read.
 */
package com.evmetia.sdk.sync;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the files of a sync into downloadFilePath, checks each against its MD5, and reports
 * to the receiver: 1001 started, 1003 progress ("progress", 0..100), 1002 finished, 1004 failed
 * (each with "syncObjectList"). Extras: connectTimeout and readTimeout (seconds),
 * downloadFilePath, syncObjectList, receiver.
 */
public class DownloadService extends Service {
    private static final int RESULT_STARTED = 1001;
    private static final int RESULT_FINISHED = 1002;
    private static final int RESULT_PROGRESS = 1003;
    private static final int RESULT_FAILED = 1004;
    private static final String TAG = "CxDownload";

    /**
     * volatile because onDestroy runs on the main thread while the download thread reads the flag.
     */
    private volatile boolean stopped = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent);
                // stopSelf(startId) stops the service only if no newer start command has arrived
                // in the meantime.
                stopSelf(startId);
            }
        }, "sdkDownload").start();
        // The service is not restarted after the system kills it, so an interrupted download is
        // not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        super.onDestroy();
    }

    @SuppressWarnings("unchecked")
    private void download(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // Copied into an ArrayList so that the same Serializable list goes back with every result
        // code.
        ArrayList<SyncObject> list = new ArrayList<>((List<SyncObject>) intent.getSerializableExtra("syncObjectList"));
        File folder = new File(intent.getStringExtra("downloadFilePath"));
        // Both timeouts default to 10 seconds when the extras are absent.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(intent.getIntExtra("connectTimeout", 10), TimeUnit.SECONDS)
                .readTimeout(intent.getIntExtra("readTimeout", 10), TimeUnit.SECONDS)
                .build();

        send(receiver, RESULT_STARTED, list);
        long total = 0;
        for (SyncObject so : list) {
            // Negative sizes count as 0, so sizes 1000, -1 and 3000 give a total of 4000.
            total += Math.max(so.getFilesize(), 0);
        }
        long done = 0;
        try {
            folder.mkdirs();
            // One buffer is reused for every file, and a read may fill less than its 32000 bytes.
            byte[] buffer = new byte[32000];
            for (SyncObject so : list) {
                // A fresh digest for each file, so each hash covers only that file's bytes.
                MessageDigest md5 = MessageDigest.getInstance("MD5");
                File file = new File(folder, so.getFileName());
                try (Response response = client.newCall(new Request.Builder().url(so.getUrl()).build()).execute()) {
                    // A non-2xx status or a missing body fails the whole download.
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new IOException("HTTP " + response.code() + " for " + so.getFileName());
                    }
                    try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            // Checked after each read and before writing, so a destroyed service
                            // stops within one buffer.
                            if (stopped) {
                                throw new IOException("download stopped");
                            }
                            out.write(buffer, 0, read);
                            md5.update(buffer, 0, read);
                            done += read;
                            Bundle progress = new Bundle();
                            // done counts bytes across all files, so 1000 of a 4000 total gives
                            // 25.0. The value is capped at 100 because the bytes received can
                            // exceed the declared sizes, and it stays 0 when no size is known.
                            progress.putDouble("progress", total > 0 ? Math.min(100.0, done * 100.0 / total) : 0);
                            receiver.send(RESULT_PROGRESS, progress);
                        }
                    }
                }
                // Runs after the streams close. The hex digest is compared case-insensitively, and
                // a null expected hash counts as a mismatch.
                if (!toHex(md5.digest()).equalsIgnoreCase(so.getMd5Hash())) {
                    throw new IOException("MD5 mismatch for " + so.getFileName());
                }
            }
        } catch (Exception e) {
            // Every exception ends here, including a missing MD5 algorithm, and the full list is
            // reported, not only the file that failed.
            Log.e(TAG, "download failed: " + e.getMessage(), e);
            send(receiver, RESULT_FAILED, list);
            return;
        }
        send(receiver, RESULT_FINISHED, list);
    }

    private static void send(ResultReceiver receiver, int code, ArrayList<SyncObject> list) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("syncObjectList", (Serializable) list);
        receiver.send(code, bundle);
    }

    /**
     * Writes each byte as two lowercase hex digits, with negative bytes taken as unsigned: -1
     * becomes "ff" and 10 becomes "0a". A 16-byte MD5 gives 32 characters.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
