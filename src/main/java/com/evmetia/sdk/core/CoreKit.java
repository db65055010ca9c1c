/*
 * Holds process-wide SDK state in static fields: the host IEvmetiaSdk, a lazily created Config and
 * a SpeechHelper. init stores the host and then builds the speech helper from the first map's
 * "text_to_speech" setting. Until init runs, getEvmetiaSdk and getSpeechHelper return null;
 * shutdown releases the helper.
 */
package com.evmetia.sdk.core;

import android.util.Log;

import com.evmetia.sdk.core.interfaces.IEvmetiaSdk;
import com.evmetia.sdk.core.model.MapInfo;
import com.evmetia.sdk.core.utils.SpeechHelper;

import java.util.List;

public class CoreKit {
    public static final String TAG = CoreKit.class.getSimpleName();

    private static IEvmetiaSdk evmetiaSdk;

    private static Config configInstance;

    private static SpeechHelper speechHelper;

    public static Config config(){
        if (configInstance == null){
             configInstance = new Config();
        }

        return configInstance;
    }

    public static IEvmetiaSdk getEvmetiaSdk() {
        return evmetiaSdk;
    }

    private CoreKit(){
    }

    public static void init(IEvmetiaSdk evmetiaSdk){
        Log.d(Config.TAG, "com.evmetia.sdk.core.CoreKit.init()");

        // The host must be stored before initTextToSpeech runs, because that method reads the map
        // list and Context back through getEvmetiaSdk.
        CoreKit.evmetiaSdk = evmetiaSdk;
        initTextToSpeech();
    }

    private static void initTextToSpeech() {
        List<MapInfo> mapList = getEvmetiaSdk().getMapList();

        boolean tts = false;

        if (!mapList.isEmpty()) {
            MapInfo map = mapList.get(0);

            // The first map's config must hold a Boolean under "text_to_speech" for this cast and
            // unboxing; with no maps, speech stays off.
            tts = (boolean)map.getConfig().get("text_to_speech");
        }

        speechHelper = new SpeechHelper(getEvmetiaSdk().getContext(), tts);
    }

    public static SpeechHelper getSpeechHelper(){
        return speechHelper;
    }

    /**
     * The helper is nulled after it is shut down, so a second call does nothing until init builds
     * a new one.
     */
    public static void shutdown() {
        if (speechHelper != null) {
            speechHelper.shutdown();
            speechHelper = null;
        }
    }
}
