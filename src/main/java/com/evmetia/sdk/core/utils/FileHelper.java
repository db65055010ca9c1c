/*
 * Static helpers for the app's file storage: picking internal or external files and cache
 * directories, reading and writing UTF-8 text, copying files, directory trees and bundled assets,
 * searching trees by name, and extracting zip archives. Most methods catch I/O errors and log or
 * print them, returning null, false or nothing; among the public methods only copyDirectory lets
 * an IOException propagate. copyAssetFileOrDir walks asset folders recursively, copies plain files
 * with copyAssetFile and passes any path ending in bundle.zip to unzipFileFromAssets. Both unzip
 * methods run the same entry loop: isInsideDirectory skips entries that resolve outside the output
 * folder, and checkSubdirectory creates parent folders before a file is written.
 */
package com.evmetia.sdk.core.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHelper {

    private static final String TAG = FileHelper.class.getSimpleName();
    /**
     * While true, getFilesDirectory and getCacheDirectory return the internal directories without
     * checking external storage.
     */
    private static boolean USE_ONLY_INTERNAL_FILE_SPACE = true;

    private FileHelper() {
    }

    /**
     * Returns "" instead of null when no directory is available, so callers must treat an empty
     * string as missing.
     */
    public static String getPathStorage(Context context) {
        File folder = FileHelper.getFilesDirectory(context);
        return folder != null ? folder.toString() : "";
    }

    /**
     * Get the path of the application cache directory.
     */
    public static String getPathTemp(Context context) {
        File folder = FileHelper.getCacheDirectory(context);
        return folder != null ? folder.toString() : "";
    }

    /**
     * Looks the name up only in the asset root (assetFolder ""), so a nested path such as
     * "maps/a.json" is reported missing and null is returned. The buffer is sized from available()
     * and filled by a single read call.
     */
    public static byte[] readFileFromAssets(Context context, String filename) {
        byte[] data = null;
        if (fileExistsInAssets(context, filename, "")) {
            try (InputStream is = context.getAssets().open(filename)) {
                int size = is.available();
                data = new byte[size];
                is.read(data);
            } catch (IOException exc) {
                Log.e(TAG, "readFileFromAssets: Trying to read file " + filename, exc);
            }
        }

        return data;
    }

    /**
     * Returns null both when the asset is missing and when it is empty, so callers cannot tell the
     * two cases apart.
     */
    public static String readTextFileFromAssets(Context context, String filename) {

        String data = null;
        try {
            byte[] dataFromAssets = FileHelper.readFileFromAssets(context, filename);
            if (dataFromAssets != null && dataFromAssets.length > 0) {
                data = new String(dataFromAssets, "UTF-8");
            }
        } catch (UnsupportedEncodingException exc) {
            Log.e(TAG, "readTextFileFromAssets: Unsupported encoding data from file " + filename, exc);
        }
        return data;
    }

    /**
     * With a null directory, filename is used as a full path or as a path relative to the working
     * directory. Returns null for a missing file, a read error, or a read that yields no bytes.
     */
    public static String readTextFile(File directory, String filename) {
        String data = null;

        File f;
        if (directory != null) {
            f = new File(directory, filename);
        } else {
            f = new File(filename);
        }

        if (f.exists()) {
            try (InputStream is = new FileInputStream(f)) {
                byte[] dataFromFile = new byte[is.available()];
                if (is.read(dataFromFile) > 0) {
                    data = new String(dataFromFile, "UTF-8");
                }
            } catch (UnsupportedEncodingException exc) {
                Log.e(TAG, "readTextFile: Unsupported encoding data from file " + filename, exc);
            } catch (IOException exc) {
                Log.e(TAG, "readTextFile: Trying to read file " + filename, exc);
            }
        }

        return data;
    }

    /**
     * Creates or overwrites the file with the UTF-8 bytes of data. The parent directory must
     * already exist, because a failure to open is only logged, and data must be non-null.
     */
    public static void writeTextFile(File directory, String filename, String data) {
        File f;
        if (directory != null) {
            f = new File(directory, filename);
        } else {
            f = new File(filename);
        }
        try (FileOutputStream stream = new FileOutputStream(f)) {
            stream.write(data.getBytes("UTF-8"));
        } catch (FileNotFoundException exc) {
            Log.e(TAG, "writeTextFile: Error while trying to open file " + filename, exc);
        } catch (IOException exc) {
            Log.e(TAG, "writeTextFile: Error while trying to write on file " + filename, exc);
        }
    }

    /**
     * True only for the read-write mounted state; read-only media report a different state and
     * give false.
     */
    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the flag is off, this falls back to internal storage whenever external storage is not
     * writable, so the directory returned can change between calls if the media state changes.
     */
    public static File getFilesDirectory(final Context context) {
        if (USE_ONLY_INTERNAL_FILE_SPACE) {
            return context.getFilesDir();
        } else if(isExternalStorageWritable()) {
            return context.getExternalFilesDir(null);
        } else {
            return context.getFilesDir();
        }
    }

    public static File getCacheDirectory(final Context context) {
        if (USE_ONLY_INTERNAL_FILE_SPACE) {
            return context.getCacheDir();
        } else if(isExternalStorageWritable()) {
            return context.getExternalCacheDir();
        } else {
            return context.getCacheDir();
        }
    }

    /**
     * Method used to delete a folder with all its files and sub-directories recursively.
     *
     * @param fileOrDirectory the directory to delete
     */
    public static void deleteRecursive(final File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory; the
        // result of delete is ignored, so some entries may remain.
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    /**
     * Method to check if a file exists inside an application's asset folder.
     *
     * @param context Context to get the asset folder.
     * @param file Name of the file we are looking for.
     * @param assetFolder asset folder to look for the file.
     * @return true if the file was found, false otherwise.
     */
    public static boolean fileExistsInAssets(Context context, String file, String assetFolder) {
        // Compares exact names within one non-recursive listing of assetFolder; "" lists the asset
        // root.
        AssetManager assetManager = context.getAssets();
        try {
            String[] assetsList = assetManager.list(assetFolder);
            if (assetsList.length > 0) {
                for (String fileFromList : assetsList) {
                    if (fileFromList.equals(file)) {
                        return true;
                    }
                }
            }
        } catch (IOException exc) {
            Log.e(TAG, "fileExistsInAssets: Error while getting file list for folder: " + assetFolder, exc);
        }
        return false;
    }

    /**
     * Copy a directory and all its files recursively from one path to another.
     *
     * @param sourceLocation source location
     * @param targetLocation target location
     * @throws IOException thrown when reading or writing files.
     */
    public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException {
        // mkdir creates only the last path element, so the target's parent must already exist for
        // copying into it to work.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < sourceLocation.listFiles().length; i++) {

                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            try (InputStream in = new FileInputStream(sourceLocation);
                OutputStream out = new FileOutputStream(targetLocation)) {

                // Copy the bits from input stream to output stream
                byte[] buffer = new byte[32000];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            }
        }
    }

    /**
     * Always under the internal files directory, ignoring USE_ONLY_INTERNAL_FILE_SPACE, giving
     * <filesDir>/synced.
     */
    public static String getSyncPath(Context context) {
        return context.getFilesDir().getPath() + File.separator + "synced";
    }

    public static String getSyncPdbFilesPath(Context context, String bundleId) {
        // Keeps the first half of bundleId, rounded down: "abcdef" gives "abc", and a 7-character
        // id also keeps 3 characters.
        int stop = bundleId.length()/2;
        String id = bundleId.substring(0, stop);

        // Unlike getSyncPath, this always uses external app storage, under a hidden .nao folder.
        return context.getExternalFilesDir(null).getPath() + "/.nao/" + id;
    }

    public static void copyFile(Context context, String sourceFile, String targetOutFile) {
        try (InputStream is = new FileInputStream(sourceFile)) {
            // The parent folders come from everything before the last File.separator, so
            // targetOutFile must contain a separator; I/O errors are printed, not thrown.
            String targetFolder = targetOutFile.substring(0, targetOutFile.lastIndexOf(File.separator));
            new File(targetFolder).mkdirs();

            try (OutputStream os = new FileOutputStream(targetOutFile)) {
                byte[] buf = new byte[1024];
                int length;
                while ((length = is.read(buf)) > 0) {
                    os.write(buf, 0, length);
                }
            }
        }
        catch(IOException io){
            io.printStackTrace();
        }
    }

    /**
     * Extracts the entries of an already-open zip stream into outputPath; closing the
     * ZipInputStream also closes the stream passed in. Returns false only for null arguments; once
     * extraction starts it returns true, even if an IOException stops it partway.
     */
    public static boolean unzipFileFromAssets(InputStream assetZipFilePath, File outputPath) {

        if (assetZipFilePath == null || outputPath == null) {
            return false;
        }

        try (ZipInputStream zipInputStream = new ZipInputStream(assetZipFilePath)) {

            // The first entry is read before mkdirs, so a stream that cannot be read fails before
            // any folder is created.
            ZipEntry zipEntry = zipInputStream.getNextEntry();

            new File(outputPath.getPath()).mkdirs();

            while (zipEntry != null) {
                // The path is built from the entry's raw name, which may contain ".." parts; the
                // check below decides whether the entry is written.
                File newFile = new File(outputPath.getPath() + "/" + zipEntry.getName());

                // With outputPath /data/out, an entry named ../x resolves to /data/x and is
                // skipped, while sub/a.txt resolves to /data/out/sub/a.txt and is written.
                if (!isInsideDirectory(outputPath, newFile)) {
                    Log.e(TAG, "unzipFileFromAssets: Skipping entry outside output path: " + zipEntry.getName());
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                }

                // Directory entries only create folders. File entries need their parent folders
                // made first, because FileOutputStream does not create them.
                if(zipEntry.isDirectory()) {
                    newFile.mkdirs();
                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                    continue;
                } else {
                    checkSubdirectory(outputPath.getPath(), zipEntry.getName());
                }

                try (OutputStream fileOutputStream = new FileOutputStream(newFile)) {

                    byte[] buffer = new byte[1024];
                    int len;
                    // The zip stream returns -1 at the end of the current entry, so this loop
                    // copies one entry only.
                    while ((len = zipInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, len);
                    }
                    fileOutputStream.flush();

                }

                // closeEntry skips any unread data so that getNextEntry starts at the following
                // entry.
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }

        return true;
    }

    /**
     * Extract all files from a zip file to a target path.
     *
     * @param zipPathURI   zip file to extract files.
     * @param outputPath new path where to extract files.
     * @return true if extraction was attempted, false if the zip file is missing, not a zip or empty.
     */
    public static boolean unzipFile(File zipPathURI, File outputPath) {

        if (zipPathURI == null || outputPath == null) {
            return false;
        }

        // Counting opens the archive separately. A missing file, a name not ending in zip, or an
        // archive with no entries returns false before any folder is created.
        int fileCount = getTotalFileCount(zipPathURI);

        if (fileCount <= 0) {
            return false;
        }

        if (zipPathURI.exists() && zipPathURI.toString().endsWith("zip")) {

            try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipPathURI))) {

                ZipEntry zipEntry = zipInputStream.getNextEntry();

                new File(outputPath.getPath()).mkdirs();

                while (zipEntry != null) {
                    File newFile = new File(outputPath.getPath() + "/" + zipEntry.getName());

                    // Same containment rule as in unzipFileFromAssets; an IOException while
                    // resolving canonical paths ends the whole extraction through the outer catch.
                    if (!isInsideDirectory(outputPath, newFile)) {
                        Log.e(TAG, "unzipFile: Skipping entry outside output path: " + zipEntry.getName());
                        zipInputStream.closeEntry();
                        zipEntry = zipInputStream.getNextEntry();
                        continue;
                    }

                    if(zipEntry.isDirectory()) {
                        newFile.mkdirs();
                        zipInputStream.closeEntry();
                        zipEntry = zipInputStream.getNextEntry();
                        continue;
                    } else {
                        checkSubdirectory(outputPath.getPath(), zipEntry.getName());
                    }

                    try (OutputStream fileOutputStream = new FileOutputStream(newFile)) {

                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        fileOutputStream.flush();

                    }

                    zipInputStream.closeEntry();
                    zipEntry = zipInputStream.getNextEntry();
                }
            } catch (IOException exc) {
                exc.printStackTrace();
            }

            // An IOException partway through is printed and still gives true.
            return true;
        }

        return false;
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the comparison. Appending the
     * separator stops a sibling with a shared prefix from passing: with base /data/out,
     * /data/out2/f fails while /data/out/f passes. A target equal to the base itself also passes.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Counts slashes by the length lost when they are removed: "maps/floor1/a.json" gives 2, and
     * <outputPath>/maps/floor1 is created. A name with no slash creates nothing. Only "/" is
     * treated as a separator, as in zip entry names.
     */
    private static void checkSubdirectory(String outputPath, String filename) {
            String deletedSlash = filename.replace("/", "");
            int count = filename.length() - deletedSlash.length();
            if (count > 0) {
                int endIndex = filename.lastIndexOf("/");
                String subPath = outputPath + "/" + filename.substring(0, endIndex);
                File f = new File(subPath);
                if (!f.exists()) {
                    f.mkdirs();
                }

            }

    }

    /**
     * Return the total number of files inside a zip file.
     *
     * @param zipPathURI zip file to check files.
     * @return the number of files inside the zip file.
     */
    private static int getTotalFileCount(File zipPathURI) {

        // Counts every entry, directory entries included, so an archive holding only folders still
        // gives a positive count. Returns 0 when the file is missing, its name does not end in
        // zip, or it cannot be opened; a read error partway returns the entries counted so far.
        ZipInputStream zipInputStream = null;

        try {
            if (zipPathURI.exists() && zipPathURI.toString().endsWith("zip")) {
                zipInputStream = new ZipInputStream(new FileInputStream(zipPathURI));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (zipInputStream == null) {
            return 0;
        }

        int fileCount = 0;

        try {
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            while (zipEntry != null) {
                fileCount++;
                zipInputStream.closeEntry();
                zipEntry = zipInputStream.getNextEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closed in finally because the stream was opened outside a try-with-resources block.
            try {
                zipInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileCount;
    }

    /**
     * Locate a file inside a directory and returns its File object.
     *
     * @param directory   directory to start search.
     * @param filename file name to search.
     * @return the first file whose name contains the given name, or null if none is found.
     */
    public static File findFile(File directory, String filename) {

        // Only regular files can match, by substring of the name, so "map" matches
        // "floor_map.json"; a directory with a matching name is searched into but never returned.
        // The first hit in depth-first order wins, and listFiles order is not guaranteed, so with
        // several matches the result can vary.
        if (directory.isFile() && directory.getName().contains(filename)) {
            return directory;
        }

        if (directory.isDirectory()) {
            for (File file : directory.listFiles()) {
                File foundFile = findFile(file, filename);
                if (foundFile != null) {
                    return foundFile;
                }
            }
        }

        return null;
    }

    public static File findDirectory(File directory, String dirName) {
        // Returns the start directory itself when its name contains dirName, and otherwise
        // searches subdirectories depth-first. Files never match, and a plain file as the start
        // gives null.
        if (directory.isDirectory()) {
            if (directory.getName().contains(dirName)) {
                return directory;
            } else {
                for(File file : directory.listFiles()) {
                    File foundFile = findDirectory(file, dirName);
                    if (foundFile != null && foundFile.isDirectory()) {
                        return foundFile;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Copy a file or directory (if there are files) from asset folder.
     *
     * @param context Context to get asset manager.
     * @param path asset path to find file or directory to copy.
     * @param rootPath target path to copy files.
     */
    public static void copyAssetFileOrDir(Context context, String path, String rootPath) {

        AssetManager assetManager = context.getAssets();
        String assets[];

        try {
            assets = assetManager.list(path);
            // AssetManager.list returns an empty array for a file path, so an empty listing is
            // treated as a file. An empty asset folder also goes to copyAssetFile, where the
            // failure to open it is logged.
            if (assets.length == 0) {
                // A bundle.zip is extracted into the parent of rootPath instead of being copied:
                // path data/bundle.zip with rootPath /files/data/bundle.zip extracts into
                // /files/data.
                if (path.endsWith("bundle.zip")) {
                    try (InputStream is = context.getAssets().open(path)) {
                        unzipFileFromAssets(is, new File(rootPath).getParentFile());
                    }
                } else {
                    copyAssetFile(context, path, rootPath);
                }
            } else {
                // The target folder is created before recursing, so each child's copy finds its
                // parent directory in place.
                File dir = new File(rootPath);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                for (String asset : assets) {
                    // Asset and target paths grow together, so the copied tree keeps the asset
                    // tree's layout.
                    copyAssetFileOrDir(context, path + File.separator + asset, rootPath + File.separator + asset);
                }
            }
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
    }

    /**
     * Copy asset file into the target path.
     *
     * @param context Context to get application assets.
     * @param fromAssetPath asset file to copy.
     * @param targetOutPath target out path for copied file.
     */
    private static void copyAssetFile(Context context, String fromAssetPath, String targetOutPath) {
        AssetManager assetManager = context.getAssets();

        // Any exception, not only IOException, is caught and its message logged, so the caller
        // gets no signal that a copy failed.
        try (InputStream is = assetManager.open(fromAssetPath)) {

            File destinationFile = new File(targetOutPath);
            // The parent directory must already exist, because createNewFile does not make
            // folders; the stream below overwrites any existing content.
            destinationFile.createNewFile();

            try (OutputStream outputStream = new FileOutputStream(targetOutPath)) {

                byte[] buffer = new byte[65536];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }

            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
