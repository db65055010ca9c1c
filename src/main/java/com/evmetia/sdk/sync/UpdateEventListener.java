/*
 * Callbacks, one for each update method (none, auto, ask), each given the sync's files and a
 * DownloadListener for the download.
 */
package com.evmetia.sdk.sync;

import java.util.List;

public interface UpdateEventListener {
    void onUpdateMethodNone(List<SyncObject> syncObjectList, DownloadListener downloadListener);
    void onUpdateMethodAuto(List<SyncObject> syncObjectList, DownloadListener downloadListener);
    void onUpdateMethodAsk(List<SyncObject> syncObjectList, DownloadListener downloadListener);
}
