// Stand-in for Play Core's Task (the in-app update service is an app-store service not served by
// any registry): a task already finished with its result, handed to success listeners at once.
package com.google.android.play.core.tasks;

public class Task<ResultT> {
    private final ResultT result;

    public Task(ResultT result) {
        this.result = result;
    }

    public Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        listener.onSuccess(result);
        return this;
    }

    /**
     * The task has succeeded, so failure listeners are never called.
     */
    public Task<ResultT> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
