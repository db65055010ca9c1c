/*
 * Callbacks for a download run: start, progress as a 0–100 percentage, then finish or failure.
 */
package com.evmetia.medinav3.shuttle;

public interface DownloadFilesListener {
    void onDownloadStart();

    void onDownloadFinished();

    void onDownloadFail();

    void onDownloadProgress(long progress);

}
