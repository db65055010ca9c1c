/*
 * Callbacks for a file download: a progress value, and the file list once it finishes or fails.
 */
package com.evmetia.sdk.sync;

import java.util.List;

public interface DownloadListener {
    void onDownloadFinished(List<SyncObject> syncObjectList);
    void onDownloadProgress(double progress);
    void onDownloadFail(List<SyncObject> syncObjectList);
}
