package com.evmetia.medinav;

import com.microsoft.appcenter.AppCenter;

/**
 * The application under Robolectric (src/test/resources/robolectric.properties): MedinavApp as
 * the manifest names it, with App Center's log address pointed at a closed port on this machine,
 * so no crash or analytics report leaves it.
 */
public class TestMedinavApp extends MedinavApp {

    @Override
    public void onCreate() {
        AppCenter.setLogUrl("http://127.0.0.1:9");
        super.onCreate();
    }
}
