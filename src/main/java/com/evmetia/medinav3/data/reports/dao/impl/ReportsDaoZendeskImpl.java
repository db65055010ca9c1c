/*
 * Sends help-desk reports in two network steps. A GET request asks for an anonymous token and
 * session id for the hospital id in the app config. Only when that reply is non-empty and parses
 * does a POST create the ticket, with or without a file. The caller's WebTaskInterface gets the
 * ticket task's result, or null when the token reply is empty or can't be parsed.
 */
package com.evmetia.medinav3.data.reports.dao.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evmetia.medinav3.App;
import com.evmetia.medinav3.data.reports.dao.ReportsDao;
import com.evmetia.medinav3.data.reports.model.HelpDeskReport;
import com.evmetia.medinav3.data.reports.model.WebTask;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportsDaoZendeskImpl implements ReportsDao {

    @Override
    public void sendHelpDeskReport(Context context, final HelpDeskReport report, final WebTaskInterface onWebTaskInterface) {

        // An id of 0, which is also the default when the key is unset, ends the method here. No
        // request is sent and the caller's callback is never called.
        int hospitalID = App.config().getInt("CONFIG_REPORT_HOSPITAL_ID", 0);
        if (hospitalID == 0) return;

        // The ticket request is built inside this task's callback because it needs the token and
        // session id from this reply.
        RequestAnonymousToken requestAnonymousToken = new RequestAnonymousToken();

        HashMap<String, String> query = new HashMap<>();
        query.put("hospital_id", String.valueOf(hospitalID));
        requestAnonymousToken.setQueryData(query);

        requestAnonymousToken.setOnWebTaskInterface(new WebTaskInterface() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object obj) {

                // The token task's result is the String from getResponseHttpGet. A null or empty
                // reply goes to the else branch.
                String responseJSON = (String) obj;

                if (!TextUtils.isEmpty(responseJSON)) {
                    try {
                        CreateZenDeskAnonymousTicket createZenDeskAnonymousTicket = new CreateZenDeskAnonymousTicket();

                        // parse json
                        JSONObject jsonObject = new JSONObject(responseJSON);
                        // The token is read from "data" and the session id from "message".
                        // getString throws JSONException if either one is missing, and the caller
                        // then gets null.
                        String token = jsonObject.getString("data");
                        String sessionId = jsonObject.getString("message");
                        Log.d(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - token received");
                        Log.d(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - session id received");

                        // These are the ticket form fields. Email is added only when the report
                        // has a non-empty one, so without it the field is left out.
                        HashMap<String, String> formData = new HashMap<>();
                        formData.put("token", token);
                        formData.put("sessionid", sessionId);
                        formData.put("type", report.getType());
                        formData.put("subject", report.getSubject());
                        formData.put("body", report.getBody());
                        if (!TextUtils.isEmpty(report.getEmail()))
                            formData.put("email", report.getEmail());
                        formData.put("priority", report.getPriority());
                        formData.put("status", report.getStatus());

                        createZenDeskAnonymousTicket.setFormData(formData);

                        // On success the caller's callback gets the ticket task's result, not the
                        // token reply.
                        createZenDeskAnonymousTicket.setOnWebTaskInterface(onWebTaskInterface);

                        createZenDeskAnonymousTicket.execute();
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - Error parsing JSON response.", e);
                        // A parse failure is reported as onPostExecute(null), the same signal as
                        // an empty token reply.
                        onWebTaskInterface.onPostExecute(null);
                    }
                } else {
                    Log.e(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - null response");
                    onWebTaskInterface.onPostExecute(null);
                }
            }
        });

        // Results reach the caller only through the callbacks set above.
        requestAnonymousToken.execute();
    }

    @Override
    public void sendHelpDeskReportWithFile(Context context, final HelpDeskReport report, final String filePath, final WebTaskInterface onWebTaskInterface) {
        // This uses the same hospital id check and token step as sendHelpDeskReport. Only the
        // ticket task and the extra attachment entry differ.
        int hospitalID = App.config().getInt("CONFIG_REPORT_HOSPITAL_ID", 0);
        if (hospitalID == 0) return;

        RequestAnonymousToken requestAnonymousToken = new RequestAnonymousToken();

        HashMap<String, String> query = new HashMap<>();
        query.put("hospital_id", String.valueOf(hospitalID));
        requestAnonymousToken.setQueryData(query);

        requestAnonymousToken.setOnWebTaskInterface(new WebTaskInterface() {

            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Object obj) {

                String responseJSON = (String) obj;

                if (!TextUtils.isEmpty(responseJSON)) {
                    try {
                        CreateZenDeskAnonymousTicketWithFile createZenDeskAnonymousTicketWithFile = new CreateZenDeskAnonymousTicketWithFile();

                        // parse json
                        JSONObject jsonObject = new JSONObject(responseJSON);
                        String token = jsonObject.getString("data");
                        String sessionId = jsonObject.getString("message");
                        Log.d(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - token received");
                        Log.d(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - session id received");

                        HashMap<String, String> formData = new HashMap<>();
                        formData.put("token", token);
                        formData.put("sessionid", sessionId);
                        formData.put("type", report.getType());
                        formData.put("subject", report.getSubject());
                        formData.put("body", report.getBody());
                        if (!TextUtils.isEmpty(report.getEmail()))
                            formData.put("email", report.getEmail());
                        formData.put("priority", report.getPriority());
                        formData.put("status", report.getStatus());

                        createZenDeskAnonymousTicketWithFile.setFormData(formData);

                        // The file path goes under the "attachment" key as given, with no check
                        // here that the file exists.
                        HashMap<String, String> fileData = new HashMap<>();
                        fileData.put("attachment", filePath);
                        createZenDeskAnonymousTicketWithFile.setFormFiles(fileData);

                        createZenDeskAnonymousTicketWithFile.setOnWebTaskInterface(onWebTaskInterface);

                        createZenDeskAnonymousTicketWithFile.execute();
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - Error parsing JSON response.", e);
                        onWebTaskInterface.onPostExecute(null);
                    }
                } else {
                    Log.e(getClass().getSimpleName(), "sendHelpDeskReport - RequestAnonymousToken - null response");
                    onWebTaskInterface.onPostExecute(null);
                }
            }
        });

        requestAnonymousToken.execute();
    }

    /**
     * Fetches the token with an HTTP GET. Its String result is the raw JSON that the callbacks
     * above parse.
     */
    private static class RequestAnonymousToken extends WebTask<Void, Void, String> {

        @Override
        protected String getUri() {
            return "https://support-desk.example/gen-token";
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getResponseHttpGet();
        }
    }

    /**
     * Creates a ticket with an HTTP POST of the form data set before execute.
     */
    private static class CreateZenDeskAnonymousTicket extends WebTask<Void, Void, String> {

        @Override
        protected String getUri() {
            return "https://support-desk.example/api/v1/tickets/anonymous";
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getResponseHttpPost();
        }
    }

    /**
     * Posts to a different endpoint than the plain ticket task, and the caller also sets form
     * files on it.
     */
    private static class CreateZenDeskAnonymousTicketWithFile extends WebTask<Void, Void, String> {

        @Override
        protected String getUri() {
            return "https://support-desk.example/api/v1/tickets/attachments-anonymous";
        }

        @Override
        protected String doInBackground(Void... voids) {
            return getResponseHttpPost();
        }
    }
}
