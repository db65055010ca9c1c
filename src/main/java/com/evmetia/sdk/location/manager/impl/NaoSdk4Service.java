package com.evmetia.sdk.location.manager.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the positioning SDK is declared with in the manifest; empty, as the NAO stand-in
 * runs no positioning of its own.
 */
public class NaoSdk4Service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
