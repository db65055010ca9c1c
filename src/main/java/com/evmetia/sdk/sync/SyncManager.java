/*
 * Keeps license-specific data files in step with a remote sync service and installs them into app
 * storage. start checks the network, then getLast fetches a list of file keys and the config.json
 * they include, which gives each file's timestamp, size and hash. Those entries are compared with
 * the locally saved config.json, or the one in assets, and missing or newer files are passed to
 * the listener according to updateMethod. Downloads run in DownloadService, which reports back
 * through DownloadReceiver on the main looper. On finish, processFiles installs each file by kind
 * and saveLatestSyncObjects stores the new config.json as the baseline for the next comparison.
 */
package com.evmetia.sdk.sync;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.core.enums.Environment;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.core.utils.SysHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager {
    /**
     * Read by start only after the remote list is known to contain something to update; chosen
     * through setUpdateMethod and defaults to Ask.
     */
    public enum UpdateMethod {
        None, // don't download updates at all
        Ask, // ask user whether to update
        Auto // update without asking the user
    }

    private Context context;
    private Environment environment;
    private String licenseId;
    /**
     * Refilled from the decrypted license at the start of each processFiles run; processPdbFile
     * and processLocationDatabaseFile read it, so they rely on processFiles having filled it
     * first.
     */
    private List<MapInfo> licenseMapList = new ArrayList<>();
    /**
     * Passed to DownloadService as intent extras; getLast's own HTTP client uses fixed 20 second
     * timeouts instead.
     */
    private int connectTimeout = 10;
    private int readTimeout = 10;
    /**
     * Replaced by each start call; cancel and getLast's result handling report to whichever
     * listener was set last.
     */
    private SyncListener mSyncListener;
    /**
     * When non-empty, overrides the environment-based base URL for both the getlast and get
     * requests.
     */
    private String rootUrl;
    private UpdateMethod updateMethod = UpdateMethod.Ask;
    private final static String TAG = "CxSync";
    /**
     * Guards mIsCancelled, which start and cancel write on the caller's thread and the config
     * callback reads on an OkHttp thread.
     */
    private final Object mLock = new Object();
    /**
     * Reset by start and set by cancel; checked once, after the config.json body is read, so a
     * cancel before that point drops the result without writing anything.
     */
    private boolean mIsCancelled = false;
    private boolean mIsTestMode = false;
    /**
     * When set, appended as the last segment of the key sent to getlast; see getLast.
     */
    private String mSyncDataset;
    private boolean mUseAnyLastVersion = false;

    // Reused across requests; its pending calls are cancelled in `cancel`
    private OkHttpClient mOkHttpClient;

    /**
     * Stores the context for file paths, the network check and starting DownloadService; no work
     * starts until start is called.
     */
    public SyncManager(Context context, String licenseId, Environment environment) {
        this.context = context;
        this.licenseId = licenseId;
        this.environment = environment;
    }

    //region Legacy code
    /*
    * Backward compatibility
    * */
    @Deprecated
    public void start(DownloadListener downloadListener, UpdateEventListener syncEventListener) {
        // Adapts the older DownloadListener and UpdateEventListener pair to SyncListener; only the
        // Ask path forwards a file list, the other paths pass null.
        start(new SyncListener() {
            @Override
            public void onSyncStart() {
                Log.d(TAG, "cxtSyncStart: Starting to Sync");
            }

            @Override
            public void onSyncFinished(boolean isNewData) {
                downloadListener.onDownloadFinished(null);
            }

            @Override
            public void onSyncUpdateMethodNone() {
                syncEventListener.onUpdateMethodNone(null, downloadListener);
            }

            @Override
            public void onSyncUpdateMethodAuto() {
                syncEventListener.onUpdateMethodAuto(null, downloadListener);
            }

            @Override
            public void onSyncUpdateMethodAsk() {
                // start calls setFilesToSync before onSyncUpdateMethodAsk, so getFilesToSync here
                // returns the list just selected.
                syncEventListener.onUpdateMethodAsk(getFilesToSync(), downloadListener);
            }

            @Override
            public void onSyncDownloadProgress(double progress) {
                downloadListener.onDownloadProgress(progress);
            }

            @Override
            public void onSyncDownloadFail() {
                downloadListener.onDownloadFail(null);
            }
        });
    }
    //endregion

    public void start(SyncListener listener) {
        // Clears any earlier cancel so a previous cancel call cannot suppress this run's result.
        synchronized (mLock) {
            mIsCancelled = false;
        }

        mSyncListener = listener;
        if (null != mSyncListener) {
            mSyncListener.onSyncStart();
        }

        // Without a network, the run ends as finished with no new data rather than as a failure,
        // and no request is sent.
        if (!SysHelper.isNetworkAvailable(context)) {
            if (null != mSyncListener) {
                mSyncListener.cxtSyncFinished(false);
            }
            return;
        }

        // The callbacks below are invoked from OkHttp's background threads, so every listener call
        // made from them happens off the main thread.
        getLast(new ApiResultListener<List<SyncObject>>() {
            @Override
            public void onStarted() {
                Log.d(TAG, "getLast started.");
            }

            @Override
            public void onSuccess(List<SyncObject> result) {
                // Baseline comes from filesDir/<licenseId>/config.json, or from the bundled asset
                // when that file is missing or empty; with neither, the list is empty and every
                // remote file counts as new.
                List<SyncObject> mLatestFileList = readCurrentSyncObjects();

                // A remote file with no local entry of the same name, compared case-insensitively,
                // is always taken; one with a local entry is taken only if isNewerThan says so and
                // it is one of the five processed kinds.
                List<SyncObject> remoteFiles = new ArrayList<>();
                for(SyncObject so: result){
                    SyncObject localFile = getFileByName(so.getFileName(), mLatestFileList);
                    if(null == localFile){
                        remoteFiles.add(so);
                    } else {
                        if(so.isNewerThan(localFile)){
                            if(so.isLocationDatabaseFile() | so.isMapFile() | so.isDatabaseFile() | so.isPdbFile() | so.isFirebaseFile()){
                                remoteFiles.add(so);
                            }
                        }
                    }
                }

                // Nothing to update is reported through the same callback as a disabled update, so
                // the listener sees both cases alike.
                if (remoteFiles.isEmpty()) {
                    Log.d(TAG, "getLast: nothing to update");
                    if (null != mSyncListener) {
                        mSyncListener.onSyncUpdateMethodNone();
                    }
                    return;
                }

                Log.d(TAG, "getLast: " + remoteFiles.size() + " files found");

                if (updateMethod == UpdateMethod.None) {
                    if (null != mSyncListener) {
                        mSyncListener.onSyncUpdateMethodNone();
                    }
                    Log.d(TAG, "getLast: update skipped");
                    return;
                }

                // Downloads start immediately with the same listener, so progress and finish
                // arrive through DownloadReceiver to it.
                if (updateMethod == UpdateMethod.Auto) {
                    if (null != mSyncListener) {
                        mSyncListener.onSyncUpdateMethodAuto();
                        mSyncListener.setFilesToSync(remoteFiles);
                    }
                    Log.d(TAG, "getLast: updating automatically");
                    download(context, remoteFiles, mSyncListener);
                    return;
                }

                // Nothing is downloaded here; files are fetched only if the caller later passes
                // the list to download.
                if (updateMethod == UpdateMethod.Ask) {
                    if (null != mSyncListener) {
                        mSyncListener.setFilesToSync(remoteFiles);
                        Log.d(TAG, "getLast: asking user whether to update");
                        mSyncListener.onSyncUpdateMethodAsk();
                    } else {
                        Log.d(TAG, "getLast: should've asked user, but no handler provided; update skipped");
                    }
                    return;
                }
            }

            @Override
            public void onError(int errorCode) {
                Log.d(TAG, "getLast failed with code:" + errorCode);

                if (null != mSyncListener) {
                    // HTTP 401 is reported as a cancellation; every other code, including 0 for
                    // network errors, bad JSON or a missing config, is a failure.
                    if (errorCode == 401) {
                        mSyncListener.onSyncDownloadCancelled();
                    } else {
                        mSyncListener.onSyncDownloadFail();
                    }
                }
            }
        });
    }

    /**
     * Order matters: the flag is set first so a config callback already in flight drops its
     * result, then network calls are cancelled, the service is stopped and the listener is told
     * last.
     */
    public void cancel() {
        synchronized (mLock) {
            mIsCancelled = true;
        }

        if (null != mOkHttpClient) {
            // OkHttp cancels each queued or running call and reports it through onFailure. getLast
            // reports no error for a cancelled call.
            mOkHttpClient.dispatcher().cancelAll();
        }

        // Stops any download started through download; what the receiver hears afterwards depends
        // on DownloadService.
        Intent dlServiceIntent = new Intent(context, DownloadService.class);
        context.stopService(dlServiceIntent);

        if (null != mSyncListener) {
            mSyncListener.onSyncCancelled();
        }
    }

    public void cleanup() {
    }

    /**
     * Unlike the other overload, the caller chooses the download directory, and the finish and
     * fail callbacks hand back the list that was requested.
     */
    @Deprecated
    public void download(final Context context, final List<SyncObject> syncObjectList,
                         final String downloadFilePath, final DownloadListener downloadListener) {
        SyncListener listener = new SyncListener() {
            @Override
            public void onSyncFinished(boolean isNewData) {
                downloadListener.onDownloadFinished(syncObjectList);
            }

            @Override
            public void onSyncDownloadFail() {
                downloadListener.onDownloadFail(syncObjectList);
            }

            @Override
            public void onSyncDownloadProgress(double percentage) {
                downloadListener.onDownloadProgress(percentage);
            }

            @Override
            public void onSyncStart() {
            }
        };

        // The list travels as an intent extra, so the cast needs a Serializable List
        // implementation; start passes an ArrayList.
        Intent dlServiceIntent = new Intent(context, DownloadService.class);
        dlServiceIntent.putExtra("connectTimeout", connectTimeout);
        dlServiceIntent.putExtra("readTimeout", readTimeout);
        dlServiceIntent.putExtra("downloadFilePath", downloadFilePath);
        dlServiceIntent.putExtra("syncObjectList", (Serializable) syncObjectList);
        // The receiver's handler uses the main looper, so onReceiveResult, and with it
        // processFiles, runs on the main thread.
        dlServiceIntent.putExtra("receiver", new DownloadReceiver(new Handler(Looper.getMainLooper()), listener));
        context.startService(dlServiceIntent);
    }

    public void download(final Context context, final List<SyncObject> syncObjectList,
                         final SyncListener listener) {

        Intent dlServiceIntent = new Intent(context, DownloadService.class);
        dlServiceIntent.putExtra("connectTimeout", connectTimeout);
        dlServiceIntent.putExtra("readTimeout", readTimeout);
        // Fixed download directory under the app's files dir; the list comes from start's Auto
        // path or from the caller.
        dlServiceIntent.putExtra("downloadFilePath", context.getFilesDir() + "/synced");
        dlServiceIntent.putExtra("syncObjectList", (Serializable) syncObjectList);
        dlServiceIntent.putExtra("receiver", new DownloadReceiver(new Handler(Looper.getMainLooper()), listener));
        context.startService(dlServiceIntent);
    }

    /**
     * A non-empty setRootUrl value wins; otherwise each environment branch returns the same base
     * URL.
     */
    private String getRootUrl() {
        if (!TextUtils.isEmpty(rootUrl)) {
            return rootUrl;
        }

        if (environment == Environment.PROD) {
            return "https://sync.vendor.example/api/aws";
        } else if (environment == Environment.DEV) {
            return "https://sync.vendor.example/api/aws";
        } else if (environment == Environment.NEWDEV) {
            return "https://sync.vendor.example/api/aws";
        } else if (environment == Environment.STAGING) {
            return "https://sync.vendor.example/api/aws";
        }
        return "https://sync.vendor.example/api/aws";
    }

    private String getSyncPath() {
        return FileHelper.getSyncPath(context);
    }

    /**
     * Gives the platform segment of the getlast key; NEWDEV and any unmatched environment both map
     * to "development".
     */
    private String getPlaform() {
        if (environment == Environment.PROD) {
            return "production";
        } else if (environment == Environment.DEV) {
            return "development";
        } else if (environment == Environment.NEWDEV) {
            return "development";
        } else if (environment == Environment.STAGING) {
            return "staging";
        }
        return "development";
    }

    /**
     * Returns null when the body is absent or cannot be read; OkHttp's string() reads the whole
     * body and closes it.
     */
    private String getResponseBody(Response response) {
        String responseBody = null;
        try {
            ResponseBody responseBodyObject = response.body();
            if (null != responseBodyObject) {
                responseBody = responseBodyObject.string();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseBody;
    }

    /**
     * Makes two chained requests: getlast returns file keys, then the key ending in config.json is
     * fetched and parsed. For example, licenseId "abc", PROD and dataset "eu" give
     * ".../getlast?key=abc/production/eu", with "build=true&" before key in test mode.
     */
    private void getLast(ApiResultListener<List<SyncObject>> listener) {
        String url = getRootUrl() + "/getlast?";

        if (mIsTestMode) {
            url += "build=true&";
        }

        String postParams = "key=" + licenseId + "/" + getPlaform();
        if (!TextUtils.isEmpty(mSyncDataset)) {
            // We have a configured dataset to sync
            postParams += "/" + mSyncDataset;
        } else if(!this.mUseAnyLastVersion) {
            // No dataset configured: pin the sync to version 4.2.1
            postParams += "/4.2.1";
        }

        url += postParams;
        Log.d(TAG, "getLast: " + url);

        if (null != listener) {
            listener.onStarted();
        }

        Request request = new Request.Builder().url(url).build();
        // Built lazily on the first getLast and kept so later runs reuse it and cancel can reach
        // its dispatcher.
        if (null == mOkHttpClient) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            mOkHttpClient = builder.build();
        }

        Log.d(TAG, "getLast: " + url);

        mOkHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A cancelled call ends silently because cancel has already notified the listener.
                if (call.isCanceled()) {
                    return;
                }
                notifyError(listener, 0);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Non-success responses are closed and their HTTP status becomes the error code,
                // which is how 401 reaches start's cancellation branch.
                if (!response.isSuccessful()) {
                    response.close();
                    notifyError(listener, response.code());
                    return;
                }
                List<SyncObject> lastList = new ArrayList<>();
                SyncObject configObject = null;
                try {
                    String responseBody = getResponseBody(response);
                    if (null == responseBody) {
                        notifyError(listener, 0);
                        return;
                    }
                    // Expects {"results":[...]} of key strings; a missing array leaves lastList
                    // empty, which then fails below because no config entry is found.
                    JSONObject json = new JSONObject(responseBody);
                    JSONArray results = json.optJSONArray("results");
                    if (null != results) {
                        for (int i = 0; i < results.length(); i++) {
                            String fileUrl = results.getString(i);
                            if (TextUtils.isEmpty(fileUrl)) {
                                continue;
                            }

                            SyncObject so = new SyncObject();
                            // The key is URL-encoded into the query, so
                            // "abc/production/eu/map_12.zip" becomes
                            // "key=abc%2Fproduction%2Feu%2Fmap_12.zip".
                            so.setUrl((mIsTestMode
                                    ? String.format("%s/get?build=true&key=%s", getRootUrl(), URLEncoder.encode(fileUrl))
                                    : String.format("%s/get?key=%s", getRootUrl(), URLEncoder.encode(fileUrl))));
                            // If several keys end in config.json, the last one seen becomes the
                            // config entry.
                            if (fileUrl.endsWith("config.json")) {
                                configObject = so;
                            }
                            lastList.add(so);
                        }
                    }

                    // Without a config entry there are no timestamps to compare, so the run fails
                    // with code 0.
                    if (null == configObject) {
                        notifyError(listener, 0);
                        return;
                    }

                    // Use the config URL to get the full timestamps list of files
                    Request configRequest = new Request.Builder().url(configObject.getUrl()).build();
                    // Nested in the first callback so it runs only after the key list is built;
                    // the JSONException catch below does not cover this second response.
                    mOkHttpClient.newCall(configRequest).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            if (call.isCanceled()) {
                                return;
                            }
                            notifyError(listener, 0);
                        }

                        @Override
                        public void onResponse(Call call, Response response) {
                            if (!response.isSuccessful()) {
                                response.close();
                                notifyError(listener, response.code());
                                return;
                            }

                            // A null body becomes an empty list, which fails below with code 0
                            // unless the run was cancelled first.
                            String configString = getResponseBody(response);
                            List<SyncObject> result = null == configString
                                    ? new ArrayList<>() : parseConfigJson(configString);

                            // The cancel check runs before config.json is written or onSuccess is
                            // called, so a cancelled run leaves the sync folder and the listener
                            // untouched.
                            synchronized (mLock) {
                                if (mIsCancelled) {
                                    return;
                                }
                            }

                            if (result.isEmpty()) {
                                notifyError(listener, 0);
                                return;
                            }

                            // Save config.json in the sync path, so we can compare against it later
                            String syncPath = getSyncPath();
                            File file = new File(syncPath);
                            file.mkdirs();
                            FileHelper.writeTextFile(file, "config.json", configString);

                            // for each entry in the config File, find the actual download URL from lastList
                            for (SyncObject configSO : result) {
                                for (SyncObject urListSO : lastList) {
                                    if (urListSO.getUrl().endsWith(configSO.getFileName())) {
                                        configSO.setUrl(urListSO.getUrl());
                                        break;
                                    }
                                }
                            }

                            if (null != listener) {
                                listener.onSuccess(result);
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, "onResponse: Invalid JSON", e);
                    notifyError(listener, 0);
                }
            }
        });
    }

    /**
     * Expects {"files":{"<name>":{"timestamp":n,"filesize":n,"md5hash":"..."}}}; any JSON error
     * returns an empty list.
     */
    private List<SyncObject> parseConfigJson(String configJson) {
        List<SyncObject> result = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(configJson);
            JSONObject files = json.optJSONObject("files");
            if (null != files) {
                JSONArray names = files.names();
                if (null != names) {
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        // Rejects names that are empty, "." or "..", or that contain a path,
                        // because they are later joined to directory paths. For example "../x.db"
                        // has getName "x.db", which differs, so it is skipped.
                        if (!isPlainFileName(name)) {
                            Log.d(TAG, "Skipping entry with invalid file name: " + name);
                            continue;
                        }
                        JSONObject properties = files.optJSONObject(name);
                        if (null != properties) {
                            SyncObject so = new SyncObject();

                            // optLong returns -1 when a value is missing or not numeric, and
                            // optString returns an empty string when the hash is missing.
                            long timestamp = properties.optLong("timestamp", -1);
                            long filesize = properties.optLong("filesize", -1);
                            String md5hash = properties.optString("md5hash");
                            if (timestamp != -1
                                    && filesize != -1
                                    && !TextUtils.isEmpty(md5hash)) {

                                so.setTimestamp(timestamp);
                                so.setFileName(name);
                                so.setFilesize(filesize);
                                so.setMd5Hash(md5hash);
                            } else {
                                Log.d(TAG, "Data missing for "+name);
                            }

                            // An entry with incomplete data is still added, with none of its
                            // fields set; getFileByName skips such entries because their name is
                            // empty.
                            result.add(so);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "parseConfigJson: " + e.getMessage(), e);
            // Never return a partially filled list: either everything or nothing
            result.clear();
        }
        return result;
    }

    private static boolean isPlainFileName(String name) {
        return !TextUtils.isEmpty(name)
                && !".".equals(name)
                && !"..".equals(name)
                && name.equals(new File(name).getName());
    }

    /**
     * Reads the baseline written by saveLatestSyncObjects; on a fresh install the asset copy
     * serves as the baseline instead.
     */
    private List<SyncObject> readCurrentSyncObjects() {
        List<SyncObject> result = new ArrayList<>();
        String path = context.getFilesDir().getPath();
        String directory = path + File.separator + licenseId;
        String text = FileHelper.readTextFile(new File(directory), "config.json");
        if (TextUtils.isEmpty(text)) {
            text = FileHelper.readTextFileFromAssets(context, "config.json");
        }
        if (!TextUtils.isEmpty(text)) {
            result.addAll(parseConfigJson(text));
        }
        return result;
    }

    // Assumes the file was downloaded and files were processed
    private void saveLatestSyncObjects() {
        // Copies rather than moves, so the sync-path config.json stays in place; called only after
        // processFiles in DownloadReceiver.
        String syncPath = getSyncPath();
        String sourceFilePath = syncPath + File.separator + "config.json";
        String path = context.getFilesDir().getPath();
        String targetFilePath = path + File.separator + licenseId;

        FileHelper.copyFile(null, sourceFilePath, targetFilePath + File.separator + "config.json");
    }

    private void notifyError(ApiResultListener<?> listener, int errorCode) {
        if (null != listener) {
            listener.onError(errorCode);
        }
    }

    /**
     * Dispatches each file to the first matching test in the order shown; a file matching none of
     * them, such as the license file, is left where it was downloaded.
     */
    private void processFiles(List<SyncObject> result) {
        licenseMapList.clear();
        licenseMapList.addAll(getLicenseMapList());

        for (SyncObject so : result) {
            if (so.isPdbFile()) {
                processPdbFile(so);
            } else if (so.isMapFile()) {
                processMapFile(so);
            } else if (so.isLocationDatabaseFile()) {
                processLocationDatabaseFile(so);
            } else if (so.isDatabaseFile()) {
                processDatabaseFile(so);
            } else if (so.isFirebaseFile()) {
                processFirebaseFile(so);
            }
        }
    }

    /**
     * Reads filesDir/<licenseId>.txt, decrypts and parses it through the SDK singleton; a missing
     * or empty file, or a null parse result, gives an empty list.
     */
    private List<MapInfo> getLicenseMapList() {
        List<MapInfo> mapInfoList = new ArrayList<>();

        // Read and decrypt the license
        List<MapInfo> maps;
        String path = context.getFilesDir().getPath();
        String text = FileHelper.readTextFile(new File(path), licenseId + ".txt");
        if (!TextUtils.isEmpty(text)) {
            text = EvmetiaSdk.getInstance().decryptLicense(text);
            maps = EvmetiaSdk.getInstance().parseLicence(text, licenseId);
            if (null != maps && !maps.isEmpty()) {
                mapInfoList.addAll(maps);
            }
        }

        return mapInfoList;
    }

    /**
     * For a file named "fr_locations.db", lang is "fr": the file is copied to
     * databases/<licenseId>/locations_fr.db, and for maps 3 and 7 the cache gets DbBundle_3_fr.zip
     * and DbBundle_7_fr.zip, each holding that one file.
     */
    private void processLocationDatabaseFile(SyncObject so) {
        String syncPath = getSyncPath();

        // process each language independently; the language is the file name prefix before '_'
        int separatorIndex = so.getFileName().indexOf('_');
        // A name with no '_' gives index -1, and substring then throws
        // StringIndexOutOfBoundsException.
        String lang = so.getFileName().substring(0, separatorIndex);
        Log.d(TAG, "Processing Location DB for language " + lang);
        String filePath = syncPath + File.separator + so.getFileName();

        // copy database
        String dbFilePath = context.getFilesDir().getPath().replace("files", "databases")
                + File.separator + licenseId;
        FileHelper.copyFile(null, filePath, dbFilePath + File.separator + "locations_" + lang + ".db");

        // generate bundle zip files, one for each map
        for (MapInfo mapInfo : licenseMapList) {
            String bundleName = "DbBundle_" + mapInfo.getMapId() + "_" + lang + ".zip";
            String bundleFilePath = context.getCacheDir().getPath() + File.separator + bundleName;
            Log.d(TAG, "Creating file: " + bundleFilePath);
            zipFiles(new String[]{ filePath }, bundleFilePath);
        }

        Log.d(TAG, "Location DB file " + so.getFileName() + " processed");
    }

    private void zipFile(String inputFile, String outputFile) {
        try (FileInputStream inputStream = new FileInputStream(inputFile);
             FileOutputStream fos = new FileOutputStream(outputFile);
             GZIPOutputStream gos = new GZIPOutputStream(fos)) {

            byte[] buffer = new byte[32000];
            int len;
            while((len = inputStream.read(buffer)) != -1) {
                gos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.e(TAG, "zipFile: input:" + inputFile + " output:" + outputFile, e);
        }
    }

    /**
     * Writes one entry per input, named after its last '/' segment; an input that is missing or
     * fails to read is logged and skipped while the archive keeps the others.
     */
    private void zipFiles(String[] inputFiles, String outputFile) {
        try (ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
            byte[] buffer = new byte[32000];
            for (String sourceFile : inputFiles) {
                try (FileInputStream fis = new FileInputStream(sourceFile);
                     BufferedInputStream bis = new BufferedInputStream(fis, 32000)) {

                    // begin writing a new ZIP entry, positions the stream to the start of the entry data
                    zos.putNextEntry(new ZipEntry(sourceFile.substring(sourceFile.lastIndexOf("/") + 1)));
                    int read;
                    while ((read = bis.read(buffer, 0, 32000)) != -1) {
                        zos.write(buffer, 0, read);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "zipFiles: Could not find file: " + sourceFile, e);
                } catch (IOException e) {
                    Log.e(TAG, "zipFiles: Reading from: " + sourceFile + " Writing to: " + outputFile, e);
                }
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "zipFiles: Could not find file: " + outputFile, e);
        } catch (IOException e) {
            Log.e(TAG, "zipFiles: " + outputFile, e);
        }
    }

    /**
     * Copies the file under its own name into databases/<licenseId>, next to the location
     * databases.
     */
    private void processDatabaseFile(SyncObject so) {
        String filesSyncPath = getSyncPath();
        Log.d(TAG, "Processing DB file " + so.getFileName());

        // copy database file
        String filePath = filesSyncPath + File.separator + so.getFileName();
        String dbFilePath = context.getFilesDir().getPath().replace("files", "databases")
                + File.separator + licenseId;
        FileHelper.copyFile(null, filePath, dbFilePath + File.separator + so.getFileName());

        Log.d(TAG, "DB file " + so.getFileName() + " processed");
    }

    /**
     * The map id is taken from index 4 up to the first '.', so "pdb_12.zip" gives 12; a
     * non-numeric id throws NumberFormatException.
     */
    private void processPdbFile(SyncObject so) {
        String syncDirPath = getSyncPath();
        int dotIndex = so.getFileName().indexOf('.');
        String mapIdStr = so.getFileName().substring(4, dotIndex);
        int mapId = Integer.valueOf(mapIdStr);
        Log.d(TAG, "Processing PDB files for map " + mapIdStr);

        // unzip into a temporary folder
        File fileToUnzip = new File(syncDirPath + File.separator + so.getFileName());
        File temp = new File(syncDirPath + File.separator + "temp-pdb-" + mapIdStr);
        // Unpacked into temp-pdb-<id> inside the sync path; the folder is deleted once its files
        // are copied out.
        FileHelper.unzipFile(fileToUnzip, temp);

        // Find the Polestar API key of this map
        String polestarApiKey = null;
        for (MapInfo mapInfo : licenseMapList) {
            if (mapInfo.getMapId() == mapId) {
                polestarApiKey = mapInfo.getPolestarApiKey();
                break;
            }
        }

        // 'polestarApiKey' shouldn't be null
        // but, just in case fallback to the first one in the list (which may or may not be a valid API key)
        if (TextUtils.isEmpty(polestarApiKey)) {
            polestarApiKey = licenseMapList.get(0).getPolestarApiKey();
        }

        // copy files
        String outPath = FileHelper.getSyncPdbFilesPath(context, polestarApiKey);
        File outFolder = new File(outPath);
        outFolder.mkdirs();
        // Only app.json and files ending in .jscx are copied out; temp.list() returns null if the
        // unzip created no folder, and the loop then throws NullPointerException.
        FileHelper.copyFile(null, temp + "/app.json", outPath + "/app.json");
        String pdbsDir = outPath + "/pdbs";
        new File(pdbsDir).mkdirs();
        String[] children = temp.list();
        for (String filename : children) {
            if (filename.endsWith(".jscx")) {
                FileHelper.copyFile(null, temp + "/" + filename, pdbsDir + "/" + filename);
            }
        }

        // cleanup
        FileHelper.deleteRecursive(temp);
    }

    /**
     * Uses the same id parsing as processPdbFile; "map_12.zip" becomes MapBundle_12.zip in the
     * cache and is also unzipped into filesDir/<licenseId>/12, both from the sync-path copy.
     */
    private void processMapFile(SyncObject so) {
        String syncDirPath = getSyncPath();
        int dotIndex = so.getFileName().indexOf('.');
        String mapIdStr = so.getFileName().substring(4, dotIndex);
        int mapId = Integer.valueOf(mapIdStr);
        Log.d(TAG, "Processing map bundle for map " + mapIdStr);

        // copy the downloaded file into the cache as the map bundle zip file
        String fileToCopy = syncDirPath + File.separator + so.getFileName();
        String bundleName = "MapBundle_" + mapIdStr + ".zip";
        String bundleFilePath = context.getCacheDir().getPath() + File.separator + bundleName;
        Log.d(TAG, "Creating file: " + bundleFilePath);
        FileHelper.copyFile(null, fileToCopy, bundleFilePath);

        // unzip map bundle
        String dbFilePath = context.getFilesDir().getPath() + File.separator + licenseId;
        String unzipPath = dbFilePath + File.separator + mapIdStr;
        File fileToUnzip = new File(fileToCopy);
        File targetDir = new File(unzipPath);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        FileHelper.unzipFile(fileToUnzip, targetDir);

        Log.d(TAG, "Map file " + so.getFileName() + " processed");
    }

    /**
     * Copies the file under its own name into filesDir/<licenseId>, the directory that also holds
     * the baseline config.json.
     */
    private void processFirebaseFile(SyncObject so) {
        String filesSyncPath = getSyncPath();
        Log.d(TAG, "Processing Firebase file " + so.getFileName());

        // copy Firebase file
        String filePath = filesSyncPath + File.separator + so.getFileName();
        String path = context.getFilesDir().getPath();
        String fbFilePath = path + File.separator + licenseId;
        FileHelper.copyFile(null, filePath, fbFilePath + File.separator + so.getFileName());

        Log.d(TAG, "Firebase file " + so.getFileName() + " processed");
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public UpdateMethod getUpdateMethod() {
        return updateMethod;
    }

    public void setUpdateMethod(UpdateMethod updateMethod) {
        this.updateMethod = updateMethod;
    }

    /**
     * Sums getFilesize over the list; sizes 1024, 2048 and 512 give 3584.
     */
    public long getTotalFileSize(List<SyncObject> syncObjectList) {
        long totalFileSize = 0;
        for (SyncObject so : syncObjectList) {
            totalFileSize += so.getFilesize();
        }
        return totalFileSize;
    }

    /**
     * Returns the first entry whose isLicenseFile accepts "<licenseId>.txt", or null when none
     * does.
     */
    public SyncObject getLicenseFile(List<SyncObject> list) {
        for (SyncObject so : list) {
            if (so.isLicenseFile(licenseId + ".txt")) {
                return so;
            }
        }
        return null;
    }

    /**
     * Takes effect on the next getLast, adding build=true to the getlast URL and to every file URL
     * built from it.
     */
    public void setTestMode(boolean newTestMode) {
        mIsTestMode = newTestMode;
    }

    public void setSyncDataset(String newSyncDataset) {
        mSyncDataset = newSyncDataset;
    }

    /**
     * Only read when no dataset is set; when true, the key ends after the platform segment.
     */
    public void setUseAnyLastVersion(boolean newUseAnyLastVersion) {
        mUseAnyLastVersion = newUseAnyLastVersion;
    }

    /**
     * Compares case-insensitively, skips entries with an empty name, returns the first match and
     * null when there is none.
     */
    private SyncObject getFileByName(String fileName, List<SyncObject> syncObjects) {
        for(SyncObject so: syncObjects){
            if(!TextUtils.isEmpty(so.getFileName())) {
                if (so.getFileName().equalsIgnoreCase(fileName)) {
                    return so;
                }
            }
        }

        return null;
    }

    /**
     * Turns DownloadService result codes into SyncListener calls; it runs on the main looper, so
     * file processing on finish happens on the main thread.
     */
    private class DownloadReceiver extends ResultReceiver {
        private SyncListener mOnSyncListener;

        DownloadReceiver(Handler handler, SyncListener onSyncListener) {
            super(handler);
            this.mOnSyncListener = onSyncListener;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            if (null == mOnSyncListener) {
                return;
            }

            if (resultCode == 1003) {
                // download progress
                double percentage = resultData.getDouble("progress");
                mOnSyncListener.onSyncDownloadProgress(percentage);
            } else if (resultCode == 1001) {
                // download started
                List<SyncObject> syncObjList = (List<SyncObject>) resultData.getSerializable("syncObjectList");
                if (syncObjList != null && !syncObjList.isEmpty()) {
                    long filesize = getTotalFileSize(syncObjList);
                    // Integer division truncates to whole KB, so 3584 bytes logs as 3 KB.
                    Log.d(TAG, "Download starting: "+syncObjList.size()+" files ("+(filesize/1024)+" KB)");
                }
            } else if (resultCode == 1002) {
                // download finished
                List<SyncObject> syncObjList = (List<SyncObject>) resultData.getSerializable("syncObjectList");
                // A missing or empty list produces no finish callback; processFiles runs before
                // saveLatestSyncObjects so the baseline advances only after the files are
                // installed.
                if (syncObjList != null && !syncObjList.isEmpty()) {
                    processFiles(syncObjList);
                    saveLatestSyncObjects();
                    mOnSyncListener.cxtSyncFinished(true);
                }
            } else if (resultCode == 1004) {
                // download failed
                List<SyncObject> syncObjList = (List<SyncObject>) resultData.getSerializable("syncObjectList");
                // Failure is reported only when the list comes back non-empty, and the baseline is
                // left unchanged.
                if (syncObjList != null && !syncObjList.isEmpty()) {
                    mOnSyncListener.onSyncDownloadFail();
                }
            }
        }
    }
}
