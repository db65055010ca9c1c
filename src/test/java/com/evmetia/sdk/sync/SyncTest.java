package com.evmetia.sdk.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evmetia.sdk.EvmetiaSdk;
import com.evmetia.sdk.TestSdk;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.data.dao.MapDao;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import standin.sync.SyncServer;

/** Sync from the stand-in server, started as initAsync starts it once the kits are up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncTest {
    private Application app;
    private File served;
    private SyncServer server;
    /**
     * Synchronized lists, because the test thread reads them while sync callbacks add to them.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final List<Double> progress = Collections.synchronizedList(new ArrayList<Double>());

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSdk.start(app);
        // The device holds the sample already; the server offers a newer venue database only.
        served = new File(app.getCacheDir(), "served");
        TestSdk.buildSampleData(served);
        File newer = new File(served, "en_locations.db");
        // Dating the served file one hour ahead makes its server timestamp newer than the
        // device's.
        newer.setLastModified(System.currentTimeMillis() + 3600_000L);
        // Port 0 lets the server take any free port; the sync root URL is read back from it.
        server = new SyncServer(served, 0);
        EvmetiaSdk.getInstance().setSyncRootUrl(server.getRootUrl());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Stores the server's current config.json as the last completed sync, with some files older. */
    private void saveLocalConfig(String... olderFiles) throws Exception {
        String config = new OkHttpClient().newCall(new Request.Builder()
                .url(server.getRootUrl() + "/get?key=" + TestSdk.API_KEY + "%2Fconfig.json").build()).execute().body().string();
        for (String olderFile : olderFiles) {
            // "$10" is group 1 followed by a literal 0, so "en_locations.db": {"timestamp": 12345
            // becomes "en_locations.db": {"timestamp": 0. Only the first match is replaced.
            config = config.replaceFirst("(\"" + olderFile + "\": \\{\"timestamp\": )\\d+", "$10");
        }
        // Written to files/KEY/config.json, the copy that sync compares with the server's.
        FileHelper.writeTextFile(new File(app.getFilesDir(), TestSdk.API_KEY), "config.json", config);
    }

    /**
     * When accept is true, the ask callback at once calls cxtSyncAccepted, which lets the download
     * go ahead.
     */
    private SyncListener listener(final boolean accept) {
        return new SyncListener() {
            @Override
            public void onSyncStart() {
                events.add("start");
            }

            @Override
            public void onSyncFinished(boolean isNewData) {
                events.add("finished " + isNewData);
            }

            @Override
            public void onSyncDownloadProgress(double value) {
                progress.add(value);
            }

            @Override
            public void onSyncDownloadFail() {
                events.add("fail");
            }

            @Override
            public void onSyncUpdateMethodAsk() {
                events.add("ask");
                if (accept) {
                    cxtSyncAccepted(app);
                }
            }
        };
    }

    /**
     * Records how start-up ended; "init success" is also what stops the pumping loop.
     */
    private final EvmetiaSdk.SdkInitCallback callback = new EvmetiaSdk.SdkInitCallback() {
        @Override
        public void onSuccess() {
            events.add("init success");
        }

        @Override
        public void onFail(int code) {
            events.add("init fail " + code);
        }

        @Override
        public void onException(Throwable e) {
            events.add("init exception");
        }
    };

    /** Runs the main looper (and the download service once started) until start-up goes on. */
    private void runUntilStartUpGoesOn() throws Exception {
        // A 30 s cap stops the loop if start-up never goes on.
        long end = System.currentTimeMillis() + 30_000;
        while (!events.contains("init success") && System.currentTimeMillis() < end) {
            // Robolectric only records started services; the loop builds DownloadService from each
            // recorded intent and runs its startCommand.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void autoModeDownloadsChecksAndMovesTheFilesThenStartUpGoesOn() throws Exception {
        saveLocalConfig("en_locations.db", "firebase.json");
        // Deleting the file means any copy found afterwards came from the download.
        new File(app.getFilesDir(), TestSdk.API_KEY + "/firebase.json").delete();

        TestSdk.startSync(SyncManager.UpdateMethod.Auto, listener(false), callback);
        runUntilStartUpGoesOn();

        // Auto mode downloads without an ask event.
        assertEquals(List.of("start", "finished true", "init success"), events);
        // The last progress value reported is 100.
        assertEquals(100.0, progress.get(progress.size() - 1), 1e-9);
        File dbDir = new File(app.getFilesDir().getPath().replace("files", "databases"), TestSdk.API_KEY);
        // The served en_locations.db is installed as locations_en.db in databases/KEY.
        assertArrayEquals(read(new File(served, "en_locations.db")), read(new File(dbDir, "locations_en.db")));
        assertTrue(new MapDao(TestSdk.MAP_ID).getVenues().size() == 1);
        assertArrayEquals(read(new File(served, "firebase.json")),
                read(new File(app.getFilesDir(), TestSdk.API_KEY + "/firebase.json")));
        // The stored config now holds the served file's timestamp in seconds (lastModified /
        // 1000).
        assertTrue(FileHelper.readTextFile(new File(app.getFilesDir(), TestSdk.API_KEY), "config.json")
                .contains("\"en_locations.db\": {\"timestamp\": " + new File(served, "en_locations.db").lastModified() / 1000));
    }

    @Test
    public void askModeAsksFirstAndAcceptingDownloads() throws Exception {
        // Only the query database is marked older, so it alone is downloaded.
        saveLocalConfig("medinav3-query.db");

        TestSdk.startSync(SyncManager.UpdateMethod.Ask, listener(true), callback);
        runUntilStartUpGoesOn();

        // In Ask mode the ask event comes before the download finishes.
        assertEquals(List.of("start", "ask", "finished true", "init success"), events);
        File dbDir = new File(app.getFilesDir().getPath().replace("files", "databases"), TestSdk.API_KEY);
        assertArrayEquals(read(new File(served, "medinav3-query.db")), read(new File(dbDir, "medinav3-query.db")));
    }

    @Test
    public void withNothingNewerNothingIsDownloadedAndStartUpGoesOn() throws Exception {
        // No file is marked older, so the sync finds nothing to fetch.
        saveLocalConfig();

        TestSdk.startSync(SyncManager.UpdateMethod.Auto, listener(false), callback);
        runUntilStartUpGoesOn();

        assertEquals(List.of("start", "finished false", "init success"), events);
        // No download service was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFileThatFailsItsChecksumFailsTheDownloadAndIsNotInstalled() throws Exception {
        saveLocalConfig("en_locations.db");
        Context context = app;
        // A download entry whose hash does not match the served file's contents.
        SyncObject bad = new SyncObject();
        bad.setFileName("en_locations.db");
        bad.setUrl(server.getRootUrl() + "/get?key=" + TestSdk.API_KEY + "%2Fen_locations.db");
        bad.setFilesize(new File(served, "en_locations.db").length());
        bad.setMd5Hash("00000000000000000000000000000000");
        // Calls download directly rather than starting a sync, so no start or init events are
        // expected.
        EvmetiaSdk.getInstance().getSyncManager().download(context, new ArrayList<>(List.of(bad)), listener(false));

        long end = System.currentTimeMillis() + 30_000;
        while (!events.contains("fail") && System.currentTimeMillis() < end) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertEquals(List.of("fail"), events);
        File dbDir = new File(app.getFilesDir().getPath().replace("files", "databases"), TestSdk.API_KEY);
        // The installed database still equals the sample copy put in place by TestSdk.start.
        assertArrayEquals(read(new File(app.getCacheDir(), "sample/en_locations.db")), read(new File(dbDir, "locations_en.db")));
    }
}
