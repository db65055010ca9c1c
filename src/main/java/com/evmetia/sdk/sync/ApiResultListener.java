package com.evmetia.sdk.sync;

/**
 * Result of a sync server call; onError gets the HTTP status, or 0 for a network or data failure.
 */
public interface ApiResultListener<T> {
    void onStarted();
    void onSuccess(T result);
    void onError(int errorCode);
}
