/*
 * Contract the host hands to CoreKit.init: environment, map lists (the first entry's config drives
 * text-to-speech), default map ID, API key, locale and Android Context.
 */
package com.evmetia.sdk.core.interfaces;

import android.content.Context;

import com.evmetia.sdk.core.enums.Environment;
import com.evmetia.sdk.core.model.MapInfo;

import java.util.List;
import java.util.Locale;

public interface IEvmetiaSdk {

    Environment getEnvironment();
    void setEnvironment(Environment environment);
    List<MapInfo> getMapList();
    int getDefaultMapId();
    String getSdkApiKey();
    Locale getLocale();
    Context getContext();
    List<MapInfo> getMapListForProvider(String providerName);
}
