// Stand-in for the Polestar NAO indoor positioning SDK (not served by any registry): a plain
// replacement with only the members this project calls. No device or server behind it: handles
// start and stop and report their status, and deliver no fix of their own.
package com.polestar.naosdk.api.external;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Starting reports the service out of service (no positioning device); no fix follows. */
public class NAOLocationHandle {
    private final NAOLocationListener listener;
    private boolean started;

    public NAOLocationHandle(Context context, Class<?> service, String apiKey, NAOLocationListener listener, NAOSensorsListener sensorsListener) {
        this.listener = listener;
    }

    public void start() {
        started = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (started) listener.onLocationStatusChanged(TNAOFIXSTATUS.NAO_OUT_OF_SERVICE);
            }
        });
    }

    public void stop() {
        started = false;
    }

    /** No positioning server to download site data from: the sync fails. */
    public void synchronizeData(final NAOSyncListener syncListener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                syncListener.onSynchronizationFailure(NAOERRORCODE.GENERIC_ERROR, "no positioning server (stand-in)");
            }
        });
    }

    public String getDatabaseVersions() {
        return "";
    }
}
