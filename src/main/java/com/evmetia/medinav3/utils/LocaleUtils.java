package com.evmetia.medinav3.utils;

import java.util.Locale;

public class LocaleUtils {

    private LocaleUtils() {

    }

    /**
     * The language part of a locale tag: "en-US" or "en_US" gives "en".
     */
    public static String getLanguageFromLocale(String locale) {
        return locale.split("[-_]")[0].toLowerCase(Locale.ROOT);
    }
}
