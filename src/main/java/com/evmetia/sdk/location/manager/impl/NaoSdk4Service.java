package com.evmetia.sdk.location.manager.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The Android service the NAO handles run their positioning in.
 */
public class NaoSdk4Service extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
