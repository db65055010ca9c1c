package com.evmetia.sdk.sync;

import android.content.Context;

import com.evmetia.sdk.EvmetiaSdk;

import java.util.List;

/**
 * Events of a sync. SyncManager reports the end through cxtSyncFinished, which hands it to
 * onSyncFinished; "nothing to update" and the cancelled paths end there too (with false), so that
 * whoever waits for the sync goes on.
 */
public abstract class SyncListener {
    private List<SyncObject> filesToSync;
    private SyncListener acceptTarget;

    public abstract void onSyncStart();

    public abstract void onSyncFinished(boolean isNewData);

    public abstract void onSyncDownloadProgress(double progress);

    public void cxtSyncFinished(boolean isNewData) {
        onSyncFinished(isNewData);
    }

    public void onSyncUpdateMethodNone() {
        cxtSyncFinished(false);
    }

    public void onSyncUpdateMethodAuto() {
    }

    public void onSyncUpdateMethodAsk() {
    }

    public void onSyncDownloadFail() {
    }

    public void onSyncDownloadCancelled() {
        cxtSyncFinished(false);
    }

    public void onSyncCancelled() {
        cxtSyncFinished(false);
    }

    public void setFilesToSync(List<SyncObject> filesToSync) {
        this.filesToSync = filesToSync;
    }

    public List<SyncObject> getFilesToSync() {
        return filesToSync;
    }

    /** Makes cxtSyncAccepted download the files of, and report to, the given listener. */
    public void setAcceptTarget(SyncListener acceptTarget) {
        this.acceptTarget = acceptTarget;
    }

    /** The user accepted the update offered in Ask mode: download the files. */
    public void cxtSyncAccepted(Context context) {
        SyncListener target = acceptTarget != null ? acceptTarget : this;
        EvmetiaSdk.getInstance().getSyncManager().download(context, target.getFilesToSync(), target);
    }
}
