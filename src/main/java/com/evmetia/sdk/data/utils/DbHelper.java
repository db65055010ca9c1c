/*
 * Reads a prebuilt SQLite file for the SDK. query opens a database, runs raw SQL, passes the
 * cursor to a handler, then closes the cursor and the database. The file is looked up in three
 * locations in a fixed order. When none holds it, the bundled asset is first copied into a
 * databases folder keyed by the SDK API key. The loaded flag links openDatabase, getDatabase and
 * query: openDatabase sets it, and query clears it after closing. While it stays set, the next
 * open goes through the SQLiteOpenHelper instead of by path.
 */
package com.evmetia.sdk.data.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.evmetia.sdk.core.Config;
import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;
import com.evmetia.sdk.core.utils.FileHelper;
import com.evmetia.sdk.data.DataKit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class DbHelper {

    /**
     * Used only while loaded is true; its onCreate and onUpgrade do nothing, so a file it creates
     * has no tables.
     */
    private DbOpenHelper openHelper;
    private final int DATABASE_VERSION = 1;
    /**
     * Subfolder under the storage database folder; empty when the two-argument constructor is
     * used.
     */
    private String databasePath;
    private String databaseName;
    /**
     * Asset copied out when no local file exists; defaults to databaseName.
     */
    private String assetDatabaseName;
    private Context appContext;
    /**
     * Set by openDatabase and cleared by query after it closes the database; while true,
     * getDatabase opens through openHelper instead of returning null.
     */
    private boolean loaded = false;

    private class DbOpenHelper extends SQLiteOpenHelper {

        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        public SQLiteDatabase getDatabase(int flag) {

            // Flag 0 asks for a writable database and any other value for a readable one;
            // SQLiteDatabase.OPEN_READONLY is 1, so query takes the readable branch.
            return flag == 0 ? this.getWritableDatabase() : this.getReadableDatabase();
        }
    }

    public DbHelper(Context context, String databasePath, String databaseName, String assetDatabaseName) {
        openHelper = new DbOpenHelper(context, databaseName, null, DATABASE_VERSION);
        this.appContext = context;
        this.databasePath = databasePath;
        this.databaseName = databaseName;
        this.assetDatabaseName = assetDatabaseName;
    }

    public DbHelper(Context context, String databaseName) {
        // With an empty path the storage location becomes .../database//name, which File resolves
        // as .../database/name.
        this(context, "", databaseName);
    }

    public DbHelper(Context context, String databasePath, String databaseName) {
        this(context, databasePath, databaseName, databaseName);
    }

    /**
     * Runs a raw query and passes the resulting cursor to the handler.
     *
     * @param sql
     * @param values
     */
    public synchronized void query(String sql, String[] values, DbQueryHandler handler) {
        Cursor cursor = null;
        long start = System.currentTimeMillis();
        SQLiteDatabase database = null;
        try {
            // The method is synchronized because each call closes the database and resets loaded.
            // getDatabase returns null unless loaded is set, so a fresh helper, or one reset by
            // the previous query, falls through to openDatabase.
            database = getDatabase(SQLiteDatabase.OPEN_READONLY);
            if (database == null) {
                database = openDatabase();
            }
        } catch (SQLException e) {
            // Open failures are only logged: database stays null, the query is skipped and the
            // handler is never called.
            Log.e("DbHelper", "query: Error while opening the database", e);
        } catch (IllegalStateException e) {
            Log.e("DbHelper", e.getMessage(), e);
        }

        // When no database opened, nothing below runs, so loaded keeps whatever openDatabase set.
        if (database != null && database.isOpen()) {
            try {
                cursor = database.rawQuery(sql, values);
                if (cursor != null) {
                    if (handler != null) {
                        // The cursor is valid only inside onNewCursor and is closed as soon as the
                        // handler returns.
                        handler.onNewCursor(cursor);
                    }

                    cursor.close();
                    // Nulling the cursor keeps the finally block from closing it a second time.
                    cursor = null;
                }
            } catch (Exception ex) {
                // Exceptions from rawQuery or the handler are logged and swallowed, so the caller
                // sees no error.
                Log.e(Config.TAG, ex.getMessage(), ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

                // Closing here means every query reopens the database; clearing loaded sends that
                // reopen through openDatabase again.
                database.close();
                database = null;
                loaded = false;

                long elapsed = System.currentTimeMillis() - start;
                if (elapsed > 3000) {
                    // Only the first 60 characters of the SQL are logged; a 3500 ms query, for
                    // example, passes the 3000 ms limit and logs a warning.
                    String subsql = sql.substring(0, Math.min(sql.length(), 60));
                    String msg = String.format(Locale.getDefault(), "SQL performance warning, elapsed: %d ms\n%s", elapsed, subsql);
                    Log.w(Config.TAG, msg);
                }
            }
        }
    }

    private SQLiteDatabase openDatabase() {
        Log.d(Config.TAG, "DbHelper.openDatabase");
        SQLiteDatabase readDatabase = null;
        // Extraction runs only when none of the three lookup paths exists and no file named
        // databaseName exists as given.
        if (!isDatabaseAvailable()) {
            if (false == new File(databaseName).exists()) {
                Log.d(Config.TAG, "DbHelper.openDatabase: file not found: " + databaseName);
                if (!extractDatabaseFromAssets(assetDatabaseName)) {
                    Log.d(Config.TAG, "DbHelper.openDatabase: extractDatabaseFromAssets failed for " + assetDatabaseName);
                }
            }
        }

        // Checked again so that a failed extraction returns null instead of opening.
        if (!isDatabaseAvailable()) {
            return null;
        }

        try {
            String localDatabasePath = getLocalDatabasePath();
            if (null != localDatabasePath) {
                // Opened read-write directly by path, without openHelper.
                readDatabase = SQLiteDatabase.openDatabase(localDatabasePath, null, SQLiteDatabase.OPEN_READWRITE);
            }
            // loaded becomes true whenever no exception was thrown, even when localDatabasePath
            // was null. In that case query skips its cleanup, and the next query opens through
            // openHelper.
            loaded = true;
        } catch (Exception e) {
            Log.e(Config.TAG, "DbHelper.openDatabase: open database failed for local database path", e);
        }

        return readDatabase;
    }

    private SQLiteDatabase getDatabase(int flag) {
        return loaded ? openHelper.getDatabase(flag) : null;
    }

    private String getLocalAssetDatabasePath() {
        // The storage path with "files" replaced by "databases"; replace changes every occurrence
        // in the path.
        String path = FileHelper.getPathStorage(appContext).replace("files", "databases");

        String endpoint = "";
        IEvmetiaSdk evmetiaSdk = DataKit.getEvmetiaSdk();

        if (evmetiaSdk != null) {
            // The SDK API key becomes a subfolder, so each key keeps its own copy; without an SDK
            // instance the file sits directly in the databases folder.
            endpoint = File.separator + evmetiaSdk.getSdkApiKey();
        }
        return path + endpoint + File.separator + databaseName;
    }

    private String getLocalStorageDatabasePath() {
        return FileHelper.getPathStorage(appContext) + File.separator + "database" + File.separator
                + databasePath + File.separator + databaseName;
    }

    /**
     * With an SDK instance this builds the same path as getLocalAssetDatabasePath. Without one, no
     * separator is added before databaseName.
     */
    private String getLocalStorageAlternateDatabasePath() {
        StringBuilder path = new StringBuilder();
        path.append(FileHelper.getPathStorage(appContext).replace("files", "databases"));

        IEvmetiaSdk evmetiaSdk = DataKit.getEvmetiaSdk();

        if (evmetiaSdk != null) {
            path.append(File.separator).append(evmetiaSdk.getSdkApiKey()).append(File.separator);
        }

        path.append(databaseName);

        return path.toString();
    }

    /**
     * Returns the first existing database file among the storage path, the alternate path and the
     * extracted asset path, or null if none exists.
     */
    private String getLocalDatabasePath() {

        // Order matters: the storage file wins over the alternate path, which wins over the
        // extracted asset.
        String resultPath = null;
        String storageDatabasePath = getLocalStorageDatabasePath();
        if (!TextUtils.isEmpty(storageDatabasePath) && new File(storageDatabasePath).exists()) {
            resultPath = storageDatabasePath;
        } else {
            String storageAlternateDatabasePath = getLocalStorageAlternateDatabasePath();
            if (!TextUtils.isEmpty(storageAlternateDatabasePath) && new File(storageAlternateDatabasePath).exists()) {
                resultPath = storageAlternateDatabasePath;
            } else {
                String assetStoragePath = getLocalAssetDatabasePath();
                if (!TextUtils.isEmpty(assetStoragePath) && new File(assetStoragePath).exists()) {
                    resultPath = assetStoragePath;
                }
            }
        }
        return resultPath;
    }

    public boolean isDatabaseAvailable() {
        boolean result;

        try {
            String path = getLocalDatabasePath();
            // Any exception while building the paths or checking the files yields false.
            result = !TextUtils.isEmpty(path) && new File(path).exists();
        } catch (Exception e) {
            Log.e(Config.TAG, "DbHelper.isDatabaseAvailable", e);
            result = false;
        }
        return result;
    }

    private boolean extractDatabaseFromAssets(String name) {
        Log.d(Config.TAG, "DbHelper.extractDatabaseFromAssets");
        try (InputStream inputStream = appContext.getAssets().open(name)) {
            String internalDatabasePath = getLocalAssetDatabasePath();
            // The result of mkdirs is ignored; if the folder is still missing, opening the output
            // throws FileNotFoundException, which is caught below.
            new File(internalDatabasePath).getParentFile().mkdirs();
            Log.d(Config.TAG, "Extracting " + name + " from assets to " + internalDatabasePath);
            try (OutputStream fileOutputStream = new FileOutputStream(internalDatabasePath)) {
                // Copies in 32000-byte chunks until read returns -1 at the end of the stream.
                int steps = 32000;
                byte[] data = new byte[steps];
                int total = 0;
                int result;
                do {
                    result = inputStream.read(data);
                    if (result > 0) {
                        total += result;
                        fileOutputStream.write(data, 0, result);
                    }
                } while (result > 0);
                Log.d(Config.TAG, String.format(Locale.getDefault(), "%d bytes extracted", total));
                fileOutputStream.flush();
            } catch (FileNotFoundException fileNotFoundException) {
                Log.e(DbHelper.class.getSimpleName(), "extractDatabaseFromAssets: Could not find file: "
                        + internalDatabasePath, fileNotFoundException);
                return false;
            } catch (IOException ioException) {
                Log.e(DbHelper.class.getSimpleName(), "extractDatabaseFromAssets: Reading data from file: " + name + " writing data to: "
                        + internalDatabasePath, ioException);
                return false;
            }
        } catch (IOException ioException) {
            // Failure to open or close the asset stream returns false without a log entry.
            return false;
        }
        // true means the copy finished; openDatabase still checks again that the file is where
        // getLocalDatabasePath looks.
        return true;
    }
}
