package com.evmetia.sdk.core.utils;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

/**
 * A helper class that encapsulates the {@link TextToSpeech} engine.
 */
public class SpeechHelper implements TextToSpeech.OnInitListener {
    private static final String TAG = SpeechHelper.class.getSimpleName();
    private TextToSpeech mTextToSpeech = null;
    private boolean isTextToSpeechAvailable = false;
    private boolean isTextToSpeechEnabled = false;


    /**
     * Instantiates a new TextToSpeech and initializes it for when it's ready to start using.
     * @param context to use when initializing the TextToSpeech.
     * @param isTextToSpeechEnabled whether to properly set the {@link #isAvailable()} method to true or false.
     */
    public SpeechHelper(Context context, boolean isTextToSpeechEnabled) {
        this.isTextToSpeechEnabled = isTextToSpeechEnabled;
        // The engine initializes asynchronously; until onInit reports success, isAvailable is
        // false and speak does nothing.
        mTextToSpeech = new TextToSpeech(context, this);
    }
    /**
     * Stops the TextToSpeech class from speaking if it is currently speaking.
     */
    public void stop() {
        if(isSpeaking()) {
            mTextToSpeech.stop();
        }
    }
    /**
     * Stops and destroys the TextToSpeech engine. This should be done onDestroy in the Activity.
     */
    public void shutdown() {
        if(mTextToSpeech != null) {
            mTextToSpeech.shutdown();
            mTextToSpeech = null;
        }
        // After shutdown this instance stays unavailable; a new SpeechHelper is needed to speak
        // again.
        isTextToSpeechAvailable = false;
    }
    /**
     * Is the TextToSpeech class speaking
     * @return false if nothing is currently speaking.
     */
    public boolean isSpeaking() {
        if(mTextToSpeech != null) {
            return mTextToSpeech.isSpeaking();
        }
        return false;
    }
    /**
     * Called when {@link TextToSpeech} initialization succeeds or fails.
     * @param status
     */
    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            isTextToSpeechAvailable = true;
            // A failed status leaves the helper unavailable for its whole life.
            setLanguage(Locale.getDefault());
        }
    }
    /**
     * Speak a text, replacing anything currently queued.
     * @param msg to convert to audio.
     */
    public void speak(String msg) {
        if(isAvailable()) {
            Log.d(TAG, msg);
            // QUEUE_FLUSH drops anything queued or being spoken, so only the latest message is
            // heard.
            mTextToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }
    /**
     * Manually sets the locale of the TextToSpeech engine.
     * @param locale to use.
     */
    public void setLanguage(Locale locale) {
        if(mTextToSpeech != null) {
            mTextToSpeech.setLanguage(locale);
        }
    }
    /**
     * Is the TextToSpeech engine setup and ready to use.
     * @return true if enabled and ready to use.
     */
    public boolean isAvailable() {
        // All three must hold: the engine exists, initialization succeeded and the caller enabled
        // speech.
        if(mTextToSpeech != null && isTextToSpeechAvailable && isTextToSpeechEnabled) {
            return true;
        }
        return false;
    }
}
