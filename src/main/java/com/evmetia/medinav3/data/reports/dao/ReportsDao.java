package com.evmetia.medinav3.data.reports.dao;

import android.content.Context;

import com.evmetia.medinav3.data.reports.model.HelpDeskReport;

/**
 * Sends help desk reports; the result reaches the WebTaskInterface.
 */
public interface ReportsDao {

    void sendHelpDeskReport(Context context, HelpDeskReport report, WebTaskInterface onWebTaskInterface);

    void sendHelpDeskReportWithFile(Context context, HelpDeskReport report, String filePath, WebTaskInterface onWebTaskInterface);

    /**
     * Callbacks of a WebTask, on the main thread. onPostExecute gets the response body, or null
     * when the request failed.
     */
    interface WebTaskInterface {
        void onPreExecute();

        void onPostExecute(Object obj);
    }
}
