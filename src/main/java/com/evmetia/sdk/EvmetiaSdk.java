/*
 * Loads and checks a per-key license that lists the maps and provider settings the SDK may use,
 * then starts the SDK's kits on a background thread. init tries three sources in order and stops
 * at the first that yields any maps: a remote HTTP service (only when the network is up and the
 * key is not the local-only id), an encrypted copy in the app's files directory, then an encrypted
 * asset. Remote and asset loads write the encrypted license to the files directory, so later runs
 * can use the storage source. Every source goes through parseLicence, which checks the response
 * code, key and expiry, turns components and providers into MapInfo entries, merges one provider's
 * settings into another's maps and drops duplicate map ids. Each outcome is kept in a static
 * status code; the fallbacks read it to skip after fatal errors, and initAsync reports it on
 * failure.
 */
package com.evmetia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.analytics.enums.AnalyticsEventType;
import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.enums.Environment;
import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.utils.CryptHelper;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.core.utils.SpeechHelper;
import com.evmetia.sdk.core.utils.SysHelper;
import com.evmetia.sdk.data.DataKit;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.sync.SyncListener;
import com.evmetia.sdk.sync.SyncManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the license state for the SDK; initAsync passes getInstance() to every kit, so the kits
 * receive the singleton's key and loaded map list.
 */
public class EvmetiaSdk implements IEvmetiaSdk {
    // Environment: dev newdev staging prod
    private Environment environment = Environment.DEV;
    /**
     * License id; it also names the license file (key plus .txt) and the per-key folders for map
     * bundles and unpacked assets.
     */
    private String apiKey;
    /**
     * Root URL handed to the SyncManager in cxtSyncStart; it is read from the singleton, so it
     * must be set there before initAsync is called with a sync method.
     */
    private String syncRootUrl;
    /**
     * Optional override for the remote license endpoint; when empty, init builds one from the
     * built-in template, the environment subdomain and the key.
     */
    private String licenseUrl;
    /**
     * Maps from the license currently loaded; cleared at the start of each init and filled from at
     * most one source. initAsync reads element 0 for CoreKit's config, which is safe only because
     * it first checks that init returned a positive count.
     */
    private List<MapInfo> mapInfoList = new ArrayList<>();

    private Context appContext = null;
    /**
     * Set false at the start of each background init and true only after the kits and SyncManager
     * exist.
     */
    private boolean isReady = false;
    /**
     * Created in initAsync after the kits start and replaced on every successful init; it is null
     * before the first success, so cxtSyncFinished needs a successful init first.
     */
    private SyncManager mSyncManager;
    public static final String TAG = EvmetiaSdk.class.getSimpleName();
    /**
     * Prefix of the marker file in a map's folder; the text between the first and second
     * underscores of that file name is read as the installed version timestamp.
     */
    private final String MAP_INSTALLED_PREFIX = "MapInstalled_";
    public static Locale DEFAULT_SDK_LOCALE = Locale.ENGLISH;

    private Locale locale = Locale.ENGLISH;

    /**
     * Status codes kept in lastStatus and passed to onFail; zero is success and every failure code
     * is negative.
     */
    public static final int INIT_OK = 0;

    public static final int INIT_ERR_UNKNOWN = -1;
    public static final int INIT_ERR_LICENCE_SERVER_UNREACHABLE = -2;
    public static final int INIT_ERR_INVALID_CONFIG = -3;
    public static final int INIT_ERR_INVALID_API_KEY = -4;
    public static final int INIT_ERR_LICENCE_SERVER_PROBLEM = -5;
    public static final int INIT_ERR_CONFIG_PARSE = -6;
    public static final int INIT_ERR_LICENCE_FILE_UNAVAILABLE = -7;
    public static final int INIT_ERR_LICENCE_ASSET_UNAVAILABLE = -8;
    public static final int INIT_ERR_NETWORK_SSL_EXCEPTION = -9;
    /**
     * This code and -4 are the only ones isLastStatusFatal treats as fatal, which stops the local
     * fallbacks from being tried.
     */
    public static final int INIT_ERR_LICENCE_EXPIRED = -10;

