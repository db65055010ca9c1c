// Stand-in for the Polestar NAO indoor positioning SDK (not served by any registry): a plain
// replacement with only the members this project calls. No device or server behind it: handles
// start and stop and report their status, and deliver no fix of their own.
package com.polestar.naosdk.api.external;

import android.content.Context;

/** Holds started/stopped; fires no alert of its own. */
public class NAOGeofencingHandle {
    private boolean started;

    public NAOGeofencingHandle(Context context, Class<?> service, String apiKey, NAOGeofencingListener listener, NAOSensorsListener sensorsListener) {
    }

    public void start() { started = true; }

    public void stop() { started = false; }
}
