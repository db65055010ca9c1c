// Stand-in for the Polestar NAO indoor positioning SDK (not served by any registry): a plain
// replacement with only the members this project calls. No device or server behind it: handles
// start and stop and report their status, and deliver no fix of their own.
package com.polestar.naosdk.api.external;

public enum TNAOFIXSTATUS {
    NAO_OUT_OF_SERVICE, NAO_TEMPORARY_UNAVAILABLE, NAO_FIX_AVAILABLE
}
