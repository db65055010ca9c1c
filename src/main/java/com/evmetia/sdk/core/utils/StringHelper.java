package com.evmetia.sdk.core.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringHelper {
    private StringHelper() {}

    /** Local date and time of a millisecond timestamp, e.g. "2024-05-01 13:45:10". */
    public static String toDateString(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(millis));
    }
}
