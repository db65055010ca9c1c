/*
 * Describes one downloadable file and is Serializable, so DownloadService can pass lists of it
 * through intents and result bundles. Plain setters fill it. The is...File methods classify the
 * file by its name alone, and isNewerThan compares timestamps to decide which copy is more recent.
 * The name checks overlap: a location database also counts as a database file.
 */
package com.evmetia.sdk.sync;

import java.io.Serializable;

/**
 * One file of a sync: its name, download URL and the timestamp, size and MD5 that config.json
 * gives. Kinds by name: "pdb-<mapId>.zip" (positioning data), "map-<mapId>.zip" (map bundle),
 * "<lang>_locations.db" (map database), other "*.db", and "firebase.json" (UI config).
 */
public class SyncObject implements Serializable {
    private String url;
    private String fileName;
    /**
     * Read only by isNewerThan; it has no getter.
     */
    private long timestamp;
    private long filesize;
    private String md5Hash;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getFilesize() {
        return filesize;
    }

    public void setFilesize(long filesize) {
        this.filesize = filesize;
    }

    public String getMd5Hash() {
        return md5Hash;
    }

    public void setMd5Hash(String md5Hash) {
        this.md5Hash = md5Hash;
    }

    public boolean isNewerThan(SyncObject other) {
        // Strictly greater, so equal timestamps mean not newer.
        return timestamp > other.timestamp;
    }

    public boolean isPdbFile() {
        return fileName != null && fileName.startsWith("pdb-") && fileName.endsWith(".zip");
    }

    public boolean isMapFile() {
        return fileName != null && fileName.startsWith("map-") && fileName.endsWith(".zip");
    }

    public boolean isLocationDatabaseFile() {
        // matches() needs the whole name to fit: two lowercase letters, "_locations", anything,
        // then ".db". "de_locations.db" passes and "DE_locations.db" does not.
        return fileName != null && fileName.matches("[a-z]{2}_locations.*\\.db");
    }

    public boolean isDatabaseFile() {
        return fileName != null && fileName.endsWith(".db");
    }

    public boolean isFirebaseFile() {
        // Exact and case-sensitive, unlike isLicenseFile.
        return "firebase.json".equals(fileName);
    }

    public boolean isLicenseFile(String licenseFileName) {
        // Case-insensitive; a null argument gives false.
        return fileName != null && fileName.equalsIgnoreCase(licenseFileName);
    }
}