    @Override
    public Environment getEnvironment() {
        return environment;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    public boolean isReady() {
        return isReady;
    }

    @Override
    public String getSdkApiKey() {
        return apiKey;
    }

    public void setSdkApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getSyncRootUrl() {
        return syncRootUrl;
    }

    public void setSyncRootUrl(String syncRootUrl) {
        this.syncRootUrl = syncRootUrl;
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    public void setLicenseUrl(String licenseUrl) {
        this.licenseUrl = licenseUrl;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    /**
     * For a key abc this yields abc.txt, used both as the file name in the files directory and as
     * the asset name.
     */
    private String getConfigFileName() {
        return getSdkApiKey()+".txt";
    }

    /**
     * Reads the static status left by the loader that ran last, so after the remote service
     * reports an unknown key (404) or an expired license, init does not fall back to local copies.
     * Because lastStatus is static, when the remote step is skipped the value checked is the one
     * left by the previous init call in this process.
     */
    private boolean isLastStatusFatal() {
        switch (lastStatus){
            case INIT_ERR_LICENCE_EXPIRED:
            case INIT_ERR_INVALID_API_KEY: return true;
            default: return false;
        }
    }

    @Override
    public Context getContext() {
        return appContext;
    }

    @Override
    public int getDefaultMapId() {
        return MapKit.getDefaultMapId();
    }

    /**
     * initAsync reports its outcome through this: onFail with a status code when no maps load,
     * onSuccess after the kits start (or, with a sync method, once the sync finishes), and
     * onException for any throwable raised during the run. The calls come from the init thread or
     * from the sync listener.
     */
    public interface SdkInitCallback {
        void onSuccess();
        void onFail(int code);
        void onException(Throwable e);
    }

    /**
     * Static and shared by all instances. Each loader overwrites it, so after init it holds the
     * outcome of the last source tried, not of the first.
     */
    private static int lastStatus = INIT_OK;

    public static int getLastStatus() {
        return lastStatus;
    }

    private static void setLastStatus(int status) {
        lastStatus = status;
    }

    private static EvmetiaSdk instance = null;

    /**
     * Lazily creates the shared instance on first call; initAsync's thread, cxtSyncStart and
     * getBundleRootLocation all reach the SDK through it.
     */
    public static EvmetiaSdk getInstance() {
        if (EvmetiaSdk.instance == null) {
            EvmetiaSdk.instance = new EvmetiaSdk();
        }

        return EvmetiaSdk.instance;
    }

    public EvmetiaSdk() {
    }

    static {
        // Logs the SDK version string and build number once, when the class is first loaded.
        Log.d(Config.TAG, String.format(Locale.getDefault(), "Evmetia SDK %s (%d)", "4.2.1", 241));
    }

    /**
     * Returns the number of licensed maps, or zero when every source fails, and starts no kit; the
     * reason for a zero result is in getLastStatus. The remote step blocks on network I/O for up
     * to the client timeouts.
     */
    public int init(Context context, String sdkApiKey) {
        // The context and key are stored before any loading because getContext and
        // getConfigFileName read them inside the loaders.
        appContext = context;
        mapInfoList.clear();
        apiKey = sdkApiKey;

        // Remote loading is skipped when offline or when the key equals the local-only id;
        // lastStatus is then left as it was.
        if (SysHelper.isNetworkAvailable(context) && (!isLocalOnlyLicense(sdkApiKey))) {

            //  Try to load license from remote service
            String url = getLicenseUrl();
            // With no override, the built-in template is filled: its two %s slots take the
            // environment subdomain and the key, so PROD gives the subdomain cxtadmin-pro.
            if (TextUtils.isEmpty(url)) {
                // Use default service
                String defaultUrl = "https://%s.dev.licensing.example/api/client/sdklicense?license_id=%s";

                url = getDefaultLicenseUrl(defaultUrl, sdkApiKey);
            }
            // A configured URL that still begins with the unfilled template prefix is formatted
            // the same way, so an override may contain the two %s slots.
            if (url.trim().startsWith("https://%s.licensing.example")) {
                url = getDefaultLicenseUrl(url, sdkApiKey);
            }
            // Returns an empty list on any failure, with lastStatus set to the reason.
            List<MapInfo> mapList = loadLicenseRemote(url, sdkApiKey);
            if (!mapList.isEmpty()) {
                Log.d(Config.TAG, "EvmetiaSdk.init: loaded license from remote service");
                mapInfoList.addAll(mapList);
            }
        }

        //  Fallback 1: Try to load license from device storage
        if (mapInfoList.isEmpty()) {
            if (!isLastStatusFatal()) {
                // Reads the copy written by an earlier successful remote or asset load.
                List<MapInfo> mapList = loadLicenseStorage(FileHelper.getFilesDirectory(getContext()) + "/" + getConfigFileName(), sdkApiKey);
                if (!mapList.isEmpty()) {
                    Log.d(Config.TAG, "EvmetiaSdk.init: loaded license file from local storage");
                    mapInfoList.addAll(mapList);
                }
            }
        }

        //  Fallback 2: Try to load license from assets
        if (mapInfoList.isEmpty()) {
            if (!isLastStatusFatal()) {
                // A non-empty result here is also copied to the files directory, so the storage
                // fallback finds it next time.
                List<MapInfo> mapList = loadLicenseAssets(appContext, getConfigFileName(), sdkApiKey);
                if (!mapList.isEmpty()) {
                    Log.d(Config.TAG, "EvmetiaSdk.init: loaded license file from assets");
                    mapInfoList.addAll(mapList);
                }
            }
        }

        return mapInfoList.size();
    }

    private boolean isLocalOnlyLicense(String apiKey) {
        // Matches a fixed id, ignoring case; such a key never contacts the license service.
        return (!TextUtils.isEmpty(apiKey) && (apiKey.equalsIgnoreCase("YOUR_LOCAL_ONLY_LICENSE_ID")));
    }

    public void initAsync(final Context context, String sdkApiKey, final SdkInitCallback callback) {
        // No sync, no dataset and no sync listener.
        initAsync(context, sdkApiKey, SyncManager.UpdateMethod.None, null, null, callback);
    }

    public void initAsync(Context context, String sdkApiKey, SyncManager.UpdateMethod syncUpdateMethod, SyncListener listener, final SdkInitCallback callback) {
        // Sync with the given method and listener, but no dataset.
        initAsync(context, sdkApiKey, syncUpdateMethod, null, listener, callback);
    }

    /**
     * Runs the whole start-up on a new HandlerThread whose run is overridden, so no Looper is
     * prepared on it. The caller returns at once and learns the outcome only through initCallback.
     * Order: load license, copy the first map's config into CoreKit, init the Core, Data, Map,
     * Location and Analytics kits, unpack map assets when the key's folder is absent, log first
     * use, create the SyncManager, mark ready, then either call onSuccess or start a sync. A
     * throwable from any step goes to onException.
     */
    public void initAsync(final Context context,
                          final String sdkApiKey,
                          final SyncManager.UpdateMethod syncUpdateMethod,
                          final String syncDataset,
                          final SyncListener initSyncListener,
                          final SdkInitCallback initCallback) {
        Log.d(Config.TAG, "EvmetiaSdk.initAsync");

        HandlerThread initThread = new HandlerThread("sdkInitThread") {
            @Override
            public void run() {
                try {
                    // Cleared so that isReady reads false while a repeated init is in progress.
                    isReady = false;
                    //SDK init
                    if (init(context, sdkApiKey) <= 0) {
                        if (initCallback != null) {
                            initCallback.onFail(getLastStatus());
                        }
                    } else {
                        //SDK configure
                        if (mapInfoList.get(0).getConfig() != null) {
                            CoreKit.config().putAll(mapInfoList.get(0).getConfig());
                        }
                        // Each kit receives the singleton rather than this; MapKit also gets the
                        // loaded map list.
                        CoreKit.init(EvmetiaSdk.getInstance());
                        DataKit.init(EvmetiaSdk.getInstance());
                        MapKit.init(EvmetiaSdk.getInstance(), mapInfoList);
                        LocationKit.init(EvmetiaSdk.getInstance());
                        AnalyticsKit.init(EvmetiaSdk.getInstance());

                        // Checks for a folder named after the key in the app's files directory; if
                        // it is absent, the assets under cxtsdk/<key> are copied there, so bundled
                        // maps are unpacked once until that folder is removed.
                        if (!licenseIsAvailableInStorage(sdkApiKey)) {
                            Log.d(TAG, "License not available in storage.");
                            licenseUnpackFromAssets(sdkApiKey);
                        } else {
                            Log.d(TAG, "License not available");
                        }

                        // Runs after AnalyticsKit.init, so the first-use event goes through an
                        // initialised kit.
                        logFirstTimeUse();

                        mSyncManager = new SyncManager(context, sdkApiKey, environment);
                        mSyncManager.setSyncDataset(syncDataset);

                        // Set before any sync starts, so the SDK reports ready while a sync may
                        // still be running.
                        isReady = true;

                        // With no update method, success is reported right away; otherwise
                        // cxtSyncStart holds onSuccess back until the sync finishes.
                        if (syncUpdateMethod == SyncManager.UpdateMethod.None) {
                            if (initCallback != null) {
                                initCallback.onSuccess();
                            }
                        } else {
                            cxtSyncStart(syncUpdateMethod, initSyncListener, initCallback);
                        }
                    }
                } catch (Throwable throwable) {
                    if (initCallback != null) {
                        initCallback.onException(throwable);
                    }
                }
            }
        };
        initThread.start();
    }

    /**
     * Uses a boolean in the app's private preferences file that defaults to true when absent, so
     * the event fires once until app data is cleared; apply writes in the background.
     */
    private void logFirstTimeUse() {
        // Log an analytics event the first time the SDK starts, then remember it in the preferences
        SharedPreferences sharedPref = appContext.getSharedPreferences(
                appContext.getString(R.string.medinav_preference_file_key), Context.MODE_PRIVATE);
        boolean isFirstStart = sharedPref.getBoolean("FIRST_START", true);
        if (isFirstStart) {
            AnalyticsKit.logEvent(AnalyticsEventType.FirstTime);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("FIRST_START", false);
            editor.apply();
            Log.i(TAG, "logFirstTimeUse: executed");
        }
    }

    public void shutdown() {
        Log.d(Config.TAG, "EvmetiaSdk.shutdown");
        // Only CoreKit is shut down; the other kits, the sync manager, isReady and the map list
        // are left as they are.
        CoreKit.shutdown();
    }

    @Override
    public List<MapInfo> getMapList() {
        // Returns the live list, not a copy; the next init clears and refills it.
        return mapInfoList;
    }

    /**
     * Filters the given list by provider name, ignoring case, and keeps its order. A null provider
     * copies every entry into a new list, and entries with an empty provider never match a
     * non-null name.
     */
    public List<MapInfo> getMapListForProvider(List<MapInfo> licenseMapList, String provider) {
        List<MapInfo> providerMapList = new ArrayList<>();
        for (MapInfo item : licenseMapList) {
            if (provider == null) {
                providerMapList.add(item);
            }
            else {
                String itemProvider = item.getProvider();
                if (!TextUtils.isEmpty(itemProvider) && itemProvider.equalsIgnoreCase(provider)) {
                    providerMapList.add(item);
                }
            }
        }
        return providerMapList;
    }

    @Override
    public List<MapInfo> getMapListForProvider(String provider) {
        return getMapListForProvider(mapInfoList, provider);
    }

    /**
     * Reads the encrypted license from assets, decrypts and parses it, and on success writes the
     * same encrypted text to the files directory. lastStatus starts at the asset-unavailable code
     * and changes only once text is read: -3 if decryption fails, the parser's code if no map
     * results, 0 on success, -1 on any exception.
     */
    private List<MapInfo> loadLicenseAssets(Context context, String licenseFileName, String licenseId) {
        Log.d(TAG, "loadLicenseAssets");
        List<MapInfo> licenseMapList = new ArrayList<>();

        try {
            setLastStatus(INIT_ERR_LICENCE_ASSET_UNAVAILABLE);
            String encryptedLicense = FileHelper.readTextFileFromAssets(context, licenseFileName);
            if (!TextUtils.isEmpty(encryptedLicense)) {
                String decryptedLicense = decryptLicense(encryptedLicense);
                if (decryptedLicense == null) {
                    setLastStatus(INIT_ERR_INVALID_CONFIG);
                }
                else {
                    licenseMapList.addAll(parseLicence(decryptedLicense, licenseId));
                    if (!licenseMapList.isEmpty()) {
                        FileHelper.writeTextFile(FileHelper.getFilesDirectory(getContext()), licenseFileName, encryptedLicense);
                        setLastStatus(INIT_OK);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "loadLicenseAssets: " + ex.getMessage(), ex);
            setLastStatus(INIT_ERR_UNKNOWN);
            licenseMapList.clear();
        }
        return licenseMapList;
    }

    /**
     * Same flow as the asset loader, but it reads an absolute path and writes nothing back.
     */
    private List<MapInfo> loadLicenseStorage(String filePath, String licenseId) {
        Log.d(TAG, "loadLicenseStorage");
        List<MapInfo> licenseMapList = new ArrayList<>();
        try {
            setLastStatus(INIT_ERR_LICENCE_ASSET_UNAVAILABLE);
            String encryptedLicense = FileHelper.readTextFile(null, filePath);
            if (!TextUtils.isEmpty(encryptedLicense)) {
                String decryptedLicense = decryptLicense(encryptedLicense);
                if (decryptedLicense == null) {
                    setLastStatus(INIT_ERR_INVALID_CONFIG);
                }
                else {
                    licenseMapList.addAll(parseLicence(decryptedLicense, licenseId));
                    if (!licenseMapList.isEmpty()) {
                        setLastStatus(INIT_OK);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "loadLicenseStorage: " + ex.getMessage(), ex);
            setLastStatus(INIT_ERR_UNKNOWN);
            licenseMapList.clear();
        }
        return licenseMapList;
    }

    /**
     * Sends a blocking GET with 10-second connect and read timeouts and parses the body as license
     * JSON whatever the HTTP status is; the response_code field inside the body decides the
     * outcome. On success the plain JSON goes through encryptLicense and is written under the
     * key's file name.
     */
    private List<MapInfo> loadLicenseRemote(String url, String licenseId) {
        List<MapInfo> licenseMapList = new ArrayList<>();
        try {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.readTimeout(10, TimeUnit.SECONDS);
            builder.connectTimeout(10, TimeUnit.SECONDS);
            OkHttpClient httpClient = builder.build();
            Request request = new Request.Builder().url(url).build();
            Log.d(TAG, "loadLicenseRemote: " + url);
            // execute blocks this thread until a response arrives; a timeout throws and lands in
            // the catch below.
            Response response = httpClient.newCall(request).execute();
            String jsonResult = null;
            if (null != response) {
                ResponseBody body = response.body();
                if (null != body) {
                    // string() reads the whole body into memory.
                    jsonResult = body.string();
                }
            }
            if (TextUtils.isEmpty(jsonResult)) {
                setLastStatus(INIT_ERR_INVALID_CONFIG);
            }
            else {
                licenseMapList.addAll(parseLicence(jsonResult, licenseId));
                if (!licenseMapList.isEmpty()) {
                    String encryptedLicense = encryptLicense(jsonResult);
                    FileHelper.writeTextFile(FileHelper.getFilesDirectory(getContext()), getConfigFileName(), encryptedLicense);
                    setLastStatus(INIT_OK);
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "loadLicenseRemote: " + ex.getMessage(), ex);
            // SSL errors get their own code; any other exception, including timeouts and a
            // malformed URL, is reported as server unreachable.
            if (ex instanceof SSLException) {
                setLastStatus(INIT_ERR_NETWORK_SSL_EXCEPTION);
            }
            else {
                setLastStatus(INIT_ERR_LICENCE_SERVER_UNREACHABLE);
            }
            licenseMapList.clear();
        }
        return licenseMapList;
    }

    /**
     * Maps the environment to the subdomain used in license URLs; for any value not listed it
     * returns null, which String.format writes out as the text null.
     */
    public String getEnvironmentSubdomain() {
        String envDbName = null;
        switch (getEnvironment()) {
            case DEV:
                envDbName = "cxtadmin-dev";
                break;

            case NEWDEV:
                envDbName = "cxtadmin-newdev";
                break;

            case STAGING:
                envDbName = "cxtadmin-staging";
                break;

            case PROD:
                envDbName = "cxtadmin-pro";
                break;
        }
        return envDbName;
    }

    private String getDefaultLicenseUrl(String defaultUrl, String licenseId) {
        // Fills the two %s slots in order, subdomain first and then key.
        return String.format(defaultUrl, getEnvironmentSubdomain(), licenseId);
    }

    // Method to decrypt encrypted license.
    public String decryptLicense(String encryptedLicense) {
        String result = null;
        try {
            byte[] decodedBytes = Base64.decode(encryptedLicense, Base64.DEFAULT);
            byte[] decryptedBytes = CryptHelper.decrypt(decodedBytes, "YOUR_LICENSE_CRYPT_KEY");
            result = new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Takes the license JSON as UTF-8 bytes, runs them through CryptHelper with the same fixed key
     * and Base64-encodes the result; Base64.DEFAULT adds line breaks. Any exception yields null.
     */
    public String encryptLicense(String licenseStr) {
        String result = null;
        try {
            byte[] unencodedBytes = licenseStr.getBytes(StandardCharsets.UTF_8);
            byte[] encryptedBytes = CryptHelper.decrypt(unencodedBytes, "YOUR_LICENSE_CRYPT_KEY");
            byte[] encodedBytes = Base64.encode(encryptedBytes, Base64.DEFAULT);
            result = new String(encodedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Turns license JSON into MapInfo entries and records failures in lastStatus; it never sets
     * success, which the loaders do when the list is non-empty. Only response_code 200 is parsed.
     * Any JSONException, such as a missing required field, empties the list and sets the
     * parse-error code. As a side effect it may set AnalyticsKit.APP_CLIENT_ID.
     */
    public List<MapInfo> parseLicence(String jsonLicense, String licenseId) {
        List<MapInfo> mapList = new ArrayList<>();

        try {
            JSONObject jsonSdkLicense = new JSONObject(jsonLicense);

            // Response Code
            int responseCode = jsonSdkLicense.optInt("response_code", -1);
            if (responseCode == -1) {
                setLastStatus(INIT_ERR_INVALID_CONFIG);
            } else if (responseCode == 404) {
                setLastStatus(INIT_ERR_INVALID_API_KEY);
            } else if (responseCode == 500) {
                setLastStatus(INIT_ERR_LICENCE_SERVER_PROBLEM);
            } else if (responseCode != 200) {
                setLastStatus(INIT_ERR_UNKNOWN);
            }

            if (responseCode == 200) {
                // Response
                JSONObject response = null;
                // The response may be a nested object or an encrypted string; a decrypted string
                // must itself hold an object under response, and that inner object is used.
                Object varValue = jsonSdkLicense.get("response");
                if (varValue instanceof String) {
                    Log.d(Config.TAG, "Start");
                    String decryptedResponse = decryptLicense((String) varValue);
                    if (decryptedResponse != null) {
                        response = new JSONObject(decryptedResponse).getJSONObject("response");
                    }
                } else if (varValue instanceof JSONObject) {
                    response = (JSONObject) varValue;
                }

                // A string that fails to decrypt, or a value of another type, leaves response
                // null.
                if (response == null) {
                    setLastStatus(INIT_ERR_LICENCE_SERVER_PROBLEM);
                } else {
                    // license_id must be present (getString throws otherwise) and equal the
                    // requested key ignoring case, so a license stored for another key is
                    // rejected.
                    String varLicenseId = response.getString("license_id");
                    if (varLicenseId != null) {
                        if (!varLicenseId.equalsIgnoreCase(licenseId)) {
                            setLastStatus(INIT_ERR_INVALID_CONFIG);
                            return mapList;
                        }
                    }

                    // Times in the license are Unix seconds, so the clock is converted to seconds.
                    long currentTime = System.currentTimeMillis() / 1000L;

                    // An absent global_date_valid means no expiry. With a value of 1000 and the
                    // clock at 1001 the license is expired: it returns empty with code -10, which
                    // also stops the local fallbacks.
                    long globalDateValid = response.optLong("global_date_valid", Long.MAX_VALUE);
                    if (globalDateValid == Long.MAX_VALUE) {
                        Log.d(Config.TAG, "Global expiration date missing - assuming valid");
                    }
                    else {
                        if (currentTime > globalDateValid) {
                            Log.e(Config.TAG,
                                    "parseLicense: license expired (was valid until " + new Date(globalDateValid * 1000L).toString());
                            setLastStatus(INIT_ERR_LICENCE_EXPIRED);
                            return mapList;
                        }
                    }

                    // Once a config object exists, text_to_speech is required; it is copied into
                    // every map's config below.
                    boolean textToSpeech = false;
                    JSONObject jsonConfig = response.optJSONObject("config");
                    if (jsonConfig != null) {
                        textToSpeech = jsonConfig.getBoolean("text_to_speech");
                    }

                    // components is required. Only components named LBS, MAP or ANALYTICS (any
                    // case) have their providers read; others are skipped.
                    JSONArray components = response.getJSONArray("components");
                    for (int i = 0; i < components.length(); i++) {
                        JSONObject component = components.getJSONObject(i);

                        String name = component.getString("name");
                        if (name != null) {
                            JSONArray providers = null;

                            if (name.equalsIgnoreCase("LBS") || name.equalsIgnoreCase("MAP") ||
                                    name.equalsIgnoreCase("ANALYTICS")) {
                                providers = component.getJSONArray("providers");
                            }

                            if (providers != null) {
                                for (int j = 0; j < providers.length(); j++) {
                                    JSONObject provider = providers.getJSONObject(j);
                                    String namePovider = provider.getString("name");
                                    if (namePovider != null) {
                                        // Each provider needs a name, a config and a maps array; a
                                        // missing one throws and aborts the whole license.
                                        JSONObject config = provider.getJSONObject("config");

                                        String mapUserName = null;
                                        String mapPassword = null;
                                        String mapServerUrl = null;
                                        if (config != null) {
                                            // Per-provider expiry: a provider past
                                            // date_valid_timestamp is skipped with a warning,
                                            // while the other providers still load.
                                            long dateValidTimeStamp = config.optLong("date_valid_timestamp", Long.MAX_VALUE);
                                            if (currentTime > dateValidTimeStamp) {
                                                Log.w(Config.TAG, "parseLicense: provider " + namePovider + " expired (was valid until " + new Date(dateValidTimeStamp * 1000L).toString());
                                                continue;
                                            }
                                            // Only one named provider supplies map server
                                            // credentials; for all others these stay null and are
                                            // still written into each map's config.
                                            if (!namePovider.equalsIgnoreCase("POLESTAR")) {
                                                if (namePovider.equalsIgnoreCase("VISIOGLOBE")) {
                                                    mapUserName = config.getString("map_user_name");
                                                    mapPassword = config.getString("map_password");
                                                    mapServerUrl = config.getString("map_server_url");
                                                }
                                            }

                                            // An analytics provider entry can set the global
                                            // analytics client id; -1 means the field is absent.
                                            if (name.equalsIgnoreCase("ANALYTICS") && namePovider.equalsIgnoreCase("EVMETIA")) {
                                                int modAnalyticsId = config.optInt("mod_analitics_id", -1);
                                                if (modAnalyticsId != -1) {
                                                    AnalyticsKit.APP_CLIENT_ID = modAnalyticsId;
                                                }
                                            }
                                        }

                                        //  Load maps for each valid provider component
                                        JSONArray mapObjArray = provider.getJSONArray("maps");
                                        if ((mapObjArray != null) && (mapObjArray.length() > 0)) {
                                            List<MapInfo> mapInfoList = loadMapList(namePovider, mapObjArray, provider);
                                            for (MapInfo mapInfo : mapInfoList) {
                                                mapInfo.getConfig().put("map_user_name", mapUserName);
                                                mapInfo.getConfig().put("map_password", mapPassword);
                                                mapInfo.getConfig().put("map_server_url", mapServerUrl);
                                                mapInfo.getConfig().put("text_to_speech", textToSpeech);
                                                int mapId = mapInfo.getMapId();
                                                // A marker at or above the licensed version
                                                // timestamp marks the map available offline and an
                                                // older one marks it unavailable, so marker 1700
                                                // against license 1650 gives true. With no marker
                                                // the flag keeps MapInfo's default. A marker that is
                                                // not a number throws NumberFormatException, which
                                                // this method does not catch; the loader's catch
                                                // then reports an unknown error.
                                                String mapVersionInstalled = getMapVersionInstalled(getContext(), mapId);
                                                if (!TextUtils.isEmpty(mapVersionInstalled)) {
                                                    long versionTimestamp = mapInfo.getVersionTimestamp();
                                                    long timestamp = Long.parseLong(mapVersionInstalled);
                                                    if (timestamp >= versionTimestamp) {
                                                        // installed map is up to date
                                                        mapInfo.setIsAvailableOffline(true);
                                                        continue;
                                                    }
                                                    mapInfo.setIsAvailableOffline(false);
                                                }
                                            }
                                            // Every map of the provider is added, including those
                                            // found up to date.
                                            mapList.addAll(mapInfoList);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Set default AnalyticsId to the first one found in any map if global analyticsId not found
                    if (AnalyticsKit.APP_CLIENT_ID == -1) {
                        for (MapInfo map : mapList) {
                            int analyticsId = map.getAnalyticsId();
                            if (analyticsId != -1) {
                                AnalyticsKit.APP_CLIENT_ID = analyticsId;
                                break;
                            }
                        }
                    }
                }

                // Merge Polestar settings into the Visioglobe maps and drop the Polestar entries.
                if (mapList.size() > 1) {
                    // Find all providers POLESTAR
                    List<MapInfo> polestarMapList = getMapListForProvider(mapList, "POLESTAR");
                    // Each entry of the first provider named here gives its pdb path and api key
                    // to every entry of the second provider with the same map id, then is removed
                    // from mapList. The filtered list is a separate list, so removing its head
                    // drives the loop. When mapList has one entry or fewer the step is skipped and
                    // such an entry stays.
                    while (!polestarMapList.isEmpty()) {
                        MapInfo mapInfo = polestarMapList.get(0);
                        String polestarApiKey = mapInfo.getPolestarApiKey();
                        String polestarPdbPath = mapInfo.getPolestarPdbPath();
                        // Search Visioglobe maps with same mapId and set pdb_path and api_key from current map
                        List<MapInfo> visioglobeMapList = getMapListForProvider(mapList, "VISIOGLOBE");
                        for (MapInfo visioMap : visioglobeMapList) {
                            if (visioMap.getMapId() == mapInfo.getMapId()) {
                                visioMap.getConfig().put("pdb_path", polestarPdbPath);
                                visioMap.getConfig().put("api_key", polestarApiKey);
                            }
                        }
                        mapList.remove(mapInfo);
                        polestarMapList.remove(0);
                    }
                }

                // Remove maps with duplicate mapIds
                if (mapList.size() > 1) {
                    // Keeps the first entry for each map id and removes later ones in place. idy
                    // advances only when nothing was removed, because a removal shifts the next
                    // entry into idy; ids 5, 7, 5, 7 end as 5, 7.
                    for (int idy = 1; idy < mapList.size(); ) {
                        MapInfo newMap = mapList.get(idy);
                        boolean isDuplicate = false;
                        for (int idx = 0; idx < idy; idx++) {
                            MapInfo checkMap = mapList.get(idx);
                            if (checkMap.getMapId() == newMap.getMapId()) {
                                isDuplicate = true;
                                break;
                            }
                        }
                        if (isDuplicate) {
                            mapList.remove(idy);
                        }
                        else{
                            idy++;
                        }
                    }
                }
            }
        }
        catch (JSONException e) {
            // A JSONException from any required field above discards every map collected so far.
            Log.e(TAG, "parseLicence: " + e.getMessage(), e);

            setLastStatus(INIT_ERR_CONFIG_PARSE);
            mapList.clear();
        }
        return mapList;
    }

    /**
     * Looks in <storage root>/<key>/<mapId> for the first listed file whose name starts with the
     * marker prefix and returns the part between its first and second underscores, so
     * MapInstalled_1700000000 gives 1700000000. Returns null when the folder is missing, empty or
     * unreadable, or has no marker.
     */
    private String getMapVersionInstalled(Context context, int mapId) {
        String root = FileHelper.getPathStorage(context);

        File mapDir = new File(root + getBundleRootLocation(mapId) + File.separator + mapId);
        File[] files = mapDir.listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                String fileName = files[i].getName();
                if (fileName.startsWith(MAP_INSTALLED_PREFIX)) {
                    String[] tokens = fileName.split("_");
                    if (tokens.length >= 2) {
                        return tokens[1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the per-key bundle folder, a separator followed by the key, such as /abc, which
     * callers append to a storage root.
     */
    public static String getBundleRootLocation(int mapId) {
        StringBuilder rootLocation = new StringBuilder();
        // Before MapKit is initialised, as on the first init in a process, the key is this SDK's.
        IEvmetiaSdk evmetiaSdk = MapKit.getEvmetiaSdk() != null ? MapKit.getEvmetiaSdk() : getInstance();
        rootLocation.append(File.separator).append(evmetiaSdk.getSdkApiKey());
        return rootLocation.toString();
    }

    /**
     * Builds one MapInfo per element that has a map_id, filling its config with the provider name,
     * the id and every field MapInfo lists, and attaching localized databases from the provider's
     * location_database. An element that throws JSONException is logged and skipped, so unlike in
     * parseLicence it does not abort the license.
     */
    private List<MapInfo> loadMapList(String providerName, JSONArray mapObjArray, JSONObject jsonProvider) {
        List<MapInfo> mapList = new ArrayList<>();
        List<String> mapInfoFields = MapInfo.getMapInfoFieldList();
        for (int idx = 0; idx < mapObjArray.length(); idx++) {
            try {
                JSONObject jsonMap = mapObjArray.getJSONObject(idx);

                // Elements without map_id, or with -1 or a non-numeric value, are skipped
                // silently.
                Integer mapId = jsonMap.optInt("map_id", -1);
                if (mapId == -1) {
                    continue;
                }

                MapInfo map = new MapInfo();

                // Set map config parameters
                map.getConfig().put("provider", providerName);
                map.getConfig().put("map_id", mapId);

                for (String fieldId : mapInfoFields) {
                    Object fieldObj = MapInfo.getJsonMapField(jsonMap, fieldId);
                    map.getConfig().put(fieldId, fieldObj);
                }

                // location_database belongs to the provider, so every map of that provider gets
                // the same localized databases.
                JSONArray databaseArray = jsonProvider.optJSONArray("location_database");
                if (databaseArray != null) {
                    for (int idy = 0; idy < databaseArray.length(); idy++) {
                        JSONObject locationDatabase = databaseArray.getJSONObject(idy);
                        Iterator<String> iterator = locationDatabase.keys();
                        while (iterator.hasNext()) {
                            String databaseKey = iterator.next();
                            // The first two characters of each key are the language code, so a key
                            // en_US gives en. Keys shorter than two characters are ignored, and
                            // only codes in MapInfo.CONFIG_LOCALIZED_LANGUAGES are kept. Two keys
                            // with the same prefix write the same slot, and the later one in
                            // iteration order wins.
                            if (!TextUtils.isEmpty(databaseKey) && databaseKey.length() > 1) {
                                String mapLocaleCode = databaseKey.substring(0, 2);
                                if (!TextUtils.isEmpty(mapLocaleCode)) {
                                    for (String localizedCode : MapInfo.CONFIG_LOCALIZED_LANGUAGES) {
                                        if (localizedCode.equals(mapLocaleCode)) {
                                            JSONObject database = locationDatabase.optJSONObject(databaseKey);
                                            if (database != null) {
                                                MapInfo.LocalizedMapDatabase localizedDatabase = new MapInfo.LocalizedMapDatabase();
                                                // All four sqlite fields are required; a missing one
                                                // throws and drops this whole map.
                                                localizedDatabase.filename = database.getString("sqlite_db_filename");
                                                localizedDatabase.url = database.getString("sqlite_db_url");
                                                localizedDatabase.md5 = database.getString("sqlite_db_md5");
                                                localizedDatabase.timestamp = database.getLong("sqlite_db_timestamp");
                                                map.getLocalizedDatabases().put(mapLocaleCode, localizedDatabase);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Slashes in the name from getMapNameId are turned into dots, so a/b becomes a.b.
                if (map.getConfig().containsKey("map_name")) {
                    String mapName = map.getMapNameId();
                    if (!TextUtils.isEmpty(mapName)) {
                        mapName = mapName.replace("/", ".");
                        map.getConfig().put("map_name", mapName);
                    }
                }

                mapList.add(map);
            }
            catch (JSONException ex) {
                Log.e(TAG, "loadMapList: " + ex.getMessage(), ex);
            }
        }
        return mapList;
    }

    public static SpeechHelper getSpeechHelper() {
        return CoreKit.getSpeechHelper();
    }

    /**
     * Only checks that a path named after the key exists in the files directory, as file or
     * folder; its contents are not examined.
     */
    private boolean licenseIsAvailableInStorage(String sdkApiKey) {
        String apiKeyPath = this.getContext().getFilesDir().getPath() + File.separator + sdkApiKey;
        File apiKeyDir = new File(apiKeyPath);
        return apiKeyDir.exists();
    }

    /**
     * Copies the assets under cxtsdk/<key> to <files dir>/<key>, the path the storage check looks
     * for.
     */
    private void licenseUnpackFromAssets(String sdkApiKey) {
        String sdkMapPath = "cxtsdk" + File.separator + sdkApiKey;
        String dstSdkMapPath = this.getContext().getFilesDir().getPath() + File.separator + sdkApiKey;
        FileHelper.copyAssetFileOrDir(this.getContext(), sdkMapPath, dstSdkMapPath);
        Log.d(TAG, "Map assets processed");
    }

    /**
     * Wraps the caller's listener so that each event is forwarded when a listener is given, and
     * calls the init callback's onSuccess only when the sync finishes, whatever its result; a
     * failed download alone does not end init. It needs the mSyncManager created in initAsync.
     */
    private void cxtSyncStart(SyncManager.UpdateMethod syncUpdateMethod, final SyncListener initSyncListener, final SdkInitCallback initCallback) {
        mSyncManager.setUpdateMethod(syncUpdateMethod);
        mSyncManager.setRootUrl(getInstance().getSyncRootUrl());
        mSyncManager.start(new SyncListener() {
            @Override
            public void onSyncStart() {
                Log.e(TAG, "SDK init/sync started");
                if(initSyncListener != null){
                    initSyncListener.onSyncStart();
                }
            }

            @Override
            public void onSyncFinished(boolean result) {
                // The result flag is passed on to the listener, but onSuccess is called either
                // way.
                Log.e(TAG, "SDK init/sync finished");
                if(initSyncListener != null){
                    initSyncListener.onSyncFinished(result);
                }
                if (initCallback != null) {
                    initCallback.onSuccess();
                }
            }

            @Override
            public void onSyncDownloadProgress(double result) {
                if(initSyncListener != null){
                    initSyncListener.onSyncDownloadProgress(result);
                }
            }

            @Override
            public void onSyncDownloadFail() {
                if(initSyncListener != null){
                    initSyncListener.onSyncDownloadFail();
                }
            }

            @Override
            public void onSyncUpdateMethodAuto() {
                if(initSyncListener != null){
                    initSyncListener.onSyncUpdateMethodAuto();
                }
            }

            @Override
            public void onSyncUpdateMethodAsk() {
                if(initSyncListener != null){
                    // The listener is handed this wrapper through setAcceptTarget before it is
                    // asked; with no listener the ask event is dropped.
                    initSyncListener.setAcceptTarget(this);
                    initSyncListener.onSyncUpdateMethodAsk();
                }
            }
        });
    }

    /**
     * Calls cleanup on the current SyncManager, which exists only after a successful initAsync.
     */
    public void cxtSyncFinished(){
        mSyncManager.cleanup();
    }

    /**
     * Null until initAsync has loaded at least one map.
     */
    public SyncManager getSyncManager(){
        return mSyncManager;
    }

}
