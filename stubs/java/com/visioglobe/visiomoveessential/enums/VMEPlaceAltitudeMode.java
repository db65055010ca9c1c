// Stand-in for the VisioMove Essential indoor map library (not served by any registry): a plain
// replacement with only the members this project calls; no map engine or renderer.
package com.visioglobe.visiomoveessential.enums;

public enum VMEPlaceAltitudeMode {
    RELATIVE
}
