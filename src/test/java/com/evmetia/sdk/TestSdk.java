package com.evmetia.sdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.evmetia.sdk.analytics.AnalyticsKit;
import com.evmetia.sdk.core.CoreKit;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.data.DataKit;
import com.evmetia.sdk.location.LocationKit;
import com.evmetia.sdk.map.MapKit;
import com.evmetia.sdk.map.manager.impl.EssentialMapManager;
import com.evmetia.sdk.sync.SyncListener;
import com.evmetia.sdk.sync.SyncManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import standin.sync.SyncServer;

/**
 * Test helper that starts the SDK behind the licence: no licence is made or read. It does what
 * EvmetiaSdk.initAsync does once a licence has given the map list.
 * <ul>
 * <li>{@link #start(Context)}: puts the sample venue (map 1, "Sample Campus": 3 buildings, 4
 * floors, 8 places of 6 types, queries, images, staff, firebase.json) where sync would put it
 * (databases/KEY/, files/KEY/, the map bundle map-1.zip unzipped into files/KEY/1/), sets up
 * EvmetiaSdk.getInstance() (key, context, map list, sync manager, ready) and initialises CoreKit,
 * DataKit, MapKit, LocationKit and AnalyticsKit.</li>
 * <li>{@link #startSync}: starts a sync as initAsync does after the kits (its listener wraps the
 * given one and calls back onSuccess when the sync ends); point it at a server first with
 * EvmetiaSdk.getInstance().setSyncRootUrl(...).</li>
 * <li>{@link #buildSampleData(File)}: the sample files (SQLite databases, firebase.json) into a
 * folder, e.g. for the sync stand-in server {@code new SyncServer(dir, 0)}.</li>
 * </ul>
 * Needs Robolectric (android.database.sqlite builds the databases).
 */
public final class TestSdk {
    public static final String API_KEY = "testkey";
    public static final int MAP_ID = 1;
    public static final int VENUE_ID = 1;

    private TestSdk() {}

    /** The licensed map list a licence would give: the sample map. */
    public static List<MapInfo> mapInfoList() {
        MapInfo map = new MapInfo();
        map.getConfig().put("provider", "VISIOGLOBE");
        map.getConfig().put("map_id", MAP_ID);
        map.getConfig().put("name", "Sample Campus");
        map.getConfig().put("map_name", "sample.campus");
        map.getConfig().put("version", "20240101000000");
        map.getConfig().put("secret_code", 0);
        map.getConfig().put("api_key", "samplepositioningkey");
        map.getConfig().put("text_to_speech", false);
        return Collections.singletonList(map);
    }

    public static EvmetiaSdk start(Context context) throws Exception {
        File sample = new File(context.getCacheDir(), "sample");
        buildSampleData(sample);
        File dbDir = new File(context.getFilesDir().getPath().replace("files", "databases"), API_KEY);
        File filesDir = new File(context.getFilesDir(), API_KEY);
        dbDir.mkdirs();
        filesDir.mkdirs();
        for (File file : sample.listFiles()) {
            String name = file.getName();
            if (name.startsWith("map-") && name.endsWith(".zip")) {
                FileHelper.unzipFile(file, new File(filesDir, name.substring(4, name.length() - 4)));
                continue;
            }
            File target = name.endsWith("_locations.db")
                    ? new File(dbDir, "locations_" + name.substring(0, 2) + ".db")
                    : new File(name.endsWith(".db") ? dbDir : filesDir, name);
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }

        // Sync keeps the server's config.json in its folder and beside the files it installed.
        byte[] config = SyncServer.configJson(sample).getBytes("UTF-8");
        File synced = new File(FileHelper.getSyncPath(context));
        synced.mkdirs();
        Files.write(new File(synced, "config.json").toPath(), config);
        Files.write(new File(filesDir, "config.json").toPath(), config);

        EvmetiaSdk sdk = EvmetiaSdk.getInstance();
        sdk.setSdkApiKey(API_KEY);
        set(sdk, "appContext", context);
        sdk.getMapList().clear();
        sdk.getMapList().addAll(mapInfoList());

        CoreKit.config().putAll(sdk.getMapList().get(0).getConfig());
        CoreKit.init(sdk);
        DataKit.init(sdk);
        MapKit.init(sdk, sdk.getMapList());
        LocationKit.init(sdk);
        AnalyticsKit.init(sdk);
        set(sdk, "mSyncManager", new SyncManager(context, API_KEY, sdk.getEnvironment()));
        set(sdk, "isReady", true);
        // Robolectric keeps static state between tests, and FileProvider caches the folders of the
        // first test's context; a phone's process has one context, so the cache is dropped here,
        // as is the map view an earlier test's screens made.
        EssentialMapManager.mapUnload();
        Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
        return sdk;
    }

    public static void startSync(SyncManager.UpdateMethod method, SyncListener listener,
                                 EvmetiaSdk.SdkInitCallback callback) throws Exception {
        Method start = EvmetiaSdk.class.getDeclaredMethod("cxtSyncStart", SyncManager.UpdateMethod.class,
                SyncListener.class, EvmetiaSdk.SdkInitCallback.class);
        start.setAccessible(true);
        start.invoke(EvmetiaSdk.getInstance(), method, listener, callback);
    }

    public static void buildSampleData(File dir) throws Exception {
        SyncServer.buildSampleData(SyncServer.SAMPLE_DIR, SyncServer.SCHEMA_DIR, dir, (dbFile, scripts) -> {
            dbFile.delete();
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
            try {
                for (String script : scripts) {
                    for (String statement : script.split(";\\s*(\\n|$)")) {
                        if (!statement.replaceAll("(?m)^\\s*--.*$", "").trim().isEmpty()) {
                            db.execSQL(statement);
                        }
                    }
                }
            } finally {
                db.close();
            }
        });
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
