// Stand-in for the Polestar NAO indoor positioning SDK (not served by any registry): a plain
// replacement with only the members this project calls. No device or server behind it: handles
// start and stop and report their status, and deliver no fix of their own.
package com.polestar.naosdk.api.external;

import android.util.Log;

public class NAOServicesConfig {
    public static String getSoftwareVersion() {
        return "stand-in";
    }

    /** No log server: the request is only written to logcat. */
    public static void uploadNAOLogInfo(String message) {
        Log.d("NAOServicesConfig", "uploadNAOLogInfo (stand-in, nothing sent): " + message);
    }
}
